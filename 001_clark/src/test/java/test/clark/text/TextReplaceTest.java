/*
 * Checks the text replace job end to end. `query` builds a `textreplacequery` DOM and
 * `UniversalProcessor` turns it into a processor. That processor is applied to the text nodes of
 * `w` elements in a document parsed against a DTD registered once for the class. `replaceAndUndo`
 * then checks the changed text and restores the source through the backtrack stack. A third test
 * first collects simple-mode matches with `ApplySimpleTFSA` and then runs Replace All over the
 * same document.
 */
package test.clark.text;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDFactory;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.text.ApplySimpleTFSA;
import clark.text.SimpleInfo;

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
 * The Text Replace job: a query as the Text Replace dialog writes it (simple mode), applied to the
 * text of a small document and undone through the undo stack.
 */
public class TextReplaceTest {

    /**
     * Name under which `Memory` stored the DTD; every parse and every `processDoc` call passes it
     * so the document is checked against that grammar.
     */
    private static String dtdName;

    @BeforeClass
    public static void initRuntime() throws Exception {
        // A fresh temporary directory per run keeps the runtime's files apart from any earlier
        // run.
        File dir = Files.createTempDirectory("clark-replace").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        // `w` is mixed content that may hold `b`, so wrapping a match in `<b/>` leaves the
        // document valid.
        dtdName = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
                "<!ELEMENT text (w*)><!ELEMENT w (#PCDATA|b)*><!ELEMENT b (#PCDATA)>"), "text", "replace.dtd");
    }

    /**
     * The children come in the order xpath, replace, with, then settings; only `//w/text()` nodes
     * are searched, and `match_case` starts as "n".
     */
    private static Document query(String search, String with) {
        Document q = DOMFactory.getEmptyDocument(null);
        Element root = q.createElement("textreplacequery");
        root.setAttribute("toolName", SIProvider.getDefaultToolName(16));
        // Undo is switched on here; the restore in `replaceAndUndo` depends on it.
        root.setAttribute("undo", "y");
        q.appendChild(root);
        String[][] parts = { { "xpath", "//w/text()" }, { "replace", search }, { "with", with } };
        for (String[] part : parts) {
            Element el = q.createElement(part[0]);
            el.appendChild(q.createTextNode(part[1]));
            root.appendChild(el);
        }
        Element settings = q.createElement("settings");
        Element simple = q.createElement("simple");
        simple.setAttribute("match_case", "n");
        settings.appendChild(simple);
        root.appendChild(settings);
        return q;
    }

    /**
     * Elements are written as tags around their serialized children and attributes are dropped, so
     * a `w` holding "a " and `<b>at</b>` prints as `<w>a <b>at</b></w>`.
     */
    private static String text(Node n) {
        if (n.getNodeType() == Node.TEXT_NODE) return n.getNodeValue();
        StringBuffer b = new StringBuffer();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) b.append(text(c));
        return "<" + n.getNodeName() + ">" + b + "</" + n.getNodeName() + ">";
    }

    /**
     * The search is always "at". In "a cat sat" it hits "cat" and "sat", while "dog" has no hit,
     * which is why exactly two changes are reported.
     */
    private static void replaceAndUndo(String with, String expected) throws Exception {
        ClarkProcessor p = UniversalProcessor.constructProcessor(query("at", with), null, 1);
        // Backtracking must be enabled before `processDoc`, otherwise `restoreDocument` has
        // nothing recorded to undo.
        p.setBackTrackingEnabled(true, new BacktrackStack());
        Document doc = DOMFactory.getEmptyDocument(dtdName, null);
        new XMLParser().parse(doc, "<text><w>a cat sat</w><w>dog</w></text>", Memory.getMemory().getDTD(dtdName), 0);
        Assert.assertTrue(p.getResultMessage(), p.processDoc(doc, "[Root]d", dtdName));
        Assert.assertEquals("2 number of changes!", p.getResultMessage());
        Assert.assertEquals(expected, text(doc.getDocumentElement()));
        // After the restore the text must match the parsed source exactly, markup included.
        p.restoreDocument(doc, new boolean[1]);
        Assert.assertEquals("<text><w>a cat sat</w><w>dog</w></text>", text(doc.getDocumentElement()));
    }

    @Test
    public void plainTextReplacesTheMatches() throws Exception {
        // "cat" becomes "cog" and "sat" becomes "sog"; only the matched letters are replaced.
        replaceAndUndo("og", "<text><w>a cog sog</w><w>dog</w></text>");
    }

    @Test
    public void markupWrapsTheMatches() throws Exception {
        // Markup as the replacement wraps each match in a `b` element instead of replacing its
        // text.
        replaceAndUndo("<b/>", "<text><w>a c<b>at</b> s<b>at</b></w><w>dog</w></text>");
    }

    @Test
    public void normalizingSearchFindsTheWordsWhateverTheirCase() throws Exception {
        // as Select of the dialog in simple mode, with its Match case box (the normalize flag) ticked
        SimpleInfo info = new SimpleInfo();
        info.setType((byte) 0);
        info.setExpression("At");
        info.setMarkUp("<b/>");
        info.setNormalize(true);
        Document doc = DOMFactory.getEmptyDocument(dtdName, null);
        new XMLParser().parse(doc, "<text><w>a CAT sat</w></text>", Memory.getMemory().getDTD(dtdName), 0);
        LinkedList search = new LinkedList();
        // Runs on the first text node of the first `w`. "CAT" and "sat" are both collected
        // although the expression is "At", so the list holds 2. No `b` is inserted, as the later
        // serialization shows.
        ApplySimpleTFSA.applyTFSAMark(doc.getDocumentElement().getFirstChild().getFirstChild(), info, dtdName, search, new LinkedList());
        Assert.assertEquals(2, search.size());
        // and Replace All of the same query
        Document q = query("At", "og");
        ((Element) q.getElementsByTagName("simple").item(0)).setAttribute("match_case", "y");
        // The same document is reused with `match_case` now "y". In "CAT" only "AT" is replaced,
        // so the leading "C" stays and the result is "Cog".
        ClarkProcessor p = UniversalProcessor.constructProcessor(q, null, 1);
        Assert.assertTrue(p.getResultMessage(), p.processDoc(doc, "[Root]d", dtdName));
        Assert.assertEquals("<text><w>a Cog sog</w></text>", text(doc.getDocumentElement()));
    }
}
