/*
 * Runs a list of saved queries one after another and records each outcome in an XML log and a text
 * message. run() walks the "query" elements given to setQuery and loads each saved query by its
 * [corpus]name. A tool-102 query goes to a nested MultiQueryProcessorEx; any other query goes to
 * runQuery, which builds a ClarkProcessor, feeds it the documents listed under "multiple" and
 * saves the results. After each query its outcome code goes into forIfApplied and into element 0
 * of the array shared with the caller. setQuery must be called before run.
 */
package clark.multiApply.multiToolEx;

import clark.common.ClarkRuntime;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.InitUtil;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.xpath.MainXPath;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs, for MultiQueryProcessorEx, the queries between two controls: each saved query is applied
 * on the calling thread to the documents of its own "multiple" part, and its results are saved as
 * the query says (new documents in the result folder, united, or overwriting the sources), so the
 * controls after it see them. A MultiQueryEx query is run as a nested MultiQueryProcessorEx.
 * Every query adds a "Query" element (Name, Tool, Applied, Message) to the result log.
 */
public class MultiUniversalProcessorEx
{
  /**
   * Holder shared with the caller: run() writes the outcome code of each query into element 0, so
   * after a run it holds the outcome of the last query processed.
   */
  private Integer[] isLastProcessQueryIsMulti;
  /**
   * Holder shared with the caller: element 0 becomes true only after a query run as a nested
   * multiquery, and false after any other query or a failure.
   */
  private boolean[] isPreviousIsMultiQuery;
  private Element resultLog;
  private LinkedList queries = new LinkedList();
  /**
   * Stays NOT_EXIST_DOCUMENTS until a query runs, and is set back to it after a failure.
   */
  private short forIfApplied = MultiQueryProcessorEx.NOT_EXIST_DOCUMENTS;
  private StringBuffer resultMessage = new StringBuffer();

  public MultiUniversalProcessorEx(Integer[] isLastProcessQueryIsMulti, boolean[] isPreviousIsMultiQuery,
                                   Element resultLog)
  {
    this.isLastProcessQueryIsMulti = isLastProcessQueryIsMulti;
    this.isPreviousIsMultiQuery = isPreviousIsMultiQuery;
    this.resultLog = resultLog;
  }

  /** the "query" elements to run next, in order */
  public void setQuery(LinkedList queries)
  {
    this.queries = queries;
  }

  /**
   * Runs the queries set last, logging into parent (or the log given to the constructor).
   */
  public void run(Element parent)
  {
    // A null parent sends the Query elements to the log given to the constructor.
    if (parent == null) parent = resultLog;
    resultMessage = new StringBuffer();
    for (Object q : queries)
    {
      // A stop request ends the run before the next query, so the remaining queries get no Query
      // element.
      if (MultiQueryProcessorEx.stopper) break;
      Element query = (Element) q;
      String name = query.getFirstChild() == null ? "" : query.getFirstChild().getNodeValue().trim();
      String tool = query.getAttribute("tool");
      Element log = parent.getOwnerDocument().createElement("Query");
      // The log element is attached and given Name and Tool before the query runs, so the entries
      // a nested multiquery writes into it come after these two and before Applied and Message.
      parent.appendChild(log);
      addText(log, "Name", name);
      addText(log, "Tool", tool);
      resultMessage.append("\n=============================\nProcessing query " + name + "\n");
      ClarkRuntime.showUIStatusMessage("Processing query " + name);
      String message;
      try
      {
        String[] corpusAndQuery = DocumentUtils.splitCorpusAndDoc(name);
        DOMInfo info = DocumentManager.getManager().loadDocByDescription(corpusAndQuery[0], corpusAndQuery[1]);
        // A query that cannot be loaded becomes an error, handled by the catch below like any
        // other failure.
        if (info == null) throw new Exception("Unable to load the query '" + name + "'!");
        if (SIProvider.getToolID(tool) == 102)
        {
          MultiQueryProcessorEx nested = new MultiQueryProcessorEx(info.root, log);
          nested.enableProcess();
          Integer nestedResult = nested.runExecute();
          // The nested integer result is narrowed to short to become the outcome code.
          forIfApplied = (short) nestedResult.intValue();
          isPreviousIsMultiQuery[0] = true;
          message = nested.getFinalMessage();
        }
        else
        {
          StringBuffer queryLog = new StringBuffer();
          forIfApplied = runQuery(info.root, queryLog);
          isPreviousIsMultiQuery[0] = false;
          message = queryLog.toString();
        }
      }
      catch (Throwable e)
      {
        // Any failure, including errors thrown by the tool, is logged with its message as
        // NOT_EXIST_DOCUMENTS, and the loop goes on with the next query.
        e.printStackTrace(System.err);
        forIfApplied = MultiQueryProcessorEx.NOT_EXIST_DOCUMENTS;
        isPreviousIsMultiQuery[0] = false;
        message = "Error:\n" + e.getMessage() + "\n";
      }
      // Written after failures too, so the caller sees this query's outcome, not an earlier one.
      isLastProcessQueryIsMulti[0] = Integer.valueOf(forIfApplied);
      addText(log, "Applied", Short.toString(forIfApplied));
      addText(log, "Message", message);
      resultMessage.append(message);
    }
  }

