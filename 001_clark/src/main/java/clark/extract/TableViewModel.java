/*
 * Presents an array of ConcordanceInfo rows as a four-column Swing table of left context, item,
 * right context and comment. Display values are whitespace-cleaned, and the contexts are clipped
 * to the current lengths, which setLCLength and setRCLength change with a full table refresh;
 * getRealValueAt returns the stored text unclipped. Only the comment column is editable. getData
 * hands out the same array the model shows, so reordering it, or rebuilding its texts through
 * revalidateData, changes what the table displays after a data-changed event.
 */
package clark.extract;

import clark.editor.LayoutManager;
import clark.xpath.MainXPath;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Node;

public class TableViewModel extends AbstractTableModel
{
    private ConcordanceInfo[] trow;
    private int showRc;
    private int showLc;
    private LayoutManager lm;

    public TableViewModel(ConcordanceInfo[] rows, int showRc, int showLc, LayoutManager lm)
    {
        this.lm = lm;
        this.showRc = showRc;
        this.showLc = showLc;
        trow = rows;
    }

    public int getLCLength()
    {
        return showLc;
    }

    public void setLCLength(int length)
    {
        showLc = length;
        fireTableDataChanged();
    }

    public int getRCLength()
    {
        return showRc;
    }

    public void setRCLength(int length)
    {
        showRc = length;
        fireTableDataChanged();
    }

    public int getColumnCount()
    {
        return 4;
    }

    public int getRowCount()
    {
        return trow.length;
    }

    public Object getValueAt(int row, int column)
    {
        switch (column)
        {
            case 0:
                String str = trow[row].getLeft();
                // The left context keeps its end: with showLc 30, a 40-character string gives 40 -
                // 31 = 9, so its last 31 characters are shown after "... ", while strings of up to
                // 30 characters are shown whole.
                if(str.length()-showLc-1<0)
                {
                return TableViewUtils.clearWhiteSpace(str, false);
                }
                return "... " + TableViewUtils.clearWhiteSpace(str.substring(str.length() - showLc - 1, str.length()), false);
            case 1:
                return TableViewUtils.clearWhiteSpace(trow[row].getItem(), false);
            case 2:
                str = trow[row].getRight();
                // The right context keeps its start: a string shorter than showRc is shown whole,
                // otherwise the first showRc characters are followed by " ...", so with the
                // default of 30 even a 30-character string gets the suffix.
                if (str.length() < showRc)
                {
                    return TableViewUtils.clearWhiteSpace(str, false);
                }
                return TableViewUtils.clearWhiteSpace(str.substring(0, showRc), false) + " ...";
            case 3:
            default:
                return TableViewUtils.clearWhiteSpace(trow[row].getComment(), false);
        }
    }

    public String getColumnName(int c)
    {
        switch (c)
        {
            case 0:
                return "Left Context";
            case 1:
                return "Item";
            case 2:
                return "Right Context";
            case 3:
                return "Comments";
            default:
                return "";
        }
    }

    public void setValueAt(Object aValue, int row, int column)
    {
        if (column == 3)
        {
            // Only comment edits are stored and values for other columns are dropped; the cast
            // requires a String.
            trow[row].setComment((String) aValue);
        }
    }

    public boolean isCellEditable(int row, int col)
    {
        if (col != 3)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the stored text with no whitespace cleaning or clipping; the table uses it to fill
     * the cell viewer.
     */
    public String getRealValueAt(int row, int col)
    {
        switch (col)
        {
            case 0:
                return trow[row].getLeft();
            case 1:
                return trow[row].getItem();
            case 2:
                return trow[row].getRight();
            case 3:
                return trow[row].getComment();
        }
        return "";
    }

    public ConcordanceInfo[] getData()
    {
        return trow;
    }
    /**
     * Recomputes each row's LC, item and RC text from its node with the current layout manager,
     * leaving comments untouched, then refreshes the whole table.
     */
    public void revalidateData()
    {
        for(int i=0;i<trow.length;i++)
        {
            ConcordanceInfo info = trow[i];
            Node nod = info.getNode();
            info.setLC(TableViewUtils.treeToString((Node) MainXPath.processXPath("LC", nod).getFirst(), lm));
            info.setItem(TableViewUtils.treeToString((Node) MainXPath.processXPath("I", nod).getFirst(), lm));
            info.setRC(TableViewUtils.treeToString((Node) MainXPath.processXPath("RC", nod).getFirst(), lm));
        }
        fireTableDataChanged();
    }
}
