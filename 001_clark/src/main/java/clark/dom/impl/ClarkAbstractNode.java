package clark.dom.impl;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Base of every node of this DOM. It holds the links to the parent, the
 * siblings and the owner document, and gives a leaf node's answers (no
 * children, no attributes); <code>ClarkNode</code> adds children handling.
 */
public abstract class ClarkAbstractNode implements Node, Serializable
{
/** The parent, or null while the node is not in a tree. */
ClarkNode			parentNode			= null;
/** The neighbours in the parent's child list. */
ClarkAbstractNode	previousSibling		= null;
ClarkAbstractNode	nextSibling			= null;
/** The document that created this node (a document is its own owner). */
ClarkDocument		ownerDocument		= null;

public Node getParentNode()
	{
	return parentNode;
	}

public Node getPreviousSibling()
	{
	return previousSibling;
	}

public Node getNextSibling()
	{
	return nextSibling;
	}

public Document getOwnerDocument()
	{
	return ownerDocument;
	}

/** A leaf has no children: an empty list. */
public NodeList getChildNodes()
	{
	// A new empty list on every call; it does not follow later changes.
	return new ClarkNodeList();
	}

public Node getFirstChild()
	{
	return null;
	}

public Node getLastChild()
	{
	return null;
	}

public boolean hasChildNodes()
	{
	return false;
	}

/** Only elements have attributes. */
public NamedNodeMap getAttributes()
	{
	return null;
	}

public boolean hasAttributes()
	{
	return false;
	}

/**
 * Leaf nodes refuse children. Nodes that can hold children override these methods.
 */
public Node insertBefore(Node newChild, Node refChild) throws DOMException
	{
	throw new ClarkDOMException(DOMException.HIERARCHY_REQUEST_ERR, "this node can have no children");
	}

public Node replaceChild(Node newChild, Node oldChild) throws DOMException
	{
	throw new ClarkDOMException(DOMException.HIERARCHY_REQUEST_ERR, "this node can have no children");
	}

public Node removeChild(Node oldChild) throws DOMException
	{
	// A leaf has no child to remove, hence NOT_FOUND_ERR rather than a hierarchy error.
	throw new ClarkDOMException(DOMException.NOT_FOUND_ERR, "removeChild has no such child");
	}

public Node appendChild(Node newChild) throws DOMException
	{
	throw new ClarkDOMException(DOMException.HIERARCHY_REQUEST_ERR, "this node can have no children");
	}

public String getNodeValue() throws DOMException
	{
	return null;
	}

/** Setting the value has no effect where the value is null by definition. */
public void setNodeValue(String nodeValue) throws DOMException
	{
	}

public void normalize()
	{
	}

public boolean isSupported(String feature, String version)
	{
	return false;
	}

public String getNamespaceURI()
	{
	return null;
	}

public String getPrefix()
	{
	return null;
	}

public void setPrefix(String prefix) throws DOMException
	{
	throw new ClarkDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "");
	}

public String getLocalName()
	{
	return null;
	}

public String getBaseURI()
	{
	return null;
	}

public short compareDocumentPosition(Node other) throws DOMException
	{
	throw new ClarkDOMException(DOMException.NOT_SUPPORTED_ERR, "Operation Not Supported!");
	}

public String getTextContent() throws DOMException
	{
	// Text content follows the node value, so it is null wherever the value is null.
	return getNodeValue();
	}

public void setTextContent(String textContent) throws DOMException
	{
	setNodeValue(textContent);
	}

public boolean isSameNode(Node other)
	{
	return this==other;
	}

public String lookupPrefix(String namespaceURI)
	{
	return null;
	}

public boolean isDefaultNamespace(String namespaceURI)
	{
	return false;
	}

public String lookupNamespaceURI(String prefix)
	{
	return null;
	}

/** Same kind, name and value, and equal children one by one. */
public boolean isEqualNode(Node other)
	{
	return equalNode(other);
	}

/**
 * Compares type, name and value, then the children pair by pair. Attributes and namespaces are not
 * compared here.
 */
final boolean equalNode(Node other)
	{
	if (other==null || other.getNodeType()!=getNodeType()) return false;
	if (!same(getNodeName(), other.getNodeName()) || !same(getNodeValue(), other.getNodeValue()))
		return false;
	Node a=getFirstChild(), b=other.getFirstChild();
	for(; a!=null && b!=null; a=a.getNextSibling(), b=b.getNextSibling())
		if (!a.isEqualNode(b)) return false;
	// Both lists must end together. Example: 2 children against 3 leaves b non-null, giving false.
	return a==null && b==null;
	}

static boolean same(String a, String b)
	{
	// Null equals only null.
	return a==null ? b==null : a.equals(b);
	}

public Object getFeature(String feature, String version)
	{
	return null;
	}

/**
 * User data is not stored: setUserData and getUserData always give null.
 */
public Object setUserData(String key, Object data, UserDataHandler handler)
	{
	return null;
	}

public Object getUserData(String key)
	{
	return null;
	}
}
