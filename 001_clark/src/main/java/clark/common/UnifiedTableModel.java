package clark.common;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a vector of rows, each row a vector of cells (mostly strings), with fixed
 * column titles. Its cells are read-only; subclasses may allow editing.
 */
public class UnifiedTableModel extends AbstractTableModel
    {
    protected Vector<Vector<String>> rows;
    protected String[] titles;

    public UnifiedTableModel(Vector<Vector<String>> content, String[] titles)
        {
        rows = (content != null) ? content : new Vector<Vector<String>>();
        this.titles = titles;
        }

    /** replaces all rows */
    public void setData(Vector<Vector<String>> content)
        {
        rows = (content != null) ? content : new Vector<Vector<String>>();
        fireTableDataChanged();
        }

    public int getRowCount()
        {
        return rows.size();
        }

    public int getColumnCount()
        {
        return titles.length;
        }

    public String getColumnName(int column)
        {
        return titles[column];
        }

    /** the cell value, or "" for a cell beyond the end of a short row */
    public Object getValueAt(int row, int column)
        {
        Vector r = rows.get(row);
        return column < r.size() ? r.get(column) : "";
        }

    /** cells are strings, so a table's String editor (as the DTD editor sets one) edits them */
    public Class getColumnClass(int column)
        {
        return String.class;
        }

    public boolean isCellEditable(int row, int column)
        {
        return false;
        }

    public void setValueAt(Object value, int row, int column)
        {
        Vector r = rows.get(row);
        while (r.size() <= column)
            r.add("");
        r.set(column, value);
        fireTableCellUpdated(row, column);
        }

    /** inserts the row at pos, so that it becomes row pos */
    public void insertRow(int pos, Vector<String> row)
        {
        rows.add(pos, row);
        fireTableDataChanged();
        }

    /** inserts a row of empty cells at pos */
    public void insertEmptyRow(int pos)
        {
        Vector<String> row = new Vector<String>();
        for (int i = 0; i < getColumnCount(); i++)
            row.add("");
        insertRow(pos, row);
        }

    public void deleteRow(int pos)
        {
        rows.remove(pos);
        fireTableDataChanged();
        }
    }
