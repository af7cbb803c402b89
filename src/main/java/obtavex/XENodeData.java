/*
 * Holds one tree node's field values as a name-to-string map; its template supplies the field list
 * and how each field is read from or written to XML. Values come from a saved XML element, from a
 * copied map, or from set. get evaluates macro fields afresh each time against the owning tree
 * node, which setNode supplies. set raises the change flag and notifies listeners only when a
 * value differs, and getXmlNode writes every field back into a copy of the template's default
 * element.
 */
package obtavex;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;

import org.w3c.dom.Element;

import brilavia.XEMacro;

/**
 * @brief ツリーの各ノードの内容を表現する構造体
 * @details
 * 対応するテンプレートノードからデータの個数や種類、データの読み書き方法を得る
 * 実際のデータ一式を扱う
 */
public class XENodeData	extends AbstractAction

{
	public class DataChangeEvent extends	Event
	{
		public XENodeData source_data;

		public DataChangeEvent( XENodeData source )
		{
			super( source, 0, null );
			source_data = source;
		}
	}

	public interface DataChangeEventListener	extends EventListener
	{
		public void onDataChanged(DataChangeEvent evt);
	}

	/**
	 * This is the owning tree node, bound as "current" when macro fields are evaluated in get; it
	 * stays null until setNode is called.
	 */
	protected XETreeNode tree_node = null;
	
	protected boolean changed = false;

	protected XENodeTemplate temp	= null;
	/**
	 * Stored values keyed by field name; get never reads a macro field from here.
	 */
	protected HashMap<String, String>	field_map	= new HashMap<String, String>();
	
	protected EventListenerList dataChangeListeners =new EventListenerList();
	
	/**
	 * テンプレートを指定して、XENodeDataを作成する
	 * @param template	テンプレート
	 */
	public XENodeData( XENodeTemplate template )
	{
		temp = template;
		changed = false;
	}

	/**
	 * テンプレートと保存用XMLノードを指定して、XENodeDataを作成する。XMLノードから内容を読み取る。
	 * @param template	テンプレート
	 * @param data_node	保存形式XMLのノード
	 */
	public XENodeData( XENodeTemplate template, Element data_node )
	{
		temp = template;

		Vector<String> field_names	= temp.getFieldNames();
		
		for ( int i = 0; i < field_names.size(); i++)
		{
			// Every template field name gets an entry, so exists is true for each of them
			// afterwards.
			String data	= temp.getData( field_names.elementAt(i), data_node);
			field_map.put( field_names.elementAt(i), data );
		}

		changed = false;
	}

	/**
	 * テンプレートと保存内容を指定して、XENodeDataを作成する
	 * @param template	テンプレート
	 * @param field_map	フィールドの内容
	 */
	protected XENodeData( XENodeTemplate template, HashMap<String, String> field_map )
	{
		temp = template;

		Set<String> keys = field_map.keySet();
		Iterator<String> ite = keys.iterator();
		while(ite.hasNext() )
		{
			String key = ite.next();
			this.field_map.put( key,field_map.get(key) );
		}

		changed = false;
	}
	
	public void setNode( XETreeNode node )
	{
		tree_node = node;
	}

	/**
	 * XENodeTemplateを得る
	 * @return	XENodeTemplate
	 */
	public XENodeTemplate getTemplate()
	{
		return temp;
	}

	public String toString()
	{
		return getTitle();
	}

	/**
	 * 内容を表す文字列を得るここではタイトル要素を参照
	 * @return 内容を表す文字列
	 */
	public String getTitle()
	{
		if( exists("title") )		return get("title");
		else						return "";
	}
	
	/**
	 * 現在のノードのタイトルが編集可能かを判断
	 *
	 */
	public boolean isTitleEditable()
	{
		// Macro-computed titles are not editable because set ignores macro fields, nor is a
		// missing title.
		XEFieldReadWriter rw= temp.getReadWriter( "title");
		return( rw != null && !rw.isMacroField() );
	}

	/**
	 * タイトルフィールドがあれば、その値を設定する
	 * @param title
	 */
	public void setTitle( String title )
	{
		// Does nothing when the node has no title field; a macro title is also left unchanged
		// because set ignores it.
		if( exists("title") )
		{
			set( "title", title );
		}
	}

	/**
	 * 内容を示す画像を得る。チェック済みならテンプレートの icon2、それ以外は icon を返す。
	 * @return 内容を示す画像
	 */
	public ImageIcon getIcon()
	{
		if( isCheckable() && getCheck() )	return temp.getIcon2();
		else								return temp.getIcon();
	}

	/**
	 * チェックボックス可能かを返す。テンプレートの設定を返すだけ。
	 * @return チェックボックス可能
	 */
	public boolean isCheckable()
	{
		return temp.isCheckable();
	}

