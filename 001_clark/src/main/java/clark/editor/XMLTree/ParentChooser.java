package clark.editor.XMLTree;

import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lets the user choose a tag name, for a new parent of a run of nodes or a new name of elements.
 * The candidates come in several lists, of which one is shown at a time: the tags valid at the
 * place, the valid parents of the nodes, the possible parents, those the constraints allow, and
 * all tags. A name may also be typed.
 */
public class ParentChooser extends JDialog implements ActionListener, ListSelectionListener {

	private static final String[] LABELS = { "Valid at this place", "Valid parents", "Possible parents",
			"Constrained", "All tags" };

	private LinkedList[] lists;

	private JList list = new JList();

	private JTextField field = new JTextField(20);

	private String choice = null;

	/**
	 * @param all all tags of the DTD
	 * @param possible the possible parents of the nodes
	 * @param valid the tags the DTD allows at the place of the nodes
	 * @param validParents the parents under which the nodes are valid
	 * @param constrained the parents the constraints give, may be null
	 * @param title the title of the dialog
	 */
	public ParentChooser(LinkedList all, LinkedList possible, LinkedList valid, LinkedList validParents,
			LinkedList constrained, String title) {
		super(ClarkEditor.clarkFrame, title, true);
		lists = new LinkedList[] { valid, validParents, possible, constrained, all };

		JPanel radios = new JPanel(new GridLayout(0, 1));
		radios.setBorder(BorderFactory.createTitledBorder("Show"));
		ButtonGroup group = new ButtonGroup();
		int first = -1;
		for (int i = 0; i < LABELS.length; i++) {
			JRadioButton rb = new JRadioButton(LABELS[i]);
			rb.setActionCommand("" + i);
			rb.addActionListener(this);
			boolean hasItems = lists[i] != null && lists[i].size() > 0;
			rb.setEnabled(hasItems);
			if (hasItems && first == -1) {
				first = i;
				rb.setSelected(true);
			}
			group.add(rb);
			radios.add(rb);
		}

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.getSelectedValue() != null)
					close(list.getSelectedValue().toString());
			}
		});
		if (first != -1)
			list.setListData(lists[first].toArray());

		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.add(new JScrollPane(list), BorderLayout.CENTER);
		top.add(radios, BorderLayout.EAST);
		top.add(field, BorderLayout.SOUTH);
		field.addActionListener(this);
		field.setActionCommand("OK");

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		buttons.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(top, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(ok);
		setSize(420, 360);
		setLocationRelativeTo(ClarkEditor.clarkFrame);
	}

	/** Shows the dialog and returns the chosen tag, or null when cancelled. */
	public String chooseParent() {
		setVisible(true);
		return choice;
	}

	private void close(String tag) {
		choice = tag == null || tag.trim().length() == 0 ? null : tag.trim();
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("OK"))
			close(field.getText());
		else if (command.equals("Cancel"))
			close(null);
		else {
			LinkedList shown = lists[Integer.parseInt(command)];
			list.setListData(shown == null ? new Object[0] : shown.toArray());
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		if (list.getSelectedValue() != null)
			field.setText(list.getSelectedValue().toString());
	}
}
