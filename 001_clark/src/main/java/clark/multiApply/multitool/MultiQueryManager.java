/*
 * Backs a dialog that assembles an ordered list of entries: stored queries loaded from XML files,
 * plus controls, conditions and operators. The entries live in four parallel vectors that the
 * table model wraps directly. Button clicks reach eventPerformed, which edits the vectors and then
 * fires table events so the table stays in step. generateQuery writes the list and options into a
 * DOM document, and setQuery rebuilds them from one. setMultiQueryExKind switches the dialog to
 * tool ID 102 instead of 101. In that kind it changes which buttons exist and gives each control a
 * list of documents. initSpecificPanel creates the model, table and check box, so it must run
 * before any method that fires model events or reads the check box.
 */
package clark.multiApply.multitool;

import clark.dom.impl.DOMFactory;
import clark.extract.ConcordanceDialog;
import clark.extract.ExtractDialog;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.memory.DOMInfo;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.multiApply.multiToolEx.ControlEx;
import clark.multiApply.multitool.conditions.CondUtils;
import clark.multiApply.multitool.conditions.ConditionEditor;
import clark.multiApply.multitool.operators.FactoryOperator;
import clark.multiApply.multitool.operators.Operator;
import clark.multiApply.multitool.operators.OperatorEditor;
import clark.sort.SortDialog;
import clark.statistics.StatisticsManager;
import clark.text.ReplaceDialog;
import clark.tfsa.TFSAQueryDialog;
import clark.tokenizer.TokeTable;
import clark.xpath.MainXPath;
import clark.xpathTools.XPathInsertAttrManager;
import clark.xpathTools.XPathInsertChildManager;
import clark.xpathTools.XPathInsertParentManager;
import clark.xpathTools.XPathInsertSiblingManager;
import clark.xpathTools.XPathRemoveManager;
import clark.xpathTools.XPathRenameManager;
import clark.xpathTools.xpathTransformation.XPathTransformationManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Main Multi query dialog
 */
public class MultiQueryManager extends AbstractMultiApply implements WindowListener, MouseListener {
    /** the file name of the tasks */
    private Vector<String> queryNames;
    /** the tool IDs of the tasks */
    private Vector<Integer> queryIDs;
    /** the actual query files to be used */
    private Vector<Object> queryContents;
    /** label of the queries */
    private Vector<String> queryLabels;
    
    /** the table model */
    private MultiQueryTModel model;
    /** table of the queries */
    private TokeTable table;
    
    /** the options dialog */
    private JDialog dialog;
    /**
     * whether to show the warning preview dialog of query applications
     */
    private boolean isShowingWarnings=true;
    /** whether to break immediately when nothing is found */
    private boolean breakOnNoResult=false;
    /** whether to use garbage collection before document processing */
    private boolean useGC=true;
    
    /** whether the queries or options have been modified */
    private boolean modified=false;
    
    /** empty if there are no invalid queries, or
     * a string listing the invalid entries */
    private String invalidEntries="";
    
    /**
     * Set only by setMultiQueryExKind. When true, the root element becomes "multiqueryex",
     * getToolID returns 102, the condition and options buttons are left out, controls are saved
     * with their document lists, and stored queries may be edited.
     */
    private boolean multiQueryExKind=false;

    /**
     * Created only by initSpecificPanel, and only in the MultiQueryEx kind. generateQuery and
     * setQuery read it only in that kind, so the panel must be built before they run.
     */
    private JCheckBox check=null;
        
    /** empty default constructor */
    public MultiQueryManager() {
        super("MultiQuery Tool Manager");
        // queryContents is still null here, so resetQueries allocates all four vectors rather than
        // clearing them.
        resetQueries();
    }

    /** constructor including the list of queries to be initially used */
    public MultiQueryManager(Vector<String> corpusesAndQueries) {
        super("MultiQuery Tool Manager");
        // The labels argument is null, so every initial entry gets an empty label. No table event
        // is fired because the model is not built until initSpecificPanel.
        resetQueries();
        addQueries(corpusesAndQueries, null);
    }
    
    /** this method sets this combiner dialog to the MultiQueryEx kind.
     */
    public void setMultiQueryExKind() {
        // The flag should be set before initSpecificPanel runs, because that method picks the
        // buttons and creates the check box according to it. multiTool and toolName are inherited
        // fields.
        multiQueryExKind = true;
        multiTool = true;
        toolName = "MultiQueryEx Tool Manager";
        super.setTitle(toolName);
    }
    
