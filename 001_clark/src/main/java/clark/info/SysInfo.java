package clark.info;

import clark.common.ClarkRuntime;
import clark.common.Constants;
import clark.loader.DOMPrinter;
import clark.loader.ExportOptions;
import clark.loader.Loader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The program's settings: one instance, read from the settings file in the working directory on
 * first use and written back (through SysInfoIO) by each update or set method; setInEncoding and
 * setOutEncoding leave the writing to persistInfo. The fields are read and written by name by
 * SysInfoIO.
 */
public class SysInfo
    {
    /** how many entries the recent documents lists keep */
    public static final int MAX_RECENT = 10;

    /** the tool ID of the document manager, whose current group getCurrentGroup returns */
    private static final int DOCUMENT_TOOL = 104;

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static SysInfo instance;

    /**
     * These fields are package-private so SysInfoIO can read and write them by name; renaming one
     * changes how it is stored.
     */
    String lastOpenDTD = "";
    String lastImportedFile = "";
    String lastFSADirectory = ".";
    String lastTokenizerDirectory = ".";
    String lastImportFileDirectory = ".";
    String lastExportFileDirectory = ".";
    String lastDTDDirectory = ".";
    /** name of the active auxiliary keyboard */
    String keyboard = "";
    /** tool ID (Integer) to the XPath of the tool's current group */
    Hashtable currentToolGroups = new Hashtable();
    /** tool ID (Integer) to the tool's current corpus name */
    Hashtable currentCorpusNames = new Hashtable();
    /** tool ID (Integer) to the index (Integer) of the tab last selected in its file manager */
    Hashtable selectedTabs = new Hashtable();
    /** tool ID (Integer) to the corpus and name of the internal document last opened by it */
    Hashtable lastInternalOpenDocs = new Hashtable();
    CommandHistory history = new CommandHistory();
    SystemFonts fonts = new SystemFonts();
    /** ClarkFileChooser encoding ids: 0 ASCII, 1 UTF-8, 2 UTF-16BE, 3 UTF-16LE */
    int lastInputEncoding = 1;
    int lastOutputEncoding = 1;
    /** true: attributes with DTD defaults are added on loading */
    boolean defaultAttributePolicy = false;
    long status = 0;
    /** CharManager encoding ID used to correct 8-bit text; 0 means no correction */
    int charCorrector = 0;
    boolean showMemoryMonitor = false;
    short insertParentOptions = 0;
    boolean showAttr = true;
    /** class name of the look and feel; null means the default one */
    String LaF = null;
    boolean isValidating = true;
    /** which kinds of validation messages are shown: one bit each, 1 to 32 */
    short mask = 63;
    Color tagColor = new Color(0, 0, 192);
    Color textColor = Color.black;
    Color attrColor = new Color(128, 0, 128);
    Color commentColor = new Color(0, 128, 0);
    Color textBgColor = Color.white;
    Color treeBgColor = Color.white;
    ExportOptions exportOptions = new ExportOptions();
    Rectangle editorSize = new Rectangle(0, 0, 1000, 700);
    Color elMislacedColor = Color.red;
    Color elUnknownColor = new Color(192, 0, 192);
    Color elOthersColor = new Color(255, 128, 0);
    Color attrIDIDRefColor = new Color(0, 0, 255);
    Color attrOthersColor = new Color(0, 128, 128);
    Color constraintsColor = new Color(128, 64, 0);
    Color svgBGColor = Color.white;
    short concMode = 0;
    boolean performDTDReadCheck = true;
    boolean performDTDMissingCheck = true;
    /** the key codes that switch the auxiliary keyboard on and off; -1 is no second key */
    int hotKey1 = java.awt.event.KeyEvent.VK_ALT;
    int hotKey2 = java.awt.event.KeyEvent.VK_SHIFT;
    Vector recentImported = new Vector();
    Vector recentOpened = new Vector();
    boolean isNaviVisible = true;
    Color treeDesktopBgr = null;
    Color textDesktopBgr = null;
    boolean showTextArea = true;
    boolean showBugWarning = true;
    int svgHGap = 10;
    int svgVGap = 30;
    boolean svgAntialise = true;
    Insets svgMargins = new Insets(20, 20, 20, 20);

    /** not kept across restarts */
    private boolean xpathDebuggerEnabled = false;
    /**
     * Null until set, so the getters fall back to the import directory. The setters do not write
     * the settings file.
     */
    private String lastImportSchemaFileDirectory = null;
    private String lastImportQueryFileDirectory = null;

    /**
     * Only getInstance creates the object.
     */
    private SysInfo()
        {
        }

    public static synchronized SysInfo getInstance()
        {
        if (instance == null)
            {
            // Assigned before load, so a getInstance call made while the file is read returns this
            // instance with its defaults instead of starting another load.
            instance = new SysInfo();
            instance.load();
            }
        return instance;
        }

    /** the settings file in the working directory */
    private static String getInfoFile()
        {
        // The result is discarded; the call is made only for its effect before the static
        // getWorkPath is read.
        ClarkRuntime.getRuntime();
        return ClarkRuntime.getWorkPath() + "/" + Constants.DEFAULT_INFO_FILE;
        }

    /** reads the settings file; a missing or unreadable one keeps the defaults */
    private void load()
        {
        String fileName = getInfoFile();
        if (!new File(fileName).exists())
            return;
        try
            {
            Document doc = Loader.loadDocumentAux(fileName, null, (short) 1, false);
            SysInfoIO.parseDOM(this, doc.getDocumentElement());
            }
        catch (Exception e)
            {
            // The error is only logged, so getInstance still returns an instance and the values
            // not set from the file keep their defaults.
            ClarkRuntime.getRuntime().logMessage("Settings file " + fileName + " not read: " + e);
            }
        }

    /** writes all settings to the settings file */
    public synchronized void persistInfo()
        {
        String fileName = getInfoFile();
        try
            {
            Element root = SysInfoIO.createDOM(this);
            new DOMPrinter().printDOM(root, fileName, null, null, (short) 1, true);
            }
        catch (Exception e)
            {
            ClarkRuntime.getRuntime().logMessage("Settings file " + fileName + " not written: " + e);
            }
        }

    // ENCODINGS ///////////////////////////////////////////////////////////////

    public short getInEncoding()
        {
        // The stored ids 0 to 3 fit in a short.
        return (short) lastInputEncoding;
        }

    public void setInEncoding(short encoding)
        {
        // Not written to the file here; the caller must call persistInfo.
        lastInputEncoding = encoding;
        }

    public short getOutEncoding()
        {
        return (short) lastOutputEncoding;
        }

    public void setOutEncoding(short encoding)
        {
        lastOutputEncoding = encoding;
        }

    public int getCharCorrector()
        {
        return charCorrector;
        }

    public void updateCharCorrector(int encID)
        {
        charCorrector = encID;
        persistInfo();
        }

    // FILES AND DIRECTORIES ///////////////////////////////////////////////////

    public String getLastOpenDTD()
        {
        return lastOpenDTD;
        }

    public void updateLastOpenDTD(String name)
        {
        lastOpenDTD = name;
        persistInfo();
        }

    public String getLastImportedFile()
        {
        return lastImportedFile;
        }

    public void updateLastImportedFile(String name)
        {
        lastImportedFile = name;
        persistInfo();
        }

    public String getLastTokenizerDirectory()
        {
        return lastTokenizerDirectory;
        }

    public void updateLastTokenizerDirectory(String dir)
        {
        lastTokenizerDirectory = dir;
        persistInfo();
        }

    public String getLastImportFileDirectory()
        {
        return lastImportFileDirectory;
        }

    public void updateLastImportFileDirectory(String dir)
        {
        lastImportFileDirectory = dir;
        persistInfo();
        }

    public String getLastExportFileDirectory()
        {
        return lastExportFileDirectory;
        }

    public void updateLastExportFileDirectory(String dir)
        {
        lastExportFileDirectory = dir;
        persistInfo();
        }

    public String getLastDTDDirectory()
        {
        return lastDTDDirectory;
        }

    public void updateLastDTDDirectory(String dir)
        {
        lastDTDDirectory = dir;
        persistInfo();
        }

    /** the schema import directory; until one is chosen, the import directory */
    public String getLastImportSchemaFileDirectory()
        {
        return lastImportSchemaFileDirectory != null ? lastImportSchemaFileDirectory : lastImportFileDirectory;
        }

    public void setLastImportSchemaFileDirectory(String dir)
        {
        lastImportSchemaFileDirectory = dir;
        }

    /** the query import directory; until one is chosen, the import directory */
    public String getLastImportQueryFileDirectory()
        {
        return lastImportQueryFileDirectory != null ? lastImportQueryFileDirectory : lastImportFileDirectory;
        }

    public void setLastImportQueryFileDirectory(String dir)
        {
        lastImportQueryFileDirectory = dir;
        }

    /** the recently opened files, the latest first */
    public Vector getRecentOpened()
        {
        // Returns the stored list itself; changes made through it skip the MAX_RECENT limit and
        // are not written to the file.
        return recentOpened;
        }

    public void addToRecentOpened(String name)
        {
        addToRecent(recentOpened, name);
        }

    /** the recently imported files, the latest first */
    public Vector getRecentImported()
        {
        return recentImported;
        }

    public void addToRecentImported(String name)
        {
        addToRecent(recentImported, name);
        }

    /**
     * Moves the name to the front and keeps at most MAX_RECENT entries. Re-adding a listed name
     * only reorders the list. Adding an eleventh new name drops the oldest.
     */
    private void addToRecent(Vector list, String name)
        {
        // A null or empty name is ignored and the file is not written.
        if (name == null || name.length() == 0)
            return;
        list.remove(name);
        list.add(0, name);
        while (list.size() > MAX_RECENT)
            list.remove(list.size() - 1);
        persistInfo();
        }

    // TOOLS, GROUPS AND CORPORA ///////////////////////////////////////////////

    /** the XPath of the tool's current group, or null if none was chosen */
    public String getCurrentToolGroup(int toolID)
        {
        return (String) currentToolGroups.get(new Integer(toolID));
        }

    public void updateCurrentToolGroup(int toolID, String group)
        {
        // Hashtable rejects null values, so a null clears the entry instead.
        if (group == null)
            currentToolGroups.remove(new Integer(toolID));
        else
            currentToolGroups.put(new Integer(toolID), group);
        persistInfo();
        }

    /** the current group of the document manager */
    public String getCurrentGroup()
        {
        return getCurrentToolGroup(DOCUMENT_TOOL);
        }

    public void updateCurrentGroup(String group)
        {
        updateCurrentToolGroup(DOCUMENT_TOOL, group);
        }

    /** the tool's current corpus name, or null if none was chosen */
    public String getCurrentCorpusName(int toolID)
        {
        return (String) currentCorpusNames.get(new Integer(toolID));
        }

    public void updateCurrentCorpusName(int toolID, String corpusName)
        {
        if (corpusName == null)
            currentCorpusNames.remove(new Integer(toolID));
        else
            currentCorpusNames.put(new Integer(toolID), corpusName);
        persistInfo();
        }

    /** the tab last selected in the tool's file manager, 0 if none */
    public int getSelectedTab(int toolID)
        {
        Integer tab = (Integer) selectedTabs.get(new Integer(toolID));
        // Tools with no stored tab get tab 0.
        return tab == null ? 0 : tab.intValue();
        }

    public void updateSelectedTab(int toolID, int tab)
        {
        selectedTabs.put(new Integer(toolID), new Integer(tab));
        persistInfo();
        }

    public void updateLastInternalOpenDoc(int toolID, String corpusAndDocName)
        {
        if (corpusAndDocName == null)
            lastInternalOpenDocs.remove(new Integer(toolID));
        else
            lastInternalOpenDocs.put(new Integer(toolID), corpusAndDocName);
        persistInfo();
        }

    // HISTORY /////////////////////////////////////////////////////////////////

    public Vector getXPathHistory()
        {
        return history.xPathHistory;
        }

    public void updateXPathHistory(String expr)
        {
        addToHistory(history.xPathHistory, expr);
        }

    public Vector getUrlHistory()
        {
        return history.urlHistory;
        }

    public void updateUrlHistory(String url)
        {
        addToHistory(history.urlHistory, url);
        }

    /** moves the entry to the front, keeping at most 20 */
    private void addToHistory(Vector list, String entry)
        {
        // Blank entries are ignored, but other entries are stored untrimmed, so "a" and "a " count
        // as two entries.
        if (entry == null || entry.trim().length() == 0)
            return;
        list.remove(entry);
        list.add(0, entry);
        // The histories keep 20 entries, a separate limit from MAX_RECENT.
        while (list.size() > 20)
            list.remove(list.size() - 1);
        persistInfo();
        }

    // FONTS ///////////////////////////////////////////////////////////////////

    /**
     * Copies of the fonts in the order text window, tree window, attribute table, error
     * messages, table view, fields.
     */
    public ClarkFont[] getAllClarkFonts()
        {
        // Each entry is replaced by its clone, so the returned array does not hold the stored
        // objects.
        ClarkFont[] all = getFontArray();
        for (int i = 0; i < all.length; i++)
            all[i] = (ClarkFont) all[i].clone();
        return all;
        }

    private ClarkFont[] getFontArray()
        {
        // This order must match the indexes in the switch of updateAllClarkFonts.
        return new ClarkFont[] {fonts.textWindow, fonts.treeWindow, fonts.attributeTable,
            fonts.errorMessages, fonts.table, fonts.field};
        }

    /** takes over the fonts flagged in modified, in the order of getAllClarkFonts */
    public void updateAllClarkFonts(ClarkFont[] newFonts, boolean[] modified)
        {
        boolean any = false;
        // Stops at the shorter array. Indexes above 5 match no case and are ignored, though they
        // still set any.
        for (int i = 0; i < newFonts.length && i < modified.length; i++)
            {
            if (!modified[i])
                continue;
            any = true;
            // The clone is stored rather than the caller's object.
            ClarkFont f = (ClarkFont) newFonts[i].clone();
            switch (i)
                {
                case 0: fonts.textWindow = f; break;
                case 1: fonts.treeWindow = f; break;
                case 2: fonts.attributeTable = f; break;
                case 3: fonts.errorMessages = f; break;
                case 4: fonts.table = f; break;
                case 5: fonts.field = f; break;
                }
            }
        // The file is written only when at least one font was flagged.
        if (any)
            persistInfo();
        }

    private static Font toFont(ClarkFont f)
        {
        // A new Font is built on every call from the stored name, style and size.
        return new Font(f.name, f.style, f.size);
        }

    public Font getTextWindowFont()
        {
        return toFont(fonts.textWindow);
        }

    public Font getTreeWindowFont()
        {
        return toFont(fonts.treeWindow);
        }

    public Font getAttributeTableFont()
        {
        return toFont(fonts.attributeTable);
        }

    public Font getErrorMessagesFont()
        {
        return toFont(fonts.errorMessages);
        }

    public Font getTableViewFont()
        {
        return toFont(fonts.table);
        }

    public Font getFieldFont()
        {
        return toFont(fonts.field);
        }

    // COLOURS /////////////////////////////////////////////////////////////////

    public Color getTagColor()
        {
        return tagColor;
        }

    public Color getTextColor()
        {
        return textColor;
        }

    public Color getAttrColor()
        {
        return attrColor;
        }

    public Color getCommentColor()
        {
        return commentColor;
        }

    public Color getTextBgColor()
        {
        return textBgColor;
        }

    public Color getTreeBgColor()
        {
        return treeBgColor;
        }

    public void updateColors(Color tag, Color text, Color attr, Color comment, Color textBg, Color treeBg)
        {
        tagColor = tag;
        textColor = text;
        attrColor = attr;
        commentColor = comment;
        textBgColor = textBg;
        treeBgColor = treeBg;
        persistInfo();
        }

    public Color getElMislacedColor()
        {
        return elMislacedColor;
        }

    public Color getElUnknownColor()
        {
        return elUnknownColor;
        }

    public Color getElOthersColor()
        {
        return elOthersColor;
        }

    public Color getAttrIDIDRefColor()
        {
        return attrIDIDRefColor;
        }

    public Color getAttrOthersColor()
        {
        return attrOthersColor;
        }

    public Color getConstraintsColor()
        {
        return constraintsColor;
        }

    public void updateValidatingMessageColors(Color elMisplaced, Color elUnknown, Color elOthers,
        Color attrIDIDRef, Color attrOthers, Color constraints)
        {
        elMislacedColor = elMisplaced;
        elUnknownColor = elUnknown;
        elOthersColor = elOthers;
        attrIDIDRefColor = attrIDIDRef;
        attrOthersColor = attrOthers;
        constraintsColor = constraints;
        persistInfo();
        }

    /** the tree desktop background, or null for the look and feel's own */
    public Color getTreeDesktopBgr()
        {
        return treeDesktopBgr;
        }

    public void setTreeDesktopBgr(Color color)
        {
        treeDesktopBgr = color;
        persistInfo();
        }

    // VIEW AND VALIDATION /////////////////////////////////////////////////////

    public boolean isShowingTextArea()
        {
        return showTextArea;
        }

    public void setShowingTextArea(boolean show)
        {
        showTextArea = show;
        persistInfo();
        }

    public boolean isShowingAttributes()
        {
        return showAttr;
        }

    public void setShowingAttributes(boolean show)
        {
        showAttr = show;
        persistInfo();
        }

    public boolean isNaviVisible()
        {
        return isNaviVisible;
        }

    public void setNaviVisible(boolean visible)
        {
        isNaviVisible = visible;
        persistInfo();
        }

    public boolean isShowingMemoryMonitor()
        {
        return showMemoryMonitor;
        }

    public void updateMemoryMonitor(boolean show)
        {
        showMemoryMonitor = show;
        persistInfo();
        }

    /** the class name of the chosen look and feel, null for the default one */
    public String getLookAndFeel()
        {
        return LaF;
        }

    public void updateLookAndFeel(String lafClassName)
        {
        LaF = lafClassName;
        persistInfo();
        }

    public Rectangle getEditorSize()
        {
        // A copy is returned and a copy is stored (below), so callers never share the stored
        // rectangle.
        return new Rectangle(editorSize);
        }

    public void updateEditorSize(Rectangle bounds)
        {
        editorSize = new Rectangle(bounds);
        persistInfo();
        }

    public boolean isValidating()
        {
        return isValidating;
        }

    public void setValidating(boolean validating)
        {
        isValidating = validating;
        persistInfo();
        }

    public boolean performDTDReadCheck()
        {
        return performDTDReadCheck;
        }

    public void setPerformDTDReadCheck(boolean check)
        {
        performDTDReadCheck = check;
        persistInfo();
        }

    public boolean performDTDMissingCheck()
        {
        return performDTDMissingCheck;
        }

    public void setPerformDTDMissingCheck(boolean check)
        {
        performDTDMissingCheck = check;
        persistInfo();
        }

    /** whether attributes with DTD default values are added on loading */
    public boolean isSettingDefaults()
        {
        return defaultAttributePolicy;
        }

    public void allowDefaults(boolean allow)
        {
        defaultAttributePolicy = allow;
        persistInfo();
        }

    public short getMask()
        {
        return mask;
        }

    public void setMask(short newMask)
        {
        mask = newMask;
        persistInfo();
        }

    public boolean isXPathDebuggerEnabled()
        {
        return xpathDebuggerEnabled;
        }

    public void setXPathDebuggerEnabled(boolean enabled)
        {
        // Kept in memory only and never written to the file.
        xpathDebuggerEnabled = enabled;
        }

    public short getConcMode()
        {
        return concMode;
        }

    public void updateConcMode(short mode)
        {
        concMode = mode;
        persistInfo();
        }

    public ExportOptions getExportOptions()
        {
        // Returns the stored object itself; changes made to it reach the file only with the next
        // persistInfo.
        return exportOptions;
        }

    public void updateExportOptions(ExportOptions options)
        {
        // The given object is kept, not copied.
        exportOptions = options;
        persistInfo();
        }

    // KEYBOARD ////////////////////////////////////////////////////////////////

    /** the name of the active auxiliary keyboard */
    public String getKeyboard()
        {
        return keyboard;
        }

    public void updateKeyboard(String name)
        {
        keyboard = name;
        persistInfo();
        }

    public int getHotKey1()
        {
        return hotKey1;
        }

    /** the second key of the switch, -1 if there is none */
    public int getHotKey2()
        {
        return hotKey2;
        }

    public void updateHotKeys(int key1, int key2)
        {
        hotKey1 = key1;
        hotKey2 = key2;
        persistInfo();
        }

    // SVG /////////////////////////////////////////////////////////////////////

    public Color getSVGBGColor()
        {
        return svgBGColor;
        }

    public void setSVGBGColor(Color color)
        {
        svgBGColor = color;
        persistInfo();
        }

    public boolean isSVGAntialise()
        {
        return svgAntialise;
        }

    public void setSVGAntialise(boolean antialise)
        {
        svgAntialise = antialise;
        persistInfo();
        }

    public int getSVGHGap()
        {
        return svgHGap;
        }

    public void setSVGHGap(int gap)
        {
        svgHGap = gap;
        persistInfo();
        }

    public int getSVGVGap()
        {
        return svgVGap;
        }

    public void setSVGVGap(int gap)
        {
        svgVGap = gap;
        persistInfo();
        }

    public Insets getSVGMargins()
        {
        // A clone is returned, so the caller's changes do not alter the stored margins.
        return (Insets) svgMargins.clone();
        }

    public void setSVGMargins(int top, int left, int bottom, int right)
        {
        svgMargins = new Insets(top, left, bottom, right);
        persistInfo();
        }
    }
