/*
 * Collects a run of checker-accepted characters into a WORD token, or returns null when the first
 * character is rejected.
 */
package elbedex;

import java.io.IOException;
import java.io.Reader;

public class WordState extends TokenizerState {

	public WordState(){
		super("WORD");
	}

	@Override public Token getToken(int first, Reader source) {
		StringBuffer buf = new StringBuffer();
		int c;
		if(!check(first)){
			return null;
		}
		buf.append((char)first);

		do{
			try {
				source.mark(200);
				c = source.read();
				if(c == -1){ break; }
				if(check(c)){ buf.append((char)c); }
			} catch (IOException e) {
				break ;
			}
		}while(check(c));
		// Unreads the character that ended the word, back to the last mark.
		try { source.reset(); } catch (IOException e) { }
		if(buf.length() > 0){
			return new Token(Token.T_WORD,buf.toString());
		}
		return null;
	}
	
}
