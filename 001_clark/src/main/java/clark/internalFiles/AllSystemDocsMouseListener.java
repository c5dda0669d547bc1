/*
 * Sorts the list of all system documents when a header of its table is clicked. Each row is a
 * Vector of strings: corpus name, document name, time, status and DTD name. The click stores the
 * model column in sortKey, flips that column's direction in a five-letter mask held by the
 * document manager, copies the rows into an array and runs the inherited quick sort. The sort
 * calls back into compare, which uses sortKey and the flags. The sorted rows are then given back
 * to the file manager, its table model is told the data changed, and the selection is restored by
 * name.
 */
package clark.internalFiles;

import clark.common.QuickSortAbstract;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class AllSystemDocsMouseListener extends QuickSortAbstract implements MouseListener {
    private AbstractDocumentManager adm;
    private AbstractFileManager afm;
    private JTable table;
    
    /**
     * These constants are both model column indices and positions in each row Vector.
     */
    private final static int CORPUS_NAME = 0;
    private final static int DOC_NAME = 1;
    private final static int TIME = 2;
    private final static int STATUS = 3;
    private final static int DTD_NAME = 4;

    /**
     * Set by mouseClicked before sortColumn runs; compare reads it during the sort to choose the
     * comparison.
     */
    private int sortKey;
    private boolean ascOrder = true;
    /**
     * Direction per column, rebuilt from the mask on each click; the compare methods use it for
     * the tie-break direction.
     */
    boolean[] flags;


    AllSystemDocsMouseListener(AbstractDocumentManager adm, AbstractFileManager afm, JTable allCorpusDocsTable){
        this.adm = adm;
        this.afm = afm;
        this.table = allCorpusDocsTable;
    }

    public void mouseClicked(MouseEvent e) {
        // The listener must be attached to a JTableHeader, or this cast fails.
        JTableHeader h = (JTableHeader)e.getComponent();
        int col = h.columnAtPoint(e.getPoint());
        if ( col == -1 )
            return;
        sortKey = table.convertColumnIndexToModel(col);
        sortColumn();
    }
    
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}

    private void sortColumn(){
        String sortOrderMask = adm.getSortOrderMask();
        
        // corpusFlag,nameFlag,timeFlag,statFlag,dtdFlag
        flags = new boolean[5];
        // With no mask, or one shorter than five letters, all columns start ascending and the
        // clicked one is not flipped.
        if ( sortOrderMask.equals("") || sortOrderMask.length() < 5 ) {
            flags[0] = true;
            flags[1] = true;
            flags[2] = true;
            flags[3] = true;
            flags[4] = true;
        } else {
            flags[0] = (sortOrderMask.charAt(0) == 'A');
            flags[1] = (sortOrderMask.charAt(1) == 'A');
            flags[2] = (sortOrderMask.charAt(2) == 'A');
            flags[3] = (sortOrderMask.charAt(3) == 'A');
            flags[4] = (sortOrderMask.charAt(4) == 'A');            
            flags[sortKey] = ! flags[sortKey];
        }
        // Normalize the mask
        sortOrderMask = ""+(flags[0] ? 'A' : 'D')
                        +(flags[1] ? 'A' : 'D')
                        +(flags[2] ? 'A' : 'D')
                        +(flags[3] ? 'A' : 'D')
                        +(flags[4] ? 'A' : 'D');
        adm.setSortOrderMask(sortOrderMask);
        // Only the primary direction goes to sort. The tie-break directions come from flags inside
        // the compare methods.
        this.ascOrder = flags[sortKey];
        Vector allSystemDocs = null;
        Object[] allDocs = null;
        try {
            allSystemDocs = afm.getAllSystemDocs();
            // The rows are copied into an array because the quick sort works on Object[].
            allDocs = new Object[allSystemDocs.size()];
            for (int i=0; i<allSystemDocs.size(); i++)
                allDocs[i] = allSystemDocs.get(i);
            sort(allDocs, ascOrder);
        }
        catch (Exception pe){pe.printStackTrace(System.err);}
        // A new Vector in sorted order replaces the manager's list, and the model event makes the
        // table repaint from it.
        allSystemDocs = new Vector();
        for (int i=0; i<allDocs.length; i++)
            allSystemDocs.add(allDocs[i]);
        afm.setAllSystemDocs(allSystemDocs);
        afm.getAllSystemDocsTModel().fireTableDataChanged();
        String selectedDoc = null;
        // The selected row's value in column 0 is used to find the same row again after the sort.
        if (table.getSelectedRow() != -1)
            selectedDoc = (String)table.getValueAt(table.getSelectedRow(), 0);
        if (selectedDoc != null) {
            int tableIndex = afm.findIndexInTable(selectedDoc);
            if (tableIndex != -1)
                table.setRowSelectionInterval(tableIndex, tableIndex);
        }
    }
    
    public int compare(Object aa, Object bb){
        // Dispatches on the column clicked last; an unknown column makes every pair equal.
        switch (sortKey){
            case CORPUS_NAME: return compareCorpusName(aa,bb);
            case DOC_NAME: return compareDocName(aa,bb);
            case TIME: return compareTime(aa,bb);
            case STATUS: return compareStatus(aa,bb);
            case DTD_NAME: return compareDTDName(aa,bb);
            default: return 0;
        }
    }

    /**
     * Compares corpus names with String.compareTo. If they are equal, it compares document names
     * in the document name column's stored direction: with flags[1] false, rows ("c","b") and
     * ("c","a") compare as "a" against "b", which gives a negative result.
     */
    public int compareCorpusName(Object aa, Object bb){
        String a =((String)((Vector)aa).get(0));
        String b =((String)((Vector)bb).get(0));
        int compare = a.compareTo(b);
        if (compare == 0) {
            String m = (String)(((Vector)aa).get(1));
            String n = (String)(((Vector)bb).get(1));
            if (flags[1])
                return m.compareTo(n);
            else
                return n.compareTo(m);
        }
        return compare;
    }

    /**
     * Same scheme mirrored: document names first, then corpus names in flags[0]'s direction.
     */
    public int compareDocName(Object aa, Object bb){
        String a =((String)((Vector)aa).get(1));
        String b =((String)((Vector)bb).get(1));
        int compare = a.compareTo(b);
        if (compare == 0) {
            String m = (String)(((Vector)aa).get(0));
            String n = (String)(((Vector)bb).get(0));
            if (flags[0])
                return m.compareTo(n);
            else
                return n.compareTo(m);
        }
        return compare;
    }
    
    /**
     * DTD names are compared first; ties fall back to the corpus-then-document ordering.
     */
    public int compareDTDName(Object aa, Object bb){
        String a =((String)((Vector)aa).get(4));
        String b =((String)((Vector)bb).get(4));
        int compare = a.compareTo(b);
        if (compare == 0)
            return compareCorpusName(aa,bb);
        return compare;
        }
        
    /**
     * Times are compared as text rather than as numbers; ties fall back to the
     * corpus-then-document ordering.
     */
    public int compareTime(Object aa, Object bb){
        String a =((String)((Vector)aa).get(2));
        String b =((String)((Vector)bb).get(2));
        int compare = a.compareTo(b);
        if (compare == 0)
            return compareCorpusName(aa,bb);
        return compare;
        }
        
    /**
     * Status strings are compared first; ties fall back to the corpus-then-document ordering.
     */
    public int compareStatus(Object aa, Object bb){
        String a =((String)((Vector)aa).get(3));
        String b =((String)((Vector)bb).get(3));
        int compare = a.compareTo(b);
        if (compare == 0)
            return compareCorpusName(aa,bb);
        return compare;
        }
}
