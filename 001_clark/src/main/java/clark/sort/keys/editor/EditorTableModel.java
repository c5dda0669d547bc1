/*
 * Read-only Swing table model over three parallel lists of names, XPaths and types, one row per
 * name. hideType drops the third column from view. The row methods change the lists together and
 * fire the matching table events, so an attached JTable repaints.
 */
package clark.sort.keys.editor;

import java.util.LinkedList;

import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 *  read-only table model listing key names, XPaths and (optionally) types
 *
 */

public class EditorTableModel extends AbstractTableModel{

  private LinkedList names;
  private LinkedList xpaths;
  private LinkedList types;

  private boolean hideType;

  /**
   * Keeps the given lists themselves, so setData and the row methods also change the caller's
   * lists.
   */
  public EditorTableModel(LinkedList names_, LinkedList xpaths_, LinkedList types_) {
    names = names_;
    xpaths = xpaths_;
    types = types_;
    hideType = false;
  }

  /**
   * Replaces the contents in place and keeps the same list objects; no table event is fired here.
   */
  public void setData(LinkedList names_, LinkedList xpaths_, LinkedList types_) {
    names.clear();
    xpaths.clear();
    types.clear();
    names.addAll(names_);
    xpaths.addAll(xpaths_);
    types.addAll(types_);
  }

  public void hideType() {
    hideType = true;
  }

  public int getColumnCount() {
    // Returning 2 hides the Type column from the table, though getValueAt still answers for column
    // 2.
    return hideType ? 2 : 3;
  }

  public int getRowCount() {
    return names.size();
  }

  public Object getValueAt(int row, int column) {

    switch(column) {
    case 0: 
      return names.get(row);
    case 1:
      return xpaths.get(row);
    case 2: 
      return types.get(row);
    default: return "";
    }
  }

  public Class getColumnClass(int column) {
    return JTextField.class;
  }

  public String getColumnName(int column) {
    switch(column) {
    case 0: 
      return "Name";
    case 1:
      return "XPath";
    case 2: 
      return "Type";
    default: return "";
    }
  }

  public boolean isCellEditable(int row, int col) {
    return false;
  }

  public void deleteRow(int pos) {
    names.remove(pos);
    xpaths.remove(pos);
    if(!hideType) types.remove(pos);
    // The event carries the index of the removed row, so the JTable drops that one row.
    fireTableRowsDeleted(pos, pos);
  }

  public void addRow(String name, String xpath, String type) {
    names.add(name);
    xpaths.add(xpath);
    if(!hideType || type == null) types.add(type);
    // The new row is always last, so its index is the size minus one.
    fireTableRowsInserted(names.size()-1, names.size()-1);
  }

  /**
   * The type of the row is left unchanged.
   */
  public void updateRow(int pos, String name, String xpath) {
    names.set(pos, name);
    xpaths.set(pos, xpath);
    fireTableRowsUpdated(pos, pos);
  }

  /**
   * Returns the live list, not a copy.
   */
  public LinkedList getNames() {
    return names;
  }
}
