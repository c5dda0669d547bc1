/*
 * Compiles XPath expressions with MainXPath and evaluates them on one small document loaded once,
 * with the root element r as the context of every expression. Node-set results are compared as
 * comma-joined text, and other results by their value. Further cases check that a compiled tree
 * gives the same result when evaluated twice, and that malformed expressions throw ParseException
 * at compile time.
 */
package test.clark.xpath;

import clark.loader.Loader;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath expressions parsed by TreeConstructor (through MainXPath.compile, as every caller does)
 * and evaluated on a small document.
 */
public class TreeConstructorTest {

    /**
     * Context of every expression: element r, which holds one xpath element and two p elements
     * made of w words.
     */
    private static Element root;

    @BeforeClass
    public static void load() throws Exception {
        Document doc = Loader.loadDocumentAux("<r a=\"1\"><xpath>X</xpath><p id=\"p1\"><w c=\"N\">dog</w>"
                + "<w c=\"V\">barks</w></p><p id=\"p2\"><w c=\"N\">cat</w></p></r>", null);
        root = doc.getDocumentElement();
    }

    /**
     * Joins the selected nodes with commas, using the text content of elements (an element with
     * several children gives their text run together, as "dogbarks" below) and the node value of
     * attributes and text nodes.
     */
    private static String texts(String expr) {
        LinkedList<Node> nodes = MainXPath.processXPath(expr, root);
        StringBuffer b = new StringBuffer();
        for (Node n : nodes)
            b.append(b.length() == 0 ? "" : ",").append(n.getNodeType() == Node.ELEMENT_NODE ? n.getTextContent() : n.getNodeValue());
        return b.toString();
    }

    /**
     * Returns the raw result value, which the asserts below compare as Double, Boolean or String.
     */
    private static Object value(String expr) {
        return MainXPath.processXPathCanonical(expr, root).getTarget();
    }

    @Test
    public void locationPaths() {
        // a leading / starts at the root element, as the query readers expect
        Assert.assertEquals("X", texts("/xpath/text()"));
        Assert.assertEquals("dog,barks,cat", texts("//w"));
        Assert.assertEquals("dog,cat", texts("//w[@c=\"N\"]/text()"));
        // [@c][2] counts within each parent: only p1 has two w with a c attribute, so only "barks"
        // is selected.
        Assert.assertEquals("barks", texts("p/w[@c][2]"));
        Assert.assertEquals("p2", texts("p[last()]/@id"));
        Assert.assertEquals("p2", texts("//p[w='cat']/@id"));
        // w[1] is taken within each p, which gives the first word of both p elements.
        Assert.assertEquals("dog,cat", texts("child::p/child::w[1]"));
        // The parentheses apply [last()] to the whole node set in document order rather than per
        // parent, which gives "cat".
        Assert.assertEquals("cat", texts("(//w)[last()]"));
        Assert.assertEquals("X,dogbarks,cat", texts("xpath | p"));
        // {x:=p} binds the p elements to $x, which the path after it then uses.
        Assert.assertEquals("dog,barks,cat", texts("{x:=p}$x/w"));
        Assert.assertEquals("dog", texts("p[1]/w[2]/preceding-sibling::w"));
    }

    @Test
    public void operatorsAndFunctions() {
        Assert.assertEquals(new Double(7), value("1 + 2 * 3"));
        // Worked through: 4 div 2 = 2, negated to -2, and -2 mod 3 = -2, because the remainder
        // takes the sign of the dividend.
        Assert.assertEquals(new Double(-2), value("-(4 div 2) mod 3"));
        Assert.assertEquals(new Double(3), value("count(//w)"));
        // count(p/w) is 3, so the first test is true; r has no q, so not(q) is true; true or 0
        // gives true.
        Assert.assertEquals(Boolean.TRUE, value("count(p/w) > 1 and not(q) or 0"));
        Assert.assertEquals("ab1", value("concat('a', \"b\", 1)"));
        // double quotes inside a single-quoted literal are plain text (Statistics key values look so)
        Assert.assertEquals("(\"b\")", value("string('(\"b\")')"));
        Assert.assertEquals("dog", value("string(p/w)"));
        // the name "div" is an element here, not the operator
        Assert.assertEquals(new Double(0), value("count(div)"));
    }

    @Test
    public void anInnerPathThatSelectsNothingKeepsThePosition() {
        // The inner path matches nothing in either p, so not(...) is true for both; position()
        // must still give each p's place among its siblings, so only p1 passes.
        Assert.assertEquals("p1", texts("p[not(w[@c='X'][1]) and position() = 1]/@id"));
    }

    @Test
    public void parsedTreeIsReusable() {
        // Compiled once and evaluated twice on the same context; both results must hold the same
        // single attribute node.
        GeneralNode tree = MainXPath.compile("p[w = \"cat\"]/@id");
        AtomicObject first = tree.eval(root);
        AtomicObject again = tree.eval(root);
        Assert.assertEquals(1, ((LinkedList) first.getTarget()).size());
        Assert.assertEquals(((LinkedList) first.getTarget()).getFirst(), ((LinkedList) again.getTarget()).getFirst());
    }

    @Test
    public void errors() {
        // An unknown function, an unclosed predicate, a trailing slash, a missing operand, count
        // with no argument and an unknown axis: each must fail at compile time.
        String[] bad = { "unknown-function(1)", "p[", "p/", "1 +", "count()", "foo::w" };
        for (String expr : bad) {
            try {
                MainXPath.compile(expr);
                Assert.fail("accepted " + expr);
            } catch (ParseException e) {
                // expected
            }
        }
    }
}
