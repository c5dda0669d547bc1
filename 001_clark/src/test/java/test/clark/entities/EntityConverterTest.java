/*
 * Checks the entity converter and the resources bundled with the program. An EntityProcessor is
 * built from a small query document and rewrites characters in text and attribute values as named
 * entities, then back again, and a backtrack stack can undo its changes. Entity filters are loaded
 * by name, an 8-bit encoding table maps bytes to characters, and help pages and pictures are read
 * through the runtime's JarLoader. The class setup initialises the runtime once, before any test
 * runs.
 */
package test.clark.entities;

import clark.charConverter.CharManager;
import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.entities.EntityManager;
import clark.entities.EntityProcessor;
import clark.jarLoader.JarLoader;
import clark.multiApply.multitool.BacktrackStack;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Entity Converters, Encoding Correction and Help/Reference, About: the bundled entity and
 * encoding tables and pages, read from the classpath by the program's own loaders.
 */
public class EntityConverterTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-ent").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /**
     * Builds the query an EntityProcessor reads: an EntityConverterQuery root whose dir attribute
     * sets the direction and whose filter child names the entity table. As the first test shows,
     * "1" turns characters into entities and "0" turns them back.
     */
    private static Document query(String dir, String filter) {
        Document q = DOMFactory.getEmptyDocument();
        Element root = q.createElement("EntityConverterQuery");
        root.setAttribute("dir", dir);
        q.appendChild(root);
        Element f = q.createElement("filter");
        f.appendChild(q.createTextNode(filter));
        root.appendChild(f);
        return q;
    }

    @Test
    public void charactersAreConvertedToEntitiesAndBack() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("p");
        root.setAttribute("a", "\u00e9t\u00e9");
        root.appendChild(doc.createTextNode("caf\u00e9"));
        doc.appendChild(root);

        EntityProcessor toEntities = new EntityProcessor(query("1", "iso-lat1"), 0);
        // Both places are rewritten: é in the text node and each é in the attribute value become
        // &eacute;.
        Assert.assertTrue(toEntities.processDoc(doc, "d", null));
        Assert.assertEquals("caf&eacute;", root.getFirstChild().getNodeValue());
        Assert.assertEquals("&eacute;t&eacute;", root.getAttribute("a"));

        // The second pass runs on the same, already converted document, so it reads the literal
        // "&eacute;" text back as the character.
        EntityProcessor toChars = new EntityProcessor(query("0", "iso-lat1"), 0);
        Assert.assertTrue(toChars.processDoc(doc, "d", null));
        Assert.assertEquals("caf\u00e9", root.getFirstChild().getNodeValue());
    }

    @Test
    public void conversionIsUndoneOnBacktracking() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("p");
        root.appendChild(doc.createTextNode("caf\u00e9"));
        doc.appendChild(root);

        EntityProcessor toEntities = new EntityProcessor(query("1", "iso-lat1"), 0);
        // Backtracking is enabled before processing, so the conversion is recorded on the given
        // stack and restoreDocument can put the original text back afterwards.
        toEntities.setBackTrackingEnabled(true, new BacktrackStack());
        Assert.assertTrue(toEntities.processDoc(doc, "d", null));
        Assert.assertEquals("caf&eacute;", root.getFirstChild().getNodeValue());
        toEntities.restoreDocument(doc, new boolean[1]);
        Assert.assertEquals("caf\u00e9", root.getFirstChild().getNodeValue());
    }

    @Test
    public void everyOfferedFilterHasEntries() {
        String[] offered = {"iso-amsa", "iso-amsb", "iso-amsc", "iso-amsn", "iso-amso", "iso-amsr",
            "iso-box", "iso-cyr1", "iso-cyr2", "iso-dia", "iso-grk1", "iso-grk2", "iso-grk3", "iso-grk4",
            "iso-lat1", "iso-lat2", "iso-num", "iso-pub", "iso-tech"};
        // The filter name is the assertion message, so a failure names the filter that loaded no
        // entries.
        for (String name : offered)
            Assert.assertTrue(name, EntityManager.importFilter(name).size() > 0);
        // importFilter returns a raw Vector, so the check searches its string form for the entity
        // instead of relying on the entry type.
        Vector grk = EntityManager.importFilter("iso-grk3");
        Assert.assertTrue(grk.toString().contains("&alpha;"));
    }

    @Test(expected = Exception.class)
    public void aMissingFilterLoadsNothing() throws Exception {
        // A filter name with no table makes the constructor throw; any Exception passes the test.
        new EntityProcessor(query("1", "no-such-filter"), 0);
    }

    @Test
    public void encodingTableCorrectsEightBitText() {
        // windows-1251: 0xC0 is CYRILLIC CAPITAL LETTER A
        Assert.assertEquals("\u0410B", CharManager.correctChars(new byte[] {(byte) 0xC0, 'B'}, 1));
        // The reverse table maps the other way, from the character back to the byte value, held as
        // a char.
        Assert.assertEquals(Character.valueOf((char) 0xC0), CharManager.getReverseTable(1).get('\u0410'));
    }

    @Test
    public void helpPageAndPicturesAreBundled() {
        JarLoader loader = ClarkRuntime.getJarLoader();
        String page = loader.loadFileContent("resources/help/reference.htm");
        Assert.assertNotNull(page);
        // The opening body tag comes before the last closing one, so the page was read through to
        // its end.
        Assert.assertTrue(page.indexOf("<body") < page.lastIndexOf("</body"));
        Assert.assertTrue(loader.hasEntry("resources/pic/title.gif"));
        Assert.assertTrue(loader.loadPic("resources/pic/logo.gif").getIconWidth() > 0);
        // An entry that is not bundled gives null, not an exception.
        Assert.assertNull(loader.loadFileContent("resources/help/none.htm"));
    }
}
