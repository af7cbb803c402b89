/*
 * A terminal that accepts any T_NUMBER token whatever its text. The no-argument form has no
 * processer, and unlike Literal's default constructors it never calls noPush.
 */
package elbedex;

public class Num extends Terminal {
	public Num(){
		this(null);
	}
	public Num(Processer p){
		setProcesser(p);
	}
	protected boolean qualifies(Token t){
		if(outMatchLog)System.out.print("Num:");
		if(t.type == Token.T_NUMBER){
			if(outMatchLog)System.out.println("match");
			return true;
		}
		if(outMatchLog)System.out.println("unmatch");		
		return false;
	}
	public String toString(){
		return "Num";
	}
}
