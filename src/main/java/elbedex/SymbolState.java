/*
 * Turns the one character its checkers accepted into a symbol token, reading nothing more from the
 * source.
 */
package elbedex;

import java.io.Reader;

public class SymbolState extends TokenizerState{
	
	public SymbolState(){
		super( "SYMBOL" );
	}

	public Token getToken( int first, Reader source ){
		StringBuffer buf = new StringBuffer();
		if( !check( first ) ) return null;
		buf.append( (char)first );
		if( buf.length() > 0 )
			return new Token( Token.T_SYMBOL, buf.toString() );
		return null;
	}
}
