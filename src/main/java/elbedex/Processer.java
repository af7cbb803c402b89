/*
 * An action run by Parser.execProcess when its parser matches. process returns whether it
 * succeeded, and the workspace is set by Parser.setProcesser or Parser.setWorkSpace.
 */
package elbedex;

public abstract class Processer {
	protected WorkSpace workSpace = null;
	protected String name = null;
	public Processer(){
	
	}
	public Processer(String name){
		this.name = name;
	}	
	public void setWorkSpace(WorkSpace ws){
		workSpace = ws;
	}
	public abstract boolean process(TokenAssembly in);
}
