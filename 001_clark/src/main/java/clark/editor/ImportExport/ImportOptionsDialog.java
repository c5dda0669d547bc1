/*
 * Shows a modal dialog that collects how an import should treat name collisions, plus up to three
 * optional yes/no choices. Because the dialog is modal and shown from inside the constructor, the
 * constructor returns only after OK, Cancel or closing the window, so callers read getIsOK,
 * getOptionsMode and the getIsCheck methods on the returned object. OK copies the selected radio
 * button into optionsMode; Cancel leaves it unchanged. The static getImportedName then turns a
 * chosen mode into the name to use for one colliding item, prompting the user where the mode asks
 * for that.
 */
package clark.editor.ImportExport;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ImportOptionsDialog extends JDialog implements ActionListener {

	/**
	 * Used to centre the dialog over the window that opened it.
	 */
	private JDialog parent;
	/**
	 * Stays 0 when the dialog was built without overwrite options or was cancelled, and 0 matches
	 * none of the mode constants below.
	 */
	private short optionsMode;

	/**
	 * Null unless overwrite options were requested; setOptionsMode relies on this to skip reading
	 * them.
	 */
	private JRadioButton[] button;
	/**
	 * Each checkbox is created only when its title is non-null, so the getters below report false
	 * for any that was not shown.
	 */
	private JCheckBox check1;
	private JCheckBox check2;
	private JCheckBox check3;
	
	/**
	 * False by default, so closing the window without pressing either button reads as Cancel.
	 */
	private boolean isOK = false;
	
	/**
	 * Values stored in optionsMode and passed to getImportedName.
	 */
	public final static short OVERWRITE_ALL = 1;
	public final static short DONOT_OVERWRITE_ALL_SKIP = 2;
	public final static short DONOT_OVERWRITE_ALL_NEW_NAME = 3;
	public final static short ASK_FOREACH = 4;
	public final static short NOT_SELECTED = 5;
	
	//show simple dialog with the overwrite options only
	public ImportOptionsDialog(JDialog parent) {
		super(parent, "Loading Options", true);
		this.parent = parent;
		showDialog(true, null, null, null);
	}
	
	//show dialog with additional parameters
	public ImportOptionsDialog(JDialog parent, boolean overwriteOptions, String titleCheck1, String titleCheck2, String titleCheck3) {
		super(parent, "Loading Options", true);
		this.parent = parent;
		showDialog(overwriteOptions, titleCheck1, titleCheck2, titleCheck3);
	}
	
	private void showDialog(boolean overwriteOptions, String titleCheck1, String titleCheck2, String titleCheck3) {
		
		// One grid row per control, so the panel fits exactly: with overwrite options and two
		// titles this gives 4 + 2 = 6 rows.
		int gridRows = 0;
		//Panel with Options
		if(overwriteOptions) { //add overwrite options
			gridRows = 4;
		}
		gridRows += getAdditionalRows(titleCheck1, titleCheck2, titleCheck3);
		
		JPanel optionsPanel = new JPanel(new GridLayout(gridRows,1));
			optionsPanel.setBorder(BorderFactory.createTitledBorder("Choose mode"));

        if(overwriteOptions) {
        	
			// The buttons share a ButtonGroup and the first starts selected, so exactly one mode
			// is selected at any moment.
			button = new JRadioButton[4];
			button[0] = new JRadioButton("Overwrite all", true);
			button[1] = new JRadioButton("Do not overwrite all (Skip)", false);
			button[2] = new JRadioButton("Do not overwrite all (New Name)", false);
			button[3] = new JRadioButton("Ask for each", false);
		
			final ButtonGroup group = new ButtonGroup();
			group.add(button[0]);
			group.add(button[1]);
			group.add(button[2]);
			group.add(button[3]);
			
			optionsPanel.add(button[0]);
			optionsPanel.add(button[1]);
			optionsPanel.add(button[2]);
			optionsPanel.add(button[3]);
        }
        
        if(titleCheck1!=null) {
			check1 = new JCheckBox(titleCheck1, false);
			optionsPanel.add(check1);
        }
        if(titleCheck2!=null) {
			// The second and third checkboxes start ticked, unlike the first.
			check2 = new JCheckBox(titleCheck2, true);
				check2.addActionListener(this);
				// The action command is the title text, so actionPerformed reacts to this box only
				// when its title is exactly "Restore group structure".
				check2.setActionCommand(titleCheck2);
			optionsPanel.add(check2);
        }
        if(titleCheck3!=null) {
			check3 = new JCheckBox(titleCheck3, true);
				check3.addActionListener(this);
			optionsPanel.add(check3);
        }
        
		JPanel buttonsPanel = new JPanel();
			JButton buttonOK = new JButton("OK");
				buttonOK.addActionListener(this);
			buttonsPanel.add(buttonOK);
			JButton buttonCancel = new JButton("Cancel");
				buttonCancel.addActionListener(this);
			buttonsPanel.add(buttonCancel);
			
		// Adding with a position string places the options above and the OK/Cancel buttons below
		// in the content pane's layout.
		getContentPane().add("North", optionsPanel);
		getContentPane().add("South", buttonsPanel);

		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(buttonOK);

		pack();

		setLocationRelativeTo(parent);
		// This call blocks until dispose runs, because the dialog is modal.
		setVisible(true);
	}

	/**
	 * Counts the non-null titles, one row per checkbox that will be shown.
	 */
	private int getAdditionalRows(String titleCheck1, String titleCheck2, String titleCheck3) {
		int rows = 0;
        if(titleCheck1 != null) {
        	rows++;
        }
        if(titleCheck2 != null) {
        	rows++;
        }
        if(titleCheck3 != null) {
        	rows++;
        }
		return rows;
	}
	/**
	 * Both buttons are told apart by their default action commands, which equal their labels "OK"
	 * and "Cancel".
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("OK")) {
			isOK = true;
			setOptionsMode();
			dispose();
		} else if(e.getActionCommand().equals("Cancel")) {
			isOK = false;
			dispose();
		} else if(e.getActionCommand().equals("Restore group structure")) {
			// Enables the third checkbox only while the second one is ticked.
			check3.setEnabled(check2.isSelected());
		}
	}

	/**
	* Sets the mode for loading options when the modelsNames collide with the case models Names
	*/
	private void setOptionsMode() {
		if(button == null) {
			return;
		}
		if(button[0].isSelected()) {
			optionsMode = OVERWRITE_ALL;
		}	else if(button[1].isSelected())	{
			optionsMode = DONOT_OVERWRITE_ALL_SKIP;
		}	else if(button[2].isSelected())	{
			optionsMode = DONOT_OVERWRITE_ALL_NEW_NAME;
		}	else if(button[3].isSelected())	{
			optionsMode = ASK_FOREACH;
		}	else {
			optionsMode = NOT_SELECTED;
		}
	}

	/**
	*@return the overwrite mode
	*/
	public  short getOptionsMode() {
		return optionsMode;
	}

	public boolean getIsCheck1Selected() {
		if(check1 != null) {
			return check1.isSelected();
		} else {
			return false;
		}
	}
	
	public boolean getIsCheck2Selected() {
		if(check2 != null) {
			return check2.isSelected();
		} else {
			return false;
		}
	}

	public boolean getIsCheck3Selected() {
		if(check3 != null) {
			return check3.isSelected();
		} else {
			return false;
		}
	}
	
	public boolean getIsOK() {
		return isOK;
	}
	
	/**
	 * Returns null to mean skip the item, otherwise the name to save under; isCancel[0] is written
	 * only when a new name is requested, so callers should check it only in that case and pass an
	 * array of at least one element.
	 */
	public static String getImportedName(String name, short optionsMode, String toolName, boolean[] isCancel) {
		if(optionsMode == DONOT_OVERWRITE_ALL_SKIP) {
			return null; //do not overwrite
		} else if(optionsMode == OVERWRITE_ALL) {
			return name; //overwrite
		} else if(optionsMode == ASK_FOREACH || optionsMode == DONOT_OVERWRITE_ALL_NEW_NAME) {
			boolean isNewName = true;
			if(optionsMode == ASK_FOREACH) {
				// In ASK_FOREACH mode, answering No (or closing the prompt) falls through to
				// asking for a new name instead of skipping.
				String confirmationMessage = "Do you want to overwrite the "+ toolName +" - " + name + "?";
				if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, confirmationMessage, "Confirmation Message", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					isNewName = false; //if the user selected to overwrite
				}
			}
			if(isNewName) { //ask for new name
				ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame,"The "+toolName+" Name Already In Use!");
				String newName = inDialog.showDialog("Please enter a new name for the "+toolName+" :", name, true);
				isCancel[0] = inDialog.isCancel();
				return newName;
			} else { //The user selected to overwrite
				return name;
			}
		}
		// Any other value, including 0 from a dialog without overwrite options, keeps the original
		// name and so overwrites.
		return name;
	}
	
}
