package clark.memory;

import clark.common.ClarkRuntime;
import clark.constraints.ValueConstraint;
import clark.dom.impl.ClarkDocument;
import clark.dtd.DTD;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ColorManagement.ColorScheme;
import clark.editor.LayoutManager;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.info.SysInfo;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.GrammarDocumentManager;
import clark.sort.AttrSortManager;
import clark.sort.SortChild;
import clark.sort.keys.ClarkKey;
import clark.svg.defs.SVGLayoutsDialog;
import clark.svg.layout.SVGLayoutManager;
import clark.tfsa.tfsaio.TFSAIOManager;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.FSATokenizer;
import clark.tokenizer.FeatureSelectorManager;
import clark.tokenizer.NOTokenizer;
import clark.tokenizer.Tokenizer;
import clark.tokenizer.TokenizerCompiler;
import clark.tokenizer.TokenizerIO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.JLabel;

import org.w3c.dom.Document;

/**
 * The tokeniser factory
 */
public class Memory extends DocMemory {

    /**
     * A static reference to the tokeniser factory
     */
    private static Memory _instance = null;
    /**
     * Should the system use the tag content or skip it
     */
    public static boolean SIMPLE_TAGS = false;
    /**
     * The tokenisers to be used in the program
     */
    private HashMap<String, Tokenizer> tokenizers;
    /**
     * Filters used inside the selectors dialogs
     */
    private HashMap<String, ClarkFilter> filters;
    /**
     * XPath epxressions used as macros (without starting forward slash)
     */
    private HashMap<String, String> xpaths;
    /**
     * ClarkKeys declared in the system
     */
    private HashMap<String, ClarkKey> keys;
    /**
     * The color schemes of Clark
     */
    private HashMap<String, ColorScheme> colorSchemes;
    /**
     * Graph layouts available in the system
     */
    private HashMap<String, clark.svg.layout.SVGLayoutManager> graphLayouts;
    /**
     * Vector with all value constraints recognized
     */
    private Vector<ValueConstraint> vconstraints;
    /**
     * Manager for all DTD used in Clark
     */
    private DTDIOManager dtdManager;
    /**
     * Manager for all TFSA defined in Clark
     */
    private TFSAIOManager tfsaManager;
    /**
     * A lock for writing to the disk
     */
    private boolean dtdWriteLock = false;

    /**
     * Constructor
     */
    private Memory() {
        tokenizers = new HashMap<>();
        filters = new HashMap<>();
        xpaths = new HashMap<>();
        keys = new HashMap<>();
        colorSchemes = new HashMap<>();
        vconstraints = new Vector<>();
        graphLayouts = new HashMap<>();

        dtdManager = new DTDIOManager();
    }

    /**
     * Get the only instance of the tokeniser factory
     */
    public static Memory getMemory() {
        // The first call loads every resource from disk with no progress label.
        if (_instance == null) {
            loadMemory(null);
        }

        return _instance;
    }

    /**
     * Resets the memory to the default state
     */
    public void resetMemory() {
        this.clearDocuments();

        // This loops over a copy of the key set, because removing from the map while iterating its
        // own keySet would throw ConcurrentModificationException. Only the "Default" entry is
        // kept, and getDTDDefaultTokenizer falls back to it.
        for (String tokeName : new HashSet<>(tokenizers.keySet())) {
            if (false == "Default".equals(tokeName)) {
                tokenizers.remove(tokeName);
            }
        }

        filters.clear();
        xpaths.clear();
        keys.clear();
        vconstraints.clear();
        // A fresh manager is needed here because loadMemory never recreates dtdManager. It only
        // checks or restores DTDs into the current one.
        dtdManager = new DTDIOManager();
        ConstraintDocumentManager.resetManager();
        GrammarDocumentManager.resetManager();
        DocumentManager.resetManager();

        // loadMemory reuses the existing _instance rather than building a new one, so this object
        // is refilled in place. Color schemes are not cleared above; they stay as they are unless
        // colors.mem can be read.
        loadMemory(null);
    }

    /**
     * Get the manager for DTD IO
     */
    public DTDIOManager getDTDManager() {
        return dtdManager;
    }

    /**
     * Get the number of DTDs currently in Clark
     */
    public int getDTDCount() {
        return dtdManager.getDTDCount();
    }

