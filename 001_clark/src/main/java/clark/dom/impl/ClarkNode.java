package clark.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * This class extends <code>ClarkAbstractNode</code> to provide standard
 * children handling.
 */
public class ClarkNode extends ClarkAbstractNode {

	/*****************************************************************
	 *									children methods
	 ****************************************************************/
protected Node[]		children				= null;

/**
 * Gets the list of children of this node.
 *
 * @return a copy of the children as a node list, empty if there are none.
 */
public NodeList getChildNodes()
	{
	// Each call builds a new list over a copy of the array, so a list already returned does not
	// see later inserts or removals.
	if (children==null) return new ClarkNodeList();
	return new ClarkNodeList(children);
	}

/**
 * Gets the child node at a particular position.
 *
 * @param pos the index within the list.  0 returns the first child, 1 would
 * return the second child, etc.
 * @return the node at that position, or null if it is beyond the end.
 */
public Node getChildAt(int pos)
	{
	if (pos >= getChildCount()) return null;
	return children[pos];
	}

/**
 * Gets the first child of this node.
 *
 * @return the first child, or null if there are no children.
 */
public Node getFirstChild()
	{
	if (children==null) return null;
	// Index 0 always exists here because an emptied list is stored as null, not as a zero-length
	// array.
	return children[0];
	}

/**
 * Gets the last child of this node.
 *
 * @return the last child, or null if there are no children.
 */
public Node getLastChild()
	{
	if (children==null) return null;
	return children[children.length-1];
	}
	
/**
 * Gets the number of children in this node.
 *
 * @return the child count, or 0 if none.
 */
public int getChildCount()
	{
	if (children==null) return 0;
	return children.length;
	}

/**
 * Get a child's position in the list.
 * 
 * @param child the child to check.
 * @return The index within the list (0 is first) or -1 if not a member.
 */
public int indexOfChild(Node child)
	{
	return indexOfChild(children, child);
	}


/**
 * Get a child's position in the list.
 * 
 * @param children the child list.
 * @param refChild the child to check.
 * @return The index within the list (0 is first) or -1 if not a member.
 */
protected int indexOfChild(Node[] children, Node refChild)
	{
	// The bound is this node's own child count, not the length of the array passed in, so callers
	// pass this node's children.
	for(int i=0; i<getChildCount(); i++)
		if (children[i]==refChild) return i;
	return -1;
	}

/**
 * Replaces an existing child with a new one.
 *
 * @param newChild       the new child.
 * @param oldChild       the old child.
 * @return the replaced child.
 */
public Node replaceChild(Node newChild,
						   Node oldChild)
				throws DOMException
	{
	// A fragment's children are moved in before oldChild, then oldChild is removed and returned;
	// the fragment ends up empty.
	if(newChild.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE) {
		insertBefore(newChild, oldChild);
		return removeChild(oldChild);
	}
	ClarkAbstractNode newNode=(ClarkAbstractNode)newChild;
    ClarkAbstractNode oldNode=(ClarkAbstractNode)oldChild;

	// Check for errors
	if (oldNode==null || oldNode.parentNode!=this)
		throw new ClarkDOMException(DOMException.NOT_FOUND_ERR, "ref is not child");
	if (newNode==null || newNode.ownerDocument!=ownerDocument)
		throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR, "wrong document");
    
    // Detaching first lets the old parent relink its own list. When newNode is already a child of
    // this node, that removal shifts the array.
    if (newNode.parentNode!=null)
        newNode.parentNode.removeChild(newNode);
	newNode.previousSibling=oldNode.previousSibling;
	newNode.nextSibling=oldNode.nextSibling;
	newNode.parentNode=this;
	if (newNode.previousSibling!=null)
		newNode.previousSibling.nextSibling=newNode;
	// The position is looked up only after the detach above, so it is taken from the array as it
	// now stands.
	int pos=indexOfChild(children, oldChild);
	children[pos]=newNode;
	if (newNode.nextSibling!=null)
		newNode.nextSibling.previousSibling=newNode;
	
