/*
 * Handles the pop-up trigger and context menu of an XMLTextPane, mapping text offsets to document
 * nodes through the PosTree index. processTriggerEvent picks a path from the current document
 * status and the selection. In status 0 it publishes the clicked node and shows the document
 * handler's info. With no selection it selects a non-text node's opening tag. With a rejected
 * selection over sibling text nodes it splits them and calls the tree's changeParent. With a
 * selection inside one text node it publishes the left, middle and right parts. createPopup
 * collects the selected nodes, derives the menu flags from them and shows an XMLTreePopup. Results
 * go out as ClarkEvents through the editor's event manager.
 */
package clark.editor.XMLText;

import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.ExternalProcessor;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.XMLTree.XMLTreePopup;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.loader.XMLParser;
import clark.memory.Memory;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ToolManager {

    /**
     * Pane whose document, selection and caret every method here reads and changes.
     */
    private XMLTextPane owner;

    /**
     * Filled by retrieveSelectedNodes and read by updateFlags and publishSelection; createPopup
     * replaces it on each call.
     */
    private LinkedList selectedNodes;

    /**
     * Recomputed by updateFlags and passed to the popup in declaration order.
     */
    boolean canDelete;
    boolean canInsertSibling;
    boolean canInsertChild;
    boolean canPaste;
    boolean singleNodeSelected;

    ToolManager(XMLTextPane pane){
        owner = pane;
    }

    public void processTriggerEvent(MouseEvent e){
        // The click point becomes a text offset; an offset with no PosTree node ends handling.
        int pos = owner.viewToModel(e.getPoint());
        int selStart = owner.getSelectionStart();
        int selEnd = owner.getSelectionEnd();

        PosTree currentNode = PosTree.getPosTree(owner.m_document.posTree, pos);
        if(currentNode == null)
            return;

        // A click outside the selection collapses it to the click; a click inside keeps it. For
        // example, selection 10..20 and a click at 25 give 25..25.
        if(pos < selStart || pos > selEnd) {
            owner.setCaretPosition(pos);
            selStart = pos;
            selEnd  = pos;
        }

        // Status 0 publishes event 2007 for the clicked node and shows the handler's info at the
        // click's screen point, 10 px lower, without changing the selection.
        if(Memory.getMemory().getCurrentDocStatus() == 0){
            Hashtable eventData = new Hashtable();
            eventData.put("NODE", currentNode.node);

            ClarkEvent event = new ClarkEvent(2007, owner.docID, 0,
                    true, owner.m_document, eventData);

            ClarkEditor.EVENT_MANAGER.topicPublish(event);

            ExternalProcessor exProc = Memory.getMemory().getCurrentDocHandler();
            Point treePos = owner.getLocationOnScreen();
            Point relPos = e.getPoint();
            relPos.x += treePos.x;
            relPos.y += treePos.y + 10;
            exProc.showInfo(currentNode.node, relPos);

            return;
        }

        // With an empty selection on a non-text node, its opening tag range is selected and
        // published; a click on a text node does nothing.
        if(selStart == selEnd) {
            if (currentNode.node.getNodeType() != Node.TEXT_NODE) {
                owner.setSelectionStart(currentNode.getOpenStart());
                owner.setSelectionEnd(currentNode.getOpenEnd());
                owner.selectEl = false;
                Hashtable eventData = new Hashtable();
                eventData.put("NODE", currentNode.node);
                ClarkEvent event = new ClarkEvent(2007, owner.docID, 0,
                            true, owner.m_document, eventData);
                 ClarkEditor.EVENT_MANAGER.topicPublish(event);
            }
        }
        else if(!checkSelection(selStart, selEnd)){
            // checkSelection rejected the range, so it does not cover whole nodes.
            PosTree first = PosTree.getPosTree(owner.m_document.posTree, selStart);
            PosTree last = PosTree.getPosTree(owner.m_document.posTree, selEnd);
            // An end sitting exactly on a node's opening tag, or on the closing tag of a
            // non-single node, belongs to the node before it.
            if(selEnd == last.getOpenStart() || (!last.single && selEnd == last.getCloseStart()))
                last = PosTree.getPosTree(owner.m_document.posTree, selEnd - 1);

            // Only two text nodes under the same parent are handled; any other rejected selection
            // ends here with no change.
            if(first.node.getNodeType() == Node.TEXT_NODE &&
               last.node.getNodeType() == Node.TEXT_NODE  &&
               first.node.getParentNode() == last.node.getParentNode() ){
                XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();

                UndoManager undo = Memory.getMemory().getDocumentUndo(owner.docID);
                // Offset of the selection start inside the first text node. For example, an open
                // start of 100 and selStart 104 split at 4. Each split is recorded for undo.
                int index1 = selStart - first.getOpenStart();
                Node nodeEntry = ((XMLTreeModelZ)(tree.getModel())).splitTextNode((Text)(first.node), index1, false);
                if(undo != null){
                    undo.putEventSplit((Text)(first.node), index1);
                }
                LinkedList selection = new LinkedList();
                selStart = first.getCloseEnd() + 1;
                Node parent = nodeEntry.getParentNode();
                // Collects the siblings from the split-off node up to the last text node, which
                // are the nodes that will be regrouped.
                while(nodeEntry != null && nodeEntry != last.node){
                    selection.add(nodeEntry);
                    nodeEntry = nodeEntry.getNextSibling();
                }
                selection.add(last.node);
                int index2 = selEnd - last.getOpenStart();
                ((XMLTreeModelZ)(tree.getModel())).splitTextNode((Text)(last.node), index2, false);
                if(undo != null){
                    undo.putEventSplit((Text)(last.node), index2);
                }

                // Event 2022 carries the collected children, and the selection is set to cover
                // them before the tree's changeParent runs with the area locked.
                Hashtable info = new Hashtable();
                info.put("CHILDREN", selection);
                ClarkEvent event = new ClarkEvent(2022, owner.docID, 0,
                                            true, owner.m_document, info);
                ClarkEditor.EVENT_MANAGER.topicPublish(event);
                owner.setSelectionStart(selStart);
                owner.setSelectionEnd(last.getCloseEnd());
                owner.lockArea();
                tree.changeParent();
                owner.unlockArea();
                // nodeEntry here is last.node unless the siblings ran out. If it still has its old
                // parent, the recorded splits are undone; otherwise the undo group is closed.
                if(nodeEntry.getParentNode() == parent){
                    if(undo != null)
                        undo.undo(null, null);
                }
                else{
                    if(undo != null)
                        undo.undoCompleted();
                }
            }
            return;
        }

        // The selection is read again because the empty-selection branch may have just set it.
        selStart = owner.getSelectionStart();
        selEnd   = owner.getSelectionEnd();
        PosTree firstNode = PosTree.getPosTree(owner.m_document.posTree, selStart);
        PosTree lastNode = PosTree.getPosTree(owner.m_document.posTree, selEnd);
        if(selStart != selEnd &&
           lastNode.getOpenStart() == selEnd)
            lastNode = PosTree.getPosTree(owner.m_document.posTree, selEnd -1);
        // A selection inside one text node publishes event 2009 with LEFT, MIDDLE and RIGHT text.
        // For example, node 100..110 and selection 103..106 give 3, 3 and 4 characters. A getText
        // failure publishes nothing.
        if(firstNode == lastNode && firstNode.node.getNodeType() == Node.TEXT_NODE){
            Hashtable info = new Hashtable();
            info.put("NODE", firstNode.node);
            try{  // maybe it is not the best solution
                info.put("LEFT" , owner.getText(firstNode.getOpenStart(), selStart - firstNode.getOpenStart()));
                info.put("RIGHT", owner.getText(selEnd, firstNode.getCloseEnd() - selEnd));
                info.put("MIDDLE",owner.getText(selStart, selEnd - selStart));
            }
            catch(Exception exc){
                return;
            }
            ClarkEvent event = new ClarkEvent(2009, owner.docID, 0,
                                        true, owner.m_document, info);
            ClarkEditor.EVENT_MANAGER.topicPublish(event);
        }
    }

    public void createPopup(MouseEvent e){
        PosTree first = PosTree.getPosTree(owner.m_document.posTree, owner.getSelectionStart());
        selectedNodes = new LinkedList();
        // With no node at the selection start, selectedNodes stays empty and the flags keep their
        // starting values.
        if(first != null)
            retrieveSelectedNodes(first, owner.getSelectionEnd());
        updateFlags();
        boolean [] flags = {canDelete, canInsertSibling, canInsertChild, canPaste, singleNodeSelected};


        XMLTreePopup popup = new XMLTreePopup(ClarkEditor.clarkFrame.treeDesktop.getActiveTree(), flags, owner);
        int y = e.getY();
        popup.pack();

        // Moves y up 10 px at a time until the popup's preferred height fits inside the visible
        // area below it, or y is no longer above 0.
        while(y > 0){
            if(!owner.getVisibleRect().contains(e.getX(), y + popup.getPreferredSize().height))
                y -= 10;
            else break;
        }

        popup.show(owner, e.getX(), y);
    }

        /**
         * Every flag starts true, and any one node can clear a flag for the whole selection. The
         * root element cannot be deleted or get a sibling. An element the DTD declares empty, and
         * any text or comment node, cannot get a child. DTD errors leave canInsertChild unchanged.
         * canPaste comes only from the active model.
         */
        private void updateFlags(){
        canDelete = true;
        canInsertSibling = true;
        canInsertChild = true;
        canPaste = true;
        DTD dtd = Memory.getMemory().getDocumentDTD(Memory.getMemory().getCurrent());
        ListIterator iter = selectedNodes.listIterator();
        while(iter.hasNext()){
            Node n = (Node)iter.next();
            switch(n.getNodeType()){
                case Node.ELEMENT_NODE:
                    if (n.getParentNode().getNodeType() == Node.DOCUMENT_NODE){
                        canInsertSibling = false;
                        canDelete = false;
                    }
                    try{
                        if (dtd != null && dtd.isEmpty(n.getNodeName()))
                            canInsertChild = false;
                    }
                    catch(Exception exc){
                    }
                    break;
                case Node.TEXT_NODE:
                case Node.COMMENT_NODE:
                    canInsertChild = false;
                    break;
                default:
                }
        }
        canPaste = ClarkEditor.clarkFrame.treeDesktop.getActiveModel().canPaste();
        singleNodeSelected = (selectedNodes.size() == 1);
    }

    private boolean checkSelectedNodesForHoles(PosTree firstNode, PosTree lastNode){
//<xml>some tex<tag>t here</tag> and some there</xml>
// check if there is a hole between first and last node
        PosTree swapNode;
        // Puts the two nodes in document order before walking backwards from the later node's last
        // leaf.
        if(firstNode.getOpenStartTrue() > lastNode.getOpenStartTrue()){
            swapNode = firstNode;
            firstNode = lastNode;
            lastNode = swapNode;
        }
        lastNode = lastNode.getLastLeaf();
        while(firstNode != lastNode){
            // Returns false when a node between the two is hidden but could be shown and is not
            // suppressed by its parent.
            if(!lastNode.visible && lastNode.canBeVisible && !lastNode.suppressedByParent)
                return false;
            lastNode = lastNode.getPreviousNode();
        }
        return true;
    }

    /**
     * Returns true only when neither end cuts through a text node and the selected text parses
     * into at least one node. Two text ends must be the same node, and any parse error gives
     * false.
     */
    private boolean checkSelection(int selectionStart, int selectionEnd){
        PosTree firstNode = PosTree.getPosTree(owner.m_document.posTree, selectionStart);
        PosTree lastNode = PosTree.getPosTree(owner.m_document.posTree, selectionEnd - 1);

        if(lastNode.node.getNodeType() == Node.TEXT_NODE &&
           firstNode.node.getNodeType() == Node.TEXT_NODE){
               return (firstNode == lastNode); //make difference bettween from-to and from-first-free-space
        }

        if(firstNode.node.getNodeType() == Node.TEXT_NODE &&
           firstNode.getOpenStart() < selectionStart){
            return false;
        }

        if(lastNode.node.getNodeType() == Node.TEXT_NODE &&
           lastNode.getCloseEnd() > selectionEnd){
            return false;
        }

        try{
            DocumentFragment parsed = new XMLParser().parseString(owner.m_document.posTree.node.getOwnerDocument(),
                                                                   owner.getSelectedText(), null);
            if(parsed.hasChildNodes())
                return true;
            else
                return false;
        }
        catch(Exception e){}
        return false;
    }

    private void correctSelection(int selectionStart, int selectionEnd ){
        PosTree firstNode = PosTree.getPosTree(owner.m_document.posTree, selectionStart);
        PosTree lastNode = PosTree.getPosTree(owner.m_document.posTree, selectionEnd - 1);

        //if selection ends with opening or closing tag, it is not needed to include this tag into selection
        if(!owner.m_caret.isMovingLeft() &&
           selectionEnd == owner.getCaretPosition() &&
            (  lastNode.getOpenStartTrue() == selectionEnd ||
               lastNode.getCloseStart()    == selectionEnd ))
                lastNode = PosTree.getPosTree(owner.m_document.posTree, selectionEnd - 1);

        // A single non-element node needs no widening.
        if (firstNode == lastNode && firstNode.node.getNodeType() != Node.ELEMENT_NODE)
            return;


        PosTree[] path1 = firstNode.getPath();
        PosTree[] path2 = lastNode.getPath();
        int index = 0;

        int limit = Math.min(path1.length, path2.length);

        // Finds the first depth where the two paths differ, capped at the shorter length minus
        // one. For example, [root,a,b] and [root,a,c] stop at index 2, comparing b with c.
        while(index < limit - 1 && path1[index] == path2[index])
            index++;

        if(path1[index].getOpenStartTrue() < path2[index].getOpenStartTrue())
            firstNode = path1[index];
        else
            firstNode = path2[index];

        // If the span has a hole, an error dialog is shown and the caret collapses to the old
        // start.
        if(!checkSelectedNodesForHoles(path1[index], path2[index])){
            JOptionPane.showMessageDialog(
                ClarkEditor.clarkFrame,
                "Because of system limitations this selection\n cannot be performed from this location.\n Please try using the tree panel!",
                "Incompatible selection",
                JOptionPane.ERROR_MESSAGE);
            owner.setCaretPosition(selectionStart);
            return;
        }

        // Widens the selection to cover both nodes at that depth, from the earlier open start to
        // the later close end.
        owner.setSelectionStart(Math.min(path1[index].getOpenStartTrue(), path2[index].getOpenStartTrue()));
        owner.setSelectionEnd(Math.max(path1[index].getCloseEndTrue(), path2[index].getCloseEndTrue()));

        // moveDot keeps the mark at the new start while putting the dot at the end, then event
        // 2007 publishes the node at the start.
        owner.getCaret().moveDot(owner.getSelectionEnd());
        owner.selectEl = false;
        Hashtable eventData = new Hashtable();
        eventData.put("NODE", PosTree.getPosTree(owner.m_document.posTree, owner.getSelectionStart()).node);


        ClarkEvent event = new ClarkEvent(2007, owner.docID, 0,
                                            true, owner.m_document, eventData);
        ClarkEditor.EVENT_MANAGER.topicPublish(event);
    }

    /**
     * Always keeps the first node, then adds following nodes that close at or before selectionEnd.
     * It stops at null or at the document's last visible node, which is left out.
     */
    private void retrieveSelectedNodes(PosTree first, int selectionEnd){
        selectedNodes = new LinkedList();
        selectedNodes.add(first.node);
        first = first.getNextNode();
        while(first != null &&
              first != owner.m_document.getLastVisible() &&
              first.getCloseEnd() <= selectionEnd){
            selectedNodes.add(first.node);
            first = first.getNextNode();
        }
    }

    /**
     * Publishes the collected nodes as event 2022, the same event the regrouping branch sends.
     */
    private void publishSelection(){
        Hashtable info = new Hashtable();
        info.put("CHILDREN", selectedNodes);
        ClarkEvent event = new ClarkEvent(2022, owner.docID, 0,
                                            true, owner.m_document, info);
        ClarkEditor.EVENT_MANAGER.topicPublish(event);
    }

}
