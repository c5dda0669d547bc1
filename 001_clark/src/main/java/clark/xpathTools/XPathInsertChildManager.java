/*
 * Builds the Swing form for inserting a child, either an element or a text node, into the nodes an
 * XPath selects, optionally at a given position. It also converts between that form and a query
 * document. initSpecificPanel must run before the other methods, because it creates the inputs
 * they read. generateQuery writes an InsertChildQuery root holding an xpath child and a childInfo
 * element with type, data and an optional pos, and setQuery reads these back; the old* fields
 * snapshot the form for isContentModified.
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XPathInsertChildManager extends AbstractMultiApply
{
  private ClarkComboBox xpath;
  private JTextArea nameField;
  private ClarkTextField posField;
  private JComboBox typeSelector;
  private String oldXPath = "", oldName = "", oldPos = "";
  /**
   * oldType is a selector index: 0 for element, 1 for text.
   */
  private int oldType = 0;
  
  /**
   * Checks if the form content has been modified after its last initialization.
   * 
   * @return true if the dialog content was modified by the user
   */
  public boolean isContentModified()
  {
    // Comparisons are made on trimmed text, so whitespace-only edits at either end are ignored,
    // including in the multi-line data area.
    return !nameField.getText().trim().equals(oldName) 
        || !posField.getText().trim().equals(oldPos)
        || !xpath.getText().trim().equals(oldXPath) || typeSelector.getSelectedIndex() != oldType;
  }
  
  /**
   * Sets the dialog's modification status.
   * 
   * @param stat - true if modified
   */
  public void setContentModified(boolean stat)
  {
    // A single-space name snapshot can never equal trimmed text, so forcing the flag keeps
    // isContentModified true until the next snapshot is taken.
    if (stat)
    {
      oldName = " ";
    }
    else
    {
      oldName = nameField.getText().trim();
      oldPos = posField.getText().trim();
      oldXPath = xpath.getText().trim();
      oldType = typeSelector.getSelectedIndex();
    }
  }

  /**
   * Resets the dialog's form.
   */
  public void resetDialog()
  {
    nameField.setText("");
    posField.setText("");
    xpath.setText("");
    typeSelector.setSelectedIndex(0);
    oldName = "";
    oldPos = "";
    oldXPath = "";
    oldType = 0;
  }

  /**
   * Constructor.
   */
  public XPathInsertChildManager()
  {
    super("XPath Insert Child");
  }
  
  /**
   * @see clark.multiApply.AbstractMultiApply#generateQuery()
   */
  public Document generateQuery()
  {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("InsertChildQuery");
    // Tool ID 8 is the same value getToolID returns.
    String processorName = SIProvider.getDefaultToolName(8);
    root.setAttribute("toolName", processorName);
    doc.appendChild(root);
    Element xpathTag = doc.createElement("xpath");
    xpathTag.appendChild(doc.createTextNode(xpath.getText()));
    root.appendChild(xpathTag);
    Element newChildInfo = doc.createElement("childInfo");
    // Any index other than 0 is written as text.
    newChildInfo.setAttribute("type", typeSelector.getSelectedIndex() == 0 ? "element" :"text");
    // The data text is written untrimmed, unlike pos.
    newChildInfo.setAttribute("data", nameField.getText());
    // A blank position omits pos entirely, which the form labels as append; for example, " 3 " is
    // stored as pos="3".
    if (posField.getText().trim().length() > 0)
      newChildInfo.setAttribute("pos", posField.getText().trim());
    root.appendChild(newChildInfo);
    return doc;
  }

  /**
   * @see clark.multiApply.AbstractMultiApply#getToolID()
   */
  public int getToolID()
  {
    return 8;
  }

  /**
   * @see clark.multiApply.AbstractMultiApply#setQuery(org.w3c.dom.Document)
   */
  public String setQuery(Document query)
  {
    LinkedList matches = MainXPath.processXPath("/xpath/text()", query.getDocumentElement());
    xpath.setText(matches.size() > 0 ? matches.getFirst().toString() : "");
    matches = MainXPath.processXPath("/childInfo", query.getDocumentElement());
    Element info = matches.size() == 0 ? null : (Element) matches.getFirst();
    // DOM getAttribute returns an empty string for a missing attribute, so an absent pos leaves
    // the field blank, which means append.
    nameField.setText(info == null ? "" : info.getAttribute("data"));
    posField.setText(info == null ? "" : info.getAttribute("pos"));
    // Only the exact value text selects index 1; any other value, or a missing childInfo, falls
    // back to element.
    if (info != null && info.getAttribute("type").equals("text"))
      typeSelector.setSelectedIndex(1);
    else
      typeSelector.setSelectedIndex(0);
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
    return "Insert Child";
  }
  
  /**
   * @see clark.multiApply.AbstractMultiApply#initSpecificPanel()
   */
  public JPanel initSpecificPanel()
  {
    // The grid has two rows: the XPath, then the type, data and position inputs.
    JPanel result = new JPanel(new GridLayout(2, 1));
    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    topPanel.add(new JLabel(" XPath :     "));
    xpath = new ClarkComboBox();
    xpath.setPreferredSize(new Dimension(400, 20));
    topPanel.add(xpath);
    JPanel midPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    midPanel.add(new JLabel("Insert"));
    typeSelector = new JComboBox();
    typeSelector.addItem(" element ");
    typeSelector.addItem(" text ");
    typeSelector.setSelectedIndex(0);
    midPanel.add(typeSelector);
    nameField = new JTextArea(2,20);
    nameField.setPreferredSize(new Dimension(150, 22));
    midPanel.add(nameField);
    midPanel.add(new JLabel(" at position:"));
    posField = new ClarkTextField(4);
    posField.setPreferredSize(new Dimension(20, 22));
    midPanel.add(posField);
    midPanel.add(new JLabel("(empty for append)"));
    result.add(topPanel);
    result.add(midPanel);
    return result;
  }

}
