/*
 * Edits the regular expression constraints kept in the file FILE of the work folder, shown as a
 * five-column table whose model changes the FSConstraint objects in place. Opening reads the file:
 * a missing file gives an empty list, and a file that cannot be read gives null, which sets the
 * unreadable flag so saving asks before overwriting it. Save skips rows that are blank in both
 * name and expression, checks every other row and writes only when no row has an error. Close
 * offers to save when anything changed.
 */
package clark.constraints.fsaConstraints;

import clark.common.ClarkRuntime;
import clark.common.TableHandler;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.tokenizer.TokeTable;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Editor of the regular expression constraints, kept as XML in a file of the work folder: one
 * row a constraint with its name, expression, default XPath, tokenizer and filter.
 */
public class FSConstraintsManager extends JDialog implements ActionListener {
  /**
   * Resolved against the work folder by both readConstraints and saveConstraints.
   */
  public static final String FILE = "fsa_const.mem";
  private Vector<FSConstraint> consts;
  private ConstModel model;
  private TokeTable table;
  /**
   * Set by every cell edit, insert, delete and swap, and cleared only by a successful save.
   */
  private boolean modified = false;
  private boolean unreadable = false;

  public FSConstraintsManager() {
    super(ClarkEditor.clarkFrame, "Regular Expression Constraints", true);
    // Encoding code 2 and not silent, so a read error is reported to the user.
    consts = readConstraints(FILE, (short) 2, false);
    if (consts == null) {
      consts = new Vector<FSConstraint>();
      unreadable = true;
    }
    // The table always keeps at least one blank row; delete keeps this rule too.
    if (consts.size() == 0)
      consts.add(new FSConstraint("", "", "", "", ""));
    model = new ConstModel();
    table = new TokeTable(model);
    table.getTableHeader().setReorderingAllowed(false);
    JScrollPane scroller = new JScrollPane(table);
    scroller.setPreferredSize(new Dimension(700, 250));
    getContentPane().add(scroller, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout());
    for (String name : new String[] {"Add", "Remove", "Save", "Close"}) {
      JButton b = new JButton(name);
      b.addActionListener(this);
      buttons.add(b);
    }
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(ClarkEditor.clarkFrame);
  }

