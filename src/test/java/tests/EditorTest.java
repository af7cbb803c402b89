/*
 * Exercises the editor end to end through the EditorFixture helpers, on the default.template in
 * the working folder. Each test gets a fresh form, from start (history cleared) or launch (history
 * kept), builds nodes with the template's Ctrl+number bindings, then checks the tree, node data,
 * detail panel, status label, title bar and files in the shared temporary folder. Swing work runs
 * on the event thread through edt, and results that appear later, such as loads, saves and status
 * messages, are polled with waitFor. Modal dialogs are answered by a thread from answer, started
 * before the click that opens them. All tests share one folder and one settings file, so each test
 * uses its own file names.
 */
package tests;

import static tests.EditorFixture.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;

import junit.framework.TestCase;

import gui_tools.ImageViewer;
import gui_tools.SharekeyDialog;

import tools.XmlDocument;

import obtavex.MacroCommand;
import obtavex.XEAppSetting;
import obtavex.XEDetailPanel;
import obtavex.XEMainForm;
import obtavex.XENodeData;
import obtavex.XENodeTemplate;
import obtavex.XETreeNode;

/**
 * The editor's jobs, run through XEditor.main and the menus, keys and dialogs of its form, on
 * default.template in the working folder.
 */
public class EditorTest extends TestCase {
	/**
	 * Down-mask modifiers handed to key, which builds a KeyStroke from them and looks it up in the
	 * component's input maps.
	 */
	static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;

	/**
	 * The cast is needed because getChildAt returns a general tree node. The index must be below
	 * the node's child count.
	 */
	static XETreeNode child(XETreeNode n, int i) {
		return (XETreeNode)n.getChildAt(i);
	}

	/** Adds a node of the template with Ctrl+number under parent and ends the title edit. */
	static XETreeNode add(XEMainForm form, XETreeNode parent, int number) throws Exception {
		// The parent is selected first because the Ctrl+number action adds its node under the
		// selected one.
		JTree tree = tree(form);
		edt(() -> form.selectNode(parent));
		// The added node starts title editing (testAddNodeOfTemplate asserts this), so the edit is
		// ended before the next key is sent.
		key(tree, KeyEvent.VK_0 + number, CTRL);
		edt(() -> tree.stopEditing());
		// The new node is taken to be the last child: a parent that had 2 children now has 3, and
		// child 2 is returned.
		return child(parent, parent.getChildCount() - 1);
	}

	/**
	 * Uses launch, not start, so the history entry added just before survives. The size 640x480,
	 * divider 220 and font Dialog 13 all come from the XESetting.xml that init writes. The last
	 * file is loaded after the form shows, so the test waits with opened.
	 */
	public void testStartReadsSettingsAndReopensLastFile() throws Exception {
		init();
		File doc = write("last.xml", "<outline><title>前回</title></outline>");
		XEAppSetting.get().clearHistoryes();
		XEAppSetting.get().addHistory(doc);
		XEMainForm form = launch();
		assertEquals(new Dimension(640, 480), form.getSize());
		assertEquals(220, find(form, JSplitPane.class).getDividerLocation());
		assertEquals(new Font("Dialog", Font.PLAIN, 13), UIManager.get("Tree.font"));
		opened(form, "last.xml");
		assertEquals("前回", data(form.getRootNode()).getTitle());
	}

