package clark.editor.DTDEditor;

import clark.common.UnifiedTableModel;

import java.util.Vector;

/**
 * Table model for the DTD editor tables; usageSpecification picks the table type (1 elements, 3
 * entities, anything else no validation).
 */
public class DTDEditorTableModel extends UnifiedTableModel {

	private DTDEditorHelpDialog dtdEditor = null;

	private int usageSpecification;

	public DTDEditorTableModel(
			Vector<Vector<String>> content_, String[] titles_,
			DTDEditorHelpDialog dtdEditor_, int usageSpecification_) {
		super(content_, titles_);
		usageSpecification = usageSpecification_;
		dtdEditor = dtdEditor_;
	}

	/**
	 * Overrides the one from UnifiedTableModel to provide differentiated edit
	 * capability in the DTDEditor!
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		// Rows 0 to 4 of the entity table are the standard entities and stay read-only in every
		// column.
		if (usageSpecification == 3 && row >= 0 && row < 5) {
			// the first five entities are not to be edited!
			return false;
		}
		return true;
	}

	/**
	 * Overrides the one from UnifiedTableModel to provide validation of certain
	 * cells to the DTD Editor
	 */
	@Override
	public void setValueAt(Object aValue, int row, int column) {
		// With no editor attached, values are stored without any validation.
		if (dtdEditor == null) {
			// no editor attached: store the value without validation
			((Vector) rows.get(row)).set(column, aValue);
		} else {
			// The old value is read before the write, so a rejected edit can restore it.
			String oldValue = rows.get(row).get(column);
			// validate and apply the change in the editor data
			switch (usageSpecification) {
			case 1:
				// if column is 0 (ELEMENT Name) validates if we have a name
				// active and exists
				if (column == 0
						&& !DTDEditorOperations.addElement((String) aValue,
								oldValue, dtdEditor)) {
					// A rejected element name puts the old name back into the cell.
					aValue = oldValue;
				}
				// if column is 1 (ELEMENT RegExp) the value is validated
				if (column == 1) {
					dtdEditor.validateElementRegExpr((String) aValue, row);
				}
				break;
			case 3:
				// if column is 0 (Entity Name) validates if there is already
				// such name of the entity
				if (column == 0
						&& !DTDEditorOperations.addEntity((String) aValue,
								oldValue, row, column, dtdEditor)) {
					aValue = oldValue;
				}
				break;
			default:
				break;
			}
			((Vector) rows.get(row)).set(column, aValue);
		}
	}

	/**
	 * Inserts an empty row after a given position
	 * @param pos - int
	 */
	@Override
	public void insertEmptyRow(int pos) {
		Vector<String> emptyRow = new Vector<String>();
		int columnCount = getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			emptyRow.add("");
		}
		// The new row goes after pos, so passing -1 inserts at the top.
		rows.add(pos + 1, emptyRow);
		fireTableDataChanged();
	}

	/**
	 * Deletes a row from a given position
	 * @param pos - int
	 */
	@Override
	public void deleteRow(int pos) {
		rows.remove(pos);
		fireTableDataChanged();
	}

	public Vector getRow(int pos) {
		return rows.get(pos);
	}
	
	/**
	 * Returns the index of the row that holds an element with the specified name, -1 if not found
	 */
	public int getRowIndexForElement(String element){
		for (int i=0;i<rows.size();i++){
			Vector<String> row=rows.get(i);
			String elem=row.get(0);
			// This compares the column 0 value with equals, so a null cell throws.
			if (elem.equals(element)) return i;
		}
		return -1;
	}

}
