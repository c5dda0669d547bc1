/*
 * Applies an XPath-driven copy or move of source nodes into a document, configured once from a
 * query document by parseDOM. For each document, getSources gathers the sources and transform
 * picks the targets. place puts the sources at each target, and take decides whether a node is
 * moved, imported or cloned. processDoc serves batch runs and can record undo data in a
 * BacktrackStack, which restoreDocument pops. processCurrentDoc edits the editor's current
 * document and records into its UndoManager through the shared undo field, which is set only while
 * that call runs.
 */
package clark.xpathTools.xpathTransformation;

import clark.common.DOMUtils;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.XMLParser;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.XPathTransformationUndoEvent;
import clark.validator.Validator;
import clark.xpath.MainXPath;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processor of the XPath Transformations tool (query of XPathTransformationManager).
 * Source nodes (found by an XPath in the document itself - local mode -, in the listed source
 * documents - external mode -, or in the source documents paired with this document -
 * distribution mode -; or given as XML text) are copied or moved to the target nodes found by the
 * target XPath (from the document root, or from each source node when "relative"), as the parent,
 * a child at a position (0 appends), a sibling before or after, or the value of an attribute.
 * "AllToEach" puts all sources at each target, "EachToEach" pairs them in order ("Equals" asks
 * for as many sources as targets).
 */
public class XPathTransformationProcessor implements ClarkProcessor
{
  /**
   * Key under which entries are pushed to and popped from the BacktrackStack, so restoreDocument
   * pops only this tool's entries.
   */
  private static final int TOOL_ID = 20;

  private int tmode = XPathTransformationManager.LOCAL;
  private String targetXPath;
  /**
   * Placement kind as place uses it: 0 wraps the target in the source, 1 makes the source a child,
   * 2 makes it a sibling and 3 sets an attribute.
   */
  private int as = 1;
  /**
   * Meaning depends on as: a child position for 1, "before" or any other value (after) for 2, the
   * attribute name for 3.
   */
  private String at = "";
  private boolean relative = false;
  /**
   * Holds XML text instead of an XPath when xml is true.
   */
  private String sourceXPath;
  private boolean allToEach = true;
  private boolean equals = false;
  private boolean move = false;
  private boolean includeSubTree = false;
  private boolean xml = false;
  /** rows of the source documents table: {source, target} */
  private LinkedList<String[]> files = new LinkedList<String[]>();

  private Document resultDoc = null;
  private String resultMessage = null;
  private boolean silentMode = false;
  private boolean undoRecording = false;
  private BacktrackStack undoEvents = null;
  /** the editor's undo of the current document, while processCurrentDoc runs */
  private UndoManager undo = null;

  public XPathTransformationProcessor(Document query) throws Exception
  {
    parseDOM(query);
  }

  /**
   * Returns the value of the first node the XPath selects, or "" when it selects nothing, so
   * callers can trim and test the length.
   */
  private static String text(String xpath, Node context)
  {
    LinkedList<Node> ll = MainXPath.processXPath(xpath, context);
    return ll.size() == 0 ? "" : ll.getFirst().getNodeValue();
  }

  public void parseDOM(Document query) throws Exception
  {
    Element root = query.getDocumentElement();
    // An empty or missing tmode falls back to local mode; any other text must parse as an int or
    // parseDOM throws.
    String mode = text("//tmode/text()", query).trim();
    tmode = mode.length() == 0 ? XPathTransformationManager.LOCAL : Integer.parseInt(mode);

    LinkedList<Node> ll = MainXPath.processXPath("//target", query);
    if (ll.size() == 0) throw new Exception("Target not specified!");
    Element target = (Element) ll.getFirst();
    targetXPath = text("//target/xpath/text()", query).trim();
    if (targetXPath.length() == 0) throw new Exception("Target XPath not specified!");
    // Compiling here rejects a bad XPath when the query is loaded rather than on the first
    // document.
    try { MainXPath.compile(targetXPath); }
    catch (Exception e) { throw new Exception("Invalid target XPath:\n" + e.getMessage()); }
    as = Integer.parseInt(target.getAttribute("as").trim());
    at = target.getAttribute("at").trim();
    relative = target.getAttribute("relative").equals("true");
    // The name is checked only when as is 3; any result of Validator.testName other than -1
    // rejects it.
    if (as == 3 && Validator.testName(at) != -1) throw new Exception("Invalid attribute name '" + at + "'!");

    ll = MainXPath.processXPath("//source", query);
    if (ll.size() == 0) throw new Exception("Source not specified!");
    Element source = (Element) ll.getFirst();
    sourceXPath = text("//source/xpath/text()", query).trim();
    // Read before the emptiness check, because with Xml the same text is XML content and must not
    // be compiled as an XPath.
    xml = source.getAttribute("Xml").equals("true");
    if (sourceXPath.length() == 0) throw new Exception("Source not specified!");
    if (!xml)
      try { MainXPath.compile(sourceXPath); }
      catch (Exception e) { throw new Exception("Invalid source XPath:\n" + e.getMessage()); }
    // Any value other than "EachToEach", including a missing attribute, means all sources go to
    // each target.
    allToEach = !source.getAttribute("NodeToNode").equals("EachToEach");
    equals = source.getAttribute("Equals").equals("true");
    move = source.getAttribute("Operation").equals("Move");
    includeSubTree = source.getAttribute("IncludeSubTree").equals("true");
    // Cleared so that parsing a second query does not keep the rows of the first.
    files.clear();
    for (Node n : MainXPath.processXPath("//source/Documents/file", query))
      files.add(new String[] {((Element) n).getAttribute("source"), ((Element) n).getAttribute("target")});
    // External and distribution modes need at least one source document, unless the sources come
    // from XML text.
    if (tmode != XPathTransformationManager.LOCAL && !xml && files.size() == 0)
      throw new Exception("No source documents specified!");
  }

