/*
 * Main editor window: it shows an XML document as a tree of typed nodes, with a detail panel for
 * the selected node and a search tab beside the tree. Loading and saving run on worker threads
 * through LoadProc and SaveProc, which disable the frame while openDocument or saveDocument runs.
 * openDocument picks the first document template whose isTarget accepts the root element, and
 * makeDocTree then builds the tree from it. A change of tree selection goes through
 * AsyncDispDetailProc, which merges quick changes and builds the detail panel later on the event
 * thread. Menus, the popup and key bindings share Action objects derived from ActBase that call
 * back into the form, and the add and convert actions are rebuilt from the template each time a
 * document is created or opened.
 */
package obtavex;

import app_main.XEditor;

import gui_tools.SharekeyDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tools.XmlDocument;

import brilavia.XEMacro.IValueset;
import brilavia.XEMacro.XEMacroException;
import brilavia.XEMacro.XENodeValueset;
import obtavex.XENodeData.DataChangeEvent;
import obtavex.XENodeData.DataChangeEventListener;

/**
 * The form is its own tree selection listener (valueChanged) and is passed as clipboard owner when
 * nodes are copied or cut.
 */
public class XEMainForm extends JFrame implements TreeSelectionListener,ClipboardOwner{

	/** 領域分割 */
	private JSplitPane sp = null;
	
	/** データツリー */
	private JTree tree = new JTree();
	
	/** データツリーモデル */
	private DefaultTreeModel model = null;
	
	/** データツリーコンテナ */
	private JScrollPane treeSp = null;
	
	/** 詳細表示コンテナ */
	private JScrollPane detailContainer = null;

	/** 検索パネル */
	private SearchPanel search_panel = null;
	
	/** ツリー・検索用タブ */
	private JTabbedPane tree_and_search_tab = null;
	
	/** アプリケーション設定 */
	private XEAppSetting app_setting = null;
	
	/** ドキュメントテンプレート */
	private Vector<XEDocumentTemplate> doc_templates = new Vector<XEDocumentTemplate>();

	/** 現在のドキュメントテンプレート */
	private XEDocumentTemplate current_template = null;
	
	/** メニューバー */
	private JMenuBar mb = new JMenuBar();
	
	/** ファイルメニュー */
	private JMenu mnuFile = null;
	
	/** アイテム追加メニュー */
	private JMenu mnuAddItem = null;

	/** ノード編集メニュー */
	private JMenu mnuNodeEdit = null;

	/** アイテム変換メニュー */
	private JMenu mnuCvtItem = null;
	
	/** マクロメニュー */
	private JMenu mnuMacroExec = null;
	
	/** バージョンメニュー */
	private JMenu mnuVersion = null;
	
	/** ポップアップメニュー */
	private JPopupMenu pmenu = new JPopupMenu();

	/** ポップアップメニュー：アイテム追加メニュー */
	private JMenu pmAddItem = null;

	/** ポップアップメニュー：アイテム変換メニュー */
	private JMenu pmCvtItem = null;
	
	/** ツリーノード編集用コンポーネント */
	protected static class AutosizeTextField extends JTextField{
		/** コンストラクタ */
		public AutosizeTextField(int w){
			// w is the column count handed to JTextField; the width actually used comes from
			// getPreferredSize below.
			super(w);
			setBorder(new LineBorder(new Color(200,220,200),1));
		}
		
		/** 推奨サイズチェック時に文字列の長さに自動サイズ変更する */
		@Override
		public Dimension getPreferredSize(){
			// The width is the text width plus the width of five "A" characters, so the inline
			// editor grows as the title is typed and keeps spare room. For example, text of 60 px
			// and "AAAAA" of 40 px give 100 px. The height is max ascent plus max descent plus 4.
			FontMetrics fm = getFontMetrics(getFont());
			int width = fm.stringWidth(getText())+fm.stringWidth("AAAAA");
			return new Dimension(width,fm.getMaxAscent()+fm.getMaxDescent()+4);
		}
	}
	
	/** ツリーノード編集用コンポーネント */
	private JTextField cellEditor = new AutosizeTextField(10);

	/** 現在の詳細表示パネル */
	private XEDetailPanel current_detail = null;
	
	/** 現在のドキュメント */
	private XmlDocument current_doc = null;
	
	/** 詳細データ更新イベント */
	private ActDetailDataUpdated actDetailChanged = null;
	
	/** ステータスパネル */
	protected static class MessageLabel extends JLabel implements Runnable,IStatusReceiver{
		/**
		 * Remaining display time in milliseconds. setString writes it, and the timer thread counts
		 * it down by 50 on each tick.
		 */
		private int wait_msec = 0;
		private Thread erase_timer = null;
		/**
		 * Latest text to show. setString sets it, and each timer tick checks it before posting a
		 * ShowMessageTask.
		 */
		String reserved_str = null;
		/**
		 * Last main message. setProgressMsg appends the progress text to it in brackets, so head
		 * "Loading" with msg "Node1" shows "Loading[Node1]".
		 */
		private String crt_head = "";
		
		/** 進捗メッセージ設定 */
		@Override
		public void setProgressMsg(String msg){
			String str = crt_head+"["+msg+"]" ;
			setString(str,1000);
		}
		
		/** 一定時間メッセージを表示する */
		@Override
		public void setMessage(String msg){
			crt_head = msg;
			setString(msg,1000);
		}
		
		/** 一定時間メッセージを表示する */
		public void setMessage(String msg,int disp_time){
			crt_head = msg;
			setString(msg,disp_time);
		}
		
		/** 文字列設定 */
		private void setString(String msg,int disp_time){
			// While a timer thread is alive, only the remaining time is reset, which restarts the
			// countdown from disp_time and lets the running loop pick up the new text. Otherwise a
			// new timer thread is started.
			reserved_str = msg;
			if (erase_timer != null && erase_timer.isAlive()){
				wait_msec = disp_time;
			}else{
				wait_msec = disp_time;
				erase_timer = new Thread(this);
				erase_timer.start();
			}
		}
		
		/** 最小サイズ取得 */
		@Override
		public Dimension getMinimumSize(){
			// Fixed 20 px height for the south strip; the large width keeps the label from
			// shrinking in the layout.
			return new Dimension(2000,20);
		}
		
		/** 推奨サイズ取得 */
		@Override
		public Dimension getPreferredSize(){
			return getMinimumSize();
		}
		
		/** スレッド処理 */
		@Override
		public void run(){
			try{
				// The label is cleared first, and then a show task is posted every 50 ms until
				// wait_msec drops to 0 or below, when it is cleared again. A disp_time of 1000
				// gives 20 ticks. Both tasks go through invokeLater, so the label is changed only
				// on the event thread. An interrupt or any other exception just ends the thread.
				SwingUtilities.invokeLater(new ClearLabelTask(this));
				do{
					Thread.sleep(50);
					wait_msec = wait_msec-50;
					if (reserved_str != null)
					{
						SwingUtilities.invokeLater(new ShowMessageTask(this));
					}
				}while(wait_msec>0);
				wait_msec = 0;
				SwingUtilities.invokeLater(new ClearLabelTask(this));
			}catch(Exception e){}
		}
	}
	
	/** ステータス表示 */
	private MessageLabel status_bar = new MessageLabel();

	/** 詳細表示の非同期処理用 */
	private AsyncDispDetailProc asyncDispDetailProc = null;
	
	/**
	 * Lets the anonymous drop adapter refer to the form, because "this" inside that adapter is the
	 * adapter itself.
	 */
	private XEMainForm myPtr = null;
	
	/** コンストラクタ */
	public XEMainForm(String title){
		// actDetailChanged and asyncDispDetailProc are created before the tree selection listener
		// is registered, because valueChanged uses asyncDispDetailProc.
		super(title);
		myPtr = this;
		
		actDetailChanged = new ActDetailDataUpdated(this);
		asyncDispDetailProc = new AsyncDispDetailProc(this);
		// With DO_NOTHING_ON_CLOSE, closing the window goes only through the windowClosing handler
		// and closeWindow, which offers to save and then exits the process.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		/** アプリケーション設定読み込み */
		app_setting = XEAppSetting.get();
		
		/** 画面サイズ復元 */
		setSize(app_setting.getWindowSize());
		
		/** ツリービュー初期化 */
		tree.setRootVisible(true);
		// The custom renderer draws the check counts and icons, and the editor is the auto-sizing
		// text field; inline editing is switched per node in valueChanged.
		tree.setCellRenderer(new XECellRenderer());
		tree.setCellEditor(new DefaultCellEditor(cellEditor));
		tree.setEditable(true);
		tree.getSelectionModel().addTreeSelectionListener(this);
		treeSp = new JScrollPane(tree);
		detailContainer = new JScrollPane();
		
		/** ツリーと検索のタブを作成する */
		tree_and_search_tab = new JTabbedPane();
		// The search panel is created before loadMenu, which binds keys on its result table, and
		// before createNewDocument, which fills its command list.
		search_panel = new SearchPanel(this);
		tree_and_search_tab.addTab("ツリー",treeSp);
		tree_and_search_tab.addTab("検索",search_panel);
		
		/** メイン画面を分割 */
		sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree_and_search_tab, detailContainer);
		
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(sp,"Center");
		cp.add(status_bar,"South");
		
		/** 分割位置復元 */
		sp.setDividerLocation(app_setting.getSplitDistance());
		
