package clark.multiApply;

import clark.common.ClarkRuntime;
import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;

import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * The registry of the tools, by their ids in MDefs: the tool name (which also names the query DTD,
 * name in lower case + "query.dtd", and the tool folders), the root tag of the tool's queries,
 * the default corpus, the folders for queries and results, the suffix of result documents, and
 * which output options (overwrite, united output, result DTD) the tool offers.
 * <p>
 * Query and result folders are local paths of the document index:
 * "[corpus] SYSTEM : Queries : tool" and "[corpus] SYSTEM : Results : tool".
 */
public class SIProvider {

    /** One tool of the registry. */
    private static class Tool {
        /**
         * The id under which MDefs and the callers know the tool; the lookups below compare
         * against it.
         */
        final int id;
        /**
         * Unique ignoring case: getToolID returns the first tool whose name matches, so a second
         * entry with the same name could never be found by name.
         */
        final String name;
        /**
         * The root tag of the tool's queries. It is matched ignoring case, since the tags here mix
         * cases (e.g. "InsertChildQuery" and "sortquery").
         */
        final String tag;
        /** has its own query and result folders */
        final boolean hasFolders;
        /** modifies the source documents, so a result may overwrite them */
        final boolean modifying;
        /**
         * When true, getDisableDTD stops the user from choosing a result DTD.
         */
        final boolean disableDTD;
        /**
         * Not unique: "_gram", "_ins", "_rem" and "_mq" are each shared by two or more tools, so a
         * result name does not tell which tool made it.
         */
        final String suffix;

        Tool(int id, String name, String tag, boolean hasFolders, boolean modifying,
             boolean disableDTD, String suffix) {
            this.id = id;
            this.name = name;
            this.tag = tag;
            this.hasFolders = hasFolders;
            this.modifying = modifying;
            this.disableDTD = disableDTD;
            this.suffix = suffix;
        }
    }

    /**
     * Order matters: every lookup returns the first match, and getToolsList lists the tools in
     * this order.
     */
    private static final Tool[] TOOLS = {
        new Tool(MDefs.DIALOG_CONCORDANCE, "Concordance", "concordancequery", true, false, false, "_conc"),
        new Tool(MDefs.DIALOG_CONSTRAINTS, "Constraints", "constraintsquery", true, true, false, "_const"),
        new Tool(MDefs.DIALOG_ENTITY_CONVERTER, "EntityConverter", "EntityConverterQuery", true, true, false, "_ent"),
        new Tool(MDefs.DIALOG_EXTRACT, "Extract", "extractquery", true, false, false, "_extr"),
        new Tool(MDefs.DIALOG_GRAMMAR, "Grammar", "grammarquery", true, true, false, "_gram"),
        new Tool(MDefs.DIALOG_GRAMMAR_GROUP, "GrammarGroup", "grammargroupquery", true, true, false, "_gram"),
        new Tool(MDefs.DIALOG_INSERT_ATTRIBUTE, "InsertAttribute", "InsertAttributeQuery", true, true, false, "_ins"),
        new Tool(MDefs.DIALOG_INSERT_CHILD, "InsertChild", "InsertChildQuery", true, true, false, "_ins"),
        new Tool(MDefs.DIALOG_INSERT_PARENT, "InsertParent", "InsertParentQuery", true, true, false, "_ins"),
        new Tool(MDefs.DIALOG_INSERT_SIBLING, "InsertSibling", "InsertSiblingQuery", true, true, false, "_ins"),
        new Tool(MDefs.DIALOG_XML_SEARCH, "Search", "searchquery", false, false, false, "_search"),
        new Tool(MDefs.DIALOG_REMOVE, "Remove", "removequery", true, true, false, "_rem"),
        new Tool(MDefs.DIALOG_REMOTEQUERY_CALL, "RemoteQueryCall", "remotequerycallquery", false, true, false, "_rem"),
        new Tool(MDefs.DIALOG_RENAME, "Rename", "renamequery", true, true, false, "_ren"),
        new Tool(MDefs.DIALOG_REPLACE, "TextReplace", "textreplacequery", true, true, false, "_repl"),
        new Tool(MDefs.DIALOG_SORT, "Sort", "sortquery", true, true, false, "_sort"),
        new Tool(MDefs.DIALOG_STATISTIC, "Statistics", "statisticsquery", true, false, true, "_stat"),
        new Tool(MDefs.DIALOG_XSLT, "XSLT", "xsltquery", true, true, false, "_xslt"),
        new Tool(MDefs.DIALOG_XPATH_TRANSFORMATION, "XPathTransformation", "XPathTransformationquery", true, true, false, "_tr"),
        new Tool(MDefs.DIALOG_NN, "NeuralNetwork", "neuralnetworkquery", true, true, false, "_nn"),
        new Tool(MDefs.DIALOG_MULTIQUERY, "MultiQuery", "multiquery", true, true, false, "_mq"),
        new Tool(MDefs.DIALOG_MULTIQUERY_EX, "MultiQueryEx", "multiqueryex", true, true, false, "_mq"),
        new Tool(MDefs.DIALOG_EXTERNAL_CALL, "ExternalProgramCall", "externalprogramquery", true, true, false, "_ext"),
        new Tool(MDefs.DIALOG_DEPENDENCY_PARSER, "DependencyParser", "dependencyparserquery", false, true, false, "_dep"),
    };

