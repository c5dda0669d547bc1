/*
 * Presents a tokenizer's category and expression lists as a two-column Swing table, with one row
 * per category. Edits go to the concrete tokenizer, and then the whole table is refreshed.
 */
package clark.tokenizer;

import javax.swing.table.AbstractTableModel;

public class TokenizerTableModel extends AbstractTableModel {
	private Tokenizer model;

	public TokenizerTableModel(Tokenizer model) {
		this.model = model;

	}

	public Tokenizer getModel() {
		return model;
	}

	public void setModel(Tokenizer newModel) {
		model = newModel;
	}

	@Override
	public Class getColumnClass(int column) {
		return String.class;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Object getValueAt(int x, int y) {
		// x is the row and y the column.
		switch (y) {
		case 0:
			return model.getWCat().get(x);
		case 1:
			return model.getVal().get(x);
		default:
			return "";
		}

	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Rows of the tokenizer named "Default" are read-only.
		if (model.getName().equals("Default"))
			return false;
		return true;
	}

	@Override
	public String getColumnName(int c) {
		switch (c) {
		case 0:
			return "Category";
		case 1:
			return "Expression";
		default:
			return "";
		}
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		// Primitive tokenizers are cast to TokeManager and all others to FSATokenizer.
		if (model.isPrimitive())
			((TokeManager) model).setValueAt(aValue, row, column);
		else
			((FSATokenizer) model).setValueAt(aValue, row, column);

		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return model.getWCat().size();
	}
}
