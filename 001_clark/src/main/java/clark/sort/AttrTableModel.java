package clark.sort;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the Attribute Features dialog. It shows the rows of an AttrSortManager.
 */
public class AttrTableModel extends AbstractTableModel {

    private AttrSortManager model;

    public AttrTableModel(AttrSortManager model) {
        this.model = model;
    }

    public int getRowCount() {
        return model.countRows();
    }

    public int getColumnCount() {
        return 4;
    }

    public Object getValueAt(int row, int col) {
        return model.getValueAt(row, col);
    }

    public void setValueAt(Object value, int row, int col) {
        model.setValueAt(value, row, col);
        fireTableDataChanged();
    }

    public Class getColumnClass(int c) {
        // Column 2 reports Boolean so the table shows and edits it as a check box; every other
        // column is text.
        return c == 2 ? Boolean.class : String.class;
    }

    public String getColumnName(int c) {
        switch (c) {
            case 0: return "Element";
            case 1: return "Attribute";
            case 2: return "Is Number";
            case 3: return "Tokenizer";
        }
        return "";
    }

    /**
     * Element and attribute names are read only; only the number flag and the tokenizer can be
     * edited.
     */
    public boolean isCellEditable(int row, int col) {
        return col == 2 || col == 3;
    }

    /** Tells the table that the rows of the manager have changed. */
    public void fire() {
        fireTableDataChanged();
    }
}