  /** the source nodes for the document (copies of the XML text, or nodes of the source documents) */
  private List<Node> getSources(Document doc, String docName) throws Exception
  {
    LinkedList<Node> sources = new LinkedList<Node>();
    if (xml)
    {
      // Wrapping the text in one <xml> element lets it hold several top-level nodes, which are
      // then imported into doc as deep copies.
      Document parsed = DOMFactory.getEmptyDocument();
      new XMLParser().parse(parsed, "<xml>" + sourceXPath + "</xml>", null, 0);
      for (Node n : DOMUtils.pickChildren(parsed.getDocumentElement()))
        sources.add(doc.importNode(n, true));
      return sources;
    }
    // Local sources are evaluated from doc's own root, so take may move them instead of copying
    // them.
    if (tmode == XPathTransformationManager.LOCAL)
      return MainXPath.processXPath(sourceXPath, doc.getDocumentElement());
    // A null docName, as processCurrentDoc passes, yields an empty short name.
    String shortName = docName == null ? "" : DocumentUtils.splitCorpusAndDoc(docName)[1];
    for (String[] row : files)
    {
      // In distribution mode a row is used only when its target column equals the full or the
      // short document name; with no docName every row is used.
      if (tmode == XPathTransformationManager.DISTRIBUTION && docName != null
          && !row[1].equals(docName) && !row[1].equals(shortName)) continue;
      String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(row[0]);
      DOMInfo info = DocumentManager.getManager().loadDocByDescription(corpusAndDoc[0], corpusAndDoc[1], true);
      // One document that cannot be loaded aborts the whole transformation.
      if (info == null) throw new Exception("Unable to load the source document '" + row[0] + "'!");
      sources.addAll(MainXPath.processXPath(sourceXPath, info.root.getDocumentElement()));
    }
    return sources;
  }

  /** the node to put at a target: the source itself (moved, first use) or a copy */
  private Node take(Node source, Document doc, boolean firstUse)
  {
    // A node of another document is always imported, never moved; it is deep only with
    // includeSubTree or XML sources.
    if (source.getOwnerDocument() != doc) return doc.importNode(source, includeSubTree || xml);
    // Only the first use of a local source in move mode is moved; later targets and copy mode get
    // a clone.
    if (!move || !firstUse || xml) return source.cloneNode(includeSubTree || xml);
    if (undo != null) undo.putEvent(includeSubTree ? 1 : 3, source);
    // With its subtree the source itself is detached and returned, so the caller reinserts the
    // very node.
    if (includeSubTree) { source.getParentNode().removeChild(source); return source; }
    // moving without the subtree: the children stay where the node was
    Node copy = source.cloneNode(false);
    // The children are moved up in front of the source, in order, before it is removed, so they
    // keep its place; a childless clone is returned.
    Node parent = source.getParentNode();
    while (source.getFirstChild() != null) parent.insertBefore(source.getFirstChild(), source);
    parent.removeChild(source);
    return copy;
  }

