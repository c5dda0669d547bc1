package clark.multiApply.multitool;

import clark.multiApply.SIProvider;
import clark.multiApply.multitool.operators.Operator;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over the parallel vectors of a multiquery list: names, tool IDs, contents and (when
 * given) labels. Columns: row number, name, type, label. The name of an operator and the label are
 * editable; hideMid drops the type column.
 */
public class MultiQueryTModel extends AbstractTableModel
{
  /**
   * Parallel vectors: index i refers to the same row in each. The model keeps the caller's
   * vectors, so setValueAt writes into the caller's data.
   */
  private Vector names, ids, contents, labels;
  private boolean midHidden = false;

  public MultiQueryTModel(Vector[] data)
  {
    names = data[0];
    ids = data[1];
    contents = data[2];
    // The label vector is optional; without it there is no label column.
    labels = data.length > 3 ? data[3] : null;
  }

  /** hides the type column (for lists with entries of one type) */
  public void hideMid()
  {
    midHidden = true;
    fireTableStructureChanged();
  }

  /** maps a shown column to the full column set: 0 No., 1 name, 2 type, 3 label */
  private int realColumn(int col)
  {
    // Example: with the type column hidden, shown column 2 is real column 3, the label.
    return (midHidden && col >= 2) ? col + 1 : col;
  }

  public int getRowCount() { return names.size(); }

  public int getColumnCount()
  {
    // Example: labels given and type hidden gives 4 - 1 = 3 columns.
    return (labels != null ? 4 : 3) - (midHidden ? 1 : 0);
  }

  public String getColumnName(int col)
  {
    switch (realColumn(col))
    {
      case 0: return "No.";
      case 1: return "Name";
      case 2: return "Type";
      default: return "Label";
    }
  }

  public Object getValueAt(int row, int col)
  {
    switch (realColumn(col))
    {
      case 0: return Integer.toString(row + 1);
      case 1: return names.get(row);
      case 2: return typeOf(row);
      default: return labels.get(row);
    }
  }

  /** the tool name of a query, or the kind of a control, condition or operator */
  private String typeOf(int row)
  {
    int id = ((Integer) ids.get(row)).intValue();
    switch (id)
    {
      // Negative ids mark entries that are not queries: -1 a control, -2 a condition, -4 an
      // operator. Any other id is a tool id.
      case -1: return "-control-";
      case -2: return "-condition-";
      case -4:
        Object op = contents.get(row);
        return "-operator-" + (op instanceof Operator ? " " + ((Operator) op).getDescr() : "");
      default: return SIProvider.getDefaultToolName(id);
    }
  }

  public boolean isCellEditable(int row, int col)
  {
    int real = realColumn(col);
    if (real == 3) return true;
    // Of the names, only an operator's can be edited.
    return real == 1 && ((Integer) ids.get(row)).intValue() == -4;
  }

  public void setValueAt(Object value, int row, int col)
  {
    if (!isCellEditable(row, col)) return;
    int real = realColumn(col);
    // Labels are stored trimmed, because control targets are matched against them exactly.
    if (real == 3) labels.set(row, value == null ? "" : value.toString().trim());
    else if (real == 1) names.set(row, value == null ? "" : value.toString());
    else return;
    fireTableCellUpdated(row, col);
  }
}