  public void actionPerformed(ActionEvent e) {
    // Commits a cell still being typed in, so that Save or Close sees its value.
    if (table.isEditing())
      table.getCellEditor().stopCellEditing();
    String cmd = e.getActionCommand();
    if (cmd.equals("Add")) {
      model.insert(consts.size());
    } else if (cmd.equals("Remove")) {
      int row = table.getSelectedRow();
      // With no selected row nothing happens.
      if (row != -1)
        model.delete(row);
    } else if (cmd.equals("Save")) {
      save();
    } else if (cmd.equals("Close")) {
      // Answering no closes and discards the changes; a failed save keeps the dialog open.
      if (modified && JOptionPane.showConfirmDialog(this, "Save the constraints?", "Save",
          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && !save())
        return;
      dispose();
    }
  }

  private boolean save() {
    Vector<FSConstraint> toSave = new Vector<FSConstraint>();
    StringBuffer errors = new StringBuffer();
    for (FSConstraint fs : consts) {
      // Rows blank in both name and expression are dropped from the file; a row with a name but no
      // expression is still checked.
      if (fs.getName().trim().length() == 0 && fs.getExpr().trim().length() == 0)
        continue;
      // Checked against the rows accepted before it, so a duplicate name is reported at its second
      // occurrence; all errors are collected and shown together.
      String err = check(fs, toSave);
      if (err != null)
        errors.append(fs.getName() + ": " + err + "\n");
      // Added even when faulty so later rows are still checked for duplicates against it; nothing
      // is written while errors exist.
      toSave.add(fs);
    }
    if (errors.length() > 0) {
      JOptionPane.showMessageDialog(this, errors.toString(), "Errors", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    if (unreadable && JOptionPane.showConfirmDialog(this, FILE + " could not be read. Overwrite it?",
        "Save", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return false;
    try {
      saveConstraints(toSave, FILE, (short) 2);
      unreadable = false;
      modified = false;
      return true;
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this, "Error while saving: " + ex.getMessage(), "Error",
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /** The fault of a constraint, or null when it is right. */
  static String check(FSConstraint fs, Vector<FSConstraint> others) {
    if (fs.getName().trim().length() == 0)
      return "no name";
    for (FSConstraint o : others)
      if (o.getName().equals(fs.getName()))
        return "name used twice";
    try {
      // Setting the same text clears the cached automaton, so the expression is compiled again
      // from its current text.
      fs.setExpr(fs.getExpr());
      fs.getAutomaton();
    } catch (Exception ex) {
      return "wrong expression - " + ex.getMessage();
    }
    // An empty default XPath is allowed and not compiled.
    if (fs.getDefaultXPath().trim().length() > 0) {
      try {
        MainXPath.compile(fs.getDefaultXPath());
      } catch (Exception ex) {
        return "wrong XPath - " + ex.getMessage();
      }
    }
    return null;
  }

  /**
   * Reads the constraints of a file in the work folder.
   * @param silent no message when the file cannot be read
   * @return the constraints; empty when the file does not exist, null when it cannot be read
   */
  public static Vector readConstraints(String fileName, short encoding, boolean silent) {
    Vector<FSConstraint> result = new Vector<FSConstraint>();
    File f = new File(ClarkRuntime.getWorkPath() + "/" + fileName);
    // A missing file is not an error: the result is empty, not null.
    if (!f.exists())
      return result;
    try {
      Element root = Loader.loadDocumentAux(f.getAbsolutePath(), null, encoding, true).getDocumentElement();
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        // Only constraint elements are read; other nodes are ignored.
        if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("constraint"))
          continue;
        Element el = (Element) n;
        StringBuffer expr = new StringBuffer();
        // The expression is the joined text and CDATA children, trimmed; a missing attribute reads
        // as "" by the DOM rules.
        for (Node t = el.getFirstChild(); t != null; t = t.getNextSibling())
          if (t.getNodeType() == Node.TEXT_NODE || t.getNodeType() == Node.CDATA_SECTION_NODE)
            expr.append(t.getNodeValue());
        result.add(new FSConstraint(el.getAttribute("name"), expr.toString().trim(),
            el.getAttribute("xpath"), el.getAttribute("tokenizer"), el.getAttribute("filter")));
      }
    } catch (Exception ex) {
      if (!silent)
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Unable to read " + fileName + ": "
            + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      // Null, unlike the empty result for a missing file, lets the caller tell an unreadable file
      // apart.
      return null;
    }
    return result;
  }

  /** Writes the constraints as XML into a file of the work folder. */
  public static void saveConstraints(Vector consts, String fileName, short encoding) throws Exception {
    // A new document built from the given list, so the file is rewritten in full.
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("fsaConstraints");
    doc.appendChild(root);
    for (Object o : consts) {
      FSConstraint fs = (FSConstraint) o;
      Element el = doc.createElement("constraint");
      el.setAttribute("name", fs.getName());
      el.setAttribute("xpath", fs.getDefaultXPath());
      el.setAttribute("tokenizer", fs.getTokenizer());
      el.setAttribute("filter", fs.getFilter());
      el.appendChild(doc.createTextNode(fs.getExpr()));
      root.appendChild(el);
    }
    new DOMPrinter().printDOM(root, ClarkRuntime.getWorkPath() + "/" + fileName, null, null, encoding, true);
  }

  private class ConstModel extends AbstractTableModel implements TableHandler {
    public int getRowCount() { return consts.size(); }
    /**
     * Five columns, matching the names in getColumnName and the cases in getValueAt and
     * setValueAt.
     */
    public int getColumnCount() { return 5; }
    public String getColumnName(int c) {
      return new String[] {"Name", "Regular Expression", "Default XPath", "Tokenizer", "Filter"}[c];
    }
    public boolean isCellEditable(int row, int col) { return true; }
    public Object getValueAt(int row, int col) {
      FSConstraint fs = consts.get(row);
      switch (col) {
        case 0: return fs.getName();
        case 1: return fs.getExpr();
        case 2: return fs.getDefaultXPath();
        case 3: return fs.getTokenizer();
        default: return fs.getFilter();
      }
    }
    public void setValueAt(Object value, int row, int col) {
      FSConstraint fs = consts.get(row);
      // Null becomes "" and every value is trimmed before it is stored.
      String s = value == null ? "" : value.toString().trim();
      switch (col) {
        case 0: fs.setName(s); break;
        // setExpr also drops the cached automaton, so the next check compiles the new expression.
        case 1: fs.setExpr(s); break;
        case 2: fs.setDefaultXPath(s); break;
        case 3: fs.setTokenizer(s); break;
        default: fs.setFilter(s);
      }
      modified = true;
    }
    public void up(int pos) { change(pos, pos - 1); }
    public void down(int pos) { change(pos, pos + 1); }
    public void change(int pos1, int pos2) {
      FSConstraint fs = consts.get(pos1);
      consts.set(pos1, consts.get(pos2));
      consts.set(pos2, fs);
      modified = true;
      fireTableDataChanged();
    }
    public int last() { return consts.size() - 1; }
    public void insert(int pos) {
      consts.add(pos, new FSConstraint("", "", "", "", ""));
      modified = true;
      fireTableDataChanged();
    }
    /**
     * Removing the last row leaves a blank one so the table is never empty.
     */
    public void delete(int pos) {
      consts.remove(pos);
      if (consts.size() == 0)
        consts.add(new FSConstraint("", "", "", "", ""));
      modified = true;
      fireTableDataChanged();
    }
  }
}
