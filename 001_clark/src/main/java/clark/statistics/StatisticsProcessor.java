package clark.statistics;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Tokenizer;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the Statistics processor.
 */
public class StatisticsProcessor implements ClarkProcessor {

    ///////////////////////// Global variable /////////////////

    // Xpath query
    private GeneralNode gn;
    private KeyTableManager xpaths;
    private Tokenizer tokenizer;

    // result document
    private Document resultDoc;
    private String resultMessage;

    // word filters
    private LinkedList<String> filters;
    private LinkedList<CWord> processNodes;

    // the structure used for statistics computation
    private WordCounting avlTree;

    // the working mode
    private int mode;

    // number of nodes processed in the current document
    private long nodeCounterSeparate;
    // number of nodes processed in multiple mode
    private long nodeCounterMultiple;

    // compare and insert nodes into the tree
    private TreeInsertNodes tins;

    private boolean flag = false;
    private HashMap<String, Map<String, Integer>> diferentClassesOfSelf = new HashMap<String, Map<String, Integer>>();

    // specify where data comes from
    private int sourceMode;

    private boolean isSilentMode = false;
    private boolean[] outputFlags;
    private String processedDoc;

    // backtracking
    private boolean undoRecording = false;
    private BacktrackStack undoEvents;

    /**
     * Creates an instance of Statistics processor.
     *
     * @param query
     * @throws Exception
     */
    public StatisticsProcessor(Document query, int sourceType) throws Exception {
        sourceMode = sourceType;
        xpaths = new KeyTableManager(true, (byte) 0);
        mode = 1;
        filters = new LinkedList<String>();
        outputFlags = new boolean[]{true, true, true, true, true};
        parseDOM(query);
        nodeCounterSeparate = 0;
        nodeCounterMultiple = 0;
    }

    /**
     * Process current XML document using the Statistic algorithm.
     *
     * @param doc represents current XML document.
     * @return 'true' if the process was successfully; 'false' otherwise.
     */
    public boolean processDoc(Document doc, String docName, String dtd) {

        Element root = doc.getDocumentElement();
        LinkedList<Node> selectionNodes = MainXPath.execute(gn, root);

        // Returns before any counter, name or undo state changes, so an empty selection leaves
        // earlier results as they were.
        if (selectionNodes.size() == 0) {
            resultMessage = "No nodes selected by the XPath expression!";
            return false;
        }

        processedDoc = docName;

        // The multiple counter sums over all documents, while the separate counter holds only the
        // latest document's count.
        nodeCounterMultiple += selectionNodes.size();
        nodeCounterSeparate = selectionNodes.size();
        resultMessage = null;
        // Event code 18 must match the code popped in restoreDocument.
        if (undoRecording == true) {
            undoEvents.addEvent(18, doc);
        }

        if (tins == null) {
            tins = new TreeInsertNodes();
        }

        if (mode == 2) {
            // In multiple mode the word tree is created once and kept between calls, so the word
            // counts from every document add up until clearData.
            if (avlTree == null) {
                avlTree = new WordCounting(tokenizer, filters);
            }
            if (processNodes == null) {
                processNodes = new LinkedList<CWord>();
            }
            // Multiple mode never clears diferentClassesOfSelf or the sorter's tree, so the words
            // and groups of every document are counted together; getResult takes them with
            // finalMulty.
            tins.sortList(selectionNodes, xpaths.getKeys(), diferentClassesOfSelf);

            return true;
        }

        // Separate mode starts with an empty grouping map and word tree so each document's
        // statistics include only its own groups and words.
        diferentClassesOfSelf.clear();
        avlTree = new WordCounting(tokenizer, filters);
        LinkedList<CWord> sortedNodes = tins.sortList(selectionNodes, xpaths.getKeys(), diferentClassesOfSelf);
        tins.clear();
        processNodes = prepareStatistics(avlTree, tokenizer, sortedNodes);

        return true;
    }

