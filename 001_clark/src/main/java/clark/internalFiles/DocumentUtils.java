package clark.internalFiles;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.MenuCommandHandler;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Names, paths, groups and dates of the internal documents.
 * <p>
 * The index (see AbstractDocumentManager) holds
 * fileIndex / Corpuses / fileGroup[@name=corpus] / fileGroup[@name=group] ... / entry(text = document).
 * A group is addressed by its local path "[corpus] group : subgroup : ...", e.g.
 * "[Root] SYSTEM : Queries : Concordance"; the corpus itself is "[Root]". The matching XPath over
 * the index root is "/Corpuses/fileGroup[@name = "Root"]/fileGroup[@name = "SYSTEM"]...".
 * A document of a corpus is named "[corpus]document".
 */
public class DocumentUtils {

    /**
     * Separates group names in a local path. local2XPath splits on it and getLocalPath writes it,
     * so both must use this same string.
     */
    public static final String GROUP_SEP = " : ";
    /** Separates the name and the group in the result of getValidSaveName. */
    public static final String NAME_GROUP_SEP = ":::";

    /**
     * These are the SYSTEM subgroups that isFolderRequired protects. Queries and Results also have
     * protected tool folders.
     */
    private static final String[] SYSTEM_SUBGROUPS = {"Queries", "Results", "Index Schemas", "Search Queries"};

    // ---------------------------------------------------------------- corpus and document names

    public static String unifyCorpusAndDoc(String corpusName, String docName) {
        // This is the inverse of splitCorpusAndDoc: ("Root", "a") gives "[Root]a".
        return "[" + corpusName + "]" + docName;
    }

    /**
     * Splits "[corpus]document" into {corpus, document}. A name without the "[corpus]" prefix
     * belongs to the default corpus.
     */
    public static String[] splitCorpusAndDoc(String corpusAndDoc) {
        return split(corpusAndDoc, AbstractDocumentManager.DEFAULT_CORPUS_NAME);
    }

    public static String[] splitCorpusAndGram(String corpusAndGram) {
        return split(corpusAndGram, AbstractDocumentManager.DEFAULT_GRAMMAR_CORPUS_NAME);
    }

    public static String[] splitCorpusAndConst(String corpusAndConst) {
        return split(corpusAndConst, AbstractDocumentManager.DEFAULT_CONST_CORPUS_NAME);
    }

    /**
     * The corpus ends at the first ']', so "[Root]a]b" gives {"Root", "a]b"}. A name that starts
     * with '[' but has no ']' is kept whole under the default corpus.
     */
    private static String[] split(String name, String defaultCorpus) {
        if (name.startsWith("[")) {
            int end = name.indexOf(']');
            if (end != -1)
                return new String[]{name.substring(1, end), name.substring(end + 1)};
        }
        return new String[]{defaultCorpus, name};
    }

    /**
     * Splits "name:::group" (see getValidSaveName) into {name, group}.
     */
    public static String[] spiltDocAndGroupPath(String docAndGroupPath) {
        // Without ':::' the whole string is the name and the group is "".
        int i = docAndGroupPath.lastIndexOf(NAME_GROUP_SEP);
        if (i == -1)
            return new String[]{docAndGroupPath, ""};
        return new String[]{docAndGroupPath.substring(0, i),
                            docAndGroupPath.substring(i + NAME_GROUP_SEP.length())};
    }

    /**
     * The data file of a document, relative to the data folder. The same corpus and document always
     * give the same file, so saving a document again replaces its file. Characters other than ASCII
     * letters and digits are written as _XXXX (hex), so the file name is valid and unique.
     */
    public static String generateFileName(String corpusName, String docName) {
        if (corpusName == null)
            corpusName = AbstractDocumentManager.DEFAULT_CORPUS_NAME;
        // An escaped piece never holds two '_' in a row, so "__" only occurs as the separator.
        // ("Root", "My Doc") gives "Root__My_0020Doc.xml".
        return fileSafe(corpusName) + "__" + fileSafe(docName) + ".xml";
    }

