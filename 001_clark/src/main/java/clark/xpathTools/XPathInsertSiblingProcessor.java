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

/**
 * XPath sibling insertion processor for CLaRK system.
 *
 */
public class XPathInsertSiblingProcessor
        implements ClarkProcessor {
  /**
   * xpath used
   */
  private String xpath = null;
  /**
   * new node type
   */
  private int nodeType;
  /**
   * name for the new node
   */
  private String nodeData;
  /**
   * node is inserted following the context node
   */
  private boolean isNext = true;
  /**
   * ClarkConstants#REPL_ALL_DOCUMENTS etc.
   */
  private int sourceMode;
  /**
   * resulting document
   */
  private Document resultDoc;
  /**
   * result message
   */
  private String resultMessage;
  /**
   * SILENT ?
   */
  private boolean isSilentMode = false;
  /**
   * record changes?
   */
  private boolean undoRecording = false;
  /**
   * store undo info - affected tags
   */
  private BacktrackStack undoEvents = null;

  /**
   * Empty constructor
   * @throws Exception
   */
  public XPathInsertSiblingProcessor()
  throws Exception {
  }

  /**
   * Constructs a mew XPathInsertSiblingProcessor
   * @param queryDOM a request definition in a form of DOM
   * @param sourceType ClarkConstants#REPL_ALL_DOCUMENTS etc.
   * @throws Exception in case of problems during the reconstruction the
   *         query from DOM
   */
  public XPathInsertSiblingProcessor(Document queryDOM, int sourceType)
      throws Exception {
    sourceMode = sourceType;
    // sourceMode must be set before parsing, because parseDOM only reads the XPath when sourceMode
    // is 1.
    parseDOM(queryDOM);
  }

  /**
   * Constructs a new instance of XPathInsertSiblingProcessor
   * @param xpathQuery the query sting
   * @param siblingType element or text
   * @param siblingName name for element or data for text
   * @param position on the left or on the right
   */
  public XPathInsertSiblingProcessor(String xpathQuery, int siblingType,
                                     String siblingName, boolean position) {
    xpath = xpathQuery;
    nodeType = siblingType;
    nodeData = siblingName;
    isNext = position;
  }

  /**
   * Prosesses the given document.
   * @param doc the document to be processed
   * @param docName name of the document of <code>Memory</code>. Not used for this
   *                                                 processor
   * @param dtd DTD derived from <code>doc</code>. Not used for this processor
   * @return True if changes were applied by the processor;
   */
  public boolean processDoc(Document doc, String docName, String dtd) {
    resultDoc = doc;
    // The XPath is evaluated against the document element of each document passed in.
    LinkedList nodes = MainXPath.processXPath(xpath, doc.getDocumentElement());
    if (nodes.size() == 0) {
      resultMessage = "No nodes selected for processing.";
      return false;
    }
    int realCount = 0;
    InsertChildUndoEvent event = null;
    if (undoRecording) event = new InsertChildUndoEvent();
    Node node, child;
    for (ListIterator it = nodes.listIterator();it.hasNext();) {
      ClarkRuntime.checkStop();
      node = (Node) it.next();
      // Only element, text and comment nodes get a sibling, and never the root element, because a
      // document node cannot take a second child element.
      if ( (node.getNodeType() != Node.TEXT_NODE &&
            node.getNodeType() != Node.ELEMENT_NODE &&
            node.getNodeType() != Node.COMMENT_NODE)
          || node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) continue;
      // A new node is created for every match, since one DOM node cannot be inserted at several
      // places.
      child = (nodeType == Node.ELEMENT_NODE) ?
          (Node) doc.createElement(nodeData) : doc.createTextNode(nodeData);
      if (isNext) {
        // When the node is the last child, insertBefore has no reference node, so the new node is
        // appended instead.
        if (node.getNextSibling() != null)
          node.getParentNode().insertBefore(child, node.getNextSibling());
        else
          node.getParentNode().appendChild(child);
      }
      else
        node.getParentNode().insertBefore(child, node);
      realCount++;
      // The undo entry records the inserted node, which undo removes.
      if (undoRecording) event.addEntry(child);
    }
    resultMessage = "Initially selected " + nodes.size() +
        " node(s), inserted " +
        realCount + " sibling node(s).";
    // An undo event is pushed only when something was inserted, so restoreDocument pops only
    // events that changed the document.
    if (undoRecording && realCount > 0)
      undoEvents.addEvent(10, event);
    return realCount > 0;
  }

  /**
   * Prosesses the current document in CLaRK.
   * @param processNodes The nodes to be processed as returned by SourceDialog
   *                                          #initFilter. This list can be null, if not -
   * processor must distinguish comment or processinst nodes
   * @return true if changes has been successfully applied
   * @throws Exception of any type if you want to keep the document unchanged.
   */
  public boolean processCurrentDoc(LinkedList
                                   processNodes) throws Exception {
    // The source list is resolved from the mode and the XPath; after the filter below, it holds
    // only the nodes to change.
    processNodes = UniversalProcessor.retrieveSource(processNodes, sourceMode,
        xpath);
    Long docIndex = Memory.getMemory().getCurrent();
    Memory.getMemory().getDocumentDTD(docIndex);

    // keep only elements, text and comments that are not the document root
    Node currentNode;
    for (ListIterator it = processNodes.listIterator();it.hasNext(); ) {
      currentNode = (Node) it.next();
      if ( (currentNode.getNodeType() != Node.TEXT_NODE &&
            currentNode.getNodeType() != Node.ELEMENT_NODE &&
            currentNode.getNodeType() != Node.COMMENT_NODE) ||
          currentNode.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
        // The iterator's remove is used so the list can be filtered while it is walked.
        it.remove();
      }
    }
    if (processNodes.size() == 0) {
      if (!isSilentMode)
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                      "No nodes selected for processing!",
                                      "No Nodes", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // is proceed?
    if (!isSilentMode) {
      int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
          "The sibling insertion will be applied to " + processNodes.size() +
          " node(s).\n" + "Proceed?", "Selection Result",
          JOptionPane.YES_NO_OPTION);
      if (reply != JOptionPane.YES_OPTION) return false;
    }
    int insertPosition;
    XMLTreeModelZ treeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    Element el;
    HashSet affectedParents = new HashSet(), newNodes = new HashSet();
    UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
    Errors errors = GUIValidator.getCurrentErrors();
    LinkedList nodeList = new LinkedList();
    Node node, child;
    for (ListIterator it = processNodes.listIterator();it.hasNext(); ) {
      node = (Node) it.next();
      child = (nodeType == Node.ELEMENT_NODE) ?
          node.getOwnerDocument().createElement(nodeData) :
          node.getOwnerDocument().createTextNode(nodeData);
      // The position comes from the tree model so that the view and the DOM stay in step. Example:
      // a node at index 2 with isNext set gets its new sibling at index 3.
      insertPosition = treeModel.getIndexOfChild(node.getParentNode(), node);
      if (isNext) insertPosition++;
      treeModel.insertNode(child, (Node) node.getParentNode(),
                           insertPosition);
      // record the insertion for undo
      if (undo != null) undo.putEvent(0, child);
      if (child.getNodeType() == Node.TEXT_NODE) {
        // The new text node may sit next to existing text, so the parent's text siblings are
        // corrected in the model.
        treeModel.correctTextSiblings(node.getParentNode());
      }
      // A HashSet keeps each parent once, so each parent is validated only once even when several
      // of its children matched.
      affectedParents.add(node.getParentNode());
      if (nodeType == Node.ELEMENT_NODE) newNodes.add(child);
    }
    if (undo != null) undo.undoCompleted();
    // any validation
    if (affectedParents.size() > 0 || newNodes.size() > 0) {
      String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
      String docType2 = Memory.getMemory().getDocumentDoctype(docIndex);
      // Parents are revalidated only at their own level because their content changed; new
      // elements are validated in full below.
      for (Iterator parentIterator = affectedParents.iterator();
           parentIterator.hasNext(); ) {
        el = (Element) parentIterator.next();
        Validator.checkSingleElement(el, dtdName, docType2, errors);
      }
      for (Iterator newNodeIterator = newNodes.iterator();
           newNodeIterator.hasNext(); ) {
        el = (Element) newNodeIterator.next();
        Validator.checkElement(el, dtdName, docType2, errors);
      }
      GUIValidator.publishNewErrors(errors);
      Memory.getMemory().setCurrentModified(true);
    }
    // Any processed node adds its parent to the set, so a non-empty set means at least one
    // insertion was made.
    return affectedParents.size() > 0;
  }

  /**
   * Gets the resulting document. Resets the results - if you
   *                                                            call this method twise - the second time you will get null.
   * @return the resulting document
   */
  public Document getResult() {
    // The result is handed over once; a second call returns null.
    Document doc = resultDoc;
    resultDoc = null;
    return doc;
  }

  /**
   * Defines mode for result of processing. Not used by this processor.
   * @param mode ClarkConstants#DOCUMENT_DATA etc.
   */
  public void setResultMode(int mode) {}

  /**
   * Clears all data held after processDoc()
   *
   */
  public void clearData() {
    resultMessage = null;
    resultDoc = null;
  }

  /**
   * Gets a string indicating the result of the processing. Should be cleared
   * via clearData() method (e.g. to be called within processCurrentDoc(...)).
   *
   * @return String containing the result of processing.
   */
  public String getResultMessage() {
    return resultMessage;
  }

  /**
   * Gets a string indicating the final result of the processing (that for
   * whole big files).
   *
   * @return String containing the result of processing.
   */
  public String getFinalResultMessage() {
    return resultMessage;
  }

  /**
   * Parses the request and sets local variables depending on the query
   * string and dialog settings.
   *
   * @param doc DOM of the query
   * @throws Exception any type
   */
  public void parseDOM(Document doc)
      throws Exception {
    LinkedList matches = null;
    // An XPath is read and checked only in mode 1; other modes leave it empty and take their nodes
    // from the caller's source.
    if (sourceMode == 1) {
      matches = MainXPath.processXPath("/xpath/text()",
                                       doc.getDocumentElement());
      if (matches.size() == 0 || matches.get(0).toString().trim().length() == 0)
        throw new Exception("XPath not specified!");
      try {
        GeneralNode gn = MainXPath.compile(matches.get(0).toString());
        // 1 is the node-set return type
        if (gn.getReturnType() != 1)
          throw new Exception("Expression does not return a node-set.");
      }
      catch (ParseException pe) {
        // Parse errors are rethrown as a plain Exception that carries the parser message for the
        // user.
        throw new Exception("Invalid XPath expression:\n" + pe.getMessage());
      }
      // The expression is stored trimmed, after it has passed compilation.
      xpath = matches.get(0).toString().trim();
    }
    else
      xpath = "";
    matches = MainXPath.processXPath("/siblingInfo", doc.getDocumentElement());
    if (matches.size() == 0)
      throw new Exception("New sibling node not specified!");
    Element el = (Element) matches.getFirst();
    String chType = el.getAttribute("type");
    nodeData = el.getAttribute("data");
    if (chType.equals("element")) {
      // Element names are trimmed and must be valid tag names; text data keeps its whitespace and
      // must only be non-empty.
      if (nodeData.trim().length() == 0)
        throw new Exception("New sibling node not specified!");
      if (Validator.testName(nodeData.trim()) != -1)
        throw new Exception("Invalid tagname (" + nodeData.trim() + ") !");
      nodeType = Node.ELEMENT_NODE;
      nodeData = nodeData.trim();
    }
    else if (chType.equals("text")) {
      if (nodeData.length() == 0)
        throw new Exception("No text data specified!");
      nodeType = Node.TEXT_NODE;
    }
    else
      throw new Exception("Invalid sibling node type (" + chType + ")!");
    chType = el.getAttribute("dir");
    if (!chType.equals("p") && !chType.equals("n"))
      throw new Exception("Invalid insertion direction!");
    // Only "n" and "p" are accepted, so isNext is false exactly for "p".
    isNext = chType.equals("n");
  }

  /**
   * Tursn on/off the silent mode for the processor. In this mode no
   *                                                  messages are instaled in to the GUI.
   * @param silent true for no GUI messages, false otherwise
   */
  public void setSilentMode(boolean silent) {
    isSilentMode = silent;
  }

  /**
   * Enables backtracking. This method should be called before any call of
   * processCurrentDoc() or processDoc().
   *
   * @param enabled true if backtracking should be enabled for the next pipe,
   *                                                          false otherwise
   * @param stack   a stack which holds previous document states and informaion
   *                                                        about performed changes
   */
  public void setBackTrackingEnabled(boolean enabled, BacktrackStack stack) {
    undoRecording = enabled;
    undoEvents = stack;
  }

  /**
   * Restores the previous document state.
   *
   * @param doc       reference to the current document, initially the same
   *                                            as the one provided by the Memory
   * @param isChanged will contain in boolean[0] true if the document was
   *                                            changed, false otherwise
   * @return reference to the previous document, unlimited number of levels
   *                                             can be stored in the stack
   */
  public Document restoreDocument(Document doc, boolean[] isChanged) {
    BacktrackStack.Entry e = undoEvents.popEvent(10);
    if (e != null) ( (InsertChildUndoEvent) e.event).recoverNodes();
    // The document is reported as changed even when no event was popped.
    isChanged[0] = true;
    return doc;
  }

}
