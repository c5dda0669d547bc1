package clark.common;

/**
 * A table model (or the object behind one) whose rows TokeTable can insert, delete and move.
 * Rows are numbered from 0.
 */
public interface TableHandler
    {
    /** moves the row at pos one place up */
    public void up(int pos);

    /** moves the row at pos one place down */
    public void down(int pos);

    /** the index of the last row, -1 when there are none */
    public int last();

    /** inserts an empty row at pos */
    public void insert(int pos);

    /** deletes the row at pos */
    public void delete(int pos);

    /** exchanges the rows pos and posold (a row dragged from posold to pos) */
    public void change(int pos, int posold);
    }
