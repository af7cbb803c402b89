/*
 * Abstract test for one character code, taken as an int so a value read from a Reader can be
 * passed straight in.
 */
package elbedex;

// 一文字を受け取り、条件に合うかどうかを判定する
public abstract class CharactorChecker{
	public abstract boolean check(final int ch);
}
