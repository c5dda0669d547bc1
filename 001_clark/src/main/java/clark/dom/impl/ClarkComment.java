/*
 * A comment node that keeps its text in the inherited data field.
 */
package clark.dom.impl;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

/** A comment node. */
public class ClarkComment extends ClarkCharacterData implements Comment
{
ClarkComment(String data)
	{
	super(data);
	}

public String getNodeName()
	{
	return "#comment";
	}

public short getNodeType()
	{
	return Node.COMMENT_NODE;
	}

/**
 * Copies the text and the owner document, but leaves the copy without a parent.
 */
public Node cloneNode(boolean deep)
	{
	ClarkComment comment=new ClarkComment(data);
	comment.ownerDocument=ownerDocument;
	return comment;
	}
}
