/*
 * Pairs a column index with a LinkedList of keys; neither field has a setter.
 */
package clark.extract;

import java.util.LinkedList;

public class ColumnKey {
	private int column;
	private LinkedList keys;

	public ColumnKey(int column, LinkedList keys) {
		this.column = column;
		this.keys = keys;
	}

	public int getColumn() {
		return column;
	}

	public LinkedList getKeys() {
		return keys;
	}
}
