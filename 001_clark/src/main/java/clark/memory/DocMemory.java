package clark.memory;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.dom.impl.ClarkDocument;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.ExternalProcessor;
import clark.editor.synchronize.SyncManager;
import clark.editor.undo.UndoManager;
import clark.internalFiles.DocumentManager;
import clark.validator.Errors;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Store of open documents. Keys come from counter, only increase and are never reused. CURRENT
 * holds the key of the active document, or null.
 */
public abstract class DocMemory {
    private DOMVector<Long,DOMInfo> data;
    private Long counter;
    
    public Long CURRENT = null;
    private Set<Long> syncInfo;
    public SyncManager sync = null; 
   
    /** Creates a new instance of DocMemory */
    DocMemory() {
        data = new DOMVector<Long,DOMInfo>();
        counter = new Long(0);
        syncInfo = new HashSet<Long>();
        sync = new SyncManager();
    }
    
    public boolean isSynchronized(Long docIndex) {
        return syncInfo.contains(docIndex);
    }
    
    public Set<Long> getSyncInfo() {
        return syncInfo;
    }
    
    public int getDocCount() {
        return data.size();
    }
    
    public Enumeration<Long> getDocumentKeys() {
        return data.keys();
    }
    
    public Enumeration<DOMInfo> getDocumentsInfo() {
        return data.elements();
    }
    
    public DOMInfo getDocumentInfo(Long index) {
        return data.get(index);
    }
    
    public boolean isCurrent(DOMInfo di) {
        return data.getInfo(CURRENT) == di;
    }
    
    /**
     * Descriptions must be unique across all corpora here. A taken description gets the smallest
     * free "(n)" suffix: with "a" and "a(1)" present, "a" becomes "a(2)". The undo manager is
     * bound to the same key.
     */
    public Long insertDocument(Document root, String dtd, String docType, String description) {
       // check the description
        // all documents must have different description
        if (getDocumentByDescription(description)!=null) {
            int tc = 1;
            while (getDocumentByDescription(description+"("+tc+")")!=null) tc++;
            description += "("+tc+")";
        }
                
        data.put(counter, new DOMInfo(root, dtd, docType, description, new UndoManager(counter), new Errors()));        
        // Returns a copy of the key before counter advances.
        Long t = new Long(counter.longValue());
        counter = new Long(counter.longValue() + 1);
        return t;
    }
    
    /**
     * Deleting the current document clears CURRENT. Its sync mark is also dropped.
     */
    public void deleteDocument(Long index) {
        data.remove(index);
        if ((CURRENT != null) && index.equals(CURRENT))
            CURRENT = null;
        
        syncInfo.remove(index);
    }
    
    /**
     * Get the document with the specified key in the memory.
     * @return <code>Document</code>, the document
     *         stored at the specified index from the memory.
     * @see Document
     */
    public Document getDocument(Long index) {
        return data.getInfo(index).root;
    }
    
    //-----Viziualizarea simultana-----
    /**
     * Return the status of the current document.
     *
     * @return <code>int</code> the type of the current document 
     *   within DocumentFrame.
     */
    public int getCurrentDocStatus() {
        return data.getInfo(CURRENT).type;
    }
    /**
     * Return the current document manager for 
     * an alternative representation of the document.
     * 
     * @return <code>ExternalProcessor</code> the processor 
     *   of an alternative representation for current document.
     */
    public ExternalProcessor getCurrentDocHandler() {
        return data.getInfo(CURRENT).manager;
    }
    
    public boolean isCurrentModified() {
          return data.getInfo(CURRENT).isModified();
    }

    /**
     * Titles are refreshed only when the flag actually flips, but the timestamp is refreshed on
     * every call.
     */
    public void setCurrentModified(boolean stat) {
        boolean needsRefresh = false;
         if (stat) {
            if (!isCurrentModified())
                needsRefresh = true;
         } else {
            if (isCurrentModified())
                needsRefresh = true;
         }
         
         data.getInfo(CURRENT).setModified(stat);
         
         if (needsRefresh)
            ClarkEditor.clarkFrame.refreshTitles(CURRENT);
    }

    public boolean isModified(Long doc) {
        return data.getInfo(doc).isModified();
    }
    
    public void setModified(Long doc, boolean stat) {
        data.getInfo(doc).setModified(stat);
    }
    
    /**
     * Get the document index for a given corpus and document name.
     */
    public Long getDocumentIndex(String corpusName, String name) {
        // Returns the first match in Hashtable enumeration order, which is not defined.
        Enumeration<Long> en = getDocumentKeys();
        while (en.hasMoreElements()) {
            Long index = en.nextElement();
            if (data.getInfo(index).getCorpusName().equals(corpusName)) {
              if (data.getInfo(index).getDescription().equals(name))
                return index;
            }
         }
        
        return null;
    }
    
