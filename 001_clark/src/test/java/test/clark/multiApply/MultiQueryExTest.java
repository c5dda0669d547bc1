package test.clark.multiApply;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDFactory;
import clark.internalFiles.DocumentManager;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.multiApply.InitUtil;
import clark.multiApply.SIProvider;
import clark.multiApply.multiToolEx.MultiQueryProcessorEx;
import clark.xslt.XSLTManager;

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

    /** runs a multiqueryex of one saved query */
    private static void runEx(String query, String tool) throws Exception {
        Document q = DOMFactory.getEmptyDocument();
        add(q, add(q, q, "multiqueryex", null), "query", query).setAttribute("tool", tool);
        Document log = DOMFactory.getEmptyDocument();
        MultiQueryProcessorEx processor = new MultiQueryProcessorEx(q, add(log, log, "MultiQueryEx", null));
        processor.enableProcess();
        processor.runExecute();
    }

    /** an XSLT query overwriting its document saves the transformed document, not the input */
    @Test
    public void overwriteSavesTheTransformedDocument() throws Exception {
        Document sheet = DOMFactory.getEmptyDocument();
        new XMLParser().parse(sheet, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
                + "<xsl:template match=\"a\"><b><xsl:apply-templates/></b></xsl:template></xsl:stylesheet>", null, 0);
        XSLTManager manager = new XSLTManager();
        manager.insertXSLT("a2b", sheet.getDocumentElement());
        manager.dumpXSLTIndex();
        Document x = DOMFactory.getEmptyDocument();
        add(x, add(x, x, "r", null), "a", "x");
        InitUtil.saveToInternalFile("[Root]", "r.dtd", "x", x, true, true);
        Document q = DOMFactory.getEmptyDocument();
        Element root = add(q, q, "xsltquery", null);
        root.setAttribute("toolName", "XSLT");
        root.setAttribute("local", "n");
        add(q, root, "transformation", "a2b");
        Element multiple = add(q, root, "multiple", null);
        add(q, multiple, "output", null).setAttribute("type", "separate");
        Element mode = add(q, multiple, "mode", null);
        mode.setAttribute("type", "overwrite");
        add(q, add(q, multiple, "inputFiles", null), "document", "[Root]x");
        InitUtil.saveToInternalFile(SIProvider.getQueryFolder("Root", 19), "xsltquery.dtd", "exT", q, true, true);

        runEx("[Root]exT", "XSLT");
        Document saved = DocumentManager.getManager().loadDocByDescription("Root", "x").root;
        Assert.assertEquals("b", saved.getDocumentElement().getFirstChild().getNodeName());
    }

    /** a missing input document is skipped together with its output name */
    @Test
    public void outputNamesStayWithTheirInputs() throws Exception {
        Document q = DOMFactory.getEmptyDocument();
        Element root = add(q, q, "renamequery", null);
        root.setAttribute("toolName", "Rename");
        add(q, root, "xpath", "//a");
        add(q, root, "newTag", "c");
        Element multiple = add(q, root, "multiple", null);
        add(q, multiple, "folder", "[Root]");
        add(q, multiple, "output", null).setAttribute("type", "separate");
        Element mode = add(q, multiple, "mode", null);
        mode.setAttribute("type", "new");
        mode.setAttribute("save", "y");
        Element in = add(q, multiple, "inputFiles", null);
        add(q, in, "document", "[Root]none");
        add(q, in, "document", "[Root]d");
        Element out = add(q, multiple, "outputFiles", null);
        add(q, out, "document", "o1");
        add(q, out, "document", "o2");
        InitUtil.saveToInternalFile(SIProvider.getQueryFolder("Root", 15), "renamequery.dtd", "exNew", q, true, true);

        runEx("[Root]exNew", "Rename");
        Assert.assertTrue(DocumentManager.getManager().isAvailable("Root", "o2"));
        Assert.assertFalse(DocumentManager.getManager().isAvailable("Root", "o1"));
    }
}
