/*
 * Table model that flattens the per-document vectors into one row per category or tag, with each
 * document's rows following the previous document's. The columns are document name, the label
 * passed as columName, and the count.
 */
package clark.fileInfo;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class OutPutModel extends AbstractTableModel {

	private Vector[] data;

	private String name = null;

	public OutPutModel(Vector[] data,String columName) {
		this.data = data;
		name = columName;
	}

	public int getColumnCount() {
		return 3;
	}

	/**
	 * Sums entry counts over all documents; slot 2 and slot 3 vectors have equal sizes because
	 * AddExtent fills them in pairs.
	 */
	public int getRowCount() {
		int result = 0;
		Vector catCol = data[2];
		for (int i = 0; i < catCol.size(); i++) {
			result += ((Vector) catCol.get(i)).size();
		}
		return result;
	}

	public Object getValueAt(int row, int column) {
		// rows of all documents follow one another; find the document owning this row
		int temp = row;
		Vector col = data[3];
		for (int i = 0; i < col.size(); i++) {

			// Example: documents with 3 and 2 entries, row 4. 4-3 is not negative, so temp becomes
			// 1; 1-2 is negative, so the row is entry 1 of document 1. Columns 1 and 2 map to
			// slots 2 and 3.
			if (temp - ((Vector) col.get(i)).size() < 0) {
				if (column == 0)
					return data[0].get(i);
				else
					return  ((Vector)data[column+1].get(i)).get(temp);
			}
			temp -= ((Vector) col.get(i)).size();
		}
		return "";
	}

	public String getColumnName(int c) {
		switch (c) {
		case 0:
			return "Document";
		case 1:
			return name;
		case 2:
			return "#";
		}
		return "";
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
