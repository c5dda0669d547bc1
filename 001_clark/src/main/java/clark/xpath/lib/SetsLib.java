package clark.xpath.lib;

import clark.common.DOMUtils;
import clark.memory.Memory;
import clark.validator.Errors;
import clark.xpath.AtomicObject;
import clark.xpath.AxisObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;
import clark.xpath.relAnalizer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Set functions
 */
public class SetsLib {
	
  /**
   * Compare two nodesets and find all nodes that are in nodeset1 but not in nodeset2.
   */
  public static LinkedList set_difference(LinkedList list1, LinkedList list2) {
  	// An empty second set removes nothing; a copy is returned so the caller can change it without
  	// touching list1.
  	if (list2.size() == 0) {
  		return new LinkedList(list1);
  	}
  	if (list1.size() == 0) {
  		return new LinkedList();
  	}
  	// Membership uses equals/hashCode of the node objects, so this is node identity, not the
  	// content equality of compareNodes.
  	HashSet set2 = new HashSet(list2);
  	LinkedList result = new LinkedList();
  	for (ListIterator it = list1.listIterator(); it.hasNext(); ) {
  		Object node = it.next();
  		if (!set2.contains(node)) {
  			result.add(node);
  		}
  	}
  	return result;
  }
  
  /**
   * Compare two nodesets and find all nodes that are common to nodeset1 and nodeset2.
   */
  public static LinkedList set_intersection(LinkedList list1, LinkedList list2) {
  	if (((list1.size() == 0) || (list2.size() == 0))) {
  		return new LinkedList();
  	}
  	HashSet set2 = new HashSet(list2);
  	LinkedList result = new LinkedList();
  	for (ListIterator it = list1.listIterator(); it.hasNext(); ) {
  		Object node = it.next();
  		if (set2.contains(node)) {
  			result.add(node);
  		}
  	}
  	return result;
  }
  
  /**
   * Return a copy of the list without nodes that are equal (as per compareNodes)
   * to an earlier node.
   */
  public static LinkedList set_distinct(LinkedList list) {
  	// Works on a copy; for each kept node, later nodes equal by content are removed, so the first
  	// occurrence wins. This is quadratic in list size.
  	LinkedList result = new LinkedList(list);
  	// size() is re-read every pass because removals shrink the list.
  	for (int i = 0; i < result.size() - 1; i++) {
	  	Node target = (Node)result.get(i);
  		for (ListIterator it = result.listIterator(i + 1); it.hasNext(); ) {
  			if (compareNodes(target, (Node)it.next())) {
  				it.remove();
  			}
  		}
  	}
  	return result;
  }

  /**
   * Return true if a node of the first list is also contained in the second one.
   */
  public static Boolean set_has_same_node(LinkedList list1, LinkedList list2) {
  	// The same as intersection
  	HashSet set2 = new HashSet(list2);
  	for (ListIterator it = list1.listIterator(); it.hasNext(); ) {
  		if (set2.contains(it.next())) {
  			return new Boolean(true);
  		}
  	}
  	
  	return new Boolean(false);
  }
  
  /**
   * Return list1 nodes which are before 'list2.first()' node in document order.
   * If list2 has no elements return a copy of list1.
   */
  public static LinkedList set_leading(LinkedList list1, LinkedList list2) {
  	// An empty limit set keeps all of list1.
  	if (list2.size() == 0) {
  		return new LinkedList(list1);
  	}
  	// The boundary node has to be a member of list1 itself; if it is not, the result is empty, not
  	// a position comparison.
  	if (list1.indexOf(list2.getFirst()) == -1) {
  		return new LinkedList();
  	}
  	
  	int[] limit = generatePath((Node)list2.getFirst());
  	LinkedList result = new LinkedList();
  	for (ListIterator it = list1.listIterator(); it.hasNext(); ) {
  		Node node = (Node)it.next();
  		
  		// Check to include
  		if (comparePaths(generatePath(node), limit) < 0) {
  			result.add(node);
  		}
  	}
  	
  	return result;
  }

