/*
 * JUnit 4 test class for text-node behaviour: node name and type, construction, cloning,
 * splitting, string form, whole-text handling and whitespace checks. Each of its nine test methods
 * only calls Assert.fail, so all are reported as failed and no node is touched.
 */
package test.clark.newDOM;

import org.junit.Assert;
import org.junit.Test;

public class ClarkTextTest {

	@Test
	public void testGetNodeName() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetNodeType() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testCloneNode() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testClarkText() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testSplitText() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testToString() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testIsElementContentWhitespace() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetWholeText() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testReplaceWholeText() {
		Assert.fail("Not yet implemented");
	}

}
