/*
 * Literal whose word is also entered in the work space's reserved-word table, so Word refuses it.
 * The entry is made at construction if a work space already exists, and again each time one is
 * set.
 */
package elbedex;

public class ReservedLiteral extends Literal{

	public ReservedLiteral( String literal ){
		super( literal );
		if( workSpace != null ){
			workSpace.reservedWords.put( literal, literal );
		}
	}

	/**
	 * Accepts words only, by exact case-sensitive text.
	 */
	protected boolean qualifies( Token t ){
		if( t.type==Token.T_WORD && t.str.equals( value ) ){
			return true;
		}
		return false;
	}

	public String toString(){
		return "ReservedLiteral(" + value + ")";
	}
	
	  public void setWorkSpace(WorkSpace s)
	  {
		  super.setWorkSpace(s);
		    if( workSpace != null ){
		    	workSpace.reservedWords.put( value, value );
		    }

	  }

}
