/*
 * Matches a word token that names a variable in the assembly's target NameSpace and pushes a
 * number token carrying that variable's current value.
 */
package elbedex;

public class VariableTerm extends Terminal{


	/**
	 * This field hides Terminal's. noPush() in the constructor sets Terminal's copy, while match
	 * reads this one, which stays false, so the value token is pushed.
	 */
	protected boolean noStack=false;

	public VariableTerm(){
		noPush();
	}

	public TokenAssembly match(TokenAssembly in) {

		TokenAssembly out = (TokenAssembly)in.clone();
		if( out.hasMoreElements() ){
			Token tok = (Token)out.peek();
			if( tok.type != Token.T_WORD ) return null;
			NameSpace ns = (NameSpace)out.getTarget();
			Variable val = ns.getVariable( tok.str );
			if( val != null ){		
				out.nextElement();
				if( !noStack )
					out.push( new Token( val.getValue() ) );	
				if( !execProcess( out ) ) return null;
				return out;
			}
		}
		return null;
	}

	/**
	 * Always false, so matchCheck never accepts; only match recognises variables.
	 */
	protected boolean qualifies(Token t) {
		return false;
	}

	public String toString() {
		return "VariableTerm";
	}

}
