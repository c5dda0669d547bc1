/*
 * A text field for editing cells in the three tables of a DTDEditorHelpDialog; releasing the right
 * button opens a popup of editing commands plus DTD keywords that suit the cell being edited.
 * processMouseEvent reads the dialog's selected tab and that table's editing column to choose the
 * keyword group: content-model tokens for column 1 of tab 0, attribute types for column 1 of tab
 * 1, and default-value keywords for column 2 of tab 1. Each menu item reports to actionPerformed,
 * which inserts keyword text through updateText at the caret of the current table's editor
 * component and passes every other command to the parent class.
 */
package clark.editor.DTDEditor;

import clark.editor.ClarkTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Extend ClarkTextField. With an right-button mouse event, will invoke a popup menu
 * which have different items based on what kind of fields user wants to edit.
 * Update the values of element content, attribute type, attribute default value in
 * texfield
 */

public class DTDEditorTextField extends ClarkTextField implements ActionListener {

	/**
	 * The owner dialog, set once by the constructor, whose tabs and tables are read on each popup
	 * and each insertion.
	 */
	DTDEditorHelpDialog dtdEditor;

	public DTDEditorTextField(DTDEditorHelpDialog dtdEditor) {
		super();
		this.dtdEditor = dtdEditor;
	}

	protected void processMouseEvent(MouseEvent e) {
		// Three conditions must all hold: the third mouse button's modifier bit, the single event
		// ID 502, and an editable field, so other right-button events fall through to runSuper.
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0 && e.getID() == 502 && isEditable()) {
			//textfield must be editable => one click on the cell
			int editingColumn = 0;
			// Tab indices 0, 1 and 2 map to the tags, attributes and entities tables; any other
			// index leaves editingColumn at 0, so only the common items appear.
			int currentTab = dtdEditor.tabs.getSelectedIndex();
			switch (currentTab) {
				case 0 : editingColumn = dtdEditor.allTagsTable.getEditingColumn();
					break;
				case 1 : editingColumn = dtdEditor.allAttributesForElementTable.getEditingColumn();
					break;
				case 2 : editingColumn = dtdEditor.allEntitiesTable.getEditingColumn();
					break;
			}
			// A fresh menu is built on every qualifying event, and the first seven items are shown
			// for every tab and column.
			JPopupMenu pop = new JPopupMenu();
			JMenuItem item = new JMenuItem("Cut");
			pop.add(item);
			item.addActionListener(this);
			item = new JMenuItem("Copy");
			pop.add(item);
			item.addActionListener(this);
			item = new JMenuItem("Paste");
			pop.add(item);
			item.addActionListener(this);
			item = new JMenuItem("Delete");
			pop.add(item);
			item.addActionListener(this);
			pop.addSeparator();
			item = new JMenuItem("Select All");
			pop.add(item);
			item.addActionListener(this);
			pop.addSeparator();
			item = new JMenuItem("Edit");
			pop.add(item);
			item.addActionListener(this);
			pop.addSeparator();
			item = new JMenuItem("Insert Symbol");
			pop.add(item);
			item.addActionListener(this);
			//popup menu for tags tab
			if (currentTab == 0 && editingColumn == 1) {
				// Column 1 of the tags tab gets the content-model keywords and operators, each
				// inserted exactly as labelled.
				pop.addSeparator();
				item = new JMenuItem("ANY");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("EMPTY");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("#PCDATA");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem(",");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("|");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("?");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("*");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("+");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("(");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem(")");
				item.addActionListener(this);
				pop.add(item);
			}
			//popup menu for attribute tab 1st column :Attribute Type
			if (currentTab == 1 && editingColumn == 1) {
				// Column 1 of the attributes tab gets the attribute type keywords.
				pop.addSeparator();
				item = new JMenuItem("CDATA");
				pop.add(item);
				item.addActionListener(this);
				item = new JMenuItem("ID");
				pop.add(item);
				item.addActionListener(this);
				item = new JMenuItem("IDREF");
				pop.add(item);
				item.addActionListener(this);
				item = new JMenuItem("IDREFS");
				pop.add(item);
				item.addActionListener(this);
				item = new JMenuItem("NMTOKEN");
				pop.add(item);
				item.addActionListener(this);
				item = new JMenuItem("NMTOKENS");
				pop.add(item);
				item.addActionListener(this);
				item = new JMenuItem("ENTITY");
				pop.add(item);
				item.addActionListener(this);
				item = new JMenuItem("ENTITIES");
				pop.add(item);
				item.addActionListener(this);
				item = new JMenuItem("NOTATION");
				pop.add(item);
				item.addActionListener(this);
			}
			//popup menu for attribute tab 2nd column : Default value
			if (currentTab == 1 && editingColumn == 2) {
				// Column 2 of the attributes tab gets the default-value keywords.
				pop.addSeparator();
				item = new JMenuItem("#REQUIRED");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("#IMPLIED");
				item.addActionListener(this);
				pop.add(item);
				item = new JMenuItem("#FIXED");
				item.addActionListener(this);
				pop.add(item);
			}
			// The coordinates are relative to this field, which is also passed to show as the
			// popup's invoker.
			int x = e.getX();
			int y = e.getY();
			pop.pack();
			pop.show(this, x, y);
		} else {
			// Any event that fails one of the three conditions is handed to the parent class's
			// runSuper.
			super.runSuper(e);
		}
	}

	/**
	 * The keyword and operator commands insert their text; any other command is passed to the
	 * parent.
	 */
	public void actionPerformed(ActionEvent e) {
		// A keyword or operator command inserts exactly its own label; labels not listed here,
		// such as Cut or Insert Symbol, reach super.actionPerformed.
		String command = e.getActionCommand();
		if (command.equals("ANY")) {
			updateText("ANY");
			return;
		} else if (command.equals("EMPTY")) {
			updateText("EMPTY");
			return;
		} else if (command.equals("#PCDATA")) {
			updateText("#PCDATA");
			return;
		} else if (command.equals(",")) {
			updateText(",");
			return;
		} else if (command.equals("|")) {
			updateText("|");
			return;
		} else if (command.equals("?")) {
			updateText("?");
			return;
		} else if (command.equals("*")) {
			updateText("*");
			return;
		} else if (command.equals("+")) {
			updateText("+");
			return;
		} else if (command.equals("(")) {
			updateText("(");
			return;
		} else if (command.equals(")")) {
			updateText(")");
			return;
		} else if (command.equals("CDATA")) {
			updateText("CDATA");
			return;
		} else if (command.equals("ID")) {
			updateText("ID");
			return;
		} else if (command.equals("IDREF")) {
			updateText("IDREF");
			return;
		} else if (command.equals("IDREFS")) {
			updateText("IDREFS");
			return;
		} else if (command.equals("NMTOKEN")) {
			updateText("NMTOKEN");
			return;
		} else if (command.equals("NMTOKENS")) {
			updateText("NMTOKENS");
			return;
		} else if (command.equals("ENTITY")) {
			updateText("ENTITY");
			return;
		} else if (command.equals("ENTITIES")) {
			updateText("ENTITIES");
			return;
		} else if (command.equals("NOTATION")) {
			updateText("NOTATION");
			return;
		} else if (command.equals("#REQUIRED")) {
			updateText("#REQUIRED");
			return;
		} else if (command.equals("#IMPLIED")) {
			updateText("#IMPLIED");
			return;
		} else if (command.equals("#FIXED")) {
			updateText("#FIXED");
			return;
		} else {
			super.actionPerformed(e);
		}
	}

	/** Update the value of the content of the cell and takes the old value into account
	 * in oder to place the new value before/after by maintening the same caret position*/
	public void updateText(String str) {
		JTable table = new JTable();
		int currentTab = dtdEditor.tabs.getSelectedIndex();
		// The table is chosen from the tab selected when the item is clicked, using the same index
		// mapping as processMouseEvent.
		switch (currentTab) {
			case 0 : table = dtdEditor.allTagsTable;
				break;
			case 1 : table = dtdEditor.allAttributesForElementTable;
				break;
			case 2 : table = dtdEditor.allEntitiesTable;
				break;
		}
		// Precondition: the chosen table is editing a cell and its editor component is a
		// JTextField, or the cast and the calls below fail.
		JTextField textField = (JTextField) table.getEditorComponent();
		int caretPosition = textField.getCaretPosition();
		String oldText = textField.getText();
		// The token is spliced in at the caret with no added spaces: old text "(a)", caret 2 and
		// str "|" give "(a" + "|" + ")" = "(a|)"; caret 0 prepends and a caret at the text length
		// appends.
		String newText = oldText.substring(0, caretPosition);
		newText = newText.concat(str);
		newText = newText.concat(oldText.substring(caretPosition));
		textField.setText(newText);
	}
}
