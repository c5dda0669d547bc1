/*
 * Builds the Swing form for inserting one attribute into the elements an XPath selects, and
 * converts between that form and a small query document. initSpecificPanel must run first, because
 * it creates the combo box, text fields and checkbox that every other method reads. generateQuery
 * writes an InsertAttributeQuery root holding an xpath child and an attrInfo element, and setQuery
 * reads those same two parts back into the fields. The old* fields hold a snapshot of the form,
 * and isContentModified compares the current inputs against it.
 */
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

/**
 * XPath 'insert attribute' manager
 *
 */
public class XPathInsertAttrManager extends AbstractMultiApply
{
  private ClarkComboBox xpath;
  private ClarkTextField attrNameField, attrValueField;
  private JCheckBox skipExistingCh;
  /**
   * Snapshot of the trimmed inputs and the checkbox state, taken by setContentModified(false),
   * setQuery and resetDialog; the initial values equal a freshly reset form.
   */
  private String oldXPath = "", oldAttrName = "", oldAttrValue = "";
  private boolean oldSkipStat = true;
  
  /**
   * Checks if the form content has been modified after its last initialization.
   * 
   * @return true if the dialog content was modified by the user
   */
  public boolean isContentModified()
  {
    // Text is trimmed before comparing, so adding only leading or trailing spaces does not count
    // as a change.
    return !attrNameField.getText().trim().equals(oldAttrName) 
        || !attrValueField.getText().trim().equals(oldAttrValue)
        || !xpath.getText().trim().equals(oldXPath) || oldSkipStat != skipExistingCh.isSelected();
  }
  
  /**
   * Sets the dialog's modification status.
   * 
   * @param stat - true if modified
   */
  public void setContentModified(boolean stat)
  {
    // Forcing the modified state stores a single space as the name snapshot. Trimmed text can
    // never equal " ", so isContentModified stays true until the next snapshot is taken.
    if (stat)
    {
      oldAttrName = " ";
    }
    else
    {
      // Clearing the flag takes a fresh snapshot of all four inputs, trimmed the same way
      // isContentModified trims them.
      oldAttrName = attrNameField.getText().trim();
      oldAttrValue = attrValueField.getText().trim();
      oldXPath = xpath.getText().trim();
      oldSkipStat = skipExistingCh.isSelected();
    }
  }

  /**
   * Resets the dialog's form.
   */
  public void resetDialog()
  {
    attrNameField.setText("");
    attrValueField.setText("");
    xpath.setText("");
    // The checkbox defaults to checked here and in initSpecificPanel, so a reset form skips
    // elements that already carry the attribute.
    skipExistingCh.setSelected(true);
    oldAttrName = "";
    oldAttrValue = "";
    oldXPath = "";
    oldSkipStat = true;
  }

  /**
   * Constructor.
   */
  public XPathInsertAttrManager()
  {
    super("XPath Insert Attribute");
  }
  
  /**
   * @see clark.multiApply.AbstractMultiApply#generateQuery()
   */
  public Document generateQuery()
  {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("InsertAttributeQuery");
    // The tool ID 7 is the same value getToolID returns, and the processor name it yields is
    // stored on the root as toolName.
    String processorName = SIProvider.getDefaultToolName(7);
    root.setAttribute("toolName", processorName);
    doc.appendChild(root);
    Element xpathTag = doc.createElement("xpath");
    // The XPath is written untrimmed, while the name and value are trimmed; skipExisting is
    // encoded as y or n.
    xpathTag.appendChild(doc.createTextNode(xpath.getText()));
    root.appendChild(xpathTag);
    Element newAttrInfo = doc.createElement("attrInfo");
    newAttrInfo.setAttribute("name", attrNameField.getText().trim());
    newAttrInfo.setAttribute("value", attrValueField.getText().trim());
    newAttrInfo.setAttribute("skipExisting", skipExistingCh.isSelected() ? "y" : "n");
    root.appendChild(newAttrInfo);
    return doc;
  }

  /**
   * @see clark.multiApply.AbstractMultiApply#getToolID()
   */
  public int getToolID()
  {
    return 7;
  }

  /**
   * @see clark.multiApply.AbstractMultiApply#setQuery(org.w3c.dom.Document)
   */
  public String setQuery(Document query)
  {
    // Each part is optional: missing xpath text leaves the combo box empty, and a missing attrInfo
    // clears both fields and checks the box.
    LinkedList matches = MainXPath.processXPath("/xpath/text()", query.getDocumentElement());
    xpath.setText(matches.size() > 0 ? matches.getFirst().toString() : "");
    matches = MainXPath.processXPath("/attrInfo", query.getDocumentElement());
    Element info = matches.size() == 0 ? null : (Element) matches.getFirst();
    attrNameField.setText(info == null ? "" : info.getAttribute("name"));
    attrValueField.setText(info == null ? "" : info.getAttribute("value"));
    // The box is checked only when attrInfo is absent or its skipExisting is exactly y; any other
    // value, including a missing attribute, unchecks it.
    skipExistingCh.setSelected(info == null || info.getAttribute("skipExisting").equals("y"));
    //update old attrs
    setContentModified(false);
    return "";
  }

  /**
   * Returns the text that must be used for the "ok" button of the tool's dialog. 
   * 
   * @return the button text
   */
  public String getApproveButtonText()
  {
    return "Insert Attribute";
  }
  
  /**
   * @see clark.multiApply.AbstractMultiApply#initSpecificPanel()
   */
  public JPanel initSpecificPanel()
  {
    // The grid stacks three rows: the XPath, then the name and value, then the skip checkbox. Each
    // call creates new components and replaces the references the other methods use.
    JPanel result = new JPanel(new GridLayout(3, 1));
    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    topPanel.add(new JLabel(" XPath :     "));
    xpath = new ClarkComboBox();
    xpath.setPreferredSize(new Dimension(400, 20));
    topPanel.add(xpath);
    JPanel midPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    midPanel.add(new JLabel(" Attribute Name:"));
    attrNameField = new ClarkTextField(20);
    attrNameField.setPreferredSize(new Dimension(160, 22));
    midPanel.add(attrNameField);
    midPanel.add(new JLabel(" Value:"));
    attrValueField = new ClarkTextField(20);
    attrValueField.setPreferredSize(new Dimension(160, 22));
    midPanel.add(attrValueField);
    JPanel downPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    skipExistingCh = new JCheckBox("Skip Existing Attributes", true);
    downPanel.add(skipExistingCh);
    result.add(topPanel);
    result.add(midPanel);
    result.add(downPanel);
    return result;
  }

}
