/*
 * Wraps each element or text node that an XPath selects in a new element named newTag. It works
 * either on a detached document (processDoc) or on the editor's open document (processCurrentDoc).
 * Configuration comes from the two-string constructor or from parseDOM, which reads the XPath and
 * the parentTag text of a query. processDoc keeps the document for one getResult call and, while
 * recording, stores each new parent in an InsertChildUndoEvent on the BacktrackStack for
 * restoreDocument to undo. processCurrentDoc confirms with the user unless silent, wraps nodes one
 * at a time through the tree model, logs editor undo events and revalidates.
 */
package clark.xpathTools;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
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

public class XPathInsertParentProcessor implements ClarkProcessor{
  private String xpath = null;

  private String newTag;

  /**
   * Only the value 1 makes parseDOM read the XPath from the query; otherwise xpath is empty and
   * retrieveSource supplies the nodes.
   */
  private int sourceMode;

  private Document resultDoc;

  private String resultMessage;
  private boolean isSilentMode = false;
  private boolean undoRecording = false;
  private BacktrackStack undoEvents = null;

 
  /**
   * Constructor
   *
   *@exception  Exception  never thrown by this constructor
   */
  public XPathInsertParentProcessor() throws Exception {
  }


  /**
   * Constructor, configured from a query document
   *
   *@param  query                the query document
   *@param  sourceType           the source mode
   *@exception  Exception        if the query is invalid
   */
  public XPathInsertParentProcessor(Document query, int sourceType) throws Exception {
    // Must be set before parseDOM, because parseDOM branches on sourceMode.
    sourceMode = sourceType;
    parseDOM(query);
  }


  /**
   * Constructor
   *
   *@param  xpathExpr  XPath expression
   *@param  newParentName The name of the new parent 
   */
  public XPathInsertParentProcessor(String xpathExpr, String newParentName) {
    xpath = xpathExpr;
    newTag = newParentName;
  }


