/*
 * Builds a detail form for one tree node from row definitions in a node template, and keeps the
 * form's controls and the node's data in step. The outer panel asks the template for row
 * definition elements and makes a RowPanel for each. Each RowPanel matches every col element
 * against a list of prototype controls by its type attribute and builds the real control from the
 * first match. setData copies field values from the node data into every control and getData
 * copies them back, while a shared change listener runs the action given at construction whenever
 * a control reports an edit outside a reload. Both panels place their children themselves: minimum
 * sizes first, then leftover space split by integer weights.
 */
package obtavex;

import app_main.XEditor;

import gui_tools.FileList;
import gui_tools.ImageViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tools.XmlDocument;

/**
 * ツリードキュメントアプリの詳細データ画面部品
 *
 */
public class XEDetailPanel extends JPanel {

	/**
	 * 表コントロールを含む行パネル<br>
	 * 行パネルとは、表画面の項目１レコード分を表示するパネルを指す
	 *
	 */
	public class RowPanel extends JPanel {
		
		/**
		 * ラベルクラス<br>
		 * 定義フィールド：<br>
		 * 　type (固定値："label")<br>
		 * 　text (表示文字列)<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 */
		protected class XELabel extends JLabel implements XEControl {
			/**
			 * Minimum width in pixels. RowPanel adds it, plus a 5-pixel gap, to its own minimum
			 * width.
			 */
			int width = 100;
			/**
			 * Share of the row's leftover width. 0 keeps the control at its minimum width, and
			 * because the weight attribute is optional, a missing one leaves 0.
			 */
			int weight = 0;
			/**
			 * Name of the node data field the label mirrors. Empty means the label only ever shows
			 * its fixed text.
			 */
			String field_name = "";
			/**
			 * コンストラクタ
			 */
			public XELabel() {
			}
			/**
			 * コンストラクタ
			 * 
			 * @param def_node 定義ノード
			 */
			protected XELabel(Element def_node) {
				super();
				
				// ラベル表示文字列取得
				String str = def_node.getAttribute( "text" );
				// Fixed caption. When field_name is set, setData replaces it with the node value
				// on every reload.
				setText(str);
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");
				
				// 幅最少値取得
				str = def_node.getAttribute( "width" );
				// The width attribute is required. DOM getAttribute returns an empty string for an
				// absent attribute, so parseInt throws NumberFormatException, which escapes the
				// constructor and stops the row from being built.
				width = Integer.parseInt( str );
				
				// 伸縮率取得
				if( def_node.getAttribute( "weight" ).length() > 0 )
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
			}
			/**
			 * 特殊データの設定処理<br>
			 * フィールド名が指定されていれば、ノードデータから値を取得し、ラベル表示文字列を設定する。
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				// A static label (empty field_name) keeps its caption. Otherwise the displayed
				// text follows the node data each time the panel reloads.
				if( field_name.length() != 0 )
					setText( nd.get( field_name ) );
			}
			/**
			 * 本クラスでは未使用
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
			}
			/**
			 * 本クラスでは未使用
			 */
			@Override
			public String getFieldName() {
				// Reports no bound field even when field_name is set, so a label never claims a
				// field as its own.
				return "";
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがlabelの場合は本クラスによりコントロールを作成する
			 * @param def_node コントロールの定義ノード
			 */
			@Override
			public boolean isTarget(Element def_node) {
				// RowPanel keeps one prototype built with the no-arg constructor and asks each
				// prototype in turn. Only the exact, case-sensitive value "label" matches.
				String type = def_node.getAttribute("type");
				if(type.equals("label"))
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 */
			@Override
			public XEControl create(Element def_node) {
				// A fresh control for the column, so the prototype itself is never placed in the
				// panel.
				return new XELabel(def_node);
			}
			/**
			 * FocusOwnerの設定<br>
			 * 
			 * 本クラスはフォーカスを受け取らないため何もしない。
			 * @return 本クラスでは常にfalse
			 */
			@Override
			public boolean setFocus() {
				// Returning false lets RowPanel.setFocus move on to the next control in the row.
				return false;
			}
			/**
			 * イベントリスナ設定<br>
			 * 
			 * 本クラスはデータの変更を通知しないので、リスナの引き渡されも使用しない。
			 */
			@Override
			public void setDataChangeEventListener(XEDataChangeEventListener listener) {
				// nothing to do.
			}
		}
		
		/**
		 * 色選択ボタンクラス<br>
		 * 定義フィールド：<br>
		 * 　type (固定値："color_chooser")<br>
		 * 　text (表示文字列)<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 */
		protected class XEColorChooser extends JButton implements XEControl, ActionListener {
			int width = 100;
			int weight = 0;
			String field_name = "";
			/**
			 * Holds the last color parsed by setData. getData reads the button's background
			 * instead, so a color picked in the dialog is what gets saved.
			 */
			Color color = new Color(255, 255, 255 );
			/**
			 * コンストラクタ
			 */
			public XEColorChooser() {
			}
			/**
			 * コンストラクタ
			 * 
			 * @param def_node 定義ノード
			 */
			protected XEColorChooser(Element def_node) {
				super();
				
				// ボタンのキャプション設定
				String str = def_node.getAttribute( "text" );
				setText(str);
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");
				
				// 幅最少値取得
				str = def_node.getAttribute( "width" );
				// The width attribute is required here too; a missing or non-numeric value makes
				// parseInt throw out of the constructor.
				width = Integer.parseInt( str );
				
				// 伸縮率取得
				if( def_node.getAttribute( "weight" ).length() > 0 )
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );

				// 押下時処理設定
				this.addActionListener( this );
			}
			/**
			 * 文字列形式の色からColorクラスを設定する<br>
			 * カンマ区切りの赤、緑、青の数値(0〜255)からボタンの背景色を変更する。
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				// The field is expected to hold "r,g,b". For example, "255,128,0" becomes
				// Color(255,128,0) and paints the button background.
				String col_str = nd.get(field_name);
				System.out.println( col_str );
				// Parts are not trimmed, so "255, 0, 0" fails at parseInt(" 0") and falls back to
				// white. Parts beyond the third are ignored.
				String [] rgb = col_str.split(",");
				// Any failure lands in the catch below: fewer than three parts, a non-numeric
				// part, or a value outside 0 to 255, which the Color constructor rejects.
				try{
					int r = Integer.parseInt(rgb[0]);
					int g = Integer.parseInt(rgb[1]);
					int b = Integer.parseInt(rgb[2]);
					color = new Color( r, g, b );
					setBackground( color );
				}catch( Exception e )
				{
					// The fallback is white, the same as the field's initial value, so a bad field
					// shows a white button. Saving then writes "255,255,255" back.
					color = new Color( 255, 255, 255 );
					setBackground( color );
				}
			}
			/**
			 * ボタンの背景色からノードデータに色文字列を設定する
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
				// Written in the same comma form, with no spaces, that setData parses, so a round
				// trip keeps the text unchanged.
				Color c = getBackground();
				String c_str = "";
				c_str += c.getRed();
				c_str += ",";
				c_str += c.getGreen();
				c_str += ",";
				c_str += c.getBlue();
				nd.set( field_name, c_str );
			}
			/**
			 * バインドフィールド名の取得<br>
			 * @return フィールド名
			 */
			@Override
			public String getFieldName() {
				return field_name;
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがcolor_chooserの場合は本クラスによりコントロールを作成する
			 * @param def_node コントロールの定義ノード
			 */
			@Override
			public boolean isTarget(Element def_node) {
				String type = def_node.getAttribute("type");
				if(type.equals("color_chooser"))
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 */
			@Override
			public XEControl create(Element def_node) {
				return new XEColorChooser(def_node);
			}
			/**
			 * 本クラスは非対応
			 */
			@Override
			public boolean setFocus() {
				return false;
			}
			/**
			 * イベントリスナ設定<br>
			 * 
			 * 本クラスはデータの変更を通知しないので、リスナの引き渡されも使用しない。
			 */
			@Override
			public void setDataChangeEventListener(XEDataChangeEventListener listener) {
				// nothing to do.
			}

			/**
			 * 押下時の処理<br>
			 * 色選択ダイアログを表示する。ダイアログのタイトルは“色選択”で固定
			 * @param e (未使用)
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog opens with the current background. It returns null on cancel, which
				// leaves the color alone.
				Color c = JColorChooser.showDialog( this, "色選択", this.getBackground() );
				if( c != null )
				{
					// No change notification is sent, because this control keeps no listener. The
					// new color reaches the node only when getData runs.
					this.setBackground( c );
				}
			}
		}
		
		/**
		 * テキストフィールドクラス<br>
		 * 定義フィールド：<br>
		 * 　type (固定値："text_field")<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 * 　read_only (読取専用フラグ)<br>
		 */
		protected class XETextField extends JTextField implements XEControl {
			String field_name = "";
			int width = 100;
			int weight = 0;

			/*
			 *  ボタンの押下時などにデータ変更イベントを発生させる為のリスナ
			 */
			XEDataChangeEventListener listener;
			/**
			 * Points to this control so the anonymous listeners below can pass it to
			 * onDataChanged; inside them, this would mean the listener object.
			 */
			XETextField myPtr;
			
			/**
			 * コンストラクタ
			 */
			public XETextField() {
			}
			/**
			 * コンストラクタ
			 * 
			 * @param def_node 定義ノード
			 */
			protected XETextField(Element def_node) {
				super();
			
				// Must be set before the listeners are created, because they send myPtr as the
				// event source.
				myPtr = this;
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");
				
				// 読み取り専用設定
				if( def_node.getAttribute("read_only").equals("true") )
				{
					// A read-only field still takes focus and still reports on focus loss; only
					// editing is blocked.
					setEditable(false);
					setBackground( SystemColor.control );
				}
				
				// 幅最少値取得
				width = Integer.parseInt( def_node.getAttribute( "width" ) );

				// 伸縮率
				if(def_node.getAttribute( "weight" ).length() > 0)
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
				
				// FocusGaine時のテキスト選択
				this.addFocusListener( new FocusListener(){
					// Selecting all text when focus arrives lets the next keystroke replace the
					// whole value.
					@Override
					public void focusGained(FocusEvent e) {
						selectAll();	
					}
					/**
					 * 非修飾状態の時の処理<br>
					 * フォーカスを失ったタイミングでデータ変更を通知する。
					 */
					@Override
					public void focusLost(FocusEvent e) {
						// 次の入力準備も兼ね、非修飾状態になったタイミングでデータの更新通知を出す
						if( listener != null )
						{
							// Fires on every focus loss, edited or not. Leaving the field
							// therefore always runs the change action, unless the panel is
							// reloading.
							listener.onDataChanged(myPtr);
						}
					}
				});
				
				// A JTextField fires an action event when Enter is pressed, which gives a second
				// way to commit without leaving the field.
				this.addActionListener( new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The focus check confines the Enter notification to a field the user is
						// actually in.
						if( listener != null && myPtr.isFocusOwner() )
						{
							listener.onDataChanged( myPtr );
						}
					}
				});
			}
			/**
			 * ノードデータからテキスト設定<br>
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				// The text is replaced as a whole; setText also moves the caret and drops any
				// selection.
				String str = nd.get(field_name);
				setText(str);
			}
			/**
			 * コントロールの内容でノードデータ更新<br>
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
				// The text is stored exactly as typed, with no trimming or validation.
				nd.set( field_name, getText() );
			}
			/**
			 * バインドフィールド名の取得<br>
			 * @return フィールド名
			 */
			@Override
			public String getFieldName() {
				return field_name;
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがtext_fieldの場合は本クラスによりコントロールを作成する
			 * @param def_node コントロールの定義ノード
			 * @return 処理可能ならtrue
			 */
			@Override
			public boolean isTarget(Element def_node) {
				String type = def_node.getAttribute( "type" );
				if( type.equals( "text_field" ) )
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 * @return 新しく作った、本クラスのインスタンス
			 */
			@Override
			public XEControl create(Element def_node) {
				return new XETextField(def_node);
			}
			/**
			 * FocusOwner設定
			 * @return 本クラスはrequestFocus()を実行しtrue
			 */
			@Override
			public boolean setFocus() {
				// Returns true even if the focus request is later refused, which ends the row's
				// search at this control.
				requestFocus();
				return true;
			}
			/**
			 * イベントリスナ設定
			 */
			@Override
			public void setDataChangeEventListener(XEDataChangeEventListener listener) {
				this.listener = listener;
			}
		}
		/**
		 * 数値入力欄<br>
		 * 定義フィールド：<br>
		 * 　type (固定値："number_edit")<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 * 　step (スピンコントロールのステップ値)<br>
		 * 　format (数値の表示書式)<br>
		 */
		protected class XENumberEdit extends JSpinner implements XEControl {
			String field_name = "";
			int width = 100;
			int weight = 0;
	
			/*
			 *  ボタンの押下時などにデータ変更イベントを発生させる為のリスナ
			 */
			XEDataChangeEventListener listener;
			XENumberEdit myPtr;
			/**
			 * データ<-->テキスト変換書式フィールド<br>
			 * コンストラクタで指定される入力コントロールと同じ表現の書式でコンストラクタで作成する<br>
			 * この書式は、データ取得時の文字列変換に使う。
			 */
			DecimalFormat fmt = new DecimalFormat();
			/**
			 * コンストラクタ
			 */
			public XENumberEdit() {
			}
			/**
			 * コンストラクタ
			 * @param def_node 定義ノード
			 */
			protected XENumberEdit(Element def_node) {
				super();
			
				// Set before the listeners below, which report myPtr as the source.
				myPtr = this;
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");
				
				// 幅最少値取得
				width = Integer.parseInt( def_node.getAttribute( "width" ) );

				// 伸縮率
				if( def_node.getAttribute( "weight" ).length() > 0)
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
				
				// The pattern defaults to "0", which shows and stores whole numbers. The same
				// pattern drives the spinner editor and getData, so the stored text matches what
				// is displayed.
				String fmt_str = def_node.getAttribute("format");
				if( fmt_str.length() == 0 )
					fmt_str = "0";
				// DecimalFormat rejects a malformed pattern with IllegalArgumentException, which
				// escapes the constructor.
				fmt = new DecimalFormat( fmt_str );
				
				// The step defaults to 1. It is parsed as a double, so "0.5" works and non-numeric
				// text throws NumberFormatException.
				String step_str = def_node.getAttribute("step");
				if( step_str.length() == 0 )
					step_str = "1";
				
				// No minimum or maximum. The start value 0.0 makes the model hold Double values,
				// which getData reads back through Number.
				setModel( new SpinnerNumberModel( 0.0 , null, null, Double.parseDouble( step_str ) ) );
				// The editor is created after setModel so it binds to the number model and shows
				// values in fmt_str.
				setEditor( new JSpinner.NumberEditor( this, fmt_str ) );
				
				addFocusListener( new FocusListener(){
					@Override
					public void focusGained(FocusEvent e) {
					}
					@Override
					public void focusLost(FocusEvent e) {
						// 次の入力準備も兼ね、非修飾状態になったタイミングでデータの更新通知を出す
						if( listener != null )
						{
							listener.onDataChanged(myPtr);
						}
					}
				});
				// Registered after setModel, so it listens to the number model made above. It
				// fires on every value change, including those made by setData, which the outer
				// panel ignores while loading.
				getModel().addChangeListener( new ChangeListener(){
					@Override
					public void stateChanged(ChangeEvent e) {
						if( listener != null )
						{
							listener.onDataChanged(myPtr);
						}						
					}
				});
			}
			/**
			 * 数値の設定<br>
			 * 接続されたノードデータのバインドフィールドから文字列を取得し、
			 * 数値に変換して値(value)を変更する。変換できなければ0を設定する。
			 * 
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				String str = nd.get(field_name);
				try{
					// Surrounding spaces are allowed; for example, " 12.5 " becomes 12.5. Text
					// that cannot be parsed, or a null string, throws inside the try.
					setValue( new Double( Double.parseDouble( str.trim() ) ) );
				}catch( Exception e ){
					// Fallback 0.0. If the value was already 0.0 the model does not change, so no
					// change event follows.
					setValue( new Double( 0.0 ) );
				}
			}
			/**
			 * コントロールの内容でノードデータ更新<br>
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
				// The model holds a Double here, but it is read through Number so any numeric
				// value works.
				double dval = ((Number)getModel().getValue()).doubleValue();
				// Formatting can round. With pattern "0" and step 0.5, a value of 2.5 is stored as
				// "2", since DecimalFormat rounds half-even by default.
				nd.set( field_name, fmt.format( dval ) );
			}
			/**
			 * バインドフィールド名の取得<br>
			 * @return フィールド名
			 */
			@Override
			public String getFieldName() {
				return field_name;
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがnumber_editの場合は本クラスによりコントロールを作成する
			 * @param def_node コントロールの定義ノード
			 * @return 処理可能ならtrue
			 */
			@Override
			public boolean isTarget(Element def_node) {
				String type = def_node.getAttribute( "type" );
				if( type.equals( "number_edit" ) )
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 * @return 新しく作った、本クラスのインスタンス
			 */
			@Override
			public XEControl create(Element def_node) {
				return new XENumberEdit(def_node);
			}
			/**
			 * FocusOwner設定
			 * @return 本クラスはrequestFocus()を実行しtrue
			 */
			@Override
			public boolean setFocus() {
				requestFocus();
				return true;
			}
			/**
			 * イベントリスナ設定
			 */
			@Override
			public void setDataChangeEventListener(XEDataChangeEventListener listener) {
				this.listener = listener;
			}
		}
		/**
		 * 日付時刻入力欄<br>
		 * 定義フィールド：<br>
		 * 　type (固定値："datetime_edit")<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 * 　format (日付時刻の表示書式)<br>
		 */
		protected class XEDateTimeEdit extends JSpinner implements XEControl {
			String field_name = "";
			int width = 100;
			int weight = 0;
			
			/*
			 *  ボタンの押下時などにデータ変更イベントを発生させる為のリスナ
			 */
			XEDataChangeEventListener listener;
			/**
			 * Lets the anonymous listeners pass this spinner as the event source.
			 */
			XEDateTimeEdit myPtr;
			/**
			 * データ<-->テキスト変換書式フィールド<br>
			 * コンストラクタで指定される入力コントロールと同じ表現の書式でコンストラクタで作成する<br>
			 * この書式は、表示時とデータ取得時の変換など文字列変換に使う。
			 */
			SimpleDateFormat fmt = new SimpleDateFormat();
			/**
			 * コンストラクタ
			 */
			public XEDateTimeEdit() {
			}
			/**
			 * コンストラクタ
			 * @param def_node 定義ノード
			 */
			protected XEDateTimeEdit(Element def_node) {
				super();
			
				myPtr = this;
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");
				
				// 幅最少値取得
				width = Integer.parseInt( def_node.getAttribute( "width" ) );

				// 伸縮率
				if( def_node.getAttribute( "weight" ).length() > 0)
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
				
				// The pattern defaults to year/month/day with 24-hour time. SimpleDateFormat
				// throws IllegalArgumentException for an invalid pattern.
				String fmt_str = def_node.getAttribute("format");
				if( fmt_str.length() == 0 ) fmt_str = "yyyy/MM/dd HH:mm:ss";
				// fmt both parses the stored text in setData and formats it in getData, so stored
				// values follow the same pattern that the editor shows.
				fmt = new SimpleDateFormat( fmt_str );
				// A SpinnerDateModel with no arguments starts at the current time and has no
				// bounds.
				setModel( new SpinnerDateModel() );
				setEditor( new JSpinner.DateEditor( this, fmt_str ) );
				// 非修飾状態の時の処理
				addFocusListener( new FocusListener(){
					@Override
					public void focusGained(FocusEvent e) {
					}
					/**
					 * 非修飾状態の時の処理<br>
					 * フォーカスを失ったタイミングでデータ変更を通知する。
					 */
					@Override
					public void focusLost(FocusEvent e) {
						// 次の入力準備も兼ね、非修飾状態になったタイミングでデータの更新通知を出す
						if( listener != null )
						{
							listener.onDataChanged(myPtr);
						}
					}
				});
				// Attached to the date model set above. Reloads via setData fire it as well, and
				// the outer loading flag drops those reports.
				getModel().addChangeListener( new ChangeListener(){
					@Override
					public void stateChanged(ChangeEvent e) {
						if( listener != null )
						{
							listener.onDataChanged(myPtr);
						}						
					}
				});
			}
			/**
			 * テキストフィールドの設定<br>
			 * 接続されたノードデータのバインドフィールドから文字列を取得し、
			 * fmtで指定された書式で日付時刻型に変換する。実際の処理は
			 * 表示データ(Date)の値を変更する。
			 * 
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				String str = nd.get(field_name);
				try{
					// SimpleDateFormat is lenient by default, so out-of-range parts roll over into
					// the next unit instead of failing. Text that does not match the pattern, or a
					// null string, throws.
					Date dt = fmt.parse( str );
					getModel().setValue( dt );
				}catch( Exception e ){
					// An empty or unreadable field shows the current time, which is then written
					// back to the node the next time getData runs.
					getModel().setValue( new Date() );
				}
			}
			/**
			 * コントロールの内容でノードデータ更新<br>
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
				Date dt = (Date)getModel().getValue();
				// Formatted with fmt, so text that matched the pattern comes back unchanged after
				// a round trip.
				nd.set( field_name, fmt.format( dt ) );
			}
			/**
			 * バインドフィールド名の取得<br>
			 * @return フィールド名
			 */
			@Override
			public String getFieldName() {
				return field_name;
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがdatetime_editの場合は本クラスによりコントロールを作成する
			 * @param def_node コントロールの定義ノード
			 * @return 処理可能ならtrue
			 */
			@Override
			public boolean isTarget(Element def_node) {
				String type = def_node.getAttribute( "type" );
				if( type.equals( "datetime_edit" ) )
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 * @return 新しく作った、本クラスのインスタンス
			 */
			@Override
			public XEControl create(Element def_node) {
				return new XEDateTimeEdit(def_node);
			}
			/**
			 * FocusOwner設定
			 * @return 本クラスはrequestFocus()を実行しtrue
			 */
			@Override
			public boolean setFocus() {
				requestFocus();
				return true;
			}
			/**
			 * イベントリスナ設定
			 */
			@Override
			public void setDataChangeEventListener(XEDataChangeEventListener listener) {
				this.listener = listener;
			}
		}

		
		/**
		 * コンボボックス(選択のみ)コントロール
		 * 定義フィールド：<br>
		 * 　type (固定値："choice")<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 * 　項目リストはノードの子要素としてsel_item要素の列挙
		 * 　　　sel_item>disp_name (表示文字列)<br>
		 * 　　　sel_item>value     (ノードでの値)<br>
		 */
		protected class XEChoice extends JComboBox implements XEControl {
			
			/**
			 * コンボボックス項目
			 *
			 */
			protected class ComboItem {
				/**
				 * Pairs the displayed name with the value stored in the node. Entry i here always
				 * belongs to item i in the combo box, because both are appended in the same loop.
				 */
				public String disp_str = "";
				public String value_str = "";
				public ComboItem(String d, String v ) {
					disp_str = d;
					value_str = v;
				}
			}
			
			String field_name = "";
			int width = 100;
			int weight = 0;
			/**
			 * Display and value pairs in sel_item order. setData and getData translate between
			 * node values and list positions through this list.
			 */
			Vector<ComboItem> combo_items = new Vector<ComboItem>();
				
			/*
			 *  ボタンの押下時などにデータ変更イベントを発生させる為のリスナ
			 */
			XEDataChangeEventListener listener;
			/**
			 * Held as XEControl so the listener can report it; the cast to Component is valid
			 * because the class extends JComboBox.
			 */
			XEControl this_ptr;
			
			/**
			 * コンストラクタ
			 */
			public XEChoice() {
			}
			/**
			 * コンストラクタ
			 */
			protected XEChoice(Element def_node) {
				super();
				
				this_ptr = this;
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");	
				// 幅最少値取得
				width = Integer.parseInt( def_node.getAttribute( "width" ) );

				// 伸縮率
				if( def_node.getAttribute( "weight" ).length() > 0 )
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
				
				// sel_item要素から選択項目を追加してコンボボックス構成
				NodeList items = XmlDocument.select( def_node, "sel_item" );
				// Both lists are emptied together so their positions stay aligned before the items
				// are added.
				removeAllItems();
				combo_items.removeAllElements();
				for( int i = 0; i < items.getLength(); i++ ) {
					// sel_item elements supply one entry each. Missing attributes read as empty
					// strings, so an item with no value stores "".
					Element item = (Element)items.item(i);
					// 表示文字列
					String disp_name = item.getAttribute("disp_name");
					// ノード値
					String value_str = item.getAttribute("value");
					combo_items.add( new ComboItem( disp_name, value_str ) );
					// Duplicate display names are allowed. Only list position ties an entry to its
					// value.
					this.addItem( disp_name );
				}
				// Not editable, so the user can only pick a listed entry and getSelectedIndex
				// always points into combo_items.
				this.setEditable( false );
				this.addActionListener( new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						// JComboBox also fires action events when the selection is changed in
						// code, as setData does. The focus check keeps those from being reported
						// as user edits.
						if( listener != null && ((Component)this_ptr).isFocusOwner() )
						{
							listener.onDataChanged( this_ptr );
						}
					}
				});
			}
			/**
			 * コンボボックスの選択項目変更
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				// Linear search on the value, case-sensitive, where the first match wins. For
				// values "A","C" and stored "B", nothing matches and the first entry is chosen.
				String str = nd.get(field_name);
				for(int i = 0; i < combo_items.size(); i++ ) {
					if( combo_items.elementAt(i).value_str.equals( str ) )
					{
						setSelectedIndex( i );
						return;
					}
				}
				// The fallback picks the first item. With no sel_item elements at all, index 0 is
				// out of range and JComboBox throws IllegalArgumentException, so a choice needs at
				// least one item.
				setSelectedIndex( 0 );
			}
			/**
			 * コントロールの内容でノードデータ更新<br>
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
				// The selected position indexes combo_items directly to find the value to store.
				int sel = getSelectedIndex();
				nd.set( field_name, combo_items.elementAt(sel).value_str );
			}
			/**
			 * バインドフィールド名の取得<br>
			 * @return フィールド名
			 */
			@Override
			public String getFieldName() {
				return field_name;
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 * @return 幅(pixel)
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 * @return 行パネルにおける伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがchoiceの場合のみtrue
			 * @param def_node コントロールの定義ノード
			 * @return 処理可能ならtrue
			 */
			@Override
			public boolean isTarget(Element def_node) {
				String type = def_node.getAttribute( "type" );
				if( type.equals( "choice" ) )
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 * @return 新しく作った、本クラスのインスタンス
			 */
			@Override
			public XEControl create(Element def_node) {
				return new XEChoice( def_node );
			}
			/**
			 * FocusOwner設定
			 * @return 本クラスはrequestFocus()を実行しtrue
			 */
			@Override
			public boolean setFocus() {
				requestFocus();
				return true;
			}
			/**
			 * イベントリスナ設定
			 */
			@Override
			public void setDataChangeEventListener(XEDataChangeEventListener listener) {
				this.listener = listener;
			}
		}
		
		/**
		 * テキストエリア表示コントロール
		 * 定義フィールド：<br>
		 * 　type (固定値："text_area")<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 * 　read_only (読取専用フラグ)<br>
		 * 　word_wrap (折り返しフラグ)<br>
		 */
		protected class XETextArea extends JScrollPane implements XEControl {
			String field_name = "";
			int width = 100;
			int weight = 0;
			/**
			 * The scroll pane only hosts this text area. Text, editability, wrapping and focus all
			 * go through ta.
			 */
			JTextArea ta = new JTextArea();
			Action act = null;
			
			/**
			 * Unlike the other prototypes, the no-arg constructor also sets up the area, so the
			 * prototype in RowPanel is a complete empty component.
			 */
			public XETextArea() {
				ta.setTabSize( 2 );
				setViewportView( ta );
			}
			/**
			 * コンストラクタ
			 * 
			 * @param def_node 定義ノード
			 */
			protected XETextArea(Element def_node) {
				super();

				// Tab stops are 2 characters wide.
				ta.setTabSize( 2 );
				// CTRL+TABは移動キーにせず、詳細画面の割り当て(ツリーへ移動)に渡す
				ta.setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.emptySet() );
				setViewportView( ta );
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");
				
				// 読み取り専用設定
				if( def_node.getAttribute("read_only").equals("true") )
				{
					// Read-only applies to the inner area; the scroll pane itself keeps its normal
					// look.
					ta.setBackground( SystemColor.control );
					ta.setEditable( false );
				}

				// 幅最少値取得
				width = Integer.parseInt( def_node.getAttribute( "width" ) );

				// 伸縮率
				if( def_node.getAttribute( "weight" ).length() > 0 )
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
				
				// word_wrapフラグ
				if( def_node.getAttribute( "word_wrap" ).length() > 0 ){
					// Only the exact value "true" turns wrapping on. Lines then break at word
					// boundaries and the horizontal scroll bar is hidden.
					String wr = def_node.getAttribute( "word_wrap" );
					if( wr.equals("true") ){
						this.setHorizontalScrollBarPolicy( HORIZONTAL_SCROLLBAR_NEVER );
						ta.setLineWrap( true );
						ta.setWrapStyleWord( true );						
					}
				}
			}
			/**
			 * テキストをノードデータから設定
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				// The whole text is replaced, so any unsaved edit in the area is lost on reload.
				String str = nd.get(field_name);
				ta.setText(str);
			}
			/**
			 * ノードデータにテキストを設定
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
				// This control never calls the shared change listener, so edits here reach the
				// node only through getData, for example via updateData.
				nd.set( field_name, ta.getText() );	
			}
			/**
			 * バインドフィールド名の取得<br>
			 * @return フィールド名
			 */
			@Override
			public String getFieldName() {
				return field_name;
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 * @return 幅(pixel)
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 * @return 行パネルにおける伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがtext_areaの場合のみtrue
			 * @param def_node コントロールの定義ノード
			 * @return 処理可能ならtrue
			 */
			@Override
			public boolean isTarget(Element def_node) {
				String type = def_node.getAttribute( "type" );
				if( type.equals( "text_area" ) )
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 * @return 新しく作った、本クラスのインスタンス
			 */
			@Override
			public XEControl create(Element def_node) {
				return new XETextArea( def_node );
			}
			/**
			 * FocusOwner設定<br>
			 * @return 本クラスはテキストエリアのrequestFocus()を実行しtrue
			 */
			@Override
			public boolean setFocus() {
				// Focus goes to the inner area and not the scroll pane, so typing starts at once.
				ta.requestFocus();
				return true;
			}
			/**
			 * イベントリスナ設定<br>
			 * 本クラスはイベント発生しないので利用しない
			 */
			@Override
			public void setDataChangeEventListener( XEDataChangeEventListener listener ) {
				// nothing to do.
			}
		}
		
		/**
		 * チェックボックスコントロール
		 * 定義フィールド：<br>
		 * 　type (固定値："check_box")<br>
		 * 　text (表示文字列)
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 */
		protected class XECheckBox extends JCheckBox implements XEControl {
			
			String field_name = "";
			int width = 100;
			int weight = 0;
				
			/*
			 *  ボタンの押下時などにデータ変更イベントを発生させる為のリスナ
			 */
			XEDataChangeEventListener listener;
			XEControl this_ptr;
			
			/**
			 * コンストラクタ
			 */
			public XECheckBox() {
			}
			/**
			 * コンストラクタ
			 * @param def_node コンポーネントの定義
			 */
			protected XECheckBox(Element def_node) {
				super();
				
				// Stored as XEControl for onDataChanged and cast back to Component for the focus
				// check.
				this_ptr = this;
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");	
				
				// テキスト
				String caption = def_node.getAttribute("text");
				// The caption is fixed; the bound field controls only the checked state.
				setText( caption );
				
				// 幅最少値取得
				width = Integer.parseInt( def_node.getAttribute( "width" ) );

				// 伸縮率
				if( def_node.getAttribute( "weight" ).length() > 0 )
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
				
				this.addActionListener( new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						// Reports only while the box owns focus, so a change made in code does not
						// count as a user edit.
						if( listener != null && ((Component)this_ptr).isFocusOwner() )
						{
							listener.onDataChanged( this_ptr );
						}
					}
				});
			}
			/**
			 * テキスト表示から、ON,OFFを設定する
			 * @param nd	バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				// Only the exact text "ON" checks the box. "on", "OFF", "" and anything else leave
				// it unchecked.
				String str = nd.get(field_name);
				if( str.equals("ON") )
					setSelected( true );
				else
					setSelected( false );
			}
			/**
			 * ON,OFFからテキスト表示を設定する
			 * @param nd	バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
				// Always writes "ON" or "OFF". A field that held "" or "yes" becomes "OFF" after
				// one round trip.
				if( isSelected() )
				{
					nd.set( field_name, "ON");
				}else
				{
					nd.set( field_name, "OFF");
				}
			}
			/**
			 * バインドフィールド名の取得<br>
			 * @return フィールド名
			 */
			@Override
			public String getFieldName() {
				return field_name;
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 * @return 幅(pixel)
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 * @return 行パネルにおける伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがcheck_boxの場合のみtrue
			 * @param def_node コントロールの定義ノード
			 * @return 処理可能ならtrue
			 */
			@Override
			public boolean isTarget(Element def_node) {
				String type = def_node.getAttribute( "type" );
				if( type.equals( "check_box" ) )
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 * @return 新しく作った、本クラスのインスタンス
			 */
			@Override
			public XEControl create(Element def_node) {
				return new XECheckBox( def_node );
			}
			/**
			 * FocusOwner設定
			 * @return 本クラスはrequestFocus()を実行しtrue
			 */
			@Override
			public boolean setFocus() {
				requestFocus();
				return true;
			}
			/**
			 * イベントリスナ設定
			 */
			@Override
			public void setDataChangeEventListener(XEDataChangeEventListener listener) {
				this.listener = listener;
			}
		}
		

		/**
		 * イメージビューア<br>
		 * 　ノードにバインドフィールドの項目として“ドキュメントフォルダからの相対パス”を保存し、<br>
		 * ノードデータでは画像データを保持しない。開いた画像ファイルは<br>
		 * ドキュメントの保存フォルダに複写して使用する。<br>
		 * <br>
		 * 定義フィールド：<br>
		 * 　type (固定値："image_viewer")<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 */
		protected class XEImageViewer extends ImageViewer implements XEControl {
			
			String field_name = "";
			/**
			 * Absolute path of the image being shown, or empty. The node stores the path relative
			 * to the document folder, and setData and getData convert between the two forms.
			 */
			String file_name = "";
			int width = 100;
			int weight = 0;
	
			/*
			 *  ボタンの押下時などにデータ変更イベントを発生させる為のリスナ
			 */
			XEDataChangeEventListener listener;
			
			// 自分自身のポインタ
			XEImageViewer this_ptr;
			
			// 右クリックメニュー
			JPopupMenu pmenu = new JPopupMenu();
			/**
			 * Popup menu items. Their order in the menu follows the pmenu.add calls below.
			 */
			JMenuItem miNewImg = new JMenuItem( "新規作成" );
			JMenuItem miLink = new JMenuItem( "開く" );
			JMenuItem miEdit = new JMenuItem( "編集" );
			JMenuItem miSet100 = new JMenuItem( "表示サイズ：100%" );
			JMenuItem miFitImage = new JMenuItem( "表示サイズ：表示領域にあわせる" );
			JRadioButtonMenuItem [] miRatios = null;
			
			// ファイルを選択中フラグ。選択中はアプリ側で値を変えないようにする
			boolean file_selecting = false;
			// 初回リサイズ判定フラグ
			boolean initial_resize = true;
			// 自動的に表示領域に合わせて画像を拡大縮小させるモード。
			boolean fit_mode = true;
			
			/**
			 * コンストラクタ
			 */
			public XEImageViewer() {
			}
			/**
			 * コンストラクタ
			 * 
			 * @param def_node 定義ノード
			 */
			protected XEImageViewer(Element def_node) {
				super();
				
				// Lets the menu and thread callbacks call this viewer's methods and use it as the
				// dialog parent.
				this_ptr = this;
				
				// With the slider hidden, zoom follows only fit_mode through setImageRatio.
				ratio_slider.setVisible( false );
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");
				
				// 幅最少値取得
				width = Integer.parseInt( def_node.getAttribute( "width" ) );

				// 伸縮率
				if( def_node.getAttribute( "weight" ).length() > 0 )
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
				
				// The new-image action needs a saved document: it creates a PNG in the document's
				// file store and opens it in the configured editor.
				pmenu.add( miNewImg );
				miNewImg.addActionListener( new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// 新規イメージ
						File imgFile = createNewImageFile();
						// createNewImageFile has already shown a message, or hit an error, and
						// returns null in those cases.
						if( imgFile == null )
							return;
						
						// A blank 640 by 480 RGB canvas that the editor opens as the starting
						// picture.
						BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB );
						
						try {
							// ファイルの拡張子を確認して存在しなければ.pngを付加してファイル作成
							String path = imgFile.getAbsolutePath();
							// The check is case-sensitive: "pic" becomes "pic.png", and "pic.PNG"
							// becomes "pic.PNG.png".
							if( ! path.endsWith( ".png" ) )
							{
								imgFile = new File( path + ".png" );
							}
							// The file must exist before the editor starts, since editImage passes
							// this path to it.
							ImageIO.write( img, "png", imgFile );
							
							// アプリケーションでイメージを編集する
							file_name = imgFile.getAbsolutePath();
							// file_name now points at the new file, but the node field changes
							// only when getData next runs.
							editImage();
						} catch (Exception e1) {
							// Any failure in writing or launching ends here with the exception
							// message shown. file_name may already hold the new path.
							JOptionPane.showMessageDialog( this_ptr, "画像ファイルを作成できません[" + e1.getMessage() + "]" );
						}
					}
				} );
				pmenu.add( miLink );
				miLink.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ) {
						openImage();
					}
				});
				pmenu.add( miEdit );
				miEdit.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ) {
						editImage();
					}
				});
				pmenu.addSeparator();
				pmenu.add( miSet100 );
				miSet100.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ) {
						// 100% mode stays in effect through later resizes until fit mode is chosen
						// again.
						fit_mode = false;
						setImageRatio();
					}
				});
				pmenu.add( miFitImage );
				miFitImage.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ) {
						fit_mode = true;
						setImageRatio();
					}
				});
				
				// コンポーネントサイズが変わったときに表示倍率を設定しなおす
				addComponentListener( new ComponentAdapter(){
					// initial_resize is cleared on the first resize; the ratio is reapplied on
					// every resize, first or not.
					public void componentResized(ComponentEvent e) {
						if( initial_resize )
							initial_resize = false;
						setImageRatio();
					}
				} );
			}
			/**
			 * イメージの表示方法を変更する<br>
			 * ・フィットモード　→　表示領域に合わせて表示<br>
			 * ・それ以外　→　100%で表示<br>
			 */
			protected void setImageRatio() {
				// In fit mode the image is refitted to the current size; otherwise the hidden
				// slider is set to 100.
				if( fit_mode )
					this_ptr.fitImage();
				else
					this_ptr.ratio_slider.setValue( 100 );
			}
			/**
			 * 新しいイメージファイル名の作成<br>
			 * 
			 * カレントドキュメントから保存ファイル名を作成<br>
			 * +-保存ファイルパス(フォルダパス)+image.png
			 * @return 新しく作成されたFileオブジェクト
			 */
			protected File createNewImageFile() {
				// A document that was never saved has no folder to store images in, so creation
				// stops with a message.
				XmlDocument doc = XEditor.ApplicationInfo.get().current_doc;
				if( doc == null || doc.getCurrentFile() == null ){
					JOptionPane.showMessageDialog( this_ptr, "先にドキュメントファイルを保存してください" );
					return null;
				}
				
				try{
					// The proposed name is the store directory plus image.png; the store's
					// getSaveFileName decides the final name. Any exception, including a directory
					// failure, returns null with no message.
					DocumentFileStore fs = new DocumentFileStore( doc );
					File dir = fs.makeDirectory();
					String name = dir.getCanonicalPath() + File.separator + "image.png";
					name = fs.getSaveFileName( name );
					return new File( name );
				}catch(Exception e){
					return null;
				}
			}
			/**
			 * 所定のアプリケーションで、自動起動して画像を編集<br>
			 * 
			 * イメージ編集ソフトウェアはアプリケーション設定で<br>
			 * あらかじめ指定しておく。<br>
			 * 編集完了を待ち、完了後、ファイルを読み込みなおす。
			 */
			protected void editImage() {
				// アプリケーションを起動する
				ProcessBuilder pb = new ProcessBuilder();
				// The editor program comes from the application settings. ProcessBuilder runs it
				// directly, with no shell, so a path with spaces stays one argument.
				String exe_name = XEAppSetting.get().getImageEditorName();
				pb.command( exe_name, file_name );
				try {
					// start throws if the program cannot be launched, which leads to the message
					// below.
					final Process p = pb.start();
					// The editor is waited for on another thread, so the event thread keeps
					// running; the image is reloaded on the event thread after editing ends.
					new Thread( new Runnable(){
						public void run(){
							try {
								// Errors while waiting or reloading are dropped, so the previous
								// image stays on screen.
								p.waitFor();
								final BufferedImage img = ImageIO.read( new File ( file_name ) );
								SwingUtilities.invokeLater( new Runnable(){
									public void run(){
										this_ptr.setImage( img, false );
										this_ptr.setImageRatio();
									}
								});
							} catch (Exception e) {
							}
						}
					}).start();
				} catch (Exception e) {
					JOptionPane.showMessageDialog( this_ptr, "画像編集アプリケーションを起動できません[" + e.getMessage() + "]" );
				}
			}
			/**
			 * 選択可能な画像ファイルを選択するファイルダイアログを表示する<br>
			 * 
			 * フィールドfile_nameの参照先画像が存在するならその親フォルダ、<br>
			 * なければカレントドキュメントフォルダを開く。
			 * @return 選択されたファイル。選択されなければnull。
			 */
			protected File selectImageFile() {
				
				// null when the document is unsaved; getCurrentDir has already told the user.
				File current_dir = getCurrentDir();
				if( current_dir == null )
					return null;
				
				// Set before the modal dialog so setData calls made while it is open leave
				// file_name alone. The caller must clear it on every path; openImage does.
				this_ptr.file_selecting = true;
				
				// The dialog starts in the folder chosen by getCurrentDir and accepts files only,
				// not folders.
				JFileChooser dlg = new JFileChooser( current_dir.getAbsolutePath() );
				dlg.setFileSelectionMode( JFileChooser.FILES_ONLY );
				if( dlg.showOpenDialog( this_ptr ) == JFileChooser.APPROVE_OPTION )
				{	
					return dlg.getSelectedFile();
				}
				return null;
			}
			/**
			 * カレントドキュメントのパスを返す<br>
			 * 
			 * @return カレントドキュメントフォルダのCanonicalPath(末尾に区切り文字付)
			 */
			protected String getCurrentDocPath() throws Exception {
				// Throws, instead of returning null, when there is no current document; each
				// caller catches the exception.
				XmlDocument crt_doc = XEditor.ApplicationInfo.get().current_doc;
				// The trailing separator keeps prefix checks exact: "/docs/" does not match
				// "/docs2/a.png".
				String cpath = crt_doc.getCurrentFilePath().getCanonicalPath() + File.separator;
				return cpath;
			}
			/**
			 * カレントディレクトリを返す<br>
			 * 
			 * ドキュメントファイルが保存されていないときはnullを返す<br>
			 * 
			 * @return カレントディレクトリ(なければnull)
			 */
			protected File getCurrentDir() {
			
				// 開始ディレクトリの設定
				XmlDocument crt_doc = XEditor.ApplicationInfo.get().current_doc;

				if( crt_doc == null || crt_doc.getCurrentFile() == null )
				{
					JOptionPane.showMessageDialog( this_ptr, "先にドキュメントファイルを保存してください" );
					return null;
				}

				// The default start folder is the document's own folder.
				File current_dir = null;
				
				// 基本ディレクトリはカレントドキュメントに
				current_dir = crt_doc.getCurrentFilePath();

				// フィールドにフルファイルパスが記録されていて、ファイルが存在するならその親フォルダ
				if( file_name != null && file_name.length() > 0 )
				{
					// When the current image still exists, the dialog opens in its folder instead.
					File f = new File( file_name );
					if( f.exists() )
					{
						current_dir = f.getAbsoluteFile().getParentFile();
					}
				}
				return current_dir;
			}
			/**
			 * 引き渡されたオブジェクトがリンク可能なファイルかの判定<br>
			 * 
			 * カレントドキュメント格納ディレクトリ下のファイルかを判定する
			 * @param f 選択対象のファイルオブジェクト
			 * @return カレントドキュメント格納ディレクトリ下ならtrue
			 */
			protected boolean isLinkableFile( File f ) {
				// Canonical paths resolve ".." and links before the comparison, so
				// "/docs/img/../a.png" counts as inside "/docs/".
				try {
					String doc_path = getCurrentDocPath();
					String chk_path = f.getCanonicalPath();
					// The comparison ignores case: with document folder "/Docs/", the file
					// "/docs/img/a.png" is accepted.
					if( ! chk_path.toUpperCase().startsWith( doc_path.toUpperCase() ) )
						return false;
					
					return true;
					
				} catch (Exception e) {
					return false;
				}
			}
			/**
			 * カレントドキュメントのフォルダ以下にあるフォルダを選択するダイアログを表示する<br>
			 * 
			 * カレントドキュメントフォルダを起点にダイアログを開き、
			 * その配下以外のフォルダが選択された場合は選択しなおさせる。
			 * @return 選択されたフォルダ。選択されなければnull。
			 */
			protected File selectFolder() {
				try {
					File current_dir = new File( this.getCurrentDocPath() );
					JFileChooser dlg = new JFileChooser( current_dir.getAbsolutePath() );
					dlg.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
					
					// The dialog reopens until the user picks a folder inside the document folder
					// or cancels.
					while( dlg.showOpenDialog( this_ptr ) == JFileChooser.APPROVE_OPTION )
					{
						File f = dlg.getSelectedFile();
						if( isLinkableFile( f ) )
							return f;
						
						// After this message the loop shows the dialog again.
						JOptionPane.showMessageDialog( this_ptr, "ドキュメント保存フォルダ以下のフォルダから選択してください" );	
					}

					return null;
					
				} catch (Exception e) {
					return null;
				}
			}
			/**
			 * 既存の画像ファイルを選択し、ドキュメントの保存フォルダに複写して表示する
			 */
			protected void openImage() {
				
				// 既存ファイル選択
				File imgFile = selectImageFile();
				// Each early return clears file_selecting, because selectImageFile left it set.
				if( imgFile == null ) {
					this_ptr.file_selecting = false;
					return;
				}
				
				// 保存先フォルダ取得
				DocumentFileStore fs = new DocumentFileStore( XEditor.ApplicationInfo.get().current_doc );
				fs.makeDirectory();
				File folder = fs.makeDirectory();
				// Without a store folder there is nowhere to copy to, so nothing changes.
				if( folder == null ) {
					this_ptr.file_selecting = false;
					return;
				}
				
				try {
					// 保存先ファイル名を決定してファイルを複写する
					String dest_filename = folder.getCanonicalPath() + File.separator + imgFile.getName();
					dest_filename = fs.getSaveFileName( dest_filename );
					File dest = new File( dest_filename );
					// An existing file at the target path is deleted before copying.
					if( dest.exists() )
						dest.delete();
					
					// Both channels are closed by try-with-resources, including when the copy
					// throws.
					try( FileChannel source_ch = (new FileInputStream( imgFile ) ).getChannel();
							FileChannel dest_ch = (new FileOutputStream( dest ) ).getChannel() ) {
						source_ch.transferTo( 0, source_ch.size(), dest_ch );
					}
					// The copy is made writable so the image editor can later save over it.
					dest.setWritable( true );
					file_name = dest.getAbsolutePath();
				}catch( Exception err ) {
					this_ptr.file_selecting = false;
					return;
				}
				
				try {
					// A read failure leaves the old image displayed, but file_name already points
					// at the copy.
					BufferedImage img = ImageIO.read( new File ( file_name ) );
					this_ptr.setImage( img, false );
					this_ptr.setImageRatio();
				} catch (IOException e) {
				}
				// Cleared only after file_name and the image are updated, so reloads during the
				// copy do not undo it.
				this_ptr.file_selecting = false;
			}
			/**
			 * ノードデータにバインドされたフィールドデータを取得<br>
			 * file_nameフィールドと値が異なるなら画像イメージを取得しなおす。
			 * 
			 * 引数ノードのフィールドが空のときもImageViewerはクリア
			 * 
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void setData(XENodeData nd) {
				// ファイル選択中は後続フィールドなどのデータ連携で引数ノードデータが上書き
				// される場合があるのでファイル選択中は何もしない
				if( this_ptr.file_selecting )
					return;
				
				// 既に設定済のファイルと同じなら何もしない
				if( file_name.equals( nd.getValue( field_name ) ) )
					return;
				
				// カレントドキュメント取得
				XmlDocument crt_doc = XEditor.ApplicationInfo.get().current_doc;
				// Without a current document the image is cleared, but file_name is kept.
				if( crt_doc == null ){
					setImage( null );
					this_ptr.setImageRatio();
					return;
				}
				
				// ノードデータから取得ファイル名取得
				String fname = nd.get( field_name );
				// An empty field clears both the path and the image, so getData later writes ""
				// back.
				if( fname.length() == 0 )
				{
					file_name = "";
					setImage( null );
					this_ptr.setImageRatio();
					return;
				}
				
				// The field holds a path relative to the document folder. It is joined with the
				// file separator into the absolute file_name, so img/a.png becomes /docs/img/a.png.
				try {
					// カレントドキュメントパスに相対パスを連結する
					file_name = crt_doc.getCurrentFilePath().getCanonicalPath() + File.separator + nd.get( field_name );
					File f = new File( file_name );
					// A missing file shows no image but keeps file_name, so getData still writes
					// the same relative path back.
					if( f.exists() ) {
						loadImageFile( new File( f.getPath() ) );
					}else{
						setImage( null );
						setImageRatio();
					}
				} catch (Exception err) {
					// Path resolution or loading failed; the image is cleared and file_name keeps
					// the joined path.
					setImage( null );
				}
			}
			/**
			 * フィールドファイル名からノードデータに転記
			 * @param nd バインドするノードデータ
			 */
			@Override
			public void getData(XENodeData nd) {
				// With no current document the node field is left as it was.
				XmlDocument crt_doc = XEditor.ApplicationInfo.get().current_doc;
				if( crt_doc == null )
					return;
				
				/** 
				 * ファイル未設定
				 */
				if( file_name.length() == 0 ) {
					// No image means an empty field; setData reads "" as "show nothing".
					nd.set( field_name, "" );
					return;
				}
				
				/**
				 * ファイルがドキュメント保存フォルダ以下にあるかどうか判定
				 */
				try {
					// This prefix check keeps case. Example: with document folder /docs, the
					// image /docs/img/a.png is stored as img/a.png, the relative form that
					// setData joins back. A file outside the folder only shows a message and
					// leaves the field unchanged.
					String cpath = crt_doc.getCurrentFilePath().getCanonicalPath() + File.separator;
					String icpath = new File( file_name ).getCanonicalPath();
					if( icpath.startsWith( cpath ) ) {
						// パス部分削除
						String d = file_name.substring( cpath.length() );
						nd.set( field_name, d );
					}else {
						JOptionPane.showMessageDialog( this, "画像ファイルはドキュメント保存フォルダ以下のフォルダから選択してください" );
					}
				} catch (Exception e) {
				}
			}
			/**
			 * バインドフィールド名の取得<br>
			 * @return フィールド名
			 */
			@Override
			public String getFieldName() {
				return field_name;
			}
			/**
			 * コントロールの最小サイズ<br>
			 * コンストラクタで読込んだwidth値を返す。
			 * @return 幅(pixel)
			 */
			@Override
			public int getMinWidth() {
				return width;
			}
			/**
			 * コントロールの行に対する伸縮率
			 * @return 行パネルにおける伸縮率
			 */
			@Override
			public int getWeight() {
				return weight;
			}
			/**
			 * 引き渡された定義ノードからコントロールの生成を判定する<br>
			 * typeプロパティがimage_viewerの場合のみtrue
			 * @param def_node コントロールの定義ノード
			 * @return 処理可能ならtrue
			 */
			@Override
			public boolean isTarget(Element def_node) {
				String type = def_node.getAttribute( "type" );
				if( type.equals( "image_viewer" ) )
					return true;
				return false;
			}
			/**
			 * 定義ノードを基に新しくコントロールを作成する
			 * @param def_node コントロール定義ノード
			 * @return 新しく作った、本クラスのインスタンス
			 */
			@Override
			public XEControl create(Element def_node) {
				return new XEImageViewer( def_node );
			}
			/**
			 * FocusOwner設定
			 * @return 本クラスはrequestFocus()を実行しtrue
			 */
			@Override
			public boolean setFocus() {
				requestFocus();
				return true;
			}
			/**
			 * イベントリスナ設定
			 */
			@Override
			public void setDataChangeEventListener(XEDataChangeEventListener listener) {
				this.listener = listener;
			}
			/**
			 * マウスボタン押下を検知し、左ダブルクリックの場合はリンクされたファイルを<br>
			 * 設定されたビューア、なければ既定のアプリケーションで開く<br>
			 * それ以外は基底クラスの処理に任せる
			 * @param e マウス関連のイベントデータ
			 */
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a left double-click opens the file; every other click goes to ImageViewer's
				// own handling.
				if( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 )
				{
					// An empty viewer setting falls back to the desktop's default application for
					// the file. Launch errors are ignored in both cases.
					String exe_name = XEAppSetting.get().getImageViewerName();
					if( exe_name.length() != 0 )
					{
						ProcessBuilder pb = new ProcessBuilder();
						pb.command( exe_name, file_name );
						try {
							pb.start();
						} catch (Exception e1) {
						}
					}else
					{
						try{
							Desktop.getDesktop().open( new File( file_name ) );
						}catch(Exception err){
						}
					}
				}else
				{
					super.mouseClicked( e );
				}
			}
			/**
			 * ポップアップメニューの表示(押下時にトリガーを報告する環境用)
			 */
			@Override
			public void mousePressed( MouseEvent e )
			{
				// Presses that are not a popup trigger still reach ImageViewer, whereas
				// mouseReleased never passes releases on.
				if( e.isPopupTrigger() )
					pmenu.show( e.getComponent(), e.getX(), e.getY() );
				else
					super.mousePressed( e );
			}
			/**
			 * ポップアップメニューの表示
			 */
			@Override
			public void mouseReleased( MouseEvent e )
			{
				// The menu opens on the event that reports the popup trigger: release here, press
				// in mousePressed.
				if( e.isPopupTrigger() )
				{
					pmenu.show( e.getComponent(), e.getX(), e.getY() );
				}
			}
		}
		/**
		 * ファイルリンクコントロール<br>
		 * 
		 * 定義フィールド：<br>
		 * 　width (幅最小値)<br>
		 * 　weight (行の伸縮率)<br>
		 * 　field_name (接続ノードデータのフィールド名)<br>
		 */
		public class FileLinkField extends FileList implements XEControl {
			private FileLinkField this_ptr = null;
			private String field_name = "";
			private int width = 0;
			private int weight = 0;
			
			public FileLinkField() {
			}

			/**
			 * Reads field_name, width and weight like the other controls. The XEControl methods
			 * below return fixed values (null, 0, false) rather than these fields, and the class
			 * is not in RowPanel's template list.
			 */
			public FileLinkField( Element def_node ) {
				this_ptr = this;
				
				// バインドフィールド名取得
				field_name = def_node.getAttribute("field_name");
			
				// 幅最少値取得
				width = Integer.parseInt( def_node.getAttribute( "width" ) );
			
				// 伸縮率
				if( def_node.getAttribute( "weight" ).length() > 0 )
					weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
			}
			/**
			 * コントロール作成
			 */
			@Override
			public XEControl create( Element def_node ) {
				return null;
			}
			@Override
			public void getData( XENodeData nd ) {
			}

			@Override
			public String getFieldName() {
				return null;
			}

			@Override
			public int getMinWidth() {
				return 0;
			}

			@Override
			public int getWeight() {
				return 0;
			}

			@Override
			public boolean isTarget(Element def_node) {
				return false;
			}

			@Override
			public void setData( XENodeData nd ) {
			}

			@Override
			public void setDataChangeEventListener( XEDataChangeEventListener listener ) {
			}

			@Override
			public boolean setFocus() {
				return false;
			}
			
		}
		
		/**
		 * The sum of each control's minimum width plus 5, then a 5-pixel right margin. Widths 100
		 * and 200 give 100+5+200+5+5 = 315.
		 */
		protected int min_width = 0;
		/**
		 * Taken from the row's height attribute, which is required; parseInt throws when it is
		 * missing.
		 */
		protected int min_height = 0;
		/**
		 * Share of the detail panel's leftover height. 0 keeps the row at its preferred height
		 * (see isFixedHeight).
		 */
		protected int weight = 0;
		
		/**
		 * RowPanelで生成可能なコントロールのテンプレート<br>
		 * 定義要素のtype属性に一致するテンプレートからコントロールを生成する
		 */
		protected Vector<XEControl> control_templates = new Vector<XEControl>();
		/**
		 * Built controls in column order. Layout, focus, data copying and listener registration
		 * all walk this list in this order.
		 */
		protected Vector<XEControl> ctrls = new Vector<XEControl>();
		
		/**
		 * 構築
		 */
		public RowPanel( Element def_node ){
			super();
			
			// Prototypes built with no-arg constructors. Each accepts a different type value, so
			// at most one matches a column, and a column whose type matches none is skipped
			// silently.
			control_templates.add( new XELabel() );
			control_templates.add( new XETextField() );
			control_templates.add( new XETextArea() );
			control_templates.add( new XECheckBox() );
			control_templates.add( new XEChoice() );
			control_templates.add( new XENumberEdit() );
			control_templates.add( new XEDateTimeEdit() );
			control_templates.add( new XEColorChooser() );
			control_templates.add( new XEImageViewer() );
			
			// Must run after the template list is filled, since loadControls searches it.
			loadControls( def_node );
		}
		
		/**
		 * 行内のコントロールに順にフォーカスを要求する
		 * @return いずれかのコントロールがフォーカスを要求できればtrue
		 **/
		public boolean setFocus() {
			// The first control that accepts focus ends the search; a row of labels and color
			// buttons returns false.
			for( int i = 0; i < ctrls.size(); i++ )
			{
				if( ctrls.elementAt(i).setFocus() )
					return true;
			}
			return false;
		}
		/**
		 * コントロールの定義ノードリストからコントロールを作成
		 * @param def_node RowPanelのコントロールリストが複数入った定義ノード
		 **/
		protected void loadControls(Element def_node) {
			min_height = Integer.parseInt( def_node.getAttribute("height") );
			if( def_node.getAttribute( "weight" ).length() > 0 )
				weight = Integer.parseInt( def_node.getAttribute( "weight" ) );
			// Each selected col element describes one control, placed left to right in element
			// order.
			NodeList children = XmlDocument.select( def_node, "col" ); 
			for( int i = 0; i < children.getLength(); i++ )
			{
				Element child = (Element)children.item( i );
				// The labelled break stops at the first prototype that accepts the column.
				search_ctrl:
				for( int j = 0; j < control_templates.size(); j++ )
				{
					XEControl xec = control_templates.elementAt(j);
					if( xec.isTarget( child ) )
					{
						XEControl add_control = xec.create( child );
						// The cast is valid because every prototype class extends a Swing
						// component.
						add( (Component)add_control );
						// Each control adds 5 pixels: the gap after it, or the left inset for the
						// first one.
						min_width += add_control.getMinWidth() + 5;
						ctrls.add( add_control );
						break search_ctrl;
					}
				}
			}
			// Adds the right margin. doLayout recomputes positions from these sums every time it
			// runs.
			min_width += 5; // 右側のマージン
			this.doLayout();
		}
		
		/**
		 * 行パネルのコントロールリストの返送
		 * @return 定義ノードリストから作成された行パネルのコントロールリスト
		 **/
		public Vector<XEControl> getXEControls()
		{
			return ctrls;
		}

		/**
		 * コントロールを画面幅に合わせて配置する<br>
		 * 最小幅と重みに応じて残り領域を分配し、コントロールを配置する
		 */
		@Override
		public void doLayout() {
			int total_weight = 0;
			for( int i = 0; i < ctrls.size(); i++ )
			{
				total_weight += ctrls.elementAt(i).getWeight();
			}
			// Leftover width per unit of weight. Panel width 415 with min_width 315 gives 100;
			// weights 1 and 3 total 4, so 25 per unit.
			double amari = this.getWidth() - min_width;
			if( total_weight != 0 )
				amari /= total_weight;
			// コントロールをパネル内に左から順に配置
			int x = 5; int y = 2; int height = this.getHeight() - 4;
			// Continuing the example: the first control gets 100+25 = 125 at x=5, the second
			// 200+75 = 275 at x=135. When the total weight is 0 every control keeps its minimum
			// width, and a narrower panel makes the leftover negative, shrinking weighted
			// controls.
			for( int i = 0; i < ctrls.size(); i++)
			{
				XEControl c = ctrls.elementAt(i);
				// 残り領域をコントロールの重みに応じて按分する
				int width = c.getMinWidth() + (int)(amari * c.getWeight()); 
				((Component)c).setBounds( x, y, width, height );
				x += width + 5; // コントロールの間の隙間5
			}
		}
		
		/**
		 * Rows with weight 0 never take extra height in the outer doLayout.
		 */
		public boolean isFixedHeight() {
			if( weight == 0 )
				return true;
			return false;
		}
		
		public int getWeight() {
			return weight;
		}
		
		@Override
		public Dimension getPreferredSize() {
			// The preferred size is the summed minimum width and the row's fixed height.
			return new Dimension( min_width, min_height );
		}
		@Override
		public Dimension getMinimumSize() {
			// The minimum width is only 10, so the row may shrink below min_width; doLayout then
			// gives weighted controls less than their minimum.
			return new Dimension( 10, min_height );
		}
		/**
		 * ノードデータにバインドするときに、内包するコントロールそれぞれに対応する
		 * 表示データを読み込むタイミング通知
		 * @param nd バインドするノードデータ
		 **/
		public void setData(XENodeData nd) {
			 // Each control reads its own field in column order. Changes it reports during this
			 // loop are dropped by the outer loading flag.
			 for( int i = 0 ; i < ctrls.size(); i++ )
					ctrls.elementAt( i ).setData( nd );
		}
		/**
		 * ノードデータからバインドを解消するときに、内包するコントロールそれぞれに対応する
		 * ノードデータにデータを転記するタイミング通知
		 * @param nd バインドするノードデータ
		 **/
		public void getData(XENodeData nd) {
			 // Each control writes its field. Controls with no field write nothing.
			 for( int i = 0 ; i < ctrls.size(); i++ )
					ctrls.elementAt( i ).getData( nd );
		}
	}

	/**
	 * データ変更通知タイミングイベント<br>
	 * 入力コンポーネントのフォーカスが外れたタイミングや<br>
	 * ボタンの押下時にsetDataChangeEventListenerにより登録<br>
	 * したリスナに通知するタイミングを表す。
	 */
	protected interface XEDataChangeEventListener {
		/**
		 * The source is the control that changed. The panel's listener does not look at it.
		 */
		void onDataChanged( Object source );
	}
	
	/**
	 * コントロールのもつインターフェース
	 */
	protected interface XEControl {

		/**
		 * 定義要素からコントロールの生成権限を持つかの判定
		 * @param def_node 定義要素
		 * @return 生成権限を持つならtrue
		 */
		boolean isTarget( Element def_node );
		/**
		 * 最小幅の提供
		 * @return 最小幅
		 */
		int getMinWidth();
		/**
		 * 重みの提供
		 * @return 重み
		 */
		int getWeight();
		/**
		 * フィールド名の提供
		 * @return フィールド名
		 */
		String getFieldName();
		/**
		 * コントロールの生成
		 * @param def_node 定義要素
		 * @return 生成されたコントロール
		 */
		XEControl create( Element def_node );
		/**
		 * ノードデータからコントロールへデータを転記
		 * @param nd ノードデータ
		 */
		void setData( XENodeData nd );
		/**
		 * コントロールからノードデータへデータを転記
		 * @param nd ノードデータ
		 */
		void getData( XENodeData nd );
		
		/**
		 * フォーカス可能ならフォーカスを要求する
		 * @return フォーカスを要求できればtrue
		 */
		boolean setFocus();
		
		/**
		 * イベントリスナの登録
		 * @param listener 接続を待つリスナ
		 */
		void setDataChangeEventListener( XEDataChangeEventListener listener );
	}
	
	/**
	 * フォーカスアウトした時などにおけるデータ変更イベントを知らせる<br>
	 * イベントハンドラ
	 */
	private Action actDataChanged = null;
	
	
	// ノードテンプレート
	protected XENodeTemplate temp = null;
	/**
	 * min_height sums the preferred heights of the rows; min_width is the widest row. Both grow in
	 * addRowPanel.
	 */
	int min_height = 0;
	int min_width = 0;
	/**
	 * Rows in definition order, used for layout, focus and data copying.
	 */
	Vector<RowPanel> rows = new Vector<RowPanel>();
	protected Dimension min_size = new Dimension( 100, 100 );
	/**
	 * The node whose user object is read and written; it must hold XENodeData.
	 */
	private XETreeNode target_node = null;
	// setDataでコントロールを読み込み中
	private boolean loading = false;
	
	/**
	 * 構築
	 */
	public XEDetailPanel( XENodeTemplate temp, XETreeNode node, Action actDataUpdated ) {
		
		// temp must be set before loadControls, which reads its detail definitions.
		this.temp = temp;
		this.target_node = node;
		this.actDataChanged = actDataUpdated;
		
		// All rows and controls are built here, before any data is loaded or listeners attached.
		loadControls();
		
		// コンポーネントサイズが変更されたとき再レイアウトを実行する
		this.addComponentListener( new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent evt) {
				// Rows are laid out again on every resize so weighted rows and controls take up
				// the new space.
				doLayout();
			}
		});
		
		// Whenever the tree node reports a value change, every control is reloaded from its user
		// object. A reloaded spinner whose value differs reports onDataChanged, which is ignored
		// while loading.
		target_node.setValueChangeEventListener( new XETreeNode.IValueChangeListener(){
			@Override
			public void onValueChanged(XETreeNode node) {
				XENodeData nd = (XENodeData)target_node.getUserObject();
				setData( nd );
			}
		});
		
		// The first load runs before the change listener is registered, so it cannot trigger
		// actDataChanged.
		setData( (XENodeData)target_node.getUserObject() );
		
		// 各コンポーネントでデータ変更イベントが発生したときに
		// actDataChangedを呼び出すリスナーを登録する
		this.registEventListener( new XEDataChangeEventListener(){
			@Override
			public void onDataChanged(Object source) {
				// The event passed here is always null. actDataChanged must accept a null event
				// and must be set before any control reports a change. Changes reported while the
				// controls are reloaded would write the controls not yet reloaded back.
				if( !loading )
					actDataChanged.actionPerformed( null );
			}
		});
	}
	
	/**
	 * 内包するRowPanelに対してイベントリスナをセットする
	 * @param listener 表画面で設定するイベントリスナ
	 */
	private void registEventListener( XEDataChangeEventListener listener ) {
		// Every control in every row gets the same listener. Labels, color buttons and text areas
		// ignore it and never report.
		for( int i = 0; i < rows.size(); i++ )
		{
			Vector<XEControl> ctrls = rows.elementAt(i).getXEControls();
			for( int j = 0; j < ctrls.size(); j++ )
				ctrls.elementAt( j ).setDataChangeEventListener( listener );
		}
	}
	
	/**
	 * target_nodeのゲッター
	 * @return target_node
	 */
	public XETreeNode getTargetNode(){
		// The node this panel edits, fixed at construction.
		return target_node;
	}
	
	/**
	 * 画面上の最新データでtarget_nodeのデータを更新する
	 */
	public void updateData(){
		// Copies every control into the node's data object. An image outside the document folder
		// shows a message here and leaves its field unchanged.
		getData( (XENodeData)target_node.getUserObject() );
	}
	/**
	 * コントロールのロード<br>
	 * 1.テンプレートの詳細定義ノードを取得<br>
	 * 2.定義からRowPanelを必要数生成する<br>
	 * 3.addRowPanel()を呼び出して配置する<br>
	 */
	protected void loadControls() {
		// Each definition element becomes one row, in document order.
		NodeList rows = temp.getDetailDefs();
		// removeAll clears the Swing children before the new rows are added.
		removeAll();
		// 各行に対してPanelを用意する
		for( int i = 0; i < rows.getLength(); i++ ){
			RowPanel rp = new RowPanel( (Element)rows.item(i) );
			addRowPanel( rp );
		}
		doLayout();
	}
	
	/**
	 * 内包するRowPanelの追加
	 * @param rp　追加対象のRowPanel
	 */
	public void addRowPanel( RowPanel rp ){
		rows.add( rp );
		add( rp );
		Dimension dim = rp.getPreferredSize();
		// Rows stack vertically, so heights add while the width takes the widest row: rows of
		// 315x30 and 200x100 give 315x130.
		min_height += dim.height;
		if( min_width < dim.width )
			min_width = dim.width; 
	}
	
	/**
	 * 内包するRowPanelを画面サイズに合わせて配置する<br>
	 * 推奨サイズの高さと重みに応じて残り領域を分配し、<br>
	 * RowPanelを上から順に配置する<br>
	 */
	public void doLayout(){
		int x = 0; int y = 0; int width = this.getWidth(); int height = 0;
		// Leftover height per unit of weight. Height 230 with min_height 130 gives 100; weights 0
		// and 2 total 2, so 50 per unit.
		double amari = this.getHeight() - min_height;
		int total_weight = 0;
		for( int i = 0; i < rows.size(); i++ )
			total_weight += rows.elementAt(i).getWeight();
		if( total_weight != 0 )
			amari /= total_weight;
		
		for( int i = 0; i < rows.size(); i++ )
		{
			RowPanel rp = rows.elementAt(i);
			// Continuing the example: the first row keeps 30, the second gets 100+100 = 200,
			// filling the 230 exactly. Every row spans the full panel width.
			height = rp.getPreferredSize().height + (int)(amari * rp.getWeight());
			rows.elementAt(i).setBounds( x, y, width, height );
			// Each row's doLayout is called right away so its controls fit the new bounds
			// immediately.
			rows.elementAt(i).doLayout();
			y += height;
		}
	}

	/**
	 * ノードデータにバインドするときに、内包するRowPanelに対して<br>
	 * ノードデータのフィールドを読み込むタイミング通知を行う<br>
	 * @param nd バインドするノードデータ
	 **/
	protected void setData( XENodeData nd ) {

		// 内包するRowPanelに対して、ノードデータを渡す
		loading = true;
		// loading stays true for the whole loop, so change reports caused by reloading are dropped
		// rather than running the data-changed action part way through.
		for( int i = 0; i < rows.size(); i++ )
		{
			rows.elementAt(i).setData( nd );
		}
		loading = false;
	}

	/**
	 * ノードデータにバインドを解消するときに、内包するRowPanelに対して<br>
	 * ノードデータのフィールドに書き込むタイミング通知を行う<br>
	 * @param nd バインドするノードデータ
	 **/
	protected void getData( XENodeData nd ) {
		// Rows write in order; when two controls share a field name, the later one wins.
		for( int i = 0; i < rows.size(); i++ )
		{
			rows.elementAt(i).getData( nd );
		}
	}

	public Dimension getPreferredSize(){
		// Reports the sizes summed in addRowPanel: the widest row and the total of the row
		// heights.
		return new Dimension( min_width, min_height );
	}

	/**
	 * 各行に順にフォーカスを要求し、要求できた時点で終了する
	 */
	@Override
	public void requestFocus() {
		// Stops at the first row with a control that takes focus; if none does, focus is not
		// requested anywhere.
		for( int i = 0; i < rows.size(); i++ )
		{
			if( rows.elementAt(i).setFocus() )
			{
				return;
			}
		}
	}

	public void actionPerformed( ActionEvent e ) {
	}
}
