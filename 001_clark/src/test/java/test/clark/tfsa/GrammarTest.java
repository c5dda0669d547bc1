/*
 * Checks the grammar pipeline from saving to application. `saveAndCompile` writes a grammar's
 * rules, stores them, registers the grammar and compiles it to automata. It returns the unified
 * name that queries refer to. `query` wraps that name in a query DOM for `TFSAQueryProcessor`, and
 * `group` chains several such queries in order. Tests then compare the marked document through
 * `print`. They also cover backtracking, variables, negation, grammar groups, a grammar search in
 * the concordance and compile errors. All tests share the runtime and the grammar record store set
 * up once for the class.
 */
package test.clark.tfsa;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.extract.ConcordanceProcessor;
import clark.fa.builder.Automaton;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.multiApply.multitool.BacktrackStack;
import clark.tfsa.BuildTFSA;
import clark.tfsa.GrammarException;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TFMTableModel;
import clark.tfsa.TFSAIO;
import clark.tfsa.TFSAQueryProcessor;
import clark.tfsa.tfsaio.TFSAIOManager;
import clark.xpath.MainXPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The grammar jobs: a grammar is written, compiled and saved as the Grammar Manager does it, then
 * applied to a small document by the Apply Grammar processor (with and without backtracking), by a
 * group of grammars, and by the grammar search of the Concordance.
 */
