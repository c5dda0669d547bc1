/*
 * Exercises the internal files kept by DocumentManager. It covers tool folders for queries and
 * results, local paths and their XPath form, and the tool flags in a document's status. It also
 * covers document file names, the Multi-Import table's overwrite and repeated-name checks, and a
 * round trip of DTDs and filters through Export and Import Definitions. One runtime in a temporary
 * directory is set up before the class and shared, so tests remove the records and groups they
 * add. The last test answers a name prompt with a Swing timer that finds the showing ClarkDialog
 * and presses OK.
 */
package test.clark.internalFiles;

import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.dtd.DTDFactory;
import clark.editor.ImportExport.ExportDefinitions;
import clark.editor.ImportExport.ImportDefinitions;
import clark.editor.ImportExport.ImportOptionsDialog;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.MultiImportTableManager;
import clark.multiApply.SIProvider;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.tokenizer.ClarkFilter;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The layout of the internal files (groups, tool folders, names), the Multi-Import table and
 * Export/Import Definitions.
 */
public class InternalFilesTest {

    @BeforeClass
    public static void init() throws Exception {
        // A new temporary directory gives the internal files their initial layout, without records
        // from earlier runs.
        ClarkRuntime.initRuntime(Files.createTempDirectory("clark-files").toFile().getAbsolutePath());
    }

    @Test
    public void everyToolHasItsFoldersAndPathsLeadToThem() throws Exception {
        DocumentManager docManager = DocumentManager.getManager();
        Element index = docManager.getIndex();
        // For each listed tool, its query and result folders under Root must both exist, and the
        // query folder must map back to the tool's ID and name.
        for (String tool : SIProvider.getToolsList()) {
            int id = SIProvider.getToolID(tool);
            Element queries = docManager.findGroupNode(SIProvider.getQueryFolder("Root", tool));
            Assert.assertNotNull(tool, queries);
            Assert.assertNotNull(tool, docManager.findGroupNode(SIProvider.getResultFolder("Root", id)));
            // determineToolID reads the ID from the folder element itself, so it has to agree with
            // getToolID for the name.
            Assert.assertEquals(id, DocumentUtils.determineToolID(queries));
            // The tool's own query folder is required, unlike the user group added inside it
            // further down.
            Assert.assertTrue(DocumentUtils.isFolderRequired(queries));
            Assert.assertEquals(tool, SIProvider.getDefaultToolName(id));
            // the current group of a tool is kept as XPath and read back as a local path
            String xpath = DocumentUtils.getLocalXPath(queries);
            Assert.assertEquals(SIProvider.getQueryFolder("Root", tool), DocumentUtils.getLocalPath(xpath, index));
            // stringToTreePath must resolve the XPath to the very same element, not an equal copy,
            // hence assertSame.
            Assert.assertSame(queries, DocumentUtils.stringToTreePath(xpath, index).getLastPathComponent());
        }
        // the index schemas and search queries have no tool folders
        Assert.assertEquals(0, docManager.findGroupNode("[Root] " + DocumentManager.INDEX_SCHEMAS_PATH).getElementsByTagName("fileGroup").getLength());
        Assert.assertEquals(0, docManager.findGroupNode("[Root] " + DocumentManager.SEARCH_QUERY_PATH).getElementsByTagName("fileGroup").getLength());
        Assert.assertEquals("Concordance", SIProvider.getToolNameByTagName("concordancequery"));
        Assert.assertEquals(-1, SIProvider.getToolID("NoSuchTool"));
        // Unknown tool names give -1, and determineToolID also gives -1 for the result folder of
        // tool 1, unlike a query folder.
        Assert.assertEquals(-1, DocumentUtils.determineToolID(docManager.findGroupNode(SIProvider.getResultFolder("Root", 1))));

        // a user group inside a tool folder belongs to the tool and may be removed
        Element tools = docManager.findGroupNode(SIProvider.getQueryFolder("Root", "Sort"));
        // The quotes in the name check that it reaches the local path unchanged, as the expected
        // string shows.
        Element mine = docManager.createFileGroup("my \"sorts\"", index.getOwnerDocument());
        tools.appendChild(mine);
        String path = DocumentUtils.getLocalPath(mine);
        // A local path is the corpus in brackets followed by group names joined with " : "; the
        // Sort query folder sits under SYSTEM : Queries.
        Assert.assertEquals("[Root] SYSTEM : Queries : Sort : my \"sorts\"", path);
        Assert.assertSame(mine, docManager.findGroupNode(path));
        Assert.assertEquals(SIProvider.getToolID("Sort"), DocumentUtils.determineToolID(mine));
        Assert.assertFalse(DocumentUtils.isFolderRequired(mine));
        // Detached again so later tests see the initial layout.
        tools.removeChild(mine);
    }