    public void windowClosed(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}
    public void windowClosing(WindowEvent e) {
        // Closing the window goes through the same action handling as an "Exit" command.
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                        "Exit"));
    }
    
     public void mouseClicked(MouseEvent e) {}
     public void mouseEntered(MouseEvent e) {}
     public void mouseExited(MouseEvent e) {}
     public void mousePressed(MouseEvent e) {
     }
    
     public void mouseReleased(MouseEvent e) {}
    
    /**
     * appends a new set of files to the given queries
     * @param labels it may be <b>null</b> (when the query corresponds
     * directly to a XML file in the system), otherwise it should have
     * the same number of entries as <b>corpusesAndQueries</b>
     */
    private void addQueries(Vector<String> corpusesAndQueries, Vector<String> labels) {
        // first add to query names and queryIDs
        DocumentManager docManager=DocumentManager.getManager();
        
        Integer toolID=null;
        
        // i is incremented at the top of every pass, before any continue. That keeps labels.get(i)
        // aligned with the input position even when earlier entries are skipped.
        int i=-1;
        for (String corpusAndQueryName : corpusesAndQueries) {
            i++;
            String[] corpusAndQuery=
                    DocumentUtils.splitCorpusAndDoc(corpusAndQueryName);
            String corpusName=corpusAndQuery[0];
            String queryName=corpusAndQuery[1];
            toolID=docManager.getQueryToolID(corpusName, queryName);
            // 102 is the tool ID this class reports for the MultiQueryEx kind. Such queries are
            // rejected with an error message and never added.
            if (toolID==102) {
                JOptionPane.showMessageDialog(this,
                        "Queries of type MultiQueryEx('"+corpusAndQueryName+
                        "') cannot be used in the MultiQuery tool." +
                        "\nQuery has been excluded!", "Incorrect Tool Usage",
                        JOptionPane.ERROR_MESSAGE);
                continue;
            }
            //store the query, just for uniformity
            if (!corpusAndQueryName.startsWith("["))
                corpusAndQueryName=DocumentUtils.unifyCorpusAndDoc(corpusName,
                                                                   queryName);
            
            // first, deal with the contents of the query
            Element queryRoot;
            // A duplicate reuses the root element already loaded for the first copy, so the file
            // is not read again. The duplicate is still appended as its own row.
            int isAlready = queryNames.indexOf(corpusAndQueryName);
            if (isAlready!=-1) // may be duplicated
                queryRoot=(Element)queryContents.get(isAlready);
            else {
                // getDocFileName is called only so that it throws for a missing file. Missing
                // names are collected as "name, " in invalidEntries, and setQuery trims the
                // trailing separator when it reports them.
                try {
                    // check if the file really exists
                    docManager.getDocFileName(corpusName, queryName);
                } catch (Exception exe) {
                    invalidEntries+=corpusAndQueryName+", ";
                    continue;
                }
                
                try {
                    DOMInfo query=docManager.loadDocByDescription(corpusName,
                            queryName);
                    // A load that returns null is skipped without any message, unlike a load that
                    // throws.
                    if (query==null) continue;
                    queryRoot = query.root.getDocumentElement();
                } catch (Exception exe) {
                    JOptionPane.showMessageDialog(this,
                            "The system was not able to load a query:\n"+
                            exe.getMessage(), "Error Reading Query",
                            JOptionPane.ERROR_MESSAGE);
                    continue;
                }
            }
            // All four vectors are appended in lockstep, so index i means the same entry in each
            // one. The table model reads these same vectors, so callers must fire the matching
            // table event themselves.
            queryNames.add(corpusAndQueryName);
            queryIDs.add(toolID);
            queryContents.add(queryRoot);
            queryLabels.add((labels==null)?"":labels.get(i));
            // dont add to model, as model may not be initiated yet
        }
    }
    
    /** resets the query data information but not the tokediting attributes */
    private void resetQueries() {
        // On later calls the vectors are cleared in place rather than replaced. The model built in
        // initSpecificPanel holds references to these exact Vector objects and would lose track of
        // new ones.
        if (queryContents==null) {
            queryContents=new Vector<Object>();
            queryNames=new Vector<String>();
            queryLabels=new Vector<String>();
            queryIDs=new Vector<Integer>();
        } else {
            queryContents.clear();
            queryNames.clear();
            queryLabels.clear();
            queryIDs.clear();
        }
    }
    
    /** resets the dialog to its initial values (from creation time) */
    public void resetDialog() {
        // The size is captured before clearing so the deletion event can cover the old rows. For
        // example, 3 rows give fireTableRowsDeleted(0, 2).
        int length=queryContents.size();
        resetQueries();
        if (length>0) model.fireTableRowsDeleted(0,length-1);
        
        isShowingWarnings=true;
        breakOnNoResult=false;
        useGC=true;
        modified=false;
    }
    
    /**
     * checks whether the user modified the queries or options with
     * respect to the last time the "setting" of this dialog took place
     */
    public boolean isContentModified() { return modified; }
    
    public void setContentModified(boolean stat) { modified=stat; }
    
    /** this is the central method describing the actions carried out
     * in this class on action events
     */
    public void eventPerformed(ActionEvent e) {
        
        // first: check if something has been edited
        if (table!=null) {
            // A cell still being edited is committed to the model first, so whatever command
            // follows sees the typed value rather than the old one.
            int row=table.getEditingRow();
            int col=table.getEditingColumn();
            if (row!=-1 && col!=-1) {
                if (table.getCellEditor(row,col)!=null) {
                    Object ob=table.getCellEditor(row,col).getCellEditorValue();
                    if (!(table.getModel().getValueAt(row,col).equals(ob))) {
                        table.getModel().setValueAt(ob,row,col);
                    }
                    // if we edited the name of an operator
                    String s=table.getModel().getValueAt(row,2).toString();
                    // The length test guards the substring call, since "-operator-" is 10
                    // characters long. When column 2 of the edited row holds that prefix and the
                    // entry is an Operator, the edited value also becomes the operator's name.
                    if (s.length()>9 &&
                           s.substring(0,10).equals("-operator-") &&
                           (queryContents.get(row) instanceof Operator)) {
                        Operator op=(Operator)queryContents.get(row);
                        if (op!=null && ob!=null)
                            op.setOperName(ob.toString());
                    }
                }
            }
        }
        
        // Only distinct, non-blank labels are offered to the editor. For example, labels "", "A",
        // "A", "B" become [A, B].
        if (e.getActionCommand().equals("Insert Control")) {
            // a simple vector of distinct strings
            Vector<String> labs=new Vector<String>();
            for (String label : queryLabels) {
                if (label.trim().length()==0) continue;
                if (labs.indexOf(label)!=-1) continue;
                labs.add(label);
            }
            
            ControlEditor editor=new ControlEditor(this, null, labs, multiQueryExKind);
            editor.setVisible(true);
            Control control=editor.getControl();
            // getControl is read after setVisible returns. A null result means nothing is
            // inserted.
            if (control==null) return; // canceled
            // getSelectedRow gives -1 when nothing is selected. insertTableRow turns that into an
            // append at the end, and any other row into an insert just after the selected one.
            insertTableRow(table.getSelectedRow(), control.getDescr(),
                    -1, control);
            return;
        }
        
        if (e.getActionCommand().equals("Add Query")) {
            QueryManagerDialog fileManager=new QueryManagerDialog(6, 103);
            fileManager.setVisible(true);
            fileManager.setChosenEntries(false);
            String[] corpusNames=fileManager.getChosenCorpuses();
            String[] docNames=fileManager.getChosenDocs();
            if (docNames==null || docNames.length==0) return;
            
            // corpusNames[i] is paired with docNames[i], so the two arrays are expected to have
            // the same length.
            Vector<String> corpusesAndQueryNames=new Vector<String>();
            // Captured before adding so the insertion event covers only the new rows; for an empty
            // table this is 0.
            int lastIndex=model.getRowCount(); // to tell table representation
            // L8er: improve this a little, so it would merge nicely
            for (int i=0; i<docNames.length; i++) {
                String corpusAndDoc=DocumentUtils.
                        unifyCorpusAndDoc(corpusNames[i], docNames[i]);
                corpusesAndQueryNames.add(corpusAndDoc);
            }
            
            addQueries(corpusesAndQueryNames, null);
            // addQueries may skip missing, unreadable or MultiQueryEx entries, so the event is
            // fired only for rows that were actually added. For example, with 2 rows before and 3
            // chosen of which one is missing, rows 2 to 3 are reported as inserted.
            if (model.getRowCount()>lastIndex)
                model.fireTableRowsInserted(lastIndex, model.getRowCount()-1);
            modified=true;
            return;
        }
        
        if (e.getActionCommand().equals("Remove")) {
            int[] index=table.getSelectedRows();
            if (index==null || index.length==0)
                return;
            
            // Rows are removed from the highest selected index downward, so each removal leaves
            // the indices of the rows still to be removed unchanged. For example, a selection {1,
            // 3} removes row 3 first, then row 1.
            for (int i=index.length-1; i>-1; i--) {
                int row=index[i];
                queryNames.remove(row);
                queryIDs.remove(row);
                queryContents.remove(row);
                queryLabels.remove(row);
                model.fireTableRowsDeleted(row,row);
            }
            
            modified=true;
            return;
        }
        
        // The check boxes in the options dialog send their labels as action commands, so they come
        // back to the three branches below.
        if (e.getActionCommand().equals("Options")) {
            showOptionsDialog();
            return;
        }
        
        if (e.getActionCommand().equals("Options_close")) {
            if (dialog!=null) dialog.dispose();
            return;
        }
        
        if (e.getActionCommand().equals("Prompt before application")) {
            // The source is the check box created in showOptionsDialog, so the new flag value is
            // its selected state.
            isShowingWarnings=((JCheckBox)e.getSource()).isSelected();
            modified=true;
            return;
        }
        
        if (e.getActionCommand().equals("Break on no result")) {
            breakOnNoResult=((JCheckBox)e.getSource()).isSelected();
            modified=true;
            return;
        }
        
        if (e.getActionCommand().equals("Use garbage collection before processing")) {
            useGC=((JCheckBox)e.getSource()).isSelected();
            modified=true;
            return;
        }
        
        // Conditions are stored with type code -2, and their table name comes from getName.
        if (e.getActionCommand().equals("Insert Condition")) {
            ConditionEditor condEd=new ConditionEditor(null, this);
            condEd.setVisible(true);

                Condition cond=condEd.getCondition();
                if (cond==null) return; // new value not set

                insertTableRow(table.getSelectedRow(), cond.getName(),
                        -2, cond);
             return;
        }
        
        // Operators are stored with type code -4. A null operator name becomes an empty string.
        if (e.getActionCommand().equals("Insert Operator")) {
            OperatorEditor operEd = new OperatorEditor(null, this);
            operEd.setVisible(true);
            Operator operator = operEd.getOperator();
            if (operator == null) return;

            String op_name = "";
            if (operator.getOperName()!=null)
                op_name = operator.getOperName();

            insertTableRow(table.getSelectedRow(), op_name,
                    -4, operator);
            return;   
        }
        
        // The dispatch uses the stored type code: -2 for a condition, -4 for an operator and -1
        // for a control. Any other code is the tool ID of a stored query.
        if (e.getActionCommand().equals("Edit")) {
            int row=table.getSelectedRow();
            if (row==-1) return; // no query selected
            
            int selectionType=queryIDs.get(row);
            switch(selectionType) {
                case -2: // condition
                    editCondition((Condition)queryContents.get(row),row);
                    break;
                case -4: // operator
                    editOpertor((Operator)queryContents.get(row),row);
                    break;
                case -1: // control
                    editControl((Control)queryContents.get(row),row);
                    break;
                default:
                    if (!multiQueryExKind) {
                        JOptionPane.showMessageDialog(this,
                                "Editing operation not supported for queries",
                                "Invalid Request",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Columns 1 and 2 of the table row are passed as the query's name and tool
                    // type. The stored file is then reloaded so its new contents replace the old
                    // root element.
                    String name=(String)table.getValueAt(row, 1);
                    String type=(String)table.getValueAt(row, 2);
                    openQueryToolForEdit(name,type);
                    updateEditQuery(row);
                    break;
            }
            // This is reached after any editor returns, whether or not something changed. The row
            // is redrawn and the dialog is marked as modified in every case.
            model.fireTableRowsUpdated(row, row);
            modified=true;
            return;
        }
    }
    
    private void insertTableRow(int row, String descr, int type, Object value) {
        // if no row selected, insert row at the end
        if (++row==0) row=table.getModel().getRowCount();
        if (row==table.getModel().getRowCount()) {
            queryNames.add(descr);
            queryIDs.add(new Integer(type));
            queryContents.add(value);
            queryLabels.add("");
        } else {
            queryNames.insertElementAt(descr, row);
            queryIDs.insertElementAt(new Integer(type), row);
            queryContents.insertElementAt(value, row);
            queryLabels.insertElementAt("", row);
        }
        model.fireTableRowsInserted(row, row);
        modified=true;
    }
    
    private void editOpertor(Operator operator, int row) {
        OperatorEditor operatorEdit = new OperatorEditor(operator, this);
        operatorEdit.setVisible(true);

        Operator newOperator = operatorEdit.getOperator();
        // Only a different, non-null object is stored, and it takes both the name and the contents
        // slot. A null or identical result leaves the vectors as they were, and the label and type
        // code are never changed.
        if (newOperator != null && newOperator != operator) {
            queryNames.setElementAt(newOperator.getOperName(), row);
            queryContents.setElementAt(newOperator, row);
        }
    }
    
    private void editCondition(Condition oldCond, int row) {
        ConditionEditor condEd=new ConditionEditor(oldCond, this);
        condEd.setVisible(true);

            Condition cond=condEd.getCondition();
            // A canceled editor (null) or an unchanged instance leaves the row as it is. Otherwise
            // the name and contents are replaced, and the label and type code stay the same.
            if (cond==null || oldCond==cond) return;

            // else, substitute condition
            queryNames.setElementAt(cond.getName(),row);
            queryContents.setElementAt(cond,row);
    }
    
    private void editControl(Control control, int row) {
        // a simple vector of distinct strings
        Vector<String> labs=new Vector<String>();
        // The same distinct non-blank label list is built here as for "Insert Control".
        for (String label : queryLabels) {
            if (label.trim().length()==0) continue;
            if (labs.indexOf(label)!=-1) continue;
            labs.add(label);
        }

        ControlEditor editor=new ControlEditor(this, control, labs, multiQueryExKind);
        editor.setVisible(true);
        control=editor.getControl();
        // Any non-null result replaces the row's name and contents, even when it is the same
        // instance that was passed in.
        if (control==null) return;

        queryNames.setElementAt(control.getDescr(),row);
        queryContents.setElementAt(control,row);
    }
    
    /**
     * The stored file named in queryNames is reloaded, and its document element replaces the
     * cached root. A null load is turned into an exception so both failure paths share one
     * handler.
     */
    private void updateEditQuery(int index) {
        DocumentManager docManager=DocumentManager.getManager();
        Element queryRoot=null;
        try {
            String[] corpusAndQuery=
                    DocumentUtils.splitCorpusAndDoc(queryNames.get(index).
                                                         toString());
            String corpusName=corpusAndQuery[0];
            String queryName=corpusAndQuery[1];
            DOMInfo query=docManager.loadDocByDescription(corpusName,queryName);
            if (query==null) throw new Exception("");
            queryRoot = query.root.getDocumentElement();
        } catch (Exception exe) {
            JOptionPane.showMessageDialog(this,
                    "The system was not able to load a query:\n"+
                    exe.getMessage(), "Error Reading Query",
                    JOptionPane.ERROR_MESSAGE);
            // When the reload fails, the entry is dropped from all four vectors together and the
            // whole table is refreshed, because the row no longer exists.
            queryNames.remove(index);
            queryIDs.remove(index);
            queryContents.remove(index);
            queryLabels.remove(index);
            model.fireTableDataChanged();
            return;
        }
        queryContents.set(index,queryRoot);
    }

    /**
     * The type string picks a fresh tool dialog through a series of independent tests, with one
     * test for each supported type name. The "MultiQueryEx" type also gets setMultiQueryExKind
     * called on it.
     */
    private void openQueryToolForEdit(String name, String type) {
        AbstractMultiApply tool=null;
        if (type.equals("Statistics"))
            tool=new StatisticsManager();
        if (type.equals("Extract"))
            tool=new ExtractDialog();
        if (type.equals("Grammar"))
            tool=new TFSAQueryDialog();
        if (type.equals("Concordance"))
            tool=new ConcordanceDialog();
        if (type.equals("Sort"))
            tool=new SortDialog();
        if (type.equals("InsertAttribute"))
            tool=new XPathInsertAttrManager();
        if (type.equals("InsertChild"))
            tool=new XPathInsertChildManager();
        if (type.equals("InsertParent"))
            tool=new XPathInsertParentManager();
        if (type.equals("InsertSibling"))
            tool=new XPathInsertSiblingManager();
        if (type.equals("Remove"))
            tool=new XPathRemoveManager();
        if (type.equals("Rename")) {
            tool=new XPathRenameManager();
            System.out.println("V rename sme");
        }
        if (type.equals("XPathTransformation"))
            tool=new XPathTransformationManager();
        if (type.equals("TextReplace"))
            tool=new ReplaceDialog();
        if (type.equals("MultiQuery"))
            tool=new MultiQueryManager();
        if (type.equals("MultiQueryEx")) {
            tool=new MultiQueryManager();
            ((MultiQueryManager)tool).setMultiQueryExKind();
        }
        
        // The opened tool gets the name of the query it edits, and the set of output files that
        // this dialog's entries are expected to produce.
        tool.queryFromMultiTool=name;
        tool.futureFiles=getAllOutPutFiles();
        tool.setVisible(true);
    }
    
    /** construct a document that will contain all the necessary info for the
     * query that will be saved on disk; this should contain all the necessary
     * information for the dialog to properly restore its configuration
     */
    public Document generateQuery() {
        Document doc=DOMFactory.getEmptyDocument(null);
        Element root;
        // In the MultiQueryEx kind, xmlView records the check box state, so the panel must have
        // been built before this runs.
        if (multiQueryExKind) {
            root = doc.createElement("multiqueryex");
            String processorName=SIProvider.
                        getDefaultToolName(102);
            root.setAttribute("toolName",processorName);
            root.setAttribute("xmlView",(check.isSelected())?"y":"n");
        } else {
            root = doc.createElement("multiquery");
            String processorName=SIProvider.
                        getDefaultToolName(101);
            root.setAttribute("toolName",processorName);
        }
        // The attribute holds isShowingWarnings itself, "y" when prompting is on. setQuery treats
        // any value other than "n", including a missing attribute, as on.
        root.setAttribute("nowarn",(isShowingWarnings)?"y":"n");
        root.setAttribute("noresultbreak",(breakOnNoResult)?"y":"n");
        root.setAttribute("usegc",(useGC)?"y":"n");
        doc.appendChild(root);
                
        // One child element is written per entry, in table order, named from the type code: -1
        // becomes "control", -2 "condition", -4 "operator" and anything else "query".
        for (int i=0; i<queryNames.size(); i++) {
            int elementType=queryIDs.get(i);
            String elName;
            switch(elementType) {
                case -1: elName="control"; break;
                case -2: elName="condition"; break;
                case -4: elName="operator"; break;
                default: elName="query"; break;
            }
            
            Element singleQuery=doc.createElement(elName); 
            root.appendChild(singleQuery);
            
            // Empty labels are not written. setQuery reads a missing label attribute back as an
            // empty string.
            if (queryLabels.get(i).length()>0)
                singleQuery.setAttribute("label",queryLabels.get(i));
            
            switch(elementType) {
            case -1:
                Control control=(Control)queryContents.get(i);
                singleQuery.setAttribute("type",control.getDescrNorm());
                // An xpath attribute is written only for control types 1 and 2. setQuery requires
                // a non-blank xpath for exactly those types.
                if (control.type==1 || control.type==2)
                    singleQuery.setAttribute("xpath",control.xpath);
                singleQuery.setAttribute("target",
                        (control.target==null)?"":control.target);
                // In the MultiQueryEx kind every control other than type 5 is cast to ControlEx.
                // Each of its document names becomes one "document" child under "Documents".
                // setQuery creates ControlEx controls in this kind.
                if (multiQueryExKind && control.type!=5) {
                    Element corpusesAndDocsEl=doc.createElement("Documents");
                    singleQuery.appendChild(corpusesAndDocsEl);
                    LinkedList list=((ControlEx)control).getDocuments();
                    for (int d=0; d<list.size(); d++) {
                        Element corpusAndDocEl=doc.createElement("document");
                        Node docName=doc.createTextNode((String)list.get(d));
                        corpusAndDocEl.appendChild(docName);
                        corpusesAndDocsEl.appendChild(corpusAndDocEl);
                    }
                }
                break;
            case -2:
                ((Condition)queryContents.get(i)).toDOM(singleQuery);
                break;
            case -4:
                ((Operator)queryContents.get(i)).toXML(singleQuery);
                // falls through: operators also get the name and tool attribute
            default:
                // For stored queries the text content is the stored corpus-and-document name, and
                // the tool attribute is the tool's name for its ID. setQuery reads these back as
                // the first text child and the tool attribute.
                singleQuery.appendChild(doc.createTextNode(queryNames.get(i)));
                singleQuery.setAttribute("tool",
                    SIProvider.getDefaultToolName(queryIDs.get(i)));
                break;
            }
        }
        
        // Generating the document also copies the check box state into the inherited
        // viewMultiResultInXML flag.
        if (multiQueryExKind)
            viewMultiResultInXML=check.isSelected();
            
        return doc;
    }
    
    /** returns the toolID of the specific query that this dialog corresponds to */
    public int getToolID() {
        if (multiQueryExKind)
            return 102;
        else
            return 101;
    }
    
    /** this method should initialize the graphical components of the dialog
     * according to the information obtained from the query. It should also
     * be able to respond to errors in the query File (e.g. specifying that
     * a file is missing)
     * @return an empty string <b>""</b> if everything goes smoothly, or
     * a string specifying a warning when problems arise in the initialization
     * (e.g. "warning: file ABC is missing")
     * @param query the parameters of the query in DOM format. It may assumed
     * that this corresponds with the query format of this tool.
     */
    public String setQuery(Document query) {
        // Every child element of the root is read. resetQueries then clears all previous entries
        // without firing an event, and the insertion event at the end covers the rebuilt rows.
        Element root = query.getDocumentElement();
        LinkedList<?> ll = MainXPath.processXPath("/child::element()", root);
        resetQueries();
        
        // With no child elements, the options and check box stay as they were and the table is
        // told that its data changed.
        if (ll.size()==0) {
            model.fireTableDataChanged();
            return "";
        }
        
        Vector<String> nameBuffer=new Vector<String>();
        Vector<String> labelBuff=new Vector<String>();
        
        invalidEntries="";
        
        ListIterator<?> it = ll.listIterator();
        while(it.hasNext()) {
            Element el = (Element) it.next();
            nameBuffer.clear();
            labelBuff.clear();
            // obtain the query name
            if (el.getTagName().equals("query")) {
                // Entries with an unknown tool name, or without a leading text node holding the
                // name, are skipped.
                int toolID= SIProvider.getToolID(el.getAttribute("tool"));
                if (toolID==-1) continue;
                Node queryNode=el.getFirstChild();
                if (queryNode==null || queryNode.getNodeType()!=Node.TEXT_NODE)
                    continue;
                nameBuffer.add(queryNode.toString());
                labelBuff.add(el.getAttribute("label"));
                // The one-element buffers send each query through addQueries. It checks for
                // missing files, rejects MultiQueryEx queries and records invalid entries.
                addQueries(nameBuffer, labelBuff);
            } else if (el.getTagName().equals("control")) {
                // An unknown control type is skipped. So are types 1 and 2 when their xpath is
                // blank.
                short contrType=ControlEx.decodeType(el.getAttribute("type"));
                if (contrType==-1) continue;
                String xpathStr=el.getAttribute("xpath");
                if((contrType==1 || contrType==2) &&
                        xpathStr.trim().length()==0) continue;
                Control control=null;
                if (multiQueryExKind) {
                    LinkedList documents=
                            MainXPath.processXPath("child::Documents/document/text()",
                                                   el);
                    // The text nodes are replaced in place by their string values. generateQuery
                    // later casts these list entries to String.
                    for (int i=0; i<documents.size(); i++)
                        documents.set(i,((Text)documents.get(i)).getNodeValue());
                    control=new ControlEx(contrType,xpathStr,
                                el.getAttribute("target"),documents);
                } else {
                    control=new Control(contrType,xpathStr,
                            el.getAttribute("target"));
                }
                queryNames.add(control.getDescr());
                queryIDs.add(new Integer(-1));
                queryContents.add(control);
                queryLabels.add(el.getAttribute("label"));
            } else if (el.getTagName().equals("condition")) {
                // A condition that cannot be rebuilt is printed and skipped. Element names other
                // than the four handled here are ignored.
                try {
                    Condition cond = CondUtils.createCondition(el);
                    queryNames.add(cond.getName());
                    queryIDs.add(new Integer(-2));
                    queryContents.add(cond);
                    queryLabels.add(el.getAttribute("label"));
                } catch(Exception ex) {
                    ex.printStackTrace();
                    continue;
                }
            } else if (el.getTagName().equals("operator")) {
                try {
                    Operator oper = FactoryOperator.createOperator(el);
                    queryNames.add(oper.getDescr());
                    queryIDs.add(new Integer(-4));
                    queryContents.add(oper);
                    queryLabels.add(el.getAttribute("label"));
                } catch(Exception ex) {
                    // A failed operator is printed and left out, and parsing continues with the
                    // next element.
                    ex.printStackTrace();
                }
            }
        }
                 
        //try getting global informations
        if (multiQueryExKind)
            check.setSelected(root.getAttribute("xmlView").equals("y"));
         
        // Missing attributes give these values: prompting on, break off and garbage collection
        // off. That differs from the defaults resetDialog sets, where garbage collection is on.
        isShowingWarnings=!(root.getAttribute("nowarn").equals("n"));
        breakOnNoResult=root.getAttribute("noresultbreak").equals("y");
        useGC=root.getAttribute("usegc").equals("y");
        
        // fire table events
        if (queryNames.size()>0)
            model.fireTableRowsInserted(0,queryNames.size()-1);
        else
            model.fireTableStructureChanged();
        modified=false;
        // The trailing ", " is cut from the collected names. For example, "a, b, " becomes "a, b".
        if (invalidEntries.length()>0)
            return "<!> The following tool queries are missing and they are excluded:\n"+
                    invalidEntries.substring(0,invalidEntries.length()-2)+";\n";
        return "";
    }
    
    /** determines what text should the approve button of this tool provide */
    public String getApproveButtonText() { return "Start"; }
    
    /** this method will be used when specific panel has to be made. Note that
     * it should include only one panel which will be used inside the dialog
     */
    public JPanel initSpecificPanel() {
        // The model wraps the four vectors themselves, so changes to them show up once the
        // matching table event is fired. This must run before any method that uses model, table or
        // check.
        model=new MultiQueryTModel(new Vector[] {
            queryNames,queryIDs,queryContents,queryLabels
        });
        
        // The inherited documents panel is hidden in the MultiQueryEx kind.
        if (multiQueryExKind) super.hideDocsPanelForMultiQuery();
        
        JPanel resultPanel=new JPanel(new BorderLayout());
        resultPanel.setBorder(BorderFactory.createTitledBorder("Tool Queries"));
        
        table=new TokeTable(model);
        table.setPrimitive();
        table.getColumnModel().getColumn(0).setWidth(60);
        table.getColumnModel().getColumn(1).setWidth(180);
        table.getColumnModel().getColumn(2).setWidth(180);
        table.getColumnModel().getColumn(3).setWidth(180);
        table.setFont(SysInfo.getInstance().getTableViewFont());
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        JScrollPane scroller=new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(600,100));
        resultPanel.add(scroller, BorderLayout.CENTER);
        
        // The 4-by-1 grid holds exactly four components in either kind. The normal kind has Add
        // Query, Insert Condition, Insert Control and Insert Operator. The MultiQueryEx kind has
        // Add Query, Insert Control, Insert Operator and the check box.
        JPanel buttons = new JPanel(new GridLayout(4,1,2,2));
        
        JButton addBut=new JButton("Add Query");
        addBut.addActionListener(this);
        buttons.add(addBut);
        
        if (!multiQueryExKind) { // insertion of conditions not allowed
            JButton insCondBut=new JButton("Insert Condition");
            insCondBut.addActionListener(this);
            buttons.add(insCondBut);
        }

        JButton insConBut=new JButton("Insert Control");
        insConBut.addActionListener(this);
        buttons.add(insConBut);
               
        JButton insOperBut=new JButton("Insert Operator");
        insOperBut.addActionListener(this);
        buttons.add(insOperBut);
        
        if (multiQueryExKind) {
            check=new JCheckBox("View Result in Editor");
            buttons.add(check);
        }
                             
        JPanel bottomButtons=new JPanel();
        JButton insCondBut=new JButton("Edit");
        insCondBut.addActionListener(this);
        bottomButtons.add(insCondBut);
        JButton remBut=new JButton("Remove");
        remBut.addActionListener(this);
        bottomButtons.add(remBut);
        // The Options button, and with it the prompt, break and garbage collection options, is
        // offered only in the normal kind.
        if (!multiQueryExKind) { // no multioptions and garbage collection allowed
            JButton optionsBut=new JButton("Options");
            optionsBut.addActionListener(this);
            bottomButtons.add(optionsBut);
        }
        resultPanel.add(bottomButtons,BorderLayout.SOUTH);
        
        JPanel flawPanel=new JPanel();
        flawPanel.add(buttons);
        resultPanel.add(flawPanel,BorderLayout.EAST);
        
        return resultPanel;
    }
    
    private void showOptionsDialog() {
        JPanel currentOptions = new JPanel(new GridLayout(2,1,5,5));
        currentOptions.setBorder(BorderFactory.
                createTitledBorder("Current Document Applications"));
        
        // Each check box starts from the current flag and uses its label as its action command.
        // Toggling one reaches eventPerformed, which updates the flag and marks the dialog as
        // modified.
        JCheckBox noWarnBox=new JCheckBox("Prompt before application",
                                          isShowingWarnings);
        
        noWarnBox.addActionListener(this);
        currentOptions.add(noWarnBox);
                
        JCheckBox noResultBox=new JCheckBox("Break on no result",
                breakOnNoResult);
        noResultBox.addActionListener(this);
        currentOptions.add(noResultBox);
        
        JPanel optionsPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        JCheckBox useGCBox=new JCheckBox("Use garbage collection before processing",this.useGC);
        useGCBox.addActionListener(this);
        optionsPanel.add(useGCBox);
                        
        JPanel buttonsPanel=new JPanel();
        JButton closeButton=new JButton("Close");
        closeButton.setActionCommand(("Options_close"));
        closeButton.addActionListener(this);
        buttonsPanel.add(closeButton);
        
        // The dialog is modal, so setVisible blocks until it is closed. Its Close button sends
        // "Options_close", which disposes it.
        dialog=new JDialog(this, "MultiQuery Options", true);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(currentOptions, BorderLayout.NORTH);
        dialog.getContentPane().add(optionsPanel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        dialog.pack();
        // fit everything in one
        dialog.setSize(350, dialog.getHeight());


        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // The field is cleared once the modal dialog has returned, so "Options_close" finds
        // nothing to dispose.
        dialog=null; // eliminate garbage
    }
    
    /**
     * retrieves all the (probable) set of document names that will be later
     * created as output files by the queries that belong to this one
     */
    public HashSet getAllOutPutFiles() {
        DocumentManager docManager=DocumentManager.getManager();
        HashSet allOutput=new HashSet();
        
        for (int i=0; i<queryNames.size(); i++) {
            // Negative type codes (controls, conditions and operators) produce no files and are
            // skipped. For the other entries queryContents holds the loaded root element.
            if (queryIDs.get(i)<0) continue;
            
            Element el=(Element)(queryContents.get(i));
            // Nested MultiQueryEx entries are handled by scanning their own query list instead of
            // a folder and outputFiles section.
            if (queryIDs.get(i)==102) {
                getAllOutPutFilesInInsertedMultiEx("name",i,allOutput,true);
                continue;
            }
            // The first folder text is mapped to a corpus name. Each output document is then
            // joined with that corpus into a corpus-and-document name.
            LinkedList groupLL=MainXPath.processXPath("//multiple/folder/text()",el);
            String group=(groupLL.getFirst()).toString();

            String corpusName=docManager.getCorpusName(group);
            LinkedList list=MainXPath.processXPath("//multiple/outputFiles/document/text()",el);
            for (int s=0; s<list.size(); s++) {
                String docName=((Text)list.get(s)).getNodeValue();
                String corpusAndDocName=DocumentUtils.unifyCorpusAndDoc(corpusName,
                                                     docName);
                allOutput.add(corpusAndDocName);
            }
        }
        
        return allOutput;
    }
    
    /**
     * inspects all the MultiQueryEx files inserted in this combiner for getting
     * the files that will be produced as result in them
     */
    private void getAllOutPutFilesInInsertedMultiEx(String corpusAndDocName,
            int index, HashSet set, boolean external) {
        // With external true, the root already held at index is scanned and the name argument is
        // not used. With external false, the named file is loaded, and any failure returns without
        // adding anything.
        LinkedList list=new LinkedList();
        if (!external) {
            try {
                String[] corpusAndDoc=DocumentUtils.splitCorpusAndDoc(corpusAndDocName);
            
                DocumentManager docManager=DocumentManager.getManager();
                DOMInfo info=
                        docManager.loadDocByDescription(corpusAndDoc[0], corpusAndDoc[1]);
                if (info==null) return;

                list=MainXPath.processXPath("//query",info.root);
            } catch (Exception exe) {
                //a MultiQueryEx insertion could be corrupted, and then nothing
                // will be added to the  set
                return;  
            }
        } else {
            Element el=(Element)queryContents.get(index);
            list=MainXPath.processXPath("//query",el);
        }
        
        // A query whose tool is "MultiQueryEx" is opened and scanned in turn, one level deeper.
        // Any other query contributes its output document names through getAllOutPutFilesSimple.
        for (int i=0; i<list.size(); i++) {
            Element el=(Element)((Element)list.get(i));
            if (el.getAttribute("tool").equals("MultiQueryEx"))
                getAllOutPutFilesInInsertedMultiEx(el.getFirstChild().getNodeValue(),
                        index, set, false);
            else
                getAllOutPutFilesSimple(el.getFirstChild().getNodeValue(), set);
        }
    }
    
    /**
     * get all the output files of a simple query (no control or condition) used
     * by a MultiQueryEx inserted.
     */
    private void getAllOutPutFilesSimple(String corpusAndDocName, HashSet set) {
        // Loads the named query file and adds each outputFiles document text as it appears in the
        // file. Unlike getAllOutPutFiles, it does not join a corpus name.
        try {
            String[] corpusAndDoc=DocumentUtils.splitCorpusAndDoc(corpusAndDocName);

            DocumentManager docManager=DocumentManager.getManager();
            DOMInfo info=
                    docManager.loadDocByDescription(corpusAndDoc[0], corpusAndDoc[1]);
            if (info==null) return;

            LinkedList list=MainXPath.processXPath("//multiple/outputFiles/document/text()",info.root);
            for (int i=0; i<list.size(); i++) 
                set.add(((Text)((Text)list.get(i))).getNodeValue());
        } catch (Exception exe) {
            //a MultiQueryEx insertion could be corrupted, and then nothing
            // will be added to the  set 
        }
        
    }
}