    /**
     * Interactive path: the sorter and word tree are rebuilt fresh, so nothing from earlier batch
     * runs is included, and the result window is shown at the end.
     */
    public boolean processCurrentDoc(LinkedList<Node> nodes) throws Exception {
        nodes = UniversalProcessor.retrieveSource(nodes, sourceMode, gn);

        if (nodes.size() == 0) {
            if (!isSilentMode) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "No nodes selected by the XPath expression!", "Statistics", JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }

        // get the document description
        Long docIndex = Memory.getMemory().getCurrent();
        processedDoc = Memory.getMemory().getDocumentDescription(docIndex);
        nodeCounterSeparate = nodes.size();
        nodeCounterMultiple = nodes.size();

        tins = new TreeInsertNodes();
        diferentClassesOfSelf.clear();
        LinkedList<CWord> sortedNodes = tins.sortList(nodes, xpaths.getKeys(), diferentClassesOfSelf);
        avlTree = new WordCounting(tokenizer, filters);
        processNodes = prepareStatistics(avlTree, tokenizer, sortedNodes);

        // reuse the good old XML processing technique.
        HashOutPut output = new HashOutPut(avlTree, processNodes, outputFlags);
        this.resultDoc = output.getDOMResult(processedDoc);
        output.setVisible(true);

        // The empty case has already returned false, so this is true whenever the method gets this
        // far.
        return nodeCounterSeparate > 0;
    }

    /**
     * Gets the result XML document. In separate mode, it will return the
     * statistics result for current document. In multiple mode, it will return
     * the global statistics result.
     *
     * @return resultDoc represents the resulting document.
     */
    public Document getResult() {

        if (mode == 2 && tins == null)
            return HashOutPut.getEmptyResultDOM("UNITED");
        if (mode == 2)
            processNodes = prepareStatistics(avlTree, tokenizer, tins.finalMulty());
        HashOutPutSeparate output = new HashOutPutSeparate(avlTree, processNodes, outputFlags);
        // "UNITED" names the combined result in multiple mode; otherwise the name of the last
        // processed document is used.
        this.resultDoc = output.getDOMResult(mode == 2 ? "UNITED" : processedDoc);
        if (resultDoc == null) {
            // no data
            resultDoc = HashOutPut.getEmptyResultDOM(processedDoc);
        }
        // The result is handed out once and the field is cleared, so the next call builds a new
        // document.
        Document tmpDoc = resultDoc;
        resultDoc = null;
        return tmpDoc;
    }

    /**
     * Used to set the result visualization mode.
     *
     * @param mode_
     */
    public void setResultMode(int mode_) {
        mode = mode_;
    }

    /**
     * Clear the data of current Statistics processor.
     */
    public void clearData() {

        resultDoc = null;
        avlTree = null;
        tins = null;
        diferentClassesOfSelf.clear();
        if (processNodes != null)
            processNodes.clear();
    }

    /**
     * Gets the result message of process current XML document using the
     * Statistic algorithm. Used in separate mode.
     *
     * @return resultMessage represents the resulting messsage.
     */
    public String getResultMessage() {

        // processDoc clears the message of a selection, so only an empty selection's message is
        // kept.
        if (resultMessage == null) {
            resultMessage = nodeCounterSeparate + " nodes  processed!";
        }
        return resultMessage;
    }

    /**
     * Used in the multiple mode when there are no more documents to process.
     *
     * @return string with information about statistics processing for multiple
     * documents.
     */
    public String getFinalResultMessage() {
        return nodeCounterMultiple + " nodes processed!";
    }