    @Test
    public void documentLeavingItsToolFolderLosesTheToolFlag() throws Exception {
        DocumentManager docManager = DocumentManager.getManager();
        int sort = SIProvider.getToolID("Sort");
        Element tools = docManager.findGroupNode(SIProvider.getQueryFolder("Root", "Sort"));
        for (String name : new String[]{"p.xml", "q.xml"}) {
            // Each record is added under Root and then put into the Sort query folder, which flags
            // it with that tool.
            docManager.addRecord("Root", name, name, "x.dtd", DocumentUtils.generateDate(), true, null, null);
            docManager.addInGroup("Root", name, tools);
        }
        // The flag is the character 65 plus the tool ID, so a tool with ID 2 would show as "C".
        Assert.assertEquals("" + (char) (sort + 65), docManager.getDocInfo("Root", "q.xml").getStatus());
        // as Remove From Group does it, before the entry goes
        docManager.removeProcessorProperty("Root", "q.xml", sort);
        // With its only flag removed, the status is empty.
        Assert.assertEquals("", docManager.getDocInfo("Root", "q.xml").getStatus());
        // Both records are removed so later tests do not find them.
        docManager.removeRecord("Root", "p.xml");
        docManager.removeRecord("Root", "q.xml");
    }

    @Test
    public void namesOfCorporaDocumentsAndFiles() {
        // Unifying and splitting are inverses, even with a space in the corpus and a closing
        // bracket in the document name.
        Assert.assertArrayEquals(new String[]{"C 1", "doc]x"},
                DocumentUtils.splitCorpusAndDoc(DocumentUtils.unifyCorpusAndDoc("C 1", "doc]x")));
        // A name without a corpus part is taken as belonging to Root; splitCorpusAndGram likewise
        // falls back to Grammars.
        Assert.assertArrayEquals(new String[]{"Root", "plain"}, DocumentUtils.splitCorpusAndDoc("plain"));
        Assert.assertArrayEquals(new String[]{"Grammars", "g"}, DocumentUtils.splitCorpusAndGram("g"));
        // ":::" separates the document from the group path, so the single colons in "a:b" stay in
        // the document name.
        Assert.assertArrayEquals(new String[]{"a:b", "[R] G : H"}, DocumentUtils.spiltDocAndGroupPath("a:b:::[R] G : H"));
        // the same document keeps its file; different ones never share one
        Assert.assertEquals(DocumentUtils.generateFileName("R", "a b"), DocumentUtils.generateFileName("R", "a b"));
        // Moving the underscore from the corpus to the document name must still give a different
        // file name.
        Assert.assertFalse(DocumentUtils.generateFileName("R_", "b").equals(DocumentUtils.generateFileName("R", "_b")));
        // Slashes and backslashes do not survive: the result is one name of letters, digits and
        // underscores ending in .xml.
        Assert.assertTrue(DocumentUtils.generateFileName("R", "x/y\\z").matches("[A-Za-z0-9_]+\\.xml"));
        // Text that is not a date comes back unchanged.
        Assert.assertEquals("not a date", DocumentUtils.normalizeDate("not a date"));
    }

    @Test
    public void multiImportTableMarksTakenAndRepeatedNames() throws Exception {
        DocumentManager docManager = DocumentManager.getManager();
        // A record named a.xml exists under Root, so importing a file of that name would overwrite
        // it.
        docManager.addRecord("Root", "a.xml", "f.xml", "x.dtd", DocumentUtils.generateDate(), true, null, null);
        Vector overwrite = new Vector();
        MultiImportTableManager table = new MultiImportTableManager("Root", overwrite);
        // Two of the three files share the name a.xml from different directories; the short 1 is
        // what the encoding column then shows as UNICODE(UTF-8)Text File.
        table.addRow(new File[]{new File("/in/a.xml"), new File("/other/a.xml"), new File("/in/b.xml")}, (short) 1);
        // Column 2 of the table holds the document name and column 3 the encoding.
        Assert.assertEquals("a.xml", table.getValueAt(0, 2));
        Assert.assertEquals("UNICODE(UTF-8)Text File", table.getValueAt(0, 3));
        // Both a.xml rows clash with the existing record, so both are in the overwrite list.
        Assert.assertEquals(2, table.getOverWriteDoc().size());
        Vector repeated = new Vector();
        table.checkForDublicateName(repeated);
        Assert.assertEquals(Collections.singletonList(2), repeated);
        // The taken name a.xml gets the suffix _1.
        Assert.assertEquals("a.xml_1", table.generateNameSuffix("a.xml"));
        // Renaming row 1 to c.xml takes it out of the overwrite list, leaving one entry.
        table.setValueAt("c.xml", 1, 2);
        Assert.assertEquals(1, table.getOverWriteDoc().size());
        // Removing row 0 drops the last clash.
        table.removeRow(new int[]{0});
        Assert.assertEquals(0, table.getOverWriteDoc().size());
        docManager.removeRecord("Root", "a.xml");
    }

