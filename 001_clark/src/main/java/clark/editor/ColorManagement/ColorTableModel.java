/*
 * Table model that shows a ColorScheme's rules as rows: column 0 is the expression text and column
 * 1 is a new "Change" button filled with the rule's color, built on each getValueAt call. The row
 * count follows the scheme as it changes.
 */
package clark.editor.ColorManagement;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

public class ColorTableModel extends AbstractTableModel{
  ColorScheme cs;
  ColorTableModel(ColorScheme scheme){
   cs = scheme;
  }
  public int getRowCount(){
   return cs.getItemsCount();
  }
  public int getColumnCount(){
   return 2;
  }
  public Class getColumnClass(int col){
   if (col == 1) return JButton.class;
   return String.class;
  }
  public Object getValueAt(int row, int col){
   if (col == 0) return cs.getXPath(row);
   JButton b = new JButton("Change");
   b.setBackground(cs.getColor(row));
   return b;
  }
}
