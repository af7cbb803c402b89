package tests;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import junit.framework.Assert;

import app_main.XEditor;

import obtavex.XEAppSetting;
import obtavex.XEMainForm;
import obtavex.XENodeData;
import obtavex.XETreeNode;

/**
 * Starts the editor as XEditor.main does, with its settings in a temporary folder, and drives it
 * through its menus, key bindings and dialogs.
 */
public class EditorFixture {
	public static File dir = null;
	/** The message of the option pane answered last. */
	public static Object message = null;

	/** The settings file is written once per test run, then read by XEAppSetting.init. */
	public static synchronized void init() throws Exception {
		if (dir != null) return;
		dir = Files.createTempDirectory("xeditor").toFile();
		File viewer = write("viewer.sh", "#!/bin/sh\necho \"$1\" > " + dir + "/viewed.txt\n");
		viewer.setExecutable(true);
		write("editor.sh", "#!/bin/sh\nsleep 1\ntouch " + dir + "/edited.txt\n").setExecutable(true);
		write("XESetting.xml", "<settings><main_window width=\"640\" height=\"480\" split_distance=\"220\""
				+ " font_family=\"Dialog\" font_size=\"13\" image_editor=\"" + dir + "/editor.sh\" image_viewer=\"" + viewer
				+ "\"/><histories max_amount=\"5\"/></settings>");
		XEAppSetting.init(new File(dir, "XESetting.xml").getPath());
	}

	/** Starts the editor with an empty history. */
	public static XEMainForm start() throws Exception {
		init();
		XEAppSetting.get().clearHistoryes();
		return launch();
	}

	/** Closes the forms of earlier tests, runs XEditor.main and returns the form it shows. */
	public static XEMainForm launch() throws Exception {
		for (Frame f : Frame.getFrames()) f.dispose();
		XEditor.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof XEMainForm && f.isDisplayable()) {
				final XEMainForm form = (XEMainForm)f;
				waitFor("form shown", () -> form.isShowing());
				return form;
			}
		}
		throw new AssertionError("no form");
	}

	public static File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static <T> T edt(Callable<T> c) throws Exception {
		final Object[] ret = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				ret[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked") T t = (T)ret[0];
		return t;
	}

	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (edt(cond)) return;
			Thread.sleep(50);
		}
		Assert.fail("timed out: " + what);
	}

	/** Every component of the class under c, depth first, menus included. */
	public static <T> List<T> all(Component c, Class<T> cls) {
		List<T> ret = new ArrayList<T>();
		if (cls.isInstance(c)) ret.add(cls.cast(c));
		Component[] children = c instanceof JMenu ? ((JMenu)c).getMenuComponents()
				: c instanceof Container ? ((Container)c).getComponents() : new Component[0];
		for (Component child : children) ret.addAll(all(child, cls));
		return ret;
	}

	public static <T> T find(Component c, Class<T> cls) {
		List<T> l = all(c, cls);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The button or menu item, not a menu, with this text under c. */
	public static AbstractButton button(Component c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (!(b instanceof JMenu) && text.equals(b.getText())) return b;
		}
		return null;
	}

	/** The popup menu shown last. */
	public static JPopupMenu popup() {
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		return path.length == 0 ? null : (JPopupMenu)path[0];
	}

	public static void click(javax.swing.JFrame form, String text) throws Exception {
		AbstractButton b = button(form.getJMenuBar(), text);
		Assert.assertNotNull(text, b);
		edt(() -> b.doClick());
	}

	public static void mouse(Component c, int id, int x, int y, int clicks, boolean popup, int button) throws Exception {
		edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, popup, button)));
	}

	/** Runs the action that c binds to the key, as a key press would. */
	public static void key(JComponent c, int code, int modifiers) throws Exception {
		KeyStroke ks = KeyStroke.getKeyStroke(code, modifiers);
		edt(() -> {
			for (int cond = JComponent.WHEN_FOCUSED; cond <= JComponent.WHEN_IN_FOCUSED_WINDOW; cond++) {
				Object name = c.getInputMap(cond).get(ks);
				if (name != null) {
					c.getActionMap().get(name).actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
					return;
				}
			}
			Assert.fail("no binding for " + ks);
		});
	}

	/**
	 * Answers the next modal dialog from another thread: a JOptionPane with the Integer option, a
	 * JFileChooser with the File or File[].
	 */
	public static Thread answer(Object reply) {
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows()) {
						if (!(w instanceof JDialog) || !w.isShowing()) continue;
						JOptionPane op = find(w, JOptionPane.class);
						JFileChooser fc = find(w, JFileChooser.class);
						if (op == null && fc == null) continue;
						edt(() -> {
							if (op != null) {
								message = op.getMessage();
								op.setValue(reply);
							} else {
								if (reply instanceof File[]) fc.setSelectedFiles((File[])reply);
								else fc.setSelectedFile((File)reply);
								fc.approveSelection();
							}
						});
						return;
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	public static JTree tree(XEMainForm form) {
		return find(form, JTree.class);
	}

	public static String status(XEMainForm form) {
		BorderLayout l = (BorderLayout)form.getContentPane().getLayout();
		return ((JLabel)l.getLayoutComponent(BorderLayout.SOUTH)).getText();
	}

	public static XENodeData data(XETreeNode node) {
		return (XENodeData)node.getUserObject();
	}

	/** Selects the node and waits for the detail panel to show it. */
	public static void select(XEMainForm form, XETreeNode node) throws Exception {
		edt(() -> form.selectNode(node));
		waitFor("detail of " + node, () -> {
			obtavex.XEDetailPanel p = find(form, obtavex.XEDetailPanel.class);
			return p != null && p.getTargetNode() == node;
		});
	}

	/** Waits until a load thread has shown the file and ended. */
	public static void opened(XEMainForm form, String name) throws Exception {
		waitFor(name + " opened", () -> form.getTitle().equals("XE [" + name + "]") && form.isEnabled());
	}

	public static TreePath path(XETreeNode node) {
		return new TreePath(node.getPath());
	}
}
