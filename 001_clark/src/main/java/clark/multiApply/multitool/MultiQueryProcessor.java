package clark.multiApply.multitool;

import clark.common.ClarkRuntime;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.conditions.CondUtils;
import clark.multiApply.multitool.operators.FactoryOperator;
import clark.multiApply.multitool.operators.Operator;
import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processor of the MultiQuery tool: applies a sequence of saved queries (and operators) of several
 * tools to one document, the result of each query being the input of the next.
 * Controls jump between labelled entries. A condition that fails undoes the queries before it,
 * newest first, through the shared BacktrackStack, until a query offers another choice (grammars,
 * constraints); processing then goes on after that query. When no query offers one, the document
 * is left as it was and counts as not processed.
 */
public class MultiQueryProcessor implements ClarkProcessor
{
  /** tool ID under which a nested multiquery records its runs */
  private static final int TOOL_ID = 101;

  /**
   * Passed to every query processor that loadQuery builds; it is not used anywhere else.
   */
  private String resDTD;
  private int sourceType;

  /** the entries: ClarkProcessor, Control or Condition */
  private Vector<Object> entries = new Vector<Object>();
  /**
   * Label of each entry, at the same position as in entries; an entry without a label gets "".
   * Controls jump by these.
   */
  private Vector<String> labels = new Vector<String>();
  /**
   * Names shown in the log lines, at the same positions as entries.
   */
  private Vector<String> names = new Vector<String>();

  private boolean isShowingWarnings = true;
  /**
   * Read only by processCurrentDoc; processDoc never stops on a query that changed nothing.
   */
  private boolean breakOnNoResult = false;
  private boolean useGC = true;

  /**
   * Affects only processCurrentDoc; processDoc always runs its queries in silent mode.
   */
  private boolean silentMode = false;
  /**
   * Both are set by setBackTrackingEnabled; a run is recorded only when both are set.
   */
  private boolean undoRecording = false;
  private BacktrackStack outerStack = null;

  private Document result = null;
  private StringBuffer resultMessage = new StringBuffer();
  private int docCount = 0;
  private int changedCount = 0;

  /** one application of a query in a run */
  private static class Applied
  {
    /**
     * pos is the entry index. block is the history size before this application, and it names the
     * block of run.stack that holds the choices the query left. before is the document the query
     * was given.
     */
    int pos;
    int block;
    Document before;
    boolean changed;
    Applied(int pos, int block, Document before, boolean changed)
    { this.pos = pos; this.block = block; this.before = before; this.changed = changed; }
  }

  /** the record of one processDoc run, enough to undo it */
  private static class Run
  {
    /**
     * One stack shared by all queries of the run, split into blocks, one for each Applied.
     */
    BacktrackStack stack = new BacktrackStack();
    LinkedList<Applied> history = new LinkedList<Applied>();
  }

  public MultiQueryProcessor(Document query, String resDTD, int sourceType) throws Exception
  {
    this.resDTD = resDTD;
    this.sourceType = sourceType;
    parseDOM(query);
  }