    private static String fileSafe(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                b.append(c);
            else {
                String hex = Integer.toHexString(c).toUpperCase();
                // A char is 16 bits, so its hex has at most four digits. Padding to four makes
                // each escape a fixed "_XXXX": ' ' gives "_0020" and '_' gives "_005F".
                b.append('_').append("0000".substring(hex.length())).append(hex);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- dates

    /** A time stamp: the milliseconds since 1970, as the index stores it in the "t" attribute. */
    public static String generateDate() {
        return Long.toString(System.currentTimeMillis());
    }

    /** A readable form of a time stamp; anything that is not a number is returned as it is. */
    public static String normalizeDate(String time) {
        try {
            long t = Long.parseLong(time.trim());
            // A new SimpleDateFormat is made on each call, so no instance is shared between
            // threads. The JVM's default time zone is used.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
        } catch (Exception e) {
            return time;
        }
    }

    // ---------------------------------------------------------------- XPath helpers

    /** Makes a string fit into a double-quoted MainXPath literal (a quote is written ^"). */
    public static String normStr(String s) {
        if (s == null)
            return "";
        // Only quotes are changed. Null gives an empty literal.
        return s.replace("\"", "^\"");
    }

    /** The string values of the given nodes (text, attribute or element content). */
    public static LinkedList<String> nodes2list(LinkedList<Node> nodes) {
        LinkedList<String> result = new LinkedList<String>();
        for (Node n : nodes) {
            // For an element, getTextContent joins the text of all its descendants.
            if (n.getNodeType() == Node.ELEMENT_NODE)
                result.add(n.getTextContent());
            else
                result.add(n.getNodeValue());
        }
        return result;
    }

    /**
     * "[Root] SYSTEM : Queries" gives
     * /Corpuses/fileGroup[@name = "Root"]/fileGroup[@name = "SYSTEM"]/fileGroup[@name = "Queries"].
     * A path without the "[corpus]" prefix is taken as a path of the default corpus.
     */
    public static String local2XPath(String localPath) {
        if (localPath == null)
            return null;
        localPath = localPath.trim();
        String corpus = AbstractDocumentManager.DEFAULT_CORPUS_NAME;
        String rest = localPath;
        // A '[' without ']' stays in rest and is read as a group name of the default corpus.
        if (localPath.startsWith("[")) {
            int end = localPath.indexOf(']');
            if (end != -1) {
                corpus = localPath.substring(1, end);
                rest = localPath.substring(end + 1).trim();
            }
        }
        StringBuffer xpath = new StringBuffer("/Corpuses/fileGroup[@name = \"" + normStr(corpus) + "\"]");
        if (rest.length() > 0) {
            // String.split takes a regex, but " : " has no special characters, so it splits
            // literally. Each name is trimmed and escaped.
            String[] groups = rest.split(GROUP_SEP);
            for (int i = 0; i < groups.length; i++)
                xpath.append("/fileGroup[@name = \"").append(normStr(groups[i].trim())).append("\"]");
        }
        return xpath.toString();
    }

    /**
     * The local path of a group: "[corpus] g1 : g2". The Corpuses node gives "", a node outside the
     * corpora gives null.
     */
    public static String getLocalPath(Element group) {
        if (group == null)
            return null;
        LinkedList<String> names = new LinkedList<String>();
        Node n = group;
        // Walks up to the Corpuses element. Any element other than fileGroup on the way means the
        // node is not a group.
        while (n != null && n.getNodeType() == Node.ELEMENT_NODE && !"Corpuses".equals(n.getNodeName())) {
            if (!"fileGroup".equals(n.getNodeName()))
                return null;
            names.addFirst(((Element) n).getAttribute("name"));
            n = n.getParentNode();
        }
        // Reaching the document or a non-element without meeting Corpuses gives null.
        if (n == null || n.getNodeType() != Node.ELEMENT_NODE)
            return null;
        if (names.size() == 0)
            return "";
        // The topmost fileGroup is the corpus. Corpuses/Root/SYSTEM/Queries gives "[Root] SYSTEM :
        // Queries", the form local2XPath reads back.
        StringBuffer b = new StringBuffer("[" + names.removeFirst() + "]");
        for (int i = 0; i < names.size(); i++)
            b.append(i == 0 ? " " : GROUP_SEP).append(names.get(i));
        return b.toString();
    }

    /**
     * The local path of the group the XPath selects in the index, or null if it selects nothing.
     */
    public static String getLocalPath(String xpath, Element index) {
        if (xpath == null || xpath.trim().length() == 0 || index == null)
            return null;
        Element el = findElement(xpath, index);
        if (el == null)
            return null;
        return getLocalPath(el);
    }

    /** The XPath of a group over the index root (as kept by SysInfo for the current groups). */
    public static String getLocalXPath(Element group) {
        String path = getLocalPath(group);
        // Both the Corpuses node and a node outside it map to "/Corpuses".
        if (path == null || path.length() == 0)
            return "/Corpuses";
        return local2XPath(path);
    }

    private static Element findElement(String xpath, Element index) {
        try {
            LinkedList<Node> ll = MainXPath.processXPath(xpath, index);
            // Only the first match counts. An XPath error, or a first match that is not an
            // element, gives null.
            if (ll.size() > 0 && ll.getFirst().getNodeType() == Node.ELEMENT_NODE)
                return (Element) ll.getFirst();
        } catch (Exception e) {
        }
        return null;
    }

    /** The child group of context with the given name, or null. */
    public static Element findGroup(Element context, String name) {
        // Only direct children are searched. The name must not be null.
        for (Node n = context.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "fileGroup".equals(n.getNodeName())
                    && name.equals(((Element) n).getAttribute("name")))
                return (Element) n;
        }
        return null;
    }

    // ---------------------------------------------------------------- tree paths

    /**
     * The tree path from the Corpuses node down to the given node, as FileTreeModel shows it;
     * null if the node is not under Corpuses.
     */
    public static TreePath getTreePath(Node node) {
        LinkedList<Object> path = new LinkedList<Object>();
        Node n = node;
        // Unlike getLocalPath, any element is accepted, so entries get a path too. Corpuses itself
        // gives a path of one.
        while (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
            path.addFirst(n);
            if ("Corpuses".equals(n.getNodeName()))
                return new TreePath(path.toArray());
            n = n.getParentNode();
        }
        return null;
    }

    /** The tree path of the group the XPath selects in the index, or null. */
    public static TreePath stringToTreePath(String xpath, Element index) {
        if (xpath == null || xpath.trim().length() == 0 || index == null)
            return null;
        Element el = findElement(xpath, index);
        if (el == null)
            return null;
        return getTreePath(el);
    }

    // ---------------------------------------------------------------- system groups

    /**
     * The tool whose query folder holds the group: a group under "[corpus] SYSTEM : Queries : tool"
     * gives the tool's id; any other group gives -1.
     */
    public static int determineToolID(Element group) {
        String path = getLocalPath(group);
        if (path == null || !path.startsWith("["))
            return -1;
        // getLocalPath always writes ']' right after the corpus, so the corpus name ends at the
        // first ']'.
        String corpus = path.substring(1, path.indexOf(']'));
        String queries = SIProvider.getQueryFolder(corpus);
        // Matching queries + GROUP_SEP makes the Queries folder itself give -1. It also stops a
        // sibling whose name merely starts the same from matching.
        if (!path.startsWith(queries + GROUP_SEP))
            return -1;
        String tool = path.substring(queries.length() + GROUP_SEP.length());
        // Only the first group below Queries names the tool, so deeper subgroups belong to the
        // same tool.
        int i = tool.indexOf(GROUP_SEP);
        if (i != -1)
            tool = tool.substring(0, i);
        return SIProvider.getToolID(tool);
    }

    /** The tool of the query folder that holds the given entry, or -1. */
    public static int getFolderProcessor(Element entry) {
        Node parent = entry.getParentNode();
        if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE)
            return -1;
        return determineToolID((Element) parent);
    }

