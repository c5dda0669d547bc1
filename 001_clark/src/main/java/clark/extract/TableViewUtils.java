package clark.extract;

import clark.editor.ClarkTextField;
import clark.editor.LayoutManager;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.sort.KeyTable;

import java.awt.Dimension;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers of the table view of concordances: the text of a context under a layout, the comment
 * of a row and the column set-up of the sort key table.
 */
public class TableViewUtils
{
    /**
     * Replaces every run of white space (new lines and tabs included) by one space, so the text
     * fits on one table line. With trim the ends are cut too. Null gives "".
     */
    public static String clearWhiteSpace(String str, boolean trim)
    {
        if (str == null)
            return "";
        StringBuffer buf = new StringBuffer(str.length());
        boolean inSpace = false;
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (Character.isWhitespace(c))
            {
                // Only the first whitespace char of a run is written; for example, "a \n\tb" gives
                // "a b".
                if (!inSpace)
                    buf.append(' ');
                inSpace = true;
            }
            else
            {
                buf.append(c);
                inSpace = false;
            }
        }
        // Since runs are already collapsed, trim cuts at most one space at each end.
        return trim ? buf.toString().trim() : buf.toString();
    }

    /**
     * The content of node as text: text as it is, and each element as its tags and content, as
     * far as the layout shows them (a hidden tag leaves its content, hidden children leave the
     * tags alone). Null gives "".
     */
    public static String treeToString(Node node, LayoutManager lm)
    {
        StringBuffer buf = new StringBuffer();
        if (node != null)
            for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling())
                appendNode(buf, ch, lm);
        return buf.toString();
    }

    private static void appendNode(StringBuffer buf, Node node, LayoutManager lm)
    {
        // Only text, CDATA and elements are written. Comments and processing instructions are
        // dropped.
        switch (node.getNodeType())
        {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                buf.append(node.getNodeValue());
                return;
            case Node.ELEMENT_NODE:
                break;
            default:
                return;
        }
        boolean tagVisible = true;
        boolean childrenVisible = true;
        // Without a layout, every tag and every child is shown.
        if (lm != null)
        {
            // Visibility is looked up by element name, so all elements of one name are shown
            // alike.
            int row = lm.getIndex(node.getNodeName());
            tagVisible = lm.isTagVisible(row);
            childrenVisible = lm.areChildrenVisible(row);
        }
        if (tagVisible)
        {
            buf.append('<').append(node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; attrs != null && i < attrs.getLength(); i++)
                buf.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(attrs.item(i).getNodeValue()).append('"');
            buf.append('>');
        }
        if (childrenVisible)
            for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling())
                appendNode(buf, ch, lm);
        // The closing tag is shown exactly when the opening tag is; with hidden children this
        // gives "<x></x>".
        if (tagVisible)
            buf.append("</").append(node.getNodeName()).append('>');
    }

    /**
     * Stores comment in the Comment child of the concordance line node; an empty comment removes
     * that child.
     */
    public static void updateComment(String comment, Node node)
    {
        // Nodes that are not elements are ignored.
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
            return;
        Element comEl = null;
        // Only the first Comment child is used.
        for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling())
            if (ch.getNodeType() == Node.ELEMENT_NODE && ch.getNodeName().equals("Comment"))
            {
                comEl = (Element)ch;
                break;
            }
        // Only null or "" removes the comment. A comment of spaces is stored as it is.
        if (comment == null || comment.length() == 0)
        {
            if (comEl != null)
                node.removeChild(comEl);
            return;
        }
        Document doc = node.getOwnerDocument();
        if (comEl == null)
        {
            comEl = doc.createElement("Comment");
            node.appendChild(comEl);
        }
        // The old text is cleared so the new comment replaces it instead of being appended.
        while (comEl.getFirstChild() != null)
            comEl.removeChild(comEl.getFirstChild());
        comEl.appendChild(doc.createTextNode(comment));
    }

    /**
     * Column set-up of the advanced table sort keys: Prefix, Expression, Order, Reverse, Trim,
     * Number, Normalize, Tokenizer.
     */
    public static void setKeyTableADV(KeyTable table)
    {
        setCommon(table);
        TableColumnModel cols = table.getColumnModel();
        // Columns 6 and 7 exist only in the advanced table; setCommon covers columns 0 to 5.
        cols.getColumn(6).setMinWidth(55);
        cols.getColumn(7).setMinWidth(125);
        JComboBox selector = new JComboBox();
        selector.addItem("[NoTokenizer]");
        for (String name : Memory.getMemory().getTokenizersNames())
            selector.addItem(name);
        cols.getColumn(7).setCellEditor(new DefaultCellEditor(selector));
    }

    /**
     * Column set-up of the DTD table sort keys: Prefix, Expression, Order, Reverse, Trim, Number.
     */
    public static void setKeyTableDTD(KeyTable table)
    {
        setCommon(table);
    }

    private static void setCommon(KeyTable table)
    {
        TableColumnModel cols = table.getColumnModel();
        cols.getColumn(0).setMinWidth(40);
        cols.getColumn(1).setMinWidth(260);
        // Columns 2 to 5 are Order, Reverse, Trim and Number.
        for (int i = 2; i < 6; i++)
            cols.getColumn(i).setMinWidth(55);

        JComboBox prefixes = new JComboBox();
        // The empty first entry is the choice of no prefix.
        prefixes.addItem("");
        prefixes.addItem("LC");
        prefixes.addItem("I");
        prefixes.addItem("RC");
        cols.getColumn(0).setCellEditor(new DefaultCellEditor(prefixes));

        ClarkTextField cellEditor = ClarkTextField.createTableField();
        cellEditor.enableXPathAware(true);
        cols.getColumn(1).setCellEditor(new DefaultCellEditor(cellEditor));
        ((DefaultCellEditor)cols.getColumn(1).getCellEditor()).setClickCountToStart(1);

        JComboBox obox = new JComboBox();
        obox.addItem("Asc");
        obox.addItem("Desc");
        cols.getColumn(2).setCellEditor(new DefaultCellEditor(obox));

        table.setFont(SysInfo.getInstance().getTableViewFont());
        table.getTableHeader().setReorderingAllowed(false);
        table.setRowSelectionAllowed(false);
        table.setRowHeight(22);
        // Columns keep their widths instead of shrinking to the table, so wide tables need
        // horizontal scrolling.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setIntercellSpacing(new Dimension(4, 2));
    }
}
