package clark.dom.impl;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements a NodeList.
 */
public class ClarkNodeList implements NodeList, Serializable
	{
/**
 * The array may be longer than count; only the first count slots are items.
 */
private Node	data[];
private int		count;
/**
 * When set, the add methods copy the array before writing to it.
 */
private boolean isProtected;
	
ClarkNodeList() {
	count = 0;
	isProtected = false;
	}

	// The array passed in is copied, so the list starts unprotected
    // with a clean slate to work with.
ClarkNodeList(Node[] nodes)
	{
	data = new Node[nodes.length];
	System.arraycopy(nodes, 0, data, 0, nodes.length);
	isProtected = false;
	count = nodes.length;
	}


// Add an item (at the end of the list).
public void add(Node entry)
	{
	// In case our data is protected, make a copy to fill with more stuff.
	// May be null if nothing onboard yet.
	if (data==null)
		data = new Node[5];
	else if (isProtected) {
		Node[] newData = new Node[data.length];
		if (count>0)
			System.arraycopy(data, 0, newData, 0, count);
		data = newData;
		isProtected = false;
		}

	// If it has grown too big, then make another copy
	if (count>=data.length) {
		// The array grows by five slots at a time, e.g. 5 to 10 to 15.
		Node newData[] = new Node[data.length+5];
		if (count>0)
			System.arraycopy(data, 0, newData, 0, count);
		data = newData;
		}

	data[count++] = entry;
	}


// Add an item (at index position)
public void add(Node entry, int index)
	{
	// In case our data is protected, make a copy to fill with more stuff.
	// May be null if nothing onboard yet.
	if (data==null)
		data = new Node[5];
	else if (isProtected) {
		Node newData[] = new Node[data.length];
		if (count>0)
			System.arraycopy(data, 0, newData, 0, count);
		data = newData;
		isProtected = false;
		}

	// If it has grown too big, then make another copy
	if (count>=data.length) {
		Node newData[] = new Node[data.length+5];
		if (count>0)
			System.arraycopy(data, 0, newData, 0, count);
		data = newData;
		}

	// Check bounds then make the insert
	if (index<0) index=0;
	if (index>count) index=count;
	if (index<count)
		System.arraycopy(data, index, data, index+1, count-index);
	data[index] = entry;
	count++;
	}


// Returns the item at index if there, null if not.
public Node item(int index)
	{
	// The bound is count rather than the array length, because slots past count are unused.
	if (count>index)
		return data[index];
	else
		return null;
	}


// Return the length of the child list.
public int getLength()
	{
	return count;
	}


// Debug method
public String toString() 
	{
	if (data==null)	return "[]";
	StringBuffer result = new StringBuffer(200);
	result.append('[');
	for(int i=0; i<getLength(); i++)
		{
		result.append(item(i));
		if (i<getLength()-1)
			result.append(", ");
		}
	result.append("]");
	return result.toString();
	}
	
/**
 * The returned list is sized exactly to count, with no spare slots.
 */
public NodeList cloneList()
	{
	// Only the used part of the array is copied
	Node[] nodes = new Node[count];
	if (count>0)
		System.arraycopy(data, 0, nodes, 0, count);
	return new ClarkNodeList(nodes);
	}
}
