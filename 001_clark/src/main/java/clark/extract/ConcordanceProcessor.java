/*
 * Extracts concordance lines from XML documents into a result document whose root is a Concordance
 * element. parseDOM reads a settings document: the context XPath, the search kind, the attribute
 * flags and the hit cap. validateData then checks and loads the queries and creates an empty
 * result. processDoc or processCurrentDoc selects the context nodes, and proccessList sends each
 * one to grammar matching, special grammar matching or XPath string search. The resulting L
 * elements go under the shared root while count rises toward maxHitCount. resultMode and getResult
 * decide whether results build up across documents or start fresh for each one.
 */
package clark.extract;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.dialogs.DialogUtils;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.statistics.NodeInfo;
import clark.tfsa.ApplyTFSADialog;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TFSAIO;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Concordance processor
 */

public class ConcordanceProcessor implements ClarkProcessor {

    /**
     * XPath that selects the nodes to process, also copied into the Expr attribute of the result
     * root; it is empty when the settings have no xpath text.
     */
    private String context;

    /**
     * XPath expressions for string search: search is required, while the left and right context
     * expressions are optional and are compiled only when non-empty.
     */
    private String search;
    private String searchLeft;
    private String searchRight;

    private short complMode = 2;
    /**
     * In special mode these hold corpus-qualified query names. In simplified and normal mode
     * boxSearch holds only a marker and tempQuery holds the generated grammarquery element.
     */
    private String boxSearch;
    private String boxRestriction;
    private Element tempQuery;

    //0 ... simplified grammar
    //1 ... grammar
    //2 ... spec grammar

    private boolean special;
    /**
     * Each flag is true unless its settings attribute is exactly "n"; together they decide which
     * attributes createConcordanceElement writes on each L element.
     */
    private boolean pathCheck;
    private boolean numberCheck;
    private boolean sourceCheck;

    /**
     * Concordance element of returnDoc under which every extracted L element is appended.
     */
    private Element root;
    private String returnMessage;
    /**
     * -1 until set; 1 makes processDoc start a new result for each document, and 2 resets the
     * result in setResultMode.
     */
    private int resultMode = -1;
    private Document returnDoc;

    private String description;
    /**
     * Context node currently being processed, set by proccessList and read by
     * createConcordanceElement for the path attribute.
     */
    private Node node;

    /**
     * restInfo is the optional restriction query and info is the search query, both filled by
     * validateDataGrammar.
     */
    private SettingsInfo restInfo;
    private SettingsInfo info;

    /**
     * count is the running hit total since the last result reset and serves both as the L number
     * and as the cap check; lcount counts hits in the current document only.
     */
    private int count = 0;
    private int lcount = 0;
    private int maxHitCount = Integer.MAX_VALUE;

    /**
     * -1 means the default context size; otherwise a value from 0 to 100 taken from a contextSize
     * element.
     */
    private int contextSize = -1;
    /**
     * -1 until a search element is parsed, then 0 for grammar and 1 for string search.
     */
    private int type = -1;
    private String outDTD;
    /**
     * When this equals 2, validateData skips checking the context XPath.
     */
    private int sourceMode;

    /**
     * Suppresses the dialogs in processCurrentDoc.
     */
    private boolean isSilentMode = false;
    private boolean undoRecording = false;
    private BacktrackStack undoEvents = null;

    /**
     * Leaves every field at its default, so parseDOM and validateData must be called before any
     * processing.
     */
    public ConcordanceProcessor() throws Exception {
    }

    /**
     * parseDOM must run first because validateData checks the fields it fills.
     */
    public ConcordanceProcessor(Document doc, int sourceType, String outDTD_) throws Exception {
        sourceMode = sourceType;
        this.outDTD = outDTD_;
        parseDOM(doc);
        validateData();
    }

    /**
     * Builds a detached L element in returnDoc. It reads the description and node fields, so it
     * gives meaningful values only while proccessList is running. For example, number 3 with all
     * flags on yields L with source, number="3" and a path attribute.
     */
    public Element createConcordanceElement(int number) {
        Element ntemp = returnDoc.createElement("L");
        if (sourceCheck) {
            ntemp.setAttribute("source", description);
        }
        if (numberCheck) {
            ntemp.setAttribute("number", "" + number);
        }
        if (pathCheck) {
            ntemp.setAttribute("path", NodeInfo.evalXPathExpr(node));
        }
        return ntemp;
    }

    //------------------------------------------------------------------------------------------------------------------------------