    /**
     * Get all loaded DTDs
     */
    public Vector<String> getDTDs() {
        return dtdManager.getAllDTDNames();
    }

    /**
     * Get the current DTD used for validation in the specified document
     */
    public DTD getDocumentDTD(Long index) {
        String dtdName = getDocumentDTDName(index);

        if (dtdName != null) {
            // This assumes the name returned for the document is known to dtdManager.
            return dtdManager.getDTD(dtdName).getDTD();
        }
        return null;
    }

    /**
     * Get the default DTD tree layout
     */
    public TreeLayoutManager getDTDTreeLayout(String dtdName) {
        if (dtdName != null) {
            // Like most DTD getters below, this dereferences the DTDInfo directly, so the name
            // must already be known to dtdManager.
            return dtdManager.getDTD(dtdName).getTreeLayout();
        }
        return null;
    }

    /**
     * Update the default DTD tree layout
     */
    public void updateDTDTreeLayout(String dtdName, TreeLayoutManager tlm) {
        dtdManager.getDTD(dtdName).setTreeLayout(tlm);
    }

    /**
     * Insert a DTD object into caches
     */
    public String insertDTD(DTD dtd, String docType, String dtdName) {
        DTDInfo dtdInfo = new DTDInfo(dtd, docType, dtdName);
        return dtdManager.insertDTDInfo(dtdInfo);
    }

    /**
     * Delete a DTD from the caching mechanism
     */
    public void deleteDTD(String dtdName) {
        // Deletion is silently refused while any document still refers to this DTD.
        if (dtdManager.getRefDocCount(dtdName) > 0) {
            return;
        }
        dtdManager.removeDTD(dtdName);
    }

    /**
     * Get a DTD from cache by name, restoring it first if necessary
     */
    public DTD getDTD(String dtdName) {
        if (dtdName != null) {
            // Unlike the other getters, this restores the DTD before looking it up, and it returns
            // null for a null or unknown name.
            dtdManager.restoreDTD(dtdName);

            DTDInfo info = dtdManager.getDTD(dtdName);

            if (info != null) {
                return info.getDTD();
            }
        }
        return null;
    }