  /**
   * Reads the entries of the multiquery: "query" elements (the tool in the "tool" attribute, the
   * [corpus]query name as text), "operator", "condition" and "control" elements, each with an
   * optional "label"; and the options nowarn, noresultbreak and usegc of the root.
   */
  public void parseDOM(Document mDoc) throws Exception
  {
    Element root = mDoc.getDocumentElement();
    // Warnings stay on unless nowarn is exactly "n". A missing attribute reads as "", so they are
    // on.
    isShowingWarnings = !root.getAttribute("nowarn").equals("n");
    breakOnNoResult = root.getAttribute("noresultbreak").equals("y");
    useGC = root.getAttribute("usegc").equals("y");
    entries.clear();
    labels.clear();
    names.clear();

    // Only element children become entries, so text and comments between them are skipped.
    LinkedList<Node> children = MainXPath.processXPath("/child::element()", root);
    for (Node child : children)
    {
      Element el = (Element) child;
      String tag = el.getTagName();
      Object entry;
      String name;
      if (tag.equals("query"))
      {
        // The text of the first child is taken as the [corpus]query name.
        name = el.getFirstChild() == null ? "" : el.getFirstChild().getNodeValue().trim();
        entry = loadQuery(name);
      }
      else if (tag.equals("operator"))
      {
        Operator operator = FactoryOperator.createOperator(el);
        if (operator == null) throw new Exception("Unknown operator type '" + el.getAttribute("type") + "'!");
        entry = operator.createProcessor();
        if (entry == null) throw new Exception("The operator '" + operator.getDescr() + "' cannot be applied!");
        name = operator.getInfo();
      }
      else if (tag.equals("condition"))
      {
        Condition condition = CondUtils.createCondition(el);
        entry = condition;
        name = "Condition " + condition.getName() + " " + condition.getDescription();
      }
      else if (tag.equals("control"))
      {
        short type = Control.decodeType(el.getAttribute("type"));
        if (type == -1) throw new Exception("Invalid Control type '" + el.getAttribute("type") + "'!");
        String xpath = el.getAttribute("xpath");
        if (type == Control.IF || type == Control.IF_NOT)
        {
          if (xpath.trim().length() == 0) throw new Exception("No conditional XPath for Control operator!");
          // Compiled only so that a malformed XPath is rejected at load time; the compiled form is
          // not kept.
          MainXPath.compile(xpath);
        }
        Control control = new Control(type, xpath, el.getAttribute("target"));
        entry = control;
        name = "Control " + control.getDescr();
      }
      else continue;	// info, multiple and the like
      // The three vectors grow together, so position i in each refers to the same entry.
      entries.add(entry);
      labels.add(el.getAttribute("label"));
      names.add(name);
    }
    if (entries.size() == 0) throw new Exception("The multiquery contains no queries!");
    // Checked only after all entries are read, because a control may target a label that comes
    // later.
    MultiToolUtils.checkControlsTarget(entries, labels);
  }

  /** loads a saved query "[corpus]name" and builds its processor */
  private ClarkProcessor loadQuery(String corpusAndQuery) throws Exception
  {
    String[] corpusAndName = DocumentUtils.splitCorpusAndDoc(corpusAndQuery);
    DOMInfo info;
    try { info = DocumentManager.getManager().loadDocByDescription(corpusAndName[0], corpusAndName[1]); }
    catch (Exception e) { info = null; }
    if (info == null) throw new Exception("Unable to load the query '" + corpusAndQuery + "'!");
    return UniversalProcessor.constructProcessor(info.root, resDTD, sourceType);
  }

  /** position of the label target, the entry count for "&lt;break&gt;" or a missing label */
  private int findLabel(String target)
  {
    // indexOf gives the first match, so with a duplicate label the first one wins. "<break>" ends
    // the run even when an entry carries that label: entries.size() stops the loop.
    int i = labels.indexOf(target);
    return i == -1 || Control.BREAK_TARGET.equals(target) ? entries.size() : i;
  }

  /** @return true if the boolean value of the control's XPath on the document is true */
  private static boolean evalXPath(String xpath, Document doc)
  {
    AtomicObject ao = MainXPath.processXPathCanonical(xpath, doc.getDocumentElement());
    // toBoolean converts ao in place, which is why getTarget then holds a Boolean.
    Executor.toBoolean(ao);
    return ((Boolean) ao.getTarget()).booleanValue();
  }

  /** the next position after a control, given the document and whether the last query changed it */
  private int executeControl(Control control, int pos, Document doc, boolean lastChanged)
  {
    boolean jump;
    switch (control.type)
    {
      case Control.IF: jump = evalXPath(control.xpath, doc); break;
      case Control.IF_NOT: jump = !evalXPath(control.xpath, doc); break;
      case Control.IF_CHANGED: jump = lastChanged; break;
      case Control.IF_NOT_CHANGED: jump = !lastChanged; break;
      default: jump = true;
    }
    // The default case covers unconditional jumps. A control that does not jump falls through to
    // the next entry.
    return jump ? findLabel(control.target) : pos + 1;
  }

  /** checks a condition; an error in evaluating it counts as failure */
  private boolean checkCondition(Condition condition, Document doc, String dtdName, StringBuffer log)
  {
    // Throwable is caught so that a runtime error in a condition is logged and treated as failure
    // instead of ending the run.
    try { return condition.check(doc, dtdName); }
    catch (Throwable t)
    {
      log.append(t.getMessage()).append('\n');
      return false;
    }
  }

