/*
 * Runs the dialog for browsing and managing internal documents stored under the work path's data
 * folder. It fills AbstractFileManager's hooks with a one-column by-groups table, multi-row
 * selection and the shared DocumentManager singleton. File actions look up a document's stored
 * file name through the manager and use the path work path + "/data/" + file name. OK and Exit
 * both write the index back when needsUpdate is set and then dispose the dialog. Adding documents
 * opens a nested instance of this dialog in select mode.
 */
package clark.internalFiles;

import clark.common.ClarkRuntime;
import clark.index.RepositoryUtils;
import clark.info.SysInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionListener;

import org.w3c.dom.Element;

public class FileManagerDialog
    extends AbstractFileManager
    implements ActionListener, TreeSelectionListener, MouseListener{
    
    /**
     * Shared DocumentManager singleton, fetched in both constructors before init and again by
     * setManager. Every file lookup, copy and delete in this dialog goes through it.
     */
    private DocumentManager docManager;
    
    public FileManagerDialog(int type, int toolID){    
        super(type, toolID);
        fileManagerType = 1;
        setTitle("Internal Document Manager");
        
        docManager = DocumentManager.getManager();
        init(docManager);
    }
    
    /**
     * Like the two-argument constructor, but it forwards futureFiles to the base class and sets no
     * title. addDocuments uses this form so the nested dialog gets the same futureFiles set.
     */
    public FileManagerDialog(int dialogType, int toolID, HashSet futureFiles){    
        super(dialogType, toolID, futureFiles);
        fileManagerType = 1;
        
        docManager = DocumentManager.getManager();
        init(docManager);
    }
    
    protected void setManager(){
        docManager = DocumentManager.getManager();
    }
    
    protected void setIndexFile(){
        indexFile = "FileIndex.dat";
    }

    protected void setCurrent(){
        current = docManager.getRootCorpusesNode();
    }
    
    /**
     * Keep in step with getEntryRowData and the private addRowInByGroupsTable, which put only the
     * name in each row vector. A new column needs a value there too.
     */
    protected String[] getByGroupsHeaderColumnNames(){
        return new String[]{"Name"};
    }
    
    protected void setByGroupsColumnSize(){
    }
    
    protected void setByGroupsTableSelectionMode(){
        byGroupsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    
    protected void byGroupsTableUpdated(){
    }
    
    protected void addRowInByGroupsTable(Vector data, String corpusName, String fileName,
                                         Element groupNode){        
    }
    
    protected String getAddDocumentButtonTitle(){
        return "Add Documents";
    }
    
    protected Vector getEntryRowData(String corpusName, String entryName){
        Vector rowData = new Vector();
        rowData.add(entryName);
        return rowData;
    }
    
    protected String getAllCorpusDocsTableTitle(){
        return "All Documents in a Corpus";
    }

    protected String getAllSystemDocsTableTitle(){
        return "All Documents in the System";
    }

    protected void setAllDocsSelectionMode(JTable allDocsTable){
        allDocsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    
    /**
     * Opens a nested dialog of type 6, which getApproveButton labels Select, with tool ID 104,
     * passing futureFiles on when it is set. It reads the choices once setVisible returns. The
     * list always holds two items: the chosen corpuses first, then the chosen documents.
     */
    protected LinkedList addDocuments(){
        FileManagerDialog fileManager;
        if (futureFiles != null)
            fileManager = new FileManagerDialog(6, 104, futureFiles);
        else
            fileManager = new FileManagerDialog(6, 104);
        fileManager.setSelectionMode(2);
       
        fileManager.setVisible(true);
        LinkedList corpusesAndDocs = new LinkedList();
        corpusesAndDocs.add(fileManager.getChosenCorpuses());
        corpusesAndDocs.add(fileManager.getChosenDocs());
        return corpusesAndDocs;
    }

    protected JPanel initButtonsPanel(){
        JPanel buttonsPanel = new JPanel();
        // OK is always enabled for dialog type 3 and for other types only when hasDocs is set. As
        // the root pane's default button, it also fires on Enter.
        JButton okButton = new JButton(getApproveButton(dialogType));
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        okButton.setEnabled((dialogType == 3) || hasDocs);
        getRootPane().setDefaultButton(okButton);
        buttonsPanel.add(okButton);

        // No action command is set, so Swing reports the button text as the command.
        // actionPerformed matches the literal "Exit", so changing this label breaks that branch.
        JButton exitButton = new JButton("Exit");
        exitButton.addActionListener(this);
        buttonsPanel.add(exitButton);
        
        return buttonsPanel;
    }
    
    protected String getRelevantCurrentGroup(){
        return SysInfo.getInstance().getCurrentGroup();
    }
    
    protected void updateRelevantCurrentGroup(String newName){
        SysInfo.getInstance().updateCurrentToolGroup(toolID, newName);
    }
    
    /**
     * Looks up the stored file name through the manager, because the document name is not the file
     * name. It then deletes both the data file and its index files at that path.
     */
    protected void deleteRelativeExternalFile(String corpusName, String docName){
        String fileName = docManager.getDocFileName(corpusName, docName);
        docManager.deleteFile(ClarkRuntime.getWorkPath() + "/data/" + fileName);
        RepositoryUtils.removeIndexFiles(ClarkRuntime.getWorkPath() + "/data/" + fileName);
    }
    
    /**
     * The destination corpus comes from the group when one is given, otherwise from the dialog's
     * current corpus. A null corpus is recorded as "Root". The copy keeps the source's DTD,
     * validity, status and index but gets a fresh timestamp. It enters the group and the by-groups
     * table only when a group was given, and always enters the all-documents table.
     */
    protected void processCopy(String docName, String corpusName, String newDocName,
                               String group){
        String destinationCorpusName;
        if (group != null)
            destinationCorpusName = docManager.getCorpusName(group);
        else
            destinationCorpusName = getCorpusName();
        
        String fileName = docManager.getDocFileName(corpusName, docName);
        String newFileName = DocumentUtils.generateFileName(destinationCorpusName,
                                                            newDocName);
        String strFileName = ClarkRuntime.getWorkPath() + "/data/" + fileName;
        String strNewFileName = ClarkRuntime.getWorkPath() + "/data/" + newFileName;
        docManager.copyFile(strFileName, strNewFileName);
        
        // The cast requires the source document's record to be an InternalDocInfo.
        InternalDocInfo docInfo = (InternalDocInfo)docManager.getDocInfo(corpusName, docName);
        String strDTD = docInfo.getDTDName();
        boolean isValid = docInfo.getIsValid();
        String status = docInfo.getStatus();
        String index = docInfo.getIndex();
        String time = DocumentUtils.generateDate();
        
        if (destinationCorpusName == null)
            destinationCorpusName = "Root";
        docManager.addRecord(destinationCorpusName, newDocName, newFileName, strDTD, time, 
                             isValid, status, index);
        
        if (group != null){
            Element newDocumentElement = docManager.addInGroup(destinationCorpusName, newDocName,
                                              group);
            addRowInByGroupsTable(newDocName, newDocumentElement);
        }

        addRowInAllDocsTable(destinationCorpusName, newDocName);
    }
    
    /**
     * Appends a one-column row at the end of the table and binds the document element to that row
     * index. A name already listed (lookup result not -1) is skipped, so duplicates never appear.
     */
    private void addRowInByGroupsTable(String newDocName, Element newDocumentElement){
        if (getRowValueInByGroupsTable(newDocName) != -1)
            return;
        
        int byGroupsRow = byGroupsTable.getModel().getRowCount();
        
        Vector rowData = new Vector();
        rowData.add(newDocName);
        
        insertRowInTable(byGroupsTable, byGroupsRow, rowData);
        addInRealData(newDocumentElement, byGroupsRow);
    }
    
    /**
     * Matches the data folder used to build file paths in deleteRelativeExternalFile and
     * processCopy.
     */
    protected String getRelevantPathPreffix(){
        return "data/";
    }
    
    protected String getRelevantPathSuffix(){
        return "";
    }
    
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("OK")){
            if (needsUpdate)
                docManager.updateIndex();
            setChosenEntries(false);
            dispose();
            return;
        }
        
        if (e.getActionCommand().equals("Exit")){
            if (needsUpdate)
                docManager.updateIndex();
            
            // Saves the current tree node's local XPath as this tool's current group through
            // SysInfo before closing.
            String currentGroup = DocumentUtils.getLocalXPath(current);
            updateRelevantCurrentGroup(currentGroup);
            updateSelectedTab();
            updateCurrentCorpusName();
            chosenDocs = null;
            dispose();
            return;
        }//if
        
        super.actionPerformed(e);
    }
    
    /**
     * Types 1 and 3 give Open, 2 gives Delete and 6 gives Select. Any other type gives an empty
     * label.
     */
    private String getApproveButton(int type){
        switch(type){
            case 1:
                return "Open";
            case 3:
                return "Open";
            case 2:
                return "Delete";
            case 6:
                return "Select";
            default:
                return "";
        }
    }
    
}//class FileManagerDialog
