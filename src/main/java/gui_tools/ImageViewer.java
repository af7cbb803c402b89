/*
 * A Swing panel that shows an image centred on black inside a scroll pane, with a vertical slider
 * for zoom from 10% to 500% and mouse drags for panning. The inner ImagePanel draws the image at
 * ratio pct and sizes itself to at least the viewport, so a small image stays centred and a large
 * one scrolls. Each slider change runs stateChanged, which keeps the point at the viewport centre
 * in place while the zoom changes. loadImageFile reads a file on a new thread, then sets the image
 * and fits it to the viewport on the event thread.
 */
package gui_tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageViewer extends JPanel implements MouseListener, MouseMotionListener,ChangeListener {
	/**
	 * The view inside the scroll pane. pct is the zoom factor, where 1 means original size.
	 */
	public class ImagePanel extends JPanel{
		protected Image img = null;
		protected double pct = 1;
		protected JScrollPane sp = null;
		public ImagePanel(JScrollPane sp){
			this.sp = sp;
		}
		public void setImage(Image img){
			this.img = img;
			// The panel resizes at once so that later reads of getSize see the new extent.
			setSize(getPreferredSize());
		}
		public void setRatio(double pct){
			this.pct = pct;			
			this.invalidate();
			this.repaint();
			// stateChanged reads getSize right after this call, so the size has to be updated here
			// rather than at the next layout.
			setSize(getPreferredSize());
		}
		public Dimension getPreferredSize(){
			// For example, a 400x300 viewport and a 1000x200 image at pct 0.5 give 500x300: the
			// scaled image width and the viewport height.
			Rectangle rect = sp.getViewportBorderBounds();
			int w = rect.width, h = rect.height;
			if(img != null){
				// Image.getWidth returns -1 while the size is still unknown, and then the viewport
				// size wins.
				w = (int)Math.max(w, img.getWidth(this) * pct);
				h = (int)Math.max(h, img.getHeight(this) * pct);
			}
			return new Dimension(w,h);
		}
		protected void paintComponent(Graphics g) {
			if(img == null){
				g.setColor(Color.black);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
			}else{
				// The whole panel is filled black so the margins around a smaller image are
				// covered.
				g.setColor(Color.black);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
			
				int img_wid = img.getWidth(this) ;
				int img_hei = img.getHeight(this);
				int dst_wid = (int)(img_wid * pct);
				int dst_hei = (int)(img_hei * pct);
				// This centres the scaled image. For example, a 500x300 panel and a 500x100 scaled
				// image give x = 0 and y = 100.
				int x = (int)(this.getWidth() - img_wid * pct) / 2;
				int y = (int)(this.getHeight() - img_hei * pct) / 2;
				Graphics2D g2d = (Graphics2D)g;
				// These hints ask for bilinear, antialiased scaling when the image is drawn at a
				// ratio other than 1.
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.drawImage(img, x, y, dst_wid, dst_hei, this);
			}
		}
	}	
	
	protected JScrollPane sp = new JScrollPane();
	protected JSlider ratio_slider = null;
	/**
	 * This is declared after sp because field initializers run in textual order and ImagePanel
	 * needs the scroll pane.
	 */
	protected ImagePanel ip = new ImagePanel(sp);
	
	/**
	 * These hold the mouse point and the view rectangle at the start of a drag; both are null when
	 * no drag is in progress.
	 */
	protected Point drag_spos = null;
	protected Rectangle drag_start_vp = null;
	
	
	public ImageViewer(){
		this.setLayout(new BorderLayout());
		this.add(sp,BorderLayout.CENTER);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);	
		
		sp.setViewportView(ip);	
		
		sp.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// The scroll pane is laid out again on resize so the viewport bounds read by
				// getPreferredSize follow the new size.
				sp.doLayout();
		    }
		});
		sp.addMouseListener(this);
		sp.addMouseMotionListener(this);
		// Slider values are percentages from 10 to 500, starting at 100; stateChanged divides by
		// 100 to get pct.
		ratio_slider = new JSlider(JSlider.VERTICAL,10,500,100);
		ratio_slider.setPreferredSize(new Dimension(15,10));
		this.add(ratio_slider,BorderLayout.WEST);
		ratio_slider.addChangeListener(this);
	}	
	///////////////////////////////////////////////////////////////////////////////////
	public void setImage(Image img){
		setImage(img,true);
	}
	
	/**
	 * With redraw false no repaint is requested; the loader uses this and calls fitImage straight
	 * afterwards.
	 */
	public synchronized void setImage(Image img,boolean redraw){
		ip.setImage(img);
		if(redraw){
			ip.invalidate();
			ip.repaint();
		}
	}
	
	public Image getImage(){
		return ip.img;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// MouseListener
	@Override
	public void mouseClicked(MouseEvent e) {}
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}
		
	@Override
	public void mousePressed(MouseEvent e) {
		// Only the left button records a start point; the view rectangle at that moment is the
		// origin for panning.
		if(e.getButton() == MouseEvent.BUTTON1){
			drag_spos = e.getPoint();
			drag_start_vp = sp.getViewport().getViewRect();			
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		if(e.getButton() == MouseEvent.BUTTON1){
			drag_spos = null;
			drag_start_vp = null;			
		}
	}
	@Override
	public void mouseDragged(MouseEvent e) {
		// If no press was recorded, the first drag event becomes the start point.
		if(e.getButton() == MouseEvent.NOBUTTON){
			if(drag_spos == null){
				drag_spos = e.getPoint();			
				drag_start_vp = sp.getViewport().getViewRect();
			}			
			// The view moves against the mouse. For example, view x 100, press x 50 and current x
			// 80 give a new x of 100 + 50 − 80 = 70.
			Point newpos = new Point(drag_start_vp.x + drag_spos.x - e.getX(),drag_start_vp.y + drag_spos.y - e.getY());
			newpos.x = Math.max(0, newpos.x);
			newpos.y = Math.max(0, newpos.y);
			// The position is clamped to the range 0..(panel size − view size), keeping the view
			// on the panel.
			newpos.x = Math.min(ip.getWidth() - drag_start_vp.width, newpos.x);
			newpos.y = Math.min(ip.getHeight() - drag_start_vp.height, newpos.y);
			sp.getViewport().setViewPosition(newpos);
		}
	}
	@Override
	public void mouseMoved(MouseEvent e) {}
	
	///////////////////////////////////////////////////////////////////////////////////
	public void stateChanged(ChangeEvent e) {
		// Without an image the slider value is not applied to the panel.
		if(ip.img == null) return;
		
		JViewport vp = sp.getViewport();
		
		double ratio = ratio_slider.getValue() / 100.0;	
		Rectangle old_rect = vp.getViewRect();
		Point center = new Point(old_rect.x + old_rect.width / 2, old_rect.y + old_rect.height / 2);
		
		
		// 現在の位置を0～1の範囲であらわす
		Dimension img_size = ip.getSize();
		// The centre is taken as a fraction of the panel size. For example, centre x 300 in a
		// 1200-wide panel gives 0.25, which maps to 600 once the panel is 2400 wide.
		double rpos_x = center.x / (double)img_size.width;
		double rpos_y = center.y / (double)img_size.height;
	
		ip.setRatio(ratio);
		img_size = ip.getSize();
		center = new Point((int)(img_size.width * rpos_x),(int)(img_size.height * rpos_y));
		Rectangle new_rect = vp.getViewRect();
		new_rect.x = center.x - new_rect.width / 2;
		// A position of zero or less is set to 1 on each axis; the right and bottom edges are not
		// limited here.
		if(new_rect.x <= 0) new_rect.x = 1;
		new_rect.y = center.y - new_rect.height / 2;
		if(new_rect.y <= 0) new_rect.y = 1;
		vp.setViewPosition(new_rect.getLocation());		
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	public void fitImage(){
		if(ip.img == null) return;
		JViewport vp = sp.getViewport();
		
		Dimension vsize = vp.getViewRect().getSize();
		Dimension isize = new Dimension(ip.img.getWidth(ip),ip.img.getHeight(this));
		// This is the largest percentage at which the whole image fits the view. For example, a
		// 400x300 view and an 800x1200 image give min(0.5, 0.25) × 100 = 25, and the cast below
		// truncates the result.
		double ratio = Math.min((double)vsize.width / isize.width, (double)vsize.height / isize.height) * 100;
		// The slider clamps the value to 10..500. The zoom is applied by stateChanged, which the
		// slider fires only if the value changes, so it is called here when the value stays.
		int old_value = ratio_slider.getValue();
		ratio_slider.setValue((int)ratio);
		if(ratio_slider.getValue() == old_value) stateChanged(null);
		System.out.println("fitImage");
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// 画像読み込み
	private class LoadImage implements Runnable{
		private ImageViewer parent = null;
		private File img_file = null;
		
		public LoadImage(ImageViewer parent,File img_file){
			this.parent = parent;
			this.img_file = img_file;
		}
		
		/**
		 * ImageIO.read returns null when no reader fits. setImage then clears the panel and
		 * fitImage returns early. If reading throws, the viewer keeps its previous image and the
		 * error is shown. The image is set on the event thread.
		 */
		public void run(){
			try{
				final BufferedImage img = ImageIO.read(img_file);
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						parent.setImage(img,false);
						parent.fitImage();
					}
				});
			}catch(final Exception e){
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						JOptionPane.showMessageDialog(parent, "画像ファイルを読み込めません[" + e.getMessage() + "]");
					}
				});
			}
			
		}
	}
	
	public void loadImageFile(File f){
		// Each call starts its own thread, so when loads overlap, whichever finishes last sets the
		// image that stays.
		Thread t = new Thread(new LoadImage(this,f));
		t.start();
	}
}
