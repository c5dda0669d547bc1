/*
 * Keeps a persistent index of compiled DTDs in the swap folder under the work path, and loads,
 * caches, saves and deletes those DTDs. Three parallel vectors hold the name, doctype and data
 * file of each entry at the same index, and the index is written to dtdinfo.xml after every change
 * to them. saveDTD stores each DTD twice: as a serialized DTDInfo in a .dat file and as an XML
 * rendering in a .xml file with the same base name. getDTD first compiles a built-in system DTD
 * from bundled resources if it is not yet indexed, then returns the cached copy or reads the .dat
 * file, falling back to the .xml file, then the resource, then an empty DTD. createDTDDOM and
 * getDTDInfoFromDOM convert between a DTDInfo and that XML form, including layouts, tokenizer and
 * feature settings.
 */
package clark.dtd.dtdIO;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.dialogs.DialogUtils;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.dtd.DTDFactory;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.editor.XMLTree.layout.TreeTableModel;
import clark.loader.DOMPrinter;
import clark.loader.DTDPrinter;
import clark.loader.Loader;
import clark.memory.DTDInfo;
import clark.memory.Memory;
import clark.sort.AttrSortDialog;
import clark.sort.AttrSortManager;
import clark.tokenizer.FeatureSelector;
import clark.tokenizer.FeatureSelectorManager;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DTDIOManager
{
    /**
     * Display names of the indexed DTDs, unique within the index because addRecord adds a "(n)"
     * suffix to repeats. The entry at a given position here matches the same position in dtdFiles
     * and dtdDoctypes, so every insert or removal must touch all three.
     */
    private Vector<String> dtdNames;
    /**
     * Data file names relative to the swap folder, such as dtdno1.dat. The matching XML file name
     * is formed by replacing the last three characters with "xml".
     */
    private Vector<String> dtdFiles;
    // each DTD must have a defined Element to be processed.
    private Vector<String> dtdDoctypes;
    // all loaded DTDs
    private HashMap<String,DTDInfo> loaded;
    /**
     * Name of the index file, resolved as <work path>/swap/dtdinfo.xml by both dumpDTDIndex and
     * readDTDIndex.
     */
    public static final String indexFile = "dtdinfo.xml";
    /**
     * Set by checkDTDs so the pruning pass runs at most once per manager.
     */
    private boolean readCheckDone = false; // check dirty records
    /**
     * Set when the index file carries a different version attribute; isReadCheckForced reports it
     * once and then resets it.
     */
    private boolean readCheckForced = false; // check dirty records
    /**
     * Built-in DTD names that restoreDTD can compile from bundled resources when they are not in
     * the index.
     */
    private HashSet<String> systemNames;

    /**
     * Replaces all three index vectors with new empty ones. It does not write the file, so callers
     * follow it with dumpDTDIndex to persist the empty index.
     */
    public void initIndex()
    {
        dtdNames = new Vector<String>();
        dtdFiles = new Vector<String>();
        dtdDoctypes = new Vector<String>();
    }

    /**
     * The cache starts empty, so every DTD is read lazily on first use; only the index is read
     * here.
     */
    public DTDIOManager()
    {
        loaded = new HashMap<String,DTDInfo>();
        initSystemNames();
        readDTDIndex();
    }
    
    /**
     * Writes each index position as an entry element with name, doctype and file attributes under
     * a DTDIndex root. The version attribute is the one readDTDIndex compares against. Printing
     * errors are logged and not thrown, so the in-memory index and the file can then differ.
     */
    public void dumpDTDIndex()
    {
        if (dtdNames == null || dtdFiles == null) return;
        org.w3c.dom.Document doc = DOMFactory.getEmptyDocument(null);
        Element root = doc.createElement("DTDIndex");
        root.setAttribute("version", "Version 4.0 (ID:20080114)");
        doc.appendChild(root);
        for (int i = 0; i < dtdNames.size(); i++) 
        {
            Element el = doc.createElement("entry");
            el.setAttribute("name", dtdNames.get(i));
            el.setAttribute("doctype", dtdDoctypes.get(i));
            el.setAttribute("file", dtdFiles.get(i));
            root.appendChild(el);
        }
        // File.mkdir creates only the last folder level, so the work path itself must already
        // exist for the swap folder to be created.
        File outFile = new File(ClarkRuntime.getWorkPath() + "/swap/" + indexFile);
        if (!outFile.exists())
        {
            File dir = new File(ClarkRuntime.getWorkPath() + "/swap");
            if (!dir.exists())
            {
                dir.mkdir();
            }
        }
        try {
            DOMPrinter printer = new DOMPrinter();
            printer.printDOM(root, ClarkRuntime.getWorkPath() + "/swap/" + indexFile, null, null, (short) 2, true);
        }
        catch (Exception e)
        {
            ClarkRuntime.getRuntime().logMessage("Error while saving DTDs: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the three vectors from the index file. A missing, unreadable or wrongly rooted file
     * resets the index to empty and writes that empty index back.
     */
    private void readDTDIndex()
    {
        org.w3c.dom.Document dtdDoc = null;
        try
        {
            dtdDoc = Loader.loadDocumentAux(ClarkRuntime.getWorkPath() + "/swap/" + indexFile,
                null, (short) 2, true);
        }
        catch (Exception e)
        {
            ClarkRuntime.getRuntime().logMessage("There was an error while loading DTD Database file.!\nDTD database is reset." + e.getMessage());
        }
        if (dtdDoc == null)
        {
            initIndex();
            dumpDTDIndex();
            return;
        }
        Element root = dtdDoc.getDocumentElement();
        if (root == null || !root.getTagName().equals("DTDIndex"))
        {
            // the root is corrupted. Write an empty database.
            initIndex();
            dumpDTDIndex();
            return;
        }
        // The vectors may already exist on a repeated read, so they are cleared rather than
        // replaced.
        if (dtdNames == null) initIndex();
        else 
        {
            dtdNames.clear();
            dtdFiles.clear();
            dtdDoctypes.clear();
        }
        ListIterator<Node> iter = DOMUtils.pickChildren(root).listIterator();
        Node node;
        while (iter.hasNext())
        {
            node = iter.next();
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            String name = ((Element) node).getAttribute("name");
            String docType = ((Element) node).getAttribute("doctype");
            String file = ((Element) node).getAttribute("file");
            // An entry with any blank attribute is skipped for all three vectors, which keeps them
            // aligned; e.g. doctype="" drops the whole entry, and the next dump leaves it out of
            // the file.
            if (name.trim().length() > 0 && file.trim().length() > 0 && docType.trim().length() > 0)
            {
                dtdNames.add(name);
                dtdFiles.add(file);
                dtdDoctypes.add(docType);
            }
        }
        // An index from another version is rewritten at once in the current format and flagged, so
        // the caller can run checkDTDs through isReadCheckForced.
        if (!root.getAttribute("version").equals("Version 4.0 (ID:20080114)"))
        {
            dumpDTDIndex();
            // reading from the old version 
            readCheckForced = true;
        }
    }

    /**
     * One-shot check: the first call after a version mismatch logs a notice and returns true, and
     * every later call returns false.
     */
    public boolean isReadCheckForced()
    { // the database is checked only once
        if (readCheckForced)
        {
            ClarkRuntime.getRuntime().logMessage("A DTD database from an older version detected. The system will check the DTDs compatibility.");
            readCheckForced = false;
            return true;
        }
        return false;
    }

    /**
     * True only for DTDs held in the memory cache; a DTD that is indexed but was evicted by
     * swapLoaded returns false here.
     */
    public boolean isAvailable(String name)
    {
        return (loaded != null && loaded.get(name) != null);
    }

    /**
     * Checks the index only, whether or not the DTD is currently in memory.
     */
    public boolean isDTDCompiled(String name)
    {
        return (dtdNames.indexOf(name) != -1);
    }

    // returns the main dtd name + all dtd names in the form dtdName(Number)
    public Vector<String> getVariants(String dtdName)
    {
        // The given name always comes first, even if it is not indexed. After it come names of the
        // form name(...); e.g. for "book", both "book(1)" and "book(x)" match, because the text
        // between the parentheses is not checked.
        Vector<String> result = new Vector<String>();
        result.add(dtdName);
        String temp;
        for (int i = 0; i < dtdNames.size(); i++)
        {
            temp = dtdNames.get(i);
            if (temp.startsWith(dtdName + "(") && temp.endsWith(")"))
            {
                result.add(temp);
            }
        }
        return result;
    }

    public String getDoctypeOfDTD(String dtdName)
    {
        int index = dtdNames.indexOf(dtdName);
        // Returns null for a name that is not in the index.
        if (index == -1) return null;
        return dtdDoctypes.get(index);
    }

    /**
     * restoreDTD runs first so a system DTD gets compiled and indexed on demand. A cached copy is
     * returned as is; otherwise loadDTD reads it and caches it. A name that is neither indexed nor
     * a system DTD reaches loadDTD, which logs an error and returns null.
     */
    public DTDInfo getDTD(String dtdName)
    {
        restoreDTD(dtdName);
        DTDInfo dtdInfo = loaded.get(dtdName);
        if (dtdInfo == null) return loadDTD(dtdName, true);
        return dtdInfo;
    }

    /**
     * Reads one indexed DTD, trying in order the serialized .dat file, the .xml file, and for
     * system DTDs the bundled resource. keepFile false is used by checkDTDs: the result is not
     * cached and the status bar is left alone.
     */
    private DTDInfo loadDTD(String dtdName, boolean keepFile)
    { // the index file must be updated outside this method !
        int index = dtdNames.indexOf(dtdName);
        if (index == -1)
        {
            ClarkRuntime.getRuntime().logMessage("ERROR: DTD Name '" + dtdName + "' not found!");
            return null;
        }
        Color statColor = null;
        String statText = null;
        // The current status text and colour are saved so they can be put back once the loading
        // message has been shown; this only happens when caching with a visible frame.
        if (keepFile && ClarkEditor.clarkFrame != null)
        {
            statColor = ClarkEditor.clarkFrame.getStatusColor();
            statText = ClarkEditor.clarkFrame.getStatusText();
            ClarkRuntime.showUIStatusMessage("Loading DTD: " + dtdName);
        }
        String outName = dtdFiles.get(index);
        // read DTD info from swap directory.
        DTDInfo dtdInfo = null;
        try
        {
            // Any failure here, such as a missing file or a stream that cannot be deserialized,
            // falls through to the XML and resource fallbacks in the catch block.
            FileInputStream in = new FileInputStream(ClarkRuntime.getWorkPath() + "/swap/" + outName);
            ObjectInputStream inOb = new ObjectInputStream(in);
            dtdInfo = (DTDInfo) inOb.readObject();
            inOb.close();
            in.close();
            if (dtdInfo == null)
            {
                throw new Exception("Unidentified error during loading dtd: " + dtdName);
            }
        }
        catch (Exception e)
        {
            // Second source: the XML twin written by saveDTD, parsed through getDTDInfoFromFile.
            dtdInfo = getDTDInfoFromFile(outName);// try to read it from xml file
            if (dtdInfo == null)
            {
                // It is not a system DTD
                if (!isSystemDTD(dtdName)) return getEmptyDTD(dtdName);
                // load a system DTD. Here should be recognized
                // the type of name (config.dtd, grammars.dtd etc)
                // and apply the proper prefix.
                String fullPath = makeSystemDTDPrefix(dtdName);
                String content = ClarkRuntime.getJarLoader().loadFileContent(fullPath + dtdName);
                try
                {
                    // Compiles the bundled resource text; relative references inside it are
                    // resolved against fullPath.
                    DTD dtd = DTDFactory.createDTDFullPath(content, fullPath);
                    dtdInfo = new DTDInfo(dtd, dtd.getDoctype(), dtdName);
                }
                catch (Exception ex)
                {
                    return getEmptyDTD(dtdName);
                }
                if (statText != null) ClarkEditor.clarkFrame.setXPathExpr(statText, statColor);
            }
            // After recovering from either fallback, both the .dat and .xml forms are rewritten,
            // so the next load succeeds on the first step.
            saveDTD(outName, dtdInfo);
        }
        if (keepFile) // keep it in memory
        {
            loaded.put(dtdName, dtdInfo);
            if (statText != null) ClarkEditor.clarkFrame.setXPathExpr(statText, statColor);
        }
        return dtdInfo;
    }

    /**
     * Saves every cached DTD. It iterates a copy of the key set because updateDTD calls
     * swapLoaded, which removes entries from loaded while the loop runs.
     */
    public void dumpDTDs()
    {
        if (dtdNames == null) return;
        for (String dtdName : new HashSet<String>(loaded.keySet()))
        {
            updateDTD(dtdName);
        }
    }

    /**
     * Writes one cached DTD back to its data file. Layout listeners are cleared before saving, and
     * the DTD may be evicted afterwards by swapLoaded. Names that are uncached or not indexed are
     * ignored.
     */
    public void updateDTD(String dtdName)
    {
        DTDInfo dtdInfo = loaded.get(dtdName);
        if (dtdInfo == null) return; // no need to save
        int index = dtdNames.indexOf(dtdName);
        if (index == -1) return; // no need to save
        dtdInfo.getLayoutManager().clearListeners();
        saveDTD(dtdFiles.get(index), dtdInfo);
        swapLoaded();
    }

    /**
     * Writes the serialized form first and then the XML form, reporting errors without throwing.
     * It never touches the index, so insertDTDInfo or the callers must keep dtdFiles consistent
     * with fileName.
     */
    public static void saveDTD(String fileName, DTDInfo dtdInfo)
    { // the index file must be updated outside this method !
        FileOutputStream out = null;
        ObjectOutputStream outOb = null;
        try
        {
            out = new FileOutputStream(ClarkRuntime.getWorkPath() + "/swap/" + fileName);
            outOb = new ObjectOutputStream(out);
            outOb.writeObject(dtdInfo);
            outOb.close();
            out.close();
        }
        catch (Exception e)
        {
            // exceptions during writing are only reported.
            e.printStackTrace(System.err);
            try
            {
                if (outOb != null) outOb.close();
                if (out != null) out.close();
            }
            catch (IOException err)
            {
            }
        }
        // This close block runs on both the success and the failure path.
        try
        {
            if (outOb != null) outOb.close();
            if (out != null) out.close();
        }
        catch (IOException err)
        {
        }
        // save xml dtd representation; both forms must be consistent
        Element dtdDefinitionsElement = null;
        try
        {
            // With a null document, createDTDDOM builds the XML form in a new document of its own.
            dtdDefinitionsElement = createDTDDOM(dtdInfo, null, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        // The XML name comes from replacing the last three characters; e.g. "dtdno3.dat" becomes
        // "dtdno3.xml".
        String xmlName = fileName.substring(0, fileName.length() - 3) + "xml";
        File outFile = new File(ClarkRuntime.getWorkPath() + "/swap/" + xmlName);
        if (!outFile.exists())
        {
            File dir = new File(ClarkRuntime.getWorkPath() + "/swap");
            if (!dir.exists())
            {
                dir.mkdir();
            }
        }
        try
        {
            DOMPrinter printer = new DOMPrinter();
            printer.printDOM(dtdDefinitionsElement, ClarkRuntime.getWorkPath() + "/swap/" + xmlName, 
                    null, null, (short) 1, true);
        }
        catch (Exception e)
        {
            ClarkRuntime.getRuntime().logMessage("Error while saving XML DTD: " + e.getMessage());

        }
    }

    /**
     * Appends an index entry and returns its position, which is always the last one. A taken name
     * gets the first free numeric suffix; e.g. with "book" and "book(1)" already indexed, the
     * counter passes 1 and stops at 2, giving "book(2)". The index file is rewritten before
     * returning.
     */
    private int addRecord(String newDtd, String docType)
    {
        String realName = null;
        if (dtdNames.indexOf(newDtd) != -1)
        {
            int counter = 1;
            while (dtdNames.indexOf(newDtd + "(" + counter + ")") != -1)
            {
                counter++;
            }
            realName = newDtd + "(" + counter + ")";
        }
        else realName = newDtd;
        dtdNames.add(realName);
        dtdFiles.add(generateOutFileName());
        dtdDoctypes.add(docType);
        dumpDTDIndex();
        return dtdNames.size() - 1;
    }

    /**
     * Returns the smallest unused dtdnoN.dat name; e.g. with dtdno1.dat and dtdno3.dat in use, it
     * returns dtdno2.dat. The loop runs to size+1, so there is always one more candidate than
     * existing files.
     */
    private String generateOutFileName()
    {
        for (int i = 1; i < dtdFiles.size() + 2; i++)
        {
            if (dtdFiles.indexOf("dtdno" + i + ".dat") == -1) return "dtdno" + i + ".dat";
        }
        return "dtdlast.dat";
    }

    /**
     * Returns the name actually indexed, which may carry a "(n)" suffix. The DTDInfo itself is
     * saved unchanged, so its own getName() still gives the name it was passed with.
     */
    public String insertDTDInfo(DTDInfo dtd)
    { // updates the index file also
        int saveIndex = addRecord(dtd.getName(), dtd.getDoctype());
        saveDTD(dtdFiles.get(saveIndex), dtd);
        return dtdNames.get(saveIndex);
    }

    /**
     * Removes the entry from all three vectors at the same position and rewrites the index. It
     * returns the data file name, or null if the name is unknown. The cache and the files on disk
     * are left to the caller.
     */
    public String removeRecord(String oldName)
    { // must update the index file
        int index = dtdNames.indexOf(oldName);
        if (index == -1) return null;
        dtdNames.remove(index);
        dtdDoctypes.remove(index);
        String result = dtdFiles.remove(index);
        dumpDTDIndex();
        return result;
    }

    /**
     * Drops the entry, the cached copy, and both the .dat and .xml files. The boolean results of
     * File.delete are ignored, so a file that is already missing causes no error.
     */
    public void removeDTD(String dtdName)
    {
        String outFileName = removeRecord(dtdName);
        if (outFileName == null) return;
        loaded.remove(dtdName);
        try
        {
            File killedFile = new File(ClarkRuntime.getWorkPath() + "/swap/" + outFileName);
            killedFile.delete();
            killedFile = new File(ClarkRuntime.getWorkPath() + "/swap/" + outFileName.substring(0,
                    outFileName.length() - 3) + "xml");
            killedFile.delete();
        }
        catch (Exception ioe)
        {
            ClarkRuntime.getRuntime().logMessage("Error deleting DTD: " + ioe.getMessage());
        }
    }

    /**
     * Counts open documents in Memory whose DTD name equals dtdName; swapLoaded uses this to
     * decide whether a cached DTD can be evicted.
     */
    public int getRefDocCount(String dtdName)
    {
        int result = 0;
        String docDTDName;
        Enumeration<Long> en = Memory.getMemory().getDocumentKeys();
        while (en.hasMoreElements())
        {
            docDTDName = Memory.getMemory().getDocumentDTDName(en.nextElement());
            if (docDTDName.equals(dtdName)) result++;
        }
        return result;
    }

    public int getDTDCount()
    {
        if (dtdNames == null) return 0;
        return dtdNames.size();
    }

    public Vector<String> getAllDTDNames()
    {
        // A copy is returned, so callers can iterate it while the index changes.
        return new Vector<String>(dtdNames);
    }

    /**
     * Prunes entries that cannot be read or that load with no tags. Each DTD is loaded with
     * keepFile false, so the pass neither fills the cache nor changes the status bar.
     */
    public void checkDTDs()
    { // try to read all DTDs. Wrong DTDs are deleted.
    // It is not necesary to unload the DTD from memory.
        if (readCheckDone) return;
        if (dtdNames == null) return;
        DTDInfo dtdInfo;
        for (int i = 0; i < dtdNames.size(); i++)
        {
            dtdInfo = loadDTD(dtdNames.get(i), false);
            if (dtdInfo == null || dtdInfo.getDTD().getTagsCount() == 0)
            {
                // unreadable or empty DTD
                ClarkRuntime.getRuntime().logMessage("Deleting dirty file:" + dtdNames.get(i));
                removeDTD(dtdNames.get(i));
                // removeDTD shifts later entries down one position, so the same position is
                // checked again; e.g. removing position 2 moves the old position 3 to 2, and i--
                // plus the loop increment revisit 2.
                i--; // one step back
            }
        }
        readCheckDone = true;
        ClarkRuntime.runGC(false);
    }

    /**
     * Evicts cached DTDs that no open document uses, but stops once the cache holds one entry.
     * HashSet order decides which unused DTD survives; e.g. with three unused DTDs cached, two are
     * evicted.
     */
    public void swapLoaded()
    {
        for (String dtdName : new HashSet<String>(loaded.keySet()))
        {
            if (loaded.size() < 2) return; // try to keep last DTD in memory
            if (getRefDocCount(dtdName) == 0) loaded.remove(dtdName);
        }
    }

    /**
     * Makes sure a system DTD is indexed. It returns true at once if the name is already indexed,
     * and false for names that are neither indexed nor system DTDs. A path that is missing both on
     * disk and in the jar throws into the catch block, which compiles the jar content directly and
     * inserts it through insertDTDInfo, returning false only if that compilation fails too.
     */
    public boolean restoreDTD(String dtdName)
    {
        if (isDTDCompiled(dtdName)) return true;
        if (!systemNames.contains(dtdName)) return false;
        String fullPath = makeSystemDTDPrefix(dtdName);
        try
        {
            File file = new File(fullPath + dtdName);
            if (!file.exists() && 
                    !ClarkRuntime.getJarLoader().hasEntry(fullPath + dtdName))
            throw new Exception("'" + fullPath + dtdName + "' dtd not found !");
            if (ClarkEditor.clarkFrame != null)
            {
                ClarkRuntime.showUIStatusMessage("Compiling DTD " + dtdName);
            }
            short encoding = 0;
            Loader.loadDTD(fullPath + dtdName, encoding);
        }
        catch (Exception e)
        {
            String content = ClarkRuntime.getJarLoader().loadFileContent(fullPath + dtdName);
            try
            {
                DTD dtd = DTDFactory.createDTDFullPath(content, fullPath);
                insertDTDInfo(new DTDInfo(dtd, dtd.getDoctype(), dtdName));
                return true;
            }
            catch (Exception ex)
            {
                ClarkRuntime.clearUIStatusMessage();
                return false;
            }
        }
        // The status message shown while compiling is cleared on both successful paths and the
        // failing fallback path.
        ClarkRuntime.clearUIStatusMessage();
        return true;
    }

    // The order of if commands is very important !!!!
    private String makeSystemDTDPrefix(String dtdName)
    {
        // Exact names are matched first. Any other name ending in lowercase "query.dtd", e.g.
        // "sortquery.dtd", goes to the queries folder. Three names go to xml_ir, and everything
        // else goes to the base resources folder. The returned prefix is relative and is used both
        // as a file path and as a jar entry name.
        if (dtdName.equals("searchquery.dtd")) return "resources/dtds/queries/";
        if (dtdName.equals("grammars.dtd")) return "resources/dtds/grammar_dtd/";
        if (dtdName.equals("regConstraint.dtd")) return "resources/dtds/RegConstraints/";
        if (dtdName.equals("tokenizers.dtd")) return "resources/dtds/tokenizer_dtd/";
        if (dtdName.equals("vconstraint.dtd")) return "resources/dtds/ValueConstraints/";
        if (dtdName.equals("xslt_transform.dtd")) return "resources/dtds/XSLT/";
        if (dtdName.equals("resultMultiEx.dtd")) return "resources/dtds/";
        if (dtdName.endsWith("query.dtd")) return "resources/dtds/queries/";
        if (dtdName.equals("config.dtd") || dtdName.equals("index_schema.dtd") || dtdName.equals("SearchEngineQuery.dtd"))
        {
            return "resources/dtds/xml_ir/";
        }
        return "resources/dtds/";
    }

    /**
     * Compiles every system DTD not yet indexed. Failures are ignored, and the order follows
     * HashSet iteration.
     */
    public void restoreAllDTDs()
    {
        Iterator<String> it = systemNames.iterator();
        String dtdName;
        while (it.hasNext())
        {
            dtdName = it.next();
            if (!isDTDCompiled(dtdName)) restoreDTD(dtdName);
        }
    }

    /**
     * Lists the system DTDs still missing from the index, without compiling anything.
     */
    public Vector<String> getMissingDTDNames()
    {
        Vector<String> result = new Vector<String>();
        Iterator<String> it = systemNames.iterator();
        String dtdName;
        while (it.hasNext())
        {
            dtdName = it.next();
            if (!isDTDCompiled(dtdName)) result.add(dtdName);
        }
        return result;
    }

    /**
     * Filled once by the constructor, so the neural network query DTD is included only if
     * ClarkRuntime.useNeuralNetwork is set at construction time.
     */
    private void initSystemNames()
    {
        systemNames = new HashSet<String>();
        // queries
        systemNames.add("searchquery.dtd");
        // xml ir DTDs
        systemNames.add("config.dtd");
        systemNames.add("index_schema.dtd");
        systemNames.add("SearchEngineQuery.dtd");
        // all queries
        systemNames.add("concordancequery.dtd");
        systemNames.add("externalprogramcallquery.dtd");
        systemNames.add("grammargroupquery.dtd");
        systemNames.add("constraintsquery.dtd");
        systemNames.add("extractquery.dtd");
        systemNames.add("grammarquery.dtd");
        systemNames.add("insertattributequery.dtd");
        systemNames.add("insertchildquery.dtd");
        systemNames.add("insertparentquery.dtd");
        systemNames.add("insertsiblingquery.dtd");
        systemNames.add("multiqueryquery.dtd");
        systemNames.add("multiqueryexquery.dtd");
        systemNames.add("removequery.dtd");
        systemNames.add("renamequery.dtd");
        systemNames.add("textreplacequery.dtd");
        systemNames.add("sortquery.dtd");
        systemNames.add("statisticsquery.dtd");
        systemNames.add("textreplacequery.dtd");
        systemNames.add("xpathtransformationquery.dtd");
        systemNames.add("dependencyparserquery.dtd");
        systemNames.add("xsltquery.dtd");
        // rest
        systemNames.add("resultMultiEx.dtd");
        systemNames.add("grammars.dtd");
        systemNames.add("regConstraint.dtd");
        systemNames.add("tokenizers.dtd");
        systemNames.add("vconstraint.dtd");
        systemNames.add("xslt_transform.dtd");
        systemNames.add("statistics.dtd");
// add neural network query
        if (ClarkRuntime.useNeuralNetwork)
        {
            systemNames.add("neuralnetworkquery.dtd");
        }
    }

    private boolean isSystemDTD(String dtdName)
    {
        return systemNames.contains(dtdName);
    }

    /**
     * Creates the new DOM based on the parameters of the dtdInfo.
     * It uses the same DOM if it is provided.
     * The docment must be empty !!!
     *
     */
    public static Element createDTDDOM(DTDInfo dtdInfo, Document doc,
        LinkedList exportedTokenizers, StringBuffer warningMessage)
    {
        String dtdName = dtdInfo.getName();
        DTD dtd = dtdInfo.getDTD();
        // A supplied document must not already have a document element, since the DOM rejects
        // appending a second one at document level.
        if (doc == null) doc = DOMFactory.getEmptyDocument(null);
        // Children are written as dtdname, doctype, tokenizer, dtd, text layout, optional tree
        // layout, element features and attribute features. getDTDInfoFromDOM looks them up by
        // element name.
        Element root = doc.createElement("CLaRK_document_dtd");
        doc.appendChild(root);
        Element dtdNameElement = doc.createElement("dtdname");
        dtdNameElement.appendChild(doc.createTextNode(dtdName));
        root.appendChild(dtdNameElement);
        // save top element
        Element dtdDoctype = doc.createElement("doctype");
        dtdDoctype.appendChild(doc.createTextNode(dtdInfo.getDoctype()));
        root.appendChild(dtdDoctype);
        // save assigned tokenizer
        Element dtdTokenizer = doc.createElement("tokenizer");
        dtdTokenizer.appendChild(doc.createTextNode(dtdInfo.getTokenizer()));
        root.appendChild(dtdTokenizer);
        // save DTD
        Element dtdDefinitionsElement = doc.createElement("dtd");
        StringBuffer dtdDefinitions = null;
        try
        {
            dtdDefinitions = DTDPrinter.getDTDDefinitions(dtd);
        }
        catch (Exception e)
        {
        }
        dtdDefinitionsElement.appendChild(doc.createTextNode(dtdDefinitions.toString()));
        root.appendChild(dtdDefinitionsElement);
        // save layout
        root.appendChild(dtdInfo.getLayoutManager().createDOM(doc));
        // save tree layout
        TreeLayoutManager treeLayout = dtdInfo.getTreeLayout();
        // A tree layout is written only if the DTDInfo has one; getDTDInfoFromDOM likewise sets
        // one only when the read layout is non-empty.
        if (treeLayout != null)
        {
            TreeTableModel model = new TreeTableModel(dtdName, treeLayout);
            root.appendChild(model.produceDOM(doc, false));
        }
        // check validity of the Element Feature node.
        StringBuffer dtdWarningMessage = new StringBuffer();
        // save features
        FeatureSelectorManager fsm = dtdInfo.getTokeSelector();
        root.appendChild(fsm.createDOM(doc, dtdInfo.getTokenizer()));
        StringBuffer efWarningMessage = fsm.getWarningMessage(exportedTokenizers);
        if (efWarningMessage.length() != 0)
        {
            dtdWarningMessage.append(efWarningMessage);
        }
        // save attribute sorting and features
        AttrSortManager asm = dtdInfo.getAttrSortManager();
        root.appendChild(asm.createDOM(doc));
        // check validity of the Attribute Feature node.
        StringBuffer afWarningMessage = asm.getWarningMessage(exportedTokenizers);
        if (afWarningMessage.length() != 0)
        {
            dtdWarningMessage.append(afWarningMessage);
        }
        if (dtdWarningMessage.length() != 0)
        {
            warningMessage.append("\nDTD " + dtdName + " warnings:\n" + dtdWarningMessage);
        }
        return root;
    }

    /**
     * Parses an xml dtd and return its corresponding DTDInfo object.
     * Return null in case of an error.
     * @param dtdFileName The xml File name of a DTD
     * @return the parsed DTD
     */
    public DTDInfo getDTDInfoFromFile(String dtdFileName)
    {
        // The name passed is the data file name; readDTDFromFile swaps the extension, e.g.
        // "dtdno2.dat" reads "dtdno2.xml". An .xml name maps to itself.
        Element root = readDTDFromFile(dtdFileName);
        if (root == null) return null;
        return getDTDInfoFromDOM(root, null, null, null);
    }
// it may happen that this dtd is not readable. In this
// case the method returns null 

    public Element readDTDFromFile(String dtdFileName)
    {
        String xmlFileName = dtdFileName.substring(0, dtdFileName.length() -
                3) + "xml";
        org.w3c.dom.Document dtdDoc = null;
        try
        {
            dtdDoc = Loader.loadDocumentAux(ClarkRuntime.getWorkPath() + "/swap/" +
                xmlFileName, null, (short) 1, false);
        }
        catch (Exception e)
        {
            return null;
        }
        return dtdDoc.getDocumentElement();
    }

    /**
     * The output buffers are only data containers.
     */
    public static DTDInfo getDTDInfoFromDOM(Element root,
        StringBuffer dtdResultMessage, StringBuffer dtdWarningMessage,
        StringBuffer dtdErrorMessage)
    {
        // A null buffer is replaced by a local one, so its messages are silently dropped when the
        // caller passes null.
        if (dtdResultMessage == null) dtdResultMessage = new StringBuffer();
        if (dtdWarningMessage == null) dtdWarningMessage = new StringBuffer();
        if (dtdErrorMessage == null) dtdErrorMessage = new StringBuffer();
        // try to read the DTD Name
        String dtdName = getXPathStringValue("dtdname/text()", root);
        if (dtdName == null)
        {
            dtdErrorMessage.append("The DTD name is missing. The DTD is ignored..\n");
            return null;
        }
        // read the DTD Doctype
        String dtdDocType = getXPathStringValue("doctype/text()", root);
        // try to read the DTD
        String dtdDefinitions = getXPathStringValue("dtd/text()", root);
        // Name and definitions are the only required parts; a missing doctype, tokenizer or layout
        // only adds warnings.
        if (dtdDefinitions == null)
        {
            dtdErrorMessage.append("The DTD definition is missing. The DTD is ignored.\n");
            return null;
        }
        DTD dtd = null;
        try
        {
            dtd = DTDFactory.createDTDFromString(dtdDefinitions);
        }
        catch (Exception e)
        {
            dtdErrorMessage.append("The DTD compilation failed:\n" + e.getMessage() + "\n");
            return null;
        }
        // check doctype
        if (dtdDocType == null)
        { // set the first defined element as doctype
            LinkedList elements = dtd.getElements();
            if (elements.size() != 0) dtdDocType = (String) elements.get(0);
            dtdWarningMessage.append("The DTD doctype is missing. The DTD doctype is set to " + dtdDocType + ".\n");
        }
        DTDInfo dtdInfo = new DTDInfo(dtd, dtdDocType, dtdName);
        // check tokenizer
        String dtdTokenizer = getXPathStringValue("tokenizer/text()", root);
        // The stored tokenizer is kept only if Memory still knows it; otherwise "Default" is used.
        // A missing node shows up in the warning as "null".
        if (dtdTokenizer == null || Memory.getMemory().getTokenizer(dtdTokenizer) == null)
        {
            String defaultDTDTokenizer = "Default";
            dtdInfo.setTokenizer(defaultDTDTokenizer);
            dtdWarningMessage.append("The DTD tokenizer " + dtdTokenizer +
                " is missing. The DTD tokenizer is set to " + defaultDTDTokenizer +
                ".\n");
        }
        else dtdInfo.setTokenizer(dtdTokenizer); // set the custom tokenizer
        // check custom defined layout
        LinkedList ll = MainXPath.processXPath("CLaRK_document_layout", root);
        if (ll.size() > 0)
        {
            StringBuffer textWarningMessage = new StringBuffer();
            dtdInfo.getLayoutManager().processDOM((Element) ll.get(0), false, textWarningMessage);
            if (textWarningMessage.length() != 0)
            {
                dtdWarningMessage.append("\nDTD text layout warnings:\n");
                dtdWarningMessage.append(textWarningMessage);
            }
        }
        // read tree layout
        ll = MainXPath.processXPath("treelayout", root);
        if (ll.size() > 0)
        {
            StringBuffer treeWarningMessage = new StringBuffer();
            TreeLayoutManager treeLayout = new TreeLayoutManager();
            TreeTableModel model = new TreeTableModel(dtdInfo.getDTD(), treeLayout);
            model.readFromDOM((Element) ll.get(0), false, treeWarningMessage);
            // only not empty layouts are set
            if (treeLayout.getLength() > 0) dtdInfo.setTreeLayout(treeLayout);
            if (treeWarningMessage.length() != 0)
            {
                dtdWarningMessage.append("\nDTD tree layout warnings:\n");
                dtdWarningMessage.append(treeWarningMessage);
            }
        }
        // check features definitions
        ll = MainXPath.processXPath("CLaRK_document_element_features", root);
        if (ll.size() > 0)
        {
            StringBuffer efWarningMessage = new StringBuffer();
            FeatureSelectorManager fsm = dtdInfo.getTokeSelector();
            fsm.processDOM((Element) ll.get(0), efWarningMessage);
            // validate element features
            validateElementFeatures(fsm, efWarningMessage, dtdName);
            if (efWarningMessage.length() != 0)
            {
                dtdWarningMessage.append("\nThe DTD Element Feature warnings:\n");
                dtdWarningMessage.append(efWarningMessage);
            }
        }
        // check sorting definitions
        ll = MainXPath.processXPath("CLaRK_document_attribute_features", root);
        if (ll.size() > 0)
        {
            StringBuffer afWarningMessage = new StringBuffer();
            AttrSortManager asm = dtdInfo.getAttrSortManager();
            asm.processDOM((Element) ll.get(0), afWarningMessage);
            // validate attribute features
            validateAttributeFeatures(asm, afWarningMessage, dtdName);
            if (afWarningMessage.length() != 0)
            {
                dtdWarningMessage.append("\nThe DTD Attribute Features warnings:\n");
                dtdWarningMessage.append(afWarningMessage);
            }
        }
        return dtdInfo;
    }

    /**
     * Shows the warnings for this DTD, then passes the invalid rows to processInvalidEFDefinitions
     * when the first list in the sorted invalid data is non-empty. Nothing is added to the
     * returned buffer.
     */
    private static StringBuffer validateElementFeatures(FeatureSelectorManager fsm,
        StringBuffer efWarningMessage, String dtdName)
    {
        StringBuffer validatonElementFeaturesResult = new StringBuffer();
        if (efWarningMessage.length() != 0)
        {
            DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Import DTD Element Features Warnings - " + dtdName, efWarningMessage.toString());
            // get invalid element features data
            LinkedList invalidEFData = fsm.getInvalidEFDataSorted();
            // do not process empty invalid EF definitions lists
            if (((LinkedList) invalidEFData.get(0)).size() != 0)
            {
                processInvalidEFDefinitions(fsm, invalidEFData);
            }
        }
        return validatonElementFeaturesResult;
    }

    /**
     * Builds a separate manager from the invalid rows and shows it in a FeatureSelector. After
     * setVisible(true) returns, the validated rows are merged into the original manager.
     */
    private static void processInvalidEFDefinitions(FeatureSelectorManager fsm, LinkedList invalidEFData)
    {
        FeatureSelectorManager invalidDefinitionsModel = new FeatureSelectorManager(invalidEFData);
        FeatureSelector invalidDefinitions = new FeatureSelector(invalidDefinitionsModel);
        invalidDefinitions.setMissingElementTokenizers();
        invalidDefinitions.setVisible(true);
        // get validated EF definitions
        LinkedList validatedDefinitions = invalidDefinitions.getValidatedDefinitions();
        fsm.addValidatedRows(validatedDefinitions);
    }

    /**
     * Same flow as validateElementFeatures, for attribute features, using the AttrSortManager
     * invalid data.
     */
    private static StringBuffer validateAttributeFeatures(AttrSortManager asm, StringBuffer afWarningMessage, String dtdName)
    {
        StringBuffer validatonAttributeFeaturesResult = new StringBuffer();
        if (afWarningMessage.length() != 0)
        {
            DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Import DTD Attributes Features Warnings - " + dtdName, afWarningMessage.toString());
            // get invalid Attribute Features data
            LinkedList invalidAFData = asm.getInvalidAFData();
            // do not process empty invalid Attribute Features lists
            if (((LinkedList) invalidAFData.get(0)).size() != 0)
            {
                processInvalidAFDefinitions(asm, invalidAFData);
            }
        }
        return validatonAttributeFeaturesResult;
    }

    /**
     * Shows the invalid attribute rows in an AttrSortDialog and merges the validated rows into the
     * original manager after setVisible(true) returns.
     */
    private static void processInvalidAFDefinitions(AttrSortManager asm, LinkedList invalidAFData)
    {
        AttrSortManager invalidDefinitionsModel = new AttrSortManager(invalidAFData);
        AttrSortDialog invalidDefinitions = new AttrSortDialog(invalidDefinitionsModel);
        invalidDefinitions.setMissingElementTokenizers();
        invalidDefinitions.setVisible(true);
        // get validated AF definitions
        LinkedList validatedDefinitions = invalidDefinitions.getValidatedDefinitions();
        asm.addValidatedRows(validatedDefinitions);
    }

    /**
     * Return a String value of the specified xpath expression.
     */
    private static String getXPathStringValue(String xpath, Element root)
    {
        // Returns the string form of the first node the path selects relative to root, or null
        // when nothing matches.
        java.util.LinkedList ll = MainXPath.processXPath(xpath, root);
        if (ll.size() != 0) return ll.get(0).toString();
        return null;
    }

    /**
     * Logs an error and returns null for a name that is not in the index.
     */
    public String getDTDFileName(String dtdName)
    {
        int index = dtdNames.indexOf(dtdName);
        if (index == -1)
        {
            ClarkRuntime.getRuntime().logMessage("ERROR: DTD Name '" + dtdName + "' not found!");
            return null;
        }
        return dtdFiles.get(index);
    }

    /**
     * Used as a last resort by loadDTD. It has an empty doctype, is not indexed or cached, and
     * loadDTD returns it directly without saving it.
     */
    private DTDInfo getEmptyDTD(String dtdName)
    {
        DTD dtd = new DTDImpl();
        DTDInfo info = new DTDInfo(dtd, "", dtdName);
        return info;
    }
}
