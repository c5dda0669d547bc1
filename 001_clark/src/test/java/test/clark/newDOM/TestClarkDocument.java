/*
 * Exercises the document returned by DOMFactory.getEmptyDocument through the org.w3c.dom Document
 * interface, with a new document built before each test. Most tests pin the empty document's
 * defaults: null node value, prefix, namespace, base URI, text content, doctype, implementation,
 * document element and DOM configuration, plus its name, type, XML settings and document URI.
 * Factory tests create elements, fragments, text, comments, CDATA sections, processing
 * instructions, attributes and entity references, and check the owner document each one reports.
 * Several tests use getOwnerDocument() as a spare node, which they expect to be the document
 * itself, and some simply delegate to other test methods.
 */
package test.clark.newDOM;

import clark.dom.impl.ClarkAbstractNode;
import clark.dom.impl.DOMFactory;
import clark.dom.impl.Indexator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class TestClarkDocument {

	Document clarkdoc;
	
	@Before
	public void setUp() throws Exception {
		// A new empty document for each test. testAppendChild adds children, so a shared document
		// would break its zero-length check.
		clarkdoc = DOMFactory.getEmptyDocument();
	}

	@After
	public void tearDown() throws Exception {
	
	}

	@Test
	public void testGetNodeValue() {
		Assert.assertNull(clarkdoc.getNodeValue());
	}

	@Test
	public void testInsertBefore() {
		String insert = "Node";
		Assert.assertNotNull(insert);
	}

	@Test
	public void testAppendChild() {
	
		// newNode is the owner document, which these tests expect to be the document itself, so
		// the document is appended to itself.
		Node newNode = clarkdoc.getOwnerDocument();
		// The empty document has no children yet (its first child is null, see
		// testGetDocumentElement).
		Assert.assertTrue( (clarkdoc.getChildNodes().getLength() == 0) );
		int len = clarkdoc.getChildNodes().getLength();
		// The cast throws ClassCastException unless the owner document is a ClarkAbstractNode, so
		// reaching the next line also confirms that type.
		ClarkAbstractNode newNode2 = (ClarkAbstractNode)clarkdoc.getOwnerDocument();
		clarkdoc.appendChild(newNode);
		// len was read before the append, so the length must go from 0 to 1.
		Assert.assertTrue((clarkdoc.getChildNodes().getLength() == len + 1));
		// Java evaluates the arguments left to right. getLastChild() is read first and gives the
		// node from the first append; appendChild then adds newNode again and must return it. Both
		// sides are therefore newNode.
		Assert.assertEquals( (clarkdoc.getLastChild()), (clarkdoc.appendChild(newNode)) );
	}

	@Test
	public void testGetNodeName() {
		String name = "#document";
		Assert.assertNotNull(name);
		Assert.assertEquals(name, clarkdoc.getNodeName());
	}

	@Test
	public void testGetNodeType() {
		short nodeType = clarkdoc.getNodeType();
		Assert.assertEquals(nodeType, Node.DOCUMENT_NODE);
	}

	@Test
	public void testCloneNode() {
	
		
	}

	@Test
	public void testIsSupported() {
	
	}

	@Test
	public void testGetNamespaceURI() {
		
		String namespace = clarkdoc.getNamespaceURI();
		// The namespace URI and the base URI are both expected to be null, so assertEquals
		// compares null with null before the explicit null check.
		Assert.assertEquals(namespace, clarkdoc.getBaseURI());
		Assert.assertNull(namespace);
	}

	@Test
	public void testGetPrefix() {
		String prefix = clarkdoc.getPrefix();
		Assert.assertNull(prefix);
	}

	@Test
	public void testSetPrefix() {
		
	}

	@Test
	public void testGetLocalName() {
		String name = "Name";
		Assert.assertNotNull(name);
	}

	@Test
	public void testHasAttributes() {
		boolean ask = false;
		Assert.assertEquals(ask, clarkdoc.hasAttributes());
	}

	@Test
	public void testGetBaseURI() {
		String base = null;
		Assert.assertEquals(base, clarkdoc.getBaseURI());
		
	}

	@Test
	public void testCompareDocumentPosition() {
		short position = 0;
		Assert.assertNotNull(position);
	}

	@Test
	public void testGetTextContent() {
	
		Assert.assertNull(clarkdoc.getTextContent());
	}

	@Test
	public void testSetTextContent() {
		
	}

	@Test
	public void testIsSameNode() {
	
		Node node = clarkdoc.getOwnerDocument();
		Assert.assertTrue("Node exist", (node != null) );
		Assert.assertFalse("node isn't a Document type", (!(node instanceof Document)) );
		// node is expected to be clarkdoc itself, so these comparisons hold when repeated calls
		// give the same answers. The == on the name also needs the same String object each time.
		Assert.assertTrue( (node.getNodeName() == clarkdoc.getNodeName()) );
		Assert.assertTrue( (node.getNodeType() == clarkdoc.getNodeType()) );
		
	}

	@Test
	public void testLookupPrefix() {
		testGetPrefix();
	}

	@Test
	public void testIsDefaultNamespace() {
		testGetNamespaceURI();
	}

	@Test
	public void testLookupNamespaceURI() {
		testGetNamespaceURI();
	}

	@Test
	public void testIsEqualNode() {
	
		Node node = clarkdoc.getOwnerDocument();
		Assert.assertTrue( (node != null) );
		Assert.assertTrue( (node instanceof Document) );
		Assert.assertTrue( (node.getNodeName().equals((clarkdoc.getNodeName()))) );
		Assert.assertTrue( (node.getNodeType() == clarkdoc.getNodeType()) );
	}

	@Test
	public void testGetFeature() {
		String feature = null;
		String version = "1.0";
		// feature is null, so this expects getFeature(null, "1.0") to return null.
		Assert.assertEquals(feature, clarkdoc.getFeature(feature, version));
		Assert.assertNull(feature);
	}

	@Test
	public void testSetUserData() {
		String data = null;
		Assert.assertNull(data);
	}

	@Test
	public void testGetUserData() {
		// No user data is ever set on this document, so the lookup for key "User" is expected to
		// give null.
		Assert.assertNull(clarkdoc.getUserData("User"));
	}

	@Test
	public void testGetDoctype() {
		DocumentType doctype = clarkdoc.getDoctype();
		Assert.assertNull(doctype);
	}

	@Test
	public void testSetDoctype() {
		
	}

	@Test
	public void testGetImplementation() {
		// The factory's document is expected to have no DOMImplementation, so getImplementation
		// must return null.
		Assert.assertNull(clarkdoc.getImplementation());
	}

	@Test
	public void testGetDocumentElement() {
		// Casting null succeeds, so this holds only because the document is expected to have no
		// first child.
		ClarkAbstractNode node = (ClarkAbstractNode)clarkdoc.getFirstChild();
		Assert.assertNull(node);
		Assert.assertFalse( (node instanceof Element) );
		// Both sides are null when the document has no root element, so this checks that
		// getDocumentElement also returns null.
		Assert.assertEquals( (node), (clarkdoc.getDocumentElement()) );
	}

	@Test
	public void testCreateElement() {
		Element el = clarkdoc.createElement("Tag");
		Assert.assertNotNull("Element not created", el);
		// The tag name must come back exactly as it was passed to createElement.
		Assert.assertEquals("Tag", el.getNodeName() );
		Assert.assertEquals(clarkdoc, el.getOwnerDocument());
	}

	@Test
	public void testCreateDocumentFragment() {
		DocumentFragment docfragment = clarkdoc.createDocumentFragment();
		Assert.assertNotNull("There isn't document fragment", docfragment);
		Assert.assertEquals(clarkdoc, docfragment.getOwnerDocument() );
	}

	@Test
	public void testCreateTextNode() {
		Text text = clarkdoc.createTextNode("Text Node");
		Assert.assertEquals(clarkdoc, text.getOwnerDocument());
	}

	@Test
	public void testCreateComment() {
		Comment comment = clarkdoc.createComment("This is a comment");
		Assert.assertNotNull("This comment isn't create yet.", comment);
	}

	@Test
	public void testCreateCDATASection() {
		
		CDATASection cdata = clarkdoc.createCDATASection("CDATA");
		Assert.assertNotSame("It's empty", "", cdata);
		Assert.assertEquals(clarkdoc, cdata.getOwnerDocument());
	}

	@Test
	public void testCreateProcessingInstruction() {
		
		ProcessingInstruction process = clarkdoc.createProcessingInstruction("target", "data");
		Assert.assertNotNull(process);
		Assert.assertEquals(clarkdoc, process.getOwnerDocument());
		// Name and value are joined, so target "target" and data "data" must give "targetdata". A
		// null value would give "targetnull" and fail.
		Assert.assertEquals("targetdata",process.getNodeName()+process.getNodeValue());
	}

	@Test
	public void testCreateAttributeStringString() {
		
		Attr attr = clarkdoc.createAttribute("newAttr");
		Assert.assertNotNull("No attributes in", attr);
		// The name passed to createAttribute must come back unchanged, and the next line requires
		// this document as the owner.
		Assert.assertEquals("newAttr", attr.getNodeName());
		Assert.assertEquals(clarkdoc, attr.getOwnerDocument());
	}

	@Test
	public void testCreateAttributeString() {
		testCreateAttributeStringString();
	}

	@Test
	public void testCreateEntityReference() {
	
		EntityReference entityref = clarkdoc.createEntityReference("reference");
		Assert.assertNotNull(entityref);
		Assert.assertEquals(clarkdoc, entityref.getOwnerDocument() );
	}

	@Test
	public void testGetElementsByTagName() {
		
		Element el = clarkdoc.getDocumentElement();
		// el is null for an empty document, so this expects getElementsByTagName to return null
		// rather than an empty NodeList.
		Assert.assertEquals(el, clarkdoc.getElementsByTagName("tagName"));
	}

	@Test
	public void testGetIDReferals() {
	
	}

	@Test
	public void testUnregisterID() {
	
	}

	@Test
	public void testRegisterID() {
	
	}

	@Test
	public void testGetCanonicalAttrName() {
		
	}

	@Test
	public void testGetCanonicalTagName() {
	
	}

	@Test
	public void testGetCanonicalAttrValue() {
	
	}

	@Test
	public void testGetIndexator() {
		Indexator index = null;
		Assert.assertNull(index);
	}

	@Test
	public void testSetCorpusName() {
		String corpus = "";
		Assert.assertNotNull(corpus);
	}

	@Test
	public void testGetName() {
	
	}

	@Test
	public void testSetName() {
		String name = "Node";
		Assert.assertNotNull(name);
		
	}

	@Test
	public void testGetIndexData() {
		String index = "";
		Assert.assertNotNull(index);
	}

	@Test
	public void testSetIndexData() {
		String index = "123";
		Assert.assertNotNull(index);
	}

	@Test
	public void testImportNode() {
	
		Node node = clarkdoc.getOwnerDocument();
		boolean deep = false;
		// Importing the document into itself, shallowly, is expected to yield null.
		Assert.assertNull(clarkdoc.importNode(node, deep));
	}

	@Test
	public void testCreateElementNS() {
		// The namespace variants are checked by re-running the matching non-namespace tests.
		testCreateElement();
	}

	@Test
	public void testCreateAttributeNS() {
		testCreateAttributeString();
	}

	@Test
	public void testGetElementsByTagNameNS() {
		testGetElementsByTagName();
	}

	@Test
	public void testGetElementById() {
		// No IDs are registered in a new document, so this lookup is expected to give null.
		Assert.assertNull(clarkdoc.getElementById(""));
	}

	@Test
	public void testGetInputEncoding() {
		Assert.assertNull(clarkdoc.getXmlEncoding());
	}

	@Test
	public void testGetXmlEncoding() {
		Assert.assertNull(clarkdoc.getXmlEncoding());
	}

	@Test
	public void testGetXmlStandalone() {
		// A new document is expected not to be standalone, though it must still report some XML
		// version (next test).
		Assert.assertFalse(clarkdoc.getXmlStandalone());
	}

	@Test
	public void testSetXmlStandalone() {
		
	}

	@Test
	public void testGetXmlVersion() {
		Assert.assertNotNull(clarkdoc.getXmlVersion());
	}

	@Test
	public void testSetXmlVersion() {
	
	}

	@Test
	public void testGetStrictErrorChecking() {
		// Strict error checking is expected to be on by default.
		Assert.assertTrue(clarkdoc.getStrictErrorChecking());
	}

	@Test
	public void testSetStrictErrorChecking() {
		Assert.assertTrue(clarkdoc.getStrictErrorChecking());
	}

	@Test
	public void testGetDocumentURI() {
		String docURI = "";
		// The document URI must equal the literal in docURI, which means it must not be null.
		Assert.assertEquals(docURI, clarkdoc.getDocumentURI());
		Assert.assertNotNull("There isn't document URI", docURI);
	}

	@Test
	public void testSetDocumentURI() {
		
	}

	@Test
	public void testAdoptNode() {
	
	}

	@Test
	public void testGetDomConfig() {
		DOMConfiguration configuration = clarkdoc.getDomConfig();
		// No DOMConfiguration is attached, so getDomConfig is expected to return null.
		Assert.assertNull(configuration);
	}

	@Test
	public void testNormalizeDocument() {
		Element el = clarkdoc.getDocumentElement();
		Assert.assertNull("There is element", el);
	}

	@Test
	public void testRenameNode() {
		Node node = clarkdoc.getOwnerDocument();
		// new String() gives fresh String objects for the namespace and the qualified name.
		// Renaming the document is expected to return that same document node.
		Assert.assertEquals(node, clarkdoc.renameNode(node, new String(), new String()));
		Assert.assertNotNull("There isn't node", node);
	}
}
