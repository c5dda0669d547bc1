/*
 * Unit tests for the element implementation returned by the document factory. They run on an
 * element named address that setUp creates in a fresh empty document before each test. The
 * assertions fix the implementation's results for empty cases: namespace, prefix, base URI, text
 * and absent attribute values come back as empty strings, while node value, feature, user data and
 * schema type info come back as null. Several tests for namespace-aware methods call the matching
 * plain test, so they check the same behaviour again.
 */
package test.clark.newDOM;

import clark.dom.impl.DOMFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TestClarkElement {
	private NamedNodeMap attribute;
	Document doc;
	Element clarkElement;
	Element clElement;

	private static final int MAX = 100;

	@Before
	public void setUp() throws Exception
	{
		doc = DOMFactory.getEmptyDocument();
		// The element is created but never inserted into doc.
		clarkElement = doc.createElement("address");
	}

	@Test
	public void testGetNodeValue()
	{		
		// Elements carry no node value in DOM, so null is expected.
		Assert.assertNull("No value", clarkElement.getNodeValue());
	}

	@Test
	public void testGetAttributes() 
	{
		attribute = clarkElement.getAttributes();
		// Even with no attributes set, a map object rather than null is expected.
		Assert.assertNotNull("Element has atributes",attribute );
	}

	@Test
	public void testGetNodeName() 
	{
		String name = "address";
		Assert.assertEquals(name, clarkElement.getNodeName());
	}

	@Test
	public void testGetNodeType()
	{
		Element clarkElement = this.clarkElement; 
		// ELEMENT_NODE is the static Node constant (1), read here through an instance reference.
		short type = clarkElement.ELEMENT_NODE;
		Assert.assertEquals(type, this.clarkElement.getNodeType());
	}

	@Test
	public void testCloneNode()
	{
		Assert.assertTrue(clarkElement.getAttributes() != null);
		// Each comparison calls cloneNode(true) again, so every check runs against a separate deep
		// copy; the child counts must match after cloning.
		Assert.assertEquals(clarkElement.getNodeName(), clarkElement.cloneNode(true).getNodeName());
		Assert.assertEquals(clarkElement.getNodeValue(), clarkElement.cloneNode(true).getNodeValue());
		for(int i =0; i< clarkElement.getChildNodes().getLength(); i++)
		{
			clarkElement.getAttributes().item(i).equals(clarkElement.cloneNode(true).getAttributes().item(i));
		}
		Assert.assertTrue(clarkElement.getChildNodes().getLength() == clarkElement.cloneNode(true).getChildNodes().getLength());
	}

	@Test
	public void testIsSupported()
	{
		Assert.assertTrue(clarkElement.isSupported(new String(), new String()));
	}

	@Test
	public void testGetNamespaceURI() 
	{
		// For a name given without a namespace, the namespace URI and the prefix are expected as
		// empty strings, not null.
		Assert.assertEquals("", clarkElement.getNamespaceURI());
	}

	@Test
	public void testGetPrefix()
	{
		Assert.assertEquals("", clarkElement.getPrefix());
	}

	@Test
	public void testSetPrefix() 
	{

	}

	@Test
	public void testGetLocalName() 
	{
		// Without a namespace, the local name is expected to equal the full node name.
		Assert.assertEquals(clarkElement.getNodeName(), clarkElement.getLocalName());
	}

	@Test
	public void testHasAttributes() 
	{	
	}

	@Test
	public void testGetBaseURI() 
	{
		Assert.assertEquals("", clarkElement.getBaseURI());
	}	

	@Test
	public void testCompareDocumentPosition()  
	{
		Element elem = doc.createElement("New Element");
		doc.appendChild(elem);
		// Expects ordering values rather than DOM position bit masks: 0 when a node is compared
		// with itself, and -1 when the appended elem is compared with the address element, which
		// is not in the tree.
		Assert.assertEquals(0, clarkElement.compareDocumentPosition(clarkElement));
		Assert.assertEquals(-1, elem.compareDocumentPosition(clarkElement));

	}

	@Test
	public void testGetTextContent()
	{
		String result = "";
		Assert.assertEquals(result, clarkElement.getTextContent());
	}

	@Test
	public void testSetTextContent() 
	{
	}

	@Test
	public void testIsSameNode()
	{
		Element node = doc.createElement("New Element node");
		Assert.assertTrue(node != null);
		Assert.assertTrue(node instanceof Element);
		Assert.assertFalse(clarkElement.isSameNode(node));
	}

	@Test
	public void testLookupPrefix()  
	{
		// Lookups with an empty prefix or URI are expected to yield empty strings, and the empty
		// namespace is not reported as the default.
		Assert.assertEquals("", clarkElement.lookupPrefix(""));
	}

	@Test
	public void testIsDefaultNamespace()
	{
		Assert.assertFalse(clarkElement.isDefaultNamespace(""));
	}

	@Test
	public void testLookupNamespaceURI() 
	{
		Assert.assertEquals("", clarkElement.lookupNamespaceURI(""));
	}

	@Test
	public void testIsEqualNode() 
	{
		Element node = doc.createElement("New Node");
		Assert.assertTrue(node != null);
		Assert.assertTrue(node instanceof Element);
		// Two elements with different names must not be equal.
		Assert.assertFalse(clarkElement.isEqualNode(node));
	}

	@Test
	public void testGetFeature() 
	{
		Assert.assertNull(clarkElement.getFeature( "Feature", "Version"));
	}

	@Test
	public void testSetUserData() 
	{
	}

	@Test
	public void testGetUserData() 
	{
		Assert.assertNull(clarkElement.getUserData("Data"));
	}

	@Test
	public void testGetTagName() 
	{
		testGetNodeName();
	}

	@Test
	public void testSetTagName() 
	{	
	}

	@Test
	public void testGetAttribute() 
	{
		NamedNodeMap attr = clarkElement.getAttributes();
		// A name that was never set yields null from the map but an empty string from
		// getAttribute.
		Node elem = attr.getNamedItem("New Name");

		Assert.assertTrue(attr != null);
		Assert.assertTrue(elem == null);
		Assert.assertEquals("",clarkElement.getAttribute("New Name"));
	}

	@Test
	public void testSetAttribute() 
	{

		Node node = doc.getOwnerDocument();
		NamedNodeMap attribute =node.getAttributes();	
		// Expects the node returned by doc.getOwnerDocument to have a null attribute map; the
		// element itself is not changed.
		Assert.assertTrue(attribute == null);
	}

	@Test
	public void testRemoveAttribute()
	{
	}

	@Test
	public void testGetAttributeNode() 
	{
		// createAttribute makes an attribute without setting it on the element, so getAttribute is
		// expected to return a non-null value for an absent name.
		doc.createAttribute("Attribute");
		Assert.assertNotNull(clarkElement.getAttribute("Attribute"));
		Assert.assertEquals(clarkElement.getAttributes().getNamedItem("Attributes"),clarkElement.getAttributeNode("Atribute"));
	}

	@Test
	public void testSetAttributeNode() 
	{	
	}

	@Test
	public void testRemoveAttributeNode() 
	{
		Attr oldAttr = doc.createAttribute("Attribute");
		Assert.assertNotNull(clarkElement.getAttributes());
		// The attribute is only created and never added, so removing its name from the element's
		// map is expected to return null rather than throw.
		Assert.assertTrue(clarkElement.getAttributes().removeNamedItem(oldAttr.getNodeName()) == null);
	}

	@Test
	public void testGetElementsByTagName()
	{
	}

	@Test
	public void testRemoveAllChildNodes() 
	{
	}

	@Test
	public void testAddAllChildren() 
	{
	}

	@Test
	public void testGetAttributeNS() 
	{
		testGetAttribute();
	}

	@Test
	public void testSetAttributeNS()
	{
		testSetAttribute();
	}

	@Test
	public void testRemoveAttributeNS()
	{
		testRemoveAttribute();
	}

	@Test
	public void testGetAttributeNodeNS() 
	{
		testGetAttributeNode();
	}

	@Test
	public void testSetAttributeNodeNS()
	{		
		testSetAttributeNode();
	}

	@Test
	public void testGetElementsByTagNameNS()
	{
		testGetElementsByTagName();
	}

	@Test
	public void testHasAttribute()
	{
		// No lang attribute is set, so this holds because an absent attribute reads as the empty
		// string, as testGetAttribute expects.
		Assert.assertTrue(clarkElement.getAttribute("lang") != null);
	}

	@Test
	public void testHasAttributeNS() 
	{
		testHasAttribute();
	}

	@Test
	public void testGetSchemaTypeInfo()
	{
		// Schema type info is expected to be null for this element.
		Assert.assertNull(clarkElement.getSchemaTypeInfo());
	}
}
