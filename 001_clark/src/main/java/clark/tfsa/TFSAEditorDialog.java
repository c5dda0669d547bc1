/*
 * Lists the grammars of the system by corpus and by group on top of AbstractFileManager, taking
 * each grammar's record (file name, editable and compiled flags, DTD, direction) from
 * GrammarDocumentManager and handling its files through the TFSAIOManager held by Memory. Dialog
 * type 3 gets its own New, Edit and Exit buttons and multiple selection; any other type keeps the
 * base buttons and single selection. The Edit button sends the command "OK", which actionPerformed
 * handles itself only for type 3, opening a TripleFSAManager editor; every other command goes to
 * the base class. Copy and delete work on both a grammar's rules file and its automata file, whose
 * name adds AUTOMATA_SUFFIX.
 */
package clark.tfsa;

import clark.common.ClarkRuntime;
import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.AbstractFileManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocInfo;
import clark.internalFiles.GrammarDocumentManager;
import clark.memory.Memory;
import clark.multiApply.MDefs;
import clark.tfsa.tfsaio.TFSAIOManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Element;

/**
 * The Grammar Manager: the grammars of the system by corpus and by group. Type 3 manages them
 * (New opens the grammar editor on a new grammar, Edit on the chosen one); type 6 chooses a
 * grammar (Select). The groups table shows whether each grammar is editable and compiled.
 */
public class TFSAEditorDialog extends AbstractFileManager {

	private GrammarDocumentManager gramDocManager;

	public TFSAEditorDialog(int type) {
		super(type, MDefs.DIALOG_GRAMMAR_MANAGER);
		setTitle(type == 6 ? "Select Grammar" : "Grammar Manager");
		gramDocManager = GrammarDocumentManager.getManager();
		init(gramDocManager);
	}

	/**
	 * Assigns the same field the constructor sets, so overridden methods that read gramDocManager
	 * find it set.
	 */
	protected void setManager() {
		gramDocManager = GrammarDocumentManager.getManager();
	}

	protected void setIndexFile() {
		indexFile = "grammarIndex.xml";
	}

	protected String[] getByGroupsHeaderColumnNames() {
		return new String[] { "Name", "Editable", "Compiled" };
	}

	protected void setByGroupsColumnSize() {
		byGroupsTable.getColumnModel().getColumn(1).setMaxWidth(80);
		byGroupsTable.getColumnModel().getColumn(2).setMaxWidth(80);
	}

