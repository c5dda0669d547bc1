/*
 * Imports a batch of files in one modal dialog: each table row pairs a file with a DTD, a document
 * name and an encoding. Pressing Start calls prepare to check the input, may ask how to handle
 * names that already exist, and then calls runProcess, which creates the output directories and
 * starts a worker thread running run. For each row, run loads the file, names it, validates it,
 * and can save it into the chosen corpus and group. It can also move the source file into a
 * "valid" or "well-formed" folder. The check-box flags are set on the event thread and read by the
 * worker; raiseStop sets stopper, which the loop checks between steps.
 */
package clark.internalFiles;

import clark.charConverter.CharManager;
import clark.choosers.AbstractChooser;
import clark.common.ClarkFileChooser;
import clark.common.ClarkRuntime;
import clark.common.ProgressInfo;
import clark.common.Stoppable;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.multiApply.UniversalProcessor;
import clark.validator.Errors;
import clark.validator.Validator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

public class MultiImportDialog extends JDialog 
	implements ActionListener, Runnable, Stoppable {

    /**
     * Mirrors of the check boxes below, updated in actionPerformed; run reads them, and runProcess
     * can clear useValid and useWellF when the user declines to create a directory.
     */
    private boolean useValid = false;
    private boolean useWellF = false;
    private boolean keepFiles = true;
    private boolean autoDetectDTD = true;
    /**
     * Rows whose DTD cell is blank are loaded and validated against this chooser's selection.
     */
    private JComboBox defDTDChooser;
    /**
     * run reads the row data from this model's fileNames, dtds, docNames and encodings vectors by
     * the same index.
     */
    private MultiImportTableManager model;
    private DocumentManager docManager;
    private ClarkTextField groupChooser;
    /**
     * Set in constructNorthPanel before the table model is built, updated when a new folder is
     * chosen, and recomputed in run from the target group node.
     */
    private String corpusName = null;
    private JCheckBox chOverwrite = null;
    private JTable table = null;
    private ClarkTextField outDirText = null;
    private JCheckBox chValid = null;
    private JCheckBox chWellF = null;
    private JButton bChangeDir = null;	
    /**
     * Set when the user picks "Add suffix"; the names are suffixed because chOverwrite stays
     * unselected, and getDocName reads that box.
     */
    private boolean bAddSuffix = false;
    private JButton groupSelectB;

    /**
     * Built by runProcess as the output directory plus "valid" or "well-formed"; used only while
     * the matching flag is still on.
     */
    File validDir = null;
    File wellDir = null;

    /**
     * Set by raiseStop and polled by the worker loop at its checkpoints; once set, the loop ends
     * at the next checkpoint.
     */
    private boolean stopper = false;
    /**
     * Created per run in runProcess; run waits until it is visible and disposes it when done.
     */
    private ProgressInfo progressInfo;


    public MultiImportDialog() {
	super(ClarkEditor.clarkFrame, "Multi-Import Manager", true);
	docManager =  DocumentManager.getManager();

	JPanel mainPanel = new JPanel(new BorderLayout());

	// The north panel must be built before the center one, because constructCenterPanel passes
	// corpusName to the model and constructNorthPanel sets it.
	mainPanel.add(constructNorthPanel(), BorderLayout.NORTH);
	mainPanel.add(constructCenterPanel(), BorderLayout.CENTER);
	mainPanel.add(constructSouthPanel(), BorderLayout.SOUTH);

	getContentPane().add(mainPanel);

	setSize(600, 400);
	setLocationRelativeTo(ClarkEditor.clarkFrame);
    }

    /**
     * Every button and check box here reports to actionPerformed, which tells them apart by their
     * label text, so a label change must be matched there.
     */
    private JPanel constructSouthPanel() {
	JPanel pSouth = new JPanel();
	JCheckBox detectDTDCh = new JCheckBox("Auto Detect DTD", true);
	detectDTDCh.addActionListener(this);
	pSouth.add(detectDTDCh);

	JButton okButton = new JButton("Start");
	okButton.addActionListener(this);
	pSouth.add(okButton);

	JButton cancelButton = new JButton("Cancel");
	cancelButton.addActionListener(this);
	pSouth.add(cancelButton);
	
	JCheckBox keepDocs = new JCheckBox("Save Documents", true);
	keepDocs.addActionListener(this);
	pSouth.add(keepDocs);

	chOverwrite = new JCheckBox("Overwrite", true);
	chOverwrite.addActionListener(this);
	pSouth.add(chOverwrite);

	return pSouth;
    }

    private JPanel constructCenterPanel() {
	JPanel pCenter = new JPanel(new BorderLayout());

        // The DTD names are copied and sorted; the same sorted list fills both the per-row editor
        // and the default chooser.
        Vector sortedNames = new Vector(Memory.getMemory().getDTDs());
        AbstractChooser.sortIt(sortedNames);
	Vector vRow = new Vector();
	// The same vRow vector goes to the model and to the renderer; the renderer paints column 2 red
	// for any row index the vector holds.
	model = new MultiImportTableManager(corpusName, vRow);
	table = new JTable(model);

	JComboBox cbEncoding = new JComboBox();
	cbEncoding.addItem("ASCII Text File");
	cbEncoding.addItem("UNICODE(UTF-8)Text File");
	cbEncoding.addItem("UNICODE(UTF-16BE)Text File");
	cbEncoding.addItem("UNICODE(UTF-16LE)Text File");

	JComboBox eachRowEditor = new JComboBox();
	// The empty first entry lets a row leave its DTD blank, which run treats as "use the default
	// DTD".
	eachRowEditor.addItem("");
	for(int i = 0; i < sortedNames.size(); i++)
	    eachRowEditor.addItem(sortedNames.get(i));

	// Editors are attached by column index (1 DTD, 2 name text, 3 encoding), so column reordering
	// is turned off to keep each editor on its column.
	table.getTableHeader().setReorderingAllowed(false);
	table.getColumnModel().getColumn(1).
	    setCellEditor(new DefaultCellEditor(eachRowEditor));
	table.getColumnModel().getColumn(2).
	    setCellEditor(new DefaultCellEditor(
		ClarkTextField.createTableField()));
	// The encoding labels chosen here reach run as strings and are turned into an encoding by
	// DefaultFileFilter.convertEncoding.
	table.getColumnModel().getColumn(3).
	    setCellEditor(new DefaultCellEditor(cbEncoding));
	table.setDefaultRenderer(String.class, new AllFilesTableRenderer(vRow));
	JScrollPane scroll = new JScrollPane(table);
	scroll.setPreferredSize(new Dimension(300, 200));
	pCenter.add(scroll, BorderLayout.CENTER);

	JPanel pAddRemoveButt = new JPanel();
	pAddRemoveButt.setLayout(new GridLayout(3,1,3,3));

	JButton bAdd = new JButton("Add");
	bAdd.addActionListener(this);
	pAddRemoveButt.add(bAdd);

	JButton bRemove = new JButton("Remove");
	bRemove.addActionListener(this);
	pAddRemoveButt.add(bRemove);

	JButton bClear = new JButton("Clear");
	bClear.addActionListener(this);
	pAddRemoveButt.add(bClear);

	JPanel pTemp = new JPanel();
	pTemp.add(pAddRemoveButt);
	pCenter.add(pTemp, BorderLayout.EAST);

	return pCenter;
    }

    private JPanel constructNorthPanel() {
	// The 3x2 grid fills row by row: label and group panel, then DTD chooser and group field, then
	// the two directory check boxes.
	JPanel pTop = new JPanel(new GridLayout(3, 2, 15, 5));
	pTop.setBorder(new EmptyBorder(10,10,10,10));
	pTop.add(new JLabel("Default DTD for documents:"));

	JPanel groupPanel = new JPanel(new BorderLayout());
	        
	groupPanel.add(new JLabel("Send documents to :"),
		BorderLayout.WEST);

	groupSelectB = new JButton("Select");
	groupSelectB.addActionListener(this);
	groupSelectB.setEnabled(true);
	groupPanel.add(groupSelectB,
		BorderLayout.EAST);

	pTop.add(groupPanel);

        Vector sortedNames = new Vector(Memory.getMemory().getDTDs());
        AbstractChooser.sortIt(sortedNames);
        defDTDChooser = new JComboBox(sortedNames);
        // The last opened DTD is preselected only if it is compiled; otherwise the combo box keeps
        // its first entry.
        String dtdName = SysInfo.getInstance().getLastOpenDTD();
        if(Memory.getMemory().getDTDManager().isDTDCompiled(dtdName)) {
            defDTDChooser.setSelectedItem(dtdName);
        }
        pTop.add(defDTDChooser);

	groupChooser = new ClarkTextField();
	groupChooser.setEditable(false);
	// The current group becomes a local path; an empty or null result is shown as "[Root]".
	String defGroup = DocumentUtils.getLocalPath(
		SysInfo.getInstance().getCurrentGroup(),
		docManager.getIndex());

	if(defGroup != null && defGroup.trim().length() != 0) {
	    groupChooser.setText(defGroup);
	} else {
	    groupChooser.setText("[Root]");
	}
	corpusName = DocumentManager.getManager().getCorpusName(defGroup);
	pTop.add(groupChooser);

	chValid = new JCheckBox("Use directory  \"valid\"", false);
	chValid.addActionListener(this);
	pTop.add(chValid);

	chWellF = new JCheckBox("Use directory  \"well-formed\"", false);
	chWellF.addActionListener(this);
	pTop.add(chWellF);

	JPanel pDown = new JPanel(new BorderLayout(5,5));
	pDown.setBorder(new EmptyBorder(5,5,5,5));
	outDirText = new ClarkTextField(60);
	// The output directory field and its button start disabled and are enabled only while a valid
	// or well-formed box is checked.
	outDirText.setText(SysInfo.getInstance().getLastExportFileDirectory());
	outDirText.setEnabled(false);
	outDirText.setEditable(false);
	bChangeDir = new JButton("Change Directory");
	bChangeDir.addActionListener(this);
	bChangeDir.setEnabled(false);
	pDown.add(new JLabel("Valid/Well-formed Directory: "),
		BorderLayout.WEST);
	pDown.add(outDirText, BorderLayout.CENTER);
	pDown.add(bChangeDir, BorderLayout.EAST);

	JPanel pNorth = new JPanel(new BorderLayout());
	pNorth.add(pTop, BorderLayout.NORTH);
	pNorth.add(pDown, BorderLayout.SOUTH);
	return pNorth;
    }

    public void actionPerformed(ActionEvent e) {
	// Commands are the labels of the sources, so each branch matches the exact text given in the
	// panel builders.
	if(e.getActionCommand().equals("Change Directory")) {
	    File dir = new File(outDirText.getText());
	    if (!dir.exists()) {
		// If the typed directory does not exist, the chooser opens on the working directory
		// instead.
		dir = new File(".");
	    }
	    JFileChooser fc = new JFileChooser(dir);
	    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    int reply = fc.showDialog(this, "Change");	
	    if(reply != JFileChooser.APPROVE_OPTION)
		return;
	    outDirText.setText(
		    fc.getSelectedFile().getAbsolutePath());
	    SysInfo.getInstance().updateLastExportFileDirectory(
		    fc.getSelectedFile().getAbsolutePath());
	} else if(e.getActionCommand().equals("Add")) {
	    ClarkFileChooser fd = 
		new ClarkFileChooser(SysInfo.getInstance().
		    getLastImportFileDirectory(), "Import", "Import File(s)",
		    SysInfo.getInstance().getInEncoding());
	    fd.setMultiSelectionEnabled(true);
	    fd.setApproveButtonToolTipText("Import selected files");
	    int choice = fd.showDialog(ClarkEditor.clarkFrame, "Import");
	    if(choice != JFileChooser.APPROVE_OPTION) return;
	    File[] files = fd.getSelectedFiles();
	    if(files != null && files.length != 0) {
		// The encoding comes from the filter the user chose in the file dialog; it is stored as
		// the default for next time and given to every added row.
		short encoding = 
		    ((DefaultFileFilter)fd.getFileFilter()).getId();
		SysInfo.getInstance().
		    updateLastImportFileDirectory(files[0].getParent());
		SysInfo.getInstance().setInEncoding(encoding);
		model.addRow(files, encoding);
	    }//if
	} else if(e.getActionCommand().equals("Remove")) {
	    model.removeRow(table.getSelectedRows());
	} else if(e.getActionCommand().equals("Clear")) {
	    model.clearAll();
	} else if(e.getActionCommand().equals("Cancel")) {
	    dispose();
	} else if(e.getActionCommand().equals("Start")) {
	    try {
		// Any problem found by prepare is shown to the user and the dialog stays open.
		prepare();
	    } catch(Exception ee) {
		JOptionPane.showMessageDialog(
		    ClarkEditor.clarkFrame, ee.getMessage());
		return;
	    }

	    // Existing names matter only when documents will be saved and Overwrite is off;
	    // updateOverwrite refreshes the model's list of clashing names first.
	    if(keepFiles && (!chOverwrite.isSelected())) {
		model.updateOverwrite();
		if(model.getOverWriteDoc().size() != 0) {
		    Object options[] = {"Overwrite", "Add suffix", "Cancel"};
		    int intWhat = JOptionPane.showOptionDialog(this, 
			" There are document names which exist in the system.\n Please choose : \n - 'Overwrite' to overwrite the old ones\n - 'Add suffix' to generete new names automatically\n - 'Cancel' to go back.",
			"Warning", JOptionPane.DEFAULT_OPTION,
			JOptionPane.WARNING_MESSAGE,
			null, options, options[0]
		    );
		    // The option index follows the options array: 0 (YES_OPTION) is "Overwrite", 1
		    // (NO_OPTION) is "Add suffix", and "Cancel" or closing the box returns without
		    // importing.
		    switch(intWhat) {
			case JOptionPane.YES_OPTION : 
			    chOverwrite.setSelected(true);
			    break;
			case JOptionPane.NO_OPTION :
			    bAddSuffix = true;
			    break;
			default : return;
		    }
		}//if - changed the flag
	    }//if

	    runProcess();

	    // The dialog is disposed only after runProcess returns.
	    dispose();
	} else if(e.getActionCommand().equals("Use directory  \"valid\"")) {
	    // Both directory boxes share one rule: the output directory controls are enabled if either
	    // box is checked, and disabled only when both are clear.
	    useValid = ((JCheckBox)(e.getSource())).isSelected();
	    if(!chValid.isSelected() && !chWellF.isSelected()) {
		outDirText.setEnabled(false);
		bChangeDir.setEnabled(false);
	    } else {
		outDirText.setEnabled(true);
		bChangeDir.setEnabled(true);
	    }
	} else if(e.getActionCommand().equals("Auto Detect DTD")) {
	    autoDetectDTD = ((JCheckBox)(e.getSource())).isSelected();
	} else if(e.getActionCommand().equals("Use directory  \"well-formed\"")) {
	    useWellF = ((JCheckBox)(e.getSource())).isSelected();
	    if(!chValid.isSelected() && !chWellF.isSelected()) {
		outDirText.setEnabled(false);
		bChangeDir.setEnabled(false);
	    } else {
		outDirText.setEnabled(true);
		bChangeDir.setEnabled(true);
	    }
	} else if(e.getActionCommand().equals("Save Documents")) {
	    keepFiles = ((JCheckBox)(e.getSource())).isSelected();
	    // The overwrite and group controls matter only when saving, so they follow the Save
	    // Documents box.
	    chOverwrite.setEnabled(keepFiles);
	    groupChooser.setEnabled(keepFiles);
	    groupSelectB.setEnabled(keepFiles);
	} else if(e.getActionCommand().equals("Select")) {
	    //Change group
	    DocumentManager docManager =  DocumentManager.getManager();
	    Element rootCorpusesNode = docManager.getRootCorpusesNode();
	    // Tool id 104 is used both to look up the last group for this tool and to open
	    // ChooseFolder.
	    String defGroup = SysInfo.getInstance().getCurrentToolGroup(104);
	    Element fileIndex = docManager.getIndex();

	    TreePath tpDefGroup =
		DocumentUtils.stringToTreePath(defGroup, fileIndex);

	    int toolID = 104;

	    ChooseFolder chooseFolder =
		new ChooseFolder(this, rootCorpusesNode, tpDefGroup, toolID);

	    chooseFolder.setVisible(true);

	    // The index is refreshed whenever the folder dialog reports a change, even if the user
	    // then cancels the choice.
	    if(chooseFolder.getNeedsUpdate()) {
		DocumentManager.getManager().updateIndex();
	    }

	    if(chooseFolder.path == null) { //folder choice canceled
		return;
	    }
	    groupChooser.setText(chooseFolder.path);
	    String newCorpusName = 
		DocumentManager.getManager().getCorpusName(chooseFolder.path);
	    // A new corpus changes which names already exist, so the model is updated and the clash
	    // list recomputed.
	    if(!newCorpusName.equals(corpusName)) {
		corpusName = newCorpusName;
		model.setCorpusName(newCorpusName);
		model.updateOverwrite();
	    }
	}
    }

    /**
     * Throws with a message for the user if there are no rows or there are duplicate document
     * names (the vector collects the offending rows). It also throws if an output directory is
     * needed but blank; whether that directory exists is checked later in runProcess.
     */
    private void prepare() throws Exception {
	if(model.fileNames.size() == 0) 
	    throw new Exception("No files selected!");
	Vector vDublicateName = new Vector();
	model.checkForDublicateName(vDublicateName);
	if(vDublicateName.size() != 0) 
	    throw new Exception("There are dublicate names at rows\n " + vDublicateName.toString());
	if(useValid || useWellF) { //check if output directory is OK
	    String sDirectory = outDirText.getText();
	    if(sDirectory.trim().length() == 0) 
		throw new Exception("Choose an output directory!");
	    // check it in the runProcess....
	}
    }

    /**
     * Returns the table name unchanged when Overwrite is checked; otherwise the model generates a
     * suffixed name.
     */
    private String getDocName(String sName) {
	if(chOverwrite.isSelected()) return sName;
	return model.generateNameSuffix(sName);
    }

    private void runProcess() {
	if(useValid) {
	    // mkdir creates only this last level, so the chosen output directory itself must already
	    // exist for creation to succeed.
	    validDir = new File(outDirText.getText()+CharManager.FILE_SEP+
		    "valid");
	    if(!validDir.exists()) {
		int reply = JOptionPane.showConfirmDialog(this,
			"Directory: " + validDir.getAbsolutePath() + 
			" does not exist.\n" +
			"Do you want to create it now?",
			"Create Directory",
			JOptionPane.YES_NO_OPTION);
		if(reply == JOptionPane.YES_OPTION) {
		    validDir.mkdir();
		} else {
		    // Declining turns the option off for this run only; the check box is left as it is.
		    useValid = false;
		}
	    }
	}

	if(useWellF) {
	    wellDir=new File(outDirText.getText()+CharManager.FILE_SEP+
		    "well-formed");
	    if(!wellDir.exists()) {
		int reply = JOptionPane.showConfirmDialog(this,
			"Directory: " + wellDir.getAbsolutePath() +
			" does not exist.\n" +
			"Do you want to create it now?",
			"Create Directory",
			JOptionPane.YES_NO_OPTION);
		if(reply == JOptionPane.YES_OPTION) {
		    wellDir.mkdir();
		} else {
		    useWellF = false;
		}
	    }
	}
	// There is one step per load and one per save, so 5 files with saving on give 10 steps, and 5
	// without give 5.
	progressInfo = new ProgressInfo(this, this, 
		(keepFiles ? 2 : 1) * model.fileNames.size(), 
			"Importing Documents ..."
		);
	// The worker is started before the progress dialog is shown; run waits for the dialog to
	// become visible.
	Thread runner = new Thread(this);
	runner.start();
	progressInfo.setVisible(true);
    }

    public void run() {
	// Polls every 200 ms so no work starts until the progress dialog is on screen.
	while(!progressInfo.isVisible()) {
	    UniversalProcessor.pause(200);
	}

	String resultMessage="Results:";
	Vector files = model.fileNames;
	Vector dtds = model.dtds;
	Vector docNames = model.docNames;
	Vector encodings = model.encodings;
	String defaultDtdName = (String)defDTDChooser.getSelectedItem();
	String warnings="";
	String valid;

	Element outgoingGroup = null;

	// The group is looked up from the field text; if no node is found, documents are still saved
	// but not added to a group, and no sorting is done at the end.
	outgoingGroup = docManager.findGroupNode(groupChooser.getText());
	corpusName = docManager.getCorpusName(outgoingGroup);

	for(int i = 0; i < files.size(); i++) {
	    ClarkRuntime.showUIStatusMessage("Processing " + files.get(i));
	    ClarkRuntime.runGC(false);
	    if(stopper) {
		break;
	    }
	    Long docIndex = null;

	    // A blank DTD cell takes the default DTD and allows detection if Auto Detect is on
	    // (!isDTDFixed is true). A row with its own DTD has isDTDFixed true, so detection is off.
	    boolean isDTDFixed = true;
	    String docDtdName;
	    if(dtds.get(i).toString().trim().length() == 0) {
		docDtdName = defaultDtdName;
		isDTDFixed = !autoDetectDTD;
	    } else {
		docDtdName = (String)dtds.get(i);
	    }
	    try {
		docIndex = 
		Loader.loadDocument((String)files.get(i),
			docDtdName, !isDTDFixed,
			DefaultFileFilter.convertEncoding((String)encodings.get(i)),
			true //silent
			);

		// This is the load step of the progress count.
		progressInfo.incStep();

		if(stopper) {
		    break;
		}

		// The final name is chosen after loading, so any suffix is computed at this moment.
		String sDocName = getDocName((String)docNames.get(i));
		Memory.getMemory().setDocumentName(docIndex, sDocName);

		// Validation fills the document's own Errors object, and the document counts as valid only
		// if that object holds no errors.
		Errors check = Memory.getMemory().getDocumentErrors(docIndex);
		Validator.checkTree(
		    Memory.getMemory().getDocument(docIndex).getDocumentElement(),
		    docDtdName,
		    Memory.getMemory().getDocumentDoctype(docIndex),
		    check);
		boolean isValid = !(check.hasErrors());

		if(keepFiles) {
		    UniversalProcessor.pause(150);
		    docManager.saveDocument(corpusName, sDocName, docIndex);
		    progressInfo.incStep();

                    // canAddInGroup returns null when the document may join the group; otherwise
                    // its message is added to warnings and the document is left out of the group.
                    if ( outgoingGroup != null ) {
                        String inclError=docManager.canAddInGroup(corpusName,sDocName,
				outgoingGroup,
				 false, docDtdName,isValid);
			if ( inclError != null ) {
				warnings += "\n " + sDocName + " - " + inclError;
			} else  {
				docManager.addInGroup(corpusName, sDocName,
					outgoingGroup);
			}
                    }
		}

		// The stop request is checked again before the source file is touched.
		if(stopper) {
		    break;
		}

		// For a valid document with the "valid" option on, the source is copied under the same
		// name into validDir and then deleted; any exception only changes the result text.
		if(isValid) {
		    if(useValid) {
			try {
			    File inFile =
				new File((String)files.get(i));
			    FileInputStream in = new FileInputStream(
				inFile.getAbsolutePath());
			    // The whole file is read into a buffer sized by available(); the original is
			    // deleted only after the copy is written, so a failure before delete leaves the
			    // source in place.
			    byte[] t=new byte[in.available()];
			    new DataInputStream(in).readFully(t);
			    in.close();
			    FileOutputStream out = new FileOutputStream(
				new File(validDir, inFile.getName()));
			    out.write(t);
			    out.close();
			    inFile.delete();
			    valid = "It is valid.";
			} catch(Exception ie) {
			    valid = "It is valid, but not moved to \"valid\".";
			}
		    } else {
			valid = "It is valid.";
		    }
		} else {//if not valid check well-formed directory
		    // Invalid documents go to wellDir the same way, copied whole and the original deleted
		    // after the write.
		    if(useWellF) {
			try {
			    File inFile = new File((String)files.get(i));
			    FileInputStream in = new FileInputStream(inFile);
			    byte[] t=new byte[in.available()];
			    new DataInputStream(in).readFully(t);
			    in.close();
			    FileOutputStream out =
				new FileOutputStream(
					new File(wellDir, inFile.getName()));
			    out.write(t);
			    out.close();
			    inFile.delete();
			    valid = "It is NOT valid.";
			} catch(Exception ie) {
			    valid = "It is NOT valid, but not moved to \"well-formed\".";
			}
		    } else {
			valid = "It is NOT valid.";
		    }
		}
		// The result line names the created document only when documents are saved.
		if(keepFiles) {
		    resultMessage +=
			"\n     Processed " + files.get(i) + 
			" => created "+ sDocName + "."+ valid;
		} else {
		    resultMessage +=
			"\n     Processed " + files.get(i) + "."+ valid;
		}
	    } catch(Throwable exc) {
		resultMessage +=
		    "\n     Could not process " 
		    + files.get(i) + ". Error:"+exc.getMessage()+" !";
	    }
	    // A document that was loaded is removed from Memory once its row is handled, whether
	    // processing succeeded or not.
	    if(docIndex != null) {
		Memory.getMemory().deleteDocument(docIndex);
	    }
	} //for each file

	// Group entries are sorted once after the loop rather than after each addition.
	if ( outgoingGroup != null ) {
		AbstractDocumentManager.sortEntries(outgoingGroup, "entry");
	}
	// The index is rebuilt once, and only when documents were saved.
	if(keepFiles) {
	    docManager.updateIndex();
	}

	ClarkRuntime.clearUIStatusMessage();

	if(warnings.length() >0) {
	    resultMessage += "\nWarning: the following documents were not included in\nthe selected group: " + 
		groupChooser.getText() +  warnings;
	}

	if(stopper) {
	    resultMessage += "\nOperation interrupted by user!";
	}

	// The progress dialog is closed here if it is still open, before the results are shown.
	if(progressInfo.isVisible()) {
	    progressInfo.dispose();
	}

	DialogUtils.showResultDialog(ClarkEditor.clarkFrame,
		"Multi-Import Results", resultMessage);
    }

    /**
     * Paints column 2 red for rows listed in vRows and uses plain black and white for every other
     * cell, with inverted colors when a cell is selected.
     */
    class AllFilesTableRenderer extends DefaultTableCellRenderer {
        Vector vRows;
        public AllFilesTableRenderer(Vector vRows) {
            super();
            this.vRows = vRows;
        }
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
	    Component comp = super.getTableCellRendererComponent(table,value,
                                     isSelected,
                                     hasFocus,
                                     row,
                                     column);
            // indexOf uses equals, so vRows must hold Integer row indices for the red marking to
            // match.
            if(vRows.indexOf(new Integer(row)) != -1 && column == 2) {
                if(isSelected) {
                   comp.setForeground(Color.red);
                   comp.setBackground(Color.black);
                } else {
                   comp.setForeground(Color.red);
                   comp.setBackground(Color.white);
                }//else
            } else {
                  if(isSelected) {
                     comp.setForeground(Color.white);
                     comp.setBackground(Color.black);
                  } else {
                     comp.setForeground(Color.black);
                     comp.setBackground(Color.white);
                  }
            }//else
            return comp;
        }
    }

    /**
     * Called through Stoppable by the progress dialog this dialog was registered with. The worker
     * finishes its current step and then stops at the next check: at the start of a file, after
     * loading, or before moving the source.
     */
    public void raiseStop() {
	stopper=true;
    }
}
