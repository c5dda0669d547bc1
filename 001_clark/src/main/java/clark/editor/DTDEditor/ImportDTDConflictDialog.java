/*
 * A modal dialog that asks how to resolve a naming conflict and stores the answer in the owner's
 * conflictSolution flags. The constructor makes sure a flag is preselected, builds one radio
 * button per strategy in a ButtonGroup, and shows itself. On Continue, actionPerformed makes only
 * the chosen flag among the first three true and calls discardNew, overwtiteOld or renameNew on
 * the owner, passing the DTD name captured at construction. Cancel only disposes the dialog.
 */
package clark.editor.DTDEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Opens a dialog with three radio button, user can specify one of this three solutions
 * to resolute the possible conflict (naming)
 */

public class ImportDTDConflictDialog extends JDialog implements ActionListener {
	private final String text =
		"There is a conflict in naming."
			+ "Choose one of the strategies below to avoid it : ";
	ButtonGroup group = new ButtonGroup();
	JRadioButton[] options;
	JPanel optionPanel;
	DTDEditorMainDialog dtdEditor;
	String dtdName;

	ImportDTDConflictDialog(DTDEditorMainDialog dtdEditor) {
		super(dtdEditor, true);
		/*make sure a conflictSolution has been exist!*/
		boolean ifSelected = false;
		// If no flag after index 0 is true, the Discard flag is switched on so the group starts
		// with a selection; for example {false,false,false} becomes {true,false,false}. The
		// buttons below read indices 0 to 2, so the array needs at least three entries.
		for (int i = 0; i < dtdEditor.conflictSolution.length; i++) {
			if (dtdEditor.conflictSolution[i] == true && i != 0) {
				ifSelected = true;
			}
		}
		if (!ifSelected) {
			dtdEditor.conflictSolution[0] = true;
		}
		this.dtdEditor = dtdEditor;
		// The name is read once here, so the call made on Continue uses the value newDTDName held
		// when the dialog was built.
		this.dtdName = dtdEditor.newDTDName;
		options = new JRadioButton[3];
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		//select an optionButton in group
		{
			optionPanel = new JPanel();
			optionPanel.setLayout(new BoxLayout(optionPanel, BoxLayout.Y_AXIS));
			optionPanel.setBorder(BorderFactory.createEtchedBorder());
			JPanel labelPanel = new JPanel();
			labelPanel.setBorder(BorderFactory.createEtchedBorder());
			labelPanel.setLayout(new FlowLayout());
			JLabel label = new JLabel(text);
			labelPanel.add(label);
			mainPanel.add(labelPanel, BorderLayout.NORTH);

			//First radio button
			options[0] = new JRadioButton("Discard New Definitions", dtdEditor.conflictSolution[0]);
			// Each button's starting state mirrors the owner's flag, so a strategy chosen earlier
			// is preselected the next time.
			group.add(options[0]);
			optionPanel.add(options[0]);
			options[0].setActionCommand("Discard");

			//Second radio button
			options[1] = new JRadioButton("Overwrite Old Definitions", dtdEditor.conflictSolution[1]);
			optionPanel.add(options[1]);
			group.add(options[1]);
			options[1].setActionCommand("Overwrite");

			//Third radio button
			options[2] = new JRadioButton("Rename New Definitions", dtdEditor.conflictSolution[2]);
			group.add(options[2]);
			options[2].setActionCommand("Rename");
			optionPanel.add(options[2]);
		}

		//OK and Cancel button
		{
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout());
			JButton ok = new JButton("Continue");
			ok.addActionListener(this);
			ok.setActionCommand("ok");
			buttonPanel.add(ok);

			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(this);
			cancel.setActionCommand("cancel");
			buttonPanel.add(cancel);

			mainPanel.add(optionPanel, BorderLayout.CENTER);
			mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		}

		getContentPane().add(mainPanel);
		pack();
		setLocationRelativeTo(getOwner());
		// Because the dialog is modal, setVisible does not return until the dialog is disposed.
		setVisible(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	public void actionPerformed(ActionEvent e) {
		// Only the first selected button is acted on; if none is selected, nothing changes and the
		// dialog stays open.
		if (e.getActionCommand().equals("ok")) {
			/*Discard*/
			if (options[0].isSelected()) {
				dtdEditor.conflictSolution[0] = true;
				dtdEditor.conflictSolution[1] = false;
				dtdEditor.conflictSolution[2] = false;
				dtdEditor.discardNew(dtdName);
				dispose();
				return;
			}
			/*Overwrite*/
			else if (options[1].isSelected()) {
				dtdEditor.conflictSolution[0] = false;
				dtdEditor.conflictSolution[1] = true;
				dtdEditor.conflictSolution[2] = false;
				dtdEditor.overwtiteOld(dtdName);
				dispose();
				return;
			}
			/*Rename*/
			else if (options[2].isSelected()) {
				dtdEditor.conflictSolution[0] = false;
				dtdEditor.conflictSolution[1] = false;
				dtdEditor.conflictSolution[2] = true;
				dtdEditor.renameNew(dtdName);
				dispose();
				return;
			}
		}
		// Cancel leaves conflictSolution as it stands, including any default the constructor set.
		if (e.getActionCommand().equals("cancel")) {
			dispose();
			return;
		}
	}
}
