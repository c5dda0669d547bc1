/*
 * Unit tests for ClarkNamedNodeMap, each starting from a new map built with no arguments. Nodes
 * put into the map are taken from the empty document's getOwnerDocument. The loops over getLength
 * only visit entries that exist, so on a map without entries they run zero times.
 */
package test.clark.newDOM;

import clark.dom.impl.ClarkNamedNodeMap;
import clark.dom.impl.DOMFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TestClarkNamedNodeMap {

	Document doc;
	NamedNodeMap clarkMap;
	Node[] n;
	
	@Before
	public void setUp() throws Exception
	{
		doc = DOMFactory.getEmptyDocument();
		clarkMap = new ClarkNamedNodeMap();
	}

	@Test
	public void testGetNamedItem() 
	{
		for(int i =0; i< clarkMap.getLength(); i++)
		Assert.assertEquals(clarkMap.item(i), clarkMap.getNamedItem("Name"));
	}

	@Test
	public void testSetNamedItem() 
	{
		Node newNode = doc.getOwnerDocument();
		Assert.assertTrue(newNode != null);
		// setNamedItem is expected to return the replaced node when the name is already present,
		// and null when the name is new.
		for(int i =0; i<clarkMap.getLength(); i++)
		{
			if (newNode.getNodeName().equals(clarkMap.item(i).getNodeName()))
				Assert.assertEquals(clarkMap.item(i), clarkMap.setNamedItem(newNode));
				else 
					Assert.assertNull(clarkMap.setNamedItem(newNode));
		}
	}

	@Test
	public void testRemoveNamedItem()
	{
		Node removedNode = doc.getOwnerDocument(); 
		Assert.assertNotNull(removedNode);
		removedNode.getNodeName();
		clarkMap.setNamedItem(removedNode);
		int len = clarkMap.getLength();
		// Prints the length after one insertion; nothing is asserted.
		System.out.println(len);
		
	}

	@Test
	public void testItem() 
	{
		int index1 = 0; 
		int index2 = 5;
		Node node = doc.getOwnerDocument();
		clarkMap.setNamedItem(node);
		// With one node stored, index 0 is in range and index 5 is not; an out-of-range index is
		// expected to give null rather than throw.
		Assert.assertTrue(index1 < clarkMap.getLength());
		Assert.assertEquals(node, clarkMap.item(index1));
		Assert.assertFalse(index2<clarkMap.getLength());
		Assert.assertNull(clarkMap.item(index2));
	}

	@Test
	public void testGetLength()
	{
	}

	@Test
	public void testToString() 
	{	
	}

	@Test
	public void testIndexOf()
	{
		Node node = doc.getOwnerDocument();
		clarkMap.setNamedItem(node);
		int p = 2;
		Assert.assertTrue(clarkMap.item(0) == node);
	}

	@Test
	public void testGetNamedItemNS() 
	{
		testGetNamedItem();
	}

	@Test
	public void testSetNamedItemNS() 
	{
		testSetNamedItem();
	}

	@Test
	public void testRemoveNamedItemNS()
	{
		testRemoveNamedItem();
	}
	
}