    /**
     * Parse the XML query DOM Document to extract the fields of the current
     * Statistic processor. In this function there are throw all exceptions
     * about the correctness of the inputs.
     *
     * @param dom represents the document that will be parsed.
     * @throws Exception
     */
    public void parseDOM(Document dom) throws Exception {

        // Only source mode 1 reads an XPath and the case flag from the query; in other modes the
        // nodes come from retrieveSource and gn stays unset.
        if (sourceMode == 1) {
            // Element_Name_Sensitive attribute
            LinkedList<Node> attrNodes = MainXPath.processXPath("/xpath/@Element_Name_Sensitive", dom.getDocumentElement());
            if (attrNodes.size() == 0) {
                flag = false;
            } else {
                String valueOfAttr = ((Attr) attrNodes.get(0)).getValue();
                // Only the exact lowercase "true" lists grouped names separately; a missing
                // attribute or any other value means false.
                if (valueOfAttr.equals("true")) {
                    flag = true;
                } else {
                    flag = false;
                }
            }

            // read the xpath
            LinkedList<Node> textNodes = MainXPath.processXPath("/xpath/text()", dom.getDocumentElement());
            // A missing or blank XPath text is rejected before any compile is attempted.
            if (textNodes.size() == 0 || textNodes.get(0).toString().trim().length() == 0) {
                throw new Exception("XPath not specified!");
            }
            try {
                gn = MainXPath.compile(textNodes.get(0).toString());
            } catch (ParseException pe) {
                throw new Exception("Invalid XPath expression:\n" + pe.getMessage());
            }
        }
        // read the keys
        LinkedList<Node> keyNodes = MainXPath.processXPath("/keys", dom.getDocumentElement());
        // The query must hold exactly one keys element.
        if ((keyNodes.size() == 0) || (keyNodes.size() > 1)) {
            throw new Exception("Invalid query, there are no key or many keys Element !");
        } else {
            Node keysElement = keyNodes.get(0);
            LinkedList<ClarkKey> listKey = constructKeys(keysElement);
            xpaths.setData(listKey);
            // recreate the table
            xpaths = new KeyTableManager(true, (byte) 0, listKey);
        }

        // read the output filter
        keyNodes = MainXPath.processXPath("/outputFilter", dom.getDocumentElement());
        // Index 1 of outputFlags is never changed here and stays true; the value "n" turns a
        // column off, and any other value, or no attribute, keeps it on.
        if (keyNodes.size() > 0) {
            Element filterEl = (Element) keyNodes.getFirst();
            outputFlags[0] = !filterEl.getAttribute("cat").equals("n");
            outputFlags[2] = !filterEl.getAttribute("num").equals("n");
            outputFlags[3] = !filterEl.getAttribute("per").equals("n");
            outputFlags[4] = !filterEl.getAttribute("keyval").equals("n");
        }
        // The tokenizer and categories are read last; any exception thrown there aborts
        // construction.
        hasValidTokenizer(dom);
    }

    /**
     * Check if the tokenizer used is valid for the current Statistic process.
     *
     * @param dom represents the document that will be parsed.
     * @throws Exception
     */
    private void hasValidTokenizer(Document dom) throws Exception {

        LinkedList<Node> tokenNodes = MainXPath.processXPath("/tokenizer/name/text()", dom.getDocumentElement());
        if (tokenNodes.size() == 0) {
            throw new Exception("Missing Tokenizer!");
        }

        String tokenizerName = tokenNodes.get(0).toString();
        // With "NoTokenizer" the tokenizer field stays null and no categories are read, which
        // makes prepareStatistics skip word counting.
        if (tokenizerName.equals("NoTokenizer")) {
            return;
        }
        if (!hasTokenizer(tokenizerName)) {
            throw new Exception("Missing Tokenizer " + tokenizerName + " in the system!");
        } else {
            tokenizer = Memory.getMemory().getTokenizer(tokenizerName);
            // A tokenizer that is neither compiled nor primitive is compiled here; if it is still
            // uncompiled afterwards, the text returned by savecomp becomes the error message.
            if (!tokenizer.isCompiled() && !tokenizer.isPrimitive()) {
                String result = tokenizer.savecomp();
                if (!tokenizer.isCompiled()) {
                    throw new Exception(result);
                }
            }
        }

        LinkedList<Node> itemNodes = MainXPath.processXPath("/tokenizer/item/text()", dom.getDocumentElement());
        Set<String> allCheckFilterElement = new HashSet<String>(tokenizer.getCats());

        // read the categories
        String cat;
        // Every requested category must exist in the tokenizer; duplicate categories are added as
        // often as they appear.
        for (Node node : itemNodes) {
            cat = node.toString();
            if (!allCheckFilterElement.contains(cat)) {
                throw new Exception("Missing " + cat + " tokenizer category !");
            }
            filters.add(cat);
        }
    }