  public boolean processDoc(Document doc, String docName, String dtd) {
    resultDoc=doc;
    LinkedList nodes = MainXPath.processXPath(xpath, doc.getDocumentElement());
    if (nodes.size() == 0) {
      resultMessage = "No nodes selected for processing.";
      return false;
    }
    int realCount = 0;
    Node node;
    Element newParent;
    InsertChildUndoEvent event=null;

    if (undoRecording) event=new InsertChildUndoEvent();
    ListIterator it = nodes.listIterator();
    while (it.hasNext()) {
      ClarkRuntime.checkStop();
      node = (Node) it.next();
      // Text nodes qualify as well as elements; attributes, comments and other types are skipped
      // and not counted.
      if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType()!=Node.TEXT_NODE) {
        continue;
      }
      // The new parent is built from the target document so that replaceChild accepts it.
      newParent=doc.createElement(newTag);
      // replaceChild must come first. It puts newParent in the node's place and detaches the node,
      // and appendChild then moves the node under it. Appending first would detach the node and
      // leave nothing to replace.
      node.getParentNode().replaceChild(newParent, node);
      newParent.appendChild(node);

      // InsertChildUndoEvent is reused for this tool: undo dissolves the new parent.
      if (undoRecording) event.addEntry(newParent);
      ++realCount;
    }
    resultMessage = "Initially selected " + nodes.size() + " node(s), processed " + realCount + " node(s).";
    // Key 9 pairs with popEvent(9) in restoreDocument.
    if (undoRecording && realCount>0) undoEvents.addEvent(9, event);
    return realCount>0;
  }


  public boolean processCurrentDoc(LinkedList processNodes) throws Exception {
    processNodes=UniversalProcessor.retrieveSource(processNodes, sourceMode, xpath);
    Long docIndex = Memory.getMemory().getCurrent();
    Memory.getMemory().getDocumentDTD(docIndex);
    Node node;

    ListIterator it = processNodes.listIterator();
    while (it.hasNext()) {
      node = (Node) it.next();
      // Other node types are dropped in place. If nothing is left, the loop below does nothing and
      // the method returns false.
      if (node.getNodeType() != Node.TEXT_NODE && node.getNodeType()!=Node.ELEMENT_NODE) {
        it.remove();
      }
    }

    if (!isSilentMode) {
     int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "The parent insertion will be applied to " + processNodes.size() + " node(s).\nProceed?", "Selection Result", JOptionPane.YES_NO_OPTION);
      if (reply != JOptionPane.YES_OPTION) {
        return false;
      }
    }

    XMLTreeModelZ treeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    HashSet affectedParents=new HashSet();
    HashSet newNodes=new HashSet();
    UndoManager undo=Memory.getMemory().getDocumentUndo(docIndex);
    Errors errors=GUIValidator.getCurrentErrors();

    Node parentNode;
    // A single reused list holds one node per call, so each selected node gets its own new parent
    // rather than one shared parent.
    LinkedList children=new LinkedList();
    it = processNodes.listIterator();
    while (it.hasNext()) {
      children.clear();
      children.add(it.next());
      // changeParent returns the new parent element, which the lines below record, validate and
      // select.
      parentNode = treeModel.changeParent(newTag, children);
      if (undo!=null) undo.putEvent(4, parentNode);;

      // The document node is left out because validation casts every recorded parent to Element;
      // this case arises when a root-level node is wrapped.
      if (parentNode.getParentNode().getNodeType()!=Node.DOCUMENT_NODE) affectedParents.add(parentNode.getParentNode());
      newNodes.add(parentNode);
    }

    if (undo!=null) undo.undoCompleted();

    //check if the structure is still valid

    if (affectedParents.size()>0 || newNodes.size()>0) {
      String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
      String docType = Memory.getMemory().getDocumentDoctype(docIndex);
      Iterator parentIter=affectedParents.iterator();
      while (parentIter.hasNext()) {
        Node parent=(Node) parentIter.next();
        // isAlive guards parents that were recorded earlier, since later wraps in the same loop
        // can restructure the tree around them.
        if (DOMUtils.isAlive(parent)) Validator.checkSingleElement((Element) parent, dtdName, docType, errors);
      }
      Iterator newIter=newNodes.iterator();
      while (newIter.hasNext()) {
        Validator.checkElement((Element) newIter.next(), dtdName, docType, errors);
      }
      GUIValidator.publishNewErrors(errors);
    }
    if (newNodes.size()>0) {
      Memory.getMemory().setCurrentModified(true);
      // HashSet order is not insertion order, so the selected node is one of the new parents, not
      // necessarily the first one created.
      treeModel.selectNode((Node) newNodes.iterator().next(), false);
    }
    // Returns true when at least one node was wrapped.
    return newNodes.size()>0;
  }




  public Document getResult() {
    Document doc = resultDoc;
    resultDoc = null;
    return doc;
  }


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
   * Throws an Exception with a user-facing message in these cases: the XPath is missing,
   * unparsable or not a node-set, or the parent name is missing or fails testName, which returns
   * -1 only for a valid name.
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
        if (generalNode.getReturnType()!=1) throw new Exception("Expression does not return a node-set.");
      } catch (ParseException pe) {
        throw new Exception("Invalid XPath expression:\n"+pe.getMessage());
      }
      xpath = xpathMatches.get(0).toString().trim();
    }
    else {
      xpath = "";
    }

    // get new parent tag name
    xpathMatches=MainXPath.processXPath("/parentTag/text()", doc.getDocumentElement());
    if (xpathMatches.size() == 0) {
      throw new Exception("New parent name not specified!");
    }

    // Only the first parentTag text node is used, and it is trimmed before the name test.
    newTag=xpathMatches.get(0).toString().trim();
    if (Validator.testName(newTag)!=-1) throw new Exception("Invalid new parent name : '"+newTag+"'!");
  }

  public void setSilentMode(boolean silentMode) {
    isSilentMode = silentMode;
  }

  public void setBackTrackingEnabled(boolean state, BacktrackStack stack) {
    undoRecording = state;
    undoEvents = stack;
  }

  /**
   * Pops the latest key-9 entry and runs recoverNodes on the parents it recorded. recovered is set
   * to true even when no entry was found.
   */
  public Document restoreDocument(Document oldDoc, boolean[] recovered) {
    BacktrackStack.Entry entry=undoEvents.popEvent(9);
    if (entry!=null) {
      ((InsertChildUndoEvent) entry.event).recoverNodes();
    }
    recovered[0] = true;
    return oldDoc;
  }
}
