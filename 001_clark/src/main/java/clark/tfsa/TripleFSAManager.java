/*
 * A modal dialog for editing one grammar as a table of rules plus a table of variables, and for
 * saving and compiling it. The constructor only loads the data: a TFMTableModel, empty for a new
 * grammar or read by corpus and name, and a VariableTableModel that works on that model's variable
 * vectors. The window and the fields ltrButtons, showColumn, table and scroller are built only by
 * setVisible(true), so updateTFSA and compileTFSA must run after it. Every button, radio button
 * and column menu item reports to actionPerformed, which dispatches on the action command. The
 * model's save flag marks unsaved edits, and its modified flag marks edits not yet compiled.
 */
package clark.tfsa;

import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.fa.builder.Automaton;
import clark.info.SysInfo;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.memory.Memory;
import clark.tfsa.tfsaio.TFSAIOManager;
import clark.tokenizer.TokeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.w3c.dom.Element;

public class TripleFSAManager extends JDialog implements ActionListener, WindowListener, MouseListener{

	/**
	 * Index 0 is left-to-right and index 1 is right-to-left; both carry the command "Left ->
	 * Right", and only index 0 is read to get the direction.
	 */
	private JRadioButton[] ltrButtons = new JRadioButton[2];
	/**
	 * One menu item per rule column 0 to 4, with the command "s" plus the index, shown in the
	 * header popup.
	 */
	private JCheckBoxMenuItem[] showColumn = new JCheckBoxMenuItem[5];

	private TFMTableModel model;
	private TokeTable table;

	private VariableTableModel vmodel;
	private TokeTable vtable;

	private TFSAIOManager man;

	/**
	 * True until the first successful updateTFSA, which adds the grammar's record. It decides
	 * whether a new external file name is made or the existing one is overwritten.
	 */
	private boolean isNew = false;

	private String corpusName;
	private String name;
	/**
	 * Set only by the five-argument constructor; when it is non-null, a new grammar is also added
	 * to this group.
	 */
	private String group;

	private JScrollPane scroller;

	private GrammarDocumentManager gramDocManager;
	private TFSAEditorDialog gramFileManager;

	/**
	 * Delegates to the four-argument constructor and then keeps the group used when a new
	 * grammar's record is created.
	 */
	public TripleFSAManager(TFSAEditorDialog gramFileManager, String corpusName, String grammarName, boolean isNew, String group)throws Exception{
		this(gramFileManager, corpusName, grammarName, isNew);

		this.gramFileManager = gramFileManager;
		this.group = group;
	}

	/**
	 * Builds only the models; the components are made by setVisible(true). The title first shows
	 * the bare name and is then replaced by the combined corpus and grammar name.
	 */
	public TripleFSAManager( TFSAEditorDialog gramFileManager, String corpusName, String name, boolean isNew) throws Exception{
		super(gramFileManager, "Grammar Editor - " + name, true);
		this.gramFileManager = gramFileManager;

		this.corpusName = corpusName;
		this.name = name;
		String corpusAndGrammarName = DocumentUtils.unifyCorpusAndDoc(corpusName, name);
		this.setTitle("Grammar Editor - " + corpusAndGrammarName);

		man = Memory.getMemory().getTFSAManager();
		this.isNew = isNew;
		if (isNew) {
			model = new TFMTableModel();
		}
		else {
			model = new TFMTableModel(corpusName, name);
		}
		// Both models share the variable vectors, so an edit in the variable table is saved and
		// compiled together with the rules.
		vmodel = new VariableTableModel(model);
		gramDocManager = GrammarDocumentManager.getManager();
	}

	/******************** WindowListener's methods ***********************/
	public void windowClosed(WindowEvent e)		{}
	public void windowActivated(WindowEvent e)	{}
	public void windowDeactivated(WindowEvent e){}
	public void windowDeiconified(WindowEvent e){}
	public void windowIconified(WindowEvent e)	{}
	public void windowOpened(WindowEvent e)		{}
	/**
	 * Closing the window runs the Exit path, so the save and compile prompts still apply;
	 * DO_NOTHING_ON_CLOSE, set in setVisible, keeps the window open when that path returns without
	 * disposing.
	 */
	public void windowClosing(WindowEvent e){
		actionPerformed(new ActionEvent(this, 1001, "Exit"));
	}

	/**************************************************************************************/

	public TFMTableModel getModel(){
		return model;
	}

	public String getName(){
		return name;
	}

