package clark.editor.XMLTree;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.undo.UndoManager;
import clark.memory.Memory;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.validator.Validator;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.tree.TreePath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Mouse handling of an XMLTree: the right button opens the tree popup, and dragging a node with
 * the left button onto one of its siblings moves it to that sibling's place (an undoable move).
 */
public class DDManager implements MouseListener, MouseMotionListener {

	private XMLTree tree;

	/** The node being dragged, null when no drag is in progress. */
	private Node dragged = null;

	private boolean moved = false;

	private Cursor oldCursor = null;

	public DDManager(XMLTree tree) {
		this.tree = tree;
	}

	public void mousePressed(MouseEvent e) {
		dragged = null;
		moved = false;
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0 || e.isControlDown() || e.isShiftDown())
			return;
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null || path.getPathCount() < 2)
			return;
		Node node = (Node) path.getLastPathComponent();
		if (node.getParentNode() == null || node.getParentNode().getNodeType() != Node.ELEMENT_NODE)
			return;
		dragged = node;
	}

	public void mouseDragged(MouseEvent e) {
		if (dragged == null)
			return;
		if (!moved) {
			moved = true;
			oldCursor = tree.getCursor();
		}
		Node target = siblingAt(e);
		tree.setCursor(Cursor.getPredefinedCursor(target != null && target != dragged ? Cursor.MOVE_CURSOR
				: Cursor.DEFAULT_CURSOR));
	}

	public void mouseReleased(MouseEvent e) {
		if (dragged != null && moved) {
			tree.setCursor(oldCursor);
			Node target = siblingAt(e);
			Node node = dragged;
			dragged = null;
			moved = false;
			if (target != null && target != node)
				move(node, target);
			return;
		}
		dragged = null;
		moved = false;
		tree.checkPopup(e);
	}

	/** The sibling of the dragged node under the mouse, or null. */
	private Node siblingAt(MouseEvent e) {
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null)
			return null;
		Node node = (Node) path.getLastPathComponent();
		return node.getParentNode() == dragged.getParentNode() ? node : null;
	}

	/** Puts node at the place of its sibling target, then revalidates the parent. */
	private void move(Node node, Node target) {
		XMLTreeModelZ model = (XMLTreeModelZ) tree.getModel();
		Long docID = model.getDocIndex();
		Node parent = node.getParentNode();
		int from = model.getIndexOfChild(parent, node);
		int to = model.getIndexOfChild(parent, target);
		if (from < 0 || to < 0 || from == to)
			return;

		// a positive offset moves toward the start
		model.moveChild(node, from - to);
		int now = model.getIndexOfChild(parent, node);

		UndoManager undo = Memory.getMemory().getDocumentUndo(docID);
		if (undo != null) {
			undo.putSortEvent(node, now - from);
			undo.undoCompleted();
		}

		model.fireTreeStructureChanged(this, DOMUtils.getPath(parent), null, null);
		Errors errors = Memory.getMemory().getDocumentErrors(docID);
		Validator.checkSingleElement((Element) parent, Memory.getMemory().getDocumentDTDName(docID),
				Memory.getMemory().getDocumentDoctype(docID), errors);
		GUIValidator.publishNewErrors(errors);
		Memory.getMemory().setCurrentModified(true);
		ClarkEditor.getDesktop().refreshAllTextAreas(docID);
		model.selectNode(node, false);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}
}
