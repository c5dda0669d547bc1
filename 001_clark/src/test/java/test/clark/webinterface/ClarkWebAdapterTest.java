/*
 * Runs the web adapter against a fresh temporary working directory. A one-time setup points the
 * runtime there, resets the document manager, gets an adapter from the factory and registers
 * web.dtd, which the later cases rely on. All cases share that one static adapter and what it has
 * stored, so each case uses its own document and query IDs ("[Root]d1", "d2", "[Root]kept" and so
 * on). The factory case also loads the factory class through a separate class loader, the way an
 * outside caller starts the program, and checks that the new adapter sees what the shared one
 * stored.
 */
package test.clark.webinterface;

import clark.common.ClarkRuntime;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.webinterface.webadapter.ClarkWebAdapter;
import clark.webinterface.webadapter.ClarkWebAdapterFactory;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web adapter job: a DTD and a document stored through the adapter and read back, a saved
 * query run on the stored document, and the document removed again; then every other adapter
 * method: DTDs read and removed, saved and unsaved queries on stored and unsaved documents, and
 * preferences; the adapter a caller gets from the factory in a working directory of its own.
 */
public class ClarkWebAdapterTest {

    /**
     * Set once in initRuntime and shared by every case, so DTDs, queries and preferences stored in
     * one case are visible in the others.
     */
    private static ClarkWebAdapter adapter;

    @BeforeClass
    public static void initRuntime() throws Exception {
        // A new temporary directory on each run keeps documents and queries from earlier runs out
        // of the listings checked below.
        File dir = Files.createTempDirectory("clark-web").toFile();
        new File(dir, "data").mkdirs();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        ClarkRuntime.reinitRuntime(dir.getAbsolutePath());
        // The manager is reset only after the runtime points at the new directory, and before the
        // adapter is created from the factory.
        DocumentManager.resetManager();
        // A null settings map is passed here; the factory case below makes the same call through
        // reflection.
        adapter = ClarkWebAdapterFactory.createClarkWebAdapter(null);
        // web.dtd lets r hold a elements and declares b as a text element, so both stored
        // documents (r/a) and renamed results (b) fit it; every later case that stores or runs a
        // query on a document names this DTD.
        adapter.addDTD("web.dtd", "<!ELEMENT r (a*)>\n<!ELEMENT a (#PCDATA)>\n<!ELEMENT b (#PCDATA)>\n");
    }

    @Test
    public void documentIsStoredQueriedAndRemoved() throws Exception {
        Assert.assertTrue(Arrays.asList(adapter.listDTDs()).contains("web.dtd"));
        // The document ID carries its corpus in brackets, in the same form that listDocIDs returns
        // it.
        Assert.assertTrue(adapter.addDocument("[Root]d1", "<r><a>x</a><a>y</a></r>", "web.dtd"));
        Assert.assertTrue(Arrays.asList(adapter.listDocIDs()).contains("[Root]d1"));
        String back = adapter.getDocument("[Root]d1");
        Assert.assertTrue(back, back.contains("<a>x</a>") && back.contains("<a>y</a>"));

        // A rename query in the form the Rename tool writes it: every element matched by //a is
        // given the tag b.
        Assert.assertTrue(adapter.addQuery("[Root]ren", "<renamequery toolName=\"Rename\"><xpath>//a</xpath><newTag>b</newTag></renamequery>"));
        // performQuery takes the bare document name and the corpus separately; the document holds
        // two a elements, so two trees come back and the first holds the renamed x.
        String[] trees = adapter.performQuery("[Root]ren", "d1", "Root");
        Assert.assertEquals(2, trees.length);
        Assert.assertTrue(trees[0], trees[0].contains("<b>x</b>"));

        Assert.assertTrue(adapter.removeDocument("[Root]d1"));
        Assert.assertFalse(Arrays.asList(adapter.listDocIDs()).contains("[Root]d1"));
    }

