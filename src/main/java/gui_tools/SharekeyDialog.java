/*
 * A fixed-size dialog for registering a shareware key against XEAppSetting. If the stored key
 * already equals XEAppSetting.share_key, the field shows it and both the field and OK are
 * disabled. OK compares the typed text with share_key: on a match it stores the key, asks for a
 * restart and hides the dialog, and otherwise it reports a wrong key and the dialog stays open.
 * Cancel only hides the dialog.
 */
package gui_tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import obtavex.XEAppSetting;

public class SharekeyDialog extends JDialog {
	JTextField txShareKey = new JTextField();
	JButton btnOK = new JButton("登録");
	JButton btnCancel = new JButton("閉じる");
	/**
	 * This holds a reference to the dialog itself so the anonymous listeners can use it as the
	 * message parent and hide it.
	 */
	SharekeyDialog dialog = null;
	
	public SharekeyDialog(){
		dialog = this;
		this.setSize(300, 100);
		// With a null layout, each component is placed by the setBounds calls below.
		this.setLayout(null);
		this.setResizable(false);
		this.setTitle("シェアウェアキー登録");
		this.add(txShareKey);
		this.add(btnOK);
		this.add(btnCancel);
		txShareKey.setBounds(10,10,200,25);
		btnOK.setBounds(10, 40, 80, 25);
		btnCancel.setBounds(100, 40, 80, 25);
		
		// すでに適応済みであれば、入力欄に表示
		if(XEAppSetting.get().getShareKey().equals(XEAppSetting.share_key)){
			txShareKey.setText(XEAppSetting.share_key);
			txShareKey.setEnabled(false);
			btnOK.setEnabled(false);
		}
		// ダイアログイベントを設定
		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// 入力されたキーの確認
				String key = txShareKey.getText();
				// The comparison is exact: case is significant and surrounding spaces are not
				// trimmed, so a key with a trailing space is rejected.
				if(key.equals(XEAppSetting.share_key)){
					XEAppSetting.get().setShareKey(key);
					
					JOptionPane.showMessageDialog(dialog,"登録しました。プログラムを再起動してください。");
					dialog.setVisible(false);
				}else{
					JOptionPane.showMessageDialog(dialog,"キーが違います");
				}
			}
		});
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});		
	}
	
	
}
