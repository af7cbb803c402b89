/*
 * Keeps application settings in one XML file through a single shared instance: init loads the
 * file, or creates it with default window and history entries when it is absent, and get hands the
 * instance out (null before init). Most getters read attributes of the main_window element and
 * fall back to fixed values when loading failed. Setters and history updates change the DOM only
 * in memory until save writes it back. The history list keeps the most recently added file first
 * and is capped by its max_amount attribute.
 */
package obtavex;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tools.XmlDocument;

public class XEAppSetting {
	private File xml_file = null;
	private XmlDocument xml_doc = null;
	private Element top_node = null;
	private static XEAppSetting instance = null;
	public static String share_key = "XEREGIST2140";
	
	/**
	 * Only the first call has effect; later calls with another filename keep the first instance.
	 */
	public static void init(String filename) {
		if(instance == null)instance = new XEAppSetting(filename);		
	}
	public static XEAppSetting get() {
		return instance;
	}
	
	protected XEAppSetting(String filename) {
		try {
			xml_file = new File(filename);
			if( xml_file.exists() ){
				xml_doc = new XmlDocument(xml_file);
				top_node = xml_doc.getTopNode();
			}else{
				xml_doc = new XmlDocument("settings");
				top_node = xml_doc.getTopNode();
				initialize();
				xml_doc.saveAs(xml_file);
			}
		} catch (Exception e) {
			// Any load or create failure clears all three fields, which makes isValid false, so
			// the getters return their fallbacks and save does nothing.
			xml_doc = null;
			xml_file = null;
			top_node = null;
		}
	}
	private void initialize() {
		Element wi = xml_doc.createElement("main_window");
		wi.setAttributeNode(xml_doc.createAttribute("width", "600"));
		wi.setAttributeNode(xml_doc.createAttribute("height", "400"));
		wi.setAttributeNode(xml_doc.createAttribute("split_distance", "250"));
		wi.setAttributeNode(xml_doc.createAttribute("font_family", "メイリオ"));
		wi.setAttributeNode(xml_doc.createAttribute("font_size", "14"));
		top_node.appendChild(wi);

		Element hist = xml_doc.createElement("histories");
		hist.setAttributeNode(xml_doc.createAttribute("max_amount", "5"));
		top_node.appendChild(hist);
	}
	
	public void save() {
		if( !isValid() )return;
		try {
			// Whitespace-only text nodes are dropped first, so the indented output is rebuilt from
			// a tree without earlier indentation.
			XmlDocument.eraseEmptyTextNode(top_node);
			xml_doc.saveAs(xml_file);
		} catch (Exception e) {
		}
	}
	public boolean isValid() {
		if(top_node == null)return false;
		return true;
	}
	
	/**
	 * Reads the attribute of the first node matching the path. An absent or empty attribute is
	 * written into the element as the default, so the next save stores it. With no matching node
	 * the default is returned and nothing is written.
	 */
	private String getAttributeValue(String node_path,String att_name,String default_value) {
		NodeList rslt = XmlDocument.select(top_node, node_path);
		if(rslt == null || rslt.getLength() == 0)return default_value;
		Element e = (Element)rslt.item(0);
		String str = e.getAttribute(att_name);
		if(str.length() == 0){
			e.setAttribute(att_name, default_value);
			str = default_value;
		}
		return str;
	}
	public Dimension getWindowSize() {
		if( !isValid() )return null;
		// A non-numeric stored value makes Integer.parseInt throw, and this method does not catch
		// it.
		int wid = Integer.parseInt(getAttributeValue("/settings/main_window","width","600"));
		int hig = Integer.parseInt(getAttributeValue("/settings/main_window","height","400"));
		return new Dimension(wid,hig);
	}
	public void setWindowSize(Dimension dim) {
		if( !isValid() )return;
		// The main_window element must exist here, as item(0) is cast and used directly.
		Element wi = (Element)XmlDocument.select(top_node, "/settings/main_window").item(0);
		wi.setAttribute("width", dim.width + "");
		wi.setAttribute("height", dim.height + "");
	}

