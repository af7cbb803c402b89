/*
 * Terminal for one symbol token with exact text. Unless push is requested, the matched symbol is
 * consumed but never put on the assembly's stack.
 */
package elbedex;

public class Symbol extends Terminal{
	protected String value = null;

	public Symbol( String symbol ){
		value = symbol;
		noPush();
	}

	public Symbol( String symbol, boolean push ){
		value = symbol;
		if( !push ) noPush();
	}

	public Symbol( String symbol, boolean push, Processer processer ){
		value = symbol;
		if( !push ) noPush();
		// A null processer leaves the current one in place.
		if( processer != null ) setProcesser( processer );
	}

	protected boolean qualifies( Token t ){
		if( outMatchLog ) System.out.print( "Symbol(" + value + "):" );
		if( t.type == Token.T_SYMBOL && t.str.equals( value ) ){
			if( outMatchLog ) System.out.println( "match" );
			return true;
		}
		if( outMatchLog ) System.out.println( "unmatch" );
		return false;
	}

	public String toString(){
		return "Symbol(" + value + ")";
	}
}
