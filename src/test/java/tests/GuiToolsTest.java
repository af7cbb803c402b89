/*
 * Starts the UITest and UITest2 programs through their main methods and drives their windows, plus
 * a CheckList and FontSetter built in place, using the EditorFixture helpers. show finds the frame
 * a main call opened and waits until it is showing. Input is sent as synthetic mouse and key
 * events or through edt blocks, and results are read back from the components. tearDown disposes
 * every frame so that show never returns a frame left from an earlier test.
 */
package tests;

import static tests.EditorFixture.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import junit.framework.TestCase;

import app_main.UITest;
import app_main.UITest2;

import gui_tools.CheckList;
import gui_tools.FileList;
import gui_tools.FontSelector;
import gui_tools.FontSetter;
import gui_tools.ImageViewer;

/**
 * UITest, UITest2 and the controls of gui_tools.
 */
public class GuiToolsTest extends TestCase {

	/**
	 * Disposed frames are skipped by the isDisplayable check; when no live frame of the class
	 * exists, the test fails with an AssertionError.
	 */
	static <T extends Frame> T show(Class<T> cls) throws Exception {
		for (Frame f : Frame.getFrames()) {
			if (cls.isInstance(f) && f.isDisplayable()) {
				waitFor("shown", () -> f.isShowing());
				return cls.cast(f);
			}
		}
		throw new AssertionError("no " + cls);
	}

	protected void tearDown() throws Exception {
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	public void testImageViewerOpensZoomsPansAndFits() throws Exception {
		File dir = Files.createTempDirectory("uitest").toFile();
		File pic = new File(dir, "pic.png");
		// A blank 200 by 100 PNG in a temporary directory gives known sizes for the zoom checks.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", pic);
		UITest.main(new String[0]);
		UITest.UITestForm form = show(UITest.UITestForm.class);
		answer(pic);
		click(form, "Open");
		ImageViewer viewer = find(form, ImageViewer.class);
		assertEquals(200, viewer.getImage().getWidth(null));
		JSlider slider = find(viewer, JSlider.class);
		assertEquals(10, slider.getMinimum());
		assertEquals(500, slider.getMaximum());
		edt(() -> slider.setValue(500));
		ImageViewer.ImagePanel ip = find(viewer, ImageViewer.ImagePanel.class);
		// The slider works in percent: at 500 the 200-pixel-wide image makes a panel 200 × 5 =
		// 1000 wide.
		assertEquals(1000, ip.getWidth());
		JScrollPane sp = find(viewer, JScrollPane.class);
		Point before = sp.getViewport().getViewPosition();
		mouse(sp, MouseEvent.MOUSE_PRESSED, 100, 100, 1, false, MouseEvent.BUTTON1);
		mouse(sp, MouseEvent.MOUSE_DRAGGED, 60, 70, 1, false, MouseEvent.NOBUTTON);
		// Dragging from (100,100) to (60,70) moves the view by +40, +30, so the content follows
		// the mouse.
		assertEquals(new Point(before.x + 40, before.y + 30), sp.getViewport().getViewPosition());
		edt(() -> viewer.fitImage());
		Rectangle view = sp.getViewport().getViewRect();
		// Fitting picks the smaller of the two scale factors, in percent, truncated; a 400 by 300
		// viewport gives min(2.0, 3.0) × 100 = 200.
		assertEquals((int)(Math.min(view.width / 200.0, view.height / 100.0) * 100), slider.getValue());
		// A fit to the value that the slider already has still zooms the new image.
		BufferedImage dot = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		dot.setRGB(0, 0, 0xffffff);
		edt(() -> {
			slider.setValue(10);
			viewer.setImage(null);
			slider.setValue(500);
			viewer.setImage(dot, false);
			viewer.fitImage();
		});
		// The panel is painted offscreen and its center pixel must be white, which holds only if
		// the single white pixel was drawn enlarged; the mask drops the alpha bits.
		BufferedImage shot = new BufferedImage(ip.getWidth(), ip.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> ip.paint(shot.getGraphics()));
		assertEquals(0xffffff, shot.getRGB(ip.getWidth() / 2, ip.getHeight() / 2) & 0xffffff);
		click(form, "Font");
		// The Font button opens a separate window, so it is found among all showing windows rather
		// than inside the form.
		FontSelector fs = (FontSelector)java.util.Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof FontSelector && w.isShowing()).findFirst().get();
		edt(() -> fs.cmbFonts.setSelectedIndex(1));
		JLabel sample = all(fs, JLabel.class).stream().filter(l -> l.getText().startsWith("012-abc")).findFirst().get();
		// Choosing entry 1 in the combo changes the sample label to that entry's font.
		assertEquals(((FontSelector.ListItem)fs.cmbFonts.getItemAt(1)).font.getFontName(), sample.getFont().getFontName());
	}

