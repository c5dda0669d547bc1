/*
 * Table model that shows and edits one character code for each printable ASCII key from '!' to
 * '~'. Each row pairs a key with the character it maps to, held in the keyCodes array at the same
 * index, and only the code column is editable.
 */
package clark.editor.KeyboardManager;

import javax.swing.table.AbstractTableModel;

class KeyModel extends AbstractTableModel {

	char[] keyCodes;
	KeyModel(char[] codes) {
		if(codes == null) {
			// A null array is replaced by KeyboardManager.generateBlank, so keyCodes is never
			// null.
			keyCodes = KeyboardManager.generateBlank();
		} else {
			keyCodes = codes;
		}
	}
	
	/**
	 * 94 rows: codes 33 to 126, matching row + 33 in getValueAt.
	 */
	public int getRowCount() { return 94; }
	public int getColumnCount() { return 3; }
	public Object getValueAt(int row, int column) {
		switch(column) {
			case 0: return ""+(char)(row+33); //keyName
			case 1: return ""+(int)keyCodes[row]; //keyCode
			case 2: 
				return new Character(keyCodes[row]);//Character for keyCode 
			default: return "";
		}
	}
	
	public void setValueAt(Object value, int row, int column) {
		try {
			// Integer.decode also accepts hexadecimal ("0x41") and octal ("0101") input; text that
			// cannot be parsed throws and is caught below, so the cell keeps its old value.
			int code = Integer.decode((String)value).intValue();
			// Only codes 1 to 63999 are stored; 0 or anything outside that range is ignored
			// without an error.
			if(code > 0 && code < 64000) {
				keyCodes[row] = (char)code;
			}
			fireTableRowsUpdated(row, row);
		} catch(Exception e) {}
	}

	public String getColumnName(int column) {
		switch(column) {
			case 0: return "Key";
			case 1: return "Code";
			case 2: return "Char";
			default: return null;
		}
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if(columnIndex == 1) {
			return true;
		} else {
			return false;
		}
	}

	public void setData(char[] newData) {
		if(newData == null) {
			keyCodes = KeyboardManager.generateBlank();
		} else {
			keyCodes = newData;
		}
		fireTableDataChanged();
	}
	
	public char getCharAt(int ind) {
		return keyCodes[ind];
	}
}
