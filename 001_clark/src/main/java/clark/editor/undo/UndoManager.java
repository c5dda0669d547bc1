package clark.editor.undo;

import clark.common.ClarkRuntime;
import clark.editor.XMLTree.XMLTreeModelZ;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class UndoManager
    implements clark.events.TopicPublisher {

    /**
     * undoCompleted evicts the oldest group once more than this many ids are tracked, so at most
     * four groups are kept at any time.
     */
    public static final int MAX_UNDO_EVENTS = 3;

    /**
     * Entries are pushed at the end and undone from the end. Entries of one group share an id but
     * need not be adjacent.
     */
    Vector<UndoEntry> stack;
    /**
     * Ids currently in use. 0 is always present after construction and after clearUndo, because
     * that is the id new entries get.
     */
    Set<Integer> ids;
    /**
     * Id stamped on every entry recorded until the next undoCompleted call.
     */
    int ID = 0;
    private Long docID;
    private boolean needsReload = false;
    //whether the undo loop may go on with the next entry of the same id
    boolean canMove = true;

    public UndoManager(Long id) {
        stack = new Vector<UndoEntry > ();
        ids = new HashSet<Integer> ();
        ids.add(new Integer(0));
        docID = id;
    }

    /**
     * Records a structural change together with the path of the node, taken before the change
     * happens. Unknown operations are still stored with no node, and processSingleUndo later
     * returns false for them.
     */
    public void putEvent(int operation, Node node) {
        // The path must be taken now, while the node is still attached, because getNodePath walks
        // up to the document node.
        int[] path = getNodePath(node);
        Node oldNode = null;
        String strData = null;
        int no = -1;
        switch (operation) {
            case 1:
                // The live node is stored, so undo relies on it still being the same object.
                oldNode = node;
                break;
            case 2:
                //keep a deep copy of the deleted node
                oldNode = node.cloneNode(true);
                break;
            case 3:
                // Number of children that undo case 3 has to move back under this node.
                no = node.getChildNodes().getLength();
                oldNode = node;
                // With no children to move back, undoing only needs the plain sibling insertion of
                // operation 1.
                if (no == 0) {
                    operation = 1;
                }
                break;
            case 6:
                // The current text length is kept as the split point that undo passes to
                // splitTextNode.
                no = ( (CharacterData) node).getData().length();
                break;
            case 7:
                // The old name is kept so that undo can rename the node back.
                strData = node.getNodeName();
                break;
            case 10:
            case 11:
                oldNode = node;
                break;
            default:
                    break;
        }
        UndoEntry entry = new UndoEntry(ID, operation, oldNode, path, no);
        if (strData != null) {
            entry.data = strData;
        }
        stack.add(entry);
    }

    /**
     * Records a text change for undo.
     * @param node Node
     * @param changeText String
     * @param pos int position of the change
     * @param isDeletion boolean true for a removal, false for text input
     */
    public void putTextChange(Node node, String changeText, int pos,
                              boolean isDeletion) {
        putTextChange(node, changeText, pos, isDeletion, false);
    }

    /**
     * Records a text change for undo. Consecutive changes of the same node
     * are collected in the last text entry of the stack.
     * @param node Node
     * @param changeText String
     * @param pos int
     * @param isDeletion boolean
     * @param packetEvents boolean true to tag a new entry with the current undo id
     */
    public void putTextChange(Node node, String changeText, int pos,
                              boolean isDeletion, boolean packetEvents) {

        //extend the last entry when it covers the same node
        TextUndoEntry entry = null;
        // Only the top entry is extended, so any other entry in between starts a new text entry,
        // even for the same node.
        if (stack.size() > 0 && stack.lastElement() instanceof TextUndoEntry &&
            ( (TextUndoEntry) stack.lastElement()).isRelevantNode(node)) {
            entry = (TextUndoEntry) stack.lastElement();
        }
        else {
            if (packetEvents) {
                // The entry joins the current group. Otherwise it is undone one change at a time;
                // see processTextChanged.
                entry = new TextUndoEntry(node, ID);
            }
            else {
                entry = new TextUndoEntry(node);
            }
            stack.add(entry);
        }
        entry.putChangeAct(pos, changeText, isDeletion);
    }

    public void putEventSplit(Text node, int index) {
        int[] path = getNodePath(node);
        // The split index is kept, but undoing merges the two text nodes at this path and its next
        // sibling.
        stack.add(new UndoEntry(ID, 5, null, path,
                                index));
    }

    /**
     * Special event when trimming text
     * @param text Node
     */
    public void putTrimEvent(Node text) {
        int[] path = getNodePath(text);
        UndoEntry entry = new UndoEntry(ID, 8, null,
                                        path, -1);
        // The text before trimming is stored as a string and written back on undo.
        entry.data = text.toString();
        stack.add(entry);
    }

    public void putSortEvent(Node node, int change) {
        // A zero change means nothing moved, so no entry is recorded.
        if (change != 0) {
            stack.add(new UndoEntry(ID, 9, node, null, change));
        }
    }

    /**
     * Closes the current group of undo entries and starts a new id.
     * When more than MAX_UNDO_EVENTS ids are in use, the oldest group is
     * dropped and its id is reused.
     */
    public void undoCompleted() {
        // An empty group keeps its id, so repeated calls do not use up ids.
        if (getLastEventsCount() == 0) {
            return;
        }
        //now add new id
        if (ids.size() > MAX_UNDO_EVENTS) {
            // The oldest group is the id of the bottom entry. Its entries are dropped and its id
            // is reused, so the set of ids keeps its size.
            ID = stack.get(0).id;
            //delete all changes that concern this id
            filterStack(ID);
        }
        else {
            // Takes the smallest free id. Because the set has ids.size() members, a free value is
            // found by i == ids.size(). For example, with {0,1,2} the result is 3, and with {0,2}
            // it is 1.
            int i = -1;
            for (i = 0; i < ids.size(); i++) {
                if (!ids.contains(new Integer(i))) {
                    break;
                }
            }
            ID = i;
            ids.add(new Integer(ID));
        }
    }

    public void clearUndo() {
        stack = new Vector<UndoEntry> ();
        ids = new HashSet<Integer> ();
        ids.add(new Integer(0));
        ID = 0;
        // Dropping the old stack may free large cloned subtrees, so a collection is requested
        // here.
        clark.common.ClarkRuntime.runGC();
    }

    ////////////////////////////////////////////////////////////////////////////

    public int getLastEventsCount() {
        int count = 0;
        for (int i = 0; i < stack.size(); i++) {
            UndoEntry ue = (UndoEntry) stack.get(i);
            if (ue.id == ID) {
                count++;
            }
        }
        return count;
    }


    /**
     * Removes the last change of the last text change entry and drops the
     * entry from the stack when it has no changes left.
     */
    public void removeLastTextChangeEvent() {
        if (stack.size() == 0) {
            return;
        }
        // Operation 12 marks a text change entry, so the cast below only happens on such entries.
        if ( ( (UndoEntry) stack.lastElement()).operation !=
            12) {
            return;
        }
        // removeLastChange returns true when the entry has no changes left.
        if ( ( (TextUndoEntry) stack.lastElement()).removeLastChange()) {
            //remove if char event is empty
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * Marks the last change of the last text change entry as not final, so
     * that undo reverts it together with the change before it.
     */
    public void setLastTextChangeEventAsReplacement() {
        if (stack.size() == 0) {
            return;
        }
        if ( ( (UndoEntry) stack.lastElement()).operation !=
            12) {
            return;
        }
        ( (TextUndoEntry) stack.lastElement()).setLastChangeNotFinal();
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean recoverTextNode(TextUndoEntry undo) {
        Node elem = undo.node;
        if (!clark.common.DOMUtils.isAlive(elem)) {
            ClarkRuntime.getRuntime().logMessage("Text undo - dead position! " +
                elem);
            // A detached node cannot be edited, so its change is discarded without being applied.
            return undo.removeLastChange();
        }
        // Attribute values are changed through their owner element, so the owner must be the
        // current node. Other nodes must be current themselves.
        boolean isText = elem.getNodeType() != Node.ATTRIBUTE_NODE;
        String changeText = undo.getLastChangeText();
        int pos = undo.getLastChangePos();
        boolean isDeletion = undo.isLastChangeRemove();
        //if the node is not the current one, ask for it to be selected first
        if ( (isText && clark.memory.Memory.getMemory().getCurrentDocNode(docID) !=
              elem) ||
            (!isText &&
             clark.memory.Memory.getMemory().getCurrentDocNode(docID) !=
             elem.getParentNode())) {
            Hashtable info = new Hashtable();
            info.put("NODE", elem);
            clark.events.ClarkEvent event = new clark.events.ClarkEvent(
                2007,
                docID, 0,
                true, this, info);
            clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
            // Nothing is reverted yet. The change stays in the entry for a later attempt once the
            // node is current.
            return false;
        }

        //get position and restored text
        String oldText = isText ? ( (CharacterData) elem).getData() :
            elem.getNodeValue();
        String newText;
        if (isDeletion) {
            // A deletion is undone by putting the removed text back. For example, "abd" with "c"
            // removed at 2 becomes "abcd".
            newText = oldText.substring(0, pos) + changeText +
                oldText.substring(pos);
        }
        else {
            // An insertion is undone by cutting it out. For example, "axbc" with "x" typed at 1
            // becomes "abc".
            newText = oldText.substring(0, pos) +
                oldText.substring(pos + changeText.length());
        }

        //a change that is not final is reverted together with the one before it
        if (!undo.isLastChangeFinal()) {
            // The not final change is dropped first. If nothing is left, there is no earlier
            // change to pair it with.
            if (undo.removeLastChange()) {
                return true;
            }
            else {
                // The earlier change is applied to the already reverted text, and its position
                // becomes the focus.
                changeText = undo.getLastChangeText();
                pos = undo.getLastChangePos();
                if (undo.isLastChangeRemove()) {
                    newText = newText.substring(0, pos) + changeText +
                        newText.substring(pos);
                }
                else {
                    newText = newText.substring(0, pos) +
                        newText.substring(pos + changeText.length());
                }
            }
        }

        //messages
        if (isText) {
            Hashtable info = new Hashtable();
            info.put("NODE", elem);
            info.put("TEXT", newText);
            info.put("FOCUS", new Integer(pos));
            clark.events.ClarkEvent event = new clark.events.ClarkEvent(
                2002,
                docID, 0,
                true,
                this, info);
            clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
        }
        else {
            Hashtable info = new Hashtable();
            info.put("ATTR", elem);
            info.put("NODE", elem.getParentNode());
            info.put("VALUE", newText);
            clark.events.ClarkEvent event = new clark.events.ClarkEvent(
                2011,
                docID, 0,
                true,
                this, info);
            clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
            //update the owner element as well
            info.put("ELEMENT", elem.getParentNode());
            // The owner element is refreshed as well, so that it shows the changed attribute.
            event = new clark.events.ClarkEvent(2000,
                                                docID, 0, true, this,
                                                info);
            clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
        }

        //true when the entry has no changes left
        return undo.removeLastChange();
    }

    /**
     * Called after the current entry was taken off the stack, so it looks at the next entry to be
     * undone.
     */
    private boolean isFollowedByTextMerge() {
        if (stack.size() == 0) {
            return false;
        }
        else {
            UndoEntry prevUndo = (UndoEntry) stack.lastElement();
            if (ID == prevUndo.id && prevUndo.operation == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Processes one undo entry.
     * @return boolean false when the entry could not be undone
     */
    private boolean processSingleUndo(UndoEntry undo, clark.dtd.DTD dtd,
                                      clark.validator.Errors errors) {

        XMLTreeModelZ model = clark.editor.ClarkEditor.clarkFrame.treeDesktop.
            getActiveModel();
        switch (undo.operation) {
            case 3:
                Node lastparent = getLastParent(undo.path);
                int pos = undo.path[undo.path.length - 1];
                //collect the children that were moved out of the node
                LinkedList children = new LinkedList();
                // The moved children sit side by side under the old parent, starting at the node's
                // old index.
                Node temp = lastparent.getChildNodes().item(pos);
                children.add(temp);
                //copy siblings to list
                for (int chCount = undo.num - 1; chCount > 0; chCount--) {
                    temp = temp.getNextSibling();
                    children.add(temp);
                }
                //put them back under the node
                model.changeParent( (Element) undo.node, children);
                break;
            case 0:
                Node last = getLastElement(undo.path);
                Hashtable info = new Hashtable();
                info.put("NODE", last);
                clark.events.ClarkEvent event = new clark.events.ClarkEvent(
                    2024, docID, 0, true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
                break;
            case 1:
                //paste into position as a sibling
                lastparent = getLastParent(undo.path);
                info = new Hashtable();
                info.put("NODE", undo.node);
                info.put("PARENT", lastparent);
                info.put("POSITION", new Long(undo.path[undo.path.length - 1]));
                clark.events.ClarkEvent event2 = new clark.events.ClarkEvent(
                    2023, docID, 0,
                    true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event2);
                break;
            case 2:
                lastparent = getLastParent(undo.path);
                if (lastparent == null) {
                    return false;
                }
                info = new Hashtable();
                info.put("NODE", undo.node);
                info.put("PARENT", lastparent);
                if (undo.path.length != 0) {
                    info.put("POSITION", new Long(undo.path[undo.path.length - 1]));
                }
                else {
                    info.put("POSITION", new Long(0L));
                }
                event2 = new clark.events.ClarkEvent(
                    2025, docID, 0,
                    true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event2);
                break;
            case 6:
                //remove undo.no of chars
                last = getLastElement(undo.path);
                // The num characters kept at recording time stay in the node, and the rest is
                // split off.
                model.splitTextNode( (Text) last, undo.num, true);
                break;
            case 7:
                //recover the previous name
                last = getLastElement(undo.path);
                model.renameNode(last, undo.data, dtd, errors);
                break;
            case 9:
                clark.editor.ClarkEditor.clarkFrame.treeDesktop.getActiveModel().
                    moveChild(undo.node, undo.num);
                model.fireTreeStructureChanged(this, clark.common.DOMUtils.getPath(undo.node.getParentNode()), null, null);
                // Moving children is not reflected in the text areas, so they are refreshed once
                // after the undo loop ends.
                needsReload = true;
                break;
            case 5:
                //get text nodes and merge in text area
                last = getLastElement(undo.path);
                Node next = last.getNextSibling();
                if (last == null || next == null ||
                    last.getNodeType() != Node.TEXT_NODE ||
                    next.getNodeType() != Node.TEXT_NODE) {
                    return false;
                }
                info = new Hashtable();
                info.put("NODE", last);
                info.put("TEXT", last.toString() + next.toString());
                event = new clark.events.ClarkEvent(
                    2002, docID, 0, true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
                //delete second part of the text
                info = new Hashtable();
                // The emptied second text node is removed after its text was copied into the first
                // one.
                info.put("ELEMENT", next);
                event = new clark.events.ClarkEvent(
                    2001, docID, 0, true, this,
                    info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
                //select the first part
                info.put("NODE", last);
                event = new clark.events.ClarkEvent(
                    2007, docID, 0, true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
                break;
            case 4:
                //hold the merge when a text split of the same id follows
                last = getLastElement(undo.path);
                Hashtable eventData = new Hashtable();
                eventData.put("NODE", last);
                if (isFollowedByTextMerge()) {
                    // A split of the same group follows and will merge the text, so the merge here
                    // is held back.
                    eventData.put("HOLD_MERGE", new Boolean(true));
                }
                event = new clark.events.ClarkEvent(
                    2010, docID, 0, true, this, eventData);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
                break;
            case 10:
                Attr attr = (Attr) undo.node;
                Node owner = getLastParent(undo.path);
                //remove attr
                info = new Hashtable();
                info.put("NODE", owner);
                info.put("ATTRIBUTE", attr.getName());
                clark.events.ClarkEvent removeUndoEvent = new clark.events.
                    ClarkEvent(2013, docID, 0,
                               true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(removeUndoEvent);
                //select parent node
                info = new Hashtable();
                info.put("ELEMENT", owner);
                event2 = new clark.events.ClarkEvent(
                    2000, docID,
                    0, true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event2);
                break;
            case 11:
                attr = (Attr) undo.node;
                owner = getLastParent(undo.path);
                //restore attr with previous added value
                info = new Hashtable();
                info.put("NODE", owner);
                info.put("ATTRIBUTE", attr.getName());
                info.put("VALUE", attr.getValue());
                clark.events.ClarkEvent addUndoEvent = new clark.events.
                    ClarkEvent(2012, docID, 0,
                               true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(addUndoEvent);
                //select parent node
                info = new Hashtable();
                info.put("ELEMENT", owner);
                event = new clark.events.ClarkEvent(
                    2000, docID,
                    0, true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
                break;
            case 8:
                //restore the untrimmed text
                last = getLastElement(undo.path);
                if (last.getNodeType() != Node.TEXT_NODE) {
                    return false;
                }
                info = new Hashtable();
                info.put("NODE", last);
                info.put("TEXT", undo.data);
                event = new clark.events.ClarkEvent(
                    2002, docID, 0, true, this, info);
                clark.editor.ClarkEditor.EVENT_MANAGER.topicPublish(event);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Builds the path as child indexes from the document element down, counting every node type.
     * For example, the first child of the document element's second child gives [1, 0]. The
     * document element itself gives an empty path. The node must be attached under a document
     * node.
     */
    int[] getNodePath(Node node) {
        int i = 0;
        Node c = node;
        while (c.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
            c = c.getParentNode();
            i++;
        }
        //create path from last to root
        int[] path = new int[i];
        i = path.length - 1;
        while (i >= 0) {
            path[i] = getIndexOfChild(node);
            i--;
            node = node.getParentNode();
        }
        return path;
    }

    private Node getLastElement(int[] path) {
        Node c = clark.memory.Memory.getMemory().getDocument(docID).
            getDocumentElement();
        for (int i = 0; i < path.length; i++) {
            c = c.getChildNodes().item(path[i]);
        }
        return c;
    }

    /**
     * Resolves all but the last index. An empty path stands for the document element, whose parent
     * is the document.
     */
    private Node getLastParent(int[] path) {
        if (path.length == 0) {
            return clark.memory.Memory.getMemory().getDocument(docID);
        }
        else {
            Node c = clark.memory.Memory.getMemory().getDocument(docID).
                getDocumentElement();
            for (int i = 0; i < path.length - 1; i++) {
                c = c.getChildNodes().item(path[i]);
            }
            return c;
        }
    }

    /**
     * Drops the top entry and every other entry of its group.
     */
    public void popLast() {
        //removes the last entry and all entries with its id
        if (stack.size() == 0) {
            return;
        }
        int idOldEvent = ( (UndoEntry) stack.remove(stack.size() - 1)).id;
        filterStack(idOldEvent);
    }

    /**
     * The stack must not be empty.
     */
    public void popLastEvent() {
        stack.remove(stack.size() - 1);
    }

    private void filterStack(int oldID) {
        for (int i = 0; i < stack.size(); i++) {
            UndoEntry ue = (UndoEntry) stack.get(i);
            if (ue.id == oldID) {
                stack.remove(i);
                // Steps back so that the element moved into the freed slot is checked too.
                i--;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void topicHandleResponse(clark.events.ClarkEvent event1,
                                    clark.events.ClarkEvent event2) {
    }

    /**
     * Necessary internal method to find index of child for the path in undoing
     * @param ch Node child to get index for
     * @return index of the child among its siblings
     */
    public int getIndexOfChild(Node ch) {
        int i = 0;
        while (ch.getPreviousSibling() != null) {
            ch = ch.getPreviousSibling();
            i++;
        }
        return i;
    }

    ////////////////////////////////////////////////////////////////////////////
    //undo operation

    public boolean undo(clark.dtd.DTD dtd, clark.validator.Errors errors) {
            //undo all entries of the id on top of the stack
            if (stack.size() == 0) {
                return false;
            }
            canMove = true;
            UndoEntry undo = (UndoEntry) stack.get(stack.size() - 1);
            // The open id is released, and the undone group's id becomes the current one, so later
            // entries reuse it.
            ids.remove(new Integer(ID));
            ID = undo.id;
            while (canMove && stack.size() != 0) {
                undo = (UndoEntry) stack.remove(stack.size() - 1);
                if (undo.operation == 12) {
                    processTextChanged(undo);
                    continue;
                }
                processSingleUndo(undo, dtd, errors);
                //if stack empty, break immediately since we cannot query further on it
                if (stack.size() == 0) {
                    // The stack is empty, so there is no further entry to compare ids with.
                    break;
                }
                undo = (UndoEntry) stack.get(stack.size() - 1);
                if(ID != undo.id) {
                    canMove = false;
                }
            }
            if(needsReload) {
                clark.editor.ClarkEditor.getDesktop().refreshAllTextAreas(docID);
                needsReload = false;
            }
            // The document is validated again after every undo step.
            clark.validator.GUIValidator.validateCurrent(false, false);
        return true;
    }

    private void processTextChanged(UndoEntry undo) {
        // Only one change is reverted per undo call, and the loop stops here.
        if (undo.id == -1) {
            //entry without an undo id: revert one change per undo
            boolean exhausted = recoverTextNode((TextUndoEntry)undo);
            //put the entry back while it still holds changes
            if(!exhausted) {
                stack.add(undo);
            }
            canMove = false;
        }
        else {
            //revert all changes of the entry
            while (!recoverTextNode((TextUndoEntry)undo));
            //stop on next if has not same id
            if (stack.size() == 0) {
                return;
            }
            undo = (UndoEntry) stack.get(stack.size() - 1);
            if(ID != undo.id) {
                canMove = false;
            }
        }
    }
}