    /**
     * Get the document index for a given document.
     */
    public Long getDocumentIndex(Document doc) {
        Enumeration<Long> en = getDocumentKeys();
        while (en.hasMoreElements()) {
            Long index = en.nextElement();
            // Compares by identity, not by content.
            if (getDocument(index) == doc)
                return index;
        }
        
        return null;
    }
    
    /**
     * Get the doctype of the document.
     * @return <code>String</code>, the doctype of the document.
     */
    public String getDocumentDoctype(Long index) {
        return data.getInfo(index).docType;
    }
    
    /**
     * Set the doctype of the document.
     * @param <code>index</code>, the document index.
     * @param <code>newDoctype</code>, the new doctype.
     */
    public void setDoctype(Long index, String newDoctype) {
        DOMInfo info = data.getInfo(index);
        if (info !=null) 
            info.docType = newDoctype;
    }
    
    /**
     * Get the document undo manager.
     * @return <code>UndoManager</code>, the undo manager of the document.
     */
    public UndoManager getDocumentUndo(Long index) {
        return data.getInfo(index).undo;
    }
    
    /**
     * Get the document DTD name.
     * @return <code>String</code>, the DTD name of the document.
     */
    public String getDocumentDTDName(Long index) {
        return data.getInfo(index).dtd;
    }
    
    /**
     * Set the document DTD name.
     * @param <code>docIndex</code>, the document index.
     * @param <code>dtdName</code>, the DTD name of the document.
     */
    public void setDocumentDTDName(Long docIndex, String dtdName) {
        // Keeps a ClarkDocument's own doctype in step with the DTD name. An unknown index is
        // ignored.
        DOMInfo t = data.getInfo(docIndex);      
        if (t != null) {
            t.dtd = dtdName;
            if (t.root instanceof ClarkDocument){
                ((ClarkDocument)t.root).setDoctype(dtdName);
            }
        }
    }
    
    /**
     * Set the document location path.
     * @param <code>docIndex</code>, the document index.
     * @param <code>docLocation</code>, the location path.
     */
    public void setDocumentLocation(Long docIndex, String docLocation) {
        DOMInfo domInfo = data.getInfo(docIndex);      
        if (domInfo != null) 
            domInfo.setLocationPath(docLocation);
    }
    
    /**
     * Get the document location path.
     */
    public String getDocumentLocation(Long docIndex) {
        DOMInfo domInfo = data.getInfo(docIndex);      
        if (domInfo != null) 
            return domInfo.getLocationPath();
        
        return null;
    }

    
    /**
     * Get the document description.
     * @return <code>String</code>, the description of the document.
     */
    public String getDocumentDescription(Long index) {
        return data.getInfo(index).getDescription();
    }
    
    /**
     * Set the description of the document.
     * @param <code>index</code>, the document index.
     * @param <code>newDescr</code>, the new description.
     */
    public void setDocumentDescription(Long index, String newDescr) {
        // Important!!!
        // Please note that the description of the document
        // doesn't affect the document name.
        data.getInfo(index).setDescription(newDescr, false);
    }
    
    /**
     * Get the corpus name.
     */
    public String getDocumentCorpusName(Long index) {
        return data.getInfo(index).getCorpusName();
    }
    
    /**
     * Set the document corpus name.
     */
    public void setDocumentCorpusName(Long index, String newCorpusName) {
        data.getInfo(index).setCorpusName(newCorpusName);
    }
    
    /**
     * Get the document name.
     */
    public String getDocumentName(Long index) {
        return data.getInfo(index).root.getDocumentURI();
    }
    
    /**
     * Set the description and the name of the document.
     */
    public void setDocumentName(Long index, String newName) {
        // The document name is the root's document URI, so this renames the document as well as
        // changing its description.
        data.getInfo(index).setDescription(newName, true);
    }
    
    /**
     * Set as current the document with the given index.
     * @param <code>index</code>, the index of the document in the memory.
     */
    public void setCurrent(Long index) {
        // The saved query is pushed to the toolbar only when it is not blank.
        CURRENT = index;
        
        String query = data.getInfo(CURRENT).getXPathQuery();
        if ((query!=null) && (query.trim().length()>0))
            ClarkEditor.toolBar.updateSearch(query);
    }
    
    /**
     * Get the current document id.
     * @return <code>Long</code>, the index of the current document in the memory.
     */
    public Long getCurrent() {
        return CURRENT;
    }
    
    /**
     * Get the document using the description.
     * @return <code>Document</code>, the document which has the given description
     *         or null if there isn't no such document in the memory.
     */
    public Document getDocumentByDescription(String corpusName, String descr) {
        // Matches on both corpus and description, whereas the single-argument overload ignores the
        // corpus.
        Enumeration<DOMInfo> e = data.elements();
        while (e.hasMoreElements()) {
            DOMInfo i = e.nextElement();
            if ((i.getDescription().equals(descr)) && (i.getCorpusName().equals(corpusName)))
                return i.root;
        }  
        
        return null;
    }
    
