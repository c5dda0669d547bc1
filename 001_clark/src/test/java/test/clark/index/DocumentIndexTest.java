/*
 * Builds an IndexInfo from an IndexDefinition over small documents and checks its search, both
 * across all repositories and within a named one. An index is saved to a file with
 * RepositoryUtils, loaded again and reconnected to the DOM, and an index of a document with
 * another URI is refused. A second test builds a tokenized repository that keeps only the LATw
 * category.
 */
package test.clark.index;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.index.IndexDefinition;
import clark.index.IndexInfo;
import clark.index.RepositoryUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Document Index job: an index built from a definition, saved, loaded again (as Load Index
 * Data does) and looked up.
 */
public class DocumentIndexTest {

    /**
     * Kept static so the index file is written into the same temporary directory the runtime was
     * given.
     */
    private static File dir;

    @BeforeClass
    public static void initRuntime() throws Exception {
        dir = Files.createTempDirectory("clark-index").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    @Test
    public void indexIsBuiltSavedLoadedAndSearched() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        // The index is tied to this URI; changing it later makes connectToDOM refuse the saved
        // index.
        doc.setDocumentURI("d.xml");
        Element root = doc.createElement("r");
        doc.appendChild(root);
        String[] words = {"cat", "dog", "cat"};
        for (int i = 0; i < words.length; i++) {
            Element w = doc.createElement("w");
            w.setAttribute("id", "w" + i);
            w.appendChild(doc.createTextNode(words[i]));
            root.appendChild(w);
        }

        IndexDefinition def = new IndexDefinition("words");
        def.addRepDefinition("text", "//w", ".", null, new HashSet(), false);
        // The text repository keys each w by its own text (.), and the ids repository keys each w
        // by its id attribute.
        def.addRepDefinition("ids", "//w", "@id", null, new HashSet(), false);

        IndexInfo info = new IndexInfo(def, root);
        // Searching without a repository name looks in every repository; cat matches the text of
        // w0 and w2.
        LinkedList hits = info.search("cat");
        // Hits of all repositories come back in no fixed order.
        HashSet ids = new HashSet();
        for (Object hit : hits)
            ids.add(((Element) hit).getAttribute("id"));
        Assert.assertEquals(2, hits.size());
        Assert.assertTrue(ids.contains("w0") && ids.contains("w2"));
        Assert.assertEquals(0, info.search("cow").size());
        // A repository is searched on its own values only.
        Assert.assertEquals(0, info.search("cat", "ids").size());
        // The id w1 is found in the ids repository.
        Assert.assertEquals(1, info.search("w1", "ids").size());

        String file = new File(dir, "d.ind").getAbsolutePath();
        RepositoryUtils.saveIndex(info, file);
        IndexInfo loaded = new IndexInfo(file, true);
        // After reconnecting, the hit must be the live second w node itself, which assertSame
        // checks.
        RepositoryUtils.connectToDOM(loaded, root, true);
        LinkedList again = loaded.search("dog");
        Assert.assertEquals(1, again.size());
        Assert.assertSame(root.getChildNodes().item(1), (Node) again.get(0));

        // An index of another document is refused.
        doc.setDocumentURI("other.xml");
        try {
            RepositoryUtils.connectToDOM(new IndexInfo(file, true), root, true);
            Assert.fail("an index of another document was accepted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void tokenizedRepositoryKeepsOnlyTheChosenCategories() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        Element s = doc.createElement("s");
        s.appendChild(doc.createTextNode("the dog 42 runs"));
        root.appendChild(s);

        HashSet cats = new HashSet();
        // Only tokens of the LATw category are kept as keys.
        cats.add("LATw");
        IndexDefinition def = new IndexDefinition("tokens");
        def.addRepDefinition("words", "s", ".", "MixedWord", cats, false);
        IndexInfo info = new IndexInfo(def, root);

        Assert.assertEquals(1, info.search("dog").size());
        // A token hit returns the s element whose text holds the token.
        Assert.assertSame(s, info.search("runs").get(0));
        // Numbers are not among the chosen categories, and the whole text is no key.
        Assert.assertEquals(0, info.search("4").size());
        Assert.assertEquals(0, info.search("the dog 42 runs").size());
    }
}