	public String getShareKey() {
		if( !isValid() )return "";
		String name = getAttributeValue("/settings/main_window","share_key","");
		return name;
	}
	public void setShareKey(String key) {
		if( !isValid() )return;
		Element wi = (Element)XmlDocument.select(top_node, "/settings/main_window").item(0);
		wi.setAttribute("share_key",key);
	}

	public int getSplitDistance() {
		// The fallback when loading failed (100) differs from the default written for a missing
		// attribute (200).
		if( !isValid() )return 100;
		
		int dist = Integer.parseInt(getAttributeValue("/settings/main_window","split_distance","200"));
		return dist;
	}
	public void setSplitDistance(int dist) {
		if( !isValid() )return;
		Element wi = (Element)XmlDocument.select(top_node, "/settings/main_window").item(0);
		wi.setAttribute("split_distance", dist + "");
	}

	public String getLookAndFeelName() {
		if( !isValid() )return "Metal";
		String name = getAttributeValue("/settings/main_window","look_and_feel","");
		return name;
	}
	public void setLookAndFeelName(String name) {
		if( !isValid() )return;
		Element wi = (Element)XmlDocument.select(top_node, "/settings/main_window").item(0);
		wi.setAttribute("look_and_feel",name+"");
	}
	
	public String getImageEditorName() {
		if( !isValid() )return "mspaint.exe";
		String name = getAttributeValue("/settings/main_window","image_editor","mspaint.exe");
		return name;
	}
	public String getImageViewerName() {
		if( !isValid() )return "";
		String name = getAttributeValue("/settings/main_window","image_viewer","");
		return name;
	}
	public Font getFont() {
		if( !isValid() )return null;
		try {
			String name = getAttributeValue("/settings/main_window","font_family","メイリオ");
			int font_size = Integer.parseInt(getAttributeValue("/settings/main_window","font_size","14"));
			// Any parse or font error yields null here, while the size getters let such errors
			// propagate.
			return new Font(name,Font.PLAIN,font_size);
		} catch (Exception err) {
			return null;
		}
	}
	
	public File getFileHistory(int idx) {
		NodeList hists = XmlDocument.select(top_node, "/settings/histories/history");
		// Indexes count from the most recent entry, since addHistory inserts at the front.
		if(idx < hists.getLength() ){
			Element hist = (Element)hists.item(idx);
			String fname = hist.getAttribute("file_name");
			return new File(fname);
		}else{
			return null;
		}
	}
	public void clearHistoryes() {
		Element hists = (Element)XmlDocument.select(top_node, "/settings/histories").item(0);
		NodeList nodes = XmlDocument.select(top_node, "/settings/histories/history");
		for(int i = 0; i < nodes.getLength(); i++){
			Element e = (Element)nodes.item(i);
			hists.removeChild(e);
		}
	}
	public void addHistory(File f) {
		Element hists = (Element)XmlDocument.select(top_node, "/settings/histories").item(0);
		Element hist = xml_doc.createElement("history");
		hist.setAttribute("file_name", f.getPath());
		
		NodeList nodes = XmlDocument.select(top_node, "/settings/histories/history");
		for(int i = 0; i < nodes.getLength(); i++){
			Element e = (Element)nodes.item(i);
			// An entry with the same path is removed first, so a reopened file moves to the front
			// instead of appearing twice.
			if( e.getAttribute("file_name").equals(f.getPath()) )hists.removeChild(e);
		}
		if( hists.getChildNodes().getLength() == 0 ){
			hists.appendChild( hist );
		}else{
			Node latest = hists.getFirstChild();
			hists.insertBefore(hist,latest);
		}
		// Entries beyond max_amount are cut from the end: with max_amount 5 and six entries after
		// the insert, only index 5, the oldest, is removed.
		int max_amount = Integer.parseInt( hists.getAttribute("max_amount") );
		NodeList nodes1 = XmlDocument.select(top_node, "/settings/histories/history");
		if( nodes1.getLength() <= max_amount )return;
		for(int i = max_amount; i < nodes1.getLength(); i++){
			Node cn = nodes1.item(i);
			hists.removeChild(cn);
		}
	}
}
