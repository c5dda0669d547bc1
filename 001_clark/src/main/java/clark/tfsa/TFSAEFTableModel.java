package clark.tfsa;

import clark.common.TableHandler;
import clark.editor.ClarkEditor;
import clark.sort.KeyTableManager;
import clark.sort.keys.GrammarKey;

import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**   Model to the table of tfsa elements.
 */
public class TFSAEFTableModel extends AbstractTableModel implements TableHandler{

  /**   Reference to the list of tfsa elements.
   */
  LinkedList elements;

  /**   Cooresponding set of lists containing the extraction functions used
   *    by each element.
   */
  LinkedList xpaths;

  /**   Use flag of each element, edited together with its extraction
   *    functions.
   */
  LinkedList use;

  /**   Reference to the saved elements list for undo.
   */
  LinkedList uelements;
 
  /**   Reference to the saved extraction functions lists for undo.
   */
  LinkedList uxpaths;

  /**   Reference to the saved list of use flags for undo.
   */
  LinkedList uuse;

  /**   Creates a new empty tfsa model.
   */
  public TFSAEFTableModel(){
    elements = new LinkedList();
    elements.add("");
    xpaths = new LinkedList();
    xpaths.add(new LinkedList());
    use = new LinkedList();
    use.add(new Boolean(true));
  }

  /**   Creates a tfsa element model.
   *    @param elements_ the list of elements
   *    @param xpaths_ the extraction functions of the elements
   *    @param use_ use flags of the elements
   */
  public TFSAEFTableModel(LinkedList elements_, LinkedList xpaths_,
    LinkedList use_){
    elements=elements_;
    xpaths = xpaths_;
    use = use_;
    // The snapshot is taken before the empty-list padding below, so undo restores the lists
    // exactly as they were passed in.
    undoInt();
    // An empty model gets one blank row with an empty key list and the use flag set, the same
    // start as the empty constructor.
    if(elements.size()==0){
      elements.add("");
      xpaths.add(new LinkedList());
      use.add(new Boolean(true));
    }
  }

  /**   Returns the list of elements in the table.
   *    @return the list of elements in the table
   */
  public LinkedList getElements(){
    return elements;
  }

  /**   Clears any ununsed (empty string) elements
   */
  public void clearUnused(){
    int i=0;
    while(i<elements.size()){
      // The three lists are parallel, so every removal is made at the same index in all of them;
      // the index only advances when nothing was removed.
      if(((String)elements.get(i)).trim().length()==0){
        elements.remove(i);
        xpaths.remove(i);
        use.remove(i);
      } else {
        i++;
      }
    }
  }

  /**   Opens the extraction function dialog for the given row and stores
   *    its result, unless the dialog was cancelled.
   */
  public void editCell(int row){
    // The dialog works on a copy of the row's keys, so cancelling leaves the stored list
    // untouched.
    LinkedList lin = (LinkedList)xpaths.get(row);
    LinkedList copy = new LinkedList();
    for(int i=0; i<lin.size(); i++){
      copy.add(lin.get(i));
    }
    boolean useGr = ((Boolean)use.get(row)).booleanValue();
    // The flag passed to the manager is the inverse of the row's use flag.
    KeyTableManager model = new KeyTableManager(!useGr, (byte)1, copy);
    FEDialog dil = new FEDialog(model,useGr);
    dil.setVisible();
    Object[] ob = dil.returnResult();
    // A null result means the dialog was cancelled; both the use flag and the keys are then kept.
    if(ob == null){
      return;
    }
    // The result carries the use flag at index 0 and the new key list at index 1.
    use.set(row, ob[0]);
    xpaths.set(row, ob[1]);
    fireTableDataChanged();
  }

  /** Returns the corresponding set of lists containing extraction functions
   *    assosiated with each element.
   *    @return the corresponding extraction functions list
   */
  public LinkedList getXPaths(){
    return xpaths;
  }

  /** Returns the list of use flags
   *    @return the list of use flags
   */
  public LinkedList getUse(){
    return use;
  }

  /**   Returns the number of columns in the table.  2 are shown, the element
   *    and extraction functions.
   *    @return 2 
   */
  public int getColumnCount() {return 2;}

  /**   Returns the number of rows in the table.
   *    @return the number of elements in the model 
   */
  public int getRowCount() {
    return elements.size();
  }

  /**   Returns the value attatched to line and column
   */
  public Object getValueAt(int row, int column) {
    if(column==0){
      return elements.get(row);
    } else {
      LinkedList l = (LinkedList)xpaths.get(row);
      String str="";
      for(int i=0; i<l.size(); i++){
        // Keys are numbered from 1, so two keys show as " Key1: a Key2: b".
        str += " Key"+(i+1) + ": "+((GrammarKey)l.get(i)).getKey();
      }
      if(str.length()==0){
        str="";
      }
      return str;
    }
  }

