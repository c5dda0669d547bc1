/*
 * Keeps an index of corpora and their documents for one kind of manager, held as an XML file under
 * the work path's data directory and mirrored in three tables keyed by corpus name. getIndex loads
 * the file lazily. It backs up and resets an unreadable file, moves an older flat layout into
 * Corpuses and fileDescriptors containers, then reads every fileDescr record into the tables and
 * strips those records from the DOM. After that, lookups and edits use the tables plus the
 * fileGroup/entry tree under Corpuses, and updateIndex rebuilds the fileDescr records from the
 * tables and writes the file. getIndex and updateIndex call hooks that throw an Error in this
 * class, so a working manager overrides them.
 */
package clark.internalFiles;

import clark.common.ClarkRuntime;
import clark.common.ClarkUtils;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.multiApply.SIProvider;
import clark.sort.SortChild;
import clark.sort.keys.CommonSortKey;
import clark.sort.keys.TableSortKey;
import clark.xpath.MainXPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AbstractDocumentManager {
	/**
	 * Manager kind codes: addInGroup compares managerType with DOCUMENT_MANAGER, and
	 * generateEmptyIndex passes it to SIProvider to pick the default corpus name.
	 */
	public final static int DOCUMENT_MANAGER = 1;
	public final static int GRAMMAR_MANAGER = 2;
	public final static int CONSTRAINT_MANAGER = 3;
	public final static int QUERY_MANAGER = 4;
	/**
	 * Name of the group that getDefaultFileGroupRoot looks up under Corpuses.
	 */
	public final static String DEFAULT_CORPUS_NAME = "Root";
	public final static String INDEX_SCHEMAS_GROUP = "SYSTEM : Index Schemas";
	public final static String DEFAULT_GRAMMAR_CORPUS_NAME = "Grammars";
	public final static String DEFAULT_CONST_CORPUS_NAME = "Value Constraints";
	/**
	 * One of the manager kind codes above; this class reads it but never assigns it.
	 */
	protected int managerType;
	/**
	 * File name inside <workPath>/data/; getIndex drops its last four characters as the extension
	 * when naming a backup copy.
	 */
	protected String indexFile = null;
	/**
	 * Root fileIndex element; null means not loaded, so the next getIndex reads the file again.
	 */
	protected Element rootIndex = null;
	/**
	 * Cached Corpuses and fileDescriptors containers, set by generateEmptyIndex,
	 * convertToNewVersion or initDocsInfoMain; generateEmptyCorpus and removeFileDescr append to
	 * or remove from them.
	 */
	protected Element corpusesNode = null;
	protected Element fileDescriptorsNode = null;
	/**
	 * Corpus name to a table of document name to DocInfo.
	 */
	protected Hashtable<String, Hashtable<String, DocInfo>> allCorpusesDocsInfo = new Hashtable<String, Hashtable<String, DocInfo>>();
	/**
	 * Corpus name to the same DocInfo objects as an array in record order; allDocsAdd and
	 * allDocsRemove replace the array instead of resizing it, and entries are matched by object
	 * identity.
	 */
	protected Hashtable<String, DocInfo[]> allCorpusesAllDocs = new Hashtable<String, DocInfo[]>();
	/**
	 * Corpus name to the sort mask read from the fileDescr "ord" attribute.
	 */
	protected Hashtable<String, String> allCorpusesSorOrdertMask = new Hashtable<String, String>();
	protected String allSystemDocsSorOrdertMask = "";
	
	/**
	 * Called by getIndex after loading and before the tables are filled; throws in this class.
	 */
	protected void checkGroupsStructure() {
		throw new Error("WARNING!!!Not implemented method - checkGroupsStructure()");
	};

	protected void checkCorpusGroupsStructure(Element corpusNode,
			String[] toolsList, boolean saveIndexFile) {
		throw new Error("WARNING!!!Not implemented method - checkCorpusGroupsStructure()");
	};

	/**
	 * Receives the values parsed from one file record, its position in the record list, and the
	 * corpus table and array that initCorpusData is filling.
	 */
	public void initDocInfo(String name, String fileName, String dtdName, String time, boolean isValid, String status, 
                               Element docNode, int index, Hashtable<String, DocInfo> docsInfoH, DocInfo[] allDocs) {
		throw new Error("WARNING!!!Not implemented method - initDocInfo()");
	}

	/**
	 * Called by updateIndex once per corpus in the tables, after the old fileDescr records have
	 * been removed.
	 */
	public void generateFileDescr(String corpusStr) {
		throw new Error("WARNING!!!Not implemented method - generateFileDescr()");
	};

	/**
	 * Called by addInGroup for a document manager when the target folder reports a processor ID
	 * other than -1.
	 */
	public void addProcessorProperty(String corpusName, String docName, int ID) {
		throw new Error("WARNING!!!Not implemented method - addProcessorProperty()");
	}

	/*
	 * fileIndex -> Corpuses -> [ fileGroup ]
	 *           -> fileDescriptors -> [ fileDescr ]
	 */

	public Element getIndex() {
		// Later calls return the cached root without touching the disk.
		if (rootIndex == null) {
			try {
				// Any exception here, including a missing file, leads to the backup-and-reset path
				// below.
				rootIndex = Loader.loadDocumentAux(ClarkRuntime.getWorkPath() + "/data/" + indexFile, null, (short) 2, false).getDocumentElement();
		
			} catch (Exception e) {
				// The index is corrupted: back it up and reset the database
				File oldFile = new File(ClarkRuntime.getWorkPath() + "/data/" + indexFile);
				if (oldFile.exists()) {
					// For an index file named "index.xml" the base is "index", and the loop tries
					// index_0.bak, index_1.bak and so on until it finds a name not in use.
					String nameBase = indexFile.substring(0, indexFile.length() - 4);
					int num = 0;
					File newFile = null;
					do {
						newFile = new File(ClarkRuntime.getWorkPath() + "/data/" + nameBase + "_" + num + ".bak");
						num++;
					} while (newFile.exists());
					// copy/paste the old index into the newFile
					try {
						FileInputStream fileIn = new FileInputStream(oldFile);
						byte[] buff = new byte[fileIn.available()];
						fileIn.read(buff);
						fileIn.close();
						FileOutputStream outFile = new FileOutputStream(newFile);
						outFile.write(buff);
						outFile.close();
					} catch (Exception ee) {
						ClarkRuntime.getRuntime().logMessage("Unable to create a backup index file!");						
					}
				}
				ClarkRuntime.getRuntime().logMessage("Error loading index file: " + indexFile + " .\nThe database is reset!");
				// The fresh index holds one empty default corpus and is saved at once so the next
				// start reads a parsable file.
				rootIndex = generateEmptyIndex();
				saveIndexToFile();
			}
            // Runs on a loaded or a freshly generated index; the fresh one has no top-level
            // fileDescr, so it is never converted.
            if (oldIndexFileVersion(rootIndex)) {
				convertToNewVersion(rootIndex);
				saveIndexToFile();
            }
			// Order matters: conversion must come first because initDocsInfoMain only looks under
			// /fileDescriptors.
			checkGroupsStructure();
			initDocsInfoMain();
		}
		return rootIndex;
	}

	/**
	 * Sets corpusesNode and fileDescriptorsNode before calling generateEmptyCorpus, which appends
	 * to them.
	 */
	protected Element generateEmptyIndex() {
		Document doc = DOMFactory.getEmptyDocument(null);
		Element root = doc.createElement("fileIndex");
		doc.appendChild(root);
		// create 'Corpuses' node
		corpusesNode = doc.createElement("Corpuses");
		corpusesNode.setAttribute("name", "Corpuses");
		root.appendChild(corpusesNode);
		// create 'fileDescriptors' node
		fileDescriptorsNode = doc.createElement("fileDescriptors");
		root.appendChild(fileDescriptorsNode);
		String defaultCorpusName = SIProvider.getDefaultCorpusName(managerType);
		generateEmptyCorpus(defaultCorpusName, doc);
		return root;
	}

	/**
	 * Adds a paired fileGroup and fileDescr with the same name; the in-memory tables are not
	 * touched, addNewCorpusData does that.
	 */
	public void generateEmptyCorpus(String newCorpusName, Document doc) {
		// generating 'fileGroup' node in corpusesNode
		Element newCorpusRoot = createFileGroup(newCorpusName, doc);
		corpusesNode.appendChild(newCorpusRoot);
		// generating 'fileDescr' in fileDescriptorsNode
		fileDescriptorsNode.appendChild(createDescrGroup(newCorpusName, doc));		
	}

	public void setNullRootIndex() {
		rootIndex = null;
	}

	/**
	 * Removes any fileDescr records, rebuilds them from the tables and writes the file, so the
	 * saved file follows the tables and not stale DOM records.
	 */
	public void updateIndex() {
		removeFileDescr();
		generateFileDescriptors();
		saveIndexToFile();
	}

	public void saveIndexToFile() {
		File oFile = new File(ClarkRuntime.getWorkPath() + "/data/" + indexFile);
		// Only a missing index file triggers the directory check, and mkdir creates just the last
		// level.
		if (!oFile.exists()) {
			// trying to create a new directory
			File dir = new File(ClarkRuntime.getWorkPath() +"/data");
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		// Writes the whole index tree; an exception while writing is caught here and not passed to
		// the caller.
		try {
			PrintStream pr = new PrintStream(new FileOutputStream(oFile));
			DOMPrinter printer = new DOMPrinter();
			printer.printDOM(rootIndex, pr, null, null, (short) 2);
			pr.close();
		} catch (Exception ex) {}
	}

	/**
	 * Caches the two container elements, then turns each fileDescr record into table entries.
	 */
	private void initDocsInfoMain() {
		LinkedList<Node> corpusesLL = MainXPath.processXPath("/Corpuses", rootIndex);
		corpusesNode = (Element) corpusesLL.getFirst();
		LinkedList<Node> fileDescriptorsLL = MainXPath.processXPath("/fileDescriptors", rootIndex);
		fileDescriptorsNode = (Element) fileDescriptorsLL.getFirst();		
		
		LinkedList<Node> fileDescrNodes = MainXPath.processXPath("/fileDescriptors/fileDescr", rootIndex);
		for (Node node : fileDescrNodes) {
			initCorpusData((Element)node);
		}
		// After loading, the records are stripped so the DOM holds only the group tree until
		// updateIndex rebuilds them.
		removeFileDescr();
	}
	
	private void generateFileDescriptors() {
		 // Iterates the tables, not the DOM, so a corpus known only as a fileGroup gets no record.
		 for (String corpusName : allCorpusesDocsInfo.keySet()) {
			 generateFileDescr(corpusName);
		 }
	}

	/**
	 * Parses one fileDescr record into a name table, an array in record order and a sort mask,
	 * then stores all three under the corpus name, replacing any earlier entries.
	 */
	private void initCorpusData(Element fileDescr) {
		String corpusName = fileDescr.getAttribute("name");
		// getAttribute yields an empty string when "ord" is absent, so the stored mask is then
		// empty.
		String sortOrderMask = fileDescr.getAttribute("ord");
		LinkedList<Node> allDocNodes = MainXPath.processXPath("file", fileDescr);
		int allDocsNumber = allDocNodes.size();
		DocInfo[] allDocs = new DocInfo[allDocsNumber];
		Hashtable<String, DocInfo> docsInfo = new Hashtable<String, DocInfo>();
		int index = 0;
		for (Node node : allDocNodes) {
			Element docNode = (Element) node;
			String name ="";
			String fileName = "";
			String dtdName = "";
			// File with new version has various tags fn, dtd and dn 
			NodeList childs = docNode.getChildNodes();
			for (int i = 0; i < childs.getLength(); i++) {
				Node child = childs.item(i);
				if ("dn".equals(child.getNodeName())) {
					// An empty element reads as an empty value.
					name = child.getTextContent();
				} else if ("fn".equals(child.getNodeName())) {
					fileName = child.getTextContent();
				} else if ("dtd".equals(child.getNodeName())) {
					dtdName = child.getTextContent();
				}
			} 
			String time = docNode.getAttribute("t");
			// Only the exact value "y" counts as valid; "n" or a missing attribute gives false.
			boolean isValid = docNode.getAttribute("valid").equals("y");
			// An absent "p" reads as an empty status, matching generateDocRecord, which omits "p"
			// when the status is empty.
			String status = docNode.getAttribute("p");
			initDocInfo ( name, fileName, dtdName, time, isValid, status,
				docNode, index++, docsInfo, allDocs);
		}
		allCorpusesDocsInfo.put(corpusName, docsInfo);
		allCorpusesAllDocs.put(corpusName, allDocs);
		allCorpusesSorOrdertMask.put(corpusName, sortOrderMask);
	}

	/**
	 * Gives a new corpus empty tables; no sort mask is stored, and getSortOrderMask then returns
	 * an empty string.
	 */
	public void addNewCorpusData(String corpusName) {
		DocInfo[] allDocs = new DocInfo[0];
		Hashtable<String, DocInfo> docsInfo = new Hashtable<String, DocInfo>();
		allCorpusesDocsInfo.put(corpusName, docsInfo);
		allCorpusesAllDocs.put(corpusName, allDocs);
	}
	
	/**
	 * Detaches each record from the cached fileDescriptors container that the XPath searched.
	 */
	private void removeFileDescr() {
		LinkedList<Node> fileDescrNodes = MainXPath.processXPath("/fileDescriptors/fileDescr", rootIndex);
		for (Node fileDescrNode : fileDescrNodes) {
			fileDescriptorsNode.removeChild(fileDescrNode);
		}
	}
	
	/**
	 * Builds one file record, the inverse of the parsing in initCorpusData; for example a valid
	 * document with an empty status gets valid="y", its time in "t" and no "p" attribute, then fn,
	 * dtd and dn children in that order.
	 */
	public Element generateDocRecord(DocInfo docInfo, Element fileDescr) {
		Document doc = fileDescr.getOwnerDocument();
		String name = docInfo.getName();
		String fileName = docInfo.getFileName();
		String dtdName = docInfo.getDTDName();
		String time = docInfo.getTime();
		boolean isValid = docInfo.getIsValid();
		String status = docInfo.getStatus();
		Element fileNode = doc.createElement("file");
		fileNode.setAttribute("valid", isValid ? "y" : "n");
		fileNode.setAttribute("t", time);
		if(status.length() != 0) {
			fileNode.setAttribute("p", status);
		}
		Element dnNode = doc.createElement("dn");
		dnNode.appendChild(doc.createTextNode(name));
		Element dtdNode = doc.createElement("dtd");
		dtdNode.appendChild(doc.createTextNode(dtdName));
		Element fnNode = doc.createElement("fn");
		fnNode.appendChild(doc.createTextNode(fileName));
		fileNode.appendChild(fnNode);
		fileNode.appendChild(dtdNode);
		fileNode.appendChild(dnNode);
		fileDescr.appendChild(fileNode);
		return fileNode;
	}
	
   public int getManagerType() {
        return managerType;
   }
    
	public Hashtable<String, DocInfo[]> getAllCorpusesAllDocs() {
		return allCorpusesAllDocs;
	}

	public Hashtable<String, Hashtable<String, DocInfo>> getAllCorpusesDocsInfo() {
		return allCorpusesDocsInfo;
	}

	/**
	 * Returns null for an unknown document; the getters below dereference the result, so they need
	 * both corpus and document to exist.
	 */
	public DocInfo getDocInfo(String corpusName, String docName) {
		return getDocsInfo(corpusName).get(docName);
	}

	public String getDocFileName(String corpusName, String docName) {
		return getDocsInfo(corpusName).get(docName).getFileName();
	}

	public String getDocDTDName(String corpusName, String docName) {
		return getDocsInfo(corpusName).get(docName).getDTDName();
	}

	public String getDocTimeStamp(String corpusName, String docName) {
		return getDocsInfo(corpusName).get(docName).getTime();
	}

	/**
	 * Only the DocInfo changes; the saved index shows the new time after updateIndex.
	 */
	public String updateDocTimeStamp(String corpusName, String docName) {
		String time = DocumentUtils.generateDate();
		getDocsInfo(corpusName).get(docName).setTime(time);
		return time;
	}

	public void setDocIsValid(String corpusName, String docName, boolean isValid) {
		getDocsInfo(corpusName).get(docName).setIsValid(isValid);
	}	
	
	public String getDocTime(String corpusName, String docName) {
		return DocumentUtils.normalizeDate(getDocTimeStamp(corpusName, docName));
	}

	public boolean getDocIsValid(String corpusName, String docName) {
		return getDocsInfo(corpusName).get(docName).getIsValid();
	}

	/**
	 * The corpus must exist, since getDocsInfo returns null for an unknown one.
	 */
	public boolean isAvailable(String corpusName, String docName)  {
		return (getDocsInfo(corpusName).get(docName) != null);
	}

	public boolean isValidCorpusName(String corpusName) {
		return (getDocsInfo(corpusName) != null);
	}

	/**
	 * Linear scan of the corpus table; returns the first document whose file name matches, or
	 * null. Hashtable order is unspecified, so with two matches either may be returned.
	 */
	public String getFileNameDoc(String corpusName, String fileName) {
		Hashtable<String, DocInfo> docsInfo = getDocsInfo(corpusName);
		Enumeration<String> keys = docsInfo.keys(); // docs
		while (keys.hasMoreElements()) {
			String currentDocName = (String) keys.nextElement();
			DocInfo docInfo = (DocInfo) docsInfo.get(currentDocName);
			String currentFileName = docInfo.getFileName();
			if (currentFileName.equals(fileName)) {
				return currentDocName;
			}
		}
		return null;
	}

	/**
	 * Names come in Hashtable order, which is unspecified.
	 */
	public LinkedList<String> getAllDocNames(String corpusName) {
		Hashtable<String, DocInfo> docsInfo = getDocsInfo(corpusName);
		LinkedList<String> allDocNames = new LinkedList<String>();
		for (String docName : docsInfo.keySet()) {
			allDocNames.add(docName);
		}
		return allDocNames;
	}

	/**
	 * Collects file names from every corpus; a DocInfo shared by several corpora contributes its
	 * name once per corpus.
	 */
	public LinkedList<String> getAllFileNames() {
		LinkedList<String> allFileNames = new LinkedList<String>();
		for (String corpusName : allCorpusesAllDocs.keySet()) {
			DocInfo[] allDocs = getAllDocs(corpusName);
			for (int i = 0; i < allDocs.length; i++) {
				allFileNames.add(allDocs[i].getFileName());
			}
		}
		return allFileNames;
	}

	public LinkedList<String> getAllFileNames(String corpusName) {
		LinkedList<String> allFileNames = new LinkedList<String>();
			DocInfo[] allDocs = getAllDocs(corpusName);
			for (int i = 0; i < allDocs.length; i++) {
				allFileNames.add(allDocs[i].getFileName());
			}
		return allFileNames;
	}
   
	/**
	 * Reads corpus names from the DOM group tree rather than the tables, sorts them, and returns
	 * null rather than an empty list when there are none.
	 */
	public LinkedList<String> getAllCorpusNames() {
		LinkedList<Node> corpusNamesLL = MainXPath.processXPath("/Corpuses/fileGroup/@name", rootIndex);
		if (corpusNamesLL.size() == 0) {
			return null;
		}
		LinkedList<String> result = DocumentUtils.nodes2list(corpusNamesLL);
		ClarkUtils.sortLinkedList(result);
		return result;
	}
	
	public String getCorpusName(Element currentNode) {
		String groupPath = DocumentUtils.getLocalPath(currentNode);
		return getCorpusName(groupPath);
	}
	
	/**
	 * Takes the text between a leading "[" and the first "]"; a path starting "[Root]" yields
	 * "Root", while a path not starting with "[" or lacking "]" yields null.
	 */
	public String getCorpusName(String groupPath) {
		if (groupPath == null) {
			return null;
		}
		if (!groupPath.startsWith("[")) {
			return null;
		}
		int cNameEnd = groupPath.indexOf("]");
		if (cNameEnd == -1) {
			// [...] not found
			return null;
		}
		return groupPath.substring(1, cNameEnd);
	}
	
	public String isDTDInTheList(String searchDtdName) {
		// The leading newline lets every listed entry be matched as "\n" + name + "\n" below, so a
		// file already listed from the tables is not added again from memory.
		String outList = "\n";
		for (String corpusName : allCorpusesAllDocs.keySet()) {
			DocInfo[] allDocs = getAllDocs(corpusName);
			for (int i = 0; i < allDocs.length; i++) {
				DocInfo docInfo = allDocs[i];
				String docName = docInfo.getName();
				String dtdName = docInfo.getDTDName();
				if (dtdName.equals(searchDtdName)) {
					String corpusAndDoc = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
					outList += corpusAndDoc + "\n";
				}			
			}
		}
		Vector<String> outFiles = Memory.getMemory().getDTDReferals(searchDtdName);
		for (int i = 0; i < outFiles.size(); i++) {
			String loadedFile = (String)outFiles.get(i); 
			if (outList.indexOf("\n" + loadedFile + "\n") == -1) {
				outList += loadedFile + " (in memory)\n";
			}
		}		
		// Nothing found leaves only the sentinel newline, reported as null; otherwise the sentinel
		// is cut, so one match returns "name\n".
		if (outList.equals("\n")) {
			return null;
		}
		return outList.substring(1);
	}
	
	/**
	 * Looks for a fileDescr directly under the root, which only the older flat layout has.
	 */
	public Element getFileDescrNode() {
		LinkedList<Node> fileDescr = MainXPath.processXPath("/fileDescr", rootIndex);
		if (fileDescr.size() == 0) {
			return null;
		}
		return (Element) fileDescr.getFirst();
	}

	public Element getRootCorpusesNode() {
		LinkedList<Node> fileGroup = MainXPath.processXPath("/Corpuses", rootIndex);
		if (fileGroup.size() == 0) {
			return null;
		}
		return (Element) fileGroup.getFirst();
	}
	
	public Element getDefaultFileGroupRoot() {
		// This method returnes a file group with a specific name. This name
		// has to be always in sync with the xml file in data directory (or
		// with any other index file).
		LinkedList<Node> rootCorpusNode = MainXPath.processXPath("/Corpuses/fileGroup[@name = \"" + DEFAULT_CORPUS_NAME + "\"]", rootIndex);
		if (rootCorpusNode.size() == 0) {
			return null;
		}
		return (Element) rootCorpusNode.getFirst();
	}

	public Element getFileGroupRoot(String corpusName) {
		// This method returnes a file group with a specific name. This name
		// has to be always in sync with the xml file in data directory (or
		// with any other index file).
		LinkedList<Node> rootCorpusNodeLL = MainXPath.processXPath("/Corpuses/fileGroup[@name = \"" + corpusName + "\"]", rootIndex);
		if (rootCorpusNodeLL.size() == 0) {
			return null;
		}
		return (Element) rootCorpusNodeLL.getFirst();
	}

	public Element getFileDescrRoot(String corpusName) {
		LinkedList<Node> rootCorpusNode = MainXPath.processXPath("/fileDescriptors/fileDescr[@name = \"" + corpusName + "\"]", rootIndex);
		if (rootCorpusNode.size() == 0) {
			return null;
		}
		return (Element) rootCorpusNode.getFirst();
	}

	/**
	 * Both factory methods return detached elements; the caller decides where to append them.
	 */
	public Element createFileGroup(String name, Document doc) {
		Element el = doc.createElement("fileGroup");
		el.setAttribute("name", name);
		return el;
	}
	
	public Element createDescrGroup(String name, Document doc) {
		Element el = doc.createElement("fileDescr");
		el.setAttribute("name", name);
		return el;
	}
	
	/**
	 * Creates structure with given description for the given root node
	 * @param corpusNode - root node of corpus
	 * @return boolean true if structure has changed
	 */
	protected boolean ensureGroupExistance(Element corpusNode, String[] path) {
		// The search starts at the corpus node's parent, so path[0] is matched against the corpus
		// groups themselves and each later name one level deeper. For {"Root","A"} it finds Root,
		// then creates A under it if missing, re-sorts Root's groups by name and returns true. A
		// null element ends the walk and returns true whether or not anything was created.
		Element context = (Element) corpusNode.getParentNode();
		boolean modif=false;
		for(int i = 0; i < path.length; i++) {
			String gName = path[i];
			if(path[i] == null) {
				return true;
			}
			Element grEl = DocumentUtils.findGroup(context, gName);
			if(grEl == null) {
				grEl = createFileGroup(gName,context.getOwnerDocument());
				context.appendChild(grEl);
				sortEntries(context,"fileGroup");
				modif = true;
			}
			context = grEl;
		}
		return modif;
	}
		
	/**
	 * Finds group for the given path
	 * @param groupPath fully qualified path for the given corpus
	 * @return Element node if it was found
	 * and null otherwise
	 */
	public Element findGroupNode(String groupPath) {
		if (groupPath == null ) {
			return null;
		}
		// Converts the local group path to XPath and returns the first match, or null.
		String xpath = DocumentUtils.local2XPath(groupPath);
		LinkedList<Node> ll = MainXPath.processXPath(xpath,rootIndex);
		if (ll.size() == 0) {
			return null;
		}
		return (Element) ll.get(0);
	}

	/**
	 * Finds the documents placed directly in the given group.
	 * @param localGroup - local path of the given group.
	 * @return List of documents for conditions.
	 */
	public List<String> getDocsForGroup(String localGroup) {
		String xpath = DocumentUtils.local2XPath(localGroup);
		// Only entry elements that are direct children of the group are read; the recursive
		// variant below uses the descendant axis instead.
		LinkedList<Node> list = MainXPath.processXPath(xpath + "/entry/text()" ,rootIndex);
		return DocumentUtils.nodes2list(list);
	}

	/**
	 * Finds all documents, including those that are in subgroups.
	 * @param localGroup - local path of the given group.
	 * @return List of documents for conditions.
	 */
	public List<String> getDocsForGroupRecursive(String localGroup) {
		String xpath = DocumentUtils.local2XPath(localGroup);
		LinkedList<Node> list = MainXPath.processXPath(xpath + "/descendant::entry/text()" , rootIndex);
		return DocumentUtils.nodes2list(list);
	}

	/**
	 * Find all groups of the given corpus that contain given document
	 * @param corpusName - corpus to look in
	 * @param descr - document to look for in groups
	 * @return String containing list of groups separated by '\n'
	 */
	public String getGroupsForDoc(String corpusName, String descr) {
		Element fileGroupRoot = getFileGroupRoot(corpusName);
		// Matches entries by normalized text; each containing group's local path is prefixed by a
		// newline and twelve spaces, and an empty string means no group holds the document.
		LinkedList<Node> fromGroups = MainXPath.processXPath("descendant-or-self::entry[text() = \"" + DocumentUtils.normStr(descr) + "\"]",fileGroupRoot);
		String result = "";
		for (Node node : fromGroups) {
			result += "\n            " + DocumentUtils.getLocalPath((Element)node.getParentNode());
		}
		return result;
	}
	
	public String getFirstDocGroup(String corpusName, String descr) {
		Element fileGroupRoot = getFileGroupRoot(corpusName);
		// The [1] predicate keeps the first match; null when the document is in no group.
		LinkedList<Node> fromGroups = MainXPath.processXPath("descendant-or-self::entry[text() = \"" + DocumentUtils.normStr(descr) + "\"][1]",fileGroupRoot);
		if (fromGroups.size() == 0) {
			return null;
		}
		return DocumentUtils.getLocalPath((Element)fromGroups.getFirst().getParentNode());
	}
	
	/**
	 * Find the entries of the given document in all groups of the given corpus
	 * @param corpusName - corpus to look in
	 * @param descr - document to look for in groups
	 * @return LinkedList containing corresponding text nodes
	 */
	public LinkedList<Node> getNodesForADocInAllGroups(String corpusName, String descr) {
		Element fileGroupRoot = getFileGroupRoot(corpusName);
		return MainXPath.processXPath("descendant-or-self::entry[text() = \"" + DocumentUtils.normStr(descr) + "\"]/text()",fileGroupRoot);
	}
	
	/**
	 * Adds new entry into the group at the given groupPath
	 * @param corpusName - corpus the document comes from
	 * @param newName - document name
	 * @param groupPath - local path of the destination group
     * @return node which was added
	 */
	public Element addInGroup(String corpusName, String newName, String groupPath) {
		// Returns null when the group path does not resolve.
		Element groupNode = findGroupNode(groupPath);
		if (groupNode == null) {
			return null;
		}
		return addInGroup(corpusName, newName, groupNode);
	}
	
	public Element addInGroup(String corpusName, String newName, Element groupNode) {

		// Reuses an existing entry with the same text, so a group never gets two entries for one
		// document.
		LinkedList<Node> ll = MainXPath.processXPath("entry[text() = \"" + DocumentUtils.normStr(newName) + "\"]",groupNode);
		Element rec = null;
		if(ll.size() > 0) {
			rec = (Element) ll.getFirst();
		} else {
			rec = rootIndex.getOwnerDocument().createElement("entry");
			rec.appendChild(rootIndex.getOwnerDocument().createTextNode(newName));
			groupNode.appendChild(rec);
		}
		// The destination corpus is worked out from the group node through DocumentManager's
		// shared manager, not through this instance.
		String destinationCorpusName = DocumentManager.getManager().getCorpusName(groupNode);
		if (managerType == DOCUMENT_MANAGER) {
			int toolID = DocumentUtils.getFolderProcessor(rec); 
			if (toolID != -1) {
				addProcessorProperty(destinationCorpusName, newName, toolID);
			}
		}
		// Moving across corpora shares the source DocInfo object with the destination tables. If
		// the destination already has a document of that name, null is returned, but the entry
		// added above stays in the group.
		if (!corpusName.equals(destinationCorpusName)) {
			if (isAvailable(destinationCorpusName, newName)) {
				return null;
			}
			DocInfo docInfo = getDocInfo(corpusName, newName);
			allDocsAdd(destinationCorpusName, newName, docInfo);
		}
		return rec;
	}
	
	/*
	 * Sorts the entries of the given group
	 */
	public static void sortEntries(Element current,String tags) {
		// Groups are ordered by their name attribute and anything else by its text, with
		// normalized keys.
		String target = null;
		if(tags.equals("fileGroup")) {
			target = "attribute::name";
		} else {
			target = "child::text()";
		}
		TableSortKey key = new TableSortKey(target);
		key.setNormalize(true);
		LinkedList<CommonSortKey> keys = new LinkedList<CommonSortKey>();
		keys.add(key);
		// Performs Xpath on XML sorter componet
		SortChild sct = new SortChild();
		// Undo recording is stopped for this sort, and any sort error is caught and ignored.
		sct.stopUndo();
		try {
			sct.sort(null,current, "child::" + tags,keys);
		} catch (Exception pe) { }
	}
	
	/**
	 * Rewrites the text of every entry for the document in the corpus groups, then re-keys its
	 * DocInfo; the array needs no change because it holds the same object. The document must exist
	 * in that corpus.
	 */
	public void renameDocName(String corpusName, String docName, String newDocName) {
		Element fileGroupRoot = getFileGroupRoot(corpusName);
		LinkedList<Node> ll = MainXPath.processXPath("descendant-or-self::entry[text() =\"" + DocumentUtils.normStr(docName) + "\"]/text()",fileGroupRoot);
		for (Node node : ll) {
			Text doc = (Text) node;
			doc.setData(newDocName);
		}
		Hashtable<String, DocInfo> docsInfo = getDocsInfo(corpusName);
		DocInfo docInfo = docsInfo.get(docName);
		docInfo.setName(newDocName);
		docsInfo.remove(docName);
		docsInfo.put(newDocName, docInfo);
	}
	
	/**
	 * Removes the given document from the given corpus and from all groups 
	 */
	public void removeRecord(String corpusName, String docName) {
		Element fileGroupRoot = getFileGroupRoot(corpusName);
		LinkedList<Node> fromGroups = MainXPath.processXPath("descendant-or-self::entry[text() = \"" + DocumentUtils.normStr(docName) + "\"]",fileGroupRoot);
		for (Node entry : fromGroups) {
			entry.getParentNode().removeChild(entry);
		}
		Hashtable<String, DocInfo> docsInfo = getDocsInfo(corpusName);
		DocInfo docInfo = docsInfo.get(docName);
		allDocsRemove(corpusName, docInfo);
		docsInfo.remove(docName);
	}
	
	/**
	 * Reads the whole source into memory; a read failure is logged and returns before the
	 * destination is created.
	 */
	public void copyFile(String sourceFileName, String destinationFileName) {
		File sourceFile = new File(sourceFileName);
		byte[] b;
		try {
			FileInputStream in = new FileInputStream(sourceFile);
			b = new byte[in.available()];
			in.read(b);
			in.close();
		} catch (Exception e) {
			ClarkRuntime.getRuntime().logMessage("Error in reading file - " + sourceFileName);
			return;
		}
		File destinationFile = new File(destinationFileName);
		try {
			FileOutputStream out = new FileOutputStream(destinationFile);
			out.write(b);
			out.close();
		} catch (Exception e) {
			ClarkRuntime.getRuntime().logMessage("Error in writing file - " + destinationFileName);
		}
	}
	
	/**
	 * Shows an error dialog over the editor frame if the deletion throws.
	 */
	public void deleteFile(String delFile) {
		try {
			File killedFile = new File(delFile);
			killedFile.delete();
		} catch (Exception ioe) {
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The system was unable to remove the file:\n" + ioe.getMessage(), "I/O Error",	JOptionPane.ERROR_MESSAGE);						
		}
	}	
	
	/**
	 * For a known name, only DTD name, validity and time are copied onto the existing object; its
	 * name, file name and status stay. A new document goes into the table and onto the end of a
	 * copied array, so a corpus of 3 documents ends with 4, the new one at index 3.
	 */
	public void allDocsAdd(String corpusName, String docName, DocInfo docInfo) {
		DocInfo existingDocsInfo = getDocInfo(corpusName, docName);
		boolean docExists = (existingDocsInfo != null);
		if (docExists) {
			// Update old doc
			existingDocsInfo.setDTDName(docInfo.getDTDName());
			existingDocsInfo.setIsValid(docInfo.getIsValid());
			existingDocsInfo.setTime(docInfo.getTime());
			return;
		}
		// Add new doc
		Hashtable<String, DocInfo> docsInfo = getDocsInfo(corpusName);
		docsInfo.put(docName, docInfo);
		DocInfo[] allDocs = getAllDocs(corpusName);
		int len = allDocs.length;
		DocInfo[] temp = new DocInfo[allDocs.length + 1];
		System.arraycopy(allDocs, 0, temp, 0, len);
		temp[len] = docInfo;
		allDocs = temp;
		allCorpusesAllDocs.put(corpusName, allDocs);
	}	
	
	/**
	 * Builds an array one shorter around the found slot: with 4 entries and index 1, entry 0 is
	 * copied, then entries 2 and 3 move to positions 1 and 2. The name table is not touched here.
	 */
	public void allDocsRemove(String corpusName, DocInfo docInfo) {
		DocInfo[] allDocs = getAllDocs(corpusName);
		int index = getAllDocsIndex(corpusName, docInfo);
		int len = allDocs.length;
		DocInfo[] temp = new DocInfo[len - 1];
		System.arraycopy(allDocs, 0, temp, 0, index);
		System.arraycopy(allDocs, index + 1, temp, index, len - index - 1);
		allDocs = temp;
		allCorpusesAllDocs.put(corpusName, allDocs);
	}
	
	/**
	 * Compares by identity, not equals; returns -1 when the object is not in the array.
	 */
	private int getAllDocsIndex(String corpusName, DocInfo docInfo) {
		DocInfo[] allDocs = getAllDocs(corpusName);
		for (int i = 0; i < allDocs.length; i++) {
			if (allDocs[i] == docInfo) {
				return i;
			}
		}
		return -1;
	}
	
    /**
     * The older layout is recognised by a fileDescr directly under the root.
     */
    private boolean oldIndexFileVersion(Element rootIndex) {
        return MainXPath.processXPath("/fileDescr", rootIndex).size() > 0;
    }
    
    /**
     * Wraps the older layout in the new containers, moving only the first top-level fileGroup and
     * fileDescr.
     */
    private void convertToNewVersion(Element rootIndex) {
        Document doc = rootIndex.getOwnerDocument();
        // create 'Corpuses' node
		corpusesNode = doc.createElement("Corpuses");
		corpusesNode.setAttribute("name", "Corpuses");
		rootIndex.appendChild(corpusesNode);
		// create 'fileDescriptors' node
		fileDescriptorsNode = doc.createElement("fileDescriptors");
		rootIndex.appendChild(fileDescriptorsNode);
        // fileGroup
        LinkedList<Node> fileGroupLL = MainXPath.processXPath("/fileGroup", rootIndex);
        Element fileGroup = (Element) fileGroupLL.getFirst();
        rootIndex.removeChild(fileGroup); 
        corpusesNode.appendChild(fileGroup);
        // fileDescr
        LinkedList<Node> fileDescrLL = MainXPath.processXPath("/fileDescr", rootIndex);
        Element fileDescr = (Element) fileDescrLL.getFirst();
        rootIndex.removeChild(fileDescr); 
        fileDescriptorsNode.appendChild(fileDescr);
        // Copying the group's name onto the record lets initCorpusData key the tables by the same
        // corpus name.
        String rootName = fileGroup.getAttribute("name");
        if(rootName.length() != 0) {
        	// Corpus name is not lost
        	fileDescr.setAttribute("name", rootName);
        }
    }
	
    /**
     * Returns null for an unknown corpus; getAllDocs below behaves the same.
     */
    public Hashtable<String, DocInfo> getDocsInfo(String corpusName) {
        return (Hashtable<String, DocInfo>) allCorpusesDocsInfo.get(corpusName);
    }

    public DocInfo[] getAllDocs(String corpusName) {
        return (DocInfo[]) allCorpusesAllDocs.get(corpusName);
    }

	/**
	 * A corpus with no stored mask gets an empty string rather than null.
	 */
	public String getSortOrderMask(String corpusName) {
		String mask = allCorpusesSorOrdertMask.get(corpusName); 
		if(mask == null) {
			return "";
		}
		return mask;
	}

	public void setSortOrderMask(String corpusName, String sortOrderMask) {
		allCorpusesSorOrdertMask.put(corpusName, sortOrderMask); 
	}
	
	public String getSortOrderMask() {
		return allSystemDocsSorOrdertMask;
	}

	public void setSortOrderMask(String sortOrderMask) {
		allSystemDocsSorOrdertMask = sortOrderMask;
	}
	
	/**
	 * Moves the three table entries to the new name, storing an empty mask when none existed; the
	 * DOM groups and records are not renamed here.
	 */
	public void renameCorpusName(String corpusName, String newCorpusName) {
		Hashtable<String, DocInfo> docsInfo = allCorpusesDocsInfo.get(corpusName);
		DocInfo[] allDocs = allCorpusesAllDocs.get(corpusName);
		String sortOrderMask = allCorpusesSorOrdertMask.get(corpusName);
		allCorpusesDocsInfo.remove(corpusName);
		allCorpusesAllDocs.remove(corpusName);
		allCorpusesSorOrdertMask.remove(corpusName);
		allCorpusesDocsInfo.put(newCorpusName, docsInfo);
		allCorpusesAllDocs.put(newCorpusName, allDocs);
		if (sortOrderMask != null) {
			allCorpusesSorOrdertMask.put(newCorpusName, sortOrderMask);
		} else {
			allCorpusesSorOrdertMask.put(newCorpusName, "");
		}
	}
}
