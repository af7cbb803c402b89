/*
 * Describes a two-character symbol. check tests only the first character, and MultiCharSymbolState
 * reads getSecondChar to test the character that follows it.
 */
package elbedex;

public class MultiCharChecker extends CharactorChecker {
	protected int firstChar = 0;
	protected int secondChar = 0;

	public MultiCharChecker(int first,int second){
		this.firstChar = first;
		this.secondChar = second;
	}

	public boolean check(final int ch){
		if(firstChar == ch){
			return true;//matched
		}		
		return false;
	}
	public int getSecondChar(){
		return secondChar;
	}
}
