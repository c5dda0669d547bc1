/*
 * Keeps an element's tag name and its attribute nodes in a ClarkNamedNodeMap keyed by node name,
 * and implements the DOM Element calls over them. Adding and removing attributes by name goes
 * through setAttributeNode and removeAttributeNode, which keep each attribute's parentNode and the
 * owner document's ID registry in step. The namespace variants ignore the namespace URI and act on
 * the local or qualified name alone. Tag lookups walk the child tree recursively.
 */
package clark.dom.impl;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * An element: a named <code>ClarkNode</code> with attributes.
 */
public class ClarkElement extends ClarkNode implements Element
{
String tagName;
/**
 * Attribute nodes by name, in insertion order; each held attribute has this element as its
 * parentNode, set by setAttributeNode or cloneNode.
 */
ClarkNamedNodeMap attributes = new ClarkNamedNodeMap();

ClarkElement(String tagName)
	{
	this.tagName = tagName;
	}

public String getNodeName()
	{
	return tagName;
	}

public String getTagName()
	{
	return tagName;
	}

public short getNodeType()
	{
	return Node.ELEMENT_NODE;
	}

public NamedNodeMap getAttributes()
	{
	return attributes;
	}

/** The attribute's value, or the empty string if there is none. */
public String getAttribute(String name)
	{
	Node attr = attributes.getNamedItem(name);
	return attr==null ? "" : attr.getNodeValue();
	}

public void setAttribute(String name, String value) throws DOMException
	{
	// An existing attribute only gets its new value, so it keeps its node identity and its place
	// in the map; a new one is created by the owner document and added through setAttributeNode so
	// that its parent and ID registration are set.
	Attr attr = (Attr)attributes.getNamedItem(name);
	if (attr!=null) {
		attr.setValue(value);
		return;
		}
	attr = ownerDocument.createAttribute(name);
	attr.setValue(value);
	setAttributeNode(attr);
	}

public void removeAttribute(String name) throws DOMException
	{
	Attr attr = (Attr)attributes.getNamedItem(name);
	if (attr!=null) removeAttributeNode(attr);
	}

public Attr getAttributeNode(String name)
	{
	return (Attr)attributes.getNamedItem(name);
	}

/**
 * Adds the attribute, replacing the one of the same name.
 *
 * @return the replaced attribute, or null.
 */
public Attr setAttributeNode(Attr newAttr) throws DOMException
	{
	ClarkAttr attr = (ClarkAttr)newAttr;
	// The cast means an Attr that is not a ClarkAttr fails with ClassCastException before the
	// document check.
	if (attr.ownerDocument!=ownerDocument)
		throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR, "wrong document");
	// An attribute moves: it leaves the element that held it before
	if (attr.parentNode!=null && attr.parentNode!=this)
		((Element)attr.parentNode).removeAttributeNode(attr);
	// setNamedItem replaces the same-named node in its place. Setting an attribute this element
	// already holds returns that same node, so null is returned and nothing is registered again; a
	// replaced node is unregistered and detached before the new one is registered.
	ClarkAttr old = (ClarkAttr)attributes.setNamedItem(attr);
	if (old==attr) return null;
	if (old!=null) {
		ownerDocument.unregisterID(old);
		old.parentNode = null;
		}
	attr.parentNode = this;
	ownerDocument.registerID(attr);
	return old;
	}

public Attr removeAttributeNode(Attr oldAttr) throws DOMException
	{
	// The attribute must be the very node held under its name; a different node with an equal name
	// gives NOT_FOUND_ERR.
	if (oldAttr==null || attributes.getNamedItem(oldAttr.getName())!=oldAttr)
		throw new ClarkDOMException(DOMException.NOT_FOUND_ERR, "no such attribute");
	// Its ID is unregistered while the node still belongs to this element, then it leaves the map
	// and loses its parent.
	ownerDocument.unregisterID(oldAttr);
	attributes.removeNamedItem(oldAttr.getName());
	((ClarkAttr)oldAttr).parentNode = null;
	return oldAttr;
	}

