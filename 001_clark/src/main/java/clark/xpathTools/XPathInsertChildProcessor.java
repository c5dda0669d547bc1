/*
 * Inserts a new element or text child under every element that an XPath selects. It works either
 * on a detached document in batch (processDoc) or on the editor's open document
 * (processCurrentDoc). Settings come from the four-argument constructor or from parseDOM reading a
 * query document, and both paths share xpath, nodeType, nodeData and pos. processDoc keeps the
 * document for one getResult call and can record the inserted children on a BacktrackStack, which
 * restoreDocument pops to undo them. processCurrentDoc instead asks for confirmation unless
 * silent, inserts through the tree model, logs editor undo events and revalidates the elements it
 * touched.
 */
package clark.xpathTools;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.InsertChildUndoEvent;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.validator.Validator;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XPathInsertChildProcessor implements ClarkProcessor {

  private String xpath = null;

  /**
   * Node.ELEMENT_NODE makes the processors create an element; any other value makes them create a
   * text node.
   */
  private int nodeType;

  /**
   * Holds the tag name for element children, trimmed by parseDOM, or the text for text children,
   * kept exactly as given.
   */
  private String nodeData;

  // position -1 - append (default)
  private int pos = -1;

  /**
   * parseDOM reads the XPath from the query only when this is 1; otherwise xpath is left empty and
   * the nodes come from UniversalProcessor.retrieveSource.
   */
  private int sourceMode;

  private Document resultDoc;

  private String resultMessage;
  private boolean isSilentMode = false;
  /**
   * When set, processDoc collects each inserted child into one undo event and pushes it on
   * undoEvents.
   */
  private boolean undoRecording = false;
  private BacktrackStack undoEvents = null;

  /**
   * Constructor for the XPathInsertChildProcessor object
   *
   *@exception  Exception  never thrown by this constructor
   */
  public XPathInsertChildProcessor() throws Exception {
  }


  /**
   * Constructor for the XPathInsertChildProcessor object, configured from a query document
   *
   *@param  query                the query document
   *@param  sourceType           the source mode
   *@exception  Exception        if the query is invalid
   */
  public XPathInsertChildProcessor(Document query, int sourceType) throws Exception {
    // Must be assigned before parseDOM, because parseDOM branches on sourceMode.
    sourceMode = sourceType;
    parseDOM(query);
  }


  /**
   * Constructor for the XPathInsertChildProcessor object
   *
   *@param  xpathExpr  XPath expression
   *@param  childType  the DOM node type of the new child
   *@param  nodeName   the tag name or text of the new child
   *@param  position   the insertion position, -1 to append
   */
  public XPathInsertChildProcessor(String xpathExpr, int childType, String nodeName, int position) {
    xpath = xpathExpr;
    nodeType = childType;
    nodeData = nodeName;
    pos = position;
  }


  public boolean processDoc(Document doc, String docName, String dtd) {
    resultDoc=doc;
    // Non-element matches are skipped below, so realCount can end up smaller than nodes.size().
    LinkedList nodes = MainXPath.processXPath(xpath, doc.getDocumentElement());
    if (nodes.size() == 0) {
      resultMessage = "No nodes selected for processing.";
      return false;
    }
    int realCount = 0;
    Node child;
    Node node;
    InsertChildUndoEvent event=null;
    
    if (undoRecording) event=new InsertChildUndoEvent();
    ListIterator it = nodes.listIterator();
    while (it.hasNext()) {
        ClarkRuntime.checkStop();
      node = (Node) it.next();
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      // The child is created from the target document so it can be inserted there without
      // importing.
      child = (nodeType == Node.ELEMENT_NODE) ?
          doc.createElement(nodeData) : doc.createTextNode(nodeData);

      // pos counts non-comment children from zero. For example, with children [comment, A, B, C]
      // and pos 2, the leading comment is skipped so nextChild is A. The loop then steps to B
      // (tempPos 1) and to C (tempPos 0), and the child goes before C, giving A, B, new, C.
      if (pos != -1 && node.getFirstChild() != null) {
        int tempPos = pos;
        Node nextChild = node.getFirstChild();
        boolean onlyComment = false;

        // skip leading comments
        while (nextChild.getNodeType() == Node.COMMENT_NODE) {
          // If the element holds only comments, this flag makes the child go after all of them
          // rather than before the last one.
          if (nextChild.getNextSibling() == null) {
            onlyComment = true;
            break;
          }
          nextChild = nextChild.getNextSibling();
        }

        // The loop stops at the last sibling, so a pos past the end leaves tempPos above zero. For
        // example, pos 5 with children [A, B] stops at B with tempPos 4 and falls through to
        // append. A negative pos other than -1 never reaches zero either, so that child is
        // appended too.
        while (tempPos > 0 && nextChild.getNextSibling() != null) {
          // Comments found between children are stepped over without decrementing, so they never
          // take up a position.
          if (nextChild.getNodeType() == Node.COMMENT_NODE) {
            nextChild = nextChild.getNextSibling();
            continue;
          }

          --tempPos;
          nextChild = nextChild.getNextSibling();
        }

        // insert before nextChild
        if (tempPos == 0) {
          if (!onlyComment) node.insertBefore(child, nextChild);
          else node.appendChild(child);
        }
        // child number tempPos doesn't exist; append
        else {
          node.appendChild(child);
        }
      }
      // insert as last child
      else {
        node.appendChild(child);
      }
      // Each inserted child is recorded so restoreDocument can remove it through recoverNodes.
      if (undoRecording) event.addEntry(child);
      // Counts only elements that actually received a child.
      ++realCount;
    }
    // For example, three matches of which two are elements give "Initially selected 3 node(s),
    // inserted 2 child node(s)."
    resultMessage = "Initially selected " + nodes.size() + " node(s), inserted " + realCount + " child node(s).";
    // Key 8 pairs with popEvent(8) in restoreDocument; nothing is pushed when no child was
    // inserted.
    if (undoRecording && realCount>0) undoEvents.addEvent(8, event);
    return realCount>0;
  }


  public boolean processCurrentDoc(LinkedList processNodes) throws Exception {
    // retrieveSource replaces the passed list according to sourceMode and xpath, and the result is
    // then pruned in place.
    processNodes=UniversalProcessor.retrieveSource(processNodes, sourceMode, xpath);
    Long docIndex = Memory.getMemory().getCurrent();
    Node node;

    ListIterator it = processNodes.listIterator();
    while (it.hasNext()) {
      node = (Node) it.next();
      // Only elements are kept, because the loop below casts every node to Element.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        it.remove();
      }
    }

    if (processNodes.size() == 0) {
      if (!isSilentMode) JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "No nodes selected for processing!", "No Nodes", JOptionPane.WARNING_MESSAGE);
      return false;
    }

    if (!isSilentMode) {
      // The count covers only elements, since the list was filtered first.
      int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "The child insertion will be applied to " + processNodes.size() + " node(s).\nProceed?", "Selection Result", JOptionPane.YES_NO_OPTION);
      if (reply != JOptionPane.YES_OPTION) {
        return false;
      }
    }

    XMLTreeModelZ treeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    // HashSets mean every parent and every new element is validated once, even if it recurs.
    HashSet affectedParents=new HashSet();
    HashSet newNodes=new HashSet();
    UndoManager undo=Memory.getMemory().getDocumentUndo(docIndex);
    Errors errors=GUIValidator.getCurrentErrors();

    // This flag stays set for the whole loop and is cleared by setInsertFromTool(false) before
    // returning.
    treeModel.setInsertFromTool(true);

    Node child;
    Element parent;
    it = processNodes.listIterator();
    while (it.hasNext()) {
      parent = (Element) it.next();
      child = (nodeType == Node.ELEMENT_NODE) ?
          parent.getOwnerDocument().createElement(nodeData) : parent.getOwnerDocument().createTextNode(nodeData);
      // The tree model receives pos directly, while processDoc walks the children itself.
      treeModel.insertNode(child, parent, pos);
      // The events logged here are closed by the single undoCompleted call after the loop.
      if (undo!=null) undo.putEvent(0, child);
      if (child.getNodeType()==Node.TEXT_NODE) treeModel.correctTextSiblings(parent);
      affectedParents.add(parent);
      if (nodeType==Node.ELEMENT_NODE) newNodes.add(child);
    }
    if (undo!=null) undo.undoCompleted();

    // Parents get checkSingleElement because their content changed, and new elements get a full
    // checkElement. Text children are not added to newNodes, so only their parents are checked.
    if (affectedParents.size()>0 || newNodes.size()>0) {
      String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
      String docType = Memory.getMemory().getDocumentDoctype(docIndex);
      Iterator parentIter=affectedParents.iterator();
      while (parentIter.hasNext()) {
        Validator.checkSingleElement((Element) parentIter.next(), dtdName, docType, errors);
      }
      Iterator newIter=newNodes.iterator();
      while (newIter.hasNext()) {
        Validator.checkElement((Element) newIter.next(), dtdName, docType, errors);
      }
      GUIValidator.publishNewErrors(errors);
      Memory.getMemory().setCurrentModified(true);
    }

    treeModel.setInsertFromTool(false);
    // This is true whenever at least one element survived the filter, since every loop pass adds
    // its parent.
    return affectedParents.size()>0;
  }


  /**
   * Hands the document out once: the field is cleared, so a second call returns null until
   * processDoc runs again.
   */
  public Document getResult() {
    Document doc=resultDoc;
    resultDoc = null;
    return doc;
  }

  /**
   * The mode is ignored.
   */
  public void setResultMode(int mode) {}
  
  public void clearData() {
    resultMessage = null;
    resultDoc = null;
  }

  public String getResultMessage() {
    return resultMessage;
  }


  public String getFinalResultMessage() {
    return resultMessage;
  }

  /**
   * Reads the query's /xpath text (only when sourceMode is 1) and the type, data and pos
   * attributes of /childInfo. It throws an Exception with a user-facing message on the first
   * invalid value.
   */
  public void parseDOM(Document doc) throws Exception {
    // get source XPath
    LinkedList xpathMatches;
    if (sourceMode == 1) {
      xpathMatches = MainXPath.processXPath("/xpath/text()", doc.getDocumentElement());
      if (xpathMatches.size() == 0 || xpathMatches.get(0).toString().trim().length() == 0) {
        throw new Exception("XPath not specified!");
      }
      try {
        GeneralNode generalNode=MainXPath.compile(xpathMatches.get(0).toString());
        // Return type 1 is what this check accepts as a node-set; anything else is rejected with
        // the message below.
        if (generalNode.getReturnType()!=1) throw new Exception("Expression does not return a node-set.");
      } catch (ParseException pe) {
        throw new Exception("Invalid XPath expression:\n"+pe.getMessage());
      }
      xpath = xpathMatches.get(0).toString().trim();
    }
    else {
      xpath = "";
    }

    //get new child type and data
    xpathMatches = MainXPath.processXPath("/childInfo", doc.getDocumentElement());
    if (xpathMatches.size() == 0) {
      throw new Exception("New child not specified!");
    }
    Element childInfo=(Element) xpathMatches.getFirst();
    String chType = childInfo.getAttribute("type");
    nodeData = childInfo.getAttribute("data");
    if (chType.equals("element")) {
        if (nodeData.trim().length() == 0) {
          throw new Exception("New child not specified!");
        }
        // testName returns -1 for an acceptable name, and any other value rejects it.
        if (Validator.testName(nodeData.trim()) != -1) {
          throw new Exception("Invalid tagname (" + nodeData.trim() + ") !");
        }
        nodeType = Node.ELEMENT_NODE;
        nodeData = nodeData.trim();
    }
    else if (chType.equals("text")) {
      // Text data is not trimmed, so whitespace-only text is accepted while an empty string is
      // not.
      if (nodeData.length() == 0) {
        throw new Exception("No text data specified!");
      }
      nodeType = Node.TEXT_NODE;
    }
    else {
      throw new Exception("Invalid child type (" + chType + ")!");
    }

    // get position
    String posStr = childInfo.getAttribute("pos");
    // A blank or absent pos means append; DOM getAttribute returns an empty string for a missing
    // attribute.
    if (posStr.trim().length() == 0) pos = -1;
    else {
      try {
        // Any integer is accepted, including negatives other than -1, which processDoc then
        // appends.
        pos = Integer.parseInt(posStr.trim());
      } catch (Exception e) {
        throw new Exception("Invalid insertion position!");
      }
    }
  }

  public void setSilentMode(boolean silentMode) {
    isSilentMode = silentMode;
  }

  /**
   * processDoc (while recording) and restoreDocument both use stack directly.
   */
  public void setBackTrackingEnabled(boolean state, BacktrackStack stack) {
    undoRecording=state;
    undoEvents=stack;
  }

  /**
   * Pops the latest key-8 entry and removes the children it recorded. recovered is set to true
   * even when no entry was found, and oldDoc is returned as the same object.
   */
  public Document restoreDocument(Document oldDoc, boolean[] recovered) {
    BacktrackStack.Entry entry=undoEvents.popEvent(8);
    if (entry!=null) {
      ((InsertChildUndoEvent) entry.event).recoverNodes();
    }
    recovered[0]=true;
    return oldDoc;
  }

}
