/*
 * Covers the document layer through parsing into DOMFactory documents, ID lookup with the XPath
 * id() function, child order restored by a SortUndoEvent, and DOM errors from illegal tree
 * changes. The runtime runs in a temporary directory created once for the class; each test builds
 * its own documents.
 */
package test.clark.dom;

import clark.common.ClarkRuntime;
import clark.dom.impl.ClarkDOMException;
import clark.dom.impl.ClarkDocument;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDFactory;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.multiApply.multitool.undo.SortUndoEvent;
import clark.xpath.MainXPath;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The documents of the program: parsing into a ClarkDocument, the ID index that the XPath id()
 * function reads, the child order an undo restores, and the DOM errors the editor relies on.
 */
public class ClarkDocumentJobsTest {

	@BeforeClass
	public static void initRuntime() throws Exception {
		File dir = Files.createTempDirectory("clark-dom").toFile();
		ClarkRuntime.initRuntime(dir.getAbsolutePath());
	}

	/**
	 * Parses the XML text into the given document, so the document's DTD settings are the ones in
	 * force for the parse.
	 */
	private static Document parse(Document doc, String xml) throws Exception {
		new XMLParser().parse(doc, xml, null, 0);
		return doc;
	}

	@Test
	public void idFunctionFindsElementsByTheirDTDDeclaredIDs() throws Exception {
		// Only the id attribute is declared as ID; n is CDATA, so the lookups below depend on the
		// declaration and not on attribute values.
		String dtdName = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
				"<!ELEMENT text (w*)><!ELEMENT w (#PCDATA)><!ATTLIST w id ID #IMPLIED n CDATA #IMPLIED>"),
				"text", "idtest.dtd");
		// The document is created with the registered DTD name, so its id attributes are indexed
		// during the parse.
		Document doc = parse(DOMFactory.getEmptyDocument(dtdName, "Root"),
				"<text><w id=\"a1\" n=\"a1\">one</w><w id=\"a2\">two</w></text>");
		Element root = doc.getDocumentElement();

		LinkedList found = MainXPath.processXPath("id('a2')", root);
		Assert.assertEquals(1, found.size());
		Assert.assertEquals("two", ((Node) found.getFirst()).getTextContent());
		// n is no ID attribute, so its equal value is not indexed
		Assert.assertTrue(((ClarkDocument) doc).getIDReferals("a1") instanceof org.w3c.dom.Attr);

		// a changed value is indexed anew; a removed attribute is dropped
		((Element) found.getFirst()).setAttribute("id", "a3");
		Assert.assertEquals(0, MainXPath.processXPath("id('a2')", root).size());
		Assert.assertEquals(1, MainXPath.processXPath("id('a3')", root).size());
		((Element) root.getFirstChild()).removeAttribute("id");
		Assert.assertNull(((ClarkDocument) doc).getIDReferals("a1"));
	}

	@Test
	public void sortUndoRestoresTheOldChildOrder() throws Exception {
		Element root = parse(DOMFactory.getEmptyDocument(), "<r><a/><b/><c/></r>").getDocumentElement();
		// The child list is recorded before the moves, when the order is a b c.
		SortUndoEvent undo = new SortUndoEvent();
		undo.addEntry(root, root.getChildNodes());
		// The two moves give b c a, then a b c again, so the order reads as before while every
		// node has been relinked.
		root.appendChild(root.getFirstChild());
		root.insertBefore(root.getLastChild(), root.getFirstChild());
		Assert.assertEquals("a", root.getFirstChild().getNodeName());
		Assert.assertEquals("c", root.getLastChild().getNodeName());

		// After recovery the sibling links are checked in both directions and the child count, not
		// just the names.
		undo.recoverNodes();
		Node a = root.getFirstChild(), b = a.getNextSibling(), c = b.getNextSibling();
		Assert.assertEquals("a b c", a.getNodeName() + " " + b.getNodeName() + " " + c.getNodeName());
		Assert.assertNull(c.getNextSibling());
		Assert.assertSame(b, c.getPreviousSibling());
		Assert.assertEquals(3, root.getChildNodes().getLength());
	}

	@Test
	public void illegalTreeChangesRaiseDOMErrors() throws Exception {
		Document doc = parse(DOMFactory.getEmptyDocument(), "<r><a x=\"1\"/></r>");
		Document other = DOMFactory.getEmptyDocument();
		Element root = doc.getDocumentElement();
		Element a = (Element) root.getFirstChild();
		try {
			// An element created by another document is refused with WRONG_DOCUMENT_ERR.
			root.appendChild(other.createElement("b"));
			Assert.fail("a node of another document was appended");
		} catch (ClarkDOMException e) {
			Assert.assertEquals(DOMException.WRONG_DOCUMENT_ERR, e.code);
		}
		try {
			// The root is no child of a, so removal fails with NOT_FOUND_ERR.
			a.removeChild(root);
			Assert.fail("a node that is no child was removed");
		} catch (ClarkDOMException e) {
			Assert.assertEquals(DOMException.NOT_FOUND_ERR, e.code);
		}
		try {
			// A fresh attribute x is not the node a holds, even with the same name, so removal
			// fails with NOT_FOUND_ERR.
			a.removeAttributeNode(doc.createAttribute("x"));
			Assert.fail("an attribute the element does not hold was removed");
		} catch (ClarkDOMException e) {
			Assert.assertEquals(DOMException.NOT_FOUND_ERR, e.code);
		}
		// the tree is unchanged
		Assert.assertEquals("1", a.getAttribute("x"));
		// a is still root's last child, so the refused removal of root left the tree as it was.
		Assert.assertSame(a, root.getLastChild());
	}
}
