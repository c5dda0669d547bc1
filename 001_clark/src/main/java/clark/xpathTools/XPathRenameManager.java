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
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XPathRenameManager extends AbstractMultiApply {
    /**
     * The new tag of the node.
     */
    private ClarkTextField tagField;

    /**
     * The xpath expression.
     */
    private ClarkComboBox xpath;

    /**
     * Set if the new tag name is specified as an xpath expression.
     */
    private JCheckBox isXPathExpr;

    /**
     * The old tag name.
     */
    private String oldTag = "";

    /**
     * The old xpath expression.
     */
    private String oldXPath = "";

    /**
     * The old Is xpath flag.
     */
    private boolean oldIsXPath;


    /**
     * Checks whether the dialog fields have changed.
     * 
     * @return true if the dialog fields have changed from
     *         call to setContentModified, false otherwise
     */
    public boolean isContentModified() {
        // Compares trimmed text with the state saved by setContentModified or setQuery. setQuery
        // stores the untrimmed text, so edges with spaces count as changes.
        return !tagField.getText().trim().equals(oldTag) ||
         !xpath.getText().trim().equals(oldXPath) ||
         oldIsXPath != isXPathExpr.isSelected();
    }

    /**
     * Sets the content modified state. If the parameter is true
     * the call to isContentModified sure returns true. The value
     * resets to false on call to this method.
     * 
     * @param modified The new state.
     */
    public void setContentModified (boolean modified) {
        // A single space can never equal trimmed text, so isContentModified returns true until the
        // next call with false.
        if (modified) {
            oldTag = " ";
        }
        else {
            oldTag = tagField.getText().trim();
            oldXPath = xpath.getText().trim();
            oldIsXPath = isXPathExpr.isSelected();
        }
    }

    /**
     * Resets the current toolbox data.
     */
    public void resetDialog() {
        tagField.setText("");
        xpath.setText("");
        isXPathExpr.setSelected(false);
        oldTag = "";
        oldXPath = "";
        oldIsXPath = false;
    }

    /**
     * Creates the dialog to set up the query fields.
     */
    public XPathRenameManager() {
        super("XPath Rename");
    }

    /**
     * Generates the query as a DOM tree.
     *
     * @return The query containing the selected values.
     */
    public Document generateQuery() {
        // Build the dom.
        Document doc = DOMFactory.getEmptyDocument(null);
        Element root = doc.createElement("renamequery");
        
        // Sets the default processor name
        String processorName = SIProvider.getDefaultToolName(15);
        root.setAttribute("toolName", processorName);

        // The root is attached before its children are added; the resulting tree is the same
        // either way.
        doc.appendChild(root);
        Element xpathTag = doc.createElement("xpath");
        xpathTag.appendChild(doc.createTextNode(xpath.getText()));
        root.appendChild(xpathTag);
        Element newTagTag = doc.createElement("newTag");
        newTagTag.appendChild(doc.createTextNode(tagField.getText()));
        root.appendChild(newTagTag);
        // The flag is written as "y" or "n", and setQuery reads only "y" as true.
        root.setAttribute("isNameXPath", isXPathExpr.isSelected() ? "y" : "n");
        return doc;
    }

    /**
     * Gets the tool ID of the Rename tool.
     *
     * @return The tool ID of the Rename tool.
     */
    public int getToolID () {
        return 15;
    }

    /**
     * Fills the dialog from the dom tree given.
     *
     * @param query The initialization query.
     * @return An empty message.
     */
    public String setQuery (Document query) {
        // The paths start at the document element, renamequery. A missing xpath or newTag element
        // leaves the field empty.
        LinkedList matches = MainXPath.processXPath ("/xpath/text()",
                query.getDocumentElement());
        xpath.setText (matches.size() > 0 ? matches.getFirst().toString() : "");
        matches = MainXPath.processXPath ("/newTag/text()",
                        query.getDocumentElement());
        tagField.setText (matches.size() > 0 ? matches.getFirst().toString()
                : "");
        isXPathExpr.setSelected(query.getDocumentElement()
                .getAttribute("isNameXPath").equals("y"));
        // The loaded values become the baseline, so a freshly loaded query counts as unmodified.
        oldTag = tagField.getText();
        oldXPath = xpath.getText();
        oldIsXPath = isXPathExpr.isSelected();
        return "";
    }

    /**
     * Gets the approve button text (It is the approve button in a file dialog)
     */
    public String getApproveButtonText () {
        return "Rename";
    }

    /**
     * Initializes the specific rows part of the dialog i.e. that is different
     * for each dialog.
     * 
     * @return The panel fot the specific rows.
     */
    public JPanel initSpecificPanel() {
        // The grid has two rows: the XPath row, and the new-name row with its checkbox.
        JPanel result = new JPanel(new GridLayout(2, 1));

        // XPath part.
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topPanel.add(new JLabel(" XPath :     "));
        xpath = new ClarkComboBox ();
        xpath.setPreferredSize(new Dimension(400, 20));
        topPanel.add(xpath);

        // New name part.
        JPanel downPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        downPanel.add(new JLabel(" New name:"));
        tagField = new ClarkTextField(20);
        tagField.setPreferredSize(new Dimension(160, 22));
        downPanel.add(tagField);
        isXPathExpr = new JCheckBox ("Is XPath", false);
        downPanel.add (isXPathExpr);

        result.add(topPanel);
        result.add(downPanel);
        return result;
    }
}
