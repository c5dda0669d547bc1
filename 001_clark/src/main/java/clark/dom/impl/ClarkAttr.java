package clark.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * An attribute. Its parentNode is the element that holds it; the value is a
 * plain string (no child nodes).
 */
public class ClarkAttr extends ClarkAbstractNode implements org.w3c.dom.Attr
{
String name;
/**
 * The value is never null: null is stored as "".
 */
String value = "";
boolean specified = false;

ClarkAttr(String name)
	{
	this.name = name;
	}

public short getNodeType()
	{
	return Node.ATTRIBUTE_NODE;
	}

public String getNodeName()
	{
	return name;
	}

public String getName()
	{
	return name;
	}

public String getNodeValue()
	{
	return value;
	}

public void setNodeValue(String nodeValue) throws DOMException
	{
	setValue(nodeValue);
	}

public String getValue()
	{
	return value;
	}

/**
 * Sets the value; an attribute held by an element is indexed again under the
 * new value when the document's DTD declares it an ID.
 */
public void setValue(String value) throws DOMException
	{
	// The old value is unindexed before the change and the new one indexed after, so an ID lookup
	// never finds the attribute under a stale value. Only attached attributes are indexed.
	if (parentNode!=null && ownerDocument!=null)
		ownerDocument.unregisterID(this);
	this.value = value==null ? "" : value;
	if (parentNode!=null && ownerDocument!=null)
		ownerDocument.registerID(this);
	}

/** The element holding the attribute; a detached attribute hangs under its document. */
public Node getParentNode()
	{
	if (parentNode!=null) return parentNode;
	return ownerDocument;
	}

public Element getOwnerElement()
	{
	// Null while detached, even though getParentNode then gives the document.
	return (Element)parentNode;
	}

public boolean getSpecified()
	{
	return specified;
	}

public void setSpecified(boolean specified)
	{
	this.specified = specified;
	}

/** Only a deep clone copies the attribute (name, value and owner document); a shallow one gives null. */
public Node cloneNode(boolean deep)
	{
	if (!deep) return null;
	return copy();
	}

/** A detached copy with the same name and value. */
ClarkAttr copy()
	{
	ClarkAttr attr = new ClarkAttr(name);
	attr.value = value;
	attr.specified = specified;
	// The copy has no parent element, so it is not indexed as an ID.
	attr.ownerDocument = ownerDocument;
	return attr;
	}

public String getLocalName()
	{
	return name;
	}

public String getTextContent()
	{
	return value;
	}

public boolean isId()
	{
	return false;
	}

public TypeInfo getSchemaTypeInfo()
	{
	return null;
	}

public String toString()
	{
	return value;
	}
}
