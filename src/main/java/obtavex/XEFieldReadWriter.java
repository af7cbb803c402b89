package obtavex;

import java.io.StringReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import elbedex.Parser;
import elbedex.TokenAssembly;

import tools.XmlDocument;

import brilavia.XEMacro;

/**
 * A named field read from and written to the first node matching path, relative to a given
 * element. A path starting "xem:" is a macro instead and is neither read nor written.
 */
public class XEFieldReadWriter {
	String name = "";
	String path = "";
	boolean is_macro = false;
	XEMacro.XEMacroFunction fnc = null;
	public XEFieldReadWriter(String name,String path) {
		this.name = name;
		this.path = path;
		if( path.startsWith("xem:") ){
			is_macro = true;
			Parser p = XEMacro.createCalcParser();
			// Only one expression after the four-character prefix is parsed.
			TokenAssembly asm = new TokenAssembly( new StringReader(path.substring(4)) );
			TokenAssembly rslt = p.match(asm);
			fnc = (XEMacro.XEMacroFunction)rslt.pop();
		}
	}
	public String getFieldName() {
		return name;
	}
	public boolean isMacroField() {
		return is_macro;
	}
	public XEMacro.XEMacroFunction getMacroFunction() {
		return fnc;
	}
	public String read(Element node) {
		if(is_macro)return ""; // マクロフィールドは読み取り対象外
		NodeList list = XmlDocument.select(node, path);
		if(list == null || list.getLength() == 0)return "";
		
		String ret = list.item(0).getTextContent();
		// Reverses write's escaping, so "a] ]b" is read back as "a]]b" and "] ] ]" as "]]]". Text
		// that really contains "] ]" also comes back as "]]".
		while(ret.contains("] ]"))ret = ret.replace("] ]", "]]");
		return ret;
	}
	public void write(Element node,String value) {
		if(is_macro)return; // マクロフィールドは書き込み対象外
		NodeList list = XmlDocument.select(node, path);
		if(list == null || list.getLength() == 0)return;
		
		// Every "]]" is stored as "] ]", also within "]]]", and read turns it back.
		while(value.contains("]]"))value = value.replace("]]", "] ]");
		list.item(0).setTextContent(value);
	}
}
