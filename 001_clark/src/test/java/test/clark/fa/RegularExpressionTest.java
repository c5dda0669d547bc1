package test.clark.fa;

import clark.fa.CharFDA;
import clark.fa.MatrixEx;
import clark.fa.builder.GrammarTreeNode;
import clark.tfsa.TripleFSAEngine;

import org.junit.Assert;
import org.junit.Test;

/**
 * A regular expression of the grammar language is parsed (RExpressionLexer, RExpressionParser)
 * and compiled (BuildAutomat) into an automaton, then run over words as the grammar engine runs
 * it: a token value between char 3 markers, a tag between char 1 markers.
 */
public class RegularExpressionTest {

    private static CharFDA compile(String expr) throws Exception {
        return new CharFDA(expr, "R", TripleFSAEngine.se, false);
    }

    /** Values are tokens; a value "&lt;x&gt;" is the tag x. */
    private static boolean accepts(CharFDA fda, String... words) {
        MatrixEx mx = new MatrixEx(fda);
        for (String w : words) {
            int next = w.startsWith("<") ? mx.canMove(w.substring(1, w.length() - 1), '\u0001', '\u0006')
                    : mx.canMove(w, '\u0003', '\u0006');
            if (next == -1)
                return false;
            mx.setState(next);
        }
        return mx.isFinal();
    }

    @Test
    public void sequenceChoiceAndRepetition() throws Exception {
        CharFDA fda = compile("(\"a\" | \"b\")*, \"c\"?, <NP>");
        Assert.assertTrue(accepts(fda, "<NP>"));
        Assert.assertTrue(accepts(fda, "a", "b", "a", "c", "<NP>"));
        Assert.assertFalse(accepts(fda, "a", "d", "<NP>"));
        Assert.assertFalse(accepts(fda, "c", "c", "<NP>"));
        Assert.assertFalse(accepts(fda, "a", "c"));
        // operators share one level and group from the left: ("x" | "y") , "z"
        CharFDA left = compile("\"x\" | \"y\" , \"z\"");
        Assert.assertTrue(accepts(left, "y", "z"));
        Assert.assertFalse(accepts(left, "x"));
    }

    @Test
    public void wildcardsInsideAValue() throws Exception {
        CharFDA fda = compile("\"d%g\", \"#ing\", \"x@\"");
        Assert.assertTrue(accepts(fda, "dog", "ing", "x"));
        Assert.assertTrue(accepts(fda, "dig", "singing", "xy"));
        Assert.assertFalse(accepts(fda, "dg", "sing", "x"));
        Assert.assertFalse(accepts(fda, "dog", "sang", "x"));
        Assert.assertFalse(accepts(fda, "dog", "sing", "xyz"));
        // a wildcard beside a plain value: the plain char still leads into the wildcard branch
        CharFDA both = compile("\"d%x\" | \"dug\"");
        Assert.assertTrue(accepts(both, "dux"));
        Assert.assertTrue(accepts(both, "dug"));
        Assert.assertFalse(accepts(both, "dig"));
    }

    @Test
    public void negationIntersectionAndDifference() throws Exception {
        CharFDA not = compile("~\"dog\"");
        Assert.assertTrue(accepts(not, "cat"));
        Assert.assertTrue(accepts(not, "dogs"));
        Assert.assertFalse(accepts(not, "dog"));
        Assert.assertTrue(accepts(not, "<NP>"));

        CharFDA both = compile("\"#o#\" ! \"d#\"");
        Assert.assertTrue(accepts(both, "dog"));
        Assert.assertFalse(accepts(both, "cat"));
        Assert.assertFalse(accepts(both, "od"));

        CharFDA minus = compile("\"#\" - \"dog\"");
        Assert.assertTrue(accepts(minus, "cat"));
        Assert.assertFalse(accepts(minus, "dog"));
    }

    @Test
    public void negatedOptionalPart() throws Exception {
        // ~(x?) is normalized as ~x, also where x is a sequence
        CharFDA one = compile("~(\"dog\"?)");
        Assert.assertTrue(accepts(one, "<NP>"));
        Assert.assertFalse(accepts(one, "dog"));
        CharFDA seq = compile("~((\"a\", \"b\", \"c\")?)");
        Assert.assertTrue(accepts(seq, "a", "b", "x"));
        Assert.assertFalse(accepts(seq, "a", "b", "c"));
    }

    @Test
    public void elementValueStartingWithATag() throws Exception {
        // the value of <<NP>, "a"> is the tag NP and the token a between the element value borders
        MatrixEx mx = new MatrixEx(compile("<<NP>, \"a\">"));
        for (String arcs : new String[] { "\u0007", "\u0001NP\u0001", "\u0003a\u0003", "\u0007" })
            mx.setState(mx.getNext(arcs, '\u0006'));
        Assert.assertTrue(mx.isFinal());
    }

    @Test
    public void reversedTreeReadsFromRight() throws Exception {
        GrammarTreeNode tree = CharFDA.createParseTree("\"a\", (\"b\" | \"x\"), \"c\"", TripleFSAEngine.se, true, null);
        Assert.assertEquals("cbxa", leaves(tree).replace("\u0003", ""));
    }

    private static String leaves(GrammarTreeNode node) {
        if (node.isLeaf())
            return node.getUserObject();
        StringBuffer b = new StringBuffer();
        for (Object child : node.getChildren())
            b.append(leaves((GrammarTreeNode) child));
        return b.toString();
    }

    @Test
    public void malformedExpressionsAreRejected() {
        String[] bad = { "dog", "\"dog", "\"a\",", "(\"a\"", "$", "\"\"" };
        for (String expr : bad) {
            try {
                compile(expr);
                Assert.fail("accepted " + expr);
            } catch (Exception e) {
                // expected
            }
        }
    }
}
