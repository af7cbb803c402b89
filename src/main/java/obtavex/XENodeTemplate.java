/*
 * Describes one kind of tree node, built from a template definition element. It holds how to
 * recognise matching XML elements (by element name, or by a macro after an "xem:" prefix), its
 * icons and flags, its detail rows, a default element and the field read/writers. init parses all
 * of this once. getData and setData then find a field's read/writer by name and delegate to it;
 * unknown names give an empty string or are ignored.
 */
package obtavex;

import java.io.StringReader;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import elbedex.Parser;
import elbedex.TokenAssembly;

import tools.XmlDocument;

import brilavia.XEMacro;

/**
  * @class XENodeTemplate
  * @brief DOMnodeへのパス情報と型の情報を持つ
 * @detail
 * ツリー上の1ノードに対して1つ存在。
 * フィールド数とデータ読み込みパスは固定で、対応するノードが見つかった時にデータを代入して、実体化する
 */

public class XENodeTemplate
{
	/**
	 * The element name to match, or the full macro text including the "xem:" prefix when isMacro
	 * is set.
	 */
	String match	= "";
	ImageIcon	icon	= null;
	ImageIcon	icon2	= null;
	String	title		= "";
	/**
	 * The first element under the definition's default element, with whitespace-only text children
	 * removed; the shown methods hand out deep copies only.
	 */
	Element		default_node = null;

	boolean	checkable	= false;

	Vector<XEFieldReadWriter> fields = new Vector<XEFieldReadWriter>();

	NodeList detail_define	= null;

	boolean isMacro = false;
	XEMacro.XEMacroFunction fnc	= null;

	boolean visible	= true;
	
	boolean	need_convert	= false;
	String	convert_to		= "";

	String	def_nodename	= "";

	protected XENodeTemplate()
	{
	}

	/**
	 * テンプレート定義ノードから初期化する
	 */
	public XENodeTemplate( Element node )
	{
		init(node);
	}
	
	public String getDefaultNodeName()
	{
		return def_nodename;
	}

	/**
	 * ATTENTION: throws Exception
	 * nodeがこのテンプレートの対象ノードかを確認する。
	 * マクロ指定でなければノード名がmatchと一致するかを返す。
	 * マクロ指定の場合はマクロを評価した結果を返す。
	 */
	public boolean isTarget( Element target ) throws Exception
	{
		// Name matching is exact and case-sensitive. For a macro, a non-Boolean result throws
		// ClassCastException, and macro errors propagate to the caller.
		if( !isMacro )
		{
			if( target.getNodeName().equals(match) )
			{
				return true;
			}
			return false;
		}
		else
		{
			XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace( null );
			ns.set( "current", target );
			Object ret = fnc.execute(ns);	
			return ((Boolean)ret).booleanValue();
		}
	}
	
	protected void init( Element node )
	{
		match	= node.getAttribute( "match" );
		// xem: で始まる場合はマクロとして解析する
		if( match.startsWith("xem:") )
		{
			Parser p	= XEMacro.createCalcParser();
			// substring(4) drops the four-character "xem:" prefix; the parsed function is popped
			// from the top of the result assembly.
			TokenAssembly asm = new TokenAssembly(new StringReader( match.substring(4) ));
			TokenAssembly rslt = p.match(asm);
			fnc	= (XEMacro.XEMacroFunction)rslt.pop();
			
			isMacro = true;
		}
		
		title		= node.getAttribute("name");
		String icon_name	= node.getAttribute("icon");
		String icon2_name	= node.getAttribute("icon2");
		
		String chk	= node.getAttribute("checkable");
		// Only the exact strings "true" and "false" change the defaults; a missing attribute reads
		// as an empty string and keeps them.
		if( chk.equals("true") )	checkable	= true;
		
		String vis	= node.getAttribute("visible");
		if( vis.equals("false") )	visible	= false;
		
		// 型変換指定があった場合の処理
		if( node.getAttributeNode("convert_to")!=null )
		{
			need_convert	= true;
			convert_to		= node.getAttribute("convert_to");
		}

		// default の読み込みの処理
		NodeList list	= XmlDocument.select( node, "default/*" );
		default_node	= (Element)list.item(0);
		def_nodename	= default_node.getNodeName();
		eraseEmptyTextNode( default_node );

		NodeList nodes	= XmlDocument.select( node, "fields/field" );

		if( nodes!=null )
		{
			for( int i = 0; i< nodes.getLength(); i++ )
			{
				Element e	= (Element)nodes.item(i);
				String name	= e.getAttribute( "name"  );
				String path	= e.getAttribute( "path" );
				XEFieldReadWriter rw	= new XEFieldReadWriter( name, path );

				fields.addElement( rw );
			}
		}

		detail_define	= XmlDocument.select( node, "detail/row" );
		
		// アイコンを読み込もう
		icon =	new ImageIcon(icon_name);
		icon2 =	new ImageIcon(icon2_name);
	}
		
		
	public boolean isVisible()
	{
		return visible;
	}
	
