package elbedex;

import java.io.IOException;
import java.io.Reader;


public class QuotedState extends TokenizerState {

	protected char escChar;
    protected boolean esc = false;
	public QuotedState() {
		super("QUOTE");
	}
    
    public QuotedState(char escape) {
        super("QUOTE");
        escChar = escape;
        esc = true;
    }

	/**
	 * Collects text up to the next quote of the kind that opened it. That closing quote is
	 * consumed but not kept. An unterminated quote yields the rest of the input.
	 */
	public Token getToken(int first, Reader source) {
		StringBuffer buf = new StringBuffer("");
		int ch;
		// Returning null lets the tokenizer try the remaining states.
		if (!check(first))
			return null;
		try {
			while (true) {
				source.mark(200);
				ch = source.read();
				if (ch == -1)
					break;
                if(esc && ch == escChar){
                    ch = source.read();
                    if (ch == -1)
                        break;
                       buf.append((char)ch);
                } else {
                    if (ch == first)
                        break;
                    buf.append((char)ch);
                }
			}
		} catch (IOException e) {
		}
		if (buf.length() >= 0)
			return new Token(Token.T_QUOTE, buf.toString());
		return null;
	}
}