		/** イベントリスナを設定 */
		tree.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(FocusEvent e) {
				// When the tree regains focus, edits in the detail panel are written into the node
				// data so the tree labels reflect them.
				if (current_detail != null)current_detail.updateData();
			}
			
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		tree.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e){
				// X11 reports the popup trigger on press, Windows on release.
				if (e.isPopupTrigger())pmenu.show(e.getComponent(),e.getX(),e.getY());
			}
			@Override
			public void mouseReleased(MouseEvent e){
				if (e.isPopupTrigger()){
					pmenu.show(e.getComponent(),e.getX(),e.getY());
					return;
				}
				// A left click inside a square at the start of a row, as wide as the row is high,
				// toggles the check state of that row. With bounds x=40 and height=18, clicks at
				// x<58 toggle. A click below the last row gives row -1 and null bounds, so nothing
				// happens.
				if (e.getButton() == MouseEvent.BUTTON1){
					Point pos = e.getPoint();
					int row = tree.getRowForLocation(pos.x, pos.y);
					Rectangle rect = tree.getRowBounds(row);
					if (rect == null)return;
					if (pos.x<(rect.x+rect.height))
					{
						tree.setSelectionRow(row);
						changeCheckState();
					}
				}
			}
		});
		cellEditor.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(FocusEvent e) {}
			@Override
			public void focusLost(FocusEvent e) {
				// Leaving the inline editor commits the edit rather than leaving the tree in
				// editing mode.
				tree.stopEditing();
			}
		});
		addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent e){
				focusTree();
			}
			
			public void windowClosing(WindowEvent e) {
		        closeWindow();
		      }
		});
		
		// Templates must be loaded before loadMenu, which lists them under new document, and
		// before createNewDocument(0), which needs at least one template at index 0.
		loadTemplates();
		loadMenu();
		
		/** 履歴からファイルが読み込めたら読み込む */
		File latest_file = app_setting.getFileHistory(0);
		// An empty document from the first template is shown at once. The most recent history
		// file, if it still exists, then loads on a background thread and replaces it.
		createNewDocument(0);
		if (latest_file != null && latest_file.exists()){
			LoadProc lp = new LoadProc(this,latest_file.getAbsolutePath());
			Thread thread = new Thread(lp);
			thread.start();
		}
		
		// Icons are read by relative file name from the working directory.
		ImageIcon icon1 = new ImageIcon("XEditor32.png");
		ImageIcon icon2 = new ImageIcon("XEditor16.png");
		ArrayList<Image> imgs= new ArrayList<Image>();
		imgs.add(icon1.getImage());
		imgs.add(icon2.getImage());
		setIconImages(imgs);
		
		// Only the first file of a file-list drop onto the tree is opened, on its own thread.
		// Other drop types return early, and any exception during the drop is swallowed.
		new DropTarget(tree,new DropTargetAdapter(){
			public void drop(DropTargetDropEvent dtde){
		         try{
		             Transferable transfer = dtde.getTransferable();
		             if(!transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
			             return;
		             }
		             dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		             List<?> files = (List<?>)transfer.getTransferData(DataFlavor.javaFileListFlavor);
		             if (files.size() != 0){
		            	 File drop_file = (File)files.get(0);
		            	 LoadProc lp = new LoadProc(myPtr,drop_file.getAbsolutePath());
		            	 Thread thread = new Thread(lp);
		            	 thread.start();
		             }
		         }catch(Exception e){}
		    }
		});
	}
	
	/**
	 * Every ancestor is expanded, walking getParent up to null, so the node becomes visible.
	 * Selecting it then fires valueChanged, which shows its detail.
	 */
	public void selectNode(XETreeNode node){
		XETreeNode p = node;
		while( (p =  (XETreeNode)p.getParent()) != null){
			tree.expandPath(new TreePath(p.getPath()));
		}
		tree.setSelectionPath(new TreePath(node.getPath()));
	}
	
	
	/**
	 * 現在のドキュメントの変更チェック。変更があれば
	 * 保存要否を問い合わせる。
	 */
	private void checkChangeAndConfirmSave(){
		// By default the save, if chosen, runs on a worker thread.
		checkChangeAndConfirmSave(true);
	}
	
	/**
	 * 現在のドキュメントの変更チェック。変更があれば
	 * 保存要否を問い合わせる。
	 */
	private void checkChangeAndConfirmSave(boolean async_mode){
		// The detail panel is committed first, so the changed flag on the root covers edits still
		// held in its fields. Answering No continues without saving, and any exception here is
		// swallowed so the caller goes on.
		try{
			//詳細を更新
			if (current_detail != null)current_detail.updateData();
			
			//ツリーの変更チェック
			DefaultTreeModel m = (DefaultTreeModel)tree.getModel();
			XETreeNode root = (XETreeNode)m.getRoot();
			if (root == null)return;
			
			if (root.isNodeDataChanged()){
				Object[] msg = {"編集中のドキュメントが変更されています","保存しますか？"};
				int rslt = JOptionPane.showConfirmDialog(this, msg, "確認", JOptionPane.YES_NO_OPTION);
			
				if (rslt == JOptionPane.YES_OPTION){
					// The save goes through ActSaveDocument, which shows a file chooser when there
					// is no current file. In async mode it writes on another thread; in sync mode
					// it writes on the caller's thread before control returns.
					ActSaveDocument sv = new ActSaveDocument("",this,false);
					// sync makes startSave run SaveProc on this thread, so the file is written
					// before this method returns.
					sv.sync = !async_mode;
					sv.actionPerformed(null);
				}
			}
		}catch(Exception e){}
	}
	
	/** 終了処理 */
	public boolean closeWindow(){
		// The save must finish before the process exits.
		checkChangeAndConfirmSave(false);
		
		/** 画面サイズ保存 */
		app_setting.setWindowSize(getSize());

		/** 分割位置保存 */
		app_setting.setSplitDistance(sp.getDividerLocation());
		
		/** アプリケーション設定保存 */
		app_setting.save();
		// The process exits after settings are saved, whether or not the document was saved.
		System.exit(0);
		return true;
	}
	
	/** 現在のXMLドキュメントを返す */
	public XmlDocument getCurrentXmlDocument(){
		return current_doc;
	}
	
	/** テンプレート読み込み */
	private void loadTemplates(){
		// Only ".template" files in the working directory are considered. All of them load when
		// the stored share key equals XEAppSetting.share_key; otherwise only names ending in
		// "default.template" load. A template that fails to parse is printed and skipped. The
		// order of doc_templates follows listFiles, and that order fixes the indexes used by
		// ActNewDocument and createNewDocument(0).
		doc_templates.removeAllElements();
		
		//ルートフォルダのテンプレートを渡す。
		//シェアキーと合致しないテンプレートはロードしない。
		//and「default.template」はロードする。
		File root = new File(".");
		File[] files = root.listFiles();
		for (int i =0;i < files.length;i++){
			if (files[i].getName().endsWith(".template") &&
					(XEAppSetting.get().getShareKey().equals(XEAppSetting.share_key) ||  files[i].getName().endsWith("default.template"))){
				try{
					XEDocumentTemplate doc_temp = new XEDocumentTemplate(files[i]);
					doc_templates.addElement(doc_temp);
				}catch(Exception e){	//テンプレートの形式に異常がある場合
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The macro menu is rebuilt with one item per command of the current template, each item
	 * wrapping an ActMacroExec bound to this form.
	 */
	private void loadMacroCommandMenu(Vector<MacroCommand> macro_commands){
		mnuMacroExec.removeAll();
		for (int i = 0;i < macro_commands.size();i++){
			MacroCommand c = macro_commands.elementAt(i);
			ActMacroExec act = new ActMacroExec(c,this);
			JMenuItem item = new JMenuItem(act);
			mnuMacroExec.add(item);
		}
	}
	
	/** 履歴メニュー更新 */
	private void updateHistMenu(){

		/** 履歴分だけメニューを削除 */
		for (int i = mnuFile.getItemCount()-1;i >=0;i--)
		{
			// Every file-menu item whose action is an ActOpenFile is removed, walking backwards so
			// removal does not shift items not yet checked.
			JMenuItem item = mnuFile.getItem(i);
			if (item!=null)
			{
				Action act = item.getAction();
				if (act instanceof ActOpenFile)
				{
					mnuFile.remove(item);
				}
			}
		}
		
		/** 履歴を追加 */
		File hist = null;
		int hidx = 0;
		// Each history entry is inserted at getItemCount()-2, which puts it before the final
		// separator and the exit item. Because the count grows after each insert, the entries keep
		// history order. The tooltip shows the file's directory.
		while((hist = app_setting.getFileHistory(hidx++)) != null){
			String title = hist.getName();
			Action hAct = new ActOpenFile(title,this,hist.getPath());
			JMenuItem miHist = new JMenuItem(hAct);
			miHist.setToolTipText(hist.getParentFile().getPath());
			mnuFile.insert(miHist,mnuFile.getItemCount() - 2);
		}
	}
	
	/** メニュー読み込み */
	private void loadMenu(){
		/** アクション生成 */
		Action actOpen = new ActOpenDocument("開く(CTRL+O)",this);
		Action actSave = new ActSaveDocument("上書き保存(CTRL+S)",this,false);
		Action actSaveAs = new ActSaveDocument("名前を付けて保存",this,true);
		Action actExit = new ActExitApp("終了",this);
		Action actCopyNode = new ActCopyNode("コピー(CTRL+C)",this);
		Action actCutNode = new ActCutNode("切り取り(CTRL+X)",this);
		Action actPasteNode = new ActPasteNode("貼り付け(CTRL+V)",this);
		Action actExpandNode = new ActExpandNode("すべて開く(SHIFT+→)",this,true);
		Action actCollapseNode = new ActExpandNode("すべて閉じる(SHIFT+←)",this,false);
		Action actMoveUp = new ActMoveNode("上に移動(SHIFT+↑)",this,ActMoveNode.MODE_UP);
		Action actMoveDown = new ActMoveNode("下に移動(SHIFT+↓)",this,ActMoveNode.MODE_DOWN);
		Action actFocusTree = new ActFocusChange("Focus tree",this,ActFocusChange.TRG_TREE);
		Action actFocusDetail = new ActFocusChange("Focus tree",this,ActFocusChange.TRG_DETAIL);
		Action actChangeCheckState = new ActChangeCheckState("チェックON/OFF(SPACE or CTRL+M)",this);
		Action actClearHistories = new ActClearHistories("履歴をクリア",this);
		Action actShowSharekeyDialog = new ActShowSharekeyDialog("シェアウェアキー登録",this);
		
		/** メニューバー設定 */
		setJMenuBar(mb);
		mnuFile = new JMenu("ファイル");mb.add(mnuFile);
		mnuAddItem = new JMenu("アイテムの追加");mb.add(mnuAddItem);
		mnuNodeEdit = new JMenu("ノード操作");mb.add(mnuNodeEdit);
		// The convert submenu sits inside the node menu, not on the menu bar.
		mnuCvtItem = new JMenu("種類を変更");mnuNodeEdit.add(mnuCvtItem);
		mnuMacroExec = new JMenu("マクロ");mb.add(mnuMacroExec);
		mnuVersion = new JMenu("バージョン情報");mb.add(mnuVersion);
		
		/** ファイルメニュー設定 */
		JMenu mnuNewDoc = new JMenu("新規ドキュメント");
		mnuFile.add(mnuNewDoc);
		// There is one new-document entry per loaded template, titled from a freshly created root
		// data object. Its index i is the index createNewDocument later reads.
		for (int i = 0;i < doc_templates.size();i++){
			XENodeData nd = doc_templates.elementAt(i).createNewData();
			JMenuItem miNewDoc = new JMenuItem(new ActNewDocument(nd.getTitle(),i,this));
			mnuNewDoc.add(miNewDoc);
		}
		JMenuItem miOpen = new JMenuItem(actOpen);
		mnuFile.add(miOpen);
		 // The binding goes into the item's WHEN_IN_FOCUSED_WINDOW map, so Ctrl+O works wherever
		 // focus is inside the window. The action object itself serves as the action-map key.
		 miOpen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_O,InputEvent.CTRL_DOWN_MASK),actOpen);
		 miOpen.getActionMap().put(actOpen,actOpen);
		 
		JMenuItem miSave = new JMenuItem(actSave);
		mnuFile.add(miSave);
		// Ctrl+S is bound the same way as Ctrl+O, so it is active anywhere in the window.
		miSave.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S,InputEvent.CTRL_DOWN_MASK),actSave);
		miSave.getActionMap().put(actSave,actSave);
		JMenuItem miSaveAs = new JMenuItem(actSaveAs);
		mnuFile.add(miSaveAs);
		mnuFile.addSeparator();
		
		//ＬＦ＆Ｆ変更メニュー
		JMenu mnuLookAndFeel = new JMenu("ルック＆フィール");
		// There is one menu entry per look and feel installed in the running JVM.
		UIManager.LookAndFeelInfo[] arr = UIManager.getInstalledLookAndFeels();
		for (int i = 0;i < arr.length;i++){
			String name = arr[i].getName();
			JMenuItem miLF = new JMenuItem(new ActChangeLookAndFeel(name,arr[i],this));
			mnuLookAndFeel.add(miLF);
		}
		mnuFile.add(mnuLookAndFeel);
		
		//履歴クリア
		JMenuItem miClearHistories = new JMenuItem(actClearHistories);
		mnuFile.add(miClearHistories);
		mnuFile.addSeparator();
		
		File hist = null;
		int hidx = 0;
		// These history items are removed and reinserted by the updateHistMenu call below, which
		// leaves the same order between the separators.
		while((hist = app_setting.getFileHistory(hidx++)) != null){
			Action hAct = new ActOpenFile(hist.getName(),this,hist.getPath());
			JMenuItem miHist = new JMenuItem(hAct);
			mnuFile.add(miHist);
		}
		
		mnuFile.addSeparator();
		JMenuItem miExit = new JMenuItem(actExit);
		mnuFile.add(miExit);
		updateHistMenu();
		
		/** ノードメニュー設定 */
		JMenuItem miCopyNode = new JMenuItem(actCopyNode);
		mnuNodeEdit.add(miCopyNode);
		JMenuItem miCutNode = new JMenuItem(actCutNode);
		mnuNodeEdit.add(miCutNode);
		JMenuItem miPasteNode = new JMenuItem(actPasteNode);
		mnuNodeEdit.add(miPasteNode);
		mnuNodeEdit.addSeparator();
		JMenuItem miExpandNode = new JMenuItem(actExpandNode);
		mnuNodeEdit.add(miExpandNode);
		JMenuItem miCloseNode = new JMenuItem(actCollapseNode);
		mnuNodeEdit.add(miCloseNode);
		mnuNodeEdit.addSeparator();
		JMenuItem miMoveUpNode = new JMenuItem(actMoveUp);
		mnuNodeEdit.add(miMoveUpNode);
		JMenuItem miMoveDownNode = new JMenuItem(actMoveDown);
		mnuNodeEdit.add(miMoveDownNode);
		mnuNodeEdit.addSeparator();
		JMenuItem miChangeState = new JMenuItem(actChangeCheckState);
		mnuNodeEdit.add(miChangeState);
		
		/** ツリーにコピーアクションを付加 */
		InputMap tree_im = tree.getInputMap();
		// The tree's default bindings for these keys are removed before they are rebound to the
		// form's actions. Space and Ctrl+M both toggle the check state.
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.CTRL_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_M,InputEvent.CTRL_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_X,InputEvent.CTRL_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_V,InputEvent.CTRL_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP,InputEvent.SHIFT_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,InputEvent.SHIFT_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,InputEvent.SHIFT_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,InputEvent.SHIFT_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,InputEvent.CTRL_DOWN_MASK));
		tree_im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0));
		
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.CTRL_DOWN_MASK),actCopyNode);
		tree.getActionMap().put(actCopyNode,actCopyNode);
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X,InputEvent.CTRL_DOWN_MASK),actCutNode);
		tree.getActionMap().put(actCutNode,actCutNode);
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V,InputEvent.CTRL_DOWN_MASK),actPasteNode);
		tree.getActionMap().put(actPasteNode,actPasteNode);
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,InputEvent.SHIFT_DOWN_MASK),actMoveUp);
		tree.getActionMap().put(actMoveUp,actMoveUp);
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,InputEvent.SHIFT_DOWN_MASK),actMoveDown);
		tree.getActionMap().put(actMoveDown,actMoveDown);
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,InputEvent.SHIFT_DOWN_MASK),actCollapseNode);
		tree.getActionMap().put(actCollapseNode,actCollapseNode);
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,InputEvent.SHIFT_DOWN_MASK),actExpandNode);
		tree.getActionMap().put(actExpandNode,actExpandNode);
		// Ctrl+Tab moves focus from the tree to the detail panel, and the matching binding on
		// detailContainer moves it back.
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,InputEvent.CTRL_DOWN_MASK),actFocusDetail);
		tree.getActionMap().put(actFocusDetail,actFocusDetail);
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),actChangeCheckState);
		tree.getActionMap().put(actChangeCheckState,actChangeCheckState);
		tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_M,InputEvent.CTRL_DOWN_MASK),actChangeCheckState);
		tree.getActionMap().put(actChangeCheckState,actChangeCheckState);
		
		/** 検索テーブルにアクション追加*/
		InputMap search_im = search_panel.rslt_tbl.getInputMap();
		// The same check-toggle keys work in the search result table. The toggle acts on the
		// tree's selected node, which selecting a result row sets through showSelNode.
		search_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),actChangeCheckState);
		search_panel.rslt_tbl.getActionMap().put(actChangeCheckState,actChangeCheckState);
		search_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_M,InputEvent.CTRL_DOWN_MASK),actChangeCheckState);
		search_panel.rslt_tbl.getActionMap().put(actChangeCheckState,actChangeCheckState);
		
		/** 詳細画面にアクション追加*/
		InputMap detail_im = detailContainer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Ctrl+Tab work from any field inside the detail
		// panel.
		detail_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,InputEvent.CTRL_DOWN_MASK),actFocusTree);
		detailContainer.getActionMap().put(actFocusTree,actFocusTree);
		
		/** ポップアップメニュー設定 */
		JMenuItem miCopyNode1 = new JMenuItem(actCopyNode);
		pmenu.add(miCopyNode1);
		JMenuItem miCutNode1 = new JMenuItem(actCutNode);
		pmenu.add(miCutNode1);
		JMenuItem miPasteNode1 = new JMenuItem(actPasteNode);
		pmenu.add(miPasteNode1);
		pmenu.addSeparator();
		JMenuItem miExpandNode1 = new JMenuItem(actExpandNode);
		pmenu.add(miExpandNode1);
		JMenuItem miCloseNode1 = new JMenuItem(actCollapseNode);
		pmenu.add(miCloseNode1);
		pmenu.addSeparator();
		// The popup's add and convert submenus start empty and are filled by initializeItemList.
		pmAddItem = new JMenu("アイテムの追加");
		pmenu.add(pmAddItem);
		pmCvtItem = new JMenu("種類を変更");
		pmenu.add(pmCvtItem);
		
		/** バージョン情報メニュー設定 */
		JMenuItem miShowVersion = new JMenuItem("バージョン情報");
		mnuVersion.add(miShowVersion);
		miShowVersion.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Shows fixed version and contact text, with lines joined by the platform line
				// separator.
				JOptionPane.showMessageDialog(null,"XEditor Ver 1.0.0"+System.getProperty("line.separator")+"copyright A.Author"+
						System.getProperty("line.separator")+"mail:support@mail.example"+
						System.getProperty("line.separator")+"twitter:example_support");
			}
		});
		// Help opens help.xml from the working directory as an ordinary document through LoadProc,
		// so it is also added to the history.
		Action actOpenHelp = new ActOpenFile("ヘルプ",this,"."+File.separator+"help.xml");
		JMenuItem miShowHelp = new JMenuItem(actOpenHelp);
		mnuVersion.add(miShowHelp);
		
		JMenuItem miSharekeyInput = new JMenuItem(actShowSharekeyDialog);
		mnuVersion.add(miSharekeyInput);
	}
	
	/** 画面のタイトルを更新 */
	private void updateFormTitle(){
		// The title has the form "XE [*name]", where "*" marks unsaved changes; a changed
		// notes.xml shows "XE [*notes.xml]". The method also publishes the document to
		// XEditor.ApplicationInfo, or null while the document has no file. It needs a root in the
		// tree model.
		String chg_state = "";
		XETreeNode root_node = (XETreeNode)((DefaultTreeModel)tree.getModel()).getRoot();
		if (root_node.isNodeDataChanged())chg_state = "*";
		if (current_doc != null && current_doc.getCurrentFile() != null){
			setTitle("XE ["+chg_state+current_doc.getCurrentFile().getName()+"]");
			XEditor.ApplicationInfo.get().current_doc = current_doc;
		}else{
			setTitle("XE ["+chg_state+"新規ドキュメント]");
			XEditor.ApplicationInfo.get().current_doc = null;
		}
	}

	/** 新しいドキュメントを作成 */
	protected void createNewDocument(int doc_idx){
		//ドキュメントコンテキストを初期化
		current_doc = null;
		
		//ルートをツリーに設定
		XEDocumentTemplate temp = doc_templates.elementAt(doc_idx);
		current_template = temp;			//現在の文書テンプレートを更新
		XENodeData nd = temp.createNewData();
		XETreeNode root = new XETreeNode(nd);
		
		model = (DefaultTreeModel)tree.getModel();
		// Setting the root and then selecting it fires valueChanged, so the detail panel shows the
		// new root.
		model.setRoot(root);
		TreePath path = new TreePath(root.getPath());
		tree.setSelectionPath(path);
		
		//ノード追加メニュー設定
		initializeItemList(temp);
		
		//検索コマンドリスト更新
		search_panel.initializeCommandList(temp.getSearchCommands());
		
		//マクロコマンド更新
		loadMacroCommandMenu(temp.getMacroCommands());
		
		//状態は未変更にする
		root.setDataChangeState(false);
		
		updateFormTitle();
		
		//検索結果を初期化
		search_panel.clearSearchResult();
	}
	
	/** ノード追加リストを初期化 */
	public void initializeItemList(XEDocumentTemplate doc_temp){
		// All four add and convert menus are emptied, and then every tree binding that points to
		// an old ActAddNode or ActCvtNode is removed. keys() can return null for an empty map.
		mnuAddItem.removeAll();
		pmAddItem.removeAll();
		mnuCvtItem.removeAll();
		pmCvtItem.removeAll();
		
		Vector<XENodeTemplate> temps = doc_temp.getNodeTemplates();
		InputMap tree_im = tree.getInputMap();
		// The add and convert keys of the previous document type are removed first.
		if (tree_im.keys() != null)for (KeyStroke ks : tree_im.keys()){
			if (tree_im.get(ks) instanceof ActAddNode || tree_im.get(ks) instanceof ActCvtNode)tree_im.remove(ks);
		}
		// keyIndex counts only visible node templates, so shortcuts stay contiguous: the first
		// visible template gets Ctrl+1 to add and Ctrl+Shift+1 to convert, and the second gets 2.
		// VK_1+keyIndex reaches VK_9 at index 8, and the codes after that are not digit keys.
		int keyIndex = 0;
		for (int i = 0;i < temps.size();i++){
			if (temps.elementAt(i).isVisible()){
				//増設
				String t = temps.elementAt(i).getTitle()+"(CTRL+"+(keyIndex+1)+")";
				Action actAdd = new ActAddNode(t,temps.elementAt(i),this);
				JMenuItem mi = new JMenuItem(actAdd);
				mnuAddItem.add(mi);
				JMenuItem pmi = new JMenuItem(actAdd);
				pmAddItem.add(pmi);
				
				tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_1+keyIndex,InputEvent.CTRL_DOWN_MASK),actAdd);
				tree.getActionMap().put(actAdd,actAdd);
				
				//変換
				String t1 = "->"+temps.elementAt(i).getTitle()+"(CTRL+SHIFT+"+(keyIndex+1)+")";
				Action actCvt = new ActCvtNode(t1,temps.elementAt(i),this);
				JMenuItem mi1 = new JMenuItem(actCvt);
				mnuCvtItem.add(mi1);
				JMenuItem pmi1 = new JMenuItem(actCvt);
				pmCvtItem.add(pmi1);
				
				tree_im.put(KeyStroke.getKeyStroke(KeyEvent.VK_1+keyIndex,InputEvent.CTRL_DOWN_MASK|InputEvent.SHIFT_DOWN_MASK),actCvt);
				tree.getActionMap().put(actCvt,actCvt);
				keyIndex++;
			}
		}
	}
	
	/** 子ノードを現在のノードに追加 */
	public void addNode(MutableTreeNode child,boolean editmode){
		// A node must be selected, because path is used directly. The child is appended as the
		// last child through the model so the tree is notified. The new node is selected and, in
		// edit mode, opened for inline title editing, and the title is refreshed for the change
		// marker.
		TreePath path = tree.getSelectionPath();
		tree.expandPath(path);
		XETreeNode node = (XETreeNode)path.getLastPathComponent();
		((DefaultTreeModel)tree.getModel()).insertNodeInto(child,node,node.getChildCount());
		TreePath npath = new TreePath(((XETreeNode)child).getPath());
		tree.setSelectionPath(npath);
		if (editmode)tree.startEditingAtPath(npath);
		updateFormTitle();
	}
	
	/** 子ノードを現在のノードに追加(編集モード) */
	public void addNode(MutableTreeNode child){
		addNode(child,true);
	}
	
	/** ツリーにフォーカスを移す */
	protected void focusTree(){
		tree.requestFocus();
	}

	/** 詳細画面にフォーカスを移す */
	protected void focusDetail(){
		// This needs an existing detail panel, because current_detail is used directly.
		current_detail.requestFocus();
	}
	
	/** ツリーでCTRL+Cが押された場合、そのノードと配下ノードをコピーする */
	public void copyNode(){
		// The selected subtree is serialized into an XmlDocument with top "clipboard", and the XML
		// text goes to the system clipboard with this form as owner. The text is also printed to
		// standard output. The root is refused, and errors during serialization are ignored.
		TreePath path = tree.getSelectionPath();
		if (path == null){
			status_bar.setMessage("ERROR:コピー[ノードが選択されていません]",3000);
			return;
		}
		
		XETreeNode node = (XETreeNode)path.getLastPathComponent();
		
		//ルートノードはコピーできない
		if (node == tree.getModel().getRoot()){
			status_bar.setMessage("ERROR:コピー[ルートノードはコピーできません]",3000);
			return;
		}
		
		status_bar.setMessage("コピー",1000);
		
		try{
			/** コピーノードのXML化 */
			XmlDocument cpy_doc = new XmlDocument("clipboard");
			cpy_doc.setTopNode(node.getXmlNode());
			String str = cpy_doc.convertToString();
			
			System.out.println(str);
			Clipboard clip = this.getToolkit().getSystemClipboard();
			StringSelection strClip = new StringSelection(str);
			clip.setContents(strClip,this);
		}catch(Exception e){}
	}
	
	/** ツリーでCTRL+Xが押された場合、そのノードと配下ノードを切り取る */
	public void cutNode(){
		// The clipboard is written first, and the node is removed only if that succeeded.
		TreePath path = tree.getSelectionPath();
		if (path == null){
			status_bar.setMessage("ERROR:切り取り[ノードが選択されていません]",3000);
			return;
		}
		
		XETreeNode node = (XETreeNode)path.getLastPathComponent();
		
		//ルートノードは切り取りできない
		if (node == tree.getModel().getRoot()){
			status_bar.setMessage("ERROR:切り取り[ルートノードはコピーできません]",3000);
			return;
		}
		
		
		try{
			/** コピーノードのXML化 */
			XmlDocument cpy_doc = new XmlDocument("clipboard");
			cpy_doc.setTopNode(node.getXmlNode());
			String str = cpy_doc.convertToString();
			System.out.println(str);
			Clipboard clip = this.getToolkit().getSystemClipboard();
			StringSelection strClip = new StringSelection(str);
			clip.setContents(strClip,this);
		}catch(Exception e){
			// The node stays in the tree when it could not be put on the clipboard.
			status_bar.setMessage("ERROR:切り取り["+e.getMessage()+"]",3000);
			return;
		}
		
		/** 親ノードを選択するように変更 */
		TreePath parent_path = new TreePath((((DefaultMutableTreeNode)node.getParent()).getPath()));
		((DefaultTreeModel)tree.getModel()).removeNodeFromParent(node);
		tree.setSelectionPath(parent_path);
		status_bar.setMessage("切り取り",1000);
	}
	
	/** クリップボードのノードを選択ノードの子として貼り付ける */
	public void pasteNode(){
		// The clipboard text is parsed as XML and its top element is converted with the current
		// template, then appended as a child of the selected node without inline editing. Non-text
		// content, bad XML or an element no template matches (makeDocTree gives null, which
		// insertNodeInto rejects) throws, and the exception is swallowed, so nothing is added.
		status_bar.setMessage("貼り付け",1000);
		try{
			Clipboard clip = this.getToolkit().getSystemClipboard();
			Transferable data = clip.getContents(this);
			String str = (String)data.getTransferData(DataFlavor.stringFlavor);
			System.out.println(str);
			//ノードを貼り付け
			XmlDocument paste_doc = new XmlDocument(new StringReader(str));
			Element top = paste_doc.getTopNode();
			XETreeNode node = makeDocTree(top,current_template);
			addNode(node,false);
		}catch(Exception e){}
	}
	
	/** ツリーで選択ノードと配下ノードを開閉 */
	public void setExpandNode(XETreeNode node,boolean state){
		// The recursion visits every descendant before the node itself. Expanding a leaf path has
		// no effect in JTree, so only nodes with children change.
		TreePath p = new TreePath(node.getPath());
		for (int i =0;i < node.getChildCount();i++){
			setExpandNode((XETreeNode)node.getChildAt(i),state);
		}
		if (state){
			tree.expandPath(p);
		}else{
			tree.collapsePath(p);
		}
	}
	
	/** 選択ノードを上下に移動 */
	public void moveCurrentNode(int up_or_down){
		// A move removes the node and reinserts it one slot away under the same parent. For
		// example, index 2 moving up goes to index 1. The root, the first child moving up and the
		// last child moving down are left unchanged. The path is reselected because removal drops
		// the selection.
		TreePath p = tree.getSelectionPath();
		if (p == null){
			status_bar.setMessage("ERROR:ノードの移動[対象が選択されていません]",3000);
			return;
		}
		XETreeNode node = (XETreeNode)p.getLastPathComponent();
		XETreeNode pa = (XETreeNode)node.getParent();
		//ルートノードは移動できない
		if (pa == null)return;
		int idx = pa.getIndex(node);
		if (up_or_down == ActMoveNode.MODE_UP){
			if (idx == 0)return;
			((DefaultTreeModel)tree.getModel()).removeNodeFromParent(node);
			((DefaultTreeModel)tree.getModel()).insertNodeInto(node,pa,idx-1);
		}else{
			if (idx == pa.getChildCount()-1)return;
			((DefaultTreeModel)tree.getModel()).removeNodeFromParent(node);
			((DefaultTreeModel)tree.getModel()).insertNodeInto(node,pa,idx+1);
		}
		p = new TreePath(node.getPath());
		tree.setSelectionPath(p);
		status_bar.setMessage("ノードの移動",1000);
	}
	
	/** ルートノードを返す */
	public XETreeNode getRootNode(){
		return (XETreeNode)tree.getModel().getRoot();
	}
	
	/** 選択中のノードを返す */
	public XETreeNode getSelectedNode(){
		// Returns null when nothing is selected.
		TreePath p = tree.getSelectionPath();
		if (p==null)return null;
		return (XETreeNode)p.getLastPathComponent();
	}
	
	/** ノードを詳細画面に表示 */
	protected void dispDetail(TreePath path,boolean save_before_disp){
		// A null path is ignored. With save_before_disp, the outgoing panel is committed to its
		// node first. A new panel is built on every call from the node's template, with
		// actDetailChanged as its change callback, then sized to its preferred size and laid out
		// before it becomes the viewport view.
		System.out.println("dispDetail");
		if (path==null)return;
		
		//詳細画面を更新
		if (current_detail != null && save_before_disp)
		{
			updateData(current_detail);
		}
		XETreeNode node = (XETreeNode)path.getLastPathComponent();
		XENodeData nd = (XENodeData)node.getUserObject();
		XEDetailPanel dp = new XEDetailPanel(nd.getTemplate(),node,actDetailChanged);
		current_detail = dp;
		dp.setData(nd);
		dp.setSize(dp.getPreferredSize());
		dp.doLayout();
		detailContainer.setViewportView(dp);
	}
	
	/** 指定されたノードへ遡って再描画 */
	public void redrawNode(TreeNode node){
		//ノードを再描画
		while(node != null){
			((DefaultTreeModel)tree.getModel()).nodeChanged(node);
			// Each ancestor is notified up to the root, because a parent's label shows counts of
			// checked items below it (see XECellRenderer). Every parent must be an XETreeNode for
			// the cast.
			node = (XETreeNode)node.getParent();
		}
	}
	
	/** 現在表示中のノードを更新 */
	public void updateData(XEDetailPanel dpanel){
		// A null panel is ignored. Otherwise the panel's fields are written into its target node,
		// and that node and its ancestors are redrawn.
		if (dpanel == null)return;
			
		//詳細画面の表示内容をセット
		dpanel.updateData();
		
		//最終更新ノード取得
		XETreeNode old = dpanel.getTargetNode();
		
		//ノードを再描画
		redrawNode(old);
	}
	
	/** ツリーの選択が変更された際に詳細画面にノードを表示 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// The method returns when nothing is selected, for example after the selection is cleared.
		// Otherwise it uses the event's path when there is an event.
		TreePath path = tree.getSelectionPath();
		if (path==null)return;
		if (e!=null)path = e.getPath();
		XETreeNode node = (XETreeNode)path.getLastPathComponent();
		// Inline title editing is allowed only for nodes whose data says the title is editable.
		tree.setEditable(((XENodeData)node.getUserObject()).isTitleEditable());
		
		/** 非同期処理で詳細ノードを表示する */
		asyncDispDetailProc.requestDisplay(path);
		updateFormTitle();
		tree.scrollPathToVisible(path);
	}
	
	/** ファイルからドキュメントツリーを作成 */
	private XETreeNode makeDocTree(Element node,XEDocumentTemplate temp){
		// An element no template matches is dropped together with its whole subtree. When the
		// matched template needs conversion, fields whose names exist in the target template are
		// copied and the others are dropped.
		XENodeTemplate t = temp.seekNodeTemplate(node);
		if (t != null){
			//ノードデータ化(従来ノードとして)
			XENodeData nd = 
				t.createNewData(node);
			
			//現在の文書用ノードに変換
			if (t.needConvert()){
				XENodeTemplate cnv = temp.seekNodeTemplate(t.convertTo());
				XENodeData trg = cnv.createNewData();
				Vector<String> src_names = nd.getFieldNames();
				for (int i = 0;i < nd.getFieldCount();i++){
					String field_name = src_names.elementAt(i);
					if (trg.exists(field_name)){
						trg.set(field_name,nd.get(field_name));
					}
				}
				nd = trg;
			}
			
			//ツリーノードを作成
			XETreeNode tnd = new XETreeNode(nd);
			
			// The status bar shows the title of each node as it is built, as progress during long
			// loads.
			status_bar.setProgressMsg(nd.getTitle());
			
			//子ノードを作成
			for (int j =0;j < node.getChildNodes().getLength();j++){
				// Only element children become nodes; text and other node types are skipped.
				Node cn = node.getChildNodes().item(j);
				if (cn.getNodeType() == Node.ELEMENT_NODE)
				{
					//親ノードに追加
					XETreeNode cnd = makeDocTree((Element)cn,temp);
					if (cnd != null)tnd.add(cnd);
				}
			}
			return tnd;
		}else{
			//テンプレートが見つからない場合はノードを作らない
			return null;
		}
	}
	
	/**
	 * By default the opened file is added to the history.
	 */
	public boolean openDocument(String name) {
		return openDocument(name,true); 
	}
	
	/** ドキュメントを開く */
	public boolean openDocument(String name,boolean add_to_hist){
		//変更有無を確認
		checkChangeAndConfirmSave(false);
		
		try{
			status_bar.setMessage("XMLファイルを開いています["+name+"]");
			
			File f = new File(name);
			if (!f.exists()){
				status_bar.setMessage("指定されたファイルが存在しません["+name+"]",2000);
				return false;
			}
			
			//ファイルをコピー
			try
			{
				// A copy of the file is written to "<name>.bak" before reading, replacing any
				// earlier backup. Failures during the copy are ignored and do not stop the open;
				// both files are closed either way.
				File dest = new File(f.getAbsolutePath()+".bak");
				if (dest.exists())dest.delete();
				try (FileChannel source_ch = new FileInputStream(f).getChannel();
						FileChannel dest_ch = new FileOutputStream(dest).getChannel()){
					// transferTo copies size bytes from position 0 in one call.
					source_ch.transferTo(0,source_ch.size(),dest_ch);
				}
				// The backup is made writable after the copy.
				dest.setWritable(true);
			}catch(Exception e){}
			
			//ドキュメント読み込み
			// current_doc is replaced only once a template accepts the root.
			XmlDocument doc = new XmlDocument(f);
			
			Element root = doc.getTopNode();
			root = (Element)XmlDocument.eraseEmptyTextNode(root);
			
			//該当する文書テンプレートを検索
			status_bar.setMessage("ドキュメントテンプレートの検索中");
			// Templates are tried in doc_templates order, and the first whose isTarget accepts the
			// root wins; the loop returns on that match.
			for (int i = 0;i < doc_templates.size();i++){
				XEDocumentTemplate tmp = doc_templates.elementAt(i);
				if (tmp.isTarget(root)){
					// current_doc is set before the tree is built, so a failure later in this
					// branch leaves current_doc pointing at the new file.
					current_doc = doc;
					status_bar.setMessage("ドキュメントテンプレート["+tmp.getTitle()+"]");
					//ルートをバインド
					XENodeData nd =
						tmp.createNewData(root);
					
					status_bar.setMessage("XMLデータのロード中",100);
					XETreeNode tnode = new XETreeNode(nd);
					//ツリーに追加
					for (int j = 0;j < root.getChildNodes().getLength();j++){
						Node c = root.getChildNodes().item(j);
						if (c.getNodeType() == Node.ELEMENT_NODE){
							XETreeNode cn = makeDocTree((Element)c,tmp);
							if (cn != null)tnode.add(cn);
						}
					}
					
					//ルートノードを設定
					status_bar.setMessage("ツリーを初期化しています");
					// The panel of the old document is not written back against the new one.
					current_detail = null;
					((DefaultTreeModel)tree.getModel()).setRoot(tnode);
					((DefaultTreeModel)tree.getModel()).reload();
					tree.setSelectionPath(new TreePath(tnode.getPath()));
					
					//ノード追加メニュー設定
					status_bar.setMessage("メニューを更新しています");
					// Add and convert menus and shortcuts are rebuilt for the matched template,
					// and the search and macro command lists are rebuilt after them.
					initializeItemList(tmp);
					
					//検索コマンドリスト更新
					search_panel.initializeCommandList(tmp.getSearchCommands());
					
					//マクロコマンド更新
					loadMacroCommandMenu(tmp.getMacroCommands());
					
					// The changed flag is reset after building, so a freshly loaded document is
					// not marked as edited.
					tnode.setDataChangeState(false);
					updateFormTitle();
					status_bar.setMessage("ロード終了 ["+current_doc.getCurrentFile().getPath()+"]",2000);
					if (add_to_hist)
					{
						app_setting.addHistory(current_doc.getCurrentFile());
						updateHistMenu();
					}
					
					//検索結果を初期化
					search_panel.clearSearchResult();
					
					// current_template changes only on success, and pasteNode uses it for
					// conversion.
					current_template = tmp;
					return true;
				}
			}
		}catch(Exception e){
			// Any exception shows an error and returns false. Once setRoot has run, the tree has
			// already changed.
			status_bar.setMessage("ファイルオープンエラー",3000);
			return false;
		}
		
		// Reached when no template accepts the root; the tree and current_doc are left as they
		// were.
		status_bar.setMessage("ドキュメントテンプレートが見つかりません",3000);
		return false;
	}
	
	/** 指定ファイルにドキュメントを保存 */
	public boolean saveDocument(String name){
		// A null name means overwrite the current file, which needs an existing document.
		if (name == null && current_doc == null)return false;
		if (current_detail != null)current_detail.updateData();
		XETreeNode node = (XETreeNode)tree.getModel().getRoot();
		
		status_bar.setMessage("ファイル保存中");
		//現在のドキュメントに変換
		Element xml = node.getXmlNode(status_bar);
		try
		{
			if (name == null){
				//上書き保存
				current_doc.setTopNode(xml);
				current_doc.save();
			}else{
				//名前を付けて保存
				if (current_doc == null)current_doc = new XmlDocument();
				current_doc.setTopNode(xml);
				current_doc.saveAs(new File(name));
			}
		}catch(Exception e){
			status_bar.setMessage("ERROR:ファイル保存["+e.getMessage()+"]",3000);
			return false;
		}
		
		// The changed flag is cleared and the file joins the history only when the write
		// succeeded.
		node.setDataChangeState(false);
		status_bar.setMessage("ファイル保存 ["+current_doc.getCurrentFile().getPath()+"]",2000);
		app_setting.addHistory(current_doc.getCurrentFile());
		// The title and history menu are refreshed through invokeLater, because this method
		// usually runs on a SaveProc thread.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				updateFormTitle();
				updateHistMenu();
			}
		});
		return true;
	}
	
	/** 指定ノードのチェック状態を更新 */
	protected void changeCheckState(XETreeNode node){
		// Only checkable nodes toggle; a null node is ignored.
		if (node == null)return;
		XENodeData nd = (XENodeData)node.getUserObject();
		if (nd.isCheckable()){
			nd.setCheck(!nd.getCheck());
			System.out.println("changeCheckState");
			// The detail panel is rebuilt for the toggled node without saving the outgoing panel
			// first, then filled from the toggled data.
			dispDetail(new TreePath(node.getPath()),false);
			current_detail.setData(nd);
			// The node and all its ancestors are redrawn so parent counts show the new state.
			redrawNode(node);
		}
	}
	
	/** 選択中ノードのチェック状態を更新 */
	protected void changeCheckState(){
		//ツリーとテーブルでノード取得
		XETreeNode node = getSelectedNode();
		// Acts on the tree's selection, which both a tree click and a search row selection set.
		changeCheckState(node);
	}
	
	/** アクション基底クラス */
	public static abstract class ActBase extends AbstractAction{
		/** 親フォーム */
		protected XEMainForm parent = null;
		
		/** コンストラクタ */
		public ActBase(XEMainForm parent){
			// Each action keeps its form so actionPerformed can call back into it.
			this.parent = parent;
		}
	}
	
	/** 新規ドキュメント作成アクション */
	public static class ActNewDocument extends ActBase{
		/**
		 * Index into doc_templates, fixed when the menu was built.
		 */
		int doc_idx = 0;
		/** コンストラクタ */
		public ActNewDocument(String str,int doc_idx,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
			this.doc_idx = doc_idx;
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			//ドキュメント作成
			parent.createNewDocument(doc_idx);
		}
	}
	
	/** XMLファイルフィルタ */
	public static class XmlFileFilter extends FileFilter{

		@Override
		public boolean accept(File f) {
			// Directories are accepted so the chooser can browse them. The extension match ignores
			// case, so "Data.XML" is shown.
			if (f.isDirectory())return true;
			String name = f.getName().toLowerCase();
			if (name.endsWith(".xml"))return true;
			return false;
		}

		@Override
		public String getDescription() {
			return "xml files";
		}
	}
	
	/** 読み込み処理 */
	public static class LoadProc implements Runnable{
		private XEMainForm parent;
		private String fname = null;
		/**
		 * Whether the opened file is added to the history.
		 */
		private boolean add_history = true;
		public LoadProc(XEMainForm parent,String fname){
			this.parent = parent;
			this.fname = fname;
		}
		public LoadProc(XEMainForm parent,String fname,boolean add_to_hist){
			this.parent = parent;
			this.fname = fname;
			add_history = add_to_hist;
		}
		
		public void run(){
			// The frame is disabled while openDocument runs on this worker thread, blocking user
			// input during the load, and is enabled again afterwards.
			parent.setEnabled(false);
			parent.openDocument(fname,add_history);
			parent.setEnabled(true);
		}
	}
	
	/** 保存処理 */
	public static class SaveProc implements Runnable{
		private XEMainForm parent;
		private String fname = null;
		public SaveProc(XEMainForm parent,String fname){
			this.parent = parent;
			this.fname = fname;
		}
		
		public void run(){
			// The frame is disabled while saveDocument runs on this thread. A null fname means
			// overwrite the current file.
			parent.setEnabled(false);
			parent.saveDocument(fname);
			parent.setEnabled(true);
		}
	}
	
	/** ファイル開くアクション */
	public static class ActOpenDocument extends ActBase{
		
		/** コンストラクタ */
		public ActOpenDocument(String str,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			//ファイル名を選択
			//最初のファイルと同じディレクトリをオープン
			File latest = parent.app_setting.getFileHistory(0);
			String def_path = ".";
			if (latest != null){
				def_path = latest.getParentFile().getPath();
			}
			JFileChooser dlg = new JFileChooser(def_path);
			dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
			dlg.setFileFilter(new XmlFileFilter());
			if (dlg.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION){
				String filename = dlg.getSelectedFile().getAbsolutePath();
				// ".xml" is appended when missing, so "notes" becomes "notes.xml". The load then
				// runs on its own thread.
				if (!filename.toLowerCase().endsWith(".xml")){
					filename += ".xml";
				}
				//読み出し処理スレッド開始
				LoadProc lp = new LoadProc(parent,filename);
				Thread thread = new Thread(lp);
				thread.start();
			}
		}
	}
	
	/** ファイル開くアクション */
	public static class ActOpenFile extends ActBase{
		private boolean add_history = true;
		private String fname = "";
		
		/** コンストラクタ */
		public ActOpenFile(String str,XEMainForm parent,String fname){
			super(parent);
			putValue(Action.NAME,str);
			this.fname = fname;
		}
		
		/** コンストラクタ */
		public ActOpenFile(String str,XEMainForm parent,String fname,boolean add_hist){
			super(parent);
			putValue(Action.NAME,str);
			this.fname = fname;
			this.add_history = add_hist;
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			// Each activation starts a new load thread for the fixed file name.
			LoadProc lp = new LoadProc(parent,fname,add_history);
			Thread t = new Thread(lp);
			t.start();
		}
	}
	
	/** ファイル保存アクション */
	public static class ActSaveDocument extends ActBase{
		private boolean save_as = false;
		/** 保存完了まで待つ */
		boolean sync = false;
		
		/** コンストラクタ */
		public ActSaveDocument(String str,XEMainForm parent,boolean save_as){
			super(parent);
			this.save_as = save_as;
			putValue(Action.NAME,str);
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			//名前を付けて保存の指定があるか、ドキュメントが未保存ならファイル名を選択して保存
			if (save_as || parent.getCurrentXmlDocument() == null)
			{
				//ファイル名を選択
				File latest = parent.app_setting.getFileHistory(0);
				String def_path = ".";
				if (latest != null){
					def_path = latest.getParentFile().getPath();
				}
				//最初のファイルと同じディレクトリをオープン
				JFileChooser dlg = new JFileChooser(def_path);
				dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
				dlg.setFileFilter(new XmlFileFilter());
				if (dlg.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION){
					String filename = dlg.getSelectedFile().getAbsolutePath();
					if (!filename.toLowerCase().endsWith(".xml")){
						filename += ".xml";
					}
					startSave(filename);
				}
			}
			else
			{
				startSave(null);
			}
		}
		
		/** 保存処理を開始 */
		private void startSave(String filename){
			SaveProc sp = new SaveProc(parent,filename);
			// In sync mode SaveProc runs on the caller's thread; otherwise it runs on a new thread
			// and this returns at once.
			if (sync){
				sp.run();
			}else{
				new Thread(sp).start();
			}
		}
	}

	/** アプリ終了アクション */
	public static class ActExitApp extends ActBase{
		
		/** コンストラクタ */
		public ActExitApp(String str,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			// Same path as closing the window: offer to save, store settings, exit.
			parent.closeWindow();
		}
	}

	/** ツリーノードの追加 */
	public static class ActAddNode extends ActBase{

		/** インスタンス数 */
		protected int instance_cnt = 0;
		
		/** ノードテンプレート */
		protected XENodeTemplate node_temp = null;
		
		/** コンストラクタ */
		public ActAddNode(String str,XENodeTemplate node_temp,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
			this.node_temp = node_temp;
		}
		
		/** アクション実行 */
		@Override
		public void actionPerformed(ActionEvent e){
			
			/** ノード新規作成 */
			XENodeData nd = node_temp.createNewData();
			// The per-action counter is appended to the template's default title, so a default
			// title "Task" gives "Task1", "Task2" and so on. initializeItemList creates new
			// actions for each document, which restarts the count.
			nd.set("title",nd.get("title")+(++instance_cnt));
			XETreeNode new_node = new XETreeNode(nd);
			// The node is added under the current selection with inline editing started.
			parent.addNode(new_node);
		}
	}

	/** ツリーノードの変更 */
	public static class ActCvtNode extends ActBase{
		
		/** インスタンス数 */
		protected int instance_cnt = 0;
		
		/** ノードテンプレート */
		protected XENodeTemplate node_temp = null;
		
		/** コンストラクタ */
		public ActCvtNode(String str,XENodeTemplate node_temp,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
			this.node_temp = node_temp;
		}
		
		/** アクション実行 */
		@Override
		public void actionPerformed(ActionEvent e){
			/** 選択中ノードを取得 */
			XETreeNode crt = parent.getSelectedNode();
			// Nothing happens without a selection, and the root is refused with a status message.
			if (crt == null)return;
				
			/** ルートノードは変換しない */
			if (crt == parent.tree.getModel().getRoot())
			{
				parent.status_bar.setMessage("ERROR:変換[ルートノードは変換できません]",3000);
				return;
			}
			
			
			/** ノード新規作成 */
			XENodeData trg = node_temp.createNewData();
			
			/** フィールドをコピー 片方にあってもう一方にないフィールドは無視*/
			XENodeData src = (XENodeData)crt.getUserObject();
			// Only fields whose names exist in the new template are copied, so values in fields
			// the target lacks are lost.
			Vector<String> src_names = src.getFieldNames();
			for (int i = 0;i < src.getFieldCount();i++){
				String field_name = src_names.elementAt(i);
				if (trg.exists(field_name)){
					trg.set(field_name,src.get(field_name));
				}
			}
			
			/** ユーザーオブジェクトを置き換え */
			TreePath path = parent.tree.getSelectionPath();
			// The node keeps its place and children; only its data object is replaced.
			crt.setUserObject(trg,false);
			// The panel is rebuilt for the new data without committing the old panel first, then
			// filled from trg, and the node and its ancestors are redrawn.
			parent.dispDetail(path,false);
			parent.current_detail.setData(trg);
			parent.redrawNode(crt);
		}
	}

	/** ツリーノードのコピー */
	public static class ActCopyNode extends ActBase{
		
		/** インスタンス数 */
		protected int instance_cnt = 0;
		
		/** ノードテンプレート */
		protected XENodeTemplate node_temp = null;
		
		/** コンストラクタ */
		public ActCopyNode(String str,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
		}
		
		/** アクション実行 */
		@Override
		public void actionPerformed(ActionEvent e){
			// Copying goes through the form's copyNode, which refuses an empty selection and the
			// root.
			parent.copyNode();
		}
	}

	/** ツリーノードの切り取り */
	public static class ActCutNode extends ActBase{
		
		/** インスタンス数 */
		protected int instance_cnt = 0;
		
		/** ノードテンプレート */
		protected XENodeTemplate node_temp = null;
		
		/** コンストラクタ */
		public ActCutNode(String str,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
		}
		
		/** アクション実行 */
		@Override
		public void actionPerformed(ActionEvent e){
			// Cutting goes through the form's cutNode, which removes the node only after the
			// clipboard write succeeds.
			parent.cutNode();
		}
	}

	/** ツリーノードの貼り付け */
	public static class ActPasteNode extends ActBase{
		
		/** インスタンス数 */
		protected int instance_cnt = 0;
		
		/** ノードテンプレート */
		protected XENodeTemplate node_temp = null;
		
		/** コンストラクタ */
		public ActPasteNode(String str,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
		}
		
		/** アクション実行 */
		@Override
		public void actionPerformed(ActionEvent e){
			// Pasting appends under the current selection, using the current template to convert.
			parent.pasteNode();
		}
	}
	
	/** ツリーノードの展開・閉じる */
	public static class ActExpandNode extends ActBase{
		
		/** インスタンス数 */
		protected int instance_cnt = 0;
		
		/** ノードテンプレート */
		protected XENodeTemplate node_temp = null;
		
		/** 展開モード */
		protected boolean state = true;
		
		/** コンストラクタ */
		public ActExpandNode(String str,XEMainForm parent,boolean state){
			super(parent);
			putValue(Action.NAME,str);
			this.state = state;
		}
		
		/** アクション実行 */
		@Override
		public void actionPerformed(ActionEvent e){
			XETreeNode n = parent.getSelectedNode();
			// Expands or collapses the selected node and every descendant, depending on state.
			if (n != null)parent.setExpandNode(n,state);
		}
	}
	
	/** ツリーノードの移動 */
	public static class ActMoveNode extends ActBase{
		/** 移動モード UP */
		public static final int MODE_UP = 0;
		/** 移動モード DOWN */
		public static final int MODE_DOWN = 1;
		
		/** 移動モード */
		protected int mode = MODE_UP;
		
		/** コンストラクタ */
		public ActMoveNode(String str,XEMainForm parent,int mode){
			super(parent);
			putValue(Action.NAME,str);
			this.mode = mode;
		}
		
		/** アクション実行 */
		@Override
		public void actionPerformed(ActionEvent e){
			// mode is MODE_UP or MODE_DOWN and is passed through to moveCurrentNode.
			parent.moveCurrentNode(mode);
		}
	}
	
	/** フォーカス変更 */
	public static class ActFocusChange extends ActBase{
		/**
		 * Focus targets compared in actionPerformed; any other value does nothing.
		 */
		static final int TRG_TREE = 0;
		static final int TRG_DETAIL = 1;
		private int target = TRG_TREE;
		
		public ActFocusChange(String str,XEMainForm parent,int trg){
			super(parent);
			putValue(Action.NAME,str);
			target = trg;
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			//フォーカスチェック
			if (target == TRG_TREE)parent.focusTree();
			if (target == TRG_DETAIL)parent.focusDetail();
		}
	}
	
	/** チェック状態の変更 */
	public static class ActChangeCheckState extends ActBase{
		public ActChangeCheckState(String str,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			// Same toggle as a click on the row's leading square.
			parent.changeCheckState();
		}
	}

	/** 履歴をクリア */
	public static class ActClearHistories extends ActBase{
		public ActClearHistories(String str,XEMainForm parent){
			super(parent);
			putValue(Action.NAME,str);
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			// The settings history is cleared, and updateHistMenu then removes the history items
			// from the file menu.
			parent.app_setting.clearHistoryes();
			parent.updateHistMenu();
		}
	}
	
	/**
	 * The form passes this action to each detail panel as its change callback. When triggered, it
	 * commits the current panel and redraws its node and ancestors.
	 */
	public static class ActDetailDataUpdated extends ActBase{
		public ActDetailDataUpdated(XEMainForm parent){
			super(parent);
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			parent.updateData(parent.current_detail);
		}
	}
	
	public static class ActChangeLookAndFeel extends ActBase{
		String name = "";
		UIManager.LookAndFeelInfo info = null;
		
		public ActChangeLookAndFeel(String name,UIManager.LookAndFeelInfo lookandfeel,XEMainForm parent){
			super(parent);
			this.name = name;
			info = lookandfeel;
			putValue(Action.NAME,name);
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			try{
				// The look and feel is switched, this frame's component tree is refreshed, and the
				// class name is stored in the settings, which are saved on exit. A failure is
				// printed and the setting is not changed.
				UIManager.setLookAndFeel(info.getClassName());
				SwingUtilities.updateComponentTreeUI(parent);
				parent.app_setting.setLookAndFeelName(info.getClassName());
			}catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}catch (InstantiationException e1) {
				e1.printStackTrace();
			}catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}catch (UnsupportedLookAndFeelException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/** シェアキー設定 */
	public static class ActShowSharekeyDialog extends ActBase{
		String name = "";
		
		public ActShowSharekeyDialog(String name,XEMainForm parent){
			super(parent);
			this.name = name;
			putValue(Action.NAME,name);
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			// Opens a new key-entry dialog on each activation.
			SharekeyDialog dlg = new SharekeyDialog();
			dlg.setVisible(true);
		}
	}
	
	public static class ActMacroExec extends ActBase{
		private MacroCommand cmd = null;
		
		public ActMacroExec(MacroCommand cmd,XEMainForm parent){
			super(parent);
			this.cmd = cmd;
			// The menu label is the command's toString.
			putValue(Action.NAME,this.cmd.toString());
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			XETreeNode root_node = parent.getRootNode();
			XETreeNode sel_node = parent.getSelectedNode();
			IValueset all_nodes = new XENodeValueset(root_node);
			IValueset sel_nodes = new XENodeValueset(sel_node);
			// Parameters 0 to 3 are the root node, the selected node, a value set over the root,
			// and a value set over the selection.
			cmd.setParam(0,root_node);
			cmd.setParam(1,sel_node);
			cmd.setParam(2,all_nodes);
			cmd.setParam(3,sel_nodes);
			try{
				cmd.execute();
			}catch(XEMacroException e1){
				parent.status_bar.setMessage("ERROR:マクロ["+e1.getMessage()+"]",3000);
			}
			// The detail panel is refilled from the selected node's data, since the macro may have
			// changed it.
			XENodeData nd = (XENodeData)sel_node.getUserObject();
			parent.current_detail.setData(nd);
			parent.redrawNode(sel_node);
			/* 葉ノードから遡って再描画 */
			XETreeNode n = null;
			// The value set over all nodes is reset and walked again. Each leaf is redrawn up to
			// the root, so every label, including parent check counts, reflects what the macro
			// changed.
			all_nodes.reset();
			while ((n = (XETreeNode)all_nodes.next()) != null){
				if (n.getChildCount() == 0){
					parent.redrawNode(n);
				}
			}
		}
	}
	
	/** ツリーノードのレンダラー */
	public static class XECellRenderer extends DefaultTreeCellRenderer{
		
		/** セルの描画コンポーネントを取得 */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
                boolean expanded, boolean leaf, int row, boolean hasFocus){
			
			//ツリーノードかどうか調べる。
			if (value instanceof XETreeNode){
				XETreeNode node = (XETreeNode)value;
				
				//ノードデータがXEノードかどうか調べる。
				Object obj = node.getUserObject();
				if (obj instanceof XENodeData){
					XENodeData nd = (XENodeData)obj;
					JLabel lb = (JLabel)super.getTreeCellRendererComponent(tree, value, isSelected,
		                    expanded, leaf, row, hasFocus);
					String tx = nd.getTitle();
					
					//チェック状態の表示を更新
					if (node.countCheckableItem() != 0 && node.getChildCount() != 0){
						int checked = node.countCheckedItem();
						int checkable = node.countCheckableItem();
						String col = "red";
						if (checked == checkable){
							col = "blue";
						}
						String t = ("<html>(<font color="+col+">"+checked+"</font>/"+checkable+")"+tx+"</html>");
						lb.setText(t);
					}else{
						lb.setText(tx);
					}
					// The icon comes from the node data in both cases.
					lb.setIcon(nd.getIcon());
					return lb;
				}
			}
			// Values that are not XETreeNode, or that have no XENodeData, get default rendering.
			return super.getTreeCellRendererComponent(tree, value, isSelected,expanded, leaf, row, hasFocus);
		}
	}
	
	/** 遅延描画処理 */
	protected static class AsyncDispDetailProc implements Runnable{
		XEMainForm parent = null;
		private Thread thread = null;
		TreePath target = null;
		TreePath latest_target = null;
		
		public AsyncDispDetailProc(XEMainForm parent){
			this.parent = parent;
		}
		
		public synchronized void requestDisplay(TreePath target){
			// Synchronized with isDone, so a request either updates the target of a live thread or
			// starts a new one, and is not lost as a thread finishes.
			if (thread != null && thread.isAlive()){
				this.target = target;
			}else{
				thread = new Thread(this);
				this.target = target;
				thread.start();
			}
		}
		
		public void run(){
			try{
				// Each round waits 200 ms, posts a DispDetailTask to the event thread, and waits
				// another 200 ms. The loop ends only when target is null at the time isDone checks
				// it.
				do{
					Thread.sleep(200);
					SwingUtilities.invokeLater(new DispDetailTask(this));
					Thread.sleep(200);
				}while(!isDone());
			}catch(Exception e){
			}
		}
		
		/** 表示要求が残っていなければ、次の要求で新しいスレッドを起こすようにして終わる */
		private synchronized boolean isDone(){
			// Clearing thread under the same lock tells the next requestDisplay to start a new
			// thread.
			if (target != null)return false;
			thread = null;
			return true;
		}
	}
	
	/** 検索パネル */
	public static class SearchPanel extends JPanel implements ListSelectionListener,DataChangeEventListener{
		
		/** １行に複数のコンポーネントを配置可能にするパネルクラス */
		protected static class LineLayoutPanel extends JPanel{
			protected static class Line{
				public int default_height = 25;
				public Vector<Component> comps = new Vector<Component>();
				
				public Line(){
					
				}
				
				public Line(int default_height){
					this.default_height = default_height;
				}
				
				/**
				 * A line is as tall as its tallest component's current height, or default_height
				 * (25) when the line is empty.
				 */
				public int getHeight(){
					if (comps.size() == 0)return default_height;
					int ret = 0;
					for (int i = 0;i < comps.size();i++){
						ret = Math.max(comps.elementAt(i).getHeight(),ret);
					}
					return ret;
				}
			}
			/**
			 * The panel starts with one empty line; add fills the last line, and ret opens a new
			 * one.
			 */
			private Vector<Line> lines = new Vector<Line>();
			private int y_offset = 0;
			private int x_offset = 0;
			
			public LineLayoutPanel(int y_offset,int x_offset){
				lines.add(new Line());
				// There is no layout manager, so doLayout below places the components itself.
				super.setLayout(null);
				this.y_offset = y_offset;
				this.x_offset = x_offset;
			}
			
			/**
			 * 直列に部品を配置する
			 * @param c
			 */
			@Override
			public Component add(Component c){
				// Components go onto the last line, so the order of add and ret calls defines the
				// rows.
				lines.elementAt(lines.size()-1).comps.add(c);
				return super.add(c);
			}
			
			/**
			 * 改行し、以降の部品を次の行に配置する
			 */
			public void ret(){
				lines.add(new Line());
			}
			
			@Override
			public void doLayout(){
				Insets insets = getInsets();
				int x = x_offset;
				int y = insets.top+y_offset;
				Component c;
				for (int i =0;i < lines.size();i++){
					x = insets.left;
					for (int j = 0;j < lines.elementAt(i).comps.size();j++){
						c = lines.elementAt(i).comps.elementAt(j);
						c.setLocation(x,y);
						c.setSize(c.getPreferredSize());
						x += c.getPreferredSize().width;
					}
					y += lines.elementAt(i).getHeight()+3;
				}
			}
		}
		private LineLayoutPanel cond_panel = null;
		
		/** ツリーノードのレンダラー */
		private class NodeTitleCellRenderer extends DefaultTableCellRenderer{
			/** コンストラクタ */
			public NodeTitleCellRenderer(){
				
			}
			
			/** セルの描画コンポーネントを取得 */
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column){
				
				// Result cells hold XETreeNode objects in the title column, and the title and icon
				// are taken from their data rather than from toString.
				JLabel lb = (JLabel)super.getTableCellRendererComponent(table, value, isSelected,
	                    hasFocus, row, column);
	
				if (value instanceof XETreeNode){
					XETreeNode node = (XETreeNode)value;
					{
						//ノードのタイトルとアイコンを表示する
						XENodeData nd = (XENodeData)node.getUserObject();
						String tx = nd.getTitle();
						
						lb.setText(tx);
						lb.setIcon(nd.getIcon());
					}
				}
				return lb;
			}
		}
		
		public static class ActSearch extends AbstractAction{
			
			SearchPanel parent = null;
			/** コンストラクタ */
			public ActSearch(String str,SearchPanel parent){
				// Enter in the text field and the search button both use this action.
				this.parent = parent;
				putValue(Action.NAME,str);
			}
			
			@Override
			public void actionPerformed(ActionEvent e){
				//検索実行
				parent.search();
			}
		}
		private ActSearch actSearch = new ActSearch("検索",this);
		
		/** コマンドリスト */
		JComboBox cmbMacroSelect = null;
		
		/** 入力テキスト */
		JTextField txSearchString = null;
		
		/** 検索対象選択コンポーネント */
		private JComboBox cmbSearchSource = null;
		
		/** 検索ボタン */
		private JButton btnSearch = null;
		
		/** 結果パネル */
		private JScrollPane rslt_sp = null;
		
		/** 結果表示テーブル */
		JTable rslt_tbl = null;
		
		/** 親メインフォーム */
		private XEMainForm parent = null;
		
		/** 前回検索結果 */
		private IValueset latest_rslt = null;
		
		public SearchPanel(XEMainForm parent){
			this.parent = parent;
			setLayout(new BorderLayout());
			//コンテナを生成
			cond_panel = new LineLayoutPanel(0,0);
			// Fixed preferred height of 160 for the condition area above the results.
			cond_panel.setPreferredSize(new Dimension(10,160));
			cond_panel.setBorder(new TitledBorder(new LineBorder(Color.lightGray),"検索条件"));
			
			//検索対象追加
			cmbSearchSource = new JComboBox<String>();
			cmbSearchSource.setEditable(false);
			// search reads these by index: 0 searches under the selected node, 1 searches the
			// whole tree, 2 refines the previous results.
			cmbSearchSource.addItem("選択ノード以下を検索");
			cmbSearchSource.addItem("全ノードを検索");
			cmbSearchSource.addItem("検索結果を絞り込み");
			
			//コマンドリスト追加
			cmbMacroSelect = new JComboBox<String>();
			// The macro box and text field are 200 px wide, with their height taken from the
			// source combo box so all rows match.
			cmbMacroSelect.setPreferredSize(new Dimension(200,cmbSearchSource.getPreferredSize().height));
			
			//検索文字列テキストボックス
			txSearchString = new JTextField();
			txSearchString.setPreferredSize(new Dimension(200,cmbSearchSource.getPreferredSize().height));
			
			txSearchString.setAction(actSearch);
			
			/** コンテナに部品を追加 */
			cond_panel.add(cmbMacroSelect);
			cond_panel.ret();
			cond_panel.add(txSearchString);
			cond_panel.ret();
			cond_panel.add(cmbSearchSource);
			cond_panel.ret();
			btnSearch = new JButton("検索");
			btnSearch.setAction(actSearch);
			cond_panel.add(btnSearch);
			
			add(cond_panel,"North");
			
			//結果パネル追加
			rslt_tbl = new JTable();
			// Column 0 holds the node itself and column 1 the path text.
			DefaultTableModel model = new ResultTableModel(this,new String[]{"title","path"},0);
			rslt_tbl.setModel(model);
			// With auto-resize off and minimum widths of 150 and 500 px, long paths scroll
			// horizontally instead of squeezing the title.
			rslt_tbl.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			TableColumn cTitle=rslt_tbl.getColumn("title");
			cTitle.setHeaderValue("タイトル");
			cTitle.setCellRenderer(new NodeTitleCellRenderer());
			cTitle.setMinWidth(150);
			TableColumn cData=rslt_tbl.getColumn("path");
			cData.setHeaderValue("パス");
			cData.setMinWidth(500);
			rslt_sp = new JScrollPane(rslt_tbl);
			add(rslt_sp,"Center");
			
			// Selecting a row follows the node in the tree; mouse handling on rows is done by
			// ResultTableMouseAdapter.
			rslt_tbl.getSelectionModel().addListSelectionListener(this);
			rslt_tbl.addMouseListener(new ResultTableMouseAdapter(this));
			
			//検索コマンド変更時の動作を決定
			// Listeners run last added first, so this one runs after the results are cleared.
			cmbMacroSelect.addActionListener(new MacroSelectListener(this));
			cmbMacroSelect.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					clearSearchResult();
				}
			});
		}
		
		/** 検索コマンドリストを初期化 */
		public void initializeCommandList(Vector<MacroCommand> commands){
			// Each removal and addition may fire action events on the combo box, and those run the
			// listeners that clear the results.
			cmbMacroSelect.removeAllItems();
			for (int i =0;i  < commands.size();i++){
				cmbMacroSelect.addItem(commands.elementAt(i));
			}
		}
		
		/** 検索結果を消す */
		public void clearSearchResult(){
			DefaultTableModel model = (DefaultTableModel)rslt_tbl.getModel();
			
			// The selection is cleared first, so valueChanged sees row -1 and does not navigate
			// while rows are removed from index 0 until the model is empty.
			rslt_tbl.clearSelection();
			while(model.getRowCount() > 0)
			{
				model.removeRow(0);
			}
		}
		
		/** 検索を行う */
		public void search(){
			// The button stays disabled for the whole search, and valueChanged ignores selection
			// changes while it is disabled, so refilling the table does not move the tree
			// selection. The finally block enables it again on every exit, including the early
			// return.
			btnSearch.setEnabled(false);
			try{
				System.out.println("検索開始");
				
				IValueset source = null;
				// For index 2, the last result set is searched again; if there has been no search
				// yet, the method returns.
				if (cmbSearchSource.getSelectedIndex() != 2){
					XETreeNode spos =parent.getSelectedNode();
					if (cmbSearchSource.getSelectedIndex() == 1){
						//全ノード検索
						spos = parent.getRootNode();
					}
					source = new XENodeValueset(spos);
				}else{
					//検索結果絞り込み
					if (latest_rslt == null)return;
					source = latest_rslt;
				}
				String searching_str = txSearchString.getText();
				
				
				//マクロのパラメーターを設定
				MacroCommand macro = (MacroCommand)cmbMacroSelect.getSelectedItem();
				
				// The search macro gets the source set as parameter 0 and the search text as
				// parameter 1, and its result must be a value set of tree nodes.
				macro.setParam(0,source);
				macro.setParam(1,searching_str);
				try
				{
					IValueset rslts =(IValueset)macro.execute(); 
					latest_rslt = rslts;
					DefaultTableModel model = (DefaultTableModel)rslt_tbl.getModel();
					
					/** テーブルを初期化 */
					clearSearchResult();
					
					/** 結果表示 */
					XETreeNode node;
					rslts.reset();
					while (rslts.hasMore()){
						node = (XETreeNode)rslts.next();
						TreeNode[] path = node.getPath();
						//ルートは飛ばす
						if (path.length <=1)continue;
						String path_str = "";
						for (int i = 1;i < path.length;i++){
							if (i!=1)path_str += " / ";
							path_str += path[i].toString();
						}
						Object[] row = new Object[]{node,path_str};
						((XENodeData)node.getUserObject()).addDataChangeEventListener(this);
						model.addRow(row);
					}
				}catch(XEMacroException merr){
					// The dialog shows the class and message of the deepest cause taken from the
					// macro exception.
					String[] msg = new String[]{
							"検索に失敗に失敗しました",
							"エラーの発生元："+merr.getDeepestSource().getClass().getName(),
							"エラーの内容："+merr.getDeepestErrMsg()
					};
					System.out.println(msg);
					JOptionPane.showMessageDialog(this,msg,"エラー",JOptionPane.ERROR_MESSAGE);
				}catch(Exception err){
					// Other failures while filling the table are only printed, and rows added so
					// far stay.
					System.out.println("表示に失敗:"+err.getMessage());
				}
			}finally{
				btnSearch.setEnabled(true);
			}
		}
		
		/** 指定行のノードをツリーで選択する */
		protected void showSelNode(int row,boolean show_tree){
			DefaultTableModel model = (DefaultTableModel)rslt_tbl.getModel();
			// Column 0 holds the node, which is selected in the tree with its ancestors expanded;
			// show_tree also switches to the tree tab at index 0.
			XETreeNode node = (XETreeNode)model.getValueAt(row,0);
			parent.selectNode(node);
			if (show_tree)parent.tree_and_search_tab.setSelectedIndex(0);
		}
		
		/** チェック状態を更新 */
		protected void changeCheckState(int row){
			DefaultTableModel model = (DefaultTableModel)rslt_tbl.getModel();
			// Toggles the check of the row's node directly, without changing the tree selection
			// first.
			XETreeNode node = (XETreeNode)model.getValueAt(row,0);
			parent.changeCheckState(node);
		}
		
		@Override
		public void onDataChanged(DataChangeEvent evt) {
			//更新イベントが発生したノードのタイトルを更新
			DefaultTableModel model = (DefaultTableModel)rslt_tbl.getModel();
			// Setting the same node back into its cell makes the model report that row as changed,
			// so the updated title is repainted.
			int rows = model.getRowCount();
			for (int i = 0;i < rows;i++){
				XETreeNode node = (XETreeNode)model.getValueAt(i,0);
				if (evt.source_data == node.getUserObject()){
					model.setValueAt(node, i, 0);
				}
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Selection events are ignored while a search is filling the table.
			if (!btnSearch.isEnabled()){
				return;
			}
			//選択状態が切り替わったら表示
			int row = rslt_tbl.getSelectedRow();
			//選択解除時は何もしない
			if (row < 0)return;
			showSelNode(row,false);
		}
	}
	
	/**
	 * Ownership loss needs no handling; the copied text remains wherever the clipboard now holds
	 * it.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		
	}
}
