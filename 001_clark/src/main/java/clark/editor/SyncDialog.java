/*
 * Lets the user pick which open documents follow each other's selection and writes the choice back
 * into the shared set returned by Memory.getSyncInfo. The check boxes start from that set. OK
 * replaces the set's contents with the ids of the checked boxes, while Cancel leaves the set as it
 * was.
 */
package clark.editor;

import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Chooses which open documents are synchronized: a node selected in one of them is then selected
 * at the same XPath in the others.
 */
public class SyncDialog extends JDialog implements ActionListener {

	/**
	 * docIDs and boxes are parallel lists, filled in the same order, so entry i of one belongs to
	 * entry i of the other.
	 */
	private LinkedList docIDs = new LinkedList();

	private LinkedList boxes = new LinkedList();

	public SyncDialog() {
		// Modal: the caller waits until the dialog is disposed.
		super(ClarkEditor.clarkFrame, "Synchronize Documents", true);

		Set synced = Memory.getMemory().getSyncInfo();
		JPanel list = new JPanel(new GridLayout(0, 1));
		Enumeration en = Memory.getMemory().getDocumentKeys();
		while (en.hasMoreElements()) {
			Long docID = (Long) en.nextElement();
			// A box starts checked when its document is already in the sync set.
			JCheckBox box = new JCheckBox(Memory.getMemory().getDocumentDescription(docID), synced.contains(docID));
			docIDs.add(docID);
			boxes.add(box);
			list.add(box);
		}
		// With no documents there are no boxes, and pressing OK simply empties the set.
		if (boxes.isEmpty())
			list.add(new JLabel("There are no open documents."));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		String[] commands = { "Select All", "Clear All", "OK", "Cancel" };
		for (int i = 0; i < commands.length; i++) {
			JButton b = new JButton(commands[i]);
			b.addActionListener(this);
			buttons.add(b);
		}

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JLabel("Documents whose selections follow each other:"), BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(440, 320);
		setLocationRelativeTo(ClarkEditor.clarkFrame);
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("Select All") || command.equals("Clear All")) {
			for (int i = 0; i < boxes.size(); i++)
				((JCheckBox) boxes.get(i)).setSelected(command.equals("Select All"));
			// Returns without disposing, so the dialog stays open after Select All or Clear All.
			return;
		}
		if (command.equals("OK")) {
			Set synced = Memory.getMemory().getSyncInfo();
			// The set shared with Memory is changed in place rather than replaced, so everything
			// that holds it sees the new choice.
			synced.clear();
			for (int i = 0; i < boxes.size(); i++)
				if (((JCheckBox) boxes.get(i)).isSelected())
					synced.add(docIDs.get(i));
		}
		// Reached by both OK and Cancel; Cancel only skips the write above.
		dispose();
	}
}
