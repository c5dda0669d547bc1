/*
 * Helper routines for value constraints. They write constraints and groups into a new DOM under a
 * CLaRK_value_constraints root, turn type keywords into integer codes, build source data from
 * another document or inline XML, and validate sources. They also pick existing data and targets
 * by constraint type, test current content against allowed choices, compile template automata and
 * move foreign nodes into a target document. The codes from encodeType are the numbers several
 * methods here compare: 1 parent, 2 some children, 8 attributes, 102 XML data. Loading and parse
 * failures are reported to the user through Swing dialogs.
 */
package clark.constraints;

import clark.common.DOMUtils;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.internalFiles.DocumentManager;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.tfsa.TripleFSAEngine;
import clark.tokenizer.Toke;
import clark.xpath.AtomicObject;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConstraintUtils {
    /**
     * Builds a fresh empty document on each call, appends every constraint and then every group
     * under one root, and returns that root rather than the document. Returns null for a null or
     * empty constraint vector; once allC is non-empty, allGr is read without a null check, so it
     * must not be null.
     */
    public static Node consts2DOM(Vector allC, Vector allGr) {

        if (allC == null || allC.size() == 0) {
            return null;
        }

        Element current, root;
        Document doc;

        doc = DOMFactory.getEmptyDocument(null);
        root = doc.createElement("CLaRK_value_constraints");
        doc.appendChild(root);

        for (int i = 0; i < allC.size(); i++) {
            ValueConstraint vc = (ValueConstraint) allC.get(i);
            current = vc.toDOM(doc);
            root.appendChild(current);
        }

        for (int i = 0; i < allGr.size(); i++) {
            ConstraintGroup cGr = (ConstraintGroup) (allGr.get(i));
            Element currentGr = cGr.toDOM(doc);
            root.appendChild(currentGr);
        }

        return root;
    }

    /**
     * Same as the two-argument form without groups, again returning null for a null or empty
     * vector.
     */
    public static Element consts2DOM(Vector allC) {
        if (allC == null || allC.size() == 0) {
            return null;
        }

        Element current, root;
        Document doc;
        doc = DOMFactory.getEmptyDocument(null);
        root = doc.createElement("CLaRK_value_constraints");
        doc.appendChild(root);

        for (int i = 0; i < allC.size(); i++) {
            ValueConstraint vc = (ValueConstraint) allC.get(i);
            current = vc.toDOM(doc);
            root.appendChild(current);
        }

        return root;
    }

    /**
     * Wraps a single constraint in its own new document under the same root name; vc must be
     * non-null.
     */
    public static Element const2DOM(ValueConstraint vc) {
        Element current;
        Document doc;
        Element root;
        doc = DOMFactory.getEmptyDocument(null);
        root = doc.createElement("CLaRK_value_constraints");
        doc.appendChild(root);
        current = vc.toDOM(doc);
        root.appendChild(current);
        return root;
    }

    /**
     * Looks only at the first child and only when it is a text node, so an element starting with a
     * comment or a child element yields null; text that trims to empty also yields null, which
     * callers treat as no value.
     */
    public static String getValue(Node current) {
        String result = null;

        if (current.getFirstChild() != null
                && current.getFirstChild().getNodeType() == Node.TEXT_NODE) {
            result = current.getFirstChild().toString().trim();
        }

        if (result != null && result.length() == 0) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Maps a type keyword to its integer code after trimming, so " some_attributes " gives 8;
     * null, blank or unknown keywords all give -1.
     */
    public static int encodeType(String type) {
        if (type == null)
            return -1;

        type = type.trim();

        if (type.length() == 0)
            return -1;

        if (type.equals("parent")) {
            return 1;
        }

        if (type.equals("some_children")) {
            return 2;
        }

        if (type.equals("all_children")) {
            return 4;
        }

        if (type.equals("some_attributes")) {
            return 8;
        }

        if (type.equals("local_doc")) {
            return 100;
        }

        if (type.equals("external_doc")) {
            return 101;
        }

        if (type.equals("xml_data")) {
            return 102;
        }

        if (type.equals("insert")) {
            return 201;
        }

        if (type.equals("validate")) {
            return 200;
        }

        return -1;
    }

    public static LinkedList compileExternalSource(ValueConstraint cC, Document doc) {
        Element root = null;
        LinkedList resultList = null;
        // An already loaded document is used first, and only when none is found is it loaded
        // through the document manager.
        Document extDoc = Memory.getMemory().getDocumentByDescription(
                cC.getExternalCorpusName(), cC.getExternalDocName());

        if (extDoc != null) {
            root = extDoc.getDocumentElement();
        }

        if (root == null) {
            try {
                DOMInfo domInfo = DocumentManager.getManager()
                        .loadDocByDescription(cC.getExternalCorpusName(), cC.getExternalDocName());
                root = domInfo.root.getDocumentElement();
            } catch (Exception IOExc) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "Error during document loading: '"
                                + cC.getCorpusAndExternalDoc()
                                + "'! Proceeding to next constraint !",
                        "Missing Document", JOptionPane.ERROR_MESSAGE);

                return null;
            }
        }

        AtomicObject extResult;

        try {
            extResult = MainXPath.processXPathCanonical(cC.getSourceExpr(), root);
        } catch (ParseException pe) {
            return null;
        }

        resultList = MainXPath.toList(extResult);

        // only node sets need to be adopted into the target document
        if (extResult.getType() != 1) {
            return resultList;
        }

        LinkedList adoptResult = new LinkedList();

        // Each node is adopted into the target document so it can be placed in that tree; the cast
        // relies on a node-set result holding only Nodes.
        for (ListIterator iter = resultList.listIterator(); iter.hasNext();) {
            Node source = (Node) iter.next();
            Node node = Loader.adoptSubtree(doc, source);

            adoptResult.add(node);
        }

        return adoptResult;
    }

    /**
     * Parses the source expression as an XML fragment for doc and returns its top-level children;
     * any parse failure gives null.
     */
    public static LinkedList compileXMLSource(ValueConstraint vc, Document doc) {
        DocumentFragment fr;
        try {
            XMLParser parser = new XMLParser();
            fr = parser.parseString(doc, vc.getSourceExpr(), null);
        } catch (Exception exc) {
            return null;
        }

        return DOMUtils.pickChildren(fr);
    }

    /**
     * Returns true when the source parses, as XML data for type 102 or as an XPath expression
     * otherwise; on failure it asks the user and returns true only if they choose Yes. Only XPath
     * failures print a stack trace.
     */
    public static boolean validateSource(String source, int type, String name) {
        // 102: XML data source, otherwise an XPath expression
        boolean isXML = type == 102;
        try {
            if (isXML) {
                XMLParser parser = new XMLParser();
                parser.parseString(DOMFactory.getEmptyDocument(null), source, null);
            } else {
                MainXPath.compile(source);
            }
        } catch (Exception parseEx) {
            if (!isXML)
                parseEx.printStackTrace(System.err);
            String whatElse = isXML ? "XML data "
                    : "XPath expression";
            return (JOptionPane
                    .showConfirmDialog(ClarkEditor.clarkFrame, "Unable to parse source "
                            + whatElse + source + "!\n" + parseEx.getMessage()
                            + "\nProceed anyway?",
                            "Wrong " + (isXML ? "XML" : "XPath"),
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
        }
        return true;
    }

    /**
     * Collects current data for the target by constraint type: the parent for 1, the children for
     * 2, and for 8 the attribute node (tokenized with the tokenizer of its element), omitted when
     * empty. Other types give an empty list. Type 8 assumes target is an Element.
     */
    public static LinkedList retainExistingData(Node target, ValueConstraint vc) {
        switch (vc.getConstraintType()) {
        case 1:
            // res is declared here and reassigned in case 8 because all cases of a switch share
            // one scope; for a node with no parent the list holds a single null.
            LinkedList res = new LinkedList();
            res.add(target.getParentNode());
            return res;
        case 2:
            return DOMUtils.pickChildren(target);
        case 8:
            res = new LinkedList();
            Node attr = ((Element) target).getAttributeNode(vc.getTargetAttr());

            if (attr != null && attr.getNodeValue().length() > 0) {
                res.add(attr);
            }

            return res;
        default:
            return new LinkedList();
        }
    }

    /**
     * Removes in place whatever a constraint type cannot use: type 1 keeps only Elements, type 8
     * keeps only Tokes, and other types leave the list unchanged.
     */
    public static void filterData(LinkedList data, int constType) {
        int i;

        switch (constType) {
        case 1:
            for (ListIterator it = data.listIterator(); it.hasNext();) {
                if (!(it.next() instanceof Element)) {
                    it.remove();
                }
            }
            break;
        case 8:
            for (i = 0; i < data.size(); i++)
                if (!(data.get(i) instanceof Toke)) {
                    data.remove(i);
                    // Stepping back keeps the item that shifted into index i from being skipped:
                    // removing a non-Toke at 0 from [node, toke] sets i to -1, so the Toke is
                    // checked next at index 0.
                    i--;
                }
        }
    }
    
    /**
	 * Filters targets based on their node type and the input constraint type.
	 * Only elements and Text nodes are retained; Text nodes are kept only
	 * if the constraint is a parent constraint.
	 * @param targets a collection of either elements or text nodes
	 * @param constType the constraint type
	 */

	public static void filterTargets(LinkedList targets, int constType) {
		for (ListIterator it = targets.listIterator(); it.hasNext();) {
			int type = ((Node) it.next()).getNodeType();
			if (type != Node.TEXT_NODE && type != Node.ELEMENT_NODE) {
				it.remove();
				continue;
			}
			// For example, a text node survives only for type 1, while an element survives for
			// every type.
			if (type == Node.TEXT_NODE
					&& constType != 1)
				it.remove();
		}
	}
	
    /**
     * Returns true on the first match between an item of the current content and an allowed
     * choice. Elements match choice Nodes by node name; text, CDATA and Toke items match choice
     * Tokes by value. Any non-Node item is cast to Toke.
     */
    public static boolean checkForIntersection(LinkedList children, LinkedList choices) {

        String txtItem = "";
        boolean isElement = false;

        for (ListIterator i = children.listIterator(); i.hasNext();) {
            Object item = i.next();

            if (item instanceof Node) {
                Node node = (Node) item;

                switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    txtItem = node.getNodeName();
                    isElement = true;

                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    txtItem = ((CharacterData) node).getData();
                    isElement = false;

                    break;
                }
            } else {
                txtItem = ((Toke) item).getValue();
                isElement = false;
            }

            for (ListIterator j = choices.listIterator(); j.hasNext();) {
                Object t = j.next();

                // Skips choices of the other kind: a Toke choice for an element item, or a
                // non-Toke choice for a textual item. So a Toke "b" never matches an element named
                // b.
                if (isElement == (t instanceof Toke)) {
                    continue;
                }

                if (isElement) {
                    if (txtItem.equals(((Node) t).getNodeName())) {
                        return true;
                    }
                } else {
                    if (txtItem.equals(((Toke) t).getValue())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Compiles each template string into its own automaton and then merges them into one. A null
     * or empty vector gives null; a bad template gives null when suppressError is set and
     * otherwise throws an Error naming it.
     */
    public static CharFDA compileFDAs(Vector all, boolean suppressError) {
        if (all == null) {
            return null;
        }

        LinkedList fas = new LinkedList();

        for (int i = 0; i < all.size();) {
            try {
                CharFDA ch = new CharFDA((String) all.get(i), "EMPTY", TripleFSAEngine.se,
                        false);

                fas.add(ch);
                // i advances only after a successful compile; a failure always leaves the loop by
                // return or throw, so it cannot repeat forever.
                i++;
            } catch (Exception ae) {
                if (suppressError)
                    return null;
                else
                    throw new Error("Invalid template " + all.get(i) + " - "
                            + ae.getMessage());
            }
        }

        if (fas.size() > 0) {
            try {
                return new CharFDA(fas);
            } catch (Exception ae) {
                if (suppressError)
                    return null;
                else
                    throw new Error("Error compiling templates - " + ae.getMessage());
            }
        }

        return null;
    }

    /**
     * Replaces in place, through the iterator, each Node owned by another document with the node
     * returned by adopting it into owner. Tokes and other non-Node items, and nodes already owned
     * by owner, stay as they are.
     */
    public static void localizeData(LinkedList nodes, Document owner) {
        for (ListIterator it = nodes.listIterator(); it.hasNext();) {
            Object n = it.next();
            Node newN;

            if (n instanceof Node &&(( (Node) n).getOwnerDocument() != owner)) {
                newN = Loader.adoptSubtree(owner, (Node) n);
                it.set(newN);
            }
        }
    }
}
