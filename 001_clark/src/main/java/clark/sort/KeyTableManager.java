package clark.sort;

import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.common.TableHandler;
import clark.editor.ClarkEditor;
import clark.memory.Memory;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.GrammarKey;
import clark.sort.keys.SimpleKey;
import clark.sort.keys.SortKey;
import clark.sort.keys.TableSortKey;
import clark.xpath.MainXPath;

import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Manager class used for construct/modify all of the keys used in sorting scheme.
 */
public class KeyTableManager extends AbstractTableModel implements TableHandler {
    /**
     * LinkedList that stores the keys.
     */
    private LinkedList<ClarkKey> keys;
    /**
     * LinkedList that temporary stores the keys for undo.
     */
    private LinkedList<ClarkKey> ukeys;
    /**
     * Variable that stores the mode for the keys.
     */
    private byte mode;
    /**
     * Boolean indicator for current advanced mode.
     */
    private boolean advanced;

    /**
     * Boolean indicator for changes made to the keys.
     */
    private boolean modified = false;

    /**
     * KeyTableManager constructor.
     *
     * @param advanced Boolean indicator for current advanced mode.
     * @param mode     Variable that stores the mode for the keys.
     */
    public KeyTableManager(boolean advanced, byte mode) {
        this.advanced = advanced;
        this.mode = mode;
        this.keys = new LinkedList<ClarkKey>();
        // The table always starts with one blank key so there is a row to edit.
        keys.add(constructClarkKey());
    }

    /**
     * KeyTableManager constructor.
     *
     * @param advanced Boolean indicator for current advanced mode.
     * @param mode     Variable that stores the mode for the keys.
     * @param keys     LinkedList collection with the keys.
     */
    public KeyTableManager(boolean advanced, byte mode, LinkedList<ClarkKey> keys) {
        this.advanced = advanced;
        this.mode = mode;
        // The caller's list is kept by reference, not copied, so edits here are visible to whoever
        // passed it in.
        this.keys = keys;
        // The undo copy is taken from the caller's list before an empty list gets its default key,
        // so undo can restore an empty list.
        undoInt();
        if (this.keys.size() == 0)
            this.keys.add(constructClarkKey());
    }

    /**
     * Returns modified indicator
     *
     * @return modified indicator
     */
    public boolean getModified() {
        return modified;
    }

    /**
     * Set modified indicator
     *
     * @param value new value
     */
    public void setModified(boolean value) {
        this.modified = value;
    }

    /**
     * Method for construct ClarkKey object regarding current mode.
     *
     * @return ClarkKey object regarding current mode
     */
    public ClarkKey constructClarkKey() {
        // The default branch returns null for an unknown mode, and callers that add this result to
        // keys would then hold a null row.
        switch (mode) {
            case 0:
                return new SortKey("", true, false, false, false, false, "[NoTokenizer]");
            case 1:
                return new GrammarKey("", false, "[NoTokenizer]");
            case 2:
                return new SimpleKey("");
            case 3:
                return new TableSortKey("", "", true, false, false, false, false, "[NoTokenizer]");
            default:
                return null;
        }
    }


