/*
 * A JTable over a TableViewModel that ties its selection to the owning TableViewDialog and adds a
 * per-cell popup for viewing text or editing comments. Every row or column selection change passes
 * the selected row to the dialog's updateChangeBox, which keeps the row combo box and source label
 * in step. Key events go through KeyboardManager and, while the auxiliary keyboard is in use, get
 * their character replaced before JTable handles them. A popup request stores the clicked row and
 * column in fields that actionPerformed later uses to open a CellViewDialog and, for comments,
 * write the returned text back to the model.
 */
package clark.extract;

import clark.common.ClarkRuntime;
import clark.editor.KeyboardManager.KeyboardManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class TableViewTable extends JTable implements ActionListener
{
    private int row = 0;
    private int col = 0;
    private int x = -1;
    private int y = -1;
    private TableViewDialog parent;

    public TableViewTable(TableViewModel model, TableViewDialog parentDialog)
    {
        super(model);
        parent = parentDialog;
        enableEvents(500L);
    }

    protected void processKeyEvent(KeyEvent e)
    {
        // check4keys runs first, then the character swap, and only then super, so JTable's
        // bindings and any cell editor receive the replaced character.
        KeyboardManager.check4keys(e);
        if (ClarkRuntime.auxKeyboardInUse)
        {
            char newChar = KeyboardManager.getAuxChar(e.getKeyChar());
            e.setKeyChar(newChar);
        }
        super.processKeyEvent(e);
    }

    public void columnSelectionChanged(ListSelectionEvent e)
    {
        if (parent == null)
        {
            return;
        }
        parent.updateChangeBox(getSelectedRow());
        super.columnSelectionChanged(e);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        if (parent != null)
        {
            parent.updateChangeBox(getSelectedRow());
        }
        super.valueChanged(e);
    }

    public String getText(int row, int col)
    {
        return ((TableViewModel) getModel()).getRealValueAt(row, col);
    }

    
    protected void  processMouseEvent(MouseEvent e)
    {
        // The meta flag, which AWT also sets for the right mouse button, opens the popup; the
        // clicked cell is kept in row and col for actionPerformed.
        if ((e.getModifiers() & MouseEvent.META_MASK) > 0)
        {
            row = rowAtPoint(e.getPoint());
            col = columnAtPoint(e.getPoint());
            JPopupMenu pop = new JPopupMenu();
            JMenuItem item = null;
            switch (col)
            {
                case 0:
                    item = new JMenuItem("View Cell");
                    break;
                case 1:
                // Item and comment cells both offer comment editing; actionPerformed then maps
                // column 1 to column 3.
                case 3:
                    item = new JMenuItem("Edit Comment");
                    break;
                case 2:
                    item = new JMenuItem("View Cell");
                    break;
            }
            item.addActionListener(this);
            pop.add(item);
            x = e.getX();
            y = e.getY();
            pop.show(this, x, y);
        }
        super.processMouseEvent(e);
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand().equals("View Cell") || e.getActionCommand().equals("Edit Comment"))
        {
            if (col == 1)
            {
                col = 3;
            }
            String str = null;
            switch (col)
            {
                case 0:
                    str = "Left Context on row " + row;
                    break;
                case 1:
                    str = "Comment on row " + row;
                    break;
                case 2:
                    str = "Right Context on row " + row;
                    break;
                case 3:
                    str = "Comment on row " + row;
                    break;
            }
            // The viewer is editable only for the comment column; showx returns the text, and null
            // leaves the comment unchanged.
            CellViewDialog dil = new CellViewDialog(parent, getText(row, col), str, col == 3);
            str = dil.showx();
            if (col == 3 && str!=null)
            {
                TableViewModel mod = (TableViewModel) getModel();
                // setValueAt stores the comment in the row's ConcordanceInfo, and
                // fireTableCellUpdated repaints just that cell.
                mod.setValueAt(str, row, col);
                mod.fireTableCellUpdated(row, col);
            }
        }
    }
}
