/*
 * Builds query documents by hand, saves them as internal files of corpus Root, and runs MultiQuery
 * processors built by UniversalProcessor on the document <r><a>x</a><a>y</a></r>. Results are
 * compared through the tag names of the root's children. Setup saves two Rename queries, a2b and
 * b2c, and a Sort query, byText. multiQuery refers to them as "[Root]name", adding conditions and
 * controls between them. The tests check that a failed condition undoes earlier renames and sorts,
 * that a control skips a query, and that a missing query is refused. They also check how the table
 * model takes edited names and that insert operators survive saving and loading.
 */
package test.clark.multiApply;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.internalFiles.DocumentManager;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.InitUtil;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.MultiQueryTModel;
import clark.multiApply.multitool.operators.FactoryOperator;
import clark.multiApply.multitool.operators.Operator;
import clark.multiApply.multitool.operators.XPathInsertChildOperator;
import clark.multiApply.multitool.operators.XPathInsertParentOperator;
import clark.multiApply.multitool.operators.XPathInsertSiblingOperator;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The MultiQuery job: a multiquery of two saved Rename queries applied to a document, kept when its
 * condition holds and undone when it fails (also after a saved Sort query); and a control that
 * jumps over a query.
 */
public class MultiQueryTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-mq").toFile();
        new File(dir, "data").mkdirs();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        ClarkRuntime.reinitRuntime(dir.getAbsolutePath());
        DocumentManager.resetManager();
        saveRename("a2b", "//a", "b");
        saveRename("b2c", "//b", "c");
        Document q = DOMFactory.getEmptyDocument();
        Element root = q.createElement("sortquery");
        root.setAttribute("toolName", "Sort");
        root.setAttribute("type", "Advanced");
        q.appendChild(root);
        add(q, root, "xpath", "*");
        // One sort key on text(), written into the keys element by KeyLoader.
        add(q, root, "keys", null).appendChild(KeyLoader.writeKey(new SortKey("text()", true, false, false, false, false, "[NoTokenizer]"), q));
        // Saved under the description byText in the Sort tool's query folder of Root, and
        // referenced later as [Root]byText.
        InitUtil.saveToInternalFile(SIProvider.getQueryFolder("Root", SIProvider.getToolID("Sort")), "sortquery.dtd", "byText", q, true, true);
    }

    private static Element add(Document doc, Node parent, String tag, String text) {
        Element el = doc.createElement(tag);
        if (text != null) el.appendChild(doc.createTextNode(text));
        parent.appendChild(el);
        return el;
    }

    /** saves a Rename query as the Rename tool's dialog does */
    private static void saveRename(String name, String xpath, String newTag) throws Exception {
        Document q = DOMFactory.getEmptyDocument();
        Element root = q.createElement("renamequery");
        root.setAttribute("toolName", "Rename");
        q.appendChild(root);
        add(q, root, "xpath", xpath);
        add(q, root, "newTag", newTag);
        InitUtil.saveToInternalFile(SIProvider.getQueryFolder("Root", 15), "renamequery.dtd", name, q, true, true);
    }

    /**
     * Entries come in pairs of kind and value; for example
     * ("query","[Root]a2b","condition","count(//c)=2") gives <query
     * tool="Rename">[Root]a2b</query><condition type="xpath" xpath="count(//c)=2"/>. "sort" gives
     * a query with tool Sort, and any kind other than query, sort or condition becomes an IF
     * control with target <break>.
     */
    private static Document multiQuery(String... entries) throws Exception {
        Document q = DOMFactory.getEmptyDocument();
        Element root = q.createElement("multiquery");
        root.setAttribute("toolName", "MultiQuery");
        root.setAttribute("usegc", "n");
        q.appendChild(root);
        for (int i = 0; i < entries.length; i += 2) {
            if (entries[i].equals("query") || entries[i].equals("sort")) {
                Element e = add(q, root, "query", entries[i + 1]);
                e.setAttribute("tool", entries[i].equals("sort") ? "Sort" : "Rename");
            } else if (entries[i].equals("condition")) {
                Element e = add(q, root, "condition", null);
                e.setAttribute("type", "xpath");
                e.setAttribute("xpath", entries[i + 1]);
            } else {
                Element e = add(q, root, "control", null);
                e.setAttribute("type", "IF");
                e.setAttribute("xpath", entries[i + 1]);
                e.setAttribute("target", "<break>");
            }
        }
        return q;
    }

    /**
     * No whitespace is added, so tags(doc()) is "aa" and the text content is "xy".
     */
    private static Document doc() {
        Document doc = DOMFactory.getEmptyDocument();
        Element r = add(doc, doc, "r", null);
        add(doc, r, "a", "x");
        add(doc, r, "a", "y");
        return doc;
    }

    /**
     * Joins the node names of the root's children; text nodes appear as "#text".
     */
    private static String tags(Document doc) {
        StringBuffer buf = new StringBuffer();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
            buf.append(n.getNodeName());
        return buf.toString();
    }

    @Test
    public void twoSavedQueriesAreAppliedAndUndoneWhenTheConditionFails() throws Exception {
        // a2b turns both a into b, b2c turns both b into c, and count(//c)=2 holds, so processDoc
        // returns true and the result is "cc".
        ClarkProcessor kept = UniversalProcessor.constructProcessor(
                multiQuery("query", "[Root]a2b", "query", "[Root]b2c", "condition", "count(//c)=2"), null, 1);
        Document doc = doc();
        Assert.assertTrue(kept.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("cc", tags(kept.getResult()));

        // The same two renames with count(//c)=1: the condition fails, processDoc returns false,
        // and both renames are undone, giving "aa".
        ClarkProcessor undone = UniversalProcessor.constructProcessor(
                multiQuery("query", "[Root]a2b", "query", "[Root]b2c", "condition", "count(//c)=1"), null, 1);
        doc = doc();
        Assert.assertFalse(undone.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("aa", tags(undone.getResult()));
    }

    @Test
    public void renameAndSortAreUndoneWhenALaterConditionFails() throws Exception {
        ClarkProcessor mq = UniversalProcessor.constructProcessor(
                multiQuery("query", "[Root]a2b", "sort", "[Root]byText", "condition", "count(//b)=5"), null, 1);
        Document doc = doc();
        Node first = doc.getDocumentElement().getFirstChild();
        // Moving the first a to the end makes the text order "yx", which the sort would change.
        doc.getDocumentElement().appendChild(first);
        // count(//b) is 2, not 5, so both the rename and the sort are undone; the names are back
        // to "aa" and the order to "yx".
        Assert.assertFalse(mq.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("aa", tags(mq.getResult()));
        Assert.assertEquals("yx", doc.getDocumentElement().getTextContent());
    }

    @Test
    public void controlJumpsOverTheSecondQuery() throws Exception {
        // After a2b there are two b, so count(//b)>0 holds and the <break> control skips b2c,
        // leaving "bb".
        ClarkProcessor mq = UniversalProcessor.constructProcessor(
                multiQuery("query", "[Root]a2b", "control", "count(//b)>0", "query", "[Root]b2c"), null, 1);
        Document doc = doc();
        Assert.assertTrue(mq.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("bb", tags(mq.getResult()));
    }

    /** the dialog pushes the cell editor's value into the selected cell before each command */
    @Test
    public void onlyOperatorNamesTakeAnEditedName() {
        Vector names = new Vector(Arrays.asList("[Root]a2b", "op"));
        Vector ids = new Vector(Arrays.asList(Integer.valueOf(15), Integer.valueOf(-4)));
        Vector empty = new Vector(Arrays.asList("", ""));
        // Columns: names, ids, and two columns of empty strings; the third column gets a copy of
        // empty, and the fourth the vector itself.
        MultiQueryTModel model = new MultiQueryTModel(new Vector[] {names, ids, new Vector(empty), empty});
        model.setValueAt("", 0, 1);
        // Row 0 is a saved query and keeps its name although "" was set; row 1, with id -4, takes
        // "renamed".
        model.setValueAt("renamed", 1, 1);
        Assert.assertEquals(Arrays.asList("[Root]a2b", "renamed"), names);
    }

    @Test(expected = Exception.class)
    public void missingSavedQueryIsRefused() throws Exception {
        // A name with no saved query behind it makes construction throw.
        UniversalProcessor.constructProcessor(multiQuery("query", "[Root]none"), null, 1);
    }

    /** as the MultiQuery Manager saves an operator: its data, then its name */
    private static Element operator(Document q, Operator operator) {
        Element el = add(q, q.getDocumentElement(), "operator", null);
        // The operator writes its own data into the element first; its description follows as the
        // last text child.
        operator.toXML(el);
        el.appendChild(q.createTextNode(operator.getDescr()));
        return el;
    }

    @Test
    public void insertOperatorsAreReadAgainAsTheManagerSavedThem() throws Exception {
        // With no entries, the multiquery is just the root with its toolName and usegc attributes,
        // so the operators become its only children.
        Document q = multiQuery();
        // the kinds as the operator editor gives them: 0 element, 1 text
        operator(q, new XPathInsertChildOperator("/", 1, "a b.", 0));
        operator(q, new XPathInsertSiblingOperator("//a", 0, "s", true));
        operator(q, new XPathInsertParentOperator("//s", "p"));
        InitUtil.saveToInternalFile(SIProvider.getQueryFolder("Root", 101), "multiqueryquery.dtd", "inserts", q, true, true);
        // The saved query is read back through the document manager by its description.
        q = DocumentManager.getManager().loadDocByDescription("Root", "inserts").root;
        Element child = (Element) q.getDocumentElement().getFirstChild();
        // The kinds passed to the constructors survive the round trip: 1 for the child insert, 0
        // for the sibling insert.
        Assert.assertEquals(Integer.valueOf(1), FactoryOperator.createOperator(child).getProperty("type"));
        Assert.assertEquals(Integer.valueOf(0), FactoryOperator.createOperator((Element) child.getNextSibling()).getProperty("type"));
        ClarkProcessor mq = UniversalProcessor.constructProcessor(q, null, 1);
        Document doc = doc();
        Assert.assertTrue(mq.processDoc(doc, "[Root]d", null));
        // "#textapap" reads as a text node first, then a, p, a, p: the s placed beside each a has
        // been wrapped in a new p by the parent operator.
        Assert.assertEquals("#textapap", tags(mq.getResult()));
    }
}
