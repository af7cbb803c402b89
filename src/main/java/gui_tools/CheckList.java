/*
 * A JList whose rows are CheckListItem objects, each pairing a value with a checked flag, drawn as
 * checkboxes by a single renderer. A mouse click within 20 pixels of the left edge, or releasing
 * the space key, flips the flag of a row. The item is then written back into the DefaultListModel
 * so the row repaints. addItem appends wrapped values, and getCheckedIndices reports which
 * positions are checked.
 */
package gui_tools;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class CheckList extends JList {
	
	/**
	 * Its fields are public and are changed in place by the click and key listeners.
	 */
	public static class CheckListItem {
		public boolean checked = false;
		public Object value;
		public CheckListItem(Object value_, boolean state_){
			value = value_;
			checked = state_;
		}
	}

	/**
	 * One checkbox stamps every row, so the background and foreground are reset on each call to
	 * keep a selected row's colours from carrying over.
	 */
	static protected class CheckCellRenderer extends JCheckBox implements ListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus ){
			CheckListItem item = (CheckListItem) value;
			setBackground(list.getBackground());
			setForeground(list.getForeground());
			setText(item.value.toString() );
			setSelected(item.checked);
			if(isSelected){
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground() );
			}
			return this;
		}
		
	}
	
	static protected class ListClickListener extends MouseAdapter {
		public void mouseClicked( MouseEvent e ){
			JList list = (JList)e.getSource();		
			DefaultListModel model = ( DefaultListModel )list.getModel();
			// For an empty list locationToIndex gives -1, which ends the handler, and a click
			// below the last row maps to the last row.
			int idx = list.locationToIndex( e.getPoint() );
			if( idx < 0 ) return;
			CheckListItem item = ( CheckListItem )model.getElementAt( idx );
			// only clicks on the checkbox area at the left toggle the item
			int check_width = 20;
			// The x test uses list coordinates, so a click at x 12 toggles the row while one at x
			// 25 only selects it.
			if(e.getPoint().x  < check_width ){ 
				item.checked = !item.checked;
			}
			// The item is set back even when it did not change; the model then fires a change
			// event so the row is redrawn with its new state.
			model.set(idx, item );
		}
	}

	static protected class ListKeyInputListener extends KeyAdapter {
		public void keyReleased( KeyEvent e ){
			int keycode = e.getKeyCode();
			if(keycode == KeyEvent.VK_SPACE){
				JList list = (JList)e.getSource();		
				DefaultListModel model = ( DefaultListModel )list.getModel();
				// With several rows selected, getSelectedIndex gives the lowest one, so only that
				// row is toggled.
				int idx = list.getSelectedIndex();
				if( idx < 0 ) return;
				CheckListItem item = ( CheckListItem )model.getElementAt( idx );
				item.checked = !item.checked;
				model.set(idx, item );
			}
		}
	}

	/**
	 * The listeners cast the list's model to DefaultListModel and its elements to CheckListItem,
	 * so the list must keep this model and hold only wrapped items.
	 */
	private DefaultListModel model = new DefaultListModel(); 
	
	public CheckList(){
		setModel(model );
		setCellRenderer( new CheckCellRenderer() );
		addMouseListener( new ListClickListener() );
		addKeyListener( new ListKeyInputListener() );
	}
	
	public void addItem(Object item, boolean initial_state ){
		CheckListItem ci = new CheckListItem( item, initial_state );
		model.add( model.getSize() , ci );
	}
	
	/**
	 * get checked indices
	 */
	public int[] getCheckedIndices(){
		// Two passes: the first counts checked items to size the array, the second fills it in
		// index order. For flags false, true, true, cnt is 2 and the result is {1, 2}; an empty
		// list gives a zero-length array.
		int cnt = 0;
		int i;		
		for(i=0; i < model.getSize(); i++){
			CheckListItem item = ( CheckListItem )model.get(i);
			if( item.checked ){  cnt++; }
		}
		
		int[] ret = new int[cnt] ;
		int ridx = 0;
		for(i=0; i < model.getSize(); i++){
			CheckListItem item = ( CheckListItem )model.get(i);
			if( item.checked ){  ret[ridx++] = i; }
		}		
		
		return ret;
	}
	
}
