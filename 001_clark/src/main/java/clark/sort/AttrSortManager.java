package clark.sort;

import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.tokenizer.Tokenizer;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Attribute features of one DTD: per element and attribute, the sort order of its values (for an
 * enumeration), whether its values are numbers and the tokenizer that sorts its text. Sorting
 * reads them through Memory (getAttributeValueNumber, isNumber, getTokenizer).
 *
 * Rows that are handed between managers (invalid imported rows, validated rows) travel as a list
 * of five parallel lists: elements, attributes, value lists (or null), Boolean number flags and
 * tokenizer names.
 */
public class AttrSortManager implements Serializable {

    /** Name of the element that holds the features in a DTD or an export file. */
    public static final String ROOT_NAME = "CLaRK_document_attribute_features";

    /**
     * One element/attribute pair. values null means the attribute has no value order.
     */
    static class Row implements Serializable {
        String element;
        String attribute;
        LinkedList values;
        boolean number;
        String tokenizer;

        Row(String element, String attribute, LinkedList values, boolean number, String tokenizer) {
            this.element = element;
            this.attribute = attribute;
            this.values = values;
            this.number = number;
            // The tokenizer is never null: "" means none, so the length checks below can rely on
            // it.
            this.tokenizer = tokenizer == null ? "" : tokenizer;
        }

        Row copy() {
            // The value list is duplicated, so edits to a copy do not reach the original. The
            // strings themselves are shared.
            return new Row(element, attribute, values == null ? null : new LinkedList(values), number, tokenizer);
        }
    }

    private LinkedList<Row> rows = new LinkedList<Row>();

    /**
     * Transient: none of these are serialized, so after reading back they are null until rebuilt.
     * Each use handles null.
     */
    private transient LinkedList<Row> undoRows;
    private transient LinkedList<Row> validated;
    private transient LinkedList invalidAFData;
    private transient LinkedList missingTokenizers;

    public AttrSortManager() {
    }

    /**
     * A manager over rows in the five-list form (see the class comment), as getInvalidAFData
     * gives them.
     */
    public AttrSortManager(LinkedList data) {
        // fromLists copies the value lists, so the manager does not share them with data.
        rows = fromLists(data);
    }

    // ------------------------------------------------------------------ table access

    public int countRows() {
        return rows.size();
    }

    /** Columns: element, attribute, is number, tokenizer. */
    public Object getValueAt(int row, int col) {
        Row r = rows.get(row);
        switch (col) {
            case 0: return r.element;
            case 1: return r.attribute;
            case 2: return Boolean.valueOf(r.number);
            case 3: return r.tokenizer;
            default: return "";
        }
    }

    public void setValueAt(Object value, int row, int col) {
        Row r = rows.get(row);
        // Column 2 expects a Boolean. Element and attribute cannot be changed here.
        if (col == 2)
            r.number = ((Boolean) value).booleanValue();
        else if (col == 3)
            r.tokenizer = value == null ? "" : value.toString();
    }

    /**
     * Adds a row; values is the sort order of an enumeration, or null.
     */
    public void addRow(String element, String attribute, LinkedList values) {
        rows.add(new Row(element, attribute, values, false, ""));
    }

    public void removeRow(int row) {
        rows.remove(row);
    }

    /** The sort order of the row's values, or null when the row has none. */
    public LinkedList getSelected(int row) {
        return rows.get(row).values;
    }

    public void setSelected(int row, LinkedList values) {
        // Copied, so later changes to the caller's list do not change the order.
        rows.get(row).values = new LinkedList(values);
    }

    /** The attributes that have a row for element. */
    public LinkedList getAttributes(String element) {
        LinkedList result = new LinkedList();
        for (Row r : rows)
            if (r.element.equals(element))
                result.add(r.attribute);
        return result;
    }