  /**
   * Return list1 nodes which are after 'list2.first()' node in document order.
   * If list2 has no elements return a copy of list1.
   */
  public static LinkedList set_trailing(LinkedList list1, LinkedList list2) {
  	if (list2.size() == 0) {
  		return new LinkedList(list1);
  	}
  	if (list1.indexOf(list2.getFirst()) == -1) {
  		return new LinkedList();
  	}
  	
  	int[] limit = generatePath((Node)list2.getFirst());
  	LinkedList result = new LinkedList();
  	for (ListIterator it = list1.listIterator(); it.hasNext(); ) {
  		Node node = (Node)it.next();
  		
  		// Check to include
  		int[] path = generatePath(node);
  		if (comparePaths(path, limit) > 0 && !Arrays.equals(path, limit)) {
  			result.add(node);
  		}
  	}
  	
  	return result;
  }
  
  /**
   * Generate an ID for the specified node according with its position within document.
   */
  public static String set_generate_id(LinkedList list) {
  	// An ID will be generated only for the first node of the list
  	if ((list.size() == 0) || ((Node)list.getFirst()).getNodeType() == Node.ATTRIBUTE_NODE) {
  		return "";
  	}
  	
  	int path[] = generatePath((Node)list.getFirst());
  	// A one-element path means a direct child of the document, and that always gets the fixed ID
  	// "-1".
  	if (path.length == 1) {
  		return "-1";
  	}
  	
  	StringBuffer buff = new StringBuffer(path.length * 3);
  	// The leading step, the position under the document, is skipped, so a path [1,3,2] becomes
  	// "3.2".
  	for (int i = 1; i < path.length; i++) {
  		buff.append(path[i]);
  		if (i < path.length - 1) {
  			buff.append('.');
  		}
  	}
  	return buff.toString();
  }
  
  /** Checks if two sets are equal. */
  public static boolean eq(AtomicObject atom1, AtomicObject atom2) {
  	// Nodesets, remove comment nodes, compare the rest
  	if ((atom1.getType() == 1) && (atom2.getType() == 1)) {
  	  LinkedList list1 = (LinkedList)atom1.getTarget();
  	  LinkedList list2 = (LinkedList)atom2.getTarget();

    	// The comment nodes are removed from the operands' own lists, so callers see their
    	// node-sets changed.
    	clearComments(list1);
    	clearComments(list2);
    	
    	if (list1.size() != list2.size()) {
    		return false;
    	}
    	ListIterator it1 = list1.listIterator();
    	ListIterator it2 = list2.listIterator();
    	for ( ; it1.hasNext(); ) {
    		// Here the size matches
    		if (compareNodes((Node)it1.next(), (Node)it2.next()) == false) {
    			return false;
    		}
    	}
    	return true;
  	}
  	// Other types
  	else {
  		// Non-node-set operands go to the general comparison with operator code 4.
  		return relAnalizer.compare(atom1, atom2, (short) 4);
  	}
  }

  /** Order nodes in 'natural' order */
  public static LinkedList set_order(LinkedList nodes) {
  	return orderNodes(nodes, true);
  }
  
  /** Order nodes in reverse order */
  public static LinkedList set_reverse(LinkedList nodes) {
  	return orderNodes(nodes, false);
  }
  
  public static LinkedList set_eval(String xpath, Node context) {
  	if (xpath.trim().length() == 0) {
  		return new LinkedList();
  	}
  	try {
			// Just in case
			AxisObject.setUsesContext();
			// Parse
			AtomicObject res = MainXPath.processInternalXPath(xpath, context);
			if (res.getType() == 1) {
				return (LinkedList)res.getTarget();
			}
		}
		catch(Exception pe) {
			/* Just return empty set */
		}
		return new LinkedList();
  }
  
