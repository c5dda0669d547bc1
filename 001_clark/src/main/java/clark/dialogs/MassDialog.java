/*
 * An abstract dialog that applies a named processor to the nodes an XPath expression selects from
 * a context node. Subclasses list the processor names, give each one's default XPath and run it.
 * `setVisible(true)` builds the form; picking a processor copies its default XPath into the field.
 * On Apply, the expression is checked and evaluated, and at least one node is required. The
 * optional tokenizer and filter names are read, the dialog is disposed, and only then is
 * `runProcessor` called. `hideTokeAndFil` must be called before `setVisible(true)` to take effect.
 */
package clark.dialogs;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Node;

public abstract class MassDialog extends JDialog implements ActionListener {
  /**
   * The node the XPath expression is evaluated against.
   */
  Node context;

  ClarkTextField xpath;
  JComboBox processor;
  JComboBox tokenizers;
  JComboBox filters;

  /**
   * Holds the label text passed as `procType`, used in the dialog's messages and combo-box
   * captions.
   */
  String processorName;

  /**
   * Read only while the form is built and on Apply, which is why it must be set before showing.
   */
  private boolean showTokes = true;
  
  abstract Enumeration getProcessors();

  abstract String getDefaultXPath(String processorName);

  abstract void runProcessor(LinkedList targets, String processorName,
                             String tok, String fil);

  public MassDialog(Frame owner, String procType, Node context) {
    // The two-argument `JDialog` constructor makes a non-modal dialog, so `setVisible(true)`
    // returns at once.
    super(owner, "Use " + procType + " with XPath");
    this.context = context;
    processorName = procType;
  }

  public void hideTokeAndFil() {
    this.showTokes = false;
  }

  public void setVisible(boolean visible) {
    if (!visible)  {
      super.setVisible(false);
      return;
    }
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    xpath = new ClarkTextField();
    p.add(new JLabel("Select nodes :     "));
    p.add(xpath);
    processor = new JComboBox();
    Enumeration e = getProcessors();
    Enumeration en;
    JButton b;
    // With no processors, a message is shown and the dialog is never displayed.
    if (e == null || !e.hasMoreElements()) {
      JOptionPane.showMessageDialog(this,
                                    "There is no " + processorName + ".");
      return;
    }
    // The loop body is empty; the update clause adds each processor name in turn.
    for (en = e; en.hasMoreElements(); processor.addItem(en.nextElement())) {
    } // - filling a combo box
    // The listener is registered before the first item is selected, so a selection change reaches
    // `actionPerformed` as "comboBoxChanged" and fills in that processor's default XPath.
    processor.addActionListener(this);
    processor.setSelectedIndex(0);
    p.add(new JLabel("Choose " + processorName + " :     "));
    p.add(processor);

    if (showTokes) {

      tokenizers = new JComboBox();
      // Entry 0 is a placeholder meaning the processor's own tokenizer; on Apply it is passed on
      // as null.
      tokenizers.addItem("Use " + processorName + " tokenizer");
      tokenizers.setSelectedIndex(0);
      for (String key : Memory.getMemory().getTokenizersNames()) {
        tokenizers.addItem(key);
      }
      p.add(new JLabel("Choose tokenizer :     "));
      p.add(tokenizers);

      filters = new JComboBox();
      // As with tokenizers, entry 0 stands for the processor's own filter and becomes null on
      // Apply.
      filters.addItem("Use " + processorName + " filter");
      filters.setSelectedIndex(0);
      for (String key : Memory.getMemory().getFiltersNames()) {
        filters.addItem(key);        
      }
      p.add(new JLabel("Choose filter :     "));
      p.add(filters);

    }
    // "Center" and "South" are `BorderLayout` constraint names for the content pane.
    getContentPane().add("Center", p);
    p = new JPanel(new FlowLayout());
    b = new JButton("Apply");
    getRootPane().setDefaultButton(b);
    b.addActionListener(this);
    p.add(b);
    b = new JButton("Cancel");
    b.addActionListener(this);
    p.add(b);
    getContentPane().add("South", p);
    pack();
    setLocationRelativeTo(getOwner());
    super.setVisible(true);
  }

  /**
   * Button commands default to their labels ("Apply", "Cancel"), and the combo box sends
   * "comboBoxChanged" when its selection changes.
   */
  public void actionPerformed(ActionEvent e) {
    LinkedList targets;
    if (e.getActionCommand().equals("Cancel")) {
      dispose();
    }
    else if (e.getActionCommand().equals("comboBoxChanged")) {
      // A null default leaves whatever the user has already typed in place.
      String def = getDefaultXPath( (String) processor.getSelectedItem());
      if (def != null) {
        xpath.setText(def.trim());
      }
    }
    else if (e.getActionCommand().equals("Apply")) {
      // Whitespace alone also counts as empty.
      if (xpath.getText().trim().length() == 0) { //XPath is empty line
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                      "No XPath expression entered!", "",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      try {
        // Any evaluation failure is shown with its message, and the dialog stays open so the
        // expression can be edited.
        targets = MainXPath.processXPath(xpath.getText(), context);
      } catch (Exception x) {
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, x.getMessage(),
                                      "Error in XPath!",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      // When nothing matches, the dialog likewise stays open.
      if (targets.size() == 0) {
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                      "The XPath expression: \"" +
                                      xpath.getText() +
                                      "\" does not select any nodes!",
                                      "No Nodes Selected!",
                                      JOptionPane.WARNING_MESSAGE);
        return;
      }

      // This local `processorName` hides the field and holds the processor the user selected, not
      // the label text.
      String processorName = (String) processor.getSelectedItem(), tok = null,
          fil = null;

      if (showTokes) {
        if (tokenizers.getSelectedIndex() != 0) {
          tok = (String) tokenizers.getSelectedItem();
        }
        if (filters.getSelectedIndex() != 0) {
          fil = (String) filters.getSelectedItem();
        }
      }
      // The dialog is disposed before the processor runs, so it is gone during the work.
      dispose();
      runProcessor(targets, processorName, tok, fil);
    }
  }
}
