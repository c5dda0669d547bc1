package clark.dom.impl;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Child list helpers used by the undo events to restore a saved child order.
 */
public class ClarkDOMUtils
{
/** Removes every child of the element. */
public static void removeAllChildNodes(Element el)
	{
	// Takes the first child each time, so the loop needs no index into a shrinking child list.
	while (el.getFirstChild()!=null)
		el.removeChild(el.getFirstChild());
	}

/** Appends the nodes of the list, in order, as the last children of the element. */
public static void addAllChildren(Element el, NodeList children)
	{
	for(int i=0; i<children.getLength(); i++)
		el.appendChild(children.item(i));
	}
}
