package test.clark.extract;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.extract.ConcordanceProcessor;
import clark.extract.GrammarConc;
import clark.extract.SpecialConc;
import clark.extract.TableViewUtils;
import clark.loader.Loader;
import clark.tfsa.SettingsInfo;
import clark.xpath.MainXPath;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Concordance job with an XPath search, and the comments the Table View writes back into the
 * result lines.
 */
public class ConcordanceTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-conc").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /**
     * Creates an element holding a single text node; it is used for both the searched documents
     * and the queries.
     */
    private static Element text(Document doc, String name, String text) {
        Element el = doc.createElement(name);
        el.appendChild(doc.createTextNode(text));
        return el;
    }

    /**
     * Compiles the expression under the MixedWord tokenizer; a malformed expression throws and
     * fails the test.
     */
    private static SettingsInfo grammar(String expr) throws Exception {
        SettingsInfo info = new SettingsInfo();
        info.setTokenizer("MixedWord");
        info.compileFSA(expr);
        return info;
    }

    @Test
    public void xpathConcordanceGivesContextsAndComments() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        Element s = doc.createElement("s");
        root.appendChild(s);
        // The s span holds four words, a b c b. Because b occurs twice, two lines are expected.
        for (String w : new String[] {"a", "b", "c", "b"})
            s.appendChild(text(doc, "w", w));

        Document query = DOMFactory.getEmptyDocument();
        Element q = query.createElement("Concordance");
        q.setAttribute("path", "n");
        q.setAttribute("source", "n");
        // With number set to "y", lines are numbered from 1, as the assertion on the first line
        // confirms.
        q.setAttribute("number", "y");
        query.appendChild(q);
        q.appendChild(text(query, "xpath", "s"));
        Element search = query.createElement("search");
        search.setAttribute("type", "stringSearch");
        // The for expression picks each hit inside a span. The left and right expressions are
        // evaluated from the hit and each give one neighbouring w.
        search.appendChild(text(query, "for", "w[text()='b']"));
        search.appendChild(text(query, "left", "preceding-sibling::w[1]"));
        search.appendChild(text(query, "right", "following-sibling::w[1]"));
        q.appendChild(search);

        ConcordanceProcessor cp = new ConcordanceProcessor(query, 0, null);
        Assert.assertTrue(cp.processDoc(doc, "d", null));
        Element result = cp.getResult().getDocumentElement();

        LinkedList<Node> lines = MainXPath.processXPath("L", result);
        // One line per b, in document order.
        Assert.assertEquals(2, lines.size());
        Element first = (Element) lines.get(0);
        Assert.assertEquals("1", first.getAttribute("number"));
        Assert.assertEquals("a", MainXPath.processXPath("LC", first).getFirst().getTextContent());
        Assert.assertEquals("b", MainXPath.processXPath("I", first).getFirst().getTextContent());
        Assert.assertEquals("c", MainXPath.processXPath("RC", first).getFirst().getTextContent());
        // The last word has no right neighbour: its right context is empty.
        Element second = (Element) lines.get(1);
        Assert.assertEquals("", MainXPath.processXPath("RC", second).getFirst().getTextContent());

        // A comment is stored as the Comment child the Table View reads; an empty one removes it.
        TableViewUtils.updateComment("check", first);
        Assert.assertEquals("check", MainXPath.processXPath("Comment/text()", first).getFirst().getNodeValue());
        TableViewUtils.updateComment("", first);
        Assert.assertEquals(0, MainXPath.processXPath("Comment", first).size());
    }

    @Test
    public void textOnlyGrammarConcordanceDropsTheMarkup() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        Element s = doc.createElement("s");
        root.appendChild(s);
        s.appendChild(doc.createTextNode("the "));
        s.appendChild(text(doc, "b", "dog"));
        s.appendChild(doc.createTextNode(" runs fast"));

        Document query = DOMFactory.getEmptyDocument();
        Element q = query.createElement("Concordance");
        // The special text-only mode is chosen for a grammar search; the assertions below show
        // markup removed from the contexts.
        q.setAttribute("special", "y");
        q.setAttribute("path", "n");
        q.setAttribute("source", "n");
        query.appendChild(q);
        q.appendChild(text(query, "xpath", "s"));
        Element search = query.createElement("search");
        search.setAttribute("type", "grammar");
        search.setAttribute("grMode", "simplified");
        q.appendChild(search);
        // The simplified grammar matches the single token runs.
        search.appendChild(text(query, "textQuery", "\"runs\""));
        Element toke = text(query, "tokenizer", "MixedWord");
        toke.setAttribute("norm", "no");
        search.appendChild(toke);
        Element size = query.createElement("contextSize");
        size.setAttribute("default", "yes");
        search.appendChild(size);
        search.appendChild(text(query, "filter", "[NoFilter]"));

        ConcordanceProcessor cp = new ConcordanceProcessor(query, 0, null);
        Assert.assertTrue(cp.processDoc(doc, "d", null));
        Element line = (Element) MainXPath.processXPath("L", cp.getResult().getDocumentElement()).getFirst();
        Node lc = MainXPath.processXPath("LC", line).getFirst();
        // The b element of the left context is gone; only its text is left.
        Assert.assertEquals(1, lc.getChildNodes().getLength());
        // The text before the hit, "the ", the b element's "dog" and the space before runs, ends
        // up as one text node.
        Assert.assertEquals("the dog ", lc.getTextContent());
        Assert.assertEquals("runs", MainXPath.processXPath("I", line).getFirst().getTextContent());
        Assert.assertEquals(" fast", MainXPath.processXPath("RC", line).getFirst().getTextContent());
    }

    /**
     * The timeout turns a search that never finishes into a failure.
     */
    @Test(timeout = 60000)
    public void restrictedGrammarConcordanceSearchesEachSpanOnce() throws Exception {
        final Document out = DOMFactory.getEmptyDocument();
        Element root = out.createElement("Concordance");
        out.appendChild(root);
        // Overriding createConcordanceElement lets the grammar functions build plain L elements in
        // out without a query document; the number argument is ignored.
        ConcordanceProcessor cp = new ConcordanceProcessor() {
            @Override
            public Element createConcordanceElement(int number) {
                return out.createElement("L");
            }
        };
        // The span is parsed from a string and adopted into out, so the span and the result lines
        // belong to one document.
        Element s = (Element) Loader.adoptSubtree(out, Loader.loadDocumentAux("<s>x y z</s>", null).getDocumentElement());
        // The restriction takes "x y"; "y z" overlaps it, so z is not searched.
        SettingsInfo rest = grammar("(\"x\", \" \", \"y\") | (\"y\", \" \", \"z\")");
        // Only x is found, so the returned count is 1.
        Assert.assertEquals(1, GrammarConc.applyTFSA(cp, grammar("\"x\" | \"z\""), rest, out, null, null, 0, s, root, s, -1));
        // The text-only variant runs the same pair of grammars over s; called with 1 as its
        // numeric argument, it yields 2.
        Assert.assertEquals(2, SpecialConc.applyTFSASpecial(cp, grammar("\"x\" | \"z\""), rest, s, out, null, 1, root));
        // A span without hits is passed too.
        Assert.assertEquals(0, GrammarConc.applyTFSA(cp, grammar("\"z\""), grammar("\"x\", \" \", \"y\""), out, null, null, 0, s, root, s, -1));
    }
}
