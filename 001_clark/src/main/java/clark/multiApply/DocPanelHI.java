/*
 * Swing panel that lets the user build a list of internal documents to process, pick a result
 * folder, a result DTD and output options, and save or restore that choice as XML. Rows live in a
 * DocPanelHIModelFile shown by a JTable; outputState and modeState decide each row's result name,
 * and setOptions, setSelectedDocuments and the Add and Remove buttons rewrite the result column to
 * match. getSelectedDocuments writes folder, output and mode children in that order, and
 * setSelectedDocuments reads them back by position, so both must change together. The modified
 * flag records unsaved edits.
 */
package clark.multiApply;

import clark.editor.ClarkTextField;
import clark.internalFiles.ChooseFolder;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.FileManagerDialog;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DocPanelHI
    extends JPanel
	implements ActionListener {

    private AbstractMultiApply parent;
    private DocPanelHIModelFile tabModel;
    private JTable table;
    private String strFolderPath;
    private ClarkTextField folderField;
    private int outputState; // 1 = separate, 2 = united
    private int modeState; // 1 = overwrite, 2 = create new
    /**
     * Appended to each doc name to form its result name in create-new mode, for example "report"
     * with ".res" gives "report.res".
     */
    private String defaultSufix;
    /**
     * Result name shown in row 0 when output is united; the other rows then hold empty strings.
     */
    private String unionFileName;
    /**
     * Only stored, reported and saved as save="y" or "n" in the mode element.
     */
    private boolean save;
    /**
     * Handed to InitUtil.validOutPuttoTree in isValidData; in create-new mode the tree check runs
     * only while this is false.
     */
    private boolean overwrite;
    private JComboBox dtdBox;
    private JLabel outputLabel;
    private JLabel modeLabel;
    /**
     * Set by edits to the list, folder or options, and cleared by reset and by
     * setSelectedDocuments after a load.
     */
    public boolean modified;
    /**
     * Doc names that do not exist yet but are expected to; they are offered
     * by the file manager and are not reported as missing when a query is loaded.
     */
    public HashSet futureFiles = null;
    /**
     * Key passed to SIProvider for per-tool defaults such as suffix and result folder, and for
     * whether union, overwrite or DTD choice are allowed.
     */
    private int toolID;
	/**
	 * Corpus of the current result folder, refreshed whenever the folder changes and handed to the
	 * output-tree checks in isValidData.
	 */
	private String corpusName;


	/**
	 * Restores the defaults: original DTD, empty list, the tool's default folder, separate output
	 * in create-new mode with the tool's suffix, and both flags off. modified is cleared last
	 * because setOptions with mode 2 sets it to true.
	 */
	public void reset() {
        dtdBox.setSelectedIndex(0);
        tabModel.clearFiles();
        setResultFolder(SIProvider.getDefaultResultFolder(toolID));
        setOptions(1, "", 2, SIProvider.getExtensionSufix(toolID), false, false);
        modified = false;
    }

    public boolean isContentModified() {
        return modified;
    }

    public void setModified(boolean stat) {
        modified = stat;
    }


    /**
     * Starts in separate output and create-new mode, which is what the initial label texts show;
     * the result folder and its corpus come from the tool's default.
     */
    public DocPanelHI(AbstractMultiApply multiApply) {
        super(new BorderLayout());

        this.parent = multiApply;

        outputState = 1;
        modeState = 2;
        toolID = parent.getToolID();
        defaultSufix = SIProvider.getExtensionSufix(toolID);
        unionFileName = "";
        save = false;
        overwrite = false;
        modified = false;

        tabModel = new DocPanelHIModelFile();
        table = new JTable(tabModel);

        JPanel resultOptionsPanel = new JPanel();

        JLabel dtdLabel = new JLabel("Result DTD:");
        resultOptionsPanel.add(dtdLabel);

        dtdBox = new JComboBox();
        dtdBox.setForeground(Color.red);
        initDTDList();

        // initDTDList has already run, so index 0, the original DTD entry, exists to be forced
        // when the tool disables DTD choice.
        if (SIProvider.getDisableDTD(toolID)) {
            dtdBox.setEnabled(false);
            dtdBox.setSelectedIndex(0);
        }
        resultOptionsPanel.add(dtdBox);

        resultOptionsPanel.add(new JLabel("     Output:"));
        outputLabel = new JLabel(" Separate ");
        outputLabel.setForeground(Color.red);

        resultOptionsPanel.add(outputLabel);

        resultOptionsPanel.add(new JLabel("     Mode:"));
        modeLabel = new JLabel(" Create New ");
        modeLabel.setForeground(Color.red);
        resultOptionsPanel.add(modeLabel);

        add(resultOptionsPanel, BorderLayout.NORTH);

        // Five grid cells: three buttons, a blank spacer label, then Options.
        JPanel buttons = new JPanel(new GridLayout(5, 1, 2, 2));

        buttons.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

        JButton addButton = new JButton("Add Documents");

        addButton.setMargin(new Insets(0, 0, 0, 0));
        // All buttons share this listener; actionPerformed tells them apart by their label text,
        // which is the default action command.
        addButton.addActionListener(this);
        buttons.add(addButton);

        JButton remButton = new JButton("Remove Documents");

        remButton.setMargin(new Insets(0, 0, 0, 0));
        remButton.addActionListener(this);
        buttons.add(remButton);

        JButton clrButton = new JButton("Clear All");

        clrButton.setMargin(new Insets(0, 0, 0, 0));
        clrButton.addActionListener(this);
        buttons.add(clrButton);

        JLabel nullLabel = new JLabel(" ");

        buttons.add(nullLabel);

        JButton optionsButton = new JButton("Options");

        optionsButton.setMargin(new Insets(0, 0, 0, 0));
        optionsButton.addActionListener(this);
        buttons.add(optionsButton);
        buttons.setPreferredSize(new Dimension(126, 120));

        strFolderPath = SIProvider.getDefaultResultFolder(toolID);

        JButton folderButton = new JButton("Change");

        folderButton.setMargin(new Insets(0, 10, 0, 10));
        folderButton.addActionListener(this);

        JLabel folderLabel = new JLabel("Result Folder : ");
        JPanel folderPane = new JPanel(new FlowLayout(FlowLayout.LEFT));

        folderField = new ClarkTextField(60);
        folderField.setForeground(Color.red);
        // Read-only; the folder changes only through the Change button or setResultFolder.
        folderField.setEditable(false);

        folderField.setText(strFolderPath);
        corpusName = DocumentManager.getManager().getCorpusName(strFolderPath);

        folderPane.add(folderLabel);
        folderPane.add(folderField);
        folderPane.add(folderButton);

        add(buttons, BorderLayout.EAST);

        JScrollPane scrol = new JScrollPane(table);

        add(scrol, BorderLayout.CENTER);
        add(folderPane, BorderLayout.SOUTH);

        scrol.setPreferredSize(new Dimension(400, 100));

        setBorder(new TitledBorder("Internal Documents"));

    }


    /**
     * Index 0 is always the "<Original DTD>" entry, followed by the DTDs held in Memory;
     * getResultDTD maps index 0 to an empty string. The tool's own DTD is preselected only when it
     * appears in that list, otherwise the original entry is selected.
     */
    private void initDTDList() {
        dtdBox.addItem("<Original DTD>");
        Vector dtds = Memory.getMemory().getDTDs();
        for (int i = 0; i < dtds.size(); i++) {
            dtdBox.addItem(dtds.get(i));
        }

        String select = parent.getToolDtd();
        if (select != null) {
            int i = dtds.indexOf(select);
            if (i != -1) {
                dtdBox.setSelectedItem(select);
                return;
            }
        }
        dtdBox.setSelectedItem("<Original DTD>");
    }

    /**
     * Rebuilds the panel from a saved multiple element: settings first return to defaults, then
     * folder, output, mode, suffix, flags, union name and DTD are read, and each saved input is
     * kept only if its document is available or listed in futureFiles. Returns a message naming
     * the skipped entries, or an empty string when none were skipped, and leaves modified false.
     */
    protected String setSelectedDocuments(Node root) {
        tabModel.clearFiles();

        outputState = 1;
        modeState = 2;
        defaultSufix = SIProvider.getExtensionSufix(toolID);
        save = false;
        overwrite = false;

        // Children are read by position, in the order getSelectedDocuments appends them: folder,
        // output, mode.
        Element outputStateXML = (Element) root.getFirstChild().getNextSibling();
        Element modeStateXML = (Element) outputStateXML.getNextSibling();
        String strFolder;
        LinkedList texts;
        // When there is no folder text, getFirst throws and the current folder is kept instead.
        try {
            texts = MainXPath.processXPath("folder/text()", root);
            strFolder = ((Text) texts.getFirst()).getData().trim();
        } catch (NoSuchElementException e) {
            strFolder = strFolderPath;
        }
        Element indexRoot = DocumentManager.getManager().getIndex();
        String corpusName = DocumentManager.getManager().getCorpusName(strFolder);
        // An empty or unknown corpus falls back to "Root" for the default-folder lookups below.
        if (corpusName == null || corpusName.length() == 0) {
            corpusName = "Root";
        }

        // The saved folder is replaced by the tool's result folder when it is empty, lies under
        // the corpus query folder, or no longer matches any node in the document index.
        if ((strFolder.length() == 0)
            || (strFolder.startsWith(SIProvider.getQueryFolder(corpusName)))
            || MainXPath.processXPath(DocumentUtils.local2XPath(strFolder), indexRoot).size() == 0) {
            strFolder = SIProvider.getResultFolder(corpusName, toolID);
        }

        setResultFolder(strFolder);

        // Saved output and mode types are honoured only when the tool allows union and overwrite;
        // otherwise the defaults set above remain.
        if (!SIProvider.getDisableUnion(toolID)) {
            outputState =
                (outputStateXML.getAttribute("type").trim().equalsIgnoreCase("separate")) ? 1 : 2;
        }

        if (SIProvider.canOverwrite(toolID)) {
            modeState = (modeStateXML.getAttribute("type").trim().equalsIgnoreCase("new")) ? 2 : 1;
        }

        // DOM getAttribute returns an empty string for an absent attribute, so a missing extension
        // falls back to the tool's suffix and missing flags read as false.
        defaultSufix = modeStateXML.getAttribute("extension").trim();
        save = modeStateXML.getAttribute("save").trim().equalsIgnoreCase("y");
        overwrite = modeStateXML.getAttribute("overwrite").trim().equalsIgnoreCase("y");

        if (defaultSufix.length() == 0) {
            defaultSufix = SIProvider.getExtensionSufix(toolID);
        }

        outputLabel.setText((outputState == 1) ? " Separate " : " United ");
        modeLabel.setText((modeState == 1) ? " Overwrite " : " Create New ");
        // The mode label is greyed in united output, where mode does not decide the result names.
        modeLabel.setForeground((outputState == 2) ? Color.gray : Color.red);

        unionFileName = outputStateXML.getAttribute("ufn").trim();

        if (!SIProvider.getDisableDTD(toolID)) {
            dtdBox.setSelectedItem(outputStateXML.getAttribute("dtdname").trim());
        }

        LinkedList corpusAndInputDocs = MainXPath.processXPath("inputFiles/document/text()", root);
        // Saved result names exist only for separate, create-new selections; when fewer names were
        // saved than inputs, the remaining rows are rebuilt from doc name and suffix.
        LinkedList out = MainXPath.processXPath("outputFiles/document/text()", root);

        LinkedList nin = new LinkedList();
        LinkedList nout = new LinkedList();

        // i counts every saved entry, including skipped ones, so it stays aligned with the saved
        // outputFiles list. In united output the first row kept receives the union name.
        int i = 0;
        String missDocs = "";
        ListIterator iter = corpusAndInputDocs.listIterator();
        while (iter.hasNext()) {
            String corpusAndDocName = ((Text) iter.next()).getData();
            String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);
            String docCorpusName = corpusAndDoc[0];
            String docName = corpusAndDoc[1];

            //check if this doc is available
            if (DocumentManager.getManager().isAvailable(docCorpusName, docName)
                || (futureFiles != null && futureFiles.contains(docName))) {
                nin.add(corpusAndDocName);
                if (outputState == 2) {
                    // Only the first kept row gets the union name; with three kept inputs the
                    // result column reads ufn, empty, empty.
                    nout.add((nout.isEmpty()) ? unionFileName : "");
                } else {
                    // In overwrite mode the result name is the doc name itself.
                    if (modeState == 1) {
                        nout.add(docName);
                    } else {
                        nout.add(
                            (i >= out.size())
                                ? docName + defaultSufix
                                : ((Text) out.get(i)).getData());
                    }
                }
            } else {
                // With futureFiles set only the doc name is listed, otherwise the full
                // corpus-and-doc entry.
                missDocs = missDocs + ((futureFiles == null) ? corpusAndDocName : docName) + ", ";
            }

            i++;
        }

        tabModel.addFileStandart(nin.toArray(), nout.toArray());
        // Result names can be typed only in separate, create-new mode; the other modes derive
        // them.
        tabModel.setEditable((outputState != 2) && (modeState == 2));

        modified = false;

        // The trailing ", " is cut, so missing entries A and B end the message with "A, B;".
        if (missDocs.length() > 0) {
            missDocs =
                "<!> The following document(s) from the current query is/are missing, so\nit/they are excluded from the list:\n"
                    + missDocs.substring(0, missDocs.length() - 2)
                    + ";\n";
        }

        return missDocs;
    }

    /**
     * Serialises the current selection under a new multiple element created from owner, appending
     * folder, output, mode, inputFiles and, only in separate create-new mode, outputFiles. The
     * element is returned unattached for the caller to place.
     */
    public Element getSelectedDocuments(Document owner) {
        LinkedList in = useWhatInput(), out = useWhatOutput();
        Element documents = owner.createElement("multiple");
        Element outFiles = null;
        if (outputState == 1 && modeState == 2) {
            outFiles = owner.createElement("outputFiles");
        }
        Element inFiles = owner.createElement("inputFiles");
        Element folder = owner.createElement("folder");

        Element outputStateElement = owner.createElement("output");
        Element modeStateElement = owner.createElement("mode");

        for (int i = 0; i < in.size(); i++) {
            Element document = owner.createElement("document");
            document.appendChild(owner.createTextNode(in.get(i).toString()));
            inFiles.appendChild(document);
        }

        if (outputState == 1 && modeState == 2) {
            for (int i = 0; i < out.size(); i++) {
                Element document = owner.createElement("document");
                document.appendChild(owner.createTextNode(out.get(i).toString()));
                outFiles.appendChild(document);
            }
        }

        folder.appendChild(owner.createTextNode(getResultFolder()));

        outputStateElement.setAttribute("type", (outputState == 1) ? "separate" : "united");

        // ufn is left out when empty, and setSelectedDocuments reads an absent ufn back as an
        // empty string.
        if (unionFileName.length() != 0) {
            outputStateElement.setAttribute("ufn", unionFileName);
        }

        if (!SIProvider.getDisableDTD(toolID)) {
            // The visible item text is written, including "<Original DTD>", so on reload
            // setSelectedItem can match it against the same list.
            outputStateElement.setAttribute("dtdname", (String) dtdBox.getSelectedItem());
        }

        modeStateElement.setAttribute("type", (modeState == 2) ? "new" : "overwrite");
        modeStateElement.setAttribute("save", (save) ? "y" : "n");
        modeStateElement.setAttribute("overwrite", (overwrite) ? "y" : "n");
        modeStateElement.setAttribute("extension", defaultSufix);

        documents.appendChild(folder);
        documents.appendChild(outputStateElement);
        documents.appendChild(modeStateElement);

        if (inFiles != null) {
            documents.appendChild(inFiles);
        }

        if (outFiles != null) {
            documents.appendChild(outFiles);
        }

        return documents;
    }

    /**
     * Dispatches on the action command, which for these buttons is their label text.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Add Documents")) {
            FileManagerDialog fileManager;
            // Passing futureFiles lets the file manager offer documents that do not exist yet.
            if (futureFiles != null) {
                fileManager = new FileManagerDialog(6, 104, futureFiles);
            }
            else {
                fileManager = new FileManagerDialog(6, 104);
            }
            fileManager.setVisible(true);

            String[] corpusNames = fileManager.getChosenCorpuses();
            String[] docNames = fileManager.getChosenDocs();

            // Cancelling or choosing nothing leaves the list and modified untouched.
            if (docNames == null || docNames.length == 0) {
                return;
            }

            // Result names follow the current mode: empty in united output, doc name plus suffix
            // in create new, the doc name alone in overwrite.
            String[] nout = new String[docNames.length];
            for (int i = 0; i < docNames.length; i++) {
                if (outputState == 2) {
                    nout[i] = new String();
                } else if (modeState == 2) {
                    nout[i] = docNames[i] + defaultSufix;
                } else {
                    nout[i] = docNames[i];
                }
            }

            // The model stores each input as corpus and doc name combined, while the result names
            // above use the bare doc name.
            tabModel.addFileStandart(corpusNames, docNames, nout);

            if (outputState == 2) {
                // The new rows carry empty result names, so the union name is set on row 0, which
                // covers a list that was empty before the add.
                tabModel.setUnion(unionFileName);
            }

            modified = true;

            // update document-dependent parts of the GUI
            if (toolID == 20) {
                parent.fireAddDocuments();
            }
        } else if (e.getActionCommand().equals("Change")) {
            DocumentManager docManager = DocumentManager.getManager();
            Element rootCorpusesNode = docManager.getRootCorpusesNode();
            // The current folder path is turned into a tree path so the chooser opens at it.
            String defGroup = DocumentUtils.local2XPath(folderField.getText());
			corpusName = docManager.getCorpusName(folderField.getText());
            Element fileIndex = docManager.getIndex();
            TreePath tpDefGroup = DocumentUtils.stringToTreePath(defGroup, fileIndex);
			int resultToolID = 104;
            ChooseFolder fol = new ChooseFolder(parent, rootCorpusesNode, tpDefGroup, resultToolID);
            fol.enablePathProtection();
            fol.setVisible(true);

            // When the chooser reports that folders changed, the document index is rebuilt.
            if (fol.getNeedsUpdate()) {
                DocumentManager.getManager().updateIndex();
            }
            if (fol.path != null) {
                // |= keeps an earlier true; choosing the same folder does not by itself mark the
                // panel modified.
                modified |= !fol.path.equals(strFolderPath);
                strFolderPath = fol.path;
				corpusName = DocumentManager.getManager().getCorpusName(strFolderPath);
                folderField.setText(strFolderPath);
            }
        } else if (e.getActionCommand().equals("Remove Documents")) {
            int[] select = table.getSelectedRows();
            if (select.length == 0) {
                return;
            }

            modified = true;
            tabModel.Filter(select);

            // Removing rows can drop the old row 0, so the union name is put on the new first row.
            if (outputState == 2) {
                tabModel.setUnion(unionFileName);
            }

            // update document-dependent parts of the GUI
            if (toolID == 20) {
                parent.fireAddDocuments();
            }
        }

        // Clear All and Options are tested in a second chain; their labels match none of the
        // earlier branches.
        if (e.getActionCommand().equals("Clear All")) {
            tabModel.clearFiles();

            modified = true;
            // update document-dependent parts of the GUI
            if (toolID == 20) {
                parent.fireAddDocuments();
            }
            return;
        } else if (e.getActionCommand().equals("Options")) {
            new AbstractOptionsDialog(parent);

            return;
        }
    }

    /**
     * Checks the selection before a run, showing a dialog for most failures; returns true only
     * when every check for the current output state passes.
     */
    public boolean isValidData() {
        LinkedList in = useWhatInput(), out = useWhatOutput();
        if (in.isEmpty()) {
            JOptionPane.showMessageDialog(
                parent,
                "Please select at least one document",
                "No Document(s) Selected",
                JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        if (outputState == 1) {
            // Separate output needs a result name on each row.
            if (!InitUtil.hasAllOutPutFiles(out)) {
                JOptionPane.showMessageDialog(parent,
                    "Enter all output file names",
                    "Output file name",

                    JOptionPane.INFORMATION_MESSAGE);

                return false;
            }
            if (modeState == 2) {
            	// A false tree result stops validation without a message from this method.
            	if(!overwrite && !InitUtil.validOutPuttoTree(corpusName, out, overwrite, outputState))
            		return false;    
                // validOutPut gives a 0-based row index or -1; index 2 is reported as "row 3".
                int place = InitUtil.validOutPut(out);

                if (place != -1) {
                    JOptionPane.showMessageDialog(parent,
                        "File on row " + (place + 1) + " is already in the output!",
                        "Dublicate file name",

                        JOptionPane.ERROR_MESSAGE);

                    return false;
                }
            }
        } else {
            LinkedList ln = new LinkedList();

            ln.add(out.get(0));
            // United output always runs the tree check, passing the overwrite flag and output
            // state.
            if (!InitUtil.validOutPuttoTree(corpusName, out, overwrite, outputState)) {
                return false;
            }        
        }
        return true;
    }

    /**
     * Applies chosen options and rewrites the result column to match: united blanks every row
     * except row 0, which gets strName; overwrite copies the inputs; create new makes the column
     * editable, rebuilds names from strExtension and marks the panel modified.
     */
    public void setOptions(
        int output,
        String strName,
        int mode,
        String strExtension,
        boolean saveOption,
        boolean overwriteOption) {

        outputState = output;
        unionFileName = strName;
        modeState = mode;
        save = saveOption;
        overwrite = overwriteOption;

        defaultSufix = strExtension;

        outputLabel.setText((outputState == 1) ? " Separate " : " United ");
        modeLabel.setText((modeState == 1) ? " Overwrite " : " Create New ");

        if (outputState == 2) {
            modeLabel.setForeground(Color.gray);
            tabModel.setEditable(false);
            tabModel.updateUnionOutput(unionFileName);
        } else {
            modeLabel.setForeground(Color.red);

            if (modeState == 1) {
                tabModel.setEditable(false);
                tabModel.updateOverwriteOutput();
            } else {
                tabModel.setEditable(true);
                tabModel.updateSuffixOutput(defaultSufix);
                modified = true;
            }
        }
    }

    /**
     * Keeps corpusName in step with the folder so validation checks the right corpus.
     */
    public void setResultFolder(String folderPath) {
        strFolderPath = folderPath;
        folderField.setText(strFolderPath);
		corpusName = DocumentManager.getManager().getCorpusName(strFolderPath);
    }

    public void setSaveOption(boolean saveOption) {
        save = saveOption;

        modified = true;
    }

    public void setOverwriteOption(boolean overwriteOption) {
        overwrite = overwriteOption;

        modified = true;
    }

    /**
     * Returns the model's own list rather than a copy, so entry i matches entry i of
     * useWhatOutput.
     */
    public LinkedList useWhatInput() {
        return tabModel.getInputFiles();
    }

    public String getExtensionText() {
        return defaultSufix;
    }

    public String getNameText() {
        return unionFileName;
    }

    public LinkedList useWhatOutput() {
        return tabModel.getOutputFiles();
    }

    public boolean getSaveOption() {
        return save;
    }

    public boolean getOverwriteOption() {
        return overwrite;
    }

    public String getResultFolder() {
        return strFolderPath;
    }

    public int getStateMode() {
        return modeState;
    }

    public int getStateOutput() {
        return outputState;
    }

    /**
     * An empty string stands for the original DTD at index 0.
     */
    public String getResultDTD() {
        if (dtdBox.getSelectedIndex() == 0) {
            return "";
        }
        return (String) dtdBox.getSelectedItem();
    }

    public LinkedList getFiles() {
        return tabModel.getInputFiles();
    }

}
