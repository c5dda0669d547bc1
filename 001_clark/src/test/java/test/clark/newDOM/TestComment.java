package test.clark.newDOM;

import clark.dom.impl.DOMFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TestComment {

	Comment comment;
	Document doc;
	
	@Before
	public void setUp() throws Exception {
		doc = DOMFactory.getEmptyDocument();
		// Each test gets a fresh document and a comment whose data is "Comment".
		comment = doc.createComment("Comment");
	}

	/**
	 * Test method for {@link clark.dom.impl.ClarkComment#getNodeName()}.
	 */
	@Test
	public void testGetNodeName() {
		String name = "#comment";
		Assert.assertEquals(name, comment.getNodeName());
	}

	/**
	 * Test method for {@link clark.dom.impl.ClarkComment#getNodeType()}.
	 */
	@Test
	public void testGetNodeType() {
		Comment comment = this.comment;
		short type = Node.COMMENT_NODE;
		Assert.assertEquals(type, this.comment.getNodeType());
	}

	/**
	 * Checks that comments created by the same document share its owner
	 * document.
	 */
	@Test
	public void testCloneNode() {
		Comment newComment = doc.createComment("New Comment");
		// Both comments come from the same document, so they must report the same owner document.
		Assert.assertEquals(newComment.getOwnerDocument(), comment.getOwnerDocument());
	}

	/**
	 * Test method for {@link clark.dom.impl.ClarkComment#toString()}.
	 */
	@Test
	public void testToString() {
		// The comment's string form must be exactly its data, with no delimiters added.
		Assert.assertEquals(comment.getData(), comment.toString());
	}

}
