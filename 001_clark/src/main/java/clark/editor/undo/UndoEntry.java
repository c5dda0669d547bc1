package clark.editor.undo;

import org.w3c.dom.Node;

/**
 * One recorded change of a document, as UndoManager reverts it. Entries of one undo group share
 * the id.
 */
class UndoEntry
    {
    /** the undo group */
    int id;
    /**
     * the kind of change: 0 to 11 are structural changes (see UndoManager.processSingleUndo), 12
     * a text change (TextUndoEntry)
     */
    int operation;
    /** the node the change concerns: the live node or a copy of a deleted one; may be null */
    Node node;
    /** child indexes from the document element down to the node, taken before the change */
    int[] path;
    /** a count or position that belongs to the operation, -1 if none */
    int num;
    /** text that belongs to the operation, such as the old name or the untrimmed text */
    String data;

    UndoEntry(int id, int operation, Node node, int[] path, int num)
        {
        // path may be null, as for text entries. data is not set here and stays null until the
        // caller fills it.
        this.id = id;
        this.operation = operation;
        this.node = node;
        this.path = path;
        this.num = num;
        }
    }
