/*
 * Shows a modal dialog that asks for an element or attribute name, either picked from a combo of
 * DTD choices or typed as a user name. The two radio buttons switch which input is visible.
 * actionPerformed routes every click by comparing its action command with the button texts, so a
 * button's label is also its command. showDialog preloads a default, then blocks until one of the
 * handlers calls dispose, and returns the chosen name.
 */
package clark.common;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.validator.Validator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ClarkNewDialog extends JDialog implements ActionListener {

	private JRadioButton userTags, dtdTags;

	private JComboBox selector;

	private ClarkTextField field;

	private JLabel label;

	/**
	 * Full list of choices; the "All" toggle reloads the combo from it.
	 */
	private Object[] all;

	/**
	 * Restricted list; the combo starts with it when it is non-null, and the "Valid" toggle
	 * reloads it.
	 */
	private Object[] valid;

	/**
	 * Cleared only when the combo was built from the full list because no valid list was given; it
	 * then gates creation of valButton.
	 */
	private boolean isShowingValid= true;

	private JButton valButton= null;

	/**
	 * Stays null when the dialog is cancelled or closed, so showDialog returns null in those
	 * cases.
	 */
	private String result= null;

	private boolean isAttribute= false;

	public ClarkNewDialog(boolean attribute, Object[] allChoices, Object[] validCh, String title) {
		this(allChoices, validCh, title, false, attribute);
	}

	public ClarkNewDialog(Object[] allChoices, Object[] validCh, String title) {
		this(allChoices, validCh, title, false, false);
	}

	public ClarkNewDialog(Object[] allChoices, Object[] validCh, String title, boolean putComment) {
		this(allChoices, validCh, title, putComment, false);
	}

	public ClarkNewDialog(Object[] allChoices, Object[] validCh, String title, boolean putComment, boolean attribute) {
		super(ClarkEditor.clarkFrame, title, true); //lock to the Frame
		isAttribute= attribute;

		this.all= allChoices;
		this.valid= validCh;
		ButtonGroup chGroup= new ButtonGroup();
		JPanel chPanel= new JPanel();
		// A null or empty choice list starts the dialog in user mode, with the DTD radio disabled
		// and the combo hidden.
		boolean hasDTDTags= allChoices != null && allChoices.length > 0;

		dtdTags= new JRadioButton("DTD " + (isAttribute ? "Attribute" : "Element"), hasDTDTags);
		dtdTags.addActionListener(this);
		chPanel.add(dtdTags);
		chPanel.add(new JLabel(" "));
		userTags= new JRadioButton("User " + (isAttribute ? "Attribute" : "Element"), !hasDTDTags);
		userTags.addActionListener(this);
		chPanel.add(userTags);
		chGroup.add(dtdTags);
		chGroup.add(userTags);

		if (!hasDTDTags)
			dtdTags.setEnabled(false);

		JPanel inPanel= new JPanel();

		field= new ClarkTextField();
		field.setPreferredSize(new Dimension(200, 22));
		field.setVisible(!hasDTDTags);
		label= new JLabel();
		if (validCh != null)
			label.setText("Valid " + (isAttribute ? "Attributes" : "Tags") + " :");
		else
			if (allChoices != null)
				label.setText("All " + (isAttribute ? "Attributes" : "Tags") + " :");
			else
				label.setText("User " + (isAttribute ? "Attribute" : "Tag") + " :");

		inPanel.add(label);

		inPanel.add(field);
		inPanel.add(new JLabel(" "));

		// When both arrays are null, selector stays null, and the user-mode branches check for
		// that.
		if (valid != null)
			selector= new JComboBox(valid);
		else
			if (allChoices != null) {
				selector= new JComboBox(all);
				isShowingValid= false;
			}

		// The combo is only placed in the panel when a full list exists; a combo built from the
		// valid list alone is never added.
		if (allChoices != null) {
			selector.setVisible(hasDTDTags);
			selector.setPreferredSize(new Dimension(200, 22));
			inPanel.add(selector);
		}

		JPanel butPanel= new JPanel();
		JButton okButton= new JButton("OK");
		okButton.addActionListener(this);
		okButton.setDefaultCapable(true);
		butPanel.add(okButton);

		// The toggle button exists only when the combo shows the valid list and a full list is
		// available. Its text flips between "All …" and "Valid …", and each click runs the
		// matching branch below.
		if (isShowingValid && all != null) {
			valButton= new JButton("All " + (isAttribute ? "Attributes" : "Tags"));
			valButton.addActionListener(this);
			butPanel.add(valButton);
		}

		JButton button= new JButton("Cancel");
		button.addActionListener(this);
		butPanel.add(button);

		if (putComment && !isAttribute) {
			button= new JButton("Insert Comment");
			button.addActionListener(this);
			butPanel.add(button);
		}
		getContentPane().add("North", chPanel);
		getContentPane().add("Center", inPanel);
		getContentPane().add("South", butPanel);
		this.getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(ClarkEditor.clarkFrame);
		if (selector != null && selector.isVisible())
			selector.requestFocus();
		else
			field.requestFocus();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("DTD " + (isAttribute ? "Attribute" : "Element"))) {
			selector.setVisible(true);
			field.setVisible(false);
			if (isShowingValid)
				label.setText("Valid " + (isAttribute ? "Attributes" : "Tags") + " :");
			else
				label.setText("All " + (isAttribute ? "Attributes" : "Tags") + " :");
			if (valButton != null)
				valButton.setEnabled(true);
			selector.requestFocus();
		}
		else if (e.getActionCommand().equals("User " + (isAttribute ? "Attribute" : "Element"))) {
			if (selector != null)
				selector.setVisible(false);
			field.setVisible(true);
			label.setText("User " + (isAttribute ? "Attribute" : "Tag") + " :");
			if (valButton != null)
				valButton.setEnabled(false);
			field.requestFocus();
		}
		else if (e.getActionCommand().equals("OK")) {

			if (userTags.isSelected()) {

				String input= field.getText().trim();
				if (input.length() == 0) {
					JOptionPane.showMessageDialog(this, "Empty names not allowed!", "Invalid " + (isAttribute ? "attribute" : "tag") + " name", JOptionPane.ERROR_MESSAGE);
					return;
				} else {
					// -1 means the name passed; any other value is the index of the offending
					// character, used to quote that character in the error message.
					int testResult= Validator.testName(input);
					if (testResult != -1) {
						JOptionPane.showMessageDialog(this, "Invalid character in " + (isAttribute ? "attribute" : "tag") + " name '" + input + "' at position: " + testResult + ", char: '" + input.charAt(testResult) + "'!", "Invalid Character in " + (isAttribute ? "attribute" : "tag") + " name", JOptionPane.ERROR_MESSAGE);
						return;
					}
					else
						result= input;
				}
			} else
				result= (String) selector.getSelectedItem();
			// Ends the modal wait in showDialog.
			dispose();
		}

		else if (e.getActionCommand().equals("Cancel"))
			dispose();

		else if (e.getActionCommand().equals("Valid " + (isAttribute ? "Attributes" : "Tags"))) {
			selector.removeAllItems();
			for (int i= 0; i < valid.length; i++)
				selector.addItem(valid[i]);
			valButton.setText("All " + (isAttribute ? "Attributes" : "Tags"));
			label.setText("Valid " + (isAttribute ? "Attributes" : "Tags") + " :");
			selector.requestFocus();
			pack();
		}
		// A plain if, not else-if, is harmless here. The command string was fixed when the event
		// fired, so after the "Valid" branch relabels the button to "All …", this test still sees
		// "Valid …" and does not run.
		if (e.getActionCommand().equals("All " + (isAttribute ? "Attributes" : "Tags"))) {
			selector.removeAllItems();
			for (int i= 0; i < all.length; i++)
				selector.addItem(all[i]);
			valButton.setText("Valid " + (isAttribute ? "Attributes" : "Tags"));
			label.setText("All " + (isAttribute ? "Attributes" : "Tags") + " :");
			selector.requestFocus();
			pack();
		}
		if (e.getActionCommand().equals("Insert Comment")) {
			// A marker value returned instead of a name, telling the caller to insert a comment.
			result= "<!-->";
			dispose();
		}
	}

	/**
	 * defValue is preselected in the combo when a full list exists, and it is always put into the
	 * text field. setVisible blocks because the dialog is modal. A blank result is turned into
	 * null.
	 */
	public String showDialog(String defValue) {
		if (defValue != null) {
			if (all != null)
				selector.setSelectedItem(defValue);
			field.setText(defValue);
		}
		super.setVisible(true);
		if (result != null && result.trim().length() == 0)
			return null;
		return result;
	}
}