	protected void setByGroupsTableSelectionMode() {
		byGroupsTable.setSelectionMode(dialogType == 3 ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
	}

	protected Vector getEntryRowData(String corpusName, String entryName) {
		Vector row = new Vector();
		row.add(entryName);
		// A grammar the manager does not know shows false in both flag columns, so its flags are
		// never asked for.
		boolean known = gramDocManager.isAvailable(corpusName, entryName);
		row.add(Boolean.valueOf(known && gramDocManager.getGrammarIsEditable(corpusName, entryName)));
		row.add(Boolean.valueOf(known && gramDocManager.getGrammarIsCompiled(corpusName, entryName)));
		return row;
	}

	/**
	 * Adds a row for a grammar just put into the shown group, unless it is there already.
	 */
	public void addRowInByGroupsTable(String name, Element grammarElement, boolean isEditable, boolean isCompiled) {
		// getRowValueInByGroupsTable gives -1 for a name not in the table, so a name already shown
		// is not added twice.
		if (getRowValueInByGroupsTable(name) != -1)
			return;
		int row = byGroupsTable.getModel().getRowCount();
		Vector rowData = new Vector();
		rowData.add(name);
		rowData.add(Boolean.valueOf(isEditable));
		rowData.add(Boolean.valueOf(isCompiled));
		insertRowInTable(byGroupsTable, row, rowData);
		// The table row and its element in the real data are given the same index, the old row
		// count, so they stay paired.
		addInRealData(grammarElement, row);
	}

	protected String getAddDocumentButtonTitle() {
		return "Add Grammars";
	}

	protected String getAllCorpusDocsTableTitle() {
		return "All Grammars in a Corpus";
	}

	protected String getAllSystemDocsTableTitle() {
		return "All Grammars in the System";
	}

	protected JPanel initButtonsPanel() {
		if (dialogType != 3)
			return super.initButtonsPanel();
		JPanel buttons = new JPanel();
		String[] commands = { "New Grammar", "Edit Grammar", "Exit" };
		for (int i = 0; i < commands.length; i++) {
			JButton b = new JButton(commands[i]);
			b.setActionCommand(i == 1 ? "OK" : commands[i]);
			b.addActionListener(this);
			buttons.add(b);
		}
		return buttons;
	}

	/**
	 * The rules file and the compiled automata of the grammar both go.
	 */
	protected void deleteRelativeExternalFile(String corpusName, String docName) {
		Memory.getMemory().getTFSAManager().deleteTFSA(gramDocManager.getDocFileName(corpusName, docName));
	}

	/**
	 * Copies the rules and automata files of a grammar under a new name.
	 */
	protected void processCopy(String docName, String corpusName, String newDocName, String group) {
		// The copy goes to the corpus of the target group, else the current corpus, else the
		// default grammar corpus.
		String destination = group != null ? gramDocManager.getCorpusName(group) : getCorpusName();
		if (destination == null)
			destination = AbstractDocumentManager.DEFAULT_GRAMMAR_CORPUS_NAME;
		TFSAIOManager man = Memory.getMemory().getTFSAManager();
		String fileName = gramDocManager.getDocFileName(corpusName, docName);
		String newFileName = man.generateOutFileName();
		String data = ClarkRuntime.getWorkPath() + "/data/";
		gramDocManager.copyFile(data + fileName, data + newFileName);
		// The rules file is always copied; the automata file only when one exists next to it.
		if (new File(data + fileName + TFSAIOManager.AUTOMATA_SUFFIX).exists())
			gramDocManager.copyFile(data + fileName + TFSAIOManager.AUTOMATA_SUFFIX,
					data + newFileName + TFSAIOManager.AUTOMATA_SUFFIX);
		GrammarDocInfo info = (GrammarDocInfo) gramDocManager.getDocInfo(corpusName, docName);
		// The new record keeps the source's DTD and all its flags, with a new date and file name.
		gramDocManager.addRecord(destination, newDocName, newFileName, info.getDTDName(), DocumentUtils.generateDate(),
				info.getIsValid(), info.getStatus(), info.getIsCompiled(), info.getIsEditable(), info.getLeftToRight());
		if (group != null) {
			Element entry = gramDocManager.addInGroup(destination, newDocName, group);
			// A row is added to the groups table only when addInGroup returns the new entry.
			if (entry != null)
				addRowInByGroupsTable(newDocName, entry, info.getIsEditable(), info.getIsCompiled());
		}
		addRowInAllDocsTable(destination, newDocName);
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("New Grammar")) {
			openEditor(getCorpusName(), null, true);
			return;
		}
		// Type 6 dialogs skip this branch, so their "OK" selects a grammar in the base class
		// instead of editing it.
		if (command.equals("OK") && dialogType == 3) {
			setChosenEntries(true);
			String[] docs = getChosenDocs();
			String[] corpora = getChosenCorpuses();
			if (docs == null || docs.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select a grammar!");
				return;
			}
			// Although several grammars can be selected, only the first one chosen is checked and
			// opened.
			if (!gramDocManager.getGrammarIsEditable(corpora[0], docs[0])) {
				JOptionPane.showMessageDialog(this, "The grammar '" + docs[0] + "' can not be edited!", "Edit Grammar",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			openEditor(corpora[0], docs[0], false);
			// Clears the choice so that a later command does not find the grammar already opened.
			setChosenDocs(null);
			return;
		}
		super.actionPerformed(e);
	}

	private void openEditor(String corpusName, String name, boolean isNew) {
		try {
			// A new grammar takes the group of the current path; an empty path counts as no group.
			String group = isNew ? DocumentUtils.getLocalPath(current) : null;
			if (group != null && group.length() == 0)
				group = null;
			// a new grammar goes to the corpus of the group, as the editor records it
			if (isNew)
				corpusName = group != null ? gramDocManager.getCorpusName(group)
						: AbstractDocumentManager.DEFAULT_GRAMMAR_CORPUS_NAME;
			// A new grammar gets the constructor that also takes its group; an existing one opens
			// with the flag false. Any failure while opening is shown in a message dialog.
			TripleFSAManager editor = isNew ? new TripleFSAManager(this, corpusName, name, true, group)
					: new TripleFSAManager(this, corpusName, name, false);
			editor.setVisible(true);
			needsUpdate = true;
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(this, "The grammar can not be opened!\n" + exc.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
