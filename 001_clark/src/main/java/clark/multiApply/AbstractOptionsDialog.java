/*
 * A modal dialog where the user picks how the results of a multi-document tool run are written.
 * Output is either separate or one united document with a name. Mode is either overwriting the
 * inputs or creating new documents with an extension, and two "always" flags can be set. The
 * constructor builds the panels, then update() loads the parent doc panel's stored state by
 * selecting buttons and feeding synthetic action events through actionPerformed, so dependent
 * controls are enabled and shown by the same code that handles clicks. On OK the options are
 * checked and pushed back to the doc panel.
 */
package clark.multiApply;

import clark.editor.ClarkTextField;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AbstractOptionsDialog extends JDialog implements ActionListener {

	/**
	 * Index 0 is "Separate" and index 1 is "United"; OK handling, update() and isValidOptions read
	 * the choice by these indexes.
	 */
	private JRadioButton[] outputButtons = new JRadioButton[2];
	private ClarkTextField nameText;
	/**
	 * Index 0 is "Overwrite Input" and index 1 is "Create New", read by index in the same way as
	 * outputButtons.
	 */
	private JRadioButton[] modeButtons = new JRadioButton[2];
	private ClarkTextField extensionText;
	private JButton resetButton;
	private AbstractMultiApply parent;
	private JCheckBox save;
	private JCheckBox overwrite;
	private JPanel modePanel;
	
	public AbstractOptionsDialog(AbstractMultiApply parent){
		super(parent,"Result Options",true);
		this.parent=parent;
		JPanel optionsPanel=new JPanel();
		BoxLayout layout=new BoxLayout(optionsPanel,BoxLayout.Y_AXIS);
		optionsPanel.setLayout(layout);


		
		
		JPanel outputPanel=new JPanel();
		outputPanel.setBorder(BorderFactory.createTitledBorder("Output"));
		outputPanel.setLayout(new GridLayout(3,1));
		ButtonGroup outputGroup=new ButtonGroup();
		
		outputButtons[0]=new JRadioButton("Separate",true);
		outputButtons[0].addActionListener(this);
		outputGroup.add(outputButtons[0]);
		outputPanel.add(outputButtons[0]);		
		
		outputButtons[1]=new JRadioButton("United",false);
		outputButtons[1].addActionListener(this);
		// United can be chosen only when the tool, looked up by the parent's tool ID, does not
		// report union as disabled.
		outputButtons[1].setEnabled(!SIProvider.getDisableUnion(parent.getToolID()));
		outputGroup.add(outputButtons[1]);
		outputPanel.add(outputButtons[1]);		
		
		
		
		JPanel namePanel=new JPanel();
		
		JLabel nameLabel=new JLabel("Name: ");
		namePanel.add(nameLabel);
		nameText=new ClarkTextField(30);
		nameText.setEnabled(false);
		namePanel.add(nameText);
		outputPanel.add(namePanel);
		
		optionsPanel.add(outputPanel);
		
		
		
		
		
		modePanel=new JPanel();
		modePanel.setBorder(BorderFactory.createTitledBorder("Mode"));
		// When the tool cannot overwrite, "Overwrite Input" starts disabled and unselected,
		// "Create New" is selected, and the extension field and Reset start enabled; when it can,
		// the reverse holds.
		final boolean canOverwrite = SIProvider.canOverwrite(parent.getToolID());
		ButtonGroup modeGroup=new ButtonGroup();
		modePanel.setLayout(new GridLayout(3,1));
		
		modeButtons[0]=new JRadioButton("Overwrite Input",canOverwrite);
		modeButtons[0].setEnabled(canOverwrite);
		modeButtons[0].addActionListener(this);
		modeGroup.add(modeButtons[0]);
		modePanel.add(modeButtons[0]);		
		
		modeButtons[1]=new JRadioButton("Create New",!canOverwrite);
		modeButtons[1].addActionListener(this);
		modeGroup.add(modeButtons[1]);
		modePanel.add(modeButtons[1]);		
		
		
		JPanel extensionPanel=new JPanel();
		JLabel extensionLabel=new JLabel("Default Extension: ");
		extensionPanel.add(extensionLabel);
		extensionText=new ClarkTextField(10);
		extensionText.setEnabled(!canOverwrite);
		extensionPanel.add(extensionText);
		// The tool's default suffix; Reset restores this value, but update() later replaces it
		// with the doc panel's stored extension text.
		extensionText.setText(SIProvider.getExtensionSufix(parent.getToolID()));
		
		resetButton=new JButton("Reset");
		resetButton.addActionListener(this);
		resetButton.setEnabled(!canOverwrite);
		extensionPanel.add(resetButton);
		
		modePanel.add(extensionPanel);

		
		optionsPanel.add(modePanel);
		
		
		
		
		
		JPanel alwaysPanel=new JPanel();
		alwaysPanel.setBorder(BorderFactory.createTitledBorder("Always"));
		alwaysPanel.setLayout(new GridLayout(1,2));
		save=new JCheckBox("Always save",false);
		alwaysPanel.add(save);

		overwrite=new JCheckBox("Always overwrite",false);
		alwaysPanel.add(overwrite);

		optionsPanel.add(alwaysPanel);		
		
		getContentPane().add("North",optionsPanel);


		JPanel buttonPanel=new JPanel();
		JButton okButton=new JButton("OK");
		okButton.addActionListener(this);
		okButton.setDefaultCapable(true);
		buttonPanel.add(okButton);

		JButton cancelButton=new JButton("Cancel");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);

		getContentPane().add("South",buttonPanel);
		getRootPane().setDefaultButton(okButton);
		
		
		// Must run after every control exists, because the replayed events touch nameText,
		// modePanel, the extension controls and both checkboxes.
		update();
		
		pack();
		setLocationRelativeTo(parent);
		// The dialog is modal, so this call blocks until OK or Cancel disposes it.
		setVisible(true);
	}
	
	/**
	 * Dispatches on the action command, which for these buttons is their label text; update()
	 * sends the same strings, so changing a button label also needs the matching branch here
	 * changed.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand().equals("Separate")){
			nameText.setEnabled(false);
			modePanel.setVisible(true);
			pack();
			return;
		}
		if(e.getActionCommand().equals("United")){
			nameText.setEnabled(true);
			// The mode choice applies only to separate output, so the mode panel is hidden for
			// United and the dialog is repacked to its new size.
			modePanel.setVisible(false);
			pack();
			return;
		}
		// Overwriting inputs needs no new name, so the extension, Reset and both "always"
		// checkboxes are disabled.
		if(e.getActionCommand().equals("Overwrite Input")){
			extensionText.setEnabled(false);
			resetButton.setEnabled(false);
			overwrite.setEnabled(false);
                        save.setEnabled(false);
			return;
		}
		if(e.getActionCommand().equals("Create New")){
			extensionText.setEnabled(true);
			resetButton.setEnabled(true);
			overwrite.setEnabled(true);
                        save.setEnabled(true);
			return;
		}
		if(e.getActionCommand().equals("Reset")){
			extensionText.setText(SIProvider.getExtensionSufix(parent.getToolID()));
			return;
		}
		// Radio selections are mapped to MDefs codes, and the name and extension text are passed
		// as they stand, even when their fields are disabled.
		if(e.getActionCommand().equals("OK")){
			if(!isValidOptions()) return;
			int output;
			int mode;
			if(outputButtons[0].isSelected()) output=MDefs.OUTPUT_SEPARATE;
			else output=MDefs.OUTPUT_UNITED;
			if(modeButtons[0].isSelected()) mode=MDefs.MODE_OVERWRITE;
			else mode=MDefs.MODE_CREATENEW;
			String strName=nameText.getText();
			String strExtension=extensionText.getText();
			parent.getDocPanel().setOptions(output,strName,mode,strExtension,save.isSelected(),overwrite.isSelected());
			dispose();
			return;
		}
		if(e.getActionCommand().equals("Cancel")){
			dispose();
			return;
		}
	}
	
	/**
	 * United output needs a non-empty name; otherwise "Create New" needs a non-empty extension,
	 * and separate output with overwrite needs nothing. Text is compared to "" without trimming,
	 * so a value of only spaces passes.
	 */
	public boolean isValidOptions(){
		if(outputButtons[1].isSelected()){
			if(nameText.getText().equals("")){
				JOptionPane.showMessageDialog(this,"Please insert output name","No Name",JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		else if(modeButtons[1].isSelected()){
			if(extensionText.getText().equals("")){
				JOptionPane.showMessageDialog(this,"Please insert output name extension","No Extension",JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			
		}
		return true;
	}
	
	/**
	 * Any stored output other than OUTPUT_SEPARATE is shown as United. "Create New" is chosen if
	 * the stored mode is MODE_CREATENEW or the tool cannot overwrite, so a stored overwrite mode
	 * is ignored for such tools.
	 */
	private void update(){
		if(parent.getDocPanel().getStateOutput()==MDefs.OUTPUT_SEPARATE){
			outputButtons[0].setSelected(true);
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"Separate"));
			modePanel.setVisible(true);
		}
		else {
			outputButtons[1].setSelected(true);
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"United"));
			modePanel.setVisible(false);
		}
		pack();
		if(parent.getDocPanel().getStateMode()==MDefs.MODE_CREATENEW || !SIProvider.canOverwrite(parent.getToolID())){
			modeButtons[1].setSelected(true);
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"Create New"));
		}	
		else {
			modeButtons[0].setSelected(true);
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"Overwrite Input"));
		}
		// Text and checkbox values are loaded after the synthetic events, because those events
		// change only enabled and visible state, not values.
		nameText.setText(parent.getDocPanel().getNameText());
		extensionText.setText(parent.getDocPanel().getExtensionText());
		save.setSelected(parent.getDocPanel().getSaveOption());
		overwrite.setSelected(parent.getDocPanel().getOverwriteOption());
	}

}
