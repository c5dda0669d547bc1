package clark.dom.impl;

import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;

/**
 * A reference to a named entity; the entity is expanded by the DTD when the
 * text is read, so the reference has no children and an empty value.
 */
public class ClarkEntityReference extends ClarkNode implements EntityReference
{
String name;

ClarkEntityReference(String name)
	{
	this.name = name;
	}

public String getNodeName()
	{
	return name;
	}

public String getNodeValue()
	{
	return "";
	}

public short getNodeType()
	{
	return Node.ENTITY_REFERENCE_NODE;
	}

public Node cloneNode(boolean deep)
	{
	// The same with or without deep: a reference has no children, so only its name and owner
	// document are copied.
	ClarkEntityReference ref = new ClarkEntityReference(name);
	ref.ownerDocument = ownerDocument;
	return ref;
	}
}
