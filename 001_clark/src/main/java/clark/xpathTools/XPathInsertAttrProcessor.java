/*
 * Inserts or overwrites one attribute on the element nodes an XPath selects, and does this in two
 * ways. processDoc edits a given document directly; when backtracking is enabled, it records the
 * old values in an InsertAttrUndoEvent, which restoreDocument later pops and replays.
 * processCurrentDoc works on the current editor document: it filters the source nodes, asks for
 * confirmation unless silent mode is on, and applies each change by publishing an editor event
 * while feeding the document's UndoManager. The settings come from parseDOM or the three-argument
 * constructor; the no-argument constructor sets none of them.
 */
package clark.xpathTools;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.InsertAttrUndoEvent;
import clark.validator.GUIValidator;
import clark.validator.Validator;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath 'Insert Attribute' processor
 * 
 */
public class XPathInsertAttrProcessor implements ClarkProcessor
{
  /**
   * xpath stays empty after parseDOM when sourceMode is not 1. skipExisting defaults to true, but
   * parseDOM sets it to true only for the value y.
   */
  private String xpath = null;
  private String attrName;
  private String attrValue;
  private boolean skipExisting = true;
  private int sourceMode;
  /**
   * Holds the last document passed to processDoc until getResult hands it over or clearData drops
   * it.
   */
  private Document resultDoc;
  private String resultMessage;
  private boolean isSilentMode = false;
  /**
   * These two are set together by setBackTrackingEnabled. processDoc adds to undoEvents whenever
   * recording is on, and restoreDocument pops from it, both without a null check.
   */
  private boolean undoRecording = false;
  private BacktrackStack undoEvents = null;
  
  /**
   * Constructor for regular usage.
   * 
   * @param query - the query dom
   * @param sourceType -- PROC_THIS_DOCS or PROC_ALL_DOCS
   * @throws Exception if query is invalid
   */
  public XPathInsertAttrProcessor(Document query, int sourceType) throws Exception
  {
    sourceMode = sourceType;
    parseDOM(query);
  }
  
  /**
   * Constructor for inner/external usage.
   * 
   * @param xpathExpr - the xpath expression
   * @param attributeName - the name of the attribute to be inserted
   * @param attributeValue - the value of the inserted attribute
   */
  public XPathInsertAttrProcessor(String xpathExpr, String attributeName, String attributeValue)
  {
    xpath = xpathExpr;
    attrName = attributeName;
    attrValue = attributeValue;
  }
  
  /**
   * Constructor for undoable tool objects, where settings
   * will be given later.
   */
  public XPathInsertAttrProcessor()throws Exception
  {
  }
  
  /**
   * @see clark.multiApply.ClarkProcessor#processDoc(Document, String, String)
   */
  public boolean processDoc(Document doc, String docName, String dtd)
  {
    resultDoc = doc;
    // When the XPath selects no nodes, nothing is changed: the message is set and false is
    // returned.
    LinkedList nodes = MainXPath.processXPath(xpath, doc.getDocumentElement());
    if (nodes.size() == 0)
    {
      resultMessage = "No nodes selected for processing.";
      return false;
    }
    int realCount = 0;
    InsertAttrUndoEvent event = null;
    // One undo event covers the whole document, and it is stored only if at least one element
    // changed.
    if (undoRecording)
      event = new InsertAttrUndoEvent(attrName);
    for (ListIterator it = nodes.listIterator(); it.hasNext();)
    {
      ClarkRuntime.checkStop();
      Node node = (Node) it.next();
      if (node.getNodeType() != Node.ELEMENT_NODE)
        continue;
      Element el = (Element) node;
      // An attribute present with an empty value reads as "" and so is overwritten even when
      // skipping; for example, with skipExisting on, an element with id="" still gets its id set.
      if (skipExisting && !el.getAttribute(attrName).equals(""))
        continue; 
      if (undoRecording)
        event.addEntry(el, el.getAttributeNode(attrName) != null ? el.getAttribute(attrName) : null);
      el.setAttribute(attrName, attrValue);
      realCount++;
    }
    if (realCount > 0 && undoRecording)
      undoEvents.addEvent(7, event);
    // Example: an XPath matching 5 nodes, 2 of them text nodes and 1 already carrying the
    // attribute with skipExisting on, gives "selected 5, processed 2" and returns true.
    resultMessage = "Initially selected " + nodes.size() + " node(s), processed " + realCount
                   + " element node(s).";
    return realCount > 0;
  }

