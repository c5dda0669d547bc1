/*
 * Swing table model with two columns: a read-only list of names and a Boolean "Choose" checkbox
 * per row, kept in the parallel Vectors cols and useit. Rows are added or removed in both Vectors
 * together, and useWhat collects the names whose checkbox is set. As a mouse listener on the table
 * header, a left click on the Choose header ticks every row and a right click clears them.
 */
package clark.extract;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public class ColumnTableManager extends AbstractTableModel implements MouseListener {

	private Vector cols;
	private Vector useit;
	String fcolName;

	/**
	 * useit gets one Boolean per entry of list, all equal to initVal, so both Vectors start out
	 * the same length.
	 */
	public ColumnTableManager(Vector list, String colName, boolean initVal) {
		fcolName = colName;
		cols = list;
		useit = new Vector();
		for (int i = 0; i < cols.size(); i++) {
			useit.add(new Boolean(initVal));
		}
	}

	public Vector getCols() {
		return cols;
	}

	public Vector getUseit() {
		return useit;
	}

	public String getfcolName() {
		return fcolName;
	}

	public void setCols(Vector newCols) {
		cols = newCols;
	}

	public void setUseit(Vector newUseit) {
		useit = newUseit;
	}

	public void setfcolName(String newFcolName) {
		fcolName = newFcolName;
	}

	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		return cols.size();
	}

	public Object getValueAt(int row, int column) {
		switch (column) {
		case 0:
			return cols.get(row);
		case 1:
			return useit.get(row);
		default:
			return "";
		}
	}

	public Class getColumnClass(int c) {
		switch (c) {
		case 0:
			return JTextField.class;
		case 1: /* 
				 * Implement check box for Choose column heading
				 */
			return Boolean.class;
		default:
			return JCheckBox.class;
		}
	}

	public String getColumnName(int c) {
		switch (c) {
		case 0:
			return fcolName;
		case 1:
			return "Choose";
		default:
			return "";
		}
	}

	public boolean isCellEditable(int row, int col) {
		if (col == 0)
			return false;
		else
			return true;
	}

	/**
	 * Replaces the inherited listener list, dropping every registered table model listener.
	 */
	public void clearListeners() {
		listenerList = new EventListenerList();
	}

	/**
	 * Only the Choose column is editable, so every write goes to useit whatever the column
	 * argument.
	 */
	public void setValueAt(Object aValue, int row, int column) {
		useit.set(row, aValue);
	}

	/**
	 * Inserts an empty name with an unticked box at pos in both Vectors, keeping them aligned,
	 * then notifies listeners.
	 */
	public void insert(int pos) {
		cols.add(pos, "");
		useit.add(pos, Boolean.FALSE);
		fireTableRowsInserted(pos, pos);
	}

	public void delete(int pos) {
		cols.remove(pos);
		useit.remove(pos);
		fireTableRowsDeleted(pos, pos);
	}

	public LinkedList useWhat() {
		LinkedList temp = new LinkedList();
		for (int i = 0; i < useit.size(); i++) {
			if (((Boolean) useit.get(i)).booleanValue()) {
				temp.add(cols.get(i));
			}
		}
		return temp;
	}

	public void mouseClicked(MouseEvent e) {
		Boolean b;
		// Left button selects all, right button clears all; any other button is ignored, and if
		// both are down the left one wins.
		if ((e.getModifiers() & e.BUTTON1_MASK) > 0)
			b = Boolean.TRUE;
		else
			if ((e.getModifiers() & e.BUTTON3_MASK) > 0)
				b = Boolean.FALSE;
			else
				return;
		if (e.getComponent() instanceof JTableHeader) {
			JTableHeader h = (JTableHeader) e.getComponent();
			int col = h.columnAtPoint(e.getPoint());
			if (col == 0)
				return; // Only the Choose column needs attention.
			for (int i = 0; i < getRowCount(); i++)
				setValueAt(b, i, 1);
			fireTableDataChanged();
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
}