  public static Boolean bool_eval(String xpath, Node context) {
  	if (xpath.trim().length() == 0) {
  		return new Boolean(false);
  	}
  	
  	try {
			// Just in case
			AxisObject.setUsesContext();
			// Parse
			AtomicObject res = MainXPath.processInternalXPath(xpath, context);
			
			// Convert
			Executor.toBoolean(res);
			return (Boolean)res.getTarget();
		}
		catch(Exception pe) {
			/* Just return false */
		}
		return new Boolean(false);
  }
  
  /** Retrieve the document name for the stored context */
  public static String doc_name(AtomicObject atom) {
  	/* If not 'nodeset', return "" */
		if (atom.getType() != 1) {
			return "";
		}

		LinkedList nodes = (LinkedList)atom.getTarget();
		/* If empty return "" */
		if (nodes.size() == 0) {
			return "";
		}
		
		/* Get the document name */
		return doc_name((Node)nodes.getFirst());
  }
  
  /** Retrieve the document name for the given context */
  public static String doc_name(Node context) {
		Document doc = (context.getNodeType() == Node.DOCUMENT_NODE) ? (Document)context : context.getOwnerDocument();
		return doc.getDocumentURI();
  }
  
  /** Return if the given node is not valid according to the errors
  	  of the current document.
  */
  public static Boolean isContextInvalid(Node context) {
  	Long current = Memory.getMemory().getCurrent();
  	if (current == null) {
  		return new Boolean(false);
  	}
  	
  	// Just in case we didn't execute first setUsesContext
  	AxisObject.setUsesContext();
  	// Check
  	Errors err = Memory.getMemory().getDocumentErrors(current);
  	return new Boolean(err.isValid(context) == false);
  }
  
  // Common functions
  
  private static LinkedList orderNodes(LinkedList nodes, final boolean order) {
  	if (nodes.size() <= 1) {
  		return new LinkedList(nodes);
  	}	

		// The map key is the int[] object itself, which is hashed by identity. Lookup after
		// sorting works only because the same array instances are kept in paths.
		HashMap map = new HashMap(nodes.size() * 4 / 3);
		int[][] paths = new int[nodes.size()][];
		int index = 0;
		for (ListIterator it = nodes.listIterator(); it.hasNext(); ) {
			Node realNode = (Node)it.next();
			Node node = null;
			
			// Generate node path
			if (realNode.getNodeType() == Node.ATTRIBUTE_NODE) {
				node = ((Attr)realNode).getOwnerElement();
			}
			else {
				node = realNode;
			}
			int[] path = generatePath(node);
			paths[index++] = path;
			map.put(path, realNode);
		}

		Arrays.sort(paths, new Comparator() {
			public int compare(Object o1, Object o2) {
			  return comparePaths((int[])o1, (int[])o2);
			}
			public boolean equals(Object o) {
				return compare(this, o) == 0;
			}
		});
		LinkedList sorted = new LinkedList();
		for (int i = 0; i < paths.length; i++) {
			if (order) {
				sorted.add(map.get(paths[i]));
			}
			else {
				// Adding at the front while walking the ascending order gives descending document
				// order.
				sorted.addFirst(map.get(paths[i]));
			}
		}
		return sorted;
  }
  
  private static LinkedList clearComments(LinkedList list) {
  	// Remove comments
  	for (ListIterator it = list.listIterator(); it.hasNext(); ) {
  		if (((Node)it.next()).getNodeType() == Node.COMMENT_NODE) {
  			it.remove();
  		}
  	}
  	return list;
  }
  
