/*
 * Reads one character at a time and offers it to the states in the order they were added; the
 * first state that accepts it and returns a token wins. A state that returns null, as the
 * whitespace state does, has consumed its run, and reading goes on. A character no state accepts
 * is dropped.
 */
package elbedex;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

public class Tokenizer{

	protected Vector states = new Vector();

	protected Hashtable statHash = new Hashtable();

	public Tokenizer(){
	}

	public void addState( TokenizerState st ){
		states.addElement( st );
		// A second state with the same name replaces the first in this lookup, but both stay in
		// the ordered list.
		statHash.put( st.getName(), st );
	}

	public Token nextToken( Reader source ){
		return nextToken( source, null );
	}

	public Token nextToken( Reader source, String stateName ){
		Token ret=null;
		while( true ){
			int ch;
			try{
				ch = source.read();
				if( ch == -1 ) return null;
			}catch( IOException e ){
				return null;
			}
			// In named mode only that state is consulted, and the result is null if it rejects the
			// character.
			if( stateName != null ){
				TokenizerState st = (TokenizerState)statHash.get( stateName );
				if( st.check( ch ) ){
					ret=st.getToken( (char)ch, source );
					return ret;
				}
				return null;
			}else{
				for( int i = 0; i < states.size(); i++ ){
					TokenizerState st = (TokenizerState)states.elementAt( i );
					if( st.check( ch ) ){
						ret = st.getToken( (char)ch, source);
						if( ret != null ) return ret;
					}
				}
			}
		}
	}
}
