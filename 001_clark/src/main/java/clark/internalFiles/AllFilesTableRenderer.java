/*
 * Table cell renderer that draws each row's text in black or red, according to a per-row flag, and
 * the background in yellow for selected cells and white otherwise.
 */
package clark.internalFiles;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class AllFilesTableRenderer extends DefaultTableCellRenderer {
    boolean[] flags;
    
    AllFilesTableRenderer(boolean[] flags_){
        super(); 
        flags = flags_;
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The flags are indexed by view row, so the array needs an entry for each row the table
        // shows.
        comp.setForeground(flags[row] ? Color.black : Color.red);
        comp.setBackground(isSelected ? Color.yellow : Color.white);
        return comp;
    }
    
    /**
     * Inserts one flag and shifts the later ones down; index may be 0 to flags.length, so [T,F]
     * with index 1 and flag T becomes [T,T,F].
     */
    public void addFlagAt(boolean flag, int index){
        boolean[] newFlags = new boolean[flags.length + 1];
        System.arraycopy(flags, 0, newFlags, 0, index);
        newFlags[index] = flag;
        System.arraycopy(flags, index, newFlags, index + 1, flags.length - index);
        flags = newFlags;
    }
}
