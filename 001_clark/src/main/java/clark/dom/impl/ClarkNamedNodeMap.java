package clark.dom.impl;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Nodes looked up by their node name, kept in insertion order (an element's
 * attributes, a doctype's entities and notations).
 */
public class ClarkNamedNodeMap implements NamedNodeMap, Serializable
{
private ArrayList<Node> nodes = new ArrayList<Node>();

public ClarkNamedNodeMap()
	{
	}

/** Position of the node with this name, or -1. */
int indexOf(String name)
	{
	// Linear search by node name. The list never holds two nodes of one name, because setNamedItem
	// replaces in place.
	for(int i=0; i<nodes.size(); i++)
		if (nodes.get(i).getNodeName().equals(name)) return i;
	return -1;
	}

public Node getNamedItem(String name)
	{
	int pos=indexOf(name);
	return pos==-1 ? null : nodes.get(pos);
	}

/** Adds the node, or replaces the one of the same name in its place; returns the replaced node or null. */
public Node setNamedItem(Node arg) throws DOMException
	{
	int pos=indexOf(arg.getNodeName());
	if (pos==-1) {
		nodes.add(arg);
		return null;
		}
	// ArrayList.set returns the element it replaced, which is what the caller gets back.
	return nodes.set(pos, arg);
	}

/** Removes the node of this name; returns it, or null if there is none. */
public Node removeNamedItem(String name) throws DOMException
	{
	int pos=indexOf(name);
	return pos==-1 ? null : nodes.remove(pos);
	}

public Node item(int index)
	{
	// An index out of range gives null, not an exception.
	if (index<0 || index>=nodes.size()) return null;
	return nodes.get(index);
	}

public int getLength()
	{
	return nodes.size();
	}

/**
 * The namespace URI is ignored; the local name is looked up as the node name.
 */
public Node getNamedItemNS(String namespaceURI, String localName)
	{
	return getNamedItem(localName);
	}

public Node setNamedItemNS(Node arg) throws DOMException
	{
	return setNamedItem(arg);
	}

public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
	{
	return removeNamedItem(localName);
	}

public String toString()
	{
	return nodes.toString();
	}
}