    /** Orders the rows by element, then by attribute. */
    public void sortAttributeFeaturesData() {
        // String.compareTo orders by character code, so "B" sorts before "a".
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                int c = a.element.compareTo(b.element);
                return c != 0 ? c : a.attribute.compareTo(b.attribute);
            }
        });
    }

    // ------------------------------------------------------------------ undo

    /** Takes the snapshot that undo returns to. */
    public void undoint() {
        // A deep copy, so edits made after undoint do not reach the snapshot.
        undoRows = copyRows(rows);
    }

    /** Returns to the last snapshot, if there is one. */
    public void undo() {
        if (undoRows != null)
            rows = copyRows(undoRows);
    }

    /** Drops the snapshot and the validation lists. */
    public void clear() {
        // The list of missing tokenizers and the invalid rows are kept.
        undoRows = null;
        validated = null;
    }

    // ------------------------------------------------------------------ validation

    /** Collects the tokenizer names of the rows that memory does not hold. */
    public void setMissingElementTokenizers() {
        missingTokenizers = new LinkedList();
        // Each missing name is listed once, even when several rows use it.
        for (Row r : rows)
            if (r.tokenizer.length() != 0 && Memory.getMemory().getTokenizer(r.tokenizer) == null
                    && !missingTokenizers.contains(r.tokenizer))
                missingTokenizers.add(r.tokenizer);
    }

    public LinkedList getMissingElementTokenizers() {
        // Computed once. Later changes to the rows or to memory show only after
        // setMissingElementTokenizers is called again.
        if (missingTokenizers == null)
            setMissingElementTokenizers();
        return missingTokenizers;
    }

    /** Records the row as validated (see getValidatedDefinitions). */
    public void addValidLineAtRow(int row) {
        if (validated == null)
            validated = new LinkedList<Row>();
        // A copy, so later edits to the row do not change the validated one.
        validated.add(rows.get(row).copy());
    }

    /** The validated rows in the five-list form. */
    public LinkedList getValidatedDefinitions() {
        return toLists(validated == null ? new LinkedList<Row>() : validated);
    }

    /**
     * Adds rows in the five-list form; a row for an element and attribute that is already
     * defined replaces it.
     */
    public void addValidatedRows(LinkedList data) {
        if (data == null)
            return;
        for (Row r : fromLists(data)) {
            int pos = indexOf(r.element, r.attribute);
            // A replaced row keeps its position; a new row goes to the end.
            if (pos == -1)
                rows.add(r);
            else
                rows.set(pos, r);
        }
    }

    /** The rows refused by the last processDOM, in the five-list form. */
    public LinkedList getInvalidAFData() {
        if (invalidAFData == null)
            invalidAFData = toLists(new LinkedList<Row>());
        return invalidAFData;
    }

    // ------------------------------------------------------------------ use in sorting

    public boolean isNumber(String element, String attribute) {
        int pos = indexOf(element, attribute);
        return pos != -1 && rows.get(pos).number;
    }

    /**
     * The position of value in the sort order of the attribute, or -1 when the attribute has no
     * order or the value is not in it.
     */
    public int getAttributeValueNumber(String element, String attribute, String value) {
        int pos = indexOf(element, attribute);
        if (pos == -1 || rows.get(pos).values == null)
            return -1;
        // Example: with the order [low, mid, high], "mid" gives 1.
        return rows.get(pos).values.indexOf(value);
    }

    /**
     * The tokenizer of the attribute; the DTD's default tokenizer when the row names none or one
     * that memory does not hold.
     */
    public Tokenizer getTokenizer(String element, String attribute, String dtdName) {
        int pos = indexOf(element, attribute);
        if (pos != -1 && rows.get(pos).tokenizer.length() != 0) {
            Tokenizer t = Memory.getMemory().getTokenizer(rows.get(pos).tokenizer);
            if (t != null)
                return t;
        }
        // The default is also used when the pair has no row at all.
        return Memory.getMemory().getDTDDefaultTokenizer(dtdName);
    }

    /**
     * Follows a changed DTD: the value order of an attribute that is still an enumeration keeps
     * the values that remain and gets the new ones at its end; an attribute that is no longer one
     * loses its order.
     */
    public void update(DTD dtd) {
        for (Row r : rows) {
            // Only rows that have an order are updated; rows of undeclared elements are left as
            // they are.
            if (r.values == null || !dtd.isElementDeclared(r.element))
                continue;
            LinkedList domain = null;
            try {
                // Only type 5 keeps an order. Any other type, or an error reading the DTD, drops
                // it.
                if (dtd.getAttributeType(r.element, r.attribute) == 5)
                    domain = splitDomain(dtd.getAttributeDomain(r.element, r.attribute));
            } catch (Exception e) {
                domain = null;
            }
            if (domain == null) {
                r.values = null;
                continue;
            }
            // Example: the order [c, a, x] with domain (a|b|c) becomes [c, a, b].
            LinkedList merged = new LinkedList();
            for (Object v : r.values)
                if (domain.contains(v))
                    merged.add(v);
            for (Object v : domain)
                if (!merged.contains(v))
                    merged.add(v);
            r.values = merged;
        }
    }

    /** "(a|b|c)" gives a, b and c. */
    private static LinkedList splitDomain(String domain) {
        // Example: " ( a | b ) " gives a and b; empty parts are skipped, and a null domain gives
        // an empty list.
        LinkedList result = new LinkedList();
        if (domain == null)
            return result;
        String s = domain.trim();
        if (s.startsWith("("))
            s = s.substring(1);
        if (s.endsWith(")"))
            s = s.substring(0, s.length() - 1);
        for (String v : s.split("\\|"))
            if (v.trim().length() > 0)
                result.add(v.trim());
        return result;
    }

    // ------------------------------------------------------------------ XML

    /**
     * The features as an element:
     * <CLaRK_document_attribute_features>
     *   <attribute element="e" name="a" number="y|n" tokenizer="t"><value>v1</value>...</attribute>
     * </CLaRK_document_attribute_features>
     */
    public Element createDOM(Document doc) {
        Element root = doc.createElement(ROOT_NAME);
        for (Row r : rows) {
            Element el = doc.createElement("attribute");
            el.setAttribute("element", r.element);
            el.setAttribute("name", r.attribute);
            el.setAttribute("number", r.number ? "y" : "n");
            // Left out when empty; reading back then gives "" from getAttribute.
            if (r.tokenizer.length() != 0)
                el.setAttribute("tokenizer", r.tokenizer);
            if (r.values != null) {
                // sorted="y" tells an empty order apart from no order.
                el.setAttribute("sorted", "y");
                for (Object v : r.values) {
                    Element val = doc.createElement("value");
                    val.appendChild(doc.createTextNode(v.toString()));
                    el.appendChild(val);
                }
            }
            root.appendChild(el);
        }
        return root;
    }

    /**
     * Replaces the rows by those under root (the form createDOM writes). Rows without an element
     * or attribute name are skipped; rows whose tokenizer memory does not hold are kept aside in
     * getInvalidAFData. Both are reported in warnings.
     */
    public void processDOM(Element root, StringBuffer warnings) {
        // The rows are replaced even when every entry in the file is refused.
        rows = new LinkedList<Row>();
        LinkedList<Row> invalid = new LinkedList<Row>();
        NodeList childs = root.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {
            Node n = childs.item(i);
            // Only direct "attribute" children are read.
            if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("attribute"))
                continue;
            Element el = (Element) n;
            String element = el.getAttribute("element").trim();
            String attribute = el.getAttribute("name").trim();
            if (element.length() == 0 || attribute.length() == 0) {
                warnings.append("An attribute feature without element or attribute name is ignored.\n");
                continue;
            }
            // Duplicates are looked for among the accepted rows only.
            if (indexOf(rows, element, attribute) != -1) {
                warnings.append("The attribute feature " + element + "/@" + attribute + " is defined twice; the first definition is kept.\n");
                continue;
            }
            LinkedList values = null;
            if (el.getAttribute("sorted").equals("y")) {
                values = new LinkedList();
                // getElementsByTagName finds value elements at any depth, in document order.
                NodeList vals = el.getElementsByTagName("value");
                for (int k = 0; k < vals.getLength(); k++)
                    values.add(vals.item(k).getTextContent());
            }
            // Only "y" marks a number; anything else, or no attribute, means false.
            Row r = new Row(element, attribute, values, el.getAttribute("number").equals("y"), el.getAttribute("tokenizer"));
            if (r.tokenizer.length() != 0 && Memory.getMemory().getTokenizer(r.tokenizer) == null) {
                warnings.append("The tokenizer '" + r.tokenizer + "' of the attribute feature " + element + "/@" + attribute + " is not found.\n");
                invalid.add(r);
                continue;
            }
            rows.add(r);
        }
        // Replaced on every call, so it holds only this file's refused rows.
        invalidAFData = toLists(invalid);
    }

    /**
     * Warnings for the tokenizers that the rows use but the export does not contain; none for null
     * (a plain save, no export).
     */
    public StringBuffer getWarningMessage(LinkedList exportedTokenizers) {
        StringBuffer buf = new StringBuffer();
        for (Row r : rows)
            if (r.tokenizer.length() != 0 && exportedTokenizers != null && !exportedTokenizers.contains(r.tokenizer))
                buf.append("The tokenizer '" + r.tokenizer + "' of the attribute feature " + r.element + "/@" + r.attribute + " is not exported.\n");
        return buf;
    }

    /** Writes the features of the DTD to a file. */
    public void saveAttributeFeaturesInXML(String dtdName, String fileName, short encoding) throws Exception {
        Document doc = DOMFactory.getEmptyDocument(null);
        Element root = createDOM(doc);
        // processDOM does not read this attribute back.
        root.setAttribute("dtd", dtdName);
        doc.appendChild(root);
        new DOMPrinter().printDOM(root, fileName, null, null, encoding, false);
    }

    /**
     * Reads features written by saveAttributeFeaturesInXML (or a DTD export holding them) and
     * replaces the rows; see processDOM.
     */
    public void getAttributeFeaturesFromFile(String fileName, short encoding, StringBuffer warnings) throws Exception {
        Document doc = Loader.loadDocumentAux(fileName, null, encoding, false);
        Element root = doc.getDocumentElement();
        if (root == null)
            throw new Exception("The file is empty!");
        // The features may sit inside a larger file; the first such element is used.
        if (!root.getNodeName().equals(ROOT_NAME)) {
            NodeList found = root.getElementsByTagName(ROOT_NAME);
            if (found.getLength() == 0)
                throw new Exception("No attribute features found in the file!");
            root = (Element) found.item(0);
        }
        processDOM(root, warnings);
    }

    // ------------------------------------------------------------------ helpers

    private int indexOf(String element, String attribute) {
        return indexOf(rows, element, attribute);
    }

    private static int indexOf(LinkedList<Row> list, String element, String attribute) {
        // A linear search that returns the first match.
        int i = 0;
        for (Row r : list) {
            if (r.element.equals(element) && r.attribute.equals(attribute))
                return i;
            i++;
        }
        return -1;
    }

    private static LinkedList<Row> copyRows(LinkedList<Row> list) {
        LinkedList<Row> result = new LinkedList<Row>();
        for (Row r : list)
            result.add(r.copy());
        return result;
    }

    private static LinkedList toLists(LinkedList<Row> list) {
        LinkedList elements = new LinkedList(), attrs = new LinkedList(), values = new LinkedList(),
                numbers = new LinkedList(), tokenizers = new LinkedList();
        for (Row r : list) {
            elements.add(r.element);
            attrs.add(r.attribute);
            // The value lists are shared, not copied; fromLists copies them on the way back.
            values.add(r.values);
            numbers.add(Boolean.valueOf(r.number));
            tokenizers.add(r.tokenizer);
        }
        LinkedList result = new LinkedList();
        result.add(elements);
        result.add(attrs);
        result.add(values);
        result.add(numbers);
        result.add(tokenizers);
        return result;
    }

    private static LinkedList<Row> fromLists(LinkedList data) {
        LinkedList<Row> result = new LinkedList<Row>();
        // Fewer than five lists gives no rows.
        if (data == null || data.size() < 5)
            return result;
        LinkedList elements = (LinkedList) data.get(0), attrs = (LinkedList) data.get(1),
                values = (LinkedList) data.get(2), numbers = (LinkedList) data.get(3),
                tokenizers = (LinkedList) data.get(4);
        // The row count comes from the element list, so each of the other four lists needs at
        // least as many items.
        for (int i = 0; i < elements.size(); i++)
            result.add(new Row((String) elements.get(i), (String) attrs.get(i),
                    values.get(i) == null ? null : new LinkedList((LinkedList) values.get(i)),
                    ((Boolean) numbers.get(i)).booleanValue(), (String) tokenizers.get(i)));
        return result;
    }
}
