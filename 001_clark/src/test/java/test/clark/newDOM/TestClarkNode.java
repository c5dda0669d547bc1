/*
 * Unit tests for the node implementation, run against a tree parsed from clarkTest.xml before each
 * test, plus a bare ClarkNode made with no arguments. setUp takes the document's first child as
 * the node under test and copies its children into the nodes array. Tests can then compare the
 * live child list with that snapshot. Several expectations depend on the layout of clarkTest.xml:
 * the first child must have children and no attributes, and the path walked in
 * testCompareDocumentPosition must exist.
 */
package test.clark.newDOM;

import clark.dom.impl.ClarkAbstractNode;
import clark.dom.impl.ClarkNode;
import clark.dom.impl.DOMFactory;
import clark.loader.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TestClarkNode {

	Document doc;
	Node clarkNode;
	ClarkNode node;
	Node[] nodes;
	
	private static final int MAX = 100;
	
	@Before
	public void setUp() throws Exception
	{
		doc = DOMFactory.getEmptyDocument();
		XMLParser parser = new XMLParser();
		Hashtable<String,Object> buffer = new Hashtable<String,Object>();
		String data = readFile("clarkTest.xml");
		int indx = parser.parseHeader(data, buffer);
		parser.parse(doc, data, null, indx);
		node = new ClarkNode();
		// clarkNode is the parsed document's first child; its children are copied once into nodes,
		// and getChildNodes is called again on each loop pass.
		clarkNode = doc.getFirstChild();
		nodes = new Node[clarkNode.getChildNodes().getLength()];
		for(int i=0; i<clarkNode.getChildNodes().getLength();i++)
		{
			nodes[i] = clarkNode.getChildNodes().item(i);
		}
	}

	/**
	 * Reads the file in 100-char chunks until a read returns less than a full buffer; I/O errors
	 * are printed, and the text read so far, which may be empty, is returned.
	 */
	private String readFile ( String fileName )
	{
		char[] charBuf = new char[TestClarkNode.MAX];
		StringBuilder strBuild = new StringBuilder();
		try
		{
	        File f = new File ( fileName );
	        BufferedReader buffer = new BufferedReader ( new FileReader ( f ) );
	        int read = 0;
	        do
	        {
	            read = buffer.read(charBuf);
	            // read returns -1 at end of file
	            if ( read > 0 )
	                strBuild.append ( charBuf, 0, read );
	        } while ( read == TestClarkNode.MAX );
		} catch ( FileNotFoundException ex )
		{
			ex.printStackTrace();
		} catch ( IOException ex )
		{
			ex.printStackTrace();
		}
		return strBuild.toString();
	}
	
	@Test
	public void testGetNodeValue()
	{
		String name = "";
		Assert.assertNotNull(clarkNode);
		// Checks only that the first child has a non-empty node name.
		Assert.assertFalse(clarkNode.getNodeName().equals(name));
	}

	@Test
	public void testGetChildNodes() 
	{
		clarkNode.getChildNodes();
		Assert.assertTrue(nodes != null);
	}

	@Test
	public void testGetChildCount() 
	{
		Assert.assertFalse(nodes == null);
		Assert.assertEquals(nodes.length, clarkNode.getChildNodes().getLength());
	}

	@Test
	public void testGetChildAt() 
	{
		Assert.assertTrue(nodes != null);
	}

	@Test
	public void testGetFirstChild()
	{
		Assert.assertNotNull(clarkNode.getFirstChild());
		// The first and last entries of the snapshot must be the same objects the node returns;
		// nodes[nodes.length-1] needs at least one child, or it throws.
		Assert.assertEquals(nodes[0], clarkNode.getFirstChild());
	}

	@Test
	public void testGetLastChild() 
	{
		Assert.assertNotNull(clarkNode.getLastChild());
		Assert.assertEquals(nodes[(nodes.length-1)], clarkNode.getLastChild());
	}

	@Test
	public void testInsertBefore() 
	{	
	}

	@Test
	public void testReplaceChild()
	{
		doc.getOwnerDocument();
	}

	@Test
	public void testRemoveChild() 
	{	
	}

	@Test
	public void testAppendChild()
	{
		Assert.assertTrue(clarkNode.getChildNodes().getLength() != 0);
		int len = clarkNode.getChildNodes().getLength();
		// The node to append is the document's owner document cast to ClarkAbstractNode, so the
		// cast must succeed for this test to run.
		ClarkAbstractNode newNode = (ClarkAbstractNode) doc.getOwnerDocument();
		clarkNode.appendChild(newNode);
		Assert.assertTrue(clarkNode.getChildNodes().getLength() == len +1);
		// Java evaluates getLastChild before the second appendChild, so this expects the second
		// append of newNode to return newNode, which became the last child after the first append.
		// For a node with 3 children, the count is 3 after setUp and 4 after the first append,
		// with newNode as the last child.
		Assert.assertEquals(clarkNode.getLastChild(), clarkNode.appendChild(newNode));
	}

	@Test
	public void testIndexOfChildNode() 
	{
	}

	@Test
	public void testHasChildNodes()
	{
		Assert.assertTrue(clarkNode.getChildNodes().getLength() > 0);
		Assert.assertTrue(clarkNode.hasChildNodes());
	}

	@Test
	public void testGetNodeName()
	{
		ClarkNode node = new ClarkNode();
		String name = "";
		// A bare ClarkNode is expected to have an empty name.
		Assert.assertEquals(name, node.getNodeName());
	}

	@Test
	public void testGetNodeType()
	{
		short type = -1;
		// A bare ClarkNode reports node type -1, which is none of the DOM node type constants.
		Assert.assertEquals(type, node.getNodeType());
	}

	@Test
	public void testToString()
	{
	}

	@Test
	public void testCloneNode() 
	{
		Node clone = doc.getOwnerDocument();
		// A shallow clone must keep the owner document of the parsed tree.
		Assert.assertEquals(clone, clarkNode.cloneNode(false).getOwnerDocument());
	}

	@Test
	public void testNormalize() 
	{
		// Requires the first child to be a ClarkNode, or the cast throws; normalize then runs on
		// the parent with no check on the outcome.
		node = (ClarkNode) clarkNode.getFirstChild();	
		Assert.assertTrue(node != null);
		clarkNode.normalize();
	}

	@Test
	public void testIsSupported() 
	{
		Assert.assertTrue(clarkNode.isSupported("Feature", "Version"));
	}

	@Test
	public void testGetNamespaceURI() 
	{
		Assert.assertEquals("",clarkNode.getNamespaceURI());
	}

	@Test
	public void testGetPrefix()
	{
		Assert.assertEquals("", clarkNode.getPrefix());
	}

	@Test
	public void testSetPrefix() 
	{	
	}

	@Test
	public void testGetLocalName()
	{
		testGetNodeName();
	}

	@Test
	public void testHasAttributes()
	{
		Assert.assertTrue(clarkNode.getAttributes() != null);
		// A non-null attribute map is expected, together with hasAttributes returning false.
		Assert.assertFalse(clarkNode.hasAttributes());
	}

	@Test
	public void testGetBaseURI() 
	{
		Assert.assertEquals("", clarkNode.getBaseURI());
	}

	@Test
	public void testCompareDocumentPosition()
	{
		// node1 and node2 are reached by fixed paths from the first and last children of the
		// document, and node3 by the same path as node2, so node3 is the same node. Expected: -1
		// for node1 against node2, 0 for the same node, and 1 in reverse order.
		Node node1 =doc.getFirstChild().getFirstChild().getNextSibling().getFirstChild().getNextSibling().getNextSibling();  
		Node node2 = doc.getLastChild().getLastChild().getPreviousSibling().getLastChild();
		Node node3 = doc.getLastChild().getLastChild().getPreviousSibling().getLastChild();
		short res = node1.compareDocumentPosition(node2);
		Assert.assertEquals(-1, res);
		res = node2.compareDocumentPosition(node3);
		Assert.assertEquals(0, res);
		res = node2.compareDocumentPosition(node1);
		Assert.assertEquals(1, res);
	}

	@Test
	public void testGetTextContent() 
	{
		Node node1 =doc.getFirstChild().getFirstChild();  
		// Prints the text content of the first grandchild without asserting on it.
		System.out.println(node1.getTextContent());
	}

	@Test
	public void testSetTextContent()
	{
	}

	@Test
	public void testIsSameNode() 
	{
		Assert.assertTrue(clarkNode.isSameNode(clarkNode));
	}

	@Test
	public void testLookupPrefix()
	{
		// Prefix and namespace lookups on the parsed node are expected to return empty strings.
		Assert.assertEquals("", clarkNode.lookupPrefix("uri"));
	}

	@Test
	public void testIsDefaultNamespace() 
	{
		Assert.assertFalse(clarkNode.isDefaultNamespace(""));
	}

	@Test
	public void testLookupNamespaceURI()
	{
		Assert.assertEquals("", clarkNode.lookupNamespaceURI("prefix"));
	}	

	@Test
	public void testIsEqualNode() 
	{
		Assert.assertTrue(clarkNode.isEqualNode(clarkNode));
	}

	@Test
	public void testGetFeature() 
	{
		Assert.assertNull(clarkNode.getFeature("",""));
	}

	@Test
	public void testSetUserData() 
	{
		// Reads user data under the empty key and expects null, since none has been set.
		Assert.assertNull(clarkNode.getUserData(""));
	}

	@Test
	public void testGetUserData() 
	{
		Assert.assertNull(clarkNode.getUserData(""));
	}
}