public class GrammarTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-grammar").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        // Obtains the memory once so it exists before any test saves a grammar into it.
        Memory.getMemory();
    }

    /** rules: {left context, body, right context, markup} */
    private static String saveAndCompile(String name, String[][] rules, Vector[] variables) throws Exception {
        // Five parallel lists, one entry per rule in each: the four rule columns, plus a fifth
        // that gets an empty string for every rule.
        LinkedList[] data = new LinkedList[5];
        for (int i = 0; i < data.length; i++)
            data[i] = new LinkedList();
        for (String[] rule : rules) {
            for (int i = 0; i < 4; i++)
                data[i].add(rule[i]);
            data[4].add("");
        }
        // With no variables given, four empty vectors are passed, since the save and compile steps
        // take four.
        if (variables == null)
            variables = new Vector[] { new Vector(), new Vector(), new Vector(), new Vector() };
        // as TripleFSAManager saves a new grammar and compiles it
        TFSAIOManager man = Memory.getMemory().getTFSAManager();
        GrammarDocumentManager gram = GrammarDocumentManager.getManager();
        // The manager picks the file name; the same name is used for the rules, the grammar record
        // and the compiled automata.
        String file = man.generateOutFileName();
        Element root = TFSAIO.saveTFSAData(name, data, variables, true);
        // The rules are saved under the "[Grammars] " prefixed name.
        Assert.assertTrue(man.saveTFSAData("[Grammars] " + name, file, root));
        gram.addRecord("Grammars", name, file, "grammars.dtd", DocumentUtils.generateDate(), true, null, false, true, true);
        // Compilation works from the same lists that were saved, so the stored rules and the
        // automata match.
        Automaton[] automata = BuildTFSA.createFDA(name, true, data, variables);
        Assert.assertTrue(man.saveTFSAAutomat(name, file, automata));
        // Without this flag the query cannot be read: `compileErrorsNameTheRule` shows reading
        // fails with "not compiled".
        gram.setGrammarIsCompiled("Grammars", name, true);
        // The returned corpus-and-document name is what `query` writes into the query DOM.
        return DocumentUtils.unifyCorpusAndDoc("Grammars", name);
    }

    private static Document query(String grammar, String xpath, String match) {
        Document doc = DOMFactory.getEmptyDocument(null);
        // Only the first flag depends on `match`. It is true for "longest", and any other string,
        // such as "shortest", gives false.
        doc.appendChild(TFSAIO.writeQueryToDom(doc, xpath, grammar, "MixedWord", "[NoFilter]", false,
                new boolean[] { match.equals("longest"), false, false }, false, false, null));
        return doc;
    }

    /** the processor of a grammar group, as the Grammar Groups dialog runs it */
    private static TFSAQueryProcessor group(String... grammars) throws Exception {
        // Each grammar becomes its own validated `SettingsInfo`, paired with an empty diff list.
        // The processor applies them in argument order, as `groupAppliesGrammarsInTurn` relies on.
        LinkedList infos = new LinkedList();
        LinkedList diffs = new LinkedList();
        for (String grammar : grammars) {
            SettingsInfo info = new SettingsInfo();
            TFSAIO.readQueryFromDom(query(grammar, "s", "longest").getDocumentElement(), info, true);
            info.validateData(true);
            infos.add(info);
            diffs.add(new LinkedList());
        }
        return new TFSAQueryProcessor(infos, diffs);
    }

    /**
     * Serializes the children of `node` but not `node` itself. Attributes print as name=value
     * without quotes, as in `<pair v=b>`, and empty elements print as an open/close pair, such as
     * `<y></y>`.
     */
    private static String print(Node node) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuffer b = new StringBuffer();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE)
                b.append(n.getNodeValue());
            else {
                b.append('<').append(n.getNodeName());
                // Each element is asked for its attribute map, so this relies on every non-text
                // child being an element.
                for (int i = 0; i < n.getAttributes().getLength(); i++)
                    b.append(' ').append(n.getAttributes().item(i).getNodeName()).append("=").append(n.getAttributes().item(i).getNodeValue());
                b.append('>').append(print(n)).append("</").append(n.getNodeName()).append('>');
            }
        }
        return b.toString();
    }

    @Test
    public void grammarIsSavedCompiledAndApplied() throws Exception {
        String grammar = saveAndCompile("np", new String[][] {
                { "", "\"big\", $SPACE, \"dog\"", "", "<np/>" },
                { "\"the\", $SPACE", "$LATw", "", "<w/>" } }, null);

        // the rules are read back for the editor
        TFMTableModel model = new TFMTableModel("Grammars", "np");
        // One row per rule, so the two rules give 2.
        Assert.assertEquals(2, model.getRowCount());
        // `getData()[1]` is the body column, and index 0 is the first rule's body.
        Assert.assertEquals("\"big\", $SPACE, \"dog\"", model.getData()[1].get(0));

        Document doc = Loader.loadDocumentAux("<r><s>the big dog <b>x</b> a big dog the cat</s><t>the cat</t></r>", null);
        // The query names `s`, so the `t` element is never searched and keeps its plain "the cat".
        TFSAQueryProcessor processor = new TFSAQueryProcessor(query(grammar, "s", "longest"), 0);
        Assert.assertTrue(processor.processDoc(doc, "d", null));
        Element root = doc.getDocumentElement();
        // only s is searched; the longest body wins, and "the" is the left context of the word after it
        Assert.assertEquals("<s>the <np>big dog</np> <b>x</b> a <np>big dog</np> the <w>cat</w></s><t>the cat</t>",
                print(root));
        // The result message counts the uses of each markup; `<np/>` was applied twice.
        Assert.assertTrue(processor.getResultMessage(), processor.getResultMessage().indexOf("<np/> - 2") != -1);
    }

    @Test
    public void matchStandsWhereTheMarkupHasW() throws Exception {
        // `\w` marks where the matched text goes in the markup; the empty `y` sibling is copied as
        // given.
        String grammar = saveAndCompile("wmark", new String[][] { { "", "\"big\", $SPACE, \"dog\"", "", "<x><cl>\\w</cl><y/></x>" } }, null);
        Document doc = Loader.loadDocumentAux("<r><s>a big dog</s></r>", null);
        Assert.assertTrue(new TFSAQueryProcessor(query(grammar, "s", "longest"), 0).processDoc(doc, "d", null));
        Assert.assertEquals("a <x><cl>big dog</cl><y></y></x>", print(doc.getDocumentElement().getFirstChild()));
    }

    @Test
    public void backtrackingGivesTheOtherSegmentation() throws Exception {
        // The two bodies overlap on "b" in "a b c", so only one of them can be applied at a time.
        String grammar = saveAndCompile("ab", new String[][] {
                { "", "\"a\", $SPACE, \"b\"", "", "<x/>" },
                { "", "\"b\", $SPACE, \"c\"", "", "<y/>" } }, null);
        Document doc = Loader.loadDocumentAux("<r><s>a b c</s></r>", null);
        TFSAQueryProcessor processor = new TFSAQueryProcessor(query(grammar, "s", "shortest"), 0);
        BacktrackStack stack = new BacktrackStack();
        // The stack must be attached before `processDoc` so each choice made there can be undone.
        processor.setBackTrackingEnabled(true, stack);
        Assert.assertTrue(processor.processDoc(doc, "d", null));
        Element s = (Element) doc.getDocumentElement().getFirstChild();
        // With shortest matching, the first segmentation marks "a b" and leaves "c".
        Assert.assertEquals("<x>a b</x> c", print(s));
        // `backtrack` returns false when it could apply another choice; the document then shows
        // the other rule over "b c".
        Assert.assertFalse(processor.backtrack());
        Assert.assertEquals("a <y>b c</y>", print(s));
        // no other choice is left
        Assert.assertTrue(processor.backtrack());
    }

    @Test
    public void variablesKeepTheirValue() throws Exception {
        // Four parallel vectors, one entry each for variable `A`: its name, a list holding "%#", a
        // list holding "ring", and `TRUE`.
        Vector[] vars = { new Vector(), new Vector(), new Vector(), new Vector() };
        vars[0].add("A");
        LinkedList positive = new LinkedList();
        positive.add("%#");
        LinkedList negative = new LinkedList();
        negative.add("ring");
        vars[1].add(positive);
        vars[2].add(negative);
        vars[3].add(Boolean.TRUE);
        // Both occurrences of `&A` must take the same value, and the markup copies that value into
        // attribute `v`.
        String grammar = saveAndCompile("same", new String[][] { { "", "\"&A\", $SPACE, \"&A\"", "", "<pair v=\"&A\"/>" } }, vars);
        Document doc = Loader.loadDocumentAux("<r><s>a b b ring ring</s></r>", null);
        Assert.assertTrue(new TFSAQueryProcessor(query(grammar, "s", "longest"), 0).processDoc(doc, "d", null));
        // "a b" is not marked because a differs from b, and "b b" becomes `v=b`. "ring ring" stays
        // unmarked; "ring" is the only entry of the third vector.
        Assert.assertEquals("a <pair v=b>b b</pair> ring ring", print(doc.getDocumentElement().getFirstChild()));
    }

    @Test
    public void negationHoldsInACyclicGrammar() throws Exception {
        // "#" makes the grammar cyclic, so the ANY arcs are joined while it is made deterministic
        String grammar = saveAndCompile("notdog", new String[][] { { "", "\"#\" - \"dog\"", "", "<n/>" } }, null);
        Document doc = Loader.loadDocumentAux("<r><s>dog cat</s></r>", null);
        Assert.assertTrue(new TFSAQueryProcessor(query(grammar, "s", "longest"), 0).processDoc(doc, "d", null));
        // "dog" is left out, while the space and "cat" are each marked on their own.
        Assert.assertEquals("dog<n> </n><n>cat</n>", print(doc.getDocumentElement().getFirstChild()));
    }

    @Test
    public void groupAppliesGrammarsInTurn() throws Exception {
        String first = saveAndCompile("det", new String[][] { { "", "\"the\"", "", "<det/>" } }, null);
        String second = saveAndCompile("dp", new String[][] { { "", "<det>, $SPACE, $LATw", "", "<dp/>" } }, null);
        Document doc = Loader.loadDocumentAux("<r><s>see the cat</s></r>", null);
        // `det` runs first, and the `dp` grammar then matches the `<det>` element it created as a
        // token.
        Assert.assertTrue(group(first, second).processDoc(doc, "d", null));
        Assert.assertEquals("see <dp><det>the</det> cat</dp>", print(doc.getDocumentElement().getFirstChild()));
    }

    @Test
    public void laterGrammarOfAGroupMarksWordsBeforeAnEarlierMark() throws Exception {
        Document doc = Loader.loadDocumentAux("<r><s>see the cat now</s></r>", null);
        // `noun` marks "cat" first. `verb` still finds "see", which lies before that earlier mark.
        Assert.assertTrue(group(saveAndCompile("noun", new String[][] { { "", "\"cat\"", "", "<n/>" } }, null),
                saveAndCompile("verb", new String[][] { { "", "\"see\"", "", "<v/>" } }, null)).processDoc(doc, "d", null));
        Assert.assertEquals("<v>see</v> the <n>cat</n> now", print(doc.getDocumentElement().getFirstChild()));
    }

    @Test
    public void wordsThatCouldNotBeMarkedStayForTheNextGrammarOfAGroup() throws Exception {
        Vector[] vars = { new Vector(), new Vector(), new Vector(), new Vector() };
        vars[0].add("A");
        // As in `variablesKeepTheirValue`, but with "x" as the only entry of the third list.
        vars[1].add(new LinkedList(Arrays.asList("%#")));
        vars[2].add(new LinkedList(Arrays.asList("x")));
        vars[3].add(Boolean.TRUE);
        // the quote cannot stand in the attribute, so it stays unmarked between the spaces
        String value = saveAndCompile("value", new String[][] { { "", "\"&A\"", "", "<v a=\"&A\"/>" } }, vars);
        // `pairs` matches two adjacent `v` elements and wraps both in `vv`.
        String pairs = saveAndCompile("pairs", new String[][] { { "", "<v>, <v>", "", "<vv/>" } }, null);
        Document doc = Loader.loadDocumentAux("<r><s>x &quot; y</s></r>", null);
        // The return value is not checked; only the marked text is.
        group(value, pairs).processDoc(doc, "d", null);
        // "x" is not marked and the quote stays bare. Each space becomes `v a= `. The space after
        // the quote and "y" are adjacent `v`s, so `pairs` wraps them.
        Assert.assertEquals("x<v a= > </v>\"<vv><v a= > </v><v a=y>y</v></vv>", print(doc.getDocumentElement().getFirstChild()));
    }

    @Test
    public void concordanceGrammarSearch() throws Exception {
        // The concordance query sets `path` and `source` to "n" and `number` to "y", and searches
        // `s` with the simplified grammar text `"b"`.
        Document doc = Loader.loadDocumentAux("<r><s>a b c b</s></r>", null);
        Document q = DOMFactory.getEmptyDocument();
        Element root = q.createElement("concordancequery");
        q.appendChild(root);
        root.setAttribute("path", "n");
        root.setAttribute("source", "n");
        root.setAttribute("number", "y");
        Element xpath = q.createElement("xpath");
        xpath.appendChild(q.createTextNode("s"));
        root.appendChild(xpath);
        Element search = q.createElement("search");
        search.setAttribute("type", "grammar");
        search.setAttribute("grMode", "simplified");
        String[][] children = { { "textQuery", "\"b\"" }, { "tokenizer", "MixedWord" }, { "filter", "[NoFilter]" } };
        for (String[] c : children) {
            Element el = q.createElement(c[0]);
            el.appendChild(q.createTextNode(c[1]));
            search.appendChild(el);
        }
        // `contextSize` with default "yes" gives the context seen in the asserts: the text before
        // and after a hit within `s`.
        Element size = q.createElement("contextSize");
        size.setAttribute("default", "yes");
        search.appendChild(size);
        root.appendChild(search);

        ConcordanceProcessor cp = new ConcordanceProcessor(q, 0, null);
        Assert.assertTrue(cp.processDoc(doc, "d", null));
        Element result = cp.getResult().getDocumentElement();
        // One `L` line per hit; "a b c b" holds two "b".
        LinkedList<Node> lines = MainXPath.processXPath("L", result);
        Assert.assertEquals(2, lines.size());
        // For the first hit, `LC` is the text before it and `RC` the text after it, which contains
        // the second "b".
        Assert.assertEquals("a ", MainXPath.processXPath("LC", lines.get(0)).getFirst().getTextContent());
        Assert.assertEquals("b", MainXPath.processXPath("I", lines.get(0)).getFirst().getTextContent());
        Assert.assertEquals(" c b", MainXPath.processXPath("RC", lines.get(0)).getFirst().getTextContent());
        // the source is left as it was
        Assert.assertEquals("a b c b", doc.getDocumentElement().getTextContent());
    }

    @Test
    public void compileErrorsNameTheRule() throws Exception {
        // Four column lists this time, without the fifth list that `saveAndCompile` adds, passed
        // straight to the compiler.
        LinkedList[] data = new LinkedList[4];
        for (int i = 0; i < 4; i++)
            data[i] = new LinkedList();
        // The second rule's body opens a parenthesis it never closes.
        String[][] rules = { { "", "\"a\"", "", "<x/>" }, { "", "\"a\", (\"b\"", "", "<y/>" } };
        for (String[] rule : rules)
            for (int i = 0; i < 4; i++)
                data[i].add(rule[i]);
        try {
            BuildTFSA.createFDA("bad", true, data, new Vector[] { new Vector(), new Vector(), new Vector(), new Vector() });
            Assert.fail();
        } catch (GrammarException e) {
            // Row and column are zero-based here: row 1 is the second rule and column 1 is its
            // body.
            Assert.assertEquals(1, e.row);
            Assert.assertEquals(1, e.col);
        }
        // a grammar that is not compiled can not be applied
        GrammarDocumentManager.getManager().addRecord("Grammars", "raw", "raw.xml", "grammars.dtd",
                DocumentUtils.generateDate(), true, null, false, true, true);
        // "raw" was registered but never compiled, so reading a query that names it throws with
        // "not compiled".
        SettingsInfo info = new SettingsInfo();
        try {
            TFSAIO.readQueryFromDom(query(DocumentUtils.unifyCorpusAndDoc("Grammars", "raw"), "s", "longest").getDocumentElement(), info, true);
            Assert.fail();
        } catch (Exception e) {
            Assert.assertTrue(e.getMessage().indexOf("not compiled") != -1);
        }
    }
}
