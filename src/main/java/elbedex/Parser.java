/*
 * Base of every node in the parser tree. A node holds a lazily created child list, an optional
 * processer to run on a match and a WorkSpace shared with its processer. The base match returns
 * its input unchanged. setWorkSpace walks the children once and hands the workspace to every
 * reachable processer, and setProcesser forwards a workspace that is already set, so the two can
 * be called in either order.
 */
package elbedex;

import java.util.Enumeration;
import java.util.Vector;

public class Parser{
	/**
	 * One global switch for all parsers. When it is true, the terminals and Empty print every
	 * match attempt to standard output.
	 */
	public static boolean outMatchLog = false;
	/**
	 * When this is true, execProcess skips every processer and reports success.
	 */
	public static boolean debug_disableProcesser = false;
	protected Vector subparsers = null;
	protected String name = null;
	protected Processer proc = null;
	protected WorkSpace workSpace = null;
	
	public Parser(){
		super();
	}
	public Parser(String name){
		super();
		this.name = name;
	}
	public TokenAssembly match(TokenAssembly in){
		return in;
	}
	public void add(Parser sub){
		if(subparsers == null)	subparsers = new Vector();
		subparsers.addElement(sub);
	}
	public void setProcesser(Processer p){
		proc = p;
		if(workSpace != null && proc != null)proc.setWorkSpace(workSpace);
	}
	public boolean execProcess(TokenAssembly in){
		// With no processer the call counts as success. An exception thrown by the processer turns
		// into false instead of propagating.
		if(proc == null)return true;
		if(debug_disableProcesser)return true;
		
		try{
			return proc.process(in);
		}catch(Exception e){
			return false;
		}
	}
	public void setWorkSpace(WorkSpace ws){
		// Returning here stops the walk on cyclic grammars such as unit → minusValue → unit in
		// CalcParserCreator. It also means any later workspace is ignored.
		if(workSpace != null)return;
		workSpace = ws;
		if(proc != null)proc.setWorkSpace(ws);
		
		if(subparsers == null){
			return;
		}
		
		Enumeration enm = subparsers.elements();
		while(enm.hasMoreElements()){
			Parser p = (Parser)enm.nextElement();
			p.setWorkSpace(ws);			
		}
	}
	public boolean isTerminal(){
		return false;
	}
}