    /**
     * A linear scan is enough for a table this small. Null means the id is no tool, and each
     * caller picks its own answer for that case.
     */
    private static Tool find(int toolID) {
        for (int i = 0; i < TOOLS.length; i++)
            if (TOOLS[i].id == toolID)
                return TOOLS[i];
        return null;
    }

    /** The name of the tool, or "" for an id that is no tool. */
    public static String getDefaultToolName(int toolID) {
        Tool t = find(toolID);
        return (t == null) ? "" : t.name;
    }

    /** The id of the named tool (case is ignored), or -1. */
    public static int getToolID(String toolName) {
        if (toolName == null)
            return -1;
        // Trimmed so that " Sort " finds Sort. A null name gives -1, as an unknown one does.
        toolName = toolName.trim();
        for (int i = 0; i < TOOLS.length; i++)
            if (TOOLS[i].name.equalsIgnoreCase(toolName))
                return TOOLS[i].id;
        return -1;
    }

    /** The tool whose queries have the given root tag, or null. */
    public static String getToolNameByTagName(String tagName) {
        // A null tagName matches nothing, because equalsIgnoreCase(null) is false.
        for (int i = 0; i < TOOLS.length; i++)
            if (TOOLS[i].tag.equalsIgnoreCase(tagName))
                return TOOLS[i].name;
        return null;
    }

    /**
     * The tools that keep queries and results in their own folders of every corpus. The neural
     * network tool is listed only when it is switched on.
     */
    public static String[] getToolsList() {
        LinkedList<String> list = new LinkedList<String>();
        for (int i = 0; i < TOOLS.length; i++) {
            if (!TOOLS[i].hasFolders)
                continue;
            // The neural network tool keeps its entry in the table, so it can still be found by id
            // or name when the flag is off.
            if (TOOLS[i].id == MDefs.DIALOG_NN && !ClarkRuntime.useNeuralNetwork)
                continue;
            list.add(TOOLS[i].name);
        }
        return list.toArray(new String[list.size()]);
    }

    /** Only tools that modify their source documents may overwrite them with the result. */
    public static boolean canOverwrite(int toolID) {
        Tool t = find(toolID);
        // An unknown id cannot overwrite.
        return t != null && t.modifying;
    }

    /** United output (all results in one document) is only for tools that build new documents. */
    public static boolean getDisableUnion(int toolID) {
        Tool t = find(toolID);
        // Unknown ids get union disabled, the opposite default from canOverwrite.
        return t == null || t.modifying;
    }

    /** Tools whose results have a fixed DTD offer no choice of the result DTD. */
    public static boolean getDisableDTD(int toolID) {
        Tool t = find(toolID);
        return t != null && t.disableDTD;
    }

