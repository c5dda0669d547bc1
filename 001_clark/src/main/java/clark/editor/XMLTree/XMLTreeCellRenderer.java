package clark.editor.XMLTree;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.info.SysInfo;
import clark.validator.Errors;
import clark.xpath.debugger.XPathDebugger;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * CellRenderer for XML tree.<br>
 * Used to change text that is displayed in tree nodes (tags or PCDATA),
 * set appropriate icon or check if the node is valid (no errors associated
 * with this one).
 * <p>Based on the default implementation.</p>
 */
class XMLTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Stays null until setErrors is called; while null, no node is drawn in the error colours.
     */
    Errors errors = null;

    /**
     * Reference to the layout manager for this XML tree.<br>
     * @see clark.editor.XMLTree.layout.TreeLayoutManager
     */
    public TreeLayoutManager layout = null;

    /**
     * Image used to identify comment nodes withing XML tree.
     */
    private static final ImageIcon commentImage = ClarkRuntime.getJarLoader().loadPic("resources/pic/icon/comI.gif");

    public XMLTreeCellRenderer()  {
        super();
    }

    /**
     * Customizes cell rendering based on the type and content of each node.<br>
     * Form text for various node types and sets appropriate icon of the tree node.<br>
     * Marks invalid nodes using previously set Errors instance.
     */
    public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean selected,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {

        Node node = (Node)value;
        Color foreGround = Color.blue;
        // The default renderer sets text, icon and colours first, and the calls below override
        // them; comp is this same renderer instance.
        Component comp = super.getTreeCellRendererComponent(
                                tree, value, selected, expanded,
                                leaf, row, hasFocus);

        String s = "";
        String toolTip = null;

        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                s = node.getNodeName();
                toolTip = " <" + s + "> ";

                // Layout rules apply only to element nodes whose tag the layout knows; an index of
                // -1 means no rule, so the tag name and blue stay.
                if ((layout != null) && layout.isEnabled()) {
                    int index = layout.getIndex(s);

                    if (index != -1) {
                        s = layout.getText(index, (Element)node);

                        // Falls back to the tag name when the layout gives no text for this
                        // element.
                        if (s == null) s = node.getNodeName();

                        Color newForeground = layout.getColor(index);

                        if (newForeground != null)
                            foreGround = newForeground;

                        // The tooltip keeps the " <tag> " form unless the layout turns the
                        // original tooltip off.
                        if (! layout.isOriginalToolTip()) {
                            toolTip = s;
                        }
                    }
                }

                break;
            case Node.TEXT_NODE :
            case Node.CDATA_SECTION_NODE :
                s = ((CharacterData)node).getData();
                foreGround = Color.black;
                break;
            case Node.COMMENT_NODE :
                s = "<!--" + node.toString() + "-->";
                foreGround = Color.black;
                break;
        }

        // Text of other node types stays empty, and whitespace-only text nodes get a blank label.
        setText(s.trim());

        if (errors != null && !errors.isValid(node)) {
            // White is used on selected rows so invalid nodes stay readable against the selection
            // background.
            if (selected) {
                setForeground(Color.white);
            } else {
                setForeground(Color.red);
            }
        } else
            setForeground(foreGround);


        // This cast assumes the message pane shows the XPath debugger whenever it is enabled. The
        // renderer is shared by all rows, so a green background set here persists until an
        // unselected row resets it.
        if (SysInfo.getInstance().isXPathDebuggerEnabled() &&
            node == ((XPathDebugger)ClarkEditor.clarkFrame.getMessageScrollPane().
            getViewport().getView()).contextNode)

            setBackgroundNonSelectionColor(Color.green);
        else if (!selected)
            setBackgroundNonSelectionColor(SysInfo.getInstance().getTreeBgColor());

        if (node != null)
            if (node.getNodeType() == Node.ELEMENT_NODE)
                setIcon(getClosedIcon());
            else if (node.getNodeType() == Node.COMMENT_NODE)
                setIcon(commentImage);

        // Text, CDATA and comment nodes show their untrimmed text as the tooltip.
        if (toolTip == null)
            setToolTipText(s);
        else
            setToolTipText(toolTip);

        return comp;
    }

    /**
     * Services method used to set validation results (in Errors).<br>
     *
     * @param errs validation results used to check if the node is valid or not
     * @see clark.validator.Errors
     * @see clark.validator.GUIValidator
     */
    public void setErrors(Errors errs) {
        errors = errs;
    }
}
