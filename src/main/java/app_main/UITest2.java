/*
 * Opens the same kind of window with a FileList in the center instead of an image viewer. The File
 * menu's Open item appends one chosen file to the list as a link label, and its Font item opens a
 * new FontSelector dialog. main creates the form, shows it and sizes it to 500 by 400. The
 * constructor sets the content pane before loadMenu adds the menu bar.
 */
package app_main;

import gui_tools.FileList;
import gui_tools.FontSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class UITest2 {

	public static class UITestForm extends JFrame {
		JPanel layoutPanel = new JPanel();
		FileList file_list = new FileList();

		public UITestForm() {
			super("UITEST");
			this.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE);

			layoutPanel.setBackground( Color.blue );
			layoutPanel.setLayout(new BorderLayout());
			layoutPanel.add( file_list, BorderLayout.CENTER );

			this.setContentPane( layoutPanel );
			loadMenu();
		}

		protected void openFile(){
			JFileChooser dlg = new JFileChooser(".");
			dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if(dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
				// The chooser here allows one file per pick, while the list's own [add] label
				// opens a multi-select chooser.
				file_list.addFile( dlg.getSelectedFile() );
			}	
		}			

		protected void loadMenu(){
			JMenuBar mb = new JMenuBar();
			JMenu mnuFile = new JMenu("File");

			JMenuItem miOpen = new JMenuItem("Open");
			miOpen.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					openFile();
				}						
			});
			mnuFile.add(miOpen);

			JMenuItem miFont = new JMenuItem("Font");
			miFont.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					// A fresh dialog is built on every click.
					FontSelector font_sel = new FontSelector();
					font_sel.setVisible(true );
				}						
			});
			mnuFile.add(miFont);



			mb.add( mnuFile );

			this.setJMenuBar( mb );
		}		

	}

	public static void main(String[] args) {
		UITestForm f = new UITestForm();
		f.setVisible( true );
		f.setSize( 500, 400 );
	}

}