public boolean hasAttribute(String name)
	{
	return attributes.getNamedItem(name)!=null;
	}

/** The descendant elements of this name ("*" for all), in document order. */
public NodeList getElementsByTagName(String name)
	{
	ClarkNodeList list = new ClarkNodeList();
	collect(this, name, list);
	return list;
	}

/**
 * Depth-first and pre-order: a match is added before its own descendants are searched, so for a
 * tree a(b(c), d) the call on a with "*" yields b, c, d. Only element children are descended into.
 */
static void collect(Node parent, String name, ClarkNodeList list)
	{
	for(Node node=parent.getFirstChild(); node!=null; node=node.getNextSibling())
		if (node.getNodeType()==Node.ELEMENT_NODE) {
			if (name.equals("*") || name.equals(node.getNodeName()))
				list.add(node);
			collect(node, name, list);
			}
	}

/** Copies the name and the attributes, and with deep the children too. */
public Node cloneNode(boolean deep)
	{
	ClarkElement el = new ClarkElement(tagName);
	el.ownerDocument = ownerDocument;
	// Attributes are copied even for a shallow clone; the copies go straight into the new map, so
	// setAttributeNode's document check and ID registration do not run for them.
	for(int i=0; i<attributes.getLength(); i++) {
		ClarkAttr attr = ((ClarkAttr)attributes.item(i)).copy();
		attr.parentNode = el;
		el.attributes.setNamedItem(attr);
		}
	if (deep)
		for(Node node=getFirstChild(); node!=null; node=node.getNextSibling())
			el.appendChild(node.cloneNode(true));
	return el;
	}

public boolean isSupported(String feature, String version)
	{
	return true;
	}

public boolean isSameNode(Node other)
	{
	return this==other;
	}

/** Same name, equal attributes and equal children. */
public boolean isEqualNode(Node other)
	{
	if (!equalNode(other)) return false;
	NamedNodeMap others = other.getAttributes();
	// After equalNode, the attribute counts must match and each of this element's attributes needs
	// a same-named attribute with an equal value in the other, in any order: a="1" b="2" equals
	// b="2" a="1".
	if (others==null || others.getLength()!=attributes.getLength()) return false;
	for(int i=0; i<attributes.getLength(); i++) {
		Node attr = others.getNamedItem(attributes.item(i).getNodeName());
		if (attr==null || !attr.getNodeValue().equals(attributes.item(i).getNodeValue()))
			return false;
		}
	return true;
	}

/** Renames the element (Document.renameNode). */
void setTagName(String tagName)
	{
	this.tagName = tagName;
	}

public String getAttributeNS(String namespaceURI, String localName)
	{
	// Namespace URIs are not kept; the local name is matched against the whole node name, so an
	// attribute stored as "x:a" is not found by localName "a".
	return getAttribute(localName);
	}

public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
	{
	// The attribute is stored under the qualified name, prefix included.
	setAttribute(qualifiedName, value);
	}

public void removeAttributeNS(String namespaceURI, String localName)
	{
	removeAttribute(localName);
	}

public Attr getAttributeNodeNS(String namespaceURI, String localName)
	{
	return getAttributeNode(localName);
	}

public Attr setAttributeNodeNS(Attr newAttr)
	{
	return setAttributeNode(newAttr);
	}

public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
	{
	return getElementsByTagName(localName);
	}

public boolean hasAttributeNS(String namespaceURI, String localName)
	{
	return hasAttribute(localName);
	}

public TypeInfo getSchemaTypeInfo()
	{
	return null;
	}

/** IDs come from the DTD, not from these calls. */
public void setIdAttribute(String name, boolean isId)
	{
	// Always throws NOT_SUPPORTED_ERR; the NS and node variants route here, so none of them marks
	// an ID.
	throw new ClarkDOMException(DOMException.NOT_SUPPORTED_ERR, "IDs are declared in the DTD");
	}

public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
	{
	setIdAttribute(localName, isId);
	}

public void setIdAttributeNode(Attr idAttr, boolean isId)
	{
	setIdAttribute(idAttr.getName(), isId);
	}
}