    /**
     * The groups the system keeps for every corpus (the corpus itself, SYSTEM, its Queries,
     * Results, Index Schemas and Search Queries, and the tool folders of Queries and Results) may
     * not be removed.
     */
    public static boolean isFolderRequired(Element group) {
        String path = getLocalPath(group);
        // The Corpuses node and nodes outside the corpora count as required and can not be
        // removed.
        if (path == null || path.length() == 0)
            return true;
        int end = path.indexOf(']');
        String rest = path.substring(end + 1).trim();
        // A path of only "[corpus]" is the corpus itself.
        if (rest.length() == 0)
            return true;
        String[] parts = rest.split(GROUP_SEP);
        if (!parts[0].equals(DocumentManager.SYSTEM_ROOT_GROUP))
            return false;
        if (parts.length == 1)
            return true;
        boolean known = false;
        for (int i = 0; i < SYSTEM_SUBGROUPS.length; i++)
            known |= SYSTEM_SUBGROUPS[i].equals(parts[1]);
        if (!known)
            return false;
        if (parts.length == 2)
            return true;
        // Tool folders count only directly under Queries or Results. "[Root] SYSTEM : Results : X"
        // is required when X is in the tools list.
        if (parts.length == 3 && (parts[1].equals("Queries") || parts[1].equals("Results"))) {
            String[] tools = SIProvider.getToolsList();
            for (int i = 0; i < tools.length; i++)
                if (tools[i].equals(parts[2]))
                    return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- dialogs

    /**
     * Asks for the name of a new group inside current; returns null on cancel. A name that is
     * empty, holds the path separator or is taken by a sibling is asked again.
     */
    public static String getNewGroupName(Component parent, String defName, Element current, String toolName) {
        String name = defName;
        while (true) {
            // After an error, the dialog shows the last typed name again.
            name = JOptionPane.showInputDialog(parent, "Enter the name of the new group:",
                    name == null ? "" : name);
            if (name == null)
                return null;
            name = name.trim();
            // ':' is excluded because both GROUP_SEP and NAME_GROUP_SEP use it, and '[' and ']'
            // because they mark the corpus. The name is trimmed first and compared only with the
            // children of current.
            String error = null;
            if (name.length() == 0)
                error = "The group name can not be empty!";
            else if (name.indexOf(':') != -1 || name.indexOf('[') != -1 || name.indexOf(']') != -1)
                error = "The group name can not contain ':', '[' or ']'!";
            else if (findGroup(current, name) != null)
                error = "The group '" + name + "' already exists!";
            if (error == null)
                return name;
            JOptionPane.showMessageDialog(parent, error, "Invalid Group Name", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Asks for the name of a new corpus; returns null on cancel. Empty names and names in use are
     * asked again.
     */
    public static String getNewCorpusName(Component parent, String defName, LinkedList<String> existing) {
        String name = defName;
        while (true) {
            name = JOptionPane.showInputDialog(parent, "Enter the name of the new corpus:",
                    name == null ? "" : name);
            if (name == null)
                return null;
            name = name.trim();
            // Corpus names follow the same character rules as group names. A null existing list
            // skips the name-in-use check, which is case-sensitive.
            String error = null;
            if (name.length() == 0)
                error = "The corpus name can not be empty!";
            else if (name.indexOf(':') != -1 || name.indexOf('[') != -1 || name.indexOf(']') != -1)
                error = "The corpus name can not contain ':', '[' or ']'!";
            else if (existing != null && existing.contains(name))
                error = "The corpus '" + name + "' already exists!";
            if (error == null)
                return name;
            JOptionPane.showMessageDialog(parent, error, "Invalid Corpus Name", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Asks for the name and the group under which the current document is saved. Returns
     * "name:::group" (see spiltDocAndGroupPath), or null when the user cancels. While an indexing
     * schema or a search query is being worked on (MenuCommandHandler's flags), a document of its
     * DTD goes to the fixed system group, and an invalid one throws an IllegalStateException.
     */
    public static String getValidSaveName() {
        Memory memory = Memory.getMemory();
        Long docIndex = memory.getCurrent();
        String name = memory.getDocumentDescription(docIndex);
        if (name != null) {
            // The description may be a file path. Only the part after the last '/' or '\' is
            // offered as the name.
            int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            if (slash != -1)
                name = name.substring(slash + 1);
        }
        DocumentManager docManager = DocumentManager.getManager();
        Element index = docManager.getIndex();
        String fixedGroup = null;
        String dtd = memory.getDocumentDTDName(docIndex);
        // If both flags are set, the indexing schema wins. With neither set, the test below is
        // false and required is not used.
        String required = MenuCommandHandler.isIndexingSchema ? "index_schema.dtd" : "SearchEngineQuery.dtd";
        if ((MenuCommandHandler.isIndexingSchema || MenuCommandHandler.isSearchQuery) && required.equals(dtd)) {
            // An invalid document throws before any dialog is shown.
            if (memory.getDocumentErrors(docIndex) != null && memory.getDocumentErrors(docIndex).hasErrors())
                throw new IllegalStateException("The document must be valid according to DTD '" + required + "'!");
            fixedGroup = "[" + AbstractDocumentManager.DEFAULT_CORPUS_NAME + "] "
                    + (MenuCommandHandler.isIndexingSchema ? DocumentManager.INDEX_SCHEMAS_PATH : DocumentManager.SEARCH_QUERY_PATH);
        }
        // The group offered first is the first of these the index has: the fixed group, the
        // document's location, the current group of SysInfo, the document's corpus, the default
        // corpus.
        String defGroup = fixedGroup;
        if (defGroup == null)
            defGroup = memory.getDocumentLocation(docIndex);
        if (defGroup == null || docManager.findGroupNode(defGroup) == null)
            defGroup = getLocalPath(SysInfo.getInstance().getCurrentGroup(), index);
        if (defGroup == null || defGroup.length() == 0)
            defGroup = "[" + memory.getDocumentCorpusName(docIndex) + "]";
        if (docManager.findGroupNode(defGroup) == null)
            defGroup = "[" + AbstractDocumentManager.DEFAULT_CORPUS_NAME + "]";
        while (true) {
            ClarkDialog dialog = new ClarkDialog(ClarkEditor.clarkFrame, "Save Document");
            dialog.setToolID(104);
            name = dialog.showDialog("Give a name for the document: ", name,
                    docManager.getRootCorpusesNode(), defGroup, "Include in group:");
            if (name == null)
                return null;
            name = name.trim();
            // With a fixed group, the user's choice is ignored.
            String group = fixedGroup != null ? fixedGroup : dialog.getChoice();
            if (group == null)
                group = defGroup;
            // Kept so the dialog reopens on the last chosen group after an error or a No.
            defGroup = group;
            // ':::' is rejected because it separates the name from the group in the result.
            if (name.length() == 0 || name.indexOf(NAME_GROUP_SEP) != -1) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Please, enter a valid name for the document!",
                        "Name not valid", JOptionPane.ERROR_MESSAGE);
                continue;
            }
            String corpusName = docManager.getCorpusName(group);
            if (corpusName == null)
                corpusName = AbstractDocumentManager.DEFAULT_CORPUS_NAME;
            // Saving again under the document's own name and corpus needs no overwrite question.
            // isAvailable returning true is treated as the name being taken.
            boolean sameDoc = name.equals(memory.getDocumentDescription(docIndex))
                    && corpusName.equals(memory.getDocumentCorpusName(docIndex));
            if (sameDoc || !docManager.isAvailable(corpusName, name))
                return name + NAME_GROUP_SEP + group;
            int option = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                    "Document '" + name + "' already exists! Overwrite?", "Name Clash",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (option == JOptionPane.YES_OPTION)
                return name + NAME_GROUP_SEP + group;
            // Cancel or closing the dialog ends saving. No asks for the name again.
            if (option != JOptionPane.NO_OPTION)
                return null;
        }
    }
}
