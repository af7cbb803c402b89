/*
 * Accepts a character code inside the inclusive range stChar..edChar. For example, new
 * CharactorRangeChecker('a','z') accepts 'a', 'z' and every code between them, and a range with st
 * > ed accepts nothing.
 */
package elbedex;

// 開始文字から終了文字までの幅を持った判定
public class CharactorRangeChecker extends CharactorChecker {
	protected int stChar = 0;
	protected int edChar = 0;

	public CharactorRangeChecker(int st,int ed){
		stChar = st;
		edChar = ed;
	}
	public boolean check(final int ch){
		if(stChar <= ch && ch <= edChar){
			return true;//matched
		}			
		return false;
	}
}
