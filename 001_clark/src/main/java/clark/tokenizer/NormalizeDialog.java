/*
 * Modal dialog that edits a character-normalization map through a NormalizeManager table, with a
 * combo for a default category above it. The constructor keeps the non-empty category names, and
 * setVisible(true) builds the whole UI and then blocks until the dialog closes. OK stores the
 * manager's map as the result and takes the combo's choice as the default category. Cancel leaves
 * the result null and sets the default category to null. Callers read getResult and
 * getDefaultCategory once setVisible returns.
 */
package clark.tokenizer;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class NormalizeDialog extends JDialog implements ActionListener{
	/**
	 * Stays null unless OK is pressed, so a null result after the dialog closes means Cancel or
	 * the window was closed.
	 */
	private HashMap<Character, String> retResult;
	private NormalizeManager model;
	private JTable table;
	private Vector<String> box;
	private JComboBox defaultCategory;
	/**
	 * Holds the initial default category until OK replaces it with the combo choice or Cancel sets
	 * it to null; closing the window leaves the initial value.
	 */
	private String defaultCategory_value;

    public HashMap<Character, String> getResult(){
		return retResult;
    }


	public String getNormCat(){
		return "";
	}

	public NormalizeDialog(NormalizeManager model, String name, LinkedList<String> tcat,String defaultCategory){
		super(ClarkEditor.clarkFrame,"Normalization - "+name,true);
		defaultCategory_value = defaultCategory;
		this.model = model;
		retResult = null;

		box = new Vector<String>();

		// Empty names are dropped, so neither combo offers an empty entry.
		for(int i=0; i<tcat.size(); i++){
			String str = tcat.get(i);
			if(str.equals("")==false)
				box.add(str);
		}
	}

    public void actionPerformed(ActionEvent e){
		//simula invio
        if(table!=null){
			int row = table.getEditingRow();
			int col = table.getEditingColumn();

			if(row!=-1 && col!=-1)
			if(table.getCellEditor(row,col)!=null){
       			Object ob = table.getCellEditor(row,col).getCellEditorValue();
        		table.getModel().setValueAt(ob,row,col);
        		table.getCellEditor(row,col).cancelCellEditing();
			}
		}


        if(e.getActionCommand().equals("OK")){
	        // This is the manager's working map itself (getNormValue returns its field), not a
	        // copy.
	        retResult = model.getNormValue();
    	    defaultCategory_value = (String)defaultCategory.getSelectedItem();
			dispose();
			return;
		}
        if(e.getActionCommand().equals("Cancel")){
        	defaultCategory_value = null;
			dispose();
			return;
		}
    }

    public void setVisible(boolean visible){
        if(!visible){
            super.setVisible(false);
            return;
        }


		// Built from a clone taken before the blank is inserted below, so the default-category
		// combo never offers the blank.
		defaultCategory = new JComboBox((Vector)box.clone());
		defaultCategory.setSelectedItem(defaultCategory_value);

		// The blank first entry in the column-4 choices means no new category; NormalizeManager
		// removes an entry when the blank is chosen and the char still maps to itself.
		box.add(0," ");

		
		JPanel panTop = new JPanel();
		panTop.add(new JLabel("Default Category"));
		panTop.add(defaultCategory);

        getContentPane().setLayout(new BorderLayout());

        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setRowSelectionAllowed(false);

        // The model reports ClarkTextField for every column except 4, so the editable text columns
        // 2 and 3 use this editor, which starts on a single click.
        table.setDefaultEditor(ClarkTextField.class,
                               new DefaultCellEditor(ClarkTextField.createTableField()));
        ((DefaultCellEditor)table.getDefaultEditor(ClarkTextField.class)).setClickCountToStart(1);


        // Column 4 gets its own combo editor with the blank followed by the categories, overriding
        // the class-based lookup for JComboBox.
        table.getColumnModel().getColumn(4).
                setCellEditor(new DefaultCellEditor(
                new JComboBox(box)));


        table.setRowHeight(22);

        table.setFont(SysInfo.getInstance().getTableViewFont());

        JScrollPane pane= new JScrollPane(table);

        getContentPane().add("Center",pane);

        JPanel pan = new JPanel(new FlowLayout());
        JButton but = new JButton("OK");
        but.addActionListener(this);
        pan.add(but);
        but = new JButton("Cancel");
        but.addActionListener(this);
        pan.add(but);

        getContentPane().add("South",pan);
		
		getContentPane().add("North",panTop);

        pack();
        setLocationRelativeTo(getOwner());
        super.setVisible(true);
    }

	
	public String getDefaultCategory(){
		return defaultCategory_value;
	}
}
