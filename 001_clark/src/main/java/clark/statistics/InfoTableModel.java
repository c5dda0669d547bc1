/*
 * Two-column Swing table model that pairs category names with values. The constructor copies both
 * lists into its own, so later changes to the caller's lists don't show here. The row count
 * follows the name list. Cell edits are ignored.
 */
package clark.statistics;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

public class InfoTableModel extends AbstractTableModel {
    private LinkedList tcat = new LinkedList();
    private LinkedList tval = new LinkedList();

    public InfoTableModel(LinkedList tagname , LinkedList tagvalue) {
        tcat.addAll(tagname);
        tval.addAll(tagvalue);
    }
    
    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return tcat.size();
    }

    /**
     * Any column other than 0, including an out-of-range one, returns the value entry.
     */
    public Object getValueAt(int x, int y) {
        if(y == 0) {
            return tcat.get(x);
        }
        else {
            return tval.get(x);
        }
    }

    public String getColumnName(int c) {
        switch (c){
        case 0: return "Category";
        case 1: return "Value";
        default:    return "";
        }
    }

    /**
     * The body is empty, so a value typed into a cell is dropped.
     */
    public void setValueAt(Object aValue, int row, int column) {}
}
