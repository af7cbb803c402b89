package elbedex;

/**
 * check tests only the first character. MultiCharSymbolState reads the second one through
 * getSecondChar.
 */
public class MultiCharChecker extends CharactorChecker {
	protected int stChar = 0;
	protected int edChar = 0;

	public MultiCharChecker(int first,int second){
		this.stChar = first;
		this.edChar = second;
	}

	public boolean check(final int ch){
		if(stChar == ch){
			return true;//matched
		}		
		return false;
	}
	public int getSecondChar(){
		return edChar;
	}
}