    /**
     * Method for retrieving count of columns.
     *
     * @return count of columns
     */
    @Override
    public int getColumnCount() {
        // Counts must match the remaps in getValueAt and getColumnName; for example mode 3
        // advanced is 8, one Prefix column plus the 7 mode 0 columns.
        switch (mode) {
            case 0:
                if (advanced)
                    return 7;
                return 5;
            case 1:
                if (advanced)
                    return 3;
                return 1;
            case 2:
                return 1;
            case 3:
                if (advanced)
                    return 8;
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Method for retrieving count of rows.
     *
     * @return count of rows
     */
    @Override
    public int getRowCount() {
        return keys.size();
    }

    /**
     * Method for retrieving value at given position.
     *
     * @param row the row whose value is to be queried
     * @param col the column whose value is to be queried
     * @return value at given position
     */
    @Override
    public Object getValueAt(int row, int col) {
        // In mode 0 without advanced mode, view column 4 stands for key column 5 (Normalize), so
        // the Number column is hidden; setValueAt and getColumnName apply the same remap and must
        // stay in step with this.
        if ((mode == 0) && (!advanced) && (col == 4))
            col = 5;
        ClarkKey key = keys.get(row);
        return key.getValueAt(col);
    }

    /**
     * Method for retrieving Class of the cells at given column.
     *
     * @param columnIndex column whose value is to be queried
     * @return Class of the cells at given column
     */
    @Override
    public Class getColumnClass(int columnIndex) {
        // Mode 3 has an extra leading Prefix column, so every later column is shifted down by one
        // before the shared switch below.
        if (mode == 3) {
            if (columnIndex == 0) return JComboBox.class;
            columnIndex--;
        }
        // Mode 1 shows only Expression plus two advanced columns; view columns 1 and 2 are mapped
        // to key columns 5 (Normalize) and 6 (Tokenizer).
        if (mode == 1) {
            if (columnIndex == 1)
                columnIndex = 5;
            if (columnIndex == 2)
                columnIndex = 6;
        }
        switch (columnIndex) {
            case 0:
                return JTextField.class;
            case 1:
                return JComboBox.class;
            case 2:
                return Boolean.class;
            case 3:
                return Boolean.class;
            case 4:
                return Boolean.class;
            case 5:
                return Boolean.class;
            case 6:
                return JComboBox.class;
            default:
                return JCheckBox.class;
        }
    }


    /**
     * Returns the name of the column at columnIndex.
     *
     * @param column the column being queried
     * @return a string containing the default name of column
     */
    @Override
    public String getColumnName(int column) {
        if (mode == 3) {
            if (column == 0) return "Prefix";
            column--;
        }
        if (mode == 1) {
            if (column == 1)
                column = 5;
            if (column == 2)
                column = 6;
        }
        // Same non-advanced mode 0 remap as getValueAt: view column 4 is named "Normalize", not
        // "Number".
        if ((mode == 0) && (!advanced) && (column == 4))
            column = 5;
        switch (column) {
            case 0:
                return "Expression";
            case 1:
                return "Order";
            case 2:
                return "Reverse";
            case 3:
                return "Trim";
            case 4:
                return "Number";
            case 5:
                return "Normalize";
            case 6:
                return "Tokenizer";
            default:
                return "";
        }
    }

    /**
     * Returns true if the cell at row and column is editable.
     *
     * @param rowIndex    the row being queried
     * @param columnIndex the column being queried
     * @return true if the cell is editable
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    /**
     * Sets the value at given position.
     *
     * @param aValue the new value
     * @param rowIndex     the row whose value has to be updated
     * @param columnIndex     the column whose value has to be updated
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        ClarkKey sk = keys.get(rowIndex);
        // Stores into the hidden Normalize column when non-advanced mode 0 shows it at view column
        // 4.
        if ((mode == 0) && (!advanced) && (columnIndex == 4))
            columnIndex = 5;
        sk.setValueAt(columnIndex, aValue);
        modified = true;
        fireTableDataChanged();
    }

    /**
     * Move the key up.
     *
     * @param pos the position of the key
     */
    @Override
    public void up(int pos) {
        // Only -1 (no selection) is rejected; pos 0 makes get(pos - 1) throw, so callers must not
        // move the first row up. Unlike insert and delete, moving does not set modified.
        if (pos == -1)
            return;
        ClarkKey temp = keys.get(pos - 1);
        keys.set(pos - 1, keys.get(pos));
        keys.set(pos, temp);
        fireTableDataChanged();
    }

    /**
     * Move the key down.
     *
     * @param pos the position of the key
     */
    @Override
    public void down(int pos) {
        // pos equal to last() makes get(pos + 1) throw, so callers must not move the last row
        // down.
        if (pos == -1)
            return;
        ClarkKey temp = keys.get(pos + 1);
        keys.set(pos + 1, keys.get(pos));
        keys.set(pos, temp);
        fireTableDataChanged();
    }

    /**
     * Change the keys.
     *
     * @param pos1 first position of the changed keys
     * @param pos2 second position of the changed keys
     */
    @Override
    public void change(int pos1, int pos2) {
        // Only pos2 is checked for -1; pos1 must already be a valid index.
        if (pos2 == -1)
            return;
        ClarkKey tmp = keys.get(pos1);
        keys.set(pos1, keys.get(pos2));
        keys.set(pos2, tmp);
        fireTableDataChanged();
    }

    /**
     * Returns the index of the last key.
     *
     * @return the index of the last key
     */
    @Override
    public int last() {
        return keys.size() - 1;
    }

    /**
     * Loads key from memory.
     *
     * @param row the row of the key
     */
    public void loadKey(int row) {
        if (row == -1)
            return;
        if (Memory.getMemory().getKeyNames().size() == 0) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "No keys found in memory!", "No keys", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // "Simple" is offered as the preselected choice in the list of stored key names.
        String name = (String) JOptionPane.showInputDialog(ClarkEditor.clarkFrame, "Select a key", "Key Name?", JOptionPane.QUESTION_MESSAGE,
                ClarkRuntime.getJarLoader().loadPic("resources/pic/que.gif"), Memory.getMemory().getKeyNames().toArray(), "Simple");
        if (name == null)
            return;
        // The stored key is converted to this table's mode before it replaces the selected row.
        keys.set(row, Memory.getMemory().getKey(name).migrate(mode));
        fireTableDataChanged();
        modified = true;
    }

    /**
     * Saves key in memory.
     *
     * @param row the row of the key
     */
    public void saveKey(int row) {
        if (row == -1)
            return;
        ClarkKey key = keys.get(row);
        String xpath = key.getKey().trim();
        if (xpath.length() == 0) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "This key is without expression!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Keys starting with "%" refer to another key, so they are not stored as standalone keys.
        if (xpath.startsWith("%")) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "This key is call of another key!\nThat's why it cannot be a saved!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // Compiling first keeps an invalid expression from being stored; any exception aborts
            // the save.
            MainXPath.compile(xpath);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Error during key compilation: " + e.getMessage(), "Empty", JOptionPane.ERROR_MESSAGE);
            return;
        }
        ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame, "Name?");
        String name = inDialog.showDialog("Select name for the new key:");
        if (name == null)
            return;
        name = name.trim();
        if (name.length() == 0)
            return;
        // Names must be unique; a duplicate is refused rather than overwriting the stored key.
        if (Memory.getMemory().getKeyNames().contains(name)) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Key name already used!", "Name problem", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The key is migrated to its own mode so memory holds a separate copy, not the row object
        // that later edits would change.
        Memory.getMemory().addKey(name, key.migrate(key.getMode()));
        // Stored keys are written out right after the add so the new key persists.
        Memory.getMemory().dumpKeys();
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The key is saved!", "OK", JOptionPane.INFORMATION_MESSAGE);
        fireTableDataChanged();
    }