  private static void addText(Element parent, String tag, String text)
  {
    Element el = parent.getOwnerDocument().createElement(tag);
    el.appendChild(parent.getOwnerDocument().createTextNode(text));
    parent.appendChild(el);
  }

  private static String text(String xpath, Element root)
  {
    LinkedList<Node> ll = MainXPath.processXPath(xpath, root);
    // Empty when the XPath matches nothing; otherwise only the first match counts.
    return ll.size() == 0 ? "" : ll.getFirst().getNodeValue().trim();
  }

  /**
   * Applies one saved query to its documents and saves the results.
   * @return the number of documents changed, NO_CHANGES or NOT_EXIST_DOCUMENTS
   */
  private short runQuery(Document queryDoc, StringBuffer log) throws Exception
  {
    Element root = queryDoc.getDocumentElement();
    // A toolName attribute on the root wins; otherwise the tool is found from the root element's
    // tag name.
    String toolName = root.hasAttribute("toolName") ? root.getAttribute("toolName")
                      : SIProvider.getToolNameByTagName(root.getNodeName());
    int toolID = SIProvider.getToolID(toolName);
    DocumentManager docManager = DocumentManager.getManager();

    LinkedList<Node> in = MainXPath.processXPath("/multiple/inputFiles/document/text()", root);
    LinkedList<Node> out = MainXPath.processXPath("/multiple/outputFiles/document/text()", root);
    LinkedList<String[]> inputs = new LinkedList<String[]>();
    for (Node n : in)
    {
      String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(n.getNodeValue().trim());
      if (docManager.isAvailable(corpusAndDoc[0], corpusAndDoc[1])
          && docManager.getDocFileName(corpusAndDoc[0], corpusAndDoc[1]).length() != 0) inputs.add(corpusAndDoc);
      else
      {
        // Example: inputs a, b, c with outputs A, B, C and b missing: when b is met one input has
        // been kept, so out.remove(1) drops B, and c, kept as input 1, pairs with C.
        log.append("The document " + n.getNodeValue().trim() + " does not exist!\n");
        // its output name goes too, so out.get(i) stays paired with inputs.get(i)
        if (inputs.size() < out.size()) out.remove(inputs.size());
      }
    }
    if (inputs.size() == 0) return MultiQueryProcessorEx.NOT_EXIST_DOCUMENTS;

    String resultFolder = text("/multiple/folder/text()", root);
    // Without a folder element the tool's default result folder for the corpus of the first kept
    // input is used.
    if (resultFolder.length() == 0) resultFolder = SIProvider.getResultFolder(inputs.getFirst()[0], toolID);
    LinkedList<Node> ll = MainXPath.processXPath("/multiple/output", root);
    Element output = ll.size() == 0 ? null : (Element) ll.getFirst();
    ll = MainXPath.processXPath("/multiple/mode", root);
    Element mode = ll.size() == 0 ? null : (Element) ll.getFirst();
    // United output needs an output of type "united" and a tool that allows union; the result is
    // then saved once after the loop under the ufn name.
    boolean united = output != null && !SIProvider.getDisableUnion(toolID)
                     && output.getAttribute("type").equalsIgnoreCase("united");
    boolean overwrite = mode != null && SIProvider.canOverwrite(toolID)
                        && mode.getAttribute("type").trim().equalsIgnoreCase("overwrite");
    // save="y" makes unchanged results be saved too; without it only changed documents are saved.
    boolean save = mode != null && mode.getAttribute("save").trim().equalsIgnoreCase("y");
    String suffix = mode == null ? "" : mode.getAttribute("extension").trim();
    if (suffix.length() == 0) suffix = SIProvider.getExtensionSufix(toolID);
    String resultDTD = output == null || SIProvider.getDisableDTD(toolID) ? "" : output.getAttribute("dtdname").trim();
    // A null result DTD means each saved document keeps the DTD of its source document.
    if (resultDTD.length() == 0 || resultDTD.equals("<Original DTD>")) resultDTD = null;

    ClarkProcessor processor = UniversalProcessor.constructProcessor(queryDoc, resultDTD, 1);
    processor.setSilentMode(true);
    // Mode 2 unites the results, mode 1 keeps one per document; tools with union disabled keep
    // their own mode.
    if (!SIProvider.getDisableUnion(toolID)) processor.setResultMode(united ? 2 : 1);
    boolean modifying = UniversalProcessor.isModifyingInputs(processor);
    short changedCount = 0;
    for (int i = 0; i < inputs.size() && !MultiQueryProcessorEx.stopper; i++)
    {
      String corpusName = inputs.get(i)[0], docName = inputs.get(i)[1];
      String corpusAndDoc = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
      log.append("Processing document " + corpusAndDoc + "\n");
      DOMInfo info = docManager.loadDocByDescription(corpusName, docName, !modifying);
      if (info == null) { log.append("There is problem loading the document!\n"); continue; }
      String dtdName = docManager.getDocDTDName(corpusName, docName);
      boolean changed = processor.processDoc(info.root, corpusAndDoc, dtdName);
      if (changed) changedCount++;
      log.append(processor.getResultMessage() + "\n");
      // In united mode nothing is saved per document here; an unchanged document is saved only
      // when the query asks to save.
      if (united || !(save || changed)) continue;
      Document resultDoc = processor.getResult();
      if (resultDoc == null) continue;
      String dtd = resultDTD != null ? resultDTD : dtdName;
      if (overwrite)
      {
        String fileName = docManager.getDocFileName(corpusName, docName);
        info.root = resultDoc;
        // Overwriting replaces the source file in the work path's data folder and refreshes its
        // record with the chosen DTD and a new date.
        info.saveToFile(ClarkRuntime.getWorkPath() + "/data/" + fileName);
        docManager.addRecord(corpusName, docName, fileName, dtd, DocumentUtils.generateDate(), true, null, null);
        log.append("Saving document " + corpusAndDoc + "\n");
      }
      else
      {
        // Without an output name at this position the name is docName plus suffix, e.g. "d" with
        // suffix "_r" gives "d_r".
        String outName = i < out.size() ? out.get(i).getNodeValue().trim() : docName + suffix;
        InitUtil.saveToInternalFile(resultFolder, dtd, outName, resultDoc, false, false);
        log.append("Saving document " + outName + "\n");
      }
    }
    if (united)
    {
      Document resultDoc = processor.getResult();
      String ufn = output.getAttribute("ufn").trim();
      // Saved only if the processor produced a result and the output has a non-empty ufn; the DTD
      // falls back to the first input's.
      if (resultDoc != null && ufn.length() > 0)
      {
        String dtd = resultDTD != null ? resultDTD : docManager.getDocDTDName(inputs.getFirst()[0], inputs.getFirst()[1]);
        InitUtil.saveToInternalFile(resultFolder, dtd, ufn, resultDoc, false, false);
        log.append("Saving document " + ufn + "\nFinal Results:\n" + processor.getFinalResultMessage() + "\n");
      }
    }
    docManager.updateIndex();
    processor.clearData();
    // Counts documents the processor changed, saved or not, in united mode too.
    return changedCount;
  }

  /** what the last run did: the number of changed documents, NO_CHANGES or NOT_EXIST_DOCUMENTS */
  public short getForIfApplied()
  {
    // Each query in run() overwrites this, so it reflects only the last query processed.
    return forIfApplied;
  }

  public String getResultMessage()
  {
    // Holds the messages of every query of the last run, each after a separator and a header
    // naming the query.
    return resultMessage.toString();
  }
}