    /**
     * Construct the keys Table according to DOM element.
     *
     * @param element1 represents the element used to create the keys table.
     * @throws Exception
     */
    private LinkedList<ClarkKey> constructKeys(Node element1) throws Exception {

        NodeList allChild = element1.getChildNodes();
        LinkedList<ClarkKey> result = new LinkedList<ClarkKey>();
        // Every child node is cast to Element, and the row number in the error is the 1-based
        // child position.
        for (int i = 0; i < allChild.getLength(); i++) {
            StringBuffer buff = new StringBuffer();
            try {
                ClarkKey key = readKeyStatisticsProcessor((Element) allChild.item(i), buff, false);
                result.add(key);
            } catch (Exception pe) {
                throw new Exception("Key number at row " + (i + 1) + " is not valid:\n" + pe.getMessage());
            }
        }
        // An empty keys element is rejected.
        if (result.size() == 0) {
            throw new Exception("Missing key Node !");
        }
        return result;
    }

    /**
     * Affect the word counter tree according to the statistics processor mode
     * and filters.
     *
     * @param wc_ represents the counter tree.
     * @param tokenizer_ represents the tokenizer used.
     * @param inputNodes represents the nodes will be used to compute the
     * statistics.
     * @return
     */
    public LinkedList<CWord> prepareStatistics(WordCounting wc_, Tokenizer tokenizer_, LinkedList<CWord> inputNodes) {

        LinkedList<CWord> result = new LinkedList<CWord>();
        // With a tokenizer, text entries feed the word tree and only elements are listed; without
        // one, every entry goes to the per-entry listing.
        if (tokenizer_ != null) {
            for (CWord cw : inputNodes) {
                // The stop request is checked only in the tokenizer branch.
                ClarkRuntime.checkStop();
                if (cw.isText()) {
                    howDisplayTheTextResult(cw);
                    wc_.addWord(cw.getWord(), cw.getCounter());
                } else {
                    howDisplayTheResult(wc_, result, cw);
                }
            }
            return result;
        } else {

            for (CWord cw : inputNodes) {
                howDisplayTheResult(wc_, result, cw);

            }
            return result;
        }
    }

    /**
     * Affect the result of a text
     *
     * @param cw
     */
    private void howDisplayTheTextResult(CWord cw) {
        // Text groups are stored under "0" plus the key value and element groups under "1" plus
        // the key value; for example, key value "a" gives "0a".
        Map<String, Integer> litle = diferentClassesOfSelf.get(0 + cw.getKeyValue());

        if (litle != null) {
            int newCount = 0;
            newCount += cw.getCounter();
            for (String keyLitle : litle.keySet()) {
                newCount += litle.get(keyLitle);
            }
            // For example, a counter of 3 with group counts 2 and 4 becomes 9.
            cw.setCounter(newCount);
        }
    }

    /**
     * Affect the result of the general call in according with the flag
     */
    private void howDisplayTheResult(WordCounting wc, LinkedList<CWord> l, CWord cw) {
        boolean textOrElement = false;
        Map<String, Integer> litle;
        // element or text?
        if (cw.isText()) {
            litle = diferentClassesOfSelf.get(0 + cw.getKeyValue());
            textOrElement = true;
        } else {
            litle = diferentClassesOfSelf.get(1 + cw.getKeyValue());
        }

        // When the flag is false, group names are folded into one entry: word "x" with counter 1
        // and group y:2 becomes "x,y" with a count of 3.
        if (flag == false) {
            if (litle != null) {
                StringBuffer newName = new StringBuffer(cw.getWord());
                int newCount = 0;
                newCount += cw.getCounter();
                for (String keyLitle : litle.keySet()) {
                    newName.append(',').append(keyLitle);
                    newCount += litle.get(keyLitle);
                }
                cw.setWord(newName.toString());
                cw.setCounter(newCount);
                l.add(cw);
                // The word tree receives the merged count, so its totals include the grouped
                // entries.
                wc.addElNumber(cw.getCounter());
            } else {
                l.add(cw);
                wc.addElNumber(cw.getCounter());
            }

        } else {
            // When the flag is true, each group is listed as its own entry with the same key
            // value, before the entry itself.
            if (litle != null) {
                // Add the little ones first
                String newName;
                int newCount;
                for (String keyLitle : litle.keySet()) {
                    newName = keyLitle;
                    newCount = litle.get(keyLitle);
                    l.add(new CWord(newName, cw.getKeyValue(), newCount, textOrElement));
                    wc.addElNumber(newCount);
                }

                // then the entry itself
                l.add(cw);
                wc.addElNumber(cw.getCounter());
            } else {
                // Add the text word
                l.add(cw);
                wc.addElNumber(cw.getCounter()); // number of nodes/words
            }
        }
    }