  /** places the given sources at one target */
  private int place(List<Node> sources, Node target, Document doc, XPathTransformationUndoEvent event,
                    boolean firstUse)
  {
    // A target that DOMUtils.isAlive rejects, for example one removed by an earlier move, adds
    // nothing to the count.
    if (!DOMUtils.isAlive(target)) return 0;
    if (as == 3)
    {
      if (target.getNodeType() != Node.ELEMENT_NODE) return 0;
      // The sources' text contents are joined with single spaces: sources "a" and "b c" give "a b
      // c". The sources themselves are left in place.
      StringBuffer value = new StringBuffer();
      for (Node s : sources) value.append(value.length() == 0 ? "" : " ").append(s.getTextContent());
      Attr old = ((Element) target).getAttributeNode(at);
      // With undo, the old attribute is removed as its own recorded step before the new value is
      // set.
      if (undo != null && old != null) { undo.putEvent(11, old); ((Element) target).removeAttributeNode(old); }
      ((Element) target).setAttribute(at, value.toString());
      if (undo != null) undo.putEvent(10, ((Element) target).getAttributeNode(at));
      event.setTarget(new LinkedList<Node>(Collections.singletonList(target)));
      // Attribute mode counts one per target, however many sources were joined.
      return 1;
    }
    int count = 0;
    for (Node s : sources)
    {
      // Wrapping needs an element parent for the target, an element source and a source other than
      // the target. With two sources the second wrapper goes inside the first, so the last source
      // ends up innermost.
      if (as == 0 && target.getParentNode() != null && target.getParentNode().getNodeType() == Node.ELEMENT_NODE
          && s.getNodeType() == Node.ELEMENT_NODE && s != target)
      {
        Node wrapper = take(s, doc, firstUse);
        // Without includeSubTree the wrapper keeps no children, so only the target ends up inside
        // it.
        if (!includeSubTree) while (wrapper.getFirstChild() != null) wrapper.removeChild(wrapper.getFirstChild());
        target.getParentNode().insertBefore(wrapper, target);
        // with its subtree the wrapper is undone as a whole: the target goes back, then the wrapper
        if (includeSubTree && undo != null) { undo.putEvent(0, wrapper); undo.putEvent(1, target); }
        wrapper.appendChild(target);
        if (!includeSubTree && undo != null) undo.putEvent(4, wrapper);
        event.setTarget(new LinkedList<Node>(Collections.singletonList(target)));
        count++;
      }
      else if (as == 1 && target.getNodeType() == Node.ELEMENT_NODE && !isAncestorOrSelf(s, target))
      {
        Node node = take(s, doc, firstUse);
        // An empty at means 0, which appends. With at "2" and three children the node goes before
        // the second child; positions past the end also append.
        int pos = at.length() == 0 ? 0 : Integer.parseInt(at);
        LinkedList<Node> children = DOMUtils.pickChildren(target);
        if (pos <= 0 || pos > children.size()) target.appendChild(node);
        else target.insertBefore(node, children.get(pos - 1));
        event.addNode(node);
        if (undo != null) undo.putEvent(0, node);
        count++;
      }
      else if (as == 2 && target.getParentNode() != null
               && target.getParentNode().getNodeType() == Node.ELEMENT_NODE && !isAncestorOrSelf(s, target))
      {
        Node node = take(s, doc, firstUse);
        // Any value other than "before" puts the node after the target; for a last child
        // getNextSibling is null, and insertBefore with null appends at the end.
        target.getParentNode().insertBefore(node, at.equals("before") ? target : target.getNextSibling());
        event.addNode(node);
        if (undo != null) undo.putEvent(0, node);
        count++;
      }
    }
    // Sources that match no case for this target are skipped without counting.
    return count;
  }

  private static boolean isAncestorOrSelf(Node node, Node of)
  {
    // Walks up from of through its parents, so node counts as an ancestor when it is of itself or
    // on of's parent chain.
    for (Node n = of; n != null; n = n.getParentNode()) if (n == node) return true;
    return false;
  }

