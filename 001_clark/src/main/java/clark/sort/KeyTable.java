package clark.sort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Table that shows and edits the keys of a KeyTableManager. The manager reports its text columns
 * as JTextField and its choice columns as JComboBox; both are edited here as plain strings
 * (callers put their own combo box editors on the choice columns). A right-click menu inserts,
 * appends, deletes and moves keys, and loads a key from memory into a row or saves a row's key.
 */
public class KeyTable extends JTable implements ActionListener {
    private int pos = -1;

    public KeyTable(KeyTableManager model) {
        super(model);
        setDefaultEditor(JTextField.class, new DefaultCellEditor(new JTextField()));
        setDefaultEditor(JComboBox.class, new DefaultCellEditor(new JTextField()));
    }

    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && (e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
            pos = rowAtPoint(e.getPoint());
            JPopupMenu pop = new JPopupMenu();
            addItem(pop, "Insert");
            addItem(pop, "Append");
            // Delete, Load Key and Save Key act on the row under the pointer.
            if (pos != -1) {
                addItem(pop, "Delete");
                addItem(pop, "Load Key");
                addItem(pop, "Save Key");
            }
            if (pos > 0)
                addItem(pop, "UP");
            if (pos != -1 && pos < ((KeyTableManager) getModel()).last())
                addItem(pop, "DOWN");
            pop.show(this, e.getX(), e.getY());
            return;
        }
        super.processMouseEvent(e);
    }

    private void addItem(JPopupMenu pop, String name) {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(this);
        pop.add(item);
    }

    public void actionPerformed(ActionEvent e) {
        KeyTableManager model = (KeyTableManager) getModel();
        if (isEditing())
            getCellEditor().stopCellEditing();
        String command = e.getActionCommand();
        if (command.equals("Insert"))
            model.insert(pos == -1 ? model.last() + 1 : pos);
        else if (command.equals("Append"))
            model.insert(model.last() + 1);
        else if (command.equals("Delete"))
            model.delete(pos);
        else if (command.equals("Load Key"))
            model.loadKey(pos);
        else if (command.equals("Save Key"))
            model.saveKey(pos);
        else if (command.equals("UP"))
            model.up(pos);
        else if (command.equals("DOWN"))
            model.down(pos);
        pos = -1;
    }
}
