/*
 * Checks the stylesheet store, the stylesheet validator and the transformation processor against
 * small documents of tagged words. A runtime rooted in a fresh temporary directory is set up once,
 * before the tests run. Each transformation test stores a named stylesheet, builds a query
 * document that names it, and constructs a processor from that query. It then runs the processor
 * over a parsed document and compares a compact printed form of the result. Undo is checked by
 * enabling backtracking before processing and calling restore afterwards. Stored names live in the
 * shared runtime directory, so each test stores the stylesheet it needs again.
 */
package test.clark.xslt;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.loader.XMLParser;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.xslt.XSLTManager;
import clark.xslt.XSLTValidator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XSLT jobs: a stylesheet stored by the XSLT Manager, checked by Validate XSLT, and applied by
 * the Apply XSLT processor to a whole document and locally (with undo), with a query as the Apply
 * XSLT dialog writes it.
 */
public class XSLTTest {

    /** The identity transformation with upper-cased words. */
    private static final String UPPER = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
            + "<xsl:template match=\"w/text()\"><xsl:value-of select=\"translate(.,'abcdefghijklmnopqrstuvwxyz','ABCDEFGHIJKLMNOPQRSTUVWXYZ')\"/></xsl:template>"
            + "</xsl:stylesheet>";

    @BeforeClass
    public static void initRuntime() throws Exception {
        // A new temporary directory on each run keeps stylesheets stored by earlier runs out of
        // the index.
        File dir = Files.createTempDirectory("clark-xslt").toFile();
        // The runtime is handed a directory that already contains a swap subdirectory.
        new File(dir, "swap").mkdirs();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    private static Document parse(String xml) throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        new XMLParser().parse(doc, xml, null, 0);
        return doc;
    }