	// Make old node an orphan
	oldNode.previousSibling=null;
	oldNode.nextSibling=null;
	oldNode.parentNode=null;
		
	return oldNode;
	} 

/**
 * Insert a child node into the list of children before a reference
 * node.
 *
 * @param newChild       the new child to add.
 * @param refChild       the reference node that we want the child
 * inserted before.  If null, put at end of list.
 * @return the newChild
 */
public Node insertBefore(Node newChild,
										 Node refChild)
				throws DOMException
	{
	// Check for wrong document
	if (newChild.getOwnerDocument()!=ownerDocument)
		throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR, 
			"insertBefore new child from wrong document");
	// Both checks run before a fragment is expanded, so a bad refChild leaves the fragment
	// untouched.
	if (refChild!=null && refChild.getParentNode()!=this)
		throw new ClarkDOMException(DOMException.NOT_FOUND_ERR, "insertBefore has no such child");

	if (newChild.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE) {
		Node first=newChild.getFirstChild();
		Node next=null;
		// next is read before the recursive call, because inserting ptr detaches it from the
		// fragment and clears its sibling links. The first moved node is returned, not the
		// fragment.
		for(Node ptr=first; ptr!=null; ptr=next) {
			next=ptr.getNextSibling();
			insertBefore(ptr, refChild);
		}
		return first;
	}

	// Make child an orphan
	if (newChild.getParentNode()!=null)
		newChild.getParentNode().removeChild(newChild);
	ClarkAbstractNode clarkNewChild=(ClarkAbstractNode)newChild;
	clarkNewChild.parentNode=this;

	// Special case if adding to the tail of the list
	if (refChild==null) {
		// Empty list: start a new one-element array and leave both sibling links null.
		if (getFirstChild()==null) {
			clarkNewChild.previousSibling = null;
			clarkNewChild.nextSibling = null;
			children=new Node[1];
			children[0]=newChild;
		} else {
			((ClarkAbstractNode)getLastChild()).nextSibling=clarkNewChild;
			clarkNewChild.previousSibling=(ClarkAbstractNode)getLastChild();
			clarkNewChild.nextSibling=null;
			children = insertInArray(children, getChildCount(), clarkNewChild);
		}
		return clarkNewChild;
	}

	// Normal case
	int pos=indexOfChild(children, refChild);
	// The new node takes over refChild's backward link. pos>0 means there is a predecessor in the
	// array whose forward link must now point to it.
	clarkNewChild.previousSibling=(ClarkAbstractNode)refChild.getPreviousSibling();
	clarkNewChild.nextSibling=(ClarkAbstractNode)refChild;
	if (pos>0)
		((ClarkAbstractNode)children[pos-1]).nextSibling=clarkNewChild;
	((ClarkAbstractNode)refChild).previousSibling=clarkNewChild;
	// Inserting at pos shifts refChild and everything after it up by one, so the new node lands
	// just before it.
	children = insertInArray(children, pos, clarkNewChild);
	return clarkNewChild;
	}

/**
 * Removes a specific child.
 *
 * @param refChild       the child to remove
 * @return the removed child.
 */
public Node removeChild(Node refChild)
				throws DOMException
	{
	if (refChild!=null && ((ClarkAbstractNode)refChild).parentNode!=this)
		throw new ClarkDOMException(DOMException.NOT_FOUND_ERR, "removeChild has no such child");

	ClarkAbstractNode oldChild=(ClarkAbstractNode)refChild;
	// The neighbours are spliced together before the child's own links are cleared; in the other
	// order they would be lost.
	if (oldChild.previousSibling!=null)
		oldChild.previousSibling.nextSibling=oldChild.nextSibling;
	if (oldChild.nextSibling!=null)
		oldChild.nextSibling.previousSibling=oldChild.previousSibling;
	oldChild.parentNode=null;
	oldChild.nextSibling=null;
	oldChild.previousSibling=null;
	// The lookup uses identity on the array, which still holds the child even though its links
	// were cleared above.
	int pos=indexOfChild(children, refChild);
	// Removing the only child sets children back to null.
	children=removeFromArray(children, pos);
	return oldChild;
	}
										
