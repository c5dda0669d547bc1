package clark.index;

import clark.fa.Dictionary;
import clark.memory.Memory;
import clark.tfsa.TripleFSAEngine;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.xpath.MainXPath;
import clark.xpath.StringFunctions;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One repository of a document index. The target nodes are selected by xpath; the value
 * expression, evaluated at each target, gives the text that is indexed. With a tokenizer the text
 * is split into tokens (only those of the chosen categories are kept when categories is not
 * empty), else the whole text is one key.
 *
 * searchTree maps every key (as a token value, see addKey) to a row number; locations[row]
 * lists the numbers of the targets that hold the key, and paths[n] is the position of target n
 * in the document (see RepositoryUtils). The data is written and read by RepositoryUtils;
 * nodesPool is rebuilt from paths after loading.
 */
public class IndexRepository implements Serializable {

    int[][] locations;
    int tableLength;
    int[][] paths;
    String xpath;
    String value;
    Dictionary searchTree;
    String tokenizer;
    HashSet categories;
    boolean useNorm;
    transient Node[] nodesPool;

    /** Reads a repository saved by RepositoryUtils. */
    public IndexRepository(String fileName) throws Exception {
        RepositoryUtils.readFromFile(fileName, this);
    }

    public IndexRepository(String xpath, String value, String tokenizer, HashSet cats, boolean norm) {
        this.xpath = xpath;
        this.value = value;
        this.tokenizer = tokenizer;
        this.categories = cats;
        this.useNorm = norm;
        this.locations = new int[0][];
        this.paths = new int[0][];
        this.nodesPool = new Node[0];
        this.tableLength = 0;
        this.searchTree = new Dictionary();
    }

    /**
     * Indexes the document under root: every target of xpath with the keys of its value.
     */
    public void processDocument(Element root) throws Exception {
        LinkedList targets = MainXPath.processXPath(xpath, root);
        // Every call replaces all earlier data, so processing again does not mix two runs.
        paths = new int[targets.size()][];
        nodesPool = new Node[targets.size()];
        // Starts with 16 rows; addKey doubles the table when it is full.
        locations = new int[16][];
        tableLength = 0;
        searchTree = new Dictionary();

        Tokenizer tk = null;
        if (tokenizer != null) {
            tk = Memory.getMemory().getTokenizer(tokenizer);
            if (tk == null)
                throw new Exception("Tokenizer '" + tokenizer + "' not found!");
        }

        for (int t = 0; t < targets.size(); t++) {
            Node target = (Node) targets.get(t);
            nodesPool[t] = target;
            paths[t] = getPath(target, root);

            // A missing or blank value expression indexes the string value of the target itself.
            String expr = value == null || value.trim().length() == 0 ? "." : value;
            LinkedList vals = MainXPath.toList(MainXPath.processXPathCanonical(expr, target));
            for (Iterator it = vals.iterator(); it.hasNext();) {
                Object o = it.next();
                // Node results use their string value; any other result uses toString().
                String text = o instanceof Node ? StringFunctions.getStringValue((Node) o) : o.toString();
                if (tk == null) {
                    // Without a tokenizer, the whole trimmed text is a single key; blank texts are
                    // dropped in addKey.
                    addKey(text.trim(), t);
                    continue;
                }
                LinkedList tokens = useNorm ? tk.tokenizeNorm(text) : tk.tokenize(text);
                for (Iterator ti = tokens.iterator(); ti.hasNext();) {
                    Toke toke = (Toke) ti.next();
                    // A null or empty category set keeps every token.
                    if (categories != null && categories.size() > 0 && !categories.contains(toke.getCat()))
                        continue;
                    addKey(toke.getValue(), t);
                }
            }
        }

        // The table is cut to its used length.
        int[][] used = new int[tableLength][];
        System.arraycopy(locations, 0, used, 0, tableLength);
        locations = used;
    }