	/**
	 * The pending cell edit is committed first, so Save, Compile and Exit see what the user typed
	 * even though clicking a button doesn't end the edit.
	 */
	public void actionPerformed(ActionEvent e){

		// Update model data from the corresponding cell editor when focus is moved away
		if (table != null) {
			int row = table.getSelectedRow();
			int col = table.getSelectedColumn();
			if (row != -1 && col != -1) {
				if(table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == col) {
					Object editorValue = table.getCellEditor(row, col).getCellEditorValue();
					// The model is written only when the value differs, so a cell that was opened
					// but not changed is not set again.
					if (!table.getModel().getValueAt(row, col).equals(editorValue))
						table.getModel().setValueAt(editorValue, row, col);
				}
			}
		}

		// Save asks for a name when there is none and stops if the user gives none. On success it
		// clears only the save flag, so Exit still offers to compile.
		if (e.getActionCommand().equals("Save")){
			if (name == null){
				constructName();
				if (name == null) return;
			}

			if (updateTFSA()){
				String corpusAndGrammarName = DocumentUtils.unifyCorpusAndDoc(corpusName, name);
				JOptionPane.showMessageDialog(this, "Grammar '" + corpusAndGrammarName + "' successfully saved!", "", JOptionPane.INFORMATION_MESSAGE);
				model.setSave(false);
			}
			model.initAbs();
			return;
		}

		if (e.getActionCommand().equals("Compile")){

			if (name == null){
				constructName();
				if (name == null) return;
			}

			// Compile always saves first, so the automaton is built from the stored rules; if the
			// save fails, nothing is compiled.
			if (!updateTFSA()) {
				model.initAbs();
				return;
			}

			if (compileTFSA()){
				String corpusAndGrammarName = DocumentUtils.unifyCorpusAndDoc(corpusName, name);
				JOptionPane.showMessageDialog(this, "Grammar '" + corpusAndGrammarName + "' successfully compiled!", "", JOptionPane.INFORMATION_MESSAGE);
				// The modified flag is cleared only after a successful compile.
				model.setModified(false);
			}
			model.initAbs();
			// The save flag is cleared even when compiling fails, because the save before it
			// succeeded.
			model.setSave(false);
			return;
		}

		// Cancel or closing the prompt keeps the dialog open, No closes it without saving, and Yes
		// saves but keeps the dialog open if naming is cancelled or the write fails.
		if (e.getActionCommand().equals("Exit")){
			if (model.getSave()){
				int ans = JOptionPane.showConfirmDialog(this, "The grammar is changed.\nDo you want to save the changes ?");

				if (ans == JOptionPane.CANCEL_OPTION || ans == JOptionPane.CLOSED_OPTION) return;
				if (ans == JOptionPane.NO_OPTION){
					dispose();
					return;
				}

				if (ans == JOptionPane.YES_OPTION) {
					if (name == null){
						constructName();
						if (name == null) return;
					}
					if (!updateTFSA()) return;
				}
			}

			// Exit offers to compile when there are edits since the last compile or the grammar
			// record is not marked compiled. OK_OPTION has the same value as YES_OPTION, so Yes
			// compiles; declining records the grammar as not compiled.
			if (model.getModified() || !gramDocManager.getGrammarIsCompiled(corpusName, name)){
				if (JOptionPane.showConfirmDialog(this, "The grammar needs compiling.\nCompile it?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
					if (!compileTFSA()) return;
				}
				else{
					gramDocManager.setGrammarIsCompiled(corpusName, name, false);
				}
			}

			dispose();
			return;
		}

		// The commands s0 to s4 pass the checked state of the matching menu item to the model for
		// that column.
		if (e.getActionCommand().equals("s0")){
			model.setHideMode(0, showColumn[0].isSelected());
			return;
		}

		if (e.getActionCommand().equals("s1")){
			model.setHideMode(1, showColumn[1].isSelected());
			return;
		}

		if (e.getActionCommand().equals("s2")){
			model.setHideMode(2, showColumn[2].isSelected());
			return;
		}

		if (e.getActionCommand().equals("s3")){
			model.setHideMode(3, showColumn[3].isSelected());
			return;
		}

		if (e.getActionCommand().equals("s4")){
			model.setHideMode(4, showColumn[4].isSelected());
			return;
		}

		// Both radio buttons send this command. Only an existing grammar is checked against its
		// stored direction: stored true and Right -> Left picked gives false == !true, so the
		// grammar is marked unsaved and modified. Picking the stored direction again does not
		// clear the flags.
		if (e.getActionCommand().equals("Left -> Right")){

			boolean newBool =  ltrButtons[0].isSelected();
			if (!isNew && newBool == !gramDocManager.getGrammarLeftToRight(corpusName, name)) {
				model.setSave(true);
				model.setModified(true);
			}
			return;
		}

	}

	/**
	 * Returns false only when writing the file fails. A new grammar gets a fresh file name and
	 * record; an existing one is rewritten only when modified. The direction is stored in every
	 * case.
	 */
	public boolean updateTFSA(){

		// flush out empty rows before saving
		model.clearEmptyRows();
		vmodel.fireTableDataChanged();

		boolean ok = false;

		String corpusAndGrammarName = DocumentUtils.unifyCorpusAndDoc(this.corpusName, name);

		if (isNew){
			// The record and table rows are added only after the file was written, so a failed
			// write leaves no record.
			String newExternalFileName = man.generateOutFileName();

			Element root = TFSAIO.saveTFSAData(name, model.getData(), model.getVariables(), ltrButtons[0].isSelected());
			ok = man.saveTFSAData(corpusAndGrammarName, newExternalFileName, root);

			if (!ok) {
				JOptionPane.showMessageDialog(this, "The system cannot save the grammar to internal file!", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// add the grammar doc record
			String time = DocumentUtils.generateDate();

			// This local shadows the field: the record and the all-documents row use the group's
			// corpus, or "Grammars" when the group gives none, while the file and the
			// left-to-right setting use the field.
			String corpusName = gramDocManager.getCorpusName(group);
			if (corpusName == null) corpusName = "Grammars";
			gramDocManager.addRecord(corpusName, name, newExternalFileName, "grammars.dtd", time, true, null, false, true, true);

			// new item, add it to the table of grammars by groups
			if (group != null) {
				Element newGrammarElement = gramDocManager.addInGroup(corpusName, name, group);
				gramFileManager.addRowInByGroupsTable(name, newGrammarElement, true, false);
			}
			// new item, add it to the table of all documents
			gramFileManager.addRowInAllDocsTable(corpusName, name);

			// Later calls take the existing-file branch, which reads the file name from the record
			// added here.
			isNew = false;
		}
		else {
			// An unmodified grammar writes nothing, yet the call still returns true.
			if (model.getModified()){
				// current file name from the grammar doc
				String externalFileName = gramDocManager.getDocFileName(this.corpusName, name);

				Element root = TFSAIO.saveTFSAData(name, model.getData(), model.getVariables(), ltrButtons[0].isSelected());
				ok = man.saveTFSAData(corpusAndGrammarName, externalFileName, root);

				if (!ok) {
					JOptionPane.showMessageDialog(this, "The system cannot save the grammar to internal file!", "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}

				// update time when the document is saved
				gramFileManager.updateDocTime(this.corpusName, name);

				// a modified grammar is marked as not compiled
				JTable byGroupsTable = gramFileManager.getByGroupsTable();
				int byGroupsRow = gramFileManager.getRowInTable(byGroupsTable, name);
				if (byGroupsRow != -1) {
					// Column 2 of the by-groups table holds the compiled flag, cleared here
					// because the stored rules changed.
					gramFileManager.updateTableCell(byGroupsTable, byGroupsRow, 2, new Boolean(false));
				}
			}
		}

		// Stored even when no file was written, so a change of direction alone reaches the grammar
		// record.
		gramDocManager.setGrammarLeftToRight(this.corpusName, name, ltrButtons[0].isSelected());

		return true;
	}

	/**
	 * Builds the automata from the current rules, variables and direction and saves them under the
	 * grammar's existing file name, then marks it compiled. A GrammarException selects its row,
	 * scrolls to it and reports it as a 1-based row: exc.row 4 is shown as row 5. Column numbers 0
	 * to 3 are named; any other gives "Any where". Returns false after any error.
	 */
	public boolean compileTFSA(){

		try{
			String corpusAndGrammarName = DocumentUtils.unifyCorpusAndDoc(corpusName, name);
			Automaton[] automata = BuildTFSA.createFDA(corpusAndGrammarName, ltrButtons[0].isSelected(), model.getData(), model.getVariables());

			String externalFileName = gramDocManager.getDocFileName(corpusName, name);
			if (!man.saveTFSAAutomat(corpusAndGrammarName, externalFileName, automata)) {
				throw new Exception("The system cannot save the automation to internal file!");
			}

			// set grammar as compiled in the grammar doc
			gramDocManager.setGrammarIsCompiled(corpusName, name, true);

			// mark the grammar as compiled in the table of grammars by groups
			JTable byGroupsTable = gramFileManager.getByGroupsTable();
			int byGroupsRow = gramFileManager.getRowInTable(byGroupsTable, name);
			if (byGroupsRow != -1)
				gramFileManager.updateTableCell(byGroupsTable, byGroupsRow, 2, new Boolean(true));


			return true;
		}
		catch(GrammarException exc){
			// Uses the rule table, so this needs setVisible(true) to have run.
			table.clearSelection();
			table.getSelectionModel().addSelectionInterval(exc.row, exc.row);
			initAutoScroll(exc.row);

			String columnName;
			switch(exc.col){
			case 0 : 	columnName = "Left Regular Expression"; break;
			case 1 :	columnName = "Regular Expression"; break;
			case 2 : 	columnName = "Right Regular Expression"; break;
			case 3 : 	columnName = "Return Markup"; break;
			default :	columnName = "Any where";
			}

			String error = "\nError in column '" + columnName + "'" + " row " + (exc.row + 1) + "." + "\n" + exc.getMessage() ;
			DialogUtils.showResultDialog(this, "Error during compiling FSA", error);
			ClarkRuntime.clearUIStatusMessage();
		}
		catch(Exception exc){
			DialogUtils.showResultDialog(this, "Error during compiling FSA", exc.getMessage());
			ClarkRuntime.clearUIStatusMessage();
		}
		return false;
	}

	/**
	 * Leaves name null when the user cancels or enters nothing. It asks again, with the last entry
	 * filled in, for as long as isAvailable returns true for this corpus and the entry.
	 */
	public void constructName(){
		ClarkDialog inDialog = new ClarkDialog(this, null);
		String grammarName = inDialog.showDialog("Enter the name of the new grammar :");

		if (grammarName == null || grammarName.length() == 0) return;
		grammarName = grammarName.trim();

		while(gramDocManager.isAvailable(corpusName, grammarName)){
			inDialog = new ClarkDialog(this, "Grammar Name Already In Use!");
			grammarName = inDialog.showDialog("Please enter a new name for the grammar :", grammarName);
			if (grammarName == null || grammarName.trim().length() == 0) return;
			grammarName = grammarName.trim();
		}
		name = grammarName;
	}

	/**
	 * Only a true argument builds the components, the listeners and the fields that
	 * actionPerformed, updateTFSA and compileTFSA use; false just hides the dialog.
	 */
	public void setVisible(boolean visible){
		if (!visible){
			super.setVisible(false);
			return;
		}

		addWindowListener(this);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		JPanel setBot = new JPanel(new BorderLayout());

		showColumn[0] = new JCheckBoxMenuItem("Left Regular Expression", true);
		showColumn[0].addActionListener(this);
		showColumn[0].setActionCommand("s0");

		showColumn[1] = new JCheckBoxMenuItem("Regular Expression", true);
		showColumn[1].addActionListener(this);
		showColumn[1].setActionCommand("s1");

		showColumn[2] = new JCheckBoxMenuItem("Right Regular Expression", true);
		showColumn[2].addActionListener(this);
		showColumn[2].setActionCommand("s2");

		showColumn[3] = new JCheckBoxMenuItem("Return Markup", true);
		showColumn[3].addActionListener(this);
		showColumn[3].setActionCommand("s3");

		showColumn[4] = new JCheckBoxMenuItem("Comments", true);
		showColumn[4].addActionListener(this);
		showColumn[4].setActionCommand("s4");


		JPanel buttons = new JPanel();
		buttons.setBorder(BorderFactory.createTitledBorder("Option"));
		ButtonGroup sortGroup = new ButtonGroup();

		buttons.add(new JLabel("Context Check Order: "));
		// An existing grammar starts with its stored direction; a new one starts at left-to-right.
		boolean value = true;
		if (!isNew) value = gramDocManager.getGrammarLeftToRight(corpusName, name);
		ltrButtons[0] = new JRadioButton("Left -> Right ", value);
		ltrButtons[0].setActionCommand("Left -> Right");
		ltrButtons[0].addActionListener(this);
		buttons.add(ltrButtons[0]);
		ltrButtons[1] = new JRadioButton("Right -> Left ", !value);
		ltrButtons[1].setActionCommand("Left -> Right");
		ltrButtons[1].addActionListener(this);
		buttons.add(ltrButtons[1]);

		sortGroup.add(ltrButtons[0]);
		sortGroup.add(ltrButtons[1]);

		setBot.add(buttons, BorderLayout.NORTH);

		buttons = new JPanel();
		JButton button = new JButton("Save");
		button.addActionListener(this);
		buttons.add(button);
		button = new JButton("Compile");
		button.addActionListener(this);
		buttons.add(button);
		button = new JButton("Exit");
		button.addActionListener(this);
		buttons.add(button);

		setBot.add(buttons, BorderLayout.SOUTH);

		vtable = new TokeTable(vmodel);
		// The variable table listens on its body for double clicks and on its header for the
		// popup; the rule table listens only on its header.
		vtable.getTableHeader().addMouseListener(this);
		vtable.addMouseListener(this);
		vtable.setRowHeight(22);
		vtable.getColumnModel().getColumn(0).setMaxWidth(60);
		vtable.getColumnModel().getColumn(3).setMaxWidth(100);
		vtable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		// Variable names are picked from the letters A to Z, char codes 65 to 90.
		JComboBox prefixes = new JComboBox();
		for (int i = 65; i < 91; i++)
			prefixes.addItem("" + ((char)i));

		// The model stores the match mode as a Boolean and shows it as one of these two strings.
		JComboBox matches = new JComboBox();
		matches.addItem("Longest");
		matches.addItem("Shortest");

		vtable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(prefixes));
		vtable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
		vtable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
		vtable.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(matches));

		vtable.setFont(SysInfo.getInstance().getTableViewFont());

		JScrollPane vscroller = new JScrollPane(vtable);
		// The variable pane is 60 pixels high and 150 pixels narrower than the main frame.
		vscroller.setPreferredSize(new Dimension( ClarkEditor.clarkFrame.getWidth() - 150, 60));

		JPanel varPanel = new JPanel(new BorderLayout());
		varPanel.add(vscroller, BorderLayout.CENTER);
		varPanel.setBorder(BorderFactory.createTitledBorder("Variables"));

		setBot.add(varPanel, BorderLayout.CENTER);

		table = new TokeTable(model);
		table.getTableHeader().addMouseListener(this);
		table.setDefaultEditor(String.class, new DefaultCellEditor(ClarkTextField.createTableField()));
		table.setRowHeight(22);
		for (int i = 0; i < table.getColumnCount(); i++)
			table.getColumnModel().getColumn(i).setPreferredWidth(200);
		table.setFont(SysInfo.getInstance().getTableViewFont());
		scroller = new JScrollPane(table);

		JPanel rulePanel = new JPanel(new BorderLayout());
		rulePanel.add(scroller, BorderLayout.CENTER);
		rulePanel.setBorder(BorderFactory.createTitledBorder("Rules"));


		getContentPane().add("Center", rulePanel);
		getContentPane().add("South", new JScrollPane(setBot));
		setSize(ClarkEditor.clarkFrame.getWidth()-50, ClarkEditor.clarkFrame.getHeight()-50);
		setLocationRelativeTo(ClarkEditor.clarkFrame);
		super.setVisible(true);
	}
	public void mouseClicked(MouseEvent e) {
		// The value lists of a variable are edited in a dialog, opened by a double click.
		if (e.getComponent() == vtable && e.getClickCount() == 2){
			int row = vtable.rowAtPoint(e.getPoint());
			int col = vtable.columnAtPoint(e.getPoint());
			if (row != -1 && (col == 1 || col == 2)) vmodel.editCell(row, col);
			return;
		}
		// A right click on either table's header shows the rule table's column menu. Only the rule
		// table's visibility flags are read.
		if (e.getComponent() instanceof JTableHeader){
			if ( (e.getModifiers() & InputEvent.BUTTON3_MASK) > 0){
				JPopupMenu pop = new JPopupMenu();
				pop.setBorderPainted(true);
				pop.add("Visible Columns");
				pop.addSeparator();

				int number = 0;
				int pos = -1;
				boolean[] show = model.getShow();

				// The loop stops at the second visible column. With show = {false, true, false,
				// false, false}, it ends with pos 1 and number 1, so item 1 is disabled and the
				// last visible column can't be hidden. With two or more visible, pos goes back to
				// -1 and all items stay enabled.
				for (int i = 0; i < 5 && number <= 1; i++){
					if (show[i]) {
						pos = i;
						number++;
					}
				}
				if (number > 1) pos = -1;

				for (int i = 0; i < 5; i++){
					if (pos == i) showColumn[i].setEnabled(false);
					else showColumn[i].setEnabled(true);
					pop.add(showColumn[i]);
				}
				int x = e.getX();
				int y = e.getY();

				pop.show(e.getComponent(), x, y);
				return;
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Assumes every row has the same height: with a maximum of 2200 and 100 rows, each row is 22
	 * units, so pos 10 scrolls to 220.
	 */
	public void initAutoScroll(int pos) {
		// assumes that each row has a constant height
		int currentTableRowCount = table.getRowCount();
		JScrollBar currentScrollBar = scroller.getVerticalScrollBar();
		int scrollingConstant = (currentScrollBar.getMaximum())/currentTableRowCount;
		int newValue = scrollingConstant * pos;
		currentScrollBar.setValue(newValue);
	}
}
