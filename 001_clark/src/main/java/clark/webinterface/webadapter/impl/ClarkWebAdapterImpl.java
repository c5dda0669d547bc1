/*
 * Implements the web adapter over the program's stores. DTD calls go to Memory and the DTD IO
 * manager, document and query calls go to the document manager and InitUtil, and preference calls
 * go to Preferences. Ids are resolved by split, which maps a plain name to the current corpus,
 * re-read from the preferences on every call, so changing that preference changes what later plain
 * ids mean. Every query path funnels into runQuery, which picks the tool from the query's root
 * element, wraps the target document in a DOMInfo and runs UniversalProcessor. The result is then
 * printed as UTF-8 XML, written to a file or split into one string per tree.
 */
package clark.webinterface.webadapter.impl;

import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.dtd.DTDFactory;
import clark.dtd.dtdIO.DTDIOManager;
import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.DOMPrinter;
import clark.loader.DTDPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.multiApply.InitUtil;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.webinterface.webadapter.ClarkWebAdapter;
import clark.xpath.MainXPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The program's ClarkWebAdapter: DTDs are compiled into the system's DTD store, documents and
 * queries are internal documents of the document manager, and preferences are kept by
 * Preferences. A document or query id is "[corpus]name", or a name of the current corpus (the
 * preference "corpusId", the default corpus when it is not set). Queries are run through
 * UniversalProcessor as the program's tools run them.
 */
public class ClarkWebAdapterImpl implements ClarkWebAdapter
{
  /**
   * Passed as the encoding argument to every Loader call in this class.
   */
  private static final short UTF8 = 1;

  /**
   * Taken once when the adapter is constructed and shared by all of its methods.
   */
  private DocumentManager docManager = DocumentManager.getManager();

  // ---------------------------------------------------------------- helpers

  /** the current corpus: the preference "corpusId", or the default corpus */
  private String currentCorpus() throws Exception
  {
    String corpus = Preferences.getInstance().getSetting(Preferences.CORPUS);
    // A missing, empty or whitespace-only setting counts as unset; otherwise surrounding blanks
    // are trimmed, so " news " selects the corpus "news".
    return corpus == null || corpus.trim().length() == 0 ? AbstractDocumentManager.DEFAULT_CORPUS_NAME : corpus.trim();
  }

  /** {corpus, name} of an id; a plain name belongs to the current corpus */
  private String[] split(String id) throws Exception
  {
    // Only a leading '[' marks a corpus-qualified id: "[c]d" is split by DocumentUtils, while "d"
    // becomes {current corpus, "d"}.
    if (id.startsWith("[")) return DocumentUtils.splitCorpusAndDoc(id);
    return new String[] {currentCorpus(), id};
  }

