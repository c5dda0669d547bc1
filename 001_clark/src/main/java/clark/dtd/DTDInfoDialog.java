/*
 * Modal dialog that asks for a name and a default DOCTYPE for a DTD. showDialog blocks until the
 * dialog closes and returns result. Save with a non-blank name passes the DTD, the chosen tag and
 * the name to Memory.getMemory().insertDTD and keeps its return value; Cancel or closing the
 * window leaves result null.
 */
package clark.dtd;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A Dialog for getting information about a DTD
 */
public class DTDInfoDialog extends JDialog implements ActionListener {
	private ClarkTextField nameText;
	private JComboBox tagList;
	/**
	 * Stays null unless Save got past the name check.
	 */
	private String result = null;
	private DTD dtd;

	public DTDInfoDialog(DTD data, String defName, String defDoctype) {
		super(ClarkEditor.clarkFrame, "DTD Info", true);
		dtd = data;

		getContentPane().setLayout(new BorderLayout());

		JPanel centerPanel = new JPanel(new GridLayout(2, 2, 3, 3));

		centerPanel.add(new JLabel("DTD Name : "));
		nameText = new ClarkTextField();
		if (defName != null) nameText.setText(defName);
		centerPanel.add(nameText);

		centerPanel.add(new JLabel("Default DOCTYPE : "));
		LinkedList allTags = data.getAllTags();
		tagList = new JComboBox(allTags.toArray());
		// The suggested doctype is preselected only when it is one of the DTD's tags; otherwise
		// the first tag is shown.
		if (defDoctype != null && allTags.indexOf(defDoctype) != -1)
			tagList.setSelectedItem(defDoctype);
		else tagList.setSelectedIndex(0);

		centerPanel.add(tagList);

		getContentPane().add(centerPanel, "Center");

		// let's make the buttons
		JPanel buttons = new JPanel();
		JButton okBut = new JButton("Save");
		okBut.addActionListener(this);
		buttons.add(okBut);
		JButton noBut = new JButton("Cancel");
		noBut.addActionListener(this);
		buttons.add(noBut);

		getContentPane().add(buttons, "South");

		pack();
	}

	public String showDialog() {

		setLocationRelativeTo(getOwner());
		// The dialog is modal, so this call returns only after dispose, when result is final.
		setVisible(true);
		return result;
	}

	public void actionPerformed(ActionEvent event) {
		// Buttons are told apart by action command, which defaults to the button label, so
		// renaming a button breaks this check.
		if (event.getActionCommand().equals("Save")) {
			String newName = nameText.getText().trim();
			// A blank or whitespace-only name shows a warning and leaves the dialog open.
			if (newName.length() == 0) {
				JOptionPane.showMessageDialog(
					ClarkEditor.clarkFrame,
					"Invalid name specified in field 'DTD Name'!",
					"Invalid Name",
					JOptionPane.WARNING_MESSAGE);
				return;
			}
			String docType = (String) tagList.getSelectedItem();
			result = Memory.getMemory().insertDTD(dtd, docType, newName);
			dispose();
		}
		if (event.getActionCommand().equals("Cancel")) {
			dispose();
		}
	}
}
