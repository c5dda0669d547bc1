/*
 * Builds each tool query as a DOM element, the way the tool's dialog writes it, and gets a
 * processor for it from UniversalProcessor. The query is applied with undo enabled to a fresh
 * three-word document, and the tree shape is compared before the run, after it, and after
 * restoreDocument. The processor picks the tool by the toolName attribute, which is set from
 * SIProvider's default name for the numeric tool id each case passes. shape() renders a tree
 * compactly, so one string comparison checks structure, text and pos attributes.
 */
package test.clark.xpathTools;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;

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
 * The XPath tools (Remove, Rename, Insert Parent, Insert Attribute, Insert Child, Insert Sibling):
 * a query as each tool's dialog writes it, applied to a small document and undone through the
 * undo stack.
 */
public class XPathToolsTest {

    private static final String START = "r(s(w(cat)w(sat))s(w(dog)))";

    @BeforeClass
    public static void initRuntime() throws Exception {
        // The runtime is given its own temporary directory before any processor is built.
        File dir = Files.createTempDirectory("clark-xptools").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /** &lt;r&gt;&lt;s&gt;&lt;w pos="N"&gt;cat&lt;/w&gt;&lt;w pos="V"&gt;sat&lt;/w&gt;&lt;/s&gt;&lt;s&gt;&lt;w&gt;dog&lt;/w&gt;&lt;/s&gt;&lt;/r&gt; */
    private static Document doc() {
        // Each call builds a new document, so a change made in one case never reaches another.
        Document doc = DOMFactory.getEmptyDocument();
        Element r = add(doc, doc, "r", null);
        Element s = add(doc, r, "s", null);
        add(doc, s, "w", "cat").setAttribute("pos", "N");
        add(doc, s, "w", "sat").setAttribute("pos", "V");
        // The second s is built inline, and its w has no pos attribute, which
        // insertAttributeSkipsExisting depends on.
        add(doc, add(doc, r, "s", null), "w", "dog");
        return doc;
    }

    private static Element add(Document doc, Node parent, String tag, String text) {
        Element el = doc.createElement(tag);
        if (text != null) el.appendChild(doc.createTextNode(text));
        parent.appendChild(el);
        return el;
    }

    /** The root of a query of the tool with the given id and its xpath element. */
    private static Element query(String tag, int toolID, String xpath) {
        Document q = DOMFactory.getEmptyDocument(null);
        Element root = add(q, q, tag, null);
        // The numeric id is turned into a tool name by SIProvider, and the processor chooses the
        // tool by this attribute.
        root.setAttribute("toolName", SIProvider.getDefaultToolName(toolID));
        add(q, root, "xpath", xpath);
        return root;
    }

    private static String shape(Node n) {
        if (n.getNodeType() == Node.TEXT_NODE) return n.getNodeValue();
        StringBuffer buf = new StringBuffer(n.getNodeName());
        if (n.getAttributes().getNamedItem("pos") != null) buf.append('@').append(n.getAttributes().getNamedItem("pos").getNodeValue());
        buf.append('(');
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) buf.append(shape(c));
        return buf.append(')').toString();
    }

    /** Applies the query to a new document, checks the result, undoes it and checks the start. */
    private static void applyAndUndo(Element query, String expected) throws Exception {
        // The processor is built from the document that owns the query element, so the whole query
        // document is passed.
        ClarkProcessor p = UniversalProcessor.constructProcessor(query.getOwnerDocument(), null, 1);
        // Undo has to be switched on before processDoc, so that the changes are recorded on the
        // stack restoreDocument uses.
        p.setBackTrackingEnabled(true, new BacktrackStack());
        Document doc = doc();
        String start = shape(doc.getDocumentElement());
        // processDoc returns true on success; the result message is shown if it fails.
        Assert.assertTrue(p.getResultMessage(), p.processDoc(doc, "[Root]d", null));
        Assert.assertEquals(expected, shape(doc.getDocumentElement()));
        // restoreDocument sets element 0 of this array when it restored the document, and the
        // document it returns replaces the processed one.
        boolean[] recovered = { false };
        doc = p.restoreDocument(doc, recovered);
        Assert.assertTrue(recovered[0]);
        Assert.assertEquals(start, shape(doc.getDocumentElement()));
    }

