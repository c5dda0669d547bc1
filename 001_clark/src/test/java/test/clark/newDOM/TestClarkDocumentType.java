/*
 * Unit tests for ClarkDocumentType. Each test runs against a document type built from an empty
 * string, while a document parsed from clarkTest.xml is kept alongside for comparisons through the
 * Document interface. setUp runs before each test, so every test gets a freshly parsed document
 * and a new document type. Several tests wrap DOM calls in try blocks that catch Exception. A
 * failed assertion throws AssertionError, which is not an Exception, so it still fails the test,
 * while exceptions thrown by the DOM calls are dropped.
 */
package test.clark.newDOM;

import clark.dom.impl.ClarkDocumentType;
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
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TestClarkDocumentType {

	Document document; 
	DocumentType clarkdoctype;
	
	/**
	 * Size in chars of each chunk that readFile reads; it also drives the loop test, since a chunk
	 * shorter than this ends reading.
	 */
	private static final int MAX = 100;
	
	@Before
	public void setUp() throws Exception 
	{
		document = DOMFactory.getEmptyDocument();
		XMLParser parser = new XMLParser();
		Hashtable<String,Object> buffer = new Hashtable<String,Object>();
		// The relative file name is resolved against the process working directory, so
		// clarkTest.xml must be there; if it cannot be read, readFile returns an empty string and
		// that string is parsed.
		String data = readFile("clarkTest.xml");
		// parseHeader fills the table and returns an int, which is passed as the last argument to
		// parse; parse then builds the tree into document.
		int indx = parser.parseHeader(data, buffer);
		parser.parse(document, data, null, indx);
		// The document type under test is built on its own and is never inserted into document.
		clarkdoctype = new ClarkDocumentType("");
	}
	
	/**
	 * Reads the whole file into a string in chunks of MAX chars, going on only while a read fills
	 * the buffer. A 250-char file gives reads of 100, 100 and 50; a 200-char file gives 100, 100
	 * and then -1, which appends nothing. On an I/O error the stack trace is printed and whatever
	 * was read so far is returned.
	 */
	private String readFile ( String fileName )
	{
		char[] charBuf = new char[TestClarkDocumentType.MAX];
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
	        } while ( read == TestClarkDocumentType.MAX );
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
	public void testClarkDocumentType() 
	{
		Assert.assertNotNull(new ClarkDocumentType(new String()));
	}

	@Test
	public void testGetName() 
	{
		ClarkDocumentType cl = new ClarkDocumentType(new String());
		try {
		// Both document types come from empty names, so equal names are expected; the catch only
		// covers exceptions thrown by getName.
		Assert.assertEquals(cl.getName(), clarkdoctype.getName());
		Assert.assertNotNull(cl.getName());
		}
		catch (Exception e)
		{}
	}

	@Test
	public void testGetEntities() 
	{
		
	}

	@Test
	public void testGetNotations() 
	{
	}

	@Test
	public void testGetNodeType() 
	{
		DocumentType clarkdoctype = this.clarkdoctype;
		short type = Node.DOCUMENT_TYPE_NODE;
		try {
		// The node type is expected to be the DOM constant DOCUMENT_TYPE_NODE (10).
		Assert.assertEquals(type, this.clarkdoctype.getNodeType());
		}
		catch (Exception e)
		{
			
		}
	}

	@Test
	public void testGetNodeName()
	{
		String name = "#document-type";
		try {
		Assert.assertEquals(name, clarkdoctype.getNodeName());
		}
		catch (Exception e)
		{
			
		}
	}

	@Test
	public void testGetNodeValue() 
	{
		// This assertion sits outside the try, so an exception from getNodeValue here fails the
		// test; the value must be the empty string, not null.
		Assert.assertEquals("", clarkdoctype.getNodeValue());
		try {
		Assert.assertNotNull(clarkdoctype.getNodeValue());
		}
		catch (Exception e)
		{
			
		}
	}

	@Test
	public void testSetNodeValue() 
	{
	}

	@Test
	public void testGetParentNode() 
	{
		try {
		Node node = document.getOwnerDocument();
		Assert.assertEquals(node.getParentNode(), clarkdoctype.getParentNode());
		}
		catch (Exception e)
		{
			
		}

	}

	@Test
	public void testGetChildNodes() {
	}

	@Test
	public void testGetChildAt()
	{
	}

	@Test
	public void testGetChildCount() 
	{
		ClarkDocumentType clark1 = new ClarkDocumentType(new String());
		int count = 0;
		Assert.assertEquals(count, clark1.getChildCount());
	}

	@Test
	public void testGetFirstChild()
	{
		// A document type built without content is expected to have no first child and no last
		// child.
		Assert.assertTrue("There is no such node ", clarkdoctype.getFirstChild() == null);
	}

	@Test
	public void testGetLastChild()
	{ 
		Assert.assertTrue("There is no such node", clarkdoctype.getLastChild() == null);
	}

	@Test
	public void testGetPreviousSibling() 
	{
		Node node = document.getOwnerDocument();
		Assert.assertTrue("There is no such node ", node.getPreviousSibling() == null);

	}

	@Test
	public void testGetNextSibling() 
	{
		Node node = document.getOwnerDocument();
		Assert.assertTrue("There is no such node ", node.getNextSibling() == null);

	}

	@Test
	public void testGetAttributes() 
	{
		NamedNodeMap namedNodeMap = document.getAttributes();
		try {
		Assert.assertFalse(namedNodeMap instanceof Element);
		Assert.assertEquals(namedNodeMap, clarkdoctype.getAttributes());
		}
		catch (Exception e)
		{
			
		}
	}

	@Test
	public void testGetOwnerDocument() 
	{
		Assert.assertNull(clarkdoctype.getOwnerDocument());
	}

	@Test
	public void testInsertBefore() 
	{
		// insertBefore on the document type is expected to return null rather than the inserted
		// node.
		Assert.assertNull(clarkdoctype.insertBefore(document.getOwnerDocument(), document.getOwnerDocument()));
	}	

	@Test
	public void testGetLocalName()
	{
		
	}

	@Test
	public void testHasAttributes() 
	{
	}

	@Test
	public void testGetBaseURI() 
	{
		
	}

	@Test
	public void testCompareDocumentPosition() 
	{
	}

	@Test
	public void testGetTextContent() 
	{
		
	}

	@Test
	public void testSetTextContent() 
	{
		
	}

	@Test
	public void testIsSameNode() 
	{
		// Identity and equality are checked only against the same instance.
		Assert.assertTrue(clarkdoctype.isSameNode(clarkdoctype));
	}

	@Test
	public void testLookupPrefix() 
	{
		
	}

	@Test
	public void testIsDefaultNamespace() 
	{
	}

	@Test
	public void testLookupNamespaceURI() 
	{
	}

	@Test
	public void testIsEqualNode() 
	{
		Assert.assertTrue(clarkdoctype.isEqualNode(clarkdoctype));
	}

	@Test
	public void testGetFeature() 
	{
	}

	@Test
	public void testSetUserData() 
	{
	}

	@Test
	public void testGetUserData()
	{
		
	}
}
