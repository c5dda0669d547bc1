/*
 * A four-column table model over the owning TFMTableModel's variables, an array of four Vectors.
 * Index 0 holds names, 1 positive value lists, 2 negative value lists and 3 Boolean longest-match
 * flags, and one row is the same index in all four. Value edits mark the owner modified and
 * unsaved. The row operations apply to each Vector in turn, so the four stay the same length and
 * aligned.
 */
package clark.tfsa;

import clark.common.TableHandler;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public class VariableTableModel extends AbstractTableModel implements TableHandler{
	private TFMTableModel model;

	public VariableTableModel(TFMTableModel model){
		this.model = model;
	}

	public int getColumnCount() {
		return 4;
	}

	public int getRowCount() {
		// The names Vector gives the row count, which the other three share.
		return model.getVariables()[0].size();
	}

	public void setValueAt(Object aValue, int row, int column) {
		// The Match column is stored as a Boolean: "Longest" gives true, any other string gives
		// false.
		if (column == 3) model.getVariables()[column].set(row, new Boolean(((String)aValue).equals("Longest")));
		else model.getVariables()[column].set(row, aValue);

		model.setModified(true);
		fireTableDataChanged();
		model.setSave(true);
	}

	public void update(){
		fireTableDataChanged();
	}

	public Object getValueAt(int row, int col) {
		if (col == 1) return model.getVariables()[1].get(row);
		if (col == 2) return model.getVariables()[2].get(row);
		// Turns the stored Boolean back into the string that the Match combo box shows.
		if (col == 3) return ((Boolean)model.getVariables()[3].get(row)).booleanValue() ? "Longest" : "Shortest";
		return model.getVariables()[col].get(row);
	}

	public Class getColumnClass(int column) {
		switch(column){
		case 0 : return JComboBox.class;
		case 3 : return JComboBox.class;
		}
		return JTextField.class;
	}

	public String getColumnName(int column){
		switch(column){
		case 0 : return "Name";
		case 1 : return "Positive Values";
		case 2 : return "Negative Values";
		case 3 : return "Match";
		}
		return "";
	}

	/**
	 * The value lists are not edited in the cell; a double click opens editCell instead.
	 */
	public boolean isCellEditable(int row, int col){
		if (col == 1 || col == 2) return false;
		return true;
	}

	/**
	 * Opens an FEDialog with the row's current list and col + 1 as a byte, 2 or 3. A null result
	 * means nothing changed; otherwise result[0] replaces the list.
	 */
	public void editCell(int row, int col){
		FEDialog dialog = new FEDialog((LinkedList)model.getVariables()[col].get(row), (byte)(col + 1));
		dialog.setVisible();
		Object[] result = dialog.returnResult();
		if (result == null) return;
		model.setModified(true);
		if (col == 1) model.getVariables()[1].set(row, result[0]);
		if (col == 2) model.getVariables()[2].set(row, result[0]);
		fireTableDataChanged();
		model.setSave(true);
	}

	/**
	 * Swaps row i with row i - 1 in all four Vectors, so i must be at least 1.
	 */
	public void up(int i) {
		for (int j = 0; j < model.getVariables().length; j++){
			Object temp = model.getVariables()[j].get(i - 1);
			model.getVariables()[j].set(i - 1, model.getVariables()[j].get(i));
			model.getVariables()[j].set(i, temp);
		}
	    fireTableDataChanged();
	}

	/**
	 * Swaps row i with row i + 1, so i + 1 must be a valid row.
	 */
	public void down(int i) {
		for (int j = 0; j < model.getVariables().length; j++){
			Object temp = model.getVariables()[j].get(i + 1);
			model.getVariables()[j].set(i + 1, model.getVariables()[j].get(i));
			model.getVariables()[j].set(i, temp);
		}
	    fireTableDataChanged();
	}

	public void change(int pos, int target) {
		for (int j = 0; j < model.getVariables().length; j++){
			Object temp = model.getVariables()[j].get(pos);
			model.getVariables()[j].set(pos, model.getVariables()[j].get(target));
			model.getVariables()[j].set(target, temp);
		}
		fireTableDataChanged();
	}

	public int last(){
		return model.getVariables()[0].size() - 1;
	}

	/**
	 * Names the new row with the first letter from A to Z that no row uses yet: with A and C
	 * taken, B is used. If all 26 are taken, the loop ends at 91 and the name is the character
	 * after Z.
	 */
	public void insert(int pos){
		Vector allVariablesNames = model.getVariables()[0];
		int i;
		for (i = 65; i < 91; i++)
			if (allVariablesNames.indexOf("" + ((char)i) + "") == -1) break;

		model.setModified(true);
		// The row goes in at index pos, with empty value lists and longest match.
		model.getVariables()[0].add(pos, "" + ((char)i) + "");
		model.getVariables()[1].add(pos, new LinkedList());
		model.getVariables()[2].add(pos, new LinkedList());
		model.getVariables()[3].add(pos, new Boolean(true));

		fireTableRowsInserted(pos, pos);
		model.setSave(true);

	}

	/**
	 * Removes index i from each of the four Vectors.
	 */
	public void delete(int i){
		model.setModified(true);

		for (int j = 0; j < model.getVariables().length; j++){
			model.getVariables()[j].remove(i);
		}
		fireTableDataChanged();
		model.setSave(true);
	}
}