  /**
   * Applies the transformation to the document.
   * @return the number of placed nodes; 0 when nothing was selected, -1 when EachToEach with
   *         Equals found different numbers of sources and targets
   */
  private int transform(Document doc, String docName, XPathTransformationUndoEvent event) throws Exception
  {
    List<Node> sources = getSources(doc, docName);
    // No sources stops before any target is evaluated, and the message replaces any earlier one.
    if (sources.size() == 0) { resultMessage = "No source nodes selected."; return 0; }
    int count = 0;
    if (relative)
    {
      // In relative mode each source is placed only at the targets its own XPath finds. first is
      // true only at the first, so a move happens there and later targets get copies.
      for (Node s : sources)
      {
        boolean first = true;
        for (Node t : MainXPath.processXPath(targetXPath, s))
        {
          count += place(Collections.singletonList(s), t, doc, event, first);
          first = false;
        }
      }
    }
    else
    {
      LinkedList<Node> targets = MainXPath.processXPath(targetXPath, doc.getDocumentElement());
      if (targets.size() == 0) { resultMessage = "No target nodes selected."; return 0; }
      if (allToEach)
        for (int i = 0; i < targets.size(); i++) count += place(sources, targets.get(i), doc, event, i == 0);
      else
      {
        // With Equals, 3 sources and 2 targets return -1 before anything changes; without it the
        // pairing stops at the shorter list, and the third source is unused.
        if (equals && sources.size() != targets.size())
        {
          resultMessage = "The numbers of source (" + sources.size() + ") and target (" + targets.size()
              + ") nodes differ.";
          return -1;
        }
        for (int i = 0; i < Math.min(sources.size(), targets.size()); i++)
          count += place(Collections.singletonList(sources.get(i)), targets.get(i), doc, event, true);
      }
    }
    resultMessage = (as == 3 ? "Attribute set on " : "Placed ") + count + " node(s).";
    return count;
  }

  public boolean processDoc(Document doc, String docName, String dtdName)
  {
    // The document is changed in place; getResult hands back this same object.
    resultDoc = doc;
    XPathTransformationUndoEvent event = new XPathTransformationUndoEvent();
    event.setKind(as);
    event.setName(at);
    // a move changes the places of the sources too, which the event cannot give back
    Document snapshot = undoRecording && move ? (Document) doc.cloneNode(true) : null;
    int count;
    try { count = transform(doc, docName, event); }
    catch (Exception e)
    {
      resultMessage = "Error: " + e.getMessage();
      return false;
    }
    // Nothing is pushed when the result is 0 or -1, so restoreDocument never pops an entry for a
    // run that changed nothing.
    if (undoRecording && count > 0) undoEvents.addEvent(TOOL_ID, snapshot != null ? snapshot : event);
    return count > 0;
  }

  /**
   * Applies the transformation to the current document of the editor and shows the result.
   */
  public boolean processCurrentDoc(LinkedList<Node> queryNode) throws Exception
  {
    Memory memory = Memory.getMemory();
    Long docIndex = memory.getCurrent();
    if (docIndex == null) throw new Exception("No current document!");
    Document doc = memory.getDocument(docIndex);
    // Setting the field makes take and place record into the editor's undo; the finally resets it
    // so later processDoc runs record nothing there, and calls undoCompleted even when transform
    // throws.
    undo = memory.getDocumentUndo(docIndex);
    int count;
    try { count = transform(doc, null, new XPathTransformationUndoEvent()); }
    finally { if (undo != null) undo.undoCompleted(); undo = null; }
    // A count of 0 or -1 shows its message as a warning.
    if (!silentMode)
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, resultMessage, "XPath Transformation",
          count > 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    // When nothing was placed, the document is left unmarked and the views are not refreshed.
    if (count <= 0) return false;
    memory.setCurrentModified(true);
    XMLTreeModelZ treeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    if (treeModel != null) treeModel.setDocument(doc, docIndex);
    ClarkEditor.getDesktop().refreshAllTextAreas(docIndex);
    return true;
  }

  public Document getResult()
  {
    // The document is handed over once; a second call returns null until processDoc runs again.
    Document doc = resultDoc;
    resultDoc = null;
    return doc;
  }

  /**
   * Ignored: the result is always the processed document itself.
   */
  public void setResultMode(int mode) {}

  public void clearData()
  {
    resultDoc = null;
    resultMessage = null;
  }

  public String getResultMessage() { return resultMessage; }

  public String getFinalResultMessage() { return resultMessage; }

  public void setSilentMode(boolean mode) { silentMode = mode; }

  public void setBackTrackingEnabled(boolean bt, BacktrackStack bs)
  {
    undoRecording = bt;
    undoEvents = bs;
  }

  /** undoes the last transformation; recovered[0] is always true */
  public Document restoreDocument(Document oldDoc, boolean[] recovered)
  {
    recovered[0] = true;
    BacktrackStack.Entry entry = undoEvents.popEvent(TOOL_ID);
    // With no entry for this tool, the document is returned unchanged.
    if (entry == null) return oldDoc;
    // A snapshot pushed for a move replaces the document; an event instead restores the nodes in
    // oldDoc, which is returned.
    if (entry.event instanceof Document) return (Document) entry.event;
    ((XPathTransformationUndoEvent) entry.event).recoverNodes();
    return oldDoc;
  }
}