  public Class getColumnClass(int column){
    return JTextField.class;
  }

  public String getColumnName(int column){
    if(column==0){
      return "Elements";
    } else {
      return "Keys";
    }
  }

  /**   Save current status for undo purposes.
   */
  public void undoInt(){
    uelements = new LinkedList();
    uelements.addAll(elements);
    uuse = new LinkedList();
    uuse.addAll(use);
    uxpaths = new LinkedList();
    for(int i=0; i<xpaths.size(); i++){
      // Each row's key list is cloned so that later edits to a row's list do not reach the saved
      // copy; the keys inside are shared.
      uxpaths.add(((LinkedList)xpaths.get(i)).clone());
    }
  }

  /**   Undo changes.  Replace current model with saved model
   */
  public void undo(){
    elements = uelements;
    xpaths = uxpaths;
    use = uuse;
    uelements = null;
    uuse = null;
  }

  /**   Clears the saved status.
   */
  public void clear(){
    uelements=null;
    uxpaths=null;
    uuse=null;
  }

  /**    Moves cell indicated by i up one notch.
   */
  public void up(int i){
    // Callers must pass i of at least 1; the same swap is applied to all three parallel lists.
    Object temp = elements.get(i-1);
    elements.set(i-1, elements.get(i));
    elements.set(i, temp);
    temp = xpaths.get(i-1);
    xpaths.set(i-1, xpaths.get(i));
    xpaths.set(i, temp);
    temp = use.get(i-1);
    use.set(i-1, use.get(i));
    use.set(i,temp);
    fireTableDataChanged();
  }

  /** Moves cell indicated by i one notch down.
   */
  public void down(int i){
    // Callers must pass i below last(); the same swap is applied to all three parallel lists.
    Object temp = elements.get(i+1);
    elements.set(i+1, elements.get(i));
    elements.set(i, temp);
    temp = xpaths.get(i+1);
    xpaths.set(i+1, xpaths.get(i));
    xpaths.set(i, temp);
    temp = use.get(i+1);
    use.set(i+1,use.get(i));
    use.set(i,temp);
    fireTableDataChanged();
  }

  /**    Exchange positions of pos and pres.
   *     @param pos first position
   *     @param pres final position
   */
  public void change(int pos, int pres){
    // The same swap is applied to all three parallel lists; passing equal positions leaves the
    // model unchanged.
    Object w = xpaths.get(pos);
    xpaths.set(pos, xpaths.get(pres));
    xpaths.set(pres,w);
    w= elements.get(pos);
    elements.set(pos, elements.get(pres));
    elements.set(pres,w);
    w=use.get(pos);
    use.set(pos, use.get(pres));
    use.set(pres,w);
    fireTableDataChanged();
  }

  /**    Returns the position of the last element.
   *     @return last element position
   */
  public int last(){
    // Returns -1 only if the lists are empty.
    return xpaths.size()-1;
  }

  /**   Inserts an element at position pos.
   *    @param pos position to insert element
   */
  public void insert(int pos){
    // A new row starts blank, with no keys and the use flag set.
    elements.add(pos,"");
    xpaths.add(pos, new LinkedList());
    use.add(pos, new Boolean(true));
    fireTableDataChanged();
  }

  /**   Deletes the element at position i.
   *    @param i position of the element to delete
   */
  public void delete(int i){
    elements.remove(i);
    xpaths.remove(i);
    use.remove(i);
    // Removing the only row leaves one blank row in its place, so the table never has zero rows.
    if(i==0&&elements.size()==0){
      elements.add("");
      xpaths.add(new LinkedList());
      use.add(new Boolean(true));
    }
    fireTableDataChanged();
  }
  
  /**  Only editable in column 0.
   */
  public boolean isCellEditable(int x, int y){
    // Column 1 holds the keys, which are changed through editCell instead of direct typing.
    if(y==1){
      return false;
    } else {
      return true;
    }
  }

  /**  Renames the element in the row, refusing names already used by
   *   another row.
   */
  public void setValueAt(Object value, int row, int column){
    // Names are compared after trimming, so " a" and "a" count as the same name; the row keeping
    // its own name is allowed, since indexOf then returns that row.
    int r = elements.indexOf(((String)value).trim());
    if(r!=row && r!=-1){
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
        "Element "+((String)value).trim()+" is already defined!",
        "Declaration error", JOptionPane.ERROR_MESSAGE);
    } else {
      elements.set(row, ((String)value).trim());
    }
    fireTableDataChanged();
  }
}
