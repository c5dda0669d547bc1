/*
 * Lists the named keys or the XPath macros from the Memory singleton, sorted by name, and lets the
 * user add, edit or remove them. The macros flag, set once in the constructor, picks the key store
 * or the macro store at every step. New asks for a name that is not blank and not yet used, builds
 * an empty key of the chosen type (always a SimpleKey for macros), then shares edit() with Edit.
 * edit() shows an EKDialog, stores a non-blank result, writes the store to disk and calls
 * reload(); Remove deletes, writes and reloads the same way.
 */
package clark.sort.keys.editor;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.GrammarKey;
import clark.sort.keys.SimpleKey;
import clark.sort.keys.SortKey;
import clark.sort.keys.TableSortKey;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Modal manager of the named keys kept in memory (Keys) or of the XPath macros (XPath Macros).
 * Entries are added, edited (in an EKDialog) and removed; every change is written to disk at once.
 */
public class KeyEditorDialog extends JDialog implements ActionListener {

  /** Names of the key types, indexed by ClarkKey mode. */
  private static final String[] TYPES = {"Sort Key", "Grammar Key", "Simple Key", "Table Sort Key"};

  /**
   * Fixed for the dialog's lifetime; reload, exists and edit branch on it.
   */
  private boolean macros;
  private EditorTableModel model;
  private JTable table;

