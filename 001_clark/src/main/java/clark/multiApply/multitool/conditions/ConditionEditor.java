/*
 * Builds a form whose fields are filled from the given condition, then handles its three buttons
 * in actionPerformed, keyed on their action commands. Select fills the query field from a
 * QueryManagerDialog; OK validates the field of the chosen type and stores a condition; Cancel
 * stores null. The caller reads the outcome through getCondition once the dialog is closed.
 */
package clark.multiApply.multitool.conditions;

import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.multiApply.multitool.Condition;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog creating or changing a condition of a multiquery: an XPath, or a saved value
 * constraints query ("[corpus]query") which the document must satisfy.
 */
public class ConditionEditor extends JDialog implements ActionListener
{
  /**
   * The index order matters: index 0 means XPath and index 1 means value constraints, and the
   * constructor and actionPerformed both test the selected index by these numbers.
   */
  private static final String[] TYPES = {"XPath", "Value Constraints Query"};

  private Condition oldCondition;
  /**
   * Stays null until OK succeeds, so closing the window from its title bar also yields null.
   */
  private Condition result = null;
  private JComboBox typeBox = new JComboBox(TYPES);
  private JTextField xpathField = new JTextField(30);
  private JTextField queryField = new JTextField(30);

  public ConditionEditor(Condition condition, JDialog parent)
  {
    super(parent, "Condition Editor", true);
    oldCondition = condition;
    JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
    fields.add(new JLabel("Type:"));
    fields.add(typeBox);
    fields.add(new JLabel("XPath:"));
    fields.add(xpathField);
    fields.add(new JLabel("Constraints query:"));
    JPanel queryPanel = new JPanel(new BorderLayout());
    queryPanel.add(queryField, BorderLayout.CENTER);
    JButton select = new JButton("Select");
    select.addActionListener(this);
    queryPanel.add(select, BorderLayout.EAST);
    fields.add(queryPanel);

    JPanel buttons = new JPanel();
    JButton ok = new JButton("OK");
    ok.addActionListener(this);
    buttons.add(ok);
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(this);
    buttons.add(cancel);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);

    if (condition != null)
    {
      // An XPath condition keeps its expression in getDescription and a constraints condition
      // keeps its query in getName; the OK branch compares against the same accessors.
      typeBox.setSelectedIndex(condition.getType() == CondUtils.VALUE_CONSTRAINT ? 1 : 0);
      if (condition.getType() == CondUtils.VALUE_CONSTRAINT) queryField.setText(condition.getName());
      else xpathField.setText(condition.getDescription());
    }
    pack();
    setLocationRelativeTo(parent);
  }

  /**
   * @return the new condition on OK, the old one when OK left it unchanged, null on cancel
   */
  public Condition getCondition()
  {
    return result;
  }

  public void actionPerformed(ActionEvent e)
  {
    String cmd = e.getActionCommand();
    // A button's action command defaults to its label, so these checks depend on the texts
    // "Cancel", "Select" and "OK"; renaming a button changes which branch runs.
    if (cmd.equals("Cancel")) { result = null; dispose(); return; }
    if (cmd.equals("Select"))
    {
      QueryManagerDialog fileManager = new QueryManagerDialog(6, 2);
      fileManager.setVisible(true);
      String[] corpora = fileManager.getChosenCorpuses();
      String[] docs = fileManager.getChosenDocs();
      // Only the first chosen corpus and document are used, and choosing one switches the type box
      // to the constraints query.
      if (docs != null && docs.length > 0)
      {
        queryField.setText(DocumentUtils.unifyCorpusAndDoc(corpora[0], docs[0]));
        typeBox.setSelectedIndex(1);
      }
      return;
    }
    try
    {
      if (typeBox.getSelectedIndex() == 0)
      {
        String xpath = xpathField.getText().trim();
        if (xpath.length() == 0) throw new Exception("No XPath for the condition!");
        // Unchanged trimmed text returns the old object itself, so callers can spot "no change" by
        // identity; the constructor may throw, and its message is shown below.
        result = (oldCondition != null && oldCondition.getType() == CondUtils.XPATH
                  && xpath.equals(oldCondition.getDescription())) ? oldCondition : new XPathCondition(xpath);
      }
      else
      {
        String query = queryField.getText().trim();
        if (query.length() == 0) throw new Exception("No constraints query for the condition!");
        result = (oldCondition != null && oldCondition.getType() == CondUtils.VALUE_CONSTRAINT
                  && query.equals(oldCondition.getName())) ? oldCondition : new ValueConstraintCondition(query);
      }
    }
    catch (Exception ex)
    {
      // The dialog stays open after an error so the entry can be corrected.
      JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Condition", JOptionPane.ERROR_MESSAGE);
      return;
    }
    dispose();
  }
}
