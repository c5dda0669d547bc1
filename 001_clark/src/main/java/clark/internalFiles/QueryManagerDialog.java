/*
 * Shows the saved queries of one tool inside the internal document manager and lets the user pick
 * one. The constructor sets the title and hands the shared DocumentManager to init. The tree is
 * limited through getFolder: setCurrent opens the dialog at that folder, acceptDocument admits
 * only documents under it, and setTreePath trims tree paths so they start there. Copy and delete
 * act on the query files under the work path's data directory as well as on the index records. The
 * Select and Exit buttons write the index back when it has changed, then close the dialog.
 */
package clark.internalFiles;

import clark.info.SysInfo;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import java.awt.event.ActionEvent;

import org.w3c.dom.Element;

/**
 * Chooser of the saved queries of a tool: the internal document manager restricted to the tool's
 * query folder of a corpus ("[corpus] SYSTEM : Queries : tool"). For the multi-query (id 103) the
 * whole Queries folder is shown, so queries of every tool can be chosen.
 */
public class QueryManagerDialog extends AbstractFileManager {

    private DocumentManager docManager;

    public QueryManagerDialog(int dialogType, int toolID) {
        super(dialogType, toolID);
        fileManagerType = 1;
        // The title uses the tool's default name when it has one, e.g. a name "Parse" gives "Parse
        // Queries"; an empty name gives plain "Queries".
        setTitle(SIProvider.getDefaultToolName(toolID).length() > 0
                ? SIProvider.getDefaultToolName(toolID) + " Queries" : "Queries");
        docManager = DocumentManager.getManager();
        init(docManager);
    }

    /** The query folder the dialog of the tool shows, in the corpus. */
    private static String getFolder(String corpusName, int toolID) {
        // A tool with a default name gets its own subfolder; any id with an empty name, the
        // multi-query among them, gets the whole Queries folder of the corpus.
        if (SIProvider.getDefaultToolName(toolID).length() > 0)
            return SIProvider.getQueryFolder(corpusName, toolID);
        return SIProvider.getQueryFolder(corpusName);
    }

    /**
     * Cuts a tree path from the Corpuses node to fit the tree of a tool, whose root is the tool's
     * query folder (the Queries folder for the multi-query): the path then starts there, or is
     * null when it lies outside. Paths for other ids (document, grammar and constraint managers)
     * are returned as they are.
     */
    public static TreePath setTreePath(TreePath tp, int toolID) {
        if (tp == null)
            return null;
        // Ids with no tool name other than the multi-query belong to the other managers, whose
        // trees are not cut.
        if (SIProvider.getDefaultToolName(toolID).length() == 0 && toolID != MDefs.DIALOG_ADD_MULTIQUERY)
            return tp;
        Object[] path = tp.getPath();
        for (int i = 0; i < path.length; i++) {
            if (!(path[i] instanceof Element))
                continue;
            String local = DocumentUtils.getLocalPath((Element) path[i]);
            // Only nodes whose local path starts with "[" name a corpus, and the corpus is the
            // text between "[" and the first "]".
            if (local == null || !local.startsWith("["))
                continue;
            String corpus = local.substring(1, local.indexOf(']'));
            if (local.equals(getFolder(corpus, toolID))) {
                // The element that matches becomes the new root, so the copied path runs from it
                // to the end of the original path.
                Object[] sub = new Object[path.length - i];
                System.arraycopy(path, i, sub, 0, sub.length);
                return new TreePath(sub);
            }
        }
        // No element on the path equals the folder, so the path lies outside this tool's tree.
        return null;
    }

    protected void setManager() {
        docManager = DocumentManager.getManager();
    }

    protected void setIndexFile() {
        indexFile = "FileIndex.dat";
    }

    protected void setCurrent() {
        String corpus = getCorpusName();
        if (corpus == null)
            corpus = AbstractDocumentManager.DEFAULT_CORPUS_NAME;
        Element folder = docManager.findGroupNode(getFolder(corpus, toolID));
        // When the folder is not found in the corpus, the dialog opens at the Corpuses root
        // instead.
        current = (folder != null) ? folder : docManager.getRootCorpusesNode();
    }

