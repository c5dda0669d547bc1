/*
 * Keeps the DOM documents, their tree views, the validation error tables and the "modified" flag
 * in step with editing events sent through the editor's shared event manager. The constructor
 * subscribes this handler to a fixed set of numeric event types and stores the desktop;
 * topicOnMessage then switches on the type, changes the DOM either directly or through the
 * desktop's active tree model, updates IDs and errors through Errors, Validator and GUIValidator,
 * and fires tree model notifications. Some cases publish follow-up events into the same manager:
 * an empty text edit becomes a removal event (2001), a node deletion also becomes 2001, an element
 * insertion ends with a selection event (2007), and a reset sends an error refresh (2008). Most
 * editing cases finish by marking the current document as modified.
 */
package clark.editor.XMLTree;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.MenuBar;
import clark.editor.ToolBarM;
import clark.editor.XMLMessage.XMLMessage;
import clark.editor.XMLText.XMLTextDocument;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.events.TopicSubscriber;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.validator.AttributeValidator;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.validator.Validator;
import clark.xpath.debugger.XPathDebugger;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.tree.TreePath;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Acts as both subscriber and publisher because several cases publish new ClarkEvents with this
 * handler as the sender.
 */
public class TreeEventHandler
   implements TopicSubscriber, TopicPublisher {
  /**
   * Supplies the active tree model and the per-document trees; many cases act on the active model
   * even when the event names another owner document.
   */
  private XMLTreeDesktop desktop;

  // Constructor.
  public TreeEventHandler(XMLTreeDesktop desktop_) {
    // Every type handled in topicOnMessage is subscribed here, and each subscription has a
    // matching case; a new case also needs a subscription, or its events are never delivered.
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2001, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2010, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2002, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2004, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2007, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2009, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2008, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2011, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2012, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2013, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2017, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2018, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2020, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2019, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2022, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2023, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2024, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2025, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(
        2028, this, null);

    desktop = desktop_;
  }

  /**
   * This method is called to deliver event when an event of one of registered
   * classes occured.
   * @param e ClarkEvent the event that has occured.
   */
  public void topicOnMessage(ClarkEvent e) {
    // Types without a case fall out of the switch and are ignored; every case returns on its own.
    switch (e.getType()) {
      case 2001: {

        // The child index is read before removeChild, because afterwards the node is no longer
        // among the parent's children; -1 means the model does not show it under that parent, so
        // nothing is removed.
        Node el = (Node) e.dataGet("ELEMENT");
        Node parent = el.getParentNode();
        int[] chInd = {
            desktop.getActiveModel().getIndexOfChild(parent, el)}
            ;
        Node[] ch = {
            el};
        if (chInd[0] == -1) {
          return;
        }
        parent.removeChild(el);
        // DTD and errors come from the event owner's document, not from the current one.
        DTD dtd = (DTD) Memory.getMemory().getDocumentDTD(e.getOwner());
        Errors errors = (Errors) Memory.getMemory().getDocumentErrors(e.
            getOwner());
        // The removed subtree's IDs are fixed first, then its entries are dropped from the error
        // table, so no error stays attached to a detached node.
        errors.fixIDs(el, false, true, dtd);
        errors.removeFromErrors(el, true);
        // Any HOLD_DRAW value suppresses the removal notification, and the sender must then
        // refresh the view itself.
        if (e.dataGet("HOLD_DRAW") == null) {
          desktop.getActiveModel().fireTreeNodeRemoved(this,
              DOMUtils.getPath(parent), chInd, ch);
        }
        Memory.getMemory().setCurrentModified(true);
        return;
      }

      // The document is marked modified before the text is checked, so an edit that clears the
      // text also counts.
      case 2002: {
        Memory.getMemory().setCurrentModified(true);
        //User has edit text with tree
        CharacterData node = (CharacterData) e.dataGet("NODE");
        String text = (String) e.dataGet("TEXT");
        // Non-empty text replaces the node's data and refreshes that row; empty text is turned
        // into a 2001 event so the node is removed and its errors cleaned.
        if (text.length() > 0) {
          node.setData(text);
          Node parent = node.getParentNode();
          int[] chInd = {
              desktop.getActiveModel().getIndexOfChild(parent, node)}
              ;
          Node[] ch = {
              node};
          if (chInd[0] == -1) {
            return;
          }
          desktop.getActiveModel().fireTreeNodeChanged(this,
              DOMUtils.getPath(parent), chInd, ch);
        }
        else { //text is empty, remove it
          Hashtable info = new Hashtable();
          info.put("ELEMENT", node);
          ClarkEvent event = new ClarkEvent(2001, e.getOwner(), 0, true, this,
              info);
          ClarkEditor.EVENT_MANAGER.topicPublish(event);
        }
        return;
      }

      // Empty text inserts nothing.
      case 2004: {

        String text = (String) e.dataGet("TEXT");
        if (text.length() == 0) {
          return;
        }
        Node parent = (Node) e.dataGet("PARENT");
        Node leftSibling = (Node) e.dataGet("LEFT_SIBLING");
        // At least a parent or a left sibling is needed to place the new text node.
        if (parent == null && leftSibling == null) {
          return;
        }
        int pos = 0;
        // The new node goes right after the left sibling (sibling at index 2 gives position 3);
        // with only a parent it becomes the first child (position 0).
        if (leftSibling != null) {
          if (parent == null) {
            parent = leftSibling.getParentNode();
          }
          pos = desktop.getActiveModel().getIndexOfChild(parent, leftSibling) +
              1;
        }
        // The text is passed with a "#PCDATA" prefix, the same form case 2009 uses for its text
        // pieces.
        Node child = desktop.getActiveModel().insertNewNode(parent,
            "#PCDATA" + text, pos);

        // Validation uses the current document from Memory, not the event owner.
        Long docIndex = Memory.getMemory().getCurrent();
        String dtdName = (String) Memory.getMemory().
            getDocumentDTDName(docIndex);
        String docType = Memory.getMemory().getDocumentDoctype(docIndex);
        Errors errors = GUIValidator.getCurrentErrors();
        // The parent is cast to Element, so a text insertion under a non-element parent fails here
        // with a ClassCastException.
        Validator.checkElement( (Element) parent, dtdName, docType, errors);
        // While XMLMessage.lockEvents is set, errors are updated but not published.
        if (!XMLMessage.lockEvents) {
          GUIValidator.publishNewErrors(errors);
        }
        Memory.getMemory().setCurrentModified(true);
        // When SINGLE is true, the insertion is recorded as a complete undo step of its own (event
        // kind 0).
        Boolean isSingleEvent = (Boolean) e.dataGet("SINGLE");
        if (isSingleEvent != null && isSingleEvent.booleanValue()) {
          UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
          undo.putEvent(0, child);
          undo.undoCompleted();
        }
        return;
      }
      case 2007: {
        // An attribute is selected through its owner element, because tree paths are built from
        // nodes shown in the tree.
        Node node = (Node) e.dataGet("NODE");
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
          node = ( (Attr) node).getOwnerElement();
        }
        XMLTree tree = (XMLTree) desktop.getTreeForDoc(e.getOwner());
        boolean keepSelection = (e.dataGet("KEEP_SELECTION") != null);
        // The old selection is cleared unless KEEP_SELECTION is given and the owner has an SVG
        // frame; KEEP_SELECTION without an SVG frame still clears first and then adds the path.
        if (ClarkEditor.clarkFrame.getSVGFrame(e.getOwner()) == null ||
            ! (keepSelection)) //must keep previous selection -- SVG
        {
          tree.clearSelection();
        }
        tree.enableScrollCorrection();
        if (keepSelection) {
          tree.addSelectionPath(new TreePath(DOMUtils.getPath(node)));
        }
        else {
          tree.setSelectionPath(new TreePath(DOMUtils.getPath(node)));
        }
        // Any IS_EXTERNAL value skips propagateSelection.
        if (e.dataGet("IS_EXTERNAL") == null) {
          desktop.propagateSelection(node, e.getOwner());
        }
        return;
      }

      case 2008: {
        // The owner may have no tree; case 2020 publishes this event with no ERRORS entry, so
        // setErrors then receives null.
        XMLTree tree = desktop.getTreeForDoc(e.getOwner());
        if (tree != null) {
          tree.setErrors((Errors) e.dataGet("ERRORS"));
          tree.repaint();
        }

        return;
      }
      // Splits a text node around a new element. Example: LEFT "ab", MIDDLE "cd", RIGHT "ef" at
      // index p: the text is deleted, "ab" goes to p, the element to p+1 with "cd" as its only
      // child, and "ef" to p+2; with LEFT empty the element takes p and "ef" p+1.
      case 2009: { //Insert ELEMENT
        Node node = (Node) e.dataGet("NODE");
        String left = (String) e.dataGet("LEFT");
        String right = (String) e.dataGet("RIGHT");
        String middle = (String) e.dataGet("MIDDLE");
        Node parent = node.getParentNode();
        int pos = desktop.getActiveModel().getIndexOfChild(parent, node);
        TagChooser tagCh = new TagChooser(parent, left.length(),
            middle.length(), right.length(), pos);
        // A cancelled or blank choice returns before any change, so the document and undo history
        // stay untouched.
        String newTag = tagCh.showDialog(null);

        if (newTag == null || newTag.trim().length() == 0) {
          return;
        }
        Long docIndex = Memory.getMemory().getCurrent();
        UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
        // The deletion (kind 3) and every insertion (kind 4) are recorded, then undoCompleted
        // closes them into one undo step; without an undo manager the edit is simply not recorded.
        if (undo != null) {
          undo.putEvent(3, node);
        }
        desktop.getActiveModel().deleteNode(node);
        if (left.length() > 0) {
          Node newLeft = desktop.getActiveModel().insertNewNode(parent,
              "#PCDATA" + left, pos);
          pos++;
          if (undo != null) {
            undo.putEvent(4, newLeft);
          }
        }
        Node child;
        // The tag "<!-->" from the chooser means a comment node with a single space as its data;
        // the middle text then becomes a child of that comment.
        if (newTag.equals("<!-->")) { // add a comment
          child = parent.getOwnerDocument().createComment(" ");
          desktop.getActiveModel().insertNode(child, parent, pos);
        }
        else {
          child = desktop.getActiveModel().insertNewNode(parent, newTag, pos);
        }
        if (undo != null) {
          undo.putEvent(4, child);
        }
        if (middle.length() > 0) {
          Node newMiddle = desktop.getActiveModel().insertNewNode(child,
              "#PCDATA" + middle, 0);
          if (undo != null) {
            undo.putEvent(4, newMiddle);
          }
        }
        // Steps past the new element so the right text lands after it.
        pos++;
        if (right.length() > 0) {
          Node newRight = desktop.getActiveModel().insertNewNode(parent,
              "#PCDATA" + right, pos);
          if (undo != null) {
            undo.putEvent(4, newRight);
          }
        }
        if (undo != null) {
          undo.undoCompleted();
        }
        String dtdName = (String) Memory.getMemory().
            getDocumentDTDName(docIndex);
        String docType = Memory.getMemory().getDocumentDoctype(docIndex);
        Errors errors = GUIValidator.getCurrentErrors();
        Validator.checkElement( (Element) parent, dtdName, docType, errors);
        // Unlike case 2004, errors are published here even when XMLMessage.lockEvents is set.
        GUIValidator.publishNewErrors(errors);
        // A 2007 event selects the new element or comment in the tree.
        Hashtable info = new Hashtable();
        info.put("NODE", child);
        ClarkEvent event = new ClarkEvent(2007, e.getOwner(), 0, true, this,
            info);
        ClarkEditor.EVENT_MANAGER.topicPublish(event);
        Memory.getMemory().setCurrentModified(true);
        return;
      }

      case 2011: {

        Attr attr = (Attr) e.dataGet("ATTR");
        Node parentNode = (Node) e.dataGet("NODE");
        String newValue = (String) e.dataGet("VALUE");
        DTD dtd = Memory.getMemory().getDocumentDTD(Memory
                                                    .getMemory().getCurrent());
        // The old value is read before it is overwritten, because an ID must be removed from the
        // ID table under its previous value.
        String oldValue = attr.getValue();
        // Entities in the new value are expanded only when the document has a DTD.
        if (dtd != null) {
          attr.setValue(dtd.expandEntities(newValue));
        }
        else {
          attr.setValue(newValue);
        }
        //fix error table
        if (dtd != null) {
          Errors errors = GUIValidator.getCurrentErrors();
          errors.clear(attr);
          try {
            // The DTD attribute type picks the bookkeeping: type 2 re-registers the attribute in
            // the ID table, 3 and 4 in the IDREF table, and for 8 and 9 each whitespace-separated
            // token must be a declared entity, e.g. "a b" with only "a" declared adds one error
            // for "b".
            switch (dtd.getAttributeType(parentNode.getNodeName(),
                                         attr.getName())) {
              case 2: {
                errors.removeID(attr, oldValue);
                errors.putID(attr);
                break;
              }
              case 3:
              case 4: {
                errors.removeIDRef(attr);
                errors.putIDRef(attr);
                break;
              }
              case 8:
              case 9: {
                StringTokenizer st = new StringTokenizer(attr.getValue());
                while (st.hasMoreTokens()) {
                  String en = st.nextToken();
                  if (!dtd.isEntityDeclared(en)) {
                    errors.putAttrError(attr,
                                        "Entity '" + en +
                                        "' not declared (in attribute '" +
                                        attr.getName() + "') !");
                  }
                }

                break;
              }
            }
            String message = AttributeValidator.isValidValueForAttribute(dtd,
                parentNode.getNodeName(), attr.getName(), attr.getValue());
            if (message != null) {
              errors.putAttrError(attr, message);
            }
          }
          catch (Exception dtdEx) {
          } //type or other error
          GUIValidator.publishNewErrors(errors);
        }
        // parentNode is the element that owns the attribute, so its row under its own parent is
        // the one refreshed.
        int[] chInd = {
            desktop.getActiveModel().getIndexOfChild(parentNode.getParentNode(),
                                                     parentNode)}
            ;
        Node[] ch = {
            parentNode};
        if (chInd[0] != -1) {
          desktop.getActiveModel().fireTreeNodeChanged(this,
              DOMUtils.getPath(parentNode.getParentNode()), chInd, ch);
        }

        desktop.getActiveTree().setSelectionPath( (new TreePath(DOMUtils.
            getPath(parentNode))));
        // Repainting is skipped when the change comes from the text view.
        if (!(e.getSender() instanceof XMLTextDocument)) {
          desktop.getActiveModel().repaintNode(parentNode);
        }
        Memory.getMemory().setCurrentModified(true);
        return;
      }

      case 2013: {
        Element c = (Element) e.dataGet("NODE");
        String aName = (String) e.dataGet("ATTRIBUTE");
        Long docIndex = Memory.getMemory().getCurrent();
        DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
        // The attribute node is removed by reference, and the returned node keeps its name for the
        // cleanup below.
        Attr deadOne = c.removeAttributeNode(c.getAttributeNode(aName));

        if (dtd != null) {
          Errors errors = GUIValidator.getCurrentErrors();
          errors.clear(deadOne);
          try {
            // Only ID and IDREF types need cleanup; other types just lose their errors through
            // clear.
            switch (dtd.getAttributeType(c.getNodeName(), deadOne.getName())) {
              case 2: {
                errors.removeID(deadOne);
                break;
              }
              case 3:
              case 4: {
                errors.removeIDRef(deadOne);
                break;
              }
            }
          }
          catch (Exception dtdEx) {
          } //type or other error
          String dtdName = (String) Memory.getMemory().
              getDocumentDTDName(docIndex);
          String docType = Memory.getMemory().getDocumentDoctype(docIndex);
          // Only the element itself is rechecked, not its subtree.
          Validator.checkSingleElement(c, dtdName, docType, errors);
          GUIValidator.publishNewErrors(errors);
        }
        int[] chInd = {
            desktop.getActiveModel().getIndexOfChild(c.getParentNode(), c)}
            ;
        Node[] ch = {
            c};
        if (chInd[0] != -1) {
          desktop.getActiveModel().fireTreeNodeChanged(this,
              DOMUtils.getPath(c.getParentNode()), chInd, ch);
        }
        desktop.getActiveModel().repaintNode(c);
        Memory.getMemory().setCurrentModified(true);
        return;
      }

      case 2012: { //Set attribute value
        Element c = (Element) e.dataGet("NODE");
        String aName = (String) e.dataGet("ATTRIBUTE");
        String aValue = (String) e.dataGet("VALUE");
        // A null value is ignored; an empty string still sets the attribute.
        if (aValue == null) {
          return;
        }
        Long docIndex = Memory.getMemory().getCurrent();
        DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
        String docType = Memory.getMemory().getDocumentDoctype(docIndex);
        if (dtd != null) {
          aValue = dtd.expandEntities(aValue);
        }
        c.setAttribute(aName, aValue);
        if (dtd != null) {
          Errors errors = GUIValidator.getCurrentErrors();
          Validator.checkSingleElement(c,
              Memory.getMemory().getDocumentDTDName(docIndex), docType, errors);
          // NOT_LAST lets a batch of attribute sets publish errors once, on the last event, which
          // carries no NOT_LAST.
          if (e.dataGet("NOT_LAST") == null) {
            GUIValidator.publishNewErrors(errors);
          }
        }
        int[] chInd = {
            desktop.getActiveModel().getIndexOfChild(c.getParentNode(), c)}
            ;
        Node[] ch = {
            c};
        if (chInd[0] != -1) {
          desktop.getActiveModel().fireTreeNodeChanged(this,
              DOMUtils.getPath(c.getParentNode()), chInd, ch);
        }
        desktop.getActiveModel().repaintNode(c);
        Memory.getMemory().setCurrentModified(true);
        return;
      }

      case 2017: {
        String tag = (String) e.dataGet("TAG");
        // Without POSITION the new node becomes the first child.
        int pos = 0;
        if (e.dataGet("POSITION") != null) {
          pos = ((Integer) e.dataGet("POSITION")).intValue();
        }
        Node parent = (Node) e.dataGet("PARENT");
        desktop.getActiveModel().insertNewNode(parent, tag, pos);
        Memory.getMemory().setCurrentModified(true);
        return;
      }
      case 2020: {
        // Resets the title and turns off and disables the simple-tags and show-attributes toggles
        // in both toolbar and menu, then sends 2008 with empty data so the owner's tree gets its
        // errors set to null.
        ClarkEditor.clarkFrame.setTitle("CLaRK System");
        ToolBarM.simpleTags.setEnabled(false);
        MenuBar.simpleTags.setSelected(false);
        MenuBar.simpleTags.setEnabled(false);
        ToolBarM.showAttributes.setSelected(false);
        ToolBarM.showAttributes.setEnabled(false);
        MenuBar.showAttributes.setSelected(false);
        MenuBar.showAttributes.setEnabled(false);
        ClarkEvent event = new ClarkEvent(2008,
                                          e.getOwner(), 0, true,
                                          (TopicPublisher) this,
                                          new Hashtable());
        ClarkEditor.EVENT_MANAGER.topicPublish(event);
        ClarkEditor.clarkFrame.m_xmlAttribTable.clear();
        return;
      }

      case 2022: {
        // The selection keeps the order of the CHILDREN list, and each node's path comes from
        // DOMUtils.getPath.
        LinkedList ch = (LinkedList) e.dataGet("CHILDREN");
        TreePath[] tps = new TreePath[ch.size()];
        int index = 0;
        for (ListIterator iter = ch.listIterator(); iter.hasNext(); ) {
          tps[index] = new TreePath(DOMUtils.getPath( (Node) iter.next()));
          index++;
        }

        desktop.getActiveTree().clearSelection();
        desktop.getActiveTree().addSelectionPaths(tps);
        return;
      }
      case 2010: {
        // A missing HOLD_MERGE entry passes true to removeNode, and any value passes false.
        desktop.getActiveModel().removeNode( (Node) e.dataGet("NODE"),
                                            (e.dataGet("HOLD_MERGE") == null));
        Memory.getMemory().setCurrentModified(true);
        return;
      }
      case 2023: {
        Node parentNode = (Node) e.dataGet("PARENT");
        Node childNode = (Node) e.dataGet("NODE");
        // POSITION must be a Long here, while cases 2017 and 2028 expect an Integer; the wrong
        // type throws ClassCastException.
        desktop.getActiveModel().insertNode(childNode, parentNode,
                                            ( (Long) e.dataGet("POSITION")).
                                            intValue());
        Memory.getMemory().setCurrentModified(true);
        Node pos = Memory.getMemory().getCurrentDocNode(e.getOwner());
        // The inserted node is selected only when the owner has no remembered current node and is
        // the active model's document.
        if (pos == null && e.getOwner() == desktop.getActiveModel().getDocIndex()) {
          desktop.getActiveModel().selectNode(childNode, false);
        }
        return;
      }
      case 2024: {
        Hashtable info = new Hashtable();
        Node deadOne = (Node) e.dataGet("NODE");
        // The closest node is found before removal, since after it the deleted node has no
        // position to search from.
        Node saveSelect = DOMUtils.findClosestNode(deadOne);
        info.put("ELEMENT", deadOne);
        ClarkEvent event = new ClarkEvent(2001, e.getOwner(), 0, true, this,
            info);
        ClarkEditor.EVENT_MANAGER.topicPublish(event);
        Errors errors = (Errors) Memory.getMemory().getDocumentErrors(e.
            getOwner());
        // Errors for the deleted subtree are removed here as well as in case 2001.
        errors.removeFromErrors(deadOne, true);
        Memory.getMemory().setCurrentModified(true);
        Node pos = Memory.getMemory().getCurrentDocNode(e.getOwner());
        if (pos == null && e.getOwner() == desktop.getActiveModel().getDocIndex()) {
          desktop.getActiveModel().selectNode(saveSelect, false);
        }
        return;
      }
      case 2025: {
        Node newNode = (Node) e.dataGet("NODE");
        Node parentNode = (Node) e.dataGet("PARENT");
        int position = ( (Long) e.dataGet("POSITION")).intValue();
        Errors errors = (Errors) Memory.getMemory().getDocumentErrors(e.
            getOwner());
        // The node at the position is the one being replaced; only element nodes have entries in
        // the error table, and an out-of-range position gives null and skips this.
        Node oldNode = parentNode.getChildNodes().item(position);
        if (oldNode != null && oldNode.getNodeType() == Node.ELEMENT_NODE) {
          errors.removeFromErrors(oldNode, true);
        }
        desktop.getActiveModel().replaceNode(newNode, parentNode, position);
        Memory.getMemory().setCurrentModified(true);
        return;
      }
      case 2028: {
        Node parent = (Node) e.dataGet("PARENT");
        // The DTD is looked up by name via getDTD, not through getDocumentDTD as in other cases.
        desktop.getActiveModel().insertNode((Node) e.dataGet("ROOT"), parent,
                                            ((Integer) e.dataGet("POSITION")).
                                            intValue());
        Long docIndex = Memory.getMemory().getCurrent();
        String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
        String docType = Memory.getMemory().getDocumentDoctype(docIndex);
        DTD dtd = Memory.getMemory().getDTD(dtdName);
        Errors errors = GUIValidator.getCurrentErrors();
        // IDs are fixed across the whole parent before rechecking it, so IDs in the inserted
        // subtree are known to the validator.
        errors.fixIDs(parent, true, true, dtd);
        Validator.checkElement( (Element) parent, dtdName, docType, errors);
        if (!XMLMessage.lockEvents) {
          GUIValidator.publishNewErrors(errors);
        }
        Memory.getMemory().setCurrentModified(true);
        return;
      }
      case 2018:
      {
        Long oldDocID = (Long) e.dataGet("OLD_DOCID");
        ClarkEditor.clarkFrame.updateSimpleTags();
        Long newDocID = e.getOwner();
        // Acts only when the owner differs from OLD_DOCID or no old ID was sent, so reactivating
        // the same document keeps its view as it is.
        if (oldDocID == null || ! (oldDocID.equals(newDocID))) {
          ClarkEditor.clarkFrame.treeDesktop.activateDocFrame(newDocID);
          XMLTree tree = (XMLTree) ClarkEditor.clarkFrame.treeDesktop.
              getTreeForDoc(
              newDocID);
          Document doc = Memory.getMemory().getDocument(newDocID);
          Node currentNode = Memory.getMemory().getCurrentDocNode(newDocID);
          // A remembered node is selected only if the tree has no selection yet; without a
          // remembered node the root element is selected.
          if (currentNode != null) {
            if (tree.getSelectionCount() == 0) {
              tree.setSelectionPath(new TreePath(DOMUtils.
                  getPath(currentNode)));
            }
          }
          else if (currentNode == null) {
            tree.setSelectionPath(new TreePath(DOMUtils.getPath(doc.
                getDocumentElement())));
          }
        }

        return;
      }
      case 2019:
      {
        Long docID = (Long) e.dataGet("DOCID");
        if (docID != null) {
          // The debugger is reset before the document is deleted from Memory and its frame is
          // removed.
          if (SysInfo.getInstance().isXPathDebuggerEnabled()) {
            ((XPathDebugger)ClarkEditor.clarkFrame.getMessageScrollPane()
             .getViewport().getView()).resetDebugger(docID);
            
          }
          Memory.getMemory().deleteDocument(docID);
          ClarkEditor.clarkFrame.treeDesktop.removeFrame(docID);
        }
        // swapLoaded runs even when no DOCID was given.
        Memory.getMemory().getDTDManager().swapLoaded();
        return;
      }
    }
  }

  /**
   * Responses to published events are ignored.
   */
  public void topicHandleResponse(ClarkEvent source, ClarkEvent response) {
  }

}
