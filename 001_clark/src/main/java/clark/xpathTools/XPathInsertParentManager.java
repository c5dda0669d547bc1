/*
 * Dialog for the insert-parent tool. initSpecificPanel builds an XPath combo box and a tag field,
 * generateQuery turns their trimmed text into an InsertParentQuery document, and setQuery loads
 * such a document back into them. oldTag and oldXPath hold a snapshot of the fields so
 * isContentModified can tell whether the user changed them. initSpecificPanel must run before any
 * method that reads the fields, since it creates them.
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

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XPathInsertParentManager extends AbstractMultiApply {
    private ClarkComboBox xpath;;
    private ClarkTextField tagField;
    private String oldTag = "";
    private String oldXPath = "";
  
  @Override
  public boolean isContentModified() {
    // Compares the trimmed text with the snapshot. For example, a tag typed as " div " still
    // matches a snapshot of "div".
    return !tagField.getText().trim().equals(oldTag) || !xpath.getText().trim().equals(oldXPath);
  }
  @Override
  public void setContentModified(boolean stat) {
    // A snapshot of a single space never equals trimmed text, so passing true makes
    // isContentModified report a change until the next call with false.
    if (stat) {
      oldTag = " ";
      }
    else {
      oldTag = tagField.getText().trim();
      oldXPath = xpath.getText().trim();
    }
  }
  @Override
  public void resetDialog() {
    tagField.setText("");
    xpath.setText("");
    oldTag="";
    oldXPath="";
  }
  
  public XPathInsertParentManager() {
    super("XPath Insert Parent");
  }
  
  @Override
  public Document generateQuery() {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("InsertParentQuery");

    //set processor for this query
    String processorName = SIProvider.getDefaultToolName(9);
    // The processor name comes from SIProvider for tool 9, the same ID that getToolID returns.
    root.setAttribute("toolName", processorName);

    doc.appendChild(root);

    // Empty fields are left out of the query. A query without parentTag is then rejected by the
    // processor's parseDOM with "New parent name not specified!".
    if (xpath.getText().trim().length() > 0) {
      Element xpathTag = doc.createElement("xpath");
      xpathTag.appendChild(doc.createTextNode(xpath.getText().trim()));
      root.appendChild(xpathTag);
    }

    if (tagField.getText().trim().length() > 0) {
        Element newTagTag = doc.createElement("parentTag");
        newTagTag.appendChild(doc.createTextNode(tagField.getText().trim()));
      root.appendChild(newTagTag);
    }

    return doc;

  }
  
  public int getToolID() {
    return 9;    
  }
  
  public String setQuery(Document query) {
    LinkedList ll = MainXPath.processXPath("/xpath/text()", query.getDocumentElement());
    // A missing element loads as an empty field, and the snapshot taken below makes a freshly
    // loaded query count as unmodified.
    xpath.setText(ll.size() > 0 ? ll.getFirst().toString() : "");
    ll = MainXPath.processXPath("/parentTag/text()", query.getDocumentElement());
    tagField.setText(ll.size() > 0 ? ll.getFirst().toString() : "");
    oldTag=tagField.getText();
    oldXPath=xpath.getText();
    return "";
  }
  
  @Override
  public String getApproveButtonText() {
    return "Insert Parent";
  }
  
   @Override
public JPanel initSpecificPanel() {
    
    JPanel result = new JPanel(new GridLayout(2, 1));
    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    topPanel.add(new JLabel(" XPath :     "));

    xpath = new ClarkComboBox();
    xpath.setPreferredSize(new Dimension(400, 20));
    topPanel.add(xpath);
    
    JPanel downPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    downPanel.add(new JLabel(" New Parent Name:"));
    tagField = new ClarkTextField(20);
    tagField.setPreferredSize(new Dimension(160, 22));
    downPanel.add(tagField);

    result.add(topPanel);
    result.add(downPanel);

    return result;

  }
  

}
