/*
 * Records a parse failure at the assembly's current index and builds msg from it. msg lists the
 * tokens before the index, then the token at it with an arrow (or --empty--), then the required
 * parser. The second constructor appends free text in place of the failing token and the required
 * parser. ParserLastError compares errors by index.
 */
package elbedex;

public class ParserError {
	public int index = 0;
	public Object source = null;
	public Token errToken = null;
	public Parser required = null;
	public String msg = "";
	
	public ParserError(final TokenAssembly target,Object source,final Token errToken,Parser required){
		// target is used here before any null check, so it must not be null.
		index = target.getIndex();
		this.source = source;
		this.errToken = errToken;
		this.required = required;
		
		StringBuffer buf = new StringBuffer("Error");
				
		if(target != null){
			TokenList tl = target.getTokens();
			// With no token list the constructor returns early, and msg keeps its initial "".
			if(tl == null){
				return;
			}
			Token t = null;
			buf.append(":[ ");
			// For example, if the tokens print as a, b and c, index is 2 and required prints as X,
			// msg becomes "Error:[ a b c <-- (T-T ] required[ X ]".
			for(int i = 0;i < index;i++){
				t = tl.tokenAt(i);
				buf.append(t);
				buf.append(" ");			
			}
			if((t = tl.tokenAt(index))!= null){
				buf.append(t);
				buf.append(" <-- (T-T ]");
				
			}else{
				buf.append(" --empty-- ");
				buf.append(" <-- (T-T ]");
			}
		}
		if(required != null){
			buf.append(" required"+"[ "+required+" ]");
		}
		msg = buf.toString();
	}
	public ParserError(final TokenAssembly target,Object source,String msg){
		index = target.getIndex();
		this.source = source;
		StringBuffer buf = new StringBuffer("Error");
				
		if(target != null){
			TokenList tl = target.getTokens();
			if(tl == null){
				return;
			}
			Token t = null;
			buf.append(":[ ");
			for(int i = 0;i < index;i++){
				t = tl.tokenAt(i);
				buf.append(t);
				buf.append(" ");			
			}
			// Only the tokens before the index are listed; the token at the index is not shown in
			// this form.
			buf.append(" <-- (T-T ]");			
		}
		buf.append(" ["+" "+msg+" ]");
		this.msg = buf.toString();		
	}	
	public String toString(){
		return msg;
	}
}
