/*
 * Runs an ExtractProcessor on a three-element document with an extractquery of the kind the
 * Extract dialog writes, then checks the Extract result document. Each hit element wraps a copy of
 * a node found by the query's XPath. Under attribute names chosen in the query, it records the
 * hit's number, the source document name and a path back to the original node. A second test shows
 * a query naming an invalid result element makes the constructor throw.
 */
package test.clark.extract;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.extract.ExtractProcessor;
import clark.xpath.MainXPath;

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
 * The Extract job: an extract query, as the Extract dialog writes it, run on a small document.
 */
public class ExtractTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-extract").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    @Test
    public void extractWrapsNumbersAndLocatesTheSelectedSubtrees() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        for (String s : new String[] {"a", "b", "c"}) {
            // The middle element is named x, so //w selects only the first and last, a and c.
            Element w = doc.createElement(s.equals("b") ? "x" : "w");
            w.appendChild(doc.createTextNode(s));
            root.appendChild(w);
        }

        Document query = DOMFactory.getEmptyDocument();
        Element q = query.createElement("extractquery");
        query.appendChild(q);
        Element xpath = query.createElement("xpath");
        xpath.appendChild(query.createTextNode("//w"));
        q.appendChild(xpath);
        // These values name the wrapper element (hit) and its number, path and source attributes
        // (n, at, src); subtree "y" copies the whole w element, text included.
        q.setAttribute("result", "hit");
        q.setAttribute("number", "n");
        q.setAttribute("path", "at");
        q.setAttribute("source", "src");
        q.setAttribute("subtree", "y");

        ExtractProcessor ep = new ExtractProcessor(query, 1, null);
        Assert.assertTrue(ep.processDoc(doc, "d", null));
        Assert.assertEquals("2 nodes extracted!", ep.getResultMessage());
        Element result = ep.getResult().getDocumentElement();
        Assert.assertEquals("Extract", result.getNodeName());

        LinkedList<Node> hits = MainXPath.processXPath("hit", result);
        Assert.assertEquals(2, hits.size());
        Element second = (Element) hits.get(1);
        // The second hit is numbered 2, so numbering starts at 1 in document order.
        Assert.assertEquals("2", second.getAttribute("n"));
        Assert.assertEquals("d", second.getAttribute("src"));
        // The stored path finds the extracted node again in the source document.
        Node back = MainXPath.processXPath(second.getAttribute("at"), root).getFirst();
        Assert.assertEquals("c", back.getTextContent());
        // The copy keeps the w element itself, not only its text.
        Assert.assertEquals("c", MainXPath.processXPath("w/text()", second).getFirst().getNodeValue());
    }

    @Test(expected = Exception.class)
    public void aQueryWithAnInvalidResultNameIsRejected() throws Exception {
        Document query = DOMFactory.getEmptyDocument();
        Element q = query.createElement("extractquery");
        query.appendChild(q);
        Element xpath = query.createElement("xpath");
        xpath.appendChild(query.createTextNode("//w"));
        q.appendChild(xpath);
        // A name that starts with a digit is not a valid XML element name.
        q.setAttribute("result", "1bad");
        new ExtractProcessor(query, 1, null);
    }
}
