/*
 * Tests a DOM attribute made by the project's empty-document factory, using only calls on the
 * org.w3c.dom interfaces. Before each test, setUp builds a new document and creates an attribute
 * on it. Most tests then check one answer that attribute gives: node type, name, value, parent and
 * specified flag, and the null or false results it gives for children, siblings, attributes and
 * cloning. Several tests simply call another test method, so one expectation is checked under more
 * than one test name.
 */
package test.clark.newDOM;

import clark.dom.impl.DOMFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestClarkAttr {

	Attr clarkattr;
	
	Document doc;
	
	@Before
	public void setUp() throws Exception {
		// A new document for every test keeps attributes created by earlier tests out of this one.
		doc = DOMFactory.getEmptyDocument();
		clarkattr = doc.createAttribute("");
	}

	@Test
	public void testClarkAttr() {
		String name = "Name";
		Attr attr  = doc.createAttribute(name);
		Assert.assertNotNull(attr);
	}

	@Test
	public void testGetNodeType() {
		short type = clarkattr.getNodeType();
		Assert.assertNotNull(type);
		Assert.assertEquals(type, Node.ATTRIBUTE_NODE);
	}

	@Test
	public void testGetNodeName() {
		String name = clarkattr.getNodeName();
		Assert.assertNotNull(name);
	}

	@Test
	public void testGetName() {
		testGetNodeName();
	}

	@Test
	public void testGetNodeValue() {
		String value = clarkattr.getNodeValue();
		Assert.assertNotNull(value);
	}

	@Test
	public void testSetNodeValue() {
	
	}

	@Test
	public void testGetValue() {
		testGetNodeValue();
	}

	@Test
	public void testGetParentNode() {
		Node node = clarkattr.getParentNode();
		// Expects a non-null parent node, even though the attribute was never attached to any
		// element.
		Assert.assertNotNull(node);
	}

	@Test
	public void testGetOwnerDocument() {
		Document document = DOMFactory.getEmptyDocument();
		// Builds its own document instead of using doc, and asserts that this document reports a
		// non-null owner document. The other test classes rely on this when they take
		// getOwnerDocument() as a ready-made second node.
		Assert.assertFalse((document.getOwnerDocument() == null) );
	}

	@Test
	public void testGetSpecified() {
		// An attribute just returned by createAttribute is expected to report that it was not
		// specified.
		Assert.assertFalse( (clarkattr.getSpecified()) );
	}

	@Test
	public void testSetSpecified() {
	
	}

	@Test
	public void testCloneNode() {
		boolean deep = false;
		// A shallow clone of this attribute is expected to come back as null.
		Assert.assertNull(clarkattr.cloneNode(deep));
	}

	@Test
	public void testGetChildNodes() {
		NodeList list = clarkattr.getChildNodes();
		Assert.assertNotNull(list);
	}

	@Test
	public void testGetChildCount() {
		
	}

	@Test
	public void testGetChildAt() {
	
	}

	@Test
	public void testGetFirstChild() {
		Assert.assertNull(clarkattr.getFirstChild());
	}

	@Test
	public void testGetLastChild() {
		Assert.assertNull(clarkattr.getLastChild());
	}

	@Test
	public void testGetPreviousSibling() {
		Assert.assertNull(clarkattr.getPreviousSibling());
	}

	@Test
	public void testGetNextSibling() {
		Assert.assertNull(clarkattr.getNextSibling());
	}

	@Test
	public void testGetAttributes() {
		Assert.assertNull(clarkattr.getAttributes());
	}

	@Test
	public void testHasChildNodes() {
		Assert.assertFalse( (clarkattr.hasChildNodes()) );
	}

	@Test
	public void testToString() {
		testGetValue();
	}

	@Test
	public void testGetOwnerElement() {
	
	}

	@Test
	public void testHasAttributes() {
		Assert.assertFalse( (clarkattr.hasAttributes()) );
	}

	@Test
	public void testGetTextContent() {
		testGetValue();
	}

	@Test
	public void testIsSameNode() {
	
		Node node = clarkattr.getFirstChild();
		// The attribute has no first child (see testGetFirstChild), so node is null here. By
		// Java's rules, instanceof is false for null.
		Assert.assertFalse( (node != null) );
		Assert.assertFalse( (node instanceof Attr) );
		// So this checks that isSameNode, given null, answers false instead of throwing.
		Assert.assertFalse( (clarkattr.isSameNode(node)) );
	}

	
	@Test
	public void testIsEqualNode() {
		Node node2 = clarkattr.getFirstChild();
		// Re-runs the isSameNode checks first. node2 comes from the same getFirstChild call, so it
		// is null, and isEqualNode must answer false for null.
		testIsSameNode();
		Assert.assertFalse( (clarkattr.isEqualNode(node2)) );
	}

}