    /**
     * Prints text nodes as their raw value and elements as start tag, children and end tag.
     * Attributes come out as name=value without quotes, so pos="N" prints as pos=N, and an empty
     * element prints as a tag pair such as <v></v>.
     */
    private static String print(Node n) {
        if (n.getNodeType() == Node.TEXT_NODE) return n.getNodeValue();
        StringBuffer b = new StringBuffer("<" + n.getNodeName());
        for (int i = 0; i < n.getAttributes().getLength(); i++)
            b.append(' ').append(n.getAttributes().item(i).getNodeName()).append('=').append(n.getAttributes().item(i).getNodeValue());
        b.append('>');
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) b.append(print(c));
        return b.append("</").append(n.getNodeName()).append('>').toString();
    }

    /** What "Add Current" of the XSLT Manager stores. */
    private static void store(String name, String xslt) throws Exception {
        XSLTManager manager = new XSLTManager();
        manager.insertXSLT(name, parse(xslt).getDocumentElement());
        // Writing the index out is what lets a separately constructed manager find the stored
        // name, as the tests do.
        manager.dumpXSLTIndex();
    }

    private static Document query(String name, String localXPath) {
        Document q = DOMFactory.getEmptyDocument(null);
        Element root = q.createElement("xsltquery");
        root.setAttribute("toolName", SIProvider.getDefaultToolName(19));
        q.appendChild(root);
        Element tr = q.createElement("transformation");
        tr.appendChild(q.createTextNode(name));
        root.appendChild(tr);
        root.setAttribute("local", localXPath == null ? "n" : "y");
        if (localXPath != null) {
            Element xp = q.createElement("xpath");
            xp.appendChild(q.createTextNode(localXPath));
            root.appendChild(xp);
        }
        return q;
    }

    @Test
    public void managerStoresReloadsAndRemoves() throws Exception {
        // Only a fresh manager is asserted on, so the stored name must survive through the dumped
        // index, both when added and after removal.
        store("kept", UPPER);
        XSLTManager manager = new XSLTManager();
        Assert.assertTrue(manager.hasXSLT("kept"));
        Assert.assertEquals("xsl:stylesheet", manager.loadXSLT("kept").getDocumentElement().getNodeName());
        manager.removeXSLT("kept");
        manager.dumpXSLTIndex();
        Assert.assertFalse(new XSLTManager().hasXSLT("kept"));
    }

    @Test
    public void validateFindsTemplateWithoutMatch() throws Exception {
        XSLTValidator validator = new XSLTValidator();
        Assert.assertTrue(validator.getErrorMessage(), validator.validate(parse(UPPER)));
        Document bad = parse("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template><x/></xsl:template></xsl:stylesheet>");
        Assert.assertFalse(validator.validate(bad));
        // The second stylesheet's template has no match attribute, so validation fails and reports
        // both the message and the offending template element.
        Assert.assertEquals("A required attribute 'match' is missing!", validator.getErrorMessage());
        Assert.assertEquals("xsl:template", validator.getErrorNode().getNodeName());
    }

    @Test
    public void applyToWholeDocumentAndUndo() throws Exception {
        store("upper", UPPER);
        ClarkProcessor p = UniversalProcessor.constructProcessor(query("upper", null), null, 1);
        p.setBackTrackingEnabled(true, new BacktrackStack());
        Document doc = parse("<text><s><w pos=\"N\">cat</w><w>ran</w></s></text>");
        // In whole-document mode the output is a new document from getResult. Here pos is copied
        // and each text under w is translated, so cat becomes CAT and ran becomes RAN.
        Assert.assertTrue(p.getResultMessage(), p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("<text><s><w pos=N>CAT</w><w>RAN</w></s></text>", print(p.getResult().getDocumentElement()));
        // With no document passed, restore returns the content as it was before processing.
        Document restored = p.restoreDocument(null, new boolean[1]);
        Assert.assertEquals("<text><s><w pos=N>cat</w><w>ran</w></s></text>", print(restored.getDocumentElement()));
    }

    @Test
    public void applyLocallyAndUndo() throws Exception {
        store("upper", UPPER);
        // The local path //w[@pos] selects only the first w. So only cat is upper-cased, and the
        // change is made in place in doc.
        ClarkProcessor p = UniversalProcessor.constructProcessor(query("upper", "//w[@pos]"), null, 1);
        p.setBackTrackingEnabled(true, new BacktrackStack());
        Document doc = parse("<text><s><w pos=\"N\">cat</w><w>ran</w></s></text>");
        Assert.assertTrue(p.getResultMessage(), p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("<text><s><w pos=N>CAT</w><w>ran</w></s></text>", print(doc.getDocumentElement()));
        p.restoreDocument(doc, new boolean[1]);
        Assert.assertEquals("<text><s><w pos=N>cat</w><w>ran</w></s></text>", print(doc.getDocumentElement()));
    }

    @Test
    public void localErrorKeepsUndoOfNodesAlreadyReplaced() throws Exception {
        store("half", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"w\"><v><xsl:if test=\"not(@pos)\"><xsl:value-of/></xsl:if></v></xsl:template>"
                + "</xsl:stylesheet>");
        ClarkProcessor p = UniversalProcessor.constructProcessor(query("half", "//w"), null, 1);
        p.setBackTrackingEnabled(true, new BacktrackStack());
        Document doc = parse("<text><s><w pos=\"N\">cat</w><w>ran</w></s></text>");
        // The first w has pos, so the if is false and it becomes an empty v. The second w lacks
        // pos and reaches the value-of with no select, and processDoc reports failure.
        Assert.assertFalse(p.processDoc(doc, "[Root]d", null));
        // The replacement made before the failure stays in the document, and restore must still
        // undo it.
        Assert.assertEquals("<text><s><v></v><w>ran</w></s></text>", print(doc.getDocumentElement()));
        p.restoreDocument(doc, new boolean[1]);
        Assert.assertEquals("<text><s><w pos=N>cat</w><w>ran</w></s></text>", print(doc.getDocumentElement()));
    }

    @Test
    public void anyElementTemplateLeavesTextToTheTextTemplate() throws Exception {
        // The element template wraps every element in e and passes its children on. The text
        // template copies text, so <text><s>cat</s></text> becomes <e><e>cat</e></e>.
        store("elements", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"text()\"><xsl:value-of select=\".\"/></xsl:template>"
                + "<xsl:template match=\"*\"><e><xsl:apply-templates select=\"node()\"/></e></xsl:template>"
                + "</xsl:stylesheet>");
        ClarkProcessor p = UniversalProcessor.constructProcessor(query("elements", null), null, 1);
        Document doc = parse("<text><s>cat</s></text>");
        Assert.assertTrue(p.getResultMessage(), p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals("<e><e>cat</e></e>", print(p.getResult().getDocumentElement()));
    }
}
