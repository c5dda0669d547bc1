package clark.dom.impl;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Text node whose string is kept in the inherited data field.
 */
public class ClarkText extends ClarkCharacterData implements Text, Serializable
{

/**
 * Constructor with setting text data.
 */
ClarkText(String data)
	{
	super(data);
	}

/**
 * Get the tag.
 *
 * @return The name.
 */
public String getNodeName()
	{
	return "#text";
	}

/** Returns a node type of TEXT_NODE. */
public short getNodeType()
	{
	return Node.TEXT_NODE;
	}

/** Return a copy of this node.  Children are not copied. */
public Node cloneNode(boolean deep)
	{
	// deep is ignored; the copy has no parent or siblings.
	ClarkText text=new ClarkText(data);
	text.ownerDocument=ownerDocument;
	return text;
	}



/**
 * Divide this node into two sibling nodes at the given offset location.
 * This node retains the text upto the offset, the rest of the text is placed
 * into the new sibling text node (that immediately follows this node).
 *
 * If the offset is bad (either beyond the end of the text, or less than 0)
 * then a StringIndexOutOfBoundsException is thrown.
 *
 * @param offset			The offset within the text to choose to divide this one.
 * @return The new sibling which now holds the data beyond offset.
 */
public Text splitText(int offset) throws DOMException
    {
	// String.substring does its own bounds checking, so any exception
    // thrown will be a StringIndexOutOfBoundsException.
	ClarkText text = new ClarkText(data.substring(offset));

	// The new node must belong to the same document as this one.
	text.ownerDocument=ownerDocument;

    // Set the data of the original node
    data = data.substring(0, offset);

	// Manual insertBefore of the new node after this one
	text.parentNode=parentNode;
	// The old next sibling is relinked before nextSibling is overwritten below.
	if (nextSibling!=null)
		nextSibling.previousSibling=text;
	text.previousSibling=this;
	text.nextSibling=nextSibling;
	nextSibling=text;
	// The parent's array is updated directly alongside the links, so the new node goes right after
	// this one. Example: "hello" split at 2 leaves "he" here and "llo" next.
	if (parentNode!=null)
		{
		int pos=parentNode.indexOfChild(parentNode.children, this)+1;
		parentNode.children=parentNode.insertInArray(parentNode.children, pos, text);
		}
	return text;
    }


/**
 * Turn the text back into a string.
 *
 * @return The text data.
 */
public String toString()
	{
	return data;
	}
	

/**
 * Checks to see if the string is all whitespace.
 *
 * @return true if this contains all whitespace, false otherwise.
 */
public boolean isElementContentWhitespace()
	{
	// trim drops every char up to U+0020, so control characters also count as whitespace.
	return data.trim().equals("");
	}
	
/**
 * Returns the data of this node only; adjacent text nodes are not included.
 *
 * @return The data of this node.
 */
public String getWholeText()
	{
	return data;
	}
	
/**
 * Sets the data of this node to the given text.  If the text is empty or
 * only whitespace, nothing is changed and the node is NOT removed from
 * the DOM tree.
 *
 * @param text The data to set this node to.
 * @return The same node given if it was set, or null if the text was empty.
 */
public Text replaceWholeText(String text) throws DOMException
	{
	// Empty or whitespace-only text returns null and leaves the data as it was. For example, "  "
	// changes nothing.
	if (text.trim().equals("")) return null;
	setData(text);
	return this;
	}
}
