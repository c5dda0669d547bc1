package test.clark.multiApply;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDFactory;
import clark.internalFiles.DocumentManager;
import clark.memory.Memory;
import clark.multiApply.InitUtil;
import clark.multiApply.SIProvider;
import clark.multiApply.multiToolEx.MultiQueryProcessorEx;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The MultiQueryEx job: saved queries applied to their own documents (overwriting them), with a
 * control after the first that ends the run when it changed something.
 */
public class MultiQueryExTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-mqex").toFile();
        new File(dir, "data").mkdirs();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        ClarkRuntime.reinitRuntime(dir.getAbsolutePath());
        DocumentManager.resetManager();
        Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
                "<!ELEMENT r (a|b|c)*>\n<!ELEMENT a (#PCDATA)>\n<!ELEMENT b (#PCDATA)>\n<!ELEMENT c (#PCDATA)>\n"), "r", "r.dtd");
        Document d = DOMFactory.getEmptyDocument();
        Element r = add(d, d, "r", null);
        add(d, r, "a", "x");
        InitUtil.saveToInternalFile("[Root]", "r.dtd", "d", d, true, true);
        saveRename("exA", "//a", "b");
        saveRename("exB", "//b", "c");
    }

    private static Element add(Document doc, Node parent, String tag, String text) {
        Element el = doc.createElement(tag);
        if (text != null) el.appendChild(doc.createTextNode(text));
        parent.appendChild(el);
        return el;
    }

    /** a Rename query over [Root]d, overwriting it, as the tool saves it with Multiple Apply */
    private static void saveRename(String name, String xpath, String newTag) throws Exception {
        Document q = DOMFactory.getEmptyDocument();
        Element root = add(q, q, "renamequery", null);
        root.setAttribute("toolName", "Rename");
        add(q, root, "xpath", xpath);
        add(q, root, "newTag", newTag);
        Element multiple = add(q, root, "multiple", null);
        add(q, multiple, "folder", "[Root]");
        add(q, multiple, "output", null).setAttribute("type", "separate");
        Element mode = add(q, multiple, "mode", null);
        mode.setAttribute("type", "overwrite");
        mode.setAttribute("save", "y");
        add(q, add(q, multiple, "inputFiles", null), "document", "[Root]d");
        InitUtil.saveToInternalFile(SIProvider.getQueryFolder("Root", 15), "renamequery.dtd", name, q, true, true);
    }

    @Test
    public void controlEndsTheRunAfterAChange() throws Exception {
        Document q = DOMFactory.getEmptyDocument();
        Element root = add(q, q, "multiqueryex", null);
        root.setAttribute("toolName", "MultiQueryEx");
        add(q, root, "query", "[Root]exA").setAttribute("tool", "Rename");
        Element control = add(q, root, "control", null);
        control.setAttribute("type", "IF_CHANGED");
        control.setAttribute("target", "<break>");
        add(q, root, "query", "[Root]exB").setAttribute("tool", "Rename");

        Document log = DOMFactory.getEmptyDocument();
        Element logRoot = add(log, log, "MultiQueryEx", null);
        MultiQueryProcessorEx processor = new MultiQueryProcessorEx(q, logRoot);
        processor.enableProcess();
        Assert.assertEquals(1, processor.runExecute().intValue());

        Document d = DocumentManager.getManager().loadDocByDescription("Root", "d").root;
        Assert.assertEquals("b", d.getDocumentElement().getFirstChild().getNodeName());
        Assert.assertTrue(processor.getFinalMessage(), processor.getFinalMessage().contains("Status Control : has succeeded."));
    }
}
