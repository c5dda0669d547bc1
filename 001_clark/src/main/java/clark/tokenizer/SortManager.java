package clark.tokenizer;

import java.util.LinkedList;

import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

/**
 * This is the Model of a sort problem with move the rows
 */
public class SortManager extends AbstractTableModel{
  /** The list to be moved */  
  public LinkedList tsort;
  
  /**
   * Costructor
   * @param sort LinkedList. The elements to sort
   */
  public SortManager(LinkedList sort){
    // Copies the elements, so moving rows never reorders the caller's list.
    tsort = new LinkedList();
    
    for(int i=0; i<sort.size(); i++)
        tsort.add(sort.get(i));
  }
  
  /**
   * Swap two rows
   * @param pos1 first row
   * @param pos2 second row
  */
  public void change(int pos1, int pos2){
    Object w;
    w=tsort.get(pos1);
    tsort.set(pos1,tsort.get(pos2));
    tsort.set(pos2,w);
    fireTableDataChanged();
  }
  
  /** 
   * Get the last row
   * @return int. The last row
   */
  public int last(){
    // Returns -1 for an empty list.
    return tsort.size()-1;
  }
  
  /**
   * Swap a row with the row above it
   * @param pos The row to move
   */
  public void up(int pos){
    Object temp;

    // pos must be at least 1; row 0 has no row above it.
    temp=tsort.get(pos-1);
    
    tsort.set(pos-1,tsort.get(pos));

    tsort.set(pos,temp);
    
    fireTableDataChanged();
  }
  
  /**
   * Swap a row with the row below it
   * @param pos The row to move
   */
  public void down(int pos){
    Object temp;

    // pos must be below last(); the last row has no row below it.
    temp=tsort.get(pos+1);
    tsort.set(pos+1,tsort.get(pos));
    tsort.set(pos,temp);

    fireTableDataChanged();
  }
  
  /** 
   * Get the number of columns
   * @return int. 2
   */
  public int getColumnCount(){
    return 2;  
  }
  
  /** 
   * Get the number of rows
   * @return int. The number of rows
   */
  public int getRowCount(){
    return tsort.size();  
  }


  /**
   * Get the value at row-col
   * @param x row position
   * @param y column position
   * @return Object. The object in row,col.
   * If col=0 return the row index, else return object associate in list.
   */  
  public Object getValueAt(int x, int y){
    if(y==0)
      return new Integer(x);
    return tsort.get(x);
  }
    
  /**
   * Get the name of column
   * @return String. The column name
   */    
  public String getColumnName(int c){
    if(c==0)
        return "N";
    return "Sort Order";
  }

  /** Is cell editable ? Always false 
   * @return boolean Alwais false 
   */
  public boolean isCellEditable(int row, int col){
    return false;
  }

  /** Clear All listeners */
  public void clearListeners(){
    // Replacing the list detaches every table that used this model.
    listenerList = new EventListenerList();  
  }
}