    @Test
    public void removeSubtree() throws Exception {
        Element q = query("removequery", 13, "//w[@pos='N']");
        // With remtree "y", the whole w for "cat" is removed along with its text, as the expected
        // shape shows.
        q.setAttribute("remtree", "y");
        q.setAttribute("addspace", "true");
        applyAndUndo(q, "r(s(w@V(sat))s(w(dog)))");
    }

    @Test
    public void rename() throws Exception {
        Element q = query("renamequery", 15, "//w[@pos='V']");
        add(q.getOwnerDocument(), q, "newTag", "verb");
        // The expected shape shows the newTag text used as the new name as it stands: w becomes
        // verb and keeps its pos.
        q.setAttribute("isNameXPath", "n");
        applyAndUndo(q, "r(s(w@N(cat)verb@V(sat))s(w(dog)))");
    }

    @Test
    public void insertParent() throws Exception {
        Element q = query("InsertParentQuery", 9, "//w[@pos='V']");
        add(q.getOwnerDocument(), q, "parentTag", "vp");
        // The new vp element is wrapped around the selected verb w, inside the same s.
        applyAndUndo(q, "r(s(w@N(cat)vp(w@V(sat)))s(w(dog)))");
    }

    @Test
    public void insertAttributeSkipsExisting() throws Exception {
        Element q = query("InsertAttributeQuery", 7, "//w");
        Element info = add(q.getOwnerDocument(), q, "attrInfo", null);
        info.setAttribute("name", "pos");
        info.setAttribute("value", "X");
        // With skipExisting "y", the two w that already have pos keep N and V, and only the "dog"
        // w, which has none, gets pos X.
        info.setAttribute("skipExisting", "y");
        applyAndUndo(q, "r(s(w@N(cat)w@V(sat))s(w@X(dog)))");
    }

    @Test
    public void insertChild() throws Exception {
        // Both s elements share the parent r, so //s[1] selects only the first one, which gets a
        // new empty w as its last child.
        Element q = query("InsertChildQuery", 8, "//s[1]");
        Element info = add(q.getOwnerDocument(), q, "childInfo", null);
        info.setAttribute("type", "element");
        info.setAttribute("data", "w");
        applyAndUndo(q, "r(s(w@N(cat)w@V(sat)w())s(w(dog)))");
    }

    @Test
    public void insertChildUnderATextNodeSelectsNothing() throws Exception {
        // The context is a text node, so an element child cannot be inserted there, and
        // processCurrentDoc must report failure.
        Element q = query("InsertChildQuery", 8, "//w[1]/text()");
        Element info = add(q.getOwnerDocument(), q, "childInfo", null);
        info.setAttribute("type", "element");
        info.setAttribute("data", "w");
        ClarkProcessor p = UniversalProcessor.constructProcessor(q.getOwnerDocument(), null, 1);
        p.setSilentMode(true);
        // processCurrentDoc takes a list of context nodes instead of a document; here that list is
        // the root of a fresh document.
        LinkedList<Node> contexts = new LinkedList<Node>();
        contexts.add(doc().getDocumentElement());
        Assert.assertFalse(p.processCurrentDoc(contexts));
    }

    @Test
    public void insertSibling() throws Exception {
        Element q = query("InsertSiblingQuery", 10, "//w[@pos='N']");
        Element info = add(q.getOwnerDocument(), q, "siblingInfo", null);
        info.setAttribute("type", "text");
        info.setAttribute("data", " ");
        // A text sibling of one space goes after the "cat" w with dir "n", as the expected shape
        // shows the space between the two words.
        info.setAttribute("dir", "n");
        applyAndUndo(q, "r(s(w@N(cat) w@V(sat))s(w(dog)))");
    }
}
