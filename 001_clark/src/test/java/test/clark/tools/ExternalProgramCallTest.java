/*
 * Runs the external-program processor with tr over the text of each w, checks that the program's
 * output replaced that text, then restores the document from the backtrack stack. A second test
 * feeds ProgramExecutor a long input directly and expects all of it back. Backtracking is switched
 * on before processDoc so that restoreDocument has the change recorded to undo.
 */
package test.clark.tools;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.loader.DefaultFileFilter;
import clark.loader.XMLParser;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.tools.external.ProgramExecutor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * External Program Call with a plain program (tr): a query as the dialog writes it, the contents of
 * each context sent to the program and replaced by its output, then undone.
 */
public class ExternalProgramCallTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-ext").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /**
     * Appends under the document element, so the query root must already be in the document when
     * this is called.
     */
    private static void add(Document q, String tag, String text) {
        Element el = q.createElement(tag);
        el.appendChild(q.createTextNode(text));
        q.getDocumentElement().appendChild(el);
    }

    /**
     * Serializes only element names and text, leaving out attributes. Any node that is not text is
     * printed as an element.
     */
    private static String print(Node n) {
        if (n.getNodeType() == Node.TEXT_NODE) return n.getNodeValue();
        StringBuffer b = new StringBuffer("<" + n.getNodeName() + ">");
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) b.append(print(c));
        return b.append("</").append(n.getNodeName()).append('>').toString();
    }

    @Test
    public void programOutputReplacesTheContentsAndIsUndone() throws Exception {
        Document q = DOMFactory.getEmptyDocument(null);
        Element root = q.createElement("externalprogramquery");
        root.setAttribute("toolName", SIProvider.getDefaultToolName(107));
        root.setAttribute("iEnc", "UTF-8");
        root.setAttribute("oEnc", "UTF-8");
        root.setAttribute("resultTag", "result");
        root.setAttribute("resultMode", "replace");
        q.appendChild(root);
        add(q, "contexts", "//w");
        add(q, "contents", "text()");
        add(q, "params", "tr a-z A-Z");

        // The processor is chosen from the query document itself.
        ClarkProcessor p = UniversalProcessor.constructProcessor(q, null, 1);
        p.setBackTrackingEnabled(true, new BacktrackStack());
        Document doc = DOMFactory.getEmptyDocument();
        new XMLParser().parse(doc, "<s><w>cat</w><w>sat</w></s>", null, 0);
        // The result message serves as the failure text when processDoc reports false.
        Assert.assertTrue(p.getResultMessage(), p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("<s><w>CAT</w><w>SAT</w></s>", print(doc.getDocumentElement()));
        p.restoreDocument(doc, new boolean[1]);
        Assert.assertEquals("<s><w>cat</w><w>sat</w></s>", print(doc.getDocumentElement()));
    }

    @Test(timeout = 60000)
    public void aLongInputDoesNotHangThePipes() throws Exception {
        ProgramExecutor tr = new ProgramExecutor(null, DefaultFileFilter.convertEncoding("UTF-8"), null, null, "tr a-z A-Z");
        // 100000 copies of "cat " make 400000 bytes in, and the same number must come back
        // upper-cased and decoded as UTF-8. The 60-second timeout turns a stalled exchange with
        // the program into a failure instead of a hang.
        Assert.assertEquals("CAT ".repeat(100000), new String((byte[]) tr.process("cat ".repeat(100000)), "UTF-8"));
    }
}
