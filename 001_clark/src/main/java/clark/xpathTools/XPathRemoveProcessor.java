package clark.xpathTools;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTable.XMLTableModel;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.RemoveUndoEvent;
import clark.tokenizer.FeatureSelectorManager;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.validator.Validator;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Removes the nodes selected by an XPath expression, either interactively on the open document or
 * in batch over many documents. The expression must evaluate to a node-set; both constructors
 * check this.
 */
public class XPathRemoveProcessor implements ClarkProcessor {
    /**
     * The xpath expression.
     */
    private String xpath;

    /**
     * Flag signaling that the whole nodes subtree should be removed.
     */
    private boolean inclSubtree;

    /**
     * Flag signaling that whitespaces should be forcibly added at the
     * deletion.
     */
    private boolean forceAddSpace;

    /**
     * The temporary result document for the current document.
     */
    private Document resultDoc;

    /**
     * The result message for the current document.
     */
    private String resultMessage;

    /**
     * The current source mode.
     */
    private int sourceMode;

    /**
     * When true, the processor doesn't show messages when processes nodes
     */
    private boolean isSilentMode = false;

    /**
     * Turns on/off backtrack recording.
     */
    private boolean undoRecording = false;

    /**
     * Events holder for undo mode cleaning.
     */
    private BacktrackStack undoEvents = null;

    /**
     * Creates a processor for XPathNodeRemove tool from a given
     * xpath expression.
     *
     * @param xpathExpr   The XPath expression.
     * @param includeSubtree Whether the whole subtree of a node is removed.
     * @param mode the mode.
     * @throws Exception When the XPath conditions are not met
     */
    public XPathRemoveProcessor(String xpathExpr, boolean includeSubtree,
            int mode) throws Exception {
        xpath = xpathExpr;
        inclSubtree = includeSubtree;
        // A processor built from an expression always pads removed nodes with spaces; one built
        // from a query DOM takes this from its addspace attribute.
        forceAddSpace = true;
        sourceMode = mode;
        try {
            GeneralNode gn = MainXPath.compile(xpath);
            // 1 is the node-set return type
            if (gn.getReturnType() != 1) {
                throw new Exception ("Expression does not return a " +
                        "node-set.");
            }
        } catch (ParseException pe) {
            throw new Exception ("Invalid XPath expression:\n" +
                    pe.getMessage());
        }
    }

    /**
     * Creates a processor for XPathNodeRemove tool from a given DOM
     * tree representation. The variable xpath is filled.
     *
     * @param docData   The data for processor initialization.
     * @param sourceType The source type.
     * @throws Exception If the xml doesn't contain a valid xpath expression
     */
    public XPathRemoveProcessor(Document docData, int sourceType)
            throws Exception {
    	// The source mode is set before parsing because parseDOM skips reading the expression when
    	// the mode is 2.
    	sourceMode = sourceType;
        parseDOM(docData);
    }

