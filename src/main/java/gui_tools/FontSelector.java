/*
 * A dialog whose combo box lists every font of the local graphics environment, each wrapped in
 * ListItem so the entry shows the font's name. Picking an entry redraws a fixed sample text in
 * that font, plain at size 15.
 */
package gui_tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class FontSelector extends JDialog {
	
	public class ListItem {
		public Font font=null;
		
		public ListItem(Font f){ font = f; }
		
		public String toString(){
			return font.getFontName();
		}		
	}
	
	public JComboBox cmbFonts = new JComboBox();
	JLabel lbSample = new JLabel();
	
	public FontSelector(){
		setSize(300, 200);
		setLayout(new BorderLayout() );
		
		
		cmbFonts.setPreferredSize(new Dimension(200, 20 ));
		GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment() ;
		// getAllFonts gives instances of size 1, so the chosen one is rebuilt by name at size 15
		// instead of being used as is.
		Font[] fonts =  genv.getAllFonts() ;
		for(int i = 0; i < fonts.length ; i++){
			ListItem li = new ListItem( fonts[i] );
			cmbFonts.addItem( li );
		}
		add( cmbFonts, BorderLayout.NORTH );
		
		lbSample.setBackground(Color.white );
		// The sample mixes digits, Latin letters and Japanese characters, so missing glyphs in a
		// chosen font show up.
		lbSample.setText("012-abc-ABC-あいうえお-日本語");
		add(lbSample, BorderLayout.CENTER  );
		
		cmbFonts.setEditable( false );
		// The listener is added after the items, so the automatic selection of the first item does
		// not change the sample; the label keeps its default font until the user picks one.
		cmbFonts.addActionListener( new ActionListener(){
			@Override public void actionPerformed(ActionEvent e) {
				ListItem li = (ListItem )cmbFonts.getSelectedItem() ;
				Font f = new Font(li.font.getFontName(), Font.PLAIN, 15);
				lbSample.setFont(f);
			}			
		})		;
	}
	

}
