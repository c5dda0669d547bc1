/*
 * Builds an XPath Transformation query document the way the tool's dialog writes it, with one
 * target (//b) and one source (//a). Each case chooses the source's operation, node pairing and
 * Equals setting. The query runs through a processor from UniversalProcessor on a fresh
 * r(a(x)b()b()). With the undo stack enabled, the processed tree is compared with the expected
 * shape and then restored. A last case checks that Equals "true" refuses one source against two
 * targets and leaves the document unchanged.
 */
package test.clark.xpathTools;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XPath Transformations job: a query as the tool's dialog writes it, applied to a document and
 * undone through the undo stack; and the rule that "Equals" needs as many sources as targets.
 */
public class XPathTransformationTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        // The runtime is given its own temporary directory before any processor is built.
        File dir = Files.createTempDirectory("clark-xpt").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        ClarkRuntime.reinitRuntime(dir.getAbsolutePath());
    }

    private static Element add(Document doc, Node parent, String tag, String text) {
        Element el = doc.createElement(tag);
        if (text != null) el.appendChild(doc.createTextNode(text));
        parent.appendChild(el);
        return el;
    }

    /**
     * Only the source's Operation, NodeToNode and Equals attributes vary between cases; everything
     * else is fixed, including IncludeSubTree "true", so a is copied or moved together with its
     * text.
     */
    private static Document query(String operation, String nodeToNode, String equals) {
        Document q = DOMFactory.getEmptyDocument();
        Element root = add(q, q, "XPathTransformationquery", null);
        root.setAttribute("toolName", "XPathTransformation");
        add(q, root, "tmode", "0");
        Element target = add(q, root, "target", null);
        add(q, target, "xpath", "//b");
        // "as" is 1 here, and only moveAsParentKeepsTheSubtree changes it to 0.
        target.setAttribute("as", "1");
        target.setAttribute("at", "0");
        target.setAttribute("relative", "false");
        Element source = add(q, root, "source", null);
        add(q, source, "xpath", "//a");
        source.setAttribute("NodeToNode", nodeToNode);
        source.setAttribute("Equals", equals);
        source.setAttribute("Operation", operation);
        source.setAttribute("IncludeSubTree", "true");
        source.setAttribute("Xml", "false");
        return q;
    }

    /** &lt;r&gt;&lt;a&gt;x&lt;/a&gt;&lt;b/&gt;&lt;b/&gt;&lt;/r&gt; */
    private static Document doc() {
        Document doc = DOMFactory.getEmptyDocument();
        Element r = add(doc, doc, "r", null);
        add(doc, r, "a", "x");
        add(doc, r, "b", null);
        add(doc, r, "b", null);
        return doc;
    }

    /**
     * Same rendering as name(children) with text nodes as their value, but without attributes.
     */
    private static String shape(Node n) {
        if (n.getNodeType() == Node.TEXT_NODE) return n.getNodeValue();
        StringBuffer buf = new StringBuffer(n.getNodeName()).append('(');
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) buf.append(shape(c));
        return buf.append(')').toString();
    }

    @Test
    public void copyToEachTargetAndUndo() throws Exception {
        // Copy with AllToEach puts a copy of the single a into each b while a stays in place:
        // r(a(x)b(a(x))b(a(x))).
        ClarkProcessor p = UniversalProcessor.constructProcessor(query("Copy", "AllToEach", "disable"), null, 1);
        BacktrackStack stack = new BacktrackStack();
        p.setBackTrackingEnabled(true, stack);
        Document doc = doc();
        Assert.assertTrue(p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("r(a(x)b(a(x))b(a(x)))", shape(doc.getDocumentElement()));

        boolean[] recovered = {false};
        // The restored document replaces the processed one, and recovered[0] is set when the
        // restore happened.
        doc = p.restoreDocument(doc, recovered);
        Assert.assertTrue(recovered[0]);
        Assert.assertEquals("r(a(x)b()b())", shape(doc.getDocumentElement()));
    }

    @Test
    public void moveIsUndoneToo() throws Exception {
        // Move with EachToEach and Equals "false" on one source and two targets moves a into the
        // first b only, leaving r(b(a(x))b()).
        ClarkProcessor p = UniversalProcessor.constructProcessor(query("Move", "EachToEach", "false"), null, 1);
        BacktrackStack stack = new BacktrackStack();
        p.setBackTrackingEnabled(true, stack);
        Document doc = doc();
        Assert.assertTrue(p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("r(b(a(x))b())", shape(doc.getDocumentElement()));
        // The restore flag is not checked here; only the restored shape is.
        doc = p.restoreDocument(doc, new boolean[1]);
        Assert.assertEquals("r(a(x)b()b())", shape(doc.getDocumentElement()));
    }

    @Test
    public void moveAsParentKeepsTheSubtree() throws Exception {
        Document q = query("Move", "EachToEach", "false");
        ((Element) q.getElementsByTagName("target").item(0)).setAttribute("as", "0");
        ClarkProcessor p = UniversalProcessor.constructProcessor(q, null, 1);
        Document doc = doc();
        Assert.assertTrue(p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("r(a(xb())b())", shape(doc.getDocumentElement()));
    }

    @Test
    public void equalsRefusesDifferentCounts() throws Exception {
        // With Equals "true", one a against two b elements makes processDoc return false, and the
        // document keeps its starting shape.
        ClarkProcessor p = UniversalProcessor.constructProcessor(query("Copy", "EachToEach", "true"), null, 1);
        Document doc = doc();
        Assert.assertFalse(p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("r(a(x)b()b())", shape(doc.getDocumentElement()));
    }
}
