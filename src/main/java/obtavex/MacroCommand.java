/*
 * Holds one named macro built from an XML definition: the macro text is parsed into a sequence of
 * functions, and each listed param gets its default value. Callers may override params by name or
 * position and then call execute, which runs the functions against a fresh namespace seeded with
 * the params. toString gives the display name.
 */
package obtavex;

import java.io.StringReader;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import elbedex.Parser;
import elbedex.TokenAssembly;

import tools.XmlDocument;

import brilavia.XEMacro;
import brilavia.XEMacro.XEMacroException;
import brilavia.XEMacro.XEMacroFunction;
import brilavia.XEMacro.XEMacroNamespace;

public class MacroCommand {
	public static class Param {
		public Param(String name,Object value){
			this.name = name; this.value = value;
		}
		public String name;
		public Object value;
	}
	String disp_name = "";
	String macro_str = "";
	Vector<Param> params = new Vector<Param>();
	Vector<XEMacroFunction> functions = new Vector<XEMacroFunction>();
	/**
	 * Any exception here is swallowed, so a faulty definition leaves a command with whatever was
	 * filled in so far; if the parser stops matching, the method returns before any params are
	 * read.
	 */
	public MacroCommand(Element xml_def) {
		try {
			disp_name = xml_def.getAttribute("disp_name");
			macro_str = XmlDocument.select(xml_def,"macro").item(0).getTextContent();
			Parser p = XEMacro.createCalcParser();
			TokenAssembly asm = new TokenAssembly( new StringReader(macro_str) );
			while( asm.hasMoreElements() ){
				TokenAssembly rslt = p.match(asm);
				if( rslt == null )return;
				XEMacroFunction function = (XEMacroFunction)rslt.pop();
				if(function != null)functions.add( function );
				// Each match consumes one function from the token stream, and the loop continues
				// on the tokens that remain.
				asm = rslt;
			}
			NodeList paramdefs = XmlDocument.select(xml_def,"params/param");
			int cnt = paramdefs.getLength();
			for(int i = 0; i < cnt; i++){
				Element def = (Element)paramdefs.item(i);
				// A missing default attribute yields an empty string as the starting value.
				params.add( new Param(def.getAttribute("name"),def.getAttribute("default")) );
			}
		} catch (Exception err) {
		}
	}
	public void setParam(String name,Object value) {
		for(int i = 0; i < params.size(); i++){
			Param p = params.elementAt(i);
			if(p.name.equals(name)){
				p.value = value;
				return;
			}
		}
	}
	/**
	 * Indexes at or past the end are ignored here, while getParam(int) throws for them.
	 */
	public void setParam(int idx,Object value) {
		if( idx >= params.size())return;
		Param p = params.elementAt(idx);
		p.value = value;
	}
	public Param getParam(String name) {
		for(int i = 0; i < params.size(); i++){
			Param p = params.elementAt(i);
			if(p.name.equals(name)){
				return p;
			}
		}
		return null;
	}
	public Param getParam(int idx) {
		return params.elementAt(idx);
	}
	public int getParamCount() {
		return params.size();
	}
	public Object execute() throws XEMacroException{
		XEMacroNamespace ns = new XEMacroNamespace(null);
		for(int i = 0; i < params.size(); i++){
			Param p = params.elementAt(i);
			ns.set(p.name, p.value);
		}
		Object ret = null;
		for(int i = 0; i < functions.size(); i++){
			XEMacroFunction fnc = functions.elementAt(i);
			Object rslt = fnc.execute(ns);
			// Null results are skipped, so the value returned is that of the last function
			// yielding non-null, or null if none did.
			if(rslt != null)ret = rslt;
		}
		return ret;
	}
	@Override
	public String toString() {
		return disp_name;
	}
}
