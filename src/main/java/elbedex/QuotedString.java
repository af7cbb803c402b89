/*
 * Terminal that accepts only quoted-type tokens, and can print a trace of each test.
 */
package elbedex;

public class QuotedString extends Terminal{

	public QuotedString(){
		this( null );
	}

	public QuotedString( Processer t ){
		setProcesser( t);
	}

	/**
	 * Only the token type is tested, never its text, so any quoted content matches.
	 */
	protected boolean qualifies(Token t) {
		if (outMatchLog) System.out.print("Quote:");
		if (t.type == Token.T_QUOTE) {
			if (outMatchLog) System.out.println("match");
			return true;
		} else {
			if (outMatchLog) System.out.println("unmatch");
			return false;
		}
	}

	public String toString() {
		return "QuotedString";
	}

}
