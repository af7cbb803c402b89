/*
 * Applies one font to a component and then, recursively, to every child it contains. On the way it
 * gives text fields, scroll panes, checkboxes, combo boxes, buttons and spinners a thin line
 * border. A null font does nothing. A null component, or an exception while setting the font or
 * border, ends the walk at that component, and its children are skipped.
 */
package gui_tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class FontSetter {
	
	public static void setFontAll( Component c , Font f   ){
		if(f == null){ return; }
		try{
			if(c == null) { return; }
			c.setFont(f);
			// Text-like controls get a 1-pixel grey-green line, buttons a darker grey 1-pixel
			// line, and spinners a 0-thickness line, which draws nothing.
			if(
				(c instanceof JTextField) ||
				(c instanceof JScrollPane) ||
				(c instanceof JCheckBox) ||
				(c instanceof JComboBox)
			){
				((JComponent)c).setBorder(new LineBorder(new Color( 200, 210, 200 ), 1 ));
			}
			else if( c instanceof JButton) {
				((JComponent)c).setBorder(new LineBorder(new Color( 150, 150, 150 ), 1 ));
			}
			else if( c instanceof JSpinner){
				((JComponent)c).setBorder(new LineBorder(new Color( 150, 150, 150 ), 0 ));				
			}
		}
		catch( Exception err){
			return;
		}
		// Any AWT Container is descended into, not only Swing components, so the walk follows the
		// whole component tree below c.
		if(c instanceof Container){
			for(int i=0; i < ((Container)c).getComponentCount(); i++){
				Component child = ((Container)c).getComponent( i );
				setFontAll( child, f );
			}
		}
	}


}
