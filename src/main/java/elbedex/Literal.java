/*
 * A terminal matching a word token whose text equals value exactly, case included. The one- and
 * two-argument constructors default push to false, which calls noPush, and leave the processer
 * null.
 */
package elbedex;

public class Literal extends Terminal {
	protected String value = null;
	public Literal(String l){
		this(l,false,null);
	}
	public Literal(String l,boolean push){
		this(l,push,null);
	}
	
	public Literal(String l,boolean push,Processer p){
		value = l;
		
		if(!push)this.noPush();
		setProcesser(p);
	}
	protected boolean qualifies(Token t){
		if(outMatchLog)System.out.print("Literal("+value+"):");
		if(t.type == Token.T_WORD){
			if(t.str.equals(value)){
				if(outMatchLog)System.out.println("match");
				return true;
			}
		}
		if(outMatchLog)System.out.println("unmatch");		
		return false;
	}
	public String toString(){
		return "Literal("+value+")";
	}
}