/**
 * Insert the newChild as the last child.  If it has an existing parent,
 * then it first gets removed from its current parent.  If it is a
 * document fragment then attach all of its children.
 *
 * @param newChild		the node to insert.
 * @return the newChild
 */
public Node appendChild(Node newChild) throws DOMException
	{
	ClarkAbstractNode newNode=(ClarkAbstractNode)newChild;

	// Check for exceptions
	if (newNode==null || newNode.ownerDocument!=ownerDocument)
		throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR, "wrong document");

	// next is read from the field before appendChild detaches ptr from the fragment. Returns the
	// first moved node.
	if (newChild.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE) {
		ClarkAbstractNode first=(ClarkAbstractNode)newChild.getFirstChild();
		ClarkAbstractNode next=null;
		for(ClarkAbstractNode ptr=first; ptr!=null; ptr=next) {
			next=ptr.nextSibling;
			appendChild(ptr);
		}
		return first;
	}

	// Make child an orphan
	if (newNode.parentNode!=null)
		newNode.parentNode.removeChild(newNode);

	newNode.parentNode=this;
	newNode.nextSibling=null;
	// The previous link is taken from the array's tail before the new node is added to it.
	newNode.previousSibling=(ClarkAbstractNode)getLastChild();
	if (getLastChild()!=null)
		((ClarkAbstractNode)getLastChild()).nextSibling=newNode;
	children=insertInArray(children, getChildCount(), newChild);
	return newChild;
	}



										
/**
 * Tests the availability of children nodes.
 *
 * @return <code>true</code> if there are children nodes,
 * <code>false</code> if there are none.
 */
public boolean hasChildNodes()
	{
	// The length test matches how the other methods keep an empty list as null.
	return children!=null && children.length>0;
	}



				/******************************************************
				 *	the DOM methods
				 *****************************************************/

/**
 * Get the name of this particular node.
 * 
 * Base implementation returns the empty string.
 *
 * @return the name based on the node type.
 */
public String getNodeName()
	{
	return "";
	}

/**
 * Get the numeric type of this node.
 *
 * In the base implementation this is always -1.  For more details
 * on the return values see the DOM specfication.
 *
 * @return the type of node.
 */
public short getNodeType()
	{
	// -1 matches none of the DOM type constants, so getTextContent returns null for a plain
	// ClarkNode.
	return -1;
	}

/**
 * Get the value of this node.  In the base implementation this is always
 * null.  For more details see the DOM specfication.
 *
 * @return the value of the node
 */
public String getNodeValue()
	{
	return null;
	}


/**
 * Show the node as a string.
 *
 * @return in base implementation it is the node name.
 */
public String toString()
	{
	return getNodeName();
	}
	
	
/**
 * Each implementation returns the ClarkNode for this particular node.
 *
 * @param deep if true will clone all the tree below.
 * @return a node copied from the original.
 */
public Node cloneNode(boolean deep)
	{
	// The copy is always a plain ClarkNode, whatever subclass this is; it shares the owner
	// document and has no parent.
	ClarkNode node=new ClarkNode();
	node.ownerDocument=ownerDocument;
	if (!deep) return node;

	// Deep copy, cloning all our children
	for(Node cNode=getFirstChild(); cNode!=null; cNode=cNode.getNextSibling())
		node.appendChild(cNode.cloneNode(true));
	return node;
	}


					/**********************************************
					 *	utility methods
					 *********************************************/

/**
 * Insert a new element into the middle of an array.  This basically creates
 * a new array, inserts the new item at pos, and then copies over all the other
 * items.
 */
