/*
 * Shows a modal editor for one tokenizer: a table of its entries from a TokenizerTableModel, plus
 * buttons whose set depends on whether the tokenizer is primitive and whether it is named
 * "Default". The constructor only stores the tokenizer and calls undoint on it. The window content
 * is built by setVisible(true), which blocks until the dialog is disposed. Every button, the
 * window close box and the nested sort-order dialog send their commands to actionPerformed, which
 * dispatches on the command string. Primitive tokenizers are cast to TokeManager for sort order,
 * and others to FSATokenizer when the parent changes.
 */
package clark.tokenizer;

import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * TokeDialog class implements the dialog for editing Tokenizers
 */
public class TokeDialog extends JDialog implements ActionListener
{
	private TokeTable table;

	/**
	 * Created in setVisible; Undo and the sort dialog's OK fire data-changed events on it, so
	 * those commands assume the dialog has already been shown.
	 */
	private TokenizerTableModel tableModel;

	private Tokenizer model;

	/**
	 * Read-only field holding the parent's name, or empty when there is no parent; Undo and Change
	 * Parent refresh it.
	 */
	ClarkTextField parenttoke;

	/**
	 * Both are set by editSortCell and cleared to null when the sort dialog's OK or CANCEL is
	 * handled; OK reads sm.tsort, so sm must still be set when OK arrives.
	 */
	private JDialog sortOrderDialog = null;
	private SortManager sm = null;

