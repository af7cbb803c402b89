package elbedex;

import java.io.IOException;
import java.io.Reader;

public class WordState extends TokenizerState {

	public WordState(){
		super("WORD");
	}

	@Override public Token getToken(int _c, Reader _r) {
		StringBuffer buf = new StringBuffer();
		int c;
		if(!check(_c)){
			return null;
		}
		buf.append((char)_c);

		do{
			try {
				// Mark before each read so the reset after the loop returns the character that
				// ended the word.
				_r.mark(200);
				c = _r.read();
				if(c == -1){ break; }
				if(check(c)){ buf.append((char)c); }
			} catch (IOException e) {
				break ;
			}
		}while(check(c));
		try { _r.reset(); } catch (IOException e) { }
		if(buf.length() > 0){
			return new Token(1,buf.toString());
		}
		return null;
	}
	
}