  /**
   * @see clark.multiApply.ClarkProcessor#processCurrentDoc(java.util.LinkedList)
   */
  public boolean processCurrentDoc(LinkedList processNodes) throws Exception
  {
    // The incoming list is replaced by whatever retrieveSource returns for this sourceMode and
    // xpath.
    processNodes = UniversalProcessor.retrieveSource(processNodes, sourceMode, xpath);
    Long docIndex = Memory.getMemory().getCurrent();
    Memory.getMemory().getDocumentDTD(docIndex);
    for (ListIterator it = processNodes.listIterator(); it.hasNext();)
    {
      Node node = (Node) it.next();
      if (node.getNodeType() != Node.ELEMENT_NODE)
      {
        it.remove();
        continue;
      }
      // A node survives the filter when skipping is off or its attribute reads empty. Only an
      // element with a non-empty value is removed, and only when skipExisting is on.
      if (!skipExisting || ((Element)node).getAttribute(attrName).equals(""))
        continue;
      it.remove();
    }
    if (processNodes.size() == 0)
    {
      if (!isSilentMode)
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, 
          "No appropriate element nodes selected for attribute insertion!", 
          "No Nodes", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // Silent mode suppresses both the warning and the confirmation, so the insertion goes ahead
    // directly.
    if (!isSilentMode)
    {
      int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, 
        "The attribute insertion will be applied to " + processNodes.size() + " node(s)."
        + "\nProceed?", "Selection Result", JOptionPane.YES_NO_OPTION);
      if (reply != JOptionPane.YES_OPTION)
        return false;
    }
    UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
    //publish events
    Hashtable info = new Hashtable();
    info.put("ATTRIBUTE", attrName);
    info.put("VALUE", attrValue);
    info.put("NOT_LAST", new Boolean(true));
    ClarkEvent event = new ClarkEvent(
                                      2012, 
                                      docIndex, 
                                      0, 
                                      true, 
                                      ClarkEditor.clarkFrame, 
                                      info
                                     );
    int appCounter = 0;
    for (ListIterator it = processNodes.listIterator(); it.hasNext();)
    {
      Element node = (Element) it.next(); //only elements are here!
      appCounter++;
      //old undo event...
      if (undo != null && !node.getAttribute(attrName).equals(""))
      { // the recorded node keeps the old value: event 2012 below sets a new node
        undo.putEvent(11, node.getAttributeNode(attrName));
        node.removeAttribute(attrName);
      }
      info.put("NODE", node);
      ClarkEditor.EVENT_MANAGER.topicPublish(event);
      if (undo != null)//new undo event...
        undo.putEvent(10, node.getAttributeNode(attrName));
    }
    if (undo != null)
      undo.undoCompleted(); //undo event completed
    // Validator errors are republished once, after the loop, when any element was processed.
    if (appCounter > 0)
      GUIValidator.publishNewErrors(GUIValidator.getCurrentErrors());
    return appCounter > 0;
  }

  /**
   * @see clark.multiApply.ClarkProcessor#getResult()
   */
  public Document getResult()
  {
    // The document is handed over only once: a second call returns null until processDoc runs
    // again.
    Document doc = resultDoc;
    resultDoc = null;
    return doc;
  }

  /**
   * @see clark.multiApply.ClarkProcessor#setResultMode(int)
   */
  public void setResultMode(int mode)
  {
  }

  /**
   * @see clark.multiApply.ClarkProcessor#clearData()
   */
  public void clearData()
  {
    resultMessage = null;
    resultDoc = null;
  }

  /**
   * @see clark.multiApply.ClarkProcessor#getResultMessage()
   */
  public String getResultMessage()
  {
    return resultMessage;
  }

  /**
   * @see clark.multiApply.ClarkProcessor#getFinalResultMessage()
   */
  public String getFinalResultMessage()
  {
    return resultMessage;
  }

  /**
   * @see clark.multiApply.ClarkProcessor#parseDOM(Document)
   */
  public void parseDOM(Document doc) throws Exception
  {
    // Only in sourceMode 1 is the XPath read from the query. It must be non-blank and must compile
    // to return type 1, a node-set, or parsing fails; in every other mode xpath is left empty.
    if (sourceMode == 1)
    {
      LinkedList nodes = MainXPath.processXPath("/xpath/text()", doc.getDocumentElement());
      if (nodes.size() == 0 || nodes.get(0).toString().trim().length() == 0)
        throw new Exception("XPath not specified!");
      try
      {
        GeneralNode gn = MainXPath.compile(nodes.get(0).toString());
        if (gn.getReturnType() != 1)
          throw new Exception("Expression does not return a node-set.");
      }
      catch (ParseException pe)
      {
        throw new Exception("Invalid XPath expression:\n" + pe.getMessage());
      }
      // The expression is compiled untrimmed but stored trimmed.
      this.xpath = nodes.get(0).toString().trim();
    }
    else
      xpath = "";
    LinkedList nodes = MainXPath.processXPath("/attrInfo", doc.getDocumentElement());
    if (nodes.size() == 0)
      throw new Exception("New attribute not specified!");
    Element info = (Element) nodes.getFirst();
    // The name is trimmed and must then pass Validator.testName, which accepts it only by
    // returning -1. The value is kept untrimmed.
    if (info.getAttribute("name").equals(""))
      throw new Exception("Attribute name not specified!");
    this.attrName = info.getAttribute("name").trim();
    if (Validator.testName(attrName) != -1)
      throw new Exception("Invalid attribute name : '" + attrName + "'!");
    this.attrValue = info.getAttribute("value");
    // A missing skipExisting attribute reads as "" and so turns skipping off, unlike the field's
    // default of true.
    this.skipExisting = info.getAttribute("skipExisting").equals("y");
  }
  
  /**
   * @see clark.multiApply.ClarkProcessor#setSilentMode(boolean)
   */
  public void setSilentMode(boolean silent)
  {
    isSilentMode = silent;
  }
  
  /**
   * @see clark.multiApply.ClarkProcessor#setBackTrackingEnabled(boolean, BacktrackStack)
   */
  public void setBackTrackingEnabled(boolean state, BacktrackStack stack)
  {
    undoRecording = state;
    undoEvents = stack;
  }
  
  /**
   * @see clark.multiApply.ClarkProcessor#restoreDocument(Document, boolean[])
   */
  public Document restoreDocument(Document oldDoc, boolean[] recovered)
  {
    // The entry is popped under the same ID 7 that processDoc used. The recorded elements are
    // restored in place, so oldDoc itself is returned, and recovered[0] is set true even when no
    // entry was found.
    BacktrackStack.Entry entry = undoEvents.popEvent(7);
    if (entry != null)
      ((InsertAttrUndoEvent)entry.event).recoverNodes();
    recovered[0] = true;
    return oldDoc;
  }

}
