/*
 * Backs a four-column Swing table in which only tokenizer names are stored. Each row's type,
 * parent and compiled state are looked up in Memory whenever a cell is read. Every row edit
 * changes the name list and then fires the matching table event, so the view redraws just the
 * affected rows.
 */
package clark.tokenizer;

import clark.memory.Memory;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the Tokenizer Manager: one row a tokenizer name, with its type, its parent and whether
 * it is compiled, read from Memory.
 */
public class TokenizerEditorModel extends AbstractTableModel {
  private LinkedList<String> names = new LinkedList<String>();

  public void setData(LinkedList<String> data) {
    // The caller's list object is held, not copied, so later changes made through that reference
    // show up in the table without any event.
    names = data;
    fireTableDataChanged();
  }

  public String getName(int row) {
    return names.get(row);
  }

  public void setName(int row, String name) {
    names.set(row, name);
    fireTableRowsUpdated(row, row);
  }

  public void addRow(String name) {
    names.add(name);
    fireTableRowsInserted(names.size() - 1, names.size() - 1);
  }

  public void deleteRow(int row) {
    names.remove(row);
    fireTableRowsDeleted(row, row);
  }

  public int getRowCount() {
    return names.size();
  }

  public int getColumnCount() {
    return 4;
  }

  public String getColumnName(int column) {
    switch (column) {
      case 0: return "Tokenizer";
      case 1: return "Type";
      case 2: return "Parent";
      // Any column index from 3 upward falls to this branch, as getColumnCount reports 4 columns.
      default: return "Compiled";
    }
  }

  public Object getValueAt(int row, int column) {
    String name = names.get(row);
    if (column == 0)
      return name;
    // Looked up again on every cell read, so the row always shows Memory's current state. A name
    // that Memory no longer knows shows blanks in columns 1 to 3.
    Tokenizer toker = Memory.getMemory().getTokenizer(name);
    if (toker == null)
      return "";
    switch (column) {
      case 1: return toker.isPrimitive() ? "Primitive" : "Normal";
      case 2: return toker.getParent() == null ? "" : toker.getParent().getName();
      default: return toker.isCompiled() ? "Yes" : "No";
    }
  }
}
