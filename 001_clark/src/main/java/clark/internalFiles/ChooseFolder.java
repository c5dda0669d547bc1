/*
 * Modal dialog that shows a tree of document-group DOM elements for one tool and lets the user add
 * a corpus, add or remove groups, and choose one group. The field current follows the selected
 * element: valueChanged updates it, and the button actions move it after they edit the DOM. Each
 * structural edit fires a tree refresh and records a TreePath in groupsForUpdate and sets
 * needsUpdate, and the caller reads these after the dialog closes. Choose checks that the
 * selection lies in a corpus, the query-folder protection and the corpus lock, then stores the
 * path and records the group in SysInfo. For tool IDs up to 102, a corpus combo box swaps the tree
 * over to the chosen corpus's tool folder.
 */
package clark.internalFiles;

import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChooseFolder extends JDialog implements ActionListener, TreeSelectionListener {
	
    private JTree tree;
    /**
     * Starts as the root passed in; afterwards it is the element last selected or the one an
     * action moved to.
     */
    private Element current;
    /**
     * Set by every add or remove action so the caller knows the index was changed.
     */
    private boolean needsUpdate = false;
    /**
     * Holds the chosen group's local path; it is only set by a successful Choose, and Exit leaves
     * it unchanged.
     */
    public String path;
    /**
     * When true, Choose refuses groups inside the corpus's query folder; see enablePathProtection.
     */
    private boolean hasProtection = false;
    private int toolID;
    /**
     * Tree paths of nodes changed in this dialog, in the order of the edits, for the caller to
     * refresh.
     */
    private LinkedList groupsForUpdate;
    
    //corpus selection
    JComboBox queryCorpusChooser;
    String currentCorpusName;
    /**
     * Name of a corpus that Choose must reject; null means no corpus is rejected.
     */
    private String corpusLock = null;
    
    public ChooseFolder(JDialog parent, Element root, TreePath tpDefGroup, int toolID) {
    	
        super(parent, "Document Groups Hierarchy", true);
        
        // current must be set before initFileTree, because the tree model is built on it.
        current = root;
        groupsForUpdate = new LinkedList();
        
        this.toolID = toolID;
        // Only tools 105 and 106 get another title; every other tool keeps the title given to
        // super.
        setNewTitle(toolID);
                
        JPanel panel = new JPanel(new BorderLayout());
        
        //add select corpus combobox
	    if (toolID <=102) {
	    		JPanel corpusPanel = getChooseCorpusPanel();
            	panel.add(corpusPanel, BorderLayout.NORTH);
        }
    
	    JPanel mainPanel = new JPanel(new BorderLayout());
        
        // FileTree
        tree = initFileTree(tpDefGroup);
        JScrollPane scrollPanel=new JScrollPane(tree);
        
        scrollPanel.setPreferredSize(new Dimension(400, 400));
        
        // Button panel
        JPanel bottomPanel = new JPanel();
        
        JButton newCorpus = new JButton("New Corpus");
        newCorpus.addActionListener(this); 
        bottomPanel.add(newCorpus);
        
        JButton newGroup = new JButton("New Group");
        newGroup.addActionListener(this); 
        bottomPanel.add(newGroup);
        
        // The button variable is reused; buttons without an explicit action command send their
        // label, which actionPerformed matches.
        newGroup = new JButton("Remove Group");
        newGroup.addActionListener(this); 
        bottomPanel.add(newGroup);
        
        JButton okButton = new JButton("Choose");
        // Choose sends "OK", the same command the double-click handler below sends.
        okButton.setActionCommand("OK");
        okButton.addActionListener(this); 
        // Enter in the dialog presses Choose.
        getRootPane().setDefaultButton(okButton);
        bottomPanel.add(okButton);
        
        JButton cancelButton = new JButton("Exit");
        cancelButton.addActionListener(this); 
        bottomPanel.add(cancelButton);
        
        mainPanel.add(bottomPanel, "South");
        mainPanel.add(scrollPanel, "Center");
        
        panel.add(mainPanel, "Center");
        getContentPane().add(panel);
                
        pack();

        setLocationRelativeTo(getOwner());
        
        // Listener to process a left button double click
        tree.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                // Reacts to a double click with the left button; the first click has already set
                // current through valueChanged.
                if (e.getClickCount() > 1
                    && (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0){
                    // Ignore nodes that contain groups
                    if (current != null
                        && MainXPath.processXPath("fileGroup", current).size() > 0) return;
                    actionPerformed(new ActionEvent(tree, -1, "OK"));
                }
            }
        });

    } // of public ChooseFolder(JDialog parent,Element root, TreePath tpDefGroup)
	
	private JTree initFileTree(TreePath tpDefGroup) {
		
		JTree tree = new JTree();
        
        // The same FileTreeModel object is both the tree's model and its cell renderer.
        FileTreeModel model = new FileTreeModel(current);

        tree.setModel(model);
        tree.setCellRenderer(model);
        
        tree.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        tree.setRowHeight(20);
        // The selection listener is added before the initial selection is set, so that selection
        // also updates current.
        tree.getSelectionModel().addTreeSelectionListener(this);
        
        //add always default path 
        tpDefGroup = QueryManagerDialog.setTreePath(tpDefGroup, toolID);
        
        //set selection to default corpus title
        if (tpDefGroup!=null) {        
        		// The adjusted default path may be null, and then the tree starts with nothing
        		// selected.
        		tree.setSelectionPath(tpDefGroup);
        }
        return tree;
	}

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("New Group")) {
        		
        		// Groups may only be added inside a corpus, so a selection with no corpus name is
        		// rejected.
        		String corpusName = DocumentManager.getManager().getCorpusName(current);
        		if (corpusName == null) {
        			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                               "Incompatible operation: groups can not be created outside a corpus..\n"
                               +"Please select a corpus!",
                               "Restricted Selection",
                               JOptionPane.ERROR_MESSAGE);
                return;
        		}
        	
            // The parent's path is taken before the insert; the tree is refreshed from it and it
            // is recorded for update.
            TreePath tp = tree.getSelectionPath();
            String newGr = DocumentUtils.getNewGroupName(this, null, current, getToolName()); 
            // A cancelled or blank name adds nothing.
            if (newGr == null || newGr.trim().length() == 0)
                return;
            
            Element newGrEl = current.getOwnerDocument().createElement("fileGroup");
            newGrEl.setAttribute("name", newGr.trim());
            // The new group is inserted as the first child, which lets it be found again below
            // with getFirstChild.
            if (current.getFirstChild() != null)
                current.insertBefore(newGrEl, current.getFirstChild());
            else
                current.appendChild(newGrEl);
            needsUpdate = true;
            ((FileTreeModel)tree.getModel())
                .fireTreeStructureChanged(this, tp.getPath(), null, null);
            
            groupsForUpdate.add(tp);
            // The new group becomes current, and its tree path is selected so that further actions
            // work on it.
            current = (Element)current.getFirstChild();
            tp = DocumentUtils.getTreePath(current);

            tp = QueryManagerDialog.setTreePath(tp, toolID);
            tree.setSelectionPath(tp);
        }
        else if (e.getActionCommand().equals("Remove Group")) {
            // Required system groups cannot be removed.
            if (DocumentUtils.isFolderRequired(current)) {
                JOptionPane.showMessageDialog(this,
                                              "The group " + current.getAttribute("name") +
                                              " is required by the system\nand cannot be removed!",
                                              "Removal Not Allowed",
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }
            int reply = JOptionPane.showConfirmDialog(this,
                                                      "Are you sure you want to remove the selected group ?",
                                                      "Remove " + SIProvider.getDefaultToolName(toolID) + " Group",
                                                      JOptionPane.OK_CANCEL_OPTION);
            if (reply != JOptionPane.OK_OPTION) return;
            
            // The selection moves to the parent before the child is removed, so current never
            // points at a detached element. If the parent has no tree path, the first child of the
            // document element is selected instead.
            Element curr = current;
            current = (Element)current.getParentNode();
            TreePath path = DocumentUtils.getTreePath(current);
            if (path != null)
                tree.setSelectionPath(path);
            else
                tree.setSelectionPath(
                    DocumentUtils.getTreePath(current.getOwnerDocument().getDocumentElement().getFirstChild()));
            current.removeChild(curr);
            
            
            // The tree path selected now is refreshed, selected again and recorded as changed.
            TreePath tp = tree.getSelectionPath();
            ((FileTreeModel)tree.getModel())
                .fireTreeStructureChanged(this, tp.getPath(), null, null);
            tree.setSelectionPath(tp);
            needsUpdate = true;
            groupsForUpdate.add(tp);
        }
        else if (e.getActionCommand().equals("OK")) {
            TreePath tp = tree.getSelectionPath();
            // Choose does nothing while nothing is selected or the element has no local path; the
            // dialog stays open.
            if (tp == null) return;
            String str = DocumentUtils.getLocalPath ((Element)tp.getLastPathComponent());
            if (str == null)                return;
            String corpusName = DocumentManager.getManager().getCorpusName(current);
            if (corpusName == null) {
                JOptionPane.showMessageDialog(this,
                                              "The current selection is not a part of a corpus. \n"
                                              + "Please select anothed group/corpus.",
                                              "Restricted Selection",
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }
            // With protection on, any path starting with the corpus's query folder is refused.
            if (hasProtection && str.startsWith(SIProvider.getQueryFolder(corpusName))){
                JOptionPane.showMessageDialog(this, "The system cannot save the result documents as queries!");
                return;
            }
            // The locked corpus, for example the source of a copy, cannot also be the target.
            if (corpusLock != null && corpusLock.equals(corpusName)) {
                JOptionPane.showMessageDialog(this, "The source and the target corpus can not be the same!",
                                              "Invalid Corpus Selection", JOptionPane.ERROR_MESSAGE);
                return;
            }
            this.path = str;
            // current is set from the path itself so that getSelectedGroupNode returns exactly the
            // chosen element.
            current = (Element)tp.getLastPathComponent();
            
            String currentGroup = DocumentUtils.getLocalXPath( current);
            // The chosen group's XPath is stored as this tool's current group in the shared system
            // info.
            SysInfo.getInstance().updateCurrentToolGroup(toolID, currentGroup); 
            
            // Closing the modal dialog hands control back to the caller, which then reads path and
            // the update fields.
            dispose();
        }
        else if (e.getActionCommand().equals("Exit")){
            dispose();
        }
        
        //when change corpus refresh file chooser
        else if (e.getActionCommand().equals("byGroupsChangeCorpus")) {
            String selectedCorpusName = (String) queryCorpusChooser.getSelectedItem();
            // Choosing the same corpus again does nothing.
            if (!selectedCorpusName.equals(currentCorpusName)) {
            		currentCorpusName = selectedCorpusName;
            		String toolName = SIProvider.getDefaultToolName(toolID);
            		// The tree is rebuilt on the chosen corpus's folder for this tool; no update
            		// is recorded, because the DOM is unchanged.
            		this.current = SIProvider.getToolFolder(currentCorpusName, toolName);
                
            		//refresh tree path to first value 
            		FileTreeModel model = new FileTreeModel(current);
            		tree.setModel(model);
            
            		TreePath tpDefGroup = tree.getSelectionPath();
                // If the new model still has a selection, it is kept and no default group is
                // selected.
                if (tpDefGroup != null)
                	return;
                
            		// The default group is found by turning the folder's local path into an XPath
            		// and that into a path in the manager's index.
            		String group = DocumentUtils.getLocalPath(current);
            		String defGroup = DocumentUtils.local2XPath(group);                
            		tpDefGroup = DocumentUtils.stringToTreePath(
                defGroup, DocumentManager.getManager().getIndex());
            		tpDefGroup = QueryManagerDialog.setTreePath(tpDefGroup, toolID);
            		if (tpDefGroup!=null) {
            			
            			tree.setSelectionPath(tpDefGroup);
            		}            		            
            }
        }
        else if (e.getActionCommand().equals("New Corpus")) {
            AbstractDocumentManager adm = null;
            // The manager is chosen by tool ID: 105 for grammars, 106 for constraints, and
            // DocumentManager for 104 and any other ID.
            switch (toolID) {
                case 104 : adm = DocumentManager.getManager(); break;
                case 105 : adm = GrammarDocumentManager.getManager(); break;
                case 106 : adm = ConstraintDocumentManager.getManager(); break;
                default : adm = DocumentManager.getManager();
            }
            // The dialog receives the existing corpus names; a cancelled or blank name creates
            // nothing.
            String newCorpusName = DocumentUtils.getNewCorpusName(this, "", adm.getAllCorpusNames());
            if (newCorpusName == null || newCorpusName.trim().length() == 0)
                return;
            newCorpusName = newCorpusName.trim();
            Document doc = current.getOwnerDocument();
            // The corpus element is created in current's Document so that it can be appended under
            // the index's Corpuses node.
            Element newCorpusEl = adm.createFileGroup(newCorpusName, doc);
            Element root = adm.getRootCorpusesNode();
            
            // The new corpus is appended last under the corpuses node, which is why
            // root.getLastChild() below finds it.
            root.appendChild(newCorpusEl);
            String[] toolsList = SIProvider.getToolsList();
            // The new corpus element and every tool in the tool list are passed to
            // checkCorpusGroupsStructure.
            adm.checkCorpusGroupsStructure(newCorpusEl, toolsList, false);
            // A descriptor group for the corpus is added under the file descriptors node, and then
            // the manager's corpus data is added.
            adm.fileDescriptorsNode.appendChild(adm.createDescrGroup(newCorpusName, doc));
            adm.addNewCorpusData(newCorpusName);
            // The whole corpuses subtree is refreshed and selected; the new corpus's path is the
            // one recorded for update.
            TreePath tp = DocumentUtils.getTreePath(root);
            ((FileTreeModel)tree.getModel()).fireTreeStructureChanged(this, tp.getPath(), null, null);
            tree.setSelectionPath(tp);
            tp = DocumentUtils.getTreePath(root.getLastChild());
            groupsForUpdate.add(tp);
            needsUpdate = true;
        }
    } // actionPerformed(ActionEvent e)
	
    public void valueChanged(TreeSelectionEvent e) {
        TreePath tp = e.getNewLeadSelectionPath();
        // A null lead path, as when the selection is cleared, leaves current at its last element.
        if (tp == null) return;
        current = (Element)tp.getLastPathComponent();
    }
    

    /**
     * Must be called before the dialog is shown for the query-folder check in Choose to apply.
     */
    public void enablePathProtection() {
        hasProtection = true;
    }

    public Element getSelectedGroupNode() {
        return current;
    }
    public LinkedList getGroupsForUpdate() {
        return groupsForUpdate;
    }
    public boolean getNeedsUpdate() {
        return needsUpdate;
    }
	
    //set dynamically dialog title with current tool
    private void setNewTitle(int toolID) {
    	
    		if (toolID==105)
    			setTitle("Grammars Groups Hierarchy");
    		if (toolID==106)
    			setTitle("Value Constraints Groups Hierarchy");
    }
    
    //return current tool name
    protected String getToolName()
    {
    		return SIProvider.getDefaultToolName(toolID);
    }
    
    //set up panel for choose a corpus
    private JPanel getChooseCorpusPanel()
    {
    		// The action command lets actionPerformed tell combo changes apart from button
    		// presses.
    		queryCorpusChooser = new JComboBox();
    		queryCorpusChooser.setActionCommand("byGroupsChangeCorpus");
    		
		JPanel corpusPanel = new JPanel(new BorderLayout());

		corpusPanel.setBorder(BorderFactory.createTitledBorder("Choose a Corpus"));

		DocumentManager docManager = DocumentManager.getManager();
        LinkedList corpusNames = docManager.getAllCorpusNames();

        ListIterator li = corpusNames.listIterator();

        while (li.hasNext()) {

        		String corpusName = (String) li.next();
        		queryCorpusChooser.addItem(corpusName);        		 
        }
        
        //get current corpus name
        currentCorpusName = docManager.getCorpusName(current);
	
        queryCorpusChooser.setSelectedItem(currentCorpusName);
        queryCorpusChooser.setBackground(Color.white);
        // The listener is added after the initial item is selected, so that selection does not
        // fire a corpus change.
        queryCorpusChooser.addActionListener(this); 
        
        corpusPanel.add(queryCorpusChooser, BorderLayout.NORTH); 
        
        return corpusPanel;    		
    }
    
    /**
     * Set before showing the dialog; Choose then rejects groups in this corpus.
     */
    public void setCorpusLock(String newCorp) {
        this.corpusLock = newCorp;
    }
}
