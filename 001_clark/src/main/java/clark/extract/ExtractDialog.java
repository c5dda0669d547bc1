package clark.extract;

import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Class implementing the multi-apply selection dialogs and necessary
 * external access functionality for the Extract tool.
 */
public class ExtractDialog 
          extends AbstractMultiApply {

  /**
   * Defines the search result context - XPath expression
   * string.
   */
  private ClarkComboBox context;

  /**
   * Defines whether to include the selected node subtrees
   * to the result output or just the nodes themselves.
   */
  private JCheckBox include_subtree;

  /**
   * Defines whether the result construct should be
   * encapsulated with the XML tag.
   */
  private JCheckBox resultCheck;

  /**
   * Selected name for the result tag.
   */
  private ClarkTextField resultField;

  /**
   * Defines whether the result construct should
   * contain the serial number of the extracted node.
   */
  private JCheckBox numberCheck;

  /**
   * Selected attribute name for the serial number.
   */
  private ClarkTextField numberField;

  /**
   * Defines whether the result construct should
   * contain the attribute with the source document description.
   */
  private JCheckBox sourceCheck;

  /**
   * Selected attribute name for source document.
   */
  private ClarkTextField sourceField;

  /**
   * Defines whether the result construct should
   * contain the attribute with the XPath path of
   * the extracted element in the source document.
   */
  private JCheckBox pathCheck;

  /**
   * Selected attribute name for document path
   */
  private ClarkTextField pathField;

  /**
   * Modification storage
   */
  private String[] lastString = new String[5];

  /**
   * The modification flag
   */
  private boolean modified = false;

  /**
   * Creates a dialog and initialize fields.
   */
  public ExtractDialog() {
    super("Extract");
    // Every baseline starts as an empty string so isContentModified can compare without null
    // checks before initSpecificPanel records the real field values.
    lastString[0] = "";
    lastString[1] = "";
    lastString[2] = "";
    lastString[3] = "";
    lastString[4] = "";
  }

  /**
   * Creates a valid XML document describing the current
   * selection dialog and the optional arguments.
   * Document is set up as follows:
   *
   * <extractquery toolName="XXX" result="xxx" source="xxx" path="xxx" number="xxx" subtree="xxx">
   *   <xpath>xxx</xpath>
   * </extractquery>
   *
   * @return the DOM representation of current dialog
   * @see clark.multiApply.AbstractMultiApply#generateQuery
   */
  public Document generateQuery() {
    Document dom = DOMFactory.getEmptyDocument(null);
    Element root = dom.createElement("extractquery");
    String toolName = SIProvider.getDefaultToolName(4);
    root.setAttribute("toolName",toolName);
    dom.appendChild(root);
    // The xpath child is written only when the search text is non-empty; ExtractProcessor.parseDOM
    // throws "Search XPath not specified!" on a query without it.
    if (context.getText().length() != 0) {
      Element con = dom.createElement("xpath");
      con.appendChild(dom.createTextNode(context.getText()));
      root.appendChild(con);
    }
    // An option attribute is written only when its box is ticked and the trimmed name is
    // non-empty, so a ticked box with a blank name reads back as unticked.
    if (resultCheck.isSelected() && resultField.getText().trim().length() != 0) {
      root.setAttribute("result",resultField.getText().trim());
    }
    if (sourceCheck.isSelected() && sourceField.getText().trim().length() != 0) {
      root.setAttribute("source",sourceField.getText().trim());
    }
    if (pathCheck.isSelected() && pathField.getText().trim().length() != 0) {
      root.setAttribute("path",pathField.getText().trim());
    }
    if (numberCheck.isSelected() && numberField.getText().trim().length() != 0) {
      root.setAttribute("number",numberField.getText().trim());
    }
    // The subtree attribute is always written, as "y" or "n", and setQuery treats any value other
    // than "y" as unticked.
    root.setAttribute("subtree", include_subtree.isSelected()?"y":"n");
    return dom;
  }

  /**
   * Sets this selection dialog to data encoded according to
   * format specification.
   * @param doc the source of data to be set. 
   * @return the error message, in case the data could not be properly set.
   * @see clark.multiApply.AbstractMultiApply#setQuery
   */
  public String setQuery(Document doc) {
    Element root = doc.getDocumentElement();
    LinkedList ret = MainXPath.processXPath("xpath/text()",root);
    if (ret.size() != 0) {
      // Only the first text node under xpath is used; if the expression text is split across
      // several text nodes, the rest is dropped.
      context.setText(((Text) ret.removeFirst()).getData());
    } else {
      context.setText("");
    }
    Attr r = root.getAttributeNode("result");
    if (r != null) {
      resultCheck.setSelected(true);
      resultField.setEnabled(true);
      resultField.setText(r.getValue());
    } else {
      resultCheck.setSelected(false);
      resultField.setText("result");
      resultField.setEnabled(false);
    }
    r = root.getAttributeNode("source");
    if (r != null) {
      sourceCheck.setSelected(true);
      sourceField.setEnabled(true);
      sourceField.setText(r.getValue());
    } else {
      sourceCheck.setSelected(false);
      sourceField.setText("source");
      sourceField.setEnabled(false);
    }
    r = root.getAttributeNode("path");
    if (r != null) {
      pathCheck.setSelected(true);
      pathField.setEnabled(true);
      pathField.setText(r.getValue());
    } else {
      pathCheck.setSelected(false);
      pathField.setText("path");
      pathField.setEnabled(false);
    }
    r = root.getAttributeNode("number");
    if (r != null) {
      numberCheck.setSelected(true);
      numberField.setEnabled(true);
      numberField.setText(r.getValue());
    } else {
      numberCheck.setSelected(false);
      numberField.setText("number");
      numberField.setEnabled(false);
    }
    include_subtree.setSelected(root.getAttribute("subtree").equals("y"));
    // The baseline is taken after all fields are filled, so a freshly loaded query does not count
    // as modified.
    setContentModified(false);
    return "";
  }

  /**
   * Resets the dialog to default settings.
   * @see clark.multiApply.AbstractMultiApply#resetDialog
   */
  public void resetDialog() {
    context.setText("");
    resultCheck.setSelected(false);
    sourceCheck.setSelected(false);
    pathCheck.setSelected(false);
    numberCheck.setSelected(false);
    // The subtree box defaults to ticked here and in initSpecificPanel, but setQuery unticks it
    // unless the query says "y".
    include_subtree.setSelected(true);
    resultField.setText("result");
    resultField.setEnabled(false);
    numberField.setText("number");
    numberField.setEnabled(false);
    pathField.setText("path");
    pathField.setEnabled(false);
    sourceField.setText("source");
    sourceField.setEnabled(false);
    setContentModified(false);
  }

  /**
   * Returns the flag indicating that the content has been modified.
   * @return the modification indicator.
   */
  public boolean isContentModified() {
    // Text edits are detected by comparing with the baseline strings, while checkbox toggles are
    // only caught through the modified flag set in eventPerformed.
    return modified || !lastString[0].equals(context.getText()) ||
                       !lastString[1].equals(resultField.getText()) ||
                       !lastString[2].equals(sourceField.getText()) ||
                       !lastString[3].equals(pathField.getText()) ||
                       !lastString[4].equals(numberField.getText());
  }

  /**
   * Sets or resets the content modification indicator.
   * @param val the value of modification indicator.
   */
  public void setContentModified(boolean val) {
    modified = val;
    // Passing true only raises the flag; passing false also takes a new baseline, so later edits
    // count as changes again.
    if (val == false) {
      lastString[0] = context.getText();
      lastString[1] = resultField.getText();
      lastString[2] = sourceField.getText();
      lastString[3] = pathField.getText();
      lastString[4] = numberField.getText();
    }
  }

  /**
   * Returns the text of the approve button.
   * @return the text to be used for button to approve all modifications made
   *  to dialog/text pane and perform an operation upon them.
   */
  public String getApproveButtonText() {
    return "Extract";
  }

  /**
   * Builds the tool-specific part of the selection dialog.
   *
   * @return the panel holding the search and option controls.
   * @see clark.multiApply.AbstractMultiApply#initSpecificPanel
   */
  public JPanel initSpecificPanel() {
    JPanel setBot = new JPanel();
    BoxLayout layout = new BoxLayout(setBot, BoxLayout.Y_AXIS);
    setBot.setLayout(layout);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.setBorder(BorderFactory.createTitledBorder("Search"));
    context = new ClarkComboBox();
    context.setPreferredSize(new Dimension(250,22));
    buttons.add(context);
    include_subtree = new JCheckBox("Include subtree",true);
    include_subtree.addActionListener(this);
    include_subtree.setActionCommand("include_subtree");
    buttons.add(include_subtree);
    setBot.add(buttons);
    buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.setBorder(BorderFactory.createTitledBorder("Options"));
    // Four rows of checkbox and name field pairs, added in row order to fill the two-column grid.
    JPanel panCheck = new JPanel(new GridLayout(4,2));
    resultCheck = new JCheckBox("Create result tag?",false);
    resultCheck.addActionListener(this);
    resultCheck.setActionCommand("result");
    panCheck.add(resultCheck);
    resultField = new ClarkTextField("result");
    resultField.setEnabled(false);
    panCheck.add(resultField);
    sourceCheck = new JCheckBox("Create source attribute?",false);
    sourceCheck.addActionListener(this);
    sourceCheck.setActionCommand("source");
    panCheck.add(sourceCheck);
    sourceField = new ClarkTextField("source");
    sourceField.setEnabled(false);
    panCheck.add(sourceField);
    pathCheck = new JCheckBox("Create path attribute?",false);
    pathCheck.addActionListener(this);
    pathCheck.setActionCommand("path");
    panCheck.add(pathCheck);
    pathField = new ClarkTextField("path");
    pathField.setEnabled(false);
    panCheck.add(pathField);
    numberCheck = new JCheckBox("Create number attribute?",false);
    numberCheck.addActionListener(this);
    numberCheck.setActionCommand("number");
    panCheck.add(numberCheck);
    numberField = new ClarkTextField("number");
    numberField.setEnabled(false);
    panCheck.add(numberField);
    buttons.add(panCheck);
    setBot.add(buttons);
    // The baseline is taken once the fields exist; calling this any earlier would dereference null
    // fields.
    setContentModified(false);
    return setBot;
  }

  /**
   * Processes events occuring inside the current panel.
   * @param e the event object.
   * @see clark.multiApply.AbstractMultiApply#eventPerformed
   */
  public void eventPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("source")) {
      modified = true;
      // Each option's name field is enabled only while its checkbox is ticked; setQuery and
      // resetDialog keep the same pairing.
      sourceField.setEnabled(sourceCheck.isSelected());
      return;
    }
    if (e.getActionCommand().equals("number")) {
      modified = true;
      numberField.setEnabled(numberCheck.isSelected());
      return;
    }
    if (e.getActionCommand().equals("path")) {
      modified = true;
      pathField.setEnabled(pathCheck.isSelected());
      return;
    }
    if (e.getActionCommand().equals("result")) {
      modified = true;
      resultField.setEnabled(resultCheck.isSelected());
      return;
    }
    if (e.getActionCommand().equals("include_subtree")) {
      modified = true;
      return;
    }
  }

  /**
   * Returns the identifier of the Extract tool.
   *
   * @return the tool ID.
   */
  public int getToolID() {
    // This must match the 4 passed to SIProvider.getDefaultToolName in generateQuery.
    return 4;
  }
}
