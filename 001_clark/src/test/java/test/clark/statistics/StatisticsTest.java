/*
 * Checks StatisticsProcessor results on small documents, and AddExtent's count of tags under
 * selected nodes. words appends an s element of w children to any parent; processor builds a
 * statisticsquery counting //w by text() with the NoTokenizer tokenizer and an empty outputFilter.
 * Results are read back with MainXPath. A processor keeps its state between processDoc calls:
 * after setResultMode(2) the counts of each document are united, while without that call each
 * result covers only the document just processed.
 */
package test.clark.statistics;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.fileInfo.AddExtent;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;
import clark.statistics.StatisticsProcessor;
import clark.xpath.MainXPath;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Vector;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Statistics job (a query as the Statistics dialog writes it) and the Nodes Info job (the tag
 * counts of the nodes that its XPath selects).
 */
public class StatisticsTest {

    /**
     * Runs once before the tests, with a newly created temporary directory as the runtime's place.
     */
    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-stat").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /**
     * Returns the s element so callers can add more children. With the document itself as parent,
     * s becomes the root.
     */
    private static Element words(Document doc, Node parent, String... ws) {
        Element root = doc.createElement("s");
        parent.appendChild(root);
        for (String s : ws) {
            Element w = doc.createElement("w");
            w.appendChild(doc.createTextNode(s));
            root.appendChild(w);
        }
        return root;
    }

    private static Element text(Document doc, String name, String text) {
        Element el = doc.createElement(name);
        el.appendChild(doc.createTextNode(text));
        return el;
    }

    /** A query of the Statistics dialog: the words //w counted by text(), without a tokenizer. */
    private static StatisticsProcessor processor() throws Exception {
        Document query = DOMFactory.getEmptyDocument();
        Element q = query.createElement("statisticsquery");
        query.appendChild(q);
        Element xpath = text(query, "xpath", "//w");
        xpath.setAttribute("Element_Name_Sensitive", "false");
        q.appendChild(xpath);
        Element keys = query.createElement("keys");
        keys.appendChild(KeyLoader.writeKey(new SortKey("text()", true, false, false, false, false, "[NoTokenizer]"), query));
        q.appendChild(keys);
        Element toke = query.createElement("tokenizer");
        toke.appendChild(text(query, "name", "NoTokenizer"));
        q.appendChild(toke);
        q.appendChild(query.createElement("outputFilter"));
        return new StatisticsProcessor(query, 1);
    }

    /**
     * Words b, a, b, b give the key values a with 1 and b with 3, in key order, and a total of 4
     * under all/number. The message must match exactly, two spaces included.
     */
    @Test
    public void statisticsCountsTheKeyValues() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        words(doc, doc, "b", "a", "b", "b");