  public boolean processDoc(Document mDoc, String docName, String dtdName)
  {
    if (useGC) ClarkRuntime.runGC(false);
    docCount++;
    StringBuffer log = new StringBuffer();
    Run run = new Run();
    Document current = mDoc;
    boolean lastChanged = false;
    int pos = 0;
    while (pos < entries.size())
    {
      // Checked before every entry, controls included, so a loop made only of controls still
      // reaches it.
      ClarkRuntime.checkStop();
      Object entry = entries.get(pos);
      if (entry instanceof Control)
      {
        pos = executeControl((Control) entry, pos, current, lastChanged);
        continue;
      }
      if (entry instanceof Condition)
      {
        if (checkCondition((Condition) entry, current, dtdName, log))
        {
          pos++;
          continue;
        }
        // Rows in the log are 1-based.
        log.append("Row ").append(pos + 1).append(": ").append(names.get(pos)).append(" failed.\n");
        Object[] back = backtrack(run, current, log);
        current = (Document) back[0];
        // null means every applied query was undone, and current is then the document the first
        // query was given.
        if (back[1] == null)
        {
          log.append("No other choice: the document is left unchanged.\n");
          lastChanged = false;
          break;
        }
        pos = ((Integer) back[1]).intValue();
        // A query has just applied another choice, so the document differs from the one the failed
        // condition saw.
        lastChanged = true;
        continue;
      }
      ClarkProcessor processor = (ClarkProcessor) entry;
      // Each application owns the block numbered by the queries applied before it, and backtrack
      // finds the block again through Applied.block.
      int block = run.history.size();
      run.stack.setBlock(block);
      processor.setSilentMode(true);
      // The run's stack is passed so that the choices this query leaves are recorded under its
      // block.
      processor.setBackTrackingEnabled(true, run.stack);
      lastChanged = processor.processDoc(current, docName, dtdName);
      Document res = processor.getResult();
      // The input document is kept so that backtrack can return to it when the query left nothing
      // on its block.
      run.history.add(new Applied(pos, block, current, lastChanged));
      // A null result leaves the current document in place.
      if (res != null) current = res;
      log.append("Row ").append(pos + 1).append(" (").append(names.get(pos)).append("): ")
         .append(processor.getResultMessage()).append('\n');
      pos++;
    }
    result = current;
    // Example: if every query is undone, history is empty and current is mDoc again, so the run
    // counts as unchanged.
    boolean changed = current != mDoc;
    for (Applied applied : run.history) changed |= applied.changed;
    if (changed) changedCount++;
    // Only runs that changed the document are pushed, so restoreDocument pops one event per
    // changed document.
    if (undoRecording && outerStack != null && changed) outerStack.addEvent(TOOL_ID, run);
    resultMessage = log;
    return changed;
  }

  /**
   * Undoes the applied queries of the run, newest first, until one applies another choice.
   * @return {the document, the position to go on from or null when all was undone}
   */
  private Object[] backtrack(Run run, Document current, StringBuffer log)
  {
    while (!run.history.isEmpty())
    {
      Applied applied = run.history.getLast();
      run.stack.setBlock(applied.block);
      // The query left no choices, so undoing it means returning to its input document.
      if (run.stack.isBlockEmpty())
        current = applied.before;
      else
      {
        // Preset to true. restoreDocument leaves it false when it applied another choice, and
        // processing then goes on after that query.
        boolean[] recovered = {true};
        current = ((ClarkProcessor) entries.get(applied.pos)).restoreDocument(current, recovered);
        if (!recovered[0])
        {
          log.append("Row ").append(applied.pos + 1).append(": another choice applied.\n");
          return new Object[] {current, Integer.valueOf(applied.pos + 1)};
        }
        // The block's choices are used up. It is dropped before the previous query is undone.
        run.stack.dropBlock();
        // A null from restoreDocument falls back to the document the query was given.
        if (current == null) current = applied.before;
      }
      run.history.removeLast();
    }
    return new Object[] {current, null};
  }

