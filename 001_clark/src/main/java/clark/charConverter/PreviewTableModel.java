package clark.charConverter;

import javax.swing.table.AbstractTableModel;

/**
 * Table model showing the upper half (codes 128-255) of a charset
 */
class PreviewTableModel extends AbstractTableModel{

	char[] chars;

	PreviewTableModel(final char[] chars){
		this.chars=chars;
	}

	/**
	 * Get new value to some cell
	 */
	public Object getValueAt(final int row, final int column){
		// Beginning
		if(column==0){
			// There are 8 rows of 16 cells covering codes 128-255; row r starts at 128+16*r, so
			// row 2 starts at 160.
			return new Integer(128+16*row);
		}
		// If we have no table, show the codes as they are
		if(chars==null) return new Character((char)(128+16*row+column-1));
		// The rest
		return new Character(chars[16*row+column-1]);
	}

	/**
	 * Row number etc
	 */
	public int getRowCount(){
		return 8;
	}

	/**
	 * We have 17 columns
	 */
	public int getColumnCount(){
		return 17;
	}

	/**
	 * Just a name for a title :)
	 */
	public String getColumnName(final int column){
		// The first
		if (column==0) return "Code";
		// The rest
		return "+"+(column-1);
	}
}