    /**
     * Reads a file that the adapter wrote, as UTF-8 text; used on the paths that the file-writing
     * query methods return.
     */
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
    }

    @Test
    public void dtdIsReadBackAndRemoved() throws Exception {
        // The DTD is read back, then removed, and must then be missing from listDTDs.
        adapter.addDTD("gone.dtd", "<!ELEMENT g (#PCDATA)>\n");
        Assert.assertTrue(adapter.getDTD("gone.dtd").contains("<!ELEMENT g"));
        Assert.assertTrue(adapter.removeDTD("gone.dtd"));
        Assert.assertFalse(Arrays.asList(adapter.listDTDs()).contains("gone.dtd"));
    }

    @Test
    public void queriesRunOnStoredAndUnsavedDocuments() throws Exception {
        // The same rename query is used saved (as [Root]ren2) and unsaved (passed as text), and
        // every run method below must yield <b>x</b>.
        String query = "<renamequery toolName=\"Rename\"><xpath>//a</xpath><newTag>b</newTag></renamequery>";
        String doc = "<r><a>x</a></r>";
        // Here the DTD is named only by the DOCTYPE line in the text; in the refusal case below,
        // the same call without one fails.
        Assert.assertTrue(adapter.addDocumentInCorpus("d2", "<!DOCTYPE r SYSTEM \"web.dtd\">" + doc, "Root"));
        Assert.assertTrue(Arrays.asList(adapter.listCorpusIDs()).contains("Root"));
        Assert.assertTrue(Arrays.asList(adapter.listDocIDsInCorpus()).contains("d2"));
        Assert.assertTrue(adapter.addQuery("[Root]ren2", query));
        // listQueries groups query names by tool name, and the saved query appears under "Rename"
        // without its corpus prefix.
        Assert.assertTrue(Arrays.asList(adapter.listQueries().get("Rename")).contains("ren2"));

        // One temporary file is the output for all four file-writing calls, and each returned path
        // is read right after its call.
        String out = File.createTempFile("web", ".xml").getPath();
        Assert.assertTrue(read(adapter.performSavedQueryInOutFile("[Root]ren2", "[Root]d2", out)).contains("<b>x</b>"));
        Assert.assertTrue(read(adapter.performUnsavedQueryInOutFile(query, "[Root]d2", out)).contains("<b>x</b>"));
        Assert.assertTrue(adapter.performSavedQueryReturnRes("[Root]ren2", "d2", "Root")[0].contains("<b>x</b>"));
        // With true, the result comes back as text: it must hold the renamed element and must not
        // echo the query.
        String all = adapter.performSavedQuery("[Root]ren2", true);
        Assert.assertTrue(all, all.contains("<b>x</b>") && !all.contains("renamequery"));
        // With false, the returned value is a file URI rather than the result, so it is turned
        // into a path and read.
        Assert.assertTrue(read(new File(new java.net.URI(adapter.performUnsavedQuery(query, false))).getPath()).contains("<b>x</b>"));

        // These methods take the document text (here with no DOCTYPE) together with a DTD name and
        // the name "u", so no stored document is needed.
        Assert.assertTrue(adapter.performUnsavedQueryOnUnsavedDoc(query, "u", doc, "web.dtd")[0].contains("<b>x</b>"));
        Assert.assertTrue(adapter.performSavedQueryOnUnsavedDoc("[Root]ren2", "u", doc, "web.dtd")[0].contains("<b>x</b>"));
        Assert.assertTrue(read(adapter.performUnsavedQueryOnUnsavedDocSaveResult(query, "u", doc, "web.dtd", out)).contains("<b>x</b>"));
        Assert.assertTrue(read(adapter.performSavedQueryOnUnsavedDocSaveResult("[Root]ren2", "u", doc, "web.dtd", out)).contains("<b>x</b>"));
    }

    @Test
    public void documentThatNamesNoDTDIsRefused() throws Exception {
        // Both store paths are tried: into a corpus with no DOCTYPE in the text, and directly with
        // an empty DTD name.
        for (boolean inCorpus : new boolean[] {true, false}) {
            try {
                if (inCorpus)
                    adapter.addDocumentInCorpus("sd2", "<s><n>star</n></s>", "Root");
                else
                    adapter.addDocument("sd2", "<s><n>star</n></s>", "");
                Assert.fail("stored without a DTD");
            } catch (Exception e) {
                // Both paths must fail with this message, and the check after the loop makes sure
                // the refused document was not kept.
                Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("No DTD name supplied!"));
            }
        }
        Assert.assertFalse(Arrays.asList(adapter.listDocIDsInCorpus()).contains("sd2"));
    }

    @Test
    public void factoryAdapterListsTheSavedDocumentsAndQueries() throws Exception {
        // A document and a query are stored through the shared adapter so that the freshly started
        // adapter must list them.
        adapter.addDocument("[Root]kept", "<r><a>k</a></r>", "web.dtd");
        // a record with an empty DTD name, as the adapter once wrote it, doesn't stop the start
        DocumentManager.getManager().addRecord("Root", "nodtd", "nodtd.xml", "", DocumentUtils.generateDate(), true, null, null);
        DocumentManager.getManager().updateIndex();
        adapter.addQuery("[Root]keptq", "<renamequery toolName=\"Rename\"><xpath>//a</xpath><newTag>b</newTag></renamequery>");
        // a caller's start: the program's classes loaded afresh, clark.properties naming this working directory
        File props = Files.createTempDirectory("clark-props").toFile();
        // The properties file holds only CurrentDir, set to the runtime's work path, so the new
        // adapter opens the directory where the shared one stored its data.
        Files.write(new File(props, "clark.properties").toPath(), ("CurrentDir=" + ClarkRuntime.getWorkPath()).getBytes("UTF-8"));
        URL classes = ClarkRuntime.class.getProtectionDomain().getCodeSource().getLocation();
        // The properties directory comes first on the class path so clark.properties is found
        // there, and the platform loader is the parent, so the program's classes are loaded again
        // with their own static state instead of being shared with this class's loader.
        ClassLoader caller = new URLClassLoader(new URL[] {props.toURI().toURL(), classes}, ClassLoader.getPlatformClassLoader());
        Object web;
        try {
            // The freshly loaded factory class is not the imported one, so it is reached through
            // reflection; the null map is passed as a single Object argument.
            web = caller.loadClass(ClarkWebAdapterFactory.class.getName())
                    .getMethod("createClarkWebAdapter", Map.class).invoke(null, (Object) null);
        } finally {
            // The record with no DTD is removed in finally, whether the start succeeds or not, so
            // later listings in other cases do not show it.
            DocumentManager.getManager().removeRecord("Root", "nodtd");
            DocumentManager.getManager().updateIndex();
        }
        // The returned adapter is also of the fresh class, so its methods are called reflectively;
        // both the kept document and the record with no DTD must be listed.
        String[] docs = (String[]) web.getClass().getMethod("listDocIDs").invoke(web);
        Assert.assertTrue(Arrays.toString(docs), Arrays.asList(docs).containsAll(Arrays.asList("[Root]kept", "[Root]nodtd")));
        Map<String, String[]> queries = (Map<String, String[]>) web.getClass().getMethod("listQueries").invoke(web);
        Assert.assertTrue(Arrays.asList(queries.get("Rename")).contains("keptq"));
    }

    @Test
    public void preferenceIsSetAndListed() throws Exception {
        // A preference set through the adapter must be returned both by getPreference and in the
        // map from listPreferences.
        adapter.setPreference("lang", "bg");
        Assert.assertEquals("bg", adapter.getPreference("lang"));
        Assert.assertEquals("bg", adapter.listPreferences().get("lang"));
    }

    @Test(expected = Exception.class)
    public void unknownDocumentIsAnError() throws Exception {
        // Nothing was stored under this ID, so getDocument must throw.
        adapter.getDocument("[Root]none");
    }
}