protected Node[] insertInArray(Node olds[], int insPos, Node newNode)
	{
	// insPos must be between 0 and olds.length. Example: [A,B,C] with insPos 1 gives [A,N,B,C].
	if (olds==null) {
		Node news[] = new Node[1];
		news[0] = newNode;
		return news;
	}

	Node news[] = new Node[olds.length+1];
	if (insPos>0)
		System.arraycopy(olds, 0, news, 0, insPos);
	news[insPos] = newNode;
	if (insPos<olds.length)
		System.arraycopy(olds, insPos, news, insPos+1, olds.length-insPos);
	return news;
	}

/**
 * Removes a child from the array of children.  This basically creates
 * a new array and copies over all the items except the one at pos.
 * Returns null if the array becomes empty.
 */
private Node[] removeFromArray(Node olds[], int pos)
	{
	// pos must be between 0 and length-1. Example: [A,B,C] with pos 1 gives [A,C]; a one-element
	// array gives null.
	if (olds.length==1) return null;
	Node news[] = new Node[olds.length-1];
	if (pos>0)
		System.arraycopy(olds, 0, news, 0, pos);
	if (pos<olds.length)
		System.arraycopy(olds, pos+1, news, pos, olds.length-pos-1);
	return news;
	}
	
/**
 * All consecutive text children are merged into one, and element
 * children are normalized recursively.
 */
public void normalize()
	{
	// After a merge, node does not advance, so the next sibling is tested again. Texts "a","b","c"
	// collapse to "abc" in the first node.
	Node node=getFirstChild();
    while (node!=null) {
        if (node.getNodeType() == Node.TEXT_NODE && node.getNextSibling()!=null &&
           node.getNextSibling().getNodeType() == Node.TEXT_NODE) {
            Text text = (Text) node;
			Text next = (Text) node.getNextSibling();
			text.appendData(next.getData());
			removeChild(next);
        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element elt = (Element) node;
            elt.normalize();
			node=node.getNextSibling();
        } else
			node=node.getNextSibling();
	}
	}
	
/** Always returns false. */
public boolean isSupported(String feature, String version) 
    {
    return false;
    }
    /** Always returns the empty string. */
public String getNamespaceURI()
    {
    return "";
    }

/** Always returns the empty string. */
public String getPrefix()
    {
    return "";
    }

    /** Not supported; always throws a DOMException. */
public void setPrefix(String prefix) throws DOMException
    {
	throw new ClarkDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "");
    }

/** Returns the node name. */
public String getLocalName()
    {
    return getNodeName();
    }

/**
 * Returns true if this node has attributes, false otherwise.
 *
 * @return true if and only if this has attributes, false otherwise.
 */
public boolean hasAttributes()
    {
    return getAttributes()!=null && getAttributes().getLength() > 0;
    }


public String getBaseURI()
    {
    return "";
    }


/**
 * Depth-first, parent before children. Returns -1 if node1 is reached first, 1 if node2 is, or 0
 * if neither is in this subtree.
 */
private short compare(Node root, Node node1, Node node2) {
	// We see if the root is the same as the first or second node.
	// The first one encountered decides the result.
	if (root.equals(node1)) return -1;
	if (root.equals(node2)) return 1;
	NodeList childlist=root.getChildNodes();
	if (childlist.getLength()==0) return 0;
	for(int i=0;i<childlist.getLength();i++) {
	    Node child=childlist.item(i);
	    short result=compare(child, node1, node2);
	    if (result!=0) return result;
	}
	return 0;
}
    
/**
 * Compare the document position of this node against the reference node. If
 * the two nodes refer to the same node, then zero should be returned.
 * Returns -1 if this node comes first, 1 if the other node comes first.
 *
 * @param other The reference node to compare the document position against.
 */
