/*
 * Holds the tokens a tokenizer produces from one reader. The default constructor registers states
 * in a fixed order, and the tokenizer consults them in that order, so order settles overlaps. The
 * multi-character symbol state comes before the single-character one. Symbols come before numbers,
 * so a leading '.' becomes a symbol and only a run starting with a digit reaches the number state.
 * Numbers come before words, so a leading digit starts a number, while digits later in a word stay
 * part of it. Characters that no state accepts are skipped.
 */
package elbedex;

import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;


public class TokenList{
	protected Tokenizer tokenizer = null;
	
	protected Vector tokens = new Vector();

	public TokenList(){
		tokenizer = new Tokenizer();
		TokenizerState quote = new QuotedState();
		TokenizerState white = new WhiteSpaceState();
		TokenizerState number = new NumberState();
		TokenizerState word = new WordState();
		TokenizerState symb = new SymbolState();

		TokenizerState multisymb = new MultiCharSymbolState();
		multisymb.addChecker( new MultiCharChecker('<', '?') );
		multisymb.addChecker( new MultiCharChecker('?', '>') );
		multisymb.addChecker( new MultiCharChecker('!', '=') );
		multisymb.addChecker( new MultiCharChecker('=', '=') );
		multisymb.addChecker( new MultiCharChecker('<', '<') );
		multisymb.addChecker( new MultiCharChecker('>', '>') );
		multisymb.addChecker( new MultiCharChecker('<', '>') );
		multisymb.addChecker( new MultiCharChecker('<', '=') );
		multisymb.addChecker( new MultiCharChecker('>', '=') );
		multisymb.addChecker( new MultiCharChecker('+', '+') );
		multisymb.addChecker( new MultiCharChecker('+', '=') );
		multisymb.addChecker( new MultiCharChecker('-', '-') );
		multisymb.addChecker( new MultiCharChecker('-', '=') );
		multisymb.addChecker( new MultiCharChecker(':', ':') );

		symb.addChecker( new CharactorRangeChecker('(',  '(') );
		symb.addChecker( new CharactorRangeChecker(')', ')') );
		symb.addChecker( new CharactorRangeChecker('{', '{') );
		symb.addChecker( new CharactorRangeChecker('}', '}') );
		symb.addChecker( new CharactorRangeChecker('[', '[') );
		symb.addChecker( new CharactorRangeChecker(']', ']') );
		symb.addChecker( new CharactorRangeChecker(';', ';') );
		symb.addChecker( new CharactorRangeChecker('.', '.') );
        symb.addChecker( new CharactorRangeChecker(',', ',') );
		symb.addChecker( new CharactorRangeChecker('/', '/') );
		symb.addChecker( new CharactorRangeChecker('%', '%') );
		symb.addChecker( new CharactorRangeChecker('*', '*') );
		symb.addChecker( new CharactorRangeChecker('+', '+') );
		symb.addChecker( new CharactorRangeChecker('-', '-') );
		symb.addChecker( new CharactorRangeChecker('=', '=') );
		symb.addChecker( new CharactorRangeChecker('<', '<') );
		symb.addChecker( new CharactorRangeChecker('>', '>') );
		symb.addChecker( new CharactorRangeChecker('!', '!') );
		symb.addChecker( new CharactorRangeChecker('@', '@') );

		// '\40' is octal 32, the space character, so this range covers space and every control
		// character, including tab and newline.
		white.addChecker( new CharactorRangeChecker('\0', '\40') );


		// Both quote kinds open a quoted token, and QuotedState closes it only on the same
		// character that opened it.
		quote.addChecker( new CharactorRangeChecker('\"', '\"') );
		quote.addChecker( new CharactorRangeChecker('\'','\'' ) );

		number.addChecker( new CharactorRangeChecker('0', '9') );
		number.addChecker( new CharactorRangeChecker('.', '.') );

		word.addChecker( new CharactorRangeChecker('a', 'z') );
		word.addChecker( new CharactorRangeChecker('A', 'Z') );
		word.addChecker( new CharactorRangeChecker('0', '9') );
		word.addChecker( new CharactorRangeChecker('_', '_') );
		word.addChecker( new CharactorRangeChecker( '\u00C0', '\u00FF' ) );


		tokenizer.addState( multisymb );
		tokenizer.addState( symb );
		tokenizer.addState( white );
		tokenizer.addState( quote );
		tokenizer.addState( number );
		tokenizer.addState( word );
	}
	/**
	 * The supplied tokenizer is used as it is, with no states added.
	 */
	public TokenList( Tokenizer tokenizer ){
		this.tokenizer = tokenizer;
	}
	/**
	 * Clears the earlier tokens, then reads to the end, because nextToken returns null only at end
	 * of input or on a read error. The states rewind with mark/reset, so the reader must support
	 * mark, as StringReader and BufferedReader do.
	 */
	public void tokenize( Reader reader ){
		tokens.removeAllElements();
		Token tok;
		while( ( tok = tokenizer.nextToken( reader ) ) != null ){
			tokens.addElement( tok );
		}
	}

	public int size(){
		return tokens.size();
	}
	/**
	 * An out-of-range index gives null instead of an exception, so Sequence's error report can ask
	 * for the position just past the end.
	 */
	public Token tokenAt( int index ){
		try{
			return (Token)tokens.elementAt( index );
		}catch( Exception e ){
			return null;
		}
	}

	public Enumeration elements(){
		return tokens.elements();
	}

}
