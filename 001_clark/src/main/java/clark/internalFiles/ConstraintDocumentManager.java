/*
 * Keeps the index of constraint documents, one per corpus, and records a description and a type
 * for each document on top of the general document record kept by the base manager. Callers reach
 * one shared instance through getManager, and resetManager swaps in a fresh one that reloads the
 * index. Records come in two ways: initDocInfo reads them from index elements, and addRecord adds
 * them directly. generateFileDescr writes them back as fileDescr elements. The lookup helpers read
 * the shared instance's tables, not this object's, so they see whatever instance getManager
 * currently returns.
 */
package clark.internalFiles;

import clark.info.SysInfo;
import clark.xpath.MainXPath;

import java.util.Hashtable;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConstraintDocumentManager extends AbstractDocumentManager {

  // instance
  protected static ConstraintDocumentManager constDocManager = 
    new ConstraintDocumentManager();

  // methods for accessing to the class instance

  public static ConstraintDocumentManager getManager() {
    return constDocManager;
  }

  /**
   * Code that kept a reference to the previous instance keeps using it; only later getManager
   * calls see the new one.
   */
  public static void resetManager() {
    constDocManager = new ConstraintDocumentManager();
  }
  
  /**
   * Sets the manager type code and index file name before getIndex, since loading the index
   * depends on them.
   */
  public ConstraintDocumentManager() {
    managerType = 3;
    indexFile = "constraintsIndex.xml";    
    getIndex();
  }
  
  /**
   * Constraint documents have no group structure to check, so these hooks do nothing here.
   */
  protected void checkGroupsStructure() { }

  protected void checkCorpusGroupsStructure() { }

  protected void checkCorpusGroupsStructure(Element corpusNode, 
                                            String[] toolsList,
                                            boolean saveIndexFile) { }

  public void initDocInfo(String name, String fileName,
                          String dtdName, String time, boolean isValid,
                          String status, Element docNode,
                          int index, Hashtable<String, DocInfo> docsInfo,
                          DocInfo[] allDocs) {
    // DOM getAttribute returns an empty string for a missing attribute, so an index entry without
    // description or type yields "" rather than null.
    String description = getConstDescription(docNode);
    String type = getConstType(docNode);
    ConstraintDocInfo docInfo = 
      new ConstraintDocInfo(name, fileName, dtdName,
                            time, isValid, status, description, type);
    // The same record goes into both the name-keyed table and the ordered array at index; a
    // repeated name replaces the earlier table entry but both array slots stay filled.
    docsInfo.put(name, docInfo);
    allDocs[index] = docInfo;
  }

  public void generateFileDescr(String corpusName) {
    Document doc = rootIndex.getOwnerDocument();  
    Element fileDescrNode = doc.createElement("fileDescr");
    fileDescrNode.setAttribute("name", corpusName);
    // The ord attribute comes from the base manager's sort mask for this corpus.
    fileDescrNode.setAttribute("ord", getSortOrderMask(corpusName));
    DocInfo[] allDocs = constDocManager.getAllDocs(corpusName);
    // The array actually iterated is the one stored for the corpus in allCorpusesAllDocs.
    allDocs = (DocInfo[])allCorpusesAllDocs.get(corpusName);
    for (int i = 0; i < allDocs.length; i++) {
      ConstraintDocInfo gramDocInfo = (ConstraintDocInfo)allDocs[i];
      Element fileNode = generateDocRecord(gramDocInfo, fileDescrNode);
      // the description and type info are not general
      String description = gramDocInfo.getDescription();
      String type = gramDocInfo.getType();
      // An absent or empty description writes no attribute; reading it back through
      // getConstDescription(Element) still gives "".
      if (description != null && description.length() != 0)
        fileNode.setAttribute("description", description);
      // the type attribute is always written
      fileNode.setAttribute("type", type);      
      fileDescrNode.appendChild(fileNode);
    }
    // The fileDescr element is attached only after all its document records are appended.
    fileDescriptorsNode.appendChild(fileDescrNode);
  }

  public String getConstDescription(String corpusName, String docName) {
    Hashtable docsInfo = constDocManager.getDocsInfo(corpusName);
    // An unknown docName makes the Hashtable lookup return null, so this call throws
    // NullPointerException; the same holds for the other name-based getters and setters.
    return ((ConstraintDocInfo)docsInfo.get(docName)).getDescription();
  }

  public String getConstDescription(Element docNode) {
    return docNode.getAttribute("description");
  }

  public void setConstDescription(String corpusName, String docName,
                                  String description) {
    Hashtable docsInfo = constDocManager.getDocsInfo(corpusName);
    ((ConstraintDocInfo)docsInfo.get(docName)).setDescription(description);
  }

  public String getConstType(String corpusName, String docName) {
    Hashtable docsInfo = constDocManager.getDocsInfo(corpusName);
    return ((ConstraintDocInfo)docsInfo.get(docName)).getType();
  }

  public String getConstType(Element docNode) {
    return docNode.getAttribute("type");
  }
  
  public void setConstType(String corpusName, String docName, String type) {
    Hashtable docsInfo = constDocManager.getDocsInfo(corpusName);
    ((ConstraintDocInfo)docsInfo.get(docName)).setType(type);
  }

  public void addRecord(String corpusName, String docName, 
                        String fileName, String dtdName,
                        String time, 
                        boolean isValid, String status,
                        String description, String type) {
    ConstraintDocInfo constDocInfo = 
      new ConstraintDocInfo(docName, fileName, dtdName, time, isValid, status,
                            description, type);
    // Unlike initDocInfo, the record is handed to the base manager's allDocsAdd, which places it
    // for the corpus.
    allDocsAdd(corpusName, docName, constDocInfo);
  }

  /**
   * Constraint groups carry no description, so this is a no-op.
   */
  public void setGroupDescription(Element groupNode,
                                  String newGroupDescription) { }

  // helper methods for getting all constraint names of a given type

  public LinkedList getConstsByType(String corpusName, String type) {
    // Names are collected in the order of the corpus's document array; if nothing matches, the
    // list is empty.
    LinkedList allConstNames = new LinkedList();
    DocInfo[] allConsts = getAllDocs(corpusName);
    for (int i = 0; i < allConsts.length; i++) {
      ConstraintDocInfo constDocInfo = (ConstraintDocInfo)allConsts[i];
      String docName = constDocInfo.getName();
      String docType = constDocInfo.getType();
      if (docType.equals(type))
        allConstNames.add(docName);
    }
    return allConstNames;
  }

  public LinkedList getRootGroupsNodes() {
    // Selects only groups that are direct children of the root fileGroup element, not nested ones.
    return MainXPath.processXPath("/fileGroup/fileGroup", 
                                  constDocManager.getIndex());
  }

  public String getCurrentConstCorpusName() {
    // Passes the same code the constructor stores in managerType, so the answer is the current
    // corpus for constraint documents.
    return 
      SysInfo.getInstance().getCurrentCorpusName(3);
  }

}