  /**
   * @param macros true to edit the XPath macros, false to edit the keys
   */
  public KeyEditorDialog(boolean macros) {
    super(ClarkEditor.clarkFrame, macros ? "XPath Macros" : "Keys", true);
    this.macros = macros;

    // The three lists start empty and reload() fills them; for macros the type list stays empty.
    model = new EditorTableModel(new LinkedList(), new LinkedList(), new LinkedList());
    if (macros)
      model.hideType();
    reload();

    table = new JTable(model);
    table.setFont(SysInfo.getInstance().getTableViewFont());
    table.setRowHeight(22);
    table.getTableHeader().setReorderingAllowed(false);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getColumnModel().getColumn(0).setPreferredWidth(120);
    table.getColumnModel().getColumn(1).setPreferredWidth(macros ? 380 : 280);
    JScrollPane scroller = new JScrollPane(table);
    scroller.setPreferredSize(new Dimension(500, 250));

    JPanel manage = new JPanel(new GridLayout(3, 1, 3, 3));
    String[] names = {"New", "Edit", "Remove"};
    // A JButton's action command defaults to its label, so actionPerformed dispatches on these
    // texts; renaming a button breaks its branch.
    for (int i = 0; i < names.length; i++) {
      JButton but = new JButton(names[i]);
      but.addActionListener(this);
      manage.add(but);
    }
    JPanel east = new JPanel();
    east.add(manage);

    JPanel south = new JPanel();
    JButton close = new JButton("Close");
    close.addActionListener(this);
    south.add(close);

    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(scroller, BorderLayout.CENTER);
    getContentPane().add(east, BorderLayout.EAST);
    getContentPane().add(south, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(getOwner());
  }

  /**
   * Fills the table from memory, sorted by name.
   */
  private void reload() {
    LinkedList names = new LinkedList();
    LinkedList xpaths = new LinkedList();
    LinkedList types = new LinkedList();
    // TreeSet uses natural String order, which is case-sensitive: "Zeta" comes before "alpha".
    TreeSet<String> sorted = new TreeSet<String>(macros ? Memory.getMemory().getXPathMacros() : Memory.getMemory().getKeyNames());
    for (String name : sorted) {
      names.add(name);
      if (macros) {
        xpaths.add(Memory.getMemory().getXPathMacro(name));
      } else {
        ClarkKey key = Memory.getMemory().getKey(name);
        xpaths.add(key.getKey());
        // Assumes getMode returns 0 to 3, the indexes of TYPES.
        types.add(TYPES[key.getMode()]);
      }
    }
    // The lists are parallel: index i of each list belongs to row i.
    model.setData(names, xpaths, types);
    model.fireTableDataChanged();
  }

  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    if (cmd.equals("Close")) {
      dispose();
      return;
    }
    if (cmd.equals("New")) {
      ClarkDialog dialog = new ClarkDialog(this, macros ? "New XPath Macro" : "New Key");
      String name = dialog.showDialog("Enter a name : ");
      // A cancelled prompt (null) or a blank name ends with no change.
      if (name == null || name.trim().length() == 0)
        return;
      name = name.trim();
      // The name is trimmed before the check, so " a " collides with an existing "a".
      if (exists(name)) {
        JOptionPane.showMessageDialog(this, "The name '" + name + "' is already used!", "Name problem", JOptionPane.ERROR_MESSAGE);
        return;
      }
      ClarkKey key;
      if (macros) {
        // A macro is edited as a SimpleKey holding its expression; only getKey() of the result is
        // saved.
        key = new SimpleKey("");
      } else {
        Object type = JOptionPane.showInputDialog(this, "Choose the key type:", "Key Type",
            JOptionPane.QUESTION_MESSAGE, null, TYPES, TYPES[0]);
        if (type == null)
          return;
        key = newKey(type.toString());
      }
      edit(name, key);
      return;
    }
    // The table neither sorts nor filters, so the selected view row is also the model row.
    int row = table.getSelectedRow();
    if (row == -1) {
      JOptionPane.showMessageDialog(this, "Select a row first!", "No selection", JOptionPane.ERROR_MESSAGE);
      return;
    }
    String name = (String)model.getValueAt(row, 0);
    if (cmd.equals("Edit")) {
      ClarkKey key;
      if (macros) {
        key = new SimpleKey(Memory.getMemory().getXPathMacro(name));
      } else {
        ClarkKey stored = Memory.getMemory().getKey(name);
        // The dialog edits a copy, so Cancel leaves the stored key as it was.
        key = stored.migrate(stored.getMode());
      }
      edit(name, key);
      return;
    }
    if (cmd.equals("Remove")) {
      int answer = JOptionPane.showConfirmDialog(this, "Remove '" + name + "'?", "Remove",
          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      if (answer != JOptionPane.YES_OPTION)
        return;
      if (macros) {
        Memory.getMemory().removeXPathMacro(name);
        // Every change is written to disk at once, then the table is rebuilt from memory.
        Memory.getMemory().dumpXPathMacros();
      } else {
        Memory.getMemory().removeKey(name);
        Memory.getMemory().dumpKeys();
      }
      reload();
    }
  }

  private boolean exists(String name) {
    return macros ? Memory.getMemory().getXPathMacro(name) != null : Memory.getMemory().getKey(name) != null;
  }

  /**
   * Any name other than TYPES[1] to TYPES[3] gives a SortKey, which includes TYPES[0].
   */
  private static ClarkKey newKey(String type) {
    if (type.equals(TYPES[1]))
      return new GrammarKey("", false, "[NoTokenizer]");
    if (type.equals(TYPES[2]))
      return new SimpleKey("");
    if (type.equals(TYPES[3]))
      return new TableSortKey("", "", true, false, false, false, false, "[NoTokenizer]");
    return new SortKey("", true, false, false, false, false, "[NoTokenizer]");
  }

  /**
   * Opens the key in an EKDialog and stores the result under name; an empty expression is not
   * stored.
   */
  private void edit(String name, ClarkKey key) {
    EKDialog dialog = new EKDialog(name, key);
    String toke = getTokenizer(key);
    // Only a tokenizer that the key names but memory lacks is passed on; a simple key has none.
    if (toke != null && Memory.getMemory().getTokenizer(toke) == null) {
      // A tokenizer the key names but memory no longer holds is still offered.
      LinkedList missing = new LinkedList();
      missing.add(toke);
      dialog.setMissingTokenizers(missing);
    }
    dialog.setVisible();
    ClarkKey result = dialog.getKey();
    // A null result ends without storing anything.
    if (result == null)
      return;
    // A blank expression is refused for both stores; a macro is stored trimmed, a key as returned.
    if (result.getKey().trim().length() == 0) {
      JOptionPane.showMessageDialog(this, "The expression is empty, nothing is saved!", "Empty", JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (macros) {
      Memory.getMemory().addXPathMacro(name, result.getKey().trim());
      Memory.getMemory().dumpXPathMacros();
    } else {
      Memory.getMemory().addKey(name, result);
      Memory.getMemory().dumpKeys();
    }
    reload();
  }

  /** The tokenizer name of the key, null for a simple key. */
  private static String getTokenizer(ClarkKey key) {
    // The indexes match the tokenizer argument of the constructors in newKey: the seventh argument
    // of SortKey (index 6), the third of GrammarKey (index 2) and the eighth of TableSortKey
    // (index 7).
    switch (key.getMode()) {
      case ClarkKey.SORT_KEY:
        return (String)key.getValueAt(6);
      case ClarkKey.GRAMMAR_KEY:
        return (String)key.getValueAt(2);
      case ClarkKey.TABLE_SORT_KEY:
        return (String)key.getValueAt(7);
      default:
        return null;
    }
  }
}
