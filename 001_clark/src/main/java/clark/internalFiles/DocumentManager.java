/*
 * Keeps the file-based document index for every corpus and loads the stored documents, through one
 * shared manager instance reached with getManager(). Records enter through initDocInfo, addRecord
 * or saveDocument; saveDocument writes a document held in Memory into the work data directory and
 * registers it again under the same index value. checkCorpusGroupsStructure makes sure each corpus
 * has a SYSTEM tree with Queries and Results groups per tool, plus Index Schemas and Search
 * Queries groups. Query groups accept only documents whose DTD is the tool's "query.dtd" and that
 * are valid, and each tool a document has been run through is kept as a letter in its status
 * string.
 */
package clark.internalFiles;

import clark.common.ClarkRuntime;
import clark.memory.DOMInfo;
import clark.memory.DocMemory;
import clark.memory.Memory;
import clark.multiApply.SIProvider;
import clark.validator.Errors;
import clark.xpath.MainXPath;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentManager extends AbstractDocumentManager {

	/**
	 * Most methods look records up through this static instance rather than through this, so after
	 * resetManager they read the new instance.
	 */
	public static DocumentManager  docManager = new DocumentManager();

	public static final String SYSTEM_ROOT_GROUP = "SYSTEM";
	public static final String QUERIES_ROOT_GROUP = SYSTEM_ROOT_GROUP + " : Queries";
	public static final String RESULT_ROOT_GROUP = SYSTEM_ROOT_GROUP + " : Results";

	private final String INDEX_SCHEMAS_GROUP = "Index Schemas";
	private final String SEARCH_QUERY_GROUP  = "Search Queries";
	public static String INDEX_SCHEMAS_PATH = SYSTEM_ROOT_GROUP + " : Index Schemas";
	public static String SEARCH_QUERY_PATH = SYSTEM_ROOT_GROUP + " : Search Queries";

	// Cache of loaded documents, bounded by the configured cache size
	private LinkedHashMap<String, DOMInfo> docsCache = new LinkedHashMap<String, DOMInfo>() {
		// Called after each put, so the map never holds more than the configured size; without
		// access ordering the oldest inserted entry goes first, e.g. with size 2 a third put drops
		// the first key.
		protected boolean removeEldestEntry(Map.Entry<String, DOMInfo> eldest) {
			return size() > ClarkRuntime.getDocsCacheSize();
		}
	};

	//-------------------- Constructor and static methods
	public DocumentManager() {
		super();

		// Assigned before getIndex() is called, so the index is loaded with this type and file
		// name already in place.
		managerType = 1;
		indexFile = "FileIndex.dat";

		getIndex();
	}

	public static void resetManager() {
		// Objects that still hold the previous manager keep using it and its cache; only later
		// lookups through docManager see the fresh one.
		docManager = new DocumentManager();
		docManager.docsCache.clear();
	}

	public static DocumentManager getManager() {
		return docManager;
	}

	protected void checkGroupsStructure() {
		// Make sure that there exists a Queries and Results folder for each
		// corpus. Also that there exists a ToolName folder under each.
		String[] toolsList = SIProvider.getToolsList();
		// Each corpus is checked on its own and may save the index file, so a run over several
		// corpora can save it more than once.
		LinkedList<Node> allCorpusNodes = MainXPath.processXPath("/Corpuses/fileGroup", rootIndex);

		ListIterator<Node> iter = allCorpusNodes.listIterator();
		while (iter.hasNext()) {
			Element corpusNode = (Element) iter.next();
			checkCorpusGroupsStructure(corpusNode, toolsList, true);
		}
	}

	protected void checkCorpusGroupsStructure(Element corpusNode, String[] toolsList, boolean saveIndexFile) {
		boolean update = false;

		String corpusName = corpusNode.getAttribute("name");

		// Builds the path corpus / SYSTEM / group / tool; the Index Schemas and Search Queries
		// groups have no tool subgroup.
		String[] path = new String[4];
		path[0] = corpusName;
		path[1] = DocumentManager.SYSTEM_ROOT_GROUP;

		for (int i = 0; i < toolsList.length; ++i) {
			path[3] = toolsList[i];

			path[2] = "Queries";
			// The compound |= still runs every call after update turns true, so no missing group
			// is skipped.
			update |= ensureGroupExistance(corpusNode, path);

			path[2] = "Results";
			update |= ensureGroupExistance(corpusNode, path);
		}

		// A fresh three-element path, because these two groups sit directly under SYSTEM with no
		// tool level.
		path = new String[] { corpusName, DocumentManager.SYSTEM_ROOT_GROUP, INDEX_SCHEMAS_GROUP };
		update |= ensureGroupExistance(corpusNode, path);

		path[2] = SEARCH_QUERY_GROUP;
		update |= ensureGroupExistance(corpusNode, path);

		if (update && saveIndexFile)
			saveIndexToFile();
	}

	//-----------

	public void initDocInfo(String name, String fileName, String dtdName, String time,
			boolean isValid, String status, Element docNode, int index,
			Hashtable<String, DocInfo> docsInfo, DocInfo[] allDocs) {

		// Per the DOM, getAttribute gives an empty string, not null, when the record has no index
		// attribute.
		String docIndex = getDocIndex(docNode);
		InternalDocInfo docInfo = new InternalDocInfo(name, fileName, dtdName, time, isValid, status, docIndex);
		docsInfo.put(name, docInfo);
		allDocs[index] = docInfo;
	}

	public void generateFileDescr(String corpusName) {
		Document doc = rootIndex.getOwnerDocument();

		Element fileDescrNode = doc.createElement("fileDescr");
		fileDescrNode.setAttribute("name", corpusName);
		// Each record is cast to InternalDocInfo, so the corpus must hold only records built by
		// this manager.
		fileDescrNode.setAttribute("ord", getSortOrderMask(corpusName));
		DocInfo[] allDocs = docManager.getAllDocs(corpusName);
		for (int i = 0; i < allDocs.length; i++) {
			InternalDocInfo docInfo = (InternalDocInfo) allDocs[i];

			Element fileNode = generateDocRecord(docInfo, fileDescrNode);

			String index = docInfo.getIndex();
			// Empty or null indexes are left out, and getDocIndex(Element) then reads them back as
			// an empty string.
			if (index != null && index.length() != 0)
				fileNode.setAttribute("index", index);

			fileDescrNode.appendChild(fileNode);
		}
		fileDescriptorsNode.appendChild(fileDescrNode);
	}

	// -------------------------------------------------------

	public String getDocIndex(String corpusName, String docName) {
		// Returns null when the corpus has no record for docName.
		Hashtable docsInfo = docManager.getDocsInfo(corpusName);
		InternalDocInfo docInfo = (InternalDocInfo) docsInfo.get(docName);
		if (docInfo == null)
			return null;

		return docInfo.getIndex();
	}

	public String getDocIndex(Element docNode) {
		return docNode.getAttribute("index");
	}

	public void setDocIndex(String corpusName, String docName, String index) {
		Hashtable docsInfo = docManager.getDocsInfo(corpusName);
		// The record must already exist; there is no null check before setIndex.
		InternalDocInfo docInfo = (InternalDocInfo) docsInfo.get(docName);
		docInfo.setIndex(index);
	}

	public void addRecord(String corpusName, String docName, String fileName, String dtdName,
			String time, boolean isValid, String status, String index) {
		InternalDocInfo docInfo = new InternalDocInfo(docName, fileName, dtdName, time, isValid, status, index);
		allDocsAdd(corpusName, docName, docInfo);
	}

	public LinkedList getAllDocNamesWithDTD(String corpusName, String dtdName) {
		Hashtable docsInfo = docManager.getDocsInfo(corpusName);

		LinkedList allDocNames = new LinkedList();
		Enumeration e = docsInfo.keys();
		while (e.hasMoreElements()) {
			String docName = (String) e.nextElement();
			String docDTDName = ((DocInfo) docsInfo.get(docName)).getDTDName();
			// Records with a null DTD name never match, since the comparison starts from the
			// requested name.
			if (dtdName.equals(docDTDName) == true)
				allDocNames.add(docName);
		}
		return allDocNames;
	}

	public void saveDocument(String corpusName, String descr, Long docID)
	throws Exception {

		// The file name and the carried-over index use descr, while the new record is keyed by the
		// description stored in Memory for docID.
		String fileName = DocumentUtils.generateFileName(corpusName, descr);
		String dtdName = Memory.getMemory().getDocumentDTDName(docID);
		String docName = Memory.getMemory().getDocumentDescription(docID);
		Memory.getMemory().dumpDocument(docID, ClarkRuntime.getWorkPath() + "/data/" + fileName);

		Errors errors = Memory.getMemory().getDocumentErrors(docID);
		// A document with no error object counts as invalid, the same as one with errors.
		boolean isValid = (errors != null && !errors.hasErrors());

		// Transfer the index from old to new document
		String docIndex = getDocIndex(corpusName, descr);

		// Generate a new date
		String time = DocumentUtils.generateDate();
		docManager.addRecord(corpusName, docName, fileName, dtdName, time, isValid, null, docIndex);
	}

	// -------------------------------------------------------

	public DOMInfo loadDocByDescription(String corpusName, String docName)
	throws Exception {

		return loadDocByDescription(corpusName, docName, false);
	}

	// -------------------------------------------------------

	public DOMInfo loadDocByDescription(String corpusName, String docName, boolean useCache)
	throws Exception {

		// The cache is used only when asked for and when the configured size is above zero; keys
		// join corpus and document, e.g. "c1" and "d" give "c1_d". A hit returns the shared
		// DOMInfo, not a copy.
		if (useCache && ClarkRuntime.getDocsCacheSize() > 0) {
			DOMInfo cachedCopy;

			synchronized (docsCache) {
				cachedCopy = docsCache.get(corpusName + "_" + docName);
				if (cachedCopy != null)
					return cachedCopy;
			}
		}

		String fileName = docManager.getDocFileName(corpusName, docName);
		DOMInfo domInfo = null;
		try {
			// On failure the trace goes to stderr and the exception is rethrown, so nothing is
			// cached.
			domInfo = DocMemory.loadDOM(ClarkRuntime.getWorkPath() + "/data/" + fileName, docName, corpusName);
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
			throw e;
		}

		// The load runs outside the lock, so two threads missing together both load, and the later
		// put replaces the earlier entry.
		if (useCache && ClarkRuntime.getDocsCacheSize() > 0) {
			synchronized (docsCache) {
				docsCache.put(corpusName + "_" + docName, domInfo);
			}
		}

		return domInfo;
	}

	// -------------------------------------------------------

	public void removeFromSystemGroup(String docName, String groupPath) {
		String corpusName = getCorpusName(groupPath);
		Element group = findGroupNode(groupPath);
		if (group == null)
			return;

		// Groups that belong to no tool are ignored.
		int toolID = DocumentUtils.determineToolID(group);
		if (toolID == -1)
			return;

		Element toolRootGroup = findGroupNode(SIProvider.getQueryFolder(corpusName, toolID));

		if (toolRootGroup == null) {
			ClarkRuntime.getRuntime().logMessage("Document Manager: Problem finding tool group! " + SIProvider.getDefaultToolName(toolID));
			return;
		}

		// Every matching entry anywhere under the tool's query root is removed, not only the one
		// in groupPath.
		LinkedList<Node> ll = MainXPath.processXPath("descendant::entry[text() = \"" +
				DocumentUtils.normStr(docName) + "\"]", toolRootGroup);

		for (Node node : ll) {
			node.getParentNode().removeChild(node);
		}
	}

	public boolean isToolQuery(String corpusName, String name, int toolID) {
		String xpath = DocumentUtils.local2XPath(SIProvider.getQueryFolder(corpusName, toolID));
		return MainXPath.processXPath(xpath + "/descendant::entry[text() = \"" +
				DocumentUtils.normStr(name) + "\"]", rootIndex).size() > 0;
	}

	public int getQueryDocToolID(String corpusName, String docName) {
		String xpath = DocumentUtils.local2XPath(SIProvider.getQueryFolder(corpusName));
		LinkedList<Node> queries =
			MainXPath.processXPath(xpath + "/descendant::entry[text() = \"" +
					DocumentUtils.normStr(docName) + "\"]", rootIndex);

		// -1 when the document is in no query group; otherwise the tool is read from the group
		// that holds the first match.
		if (queries.size() == 0)
			return -1;

		Node docNode = queries.get(0);
		Element groupNode = (Element) docNode.getParentNode();
		return DocumentUtils.determineToolID(groupNode);
	}

	public Integer getQueryToolID(String corpusName, String queryName) {
		int toolID = 0;
		String queryDTDName = getDocDTDName(corpusName, queryName);
		// The DTD name must contain "query.dtd"; the tool name is what comes before it, e.g.
		// "abcquery.dtd" gives "abc".
		int index = queryDTDName.indexOf("query.dtd");
		String toolName = queryDTDName.substring(0,index);
		toolID = SIProvider.getToolID(toolName);

		return new Integer(toolID);
	}

	/**
	 * Returns null when the document may be added, or else a message saying why not. The Queries
	 * root itself is refused; its tool subgroups go on to the DTD checks.
	 */
	public String canAddInGroup(String corpusName, String docName, String groupPath, String dtd, boolean valid) {
		String destinationCorpusName = docManager.getCorpusName(groupPath);

		if (groupPath.equals(SIProvider.getQueryFolder(destinationCorpusName)))
			return "The document cannot be saved in the Queries group! Try another group.";

		Element group = findGroupNode(groupPath);
		if (group == null)
			return "Group not found: " + groupPath;

		return canAddInGroup(corpusName, docName, group, false, dtd, valid);
	}

	public String canAddInGroup(String corpusName, String docName, Element group) {
		return canAddInGroup(corpusName, docName, group, true, null, true);
	}

	public String canAddInGroup(String corpusName, String docName, Element group, boolean isInternal, String dtd, boolean valid) {
		int toolID = DocumentUtils.determineToolID(group);
		// Groups outside any tool tree accept every document.
		if (toolID == -1)
			return null;

		if (isInternal) {
			Hashtable docsInfo = docManager.getDocsInfo(corpusName);
			DocInfo docInfo = (DocInfo) docsInfo.get(docName);

			if (docInfo == null) {
				String corpusAndDocName = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
				ClarkRuntime.getRuntime().logMessage("Error: Document '"+ corpusAndDocName + "' not found! (DocumentManager.canAddInGroup())");
				return null;
			}

			// For internal checks the stored DTD and validity replace the passed values; a missing
			// record is logged and treated as allowed.
			valid  = docInfo.getIsValid();
			dtd = docInfo.getDTDName();
		}

		// The required DTD is the lower-cased tool name followed by "query.dtd".
		String requiredDTD = SIProvider.getDefaultToolName(toolID).toLowerCase() + "query.dtd";
		if (dtd.equals(requiredDTD) == false)
			return "The document must HAVE a DTD '" + requiredDTD + "'!";

		if (valid == false)
			return "The document must be VALID according to DTD '" + requiredDTD + "'!";

		return null;
	}

	public void addProcessorProperty(String corpusName, String docName, int toolID) {
		Hashtable docsInfo = docManager.getDocsInfo(corpusName);
		DocInfo docInfo = (DocInfo) docsInfo.get(docName);
		String oldProp = docInfo.getStatus();
		// Tool IDs map to letters from 'A', e.g. toolID 2 gives 'C'; a letter is appended only
		// once. The record and its status must be non-null.
		if (oldProp.indexOf("" + (char)(toolID+65)) == -1) {
			oldProp += (char)(toolID+65);
			docInfo.setStatus(oldProp);
		}
	}

	public void removeProcessorProperty(LinkedList list, int toolID) {
		ListIterator it = list.listIterator();

		while (it.hasNext()) {
			Node node = (Node) it.next();
			// Non-element nodes and empty elements are skipped; elements other than entries are
			// expanded to their descendant entries.
			if (node.getNodeType() != Node.ELEMENT_NODE || node.getFirstChild() == null)
				continue;

			if (node.getNodeName().equals("entry") == true) {
				Element groupNode = (Element) node.getParentNode();
				String corpusName = docManager.getCorpusName(groupNode);
				String docName = node.getFirstChild().toString();
				removeProcessorProperty(corpusName, docName, toolID);
			} else {
				removeProcessorProperty(MainXPath.processXPath("descendant::entry", node), toolID);
			}
		}
	}

	public void removeProcessorProperty(String corpusName, String docName, int toolID) {
		String toolName = SIProvider.getDefaultToolName(toolID);
		// An unknown tool, given as an empty name, leaves the status untouched.
		if (toolName.length() == 0)
			return;

		String groupPath = SIProvider.getQueryFolder(corpusName, toolName);

		List<String> allDocsInGroups = docManager.getDocsForGroupRecursive(groupPath);
		int nIndex = allDocsInGroups.indexOf(docName);
		// Callers run this before removing the entry, so the flag is cleared only when the document
		// is listed at most once in the tool's query group tree.
		if (nIndex != allDocsInGroups.lastIndexOf(docName))
			return;

		Hashtable docsInfo = docManager.getDocsInfo(corpusName);
		DocInfo docInfo = (DocInfo) docsInfo.get(docName);

		if (docInfo == null) {
			ClarkRuntime.getRuntime().logMessage("Error: Document '" + docName + "' not found! (DocumentManager.removeProcessorProperty())");
			return;
		}

		String oldProp = docInfo.getStatus();
		// A status of zero or one character is cleared whatever letter it holds; longer ones lose
		// only the first occurrence of this tool's letter.
		if (oldProp.length() < 2) {
			docInfo.setStatus("");
		} else {
			int i = oldProp.indexOf("" + (char)(toolID+65));
			if (i != -1) {
				docInfo.setStatus(oldProp.substring(0, i) + oldProp.substring(i+1));
			}
		}
	}

	public boolean hasQueries(String corpusName, String toolName) {
		// Builds the local path "[corpus] SYSTEM : Queries : tool" and checks for any entry below
		// it.
		String xpath = DocumentUtils.local2XPath("[" + corpusName + "] " + QUERIES_ROOT_GROUP + " : " + toolName);
		return MainXPath.processXPath(xpath + "/descendant::entry", rootIndex).size() > 0;
	}
}
