/*
 * Opens a window whose content pane holds an ImageViewer in the center and has a File menu. The
 * menu's Open item lets the user pick one image file, which is loaded through ImageIcon and passed
 * to the viewer. Its Font item opens a new FontSelector dialog. main builds the form, shows it and
 * then sizes it to 500 by 400. The constructor fills the content pane before loadMenu attaches the
 * menu bar.
 */
package app_main;

import gui_tools.FontSelector;
import gui_tools.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class UITest {

	public static class UITestForm extends JFrame {
		JPanel layoutPanel = new JPanel();
		ImageViewer iview = new ImageViewer();

		public UITestForm() {
			super("UITEST");
			this.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE);

			layoutPanel.setBackground( Color.blue );
			layoutPanel.setLayout(new BorderLayout());
			layoutPanel.add( iview, BorderLayout.CENTER );

			this.setContentPane( layoutPanel );
			loadMenu();
		}

		protected void openFile(){
			// The chooser starts in the process working directory and accepts files only;
			// cancelling leaves the viewer as it was.
			JFileChooser dlg = new JFileChooser(".");
			dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if(dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
				String filename = dlg.getSelectedFile().getAbsolutePath();
				ImageIcon imgicon = new ImageIcon(filename);					
				// Only the Image is handed on, so the viewer never sees the file name.
				iview.setImage( imgicon.getImage() ) ;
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
					// Each click creates a separate dialog, so several can be open at once.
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
