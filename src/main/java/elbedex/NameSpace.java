/*
 * A scope of named variables that can chain to an enclosing scope. getVariable searches this scope
 * and then each upper scope in turn, so an inner variable hides an outer one with the same name.
 * Registering and removing touch only this scope. vars gives lookup by name and varList keeps
 * registration order for variables(); the two are changed together. clone copies the whole upper
 * chain as new NameSpace objects and calls clone on each variable.
 */
package elbedex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NameSpace implements PubliclyClonable{
	protected NameSpace upper = null;
	protected Hashtable vars = new Hashtable();
	protected Vector varList = new Vector();
	public NameSpace(){
		
	}	
	public NameSpace(NameSpace upper){
		this.upper = upper;
	}	
	// 変数を登録する
	public boolean registVariable(Variable v){
		// A name already registered in this scope returns false and adds nothing. The same name in
		// an upper scope is allowed and gets hidden.
		if(vars.get(v.name) != null)return false;
		vars.put(v.name(), v);
		varList.addElement(v);
		return true;
	}
	// 名前空間から変数を検索する
	public Variable getVariable(String name){
		// For example, if the inner scope holds x and the outer holds x and y, "y" falls through
		// to the outer scope and "x" gives the inner one. A name found nowhere gives null.
		if(vars.get(name) != null){
			return (Variable)vars.get(name);
		}else if(upper != null){
			return upper.getVariable(name);
		}else{
			return null;
		}
	}
	//　名前空間内の変数を削除する
	public void removeVariable(String name){
		if(vars.get(name) != null){
			// Hashtable.remove returns the stored variable, and that same object is taken out of
			// varList. An unknown name only prints a message.
			varList.removeElement(vars.remove(name));
		}else{
			System.out.println("not found");
		}
	}
	
	// 登録されている一覧
	public Enumeration variables(){
		return varList.elements();
	}
	
	public Object clone(){
		NameSpace newUpper = null;
		if(upper != null)newUpper = (NameSpace)upper.clone();
		
		NameSpace ret = new NameSpace(newUpper);
		Enumeration enm = this.variables();		
		while(enm.hasMoreElements()){
			Variable v = (Variable)enm.nextElement();
			// Registering in varList order keeps the same enumeration order in the copy.
			ret.registVariable((Variable)v.clone());
		}
		return ret;
	}	
}
