package clark.editor.XMLTree;

import clark.common.DOMUtils;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.xpath.lib.SetsLib;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Common Tree Model to be used in all editors.
 */
public class XMLTreeModelZ
extends DefaultTreeCellRenderer
implements TreeModel, TopicPublisher {
	
	/**
	 * A simple list to keep a list of model listeners.
	 */
	private LinkedList listeners = new LinkedList();
	
	/**
	 * Current document of the model.
	 */
	protected Document doc;
	
	/**
	 * Clark internal index of the document the 
	 * model refers to.
	 */
	private Long docIndex = null;
	
	/**
	 * The XMLTree associated with the model
	 */
	private XMLTree parent;
	
	/**
	 * Element in the itnernal "Copy" buffer.
	 */
	public static Node copyElement = null;
	
	/**
	 * Boolean flag asking the model to behave in ways
	 * required by the aternative editors. It hides
	 * comments, etc.
	 */
	private boolean insertFromTool = false;
	
	/**
	 * Creates a model without an active document 
	 * (to be provisioned later).
	 * 
	 * @param parent is the associated XMLTree
	 */
	public XMLTreeModelZ(XMLTree parent) {
		
		doc = DOMFactory.getEmptyDocument(null);
		this.parent = parent;
	}
	
	/**
	 * Resets the internal document and removes the listeners. 
	 */
	public void clear() {
		
		this.docIndex = null;
		// After clear the model has no tree and no document, so setDocument or selectNode with
		// unfold would fail until a new parent is supplied.
		this.parent = null;
		
		doc = DOMFactory.getEmptyDocument(null);
		// Listeners are pointed at an empty document before doc is set to null, so views drop
		// their old nodes and never see a null root.
		fireTreeStructureChanged(this, new Object[] {doc}, null, null);
		doc = null;
		
		listeners.clear();
	}
	
	/**
	 * Provisions the tree model with a new document.
	 * 
	 * @param doc is a DOM Document
	 * @param docIndex is the associated Clark internal index
	 */
	public void setDocument(Document doc, Long docIndex) {
		
		this.doc = doc;
		this.docIndex = docIndex;
		// The cell renderer layout is chosen by the DTD name of the new document.
		parent.cellRenderer.layout = Memory.getMemory().getDTDTreeLayout(
				Memory.getMemory().getDocumentDTDName(docIndex));
		fireTreeStructureChanged(this, new Object[] {this.doc}, null, null);
	}
	
	/**
	 * @return Clark internal index of the document the model refers to
	 */
	public Long getDocIndex() {
		
		return docIndex;
	}
	
	/* TREE MODEL INTERFACE
	 */
	
	public void addTreeModelListener(TreeModelListener l) {
		
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	public Object getChild(Object parent, int index) {
		
		return ((Node) parent).getChildNodes().item(index);
	}
	
	public int getChildCount(Object parent) {
		
		// A null parent gives -1 instead of throwing.
		if (parent == null) return -1;
		return ((Node) parent).getChildNodes().getLength();
	}
	
	public int getIndexOfChild(Object parent, Object child) {
		
		if (parent == null || child == null) {
			return -1;
		}
		Node tempN = ((Node) parent).getFirstChild();
		int result = 0;
		while (tempN != null) {
			if (child.equals(tempN)) {
				return result;
			}
			result++;
			tempN = tempN.getNextSibling();
		}
		return -1;
	}
	
	public Object getRoot() {
		
		return this.doc;
	}
	
	public boolean isLeaf(Object node) {
		
		return ((Node) node).getFirstChild() == null;
	}
	
	public void removeTreeModelListener(TreeModelListener l) {
		
		listeners.remove(l);
	}
	
	/**
	 * Allows to set value at a specified path from the tree model data.
	 * 
	 * Convenience method. When the last element in the path is
	 * just a child without children offspring - a character data
	 * element, method permits to set a new data value by editing
	 * the node label.
	 * 
	 * @param path - node's path in the model
	 * @param newValue - new value of the node. It is a string
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		
		Node aNode = (Node) path.getLastPathComponent();
		if (newValue instanceof String) {
			if (aNode.getNodeType() == Node.TEXT_NODE
					|| aNode.getNodeType() == Node.COMMENT_NODE) {
				String newData = (String) newValue;
				// Only a real change of the text is stored; an unchanged label adds no undo entry
				// and no modified flag.
				if (!newData.equals(aNode.toString())) {
					Memory.getMemory().setCurrentModified(true);
					// An empty label deletes the node instead of leaving an empty text or comment
					// node.
					if (newData.length() <= 0) {
						/* empty string: delete node physically */
						Node prev = DOMUtils.findPrecedingNode(aNode);
						UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
						undo.putEvent(1, aNode);
						undo.undoCompleted();
						deleteNode(aNode);
						selectNode(DOMUtils.findFollowingNode(prev), false);
						return;
					} else {
						/* save new string into character data node */
						UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
						// The old and new text are recorded as a pair, and the pair is then marked
						// as a replacement so undo can restore the old text in one step.
						undo.putTextChange(aNode, aNode.toString(), 0, true);
						undo.putTextChange(aNode, newData, 0, false);
						undo.setLastTextChangeEventAsReplacement();
						((CharacterData) aNode).setData(newData);
						repaintNode(aNode);
					}
				}
			}
		}
		// Without listeners no change event is built; the edit above has already been applied.
		if (listeners.size() == 0) return;
		Node parent = aNode.getParentNode();
		if (parent != null) {
			int aIndex = getIndexOfChild(parent, aNode);
			if (aIndex > -1) {
				int[] childIndices = { aIndex };
				Node[] childNodes = { aNode };
				// Listeners get the parent path together with the index and node of the changed
				// child.
				fireTreeNodeChanged(this, path.getParentPath().getPath(),
						childIndices, childNodes);
			}
		}
	}

	/* NOTIFICATION MECHANISM FOR TREE MODEL LISTENERS
	 */
	
	/**
	 * Notification method to listeners that node has been changed.
	 * 
	 * @param source - model
	 * @param path - path to the node that has changed
	 * @param indices - an array of indices of the changed child nodes
	 * @param children - an array of modified children
	 */
	public void fireTreeNodeChanged(Object source, Object[] path, int[] indices,
			Object[] children) {
		
		Object[] snapshot = listeners.toArray();
		TreeModelEvent modelEvent = null;
		// Listeners are called from a snapshot in reverse order, so a listener can add or remove
		// itself during notification.
		for (int i = snapshot.length - 1; i >= 0; i--) {
			modelEvent = new TreeModelEvent(source, path, indices, children);
			((TreeModelListener) snapshot[i]).treeNodesChanged(modelEvent);
		}
	}
	
	/**
	 * Notification method to listeners that nodes have been removed.
	 * 
	 * @param source - model
	 * @param path - path to the parent of removed children
	 * @param indices - an array of former indices to removed child nodes
	 * @param children - an array of removed children
	 */
	protected void fireTreeNodeRemoved(Object source, Object[] path, int[] indices,
			Object[] children) {
		
		Object[] snapshot = listeners.toArray();
		TreeModelEvent modelEvent = null;
		for (int i = snapshot.length - 1; i >= 0; i--) {
			modelEvent = new TreeModelEvent(source, path, indices, children);
			((TreeModelListener) snapshot[i]).treeNodesRemoved(modelEvent);
		}
	}
	
	/**
	 * Notification method to listeners that nodes have been inserted.
	 * 
	 * @param source - model
	 * @param path - path to the parent of inserted nodes
	 * @param indices - an array of new indices of inserted nodes
	 * @param children - an array of inserted nodes
	 */
	protected void fireTreeNodeInserted(Object source, Object[] path, int[] indices,
			Object[] children) {
		
		Object[] snapshot = listeners.toArray();
		TreeModelEvent modelEvent = null;
		for (int i = snapshot.length - 1; i >= 0; i--) {
			modelEvent = new TreeModelEvent(source, path, indices, children);
			((TreeModelListener) snapshot[i]).treeNodesInserted(modelEvent);
		}
	}
	
	/**
	 * Notification method to listeners that structure of the tree
	 * has been changed entrirely.
	 * 
	 * @param source is the model
	 * @param path - path to the parent of inserted nodes
	 * @param indices - an array of new indices of inserted nodes.
	 * 			null if only structure of the root is affected
	 * @param children - an array of inserted nodes.
	 * 			null if only structure of the root is affected.
	 */
	public void fireTreeStructureChanged(Object source, Object[] path, int[] indices,
			Object[] children) {
		
		Object[] snapshot = listeners.toArray();
		TreeModelEvent modelEvent = null;
		for (int i = snapshot.length - 1; i >= 0; i--) {
			modelEvent = new TreeModelEvent(source, path, indices, children);
			((TreeModelListener) snapshot[i]).treeStructureChanged(modelEvent);
		}
	}
	
	/**
	 * Updates nodes listed in a linked list and possible their children.
	 * 
	 * @param nodes are nodes to be updated
	 */
	public void updateTreeNodes(LinkedList nodes) {
		
		ListIterator iter = nodes.listIterator();
		while (iter.hasNext()) {
			fireTreeStructureChanged(this, 
					DOMUtils.getPath((Node) iter.next()), null, null);
		}
	}

	/* GENERAL METHODS TO MODIFY DATA MODEL
	 */
	
	/**
	 * Renames an element without need to remove it 
	 * in order to obtain a new child list.
	 * 
	 * @param node is the node or an element to be renamed. This method 
	 * 			accepts only elements
	 * @param newName is the new name to be assigned
	 * @param dtd is the DTD of the document for adjustments of valid 
	 * 			attributes associated with the element
	 * @param errors holds the IDREF and ID attributes of the document 
	 * 			that will be updated with the renaming
	 * @return the renamed element, or null if nothing was renamed
	 */
	public Element renameNode(Node node, String newName, DTD dtd, Errors errors) {
		
		// Only elements can be renamed; a name that is the same or any other node type returns
		// null.
		if (node.getNodeType() != Node.ELEMENT_NODE) return null;
		if (node.getNodeName().equals(newName)) return null;
		// ID and IDREF entries are removed under the old name and added again under the new one,
		// since the DTD can give an attribute a different type for each element.
		errors.fixIDs(node, false, false, dtd);
		node = node.getOwnerDocument().renameNode(node, "", newName);
		errors.fixIDs(node, true, false, dtd);
		repaintNode(node);
		valueForPathChanged(new TreePath(DOMUtils.getPath(node)), node);
		return (Element) node;
	}
	
	/**
	 * Renames an attribute of an element without need to remove the element 
	 * in order to obtain a new child list. Modifies the model so that 
	 * external listeners get this information.
	 * 
	 * @param attr is the attribute to be renamed.
	 * @param newName is the new name to be assigned
	 * @param dtd is the DTD of the document for adjustments of valid 
	 * 			attributes associated with the element
	 * @param errors holds the IDREF and ID attributes of the document 
	 * 			that will be updated with the renaming
	 * @return the renamed attribute, or null if the name is unchanged
	 */
	public Attr renameAttribute(Attr attr, String newName, DTD dtd, Errors errors) {
		
		if (attr.getName().equals(newName)) return null;
		errors.fixIDs(attr.getOwnerElement(), false, false, dtd);
		// Document.renameNode may return a different node object, so the returned attribute is
		// used from here on.
		Attr newAttr = (Attr) attr.getOwnerDocument().renameNode(attr, "", newName);
		errors.fixIDs(newAttr.getOwnerElement(), true, false, dtd);
		repaintNode(newAttr.getOwnerElement());
		valueForPathChanged(new TreePath(DOMUtils.getPath(
				newAttr.getOwnerElement())), newAttr.getOwnerElement());
		return newAttr;
	}
	
	
	/**
	 * Inserts a new node into the tree model.
	 * 
	 * @param parent is the parent in the tree.
	 * @param tag is the tag of the new node.
	 * @param pos is the position of the node in the parent's list.
	 * 		If the position is -1, node will be appended as 
	 * 		the last in the line.
	 */
	protected Node insertNewNode(Node parent, String tag, int pos) {
		
		Node child;
		// A tag starting with "#PCDATA" creates a text node whose content is the rest of the tag
		// after those 7 characters.
		if (!tag.startsWith("#PCDATA")) {
			child = doc.createElement(tag);
			// This uses the DTD of the current document from Memory, not of docIndex, to add the
			// attribute defaults.
			DTD dtd = Memory.getMemory().getDocumentDTD(Memory.getMemory().getCurrent());
			if (dtd != null) {
				XMLParser.expandAttributes((Element) child, dtd);
			}
		} else {
			child = doc.createTextNode(tag.substring(7));
		}
		insertNode(child, parent, pos);
		return child;
	}
	
	/**
	 * Changes a parent node for a selected list of children.
	 * 
	 * @param newP is the name of a new parent node.
	 * @param children is the list of children nodes
	 * 		whose parent must be replaced.
	 */
	public Node changeParent(String newP, LinkedList children) {
		
		Element newParent = doc.createElement(newP);
		return changeParent(newParent, children);
	}
	
	/**
	 * Changes a parent node for a selected list of children.
	 * 
	 * @param newParent is a new parent node.
	 * @param children is the list of children nodes
	 * 		whose parent must be replaced with the new parent.
	 */
	public Node changeParent(Element newParent, LinkedList children) {
		
		Node oldParent = ((Node) children.getFirst()).getParentNode();
		int pos = 0;
		// The right sibling of the last child is read before moving so the new parent can take the
		// place of the moved run.
		Node rightSibl = ((Node) children.getLast()).getNextSibling();
		// Under the document node pos stays 0, because the root element is the only element child
		// there.
		if (oldParent.getNodeType() != Node.DOCUMENT_NODE) {
			pos = getIndexOfChild(oldParent, children.getFirst());
		}
		/* add temporary attributes */
		DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
		if (dtd != null) {
			XMLParser.expandAttributes(newParent, dtd);
		}
		/* move nodes */
		ListIterator i = children.listIterator();
		while (i.hasNext()) {
			Node child = (Node) i.next();
			// The children are moved in list order, so the list must be in document order to keep
			// their order.
			oldParent.removeChild(child);
			newParent.appendChild(child);
		}
		if (rightSibl == null) {
			oldParent.appendChild(newParent);
		} else {
			oldParent.insertBefore(newParent, rightSibl);
		}
		/* fix IDTable - validations after modifications */
		Memory.getMemory().getDocumentErrors(docIndex).fixIDs(newParent, true, false, dtd);
		/* re-structure the tree */
		fireTreeStructureChanged(this, DOMUtils.getPath(oldParent), null, null);
		/* event publishing */
		Hashtable info = new Hashtable();
		info.put("NEW_PARENT", newParent);
		info.put("POS", new Integer(pos));
		ClarkEvent event = new ClarkEvent(2005, docIndex,
				0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
		return newParent;
	}
	
	/**
	 * Turns on cleaning comments from the tree model.
	 * It occurs when the model is used by alternative
	 * editors.
	 * 
	 * @param value is the decision what to do with comments
	 */
	public void setInsertFromTool(boolean value) {
		
		insertFromTool = value;
	}
	
	/**
	 * Inserts a node into the tree model.
	 * 
	 * @param node is the fresh node to be inserted into the tree model.
	 * @param parent is the parent of the node.
	 * @param pos is the position of the node among parent's children.
	 * 	If the last node is the left sibling of the inserted node, position
	 * 	will aim at it, not after it. Position appends node as the last in the list,
	 * 	if node with such a position does not exist.
	 */
	public void insertNode(Node node, Node parent, int pos) {
		
		/* comment cleaning mode update */
		int countCommentNode = 0;
		LinkedList remainingChildren = DOMUtils.pickChildren(parent);
		if (insertFromTool) {
			// In tool mode comments are dropped from the working list so that pos counts only
			// non-comment children; the loop stops once it reaches pos, so only comments before
			// the target are counted.
			for (int i = 0; i < remainingChildren.size(); i++) {
				Node isComment = (Node) remainingChildren.get(i);
				if (isComment.getNodeType() == Node.COMMENT_NODE) {
					remainingChildren.remove(i);
					i--;
					countCommentNode++;
				}
				// Removal shifts later entries left, so i is decremented after removing a comment
				// and the same index is checked again before comparing with pos.
				if (i == pos) {
					break;
				}
			}
		}
		// A negative or too-large pos appends the node, and pos is set to the end index so the
		// event and the LEFT_SIBLING lookup match the real position.
		if (pos < remainingChildren.size() && pos >= 0) {
			parent.insertBefore(node, (Node) remainingChildren.get(pos));
		} else {
			pos = remainingChildren.size();
			parent.appendChild(node);
		}
		/* update the model */
		DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
		Memory.getMemory().getDocumentErrors(docIndex).fixIDs(node, true, true, dtd);
		// Listeners see every child including comments, so the comments skipped before the
		// insertion point are added back to get the real index.
		int[] childIndices = { pos + countCommentNode };
		Node[] childNodes = { node };
		if (childIndices[0] != -1) {
			fireTreeNodeInserted(this, DOMUtils.getPath(parent), childIndices, childNodes);
		}
		
		/* event publishing */
		Hashtable info = new Hashtable();
		info.put("TAG", node);
		info.put("PARENT", parent);
		// At pos 0 there is no left sibling, so the key is left out.
		if (pos != 0) info.put("LEFT_SIBLING",
				remainingChildren.get(pos - 1));
		ClarkEvent event = new ClarkEvent(2003, docIndex,
				0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}
	
	
	/**
	 * Replaces an existing node in the tree model with another.
	 * 
	 * @param newNode is the node to be inserted into the tree model.
	 * @param parent is the parent of the node.
	 * @param pos is the position of the node among parent's children.
	 */
	public void replaceNode(Node newNode, Node parent, int pos) {
		
		/* remove and correct the internal representation */
		Node oldNode = (Node) getChild(parent, pos);
		// The next sibling is kept so the new node goes into exactly the place of the old one.
		Node nextSibling = oldNode.getNextSibling();
		DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
		parent.removeChild(oldNode);
		Errors errors = Memory.getMemory().getDocumentErrors(docIndex);
		// The old node's IDs and errors are cleared before the new node is added, so ID entries
		// that appear in both do not clash.
		errors.fixIDs(oldNode, false, true, dtd);
		errors.removeFromErrors(oldNode, true);
		/* update the model */
		int[] childIndices = { pos };
		Node[] childNodes = { oldNode };
		if (childIndices[0] != -1) {
			fireTreeNodeRemoved(this, DOMUtils.getPath(parent), childIndices, childNodes);
		}
		if (nextSibling == null) {
			parent.appendChild(newNode);
		} else {
			parent.insertBefore(newNode, nextSibling);
		}
		/* re-inserts the modified node. before validation */
		errors.fixIDs(newNode, true, true, dtd);
		childNodes[0] = newNode;
		if (childIndices[0] != -1) {
			fireTreeNodeInserted(this, DOMUtils.getPath(parent), childIndices, childNodes);
		}
		/* event publishing */
		Hashtable info = new Hashtable();
		info.put("NEW_NODE", newNode);
		info.put("OLD_NODE", oldNode);
		info.put("PARENT", parent);
		ClarkEvent event = new ClarkEvent(2026, 
				docIndex, 0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}
	
	/**
	 * Announces a replacement of a node in the tree model without
	 * changing its internal representation.
	 * 
	 * @param newNode is the node to be inserted into the tree model.
	 * @param parent is the parent of the node.
	 * @param pos is the position of the node among parent's children.
	 */
	public void replaceNodeWithoutValidation(Node newNode, Node parent, int pos) {
		
		/* update the model */
		int[] childIndices = { pos };
		Node[] childNodes = { newNode };
		// Listeners see a remove and an insert of the same node at the same index, which refreshes
		// it while the DOM stays the same.
		fireTreeNodeRemoved(this, DOMUtils.getPath(parent), childIndices, childNodes);
		fireTreeNodeInserted(this, DOMUtils.getPath(parent), childIndices, childNodes);
		/* event publishing */
		Hashtable info = new Hashtable();
		info.put("NEW_NODE", newNode);
		info.put("OLD_NODE", newNode);
		info.put("PARENT", parent);
		ClarkEvent event = new ClarkEvent(2026, 
				docIndex, 0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}
	
	/**
	 * Removes a node from the tree model and moves its children
	 * into the place of the node.
	 * 
	 * @param node - node to be removed
	 * @param correctTextSiblings is an information whether
	 * 			it is necessary to merge neighbouring text siblings
	 */
	public void removeNode(Node node, boolean correctTextSiblings) {
		
		// Children of the document node are never removed, because the document may have only one
		// root element.
		if (node.getParentNode() == doc) return;
		Node parent = node.getParentNode();
		// The child count is read before the node is detached so the arrays for the second
		// notification have the right size.
		int size = getChildCount(node);
		int pos = getIndexOfChild(parent, node);
		Node nextS = node.getNextSibling();
		// The next sibling is taken before the node is detached so its children can be inserted
		// where it was.
		parent.removeChild(node);
		/* correct internal indices */
		DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
		Errors errors = Memory.getMemory().getDocumentErrors(docIndex);
		errors.fixIDs(node, false, false, dtd);
		errors.removeFromErrors(node, false);
		/* actual removal and update of the model */
		int i = pos;
		int[] childIndices = { pos };
		Node[] childNodes = { node };
		fireTreeNodeRemoved(this, DOMUtils.getPath(parent), childIndices, childNodes);
		/* prepare data for second notification about model change */
		childIndices = new int[size];
		childNodes = new Node[size];
		ListIterator iter = DOMUtils.pickChildren(node).listIterator();
		/* fix the remaining internal structure */
		while (iter.hasNext()) {
			Node child = (Node) iter.next();
			if (nextS != null) {
				parent.insertBefore(child, nextS);
			} else {
				parent.appendChild(child);
			}
			childIndices[i - pos] = i;
			childNodes[i - pos] = child;
			i++;
		}
		/* update changed children */
		fireTreeNodeInserted(this, DOMUtils.getPath(parent), childIndices, childNodes);
		/* check if text nodes must be condensed */
		if (correctTextSiblings) correctTextSiblings(parent);
	}
	
	/**
	 * Removes a node from the tree model, but all adjustments
	 * are done through publishing events.
	 * 
	 * @param node - node to be removed
	 */
	public void deleteNode(Node node) {
		
		/* event publishing */
		Hashtable info = new Hashtable();
		info.put("ELEMENT", node);
		ClarkEvent event = new ClarkEvent(2001, docIndex,
				0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}
	
	/**
	 * Replaces one node with all contents of the fragment.
	 * 
	 * @param target is the deleted node.
	 * @param fragment is the fragment that is copied to the location
	 * 		where the deleted node was placed.
	 */
	public void replaceNodeWithFragment(Node target, DocumentFragment fragment) {
		
		Node parent = target.getParentNode();
		// Only element children are replaced; under the document node nothing happens.
		if (parent.getNodeType() != Node.ELEMENT_NODE) return;
		int pos = getIndexOfChild(parent, target);
		deleteNode(target);
		
		/* insert children of the fragment into the tree */
		ListIterator iter = DOMUtils.pickChildren(fragment).listIterator();
		while (iter.hasNext()) {
			// Each fragment child goes in at pos and pos grows by one, so the children keep their
			// order in place of the target.
			insertNode((Node) iter.next(), parent, pos);
			pos++;
		}
	}
	
	/**
	 * Moves a node in the tree.
	 * 
	 * @param child - node to be moved.
	 * @param offset - magnitude and direction of moving.
	 */
	public void moveChild(Node child, int offset) {
		
		Node parent = child.getParentNode();
		int pos = getIndexOfChild(parent, child);
		// A positive offset moves the node toward the start; the result is clamped to the parent's
		// child range.
		pos -= offset;
		if (pos < 0) pos = 0;
		int all = getChildCount(parent);
		if (pos >= all) pos = all - 1;
		Node leftSibling = null;
		// Moving toward the end inserts before the node one place further on, because the node
		// itself still sits ahead of the target until it is removed.
		if (offset < 0) {
			pos++;
		}
		// When pos passes the last child there is no node to insert before, and the child is
		// appended.
		if (pos < all) {
			leftSibling = (Node) getChild(parent, pos);
		}
		/* DOM update */
		parent.removeChild(child);
		if (leftSibling == null) {
			parent.appendChild(child);
		} else {
			parent.insertBefore(child, leftSibling);
		}
	}

	/* LOCAL UTILITY METHODS
	 */
	
	/**
	 * Sorts a list of Tag nodes in in alphabetical order.
	 *  
	 * @param list is the string list of tags
	 */
	public static void sortStringList(List list) {
		
		if (list == null) return;
		int i = 0;
		while (i < list.size() - 1) {
			if (((String) list.get(i))
					.compareToIgnoreCase((String) list.get(i + 1)) > 0) {
				// List.set returns the previous value, so this single line swaps the entries at i
				// and i + 1.
				list.set(i, list.set(i + 1, list.get(i)));
				// After a swap at index 0 there is nothing to the left to recheck, so the scan
				// moves forward instead.
				if (i > 0) {
					i--;
				} else {
					i++;
				}
			} else {
				i++;
			}
		}
	}

	/**
	 * Merges and removes character data of neighbouring children identified
	 * by nodes in a set.
	 * 
	 * @param nodes is set of nodes to be corrected
	 */
	public void correctTextSiblings(HashSet nodes) {
		
		if (nodes.size() == 0) return;
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Node parent = (Node) iter.next();
			// Parents that have left the tree since being collected are skipped.
			if (DOMUtils.isAlive(parent)) {
				correctTextSiblings(parent);
			}
		}
	}
	
	/**
	 * Merges neighbouring text children of a node. The method invokes
	 * a code that removes a child from the model.
	 * Generates events accordingly.
	 * 
	 * @param node is a node whose children must be merged
	 */
	public void correctTextSiblings(Node node) {
		
		UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
		Node child = node.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				Node nextCh = child.getNextSibling();
				// Stop at the last child; there is nothing left to merge with.
				if (nextCh == null) break;
				if (nextCh.getNodeType() == Node.TEXT_NODE) {
					// The merged text is built before deleteNode runs, because the deletion is
					// done by event handlers and nextCh may already be detached afterwards.
					String newVal = child.toString() + nextCh.toString();
					if (undo != null) {
						undo.putEvent(3, nextCh);
					}
					deleteNode(nextCh);
					if (undo != null) {
						undo.putEvent(6, child);
					}
					/* event publishing */
					Hashtable info = new Hashtable();
					info.put("NODE", child);
					info.put("TEXT", newVal);
					ClarkEvent event = new ClarkEvent(2002, 
							docIndex, 0, true, this, info);
					ClarkEditor.EVENT_MANAGER.topicPublish(event);
					/* check the same child against its new next sibling */
					continue;
				} else {
					child = child.getNextSibling();
				}
			}
			child = child.getNextSibling();
		}
	}
	
	/**
	 * Merges neighbouring text children of a node and of all its
	 * descendant elements RECURSIVELY.
	 * 
	 * @param node is a node whose children must be merged
	 */
	public void correctTextSiblingsDeep(Node node) {
		
		if (node.getNodeType() != Node.ELEMENT_NODE) return;
		correctTextSiblings(node);
		ListIterator it = DOMUtils.pickChildren(node).listIterator();
		while (it.hasNext()) {
			Node child = (Node) it.next();
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				correctTextSiblingsDeep(child);
			}
		}
	}
	
	/**
	 * Sets a splitting position in text.
	 * @param textNode is a Java DOM node with text data
	 * @param index is a position in the character data at which the string can be split
	 * @param fromUndo is true when called from the undo module; the new text
	 * 	node is then removed from the tree again and its insertion is not announced.
	 * @return the new text node, or the original node if the index is out of bounds
	 */
	public Node splitTextNode(Text textNode, int index, boolean fromUndo) {
		
		// An index of 0 or the full length would leave an empty text node, so the original node is
		// returned unchanged.
		if (index >= textNode.getData().length() || index <= 0) /* out of bounds */
			return textNode;
		/* DOM modification */
		Text newTextNode = textNode.splitText(index);
		if (fromUndo) {
			// After splitText the new node is the next sibling; in undo mode it is removed again
			// so only the shortened text remains.
			Node nextSibling = textNode.getNextSibling();
			if (nextSibling != null) {
				nextSibling.getParentNode().removeChild(nextSibling);
			}
		}
		/* event publishing */
		Hashtable info = new Hashtable();
		info.put("NODE", textNode);
		info.put("TEXT", textNode.toString());
		ClarkEvent event = new ClarkEvent(2002, docIndex,
				0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
		
		if (!fromUndo) {
			Node parent = newTextNode.getParentNode();
			// The index is looked up after the split so listeners get the new node's real
			// position.
			int[] childIndices = { getIndexOfChild(parent, newTextNode) };
			Node[] childNodes = { newTextNode };
			if (childIndices[0] != -1) {
				fireTreeNodeInserted(this, DOMUtils.getPath(parent),
						childIndices, childNodes);
			}
			/* event publishing */
			info = new Hashtable();
			info.put("TAG", newTextNode);
			info.put("PARENT", parent);
			info.put("LEFT_SIBLING", textNode);
			event = new ClarkEvent(2003, docIndex,
					0, true, this, info);
			ClarkEditor.EVENT_MANAGER.topicPublish(event);
		}
		return newTextNode;
	}
	
	/**
	 * Cuts out a node from a tree model.
	 * 
	 * @param paths are TreePaths pointing to the selected node or nodes.
	 * @param undo is the undo manager, may be null
	 * @return true, if the cut-out can be restored
	 */
	public boolean cut(TreePath[] paths, UndoManager undo) {
		
		copy(paths);
		HashSet affectedParents = new HashSet();
		// Only the top-most selected nodes are kept and put in document order, so a child whose
		// ancestor is also cut is not deleted twice.
		LinkedList selectedNodes = SetsLib.set_order(
				XMLTree.retainParents(paths));
		// The preceding node is found before any deletion so that selection can move to whatever
		// follows it once the cut nodes are gone.
		Node prevNode = DOMUtils.findPrecedingNode(
				(Node) selectedNodes.getFirst());
		ListIterator iter = selectedNodes.listIterator();
		while (iter.hasNext()) {
			Node nodeCut = (Node) iter.next();
			if (undo != null) {
				undo.putEvent(1, nodeCut);
			}
			affectedParents.add(nodeCut.getParentNode());
			Hashtable info = new Hashtable();
			info.put("ELEMENT", nodeCut);
			// With more than one path, HOLD_DRAW asks listeners to postpone redrawing during the
			// batch.
			if (paths.length > 1) {
				info.put("HOLD_DRAW", new Boolean(true));
			}
			ClarkEvent event = new ClarkEvent(2001, docIndex,
					0, true, this, info);
			ClarkEditor.EVENT_MANAGER.topicPublish(event);
		}
		// Text siblings are merged only after all deletions, since removing a node can leave two
		// text nodes next to each other.
		correctTextSiblings(affectedParents);
		GUIValidator.prevalidateNodes(affectedParents, docIndex, false);
		selectNode(DOMUtils.findFollowingNode(prevNode), false);
		return (undo != null);
	}
	
	/**
	 * Copies a selected node into the internal buffer. If a number
	 * of nodes is selected, they are concatenated and a document
	 * fragment is provisioned with them.
	 */
	public void copy(TreePath[] paths) {
		
		if (paths.length == 1) {
			// The copy buffer holds deep clones, so later edits to the source do not change what
			// is pasted.
			copyElement = ((Node) paths[0].getLastPathComponent()).cloneNode(true);
		} else {
			copyElement = doc.createDocumentFragment();
			for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
				copyElement.appendChild(((Node) paths[pathIndex].getLastPathComponent())
						.cloneNode(true));
			}
		}
	}
	
	/**
	 * Tests availability of the element in the copy buffer.
	 * 
	 * @return true, if paste is possible, false otherwise.
	 */
	public boolean canPaste() {
		
		return (copyElement != null);
	}
	
	/**
	 * Pastes selected node from a simple buffer. Method uses 
	 * the internal buffer only.
	 * 
	 * @param paths is an array of TreePath objects pointing to target nodes.
	 * 		They identify either as sibling nodes (after which to paste) 
	 * 		or as parents (where to paste)
	 * @param isChild is a decision if the nodes in the buffer should be appended
	 * 		below the current node (true) or next to it (false)
	 */
	public Node paste(TreePath[] paths, boolean isChild, UndoManager undo) {
		
		// This local docIndex is the current document from Memory, not this model's field, and
		// only the prevalidation uses it.
		Long docIndex = Memory.getMemory().getCurrent();
		Node pasted = null;
		HashSet affectedParents = new HashSet();
		for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
			Node parent, leftSibling;
			if (isChild) {
				parent = (Node) paths[pathIndex].getLastPathComponent();
				leftSibling = null;
			} else {
				leftSibling = (Node) paths[pathIndex].getLastPathComponent();
				parent = leftSibling.getParentNode();	
			}
			affectedParents.add(parent);
			int pos;
			if (leftSibling != null) {
				// Pasting next to a node inserts right after it; pasting as a child inserts at the
				// start.
				pos = getIndexOfChild(parent, leftSibling) + 1;
			} else {
				pos = 0;
			}
			// Each target gets its own clone of the buffer, so one copy can be pasted at several
			// places and pasted again later.
			pasted = copyElement.cloneNode(true);
			if (copyElement.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
				ListIterator iter = DOMUtils.pickChildren(pasted).listIterator();
				while (iter.hasNext()) {
					Node newNode = (Node) iter.next();
					insertNode(newNode, parent, pos);
					if (undo != null) {
						undo.putEvent(0, newNode);
					}
					pos++;
				}
			} else {
				insertNode(pasted, parent, pos);
				if (undo != null) {
					undo.putEvent(0, pasted);
				}
			}
		}
		correctTextSiblings(affectedParents);
		GUIValidator.prevalidateNodes(affectedParents, docIndex, true);
		
		if (affectedParents.size() > 0) {
			Memory.getMemory().setCurrentModified(true);
		}
		return pasted;
	}

	/**
	 * Removes trailing and heading spaces and line delimiters
	 * from character data.
	 * 
	 * @param current is a node for character data processing
	 * @param undo is the undo manager, may be null
	 */	
	protected void trimTextNode(Node current, UndoManager undo) {
		
		if (current.getNodeType() == Node.ELEMENT_NODE) {
			ListIterator iter = DOMUtils.pickChildren(current).listIterator();
			while (iter.hasNext()) {
				trimTextNode((Node) iter.next(), undo);
			}
		} else if (current instanceof CharacterData) {
			CharacterData charData = (CharacterData) current;
			String trimmed = charData.getData().trim();
			// Text that is already trimmed is left alone with no undo entry and no modified flag.
			if (trimmed.equals(charData.getData())) return;
			Memory.getMemory().setCurrentModified(true);
			// Text made only of whitespace is deleted instead of left as an empty node.
			if (trimmed.length() > 0) {
				if (undo != null) undo.putTrimEvent(charData);
				charData.setData(trimmed);
				/* event publishing */
				Hashtable info = new Hashtable();
				info.put("TEXT", charData);
				ClarkEvent event = new ClarkEvent(2021,
						docIndex, 0, true, this, info);
				ClarkEditor.EVENT_MANAGER.topicPublish(event);
			} else {
				/* delete node */
				if (undo != null) {
					undo.putEvent(1, charData);
				}
				deleteNode(charData);
			}
		}
	}
	
	/* INTERACTION WITH OTHER MODULES, EVENT HANDLING
	 */

	public void topicHandleResponse(ClarkEvent source, ClarkEvent response) {}
	
	/**
	 * Notifies other parts of the application that the label
	 * of the node must be repainted.
	 * 
	 * @param parentNode is a node whose label must be refreshed.
	 */
	public void repaintNode(Node parentNode) {
		
		Hashtable info = new Hashtable();
		info.put("NODE", parentNode);
		ClarkEvent event = new ClarkEvent(2027,
				docIndex, 0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}
	
	/**
	 * Expands subtree and selects given node.
	 * 
	 * @param node is a node that will be selected.
	 * @param unfold decides whether the subtree of the node
	 * 		is expanded first.
	 */
	public void selectNode(Node node, boolean unfold) {

		selectNode(node, unfold, true);
	}

	
	/**
	 * Expands subtree and selects given node.
	 * 
	 * @param node is a node that will be selected.
	 * @param unfold decides whether the subtree of the node
	 * 		is expanded first.
	 * @param replaceSelection is false if the current selection is to be kept.
	 */
	public void selectNode(Node node, boolean unfold, boolean replaceSelection) {
		
		// Expansion happens before the selection event so the node is visible when it is selected.
		if (unfold) parent.expandSubTree(node, 1, 1);
		
		/* event publishing */
		Hashtable info = new Hashtable();
		info.put("NODE", node);
		if (!replaceSelection) {
			info.put("KEEP_SELECTION", new Boolean(true));
		}
		ClarkEvent event = new ClarkEvent(2007, docIndex,
			0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}
	
	/**
	 * Selects the first node and announces a selection range
	 * from the first node to the last node.
	 * 
	 * @param first node
	 * @param last node
	 * @param pos1 is a position selected in the first node
	 * @param pos2 is a position selected in the last node
	 */
	public void selectAdvanced(Node first, Node last, int pos1, int pos2) {
		
		selectNode(first, false);
		
		Hashtable info = new Hashtable();
		info.put("FIRST_NODE", first);
		info.put("LAST_NODE", last);
		info.put("FIRST_POS", new Integer(pos1));
		info.put("LAST_POS", new Integer(pos2));
		ClarkEvent event = new ClarkEvent(2029, docIndex,
			0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}

}
