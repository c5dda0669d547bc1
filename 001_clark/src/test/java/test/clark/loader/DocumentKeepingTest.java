package test.clark.loader;

import clark.common.ClarkRuntime;
import clark.dtd.DTDFactory;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.validator.Validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeping documents: Save into the internal files and Open again, Export XML and Import XML in
 * every encoding, Export Text and Import Text, Import RTF.
 */
public class DocumentKeepingTest {

    private static String dtdName;
    private static File dir;

    @BeforeClass
    public static void init() throws Exception {
        dir = Files.createTempDirectory("clark-keep").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        String dtd = "<!ELEMENT doc (title, p*)>\n<!ELEMENT title (#PCDATA)>\n"
                + "<!ELEMENT p (#PCDATA|b)*>\n<!ELEMENT b (#PCDATA)>\n<!ATTLIST p n CDATA #IMPLIED>";
        dtdName = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(dtd), "doc", "keep.dtd");
    }

    private static String print(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DOMPrinter().printDOMFragment(doc.getDocumentElement(), out, null, (short) 1);
        return out.toString("UTF-8");
    }

    private static final String CONTENT = "<doc><title>A &amp; B &lt;C&gt;</title>"
            + "<p n=\"say &quot;hi&quot;\">caf\u00e9 \u0436 <b>bold</b> end</p></doc>";

    @Test
    public void savedDocumentIsOpenedAgainWithItsContent() throws Exception {
        Long id = Loader.loadDocument(CONTENT, dtdName, (short) 1, "in.xml");
        Memory.getMemory().setDocumentName(id, "kept doc");
        Document doc = Memory.getMemory().getDocument(id);
        Validator.checkTree(doc.getDocumentElement(), dtdName, "doc", Memory.getMemory().getDocumentErrors(id));
        String before = print(doc);

        DocumentManager docManager = DocumentManager.getManager();
        docManager.saveDocument("Root", "kept doc", id);
        Assert.assertNotNull(docManager.addInGroup("Root", "kept doc", "[Root]"));
        docManager.updateIndex();
        Memory.getMemory().deleteDocument(id);

        // a new start reads the index from the disk
        DocumentManager.resetManager();
        docManager = DocumentManager.getManager();
        Assert.assertEquals(DocumentUtils.generateFileName("Root", "kept doc"), docManager.getDocFileName("Root", "kept doc"));
        Assert.assertTrue(docManager.getDocIsValid("Root", "kept doc"));
        Assert.assertEquals(dtdName, docManager.getDocDTDName("Root", "kept doc"));
        Assert.assertEquals("[Root]", docManager.getFirstDocGroup("Root", "kept doc"));

        DOMInfo info = docManager.loadDocByDescription("Root", "kept doc");
        Assert.assertEquals("kept doc", info.getDescription());
        Assert.assertEquals(before, print(info.root));
    }

    @Test
    public void exportedXMLIsImportedAgainInEveryEncoding() throws Exception {
        Document doc = Loader.loadDocumentAux(CONTENT, dtdName);
        String expected = print(doc);
        for (short enc = 0; enc < 4; enc++) {
            File f = new File(dir, "export" + enc + ".xml");
            new DOMPrinter().printDOM(doc.getDocumentElement(), f.getAbsolutePath(), dtdName, "doc", enc, true);
            Document back = Loader.loadDocumentAux(f.getAbsolutePath(), dtdName, enc, false);
            Assert.assertEquals("encoding " + enc, expected, print(back));
        }
        // ASCII keeps the other characters as references
        String ascii = new String(Files.readAllBytes(new File(dir, "export0.xml").toPath()), "ISO-8859-1");
        Assert.assertTrue(ascii.contains("&#1078;"));
        Assert.assertTrue(ascii.contains("<!DOCTYPE doc SYSTEM \"" + dtdName + "\">"));
    }

    @Test
    public void exportedTextIsImportedAgain() throws Exception {
        Document doc = Loader.loadDocumentAux(CONTENT, dtdName);
        File f = new File(dir, "text.txt");
        Loader.exportText(doc, f.getAbsolutePath(), (short) 3);
        Long id = Loader.importText(f.getAbsolutePath(), dtdName, (short) 3);
        Element root = Memory.getMemory().getDocument(id).getDocumentElement();
        Assert.assertEquals("textdata", root.getNodeName());
        Assert.assertEquals("A & B <C>caf\u00e9 \u0436 bold end", root.getTextContent());
    }

    @Test
    public void rtfIsImportedWithItsInfoAsHeader() throws Exception {
        File f = new File(dir, "in.rtf");
        FileOutputStream out = new FileOutputStream(f);
        out.write(("{\\rtf1\\ansi{\\info{\\title Caf\\'e9 list}{\\author Ann}}"
                + "\\pard First \\b bold\\b0  text\\par Second\\par}").getBytes("ISO-8859-1"));
        out.close();
        Long id = Loader.loadRTFDocument(f.getAbsolutePath(), dtdName);
        Element root = Memory.getMemory().getDocument(id).getDocumentElement();
        Assert.assertEquals("TEI.2", root.getNodeName());
        Element header = (Element) root.getFirstChild();
        Assert.assertEquals("teiHeader", header.getNodeName());
        Assert.assertEquals("Caf\u00e9 list", header.getElementsByTagName("title").item(0).getTextContent());
        Assert.assertEquals("Ann", header.getElementsByTagName("author").item(0).getTextContent());
        String text = root.getLastChild().getTextContent();
        Assert.assertTrue(text, text.contains("First") && text.contains("bold") && text.contains("Second"));
    }
}
