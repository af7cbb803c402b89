/*
 * Wraps a DOM document together with the file it came from and the encoding used to write it out.
 * A document is built from a file, a string reader, a root tag name or nothing. Callers then edit
 * it through the create methods and the DOM, query it with the static XPath select, and write it
 * with saveAs or convertToString, both producing indented XML in the stored encoding.
 */
package tools;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class XmlDocument {
	// ファイル名
	private File file;

	// DOMが必要とするおまじないなど
	private DocumentBuilderFactory dbfactory;
	private DocumentBuilder builder;
	private Document doc;

	// XPath式でノードを選ぶための小物
	private static XPath xpath = XPathFactory.newInstance().newXPath();
	
	/**
	 * Stays utf-8 unless a parsed document declares another encoding; saveAs and convertToString
	 * both write with it.
	 */
	private String encoding = "utf-8";
	
	public XmlDocument(File file) throws Exception{
		this.file = file;
		dbfactory = DocumentBuilderFactory.newInstance();
		// 外部エンティティ・外部DTDを読み込まない
		dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder = dbfactory.newDocumentBuilder();
		doc = builder.parse(this.file);
		// The encoding comes from the parsed XML declaration, so saving keeps the input's
		// encoding. When the declaration names none, utf-8 is kept.
		if(doc.getXmlEncoding() != null)encoding = doc.getXmlEncoding();
	}
	/**
	 * Parses like the file constructor but keeps no file, so getCurrentFile returns null and
	 * getCurrentFilePath gives ".".
	 */
	public XmlDocument(StringReader reader) throws Exception {
		this.file = null;
		dbfactory = DocumentBuilderFactory.newInstance();
		// 外部エンティティ・外部DTDを読み込まない
		dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder = dbfactory.newDocumentBuilder();
		doc = builder.parse(new InputSource(reader));
		if(doc.getXmlEncoding() != null)encoding = doc.getXmlEncoding();
	}
	/**
	 * Builds a new document whose root element has the given tag, with no file and utf-8 encoding.
	 */
	public XmlDocument(String top_tag) throws Exception {
		dbfactory = DocumentBuilderFactory.newInstance();
		builder = dbfactory.newDocumentBuilder();
		doc = builder.newDocument();
		Element child = doc.createElement(top_tag);
		doc.appendChild(child);
	}
	public XmlDocument() throws Exception {
		dbfactory = DocumentBuilderFactory.newInstance();
		builder = dbfactory.newDocumentBuilder();
		doc = builder.newDocument();
	}
	public Element getTopNode() {
		return doc.getDocumentElement();
	}
	/**
	 * The element is deep-copied into this document first, since a node from another document
	 * cannot be appended directly; then the old root, if any, is replaced.
	 */
	public void setTopNode(Element top) {
		Node imp = doc.importNode(top, true);
		if( doc.getDocumentElement() != null)doc.removeChild(doc.getDocumentElement());
		doc.appendChild(imp);
	}
	public Element createElement(String name) {
		return doc.createElement(name);
	}
	
	public Attr createAttribute(String name) {
		return createAttribute(name,"");
	}
	public Attr createAttribute(String name,String value) {
		Attr a = doc.createAttribute(name);
		a.setValue(value);
		return a;
	}
	
	public Text createText(String text) {
		return doc.createTextNode(text);
	}
	public CDATASection createCData(String data) {
		return doc.createCDATASection(data);
	}
	
	
	/**
	 * Relative expressions are evaluated from target, and ones starting with "/" from the document
	 * root. Any compile or evaluation error returns null rather than throwing. The one XPath
	 * instance is shared by all calls.
	 */
	public static NodeList select(Element target,String exp){
		try {
			XPathExpression expr = xpath.compile(exp);
			Object result = expr.evaluate(target, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			return nodes;
		} catch (Exception e) {
			return null;
		}
	}

	public static Node eraseEmptyTextNode(Node node) {
		NodeList list = node.getChildNodes();
		// Walks the children from last to first because removing a node shifts the indexes of the
		// live child list; element children are cleaned recursively.
		for(int i = list.getLength()-1; i >= 0; i--){
			Node c = list.item(i);
			if(c.getNodeType() == Node.TEXT_NODE){
				String v = c.getNodeValue();
				if(v == null || v.trim().length() == 0){
					node.removeChild(c);
				}
			}else if(c.getNodeType() == Node.ELEMENT_NODE){
				eraseEmptyTextNode(c);
			}
		}
		return node;
	}
	
	public File getCurrentFile() {
		return file;
	}
	public File getCurrentFilePath() {
		// With no file the current directory is returned, while getCurrentFile stays null.
		if(file == null)return new File(".");
		return file.getParentFile();
	}
	public void save() throws Exception {
		saveAs(file);
	}
	/**
	 * Records f as the current file before writing, so later save calls and getCurrentFilePath use
	 * it even if the write throws.
	 */
	public void saveAs(File f) throws Exception {
		// ファイル名を保存
		file = f;
		// ファイル出力
		TransformerFactory tff = TransformerFactory.newInstance();
		Transformer tf = tff.newTransformer();
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty(OutputKeys.METHOD, "xml");
		tf.setOutputProperty(OutputKeys.ENCODING,encoding);
		tf.transform(new DOMSource(doc), new StreamResult(f));
	}
	public String convertToString() throws Exception {
		// 文字列出力
		StringWriter writer = new StringWriter();
		TransformerFactory tff = TransformerFactory.newInstance();
		Transformer tf = tff.newTransformer();
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty(OutputKeys.METHOD, "xml");
		tf.setOutputProperty(OutputKeys.ENCODING,encoding);
		tf.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