        StatisticsProcessor sp = processor();
        Assert.assertTrue(sp.processDoc(doc, "d", null));
        Assert.assertEquals("4 nodes  processed!", sp.getResultMessage());
        Element result = sp.getResult().getDocumentElement();
        // The name "d" passed to processDoc is recorded under documents/document.
        Assert.assertEquals("d", MainXPath.processXPath("documents/document", result).getFirst().getTextContent());
        // One item a key value, in key order, with its count; then the summary row.
        LinkedList<Node> items = MainXPath.processXPath("item", result);
        Assert.assertEquals(3, items.size());
        Assert.assertEquals("(\"a\")", MainXPath.processXPath("keyvalue", items.get(0)).getFirst().getTextContent());
        Assert.assertEquals("1", MainXPath.processXPath("number", items.get(0)).getFirst().getTextContent());
        Assert.assertEquals("(\"b\")", MainXPath.processXPath("keyvalue", items.get(1)).getFirst().getTextContent());
        Assert.assertEquals("3", MainXPath.processXPath("number", items.get(1)).getFirst().getTextContent());
        Assert.assertEquals("4", MainXPath.processXPath("all/number", result).getFirst().getTextContent());
    }

    @Test
    public void multipleApplyCountsEachDocumentAndUnitesTheKeys() throws Exception {
        // With mode 2 the documents DT NN DT and DT DT unite into DT 2+2 = 4 and NN 1, and the
        // summary row counts all 5 words.
        StatisticsProcessor sp = processor();
        sp.setResultMode(2);
        for (String[] ws : new String[][] {{"DT", "NN", "DT"}, {"DT", "DT"}}) {
            Document doc = DOMFactory.getEmptyDocument();
            words(doc, doc, ws);
            Assert.assertTrue(sp.processDoc(doc, "d", null));
            Assert.assertEquals(ws.length + " nodes  processed!", sp.getResultMessage());
        }
        // The united result has one row a key, counted over both documents, and the summary row.
        LinkedList<Node> items = MainXPath.processXPath("item/number", sp.getResult().getDocumentElement());
        Assert.assertEquals(3, items.size());
        Assert.assertEquals("4", items.get(0).getTextContent());
        Assert.assertEquals("1", items.get(1).getTextContent());
        Assert.assertEquals("5", items.get(2).getTextContent());
    }

    /**
     * Without setResultMode each result's last number counts only its own document: 3 for the
     * first and 2 for the second.
     */
    @Test
    public void multipleApplySeparateResultsCountOnlyTheirOwnDocument() throws Exception {
        StatisticsProcessor sp = processor();
        for (String[] ws : new String[][] {{"DT", "NN", "DT"}, {"DT", "DT"}}) {
            Document doc = DOMFactory.getEmptyDocument();
            words(doc, doc, ws);
            Assert.assertTrue(sp.processDoc(doc, "d", null));
            LinkedList<Node> items = MainXPath.processXPath("item/number", sp.getResult().getDocumentElement());
            Assert.assertEquals(String.valueOf(ws.length), items.getLast().getTextContent());
        }
    }

    /**
     * The text of the three words is split by the MixedWord tokenizer, and the p element is
     * selected beside them.
     */
    @Test
    public void elementRowsGetTheirOwnPercentBesideTheWords() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element s = words(doc, doc, "ab", "ab", "cd");
        s.appendChild(doc.createElement("p"));

        // The words of the texts are counted by the tokenizer; the element p gets a row of its own.
        Document query = DOMFactory.getEmptyDocument();
        Element q = query.createElement("statisticsquery");
        query.appendChild(q);
        q.appendChild(text(query, "xpath", "//w/text() | //p"));
        Element keys = query.createElement("keys");
        keys.appendChild(KeyLoader.writeKey(new SortKey(".", true, false, false, false, false, "[NoTokenizer]"), query));
        q.appendChild(keys);
        Element toke = query.createElement("tokenizer");
        toke.appendChild(text(query, "name", "MixedWord"));
        toke.appendChild(text(query, "item", "LATw"));
        q.appendChild(toke);
        StatisticsProcessor sp = new StatisticsProcessor(query, 1);

        Assert.assertTrue(sp.processDoc(doc, "d", null));
        // ab 2, cd 1 and p 1 of 4
        LinkedList<Node> percents = MainXPath.processXPath("item/percent", sp.getResult().getDocumentElement());
        // There are four percent entries. Item 0 is ab, 2 of 4 counted nodes, giving 50.0; item 2
        // has 1 of 4, giving 25.0.
        Assert.assertEquals(4, percents.size());
        Assert.assertEquals("50.0", percents.get(0).getTextContent());
        Assert.assertEquals("25.0", percents.get(2).getTextContent());
    }

    /**
     * The root r holds s, which holds w, w and p, so the nodes found are s, w, w and p.
     */
    @Test
    public void nodesInfoCountsTheTagsBelowTheSelectedNodes() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        Element s = words(doc, root, "a", "b");
        s.appendChild(doc.createElement("p"));

        // Tag Info widens the typed XPath "/s" to every element at or below the matched nodes.
        LinkedList<Node> nodes = MainXPath.processXPath("/s/descendant-or-self::element()", root);
        Vector tags = new Vector();
        Vector counts = new Vector();
        // countTags fills two parallel vectors: each distinct tag name goes into tags, and its
        // count goes into counts at the same index.
        new AddExtent(null).countTags(nodes, tags, counts);
        Assert.assertEquals(3, tags.size());
        // The counts are compared as Objects, so they must be stored as Integer for these to pass.
        Assert.assertEquals(2, counts.get(tags.indexOf("w")));
        Assert.assertEquals(1, counts.get(tags.indexOf("p")));
        Assert.assertEquals(1, counts.get(tags.indexOf("s")));
    }
}