	public boolean needConvert()
	{
		return need_convert;
	}
	
	public String convertTo()
	{
		return convert_to;
	}

	/**
	  * 無駄な改行なんかを消してコンパクトにする
	 * @param node ターゲットノード
	 */
	private	void eraseEmptyTextNode( Node node )
	{
		NodeList list	= node.getChildNodes();
		
		// Iterating from the end keeps indexes valid, since removing a child shrinks the live
		// child list.
		for( int i = list.getLength()-1; i>=0; i-- )
		{
			Node c	= list.item(i);
			if( c.getNodeType() == Node.TEXT_NODE )
			{
				String v	= c.getNodeValue();
				if( v==null || v.trim().length()==0 )
				{
					node.removeChild(c);
				}
			}
		}
	}
	
	/**
	 * このノードの中身を外部から見て概要として見せる文字列
	 */
	public String getTitle()
	{
		return title;
	}
	
	public boolean isCheckable()				{	return checkable;	}

	public ImageIcon getIcon()	{	return icon;	}
	public ImageIcon getIcon2()	{	return icon2;	}
	
	/**
	 * デフォルトノードをもとに新しいノードデータを作成して返す
	 * @return	データ
	 */
	public XENodeData createNewData()
	{
		// Field values are read from a fresh copy of the default element, so new data starts with
		// the template defaults.
		XENodeData ret = new XENodeData( this, (Element)default_node.cloneNode(true) );
		return ret;
	}
	
	public XENodeData createNewData( Element e )
	{
		XENodeData ret = new XENodeData( this, (Element)default_node.cloneNode(true) );
		
		Vector<String> fnames	= getFieldNames();
		
		for( int i =0; i < fnames.size(); i++ )
		{
			String fname	= fnames.elementAt(i);
			String value	= getData( fname, e);
			// set runs per field after the defaults are loaded, so any field that differs from its
			// default marks the data changed. Macro fields are skipped.
			ret.set(fname, value);
		}
		return ret;
	}

	/**
	 * デフォルトノードのコピーを返す
	 * @return デフォルトノードのコピー
	 */	
	public Element createDefaultNode()
	{
		return (Element)default_node.cloneNode(true);	
	}
	
	public int getFieldCount()
	{
		return fields.size();	
	}
	
	public Vector<String> getFieldNames()
	{
		Vector<String> list = new Vector<String>();
		for( int i = 0; i < fields.size(); i++ )
		{
			list.add(fields.elementAt(i).getFieldName());	
		}
		return list;
	}

	public XEFieldReadWriter getReadWriter( String field_name )
	{
		// A linear search by name: with duplicate names the first field wins, and an unknown name
		// gives null.
		for( int i = 0; i < fields.size(); i++ )
		{
			XEFieldReadWriter rw =  fields.elementAt(i);
			if( rw.getFieldName().equals(field_name) )	return rw;
		}
		return null;
	}

	public String getData( String field_name, Element node)
	{
		XEFieldReadWriter rw	= getReadWriter( field_name );
		if( rw==null )	return "";
		return rw.read(node);
	}

	public void setData( String field_name, Element node, String value )
	{
		XEFieldReadWriter rw	= getReadWriter( field_name );
		if( rw==null )	return;
		rw.write( node, value );
	}

	public NodeList getDetailDefs()
	{
		return detail_define;
	}
}
