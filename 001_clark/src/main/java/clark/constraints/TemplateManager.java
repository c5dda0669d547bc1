/*
 * Provides a modal dialog for editing a list of regular-expression template strings. Changes are
 * made on a working copy. OK copies the working list back into the vector the caller passed in,
 * while Cancel sets templates to null and leaves the caller's vector untouched. Each new or edited
 * template must build a CharFDA without error before it is stored, and it is stored trimmed.
 */
package clark.constraints;

import clark.common.ClarkDialog;
import clark.fa.CharFDA;
import clark.tfsa.TripleFSAEngine;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A class designed for manipulating regExp templates 
 */
class TemplateManager extends JDialog implements ActionListener{
	private Vector templates, workTemplates;
	private JList list;

	/**
	 * A null vector is replaced by a new one that the caller cannot see, so results are then
	 * reported only through showDialog.
	 */
	public TemplateManager(JDialog parent, Vector temps){
		super(parent, "Templates Manager", true);
		if(temps==null)temps=new Vector();
		templates=temps;
		workTemplates=new Vector();
		for(int i=0; i<temps.size(); i++)
			workTemplates.add(temps.get(i));
		JPanel mainPanel=new JPanel(new BorderLayout());
		list=new JList(workTemplates);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mainPanel.add(new JScrollPane(list), BorderLayout.CENTER);
		// Six grid rows: the empty label acts as a spacer between Remove and Cancel.
		GridLayout gridLayout=new GridLayout(6,1);
		gridLayout.setVgap(3);
		JPanel buttons=new JPanel(gridLayout);
		buttons.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		JButton newButton=new JButton("New");
		newButton.addActionListener(this);
		buttons.add(newButton);
		JButton editButton=new JButton("Edit");
		editButton.addActionListener(this);
		buttons.add(editButton);
		JButton removeButton=new JButton("Remove");
		removeButton.addActionListener(this);
		buttons.add(removeButton);
		buttons.add(new JLabel());
		JButton cancelButton=new JButton("Cancel");
		cancelButton.addActionListener(this);
		buttons.add(cancelButton);
		JButton okButton=new JButton("OK");
		okButton.addActionListener(this);
		buttons.add(okButton);
		mainPanel.add(buttons, BorderLayout.EAST);
		getContentPane().add(mainPanel);
		pack(); setSize(250, 200);
		setLocationRelativeTo(parent);
	}
	/**
	 * setVisible blocks until the modal dialog is disposed. The result is true only if templates
	 * is still set and not empty, so Cancel, or OK on an empty list, gives false.
	 */
	public boolean showDialog(){
		setVisible(true);
		return (templates!=null&&templates.size()>0);
	}
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand().equals("Cancel")){
			templates=null;
			dispose();
		}
		else if(e.getActionCommand().equals("OK")){
			// Clears and refills the caller's own vector, so the caller sees the new list through
			// the object it passed in.
			templates.clear();
			for(int i=0; i<workTemplates.size(); i++)
				templates.add(workTemplates.get(i));
			dispose();
		}
		else if(e.getActionCommand().equals("New")){
			ClarkDialog dialog=new ClarkDialog(this, "New Template");
			String newTempl=dialog.showDialog(
				"Please type the template:", null
			);
			if(newTempl==null||newTempl.trim().length()==0)return;
			String error=isValidTemplate(newTempl);
			if(error!=null){
				JOptionPane.showMessageDialog(
					this, "Incorrect template!\n"+error
				);
				return;
			}
			workTemplates.add(newTempl.trim());
			// setListData rebuilds the JList from the vector, so the display reflects the change.
			list.setListData(workTemplates);
		}
		else if(e.getActionCommand().equals("Edit")){
			int index=list.getSelectedIndex();
			if(index==-1)return;
			ClarkDialog dialog=new ClarkDialog(this, "Edit Template");
			String newTempl=dialog.showDialog(
				"Please edit the template:", 
				(String)list.getSelectedValue()
			);
			if(newTempl==null||newTempl.trim().length()==0)return;
			String error=isValidTemplate(newTempl);
			if(error!=null){
				JOptionPane.showMessageDialog(
					this, "Incorrect template!\n"+error
				);
				return;
			}
			workTemplates.setElementAt(newTempl.trim(), index);
			list.setListData(workTemplates);
		}
		else if(e.getActionCommand().equals("Remove")){
			int index=list.getSelectedIndex();
			if(index==-1)return;
			workTemplates.remove(index);
			list.setListData(workTemplates);
		}
	}
	private String isValidTemplate(String temp){
		try{
			// The automaton is built only to test the template. A failure's message is returned as
			// the error text, and null means the template is valid.
			new CharFDA(temp, "EMPTY", TripleFSAEngine.se, false);
		}catch(Exception e){return e.getMessage();}
		return null;
	}
}
