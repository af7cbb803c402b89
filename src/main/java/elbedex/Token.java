/*
 * Lexical token holding a type code, its source text and, for numbers, the parsed double value.
 */
package elbedex;

public class Token{

	public static final int T_NONE = -1;
	public static final int T_WORD = 1;
	public static final int T_QUOTE = 2;
	public static final int T_SYMBOL = 3;
	public static final int T_NUMBER = 4;

	public int type;
	public String str = null;
	public double dVal = 0;

	public Token( int kind, String text ){
		type = kind;
		str = text;
		// Double.valueOf throws NumberFormatException if a number token's text does not parse.
		if( kind == T_NUMBER ) dVal = Double.valueOf( text ).doubleValue();
	}

	public Token( double val ){
		type = T_NUMBER;
		// The text is derived from the value, so new Token(3) gets str "3.0".
		str = String.valueOf( val );
		dVal = val;
	}

	public String toString(){
		String typeStr = null;
		if( type == T_NUMBER )
			typeStr = "T_NUMBER";
		else if( type == T_WORD )
			typeStr = "T_WORD";
		else if( type == T_QUOTE )
			typeStr = "T_QUOTE";
		else if( type == T_SYMBOL )
			typeStr = "T_SYMBOL";
		else
			typeStr = "T_NONE";
		// For example, the word abc prints as abc(T_WORD); any unknown code shows as T_NONE.
		return str + "(" + typeStr + ")";
	}
}
