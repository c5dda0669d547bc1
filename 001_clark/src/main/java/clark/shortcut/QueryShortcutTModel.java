/*
 * Shows the parent editor's queries and qTypes vectors as a two-column table, with the query name
 * in column 0 and the tool name from SIProvider in column 1. Of the TableHandler methods, only
 * change does anything: it swaps two positions in both vectors at once so they stay aligned, then
 * repaints both rows. last returns -1.
 */
package clark.shortcut;

import clark.common.TableHandler;
import clark.multiApply.SIProvider;

import javax.swing.table.AbstractTableModel;

/**
 * ConfigureShortcuts dialog box table model (2 columns: query file and query tool)
 * */
public class QueryShortcutTModel extends AbstractTableModel implements TableHandler
{
    ShortcutEditor parent;
    public QueryShortcutTModel(ShortcutEditor parent) {
        super();
        this.parent = parent;
    }

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        // A null queries vector gives zero rows, so the table shows nothing until the editor sets
        // it.
        return parent.queries == null ? 0 : parent.queries.size();
    }

    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Name";
            default:
                return "Type";
        }
    }

    public Object getValueAt(int row, int col) {
        if (parent.queries == null) return "";

        if (col == 0) {
            return parent.queries.get(row);
        } else {
            // qTypes must hold an Integer at every index that queries has, or this cast or lookup
            // fails.
            return SIProvider.getDefaultToolName(((Integer) parent.qTypes.get(row)).intValue());
        }
    }

    // TableHandler interface
    public void up(int pos) {}
    public void down(int pos) {}

    public int last() {
        return -1;
    }
      public void insert(int pos) {}

    public void delete(int pos) {}

    /**
     * For example, pos 0 and posold 2: row 0 takes row 2's name and type and row 2 takes row 0's.
     * Equal positions return early, firing no events.
     */
    public void change(int pos, int posold) {
        if (pos == posold) return;
        Object name = parent.queries.get(pos);
        Object tool = parent.qTypes.get(pos);
        parent.queries.set(pos, parent.queries.get(posold));
        parent.qTypes.set(pos, parent.qTypes.get(posold));
        parent.queries.set(posold, name);
        parent.qTypes.set(posold, tool);
        fireTableRowsUpdated(pos, pos);
        fireTableRowsUpdated(posold, posold);
    }
}