    /**
     * Inserts key at given position.
     *
     * @param pos the position of the key
     */
    @Override
    public void insert(int pos) {
        keys.add(pos, constructClarkKey());
        fireTableRowsInserted(pos, pos);
        modified = true;
    }

    /**
     * Deletes key at given position.
     *
     * @param pos the position of the key
     */
    @Override
    public void delete(int pos) {
        if (pos == -1)
            return;
        keys.remove(pos);
        fireTableRowsDeleted(pos, pos);
        modified = true;
    }

    /**
     * Returns keys without empty ones.
     *
     * @return keys without empty ones
     */
    public LinkedList<ClarkKey> getNData() {
        LinkedList<ClarkKey> temp = new LinkedList<ClarkKey>();
        for (int i = 0; i < keys.size(); i++) {
            ClarkKey keyAt = keys.get(i);
            // Keys whose expression is blank after trimming are dropped; the remaining key objects
            // are shared with this table, not copied.
            if (!keyAt.getKey().trim().equals(""))
                temp.add(keyAt);
        }
        return temp;
    }

    /**
     * Returns keys.
     *
     * @return keys
     */
    public LinkedList<ClarkKey> getKeys() {
        return keys;
    }

    /**
     * Sets the keys.
     *
     * @param keys new LinkedList with keys
     */
    public void setDataFire(LinkedList<ClarkKey> keys) {
        this.keys = keys;
        fireTableDataChanged();
    }

    /**
     * Sets the keys.
     *
     * @param keys new LinkedList with keys
     */
    public void setData(LinkedList<ClarkKey> keys) {
        this.keys = keys;
    }

    /**
     * Sets the advanced mode.
     *
     * @param advanced new boolean variable
     */
    public void setMode(boolean advanced) {
        this.advanced = advanced;
        fireTableDataChanged();
        // The structure event is needed because the column count depends on advanced mode.
        fireTableStructureChanged();
    }

    /**
     * Clears the temporary buffer.
     */
    public void clear() {
        ukeys = null;
    }

    /**
     * Undo the keys.
     */
    public void undo() {
        // Requires a prior undoInt or the constructor; after clear or an earlier undo, ukeys is
        // null and addAll throws. Filling the list in place keeps outside references valid.
        keys.clear();
        keys.addAll(ukeys);
        // Only one undo level exists; a second undo needs a new undoInt.
        ukeys = null;
    }

    /**
     * Set the undo list.
     */
    public void undoInt() {
        ukeys = new LinkedList<ClarkKey>();
        for (int i = 0; i < keys.size(); ++i) {
            ClarkKey tmp = keys.get(i);
            // Each key is migrated to its own mode to make an independent copy, so later cell
            // edits do not change the undo state.
            ukeys.add(tmp.migrate(tmp.getMode()));
        }
    }

    /**
     * Reset the keys.
     */
    public void resetKeys() {
        keys.clear();
        // The old list is emptied before it is replaced, so anyone still holding it also sees it
        // empty. No table event is fired here.
        keys = new LinkedList<ClarkKey>();
    }

    /**
     * Reset the keys by start.
     */
    public void resetKeysByStart() {
        keys.clear();
        // The undo copy is dropped as well.
        clear();
        // As in the constructor, one blank key is left so the table is never empty.
        keys.add(constructClarkKey());
        fireTableDataChanged();
    }


}
