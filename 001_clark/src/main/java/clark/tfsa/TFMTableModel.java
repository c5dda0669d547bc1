package clark.tfsa;

import clark.common.TableHandler;
import clark.internalFiles.GrammarDocumentManager;
import clark.memory.Memory;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

/**
 * The rules and variables of one grammar, as the grammar editor shows them. The rules are five
 * parallel lists (getData): left context, body, right context, return markup and comment; the
 * variables four parallel vectors (getVariables): name, positive values, negative values and the
 * longest-match flag. Columns can be hidden; the table shows only the visible ones.
 * <p>
 * save tells that the rules changed since they were last saved, modified that they changed
 * since the grammar was last compiled.
 */
public class TFMTableModel extends AbstractTableModel implements TableHandler {
	private static final String[] COLUMN_NAMES = { "Left Regular Expression", "Regular Expression",
			"Right Regular Expression", "Return Markup", "Comments" };

	private LinkedList[] data = { new LinkedList(), new LinkedList(), new LinkedList(), new LinkedList(),
			new LinkedList() };
	private Vector[] variables = { new Vector(), new Vector(), new Vector(), new Vector() };
	private boolean[] show = { true, true, true, true, true };
	private boolean modified = false;
	private boolean save = false;
	/** the rules as they were at the last save or compile */
	private LinkedList[] abs;

	/**
	 * A new grammar, with one empty rule.
	 */
	public TFMTableModel() {
		// The empty rule becomes the saved state, so a new grammar has nothing to save yet.
		addEmptyRow(0);
		initAbs();
	}

	/**
	 * The grammar of the given corpus and name, read from its file.
	 */
	public TFMTableModel(String corpusName, String name) throws Exception {
		String fileName = GrammarDocumentManager.getManager().getDocFileName(corpusName, name);
		Element root = Memory.getMemory().getTFSAManager().loadTFSAData(fileName);
		if (root == null)
			throw new Exception("The system cannot read the grammar " + name + " !");
		TFSAIO.readTFSAData(root, data, variables);
		if (data[0].size() == 0)
			addEmptyRow(0);
		initAbs();
	}

	private void addEmptyRow(int pos) {
		for (int i = 0; i < data.length; i++)
			data[i].add(pos, "");
	}

	/** the data column shown in the visible column col */
	private int dataColumn(int col) {
		// This maps a visible column to its data column: with show {true, false, true, true,
		// true}, visible column 1 is data column 2. It returns -1 when col is past the visible
		// columns.
		for (int i = 0; i < show.length; i++)
			if (show[i] && col-- == 0)
				return i;
		return -1;
	}

	public int getRowCount() {
		return data[0].size();
	}

	public int getColumnCount() {
		int count = 0;
		for (int i = 0; i < show.length; i++)
			if (show[i])
				count++;
		return count;
	}

	public String getColumnName(int col) {
		return COLUMN_NAMES[dataColumn(col)];
	}

	public Class getColumnClass(int col) {
		return String.class;
	}

	public boolean isCellEditable(int row, int col) {
		return true;
	}

	public Object getValueAt(int row, int col) {
		return data[dataColumn(col)].get(row);
	}

	public void setValueAt(Object value, int row, int col) {
		int column = dataColumn(col);
		String text = value == null ? "" : value.toString();
		// Setting the same text leaves modified and save unchanged.
		if (text.equals(data[column].get(row)))
			return;
		data[column].set(row, text);
		// the comments are not compiled
		if (column != 4)
			modified = true;
		save = true;
		// The visible column is passed here, since the table's listeners count columns that way.
		fireTableCellUpdated(row, col);
	}

	public LinkedList[] getData() {
		return data;
	}

	public Vector[] getVariables() {
		return variables;
	}

	public boolean[] getShow() {
		return show;
	}

	public boolean getModified() {
		return modified;
	}

	public void setModified(boolean b) {
		modified = b;
	}

	/**
	 * Whether there are changes to save: some change was made and the rules are not as they
	 * were at the last save.
	 */
	public boolean getSave() {
		// Without a change since setSave(false), the rules are not compared.
		if (!save)
			return false;
		for (int i = 0; i < data.length; i++)
			if (!data[i].equals(abs[i]))
				return true;
		// the variables are not kept in abs, so a change of them always counts
		return modified;
	}

	public void setSave(boolean b) {
		save = b;
	}

	/**
	 * Takes the rules as they are now as the saved state.
	 */
	public void initAbs() {
		// Copies are taken so later edits of data do not reach abs.
		abs = new LinkedList[data.length];
		for (int i = 0; i < data.length; i++)
			abs[i] = new LinkedList(data[i]);
	}

	/**
	 * Removes the rules whose columns are all empty.
	 */
	public void clearEmptyRows() {
		// Going backwards keeps the rows not yet checked at their indexes when one is removed.
		for (int row = data[0].size() - 1; row >= 0; row--) {
			boolean empty = true;
			for (int i = 0; i < data.length && empty; i++)
				empty = data[i].get(row).toString().trim().length() == 0;
			if (empty)
				for (int i = 0; i < data.length; i++)
					data[i].remove(row);
		}
		fireTableDataChanged();
	}

	/**
	 * Shows or hides a column; the last visible column stays.
	 */
	public void setHideMode(int column, boolean visible) {
		// Hiding a column that is already hidden is allowed even when one column is visible.
		if (!visible && getColumnCount() == 1 && show[column])
			return;
		show[column] = visible;
		fireTableStructureChanged();
	}

	public void up(int pos) {
		change(pos, pos - 1);
	}

	public void down(int pos) {
		change(pos, pos + 1);
	}

	public int last() {
		return data[0].size() - 1;
	}

	/**
	 * Inserts an empty rule at pos.
	 */
	public void insert(int pos) {
		// pos is clamped: with 3 rules, a pos of 7 appends at 3 and -1 inserts at 0.
		addEmptyRow(Math.max(0, Math.min(pos, data[0].size())));
		modified = true;
		save = true;
		fireTableDataChanged();
	}

	public void delete(int pos) {
		for (int i = 0; i < data.length; i++)
			data[i].remove(pos);
		// The grammar is never left with no rules.
		if (data[0].size() == 0)
			addEmptyRow(0);
		modified = true;
		save = true;
		fireTableDataChanged();
	}

	public void change(int pos, int posold) {
		// Moving the first rule up or the last rule down does nothing.
		if (pos < 0 || posold < 0 || pos > last() || posold > last())
			return;
		for (int i = 0; i < data.length; i++) {
			Object temp = data[i].get(pos);
			data[i].set(pos, data[i].get(posold));
			data[i].set(posold, temp);
		}
		// the order of the rules decides between rules that match the same words
		modified = true;
		save = true;
		fireTableDataChanged();
	}
}