	/**
	 * Only file links start with an anchor whose href begins with "/"; the "[add]" label and other
	 * labels are left out.
	 */
	static List<JLabel> links(FileList list) {
		return all(list, JLabel.class).stream().filter(l -> l.getText().startsWith("<html><a href='/"))
				.collect(Collectors.toList());
	}

	public void testFileListAddsAndDeletesLinks() throws Exception {
		File dir = Files.createTempDirectory("uitest2").toFile();
		File a = new File(dir, "a.txt"), b = new File(dir, "b.txt"), c = new File(dir, "c.txt");
		for (File f : new File[]{a, b, c}) f.createNewFile();
		UITest2.main(new String[0]);
		UITest2.UITestForm form = show(UITest2.UITestForm.class);
		answer(a);
		click(form, "Open");
		FileList list = find(form, FileList.class);
		assertEquals(1, links(list).size());
		assertTrue(links(list).get(0).getText().contains(">a.txt<"));
		JLabel add = all(list, JLabel.class).stream().filter(l -> l.getText().contains("[add]")).findFirst().get();
		answer(new File[]{b, c});
		// The add label reacts to a mouse release; the two queued files take the link count from 1
		// to 3.
		mouse(add, MouseEvent.MOUSE_RELEASED, 2, 2, 1, false, MouseEvent.BUTTON1);
		assertEquals(3, links(list).size());
		JLabel first = links(list).get(0);
		// A right-button press marked as a popup trigger on a link opens the popup, and its 削除
		// entry removes exactly that link.
		mouse(first, MouseEvent.MOUSE_PRESSED, 2, 2, 1, true, MouseEvent.BUTTON3);
		assertTrue(popup().isVisible());
		edt(() -> button(popup(), "削除").doClick());
		assertEquals(2, links(list).size());
		assertFalse(links(list).contains(first));
	}

	public void testCheckListTogglesByClickAndSpace() throws Exception {
		CheckList list = new CheckList();
		JFrame f = new JFrame();
		edt(() -> {
			list.addItem("a", false);
			list.addItem("b", false);
			list.addItem("c", true);
			f.add(list);
			f.pack();
			f.setVisible(true);
		});
		Rectangle r = list.getCellBounds(1, 1);
		mouse(list, MouseEvent.MOUSE_CLICKED, 5, r.y + 2, 1, false, MouseEvent.BUTTON1);
		// Of the two clicks on row 1, at x 5 and x 25, only one can toggle it, since row 1 ends
		// checked.
		mouse(list, MouseEvent.MOUSE_CLICKED, 25, r.y + 2, 1, false, MouseEvent.BUTTON1);
		edt(() -> {
			list.setSelectedIndex(2);
			// Space on the selected row 2 unchecks it, so row 1 is the only checked index.
			list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
		});
		int[] checked = list.getCheckedIndices();
		assertEquals(1, checked.length);
		assertEquals(1, checked[0]);
		list.setSelectionForeground(Color.white);
		ListCellRenderer renderer = list.getCellRenderer();
		renderer.getListCellRendererComponent(list, list.getModel().getElementAt(2), 2, true, false);
		// Rendering row 2 as selected before rendering row 0 unselected checks that the selection
		// foreground does not carry over to the next cell.
		assertEquals(list.getForeground(), renderer.getListCellRendererComponent(list, list.getModel().getElementAt(0), 0, false, false).getForeground());
	}

	public void testFontSetterSetsTheWholeTree() {
		JPanel p = new JPanel(), inner = new JPanel();
		JTextField tf = new JTextField();
		JButton b = new JButton("b");
		JLabel l = new JLabel("l");
		p.add(tf);
		p.add(b);
		p.add(inner);
		inner.add(l);
		Font f = new Font("Dialog", Font.BOLD, 20);
		// A null font must be accepted without error.
		FontSetter.setFontAll(p, null);
		assertNotSame(f, l.getFont());
		FontSetter.setFontAll(p, f);
		assertSame(f, l.getFont());
		assertSame(f, tf.getFont());
		// Beyond the font, text fields get a line border of (200,210,200) and buttons one of
		// (150,150,150).
		assertEquals(new Color(200, 210, 200), ((LineBorder)tf.getBorder()).getLineColor());
		assertEquals(new Color(150, 150, 150), ((LineBorder)b.getBorder()).getLineColor());
	}
}
