/*
 * Base single-token parser. match works on a copy: it consumes the next token when qualifies
 * accepts it, pushes that token unless noStack is set, then runs the processer. matchCheck applies
 * the same test as pure lookahead, with no copy and no advance; Repetition relies on this for its
 * stopper.
 */
package elbedex;


public class Terminal extends Parser{

	protected boolean noStack=false;

	public Terminal(){
	}

	public TokenAssembly match( TokenAssembly in ){
		TokenAssembly out = (TokenAssembly)in.clone();
		if( in.hasMoreElements() ){
			Token tok = (Token)out.peek();
			if( qualifies( tok ) ){
				if( outMatchLog ) System.out.println( tok );
				out.nextElement();
				if( !noStack )
					out.push( tok );
				if( !execProcess( out ) ) return null;
				return out;
			}
		}
		return null;
	}
	
	public boolean matchCheck( TokenAssembly in ){
		if( in.hasMoreElements() ){
			Token tok = (Token)in.peek();
			if( qualifies( tok ) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * The default accepts any token, and subclasses narrow the test.
	 */
	protected boolean qualifies( Token token ){
		return true;
	}

	public boolean isTerminal(){
		return true;
	}
	
	protected void noPush(){
		noStack=true;
	}
}
