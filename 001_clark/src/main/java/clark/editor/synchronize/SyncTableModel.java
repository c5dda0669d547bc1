package clark.editor.synchronize;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Shows the sync rules of SyncManagerDialog, one a row. With flags, a first column of check boxes
 * marks the rules assigned to the document.
 */
public class SyncTableModel extends AbstractTableModel
    {
    private static final String[] COLUMNS = {"Name", "Restriction", "Pattern", "Reference Document"};

    /** the dialog's rule list, shared with it */
    private Vector rules;
    /**
     * With flags, every rule column index is shifted by one.
     */
    private boolean withFlags;
    /** a Boolean for each rule */
    private Vector flags = new Vector();

    public SyncTableModel(Vector rules, boolean withFlags, boolean[] initFlags)
        {
        this.rules = rules;
        this.withFlags = withFlags;
        // flags gets one entry per rule. A null or short initFlags leaves the rest unmarked; for
        // example, 3 rules with {true} give true, false, false.
        for (int i = 0; i < rules.size(); i++)
            flags.add(Boolean.valueOf(initFlags != null && i < initFlags.length && initFlags[i]));
        }

    public int getRowCount()
        {
        return rules.size();
        }

    public int getColumnCount()
        {
        return COLUMNS.length + (withFlags ? 1 : 0);
        }

    public String getColumnName(int column)
        {
        if (withFlags)
            {
            if (column == 0)
                return "Use";
            // Skips the check box column so COLUMNS is indexed from 0.
            column--;
            }
        return COLUMNS[column];
        }

    public Class getColumnClass(int column)
        {
        return (withFlags && column == 0) ? Boolean.class : String.class;
        }

    public boolean isCellEditable(int row, int column)
        {
        return withFlags && column == 0;
        }

    public Object getValueAt(int row, int column)
        {
        if (withFlags)
            {
            if (column == 0)
                return flags.get(row);
            column--;
            }
        SyncRule rule = (SyncRule) rules.get(row);
        switch (column)
            {
            case 0: return rule.getName();
            case 1: return rule.getRestriction();
            case 2: return rule.getPattern();
            // Column 3 after the shift.
            default: return rule.getCorpusAndRefDoc();
            }
        }

    public void setValueAt(Object value, int row, int column)
        {
        if (withFlags && column == 0)
            {
            flags.set(row, (Boolean) value);
            fireTableCellUpdated(row, column);
            }
        }

    /** the rule at index was added to the rule list; it is not marked */
    public void addRow(int index)
        {
        // Call this only after the rule is inserted into the shared vector at the same index.
        // Otherwise flags gets out of step with rules and getSelectedRules pairs the wrong flags.
        flags.add(index, Boolean.FALSE);
        fireTableRowsInserted(index, index);
        }

    /** the rule at index was removed from the rule list */
    public void removeRow(int index)
        {
        // Call this after the rule is removed from the shared vector, for the same reason as
        // addRow.
        flags.remove(index);
        fireTableRowsDeleted(index, index);
        }

    /** the marked rules, null when none is marked */
    public Vector getSelectedRules()
        {
        Vector result = new Vector();
        for (int i = 0; i < rules.size(); i++)
            if (((Boolean) flags.get(i)).booleanValue())
                result.add(rules.get(i));
        // Callers must test for null rather than for an empty vector.
        return result.size() == 0 ? null : result;
        }
    }