	public TokeDialog(Tokenizer toker)
	{
		super(ClarkEditor.clarkFrame, "Tokenizer - " + toker.getName(), true);
		// Offsets the top-left corner from the screen centre by 300 and 200 pixels, about half the
		// 600 by 300 content panel; on a 1920 by 1080 screen the corner lands at 660, 340.
		setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300, Toolkit.getDefaultToolkit()
				.getScreenSize().height / 2 - 200));
		// The default close is disabled and the close box is routed to the Exit command, so
		// closing the window also runs the save-or-discard prompt.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Exit"));
			}
		});
		model = toker;
		model.undoint();
	}

	@SuppressWarnings("deprecation")
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("OK_SORT_ORDER"))
		{
			// A tokenizer named Default, in any letter case, keeps its order unchanged; the sort
			// dialog is closed either way.
			if (model.getName().equalsIgnoreCase("Default") == false)// Salva solo
																		// se NON
																		// Default
			{
			((TokeManager) model).updateOrderCatList(sm.tsort);
			tableModel.fireTableDataChanged();
			}
			sortOrderDialog.dispose();
			sortOrderDialog = null;
			sm = null;
		}
		if (e.getActionCommand().equals("CANCEL_SORT_ORDER"))
		{
			sortOrderDialog.dispose();
			sortOrderDialog = null;
			sm = null;
		}
		// Save and Compile both show either the returned text or the exception message in the same
		// result dialog, and leave the editor open.
		if (e.getActionCommand().equals("Save"))
		{
			String res;
			try
			{
				
				res = model.save();
				
			}
			catch (Exception ex)
			{
				res = ex.getMessage();
			}
			DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Result", res);
			return;
		}
		if (e.getActionCommand().equals("Compile"))
		{
			String res;
			try
			{				
				res = model.savecomp();
			}
			catch (Exception ex)
			{
				res = ex.getMessage();
			}
			DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Result", res);
			return;
		}
		if (e.getActionCommand().equals("Undo"))
		{
			// Undo can change both the parent and the entries, so the parent field and the whole
			// table are refreshed.
			model.undo();
			parenttoke.setText(model.getParent() != null ? model.getParent().getName() : "");
			tableModel.fireTableDataChanged();
			return;
		}
		if (e.getActionCommand().equals("Sort Order"))
		{
			editSortCell();
			return;
		}
		if (e.getActionCommand().equals("Change Parent"))
		{
			TokenizerChooser tokenizer = new TokenizerChooser("Choose a Tokenizer :");
			String choice = tokenizer.showDialog();
			// A null choice means the chooser was dismissed, and the parent stays as it was.
			if (choice != null)
			{
				((FSATokenizer) model).changePar(Memory.getMemory().getTokenizer(choice));
				parenttoke.setText(model.getParent() != null ? model.getParent().getName() : "");
			}
			return;
		}
		if (e.getActionCommand().equals("Exit"))
		{
			// Default is never prompted for and just closes. If saving after Yes throws, the error
			// is shown and the dialog stays open, so the user can retry or answer No.
			if (model.isDirty() && false == model.getName().equals("Default"))
			{
				int answer = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "Save " + model.getName() + "?", "",
						JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION)
				{
					try
					{
						String res = model.save();
						DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Result", res);
						dispose();
					}
					catch (Exception ex)
					{
						DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Result", ex.getMessage());
					}
				}
				else
				// NO_OPTION or dialog closed
				{
					// Answering No discards the edits through undo and clear before the dialog
					// closes.
					model.undo();
					model.clear();
					dispose();
				}
			}
			else
			{
				dispose();
			}
			return;
		}
	}

	public void setVisible(boolean visible)
	{
		// Hiding only delegates to the superclass; each call that shows the dialog builds its
		// content from scratch.
		if (visible == false)
		{
			super.setVisible(false);
			return;
		}

		tableModel = new TokenizerTableModel(model);
		table = new TokeTable(tableModel);
		table.setRowSelectionAllowed(false);
		table.setFont(SysInfo.getInstance().getTableViewFont());
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// String cells are edited with the editor's own table text field.
		table.setDefaultEditor(String.class, new DefaultCellEditor(ClarkTextField.createTableField()));
		table.setIntercellSpacing(new Dimension(4, 2));
		table.setRowHeight(22);

		JScrollPane scroller = new JScrollPane(table);

		JPanel cpanel = new JPanel(new BorderLayout());
		cpanel.setPreferredSize(new Dimension(600, 300));
		cpanel.add("Center", scroller);

		JPanel parname = new JPanel(new FlowLayout());
		JLabel parlabel = new JLabel("Parent Tokenizer : ");
		if (model.getParent() == null)
		{
			this.parenttoke = new ClarkTextField();
		}
		else
		{
			this.parenttoke = new ClarkTextField(model.getParent().getName());
		}
		parenttoke.setPreferredSize(new Dimension(200, 18));
		parenttoke.setEditable(false);
		parname.add(parlabel);
		parname.add(parenttoke);

		// only non-primitive tokenizers show their parent
		if (model.isPrimitive() == false){			
			cpanel.add("South", parname);
		}

		getContentPane().add("Center", cpanel);

		JPanel dpanel = new JPanel();
		// Save and Compile buttons are omitted if model is the 'Default'
		// instance
		if (model.getName().equals("Default") == false)
		{
			// Save appears for every tokenizer except Default, and Compile also needs a
			// non-primitive tokenizer, matching the Default checks in actionPerformed.
			JButton butsave = new JButton("Save");
			butsave.addActionListener(this);
			dpanel.add(butsave);
			
			if (model.isPrimitive() == false){			
			butsave = new JButton("Compile");
			butsave.addActionListener(this);
			dpanel.add(butsave);
				
			}
		}

		// Primitive tokenizers get Sort Order and all others get Change Parent, matching the casts
		// made in actionPerformed.
		if (model.isPrimitive())
		{
			JButton butsort = new JButton("Sort Order");
			butsort.addActionListener(this);
			dpanel.add(butsort);
		}
		else
		{
			JButton butch = new JButton("Change Parent");
			butch.addActionListener(this);
			dpanel.add(butch);
		}
		
		if (model.getName().equals("Default") == false)		
		{
		JButton butun = new JButton("Undo");
		butun.addActionListener(this);
		dpanel.add(butun);
		}
		
		JButton butcan = new JButton("Exit");
		// Exit is the default button, so pressing Enter runs the same save prompt as clicking it.
		getRootPane().setDefaultButton(butcan);
		butcan.addActionListener(this);
		dpanel.add(butcan);

		getContentPane().add("South", dpanel);

		pack();

		// The dialog is modal, so this call returns only after dispose.
		super.setVisible(true);
	}

	private void editSortCell()
	{
		// Builds a modal sort-order editor over this dialog from the TokeManager's current sort;
		// its OK and CANCEL commands are handled by actionPerformed, which disposes it and clears
		// both fields.
		sortOrderDialog = new JDialog(this, "Change", true);
	
		sm = new SortManager(((TokeManager) model).getSort());
		SortTable st = new SortTable(sm);

		st.getColumnModel().getColumn(0).setPreferredWidth(50);
		st.getColumnModel().getColumn(1).setPreferredWidth(200);
		st.setRowSelectionAllowed(false);
		st.getTableHeader().setReorderingAllowed(false);
		st.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		JScrollPane scroller = new JScrollPane(st);
		JPanel pane1 = new JPanel(new BorderLayout());
		pane1.setPreferredSize(new Dimension(250, 300));
		pane1.add(scroller);

		JButton ok = new JButton("OK");
		ok.setDefaultCapable(true);
		sortOrderDialog.getRootPane().setDefaultButton(ok);
		ok.setActionCommand("OK_SORT_ORDER");
		ok.addActionListener(this);
		JButton cancel = new JButton("CANCEL");
		cancel.addActionListener(this);
		cancel.setActionCommand("CANCEL_SORT_ORDER");
		JPanel pan = new JPanel();
		pan.add(ok);
		pan.add(cancel);

		pane1.add(pan, "South");

		sortOrderDialog.getContentPane().add(pane1);
		sortOrderDialog.setSize(250,300);
		// Same centring as the main dialog, using 100-pixel offsets for the 250 by 300 window.
		sortOrderDialog.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 100, Toolkit
				.getDefaultToolkit().getScreenSize().height / 2 - 100));
		sortOrderDialog.setVisible(true);
	}

}
