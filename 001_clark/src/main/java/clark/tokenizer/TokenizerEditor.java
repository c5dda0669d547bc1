/*
 * Runs the modal manager window that lists every tokenizer held in Memory, one name per row of a
 * four-column table, with buttons to create, edit, remove, rename, compile, save to a file and
 * load from a file. setVisible(true) builds the model and widgets and blocks while the window is
 * open. actionPerformed first reads the selected row, then dispatches on the command string. Each
 * operation looks tokenizers up in Memory.getMemory() by the name in the row and then changes the
 * table model to match. Compile, Remove and Load finish by calling updateTokenizers, which asks
 * Memory to dump its tokenizers.
 */
package clark.tokenizer;

import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * TokenizerEditor class implements the dialog with the list of tokenizers: Primitive and FSA structured 
 * 
 * Each tokenizer has a name, a list of parent tokenizers and a status. 
 */

public class TokenizerEditor extends JDialog implements ActionListener
{
	
	/**
	 * Holds the tokenizer names shown as rows. It is created in setVisible, so any action that
	 * runs before the window is shown would find it null.
	 */
	private TokenizerEditorModel model;
	private JTable table;

	/**
	 * Constructor of the Tokenizer Manager dialog.  
	 */
	public TokenizerEditor()
	{
		super(ClarkEditor.clarkFrame, "Tokenizer Manager", true);
	}

	/**
	 * Fills the table model with the names of the loaded tokenizers
	 */
	public void initTokenizers()
	{
		LinkedList<String> data = new LinkedList<String>();
		// Each name known to Memory is passed to DTDImpl.insertElementInList to build the list
		// given to the model; Load calls this again so that newly read names appear.
		for (String key : Memory.getMemory().getTokenizersNames()){
			DTDImpl.insertElementInList(data, key);
		}
		model.setData(data);
	}
	
