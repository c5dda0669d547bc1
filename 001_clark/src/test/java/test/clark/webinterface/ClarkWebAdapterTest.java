package test.clark.webinterface;

import clark.common.ClarkRuntime;
import clark.internalFiles.DocumentManager;
import clark.webinterface.webadapter.ClarkWebAdapter;
import clark.webinterface.webadapter.ClarkWebAdapterFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web adapter job: a DTD and a document stored through the adapter and read back, a saved
 * query run on the stored document, and the document removed again.
 */
public class ClarkWebAdapterTest {

    private static ClarkWebAdapter adapter;

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-web").toFile();
        new File(dir, "data").mkdirs();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        ClarkRuntime.reinitRuntime(dir.getAbsolutePath());
        DocumentManager.resetManager();
        adapter = ClarkWebAdapterFactory.createClarkWebAdapter(null);
        adapter.addDTD("web.dtd", "<!ELEMENT r (a*)>\n<!ELEMENT a (#PCDATA)>\n<!ELEMENT b (#PCDATA)>\n");
    }

    @Test
    public void documentIsStoredQueriedAndRemoved() throws Exception {
        Assert.assertTrue(Arrays.asList(adapter.listDTDs()).contains("web.dtd"));
        Assert.assertTrue(adapter.addDocument("[Root]d1", "<r><a>x</a><a>y</a></r>", "web.dtd"));
        Assert.assertTrue(Arrays.asList(adapter.listDocIDs()).contains("[Root]d1"));
        String back = adapter.getDocument("[Root]d1");
        Assert.assertTrue(back, back.contains("<a>x</a>") && back.contains("<a>y</a>"));

        Assert.assertTrue(adapter.addQuery("[Root]ren", "<renamequery toolName=\"Rename\"><xpath>//a</xpath><newTag>b</newTag></renamequery>"));
        String[] trees = adapter.performQuery("[Root]ren", "d1", "Root");
        Assert.assertEquals(2, trees.length);
        Assert.assertTrue(trees[0], trees[0].contains("<b>x</b>"));

        Assert.assertTrue(adapter.removeDocument("[Root]d1"));
        Assert.assertFalse(Arrays.asList(adapter.listDocIDs()).contains("[Root]d1"));
    }

    @Test(expected = Exception.class)
    public void unknownDocumentIsAnError() throws Exception {
        adapter.getDocument("[Root]none");
    }
}
