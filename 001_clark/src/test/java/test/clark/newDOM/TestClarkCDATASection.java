/*
 * Tests a CDATA section made by the empty document's createCDATASection. It checks the section's
 * fixed node name and type, its missing local name and attributes, its whole-text handling, and
 * how it compares with its owner document. The owner document serves throughout as a second node
 * of a different type, which gives the identity and equality checks a non-null node to compare
 * against.
 */
package test.clark.newDOM;

import clark.dom.impl.DOMFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TestClarkCDATASection {

	CDATASection clarkdata;
	Document doc;

	
	@Before
	public void setUp() throws Exception {
		doc = DOMFactory.getEmptyDocument();
		// A fresh document and section for every test, so replaceWholeText in one test cannot
		// change the data another test sees.
		clarkdata = doc.createCDATASection("");
	}

	@Test
	public void testGetNodeName() {
		String name = "#cdata-section";
		// assertSame compares references. This passes only when getNodeName returns the very same
		// String object as the interned literal, such as a string constant, and not just an equal
		// string built at run time.
		Assert.assertSame(name, clarkdata.getNodeName());
	}

	@Test
	public void testGetNodeType() {
		CDATASection clarkdata = this.clarkdata;
		
		short type = CDATASection.CDATA_SECTION_NODE;
		Assert.assertEquals(type, this.clarkdata.getNodeType());
	}

	@Test
	public void testCloneNode() {
		Node node = clarkdata.getOwnerDocument();
		// node is the owner document, so both sides are equal only when that document's own
		// getOwnerDocument() returns the same document. In other words, a document is expected to
		// be its own owner.
		Assert.assertTrue( node.getOwnerDocument() == clarkdata.getOwnerDocument() );
	
	}

	@Test
	public void testNormalize() {
		
	}

	@Test
	public void testGetLocalName() {
		Assert.assertNull("The local name of this node is null", clarkdata.getLocalName() );
	}

	@Test
	public void testHasAttributes() {
		// Read through getAttributes: the section is expected to have a null attribute map, not an
		// empty one.
		Assert.assertFalse("This node hasn't any attributes", (clarkdata.getAttributes() != null));
	}

	@Test
	public void testIsSameNode() {
		Node node = clarkdata.getOwnerDocument();
		Assert.assertTrue("Node exist", (node != null));
		Assert.assertTrue("node isn't a CDATA type", !(node instanceof CDATASection));
		// This compares references and the next line compares type codes. The document's name must
		// be a different String object from the section's name, and its node type must differ.
		Assert.assertFalse( (node.getNodeName() == clarkdata.getNodeName()) );
		Assert.assertFalse( (node.getNodeType() == clarkdata.getNodeType()) );
		Assert.assertFalse( (clarkdata.isSameNode(node)) );
	}

	@Test
	public void testIsEqualNode() {
		Node node = clarkdata.getOwnerDocument();
		Assert.assertTrue( (node != null) );
		Assert.assertFalse( (node instanceof CDATASection) );
		Assert.assertFalse( node.getNodeName().equals((clarkdata.getNodeName())) );
		Assert.assertFalse( (node.getNodeType() == clarkdata.getNodeType()) );
		Assert.assertFalse( (clarkdata.isEqualNode(node)) );
		
	}
	
	@Test
	public void testIsElementContentWhitespace() {
		// Expects the section created in setUp to count as element-content whitespace.
		Assert.assertTrue( (clarkdata.isElementContentWhitespace()) );
	}

	@Test
	public void testGetWholeText() {
		
		Assert.assertNotNull(clarkdata);
		// With no adjacent text nodes, the whole text is expected to equal the section's own data.
		Assert.assertEquals(clarkdata.getData(), clarkdata.getWholeText());
	}

	@Test
	public void testReplaceWholeText() {
		
		String newText = "The replacing text";
		CDATASection cdata = doc.createCDATASection("The replaced text");
		Assert.assertNotNull(cdata);
		// cdata only supplies the expected value: after setData, its data is newText. The section
		// actually replaced is clarkdata, and the node that replaceWholeText returns must hold
		// that same text.
		cdata.setData(newText);
		Assert.assertEquals(cdata.getData(), clarkdata.replaceWholeText(newText).getData() );
	}
}