	/**
	 * Runs the editor in a second JVM, with a new temporary folder as its working directory and
	 * default.template copied there. The test expects the settings file to be created in that
	 * folder and the process to keep running with no exception on stderr.
	 */
	public void testStartsFromItsWorkingFolder() throws Exception {
		File work = java.nio.file.Files.createTempDirectory("work").toFile();
		java.nio.file.Files.copy(new File("default.template").toPath(), new File(work, "default.template").toPath());
		File err = new File(work, "err.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "app_main.XEditor").directory(work).redirectError(err).start();
		try {
			File settings = new File(work, "XESetting.xml");
			// Polls up to 100 times at 100 ms, about 10 seconds, for the settings file to appear.
			for (int i = 0; i < 100 && !settings.exists(); i++) Thread.sleep(100);
			// A further 2 seconds lets a late failure end the process or reach err.txt before the
			// checks run.
			Thread.sleep(2000);
			assertTrue(settings.exists());
			assertTrue(p.isAlive());
			assertFalse(read(err), read(err).contains("Exception"));
		} finally {
			// Ends the child JVM even when an assertion fails.
			p.destroy();
		}
	}

	/**
	 * A node is added first so the test can see the new-document item clear it. The expected
	 * result is an empty root titled from the template, a title bar with no star, and the
	 * template's macro item in the menu bar.
	 */
	public void testNewDocumentFromTemplate() throws Exception {
		XEMainForm form = start();
		add(form, form.getRootNode(), 1);
		click(form, "アウトライン");
		assertEquals(0, form.getRootNode().getChildCount());
		assertEquals("アウトライン", data(form.getRootNode()).getTitle());
		assertEquals("XE [新規ドキュメント]", form.getTitle());
		assertNotNull(button(form.getJMenuBar(), "選択範囲のタスクを完了にする"));
	}

	/**
	 * The document holds an unknown element inside an item and a legacy memo element at the top
	 * level.
	 */
	public void testOpenSkipsUnknownNodesAndConvertsLegacyNodes() throws Exception {
		XEMainForm form = start();
		File f = write("open.xml", "<?xml version=\"1.0\"?><outline><title>開く</title><item><title>a</title>"
				+ "<unknown><item><title>x</title></item></unknown></item>"
				+ "<memo><title>旧</title><note>メモ</note></memo></outline>");
		// LoadProc.run is called on the test thread, so the load has ended before the assertions
		// run.
		new XEMainForm.LoadProc(form, f.getPath()).run();
		XETreeNode root = form.getRootNode();
		assertEquals("開く", data(root).getTitle());
		assertEquals(2, root.getChildCount());
		// The unknown element is dropped with everything inside it, which leaves the first item
		// with no children.
		assertEquals(0, child(root, 0).getChildCount());
		XENodeData memo = data(child(root, 1));
		// The legacy memo comes back as a node of the item template that keeps its title and note.
		assertEquals("項目", memo.getTemplate().getTitle());
		assertEquals("旧", memo.getTitle());
		assertEquals("メモ", memo.get("note"));
		// Loading leaves a .bak copy of the file and puts the file first in the history.
		assertTrue(new File(f.getPath() + ".bak").exists());
		assertEquals(f.getPath(), XEAppSetting.get().getFileHistory(0).getPath());
		assertEquals("XE [open.xml]", form.getTitle());
		// The declaration names no encoding: the edited document saves as utf-8.
		assertTrue(form.saveDocument(null));
		assertTrue(read(f).startsWith("<?xml version=\"1.0\" encoding=\"utf-8\""));
	}

	/**
	 * A missing file and an unknown root element are each reported in the status label, and
	 * neither replaces the open document.
	 */
	public void testOpenFailuresAreReportedAndKeepTheDocument() throws Exception {
		XEMainForm form = start();
		File good = write("good.xml", "<outline><title>良い</title></outline>");
		new XEMainForm.LoadProc(form, good.getPath()).run();
		new XEMainForm.LoadProc(form, new File(dir, "none.xml").getPath()).run();
		// The status is set some time after run returns, so it is polled.
		waitFor("missing file reported", () -> status(form).startsWith("指定されたファイルが存在しません"));
		File bad = write("bad.xml", "<other><title>x</title></other>");
		new XEMainForm.LoadProc(form, bad.getPath()).run();
		waitFor("unknown root reported", () -> "ドキュメントテンプレートが見つかりません".equals(status(form)));
		// After both failures the current file is still good.xml, so the overwrite save below
		// writes that file and leaves bad.xml as it was.
		assertEquals(good, form.getCurrentXmlDocument().getCurrentFile());
		click(form, "上書き保存(CTRL+S)");
		waitFor("saved", () -> status(form).startsWith("ファイル保存 ["));
		assertTrue(read(bad).contains("<other>"));
		assertTrue(read(good).contains("良い"));
	}

	public void testSaveAsAppendsXmlAndSaveClearsTheStar() throws Exception {
		XEMainForm form = start();
		// Tasks have no date control, which would store the current date on its next update.
		XETreeNode task = add(form, form.getRootNode(), 2);
		// The answer thread must start before the click, because the save dialog is modal and
		// doClick does not return while it is open.
		answer(new File(dir, "saved"));
		click(form, "名前を付けて保存");
		// The name typed has no extension, and the test expects .xml to be appended.
		File saved = new File(dir, "saved.xml");
		waitFor("saved as", () -> form.getTitle().equals("XE [saved.xml]"));
		assertTrue(read(saved).contains("<title>タスク1</title>"));
		assertEquals(saved.getPath(), XEAppSetting.get().getFileHistory(0).getPath());
		// The note is changed while the root is shown in the detail panel, not the task.
		select(form, form.getRootNode());
		edt(() -> data(task).set("note", "a]]b"));
		add(form, form.getRootNode(), 2);
		assertEquals("XE [*saved.xml]", form.getTitle());
		// Sends Ctrl+S through the menu item's own key binding. The second add above set the star
		// in the title, and a save must clear it.
		key(button(form.getJMenuBar(), "上書き保存(CTRL+S)"), KeyEvent.VK_S, CTRL);
		waitFor("saved", () -> form.getTitle().equals("XE [saved.xml]"));
		// "]]" is stored as "] ]" and read back as "]]".
		assertTrue(read(saved).contains("<note>a] ]b</note>"));
		// Reloading the saved file gives the original text back.
		new XEMainForm.LoadProc(form, saved.getPath()).run();
		assertEquals("a]]b", data(child(form.getRootNode(), 0)).get("note"));
	}

	/**
	 * max_amount is 5 in the settings. After the adds the list is h5, h4, h1, h3, h2: the second
	 * h1 moves to the front instead of appearing twice. Loading hist.xml puts it first and pushes
	 * h2 out, which gives the expected order, with index 5 empty.
	 */
	public void testHistoryOrderLimitFlagAndClear() throws Exception {
		XEMainForm form = start();
		for (String n : new String[]{"h1", "h2", "h3", "h1", "h4", "h5"}) {
			XEAppSetting.get().addHistory(new File(dir, n + ".xml"));
		}
		File opened = write("hist.xml", "<outline><title>履歴</title></outline>");
		new XEMainForm.LoadProc(form, opened.getPath()).run();
		String[] expected = {"hist", "h5", "h4", "h1", "h3"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i] + ".xml", XEAppSetting.get().getFileHistory(i).getName());
		}
		assertNull(XEAppSetting.get().getFileHistory(5));
		assertNotNull(button(form.getJMenuBar(), "h3.xml"));
		File other = write("noflag.xml", "<outline><title>履歴なし</title></outline>");
		// With the false flag, neither ActOpenFile nor LoadProc changes the history, so hist.xml
		// stays first.
		new XEMainForm.ActOpenFile("noflag", form, other.getPath(), false).actionPerformed(null);
		opened(form, "noflag.xml");
		assertEquals("hist.xml", XEAppSetting.get().getFileHistory(0).getName());
		new XEMainForm.LoadProc(form, other.getPath(), false).run();
		assertEquals("hist.xml", XEAppSetting.get().getFileHistory(0).getName());
		// h4.xml was never written, so picking it from the history reports a missing file.
		click(form, "h4.xml");
		waitFor("history entry reports the missing file", () -> status(form).startsWith("指定されたファイルが存在しません"));
		// Clearing empties the history and removes its entries from the menu bar.
		click(form, "履歴をクリア");
		assertNull(XEAppSetting.get().getFileHistory(0));
		assertNull(button(form.getJMenuBar(), "hist.xml"));
	}

	/**
	 * Ctrl+1 on the root adds an item titled 項目1 and starts editing its title. The item stays
	 * selected, so Ctrl+2 adds a task under it. A second task under the same item is numbered 2,
	 * and the star in the title marks the unsaved change.
	 */
	public void testAddNodeOfTemplate() throws Exception {
		XEMainForm form = start();
		JTree tree = tree(form);
		key(tree, KeyEvent.VK_1, CTRL);
		XETreeNode item = child(form.getRootNode(), 0);
		assertEquals("項目1", data(item).getTitle());
		assertTrue(tree.isEditing());
		edt(() -> tree.stopEditing());
		key(tree, KeyEvent.VK_2, CTRL);
		assertEquals("タスク1", data(child(item, 0)).getTitle());
		edt(() -> tree.stopEditing());
		edt(() -> form.selectNode(item));
		key(tree, KeyEvent.VK_2, CTRL);
		assertEquals("タスク2", data(child(item, 1)).getTitle());
		assertEquals("XE [*新規ドキュメント]", form.getTitle());
	}

	/**
	 * Ctrl+Shift+number changes the selected node's template. The title and note are kept because
	 * the task template has fields of those names, and check_state takes the task default OFF. The
	 * same key on the root is refused with an error in the status label, and the root keeps its
	 * template.
	 */
	public void testChangeTypeCopiesSameNamedFieldsAndRefusesRoot() throws Exception {
		XEMainForm form = start();
		JTree tree = tree(form);
		XETreeNode item = add(form, form.getRootNode(), 1);
		select(form, form.getRootNode());
		edt(() -> data(item).set("note", "メモ"));
		edt(() -> form.selectNode(item));
		key(tree, KeyEvent.VK_2, CTRL | SHIFT);
		XENodeData task = data(item);
		assertEquals("タスク", task.getTemplate().getTitle());
		assertEquals("項目1", task.getTitle());
		assertEquals("メモ", task.get("note"));
		assertEquals("OFF", task.get("check_state"));
		edt(() -> form.selectNode(form.getRootNode()));
		key(tree, KeyEvent.VK_1, CTRL | SHIFT);
		waitFor("root refused", () -> "ERROR:変換[ルートノードは変換できません]".equals(status(form)));
		assertEquals("アウトライン", data(form.getRootNode()).getTemplate().getTitle());
	}

	public void testEditTitleInTreeButNotMacroTitle() throws Exception {
		XEMainForm form = start();
		JTree tree = tree(form);
		XETreeNode item = add(form, form.getRootNode(), 1);
		edt(() -> form.selectNode(item));
		// The title is edited through the tree's editor text field, and stopping the edit writes
		// the text to the node data.
		edt(() -> tree.startEditingAtPath(path(item)));
		edt(() -> find(tree, JTextField.class).setText("新しい名前"));
		edt(() -> tree.stopEditing());
		assertEquals("新しい名前", data(item).getTitle());
		// A template whose title field path is an xem:concat expression gets a computed title, and
		// the tree is expected to stop allowing edits while that node is selected.
		XENodeTemplate macro_title = new XENodeTemplate(new XmlDocument(new StringReader(
				"<node_template match='m' name='m'><default><m/></default>"
				+ "<fields><field name='title' path='xem:concat(\"計算\",\"値\")'/></fields></node_template>")).getTopNode());
		XETreeNode m = new XETreeNode(macro_title.createNewData());
		edt(() -> form.addNode(m, false));
		assertEquals("計算値", data(m).getTitle());
		assertFalse(tree.isEditable());
		// Selecting a plain item makes the tree editable again.
		edt(() -> form.selectNode(item));
		assertTrue(tree.isEditable());
		// A template with no fields at all also leaves the tree not editable.
		XENodeTemplate no_title = new XENodeTemplate(new XmlDocument(new StringReader(
				"<node_template match='n' name='n'><default><n/></default><fields/></node_template>")).getTopNode());
		edt(() -> form.addNode(new XETreeNode(no_title.createNewData()), false));
		assertFalse(tree.isEditable());
	}

	/**
	 * The fields are set while the root is shown, and selecting the item then loads them into its
	 * controls. The spinners and buttons are found by order: the first spinner is priority, the
	 * second is date, and the color button is the one with text 色.
	 */
	public void testDetailControlsShowAndWriteBackFields() throws Exception {
		XEMainForm form = start();
		XETreeNode item = add(form, form.getRootNode(), 1);
		XETreeNode task = add(form, item, 2);
		XENodeData nd = data(item);
		select(form, form.getRootNode());
		edt(() -> {
			nd.set("note", "メモ");
			nd.set("kind", "important");
			nd.set("priority", "3");
			nd.set("date", "2024/05/06");
			nd.set("color", "10,20,30");
		});
		select(form, item);
		XEDetailPanel p = find(form, XEDetailPanel.class);
		JComboBox<?> kind = find(p, JComboBox.class);
		JTextArea note = find(p, JTextArea.class);
		JSpinner priority = all(p, JSpinner.class).get(0);
		JSpinner date = all(p, JSpinner.class).get(1);
		JButton color = all(p, JButton.class).stream().filter(b -> "色".equals(b.getText())).findFirst().get();
		assertTrue(all(p, JLabel.class).stream().anyMatch(l -> "1".equals(l.getText())));
		assertEquals("メモ", note.getText());
		assertTrue(note.getLineWrap());
		assertEquals("重要", kind.getSelectedItem());
		assertNotNull(find(kind, JButton.class));
		assertEquals(3.0, ((Number)priority.getValue()).doubleValue());
		assertEquals("2024/05/06", new SimpleDateFormat("yyyy/MM/dd").format(date.getValue()));
		assertEquals(new Color(10, 20, 30), color.getBackground());
		edt(() -> {
			note.setText("新しいメモ");
			// Index 2 of the kind list maps to the stored value reference, just as important
			// showed as 重要 above.
			kind.setSelectedIndex(2);
			// 4.6 is stored as "5", so the value is rounded, not cut off.
			priority.setValue(4.6);
			try {
				date.setValue(new SimpleDateFormat("yyyy/MM/dd").parse("2025/01/02"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			color.setBackground(Color.red);
			// updateData writes every control back to the node data. The color is stored as
			// "r,g,b": red gives "255,0,0".
			p.updateData();
		});
		assertEquals("新しいメモ", nd.get("note"));
		assertEquals("reference", nd.get("kind"));
		assertEquals("5", nd.get("priority"));
		assertEquals("2025/01/02", nd.get("date"));
		assertEquals("255,0,0", nd.get("color"));
		select(form, task);
		XEDetailPanel tp = find(form, XEDetailPanel.class);
		JTextField title = find(tp, JTextField.class);
		assertEquals("タスク1", title.getText());
		// The task's title field is expected to be read-only in the detail panel.
		assertFalse(title.isEditable());
		edt(() -> {
			find(tp, JCheckBox.class).setSelected(true);
			tp.updateData();
		});
		// Checking the box stores ON in check_state.
		assertEquals("ON", data(task).get("check_state"));
	}

	/**
	 * The document is saved first, because the image is copied into a folder named after it:
	 * img.xml gives img_files.
	 */
	public void testImageViewerCopiesImagesIntoTheDocumentFolder() throws Exception {
		XEMainForm form = start();
		XETreeNode item = add(form, form.getRootNode(), 1);
		// With a date, reloading the detail writes no new value after the save.
		select(form, form.getRootNode());
		edt(() -> data(item).set("date", "2024/01/01"));
		File doc = new File(dir, "img.xml");
		form.saveDocument(doc.getPath());
		File pic = new File(dir, "pic.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", pic);
		select(form, item);
		ImageViewer viewer = find(find(form, XEDetailPanel.class), ImageViewer.class);
		JScrollPane sp = find(viewer, JScrollPane.class);
		// A press with the popup flag on the viewer's scroll pane opens the image menu.
		mouse(sp, MouseEvent.MOUSE_PRESSED, 5, 5, 1, true, MouseEvent.BUTTON3);
		assertTrue(popup().isVisible());
		// The answer thread picks pic.png in the file chooser that the open item shows.
		answer(pic);
		edt(() -> button(popup(), "開く").doClick());
		File copy = new File(dir, "img_files" + File.separator + "pic.png");
		assertTrue(copy.exists());
		assertEquals(40, viewer.getImage().getWidth(null));
		form.saveDocument(null);
		// The saved document keeps the copy's path relative to the document folder.
		assertTrue(read(doc).contains("<image>img_files" + File.separator + "pic.png</image>"));
		new XEMainForm.LoadProc(form, doc.getPath()).run();
		XETreeNode reopened = child(form.getRootNode(), 0);
		select(form, reopened);
		ImageViewer viewer2 = find(find(form, XEDetailPanel.class), ImageViewer.class);
		waitFor("image shown again", () -> viewer2.getImage() != null);
		JScrollPane sp2 = find(viewer2, JScrollPane.class);
		// Here a release, not a press, carries the popup flag, and the menu still opens.
		mouse(sp2, MouseEvent.MOUSE_RELEASED, 5, 5, 1, true, MouseEvent.BUTTON3);
		edt(() -> button(popup(), "表示サイズ：100%").doClick());
		assertEquals(100, find(viewer2, JSlider.class).getValue());
		// A double click runs the image_viewer script from the settings, which writes its argument
		// to viewed.txt.
		mouse(sp2, MouseEvent.MOUSE_CLICKED, 5, 5, 2, false, MouseEvent.BUTTON1);
		File viewed = new File(dir, "viewed.txt");
		waitFor("viewer started", () -> viewed.exists() && read(viewed).contains("pic.png"));
		mouse(sp2, MouseEvent.MOUSE_PRESSED, 5, 5, 1, true, MouseEvent.BUTTON3);
		// The new-image item creates image.png and starts editor.sh, which sleeps one second
		// before touching edited.txt.
		edt(() -> button(popup(), "新規作成").doClick());
		assertTrue(new File(dir, "img_files" + File.separator + "image.png").exists());
		// The editor runs while the event thread goes on; its image is shown once it ends.
		assertFalse(new File(dir, "edited.txt").exists());
		waitFor("edited image shown", () -> viewer2.getImage().getWidth(null) == 640);
	}

	/**
	 * Ctrl+C puts the node's XML on the system clipboard. Pasting from the root's popup menu
	 * appends a copy with its subtree as the second child. Ctrl+X removes the node and selects its
	 * parent. Copying the root is refused with a status message.
	 */
	public void testCopyCutPasteThroughTheClipboard() throws Exception {
		XEMainForm form = start();
		JTree tree = tree(form);
		XETreeNode item = add(form, form.getRootNode(), 1);
		add(form, item, 2);
		select(form, form.getRootNode());
		edt(() -> data(item).set("note", "コピー元"));
		edt(() -> form.selectNode(item));
		key(tree, KeyEvent.VK_C, CTRL);
		String clip = (String)form.getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(clip.contains("<note>コピー元</note>"));
		edt(() -> form.selectNode(form.getRootNode()));
		mouse(tree, MouseEvent.MOUSE_PRESSED, 5, 5, 1, true, MouseEvent.BUTTON3);
		edt(() -> button(popup(), "貼り付け(CTRL+V)").doClick());
		XETreeNode pasted = child(form.getRootNode(), 1);
		assertEquals("コピー元", data(pasted).get("note"));
		assertEquals("タスク1", data(child(pasted, 0)).getTitle());
		edt(() -> form.selectNode(item));
		key(tree, KeyEvent.VK_X, CTRL);
		assertEquals(1, form.getRootNode().getChildCount());
		assertSame(form.getRootNode(), form.getSelectedNode());
		edt(() -> form.selectNode(form.getRootNode()));
		key(tree, KeyEvent.VK_C, CTRL);
		waitFor("root refused", () -> "ERROR:コピー[ルートノードはコピーできません]".equals(status(form)));
	}

	/**
	 * Shift+Left collapses the selected node and Shift+Right expands it and its subtree, so the
	 * task becomes visible. Shift+Up and Shift+Down move the node among its siblings and keep it
	 * selected. A node already first stays where it is.
	 */
	public void testExpandCollapseAndMoveNodes() throws Exception {
		XEMainForm form = start();
		JTree tree = tree(form);
		XETreeNode first = add(form, form.getRootNode(), 1);
		XETreeNode task = add(form, first, 2);
		XETreeNode second = add(form, form.getRootNode(), 1);
		edt(() -> form.selectNode(form.getRootNode()));
		key(tree, KeyEvent.VK_LEFT, SHIFT);
		assertFalse(tree.isExpanded(path(form.getRootNode())));
		key(tree, KeyEvent.VK_RIGHT, SHIFT);
		assertTrue(tree.isExpanded(path(first)));
		assertTrue(tree.isVisible(path(task)));
		edt(() -> form.selectNode(second));
		key(tree, KeyEvent.VK_UP, SHIFT);
		assertSame(second, child(form.getRootNode(), 0));
		assertSame(second, form.getSelectedNode());
		key(tree, KeyEvent.VK_UP, SHIFT);
		assertSame(second, child(form.getRootNode(), 0));
		key(tree, KeyEvent.VK_DOWN, SHIFT);
		assertSame(second, child(form.getRootNode(), 1));
	}

	/**
	 * Space toggles a task's check and changes its icon to the template's second icon. The
	 * parent's label counts checked tasks against all of them, in red while some are open and in
	 * blue once all are done. Ctrl+M checks the second task, and a button-1 release inside its row
	 * bounds clears the check again.
	 */
	public void testCheckStateTogglesIconAndParentCount() throws Exception {
		XEMainForm form = start();
		JTree tree = tree(form);
		XETreeNode item = add(form, form.getRootNode(), 1);
		XETreeNode t1 = add(form, item, 2);
		XETreeNode t2 = add(form, item, 2);
		edt(() -> form.selectNode(t1));
		key(tree, KeyEvent.VK_SPACE, 0);
		assertTrue(data(t1).getCheck());
		assertSame(data(t1).getTemplate().getIcon2(), data(t1).getIcon());
		assertEquals("<html>(<font color=red>1</font>/2)項目1</html>", label(tree, item));
		edt(() -> form.selectNode(t2));
		key(tree, KeyEvent.VK_M, CTRL);
		assertEquals("<html>(<font color=blue>2</font>/2)項目1</html>", label(tree, item));
		Rectangle r = tree.getPathBounds(path(t2));
		mouse(tree, MouseEvent.MOUSE_RELEASED, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1);
		assertFalse(data(t2).getCheck());
		assertSame(data(t2).getTemplate().getIcon(), data(t2).getIcon());
	}

	/**
	 * Renders the node with the tree's renderer on the event thread, not selected, expanded, not a
	 * leaf and without focus, and returns the label text.
	 */
	static String label(JTree tree, XETreeNode node) throws Exception {
		return edt(() -> ((JLabel)tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true, false,
				tree.getRowForPath(path(node)), false)).getText());
	}

	/**
	 * The titles are changed while the root is shown. The second combo box picks what to search:
	 * index 1 matches titles, so りんご finds both apple and the peel. The second column shows the
	 * path below the root, joined with " / ".
	 */
	public void testSearchFindsRefinesSelectsAndToggles() throws Exception {
		XEMainForm form = start();
		XETreeNode apple = add(form, form.getRootNode(), 1);
		XETreeNode orange = add(form, form.getRootNode(), 1);
		XETreeNode peel = add(form, orange, 2);
		select(form, form.getRootNode());
		edt(() -> {
			data(apple).setTitle("りんご");
			data(orange).setTitle("みかん");
			data(orange).set("note", "甘い");
			data(peel).setTitle("りんごの皮");
		});
		XEMainForm.SearchPanel sp = find(form, XEMainForm.SearchPanel.class);
		JComboBox<?> source = all(sp, JComboBox.class).get(1);
		JTable table = find(sp, JTable.class);
		edt(() -> {
			find(sp, JTextField.class).setText("りんご");
			source.setSelectedIndex(1);
			button(sp, "検索").doClick();
		});
		assertEquals(2, table.getRowCount());
		assertSame(peel, table.getValueAt(1, 0));
		assertEquals("みかん / りんごの皮", table.getValueAt(1, 1));
		// Selecting a result row selects that node in the tree.
		edt(() -> table.setRowSelectionInterval(0, 0));
		assertSame(apple, form.getSelectedNode());
		edt(() -> {
			find(sp, JTextField.class).setText("皮");
			source.setSelectedIndex(2);
			button(sp, "検索").doClick();
		});
		assertEquals(1, table.getRowCount());
		// The listener records the last change event, to show that renaming a result updates its
		// row, row 0.
		final TableModelEvent[] changed = new TableModelEvent[1];
		table.getModel().addTableModelListener(e -> changed[0] = e);
		edt(() -> data(peel).setTitle("りんごの厚い皮"));
		assertEquals(0, changed[0].getFirstRow());
		select(form, orange);
		Rectangle r = table.getCellRect(0, 0, true);
		// Clicking the first column of a task row toggles its check. The test expects the detail
		// panel to move to that task, so updateData cannot write onto orange, which was shown
		// before.
		mouse(table, MouseEvent.MOUSE_CLICKED, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1);
		assertTrue(data(peel).getCheck());
		XEDetailPanel p = find(form, XEDetailPanel.class);
		assertSame(peel, p.getTargetNode());
		edt(() -> p.updateData());
		assertEquals("甘い", data(orange).get("note"));
		assertFalse(table.isCellEditable(0, 0));
		javax.swing.JTabbedPane tabs = find(form, javax.swing.JTabbedPane.class);
		edt(() -> tabs.setSelectedIndex(1));
		r = table.getCellRect(0, 1, true);
		// A double click on the second column switches to the first tab and selects the node.
		mouse(table, MouseEvent.MOUSE_CLICKED, r.x + 30, r.y + 2, 2, false, MouseEvent.BUTTON1);
		assertEquals(0, tabs.getSelectedIndex());
		assertSame(peel, form.getSelectedNode());
	}

	/**
	 * The first combo box lists search commands. Index 1 takes no parameter, so the text field is
	 * disabled and the search runs once it is chosen, finding the one checked task. Choosing index
	 * 0 enables the field again and empties the table.
	 */
	public void testOneParameterSearchRunsWhenChosen() throws Exception {
		XEMainForm form = start();
		XETreeNode task = add(form, form.getRootNode(), 2);
		select(form, form.getRootNode());
		edt(() -> data(task).setCheck(true));
		form.saveDocument(new File(dir, "search.xml").getPath());
		XEMainForm.SearchPanel sp = find(form, XEMainForm.SearchPanel.class);
		JComboBox<?> commands = find(sp, JComboBox.class);
		edt(() -> find(form, javax.swing.JTabbedPane.class).setSelectedIndex(1));
		// The list must own focus, because opening a file refills a focused command list, and the
		// load below must still succeed.
		edt(() -> commands.requestFocusInWindow());
		waitFor("focus on the command list", () -> commands.isFocusOwner());
		edt(() -> commands.setSelectedIndex(1));
		assertFalse(find(sp, JTextField.class).isEnabled());
		assertEquals(1, find(sp, JTable.class).getRowCount());
		edt(() -> commands.setSelectedIndex(0));
		assertTrue(find(sp, JTextField.class).isEnabled());
		assertEquals(0, find(sp, JTable.class).getRowCount());
		// Opening a file refills the focused command list.
		new XEMainForm.LoadProc(form, write("focus.xml", "<outline><title>f</title></outline>").getPath()).run();
		assertEquals("XE [focus.xml]", form.getTitle());
	}

	public void testMacroMenuAndMacroFields() throws Exception {
		XEMainForm form = start();
		XETreeNode item = add(form, form.getRootNode(), 1);
		XETreeNode t1 = add(form, item, 2);
		XETreeNode t2 = add(form, item, 2);
		XETreeNode other = add(form, form.getRootNode(), 2);
		// The item's children field counts its 2 tasks.
		assertEquals("2", data(item).get("children"));
		select(form, item);
		// The menu macro checks only the tasks inside the selection, so the task under the root
		// stays open.
		click(form, "選択範囲のタスクを完了にする");
		assertTrue(data(t1).getCheck() && data(t2).getCheck());
		assertFalse(data(other).getCheck());
		// A macro that changes the number and date fields: the detail reload must not write the
		// controls not yet reloaded back over the new values.
		MacroCommand cmd = new MacroCommand(new XmlDocument(new StringReader("<macro_command disp_name='m'>"
				+ "<params><param name='root'/><param name='sel'/></params><macro>set_field(param(\"sel\"),\"priority\",\"7\")"
				+ " set_field(param(\"sel\"),\"date\",\"2020/01/02\")</macro></macro_command>")).getTopNode());
		// The macro takes root and sel parameters and sets two fields of the selected node. The
		// spinner must then show the new priority, not the old control value.
		edt(() -> new XEMainForm.ActMacroExec(cmd, form).actionPerformed(null));
		assertEquals("7", data(item).get("priority"));
		assertEquals("2020/01/02", data(item).get("date"));
		XEDetailPanel p = find(form, XEDetailPanel.class);
		assertEquals(7.0, ((Number)find(p, JSpinner.class).getValue()).doubleValue());
	}

	/**
	 * Choosing Nimbus is stored in the settings, so a later launch brings it back even after the
	 * look and feel is reset. The finally block picks Metal, so later tests run with the
	 * cross-platform look and feel, and the settings then hold its class name.
	 */
	public void testLookAndFeelIsSwitchedAndKeptForTheNextStart() throws Exception {
		XEMainForm form = start();
		try {
			click(form, "Nimbus");
			assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			launch();
			assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		} finally {
			click(launch(), "Metal");
		}
		assertEquals(UIManager.getCrossPlatformLookAndFeelClassName(), XEAppSetting.get().getLookAndFeelName());
	}

	/** Stops System.exit, so that closeWindow can be run inside the test, and reads f at exit. */
	@SuppressWarnings("removal")
	static String closeWithoutExit(XEMainForm form, File f) throws Exception {
		// Holds the file text read at the moment of exit.
		final String[] at_exit = new String[1];
		System.setSecurityManager(new SecurityManager() {
			// Grants every other permission, so only exit is stopped.
			public void checkPermission(java.security.Permission p) {
			}
			public void checkExit(int status) {
				try {
					// The file is read here because closeWindow saves before it exits. A read
					// failure leaves the result null.
					at_exit[0] = read(f);
				} catch (Exception e) {
				}
				throw new SecurityException("exit");
			}
		});
		try {
			// The SecurityException reaches the test as the cause of the exception that
			// invokeAndWait throws.
			edt(() -> form.closeWindow());
			fail("did not exit");
		} catch (Exception e) {
			assertTrue(e.getCause().getMessage().endsWith("exit"));
		} finally {
			// Removes the manager so later tests can exit and need no permission checks.
			System.setSecurityManager(null);
		}
		return at_exit[0];
	}

	/**
	 * The yes answer saves the changed document before exit. The settings then hold the document
	 * as history and the split distance from init.
	 */
	public void testExitSavesTheChangedDocumentAndSettingsFirst() throws Exception {
		XEMainForm form = start();
		File doc = new File(dir, "exit.xml");
		form.saveDocument(doc.getPath());
		add(form, form.getRootNode(), 1);
		answer(JOptionPane.YES_OPTION);
		assertTrue(closeWithoutExit(form, doc).contains("<title>項目1</title>"));
		String settings = read(new File(dir, "XESetting.xml"));
		assertTrue(settings.contains("file_name=\"" + doc.getPath() + "\""));
		assertTrue(settings.contains("split_distance=\"220\""));
	}

	/**
	 * Opening another file over a changed new document first asks whether to save it. join waits
	 * until each dialog is answered: yes, then the name unsaved, which is saved as unsaved.xml.
	 */
	public void testOpeningOverANewChangedDocumentSavesItFirst() throws Exception {
		XEMainForm form = start();
		add(form, form.getRootNode(), 1);
		File other = write("other.xml", "<outline><title>別</title></outline>");
		new XEMainForm.ActOpenFile("other", form, other.getPath()).actionPerformed(null);
		answer(JOptionPane.YES_OPTION).join();
		answer(new File(dir, "unsaved")).join();
		opened(form, "other.xml");
		assertTrue(read(new File(dir, "unsaved.xml")).contains("<title>項目1</title>"));
	}

	/**
	 * The version dialog's message is caught by answer. Help opens help.xml, whose first entry is
	 * titled CTRL+O.
	 */
	public void testVersionHelpAndWrongSharewareKey() throws Exception {
		XEMainForm form = start();
		answer(JOptionPane.OK_OPTION);
		click(form, "バージョン情報");
		assertTrue(message.toString().startsWith("XEditor Ver 1.0.0"));
		click(form, "ヘルプ");
		opened(form, "help.xml");
		assertEquals("CTRL+O", data(child(child(form.getRootNode(), 0), 0)).getTitle());
		click(form, "シェアウェアキー登録");
		SharekeyDialog dlg = (SharekeyDialog)java.util.Arrays.stream(java.awt.Window.getWindows())
				.filter(w -> w instanceof SharekeyDialog && w.isShowing()).findFirst().get();
		JTextField key = find(dlg, JTextField.class);
		JButton ok = all(dlg, JButton.class).get(0);
		// A wrong key shows an error and stores nothing, and the dialog stays open.
		edt(() -> key.setText("XEREGIST0000"));
		answer(JOptionPane.OK_OPTION);
		edt(() -> ok.doClick());
		assertEquals("キーが違います", message);
		assertEquals("", XEAppSetting.get().getShareKey());
		assertTrue(dlg.isShowing());
		// The second button of the key dialog is clicked once the checks are done.
		edt(() -> all(dlg, JButton.class).get(1).doClick());
	}

	/**
	 * The form must be in front and the tree focused, because Ctrl+Tab is posted to whichever
	 * component owns focus. Each press is expected to move focus between the tree and the note
	 * area, in that order.
	 */
	public void testCtrlTabMovesFocusBetweenTreeAndDetail() throws Exception {
		XEMainForm form = start();
		JTree tree = tree(form);
		XETreeNode item = add(form, form.getRootNode(), 1);
		select(form, item);
		edt(() -> form.toFront());
		edt(() -> tree.requestFocus());
		waitFor("tree focused", () -> tree.isFocusOwner());
		JTextArea note = find(find(form, XEDetailPanel.class), JTextArea.class);
		for (JComponent next : new JComponent[] { note, tree, note }) {
			edt(() -> Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(
				KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), CTRL, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED)));
			waitFor(next.getClass().getSimpleName() + " focused", () -> next.isFocusOwner());
		}
	}
}
