/*
 * A tree node whose user object is an XENodeData; the constructor and setUserObject keep the
 * data's back-link to its node. Each child add, insert or remove sets the node's structural flag.
 * Dirty checks combine this flag with the data's own change flag, recursively. The node also
 * exports its subtree to XML depth-first, copies nodes shallowly or deeply, and counts checkable
 * and checked items.
 */
package obtavex;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.w3c.dom.Element;

/**
 * @brief ツリーに構築されるノードの構造体
 * @details
 * ノードごとの具体的な内容はXENodeDataが保持しているが
 * このクラス側で構造を持つ
 */

public class XETreeNode	extends DefaultMutableTreeNode
{
	/**
	 * A single listener, told by setUserObject after each value update; setting another one
	 * replaces it.
	 */
	protected IValueChangeListener listener;
	
	/**
	 * コンストラクタ
	 * 指定した内容を持つ新しい構造体を作成する
	 * @param nd 持たせる内容
	 */
	public XETreeNode( XENodeData nd )
	{
		super( nd );
		nd.setNode(this);
	}
	

	public static interface IValueChangeListener
	{
		public void onValueChanged( XETreeNode node );
	}
	
	public void setValueChangeEventListener( IValueChangeListener listener )
	{
		this.listener = listener;	
	}
	
	public void setUserObject( Object obj )
	{
		setUserObject( obj, true );	
	}
	
	public void setUserObject( Object obj, boolean send_event )
	{
		if( obj instanceof XENodeData )
		{
			super.setUserObject(obj);
			((XENodeData)obj).setNode(this);
			
		}
		else
		{
			// Any other object is turned into a string and stored as the title of the current
			// data; an absent or macro title stays unchanged.
			XENodeData nd	= (XENodeData)super.getUserObject();
			nd.setTitle( obj.toString() );
		}
		
		// The listener is called even when the title did not actually change.
		if( listener!=null && send_event )
		{
			listener.onValueChanged(this);
		}
	}
	
	
	/**
	 * クローンを返す
	 * @return　クローン
	 */
	public DefaultMutableTreeNode clone()
	{
		// Copies only this node's data: no children, parent or listener, and the structural flag
		// starts false.
		XENodeData nd = (XENodeData)super.getUserObject();
		return new XETreeNode( (XENodeData)nd.clone() );
	}
	
	/**
	 * 深いコピー
	 * @return	深いコピー
	 */
	public XETreeNode deepClone()
	{
		XETreeNode ret	= (XETreeNode)this.clone();
		for( int i=0; i<this.getChildCount(); i++)
		{
			XETreeNode c = (XETreeNode)this.getChildAt(i);
			// Each copied child is added through add, which sets the copy's structural flag, so a
			// cloned node with children reports as changed.
			ret.add(c.deepClone());
		}
		return ret;
	}
	
	/**
	  * 保存用XMLノードの取得
	  * @return 対応する保存用XMLノード
	  */
	public Element getXmlNode()
	{
		return getXmlNode(null);
	}

	/**
	 * 保存用XMLノードの取得
	 * @param st_rcv 進捗メッセージの通知先
	 * @return 対応する保存用XMLノード
	 */
	public Element getXmlNode( IStatusReceiver st_rcv )
	{
		XENodeData nd = (XENodeData)super.getUserObject();
		
		// One progress message is sent per node, before its children, in depth-first order.
		if( st_rcv!=null )	st_rcv.setProgressMsg(nd.getTitle() + "を処理中");
		
		Element	myElement = nd.getXmlNode();

		for( int i=0; i < getChildCount(); i++ )
		{
			XETreeNode childNode	= (XETreeNode)getChildAt( i  );
			Element childElement	= childNode.getXmlNode(st_rcv);
			myElement.appendChild( childElement );
		}
	
		return  myElement;
	}

	/**
	 * 変更されたかを取得
	 * @return 変更されたか
	 */	
	public boolean isNodeDataChanged()
	{
		// 自分が変更されたか
		if( changed )	return true;
		
		XENodeData nd	= (XENodeData)getUserObject();
		if( nd.isChanged() )	return true;
		
		// 子が変更されたか
		for( int i=0; i<this.getChildCount(); i++)
		{
			XETreeNode childNode	= (XETreeNode)getChildAt( i );
			if( childNode.isNodeDataChanged() )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 変更状態を自分と子孫すべてに設定する
	 * @param value	状態
	 */	
	public void setDataChangeState( boolean value )
	{
		changed = value;
		XENodeData nd = (XENodeData)getUserObject();
		nd.setChangeState(value);

		for( int i=0; i<this.getChildCount(); i++)
		{
			XETreeNode childNode = (XETreeNode)getChildAt( i );
			childNode.setDataChangeState( value );
		}
	}


	protected boolean changed = false;
	
	//　子ノードの追加・削除も変更として扱う
	public void add(MutableTreeNode n)
	{
		super.add(n);
		changed = true;
	}

	public void insert(MutableTreeNode newChild, int childIndex)
	{
		super.insert(newChild, childIndex);
		changed = true;
	}

	public void remove(int childIndex)
	{
		super.remove(childIndex);
		changed = true;
	}

	public void remove(MutableTreeNode n)
	{
		super.remove(n);
		changed = true;
	}

	public void removeAllChildren()
	{
		super.removeAllChildren();
		changed = true;
	}

	/**
	 * チェック可能item数を調べる
	 * @return 内包チェック可能item数
	 */
	public int countCheckableItem()
	{
		// Counts this node if its template is checkable, plus all checkable descendants; a leaf
		// gives 0 or 1.
		int ret = 0;
		XENodeData nd = (XENodeData)super.getUserObject();
		
		if( nd.isCheckable() )	ret++;
		
		for( int i=0; i<getChildCount(); i++ )
		{
			XETreeNode childNode = (XETreeNode)getChildAt(i);
			ret	+= childNode.countCheckableItem();
		}
		return ret;
	}

	/**
	 * チェック済み item数を調べる
	 * @return 内包チェック済みitem数
	 */
	public int countCheckedItem()
	{
		int ret = 0;
		XENodeData nd = (XENodeData)super.getUserObject();
		
		if( nd.isCheckable() && nd.getCheck() )	ret++;
		
		for( int i=0; i<getChildCount(); i++ )
		{
			XETreeNode childNode = (XETreeNode)getChildAt(i);
			ret	+= childNode.countCheckedItem();
		}
		return ret;	
	}
}
