/*
 * A Literal that matches a word token whose text equals value ignoring case, so a value of "if"
 * also accepts "IF" and "If". Tokens of any other type never match.
 */
package elbedex;

//大文字小文字を区別しないリテラル
public class CaselessLiteral extends Literal {
	public CaselessLiteral(String l){
		this(l,false,null);
	}
	public CaselessLiteral(String l,boolean push){
		this(l,push,null);
	}
	
	/**
	 * push and p are passed unchanged to Literal; the shorter constructors default push to false
	 * and the processer to null.
	 */
	public CaselessLiteral(String l,boolean push,Processer p){
		super(l,push,p);
	}
	protected boolean qualifies(Token t){
		if(outMatchLog)System.out.print("CaselessLiteral("+value+"):");
		if(t.type == Token.T_WORD){
			if(t.str.equalsIgnoreCase(value)){
				if(outMatchLog)System.out.println("match");
				return true;
			}
		}
		if(outMatchLog)System.out.println("unmatch");		
		return false;
	}
	public String toString(){
		return "CaselessLiteral("+value+")";
	}
}