  private static String print(Node root) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The autoflushing UTF-8 stream writes into the byte buffer, which is later decoded with the
    // same charset so that characters survive the round trip.
    PrintStream pr = new PrintStream(out, true, "UTF-8");
    new DOMPrinter().printDOM(root, pr, null, null, DefaultFileFilter.convertEncoding("UTF-8"));
    // Closing flushes everything DOMPrinter wrote before the buffer is turned back into a string.
    pr.close();
    return out.toString("UTF-8");
  }

  private static void write(String content, String outFile) throws Exception
  {
    // Creates outFile, or truncates an existing one, and then writes the content as UTF-8 bytes.
    FileOutputStream out = new FileOutputStream(outFile);
    out.write(content.getBytes("UTF-8"));
    out.close();
  }

  /** parses a document (or query) text; with a DTD name its DTD is used */
  private static Document parse(String content, String dtdName) throws Exception
  {
    // With a DTD name, the Loader parses the text against that DTD. Without one, the text is
    // parsed as plain XML into an empty document.
    if (dtdName != null && dtdName.length() > 0) return Loader.loadDocumentWithoutInsert(content, dtdName, UTF8).root;
    Document doc = DOMFactory.getEmptyDocument();
    XMLParser parser = new XMLParser();
    Hashtable header = new Hashtable();
    // The offset returned by parseHeader is passed to parse as its start position, so parsing of
    // the body begins after the header.
    int pos = parser.parseHeader(content, header);
    parser.parse(doc, content, null, pos);
    return doc;
  }

  /** the internal document of an id, or null */
  private DOMInfo loadDoc(String id) throws Exception
  {
    String[] corpusAndDoc = split(id);
    // Availability is checked first, so an unknown id yields null instead of reaching
    // loadDocByDescription.
    if (!docManager.isAvailable(corpusAndDoc[0], corpusAndDoc[1])) return null;
    return docManager.loadDocByDescription(corpusAndDoc[0], corpusAndDoc[1]);
  }

  /**
   * The saved query of the given id: an internal document, else a query file of that path.
   * @throws Exception if there is none
   */
  public Document getQueryByID(String id) throws Exception
  {
    DOMInfo info = loadDoc(id);
    if (info != null) return info.root;
    // When no internal document matches, the id is tried as a file system path, so a query can be
    // named either way.
    File file = new File(id);
    if (file.isFile()) return Loader.loadDocumentAux(file.getPath(), null, UTF8, false);
    throw new Exception("No query '" + id + "' found!");
  }

  /** runs a query on a document, returning the result document */
  private Document runQuery(Document query, Document doc, String docName, String dtdName) throws Exception
  {
    Element root = query.getDocumentElement();
    // An explicit toolName attribute wins; otherwise the tool is derived from the root tag, so a
    // root carrying toolName="X" uses X whatever its tag is.
    String toolName = root.hasAttribute("toolName") ? root.getAttribute("toolName")
                      : SIProvider.getToolNameByTagName(root.getNodeName());
    int toolID = SIProvider.getToolID(toolName);
    if (toolID == -1) throw new Exception("The query names no known tool!");
    // Without a DTD name, the root element's name is used as the DTD name.
    if (dtdName == null) dtdName = doc.getDocumentElement().getNodeName();
    DOMInfo info = new DOMInfo(doc, dtdName, doc.getDocumentElement().getNodeName());
    // Only a named document gets its corpus and description set on the DOMInfo; unsaved documents
    // pass null and run without them.
    if (docName != null)
    {
      String[] corpusAndDoc = split(docName);
      info.setCorpusName(corpusAndDoc[0]);
      info.setDescription(corpusAndDoc[1], true);
    }
    Document result = new UniversalProcessor(toolID, query).runGUInonActive(info, "", false);
    // A null result from the processor is turned into an exception, so every caller can
    // dereference the returned document.
    if (result == null) throw new Exception("No result produced!");
    return result;
  }

  private Document runSaved(String queryName, String docId) throws Exception
  {
    DOMInfo doc = loadDoc(docId);
    if (doc == null) throw new Exception("No document '" + docId + "' found!");
    String[] corpusAndDoc = split(docId);
    // The DTD name comes from the document manager's record for the same corpus and name that
    // loadDoc resolved.
    return runQuery(getQueryByID(queryName), doc.root, docId, docManager.getDocDTDName(corpusAndDoc[0], corpusAndDoc[1]));
  }

  private Document runUnsaved(String queryStr, String docId) throws Exception
  {
    DOMInfo doc = loadDoc(docId);
    if (doc == null) throw new Exception("No document '" + docId + "' found!");
    String[] corpusAndDoc = split(docId);
    return runQuery(parse(queryStr, null), doc.root, docId, docManager.getDocDTDName(corpusAndDoc[0], corpusAndDoc[1]));
  }

  /** the XML dumps of the trees under the root of a result */
  private static String[] trees(Document result) throws Exception
  {
    LinkedList<String> list = new LinkedList<String>();
    // Only the element children of the result root are dumped, one string each; text and comment
    // nodes between them are dropped.
    for (Node n = result.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE) list.add(print(n));
    return list.toArray(new String[list.size()]);
  }

  /** the documents named in the "multiple" part of a query, as ids */
  private static List<String> queryDocuments(Document query)
  {
    LinkedList<String> ids = new LinkedList<String>();
    // Takes the trimmed text of each /multiple/inputFiles/document element, in document order.
    for (Node n : MainXPath.processXPath("/multiple/inputFiles/document/text()", query.getDocumentElement()))
      ids.add(n.getNodeValue().trim());
    return ids;
  }

  /** runs a query on the documents its "multiple" part names, or on every document of the current corpus outside its SYSTEM group */
  private String runOnCorpus(Document query, boolean outInXML) throws Exception
  {
    List<String> ids = queryDocuments(query);
    // Documents under the SYSTEM root group of the current corpus, searched recursively, are
    // excluded when the whole corpus is used.
    List<String> system = docManager.getDocsForGroupRecursive("[" + currentCorpus() + "] " + DocumentManager.SYSTEM_ROOT_GROUP);
    // The corpus is the fallback only when the query names no documents. Ids named in the query
    // are used as given, even if they are system documents.
    if (ids.size() == 0)
      for (String name : listDocIDsInCorpus())
        if (!system.contains(name)) ids.add(DocumentUtils.unifyCorpusAndDoc(currentCorpus(), name));
    StringBuffer xml = new StringBuffer();
    for (String id : ids)
    {
      DOMInfo doc = loadDoc(id);
      // Ids that no longer resolve are skipped rather than failing the whole run.
      if (doc == null) continue;
      String[] corpusAndDoc = split(id);
      Document result = runQuery(query, doc.root, id, docManager.getDocDTDName(corpusAndDoc[0], corpusAndDoc[1]));
      // Each result root is printed and appended in order, so the text is a concatenation of
      // result documents with no shared root element.
      xml.append(print(result.getDocumentElement()));
    }
    if (outInXML) return xml.toString();
    // If XML output is not requested, the text goes to a new temporary file and that file's URI
    // string is returned.
    File out = File.createTempFile("clarkResult", ".xml");
    write(xml.toString(), out.getPath());
    return out.toURI().toString();
  }

  // ---------------------------------------------------------------- DTDs

  public String addDTD(String name, String content) throws Exception
  {
    DTD dtd = DTDFactory.createDTDFromString(content);
    String docType = dtd.getDoctype();
    // A DTD without a doctype takes its first listed tag as the document type, and a DTD that
    // lists no tags is rejected.
    if (docType == null || docType.length() == 0)
    {
      LinkedList tags = dtd.getAllTags();
      if (tags.size() == 0) throw new Exception("The DTD defines no elements!");
      docType = tags.getFirst().toString();
      dtd.setDoctype(docType);
    }
    return Memory.getMemory().insertDTD(dtd, docType, name);
  }

  public boolean removeDTD(String dtdName) throws Exception
  {
    Memory.getMemory().deleteDTD(dtdName);
    // Success is reported as the DTD no longer being compiled after the delete, not as the outcome
    // of deleteDTD itself.
    return !new DTDIOManager().isDTDCompiled(dtdName);
  }

  public String getDTD(String name) throws Exception
  {
    DTD dtd = Memory.getMemory().getDTD(name);
    if (dtd == null) throw new Exception("No DTD '" + name + "' found!");
    return DTDPrinter.getDTDDefinitions(dtd).toString();
  }

  public String[] listDTDs() throws Exception
  {
    List<String> names = new DTDIOManager().getAllDTDNames();
    return names.toArray(new String[names.size()]);
  }

  // ---------------------------------------------------------------- documents

  public boolean addDocument(String name, String content, String dtdId) throws Exception
  {
    String[] corpusAndDoc = split(name);
    // The content is parsed against dtdId before the corpus is checked, so invalid content fails
    // before any corpus lookup.
    Document doc = Loader.loadDocumentWithoutInsert(content, dtdId, UTF8).root;
    // The corpus's file group root gives the folder for the internal file; a corpus without one is
    // rejected.
    String group = DocumentUtils.getLocalPath(docManager.getFileGroupRoot(corpusAndDoc[0]));
    if (group == null) throw new Exception("No corpus '" + corpusAndDoc[0] + "' found!");
    InitUtil.saveToInternalFile(group, dtdId, corpusAndDoc[1], doc, true, true);
    return true;
  }

  public boolean addDocumentInCorpus(String name, String content, String corpusId) throws Exception
  {
    Hashtable header = new Hashtable();
    new XMLParser().parseHeader(content, header);
    // The DTD is read from the document's own header under the key "DTD". Unlike addDocument, the
    // name is used as given and is not split into corpus and name.
    String dtdName = (String) header.get("DTD");
    Document doc = Loader.loadDocumentWithoutInsert(content, dtdName, UTF8).root;
    String group = DocumentUtils.getLocalPath(docManager.getFileGroupRoot(corpusId));
    if (group == null) throw new Exception("No corpus '" + corpusId + "' found!");
    InitUtil.saveToInternalFile(group, dtdName, name, doc, true, true);
    return true;
  }

  public boolean removeDocument(String name) throws Exception
  {
    String[] corpusAndDoc = split(name);
    // Returns false for an unknown id instead of throwing.
    if (!docManager.isAvailable(corpusAndDoc[0], corpusAndDoc[1])) return false;
    docManager.removeRecord(corpusAndDoc[0], corpusAndDoc[1]);
    // The index is updated right after the record is removed, within the same call.
    docManager.updateIndex();
    return true;
  }

  public String getDocument(String name) throws Exception
  {
    DOMInfo info = loadDoc(name);
    if (info == null) throw new Exception("No document '" + name + "' found!");
    return print(info.root.getDocumentElement());
  }

  public String[] listDocIDs() throws Exception
  {
    LinkedList<String> ids = new LinkedList<String>();
    // Lists every corpus and every document in it, combining each pair into one id through
    // DocumentUtils.
    for (String corpus : docManager.getAllCorpusNames())
      for (String doc : docManager.getAllDocNames(corpus))
        ids.add(DocumentUtils.unifyCorpusAndDoc(corpus, doc));
    return ids.toArray(new String[ids.size()]);
  }

  public String[] listDocIDsInCorpus() throws Exception
  {
    LinkedList<String> docs = docManager.getAllDocNames(currentCorpus());
    // A null list from the document manager gives an empty array.
    return docs == null ? new String[0] : docs.toArray(new String[docs.size()]);
  }

  public String[] listCorpusIDs()
  {
    LinkedList<String> corpora = docManager.getAllCorpusNames();
    return corpora == null ? new String[0] : corpora.toArray(new String[corpora.size()]);
  }

  // ---------------------------------------------------------------- queries

  public boolean addQuery(String name, String query) throws Exception
  {
    Document doc = parse(query, null);
    Element root = doc.getDocumentElement();
    // Uses the same tool resolution as runQuery and checks it before saving, so a query naming no
    // known tool is never stored.
    String toolName = root.hasAttribute("toolName") ? root.getAttribute("toolName")
                      : SIProvider.getToolNameByTagName(root.getNodeName());
    int toolID = SIProvider.getToolID(toolName);
    if (toolID == -1) throw new Exception("The query names no known tool!");
    String[] corpusAndName = split(name);
    // Saved in the query folder of the id's corpus for that tool, under the tool's default name.
    InitUtil.saveQuery(corpusAndName[1], SIProvider.getQueryFolder(corpusAndName[0], toolID),
                       SIProvider.getDefaultToolName(toolID), doc);
    return true;
  }

  public Map<String, String[]> listQueries() throws Exception
  {
    Map<String, String[]> queries = new HashMap<String, String[]>();
    String corpus = currentCorpus();
    for (String tool : SIProvider.getToolsList())
    {
      // Tools with no query folder in the current corpus are left out of the map rather than
      // mapped to an empty array.
      if (docManager.findGroupNode(SIProvider.getQueryFolder(corpus, tool)) == null) continue;
      List<String> names = docManager.getDocsForGroupRecursive(SIProvider.getQueryFolder(corpus, tool));
      queries.put(tool, names.toArray(new String[names.size()]));
    }
    return queries;
  }

  public String performSavedQueryInOutFile(String name, String docId, String outfile) throws Exception
  {
    write(print(runSaved(name, docId).getDocumentElement()), outfile);
    return outfile;
  }

  public String performUnsavedQueryInOutFile(String queryStr, String docId, String outfile) throws Exception
  {
    write(print(runUnsaved(queryStr, docId).getDocumentElement()), outfile);
    return outfile;
  }

  public String[] performQuery(String name, String docId, String corpusId) throws Exception
  {
    // The corpus and document are joined into one id here, so this path always names its corpus
    // explicitly instead of using the current one.
    return trees(runSaved(name, DocumentUtils.unifyCorpusAndDoc(corpusId, docId)));
  }

  public String[] performSavedQueryReturnRes(String name, String docId, String corpusId) throws Exception
  {
    return performQuery(name, docId, corpusId);
  }

  public String[] performUnsavedQueryOnUnsavedDoc(String queryStr, String docId, String docContent, String dtdId)
      throws Exception
  {
    // The query is parsed as plain XML; the document goes through the DTD when dtdId is given. The
    // null document name keeps corpus data off the DOMInfo.
    return trees(runQuery(parse(queryStr, null), parse(docContent, dtdId), null, dtdId));
  }

  public String[] performSavedQueryOnUnsavedDoc(String queryName, String docId, String docContent, String dtdId)
      throws Exception
  {
    return trees(runQuery(getQueryByID(queryName), parse(docContent, dtdId), null, dtdId));
  }

  public String performUnsavedQueryOnUnsavedDocSaveResult(String queryStr, String docId, String docContent,
      String dtdId, String outFile) throws Exception
  {
    write(print(runQuery(parse(queryStr, null), parse(docContent, dtdId), null, dtdId).getDocumentElement()), outFile);
    return outFile;
  }

  public String performSavedQueryOnUnsavedDocSaveResult(String queryName, String docId, String docContent,
      String dtdId, String outFile) throws Exception
  {
    write(print(runQuery(getQueryByID(queryName), parse(docContent, dtdId), null, dtdId).getDocumentElement()), outFile);
    return outFile;
  }

  public String performUnsavedQuery(String queryStr, boolean outInXML) throws Exception
  {
    // Runs on the documents listed in the query, or on the current corpus when it lists none.
    return runOnCorpus(parse(queryStr, null), outInXML);
  }

  public String performSavedQuery(String queryName, boolean outInXML) throws Exception
  {
    return runOnCorpus(getQueryByID(queryName), outInXML);
  }

  // ---------------------------------------------------------------- preferences

  public Map<String, String> listPreferences() throws Exception
  {
    return Preferences.getInstance().listPreferences();
  }

  public void setPreference(String key, String value) throws Exception
  {
    Preferences.getInstance().setSetting(key, value);
  }

  public String getPreference(String key) throws Exception
  {
    return Preferences.getInstance().getSetting(key);
  }
}
