/*
 * Greedily applies its first subparser again and again, each attempt starting from the previous
 * result, and succeeds after zero or more matches. An optional stopper terminal is tested before
 * each attempt without consuming anything, so the loop ends as soon as the next token would
 * qualify for it.
 */
package elbedex;

import java.util.Enumeration;

public class Repetition extends Parser{
	
	protected Terminal stopper = null;
	
	public Repetition(){
		super( "Repetition" );
	}
	
	public Repetition( String name ){
		super( name );
	}
	
	public Repetition( Parser parser ){
		add( parser );
	}

	public Repetition( Parser parser, Terminal term ){
		add( parser );
		stopper = term;
	}

	public Repetition( String name, Parser parser ){
		super( name );
		add( parser );
	}
	
	public Repetition( String name, Parser parser, Terminal term ){
		super( name );
		add( parser );
		stopper = term;
	}

	/**
	 * Fails when no subparser was added. The subparser must consume at least one token on every
	 * success, or the loop never ends.
	 */
	public TokenAssembly match(TokenAssembly in) {
		Enumeration enm = subparsers.elements();
		if( !enm.hasMoreElements() ) return null;
		Parser sub = (Parser)enm.nextElement();
		TokenAssembly chk=null;
		
		TokenAssembly out=(TokenAssembly)in.clone();

		while(true)
		{
			if( stopper != null && stopper.matchCheck( out ) )
			{
				if( !execProcess(out) ) return null;
				break;
			}
			else
			{
				chk=null;
				if( (chk=sub.match(out))==null ){
					if( !execProcess(out) ) return null;
					break;
				}
				out = (TokenAssembly)chk.clone();
			}
		}
		return out;
	}

}
