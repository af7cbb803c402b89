/*
 * A parser that always returns a copy of its input. It runs any attached processer on the copy and
 * ignores the processer's boolean result, so it succeeds where a terminal would fail.
 */
package elbedex;

public class Empty extends Parser {
	public Empty(){
		super();
	}
	public TokenAssembly match(TokenAssembly in){
   		TokenAssembly out = (TokenAssembly)in.clone();
		if(outMatchLog)System.out.println("Empty:match");
		execProcess(out);
		return out;
	}
	public String toString(){
		return "Empty";
	}
}
