/*
 * Keeps a list of number constraints in a modal dialog, lets the user edit them in a table, stores
 * them as XML in the work folder and checks them on the current document. The constructor reads
 * the rows from the file. The inner RowModel edits that same rows vector in place and sets
 * modified, which askSave reads before the dialog closes. Check runs the static check on the
 * selected row, or on every row when none is selected, gathers the failing context nodes once each
 * and can hand them to the search manager so that the editor steps through them with Next.
 */
package clark.constraints.numberConstraints;

import clark.common.ClarkRuntime;
import clark.common.TableHandler;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.editor.SearchManager;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.tokenizer.TokeTable;
import clark.xpath.AtomicObject;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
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
 * Number constraints: for every node the context XPath selects, the number of nodes the counted
 * XPath selects from it (or the number it gives) must lie between a minimum and a maximum (an
 * empty bound is no bound). The constraints are kept as XML in a file of the work folder and
 * checked on the current document; the nodes that break one can be selected with Next/Previous.
 */
public class NumberConstraintManager extends JDialog implements ActionListener {
  /**
   * The file name is taken relative to the work path, both when reading and when saving.
   */
  public static final String FILE = "number_const.mem";
  /** Each row: name, context XPath, counted XPath, minimum, maximum. */
  private Vector<String[]> rows;
  /**
   * The model reads the outer rows field, which is set in the constructor; the table that asks the
   * model for data is built only after that.
   */
  private RowModel model = new RowModel();
  private TokeTable table;
  /**
   * Every model change sets this and each save clears it; askSave asks the user only while it is
   * true.
   */
  private boolean modified = false;

  public NumberConstraintManager() {
    super(ClarkEditor.clarkFrame, "Number Constraints", true);
    rows = readConstraints(FILE);
    // An empty file still gives the table one blank row to type into, and delete keeps the same
    // rule; adding this row does not set modified.
    if (rows.size() == 0)
      rows.add(new String[] {"", "", "", "", ""});
    table = new TokeTable(model);
    table.getTableHeader().setReorderingAllowed(false);
    JScrollPane scroller = new JScrollPane(table);
    scroller.setPreferredSize(new Dimension(650, 200));
    getContentPane().add(scroller, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout());
    // Each button's label is also its action command, which actionPerformed compares against.
    for (String name : new String[] {"Add", "Remove", "Check", "Save", "Close"}) {
      JButton b = new JButton(name);
      b.addActionListener(this);
      buttons.add(b);
    }
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(ClarkEditor.clarkFrame);
  }

