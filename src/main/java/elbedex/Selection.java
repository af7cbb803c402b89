/*
 * Ordered choice: tries each subparser in insertion order, each on its own copy of the input, and
 * returns the first success after running this parser's processer on it.
 */
package elbedex;

import java.util.Enumeration;

public class Selection extends Parser{

	public Selection(){
		super( "Selection" );
	}

	public Selection( String name ){
		super( name );
	}

	public Selection( Parser first, Parser second ){
		add( first );
		add( second );
	}

	public Selection( String name, Parser first, Parser second ){
		super( name );
		add( first );
		add( second );
	}

	public TokenAssembly match( TokenAssembly in ){
		Enumeration enm = subparsers.elements();
		while( enm.hasMoreElements() ){
			Parser sub = (Parser)enm.nextElement();
			TokenAssembly out = (TokenAssembly)in.clone();
			// A failed alternative leaves the input untouched. But if the processer rejects the
			// first success, the selection fails without trying the remaining alternatives.
			if( ( out = sub.match( out ) ) != null ){
				if( !execProcess( out ) ) return null;
				return out;
			}
		}
		return null;
	}
}
