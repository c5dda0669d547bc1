package clark.xpathTools;

import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XPath sibling insertion GUI for CLaRK.
 *
 */
public class XPathInsertSiblingManager extends AbstractMultiApply {
    /**
     * combobox for xpath queries
     */
    private ClarkComboBox xpath;
    /**
     * textfield for data
     */
    private ClarkTextField nameField;
    /**
     * place of the new sibling
     */
    private JComboBox dirSelector;
    /**
     * type of the new sibling
     */
    private JComboBox typeSelector;
    /**
     * use '\\' as escape char
     */
    private JCheckBox useEscapes;

    /**
     * Old xpath query.
     */
    private String oldXPath = "";
    /**
     * Old field of textfield
     */
    private String oldName = "";
    /**
     * Old following check box status
     */
    private boolean oldFollowing = true;
    /**
     * Old type
     */
    private int oldType = 0;

    /**
     * Returns if the content of the textfield was modified - since the last
     *                                                        call of setContentModified().
     * @return true if the textfield was modified - since the last call of
     *                                                        setContentModified(); false otherwise
     */
    public boolean isContentModified() {
        // The direction is tracked as a boolean (index above 0 means "next"), so only a switch
        // between previous and next counts as a change.
        return !nameField.getText().trim().equals(oldName) ||
                (dirSelector.getSelectedIndex() > 0) != oldFollowing ||
                !xpath.getText().trim().equals(oldXPath) ||
                typeSelector.getSelectedIndex() != oldType;
    }

    /**
     * Sets/leaves the content history of the textfield into the current state.
     * If false is passed, the current state of the textfield is taken as unmodified
     *                                                              content; true marks the content as modified.
     * @param stat false if content is considered to be unmodified;
     */
    public void setContentModified(boolean stat) {
        if (stat) {
            // A single space can never equal the trimmed field text, so the dialog reports itself
            // modified until the next call with false.
            oldName = " ";
        }
        else {
            // The snapshot stores trimmed text, matching the trimmed comparison in
            // isContentModified; whitespace-only edits do not count as changes.
            oldName = nameField.getText().trim();
            oldFollowing = dirSelector.getSelectedIndex() > 0;
            oldXPath = xpath.getText().trim();
            oldType = typeSelector.getSelectedIndex();
        }
    }

    /**
     * Clears all changes and restores the original content.
     *
     */
    public void resetDialog() {
        nameField.setText("");
        // Index 1 is "next", the same default the panel starts with.
        dirSelector.setSelectedIndex(1);
        xpath.setText("");
        typeSelector.setSelectedIndex(0);
        // Taking the cleared state as the baseline, so a freshly reset dialog is not reported as
        // modified.
        setContentModified(false);
    }

    /**
     * Constructor
     */
    public XPathInsertSiblingManager() {
        super("XPath Insert Sibling");
    }

    /**
     * Generates and returns DOM object which can be transferred using XML-RPC to
     * a CLaRK server.
     * @return DOM tree describing the dialog content
     */
    public Document generateQuery() {
        Document doc = DOMFactory.getEmptyDocument(null);
        Element root = doc.createElement("InsertSiblingQuery");
        // Tool ID 10 here must match getToolID so the server picks the processor that parses this
        // query.
        String processorName = SIProvider.getDefaultToolName(10);
        root.setAttribute("toolName", processorName);
        doc.appendChild(root);
        Element xpath_ = doc.createElement("xpath");
        // The XPath text goes out untrimmed; the processor trims it when it reads the query back.
        xpath_.appendChild(doc.createTextNode(xpath.getText()));
        root.appendChild(xpath_);
        Element newSiblingInfo = doc.createElement("siblingInfo");
        newSiblingInfo.setAttribute("type",
                                    (typeSelector.getSelectedIndex() == 0 ?
                                     "element" : "text"));
        if (useEscapes.isSelected()) {
            String preEscapes = nameField.getText();
            String postEscapes = preEscapes;
            // Each pattern only converts a backslash escape at the start or after a non-backslash,
            // so "\\n" stays a literal backslash followed by n. Example: "a\nb" becomes "a",
            // newline, "b".
            postEscapes = postEscapes.replaceAll("(?<!\\\\)\\\\n", "\n");
            postEscapes = postEscapes.replaceAll("(?<!\\\\)\\\\t", "\t");
            postEscapes = postEscapes.replaceAll("(?<!\\\\)\\\\r", "\r");
            postEscapes = postEscapes.replaceAll("(?<!\\\\)\\\\f", "\f");
            // Doubled backslashes collapse last; doing this first would turn "\\n" into "\n" and
            // the line above would then convert it to a newline.
            postEscapes = postEscapes.replaceAll("\\\\\\\\", "\\\\");
            newSiblingInfo.setAttribute("data", postEscapes);
        }
        else
            newSiblingInfo.setAttribute("data", nameField.getText());
        // Index 0 ("previous") is sent as "p"; any other index is sent as "n".
        newSiblingInfo.setAttribute("dir",
                (dirSelector.getSelectedIndex() == 0 ?
                 "p" : "n"));
        root.appendChild(newSiblingInfo);
        return doc;
    }

