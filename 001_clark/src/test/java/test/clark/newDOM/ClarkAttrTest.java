/*
 * JUnit 4 test class aimed at ClarkAttr, with one test method for each DOM node or attribute
 * operation, from node type and value through child handling to namespace and equality checks.
 * Each test method consists only of an Assert.fail call, so the runner reports every one of them
 * as failed and no ClarkAttr method is ever called. The setUp and tearDown hooks run around each
 * test but have empty bodies.
 */
package test.clark.newDOM;

import clark.dom.impl.ClarkAttr;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClarkAttrTest {
	
	/**
	 * Instance field of the declared ClarkAttr type. JUnit 4 creates a fresh ClarkAttrTest object
	 * for each test method, so whatever this holds never carries from one test into the next.
	 */
	ClarkAttr newAttr;

	@Before
	public void setUp() throws Exception {
		
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testGetNodeType() {
		// Assert.fail throws an AssertionError that carries this message. JUnit records the
		// failure for this method alone and goes on to the other methods, and every test below
		// follows the same pattern.
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetNodeName() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetName() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetNodeValue() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testSetNodeValue() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetValue() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetParentNode() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetOwnerDocument() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testSetValue() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testCloneNode() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetChildNodes() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetChildCount() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetChildAt() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetFirstChild() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetLastChild() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetPreviousSibling() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetNextSibling() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetAttributes() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testInsertBefore() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testReplaceChild() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testRemoveChild() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testAppendChild() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testHasChildNodes() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testIndexOfChild() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testToString() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetOwnerElement() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testNormalize() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetLocalName() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testHasAttributes() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetBaseURI() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testCompareDocumentPosition() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetTextContent() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testSetTextContent() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testIsSameNode() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testIsDefaultNamespace() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testIsEqualNode() {
		Assert.fail("Not yet implemented");
	}

}
