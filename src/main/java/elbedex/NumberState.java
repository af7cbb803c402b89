/*
 * A tokenizer state that reads a run of characters accepted by the inherited check into one
 * T_NUMBER token. The first character may not be '.', and at most one '.' is taken. The reader is
 * reset so that the character ending the number stays unread.
 */
package elbedex;

import java.io.IOException;
import java.io.Reader;

public class NumberState extends TokenizerState {
	public NumberState(){
		super("NUMBER");
	}
	

	public Token getToken(int first,Reader source){
		boolean dotFlg = false;		
		StringBuffer buf = new StringBuffer();
		if(check(first)){		
			// For example, ".5" is not read as a number here and gives null.
			if((char)first == '.'){
				return null;//マッチしなかった
			}
			buf.append((char)first);
		
			int ch = 0;
			do{
				try{
					// The reader is marked before each read, so the reset after the loop pushes
					// back exactly the one character that ended the number, end of input included.
					source.mark(200);
					ch = source.read();
					
					if(ch == -1){
						break;// 終了
					}			
				}catch(IOException e){				
					break;
				}
								
				if(check(ch)){
					// A second dot ends the number without being appended. For example, "1.2.3"
					// yields "1.2" and leaves ".3" unread, while "1." is returned as "1." with its
					// trailing dot.
					if((char)ch == '.' && dotFlg){
						break;
					}else if((char)ch == '.' && !dotFlg){
						dotFlg = true;
					}
					
					buf.append((char)ch);
				}				
			}while(check(ch));
				
			try{
				// 先読みした一文字を戻す
				source.reset();
			}catch(IOException e){
			}
		}
		// The buffer is empty only when first fails check, and then null is returned.
		if(buf.length() > 0){
			return new Token(Token.T_NUMBER,buf.toString());
		}
		return null;
	}
}