    /**
     * Check if exists a registered tokenizer in the system. If true.
     *
     * @param nameTokenizer represents the name of tokenizer.
     */
    public static boolean hasTokenizer(String nameTokenizer) {

        if (Memory.getMemory().getTokenizer(nameTokenizer) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if a DOM element is a valid key.
     *
     * @param el DOM element that will be checked.
     * @param buff
     * @param skipTokenizer
     */
    public static ClarkKey readKeyStatisticsProcessor(Element el, StringBuffer buff, boolean skipTokenizer)
            throws Exception {
        SortKey key = null;
        // The loaded key is cast to SortKey; any other key type fails the cast.
        key = (SortKey) KeyLoader.readKey(el, (byte) 0, buff, true);

        String strKey = key.getKey();

        if (strKey.equals("")) {
            throw new Exception("XPath not specified!");
        } else {
            try {
                MainXPath.compile(strKey);
            } catch (ParseException pe) {
                throw new Exception("Invalid XPath expression:\n" + pe.getMessage());
            }
        }
        // skipTokenizer does not change the result; both paths return the same key.
        if (skipTokenizer)
        {
            return key;
        }
        return key;
    }

    /**
     * Check if exists a registered tokenizer in the system. If true.
     *
     * @param tokenizerName represents the name of tokenizer.
     * @throws Exception
     */

    public static void readTokenizer(String tokenizerName) throws Exception {
        // An empty name is rejected before lookup; unlike hasValidTokenizer, "NoTokenizer" gets no
        // special case here.
        if (tokenizerName.equals("")) {
            throw new Exception("Missing Tokenizer!");
        }

        if (!hasTokenizer(tokenizerName)) {
            throw new Exception("Missing Tokenizer '" + tokenizerName + "' in the system!");
        } else {
            Tokenizer tokenizer = Memory.getMemory().getTokenizer(tokenizerName);
            if (!tokenizer.isCompiled() && !tokenizer.isPrimitive()) {
                String result = tokenizer.savecomp();
                if (!tokenizer.isCompiled()) {
                    throw new Exception(result);
                }
            }
        }
    }

    /**
     * Check if exists a registered filter in the system. If true.
     *
     * @param filterName represents the name of filter.
     * @throws Exception
     */
    public static void readFilter(String filterName) throws Exception {

        if (filterName.equals("")) {
            throw new Exception("Missing Filter!");
        } else {
            ClarkFilter filter = Memory.getMemory().getFilter(filterName);
            if (filter == null) {
                throw new Exception("Missing Filter '" + filterName + "' in the system!");
            }
        }
    }

    @Override
    public void setSilentMode(boolean isSilentMode_) {
        isSilentMode = isSilentMode_;
    }

    @Override
    public void setBackTrackingEnabled(boolean state, BacktrackStack stack) {
        undoRecording = state;
        undoEvents = stack;
    }

    @Override
    public Document restoreDocument(Document oldDoc, boolean[] recovered) {
        // Pops the entry pushed with code 18 in processDoc, and recovered[0] is always set to
        // true.
        BacktrackStack.Entry entry = undoEvents.popEvent(18);
        recovered[0] = true; // all ok, no errors where encountered
        return (Document) entry.event;
    }
}