    @Test
    public void exportedDefinitionsAreImportedAgain() throws Exception {
        // insertDTD returns the name the DTD is stored under, which is what gets exported and
        // checked.
        String name = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
                "<!ELEMENT d (e*)>\n<!ELEMENT e EMPTY>\n<!ATTLIST e v CDATA \"1\">"), "d", "defs.dtd");
        LinkedList<String> dtds = new LinkedList<String>();
        dtds.add(name);
        StringBuffer report = new StringBuffer();
        // A filter is saved under a known name so it can be exported by that name.
        new ClarkFilter("defs-filter").save();
        // Only the DTD and the filter are exported; the first list stays empty and messages go
        // into report.
        Document defs = ExportDefinitions.createDefinitions(new LinkedList<String>(), dtds, Collections.singletonList("defs-filter"), report);
        Element root = defs.getDocumentElement();
        // as the file is read back
        File f = File.createTempFile("defs", ".xml");
        // Printing to a file and loading it again makes the imports below work on the serialised
        // form, not only the DOM built in memory.
        new clark.loader.DOMPrinter().printDOM(root, f.getAbsolutePath(), null, null, (short) 1, true);
        root = Loader.loadDocumentAux(f.getAbsolutePath(), null, (short) 1, false).getDocumentElement();

        // an existing DTD is skipped when asked so
        ImportDefinitions.importDefinitions(root, ImportOptionsDialog.DONOT_OVERWRITE_ALL_SKIP);
        // With DONOT_OVERWRITE_ALL_SKIP the existing DTD stays and does not appear twice.
        Assert.assertEquals(1, Collections.frequency(Memory.getMemory().getDTDs(), name));

        // The DTD and the filter are deleted, and dumpFilters is called, so the next import has to
        // bring both back.
        Memory.getMemory().deleteDTD(name);
        Assert.assertFalse(Memory.getMemory().hasDTD(name));
        Memory.getMemory().removeFilter("defs-filter");
        Memory.getMemory().dumpFilters();
        // The text returned by the import serves as the failure message.
        String result = ImportDefinitions.importDefinitions(root, ImportOptionsDialog.OVERWRITE_ALL);
        Assert.assertTrue(result, Memory.getMemory().hasDTD(name));
        // The attribute default and doctype from the exported text come back with the DTD.
        Assert.assertEquals("1", Memory.getMemory().getDTD(name).getAttributeDefault("e", "v"));
        Assert.assertEquals("d", Memory.getMemory().getDTDDoctype(name));
        try {
            // A document whose root holds no definitions has to make the import throw.
            ImportDefinitions.importDefinitions(Loader.loadDocumentAux("<other/>", null).getDocumentElement(),
                    ImportOptionsDialog.OVERWRITE_ALL);
            Assert.fail("a file without definitions was accepted");
        } catch (Exception expected) {
        }
        // the imported filter is kept for the next start
        Memory.loadMemory(null);
        Assert.assertNotNull(Memory.getMemory().getFilter("defs-filter"));

        // "Do not overwrite (New Name)" adds the filter under the name typed in the prompt
        Timer answer = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof ClarkDialog && w.isShowing()) {
                    // The field is found by position: the first component of the first panel
                    // inside the content pane's first panel, so a change in that layout breaks
                    // this cast.
                    JTextField text = (JTextField) ((JPanel) ((JPanel) ((JDialog) w).getContentPane().getComponent(0)).getComponent(0)).getComponent(0);
                    text.setText("defs-filter-2");
                    ((ClarkDialog) w).actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, "OK"));
                }
        });
        answer.start();
        // The filter is exported again while defs-filter still exists, so the new-name option has
        // to ask for a name.
        result = ImportDefinitions.importDefinitions(ExportDefinitions.createDefinitions(new LinkedList<String>(),
                new LinkedList<String>(), Collections.singletonList("defs-filter"), report).getDocumentElement(),
                ImportOptionsDialog.DONOT_OVERWRITE_ALL_NEW_NAME);
        answer.stop();
        Assert.assertTrue(result, result.contains("Filter name - defs-filter-2"));
        Assert.assertNotNull(Memory.getMemory().getFilter("defs-filter-2"));
        // Afterwards the original and the renamed filter both exist.
        Assert.assertNotNull(Memory.getMemory().getFilter("defs-filter"));
    }
}
