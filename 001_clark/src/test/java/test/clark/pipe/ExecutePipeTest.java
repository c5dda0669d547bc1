package test.clark.pipe;

import clark.common.ClarkRuntime;
import clark.internalFiles.DocumentManager;
import clark.pipe.ExecutePipe;
import clark.pipe.inputadapters.FromParserInputAdapter;
import clark.webinterface.webadapter.ClarkWebAdapterFactory;
import clark.xpath.MainXPath;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The pipe job: ExecutePipe run as from the command line on a small input file with a saved query,
 * with XML and with plain text output, and a list of queries, each on the result of the one before.
 */
public class ExecutePipeTest {

    private static File dir;

    @BeforeClass
    public static void initRuntime() throws Exception {
        // The data directory is created before the runtime is started on this temporary directory.
        dir = Files.createTempDirectory("clark-pipe").toFile();
        new File(dir, "data").mkdirs();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        ClarkRuntime.reinitRuntime(dir.getAbsolutePath());
        DocumentManager.resetManager();
        // The DTD and the saved query are registered under the names that run() passes with -dtd
        // and -q.
        ClarkWebAdapterFactory.createClarkWebAdapter(null).addDTD("pipe.dtd",
                "<!ELEMENT r (a|b)*>\n<!ELEMENT a (#PCDATA)>\n<!ELEMENT b (#PCDATA)>\n");
        ClarkWebAdapterFactory.createClarkWebAdapter(null).addQuery("[Root]ren",
                "<renamequery toolName=\"Rename\"><xpath>//a</xpath><newTag>b</newTag></renamequery>");
    }

    private static String run(String... extra) throws Exception {
        File in = new File(dir, "in.xml");
        // The input is rewritten on every run, so each test starts from the same two a elements.
        Files.write(in.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r><a>one</a><a>two</a></r>".getBytes("UTF-8"));
        File out = new File(dir, "out.txt");
        // Deleting the old output makes a run that writes nothing fail on the read, rather than
        // return the result of an earlier test.
        out.delete();
        // Extra arguments go after the base ones, so a -q given in extra comes after the base -q.
        String[] base = {"-in", in.getPath(), "-out", out.getPath(), "-dtd", "pipe.dtd", "-q", "[Root]ren"};
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        ExecutePipe.main(args);
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    @Test
    public void savedQueryRunsOnTheInputFile() throws Exception {
        String xml = run();
        Assert.assertTrue(xml, xml.contains("<b>one</b>") && xml.contains("<b>two</b>") && !xml.contains("<a>"));
    }

    @Test
    public void eachQueryRunsOnThePreviousResult() throws Exception {
        ClarkWebAdapterFactory.createClarkWebAdapter(null).addQuery("[Root]ext",
                "<extractquery toolName=\"Extract\" result=\"hit\" subtree=\"y\"><xpath>//a</xpath></extractquery>");
        // Both query names are in one argument, separated by a space. ext runs first, and ren then
        // renames the a elements inside its Extract result.
        String xml = run("-q", "[Root]ext [Root]ren");
        Assert.assertTrue(xml, xml.contains("<Extract") && xml.contains("<b>one</b>") && !xml.contains("<a>"));
    }

    @Test
    public void textOutputDropsTheMarkup() throws Exception {
        // Text output joins the two text nodes with no separator: "one" + "two".
        Assert.assertEquals("onetwo", run("-outtxt").trim());
    }

    @Test
    public void parserInputClosesOneElementForEachBracket() throws Exception {
        // In the bracket notation, each "(" opens an element named by the word after it, and its
        // ")" closes it.
        Document doc = new FromParserInputAdapter(new ExecutePipe()).convertInputToDOM("(S (NP the dog))");
        Assert.assertEquals("the dog", MainXPath.processXPath("S/NP", doc.getDocumentElement()).getFirst().getTextContent().trim());
    }
}