	/**
	 * sets visible the Tokenizer Manager dialog
	 */
	public void setVisible(boolean visible)
	{
		// if method is called to hide the Tokenizer Manager dialog
		if (visible == false)
		{
			super.setVisible(false);
			return;
		}

		// Closing is routed to the Exit command, which disposes the dialog.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Exit"));
			}
		});

		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		// initializes the model
		model = new TokenizerEditorModel();
		initTokenizers();
		
		// initializes the table
		table = new JTable(model);
		// Four columns with minimum widths; column 3 is the cell refreshed after a successful
		// compile.
		table.getColumnModel().getColumn(0).setMinWidth(200);
		table.getColumnModel().getColumn(1).setMinWidth(100);
		table.getColumnModel().getColumn(2).setMinWidth(200);
		table.getColumnModel().getColumn(3).setMinWidth(100);		
		
		JPanel pan = new JPanel();
		pan.setBorder(BorderFactory.createTitledBorder("Tokenizers"));
		JScrollPane gramss = new JScrollPane(table);
		gramss.setPreferredSize(new Dimension(600, 300));
		pan.add(gramss);
		
		// Two button rows: tokenizer operations and Exit on top, file save and load below.
		JPanel bpan = new JPanel(new GridLayout(2,1));
		
		JPanel buttonsTop = new JPanel();
		bpan.add(buttonsTop);
		JButton button = new JButton("New");
		button.addActionListener(this);
		buttonsTop.add(button);
		
		button = new JButton("Edit");
		button.addActionListener(this);
		buttonsTop.add(button);
		
		button = new JButton("Remove");
		button.addActionListener(this);
		buttonsTop.add(button);
		
		button = new JButton("Rename");
		button.addActionListener(this);
		buttonsTop.add(button);
		
		button = new JButton("Compile");
		button.addActionListener(this);
		buttonsTop.add(button);
		
		JButton buttonExit = new JButton("Exit");
		buttonExit.addActionListener(this);
		// Exit is the default button, so Enter closes the manager.
		getRootPane().setDefaultButton(buttonExit);
		buttonsTop.add(buttonExit);
		
		JPanel buttonsBot = new JPanel();
		bpan.add(buttonsBot);
		button = new JButton("Save Tokenizer");
		button.addActionListener(this);
		buttonsBot.add(button);
		
		button = new JButton("Load Tokenizer");
		button.addActionListener(this);
		buttonsBot.add(button);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("Center", pan);
		getContentPane().add("South", bpan);
		
		pack();
		setLocationRelativeTo(ClarkEditor.clarkFrame);

		// Modal, so this returns only after the dialog is disposed.
		super.setVisible(true);
	}

	/**
	 * Reacts to events on the Tokenizer Manager dialog.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// read the selected row (-1 if none)
		int index = table.getSelectedRow();
		
		if (e.getActionCommand().equals("Edit"))// opens the TokenizerDialog to edit the selected Tokenizer
		{
			// Edit, Compile, New and Rename use this first selected row, -1 when nothing is
			// selected. Compile, Remove and Save Tokenizer act on every selected row.
			if (index == -1)
			{
				return;
			}
			TokeDialog td = new TokeDialog(Memory.getMemory().getTokenizer(model.getName(index)));
			// TokeDialog is modal, so the row is refreshed only after the editor closes, picking
			// up any edits.
			td.setVisible(true);
			model.fireTableRowsUpdated(index, index);
		}
		else if (e.getActionCommand().equals("Compile"))// Compila le regole dei tokenizers
		{
			if (index == -1)
			{
				return;
			}
			// Each selected row adds a header, then either the savecomp text or the exception
			// message, then a separator. With two rows where the second throws, the report has two
			// blocks and dirty is true, so Memory is dumped once.
			int[] rows = table.getSelectedRows();
			StringBuffer buff = new StringBuffer();
			boolean dirty = false;
			for(int i = 0; i < rows.length; i++){
				Tokenizer toker = Memory.getMemory().getTokenizer(model.getName(rows[i]));
				buff.append("Status for tokenizer : " + model.getName(rows[i]) + "\n");
				try
				{
					buff.append(toker.savecomp());
					dirty = true;
					model.fireTableCellUpdated(rows[i], 3);
				}
				catch (Exception ex)
				{
					buff.append(ex.getMessage());
				}
				buff.append("=====================================\n");
			}
			if (dirty) updateTokenizers();
			DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Result", buff.toString());
		}
		else if (e.getActionCommand().equals("New"))// opens the TokenizerDialog to insert a new Tokenizer
		{
			String selectTokenizerName = null;
			// The dialog is told whether a row is selected and gets its name, so it can offer that
			// tokenizer as a template.
			if (index != -1){
				selectTokenizerName = model.getName(index);
			}
			
			NewTokenizerDialog dil = new NewTokenizerDialog(index != -1, selectTokenizerName, this);
			dil.setVisible(true);
			if (dil.isCancel()) return;
			Tokenizer tmodel = null;
			// Copying needs a selected row, since index is used here. A primitive copy keeps the
			// word categories, values, normalize set and default category; a structured copy keeps
			// the same parent.
			if (dil.useCurrent())
			{
				Tokenizer current = Memory.getMemory().getTokenizer(model.getName(index));
				if (current.isPrimitive()) {
					try {
						tmodel = new TokeManager(dil.getName(),
								current.getWCat(),
								current.getVal(),
								((TokeManager) current).getNormalizeSet(),
								((TokeManager) current).getDefaultCategory());
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				else{
					tmodel = new FSATokenizer(dil.getName(),
							current.getWCat(),
							current.getVal(),
							current.getParent());
				}
				try
				{
					// Aggiungere al modello il tokenizer current con il nome del dialogo
					tmodel.save();
					// The row is added only if save succeeds; on an exception the error is shown
					// and the table stays unchanged.
					model.addRow(dil.getName());
				}
				 catch (Exception ex)
				 {
					 ex.printStackTrace();
					 JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				 }
			}
			else
			{
				// A new tokenizer starts empty, primitive or with the parent chosen in the dialog,
				// and is then opened in the editor.
				if (dil.isPrimitive()){
					tmodel = new TokeManager(dil.getName());
				} else {
					tmodel = new FSATokenizer(dil.getName(), Memory.getMemory().getTokenizer(dil.getParentTokenizer()));
				}
				TokeDialog td = new TokeDialog(tmodel);
				td.setVisible(true);
				// The row is added only if, after the editor closes, Memory returns a tokenizer
				// under the new name.
				if (Memory.getMemory().getTokenizer(tmodel.getName()) != null)
				{
					model.addRow(dil.getName());
				}
			}
		}
		else if (e.getActionCommand().equals("Rename"))// renames the selected Tokenizer
		{
			if (index == -1)
			{
				return;
			}
			String name = model.getName(index);
			// These three names are protected and can never be renamed or removed.
			if (name.equals("Default") || name.equals("Mixed") || name.equals("MixedWord"))
			{
				JOptionPane.showMessageDialog(this, "The selected tokenizer '" + name + "' is system protected and cannot be renamed.", "Rename Restricted",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			Tokenizer toker = Memory.getMemory().getTokenizer(name);

			LinkedList<Tokenizer> list = TokenizerCompiler.getSons(toker);
			
			// Tokenizers returned by getSons name this one as parent, so renaming asks for
			// confirmation first.
			if(list.size() != 0){
				String str = "";
				for(int i = 0; i < list.size(); i++){
					str = str + list.get(i).getName() + ", ";
				}
				// Drops the trailing ", "; for sons A and B, "A, B, " becomes "A, B".
				str = str.substring(0, str.length() - 2);
				int replay = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, 
						"\nTokenizer(s) :\n" + str + "\nuse " + toker.getName()
								+ " for parent ! \nDo you want to rename the Tokenizer ?", 
						"Alert", JOptionPane.YES_NO_OPTION);
				if(replay != JOptionPane.YES_OPTION) return;				
			}

			boolean flag = true;
			String names = null;
			// The prompt repeats until a usable name is entered; cancelling or an empty entry
			// aborts the rename.
			while (flag)
			{
				flag = false;
				ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame, "Rename Tokenizer");
				names = inDialog.showDialog("Please enter a new name for the tokenizer :", name);
				if (names == null)
				{
					return;
				}
				names = names.trim();
				if (names.length() == 0)
				{
					return;
				}
				if (names.length() == 1)
				{
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Tokenizer name must have at least two letters.", "Error", JOptionPane.ERROR_MESSAGE);
					flag = true;
				}
				// The old name is still registered at this point, so re-entering the unchanged
				// name is also rejected as existing.
				if (Memory.getMemory().getTokenizer(names) != null)// tokenizer with this name already exists
				{
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Tokenizer " + names + " already exists !", "Error", JOptionPane.ERROR_MESSAGE);
					flag = true;
				}
			}
			// Here is where the rename takes place
			String oldName = toker.getName();
			// The name is changed and the old Memory entry is dropped before saving. If the save
			// throws, the tokenizer is registered again under the old name and the table row is
			// not renamed.
			toker.setTokenizerName(names);
			Memory.getMemory().removeTokenizer(oldName);
			try{
				toker.save();
				model.setName(index, names);
			}catch(Exception ex){
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);				
				Memory.getMemory().addTokenizer(oldName, toker, false);
			}
			return;
		}
		else if (e.getActionCommand().equals("Remove"))// removes the selected Tokenizer
		{
			int[] rows = table.getSelectedRows();
			if (rows == null || rows.length == 0) return;
			
			Vector<String> names = new Vector<String>();
			String warnings = "";
			String errors = "";
			
			for(int i = 0; i < rows.length; i++){
				String name = model.getName(rows[i]);
				
				if (name.equals("Default") || name.equals("Mixed") || name.equals("MixedWord")){
					// A row marked -1 is skipped by the later checks and deletion; a protected
					// name only adds to the warnings, while a tokenizer still used as parent adds
					// to the errors.
					rows[i] = -1;
					warnings += (warnings.length() > 0 ? ", " : "") + name;
					continue;
				}
				
				LinkedList<Tokenizer> list = TokenizerCompiler.getSons(Memory.getMemory().getTokenizer(name));
				if (list.size() > 0){
					String str = "tokenizer '" + name + "' is needed for tokenizer(s): ";
					for(int j = 0; j < list.size(); j++){
						// For sons X and Y this adds "tokenizer 'T' is needed for tokenizer(s):
						// 'X', 'Y';" followed by a newline.
						str += "'" + list.get(j).getName() + "'" + (j < (list.size() - 1) ? ", " : ";\n");
					}
					errors += str;
					rows[i] = -1;
					continue;
				}

				names.add(name);
			}
			
			// Any dependency error cancels the whole removal, including rows that could have been
			// removed.
			if (errors.length() > 0){
				JOptionPane.showMessageDialog(this,
						"The removal cannot be performed because of tokenizer\n" +
						"hierarchical dependences:\n" + errors,
						"Error!",
						JOptionPane.ERROR_MESSAGE);
				
				return;
			}
			
			// Protected rows only produce a warning; the other selected rows still go on to
			// confirmation.
			if (warnings.length() > 0){
				JOptionPane.showMessageDialog(this,
						"The removal of the following tokenizers in not permitted:\n" + warnings,
						"Warning",
						JOptionPane.WARNING_MESSAGE);
			}
			
			boolean hasOthers = false;
			for(int i = 0; i < rows.length; i++){
				if (rows[i] != -1) {
					hasOthers = true;
					break;
				}
			}
			
			// If every selected row was marked -1, nothing is left to confirm or remove.
			if (!hasOthers) return;

			int ans = JOptionPane.showConfirmDialog(this,
					"Please, confirm the removal of the following tokenizer(s):\n" +
					names.toString(),
					"Confirm Removal",
					JOptionPane.YES_NO_OPTION);
			
			if (ans != JOptionPane.YES_OPTION) return;
			
			// Rows are deleted from the highest index down, so each deletion leaves the indices
			// still to process valid; for rows 1 and 3, deleting 1 first would move row 3 to 2.
			for(int i = rows.length - 1; i >= 0; i--){
				if (rows[i] != -1) {
					Memory.getMemory().removeTokenizer(model.getName(rows[i]));
					model.deleteRow(rows[i]);
				}				
			}
			
			// Memory is dumped after the removal so the change persists.
			updateTokenizers();
			
			return;

		}
		else if (e.getActionCommand().equals("Save Tokenizer"))// Saves the selected Tokenizer
		{
			if (index == -1)
			{
				return;
			}

			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastTokenizerDirectory(), "Save", "Save", SysInfo.getInstance().getOutEncoding());

			int choice = fd.showDialog(ClarkEditor.clarkFrame, "Save");

			// The current directory is remembered even when the chooser is cancelled.
			SysInfo.getInstance().updateLastTokenizerDirectory(fd.getCurrentDirectory().getAbsolutePath());

			if (choice != JFileChooser.APPROVE_OPTION)
			{
				return;
			}

			// The encoding is the id of the file filter selected in the chooser.
			short encoding = ((DefaultFileFilter)fd.getFileFilter()).getId();
			
			File f = new File(fd.getSelectedFile().getAbsolutePath());

			boolean append = false;
			if (f.exists())// file already exists
			{
				int ans = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "File already exists.\n Press Yes to replace it or No to append!", "File exists",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Yes replaces the file and No appends to it. Closing the prompt is treated as
				// Cancel, so nothing is written.
				if (ans == JOptionPane.CANCEL_OPTION || ans == JOptionPane.CLOSED_OPTION)
				{
					return;
				}
				else if (ans == JOptionPane.NO_OPTION)// append
				{
					append = true;
				}
			}

			try
			{
				// Every selected row is written, not only the first; any exception shows a generic
				// message naming the file.
				int[] rows = table.getSelectedRows();
				Vector<String> names = new Vector<String>();
				for(int i = 0; i < rows.length; i++){
					names.add(model.getName(rows[i]));
				}
				TokenizerIO.dumpTokenizers(names, encoding, fd.getSelectedFile().getAbsolutePath(), append);
			}
			catch (Exception exc)
			{
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "There was an error while trying to write to\n" + fd.getSelectedFile().getAbsolutePath(), "I/O error",
						JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		else if (e.getActionCommand().equals("Load Tokenizer"))// loads a tokenizer from file
		{
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastTokenizerDirectory(), "Load",
					"Warning! If you load new Tokenizer, all unsaved tokenizers will be lost!", SysInfo.getInstance().getInEncoding());

			int choice = fd.showDialog(ClarkEditor.clarkFrame, "Load");

			// As with saving, the directory is remembered whatever the user chose.
			SysInfo.getInstance().updateLastTokenizerDirectory(fd.getCurrentDirectory().getAbsolutePath());

			if (choice == JFileChooser.APPROVE_OPTION)
			{
				short encoding = ((DefaultFileFilter)fd.getFileFilter()).getId();
				File f = new File(fd.getSelectedFile().getAbsolutePath());
				
				ClarkEditor.clarkFrame.setStatus("Loading Tokenizers from file: " + f.getName());
				
				// A missing file returns without a message, and the status line keeps the loading
				// text.
				if (!f.exists())
				{
					return;
				}
				try
				{
					TokenizerIO.loadTokenizer(encoding, fd.getSelectedFile().getAbsolutePath(), this);
					updateTokenizers();

				}
				catch(IOException ioexc)
				{
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "There was an error while trying to open\n" + fd.getSelectedFile().getAbsolutePath(), "I/O error",
							JOptionPane.ERROR_MESSAGE);
					ClarkEditor.clarkFrame.clearStatus();
					return;
				}
				catch (Exception exc)
				{
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "There was an error while trying to read from\n" + fd.getSelectedFile().getAbsolutePath() + "\n"
							+ exc.getMessage(), "Syntax error", JOptionPane.ERROR_MESSAGE);
					ClarkEditor.clarkFrame.clearStatus();
					return;
				}
				ClarkEditor.clarkFrame.clearStatus();

				// Names are reloaded from Memory and the whole table refreshed, since the file may
				// have added tokenizers.
				initTokenizers();
				model.fireTableDataChanged();
			}
			return;
		}
		else if (e.getActionCommand().equals("Exit"))
		{
			this.dispose();
		}
	}
	
	/**
	 * Asks Memory to dump all tokenizers; called after compile, remove and load.
	 */
	private void updateTokenizers(){
		Memory.getMemory().dumpTokenizers();
	}

}
