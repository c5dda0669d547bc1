/*
 * Runs SortProcessor on small in-memory documents and checks the sibling order it leaves behind.
 * It also takes AttrSortManager through reading attribute rules, holding back one with an unknown
 * tokenizer, validating it back in and exporting. words builds an r root of w elements; sortQuery
 * writes an Advanced sortquery with one xpath and one key in KeyLoader's form; childTexts reads
 * the order back as one string. The tests read processDoc's boolean as whether the document
 * changed.
 */
package test.clark.sort;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.sort.AttrSortManager;
import clark.sort.KeyTableManager;
import clark.sort.SortProcessor;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Sort job: a sort query, as the Sort dialog writes it, run on a small document; and the
 * attribute feature rules that the DTD sort reads.
 */
public class SortQueryTest {

    /**
     * Runs once before the tests, pointing the runtime at a newly created temporary directory.
     */
    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-sort").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /**
     * Joins the text of each direct child in document order, so "abcd" means the w children stand
     * in that order.
     */
    private static String childTexts(Element root) {
        StringBuffer buf = new StringBuffer();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            buf.append(n.getTextContent());
        return buf.toString();
    }

    /** a document r holding one w element for each text */
    private static Document words(String... texts) {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        for (String s : texts) {
            Element w = doc.createElement("w");
            w.appendChild(doc.createTextNode(s));
            root.appendChild(w);
        }
        return doc;
    }

    /** an Advanced sort query over the nodes of the path, with one key */
    private static Document sortQuery(String path, String key) throws Exception {
        // The key element is made by KeyLoader.writeKey from the query document itself, since DOM
        // appends only nodes owned by the same document.
        Document query = DOMFactory.getEmptyDocument();
        Element rq = query.createElement("sortquery");
        rq.setAttribute("type", "Advanced");
        query.appendChild(rq);
        Element xpath = query.createElement("xpath");
        xpath.appendChild(query.createTextNode(path));
        rq.appendChild(xpath);
        Element keys = query.createElement("keys");
        keys.appendChild(KeyLoader.writeKey(new SortKey(key, true, false, false, false, false, "[NoTokenizer]"), query));
        rq.appendChild(keys);
        return query;
    }

    @Test
    public void sortQueryOrdersTheChildren() throws Exception {
        Document doc = words("c", "a", "d", "b");
        Element root = doc.getDocumentElement();

        // Sorts the w children by their text: c, a, d, b becomes a, b, c, d, and processDoc
        // reports true. A second run finds nothing to move and reports false.
        SortProcessor sp = new SortProcessor(sortQuery("w", "text()"), 0);
        Assert.assertTrue(sp.processDoc(doc, "d", null));
        Assert.assertEquals("abcd", childTexts(root));
        // Sorting an ordered document changes nothing.
        Assert.assertFalse(sp.processDoc(doc, "d", null));
    }

    @Test
    public void sortQueryOnTextNodesLeavesTheDocument() throws Exception {
        Document doc = words("b", "a");
        Element root = doc.getDocumentElement();

        // Text nodes are selected but only elements are sorted.
        Assert.assertFalse(new SortProcessor(sortQuery("w/text()", "."), 0).processDoc(doc, "d", null));
        // Nothing moved: the children still read b then a.
        Assert.assertEquals("ba", childTexts(root));
    }

    @Test
    public void resetLeavesOneBlankKey() {
        KeyTableManager keys = new KeyTableManager(true, (byte) 0);
        keys.insert(1);
        keys.setValueAt("@pos", 0, 0);
        keys.resetKeysByStart();
        Assert.assertEquals(1, keys.getRowCount());
        Assert.assertEquals("", keys.getValueAt(0, 0));
    }

    /**
     * Builds the attribute rules document: pos of w with a sorted value list, n of w marked as a
     * number, and x of w naming a tokenizer that does not exist.
     */
    @Test
    public void attributeFeaturesGiveValueOrderAndKeepUnknownTokenizersApart() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element feats = doc.createElement(AttrSortManager.ROOT_NAME);
        doc.appendChild(feats);
        Element pos = doc.createElement("attribute");
        pos.setAttribute("element", "w");
        pos.setAttribute("name", "pos");
        pos.setAttribute("sorted", "y");
        // Values are numbered by their place in the list, N 0, V 1, A 2. That is why A gives 2
        // and, after the round trip, V gives 1.
        for (String v : new String[] {"N", "V", "A"}) {
            Element val = doc.createElement("value");
            val.appendChild(doc.createTextNode(v));
            pos.appendChild(val);
        }
        feats.appendChild(pos);
        Element num = doc.createElement("attribute");
        num.setAttribute("element", "w");
        num.setAttribute("name", "n");
        num.setAttribute("number", "y");
        feats.appendChild(num);
        Element bad = doc.createElement("attribute");
        bad.setAttribute("element", "w");
        bad.setAttribute("name", "x");
        bad.setAttribute("tokenizer", "NoSuchTokenizer");
        feats.appendChild(bad);

        AttrSortManager asm = new AttrSortManager();
        StringBuffer warnings = new StringBuffer();
        // Problems found while reading go into the warnings buffer instead of being thrown.
        asm.processDOM(feats, warnings);

        Assert.assertEquals(2, asm.getAttributeValueNumber("w", "pos", "A"));
        // A value missing from the list gives -1, and so does a value looked up on the number
        // attribute n.
        Assert.assertEquals(-1, asm.getAttributeValueNumber("w", "pos", "X"));
        Assert.assertEquals(-1, asm.getAttributeValueNumber("w", "n", "3"));
        Assert.assertTrue(asm.isNumber("w", "n"));
        Assert.assertFalse(asm.isNumber("w", "pos"));

        // The row with an unknown tokenizer is reported and kept aside for validation.
        Assert.assertTrue(warnings.toString().contains("NoSuchTokenizer"));
        // Only pos and n are counted as rows. The x rule is held in getInvalidAFData, whose first
        // entry is a list of one.
        Assert.assertEquals(2, asm.countRows());
        LinkedList invalid = asm.getInvalidAFData();
        Assert.assertEquals(1, ((LinkedList) invalid.get(0)).size());

        // Validating the row brings it back into the manager.
        AttrSortManager validation = new AttrSortManager(invalid);
        validation.addValidLineAtRow(0);
        asm.addValidatedRows(validation.getValidatedDefinitions());
        Assert.assertEquals(3, asm.countRows());

        // The rows survive a round trip through the DTD export form.
        AttrSortManager copy = new AttrSortManager();
        // createDOM writes the rules into a new document, and a fresh manager reads them back. The
        // value order survives.
        copy.processDOM(asm.createDOM(DOMFactory.getEmptyDocument()), new StringBuffer());
        Assert.assertEquals(1, copy.getAttributeValueNumber("w", "pos", "V"));
    }
}
