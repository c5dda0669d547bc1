package clark.xslt;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.XSLTUndoEvent;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
  * Underlying data stored in the object of <CODE>XSLTProcessor</CODE> class represent
  * an extended XSLT treansformation<li>
  * <li>The following possibilities of visibility of transformations exists:
  * <UL><LI>transformation defined as
  * an external document (the document name is known)
  * <LI>transformation defined as a macro-XML (transformation is defined as an XML fragment
  * stored in some XML-macro). In this case the transformation name is normally
  * not known
  * <LI>transformation defined by a user in the XSLTDialog (transformation name
  * not assigned)
  * </UL>
  * <li>Transformation can be applied either to the current document, or to the nodes
  * selected by some XPath expression (so called <EM>local transformations</EM>).
  * The target nodes of a local transformation are not necessarily contiguous;
  * for each node selected via
  * XPath expression, this node gets transformed but the parent nodes remain the
  * same
  */
public class XSLTProcessor implements ClarkProcessor
{
private String transfName;
private Document transf;
/**
 * Three states: null means transform the whole document, "" means an entire-document transform set
 * up by the constructor or by a local query in source mode 2, and otherwise it holds an XPath that
 * selects the target nodes.
 */
private String xpath = null;
private String resultMessage;
private Document resultDoc;
private int sourceMode;
private boolean isSilentMode = false;
private boolean undoRecording = false;
private BacktrackStack undoEvents = null;

public XSLTProcessor() throws Exception
{
  }

public XSLTProcessor(Document query, int sourceType) throws Exception
{
sourceMode = sourceType;
parseDOM(query);
// Needs transfName, so parseDOM must run first; a load that returns null is turned into an
// exception, so a built processor never holds a null transformation.
transf = new XSLTManager().loadXSLT(transfName);
if (transf == null)
    throw new Exception("XSLT document '" + transfName + "' not found.");
}

/**
  * Constructs the XSLTProcessor from an already loaded document, to
  * be used in applying to macro body
  */
 public XSLTProcessor(Document transformation, String transfName)
{
this.transf = transformation;
this.transfName = transfName;
// Mode 2 together with an empty xpath marks an entire-document transform; processDoc takes the
// local branch for any non-null xpath.
sourceMode = 2;           // to indicate it's entire doc transform
xpath = "";
}

/**
  * Initilizes the XSLTProcessor from a specified DOM tree (representing the caption infirmation)
  */
public void parseDOM(Document query) throws Exception
{
Element root = query.getDocumentElement();  
LinkedList nodes = MainXPath.processXPath("/transformation/text()", root);
// The caption must carry a non-blank /transformation text; whitespace alone counts as missing.
if (nodes.size() == 0 || nodes.getFirst().toString().trim().length() == 0)
    throw new Exception("XSL transformation document not specified.");
transfName = nodes.getFirst().toString().trim();
// XPath part
if (! root.getAttribute("local").equals("y"))
    xpath = null;
else    // local transformation
    {
    // sourceMode must be set before this call, because in mode 2 the /xpath element is never read
    // or checked.
    if (sourceMode == 2)
        {
        xpath = "";     // to indicate it is entire doc tansform
        return;
        }
    nodes = MainXPath.processXPath("/xpath/text()", root);
    if (nodes.size() == 0 || nodes.get(0).toString().trim().length() == 0)
        throw new Exception("XPath expression for local transformation not specified.");
    xpath = nodes.get(0).toString().trim();
    try{
        GeneralNode gn = MainXPath.compile(xpath);
        // Return type 1 is taken to mean a node-set; any other result is rejected, since only
        // nodes can be replaced.
        if (gn.getReturnType() != 1)      // must be a node-set
            throw new Exception("Expression not evaluated as a node-set.");
        }
    catch (Exception ee)
        {
        // Both compile errors and the node-set check end up here, so the caller sees one wrapped
        // message.
        throw new Exception("Invalid XPath for local transformation:\n" + ee.getMessage());
        }
    }
}



/**
 * Merges adjacent top-level Text nodes in place and normalizes each element subtree. After a merge
 * the loop stays on the same node, so a run of three Text siblings becomes one.
 */
private void normalizeTextNodes(DocumentFragment transformed)
{
Node node;
node = transformed.getFirstChild();
while (node != null)
    {
    if (node.getNodeType() == Node.TEXT_NODE &&
        node.getNextSibling() != null &&
        node.getNextSibling().getNodeType() == Node.TEXT_NODE)
        {
        Text text = (Text) node;
        Text next = (Text) node.getNextSibling();
        text.appendData(next.getData());
        transformed.removeChild(next);
        }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
        {
        Element elt = (Element) node;
        elt.normalize();
        node = node.getNextSibling();
        }
    else node = node.getNextSibling();
    }
}



/**
 * Performs the whole-document transformation on a specified(passed) docu-
 * ment<li>If an Xpath expression has been specified, the method applies
 * the transformation to a series
 * of nodes selected with this expression. Otherwise, transformation is
 * applied to the entire document
 */ 
public boolean processDoc(Document doc, String imeFile, String dtd)
{
if (transf == null)
    {
    System.err.println("Transforormation is null!");
    return false;
    }
if (xpath == null)      // complete document
    {
    Document transformed = XSLTDialog.applyXSLT(doc, transf);
    if (transformed == null)
        resultMessage = "No result produced.";
    else
        resultMessage = "Transformation is successful.";
    resultDoc = transformed;
    // add to the undo stack
    if (undoRecording) undoEvents.addEvent(19, doc);
    return (transformed != null);
    }
else        // local transformation target nodes selected via an XPath
    {
    // Local transforms change the given document in place, so it is also the result.
    resultDoc = doc;
    LinkedList targets = MainXPath.processXPath(xpath, doc.getDocumentElement());
    if (targets.size() == 0)
        {
        resultMessage = "No nodes selected for transforming.";
        return false;
        }
    int applCount = 0;
    int lost = 0,
        skipped = 0;
        XSLTUndoEvent event = null;
        if (undoRecording)
            { 	// the undo information will be passed in a single event
            event = new XSLTUndoEvent();
            }
    ListIterator it = targets.listIterator();
    while (it.hasNext())
        {
        Node context = (Node) it.next();
        // A target removed by an earlier replacement in this same loop (for example, a descendant
        // of a node already transformed) is counted as lost.
        if (!DOMUtils.isAlive(context))
            {
            lost++;
            continue;
            }
        // A target whose parent is not an element, such as the document element under the Document
        // node, cannot take a multi-node fragment and is skipped.
        if (context.getParentNode().getNodeType() != Node.ELEMENT_NODE)
            {
            skipped++;      // Text node cannot become two element siblings
            continue;
            }
        DocumentFragment transformed;
        try{transformed = XSLTEngine.processToFragment(context, transf);}
        catch (Exception exc)
            {
            resultMessage = "Error During Tranformation: " + exc.getMessage();
            // An engine error stops the loop at once; targets already replaced stay replaced, and
            // the undo event collected for them so far is recorded.
            if (undoRecording && applCount > 0) undoEvents.addEvent(19, event);
            return false;
            }
        // An empty result leaves the target in place and is not counted as applied.
        if (transformed.getFirstChild() == null)    // nothing produced
            continue;
        applCount ++;
        Node parent = context.getParentNode();
        // normalizing merges Text nodes which were created by transformation
        normalizeTextNodes(transformed);
        String previousTextBorder = null;
        String nextTextBorder = null;
        // ensure that no chunk of text is split into two nodes (after surgery):
        // also, preserve text nodes
        Node prevSibl = context.getPreviousSibling();
        // A leading text result is merged into the preceding text node, so the two never sit side
        // by side as separate Text siblings. The old text is kept for undo.
        if (prevSibl != null && prevSibl.getNodeType() == Node.TEXT_NODE &&
            transformed.getFirstChild().getNodeType() == Node.TEXT_NODE)
            {
            previousTextBorder = prevSibl.toString();
            ((CharacterData) prevSibl).setData(previousTextBorder + transformed.getFirstChild().toString());
            transformed.removeChild(transformed.getFirstChild());
            }
        Node nextSibl = context.getNextSibling();
        // The length check is needed because the leading merge may have emptied a fragment that
        // held only one text node.
        if (transformed.getChildNodes().getLength() > 0 &&
            nextSibl != null && nextSibl.getNodeType() == Node.TEXT_NODE &&
            transformed.getLastChild().getNodeType() == Node.TEXT_NODE)
            {
            nextTextBorder = nextSibl.toString();
            ((CharacterData) nextSibl).setData(transformed.getLastChild().toString()
                + nextTextBorder);
            transformed.removeChild(transformed.getLastChild());
            }
        if (undoRecording)
            {
            // This must be recorded before replaceChild, which empties the fragment and detaches
            // the context node.
            event.addEvent(previousTextBorder, nextTextBorder, prevSibl, nextSibl,
                context, transformed);
            }
        parent.replaceChild(transformed, context);
        // normalize the parent to remerge the text nodes at the level of parent:
        if (parent.getNodeType() == Node.ELEMENT_NODE)
            ((Element) parent).normalize();
        }
    // Example: 5 targets of which 3 are replaced, 1 sits under a non-element parent and 1 is lost
    // gives "3 transformed; 1 ignored; 1 lost". Empty results fall in none of these counts.
    if (undoRecording && applCount > 0) undoEvents.addEvent(19, event);
    resultMessage = "" + applCount + " transformed; " + skipped + " ignored; " + lost +
        " lost";
    return applCount > 0;
    }
}



/**
 * Applies the transformation to selected document node(s)<li>The method
 * applies the transformation to the nodes selected by Xpath expression (local
 * transformation) or to the entire document
 */
public boolean processCurrentDoc(LinkedList processNodes)
{
if (transf == null)
    {
    System.err.println("Transformation is null!");
    return false;
    }
XSLTExecutor exec = new XSLTExecutor();
if (xpath == null)      // c_doc
    {
    // The whole-document path works on the editor's current document and ignores processNodes and
    // sourceMode.
    Long docIndex = Memory.getMemory().getCurrent();
    Document currentDoc = Memory.getMemory().getDocument(docIndex);
    return exec.runTransform(currentDoc, transf, docIndex);
    }
// local transformation target nodes selected via an XPath
LinkedList targets = UniversalProcessor.retrieveSource(processNodes, sourceMode, xpath);
if (targets.size() == 0)
    {
    if (! isSilentMode)
        {
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
            "The XPath expression: '" + xpath + "' does not select any nodes!",
            "No Nodes Selected!", JOptionPane.WARNING_MESSAGE);
        }
    return false;
    }
// Undo settings and resultMessage are not used on this path; the executor handles the application.
return exec.runLocalTransform(targets, transf, transfName);
}



