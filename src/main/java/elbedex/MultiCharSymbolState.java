/*
 * A tokenizer state that joins two characters into one T_SYMBOL token when they form one of the
 * pairs in checkList. check tells whether a character can start a pair. getToken then reads one
 * character ahead and, if a pair's first and second characters match, returns both as one token.
 * If nothing matches, it resets the reader and returns null. The field hitting is overwritten by
 * both methods.
 */
package elbedex;

import java.io.IOException;
import java.io.Reader;

// 単体では意味を持たない記号も、二文字組み合わせることで一つの記号として扱う
public class MultiCharSymbolState extends TokenizerState {
	MultiCharChecker hitting = null;	// チェックで引っかかった記号についての情報を保持しておく
	
	public MultiCharSymbolState(){
		super("MULTI_SYMBOL");
	}
	public boolean check(final int ch){
		// An entry that is not a MultiCharChecker fails the cast, and the empty catch skips it.
		for(int i = 0;i < checkList.size();i++){
			try{
				hitting = (MultiCharChecker)checkList.elementAt(i);
				if(hitting.check(ch)){
					return true;
				}
				hitting = null;
			}catch(Exception e){}
		}
		return false;
	}
	public Token getToken(int first,Reader source){
		StringBuffer buf = new StringBuffer("");
		int chk;
		try{
			// The mark lets reset below push the single read-ahead character back when no pair
			// matches.
			source.mark(200);
			chk = source.read();

			for(int i = 0;i < checkList.size();i++){
				if(!(checkList.elementAt(i) instanceof MultiCharChecker)) continue;
				hitting = (MultiCharChecker)checkList.elementAt(i);
				if(hitting.check(first)){
					int sec = hitting.getSecondChar();
					// For example, with the pairs '=','=' and '!','=', a first character '!'
					// followed by '=' gives the token "!=", while '!' followed by 'x' matches
					// nothing.
					if(sec == chk){
						buf.append((char)first);
						buf.append((char)sec);
						// Stopping at the first match means an earlier pair in checkList wins.
						break;						
					}
				}
			}
		}catch(IOException e){				
			return null;
		}
		// On a match the read-ahead character stays consumed, so reading resumes after the pair.
		if(buf.length() > 0){
			return new Token(Token.T_SYMBOL,buf.toString());
		}
		
		try{
			// 先読みした一文字を戻す
			source.reset();
		}catch(IOException e){
		}
		return null;
	}
}