    /**
     * Records that target number t holds key.
     */
    private void addKey(String key, int t) throws Exception {
        // Empty keys are dropped before enhancement, so they never get a row.
        if (key == null || key.length() == 0)
            return;
        // Keys are stored as token values in the form the search automata read (IndexInfo wraps
        // a query in quotes and builds it with the same enhancer).
        key = TripleFSAEngine.se.enhanceString('"' + key + '"');
        int row;
        int state = searchTree.getNext(searchTree.getRootState(), key);
        // A key already in the tree reuses its row; getNext returns -1 when there is no path.
        if (state != -1 && searchTree.isFinal(state)) {
            row = ((Integer) searchTree.getReturnObject(state)).intValue();
        } else {
            // Rows are numbered 0, 1, 2 ... in the order keys are first seen.
            row = tableLength++;
            if (row == locations.length) {
                int[][] grown = new int[locations.length * 2][];
                System.arraycopy(locations, 0, grown, 0, locations.length);
                locations = grown;
            }
            locations[row] = new int[0];
            searchTree.addWord(key, new Integer(row));
        }
        int[] rec = locations[row];
        // Each target is listed at most once per row. Targets are added in increasing t, so each
        // row stays sorted ascending.
        for (int i = 0; i < rec.length; i++)
            if (rec[i] == t)
                return;
        int[] newRec = new int[rec.length + 1];
        System.arraycopy(rec, 0, newRec, 0, rec.length);
        newRec[rec.length] = t;
        locations[row] = newRec;
    }

    /**
     * The path of node below root in the form RepositoryUtils reads back: entry 0 stands for root,
     * then 1-based child positions; an attribute ends with -(k+1) for attribute number k.
     */
    private static int[] getPath(Node node, Element root) {
        LinkedList steps = new LinkedList();
        Node cur = node;
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            Element owner = ((Attr) node).getOwnerElement();
            NamedNodeMap attrs = owner.getAttributes();
            for (int k = 0; k < attrs.getLength(); k++)
                if (attrs.item(k) == node || attrs.item(k).getNodeName().equals(node.getNodeName())) {
                    steps.addFirst(new Integer(-(k + 1)));
                    break;
                }
            cur = owner;
        }
        // Example: the first child of root's second child gives {0, 2, 1}; that node's attribute
        // number 0 gives {0, 2, 1, -1}.
        while (cur != null && cur != root) {
            Node parent = cur.getParentNode();
            // A node that is not under root has no path.
            if (parent == null)
                return null;
            NodeList childs = parent.getChildNodes();
            // This stays 0 if cur is not found among its parent's children.
            int pos = 0;
            for (int i = 0; i < childs.getLength(); i++)
                if (childs.item(i) == cur) {
                    pos = i + 1;
                    break;
                }
            steps.addFirst(new Integer(pos));
            cur = parent;
        }
        // This is reached only by an attribute that has no owner element.
        if (cur == null)
            return null;
        int[] path = new int[steps.size() + 1];
        path[0] = 0;
        for (int i = 0; i < steps.size(); i++)
            path[i + 1] = ((Integer) steps.get(i)).intValue();
        return path;
    }

    public Dictionary getFa() {
        return searchTree;
    }

    /**
     * The nodes that hold the given rows (the return objects of searchTree), each once, in
     * the order of the targets.
     */
    public LinkedList getNodes(HashSet hits) {
        LinkedList result = new LinkedList();
        if (hits == null || nodesPool == null)
            return result;
        // Marking by target number drops duplicates across rows and returns the nodes in target
        // order.
        boolean[] taken = new boolean[nodesPool.length];
        for (Iterator it = hits.iterator(); it.hasNext();) {
            Object hit = it.next();
            // Hits that are not row numbers are ignored.
            if (!(hit instanceof Integer))
                continue;
            int row = ((Integer) hit).intValue();
            if (row < 0 || row >= tableLength)
                continue;
            int[] rec = locations[row];
            for (int i = 0; i < rec.length; i++)
                if (rec[i] >= 0 && rec[i] < taken.length)
                    taken[rec[i]] = true;
        }
        for (int i = 0; i < taken.length; i++)
            if (taken[i] && nodesPool[i] != null)
                result.add(nodesPool[i]);
        return result;
    }
}
