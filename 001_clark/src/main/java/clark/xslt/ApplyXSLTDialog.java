/*
 * Lets the user pick one stored XSL transformation, optionally restricted by a local XPath, and
 * turns that choice into a small query document and back. initSpecificPanel creates the widgets;
 * every other method dereferences them, so it has to run first. generateQuery writes the widget
 * state into an xsltquery element. setQuery reads such an element back into the widgets and
 * returns a warning text. The three old* fields hold the last loaded or accepted state, and
 * isContentModified compares the widgets against that snapshot.
 */
package clark.xslt;

import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplyXSLTDialog extends AbstractMultiApply {
  /**
   * Index 0 is always the blank entry " ", meaning no transformation; the stored XSLT names follow
   * in the order XSLTManager returns them.
   */
  private JComboBox transfChooser;
  private JCheckBox useLocal;
  private ClarkComboBox xpath;

  /**
   * Snapshot of the last loaded state; oldXSLT starts as " " so that it equals the blank entry and
   * a fresh dialog reports no change.
   */
  private String oldXSLT = " ";
  private boolean oldLocal = false;
  private String oldXPath = "";

  /**
   * The XPath text is trimmed on both sides of the comparison, so edits that only add surrounding
   * spaces do not count as a change.
   */
  public boolean isContentModified() {
    return !transfChooser.getSelectedItem().equals(oldXSLT) ||
        useLocal.isSelected() != oldLocal ||
        !xpath.getText().trim().equals(oldXPath);
  }

  /**
   * Passing true sets oldLocal to the opposite of the checkbox, which makes isContentModified
   * return true until the next snapshot; passing false takes a snapshot of the current values.
   */
  public void setContentModified(boolean stat) {
      if(stat) {
           oldLocal = !useLocal.isSelected();
      } else {
            oldXSLT = (String)transfChooser.getSelectedItem();
            oldLocal = useLocal.isSelected();
            oldXPath = xpath.getText().trim();
      }
  }

  /**
   * The XPath field is disabled because the checkbox is cleared, and the snapshot is set to the
   * same defaults so the reset dialog counts as unmodified.
   */
  public void resetDialog() {
      transfChooser.setSelectedIndex(0);
      useLocal.setSelected(false);
      xpath.setText("");
      xpath.setEnabled(false);

      oldXSLT = " ";
      oldLocal = false;
      oldXPath = "";
  }

  public ApplyXSLTDialog() {
    super("XSL Transformation");
  }

  public JPanel initSpecificPanel() {
    JPanel result = new JPanel(new GridLayout(3, 1, 0, 0));
    result.setBorder(BorderFactory.createTitledBorder("XSL Transformations"));

    transfChooser = new JComboBox();
    transfChooser.addItem(" ");
    Vector allXSLTs = new XSLTManager().getXSLTNames();
    for (int i = 0; i < allXSLTs.size(); i++) {
      transfChooser.addItem(allXSLTs.get(i));
    }

    JPanel selPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JLabel label = new JLabel("Select XSLT : ");
    selPanel.add(label);

    selPanel.add(transfChooser);
    transfChooser.setPreferredSize(new Dimension(250 - label.getWidth(), 20));

    useLocal = new JCheckBox("Use Local Transformation", false);
    // A JCheckBox's action command defaults to its label, which is the string eventPerformed
    // matches.
    useLocal.addActionListener(this);

    xpath = new ClarkComboBox();
    xpath.setEnabled(false);
    xpath.setPreferredSize(new Dimension(300, 20));

    JPanel xpathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    xpathPanel.add(new JLabel("XPath : "));
    xpathPanel.add(xpath);

    result.add(selPanel);
    result.add(useLocal);
    result.add(xpathPanel);

    return result;
  }

  public void eventPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("Use Local Transformation")) {
      // The XPath field is editable only while the local option is checked.
      xpath.setEnabled(useLocal.isSelected());
      return;
    }
  }

  public int getToolID() { return 19; }

  public String getApproveButtonText() {
    return "Apply";
  }

  /**
   * With "foo" selected and local XPath "//p", the result is <xsltquery toolName=...
   * local="y"><transformation>foo</transformation><xpath>//p</xpath></xsltquery>; with nothing
   * selected and no local option, it is an empty xsltquery with local="n".
   */
  public Document generateQuery() {
    Document doc = DOMFactory.getEmptyDocument(null);

    Element root = doc.createElement("xsltquery");

    // Name of the default processor for this tool
    String processorName = SIProvider.getDefaultToolName(19);
    root.setAttribute( "toolName", processorName);

    doc.appendChild(root);

    // Add element for XSLT name
    if (transfChooser.getSelectedIndex() > 0) {
      Element trName = doc.createElement("transformation");
      trName.appendChild(doc.createTextNode(transfChooser.getSelectedItem().
                                            toString()));
      root.appendChild(trName);
    }

    // Add element for local XPath
    if (useLocal.isSelected()) {
      Element el = doc.createElement("xpath");
      el.appendChild(doc.createTextNode(xpath.getText().trim()));
      root.appendChild(el);
      root.setAttribute("local", "y");
    }
    else
      root.setAttribute("local", "n");

    return doc;
  }

  public String setQuery(Document query) {
    String warning = "";
    Element root = query.getDocumentElement();

    // Read transformation name
    LinkedList matches = MainXPath.processXPath("/transformation/text()", root);
    // Only the first matched text node is used.
    if (matches.size() != 0) {
        String newTr = matches.get(0).toString();
      // Check existence in the combobox
      for (int i=1; i<transfChooser.getItemCount(); i++)
          if (transfChooser.getItemAt(i).equals(newTr)) {
              newTr = null;
              transfChooser.setSelectedIndex(i);
              break;
          }
      // Non-existence -> warning
      if (newTr != null) {
          // An unknown name falls back to the blank entry and adds one warning line instead of
          // failing.
          transfChooser.setSelectedIndex(0); // select the one with blank name
          warning += "<!> XSLT document '" + newTr + "' was not found in the system!\n";
      }
    }
    else
      transfChooser.setSelectedIndex(0); // select the one with blank name


    // Read local XPath
    matches = MainXPath.processXPath("/xpath/text()", root);
    // Only the presence of an xpath text node decides whether the local option is on.
    String xp = matches.size() > 0 ? matches.get(0).toString() : "";
    xpath.setText(xp);
    useLocal.setSelected(matches.size() > 0);
    xpath.setEnabled(matches.size() > 0);

    // A snapshot is taken right after loading, so a freshly loaded query counts as unmodified.
    oldXSLT = (String)transfChooser.getSelectedItem();
    oldLocal = useLocal.isSelected();
    oldXPath = xpath.getText().trim();

    return warning;
  }
}
