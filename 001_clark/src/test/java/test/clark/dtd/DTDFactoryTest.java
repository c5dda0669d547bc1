/*
 * Tests that import a small book DTD, register it in Memory, and use it to validate documents,
 * export and re-import it, and add or remove defaulted attributes. They also check the messages
 * given for malformed DTDs and a paste in the DTD editor's text field. The runtime and the
 * temporary directory are set up once for the class. Every test that needs the DTD calls importDTD
 * itself, which rewrites both DTD files and inserts another DTD into Memory. Each of those tests
 * works only with the name that call returns.
 */
package test.clark.dtd;

import clark.common.ClarkRuntime;
import clark.dtd.DTD;
import clark.dtd.DTDFactory;
import clark.editor.DTDEditor.DTDEditorTextField;
import clark.loader.AttributeFilter;
import clark.loader.DTDPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.validator.Errors;
import clark.validator.Validator;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DTDs: Import DTD (with an external parameter entity), Validate with the errors reported,
 * Export DTD and import it again, Add/Remove Default Attributes, and the errors of a bad DTD.
 */
public class DTDFactoryTest {

    /**
     * Temporary directory for the DTD files and the runtime path, created once in init before any
     * test runs.
     */
    private static File dir;

    @BeforeClass
    public static void init() throws Exception {
        dir = Files.createTempDirectory("clark-dtd").toFile();
        // The runtime is pointed at the fresh temporary directory, once for the whole class.
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /**
     * Writes the text as UTF-8 to a file of that name in dir, replacing any earlier file, and
     * returns the file.
     */
    private static File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /**
     * Builds a DTD that uses an external parameter entity, an ATTLIST with a defaulted, an implied
     * enumerated and a fixed attribute, a general entity with a character reference, a comment and
     * a processing instruction, then stores it in Memory with root element book.
     */
    private static String importDTD() throws Exception {
        // Written first and in the same directory, because book.dtd reaches it through the
        // relative SYSTEM name inline.ent.
        write("inline.ent", "<!ENTITY % inline \"em|br\">");
        File f = write("book.dtd", "<!-- a book -->\n<!ENTITY % inl SYSTEM \"inline.ent\">\n%inl;\n"
                + "<!ELEMENT book (title, chapter+)>\n<!ELEMENT title (#PCDATA)>\n"
                + "<!ELEMENT chapter (#PCDATA|%inline;)*>\n<!ELEMENT em (#PCDATA)>\n<!ELEMENT br EMPTY>\n"
                + "<!ATTLIST chapter lang CDATA \"en\" kind (main|side) #IMPLIED ver CDATA #FIXED '2'>\n"
                + "<!ENTITY pub \"Pub &#38; Co\">\n<?clark note?>");
        DTD dtd = DTDFactory.createDTDFromFile(f.getAbsolutePath(), (short) 1);
        // Mode 1 leaves the doctype empty; in exportedDTDIsImportedAgain, reading with mode 2
        // gives "book".
        Assert.assertEquals("", dtd.getDoctype());
        // The name Memory returns is the only handle the tests use for later lookups.
        return Memory.getMemory().insertDTD(dtd, "book", "book.dtd");
    }

    @Test
    public void importedDTDValidatesAndReportsErrors() throws Exception {
        String dtdName = importDTD();
        DTD dtd = Memory.getMemory().getDTD(dtdName);
        // The %inline; reference is replaced by its text em|br inside chapter's content model.
        Assert.assertEquals("(#PCDATA|em|br)*", dtd.getRegularExpression("chapter"));
        // &#38; is the character reference for '&', so the stored replacement text is "Pub & Co".
        Assert.assertEquals("Pub & Co", dtd.getReplacementText("pub"));

        Document good = Loader.loadDocumentAux("<book><title>&pub;</title><chapter>a <em>b</em><br/></chapter></book>", dtdName);
        Errors errors = new Errors();
        Validator.checkTree(good.getDocumentElement(), dtdName, "book", errors);
        Assert.assertFalse(errors.hasErrors());
        Assert.assertEquals("Pub & Co", good.getDocumentElement().getFirstChild().getTextContent());

        // Three faults: chapter comes before title against (title, chapter+), br is declared EMPTY
        // but holds text, and q is not declared; only the q and br messages are asserted.
        Document bad = Loader.loadDocumentAux("<book><chapter>a</chapter><title>t</title><br>x</br><q/></book>", dtdName);
        errors = new Errors();
        Validator.checkTree(bad.getDocumentElement(), dtdName, "book", errors);
        Assert.assertTrue(errors.hasErrors());
        // deepToString flattens the nested error arrays into one string so that substrings can be
        // searched and shown when an assertion fails.
        String all = java.util.Arrays.deepToString(errors.getAllErrors());
        Assert.assertTrue(all, all.contains("'q' is not declared"));
        Assert.assertTrue(all, all.contains("'br'"));
    }

    @Test
    public void wrongRootIsReportedWhenTheTopElementIsCheckedAfterAnEdit() throws Exception {
        String dtdName = importDTD();
        Document doc = Loader.loadDocumentAux("<chapter>a</chapter>", dtdName);
        Errors errors = new Errors();
        // Only the single element is checked here, with "book" as the required root, so a chapter
        // at the top is reported.
        Validator.checkElement(doc.getDocumentElement(), dtdName, "book", errors);
        String all = java.util.Arrays.deepToString(errors.getAllErrors());
        Assert.assertTrue(all, all.contains("Root must be 'book'"));
    }

    @Test
    public void exportedDTDIsImportedAgain() throws Exception {
        String dtdName = importDTD();
        // nanoTime keeps each exported file name distinct within the shared directory.
        File out = new File(dir, "exported" + System.nanoTime() + ".dtd");
        Loader.exportDTD(dtdName, out, (short) 2);
        DTD again = DTDFactory.createDTDFromFile(out.getAbsolutePath(), (short) 2);
        Assert.assertEquals("book", again.getDoctype());
        // The round trip is judged by comparing the printed definitions of the stored DTD and the
        // re-imported one.
        Assert.assertEquals(DTDPrinter.getDTDDefinitions(Memory.getMemory().getDTD(dtdName)).toString(),
                DTDPrinter.getDTDDefinitions(again).toString());
    }

    @Test
    public void defaultAttributesAreAddedAndRemoved() throws Exception {
        String dtdName = importDTD();
        DTD dtd = Memory.getMemory().getDTD(dtdName);
        Document doc = Loader.loadDocumentAux("<book><title>t</title><chapter lang=\"de\">a</chapter><chapter>b</chapter></book>", dtdName);
        Element root = doc.getDocumentElement();
        // lang of the second chapter and ver of both; kind has no default
        Assert.assertEquals(3, AttributeFilter.addDefaults(root, dtd));
        // The last child is the second chapter, because the parsed text has no whitespace between
        // elements.
        Element second = (Element) root.getLastChild();
        Assert.assertEquals("en", second.getAttribute("lang"));
        Assert.assertEquals("2", second.getAttribute("ver"));
        Assert.assertFalse(second.hasAttribute("kind"));
        // Every default is already present now, so nothing more is added.
        Assert.assertEquals(0, AttributeFilter.addDefaults(root, dtd));
        // The three removed are the ones that equal their defaults: ver="2" on both chapters and
        // lang="en" on the second; lang="de" on the first chapter differs, so it stays.
        Assert.assertEquals(3, AttributeFilter.removeDefaults(root, dtd));
        // item(0) is title, so item(1) is the first chapter.
        Assert.assertEquals("de", ((Element) root.getChildNodes().item(1)).getAttribute("lang"));
        Assert.assertFalse(second.hasAttribute("lang"));
    }

    @Test
    public void badDTDsAreRefusedWithTheReason() throws Exception {
        // Each pair holds a DTD text and a fragment its exception message must contain.
        String[][] cases = {
            {"<!ELEMENT a (b,,c)>", "Invalid content model"},
            {"<!ELEMENT a (b)>\n<!ELEMENT a EMPTY>", "declared twice"},
            {"<!ELEMENT a (b|%none;)>", "'%none;' is not declared"},
            {"<!ELEMENT a (#PCDATA|b)>", "')*'"},
            {"<!ELEMENT a (b)", "not closed"},
            {"<!ATTLIST a x BAD #IMPLIED>\n<!ELEMENT a EMPTY>", "Invalid type"},
        };
        for (String[] c : cases) {
            try {
                DTDFactory.createDTDFromString(c[0]);
                // Assert.fail throws an AssertionError, which is not an Exception, so an accepted
                // DTD is not swallowed by the catch below.
                Assert.fail("accepted: " + c[0]);
            } catch (Exception e) {
                Assert.assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
        // a declaration ends after its quoted values, and an unclosed one is an error
        String text = "<!ATTLIST a t CDATA \"x>y\"> rest";
        // The '>' inside "x>y" is skipped; the result is 26, one past the closing '>', which is
        // where " rest" begins.
        Assert.assertEquals(text.indexOf(" rest"), DTDFactory.getDefinitionEnd(text, 0));
        // The '>' at index 7 lies inside the comment; the end is 12, one past the final '>' of
        // "-->".
        Assert.assertEquals(12, DTDFactory.getDefinitionEnd("<!-- a > -->", 0));
    }

    @Test
    public void pasteFromTheFieldMenuOfTheDTDEditorInsertsTheTextOnce() throws Exception {
        // Skipped without a display, since the test needs the system clipboard and a Swing
        // component.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("EMPTY"), null);
        DTDEditorTextField field = new DTDEditorTextField(null);
        // The "Paste" command is sent straight to the field; the text must equal the clipboard
        // content exactly once.
        field.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, "Paste"));
        Assert.assertEquals("EMPTY", field.getText());
    }
}
