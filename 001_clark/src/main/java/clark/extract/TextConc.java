package clark.extract;

import clark.xpath.MainXPath;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the concordance lines of an XPath (string) search: one L element per hit, holding the
 * left context (LC), the hit itself (I) and the right context (RC). The contexts are the node
 * sets of the left and right expressions evaluated at the hit; an empty expression gives an empty
 * context.
 */
public class TextConc {

    /**
     * @param processor the concordance processor that creates the L element
     * @param doc       the result document; hit belongs to it
     * @param hit       the node found by the search expression
     * @param number    the running number of the hit
     * @param left      the left context expression, may be empty
     * @param right     the right context expression, may be empty
     * @param root      the element the new line is appended to
     */
    public static void constructTree(ConcordanceProcessor processor, Document doc, Node hit, int number,
                                     String left, String right, Element root) {
        // The children are appended in the order LC, I, RC.
        Element line = processor.createConcordanceElement(number);

        Element lc = doc.createElement("LC");
        appendContext(doc, lc, left, hit);
        line.appendChild(lc);

        Element item = doc.createElement("I");
        // The hit is copied, so it stays in place where it was found.
        item.appendChild(copy(doc, hit));
        line.appendChild(item);

        Element rc = doc.createElement("RC");
        appendContext(doc, rc, right, hit);
        line.appendChild(rc);

        root.appendChild(line);
    }

    private static void appendContext(Document doc, Element context, String expr, Node hit) {
        // A null or blank expression leaves the context element present but empty.
        if (expr == null || expr.trim().length() == 0)
            return;
        LinkedList<Node> nodes;
        try {
            // The expression is evaluated with the hit as its context node.
            nodes = MainXPath.processXPath(expr, hit);
        } catch (Exception e) {
            // The expressions are checked when the query is read, so a failure here leaves the
            // context empty.
            return;
        }
        for (Node node : nodes) {
            Node c = copy(doc, node);
            // copy returns null only for a document without a root element, and such a node is
            // skipped.
            if (c != null)
                context.appendChild(c);
        }
    }

    /**
     * A deep copy that can be appended to an element: attributes become text, documents their
     * root element.
     */
    private static Node copy(Document doc, Node node) {
        switch (node.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
                // An attribute cannot be the child of an element, so its value becomes text; for
                // example, id="7" gives "7".
                return doc.createTextNode(node.getNodeValue());
            case Node.DOCUMENT_NODE:
                node = ((Document) node).getDocumentElement();
                if (node == null)
                    return null;
                break;
            default:
                break;
        }
        // A node of another document must be imported, since appending it directly raises
        // WRONG_DOCUMENT_ERR. A node of doc is cloned so it is not moved out of its place.
        if (node.getOwnerDocument() != doc)
            return doc.importNode(node, true);
        return node.cloneNode(true);
    }
}
