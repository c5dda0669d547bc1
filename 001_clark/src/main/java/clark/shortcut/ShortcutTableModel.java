/*
 * Shows a keymap as a read-only three-column Swing table over three parallel vectors, where row i
 * takes its key code, modifier mask and ShortCut from index i of each, and the row count comes
 * from the codes vector. The key and modifier columns use KeyEvent's text names, and the action
 * column formats query and XPath shortcuts specially.
 */
package clark.shortcut;

import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class ShortcutTableModel extends AbstractTableModel {

	Vector codes, mods, actions;

	public ShortcutTableModel(Vector codes, Vector mods, Vector actions) {
		this.codes = codes;
		this.mods = mods;
		this.actions = actions;
	}

	public int getColumnCount() {
		return 3;
	}

	public int getRowCount() {
		return codes.size();
	}

	public Object getValueAt(int row, int col) {
		switch (col) {
			case 0 :
				return KeyEvent.getKeyText(((Integer) codes.get(row)).intValue());
			case 1 :
				return KeyEvent.getKeyModifiersText(((Integer) mods.get(row)).intValue());
			default :
				ShortCut sc = (ShortCut) actions.get(row);
				switch (sc.getType()) {
					case 5 :
						return "Queries: " + ((QueryShortcut) sc).getQueries().toString();
					case 6 :
						return "XPATH: [ " + sc.getCommand() + " ]";
					default :
						return sc.getCommand();
				}
		}
	}

	public String getColumnName(int col) {
		switch (col) {
			case 0 :
				return "Key";
			case 1 :
				return "Modifier(s)";
			default :
				return "Action";
		}
	}

}