    protected boolean acceptDocument(String corpusName, String docName) {
        // The group's document list is gathered recursively, so queries in subfolders of the
        // tool's folder are also accepted; the list is rebuilt on each call.
        List<String> queries = docManager.getDocsForGroupRecursive(getFolder(corpusName, toolID));
        return queries.contains(docName);
    }

    protected void setByGroupsTableSelectionMode() {
        byGroupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    protected String getAddDocumentButtonTitle() {
        return "Add Queries";
    }

    protected String getAllCorpusDocsTableTitle() {
        return "All Queries in a Corpus";
    }

    protected String getAllSystemDocsTableTitle() {
        return "All Queries in the System";
    }

    protected void setAllDocsSelectionMode(JTable allDocsTable) {
        allDocsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    protected LinkedList addDocuments() {
        // The picker allows several rows to be chosen; its chosen corpuses and documents are read
        // once setVisible returns.
        FileManagerDialog fileManager = new FileManagerDialog(6, 104);
        fileManager.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fileManager.setVisible(true);
        LinkedList corpusesAndDocs = new LinkedList();
        // The list holds the chosen corpuses first and the chosen documents second, and callers
        // depend on that order.
        corpusesAndDocs.add(fileManager.getChosenCorpuses());
        corpusesAndDocs.add(fileManager.getChosenDocs());
        return corpusesAndDocs;
    }

    protected JPanel initButtonsPanel() {
        JPanel buttonsPanel = new JPanel();
        JButton okButton = new JButton("Select");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        // Select stays disabled while there are no documents, and as the default button it also
        // responds to Enter.
        okButton.setEnabled(hasDocs);
        getRootPane().setDefaultButton(okButton);
        buttonsPanel.add(okButton);
        JButton exitButton = new JButton("Exit");
        // No action command is set, so Swing uses the label "Exit", which is what actionPerformed
        // checks for.
        exitButton.addActionListener(this);
        buttonsPanel.add(exitButton);
        return buttonsPanel;
    }

    protected String getRelevantCurrentGroup() {
        return SysInfo.getInstance().getCurrentToolGroup(toolID);
    }

    protected void updateRelevantCurrentGroup(String newName) {
        SysInfo.getInstance().updateCurrentToolGroup(toolID, newName);
    }

    protected void deleteRelativeExternalFile(String corpusName, String docName) {
        String fileName = docManager.getDocFileName(corpusName, docName);
        docManager.deleteFile(clark.common.ClarkRuntime.getWorkPath() + "/data/" + fileName);
    }

    protected void processCopy(String docName, String corpusName, String newDocName, String group) {
        String destinationCorpusName = docManager.getCorpusName(group);
        String fileName = docManager.getDocFileName(corpusName, docName);
        String newFileName = DocumentUtils.generateFileName(destinationCorpusName, newDocName);
        // The file is copied first, then its record is added with the source's DTD, validity and
        // status and a new date, and only then is the record placed in the group.
        docManager.copyFile(clark.common.ClarkRuntime.getWorkPath() + "/data/" + fileName,
                clark.common.ClarkRuntime.getWorkPath() + "/data/" + newFileName);
        DocInfo info = docManager.getDocInfo(corpusName, docName);
        docManager.addRecord(destinationCorpusName, newDocName, newFileName, info.getDTDName(),
                DocumentUtils.generateDate(), info.getIsValid(), info.getStatus(), null);
        docManager.addInGroup(destinationCorpusName, newDocName, group);
    }

    protected String getRelevantPathPreffix() {
        return "data/";
    }

    protected String getRelevantPathSuffix() {
        return "";
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("OK")) {
            if (needsUpdate)
                docManager.updateIndex();
            // The index is saved before closing so edits made in the dialog persist; the chosen
            // entries are recorded before dispose.
            setChosenEntries(true);
            dispose();
            return;
        }
        if (e.getActionCommand().equals("Exit")) {
            if (needsUpdate)
                docManager.updateIndex();
            // Clearing chosenDocs means Exit returns no choice, even when rows are selected.
            chosenDocs = null;
            dispose();
            return;
        }
        super.actionPerformed(e);
    }
}
