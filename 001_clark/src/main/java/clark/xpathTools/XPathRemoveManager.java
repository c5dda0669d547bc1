package clark.xpathTools;

import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dialog for XPath-based removal, tool ID 13. It tracks the XPath text, the subtree option and the
 * spacing option for change detection.
 */
public class XPathRemoveManager
        extends AbstractMultiApply {

    private ClarkComboBox xpath;
    private JCheckBox delSubtree;
    private JCheckBox addSpace;
    private boolean oldSubtree = false;
    private boolean oldSpace = true;
    private String oldXPath = "";

    /**
     * Returns if the content of the textfield was modified - since the last
     *         call of setContentModified().
     *
     * @return true if the textfield was modified - since the last call of
     *         setContentModified(); false otherwise
     */
    public boolean isContentModified() {
        return (delSubtree.isSelected() != oldSubtree) ||
               (!xpath.getText().trim().equals(oldXPath)) ||
               (addSpace.isSelected() != oldSpace);
    }

    /**
     * Sets/leaves the content history of the textfield into the current state.
     * If false is passed, the current state of the textfield is taken as unmodified
     *            content; true marks the content as modified.
     *
     * @param stat false if content is considered to be unmodified;
     */
    public void setContentModified(boolean stat) {
        if(stat){
            // Inverting the stored checkbox state guarantees that isContentModified reports a
            // change until the next call with false.
            oldSubtree = !delSubtree.isSelected();
        } else {
            oldSubtree = delSubtree.isSelected();
            oldXPath = xpath.getText().trim();
            oldSpace = addSpace.isSelected();
        }
    }

    /**
     * Clears all changes and restores the original content.
     */
    public void resetDialog() {
        xpath.setText("");
        delSubtree.setSelected(false);
        addSpace.setSelected(true);
        // The baseline is set directly to the reset values, so a reset dialog is not reported as
        // modified.
        oldSubtree = false;
        oldSpace = true;
        oldXPath = "";
    }

    /**
     * Constructor
     */
    public XPathRemoveManager() {
        super("XPath Remove");
    }

    /**
     * Generates and returns DOM object describing current configuration of the dialog.
     *
     * @return DOM tree describing the dialog content
     */
    public Document generateQuery() {
        Document doc = DOMFactory.getEmptyDocument(null);
        Element root = doc.createElement("removequery");
        String processorName = SIProvider.getDefaultToolName(13);
        root.setAttribute("toolName", processorName);
        doc.appendChild(root);
        /*set options; generate xpath tag if xpath not empty*/
        {
            String delTree = delSubtree.isSelected() ? "y" : "n";
            root.setAttribute("remtree", delTree);
            // The spacing flag is stored as "true" or "false", while remtree uses "y" or "n";
            // setQuery reads each attribute in its own format.
            root.setAttribute("addspace", Boolean.toString(addSpace.isSelected()));
            // A blank XPath produces no xpath element at all.
            if (xpath.getText().trim().length() > 0) {
                Element el = doc.createElement("xpath");
                el.appendChild(doc.createTextNode(xpath.getText().trim()));
                root.appendChild(el);
            }
        }
        return doc;
    }

    /**
     * Sets the  content of the dialog according to the given query.
     * @param queryDoc a DOM object annotated in conformity with an XML schema descibing the
     *              dialog content.
     *
     * @return String containing the error message (always empty)
     */
    public String setQuery(Document queryDoc) {
        Element root = queryDoc.getDocumentElement();
        LinkedList found = MainXPath.processXPath("/xpath/text()", root);
        // With no xpath element, the current field text is kept rather than cleared.
        if (found.size() > 0)
            xpath.setText(found.getFirst().toString());
        delSubtree.setSelected(root.getAttribute("remtree").equals("y"));
        // A missing addspace attribute parses as false, even though the dialog's default is true.
        addSpace.setSelected(Boolean.parseBoolean(root.getAttribute("addspace")));
        oldSubtree = delSubtree.isSelected();
        oldXPath = xpath.getText().trim();
        oldSpace = addSpace.isSelected();
        return "";
    }

    public int getToolID() {
        return 13;
    }

    public String getApproveButtonText() {
        return("Remove");
    }

    public JPanel initSpecificPanel() {
        JPanel toolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        toolPanel.add(new JLabel("XPath : "));
        xpath = new ClarkComboBox();
        xpath.setPreferredSize(new Dimension(300, 20));
        toolPanel.add(xpath);
        delSubtree = new JCheckBox("Delete subtree", false);
        toolPanel.add(delSubtree);
        addSpace = new JCheckBox("Add space when joining text", true);
        toolPanel.add(addSpace);
        return toolPanel;
    }
}
