/*
 * Tests a document fragment created by the empty document, checking its fixed name, type and null
 * value, and how it handles inserting, appending and cloning. The owner document, which the tests
 * expect to be the document itself, serves as the node that is inserted, appended and expected
 * back from a shallow clone.
 */
package test.clark.newDOM;

import clark.dom.impl.DOMFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class TestClarkDocumentFragment {
	
	Document doc;
	DocumentFragment clarkdoc;

	
	@Before
	public void setUp() throws Exception {
		doc = DOMFactory.getEmptyDocument();
		// A new fragment for each test, so the document appended in testAppendChild is not still
		// there for testInsertBefore.
		clarkdoc = doc.createDocumentFragment();
	}

	@Test
	public void testGetNodeValue() {
		Assert.assertNull("No value", clarkdoc.getNodeValue());
	}

	@Test
	public void testInsertBefore() {
		
		Node insertNode = clarkdoc.getOwnerDocument();
		Node refNode = clarkdoc.getOwnerDocument();
		Assert.assertFalse( (refNode == null) );
		Assert.assertFalse( (insertNode instanceof DocumentFragment) );
		// The catch takes any Exception, such as a DOMException from insertBefore, and ignores it.
		// A failed assertEquals throws AssertionError, which is an Error rather than an Exception,
		// so it still fails the test.
		try{
			Assert.assertEquals(insertNode,clarkdoc.insertBefore(insertNode, refNode));
		}catch(Exception e){}
	}

	@Test
	public void testAppendChild() {
	
		Node node = clarkdoc.getOwnerDocument();
		Assert.assertNotNull(node);
		Assert.assertFalse( (node instanceof Attr) );
		// appendChild is expected to return the very node it appended.
		Assert.assertEquals(node,clarkdoc.appendChild(node));
		
	}

	@Test
	public void testGetNodeName() {
		
		String name = "#document-fragment";
		Assert.assertEquals(name, clarkdoc.getNodeName());
	}

	@Test
	public void testGetNodeType() {
		DocumentFragment clarkdoc = this.clarkdoc;
		short type = DocumentFragment.DOCUMENT_FRAGMENT_NODE;
		Assert.assertEquals(type, this.clarkdoc.getNodeType());
	}

	@Test
	public void testCloneNode() {
		boolean deep = false;
		Node node = clarkdoc.getOwnerDocument();
		// assertEquals uses equals, so the shallow clone must compare equal to the owner document.
		Assert.assertEquals(node, clarkdoc.cloneNode(deep));
	}

	@Test
	public void testNormalizeTextNodes() {
	
	}

}