    /**
     * Returns the id of the associated tool. This ID annotates the query and later
     *                                                    is used as a hint for the XML-RPC server to start up the
     * right tool for processing of this query.
     * @return tool ID as defined in the ClarkConstants interface
     */
    public int getToolID() {
        return 10;
    }

    /**
     * Sets the  content of the dialog according to the given query.
     * @param query a DOM object annotated in conformity with an XML schema
     *                                          descibing the dialog content.
     * @return String containing the error message (always empty)
     */
    public String setQuery(Document query) {
        LinkedList found = MainXPath.processXPath("/xpath/text()", query.
                getDocumentElement());
        xpath.setText(found.size() > 0 ? found.getFirst().toString() : "");
        found = MainXPath.processXPath("/siblingInfo", query.
                                       getDocumentElement());
        // With no siblingInfo element, the fields below fall back to an empty name, "next" and
        // "element".
        Element info = found.size() == 0 ? null : (Element) found.getFirst();
        nameField.setText(info == null ? "" : info.getAttribute("data"));
        if (info != null && info.getAttribute("dir").equals("p"))
            dirSelector.setSelectedIndex(0);
        else
            dirSelector.setSelectedIndex(1);
        if (info != null && info.getAttribute("type").equals("text"))
            typeSelector.setSelectedIndex(1);
        else
            typeSelector.setSelectedIndex(0);
        // The loaded query becomes the unmodified baseline.
        setContentModified(false);
        return "";
    }

    /**
     * Gets the caption of the approval button for the query.
     * @return caption string
     */
    public String getApproveButtonText() {
        return "Insert Sibling";
    }

    /**
     * Builds the tool-specific panel of the dialog.
     * @return the panel with the tool-specific controls
     */
    public JPanel initSpecificPanel() {
        JPanel result = new JPanel(new GridLayout(2, 1));
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topPanel.add(new JLabel(" XPath :     "));
        xpath = new ClarkComboBox();
        // The combo box gets a fixed preferred size so the FlowLayout row keeps the XPath field
        // wide.
        xpath.setPreferredSize(new Dimension(400, 20));
        topPanel.add(xpath);
        JPanel midPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        midPanel.add(new JLabel("Insert"));
        typeSelector = new JComboBox();
        typeSelector.addItem(" element ");
        typeSelector.addItem(" text ");
        // Index 0 is "element"; generateQuery maps index 0 to "element" and anything else to
        // "text".
        typeSelector.setSelectedIndex(0);
        midPanel.add(typeSelector);
        nameField = new ClarkTextField(18);
        nameField.setPreferredSize(new Dimension(150, 22));
        midPanel.add(nameField);
        useEscapes = new JCheckBox("use '\\' as escape");
        midPanel.add(useEscapes);
        midPanel.add(new JLabel("  as  "));
        dirSelector = new JComboBox();
        dirSelector.addItem(" previous ");
        dirSelector.addItem(" next ");
        // Index 1 is "next"; this must agree with resetDialog and the "p"/"n" mapping in
        // generateQuery.
        dirSelector.setSelectedIndex(1);
        midPanel.add(dirSelector);
        midPanel.add(new JLabel(" sibling"));
        result.add(topPanel);
        result.add(midPanel);
        return result;
    }

}
