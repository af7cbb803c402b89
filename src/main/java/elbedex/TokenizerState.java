/*
 * Character class built from checkers, plus a default greedy scanner. getToken starts from the
 * accepted first character and keeps reading while characters pass check. Marking before each read
 * lets reset push back the character that ended the run, so the next token starts with it.
 */
package elbedex;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

public class TokenizerState{

	protected Vector checkList = new Vector();

	protected String stateName;

	public TokenizerState( String name ){
		stateName = name;
	}

	public String getName(){
		return stateName;
	}

	public boolean check( int ch ){
		for( int i = 0; i < checkList.size(); i++ ){
			CharactorChecker chk = (CharactorChecker)checkList.elementAt( i );
			if( chk.check( ch ) ) return true;
		}
		return false;
	}

	public void addChecker( CharactorChecker checker ){
		checkList.addElement( checker );
	}

	public Token getToken( int first, Reader source ){
		StringBuffer buf = new StringBuffer();
		int ch;
		if( !check( first ) ) return null;
		buf.append( (char)first );
		while( true ){
			try{
				source.mark( 1000 );
				ch = source.read();
				if( ch == -1 ) break;
			}catch( IOException e ){
				break;
			}
			if( !check( ch ) ) break;
			buf.append( (char)ch );
		}
		try{
			source.reset();
		}catch( IOException e ){
		}
		// The buffer always holds at least the first character here, so a T_NONE token is
		// returned.
		if( buf.length() > 0 )
			return new Token( Token.T_NONE, buf.toString() );
		return null;
	}
}
