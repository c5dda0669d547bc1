/*
 * Sorts the "file" children of a file-descriptor DOM element when a column header of the corpus
 * documents table is clicked, then reloads the table. Each of the four columns keeps its own
 * ascending or descending direction as one letter in the element's "ord" attribute. A click flips
 * the direction of that column, writes the mask back, builds sort keys from it, sorts the DOM in
 * place and asks the file manager to rebuild the table rows. The row that was selected before the
 * sort is found again by its name and selected once more.
 */
package clark.internalFiles;

import clark.sort.SortChild;
import clark.sort.keys.SortKey;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.w3c.dom.Element;

public class AllDocsMouseListener extends MouseAdapter {
    /**
     * Owner of the table data: it is reloaded and marked for update after every sort.
     */
    private AbstractFileManager afm;
    private JTable table;
    /**
     * DOM element whose "file" children are reordered and whose "ord" attribute holds the
     * direction mask.
     */
    private Element fileDescr;

    AllDocsMouseListener(Element fileDescr, AbstractFileManager afm, JTable allCorpusDocsTable){
        this.afm = afm;
        this.table = allCorpusDocsTable;
        this.fileDescr = fileDescr;
    }

    public void mouseClicked(MouseEvent e) {
        // The listener must be registered on a JTableHeader, or this cast fails; the view column
        // is mapped to the model column because the user can drag columns into another order.
        JTableHeader h = (JTableHeader)e.getComponent();
        int col = h.columnAtPoint(e.getPoint());
        if ( col == -1 )
            return;
        int realCol = table.convertColumnIndexToModel(col);
        sortColumn(realCol);
    }

    private void sortColumn(int col){
        String mask = fileDescr.getAttribute("ord");
        // nameFlag, timeFlag, procFlag, dtdFlag
        boolean[] fl = new boolean[4];
        // With no mask, or one shorter than four letters, every column starts ascending and the
        // clicked column is not flipped on this first click.
        if ( mask.equals("") || mask.length() < 4) {
            fl[0] = true;
            fl[1] = true;
            fl[2] = true;
            fl[3] = true;
        } else {
            fl[0] = (mask.charAt(0) == 'A');
            fl[1] = (mask.charAt(1) == 'A');
            fl[2] = (mask.charAt(2) == 'A');
            fl[3] = (mask.charAt(3) == 'A');
            // Only the clicked column is flipped, so col must be 0 to 3; for example "AADA" with a
            // click on column 2 becomes "AAAA".
            fl[col] = ! fl[col];
        }
        // Normalize the mask
        fileDescr.setAttribute("ord",
                                ""+(fl[0] ? 'A' : 'D')
                                +(fl[1] ? 'A' : 'D')
                                +(fl[2] ? 'A' : 'D')
                                +(fl[3] ? 'A' : 'D')) ;
        // All four keys are built with the directions from the mask, but only one or two of them
        // are used below.
        SortKey keyName = new SortKey("dn/text()");
        keyName.setOrder(fl[0]);
        keyName.setNormalize(true);
        keyName.setTrim(true);

        SortKey keyTime = new SortKey("attribute::t");
        keyTime.setOrder(fl[1]);
        keyTime.setNumber(true);

        SortKey keyProc = new SortKey("attribute::p");
        keyProc.setOrder(fl[2]);

        SortKey keyDTD = new SortKey("dtd/text()");
        keyDTD.setOrder(fl[3]);
        keyDTD.setNormalize(true);
        
        // The clicked column is the primary key and the name is the tie-breaker, in the name
        // column's own stored direction; sorting by name uses the name key alone.
        LinkedList keys = new LinkedList();
        switch (col){
            case  0: keys.add(keyName); break;
            case  1: keys.add(keyTime); keys.add(keyName); break;
            case  2: keys.add(keyProc); keys.add(keyName); break;
            case  3: keys.add(keyDTD);  keys.add(keyName); break;
        }
        
        SortChild sct = new SortChild();
        sct.stopUndo();
        // A failing sort is only printed, and the table is still reloaded from whatever order the
        // DOM has.
        try{ sct.sort(null, fileDescr, "file" , keys);}
        catch (Exception pe){pe.printStackTrace(System.err);}
        // The selected document's name is read from column 0 before the reload, because after it
        // the same row index may hold a different document.
        String selectedDoc = null;
        if (table.getSelectedRow() != -1) {
            selectedDoc = (String)table.getValueAt(table.getSelectedRow(), 0);
        }
        afm.loadAllCorpusDocsTableData();
        afm.needsUpdate = true;
        if (selectedDoc != null) {
            // A result of -1 means the document is no longer listed, and then no row is selected.
            int tableIndex = afm.findIndexInTable(selectedDoc);
            if (tableIndex != -1) {
                table.setRowSelectionInterval(tableIndex, tableIndex);
            }
        }
    }
}
