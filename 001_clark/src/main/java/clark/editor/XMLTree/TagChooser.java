package clark.editor.XMLTree;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.memory.Memory;

import java.awt.Component;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Node;

/**
 * Lets the user choose the tag of a new element: the tags the DTD allows at the place, or any tag.
 * When the element is to wrap a part of a text node, a comment may be chosen instead ("<!-->").
 */
public class TagChooser {

	/** The choice that asks for a comment in place of an element. */
	public static final String COMMENT = "<!-->";

	private LinkedList valid = new LinkedList();

	private LinkedList all = new LinkedList();

	/**
	 * For a new child of parent at position pos. A null parent (several places at once) offers the
	 * tags of the current document's DTD.
	 */
	public TagChooser(Node parent, int pos) {
		LinkedList left = new LinkedList(), right = new LinkedList();
		if (parent != null) {
			LinkedList ch = DOMUtils.pickChildren(parent);
			left.addAll(ch.subList(0, Math.min(pos, ch.size())));
			right.addAll(ch.subList(Math.min(pos, ch.size()), ch.size()));
		}
		collect(parent, DOMUtils.makeWord(left, true), DOMUtils.makeWord(right, true));
	}

	/**
	 * For an element made of the middle part of the text node at position pos of parent; the
	 * left and right parts stay text beside it.
	 */
	public TagChooser(Node parent, int left, int middle, int right, int pos) {
		LinkedList ch = DOMUtils.pickChildren(parent);
		LinkedList before = new LinkedList(ch.subList(0, Math.min(pos, ch.size())));
		LinkedList after = new LinkedList(ch.subList(Math.min(pos + 1, ch.size()), ch.size()));
		LinkedList l = DOMUtils.makeWord(before, true);
		LinkedList r = DOMUtils.makeWord(after, true);
		if (left > 0 && (l.isEmpty() || !l.getLast().equals("#PCDATA")))
			l.add("#PCDATA");
		if (right > 0 && (r.isEmpty() || !r.getFirst().equals("#PCDATA")))
			r.addFirst("#PCDATA");
		collect(parent, l, r);
		valid.addFirst(COMMENT);
	}

	private void collect(Node parent, LinkedList left, LinkedList right) {
		Long docID = Memory.getMemory().getCurrent();
		DTD dtd = docID == null ? null : Memory.getMemory().getDocumentDTD(docID);
		if (dtd == null)
			return;
		all.addAll(dtd.getAllTags());
		XMLTreeModelZ.sortStringList(all);
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			try {
				ListIterator it = dtd.getPossibleElements(parent.getNodeName(), left.listIterator(),
						right.listIterator()).listIterator();
				while (it.hasNext())
					valid.add(it.next());
			} catch (Exception e) {
				// an undeclared parent: only the full list is offered
			}
			XMLTreeModelZ.sortStringList(valid);
		}
	}

	/**
	 * Shows the choice near owner (the main window when null).
	 * @return the chosen tag, COMMENT, or null when cancelled
	 */
	public String showDialog(Component owner) {
		LinkedList empty = new LinkedList();
		ParentChooser dialog = new ParentChooser(all, empty, valid, empty, null, "Choose a tag");
		dialog.setLocationRelativeTo(owner == null ? ClarkEditor.clarkFrame : owner);
		return dialog.chooseParent();
	}
}
