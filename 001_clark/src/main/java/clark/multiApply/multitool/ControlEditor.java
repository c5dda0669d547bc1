/*
 * Lets the user pick a control type, an XPath, a target label and, in the extended kind, a
 * document list, and builds a Control or ControlEx from them. The constructor lays out the fields
 * and fills them from an existing control. OK runs buildControl, which checks the input and stores
 * the result; Cancel leaves it null. getControl is read after the modal dialog closes.
 */
package clark.multiApply.multitool;

import clark.multiApply.multiToolEx.ControlEx;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Modal dialog creating or changing a control of a multiquery: its type, the XPath of IF and
 * IF NOT, the target label and, for the MultiQueryEx tool, the documents it acts on (one
 * "[corpus]document" a line).
 */
public class ControlEditor extends JDialog implements ActionListener
{
  private static final String[] TYPES = {"IF", "IF_NOT", "IF_CHANGED", "IF_NOT_CHANGED", "GOTO"};
  /**
   * The extended list adds DELETE, EXIST and IF_APPLIED; each selected name is turned back into a
   * type by ControlEx.decodeType.
   */
  private static final String[] TYPES_EX = {"IF", "IF_NOT", "IF_CHANGED", "IF_NOT_CHANGED", "GOTO",
      "DELETE", "EXIST", "IF_APPLIED"};

  private boolean exKind;
  private JComboBox typeBox;
  private JTextField xpathField = new JTextField(30);
  private JComboBox targetBox;
  private JTextArea docsArea = new JTextArea(4, 30);
  /**
   * Stays null until OK builds a valid control.
   */
  private Control result = null;

  public ControlEditor(JDialog parent, Control control, Vector<String> labels, boolean exKind)
  {
    super(parent, "Control Editor", true);
    this.exKind = exKind;
    typeBox = new JComboBox(exKind ? TYPES_EX : TYPES);
    // Copying the labels keeps the caller's vector free of the break target; the box is editable,
    // so a label not yet in the list can be typed.
    Vector<String> targets = new Vector<String>(labels);
    targets.add(Control.BREAK_TARGET);
    targetBox = new JComboBox(targets);
    targetBox.setEditable(true);

    JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
    fields.add(new JLabel("Type:"));
    fields.add(typeBox);
    fields.add(new JLabel("XPath (IF, IF_NOT):"));
    fields.add(xpathField);
    fields.add(new JLabel("Target label:"));
    fields.add(targetBox);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(fields, BorderLayout.NORTH);
    if (exKind)
    {
      JPanel docs = new JPanel(new BorderLayout());
      docs.add(new JLabel("Documents ([corpus]document, one a line):"), BorderLayout.NORTH);
      docs.add(new JScrollPane(docsArea), BorderLayout.CENTER);
      getContentPane().add(docs, BorderLayout.CENTER);
    }
    JPanel buttons = new JPanel();
    JButton ok = new JButton("OK");
    ok.addActionListener(this);
    buttons.add(ok);
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(this);
    buttons.add(cancel);
    getContentPane().add(buttons, BorderLayout.SOUTH);

    if (control != null)
    {
      // A non-editable JComboBox ignores a name not in its list, and the first type then stays
      // selected.
      typeBox.setSelectedItem(control.getDescrNorm());
      xpathField.setText(control.xpath == null ? "" : control.xpath);
      targetBox.setSelectedItem(control.target == null ? "" : control.target);
      if (control instanceof ControlEx)
      {
        StringBuffer sb = new StringBuffer();
        for (Object doc : ((ControlEx) control).getDocuments()) sb.append(doc).append('\n');
        docsArea.setText(sb.toString());
      }
    }
    pack();
    setLocationRelativeTo(parent);
  }

  /** @return the control built on OK, or null when the dialog was cancelled */
  public Control getControl()
  {
    return result;
  }

  public void actionPerformed(ActionEvent e)
  {
    // Buttons report their text as action command, so anything but Cancel counts as OK.
    if (e.getActionCommand().equals("Cancel")) { result = null; dispose(); return; }
    try { result = buildControl(); }
    catch (Exception ex)
    {
      // An invalid entry shows the error and keeps the dialog open, so the user can correct it.
      JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Control", JOptionPane.ERROR_MESSAGE);
      return;
    }
    dispose();
  }

  private Control buildControl() throws Exception
  {
    short type = ControlEx.decodeType((String) typeBox.getSelectedItem());
    String xpath = xpathField.getText().trim();
    if (type == Control.IF || type == Control.IF_NOT)
    {
      if (xpath.length() == 0) throw new Exception("No conditional XPath for the control!");
      // Any exception from compiling the XPath reaches the error dialog instead of producing a
      // control.
      MainXPath.compile(xpath);
    }
    else xpath = "";
    Object t = targetBox.getSelectedItem();
    String target = t == null ? "" : t.toString().trim();
    // Only DELETE may be left without a target.
    if (type != ControlEx.DELETE_OP && target.length() == 0)
      throw new Exception("No target label for the control!");
    if (!exKind) return new Control(type, xpath, target);
    LinkedList documents = new LinkedList();
    // StringTokenizer skips empty lines and trim drops blank ones, so only non-empty names are
    // kept, in order.
    StringTokenizer st = new StringTokenizer(docsArea.getText(), "\n");
    while (st.hasMoreTokens())
    {
      String doc = st.nextToken().trim();
      if (doc.length() > 0) documents.add(doc);
    }
    return new ControlEx(type, xpath, target, documents);
  }
}