  /**
   * Applies the entries in turn to the selection of the current document in the editor, each
   * query through its own tool (so the editor records its changes for Undo). A failing condition
   * stops the run; with "break on no result" so does a query that changed nothing.
   */
  public boolean processCurrentDoc(LinkedList<Node> queryNode) throws Exception
  {
    Memory memory = Memory.getMemory();
    Long docIndex = memory.getCurrent();
    if (docIndex == null) throw new Exception("No current document!");
    String dtdName = memory.getDocumentDTDName(docIndex);
    StringBuffer log = new StringBuffer();
    boolean anyChange = false, lastChanged = false;
    int pos = 0;
    while (pos < entries.size())
    {
      // Fetched again for each entry, since every tool works on the document held in memory.
      Document doc = memory.getDocument(docIndex);
      Object entry = entries.get(pos);
      if (entry instanceof Control)
      {
        pos = executeControl((Control) entry, pos, doc, lastChanged);
        continue;
      }
      if (entry instanceof Condition)
      {
        if (!checkCondition((Condition) entry, doc, dtdName, log))
        {
          log.append("Row ").append(pos + 1).append(": ").append(names.get(pos))
             .append(" failed. Processing stopped.\n");
          break;
        }
        pos++;
        continue;
      }
      ClarkProcessor processor = (ClarkProcessor) entry;
      processor.setSilentMode(silentMode || !isShowingWarnings);
      // No backtracking here; the editor's Undo records the changes instead.
      processor.setBackTrackingEnabled(false, null);
      // Each query gets its own copy of the selection list, so changes one makes to the list do
      // not reach the next.
      LinkedList<Node> selection = queryNode == null ? null : new LinkedList<Node>(queryNode);
      lastChanged = processor.processCurrentDoc(selection);
      anyChange |= lastChanged;
      log.append("Row ").append(pos + 1).append(" (").append(names.get(pos)).append("): ")
         .append(lastChanged ? "applied" : "no result").append('\n');
      processor.clearData();
      if (!lastChanged && breakOnNoResult) break;
      pos++;
    }
    resultMessage = log;
    return anyChange;
  }

  public Document getResult()
  {
    // The result is handed out once; later calls return null until the next processDoc.
    Document doc = result;
    result = null;
    return doc;
  }

  public void setResultMode(int mode)
  {
    for (Object entry : entries)
      if (entry instanceof ClarkProcessor) ((ClarkProcessor) entry).setResultMode(mode);
  }

  public void clearData()
  {
    for (Object entry : entries)
      if (entry instanceof ClarkProcessor) ((ClarkProcessor) entry).clearData();
    result = null;
  }

  public String getResultMessage()
  {
    return resultMessage.toString();
  }

  public String getFinalResultMessage()
  {
    // Counts come from processDoc only, summed over every call since construction.
    return "MultiQuery of " + entries.size() + " entries changed " + changedCount + " of " + docCount
        + " document(s).";
  }

  public void setSilentMode(boolean mode)
  {
    silentMode = mode;
  }

  /** a multiquery inside another one records each run on the outer stack */
  public void setBackTrackingEnabled(boolean bt, BacktrackStack bs)
  {
    undoRecording = bt;
    outerStack = bs;
  }

  /** undoes the whole last recorded run; recovered[0] is always true (no choices are offered) */
  public Document restoreDocument(Document oldDoc, boolean[] backtrackMode)
  {
    // Always true, so the caller never receives "another choice" from a nested multiquery.
    backtrackMode[0] = true;
    // With no outer stack, or no recorded run, the document comes back unchanged.
    BacktrackStack.Entry entry = outerStack == null ? null : outerStack.popEvent(TOOL_ID);
    if (entry == null) return oldDoc;
    Run run = (Run) entry.event;
    while (!run.history.isEmpty())
    {
      Applied applied = run.history.removeLast();
      run.stack.setBlock(applied.block);
      // A query without choices is undone by returning to its input document.
      if (run.stack.isBlockEmpty()) { oldDoc = applied.before; continue; }
      // every choice left is skipped: the run is undone as a whole
      boolean[] recovered = {false};
      ((ClarkProcessor) entries.get(applied.pos)).setBackTrackingEnabled(true, run.stack);
      // The query is given the run's stack so that it pops from the block just selected. The loop
      // pops until the block is empty or a restore sets recovered[0].
      while (!recovered[0] && !run.stack.isBlockEmpty())
        oldDoc = ((ClarkProcessor) entries.get(applied.pos)).restoreDocument(oldDoc, recovered);
      // The block is dropped once its choices have been skipped.
      run.stack.dropBlock();
    }
    return oldDoc;
  }
}
