package clark.editor.XMLTree;

import clark.editor.ClarkEditor;
import clark.events.ClarkEvent;
import clark.memory.Memory;

import java.awt.event.InputEvent;
import java.util.Hashtable;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;

/**
 * Follows the selection of one XMLTree: the selected node becomes the document's current
 * position, is published as a selection (event 0) to the text areas, the attribute table and the
 * other views, its error is selected in the message list, and a plain click carries it over to
 * the synchronized documents and to those the document's synchronization rules name.
 */
public class XMLTreeSelectionListener implements TreeSelectionListener {

	/** Modifiers of the last mouse event on the tree. */
	public int keyStatus = 0;

	/** While set, selection changes are not published (a run of deletions is in progress). */
	public boolean stopSelectionInAreas = false;

	private XMLTree tree;

	/** Set while a selection is carried over, so the trees it selects do not carry it back. */
	private static boolean propagating = false;

	public XMLTreeSelectionListener(XMLTree tree) {
		this.tree = tree;
	}

	public void valueChanged(TreeSelectionEvent e) {
		if (stopSelectionInAreas)
			return;
		TreePath lead = tree.getLeadSelectionPath();
		if (lead == null || !tree.isPathSelected(lead))
			lead = tree.getSelectionPath();
		if (lead == null)
			return;
		Node node = (Node) lead.getLastPathComponent();
		Long docID = ((XMLTreeModelZ) tree.getModel()).getDocIndex();
		if (node == null || docID == null || Memory.getMemory().getDocumentInfo(docID) == null)
			return;
		if (node.getOwnerDocument() != Memory.getMemory().getDocument(docID))
			return;

		Memory.getMemory().updateCurrentDocNode(docID, node);

		Hashtable info = new Hashtable();
		info.put("NODE", node);
		ClarkEditor.EVENT_MANAGER.topicPublish(new ClarkEvent(0, docID, 0, true, tree, info));

		// the message list shows the errors of the current document
		if (ClarkEditor.clarkFrame != null && docID.equals(Memory.getMemory().getCurrent()))
			ClarkEditor.clarkFrame.z_xmlMessage.selectError(node, Memory.getMemory().getDocumentErrors(docID));

		// only a plain click is followed in the synchronized documents, not a multiple selection
		boolean multiple = (keyStatus & (InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK)) != 0;
		if (!multiple && !propagating && ClarkEditor.clarkFrame != null && tree.getSelectionCount() == 1) {
			propagating = true;
			try {
				ClarkEditor.clarkFrame.treeDesktop.propagateSelection(node, docID);
				// the rules set with "Synchronize with ..." follow the selection too
				Memory.getMemory().sync.processSelectEvent(docID, node);
			} finally {
				propagating = false;
			}
		}
	}
}