	/**
	 * チェックボックスのチェック状態を取得
	 * check_stateが"ON"のとき、チェック済みとして返す
	 * @pre isCheckable()=true
	 * @return チェック状態
	 */
	public boolean getCheck()
	{
		// Only the exact value "ON" counts as checked; "OFF", any other text or a missing
		// check_state field gives false.
		if( exists("check_state") )
		{
			String state = get("check_state");
			if( state.equals("ON") )	return true;
		}
		else
		{
			return false;
		}
		return false;
	}

	/**
	 * チェックボックスのチェック状態を設定
	 * @pre isCheckable()=true
	 * @param chk チェック状態
	 */
	public void setCheck( boolean chk )
	{
		// Writes "ON" or "OFF"; when check_state is absent nothing happens, so the change flag
		// stays as it was and no listener is called.
		if( exists("check_state") )
		{
			if( chk )
			{
				set( "check_state", "ON" );
			}
			else
			{
				set( "check_state", "OFF" );
			}
		}
	}


	/**
	 * フィールド名一覧
	 * @return	フィールド名一覧
	 */
	public Vector<String> getFieldNames()
	{
		return temp.getFieldNames();
	}

	/**
	 * フィールドの個数
	 * @return	フィールドの個数
	 */
	public int getFieldCount()
	{
		return temp.getFieldCount();
	}

	/**
	 * 指定したフィールドが存在するかを判断
	 * @param field_name	フィールド
	 * @return	存在するか
	 */
	public boolean exists( String field_name )
	{
		return  field_map.containsKey( field_name );
	}

	/**
	 * field で定義されたフィールドの値を返す
	 * @param field_name	フィールド
	 * @pre	field_nameで示すフィールドが存在すること
	 * @return	 値
	 */
	public String get( String field_name)
	{
		XEFieldReadWriter rw	= temp.getReadWriter( field_name );
		if( rw.isMacroField() )
		{
			// マクロだった場合は評価した結果を返す
			XEMacro.XEMacroFunction fnc	=rw.getMacroFunction();
			// Each call builds a fresh namespace with no parent and binds "current" to the owning
			// tree node, so the macro result is recomputed on every read.
			XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace( null );
			ns.set( "current", tree_node );
			try
			{
				Object obj = fnc.execute(ns);
				return obj.toString();
			}
			catch( Exception e )
			{
				// Any exception from the macro turns into this marker text instead of propagating.
				// This includes a null result reaching toString.
				return "#macro_error";
			}
		}
		else	return field_map.get(field_name);
	}

	/**
	 * field で定義されたフィールドの値を設定
	 * @param field_name フィールド名
	 * @param value 値
	 * @pre	field_name で指定したフィールドが存在すること
	 */
	public void set( String field_name, String value )
	{
		// Macro fields are computed, so writes to them are dropped without touching the change
		// flag.
		if( temp.getReadWriter( field_name ).isMacroField() )
		{
			return;
		}

		String old	= get(field_name);

		// Equal values cause no update and no notification; e.g. setting "ON" when check_state is
		// already "ON" leaves changed as it was.
		if( !old.equals(value) )
		{
			field_map.put(field_name, value);
			changed	= true;
			// 登録されたリスナに変更を通知する
			Object[] listeners = dataChangeListeners.getListenerList();
			DataChangeEvent evt = new DataChangeEvent(this);
			// The listener array holds class/listener pairs, so stepping back by two from the end
			// visits the most recently added listener first.
			for( int i=listeners.length-2; i>=0; i-=2 )
			{
				if(listeners[i] == DataChangeEventListener.class)
				{
					((DataChangeEventListener)listeners[i+1]).onDataChanged(evt);
				}
			}
		}
	}
	
	/**
	 * 中身が更新されたかどうかの取得
	 * @return	状態
	 */	
	public boolean isChanged()
	{
		return changed;
	}

	/**
	 * 中身が更新されたかどうかの設定
	 * @param value	状態
	 */	
	public void setChangeState( boolean value )
	{
		changed = value;
	}

	/**
	 * コピーを返す
	 * @return コピーされた内容
	 */
	public XENodeData clone()
	{
		// The copy shares the template and gets its own map, but it has no tree node and no
		// listeners, and its change flag starts false.
		return new XENodeData( temp, field_map );
	}


	/**
	 * 対応するXMLのノードを返す
	 * @return 保存用の対応するXMLのノード
	 */
	public Element getXmlNode()
	{
		// Starts from a fresh copy of the template's default element and lets the template write
		// each field, so macro fields are saved with their evaluated value.
		Element ret	= temp.createDefaultNode();
		
		Vector<String> fnames	= getFieldNames();
		
		for( int i = 0; i < fnames.size(); i++ )
		{
			String fname	= fnames.elementAt(i);
			String fvalue	= get(fname);
			temp.setData( fname,  ret,  fvalue );
		}
		return ret;
	}


	public void actionPerformed( ActionEvent e )
	{
	}

	
	public void addDataChangeEventListener( DataChangeEventListener listener )
	{
		dataChangeListeners.add( DataChangeEventListener.class, listener );
	}

	public void removeDataChangeEventListener( DataChangeEventListener listener )
	{
		dataChangeListeners.remove( DataChangeEventListener.class, listener );
	}
}
