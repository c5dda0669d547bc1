package clark.xpath;

import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* This class implements the XPath boolean functions
*/

public class BoolFunctions {


/**
* Converts an object to a boolean.
* If AtomicObject is a NodeSet then true is returned if the NodetSet is not empty.
*/
	public static boolean getBoolean(AtomicObject o) {
		// Follows XPath's boolean(): a non-empty node set, a non-zero number that is not NaN, or a
		// non-empty string is true.
		switch(o.getType()) {
			case Defs.NODE_SET_ATOM:
			    return ((LinkedList)o.getTarget()).size() > 0;
			case Defs.BOOLEAN_ATOM:
			    return ((Boolean)o.getTarget()).booleanValue();
			case Defs.NUMBER_ATOM:
			    Double doubleObject = (Double)o.getTarget();
			    return !(doubleObject.isNaN()) &&
			           doubleObject.doubleValue() != 0;
			case Defs.LITERAL_ATOM:
			    return ((String)o.getTarget()).length() > 0;
			// Any unknown type code counts as false instead of throwing.
			default:return false;
	    }
	}

	/**
 * Function <code>not</code> returns value <code>true</code> if its
 * argument is false, and false if its argument is <code>true</code>
 */

	public static boolean not(Boolean expr) {
		return !expr.booleanValue();
  }

/*
*  Function lang returns true if and only if the xml:lang attribute of
*  the context node and its ancestors specifies a natural language
*  that is identical to the argument string, ignoring case
*/
	public static boolean lang(String aVal, Node context) {
		// The call happens before any check, so even a null or non-element context still registers
		// that the expression depends on the context node.
		AxisObject.setUsesContext();

		if (context == null || context.getNodeType() != Node.ELEMENT_NODE)
			return false;

		// Walks up element ancestors until one has a non-empty xml:lang; the nearest such
		// attribute decides, and the walk stops at the first non-element parent, such as the
		// document node.
		while (context.getNodeType() == Node.ELEMENT_NODE) {
			String sss = ((Element) context).getAttribute("xml:lang");
			if (sss != null && sss.length()>0)
				return sss.compareToIgnoreCase(aVal.trim()) == 0;
			context = context.getParentNode();
		}
		return false;
	}

}