    /*
        <Concordance special="n" path="y" number="n" source="y">
         <xpath>ZIVOTNA SREDSTVA</xpath>
         <search type="stringSearch">
              <for>xx</for>
              <left>yy</left>
              <right>zz</right>
         </search>
        </Concordance>
    */
    @Override
    public void parseDOM(Document doc) throws Exception {
        // Resets the search strings so a second parse does not keep values from earlier settings.
        boxSearch = "";
        boxRestriction = "";

        search = "";
        searchLeft = "";
        searchRight = "";

        // This local root shadows the result-root field; it refers to the settings document.
        Element root = doc.getDocumentElement();

        LinkedList<Node> ret = MainXPath.processXPath("xpath/text()", root);
        context = (ret.size() != 0) ? ret.getFirst().toString().trim() : "";

        ret = MainXPath.processXPath("search", root);
        if (ret.size() > 0) {
            Element sh = (Element) ret.getFirst();
            // Any type value other than "grammar", including a missing one, selects string search.
            type = (sh.getAttribute("type").equals("grammar")) ? 0 : 1; //grammar or string search
            if (type == 0) {
                // grammar
                String grMode = sh.getAttribute("grMode");
                if (grMode.equals("simplified")) {
                    LinkedList<Node> ll = MainXPath.processXPath("textQuery/text()", sh);
                    if (ll.size() == 0 || ll.getFirst().toString().trim().length() == 0) {
                        throw new Exception("No search Query String specified!");
                    }
                    complMode = 0;
                    // The marker only makes boxSearch non-empty; modes 0 and 1 are loaded from
                    // tempQuery, never from boxSearch.
                    boxSearch = "***auto_generated***";
                    tempQuery = generateGrammarQuery(sh);
                } else if (grMode.equals("normal")) {
                    LinkedList<Node> ll = MainXPath.processXPath("grammar/text()", sh);
                    if (ll.size() == 0 || ll.getFirst().toString().trim().length() == 0) {
                        throw new Exception("No search Grammar specified!");
                    }
                    complMode = 1;
                    boxSearch = "***auto_generated***";
                    tempQuery = generateGrammarQuery(sh);
                } else {
                    // special
                    complMode = 2;
                    // A missing sgrammar leaves boxSearch empty, which validateDataGrammar
                    // rejects.
                    ret = MainXPath.processXPath("sgrammar/text()", sh);
                    if (ret.size() != 0) {
                        boxSearch = ((Text) ret.getFirst()).getData().trim();
                    }

                    ret = MainXPath.processXPath("rgrammar/text()", sh);
                    if (ret.size() != 0) {
                        boxRestriction = ((Text) ret.getFirst()).getData().trim();
                    }
                }
            } else {
                //string search
                ret = MainXPath.processXPath("for/text()", sh);
                if (ret.size() != 0) {
                    search = ((Text) ret.getFirst()).getData().trim();
                }

                ret = MainXPath.processXPath("left/text()", sh);
                if (ret.size() != 0) {
                    searchLeft = ((Text) ret.getFirst()).getData().trim();
                }

                ret = MainXPath.processXPath("right/text()", sh);
                if (ret.size() != 0) {
                    searchRight = ((Text) ret.getFirst()).getData().trim();
                }
            }
        }
        // A missing attribute reads as an empty string, so these flags default to on, while
        // special is on only for an explicit "y".
        sourceCheck = (!root.getAttribute("source").equals("n"));
        pathCheck = (!root.getAttribute("path").equals("n"));
        numberCheck = (!root.getAttribute("number").equals("n"));
        special = root.getAttribute("special").equals("y");

        // A non-numeric maxhits is ignored and the cap stays at Integer.MAX_VALUE; a value of 0 or
        // less makes checkHitCounter false at once, so nothing is extracted.
        try {
            if (root.getAttribute("maxhits").length() > 0)
                maxHitCount = Integer.parseInt(root.getAttribute("maxhits"));
        } catch (NumberFormatException nfe) {
        }
    }


    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean processDoc(Document doc, String docName, String dtdName) {
        lcount = 0;
        // A new result is made per document in mode 1, or after getResult has nulled returnDoc;
        // otherwise hits build up in the existing result.
        if (resultMode == 1 || returnDoc == null) {
            returnDoc = DOMFactory.getEmptyDocument(dtdName, null);
            count = 0;
            root = returnDoc.createElement("Concordance");
            returnDoc.appendChild(root);
            root.setAttribute("Expr", context);
        }

        // The description becomes the source attribute of each L element.
        description = docName;

        LinkedList<Node> targets = MainXPath.processXPath(context, doc.getDocumentElement());

        if (targets.size() == 0) {
            returnMessage = "No elements found for processing!";
            return false;
        }

        // The document is pushed before extraction so that restoreDocument can pop it later.
        if (undoRecording) {
            undoEvents.addEvent(1, doc);
        }

        // Output uses outDTD when one was given, otherwise the input document's DTD.
        proccessList(targets, root, (outDTD == null) ? dtdName : outDTD, dtdName);
        // The message reports lcount for this document, but truncation is judged on the cumulative
        // count.
        if (checkHitCounter()) {
            returnMessage = ((lcount == 0) ? "No" : "" + lcount) + " nodes extracted from the document '" + docName + "'!";
        } else {
            returnMessage = "Result truncated at " + lcount + " nodes extracted from the document '" + docName + "'!";
        }
        // The return value follows the cumulative count, so in accumulating mode it stays true
        // after any earlier document produced hits.
        return (count == 0) ? false : true;
    }


    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean processCurrentDoc(LinkedList<Node> processNodes) {
        // Works on the document currently selected in Memory and always starts a fresh result.
        Long index = Memory.getMemory().getCurrent();
        String dtdName = Memory.getMemory().getDocumentDTDName(index);
        // Targets come from UniversalProcessor.retrieveSource, driven by sourceMode and the
        // context XPath.
        LinkedList<Node> targets = UniversalProcessor.retrieveSource(processNodes, sourceMode, context);
        returnDoc = DOMFactory.getEmptyDocument((outDTD == null) ? dtdName : outDTD, null);
        root = returnDoc.createElement("Concordance");
        returnDoc.appendChild(root);
        root.setAttribute("Expr", context);
        count = 0;
        description = Memory.getMemory().getDocumentDescription(index);

        if (targets.size() == 0) {
            returnMessage = "No elements found for processing!";
            if (!isSilentMode) {
                DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Grammar Results", returnMessage);
            }
            return false;
        }

        proccessList(targets, root, (outDTD == null) ? dtdName : outDTD, dtdName);
        returnMessage = ((count == 0) ? "No" : "" + count) + " nodes extracted from document " + description + "!";
        if (!isSilentMode) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, returnMessage, "Concordance results", JOptionPane.INFORMATION_MESSAGE);
        }
        if (count == 0) {
            return false;
        }
        // Hits are shown in a table; cancellation is read right after setVisible and skips saving
        // the result.
        TableViewDialog dil = new TableViewDialog(returnDoc, (outDTD == null) ? dtdName : outDTD);
        dil.setVisible(true);
        if (dil.isCancelled()) {
            return false;
        }
        String toolName = SIProvider.getDefaultToolName(1);
        String defGroup = SIProvider.getDefaultResultToolFolder(toolName);
        ExtractUtils.saveResultToFile(returnDoc, toolName, defGroup, (outDTD == null) ? dtdName : outDTD, true);
        return (count > 0) ? true : false;
    }

    //---------------------------------------------------------------------------------------------------

    @Override
    public Document getResult() {
        // Hands the result to the caller and nulls the field, so the next processDoc builds a new
        // document.
        Document doc = returnDoc;
        returnDoc = null;
        return doc;
    }

    //-------------------------------------------------------------------------------------------------------------
    @Override
    public void setResultMode(int mode) {
        // Only mode 2 resets the result, using outDTD; other modes are just stored for processDoc.
        resultMode = mode;
        if (resultMode == 2) {
            returnDoc = DOMFactory.getEmptyDocument(outDTD, null);
            count = 0;
            root = returnDoc.createElement("Concordance");
            returnDoc.appendChild(root);
            root.setAttribute("Expr", context);
        }
    }

    /**
     * Splits the name into corpus and document, loads it through DocumentManager and parses its
     * root. A failed split or load throws, and the load message is appended to the error.
     */
    public static SettingsInfo loadGrammarQuery(String corpusAndQueryName,
                                                boolean validateXP) throws Exception {
        String corpusAndQuery[] = DocumentUtils.splitCorpusAndDoc(corpusAndQueryName);
        if (corpusAndQuery == null) {
            throw new Exception("Error loading query " + corpusAndQueryName + " !\n");
        }
        String corpusName = corpusAndQuery[0];
        String queryName = corpusAndQuery[1];

        DOMInfo domInfo = null;
        try {
            domInfo = DocumentManager.getManager().loadDocByDescription(corpusName, queryName);
        } catch (Exception e) {
            throw new Exception("Error loading query " + corpusAndQueryName + " !\n" + e.getMessage());
        }

        return loadGrammarQuery(domInfo.root.getDocumentElement(), validateXP);
    }

    /**
     * When the query names no grammar, an FSA is compiled from its textQuery text; the settings
     * are then validated before being returned.
     */
    public static SettingsInfo loadGrammarQuery(Element queryRoot,
                                                boolean validateXP) throws Exception {
        SettingsInfo info = new SettingsInfo();
        TFSAIO.readQueryFromDom(queryRoot, info, true);

        if (info.getGrammarName() == null || info.getGrammarName().length() == 0) {
            LinkedList<Node> ret = MainXPath.processXPath("textQuery/text()", queryRoot);
            if (ret.size() > 0) {
                info.compileFSA(ret.getFirst().toString());
            }
        }
        info.validateData(validateXP);

        return info;
    }

    //-------------------------------------------------------------------------------------------------------------
    private Element generateGrammarQuery(Element tree) throws Exception {
        Document doc = DOMFactory.getEmptyDocument(null);
        Element root = doc.createElement("grammarquery");
        doc.appendChild(root);

        // Defaults apply unless a child overrides them; a tokenizer with norm="yes" switches
        // normalize on.
        root.setAttribute("backtracking_context", "false");
        root.setAttribute("match_body", "longest");
        root.setAttribute("match_left", "shortest");
        root.setAttribute("match_right", "shortest");
        root.setAttribute("normalize", "no");

        for (Node node : DOMUtils.pickChildren(tree)) {
            // Each child is adopted into the new document before the type check, and non-element
            // children such as whitespace text are skipped.
            node = Loader.adoptSubtree(doc, node);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            root.appendChild(node);
            if (node.getNodeName().equals("tokenizer")) {
                if (((Element) node).getAttribute("norm").equals("yes")) {
                    root.setAttribute("normalize", "yes");
                }
            }

            if (node.getNodeName().equals("filter")) {
                Node filter = node.getFirstChild();
                // The filter needs a non-empty text child naming a filter known to Memory, or
                // "[NoFilter]".
                if (filter == null) { //an empty filter is not allowed
                    throw new Exception("Filter not specified!");
                }
                String filterName = ((Text) filter).getData();
                if (filterName.equals("")) {
                    throw new Exception("Filter not specified!");
                }
                if (Memory.getMemory().getFilter(filterName) == null && !filterName.equals("[NoFilter]")) {
                    throw new Exception("Filter '" + filterName + "' not found in the system!");
                }
            }

            if (node.getNodeName().equals("contextSize")) {
                int value = -1;
                if (((Element) node).getAttribute("default").equals("no")) {
                    if (!node.getTextContent().equals("")) {
                        try {
                            // A parse failure leaves value at -1, so bad text is reported by the
                            // range check below.
                            value = Integer.parseInt(node.getTextContent().trim());
                        } catch (Exception e) {
                        }
                        if (value < 0) {
                            throw new Exception("The value '" + node.getTextContent() + "' is not a valid context size\n");
                        }
                        if (value > 100) {
                            throw new Exception("The maximum allowed context size is 100\n");
                        }
                        contextSize = value;
                    } else {
                        throw new Exception("Please enter a value in the context size field, or choose 'default'\n");
                    }
                } else {
                    contextSize = -1;
                }
            }
        }

        // Copies the text of the xpath element just before the search element into the generated
        // query.
        LinkedList<Node> ret = MainXPath.processXPath("preceding-sibling::xpath[1]/text()", tree);
        if (ret.size() > 0) {
            Element xpathEl = doc.createElement("xpath");
            xpathEl.appendChild(doc.createTextNode(ret.getFirst().toString()));
            root.appendChild(xpathEl);
        }

        return root;
    }

    /**
     * Special mode loads the optional restriction and the required search query by name, each
     * checked by testIsQuery, and restInfo is loaded before testOK compares the two. Modes 0 and 1
     * load from tempQuery and drop any restriction.
     */
    private void validateDataGrammar() throws Exception {
        switch (complMode) {
            case 2://spec grammar
                if (boxRestriction != null && boxRestriction.length() > 0) {
                    testIsQuery(boxRestriction, "Restriction");
                    restInfo = loadGrammarQuery(boxRestriction, false);
                }
                if (boxSearch != null && boxSearch.length() > 0) {
                    testIsQuery(boxSearch, "Search");
                    info = loadGrammarQuery(boxSearch, false);
                    testOK();
                } else {
                    throw new Exception("No Search Query specified!");
                }
                break;

            case 0://grammar generated from textQuery
                restInfo = null;
                info = loadGrammarQuery(tempQuery, false);
                break;

            case 1:
                restInfo = null;
                info = loadGrammarQuery(tempQuery, false);
                break;
        }
    }

    /**
     * Throws, with message as prefix, when the named document does not exist or is not a grammar
     * tool query in DocumentManager.
     */
    private void testIsQuery(String corpusAndQueryName, String message) throws Exception {
        String corpusAndQuery[] = DocumentUtils.splitCorpusAndDoc(corpusAndQueryName);
        String corpusName = corpusAndQuery[0];
        String queryName = corpusAndQuery[1];

        DocumentManager docManager = DocumentManager.getManager();
        if (!docManager.isAvailable(corpusName, queryName)) {
            throw new Exception(message + " Query '" + corpusAndQueryName + "' not found in the system!");
        }

        if (!docManager.isToolQuery(corpusName, queryName, 5)) {
            throw new Exception(message + " Query - The selected document '" + corpusAndQueryName + "' is not a valid Grammar query!");
        }
    }

    /**
     * With a restriction present, it must match the search query's tokenizer, normalization,
     * filter and element data, otherwise an exception names the mismatch.
     */
    private boolean testOK() throws Exception {
        if (restInfo == null) {
            return true;
        }

        if (!restInfo.getTokenizer().equals(info.getTokenizer())) {
            throw new Exception("The search query tokenizer and\n restriction query tokenizer\n are not equal!");
        }
        if (restInfo.isNormalizing() != info.isNormalizing()) {
            throw new Exception("The search query normalize and\n restriction query normalize\n are not equal!");
        }
        if (!restInfo.getFilter().equals(info.getFilter())) {
            throw new Exception("The search query filter and\n restriction query filter\n are not equal!");
        }
        if (ApplyTFSADialog.diffEFData(info.getEFData(), restInfo.getEFData(),
                info.getTokenizer(), restInfo.getTokenizer(),
                info.isNormalizing(), restInfo.isNormalizing()).size() != 0) {
            throw new Exception("The search query element values and\n restriction query element values\n are not equal!");
        }
        return true;
    }

    /**
     * Each expression must compile and yield a node set; the inner "Node set result expected"
     * exception is caught by the same catch and rewrapped with the prefix.
     */
    public void validateDataXPath() throws Exception {
        if (this.search.trim().length() == 0) {
            throw new Exception("Search XPath not specified!");
        }

        try {
            GeneralNode gn = MainXPath.compile(this.search);
            if (!gn.checkNodeListResult()) {
                throw new Exception("Node set result expected!");
            }
        } catch (Exception e) {
            throw new Exception("Invalid search XPath expression:\n" + e.getMessage());
        }

        if (this.searchLeft.length() != 0) {
            try {
                GeneralNode gn = MainXPath.compile(this.searchLeft);
                if (!gn.checkNodeListResult()) {
                    throw new Exception("Node set result expected!");
                }
            } catch (Exception e) {
                throw new Exception("Invalid left context XPath expression:\n" + e.getMessage());
            }
        }

        if (this.searchRight.length() != 0) {
            try {
                GeneralNode gn = MainXPath.compile(this.searchRight);
                if (!gn.checkNodeListResult()) {
                    throw new Exception("Node set result expected!");
                }
            } catch (Exception e) {
                throw new Exception("Invalid right context XPath expression:\n" + e.getMessage());
            }
        }
    }

    /**
     * A type still at -1 falls through to XPath validation, which rejects the empty search.
     */
    public void validateData() throws Exception {
        if (2 != sourceMode) {
            if (this.context.trim().length() == 0) {
                throw new Exception("Context XPath not specified!");
            }
            try {
                GeneralNode gn = MainXPath.compile(this.context);
                if (!gn.checkNodeListResult()) {
                    throw new Exception("Node set result expected!");
                }
            } catch (Exception e) {
                throw new Exception("Invalid Context XPath expression:\n" + e.getMessage());
            }
        }

        if (type == 0) {
            validateDataGrammar();
        } else {
            validateDataXPath();
        }

        // Resets the result, so calling validateData again discards any hits already collected.
        this.count = 0;
        returnDoc = DOMFactory.getEmptyDocument(outDTD, null);

        root = returnDoc.createElement("Concordance");
        returnDoc.appendChild(root);
        root.setAttribute("Expr", context);
    }

    @Override
    public void clearData() {
        // Drops the result and loaded queries but keeps the parsed settings.
        this.resultMode = -1;
        returnMessage = null;
        returnDoc = null;
        info = null;
        restInfo = null;
        ClarkRuntime.runGC(false);
    }

    //---------------------------------------------------------------------------------
    @Override
    public String getResultMessage() {
        return returnMessage;
    }

    //---------------------------------------------------------------------------------


    @Override
    public String getFinalResultMessage() {
        // Unlike processDoc's message, this reports the cumulative count across all documents.
        if (checkHitCounter()) {
            returnMessage = ((count == 0) ? "No" : "" + count) + " nodes extracted!";
        } else {
            returnMessage = "Result truncated at " + count + " nodes extracted!";
        }

        return returnMessage;
    }

    //---------------------------------------------------------------------------------
    private void proccessList(LinkedList<Node> searchResult, Element root, String dtdName, String oldDTDName) {
        if (false == checkHitCounter()) {
            return;
        }

        int i = type;

        // special takes effect only for grammar search; string search ignores it.
        if ((type == 0) && special) {
            //grammar with special result
            i = 2;
        }

        switch (i) {
            default:
                break;

            case 0: //grammar

                // The cap is checked per context node, not per hit, so one node's hits can carry
                // count past maxHitCount.
                while (searchResult.size() > 0) {
                    if (false == checkHitCounter()) {
                        return;
                    }

                    node = searchResult.removeFirst();
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        // applyTFSA takes the current count and returns the new total; with count
                        // 10 and r 14, lcount grows by 4.
                        int r = GrammarConc.applyTFSA(this, info, restInfo,
                                returnDoc,
                                oldDTDName, dtdName,
                                count,
                                Loader.adoptSubtree(returnDoc, node),
                                root, node, contextSize);
                        lcount += (r - count);
                        count = r;
                    }
                }
                break;

            case 1://string search
                while (searchResult.size() > 0) {
                    if (false == checkHitCounter()) {
                        return;
                    }

                    node = searchResult.removeFirst();
                    if (node.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    // The cheap query on the original node skips nodes without matches before any
                    // copying; the second query runs on the adopted copy so hits belong to
                    // returnDoc.
                    LinkedList<Node> ch = MainXPath.processXPath(this.search, node); //checks whether there is anything to iterate at all
                    if (ch.size() == 0) {
                        continue;
                    }

                    ch = MainXPath.processXPath(this.search, Loader.adoptSubtree(returnDoc, node));
                    while (ch.size() > 0) {
                        // count is incremented before constructTree, so numbering starts at 1.
                        count++;
                        lcount++;
                        TextConc.constructTree(this, returnDoc, ch.removeFirst(), count,
                                this.searchLeft, this.searchRight, root);
                        ClarkRuntime.checkStop();
                    }
                }
                break;

            case 2://grammar - special result

                while (searchResult.size() > 0) {
                    if (false == checkHitCounter()) {
                        return;
                    }

                    node = searchResult.removeFirst();
                    if (node.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    // Like the plain grammar case, the returned total replaces count and the
                    // difference is added to lcount.
                    int r = SpecialConc.applyTFSASpecial(this, info, restInfo,
                            (Element) Loader.adoptSubtree(returnDoc, node),
                            returnDoc, dtdName, count, root);
                    lcount += (r - count);
                    count = r;
                }
                break;
        }
    }

    @Override
    public void setSilentMode(boolean isSilentMode_) {
        this.isSilentMode = isSilentMode_;
    }

    @Override
    public void setBackTrackingEnabled(boolean state, BacktrackStack stack) {
        // The stack is used by processDoc for pushing and by restoreDocument for popping.
        undoRecording = state;
        undoEvents = stack;
    }

    @Override
    public Document restoreDocument(Document oldDoc, boolean[] recovered) {
        // Ignores oldDoc, returns the last document pushed by processDoc, and always reports
        // recovery.
        BacktrackStack.Entry entry = undoEvents.popEvent(1);
        recovered[0] = true;
        return (Document) entry.event;
    }

    /**
     * True while count is still below the cap.
     */
    private boolean checkHitCounter() {
        return count < maxHitCount;
    }
}
