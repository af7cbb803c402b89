/*
 * Matches its subparsers one after another, each starting from the previous one's result, and any
 * failure fails the whole sequence. When a terminal fails after an earlier element has matched,
 * the mismatch is recorded in the work space's lastError along with the token at the current
 * position.
 */
package elbedex;

import java.util.Enumeration;
import java.util.Vector;

public class Sequence extends Parser{

	public Sequence(){
		name="Sequence";
	}

	public Sequence( String string ){
		name=string;
	}

	public TokenAssembly match( TokenAssembly in ){
	    boolean track=false;
		Enumeration enm = subparsers.elements();
		if( !enm.hasMoreElements() ) return null;
		TokenAssembly chk=null,out = (TokenAssembly)in.clone();
		
		Parser sub=null;
		Vector hitList=new Vector();

		while( enm.hasMoreElements() ){
			sub = (Parser)enm.nextElement();
			chk=null;
			if( (chk=sub.match( out ))==null )
			{
				// A failure on the first element is never reported, because track is still false.
				if( track && sub.isTerminal() && workSpace!=null )
				{
					workSpace.lastError.setError( new ParserError( out, this, out.getTokens().tokenAt(out.getIndex()), sub ) );
				}
				return null;
			}
			hitList.addElement(sub);
			out=chk;
			track=true;
		}
		// hitList serves only this trace of what had matched before the processer said no.
		if( !execProcess( out ) ){
			if( outMatchLog ) {
			System.out.println( "execProcess == false" );
			for( int i=0; i<hitList.size(); i++ ){
				System.out.print(hitList.elementAt(i)+" ");
			}
			System.out.println("");
			}
			return null;
			}

		return out;
	}
}
