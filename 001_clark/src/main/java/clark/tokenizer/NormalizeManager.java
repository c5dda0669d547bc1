/*
 * Table model over a sorted set of character codes, where each row shows the code, the char, the
 * normalized code, the normalized char and a new category. Each map entry is a string whose first
 * char is the normalized char and whose rest is the category. A char with no entry normalizes to
 * itself with a blank category. Edits to columns 2 and 3 rewrite the first char, and edits to
 * column 4 rewrite the rest. An entry is dropped whenever it would map a char to itself with a
 * blank category.
 */
package clark.tokenizer;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

public class NormalizeManager extends AbstractTableModel{
	private char []val;
	private HashMap<Character, String> normalizeCategory;

	public NormalizeManager(HashSet<Integer> valn,
							HashMap<Character, String> map){
		// Each Integer is cast to char and the array is sorted, so rows appear in ascending code
		// order whatever order the set iterates in.
		val = new char[valn.size()];

		int i=0;
		for(Iterator<Integer> iter = valn.iterator(); iter.hasNext();){
			val[i] = (char)iter.next().intValue();
			i++;
		}
		Arrays.sort(val);

		// Copied, so edits stay in this model's map until the caller reads it back through
		// getNormValue.
		normalizeCategory = new HashMap<Character, String>(map);
	}

	public int getColumnCount(){
		return 5;
	}

	public int getRowCount(){
		return val.length;
	}

	/**
	 * Example: for 'A' with entry "aNOUN" the row reads 65, A, 97, a, NOUN; with no entry it reads
	 * 65, A, 65, A and a blank.
	 */
	public Object getValueAt(int x, int y){
		switch(y){
			case 0: return ""+(int)val[x];
			case 1: return ""+val[x];
			case 2: return ""+(int)getNormChar(x);
			case 3: return ""+getNormChar(x);
			default: return getNormCategory(x);
		}
	}

	public String getColumnName(int c){
		switch(c){
			case 0: return "Value Code";
			case 1: return "Value Char";
			case 2: return "Norm Code";
			case 3: return "Norm Char";
			default: return "New Category";
		}
	}

	public boolean isCellEditable(int row, int col){
		if(col<2)
			return false;
		return true;
	}

	public Class<?> getColumnClass(int c) {
		if(c==4)
        	return JComboBox.class;

		return ClarkTextField.class;
    }

	public void setValueAt(Object aValue, int row, int column){
		// When the blank is chosen and the char still maps to itself, the entry is removed.
		// Otherwise the entry is rewritten as the current normalized char followed by the chosen
		// text, so a remapped char keeps an entry even with a blank category.
		if(column==4){
			char ch = val[row];
			Character key = new Character(ch);

			if( ((String)aValue).equals(" ") &&
				((String)getValueAt(row, 3)).charAt(0) == ch){
				normalizeCategory.remove(key);
			}
			else
				normalizeCategory.put(key, ""+getNormChar(row)+aValue);

			fireTableCellUpdated(row,4);
			return;
		}

		// Column 2 takes a decimal code and column 3 a single character; both go through putInMap,
		// which keeps the category part. Bad input shows an error and leaves the map unchanged.
		if(column == 2){
			int code;
			Integer itr;

			try{
				// Any failure here, including a null or non-String value, shows the error and
				// returns before the map is touched.
				itr = new Integer((String)aValue);
			}catch(Exception e){
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
					"Normalize code is not a number!",
					"Error!", JOptionPane.ERROR_MESSAGE);
				return;
			}

			code = itr;

			// Only values that fit in a char pass, so the cast in putInMap keeps the exact code.
			if(code<0 || code>65535){
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
					"Invalid numberic input: Value out of range (0..65400).",
					"Error!", JOptionPane.ERROR_MESSAGE);
				return;
			}

			putInMap(code, row);
		}
		else{
			String str = (String)aValue;

			if(str.length()!=1){
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
					"Normalize char is not a char!",
					"Error!", JOptionPane.ERROR_MESSAGE);
				return;
			}

			putInMap(str.charAt(0), row);
		}

		// The code and char columns both show the same normalized char, so both cells are
		// refreshed whichever one was edited.
		fireTableCellUpdated(row,2);
		fireTableCellUpdated(row,3);
	}

	public void clearListeners(){
		listenerList = new EventListenerList();
	}

	public HashMap<Character, String> getNormValue(){
		return normalizeCategory;
	}

	/**
	 * Example: on row 'A' with a blank category, code 65 removes the entry, while code 97 stores
	 * "a" plus the blank category, giving "a ".
	 */
	private void putInMap(int code, int row){
		char val1 = val[row];
		String normcat = getNormCategory(row);

		Character key = new Character(val1);
		if(	(char)code == val1 &&
			((String)getValueAt(row, 4)).equals(" "))
			normalizeCategory.remove(key);
		else
			normalizeCategory.put(key,(char)code+normcat);
	}

	private char getNormChar(int row){
		char ch = val[row];
		Character key = new Character(ch);

		String charCategory = normalizeCategory.get(key);

		if(charCategory==null)
			return ch;

		return charCategory.charAt(0);
	}

	private String getNormCategory(int row){
		char ch = val[row];
		Character key = new Character(ch);

		String charCategory = (String)normalizeCategory.get(key);

		if(charCategory==null)
			return " ";

		return charCategory.substring(1);
	}
}