  public void actionPerformed(ActionEvent e) {
    // Commits a cell that is still being edited, so its value goes through setValueAt (XPath
    // check, trim, modified) before the command reads rows.
    if (table.isEditing())
      table.getCellEditor().stopCellEditing();
    String cmd = e.getActionCommand();
    try {
      // Add appends a blank row at the end; Remove does nothing while no row is selected.
      if (cmd.equals("Add"))
        model.insert(rows.size());
      else if (cmd.equals("Remove") && table.getSelectedRow() != -1)
        model.delete(table.getSelectedRow());
      else if (cmd.equals("Save")) {
        saveConstraints(rows, FILE);
        modified = false;
      } else if (cmd.equals("Close")) {
        askSave();
        dispose();
      }
      else if (cmd.equals("Check"))
        checkCurrent();
    } catch (Exception ex) {
      // A bad bound, a bad XPath or a failed save is shown as a message, and the dialog stays
      // open.
      JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void checkCurrent() throws Exception {
    Long current = Memory.getMemory().getCurrent();
    if (current == null)
      throw new Exception("There is no current document!");
    // -1 means no row is selected, so every row is checked; with row 1 selected out of three, only
    // row 1 is checked.
    int row = table.getSelectedRow();
    LinkedList<Node> broken = new LinkedList<Node>();
    Element root = Memory.getMemory().getDocument(current).getDocumentElement();
    // Rows with a blank context XPath are skipped, and a node broken by several constraints is
    // listed only once.
    for (int i = 0; i < rows.size(); i++)
      if ((row == -1 || row == i) && rows.get(i)[1].trim().length() > 0)
        for (Node n : check(rows.get(i), root))
          if (!broken.contains(n))
            broken.add(n);
    if (broken.size() == 0) {
      JOptionPane.showMessageDialog(this, "No node breaks the number constraints.");
      return;
    }
    if (JOptionPane.showConfirmDialog(this, "Invalid nodes count: " + broken.size()
        + "\nDo you want to select the first node\n(navigate with 'Next'/'Previous')?",
        "Number Constraints Results", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
      // The broken nodes become the search result, and the toolbar shows them under a fixed label;
      // the dialog is closed before Next selects the first node.
      SearchManager.setSearchResult(broken, "-invalid number constraints nodes-", -1, null);
      ClarkEditor.toolBar.updateSearch("-invalid number constraints nodes-");
      askSave();
      dispose();
      ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Next");
    }
  }

  /** Offers to save changed constraints before the window closes. */
  private void askSave() throws Exception {
    if (modified && JOptionPane.showConfirmDialog(this, "Save the constraints?", "Save",
        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
      saveConstraints(rows, FILE);
      modified = false;
    }
  }

  /**
   * The context nodes that break a constraint.
   * @param constraint name, context XPath, counted XPath, minimum, maximum
   * @throws Exception on a wrong XPath or bound
   */
  public static LinkedList<Node> check(String[] constraint, Node root) throws Exception {
    // Both bounds are parsed before any XPath runs, so a bad bound fails the whole check at once.
    // For example, min "2" and max "" give 2.0 and null: a context with 1 counted node breaks the
    // constraint, one with 5 passes.
    String name = constraint[0];
    Double min = bound(constraint[3], name), max = bound(constraint[4], name);
    LinkedList<Node> broken = new LinkedList<Node>();
    for (Node context : MainXPath.processXPath(constraint[1], root)) {
      double count;
      // A blank counted XPath counts each context node as 1, so only bounds that exclude 1 can
      // flag it; for example, min 2 flags every context node.
      if (constraint[2].trim().length() == 0)
        count = 1;
      else {
        AtomicObject res = MainXPath.processXPathCanonical(constraint[2], context);
        // Type 1 is a node list and is counted by its size; any other result is parsed as a
        // number, so "3" gives 3.0 and a non-numeric text throws NumberFormatException.
        if (res.getType() == 1)
          count = ((LinkedList) res.getTarget()).size();
        else
          count = Double.parseDouble(res.getTarget().toString());
      }
      // The bounds are inclusive: with min 2 and max 4, the counts 2, 3 and 4 pass.
      if ((min != null && count < min.doubleValue()) || (max != null && count > max.doubleValue()))
        broken.add(context);
    }
    return broken;
  }

  /**
   * A blank bound gives null, meaning no bound; " 3 " gives 3.0, and "abc" throws a message that
   * names the constraint.
   */
  private static Double bound(String s, String name) throws Exception {
    if (s == null || s.trim().length() == 0)
      return null;
    try {
      return Double.valueOf(s.trim());
    } catch (NumberFormatException e) {
      throw new Exception("Constraint " + name + ": the bound " + s + " is not a number!");
    }
  }

  public static Vector<String[]> readConstraints(String fileName) {
    Vector<String[]> result = new Vector<String[]>();
    File f = new File(ClarkRuntime.getWorkPath() + "/" + fileName);
    // A missing file is not an error: the result is just no rows.
    if (!f.exists())
      return result;
    try {
      Element root = Loader.loadDocumentAux(f.getAbsolutePath(), null, (short) 2, true).getDocumentElement();
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("constraint")) {
          Element el = (Element) n;
          result.add(new String[] {el.getAttribute("name"), el.getAttribute("context"),
              el.getAttribute("count"), el.getAttribute("min"), el.getAttribute("max")});
        }
    } catch (Exception e) {
      ClarkRuntime.getRuntime().logMessage("Unable to read " + fileName + ": " + e.getMessage());
    }
    return result;
  }

  /**
   * Rewrites the whole file from rows, with the attributes in the order readConstraints reads them
   * back. Rows whose context XPath is blank are left out, so blank rows are never stored.
   */
  public static void saveConstraints(Vector<String[]> rows, String fileName) throws Exception {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("numberConstraints");
    doc.appendChild(root);
    for (String[] r : rows) {
      if (r[1].trim().length() == 0)
        continue;
      Element el = doc.createElement("constraint");
      el.setAttribute("name", r[0]);
      el.setAttribute("context", r[1]);
      el.setAttribute("count", r[2]);
      el.setAttribute("min", r[3]);
      el.setAttribute("max", r[4]);
      root.appendChild(el);
    }
    new DOMPrinter().printDOM(root, ClarkRuntime.getWorkPath() + "/" + fileName, null, null, (short) 2, true);
  }

  /**
   * The table model over the shared rows; its TableHandler moves swap, insert or remove entries,
   * and each one sets modified and refreshes the table.
   */
  private class RowModel extends AbstractTableModel implements TableHandler {
    private final String[] names = {"Name", "Context XPath", "Counted XPath", "Minimum", "Maximum"};
    public int getRowCount() { return rows.size(); }
    public int getColumnCount() { return 5; }
    public String getColumnName(int c) { return names[c]; }
    public boolean isCellEditable(int row, int col) { return true; }
    public Object getValueAt(int row, int col) { return rows.get(row)[col]; }
    public void setValueAt(Object value, int row, int col) {
      // Null becomes "", and every value is trimmed before it is stored.
      String s = value == null ? "" : value.toString().trim();
      // Before a non-empty XPath column (1 or 2) is stored, it is compiled; on a parse error a
      // message is shown and the old value stays.
      if (s.length() > 0 && (col == 1 || col == 2)) {
        try {
          MainXPath.compile(s);
        } catch (Exception e) {
          JOptionPane.showMessageDialog(NumberConstraintManager.this, "Unable to parse XPath expression:\n"
              + e.getMessage(), "XPath Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      rows.get(row)[col] = s;
      modified = true;
    }
    /**
     * up and down swap the row with its neighbour above or below through change.
     */
    public void up(int pos) { change(pos, pos - 1); }
    public void down(int pos) { change(pos, pos + 1); }
    public void change(int a, int b) {
      String[] r = rows.get(a);
      rows.set(a, rows.get(b));
      rows.set(b, r);
      modified = true;
      fireTableDataChanged();
    }
    public int last() { return rows.size() - 1; }
    public void insert(int pos) {
      rows.add(pos, new String[] {"", "", "", "", ""});
      modified = true;
      fireTableDataChanged();
    }
    /**
     * If the last row is removed, a blank row is put back, as the constructor does.
     */
    public void delete(int pos) {
      rows.remove(pos);
      if (rows.size() == 0)
        rows.add(new String[] {"", "", "", "", ""});
      modified = true;
      fireTableDataChanged();
    }
  }
}