/**
  * Gives the result DOM placed in the Processor at the end of processDoc()
  * and releases the reference to it
  */
public Document getResult()
{
Document doc = resultDoc;
// The reference is cleared, so a second call returns null until processDoc runs again.
resultDoc = null;       // to garbage-collector
return doc;
}





/**
  * Returns the message describing the result of processDoc() - either a
  * summary, or an error message
  */
public String getResultMessage()
{
return resultMessage;
}



public String getFinalResultMessage()
{
return resultMessage;
}

/**
  * Releases the storage (thrown away by GC)
  */
public void clearData()
{
transf = null;
resultDoc = null;
}



/**
 * The implemented method is required for importing the multiview data to
 * Processors <li>Actually implemented here only to define it to do nothing
 */
public void setResultMode(int m)
{
}



public void setSilentMode(boolean silentMode)
{
isSilentMode = silentMode;
}

/**
  * Turns on/off recording the undo event in BacktrackStack bs
  */
public void setBackTrackingEnabled(boolean state, BacktrackStack bs)
{
undoRecording = state;
undoEvents = bs;
}




/**
 * Pops the entry tagged 19, as processDoc records it. recovered[0] is always set to true.
 */
public Document restoreDocument(Document oldDoc, boolean[] recovered)
{
// This requires setBackTrackingEnabled to have supplied a stack first.
BacktrackStack.Entry entry = undoEvents.popEvent(19);
recovered[0] = true;
// A Document entry means a whole-document transform, and the stored document replaces oldDoc.
// Otherwise the nodes are restored in place inside oldDoc.
if (entry.event instanceof Document)        // whole-document transformation
    return ((Document) entry.event);
// local transformations : a traversal is required, anyway
((XSLTUndoEvent) entry.event).recoverNodes();
return oldDoc;
 }

}
