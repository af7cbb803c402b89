/*
 * Loads a document template from an XML file and keeps three lists taken from its sections: node
 * templates, search macro commands and general macro commands, each in file order. The top element
 * is also passed to the inherited init. seekNodeTemplate finds the first node template that
 * matches an element or a default node name.
 */
package obtavex;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tools.XmlDocument;

public class XEDocumentTemplate extends XENodeTemplate {
	XmlDocument xml = null;

	Element top = null;

	Vector<XENodeTemplate> temp_list = new Vector<XENodeTemplate>();
	Vector<MacroCommand> search_commands = new Vector<MacroCommand>();
	Vector<MacroCommand> macro_commands = new Vector<MacroCommand>();
	
	/**
	 * Parse errors of the file propagate to the caller, while each MacroCommand catches its own
	 * errors, so a bad macro does not stop loading.
	 */
	public XEDocumentTemplate(File file) throws Exception{
		xml = new XmlDocument(file);
		top = xml.getTopNode();
		init(top);

		NodeList templates = XmlDocument.select(top, "node_templates/node_template");
		int cnt = templates.getLength();
		for(int i = 0; i < cnt; i++){
			Element n = (Element)templates.item(i);
			XENodeTemplate ntemp = new XENodeTemplate(n);
			temp_list.add( ntemp );
		}
		NodeList scmds = XmlDocument.select(top, "search_macros/macro_command");
		int cnt1 = scmds.getLength();
		for(int i = 0; i < cnt1; i++){
			Element n = (Element)scmds.item(i);
			MacroCommand cmd = new MacroCommand(n);
			search_commands.add(cmd);
		}
		NodeList mcmds = XmlDocument.select(top, "macro_commands/macro_command");
		int cnt2 = mcmds.getLength();
		for(int i = 0; i < cnt2; i++){
			Element n = (Element)mcmds.item(i);
			MacroCommand cmd = new MacroCommand(n);
			macro_commands.add(cmd);
		}
	}
	public Vector<XENodeTemplate> getNodeTemplates() {
		return temp_list;
	}
	public Vector<MacroCommand> getSearchCommands(){
		return search_commands;
	}
	public Vector<MacroCommand> getMacroCommands(){
		return macro_commands;
	}
	/**
	 * The first matching template in file order wins; an exception from any check ends the search
	 * with null.
	 */
	public XENodeTemplate seekNodeTemplate(Element node){
		try {
			for(int i = 0; i < temp_list.size(); i++){
				if( temp_list.elementAt(i).isTarget(node) )return temp_list.elementAt(i);
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	public XENodeTemplate seekNodeTemplate(String def_nodename){
		try {
			for(int i = 0; i < temp_list.size(); i++){
				if( temp_list.elementAt(i).getDefaultNodeName().equals(def_nodename) )
					return temp_list.elementAt(i);
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
