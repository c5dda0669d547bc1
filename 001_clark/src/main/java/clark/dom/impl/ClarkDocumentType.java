package clark.dom.impl;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The document type of a document: the name of the DTD it is bound to. The
 * DTD itself is kept by the DTD manager, so entities and notations are empty
 * here, and the node has no children.
 */
public class ClarkDocumentType extends ClarkAbstractNode implements DocumentType
{
String name;

public ClarkDocumentType(String name)
	{
	this.name = name;
	}

public String getName()
	{
	return name;
	}

public String getNodeName()
	{
	return "#document-type";
	}

public String getNodeValue()
	{
	return "";
	}

public short getNodeType()
	{
	return Node.DOCUMENT_TYPE_NODE;
	}

public int getChildCount()
	{
	return 0;
	}

/** A document type takes no children; nothing is inserted. */
public Node insertBefore(Node newChild, Node refChild)
	{
	return null;
	}

public NamedNodeMap getEntities()
	{
	// A new empty map on each call, so nodes added to it are not kept by the document type.
	return new ClarkNamedNodeMap();
	}

public NamedNodeMap getNotations()
	{
	return new ClarkNamedNodeMap();
	}

public String getPublicId()
	{
	return null;
	}

/**
 * The system ID given back is the DTD name the type was created with.
 */
public String getSystemId()
	{
	return name;
	}

public String getInternalSubset()
	{
	return null;
	}

public Node cloneNode(boolean deep)
	{
	// The same with or without deep, since a document type has no children; only the name and
	// owner document are copied.
	ClarkDocumentType type = new ClarkDocumentType(name);
	type.ownerDocument = ownerDocument;
	return type;
	}

public String toString()
	{
	return name;
	}
}
