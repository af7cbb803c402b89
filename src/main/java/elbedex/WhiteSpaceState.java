/*
 * Skips a run of whitespace and returns no token, so the tokenizer carries on with the next
 * character.
 */
package elbedex;

import java.io.IOException;
import java.io.Reader;

public class WhiteSpaceState extends TokenizerState{
	
	public WhiteSpaceState(){
		super( "SPACE" );
	}
	public Token getToken( int first , Reader source){
		int ch;
		if( !check( first ) ) return null;
		while( true ){
			try{
				source.mark( 200 );
				ch = source.read();
				if( ch == -1 ) break;
			}catch( IOException e ){
				break;
			}
			if( !check( ch ) ) break;
		}
		try{
			// Unreads the character that ended the run.
			source.reset();
		}catch( IOException e ){
		}
		return null;
	}
}
