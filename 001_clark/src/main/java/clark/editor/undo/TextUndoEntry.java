package clark.editor.undo;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * The text changes of one text node (or attribute value), oldest first. UndoManager reverts the
 * last change first.
 */
class TextUndoEntry extends UndoEntry
    {
    /** the operation code of text changes */
    static final int TEXT_CHANGE = 12;

    /**
     * One recorded insertion or removal.
     */
    private static class Change
        {
        int pos;
        String text;
        boolean isRemove;
        /** false: undone together with the change before it */
        boolean isFinal = true;

        Change(int pos, String text, boolean isRemove)
            {
            this.pos = pos;
            this.text = text;
            this.isRemove = isRemove;
            }
        }

    private Vector<Change> changes = new Vector<Change>();

    /** an entry outside any undo group: each undo reverts one change */
    TextUndoEntry(Node node)
        {
        // The id -1 marks an entry that belongs to no group.
        this(node, -1);
        }

    /** an entry of the undo group id: one undo reverts all its changes */
    TextUndoEntry(Node node, int id)
        {
        // There is no path and num is -1: the node is kept live and the changes live in the list.
        super(id, TEXT_CHANGE, node, null, -1);
        }

    boolean isRelevantNode(Node other)
        {
        // This compares identity, not equality. Another node with the same text does not belong to
        // this entry.
        return node == other;
        }

    /**
     * Records a change.
     * @param pos the offset of the change in the node's text
     * @param text the inserted or removed text
     * @param isRemove true for a removal, false for an insertion
     */
    void putChangeAct(int pos, String text, boolean isRemove)
        {
        // A null text is stored as "", so getLastChangeText never returns null.
        changes.add(new Change(pos, text == null ? "" : text, isRemove));
        }

    /**
     * Drops the last change.
     * @return true when no change is left
     */
    boolean removeLastChange()
        {
        // On an empty list nothing is dropped and true is returned.
        if (changes.size() > 0)
            changes.remove(changes.size() - 1);
        return changes.size() == 0;
        }

    /** marks the last change as the insertion part of a replacement */
    void setLastChangeNotFinal()
        {
        // Does nothing on an empty list.
        if (changes.size() > 0)
            changes.lastElement().isFinal = false;
        }

    /**
     * The getLastChange methods throw NoSuchElementException when no change is left, so check
     * removeLastChange's result first.
     */
    String getLastChangeText()
        {
        return changes.lastElement().text;
        }

    int getLastChangePos()
        {
        return changes.lastElement().pos;
        }

    boolean isLastChangeRemove()
        {
        return changes.lastElement().isRemove;
        }

    boolean isLastChangeFinal()
        {
        return changes.lastElement().isFinal;
        }
    }