    /**
     * Get the document using the description.
     * @return <code>Document</code>, the document which has the given description
     *         or null if there isn't no such document in the memory.
     */
    public Document getDocumentByDescription(String descr) {
        Enumeration<DOMInfo> e = data.elements();
        while (e.hasMoreElements()) {
            DOMInfo i = e.nextElement();
            if (i.getDescription().equals(descr))
                return i.root;
        }  
        
        return null;
    }
    
    /**
     * Get the list of the errors for the given document.
     * @param <code>index</code>, the index of the document in the memory.
     *
     * @return <code>Errors</code> object.
     */
    public Errors getDocumentErrors(Long index) {
        return data.getInfo(index).errors;
    }
    
    /**
     * Get the descriptions of all documents that use the given dtd.
     * @param <code>dtdName</code>, the DTD name.
     *
     * @return <code>Vector</code> a list of strings, the descriptions of the
     * documents belonging to the DTD with the given dtdName.
     */
    public Vector<String> getDTDReferals(String dtdName) {
        Vector<String> ans = new Vector<String>();
        for(DOMInfo domInfo: data.values()) 
            if (domInfo.dtd.equals(dtdName))
                ans.add(domInfo.getDescription());
        
        return ans;
    }
    
    /**
     * Dump a document on hard disk.
     * @param <code>index</code>, the index of the document in the memory.
     * @param <code>fileName</code>, the name of the file.
     */
    public void dumpDocument(Long index, String fileName) throws Exception {
        data.getInfo(index).saveToFile(fileName);
    }
    
    public Long getDumpDocument(String fileName, String descr, String corpusName) throws Exception {
        DOMInfo domInfo =  new DOMInfo(corpusName, fileName, descr);
        
        return putDocument(domInfo);
    }

    /**
     * Uniqueness here is only within the corpus, unlike insertDocument. The suffix changes the
     * description but not the document URI. Any undo manager the DOMInfo already had is replaced
     * by one bound to the new key.
     */
    public Long putDocument(DOMInfo domInfo) {
        String corpusName = domInfo.getCorpusName();
        String descr = domInfo.getDescription();
        
        if (getDocumentByDescription(corpusName, descr)!=null) {
            int tc = 1;
            
            while (getDocumentByDescription(corpusName, descr+"("+tc+")")!=null) 
                tc++;
            
            domInfo.setDescription(domInfo.getDescription()+"("+tc+")", false);
        }
        
        data.put(counter, domInfo);  
        domInfo.undo = new UndoManager(counter);
        
        Long t = new Long(counter.longValue());
        counter = new Long(counter.longValue() + 1);
        
        return t;
    }
    
    /**
     * Load a document from a file.
     * @param <code>fileName</code>, the name of the file to be loaded.
     * @param <code>descr</code>, the description of the document. If the description
     *                            is different than the stored one, description will be used.
     * @param <code>corpusName</code>, the name of the corpus of the document.

     * @return <code>DOMInfo</code>, the loaded document information.
     */
    public static DOMInfo loadDOM(String fileName, String descr, String corpusName) throws Exception {
        return new DOMInfo(corpusName, fileName, descr);
    }

    // Utilitati user
    /**
     * Get the last saved DOM position by user for a given document
     * @return <code>Node</code>, the node 
     */
    public Node getCurrentDocNode(Long docIndex) {
            // A position whose node is no longer alive is logged, cleared and reported as null.
            Node pos = data.getInfo(docIndex).pos;
            if ((pos!=null)&&(!DOMUtils.isAlive(pos))) {
                ClarkRuntime.getRuntime().logMessage("Dead Position Detected (DocMemory): " + data.getInfo(docIndex).getDescription());
                data.getInfo(docIndex).pos = null;
                return null;
            }
            
            return pos;
    }
    
    /**
     * Save the last saved DOM position
     */
    public void updateCurrentDocNode(Long docIndex, org.w3c.dom.Node pos) {
           // A position is stored only if its node belongs to this document. Otherwise it is
           // logged and ignored.
           if (data.getInfo(docIndex).root!=pos.getOwnerDocument()) {
                ClarkRuntime.getRuntime().logMessage("Invalid Position (DocMemory): " + data.getInfo(docIndex).getDescription() + " --> " + pos);
                return;
            }
            data.getInfo(docIndex).pos = pos;
     }
    
    /**
     * Gets the time stamp of the given document
     */    
    public long getDocumentTimeStamp(String corpusName, String docName) {
        // An open document's in-memory timestamp wins over the stored one. -1 means neither was
        // found or the stored value did not parse.
        Long docIndex = getDocumentIndex(corpusName, docName);
        if (docIndex!=null)
            return data.getInfo(docIndex).getTimeStamp();
        
        long t = -1;
        try {
            String info = DocumentManager.getManager().getDocTimeStamp(corpusName, docName);
            t = Long.parseLong(info);
        } catch (Exception ee) {}
        
        return t;
    }    
    
    
    /**
     * counter is not reset, so later keys never repeat earlier ones. The sync set is left as it
     * is.
     */
    protected void clearDocuments() {
        data.clear();
        CURRENT = null;
    }
}