    /**
     * Removes the selected nodes from the current document after
     * confirmation.
     *
     * @param processNodes The nodes to process.
     * @return True if the nodes were removed, false otherwise.
     */
    public boolean processCurrentDoc(LinkedList<Node> processNodes) {
    	// The document element can't be removed here, so it is dropped from the selection. Only
    	// the first one found is dropped, since a document has just one document element.
    	LinkedList<Node> searchResult =
            UniversalProcessor.retrieveSource(processNodes,  sourceMode,
                    xpath);
        ListIterator<Node> iter = searchResult.listIterator();
        while (iter.hasNext()) {
            Node node = iter.next();
            // A node whose parent is the document itself is the document element.
            if (node.getParentNode() == node.getOwnerDocument()) {
            	        if (!isSilentMode) {
            		        if (JOptionPane.showConfirmDialog(
                                        ClarkEditor.clarkFrame,
                                        "Document element in selection which" +
                                        " will be excluded! \nDo you want to" +
                                        " continue?", "Incompatible Selection!",
                                        JOptionPane.YES_NO_OPTION)
                                        != JOptionPane.YES_OPTION) {
            			               // Declining leaves the document untouched; nothing has been
            			               // removed yet.
            			               return false;
            		        }
            	        }
                iter.remove();
                break;
            }
        }
        // The list may have become empty only by dropping the document element.
        if (searchResult.size() == 0) {
        	        if (!isSilentMode) {
        		        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                        "Nothing to remove.",
                                        "Warning!", JOptionPane.WARNING_MESSAGE);
        	        }
            return false;
        }
        if (!isSilentMode) {
		        if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                        "Are you sure you want to delete the selected " +
                        searchResult.size() + " node(s)" +
                        (xpath == null ? "" : " by xpath:\n" +
                                xpath) + " ?", "XPath Remove",
                                JOptionPane.YES_NO_OPTION) !=
                                         JOptionPane.YES_OPTION) {
			       return false;
		        }
        }
        // The undo holder may be null, in which case the removal is not recorded and undoCompleted
        // is not called.
        UndoManager undo = Memory.getMemory()
                .getDocumentUndo(Memory.getMemory().getCurrent());
        XPathRemoveProcessor.removeList(searchResult, inclSubtree,
                forceAddSpace, undo);
        if (undo != null) {
            // Closes the recorded events as one undo step, so one undo restores every node removed
            // by this call.
            undo.undoCompleted();
        }
        // The attribute table may still show attributes of removed nodes, so it is refreshed.
        XMLTableModel tabModel = (XMLTableModel) ClarkEditor.clarkFrame
                .m_xmlAttribTable.getModel();
        tabModel.refreshTable();
        if (!isSilentMode) {
	        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "Removal completed!");
        }
    	    return true;
    }
    
    /**
     * Removes the list of nodes from the current DOM tree.
     *
     * @param res The list of nodes to remove.
     * @param isDeleteSubtree Whether the whole subtree of a node is removed.
     * @param isAddSpace The flag that force to add a space.
     * @param undo           The current undo holder.
     */
    public static void removeList(LinkedList<Node> res,
			       boolean isDeleteSubtree,
			       boolean isAddSpace,
            UndoManager undo) {
       HashSet<Node> affectedParents = new HashSet<Node>();
       Errors errors = GUIValidator.getCurrentErrors();
       // The list must not be empty; get(0) throws on an empty list. The current-document guard in
       // processCurrentDoc ensures this.
       Document doc = res.get(0).getOwnerDocument();
       Long docIndex = Memory.getMemory().getCurrent();
       Node currentNode = Memory.getMemory().getCurrentDocNode(docIndex);
       Node saveSelect = null;
       String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
       FeatureSelectorManager model =
      	   Memory.getMemory().getDTDFeatureSelector(dtdName);
       XMLTree xmlTree = ClarkEditor.clarkFrame.treeDesktop
               .getActiveTree();
       XMLTreeModelZ treeModel = (XMLTreeModelZ)xmlTree.getModel();
       // Each removal is published as an event, and the event handlers change the tree. Removing a
       // node's subtree can detach nodes later in the list, so each node is checked before it is
       // handled.
       for (Node node : res) {
           // The node may be removed by a previous iteration of this loop
      	   if (!DOMUtils.isAlive(node)) {
      		   continue;
      	   }
           Hashtable info = new Hashtable();
           // Attributes are not in the sibling chain, so the selection fallback is taken only from
           // non-attribute nodes.
           if (node.getNodeType() != Node.ATTRIBUTE_NODE) {
               saveSelect = DOMUtils.findClosestNode(node);
           }
           switch (node.getNodeType()) {
           case Node.ELEMENT_NODE: {
        	   Node tempParent = node.getParentNode();
        	   affectedParents.add(tempParent);
	       // Space is inserted before the removal event is published, because it needs the node's
	       // siblings while the node is still attached.
	       if (isDeleteSubtree) {
		   if (isAddSpace) {
                       xmlTree.insertSpaceDeleteSubtreeMode(node, model, undo);
		   }
		   if (undo != null) {
		       undo.putEvent(1, node);
		   }
    		   info.put("ELEMENT", node);
                   ClarkEvent event =
                     new ClarkEvent(2001, docIndex,
                            0, true, ClarkEditor.clarkFrame, info);
                   ClarkEditor.EVENT_MANAGER.topicPublish(event);
    	       }
               else {
		   if (isAddSpace) {
                       xmlTree.insertSpaceDeleteNodeMode(node, model, undo);
		   }
		   if (undo != null) {
		       undo.putEvent(3, node);
		   }
    		   info.put("NODE", node);
                   ClarkEvent event =
                       new ClarkEvent(2010, docIndex,
                           0, true, ClarkEditor.clarkFrame, info);
                   ClarkEditor.EVENT_MANAGER.topicPublish(event);
               }
        	   // If the closest node was itself removed, selection falls back to the removed
        	   // element's parent.
        	   if (!DOMUtils.isAlive(saveSelect)) {
        		   saveSelect = tempParent;
        	   }
               break;
           }
           case Node.ATTRIBUTE_NODE: {
        	   affectedParents.add(((Attr)node).getOwnerElement());
		   if (undo != null) {
		       undo.putEvent(11, node);
		   }
		   info.put("NODE",
                            ((Attr)node).getOwnerElement());
		   info.put("ATTRIBUTE",
                          node.getNodeName());
                   ClarkEvent event =
                       new ClarkEvent(2013, docIndex, 0, true,
                           ClarkEditor.clarkFrame, info);
                   ClarkEditor.EVENT_MANAGER.topicPublish(event);
               break;
           }
           case Node.TEXT_NODE:
           case Node.CDATA_SECTION_NODE:
           case Node.COMMENT_NODE: {
		   if (undo != null) {
		       undo.putEvent(1, node);
		   }
        	   affectedParents.add(node.getParentNode());
        	   info.put("ELEMENT", node);
                   ClarkEvent event =
                       new ClarkEvent(2001, docIndex, 0,
                           true, ClarkEditor.clarkFrame, info);
                   ClarkEditor.EVENT_MANAGER.topicPublish(event);
               break;
           }
           }
           // The current node may be among the removed nodes
           // (consider the case of delete subtree mode)
           if (!DOMUtils.isAlive(currentNode)) {
        	   currentNode = saveSelect;
           }
       }
       // Adjacent text nodes left behind by the removals are merged.
       treeModel.correctTextSiblings(affectedParents);
       if (affectedParents.size() > 0) {
           LinkedList modParents = new LinkedList(affectedParents);
           ListIterator iter = modParents.listIterator();
           while (iter.hasNext()) {
               Node current = (Node)iter.next();
               Node temp = current;
               // Walks up to the root, so parents that were detached by later removals are skipped
               // and not validated.
               while (temp.getParentNode() != null) {
                   temp = temp.getParentNode();
               }
               if (temp != doc) {
                   affectedParents.remove(current);
               }
               else {
            	   ClarkEditor.clarkFrame.treeDesktop.getActiveModel()
                       .correctTextSiblings(current);
               }
           }
    	   // Only parents still in the document are validated again. Their errors are collected
    	   // into the current error set, which is published at the end.
    	   Validator.checkElements(new LinkedList(affectedParents),
                   Memory.getMemory().getDocumentDTDName(docIndex),
                   Memory.getMemory().getDocumentDoctype(docIndex),
                   errors, false);
       }
       // The selection moves to a surviving node; it stays unchanged when the current node was not
       // removed.
       if (currentNode != null) {
    	   ClarkEditor.clarkFrame.treeDesktop.getActiveModel()
           .selectNode(currentNode, false);
       }
       GUIValidator.publishNewErrors(errors);
   }

    /**
     * Parses from xml an xpath expression.
     *
     * @param dom The dom containing the xpath expression.
     * @exception Exception is thrown when no valid xpath expression is found.
     */
    public void parseDOM(Document dom) throws Exception {
        // The root holds the remtree and addspace attributes and an
        // xpath child with the expression.
        Element root = dom.getDocumentElement();
        // Only the exact value "y" turns on subtree removal. Any other value, or a missing
        // attribute, leaves it off.
        inclSubtree = root.getAttribute("remtree").equals("y");
        forceAddSpace = Boolean.parseBoolean(root.getAttribute("addspace"));
        // In source mode 2 no expression is read and xpath stays null; the prompt in
        // processCurrentDoc then omits the expression.
        if (sourceMode == 2) {
            return;
        }
        // The path starts at the document element, so "/xpath" selects its xpath child.
        LinkedList found = MainXPath.processXPath("/xpath/text()", root);
        if (found.size() == 0) {
            throw new Exception ("XPath not specified!");
        }
        else {
            // Only the first text node is used, so an expression split across several text nodes
            // is cut short.
            xpath = found.getFirst().toString();
        }

        try {
            GeneralNode gn = MainXPath.compile(xpath);
            // 1 is the node-set return type
            if (gn.getReturnType() != 1) {
                throw new Exception ("Expression does not return a " +
                        "node-set.");
            }
        } catch (ParseException pe) {
            throw new Exception ("Invalid XPath expression:\n" +
                    pe.getMessage());
        }
    }

    /**
     * Sets the processor result mode.
     *
     * @param mode The result mode.
     */
    public void setResultMode (int mode) {
        // The result mode is ignored.
    }

    /**
     * Clears the data hold by the processor for the current
     * document.
     */
    public void clearData() {
        resultMessage = null;
        resultDoc = null;
    }

    /**
     * Gets the result message for the current document processed.
     *
     * @return The result message for the current document processed.
     */
    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * Gets the final result message.
     *
     * @return The final result message.
     */
    public String getFinalResultMessage() {
        return resultMessage;
    }

    /**
     * Gets the result document for the current document processed.
     *
     * @return The result document for the current document processed.
     */
    public Document getResult() {
        // Hands over the document once; a second call returns null until processDoc runs again.
        Document doc = resultDoc;
        resultDoc = null;
        return doc;
    }

    /**
     * Finds the position of a given child to a parent.
     *
     * @param parent The parent node.
     * @param child  The child node.
     * @return       The position (0-based). If the child is not found,
     * 		     the result is -1.
     */
    private int indexOfChild(Node parent, Node child) {
        return indexOfChild(parent.getChildNodes(), child);
    }

    /**
     * Finds the position of a given child in a list of children.
     *
     * @param children The children for the parent node.
     * @param refChild The reference child node.
     * @return         The position (0-based). If the child is not found,
     * 		     the result is -1.
     */
    private int indexOfChild(NodeList children, Node refChild) {
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) == refChild) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Processes the current XML dom tree.
     * 
     * @param doc The document to process.
     * @param docName The document file name.
     * @param dtd The dtd name.
     *
     * @return True if any nodes were removed, false otherwise.
     */
    public boolean processDoc(Document doc, String docName, String dtd) {
        // Remove the selected nodes.
        resultDoc = doc;
        // Batch path. The document element itself can be removed here only in narrow cases, and no
        // confirmations are shown.
        LinkedList<Node> searchResult = MainXPath.processXPath(xpath,
                doc.getDocumentElement());
        int attrs = 0, elems = 0, txts = 0;
        // Get the feature selector from the current dtd.
        FeatureSelectorManager efModel = null;
        if (dtd != null) {
        	    efModel = Memory.getMemory().getDTDFeatureSelector(dtd);
        }
        HashSet<Node> affectedParents = new HashSet<Node>();
        RemoveUndoEvent undoEntry = null;
        if (undoRecording) {
            undoEntry = new RemoveUndoEvent();
        }
        for (Node node : searchResult) {
        	    ClarkRuntime.checkStop();
            // The node may be removed by a previous iteration of this loop
    	        if (!DOMUtils.isAlive(node)) {
    		        continue;
    	        }
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                Node parent = node.getParentNode();
                // The document element is removed only when it has at most one child and its
                // children are kept. That single child then becomes the new document element, so
                // the document stays well formed. With two children that would give two roots.
                if ((parent.getNodeType() == Node.DOCUMENT_NODE) &&
                        ((node.getChildNodes().getLength() > 1) || inclSubtree)) {
                    // The document element is kept when it would be removed
                    // with its subtree or has more than one child.
                    continue;
                }
                if (undoEntry != null) {
               		 // The position is recorded before any change, so undo can reinsert the node
               		 // at the same index. The last flag records that its children were moved to
               		 // its parent.
               		 undoEntry.addEntry(parent, node,
                               indexOfChild(parent, node), !inclSubtree);
                }
                affectedParents.add(parent);
                elems++;
                if (inclSubtree) {
                	    insertSpaceDeleteSubtreeMode(node, efModel, undoEntry);
                }
                else {
                    // The document node has no text children to pad, so spacing is skipped there.
                    if (parent.getNodeType() != Node.DOCUMENT_NODE) {
                    	    insertSpaceDeleteNodeMode(node, efModel, undoEntry);
                    }
                    // Move the children
                    Node nextChild = node.getFirstChild();
                    Node sibling = node.getNextSibling();
                    parent.removeChild(node);
                    Node remChild;
                    while (nextChild != null) {
                        remChild = nextChild;
                        // The next child is read before the move, because the move detaches
                        // remChild from the removed node.
                        nextChild = nextChild.getNextSibling();
                        if (sibling == null) {
                            parent.appendChild(remChild);
                        }
                        else {
                            parent.insertBefore(remChild, sibling);
                        }
                    }
                    // The node has already been removed, so the shared removeChild below is
                    // skipped.
                    continue;
                }
                // Remove the current node.
                parent.removeChild(node);
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
                if (undoEntry != null) {
               		 undoEntry.addEntry(node.getParentNode(), node,
                               indexOfChild(node.getParentNode(), node),
                               false);
                }
                node.getParentNode().removeChild(node);
                txts++;
                break;
            case Node.ATTRIBUTE_NODE:
                Attr attr = (Attr) node;
                if (undoEntry != null) {
               		 // Attributes have no child index, so -1 is recorded.
               		 undoEntry.addEntry(attr.getOwnerElement(), node, -1,
                               false);
                }
                attr.getOwnerElement().removeAttribute(node.getNodeName());
                attrs++;
                break;
            }
        }
        // Runs before the count check, so text is merged even when nothing is counted.
        correctTextSiblings(affectedParents, undoEntry);
        int total = attrs + elems + txts;
        if (total == 0) {
            resultMessage = "No nodes removed!";
            return false;
        }
        resultMessage = "Removed " + total + " nodes (";
        if (attrs > 0) {
            resultMessage += " " + attrs + " attributes;";
        }
        if (elems > 0) {
            resultMessage += " " + elems + " element nodes;";
        }
        if (txts > 0) {
            resultMessage += " " + txts + " character data nodes;";
        }
        resultMessage += ')';
        // The undo entry is pushed only when something was removed, so an unchanged document adds
        // no event under 13.
        if (undoEntry != null) {
            undoEvents.addEvent(13, undoEntry);
        }
        return true;
    }

    /**
     * Sets the processor in silent mode. When in silent mode the
     * processor doesn't show any messages if nodes are processed.
     *
     * @param silent When true no messages are shown when processing
     * 		     nodes
     */
    public void setSilentMode (boolean silent) {
	    isSilentMode = silent;
    }

    /**
     * Corrects the text siblings in a given node set.
     * 
     * @param nodes The set of nodes for which to correct the text
     * 		    siblings.
     * @param undoEntry    The remove undo event. Not null if backtracking
     *                     record is set to on
     */
    private static void correctTextSiblings(HashSet<Node> nodes,
            RemoveUndoEvent undoEntry) {
        if (nodes.size() == 0) {
            return;
        }
        for (Node parent : nodes) {
            // Only elements can be normalized; a document node parent is skipped.
            if (parent.getNodeType() == Node.ELEMENT_NODE) {
                if (undoEntry != null) {
                    HashMap<Node, String> nodesToTexts = new HashMap<Node, String>();
                    // The child list is a copy, so after normalize() it still holds the old
                    // nodes. Text is recorded beforehand, so merged or dropped text nodes
                    // can be restored.
                    NodeList oldChs = parent.getChildNodes();
                    for (int i = 0; i < oldChs.getLength(); i++) {
                        if (oldChs.item(i).getNodeType() == Node.TEXT_NODE) {
                            nodesToTexts.put(oldChs.item(i),
                                    oldChs.item(i).toString());
                        }
                    }
                    ((Element) parent).normalize();
                    for (int i = 0; i < oldChs.getLength(); i++) {
                        if (oldChs.item(i).getNodeType() == Node.TEXT_NODE) {
                            // A text node that was merged away is recorded with its index
                            // before normalizing.
                            if (!DOMUtils.isAlive(oldChs.item(i))) {
                                undoEntry.addEntry(parent, oldChs.item(i), i, 
                                        false);
                            }
                            else if (!oldChs.item(i).equals(
                                    nodesToTexts.get(oldChs.item(i)).toString())) {
                                undoEntry.registerTextChange(oldChs.item(i),
                                        nodesToTexts.get(oldChs.item(i))
                                        .toString());
                            }
                        }
                    }
                }
                else {                               
                    ((Element) parent).normalize();
                }
            }
        }
    }

    /**
     * Inserts spaces around deleted node in unjoin node mode.
     *
     * @param xmlNode		The deleted node.
     * @param model		The feature selector.
     * @param undoEntry    The remove undo event. Not null if backtracking
     *                     record is set to on
     */
    private void insertSpaceDeleteNodeMode(Node xmlNode,
            FeatureSelectorManager model, RemoveUndoEvent undoEntry) {
        boolean isFirstChildTextNode = DOMUtils.isFirstChildTextNode(
    		   xmlNode);
        boolean isLastChildTextNode = DOMUtils.isLastChildTextNode(
    		   xmlNode);
        boolean before =
    	    DOMUtils.haveToInsertBeforeSpace(xmlNode, model) ||
    	    forceAddSpace;
        boolean after =
    	    DOMUtils.haveToInsertAfterSpace(xmlNode, model) ||
    	    forceAddSpace;

        // When a text node sits at the start or end of the removed node's content, that text moves
        // up next to the outer text. Each side gets a space if required, so the words don't join.
        if ((isFirstChildTextNode) || (isLastChildTextNode)) {
	        if (before) {
		       insertBeforeSpace(xmlNode, undoEntry);
	        }
	        if (after) {
		        insertAfterSpace(xmlNode, undoEntry);
	        }
	        return;
        }
        // Otherwise a single space before is enough, and only when both sides require one.
        if (before && after) {
	        insertBeforeSpace(xmlNode, undoEntry);
        }
    }

    /**
     * Inserts a space before or after deleted node in delete subtree
     * mode.
     *
     * @param xmlNode		The deleted node.
     * @param model		The feature selector.
     * @param undoEntry    The remove undo event. Not null if backtracking
     *                     record is set to on
     */
    public void insertSpaceDeleteSubtreeMode(Node xmlNode,
            FeatureSelectorManager model, RemoveUndoEvent undoEntry) {
        // Unlike node mode, a null feature selector is checked here, since a DTD may have none.
        boolean before =
    	    (model != null && DOMUtils.haveToInsertBeforeSpace(xmlNode,
    	    model)) || forceAddSpace;
        boolean after =
    	    (model != null && DOMUtils.haveToInsertAfterSpace(xmlNode,
    	    model)) || forceAddSpace;

        if (before && after) {
	        insertBeforeSpace(xmlNode, undoEntry);
        }
    }

   /**
    * Inserts an insert space before a node.
    *
    * @param xmlNode The node of which to insert the space before.
    * @param undoEntry    The remove undo event. Not null if backtracking
    *                     record is set to on
    */
   private void insertBeforeSpace(Node xmlNode, RemoveUndoEvent undoEntry) {
	Node pNode = xmlNode.getPreviousSibling();
	if (pNode == null) return;
	if (pNode.getNodeType() != Node.TEXT_NODE) return;
	String pNodeValue = pNode.getNodeValue();
        // The value after the change is recorded, for undo to tell what was changed.
        if (undoEntry != null) {
            undoEntry.registerTextChange(pNode, pNodeValue
                    + " ");
        }
        ((CharacterData)pNode).appendData(" ");
    }

   /**
    * Inserts an insert space after a node.
    *
    * @param xmlNode The node of which to insert the space after.
    * @param undoEntry    The remove undo event. Not null if backtracking
    *                     record is set to on
    */
   private void insertAfterSpace(Node xmlNode, RemoveUndoEvent undoEntry) {
	Node nNode = xmlNode.getNextSibling();
	if (nNode == null) return;
	if (nNode.getNodeType() != Node.TEXT_NODE) return;
	String nNodeValue = nNode.getNodeValue();
	String newNodeValue = " " + nNodeValue;
        if (undoEntry != null) {
            undoEntry.registerTextChange(nNode, newNodeValue);
        }
    ((CharacterData)nNode).setData(newNodeValue);
    }

    /**
     * Turns on/off backtracking record.
     *
     * @param state on/off switch
     * @param stack to which enqueue new events. Valid only for
     *              state = true. Calling with state = false
     *              resets the undo mechanism
     */
    public void setBackTrackingEnabled (boolean state, BacktrackStack stack) {
        undoRecording = state;
        undoEvents = stack;
    }

    /**
     * Restores the state of the current document before last
     * processing run. Works only if the undo mechanism of the
     * processor is turned on.
     *
     * @param oldDoc The current document
     * @param recovered flag that records if the document state was
     *        restored or not
     * @return The document.
     */
    public Document restoreDocument(Document oldDoc, boolean[] recovered) {
        BacktrackStack.Entry entry = undoEvents.popEvent(13);
        if (entry != null) {
            ((RemoveUndoEvent)entry.event).recoverNodes();
        }
        recovered[0] = true;
        return oldDoc;
    }
}