	/* Compare two nodes as per eq operator */
  private static boolean compareNodes(Node node1, Node node2) {
  	// Equality is structural: attributes by name and value, text by string form, elements
  	// recursively. Comments are ignored and other node kinds never match.
  	if (node1.getNodeType() != node2.getNodeType()) {
  		return false;
  	}
  	
  	switch (node1.getNodeType()) {
	    case Node.ATTRIBUTE_NODE:
	    	// Name should be equals and value
	    	return (node1.getNodeName().equals(node2.getNodeName())) &&
	    	       (node1.getNodeValue().equals(node2.getNodeValue()));
	  	case Node.TEXT_NODE:
	  	case Node.CDATA_SECTION_NODE:
	    	// Return comparation
	    	return node1.toString().equals(node2.toString());

	  	case Node.ELEMENT_NODE:
	  	  // Compare name
	  		if (!node1.getNodeName().equals(node2.getNodeName())) {
	  			return false;
	  		}
	  		
	  		// Compare attributes
	  		NamedNodeMap attrs1 = ((Element)node1).getAttributes();
	  		if (attrs1 == null && ((Element)node2).getAttributes() != null) {
	  			return false;
	  		}
	  		// Attribute counts have to match before the name lookup, so the extra attributes on
	  		// node2 are also caught.
	  		if (attrs1.getLength() != ((Element)node2).getAttributes().getLength()) {
	  			return false;
	  		}
	  		for (int i = 0; i < attrs1.getLength(); i++) {
	  			Attr attr1 = (Attr)attrs1.item(i);
	  			// Attributes are matched by name and not by position, so attribute order does not
	  			// matter.
	  			Attr attr2 = ((Element)node2).getAttributeNode(attr1.getName());
	  			if (attr2 == null) {
	  				return false;
	  			}
	  			if (!attr1.getValue().equals(attr2.getValue())) {
	  				return false;
	  			}
	  		}

	  		/* Compare children */
	  		LinkedList ch1 = clearComments(DOMUtils.pickChildren(node1));
	  		LinkedList ch2 = clearComments(DOMUtils.pickChildren(node2));
	  		if (ch1.size() != ch2.size()) {
	  			return false;
	  		}
	  		
	  		// For each child compare them in document order
	  		ListIterator it1 = ch1.listIterator();
				ListIterator it2 = ch2.listIterator();
				for ( ; it1.hasNext(); ) {
					if (compareNodes((Node)it1.next(), (Node)it2.next()) == false) {
						return false;
					}
				}
				return true;
	  	default:
    		// Other node types are not supported
    		return false;
  	}
  }
  
  /**
   * Lexicographic comparison by position, where a prefix (an ancestor) sorts first. Identical
   * paths return 1, never 0.
   */
  public static int comparePaths(int[] path1, int[] path2) {
		int min = Math.min(path1.length, path2.length);
		for (int i = 0; i < min; i++) {
			if (path1[i] > path2[i]) {
				return 1;
			}
			else if (path1[i] < path2[i]) {
				return -1;
			}
		}

		// Longest branch means later in the tree
		if (min < path2.length) {
			return -1;
		}
		else {
			return 1;
		}
  }

  /** Find attribute position in NamedNodeMap */
	private static int indexOf(NamedNodeMap attrList, Node attr) {
		if (attrList == null) {
			return -1;
		}
		for (int i = 0; i < attrList.getLength(); i++) {
			if (attrList.item(i) == attr) {
				return i;
			}
		}
		return -1;
	}
  
  /** Calculates node position within document as list of 
      numbers.
      If node is attribute the last number is negative, so
      -1 for first and so on.
  */
  public static int[] generatePath(Node node) {
  	int depth = 0;
  	Node temp = node;
  	// Depth counts the steps to the document node, so a root element has a path of length 1.
  	while (temp.getNodeType() != Node.DOCUMENT_NODE) {
  		depth++;
  		temp = temp.getParentNode();
  	}
  	
  	int[] path = new int[depth];
  	for (int i = depth - 1; i >= 0; i--) {
  		// An attribute step is -(index + 1), so it sorts before every child position, which starts
  		// at 1.
  		if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
  			path[i] = - (indexOf(((Attr)node).getOwnerElement().getAttributes(), 
  											       node) + 1);
  		}
  		else {
  			// Positions are 1-based, counting all previous siblings, including text and comment
  			// nodes.
  			int cn = 1;
	  		temp = node;
	  		while (temp.getPreviousSibling() != null) {
	  			temp = temp.getPreviousSibling();
	  			cn++;
	  		}
	  		path[i] = cn;
  		}
  		node = node.getParentNode();
  	}
		return path;
	}
}
