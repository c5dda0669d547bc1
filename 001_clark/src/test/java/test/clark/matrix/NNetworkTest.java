package test.clark.matrix;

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

/**
 * The NNetwork job: a neural network query learns an attribute from the elements that have it,
 * sets it on those that lack it, and the setting is undone.
 */
public class NNetworkTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-nn").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        ClarkRuntime.reinitRuntime(dir.getAbsolutePath());
    }

    private static Element add(Document doc, org.w3c.dom.Node parent, String tag, String text) {
        Element el = doc.createElement(tag);
        if (text != null) el.appendChild(doc.createTextNode(text));
        parent.appendChild(el);
        return el;
    }

    @Test
    public void attributeIsLearnedSetAndUndone() throws Exception {
        Document q = DOMFactory.getEmptyDocument();
        Element root = add(q, q, "neuralnetworkquery", null);
        root.setAttribute("toolName", "NeuralNetwork");
        add(q, root, "xpath", "//w");
        add(q, root, "attribute", "pos");
        add(q, root, "feature", "text()");

        Document doc = DOMFactory.getEmptyDocument();
        Element r = add(doc, doc, "r", null);
        String[][] words = {{"the", "D"}, {"cat", "N"}, {"a", "D"}, {"dog", "N"}, {"the", null}, {"dog", null}};
        for (String[] w : words) {
            Element el = add(doc, r, "w", w[0]);
            if (w[1] != null) el.setAttribute("pos", w[1]);
        }

        ClarkProcessor p = UniversalProcessor.constructProcessor(q, null, 1);
        BacktrackStack stack = new BacktrackStack();
        p.setBackTrackingEnabled(true, stack);
        Assert.assertTrue(p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("D", ((Element) r.getChildNodes().item(4)).getAttribute("pos"));
        Assert.assertEquals("N", ((Element) r.getChildNodes().item(5)).getAttribute("pos"));

        p.restoreDocument(doc, new boolean[1]);
        Assert.assertFalse(((Element) r.getChildNodes().item(4)).hasAttribute("pos"));
        Assert.assertEquals("N", ((Element) r.getChildNodes().item(1)).getAttribute("pos"));
    }
}
