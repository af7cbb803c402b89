/*
 * Shows files as link labels that wrap across rows inside a scroll pane with vertical scrolling
 * only, led by an [add] label. Releasing the left button on a file label opens the file with the
 * desktop's default application. The label's popup menu removes it through removeFile, and the
 * [add] label calls addFile() to pick several files at once. WrapLayout fills rows left to right
 * and starts a new row when the next label would pass the panel width. That width is reset from
 * the scroll pane on every resize, and adds and removes re-run layout on the scroll pane and then
 * the inner panel.
 */
package gui_tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class FileList extends JPanel {
	
	protected JScrollPane sp = new JScrollPane();
	
	/**
	 * hgap and vgap act both as gaps between labels and as the left and top margins. The add and
	 * remove hooks are empty because children are read from the parent on each pass.
	 */
	protected class WrapLayout implements LayoutManager {

		int hgap =5;
		int vgap =5;

		public WrapLayout(int hgap_, int vgap_){
			hgap = hgap_;
			vgap = vgap_;
		}

		@Override
		public void addLayoutComponent(String name, Component comp) {

		}

		/**
		 * One pass both measures and places: with layout false only the size is computed, with
		 * layout true each child also gets its bounds. With width 100, gaps of 3 and two children
		 * 40 and 50 wide and 20 tall, the first sits at left 3. The second sits at left 46, since
		 * 46 + 50 = 96 fits. The result is 100 by 23.
		 */
		private Dimension procLayout(Container parent, boolean layout){
			int width = parent.getWidth();
			int cnt = parent.getComponentCount();
			int left = hgap;
			int top = vgap;
			int line_height = 0;
			int i;
			for(i=0; i < cnt; i ++ ){
				// Every child must be a JComponent or this cast fails.
				Component c = (JComponent)parent.getComponent(i);
				Dimension s = c.getPreferredSize();
				// At width 0, before the panel is first sized, every child wraps, so even the
				// first one starts a vgap lower. A child wider than the panel gets a row of its
				// own and overflows it.
				if(left + s.width > width){ 
					left = hgap;
					top += line_height + vgap;
					line_height = 0;
				}
				if(layout){
					c.setBounds( left,  top,  s.width, s.height);
				}
				line_height = Math.max( line_height, s.height );
				left += s.width + hgap;
			}

			// The width returned is whatever width the parent already has, and the height ends at
			// the bottom of the last row with no gap below it.
			return new Dimension( width , top + line_height );
		}

		@Override
		public void layoutContainer(Container parent) {
			procLayout( parent, true );
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			// The minimum is the largest preferred width and height among the children plus a gap
			// on each side, enough for one label per row.
			int w =0;
			int h =0;
			int i;
			for(i=0; i < parent.getComponentCount(); i++){
				Dimension s = parent.getComponent(i).getPreferredSize();
				w = Math.max( w, s.width );
				h = Math.max( h, s.height );
			}
			return new Dimension(w + hgap*2, h + vgap*2);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return procLayout(parent, false);
		}

		@Override
		public void removeLayoutComponent(Component comp) {

		}

	}
	
	protected JPanel inner_panel = new JPanel();
	
	protected class FileLinkLabel extends JLabel implements ActionListener {
		
		protected File target_file = null;
		protected JPopupMenu pmenu = null;
		protected FileList parent = null;
		protected JMenuItem miDelete  = null;
		protected FileLinkLabel(){
			
		}
		
		public FileLinkLabel( File f, FileList parent_ ){
			// Only the file name is shown as a link; clicks are handled by the mouse listener
			// below, not by the href.
			super( "<html><a href='" + f.getAbsolutePath() + "'>" + f.getName() + "</a>" );
			parent = parent_;
			target_file = f;
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR ));
			pmenu = new JPopupMenu();
			JMenuItem miDelete = new JMenuItem("削除");
			pmenu.add( miDelete );
			// The label itself handles the menu item, so choosing it removes this label.
			miDelete.addActionListener(this );
			addMouseListener(new MouseAdapter() {
				public void mousePressed( MouseEvent e ){
					if(e.isPopupTrigger()){
						pmenu.show( e.getComponent(), e.getX(), e.getY() );
					}
				}
				public void mouseReleased( MouseEvent e ){
					// The popup trigger is tested on press and on release. A left release opens the
					// file in the desktop's default application, and an open failure is ignored.
					if(e.isPopupTrigger()){
						pmenu.show( e.getComponent(), e.getX(), e.getY() );
					}
					else{
						// Only the left button opens the file; other buttons that are not a popup
						// trigger do nothing.
						if(e.getButton() == MouseEvent.BUTTON1){
							try {
								Desktop.getDesktop().open( target_file );
							} catch (IOException e1) {
							}
						}
					}
				}
			});
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the label leaves the panel; the file on disk is not touched.
			parent.removeFile( this );
		}
	}
	
	/**
	 * It is built with the no-argument constructor, so it has no target file and no popup menu. A
	 * left-button release is the only action it reacts to.
	 */
	public class FileAddLabel extends FileLinkLabel {
		
		public FileAddLabel( FileList parent_ ){
			super();
			setText("<html><a href='add'><font color='black'>[add]</font></a>");
			parent = parent_;
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR ));
			addMouseListener(new MouseAdapter() {
				public void mouseReleased( MouseEvent e ){
					if(e.getButton() == MouseEvent.BUTTON1){
						try {
							// Any exception from the add dialog is swallowed, and the list is left
							// as it was.
							execAddFile();
						} catch (Exception e1) {
						}
					}
				}
			});
		}
		
		protected void execAddFile(){
			parent.addFile();
		}
	}
	
	public FileList(){
		setLayout(new BorderLayout() );
		
		inner_panel.setLayout(new WrapLayout(3,3) );
		// The add label goes in first, and files are appended after it, so it stays in front of
		// every file label.
		inner_panel.add(new FileAddLabel(this));
		
		// With horizontal scrolling off, long rows must wrap instead of scrolling sideways.
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		add(sp, BorderLayout.CENTER );
		
		sp.setViewportView(inner_panel);
		
		// The inner panel is kept to the visible width minus the scrollbar, so WrapLayout wraps at
		// the viewport edge. The height comes from its preferred size when the scroll pane lays
		// out.
		sp.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
            	int w = sp.getViewportBorderBounds().getSize().width;
            	int sc_w = sp.getVerticalScrollBar().getWidth();
            	// A viewport 300 wide with a 15-pixel scrollbar gives the inner panel a width of
            	// 285.
            	inner_panel.setSize(w - sc_w  , 10 );
            	sp.doLayout();
            }
		});
	}
	
	public void addFile( File f ){
		FileLinkLabel lb = new FileLinkLabel( f , this );
		inner_panel.add( lb );
		// Layout is run at once on the scroll pane and then on the inner panel, so the new label
		// is placed right away.
		sp.doLayout();
		inner_panel.doLayout();
	}

	/**
	 * The chooser opens in the working directory and allows several files. Each chosen file
	 * becomes a label in the order returned, and cancelling adds nothing.
	 */
	public void addFile(){
		File[] f = null;
		JFileChooser dlg = new JFileChooser(".");
		dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		dlg.setMultiSelectionEnabled(true);
		if(dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
			f = dlg.getSelectedFiles();
			for(int i = 0; i < f.length; i++){
				FileLinkLabel lb = new FileLinkLabel( f[i] , this );
				inner_panel.add( lb );
			}
			sp.doLayout();
			inner_panel.doLayout();
		}
	}
	public void removeFile(FileLinkLabel lb){
		inner_panel.remove( lb);		
		sp.doLayout();
		inner_panel.doLayout();		
		// Unlike the add methods, removal also revalidates and repaints, so the space the label
		// left is cleared from the screen.
		inner_panel.revalidate();
		inner_panel.repaint();
	}

}
