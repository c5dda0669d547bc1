/*
 * Builds the neural network tool's dialog panel, turns its fields into a neuralnetworkquery
 * document, and loads such a document back into the fields. Modification tracking keeps no flag:
 * savedState is a snapshot string of every field, taken after the panel is built, after a query is
 * loaded, after a reset, and after setContentModified(false). A change counts as a modification
 * whenever the current snapshot differs from the saved one. The default values 8, 200 and 0.3
 * appear both in the field initialisers and in resetDialog.
 */
package clark.matrix;

import clark.dom.impl.DOMFactory;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dialog of the NNetwork tool (menu command "NNetwork", shown when clark.properties sets
 * useNeuralNetwork): the elements to label, the attribute learned, the feature XPaths (one a
 * line) and the size and training of the network. The query is applied by NNProcessor.
 */
public class NNManager extends AbstractMultiApply
{
  /**
   * Kept equal to NNProcessor's TOOL_ID, so the dialog and the processor look up the same tool
   * name.
   */
  private static final int TOOL_ID = 28;

  private JTextField xpathField = new JTextField(30);
  private JTextField attributeField = new JTextField(15);
  private JTextArea featuresArea = new JTextArea(4, 30);
  /**
   * An empty field here yields an empty query attribute, and NNProcessor then keeps its own
   * default for it.
   */
  private JTextField hiddenField = new JTextField("8", 5);
  private JTextField epochsField = new JTextField("200", 5);
  private JTextField rateField = new JTextField("0.3", 5);

  /** the query as last loaded, saved or reset, to tell modifications */
  private String savedState = "";

  public NNManager()
  {
    super("Neural Network");
  }

  protected int getToolID() { return TOOL_ID; }

  protected String getApproveButtonText() { return "Apply"; }

  protected JPanel initSpecificPanel()
  {
    // Five rows of label and field pairs; a sixth pair would need another row here.
    JPanel fields = new JPanel(new GridLayout(5, 2, 4, 4));
    fields.add(new JLabel("Elements (XPath):"));
    fields.add(xpathField);
    fields.add(new JLabel("Attribute to learn:"));
    fields.add(attributeField);
    fields.add(new JLabel("Hidden units:"));
    fields.add(hiddenField);
    fields.add(new JLabel("Training epochs:"));
    fields.add(epochsField);
    fields.add(new JLabel("Learning rate:"));
    fields.add(rateField);
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createTitledBorder("Neural Network"));
    panel.add(fields, BorderLayout.NORTH);
    JPanel featurePanel = new JPanel(new BorderLayout());
    featurePanel.add(new JLabel("Features (an XPath from the element, one a line):"), BorderLayout.NORTH);
    featurePanel.add(new JScrollPane(featuresArea), BorderLayout.CENTER);
    panel.add(featurePanel, BorderLayout.CENTER);
    // Snapshot taken once the fields are placed, so a freshly opened dialog counts as unmodified.
    savedState = state();
    return panel;
  }

  private String state()
  {
    // The texts are joined only to produce an equality key for isContentModified; the string is
    // never parsed back.
    return xpathField.getText() + "\n" + attributeField.getText() + "\n" + featuresArea.getText() + "\n"
        + hiddenField.getText() + "\n" + epochsField.getText() + "\n" + rateField.getText();
  }

  protected Document generateQuery()
  {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("neuralnetworkquery");
    root.setAttribute("toolName", SIProvider.getDefaultToolName(TOOL_ID));
    // The numbers are copied as trimmed text without checks; NNProcessor parses them and rejects
    // bad values.
    root.setAttribute("hidden", hiddenField.getText().trim());
    root.setAttribute("epochs", epochsField.getText().trim());
    root.setAttribute("rate", rateField.getText().trim());
    doc.appendChild(root);
    Element xpath = doc.createElement("xpath");
    xpath.appendChild(doc.createTextNode(xpathField.getText().trim()));
    root.appendChild(xpath);
    Element attribute = doc.createElement("attribute");
    attribute.appendChild(doc.createTextNode(attributeField.getText().trim()));
    root.appendChild(attribute);
    // The tokenizer drops empty lines, and the trim below drops lines made only of blanks, so each
    // remaining line becomes one feature element.
    StringTokenizer st = new StringTokenizer(featuresArea.getText(), "\n");
    while (st.hasMoreTokens())
    {
      String f = st.nextToken().trim();
      if (f.length() == 0) continue;
      Element feature = doc.createElement("feature");
      feature.appendChild(doc.createTextNode(f));
      root.appendChild(feature);
    }
    return doc;
  }

  /**
   * Returns the value of the first node the XPath finds, or "" when it finds none.
   */
  private static String text(String xpath, Element root)
  {
    LinkedList<Node> ll = MainXPath.processXPath(xpath, root);
    return ll.size() == 0 ? "" : ll.getFirst().getNodeValue();
  }

  protected String setQuery(Document query)
  {
    Element root = query.getDocumentElement();
    xpathField.setText(text("/xpath/text()", root));
    attributeField.setText(text("/attribute/text()", root));
    StringBuffer features = new StringBuffer();
    // Each feature is followed by a newline, so reloaded text ends in "\n"; generateQuery's
    // tokenizer ignores that empty last line.
    for (Node n : MainXPath.processXPath("/feature/text()", root)) features.append(n.getNodeValue()).append('\n');
    featuresArea.setText(features.toString());
    // The DOM getAttribute returns "" for a missing attribute, so a query without it leaves the
    // field empty.
    hiddenField.setText(root.getAttribute("hidden"));
    epochsField.setText(root.getAttribute("epochs"));
    rateField.setText(root.getAttribute("rate"));
    // Snapshot taken after loading, so the freshly loaded query counts as unmodified.
    savedState = state();
    return "";
  }

  protected boolean isContentModified() { return !state().equals(savedState); }

  /**
   * Only false has an effect: it accepts the current fields as saved. With true, the flag still
   * comes from comparing the fields with the last snapshot.
   */
  protected void setContentModified(boolean stat)
  {
    if (!stat) savedState = state();
  }

  protected void resetDialog()
  {
    xpathField.setText("");
    attributeField.setText("");
    featuresArea.setText("");
    hiddenField.setText("8");
    epochsField.setText("200");
    rateField.setText("0.3");
    // Re-snapshot so the reset defaults count as unmodified.
    savedState = state();
  }
}
