/*
 * Two-column table model where column 0 shows entries from one Vector under a caller-given heading
 * and is read-only, and column 1 shows the matching entry of a second Vector under Choose and can
 * be edited. The model also serves as a mouse listener for the table header, so a click on the
 * Choose header sets column 1 for every row at once.
 */
package clark.statistics;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public class DocTableModel extends AbstractTableModel implements MouseListener{

	private Vector catVector = new Vector();

	private Vector valVector = new Vector();

	private String name = new String();

	/**
	 * Uses the given vectors directly; both need the same length, since the row count comes from
	 * the first and column 1 values come from the second.
	 */
	public DocTableModel(Vector document, Vector checkBoxes, String columName){

		catVector=document;

		valVector=checkBoxes;

		name=columName;

	}

	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		return catVector.size();
	}

	public Object getValueAt(int row, int column) {
		if(column==0)
			return catVector.get(row);
		else
			return  (Object) valVector.get(row);
	}

	/**
	 * The class is taken from row 0, so the table needs at least one row whenever the column class
	 * is asked for.
	 */
	public Class getColumnClass(int column){
		return getValueAt(0,column).getClass();
	}

	public String getColumnName(int column) {
		switch(column) {
		case 0: 
			return name;
		case 1: 
			return "Choose";
		default: return "";
		}
	}

	public boolean isCellEditable(int row, int column){
		if(column==1)
			return true;
		return false;
	}

	 public void setValueAt(Object aValue, int row, int column){
		 if(column==1)
			valVector.set(row, aValue);
		valVector.set(row, aValue);
	 }

	 // left click on a header checks every row of that column, right click unchecks
	 public void mouseClicked(MouseEvent e) {

		Boolean b;
		
		// The left button is tested first and sets every row to true; the right button sets false,
		// and any other button does nothing.
		if((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0 ) {
			b = Boolean.TRUE;
		} else if((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
			b = Boolean.FALSE;
		} else {
			return;
		}

		if(e.getComponent() instanceof JTableHeader) {

			JTableHeader h = (JTableHeader) e.getComponent();
			int col = h.columnAtPoint(e.getPoint());
			
			// Clicks on the header of the read-only first column are ignored.
			if(col == 0) return;
			
			for(int i = 0; i < getRowCount(); i++) {
				setValueAt(b, i, col);
			}
			// A single data-changed event after the loop repaints all rows.
			fireTableDataChanged();

			return;
		} 
	}
	public void mouseEntered(java.awt.event.MouseEvent mouseEvent) {}	
	public void mouseExited(java.awt.event.MouseEvent mouseEvent) {}	
	public void mousePressed(java.awt.event.MouseEvent mouseEvent) {}	
	public void mouseReleased(java.awt.event.MouseEvent mouseEvent) {}

	 

}
