/*
 * Checks the tools helpers: Square's point mapping, center and width, and XmlDocument loading,
 * XPath selection, saving and conversion to a string.
 */
package tests;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.w3c.dom.Element;

import tools.Square;
import tools.Vect;
import tools.XmlDocument;

public class ToolsTest extends TestCase {

	public void testSquareMapsBetweenSquares() {
		Square view = new Square(new Vect(0, 0), new Vect(10, 20));
		Square target = new Square(new Vect(100, 200), new Vect(200, 400));
		// x: 5 of view width 10 is half, so 100 + 0.5 × 100 = 150; y: 5 of view height 20 is a
		// quarter, so 200 + 0.25 × 200 = 250.
		Vect p = target.map(new Vect(5, 5), view);
		assertEquals(150.0, p.x);
		assertEquals(250.0, p.y);
		assertEquals(150.0, target.center().x);
		assertEquals(300.0, target.center().y);
		assertEquals(100.0, target.width());
	}

	public void testXmlDocumentLoadSelectSaveAndToString() throws Exception {
		File dir = Files.createTempDirectory("xmldoc").toFile();
		File f = new File(dir, "a.xml");
		Files.write(f.toPath(), "<?xml version=\"1.0\"?><r><i n=\"1\">一</i><i n=\"2\">二</i></r>".getBytes("utf-8"));
		XmlDocument doc = new XmlDocument(f);
		assertEquals(2, XmlDocument.select(doc.getTopNode(), "i").getLength());
		// A malformed XPath expression yields null rather than an exception.
		assertNull(XmlDocument.select(doc.getTopNode(), "i[["));
		Element e = (Element)XmlDocument.select(doc.getTopNode(), "i[@n='2']").item(0);
		e.setTextContent("三");
		File g = new File(dir, "b.xml");
		doc.saveAs(g);
		// saveAs writes to g and makes g the current file, so later saves go there.
		assertEquals(g, doc.getCurrentFile());
		String saved = new String(Files.readAllBytes(g.toPath()), "utf-8");
		// With no encoding declared in the source, the saved declaration states utf-8.
		assertTrue(saved.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\""));
		assertTrue(saved.contains("三"));
		assertTrue(new XmlDocument(new StringReader("<r><x/></r>")).convertToString().contains("<x/>"));
		// A declared encoding is kept when saving.
		Files.write(f.toPath(), "<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><r>日本</r>".getBytes("Shift_JIS"));
		new XmlDocument(f).save();
		// The declared Shift_JIS encoding is kept on save, so the text reads back correctly in
		// that charset.
		assertTrue(new String(Files.readAllBytes(f.toPath()), Charset.forName("Shift_JIS")).contains("日本"));
	}
}
