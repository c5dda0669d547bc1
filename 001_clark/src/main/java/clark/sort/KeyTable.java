package clark.sort;

import clark.tokenizer.TokeTable;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Table that shows and edits the keys of a KeyTableManager. The manager reports its text columns
 * as JTextField and its choice columns as JComboBox; both are edited here as plain strings
 * (callers put their own combo box editors on the choice columns). Its right-click menu inserts,
 * appends, deletes and moves keys, and loads a key from memory into a row or saves a row's key.
 */
public class KeyTable extends TokeTable {

    public KeyTable(KeyTableManager model) {
        super(model);
        setDefaultEditor(JTextField.class, new DefaultCellEditor(new JTextField()));
        // Choice columns get a text field too, so unless a caller sets its own editor they are
        // typed in as free text.
        setDefaultEditor(JComboBox.class, new DefaultCellEditor(new JTextField()));
    }
}
