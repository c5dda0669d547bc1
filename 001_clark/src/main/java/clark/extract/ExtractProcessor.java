package clark.extract;

import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.statistics.NodeInfo;
import clark.validator.Validator;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the basic TRANSFORMATION interface for the Extract tool.
 * Processes the current view document, or the current top document on
 * a list, or a document specified by a file.
 */
public class ExtractProcessor 
          implements ClarkProcessor {

  /**
   * Defines the search result context - XPath expression
   * string.
   */
  private String context;

  /**
   * Defines whether to include the selected node subtrees
   * to the result output or just the nodes themselves.
   */
  private boolean include_subtree;

  /**
   * Defines whether the result construct should be
   * encapsulated with the XML tag.
   */
  private boolean resultCheck;

  /**
   * Selected name for the result tag.
   */
  private String resultField;

  /**
   * Defines whether the result construct should
   * contain the serial number of the extracted node.
   */
  private boolean numberCheck;

  /**
   * Selected attribute name for the serial number.
   */
  private String numberField;

  /**
   * Defines whether the result construct should
   * contain the attribute with the source document description.
   */
  private boolean sourceCheck;

  /**
   * Selected attribute name for source document.
   */
  private String sourceField;

  /**
   * Defines whether the result construct should
   * contain the attribute with the XPath path of
   * the extracted element in the source document.
   */
  private boolean pathCheck;

  /**
   * Selected attribute name for document path
   */
  private String pathField;

  /**
   * Root element of the extract sequence in the result tree.
   */
  private Element root;

  /**
   * Local store for the resulting message.
   */
  private String returnMessage;

  /**
   * Local store for the result document.
   */
  private Document returnDoc;

  /**
   * Variables defining result packing mode.
   */
  private int resultMode = -1;

  /**
   * The global extracted nodes list size
   */
  private int count = 0;

  /**
   * Holds the count for the current document
   */
  private int lcount = 0;

  /**
   * The name of the restrictive dtd for the output document
   * elements
   */
  private String outDTD;

  /**
   * Defines where does the tool operate on
   */
  private int sourceMode;

  /**
   * Silent operation indicator - special mode for sequence
   * execution
   */
  private boolean isSilentMode = false;

  /**
   * Backtracking recording indicator
   */
  private boolean undoRecording = false;

  /**
   * The stack that holds undo events.
   */
  private BacktrackStack undoEvents = null;

  /**
   * Constructor for the transform processor that assumes
   * initialization using streaming methods.
   */
  public ExtractProcessor() 
         throws Exception {
  }

  /**
   * Creates and initializes the transformation processor to
   * work on the current DOM model.
   * @param doc the root document to be processed
   * @param sourceType defines the source location of data
   * @param outDTDName the restrictive dtd name for the output document
   */
  public ExtractProcessor(Document doc, int sourceType, String outDTDName) 
         throws Exception {
    sourceMode = sourceType;
    outDTD = outDTDName;
    // The query is parsed before validation because validateData reads the fields that parseDOM
    // fills.
    parseDOM(doc);
    validateData();
  }

  /**
   * Creates and initializes the processor to transform using given parameters.
   * @param xpath defines the "search XPath" 
   * @param includeTree defines whether the subtree is to be included
   * @param sourceType defines the source location of data
   */
  public ExtractProcessor(String xpath, boolean includeTree, int sourceType) {
    sourceMode = sourceType;
    context = xpath;
    include_subtree = includeTree;
  }

  /**
   * Initializes the processor to deal with data specified in a transformation
   * processing request file.
   * @param doc the format - specific encoding of information
   */
  public void parseDOM(Document doc) 
         throws Exception {
    resultCheck = false;
    sourceCheck = false;
    numberCheck = false;
    pathCheck = false;
    include_subtree = false;
    Element root = doc.getDocumentElement();
    // The xpath element is required here; a query with no search text fails construction.
    LinkedList<Node> ret = MainXPath.processXPath("/xpath/text()",root);
    if (ret.size() == 0) {
      throw new Exception("Search XPath not specified!");
    } else {
      // toString on the text node is used as the expression string, unlike the dialog, which reads
      // getData.
      context = ret.getFirst().toString();
    }
    Attr r = root.getAttributeNode("result");
    if (r != null) {
      resultCheck = true;
      // Names are trimmed here, so a name made only of whitespace becomes empty and is rejected by
      // validateData.
      resultField = r.getValue().trim();
    }
    r = root.getAttributeNode("source");
    if (r != null) {
      sourceCheck = true;
      sourceField = r.getValue().trim();
    }
    r = root.getAttributeNode("path");
    if (r != null) {
      pathCheck = true;
      pathField = r.getValue().trim();
    }
    r = root.getAttributeNode("number");
    if (r != null) {
      numberCheck = true;
      numberField = r.getValue().trim();
    }
    include_subtree = root.getAttribute("subtree").equals("y");
  }

  /**
   * Validates the search expression and the names of the
   * result tag and attributes.
   */
  public void validateData() 
         throws Exception {
    //-------- Check XPath correctness ---------------
    if (2 != sourceMode) {
      try {
        GeneralNode gn = MainXPath.compile(context);
        // The expression must yield a node set, because processDoc and processCurrentDoc walk the
        // result as a node list.
        if (!gn.checkNodeListResult()) {
          throw new Exception("Node set result expected!");
        }
      } catch (Exception e) {
        // Both compile errors and the node-set check are rethrown under one message that carries
        // the underlying text.
        throw new Exception("Invalid Searsh XPath expression:\n"+e.getMessage());
      }
    }
    int r = -1;
    if (resultCheck) {
      if (resultField.length() == 0) {
        throw new Exception("Result element field is empty!");
      }
      // testName returns -1 for a valid name, or otherwise the index of the first bad character,
      // which the message reports.
      r = Validator.testName(resultField);
      if (r != -1) {
        throw new Exception("Result element has invalid symbol at position "+r+" !");
      }
    }
    if (sourceCheck) {
      if (sourceField.length() == 0) {
        throw new Exception("Source attribure field is empty!");
      }
      r = Validator.testName(sourceField);
      if (r != -1) {
        throw new Exception("Source attribute has invalid symbol at position "+r+" !");
      }
    }
    if (pathCheck) {
      if (pathField.length() == 0) {
        throw new Exception("Path attribure field is empty!");
      }
      r = Validator.testName(pathField);
      if (r != -1) {
        throw new Exception("Path attribute has invalid symbol at position "+r+" !");
      }
    }
    if (numberCheck) {
      if (numberField.length() == 0) {
        throw new Exception("Number attribure field is empty!");
      }
      r = Validator.testName(numberField);
      if (r != -1) {
        throw new Exception("Number attribute has invalid symbol at position "+r+" !");
      }
    }
  }

  /**
   * Creates a node holding all necessary information.
   * @param nod the selected node in the source document model
   * @param doc1 the result document builder
   * @param description the short description of the source document
   * @param number the serial number of the extracted node
   * @return the properly constructed node
   */
  private Node createExtractNode(Node nod, Document doc1, String description, int number) {
    Node tmp;
    if (include_subtree) {
      // Without the subtree option only a shallow clone is adopted, so an element arrives without
      // its children and text.
      tmp = Loader.adoptSubtree(doc1,nod);
    } else {
      tmp = Loader.adoptSubtree(doc1,nod.cloneNode(false));
    }
    if (resultCheck) {
      // The wrapper element is created after adopting, so the option attributes below go on the
      // wrapper rather than on the extracted node.
      Node noden = doc1.createElement(resultField);
      noden.appendChild(tmp);
      tmp = noden;
    }
    // A bare text node cannot carry attributes, so source, number and path are silently skipped
    // for it; once wrapped, it is an element and gets them.
    if (tmp.getNodeType() == Node.TEXT_NODE) {
      return tmp;
    }
    Element ntemp = (Element) tmp;
    if (sourceCheck) {
      ntemp.setAttribute(sourceField,description);
    }
    if (numberCheck) {
      ntemp.setAttribute(numberField,""+number);
    }
    if (pathCheck) {
      // The path is computed from the original source node, not the adopted copy, so it describes
      // the node's position in the source document.
      ntemp.setAttribute(pathField,NodeInfo.evalXPathExpr(nod));
    }
    return ntemp;
  }

  /**
   * Clears all information from the processor to free memory.
   */
  public void clearData() {
    resultMode = -1;
    returnMessage = null;
    returnDoc = null;
    root = null;
  }

  /**
   * Reports the result (final if any)of the last data processing request performed.
   * @return the summary string describing the result.
   */
  public String getResultMessage() {
    // This reports only the count from the last processDoc or processCurrentDoc call;
    // getFinalResultMessage gives the running total.
    returnMessage = (lcount == 0?"No":(""+lcount))+" nodes extracted!";
    return returnMessage;
  }

  /**
   * Reports the final (if the chained result style was set) result of sequential
   * data processing. Only after all documents are passed the processor can
   * return this information.
   * @return the summary string describing the result.
   */
  public String getFinalResultMessage() {
    returnMessage = (count == 0?"No":(""+count))+" nodes extracted!";
    return returnMessage;
  }

  /**
   * Extracts the nodes selected by the search XPath from the given
   * document into the result document.
   * @param doc the document to be processed
   * @param docName the short document description
   * @param dtdName the restrictive dtd name if any
   * @return true if any node was extracted
   */
  public boolean processDoc(Document doc, String docName, String dtdName) {
    lcount = 0;
    // Mode 1 starts a fresh result document for each input; in other modes one document is reused
    // across calls until getResult hands it over.
    if ((resultMode == 1) || (returnDoc == null)) {
      returnDoc = DOMFactory.getEmptyDocument((outDTD!=null?outDTD:dtdName), null);
      // Resetting count here means numbering restarts with each new result document; in mode 2 it
      // keeps running across documents.
      count = 0;
      root = returnDoc.createElement("Extract");
      returnDoc.appendChild(root);
      root.setAttribute("Expr",context);
    }
    LinkedList<Node> targets = MainXPath.processXPath(context,doc.getDocumentElement());
    if (targets.size() == 0) {
      // This early return leaves the result document from the branch above in place, possibly new
      // and empty.
      returnMessage = "No elements found for processing!";
      return false;
    }
    if (undoRecording) {
      // The event is recorded before the loop, so undo always refers to this document as it was
      // before extraction.
      undoEvents.addEvent(4,doc);
    }
  //
  // Extract nodes and form the result document
    while (targets.size() > 0) {
      // This is checked once per node, so a stop request interrupts a long extraction between
      // nodes.
      ClarkRuntime.checkStop();
      Object ob = targets.removeFirst();
      if (ob instanceof Node) {
        Node nod = (Node) ob;
        // Only text and element nodes are extracted; attributes and other node types in the result
        // are skipped without being counted.
        if ((nod.getNodeType() == Node.TEXT_NODE) || (nod.getNodeType() == Node.ELEMENT_NODE)) {
          count++;
          lcount++;
          // The global count is used as the serial number, so numbering runs on across documents
          // that share one result document.
          root.appendChild(createExtractNode(nod,returnDoc,docName, count));
        }
      }
    }
    // Normalizing merges adjacent extracted text nodes into a single text node.
    root.normalize();
    return (lcount != 0);
  }

  /**
   * Extracts the nodes selected by the search XPath from the current
   * document and saves the result.
   * @param processNodes defines the source of documents to be processed
   * @return true if any node was extracted
   */
  public boolean processCurrentDoc(LinkedList<Node> processNodes) {
    Long index = Memory.getMemory().getCurrent();
    String dtdName = Memory.getMemory().getDocumentDTDName(index);
  //
  // Retieve the target nodes
    LinkedList<Node> targets = UniversalProcessor.retrieveSource(processNodes,sourceMode,context);
    String docName = Memory.getMemory().getDocumentDescription(index);
    lcount = 0;
    // A new result document is always created here, unlike processDoc, and the global count and
    // resultMode are left untouched.
    returnDoc = DOMFactory.getEmptyDocument((outDTD!=null?outDTD:dtdName), null);
    root = returnDoc.createElement("Extract");
    returnDoc.appendChild(root);
    root.setAttribute("Expr",context);
    if (targets.size() == 0) {
      returnMessage = "No elements found for processing!";
      if (!isSilentMode) {
        DialogUtils.showResultDialog(ClarkEditor.clarkFrame,"Extract Results",returnMessage);
      }
      return false;
    }
    while (targets.size() > 0) {
      Object ob = targets.removeFirst();
      if (ob instanceof Node) {
        Node nod = (Node) ob;
        if ((nod.getNodeType() == Node.TEXT_NODE) || (nod.getNodeType() == Node.ELEMENT_NODE)) {
          lcount++;
          // Serial numbers here start at 1 for each call, since only the per-document count is
          // used.
          root.appendChild(createExtractNode(nod,returnDoc,docName,lcount));
        }
      }
    }
    returnMessage =  (lcount == 0?"No":(""+lcount))+" nodes extracted from the document '"+
                             docName+"'!";
    if (!isSilentMode) {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,returnMessage,"Extract results",JOptionPane.INFORMATION_MESSAGE);
    }
    // With no node extracted, the message is shown but nothing is saved.
    if (lcount == 0) {
      return false;
    }
    root.normalize();
    String toolName = SIProvider.getDefaultToolName(4);
    String defGroup = SIProvider.getDefaultResultToolFolder(toolName);
    ExtractUtils.saveResultToFile(returnDoc,toolName,defGroup,
                        (outDTD!=null?outDTD:dtdName),true);
    return true;
  }

  /**
   * Returns the result of data processing.
   * @return the document containing the result.
   */
  public Document getResult() {
    // In mode 2 an empty accumulated result is reported as null rather than as an empty Extract
    // document.
    if ((count == 0) && (resultMode == 2)) {
      return null;
    } else {
      Document doc = returnDoc;
      // The reference is cleared on hand-over, so in non-1 modes the next processDoc call builds a
      // new document.
      returnDoc = null;
      return doc;
    }
  }

  /**
   * Sets the result packing mode for the sequential data processing.
   * @param mode the mode identifier
   */
  public void setResultMode(int mode) {
    resultMode = mode;
    // Mode 2 opens a single accumulating document at once, using only outDTD, since no source
    // document's DTD name is known yet.
    if (resultMode == 2) {
      count = 0;
      returnDoc = DOMFactory.getEmptyDocument(outDTD,null);
      root = returnDoc.createElement("Extract");
      returnDoc.appendChild(root);
      root.setAttribute("Expr",context);
    }
  }

  /**
   * Sets the processor to perform a silent operation, like it would be in
   * a bulk search engine or an macro execution mode.
   * @param silent the mode, 'true' if silent operation should be performed.
   */
  public void setSilentMode(boolean silent) {
    isSilentMode = silent;
  }

  /**
   * Adjusts the processor to start tracking data necessary 
   * for '''Undo''' functionality.
   * @param state the undo recording indicator
   * @param stack the global operations container
   */
  public void setBackTrackingEnabled(boolean state, BacktrackStack stack) {
    undoRecording = state;
    undoEvents = stack;
  }

  /**
   * Retrieves the recorded document from the backtracking stack.
   * @param oldDoc the document currently registered in memory; it is left unused
   * @param recovered the flag to indicate in this array if the restoration is
   *  successful
   * @return the document recorded before processing.
   */
  public Document restoreDocument(Document oldDoc, boolean[] recovered) {
    // This pops the most recent event for tool 4 and marks recovery as successful without checking
    // the entry.
    BacktrackStack.Entry entry = undoEvents.popEvent(4);
    recovered[0] = true;
    return (Document) entry.event;
  }
}
