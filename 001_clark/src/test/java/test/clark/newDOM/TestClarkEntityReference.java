/*
 * Unit tests for the entity reference node that a fresh empty document creates in setUp under the
 * name EntityReference. They check its name, type, empty-string value and shallow cloning.
 */
package test.clark.newDOM;

import clark.dom.impl.DOMFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.EntityReference;

public class TestClarkEntityReference {

	Document doc;
	EntityReference clarkEntityRef;
	
	@Before
	public void setUp() throws Exception 
	{
		doc = DOMFactory.getEmptyDocument();
		clarkEntityRef = doc.createEntityReference("EntityReference");
	}


	@Test
	public void testGetNodeValue()
	{
		Assert.assertEquals("",clarkEntityRef.getNodeValue());
	}

	@Test
	public void testGetNodeName()
	{
		String name = "EntityReference";
		Assert.assertNotNull(clarkEntityRef);
		Assert.assertEquals(name, clarkEntityRef.getNodeName());
	}

	@Test
	public void testGetNodeType() 
	{
		EntityReference clarkEntityRef = this.clarkEntityRef; 
		short type = clarkEntityRef.ENTITY_REFERENCE_NODE;
		Assert.assertEquals(type, this.clarkEntityRef.getNodeType());
	}

	@Test
	public void testCloneNode() 
	{
		Assert.assertNotNull(clarkEntityRef.cloneNode(false));
		// A shallow clone is expected to keep the original's owner document.
		Assert.assertEquals(clarkEntityRef.getOwnerDocument(),clarkEntityRef.cloneNode(false).getOwnerDocument());
	}
	
	@Test
	public void testGetTagName() 
	{
		// The tag name is checked through the node name test.
		testGetNodeName();
	}
	
}
