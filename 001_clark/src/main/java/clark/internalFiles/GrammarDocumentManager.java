/*
 * Keeps the grammar-document index as a replaceable singleton whose records are GrammarDocInfo
 * objects. Records built from index nodes by initDocInfo and records added through addRecord both
 * carry three flags. generateFileDescr writes a corpus's records back out as a fileDescr element,
 * with the flags stored as y or n attributes. The per-document getters and setters find records
 * through the static instance's per-corpus table. All the group-structure checks are empty here.
 */
package clark.internalFiles;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GrammarDocumentManager
    extends AbstractDocumentManager{
    
    /**
     * Created eagerly when the class loads. resetManager swaps in a new instance; the lookup
     * methods below always read through the current static instance, even when called on an older
     * one.
     */
    protected static GrammarDocumentManager gramDocManager = new GrammarDocumentManager();
    
    public static GrammarDocumentManager getManager(){
        return gramDocManager;
    }
    
    public static void resetManager(){
        gramDocManager = new GrammarDocumentManager();
    }
    
    /**
     * getIndex runs inside the constructor, so every resetManager call repeats it with
     * grammarIndex.xml.
     */
    public GrammarDocumentManager(){
        managerType = 2;
        indexFile = "grammarIndex.xml";
        getIndex();
    }
    
    protected void checkGroupsStructure(){
    }
    
    protected void checkCorpusGroupsStructure(){
    }
    
    protected void checkCorpusGroupsStructure(Element corpusNode, 
                                              String[] toolsList, boolean saveIndexFile){
    }
    
    /**
     * Reads the three flags from docNode's attributes and stores the one new record twice: under
     * its name in docsInfo and at position index in allDocs. The array must already be large
     * enough for that position.
     */
    public void initDocInfo(String name, String fileName, String dtdName, String time,
                            boolean isValid, String status, Element docNode,
                            int index, Hashtable<String, DocInfo> docsInfo, DocInfo[] allDocs){
        boolean isCompiled = getGrammarIsCompiled(docNode);
        boolean isEditable = getGrammarIsEditable(docNode);
        boolean leftToRight = getGrammarLeftToRight(docNode);
        
        GrammarDocInfo docInfo = new GrammarDocInfo(name, fileName, dtdName,
                time, isValid, status, isCompiled, isEditable, leftToRight);
        docsInfo.put(name, docInfo);
        allDocs[index] = docInfo;
    }
    
    /**
     * Builds one fileDescr element carrying the corpus name and sort-order mask. For each document
     * in the corpus it generates a record and adds the three flags as y or n, then attaches the
     * whole element under fileDescriptorsNode. Every record must be a GrammarDocInfo, or the cast
     * throws ClassCastException.
     */
    public void generateFileDescr(String corpusName){
        Document doc = rootIndex.getOwnerDocument();
        
        Element fileDescrNode = doc.createElement("fileDescr");
        fileDescrNode.setAttribute("name", corpusName);
        fileDescrNode.setAttribute("ord", getSortOrderMask(corpusName));
        DocInfo[] allDocs = gramDocManager.getAllDocs(corpusName);
        for(int i = 0; i < allDocs.length; i++){
            GrammarDocInfo gramDocInfo = (GrammarDocInfo)allDocs[i];
            Element fileNode = generateDocRecord(gramDocInfo, fileDescrNode);
            boolean isCompiled = gramDocInfo.getIsCompiled();
            boolean isEditable = gramDocInfo.getIsEditable();
            boolean leftToRight = gramDocInfo.getLeftToRight();
            
            fileNode.setAttribute("isCompiled", ((isCompiled)? "y" : "n"));
            fileNode.setAttribute("isEditable", ((isEditable)? "y" : "n"));
            fileNode.setAttribute("leftToRight", ((leftToRight)? "y" : "n"));
            fileDescrNode.appendChild(fileNode);
        }
        fileDescriptorsNode.appendChild(fileDescrNode);
    }
    
    /**
     * docName must be in the corpus table. Otherwise Hashtable.get returns null and the call
     * throws NullPointerException, and the same holds for every lookup by name below.
     */
    public boolean getGrammarIsCompiled(String corpusName, String docName){
        Hashtable docsInfo = gramDocManager.getDocsInfo(corpusName);
        return ((GrammarDocInfo)docsInfo.get(docName)).getIsCompiled();
    }
    
    /**
     * Both y and true read as set. Any other value reads as false, including the empty string DOM
     * returns for a missing attribute. generateFileDescr writes only y or n.
     */
    public boolean getGrammarIsCompiled(Element docNode){
        return (docNode.getAttribute("isCompiled").equals("y") || 
                docNode.getAttribute("isCompiled").equals("true"));
    }
    
    /**
     * Changes only the in-memory record; generateFileDescr reads this flag when it writes the
     * corpus out.
     */
    public void setGrammarIsCompiled(String corpusName, String docName, boolean isCompiled){
        Hashtable docsInfo = gramDocManager.getDocsInfo(corpusName);
        ((GrammarDocInfo)docsInfo.get(docName)).setIsCompiled(isCompiled);
    }
    
    public boolean getGrammarIsEditable(String corpusName, String docName){
        Hashtable docsInfo = gramDocManager.getDocsInfo(corpusName);
        return ((GrammarDocInfo)docsInfo.get(docName)).getIsEditable();
    }
    
    public boolean getGrammarIsEditable(Element docNode){
        return (docNode.getAttribute("isEditable").equals("y") || 
                docNode.getAttribute("isEditable").equals("true"));
    }
    
    public void setGrammarIsEditable(String corpusName, String docName, boolean isEditable){
        Hashtable docsInfo = gramDocManager.getDocsInfo(corpusName);
        ((GrammarDocInfo)docsInfo.get(docName)).setIsEditable(isEditable);
    }
    
    public boolean getGrammarLeftToRight(String corpusName, String docName){
        Hashtable docsInfo = gramDocManager.getDocsInfo(corpusName);
        return ((GrammarDocInfo)docsInfo.get(docName)).getLeftToRight();
    }
    
    public boolean getGrammarLeftToRight(Element docNode){
        return (docNode.getAttribute("leftToRight").equals("y") || 
                docNode.getAttribute("leftToRight").equals("true"));
    }
    
    public void setGrammarLeftToRight(String corpusName, String docName, boolean leftToRight){
        Hashtable docsInfo = gramDocManager.getDocsInfo(corpusName);
        ((GrammarDocInfo)docsInfo.get(docName)).setLeftToRight(leftToRight);
    }
    
    /**
     * Builds a full GrammarDocInfo, status included, and hands it to allDocsAdd under the given
     * corpus.
     */
    public void addRecord(String corpusName, String docName, String fileName,
                          String dtdName, String time, boolean isValid, String status,  
                          boolean isCompiled, boolean isEditable, boolean leftToRight){
        GrammarDocInfo gramDocInfo = new GrammarDocInfo(docName, fileName, dtdName, 
                                                   time, isValid, status, isCompiled, isEditable,
                                                   leftToRight);
        allDocsAdd(corpusName, docName, gramDocInfo);
    }
}
