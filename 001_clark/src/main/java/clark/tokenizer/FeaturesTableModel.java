/*
 * Adapts a FeatureSelectorManager to a six-column Swing table. Row count, cell reads and cell
 * writes all go to that manager, and each write fires a whole-table change so every row repaints.
 * Columns 0 and 3 are read-only and the other four can be edited.
 */
package clark.tokenizer;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

/**
* Model for Features Table.
* It uses model from the <code>FeatureSelectorManager</code> class.
*/
public class FeaturesTableModel extends AbstractTableModel{

    private FeatureSelectorManager model;

    /**
    * Constructor for the <code>FeaturesTableModel</code>.
    *
    * @param      model_  Model of Features Selector
    */
	public FeaturesTableModel(FeatureSelectorManager model_){
		model = model_;
	}
   
    public FeatureSelectorManager getModel(){
		return model;
    }

	public void clearListeners(){
		// Replacing the inherited listener list drops every registered listener at once, so this
		// model stops notifying any table it was attached to.
		listenerList = new EventListenerList();
	}


	public int getColumnCount(){
	  return 6;
	}
	
	public int getRowCount(){
		return model.countRows();
	}

	public void setValueAt(Object aValue, int row, int column){
      	model.setValueAt(aValue, row, column);
		fireTableDataChanged();
	}    

	/**
	 * Lets callers that change the manager directly force the same full refresh that setValueAt
	 * does.
	 */
	public void update(){
		fireTableDataChanged();
	}

	
	public Object getValueAt(int row, int col){
      return model.getValueAt(row, col);
    }

	/**
	 * Boolean columns 2, 4 and 5 get JTable's default check-box renderer and editor; column 1 and
	 * the rest report component classes, so any editors for them must be registered by class on
	 * the table.
	 */
	public Class getColumnClass(int c){
		switch(c){
			case 1: return JComboBox.class;
			case 2: return java.lang.Boolean.class;
			case 4: return java.lang.Boolean.class;
			case 5: return java.lang.Boolean.class;
			default: return JTextField.class;
		}
    }

	public String getColumnName(int c){
		switch(c){
			case 0: return "Element";
			case 1: return "Tokenizer";
			case 2: return "Is Number";
			case 3: return "Element Value";
			case 4: return "Before";
			case 5: return "After";
		}
		return "";
	}

	public boolean isCellEditable(int row, int col){
      if(col==0 || col==3)
        return false;
      return true;
    }
}