public short compareDocumentPosition(Node other)	throws DOMException
    {
	// If we're not from the same owner, then we're not in the same
	// document.  Throw an exception.
	if (other.getOwnerDocument()!=getOwnerDocument())
		throw new ClarkDOMException(DOMException.NOT_SUPPORTED_ERR, "compared nodes are from different Documents");
	// Else, they could be the same.
	if (this.equals(other))
		return 0;
	// Otherwise, we have to search.
	short result = compare(getOwnerDocument(), this, other);
	// Zero here means the walk from the document node reached neither node.
	if(result != 0)
		return result;
	// At this point, we didn't find the node.  Throw an exception.
    throw new ClarkDOMException(DOMException.NOT_SUPPORTED_ERR, "compared nodes are from different Documents");
    }


/** 
 * Returns the text content of this node.
 *
 * @return Depending on the node, the following values are returned.
 * <ul>
 * <li> ELEMENT_NODE, DOCUMENT_FRAGMENT_NODE - concatenation of the text
 * of every descendant text node, excluding COMMENT_NODE and
 * PROCESSING_INSTRUCTION_NODE.</li>
 * <li> ATTRIBUTE_NODE, ENTITY_NODE, ENTITY_REFERENCE_NODE - the empty string
 * <li> COMMENT_NODE, TEXT_NODE, CDATA_SECTION_NODE,
 * PROCESSING_INSTRUCTION_NODE - getNodeValue()
 * <li> Else - null </li>
 * </ul>
 */
public String getTextContent() throws DOMException
	{
	// Comments and PIs return their own value here, although collectTextData skips them when they
	// sit inside an element.
	switch(getNodeType()) {
		case ELEMENT_NODE:				// cases 1 and 11
		case DOCUMENT_FRAGMENT_NODE:
            StringBuffer result = new StringBuffer();
            collectTextData(this, result);
            return result.toString();
		case ATTRIBUTE_NODE:			// cases 2, 5 and 6
		case ENTITY_REFERENCE_NODE:
		case ENTITY_NODE:
			return "";
		case TEXT_NODE:				    // cases 3, 4, 7 and 8
		case CDATA_SECTION_NODE:
		case PROCESSING_INSTRUCTION_NODE:
		case COMMENT_NODE:
            return getNodeValue();
        default:
            return null;
		}
	}
	
/**
 * Only text and CDATA values are appended; elements and fragments are walked in child order, and
 * any other type adds nothing.
 */
private void collectTextData(Node node, StringBuffer buff) 
	{
	switch(node.getNodeType()) 
		{
        case ELEMENT_NODE:
        case DOCUMENT_FRAGMENT_NODE:
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) 
                {
                Node child = children.item(i);
                // Don't include comments and PIs.
                if (child.getNodeType() != COMMENT_NODE &&
                   child.getNodeType() != PROCESSING_INSTRUCTION_NODE)
                   collectTextData(child, buff);
                }
            break;
        case TEXT_NODE:
        case CDATA_SECTION_NODE:
            buff.append(node.getNodeValue());
            break;
		default:
			break;
        }
	}


/**
 * Setting the text content is not supported by this implementation.
 *
 * @param newText the text to set this node contents to.
 * @throws DOMException always
 */
public void setTextContent(String newText) throws DOMException
	{
	throw new ClarkDOMException(DOMException.INVALID_ACCESS_ERR, "Operation Not Supported!");
	}


/** This method does nothing; always returns false. */
public boolean isSameNode(Node other)
	{
	return false;
	}


/** This method does nothing; always returns the empty string. */
public String lookupPrefix(String prefix)
	{
	return "";
	}

/** This method does nothing; always returns false. */
public boolean isDefaultNamespace(String namespace)
	{
	return false;
	}

/** This method does nothing; always returns the empty string. */
public String lookupNamespaceURI(String prefix)
	{
	return "";
	}

/** This method does nothing; always returns false. */
public boolean isEqualNode(Node other)
	{
	return false;
	}

/** This method does nothing; always returns null. */
public Object getFeature(String feature, String version)
	{
	return null;
	}
	
/** This method does nothing; always returns null. */
public  Object setUserData(String key, Object data,
                               UserDataHandler handler)
	{
	return null;
	}

/** This method does nothing; always returns null. */
public Object getUserData(String key)
	{
	return null;
	}
}