    /**
     * A custom version of getter for DTDInfo type.
     */
    public DTDInfo getDTDInfo(String dtdName) {
        if (dtdName != null) {
            dtdManager.restoreDTD(dtdName);

            DTDInfo info = dtdManager.getDTD(dtdName);

            if (info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * Update the content of a specified DTD with an updated version coming from
     * the DTD Editor
     */
    public void replaceDTD(String dtdName, DTD newDTD) {
        DTDInfo info = dtdManager.getDTD(dtdName);

        if (info != null) {
            info.update(newDTD);
            // The DTD is updated in memory first, then passed to the manager's update.
            dtdManager.updateDTD(dtdName);

            //try to force XML Documents that use this DTD to reload identifiers
            Vector<String> refs = getMemory().getDTDReferals(dtdName);
            for (int i = 0; i < refs.size(); i++) {
                Document doc = getDocumentByDescription(refs.get(i));
                if (doc instanceof ClarkDocument) {
                    if (((ClarkDocument) doc).getIndexator() != null) {
                        ((ClarkDocument) doc).getIndexator().reloadIDTable();
                    }
                }
            }
        } else {
            //add debug info
            clark.common.ClarkRuntime.getRuntime().logMessage("Error loading DTD " + dtdName);
        }
    }

    /**
     * Get the XPath value for inter feature template used in the token selector
     * of the DTD Editor
     */
    public LinkedList getDTDElementXPathValue(String dtdName, String elementName) {
        return dtdManager.getDTD(dtdName).getTokeSelector().getXPathValue(elementName);
    }

    /**
     * Get the toolSettings property associated with an element in a specified
     * DTD
     */
    public boolean getDTDElementToolSettings(String dtdName, String elementName) {
        return dtdManager.getDTD(dtdName).getTokeSelector().getToolSettings(elementName);
    }

    /**
     * Get the XPath expression for inter feature template used in the token
     * selector of the DTD Editor as a linked list of expressions in the
     * compiled form (ready to be re-used in the system)
     */
    public LinkedList getDTDElementXPathParsedTree(String dtdName, String elementName) {
        LinkedList values;
        LinkedList compiledTrees;
        DTDInfo info = dtdManager.getDTD(dtdName);

        // Compiled trees are cached per element on the DTDInfo, so each element is parsed at most
        // once until the cache is reset. elementName must not be null, since Hashtable rejects
        // null keys.
        if (info.elementValues == null) {
            info.elementValues = new Hashtable<>();
        }

        Object cached = info.elementValues.get(elementName);

        if (cached != null) {
            return (LinkedList) cached;
        }

        //otherwise we have to parse it
        values = info.getTokeSelector().getXPathValue(elementName);

        // On failure nothing is cached, so the next call parses again. A null result from
        // compileTrees also ends here, because Hashtable.put rejects null values.
        try {
            compiledTrees = SortChild.compileTrees(values);
            info.elementValues.put(elementName, compiledTrees);
            return compiledTrees;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Determines if the XPath for a given element in a given DTD is numeric or
     * not
     */
    public boolean getDTDElementIsNumber(String dtdName, String elementName) {
        return dtdManager.getDTD(dtdName).getTokeSelector().isNumber(elementName);
    }

    /**
     * Determines if a certain attribute in the DTD uses numbers as values
     */
    public boolean getDTDAttributeIsNumber(String dtdName, String el, String attr) {
        return dtdManager.getDTD(dtdName).getAttrSortManager().isNumber(el, attr);
    }

    /**
     * Determine the integer value for a given attribute key. If the attribute
     * value is numeric, than it is converted to Integer. Otherwise it is kept
     * as an index inside the list of possible values that an attribute can have
     */
    public int getDTDAttributeValueNumber(String dtdName, String el, String attr, String value) {
        return dtdManager.getDTD(dtdName).getAttrSortManager().getAttributeValueNumber(el, attr, value);
    }

    /**
     * Get the attribute sort manager for a specified DTD
     */
    public AttrSortManager getDTDAttributeSortManager(String dtdName) {
        return dtdManager.getDTD(dtdName).getAttrSortManager();
    }

    /**
     * Get the postion of an element token in the structure of the document.
     * Possible values are HEADER, COMMENT, BODY and FOOTER.
     */
    public int getDTDElementPosition(String dtdName, String elm) {
        return dtdManager.getDTD(dtdName).getTokeSelector().getPostion(elm);
    }

    /**
     * Check if a given DTD (based on the name) is currently loaded in Clark
     */
    public boolean hasDTD(String dtdName) {
        return dtdManager.isDTDCompiled(dtdName);
    }

    /**
     * Provides a vector of variants for a given DTD based on its name
     */
    public Vector<String> getDTDVariants(String dtdName) {
        return dtdManager.getVariants(dtdName);
    }

    /**
     * Get the specified doctype of a given DTD (@doctype attribute of the root
     * element)
     */
    public String getDTDDoctype(String dtdName) {
        return dtdManager.getDoctypeOfDTD(dtdName);
    }

    /**
     * Get a layout manager object based on the name corresponding to the DTD
     * name
     */
    public LayoutManager getDTDLayoutManager(String dtdName) {
        DTDInfo dtdInfo = dtdManager.getDTD(dtdName);

        if (dtdInfo != null) {
            return dtdManager.getDTD(dtdName).getLayoutManager();
        }

        return null;
    }

    /**
     * Check if the named DTD is known and declares at least one tag
     */
    public boolean ensureCanLoad(String dtdName) {
        DTDInfo info = dtdManager.getDTD(dtdName);
        // This is true only when the DTD is registered and declares one or more tags.
        return !(info == null || !(info.getDTD().getTagsCount() > 0));
    }

    /**
     * Associate a new layout manager with a certain DTD that is currently
     * loaded in the system
     */
    public void updateDTDLayoutManager(String dtdName, LayoutManager nlm) {
        dtdManager.getDTD(dtdName).setLayoutManager(nlm);
        dtdManager.updateDTD(dtdName);
    }

    /**
     * Retrive the feature selector associated with a certain DTD for the token
     * selector dialog of Clark
     */
    public FeatureSelectorManager getDTDFeatureSelector(String dtdName) {
        return dtdManager.getDTD(dtdName).getTokeSelector();
    }

    /**
     * Get the name of the tokenizer that is used by default in a specified DTD
     * file
     */
    public String getDTDDefaultTokenizerName(String dtdName) {
        return dtdManager.getDTD(dtdName).getTokenizer();
    }

    /**
     * Get the default tokenizer for a given DTD
     */
    public Tokenizer getDTDDefaultTokenizer(String dtdName) {
        String tName = dtdManager.getDTD(dtdName).getTokenizer();

        // A missing name, or a name with no registered tokenizer, both fall back to "Default".
        if (tName == null) {
            return this.getTokenizer("Default");
        }

        Tokenizer temp = this.getTokenizer(tName);

        if (temp == null) {
            return this.getTokenizer("Default");
        } else {
            return temp;
        }
    }

    /**
     * Set a new default tokenizer for a given DTD
     */
    public void setDTDDefaultTokenizer(String dtdName, String toke) {
        dtdManager.getDTD(dtdName).setTokenizer(toke);
        dtdManager.updateDTD(dtdName);
    }

    /**
     * Get a tokenizer for a given element name based on DTD filters
     */
    public Tokenizer getDTDTokenizerForElement(String dtdName, String element) {
        String tName = dtdManager.getDTD(dtdName).getTokeSelector().getTokenizer(element, dtdName);

        // Only a null name falls back to the DTD default. A name that is not registered returns
        // null.
        if (tName == null) {
            return this.getDTDDefaultTokenizer(dtdName);
        } else {
            return this.getTokenizer(tName);
        }
    }

    /**
     * Get a tokenizer for a given attribute name based on DTD filters
     */
    public Tokenizer getDTDTokenizerForAttribute(String dtdName, String element, String attribute) {
        return dtdManager.getDTD(dtdName).getAttrSortManager().getTokenizer(element, attribute, dtdName);
    }

    /**
     * Save a specified DTD after all modifications have been applied
     */
    public void dumpDTD(String dtdName) {
        dtdManager.updateDTD(dtdName);
    }

    /**
     * Save all the tokenizers
     */
    public void dumpTokenizers() {
        String outName = ClarkRuntime.getWorkPath() + '/' + "tokenizers.mem";
        dumpObjects(tokenizers, outName, "tokenizers");

        //XML based dump
        TokenizerIO.dumpTokenizers(tokenizers.keySet(), outName.substring(0, outName.length() - 3) + "xml");
    }

    /**
     * Save all the filters
     */
    public void dumpFilters() {
        dumpObjects(filters, ClarkRuntime.getWorkPath() + '/' + "filters.mem", "filters");
    }

    /**
     * Get the value constraint having a given name.
     */
    public ValueConstraint getValueConstraint(String name) {
        ValueConstraint vc;
        // This is a linear search by name, and the first match wins when names repeat.
        for (int i = 0; i < vconstraints.size(); i++) {
            vc = vconstraints.get(i);
            if (vc.getName().equals(name)) {
                return vc;
            }
        }
        return null;
    }

    /**
     * Update all the value constraints managed
     */
    public void updateValueConstraints(Vector<ValueConstraint> newEntries) {
        // Vector.clone is a shallow copy, so later changes to the caller's vector do not reach
        // this one, but the constraint objects are shared.
        vconstraints = (Vector) newEntries.clone();
    }

    /**
     * Easy getter function for all value constraints avaiable
     */
    public Vector<ValueConstraint> getValueConstraints() {
        // This returns the live vector, not a copy.
        return vconstraints;
    }

    /**
     * Internal function to save an object to the disk
     */
    private boolean dumpObjects(Object data, String fileName, String name) {
        FileOutputStream out = null;
        ObjectOutputStream outOb = null;

        // The outer try exists because the close calls in the inner catch can throw IOException
        // themselves. Every failure is logged and turned into false, and the dump methods ignore
        // that result.
        try {
            try {
                out = new FileOutputStream(fileName);
                outOb = new ObjectOutputStream(out);

                outOb.writeObject(data);
                outOb.close();
                out.close();
                return true;
            } catch (Exception e) {
                ClarkRuntime.getRuntime().logMessage("Error occurred while saving " + name + " : " + e.getMessage());

                if (outOb != null) {
                    outOb.close();
                }

                if (out != null) {
                    out.close();
                }

                return false;
            }
        } catch (IOException err) {
            ClarkRuntime.getRuntime().logMessage("Error occurred while saving " + name + " : " + err.getMessage());
            return false;
        }
    }

    /**
     * Load objects from file. In case the objects are not persisted on disk, an
     * empty container (or null) is created in memory
     */
    public static Object loadObjects(Object container, String fileName) {
        FileInputStream in = null;
        ObjectInputStream inOb = null;
        Object buffer = null;

        // Every read error is swallowed. A missing file, a bad stream or a stored null all make
        // the method return the container unchanged.
        try {
            //obtain object streams
            in = new FileInputStream(fileName);
            inOb = new ObjectInputStream(in);

            //read objects
            buffer = inOb.readObject();

            //clean
            inOb.close();
            in.close();
        } catch (Exception e) {

            try {
                if (inOb != null) {
                    inOb.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace(System.err);
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace(System.err);
            }
        }

        if (buffer == null) {
            return container;
        } else {
            return buffer;
        }
    }

    /**
     * Save all the keys
     */
    public void dumpKeys() {
        dumpObjects(keys, ClarkRuntime.getWorkPath() + '/' + "keys.mem", "keys");
    }

    /**
     * Save all the xpaths defined in the system
     */
    public void dumpXPathMacros() {
        dumpObjects(xpaths, ClarkRuntime.getWorkPath() + '/' + "macros.mem", "xpath macros");
    }

    /**
     * Load Clark resources from the disk persisted files that were previously
     * created. If no resource file is to be found, a default one is created
     */
    @SuppressWarnings("unchecked")
    public static void loadMemory(JLabel monitor) {
        // The existing instance is kept, so a reload from resetMemory refreshes the object callers
        // already hold.
        if (_instance == null) {
            _instance = new Memory();
        }

        //create tokenisers
        LinkedList<Tokenizer> list = TokenizerInit.createInitTokenizers();

        // Built-in tokenizers are registered without persisting. Only non-primitive ones are
        // compiled, and a tokenizer that fails to compile stays registered, uncompiled.
        for (Tokenizer toke : list) {
            _instance.addTokenizer(toke.getName(), toke, false);
            if (!toke.isPrimitive()) {
                try {
                    TokenizerCompiler.compile((FSATokenizer) toke);
                } catch (Exception ex) {
                    continue;
                }
            }
        }

        //load tokenizer from the disk
        if (monitor != null) {
            monitor.setText("     Loading : Tokenizers");
        }

        // The container is null on purpose. A missing or unreadable tokenizers.mem then comes back
        // as null, and only that null leads to the XML fallback.
        Object rObject = loadObjects(null, ClarkRuntime.getWorkPath() + '/' + "tokenizers.mem");
        HashMap<String, Tokenizer> newTokenizers = migrateCollection(rObject, Tokenizer.class);
        if (newTokenizers == null) {
            //fallback to XML recovery
            _instance.dtdWriteLock = true;
            TokenizerIO.restoreFromXML(_instance.tokenizers);
            _instance.dtdWriteLock = false;

            //binary saving
            String outName = ClarkRuntime.getWorkPath() + '/' + "tokenizers.mem";
            _instance.dumpObjects(_instance.tokenizers, outName, "tokenizers");
        } else {
            // The map from disk replaces the whole collection, so built-in tokenizers registered
            // above survive only if the file also holds them.
            _instance.tokenizers = newTokenizers;
        }

        //load DTDs
        if (SysInfo.getInstance().performDTDReadCheck() || _instance.dtdManager.isReadCheckForced()) {
            if (monitor != null) {
                monitor.setText("     Checking : DTDs");
            }

            _instance.dtdManager.checkDTDs();
        }

        if (SysInfo.getInstance().performDTDMissingCheck()) {
            if (monitor != null) {
                monitor.setText("     Compiling missing system DTDs ...");
            }

            _instance.dtdManager.restoreAllDTDs();
        }

        //Color Scheme
        _instance.colorSchemes = migrateCollection(loadObjects(_instance.colorSchemes,
                ClarkRuntime.getWorkPath() + '/' + "colors.mem"), ColorScheme.class);

        //launch legacy TFSA reading
        if (monitor != null) {
            monitor.setText("     Loading : Grammars");
        }

        // Each load creates a new TFSA manager.
        _instance.tfsaManager = new TFSAIOManager();

        if (monitor != null) {
            monitor.setText("     Loading : Filters");
        }

        //filters
        _instance.filters = migrateCollection(loadObjects(_instance.filters,
                ClarkRuntime.getWorkPath() + '/' + "filters.mem"), ClarkFilter.class);
        // the system filter "no-blank", which the Filter dialog does not let go, is always there
        if (!_instance.filters.containsKey("no-blank")) {
            _instance.filters.put("no-blank", FilterInit.createInitFilter());
        }

        //xpaths
        if (monitor != null) {
            monitor.setText("     Loading : XPath Macros");
        }
        _instance.xpaths = migrateCollection(loadObjects(_instance.xpaths,
                ClarkRuntime.getWorkPath() + '/' + "macros.mem"), String.class);

        //also load keys
        if (monitor != null) {
            monitor.setText("     Loading : Keys");
        }
        _instance.keys = migrateCollection(loadObjects(_instance.keys,
                ClarkRuntime.getWorkPath() + '/' + "keys.mem"), ClarkKey.class);

        //load meta information regarding some tools that were stored in older binary repositories
        if (monitor != null) {
            monitor.setText("     Loading : Value Constraints Information");
        }
        // The three document indexes are loaded here, after resetMemory has reset their managers.
        ConstraintDocumentManager.getManager().getIndex();

        if (monitor != null) {
            monitor.setText("     Loading : Grammar Documents Information");
        }
        GrammarDocumentManager.getManager().getIndex();

        if (monitor != null) {
            monitor.setText("     Loading : Internal Documents Information");
        }
        DocumentManager.getManager().getIndex();

        //SVG layouts
        _instance.graphLayouts = SVGLayoutsDialog.loadLayouts();
    }

    /**
     * Change the name of a tokenizer without altering its content
     */
    public void renameTokenizer(String newName, String oldName) {
        // If oldName is unknown, newName is mapped to null. An existing newName entry is
        // overwritten.
        tokenizers.put(newName, tokenizers.remove(oldName));
    }

    /**
     * Return the corresponding TFSA Manager within Clark's memory
     */
    public TFSAIOManager getTFSAManager() {
        return tfsaManager;
    }

    /**
     * Get the names of all the tokenizers in the system
     */
    public Set<String> getTokenizersNames() {
        // This returns the map's live key view, so later changes to the map show through it, and
        // removals made through it remove tokenizers.
        return tokenizers.keySet();
    }

    /**
     * Get the names of all the filters in the system
     */
    public Set<String> getFiltersNames() {
        return filters.keySet();
    }

    /**
     * Get all the key names available
     */
    public Set<String> getKeyNames() {
        return keys.keySet();
    }

    /**
     * Get all the XPath macros available in the system
     */
    public Set<String> getXPathMacros() {
        return xpaths.keySet();
    }

    /**
     * Get the tokenizer called tName. If tName == "[NoTokenizer]" it will
     * return a special kind of tokenizer which is used by Clark to prevent
     * modifications of the token
     */
    public Tokenizer getTokenizer(String tName) {
        // tName must not be null. "[NoTokenizer]" is never stored in the map; a new NOTokenizer is
        // returned on each call.
        if (tName.equals("[NoTokenizer]")) {
            return new NOTokenizer();
        }

        return tokenizers.get(tName);
    }

    /**
     * Access the particular key from the set of available keys
     */
    public ClarkKey getKey(String tName) {
        return keys.get(tName);
    }

    /**
     * Access a certain XPath macro by name
     */
    public String getXPathMacro(String tName) {
        return xpaths.get(tName);
    }

    /**
     * Access a filter registered in the system based on name
     */
    public ClarkFilter getFilter(String tName) {
        return filters.get(tName);
    }

    /**
     * Add a new tokeniser to the factory. If a previous mapping for name
     * exist, it will be replaced
     */
    public void addTokenizer(String name, Tokenizer tm, boolean persistOnDisk) {
        tokenizers.put(name, tm);

        // Disk writes happen only when asked for and while no XML restore is in progress.
        if (persistOnDisk == true && false == this.dtdWriteLock) {
            this.dumpTokenizers();
        }
    }

    /**
     * Puts a filter into the memory mapping
     */
    public void addFilter(String name, ClarkFilter tm) {
        filters.put(name, tm);
    }

    /**
     * Add a key to the memory mapping
     */
    public void addKey(String name, ClarkKey key) {
        keys.put(name, key);
    }

    /**
     * Add a macro to the XPath system
     */
    public void addXPathMacro(String name, String xpath) {
        xpaths.put(name, xpath);
    }

    /**
     * Remove a tokeniser from the memory tokeniser factory
     */
    public void removeTokenizer(String name) {
        tokenizers.remove(name);
    }

    /**
     * Remove from memory a named filter
     */
    public void removeFilter(String name) {
        filters.remove(name);
    }

    /**
     * Remove a macro from the memory
     */
    public void removeXPathMacro(String name) {
        xpaths.remove(name);
    }

    /**
     * Remove a key from the memory
     */
    public void removeKey(String name) {
        keys.remove(name);
    }

    /**
     * Check if a certain color scheme "name" exists in the memory or not
     */
    public boolean hasColorScheme(String colorScheme) {
        return colorSchemes.containsKey(colorScheme);
    }

    /**
     * Return the color scheme associated with "colScheme", or null if such a
     * scheme is not known to the system
     */
    public ColorScheme getColorScheme(String colScheme) {
        return colorSchemes.get(colScheme);
    }

    /**
     * Get the name of all the color schemes recognized by the system
     */
    public Set<String> getAllColorSchemeNames() {
        return colorSchemes.keySet();
    }

    /**
     * Delete a color scheme from the system
     */
    public void removeColorScheme(String name) {
        colorSchemes.remove(name);
    }

    /**
     * Add (or replace) a color scheme
     */
    public void updateColorScheme(String name, ColorScheme sc) {
        colorSchemes.put(name, sc);
    }

    /**
     * Save all the color schemes known to the system at this time
     */
    public void dumpColorSchemes() {
        dumpObjects(colorSchemes, ClarkRuntime.getWorkPath() + '/' + "colors.mem", "Color Schemes");
    }

    /**
     * Checks if a given filter is registered in the Clark system
     */
    public boolean hasFilter(String filter) {
        // This is the same as filters.containsKey(filter). A null filter gives false.
        for (String str : this.getFiltersNames()) {
            if (str.equals(filter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the graph layout used a specified DTD
     */
    public SVGLayoutManager getGraphDTDLayout(String dtdName) {
        String layoutName = null;
        TreeLayoutManager tLayout = dtdManager.getDTD(dtdName).getTreeLayout();

        if (tLayout != null) {
            layoutName = tLayout.getGraphLayout();
        }

        // When no graph layout is set, the name "Default Graphical Layout" is used. A name with no
        // registered layout returns null.
        if (layoutName == null) {
            layoutName = "Default Graphical Layout";
        }

        return getGraphLayout(layoutName);
    }

    /**
     * Get the graph layout designated by the given name
     */
    public SVGLayoutManager getGraphLayout(String name) {
        return graphLayouts.get(name);
    }

    /**
     * Update entirely the list of graph layouts registered with Clark
     */
    public void updateGraphLayouts(Vector<SVGLayoutManager> all) {
        // The old layouts are replaced entirely. When names repeat, the last layout in the vector
        // wins.
        graphLayouts.clear();

        SVGLayoutManager layout;

        for (int i = 0; i < all.size(); i++) {
            layout = all.get(i);
            graphLayouts.put(layout.name, layout);
        }
    }

    /**
     * List all the graph layout managed by Clark at this time
     */
    public Set<String> getGraphLayoutNames() {
        return graphLayouts.keySet();
    }

    /**
     * Convert a deserialized HashMap or Hashtable into a HashMap; null stays null
     */
    @SuppressWarnings("unchecked")
    private static <T> HashMap<String, T> migrateCollection(Object inMap, Class<T> type) {
        // null is passed through so callers can tell that no file was read. A HashMap is returned
        // as it is, with its values unchecked against type, so a wrong element type shows up later
        // as ClassCastException. Anything other than a HashMap or Hashtable throws, and loadMemory
        // does not catch it.
        if (inMap == null) {
            return null;
        }

        if (inMap instanceof HashMap) {
            return (HashMap<String, T>) inMap;
        }

        // Older files may hold a Hashtable. Its entries are copied into a new HashMap so every
        // collection in memory has the same type.
        if (inMap instanceof Hashtable) {
            HashMap<String, T> res = new HashMap<>();
            Hashtable<String, ?> map = (Hashtable) inMap;
            for (String key : map.keySet()) {
                res.put(key, (T) map.get(key));
            }

            return res;
        }

        throw new IllegalArgumentException("Not a Hashmap/Hashtable param");
    }
}