    /** The suffix added to the names of result documents. */
    public static String getExtensionSufix(int toolID) {
        Tool t = find(toolID);
        // Unknown ids get "_res", so result names always carry a suffix.
        return (t == null) ? "_res" : t.suffix;
    }

    /** The default corpus of a document manager type (AbstractDocumentManager.*_MANAGER). */
    public static String getDefaultCorpusName(int managerType) {
        // Any manager type other than grammar or constraint gets the general default corpus.
        switch (managerType) {
            case AbstractDocumentManager.GRAMMAR_MANAGER:
                return AbstractDocumentManager.DEFAULT_GRAMMAR_CORPUS_NAME;
            case AbstractDocumentManager.CONSTRAINT_MANAGER:
                return AbstractDocumentManager.DEFAULT_CONST_CORPUS_NAME;
            default:
                return AbstractDocumentManager.DEFAULT_CORPUS_NAME;
        }
    }

    // ---------------------------------------------------------------- folders

    /** "[corpus] SYSTEM : Queries" */
    public static String getQueryFolder(String corpusName) {
        return "[" + corpusName + "] " + DocumentManager.QUERIES_ROOT_GROUP;
    }

    /** "[corpus] SYSTEM : Queries : tool" */
    public static String getQueryFolder(String corpusName, String toolName) {
        // Example: corpus "c1" and tool "Sort" give "[c1] SYSTEM : Queries : Sort".
        return getQueryFolder(corpusName) + DocumentUtils.GROUP_SEP + toolName;
    }

    public static String getQueryFolder(String corpusName, int toolID) {
        // An id that is no tool gives "" as the tool name, and that "" is still appended after the
        // separator. getResultFolder instead leaves the separator off.
        return getQueryFolder(corpusName, getDefaultToolName(toolID));
    }

    /** "[corpus] SYSTEM : Results : tool"; "[corpus] SYSTEM : Results" for an id that is no tool. */
    public static String getResultFolder(String corpusName, int toolID) {
        String folder = "[" + corpusName + "] " + DocumentManager.RESULT_ROOT_GROUP;
        String name = getDefaultToolName(toolID);
        if (name.length() > 0)
            folder += DocumentUtils.GROUP_SEP + name;
        return folder;
    }

    public static String getDefaultResultFolder(int toolID) {
        return getResultFolder(AbstractDocumentManager.DEFAULT_CORPUS_NAME, toolID);
    }

    public static String getDefaultResultToolFolder(String toolName) {
        return getResultFolder(AbstractDocumentManager.DEFAULT_CORPUS_NAME, getToolID(toolName));
    }

    /**
     * The XPath (over the document index) of the group a tool starts in: the tool's query folder
     * of the default corpus for a tool, the default corpus otherwise.
     */
    public static String getDefaultCurrentToolGroup(int toolID) {
        // This checks find rather than the name, so an id that is no tool starts in the corpus
        // itself, not in a query folder with an empty name.
        if (find(toolID) != null)
            return DocumentUtils.local2XPath(getQueryFolder(AbstractDocumentManager.DEFAULT_CORPUS_NAME, toolID));
        return DocumentUtils.local2XPath("[" + AbstractDocumentManager.DEFAULT_CORPUS_NAME + "]");
    }

    /**
     * The query folder element of the tool in the corpus. If the corpus lacks it, the corpus group,
     * and then the Corpuses node, is returned, so the caller always gets a tree root.
     */
    public static Element getToolFolder(String corpusName, String toolName) {
        DocumentManager docManager = DocumentManager.getManager();
        // A null corpus means the default corpus.
        if (corpusName == null)
            corpusName = AbstractDocumentManager.DEFAULT_CORPUS_NAME;
        Element folder = docManager.findGroupNode(getQueryFolder(corpusName, toolName));
        // Falls back from the tool folder to the corpus group and then to the Corpuses node, so a
        // corpus without the tool's folder still opens somewhere usable.
        if (folder == null)
            folder = docManager.getFileGroupRoot(corpusName);
        if (folder == null)
            folder = docManager.getRootCorpusesNode();
        return folder;
    }
}
