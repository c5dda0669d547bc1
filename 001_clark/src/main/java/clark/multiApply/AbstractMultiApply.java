/*
 * A modal dialog base for tools that build a query document and apply it to the current document
 * or to a chosen set of documents. The first setVisible(true) builds the panels, and
 * actionPerformed dispatches on the action command: Save, Multiple Apply, Apply, Close, Select and
 * Reset, with anything else sent to eventPerformed. Subclasses supply the query, the tool id and
 * the specific panel through protected hooks, whose defaults here throw Error. The save button
 * label ("Save" or "Update"), lastQueryName and queryLocationPath together record whether a stored
 * query is loaded. promptForSaveQuery reads that state before any step that would discard edits.
 */
package clark.multiApply;

import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.dom.impl.DOMFactory;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.extract.ExtractUtils;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.multiApply.multiToolEx.MultiQueryProcessorEx;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AbstractMultiApply extends JDialog implements ActionListener {
  private DocPanelHI docPanel;
  protected boolean useMultiple;
  private JPanel queryPanel;
  private ClarkTextField infoBox;
  private JButton saveButton;
  private JButton queryButton;
  private JLabel queryName;
  private JButton okButton;

  /**
   * Set once the UI has been built, so later setVisible(true) calls only show the dialog again.
   */
  private boolean dialogShown = false;
  private JCheckBox docsCheck;
  /**
   * Corpus-and-query name set by a caller before the first setVisible(true); when non-null, the
   * query is loaded right after the UI is built.
   */
  public String queryFromMultiTool = null;
  /**
   * Handed to the docs panel only when queryFromMultiTool is set.
   */
  public HashSet futureFiles = null;
  /**
   * When true, Apply runs MultiQueryProcessorEx on a worker thread, and Save leaves out the
   * selected-document list.
   */
  protected boolean multiTool = false;
  protected boolean viewMultiResultInXML = false;
  /**
   * Holds the combined corpus-and-document name of the loaded or saved query; it stays "" until
   * one exists.
   */
  private String lastQueryName = "";
  private String queryLocationPath = null;
  protected String toolName;
  
  
  /****
   * constructor
   */
  public AbstractMultiApply(String toolName) {
    super(ClarkEditor.clarkFrame, toolName, true);
    this.toolName = toolName;
    // With no current document in Memory, the dialog starts in multiple mode, and setVisible later
    // disables the checkbox so the user cannot leave that mode.
    useMultiple = (Memory.getMemory().getCurrent() == null);
  }

  public void setVisible(boolean visible) {
    if (!visible) {
      super.setVisible(false);
      return;
    }
    if (!dialogShown) {
      BoxLayout layout = new BoxLayout(getContentPane(), BoxLayout.Y_AXIS);
      getContentPane().setLayout(layout);

      docsCheck = new JCheckBox("Multiple Apply", useMultiple);
      docsCheck.addActionListener(this);
      docsCheck.setEnabled(!useMultiple);
      
      JPanel bufferPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      bufferPanel.add(docsCheck);
      JPanel specificPanel = initSpecificPanel(); 
      // This returns before super.setVisible(true) and before dialogShown is set, so the dialog
      // stays hidden and the next call builds the panels again.
      if (specificPanel == null && toolName.equals(SIProvider.getDefaultToolName(12))) return; // debug for multiExpander
      
      getContentPane().add(specificPanel);
      getContentPane().add(bufferPanel);
      getContentPane().add(initDocsPanel());
      getContentPane().add(initQueriesPanel());
      getContentPane().add(initButtonsPanel());
      getRootPane().setDefaultButton(okButton);

      pack();
      setLocationRelativeTo(getOwner());
      dialogShown = true;
      // Runs only after pack(), because loading fills queryName, infoBox and the docs panel, which
      // exist only from this point.
      if (queryFromMultiTool != null) {
        loadQueryFromMultiExTool();
      }  
    }
    super.setVisible(true);
  }
  
  /**
   * docsCheck is created in setVisible, so this must come after the first setVisible(true).
   */
  public void hideDocsPanelForMultiQuery(){
  //	 here we control visibility of multy query input panel
		useMultiple = false;
		docsCheck.setVisible(false);
  }
  
  private JPanel initDocsPanel() {
    docPanel = new DocPanelHI(this);
    if (queryFromMultiTool != null) {
      docPanel.futureFiles = futureFiles;
    }  
    docPanel.setVisible(useMultiple);
    return docPanel;
  }

  private JPanel initButtonsPanel() {
    okButton = new JButton(getApproveButtonText());
    // The Apply command is fixed here, while the label comes from getApproveButtonText; the Close,
    // Select and Reset buttons rely on Swing using the button text as the command.
    okButton.setActionCommand("Apply");
    okButton.addActionListener(this);
    okButton.setDefaultCapable(true);

    
    getRootPane().setDefaultButton(okButton);

    //Cancel
    JButton cancelButton = new JButton("Close");
    cancelButton.addActionListener(this);

    //Main Panel
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add(okButton);
    buttonsPanel.add(cancelButton);
    addSpecificButtons(buttonsPanel);
    return buttonsPanel;
  }

  private JPanel initQueriesPanel() {
    queryPanel = new JPanel();
    queryPanel.setLayout(new BoxLayout(queryPanel, BoxLayout.X_AXIS));
    queryPanel.setBorder(BorderFactory.createTitledBorder(SIProvider.getDefaultToolName(getToolID()) + " queries"));

    queryButton = new JButton("Select");
    queryButton.setToolTipText("Select a Predefined Query");
    queryButton.setMargin(new Insets(0, 10, 0, 10));
    queryButton.addActionListener(this);
    
    saveButton = new JButton("Save");
    saveButton.setToolTipText("Save/Update the Tool Settings in Query");
    saveButton.setMargin(new Insets(0, 10, 0, 10));
    saveButton.setActionCommand("Save");
    saveButton.addActionListener(this);
    
    JButton clearButton = new JButton("Reset");
    clearButton.setToolTipText("Reset/Clear the Dialog Window");
    clearButton.setMargin(new Insets(0, 10, 0, 10));
    clearButton.addActionListener(this);

    infoBox = new ClarkTextField(20);

    queryPanel.add(new JLabel(" Query:  "));
    queryName = new JLabel("                ");
    queryName.setForeground(Color.blue);
    queryPanel.add(queryName);
    queryPanel.add(new JLabel("  Info: "));
    queryPanel.add(infoBox, BorderLayout.CENTER);
    queryPanel.add(new JLabel("  "));
    queryPanel.add(queryButton);
    queryPanel.add(new JLabel("  "));
    queryPanel.add(saveButton);
    queryPanel.add(new JLabel("  "));
    queryPanel.add(clearButton);
    queryPanel.add(new JLabel(" "));
    queryPanel.setMaximumSize(new Dimension(1500, 50));
    return queryPanel;
  }
  
  
  public void actionPerformed(ActionEvent e) {
        
    // Save builds the query from the subclass, adds an info element when the box is not blank, and
    // adds the selected documents unless multiTool is set. It then stores the query through
    // InitUtil.saveQuery, reusing the name part of lastQueryName. On a non-null result, it clears
    // both modified flags, switches the button to "Update" and shows the name, cut to 20 chars
    // plus "..." when longer. A 25-char name shows its first 20 chars and then "...".
    if (e.getActionCommand().equals("Save")) {
      Document doc = generateQuery();

      //IsInfo
      if(infoBox.getText().trim().length()>0){
        Element infoTag = doc.createElement("info");
        infoTag.appendChild(doc.createTextNode(infoBox.getText().trim()));
        doc.getDocumentElement().appendChild(infoTag);
      }

      if(!multiTool){
        //IsMultiple
        Element docs = docPanel.getSelectedDocuments(doc);
        if (docs != null) {
          doc.getDocumentElement().appendChild(docs);
        }
      }

      //saveQuery()
      String qName = DocumentUtils.splitCorpusAndDoc(lastQueryName)[1];
      String corpusAndNewName = InitUtil.saveQuery(this, qName, queryLocationPath, SIProvider.getDefaultToolName(getToolID()), doc);

    //Set Saved Utility Values
    if(corpusAndNewName!=null){
      String[] corpusAndQuery = DocumentUtils.splitCorpusAndDoc(corpusAndNewName);
      String newName = corpusAndQuery[1];

      setContentModified(false);
      docPanel.setModified(false);
      saveButton.setText("Update");

      //Q: Label
      if (newName.length() > 20) queryName.setText(newName.substring(0,20)+"...");
      else queryName.setText(newName);

      lastQueryName = corpusAndNewName;
      setTitle(toolName+" - "+lastQueryName);
      queryLocationPath = DocumentUtils.getLocalPath(SysInfo.getInstance().getCurrentToolGroup(SIProvider.getToolID(toolName)), DocumentManager.getManager().getIndex());
      }
      // Runs whenever a name is known, even if saveQuery returned null and the stored name is
      // unchanged.
      if(!lastQueryName.equals("")) SysInfo.getInstance().updateLastInternalOpenDoc(getToolID(), lastQueryName);
      pack();
      return;
    }
    
  	// The checkbox command toggles useMultiple rather than reading the box, so a synthetic event,
  	// as sent by updateMode, flips the mode too. Tool id 20 also gets the updateChangeMultiPanel
  	// hook.
  	if (e.getActionCommand().equals("Multiple Apply")) {
    	useMultiple = !useMultiple;
  		docPanel.setVisible(useMultiple);
	    pack();
	    setLocationRelativeTo(getOwner());
        if( getToolID() == 20)
        updateChangeMultiPanel();
    
    	return;
    }
  	
	if (e.getActionCommand().equals("Apply")) {
	//multiEx
	if (multiTool) {
		try {
			Document root = generateQuery();
			// The processor writes its log into the MultiQueryEx root element of docLog, which is
			// opened in the XML view when viewMultiResultInXML is set.
			Document docLog = DOMFactory.getEmptyDocument();
			Element el = docLog.createElement("MultiQueryEx");
			docLog.appendChild(el);
			JDialog dialog = new JDialog(this, "", true);
			dialog.getContentPane().setLayout(new FlowLayout());
			final JLabel lab = new JLabel("Operation in progress ...");
			dialog.getContentPane().add(lab);
			final JButton but = new JButton("Stop");
			dialog.getContentPane().add(but);
			// Closing the window does not dispose it. The window listener and the Stop button both
			// only ask the processor to stop and disable the button, so the dialog stays up until
			// the processor's side ends it.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.pack();
			dialog.setLocationRelativeTo(ClarkEditor.clarkFrame);
			final MultiQueryProcessorEx multiProcessor = new MultiQueryProcessorEx(root,	el);
			multiProcessor.setWatcher(dialog);
			multiProcessor.enableProcess();
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					lab.setText("Finalizing in progress ... ");
					lab.setForeground(Color.red);
					but.setEnabled(false);
					multiProcessor.stopProcess();
				}
			});
			but.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					lab.setText("Finalizing in progress ... ");
					lab.setForeground(Color.red);
					but.setEnabled(false);
					multiProcessor.stopProcess();
				}
			});
			Thread runner = new Thread(multiProcessor);

			// The thread starts before the modal dialog is shown, because setVisible(true) blocks
			// here until the dialog is closed. Only after that are the results read.
			runner.start();
			dialog.setVisible(true);

			// debug for tests
			if (viewMultiResultInXML) {
				DTDIOManager dtdManager = new DTDIOManager();
				dtdManager.restoreDTD("resultMultiEx.dtd");
				ExtractUtils.openInSystem("Result-MultiEx", docLog, "resultMultiEx.dtd", false);
			} else {
				String finalMessage = multiProcessor.getFinalMessage();
				showMessageForMultiToolEx(finalMessage);
			}

			ClarkRuntime.runGC(false);

		} catch (Exception el) {
			JOptionPane.showMessageDialog(this,el.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
		return;
	}
	
    //check changes
    if (useMultiple && !docPanel.isValidData()) {
      return;
    }    

	// Declining the save prompt with Cancel aborts the apply, while answering Yes saves first and
	// then goes on.
	if(!promptForSaveQuery()) return;//save query need before use Files

    //ApplyProcess
    Document doc = generateQuery();
    // Unlike Save, the document list is attached only in multiple mode.
    if (useMultiple) {
      Element docs = docPanel.getSelectedDocuments(doc);
      if (docs != null) {
        doc.getDocumentElement().appendChild(docs);
      }
    }
    try {
      UniversalProcessor univProc = new UniversalProcessor(getToolID(), doc);
      univProc.apply(this);
    }
    catch(Exception exc){
      // Resets the busy cursor and status text that the processor may have left set before showing
      // the error.
      ClarkEditor.clarkFrame.setCursor(Cursor.DEFAULT_CURSOR);
      ClarkRuntime.clearUIStatusMessage();
      JOptionPane.showMessageDialog(this,exc.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
      exc.printStackTrace(System.err);
    }

  	SysInfo.getInstance().updateLastInternalOpenDoc(getToolID(), lastQueryName);
        return;
	}

	if (e.getActionCommand().equals("Close")) {
	  if(!promptForSaveQuery()) return;
	  	dispose(); 
	  	return;
	}

	if (e.getActionCommand().equals("Select")) {
	  if(!promptForSaveQuery()) return;

	  	// docs being null means nothing was chosen. Otherwise only the first corpus and the first
	  	// document are used.
	  	QueryManagerDialog fileManager = new QueryManagerDialog(6, getToolID());
	  	fileManager.setVisible(true);
	    String[] corpusesNames = fileManager.getChosenCorpuses();
	    String[] docs = fileManager.getChosenDocs();
	    if (docs == null) return;
            String corpusName = corpusesNames[0];
            String docName = docs[0];

	  	queryLocationPath = fileManager.getDocLocation(corpusName, docName);

	    Document doc = null;
	  	try {
          DOMInfo domInfo = DocumentManager.getManager().loadDocByDescription(corpusName, docName);
	      // A null result or any load failure ends the Select silently, leaving the current
	      // settings as they were.
	      if (domInfo==null) return;
          doc = domInfo.root;
	  	} catch (Exception exc){ 
	      return;
	    }

	  	// setQuery must return a string, "" when there is nothing to warn, because the warnings
	  	// are appended to it and then measured with length().
	  	String warning = setQuery(doc);
            warning = initDocumens(doc, warning);
        if (warning.length() > 0) DialogUtils.showResultDialog(this, "W A R N I N G !!!", warning);
            
	    String corpusAndDocName = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
        setQueryStatus(corpusAndDocName);
	  	SysInfo.getInstance().updateLastInternalOpenDoc(getToolID(), corpusAndDocName);
	  
        return;
	}

	if (e.getActionCommand().equals("Reset")) {
	  if(!promptForSaveQuery()) return;

	  	// Clears the shared panels and then calls the subclass resetDialog. Setting the button
	  	// back to "Save" means promptForSaveQuery will not ask again until a query is saved or
	  	// loaded.
	  	docPanel.reset();
	    infoBox.setText("");
	    queryName.setText("                ");    
	    queryLocationPath = null;
   
            resetDialog();
  	
        saveButton.setText("Save");
        setTitle(toolName);

        pack();
        return;
	}

	// Commands not handled above, including those from buttons added by addSpecificButtons, reach
	// the subclass through this hook.
	eventPerformed(e);
  }

    /**
     * Reads the first "multiple" element into the docs panel, appending its warning text, and puts
     * the last info text node into infoBox. It also marks the query as stored by switching the
     * button to "Update".
     */
    private String initDocumens(Document doc, String warning) {
        LinkedList list = MainXPath.processXPath("multiple", doc.getDocumentElement());
        if (list.size()!=0) {
          warning += docPanel.setSelectedDocuments((Node)list.getFirst());
        }
        
        //SetTheOtherFields
        list = MainXPath.processXPath("info/text()", doc.getDocumentElement());
        if(list.size() > 0)  infoBox.setText(list.getLast().toString());
      
    saveButton.setText("Update");
        return warning;
    }

  /**
   * The user is asked only when something is modified and the button reads "Update", that is, when
   * a stored query is loaded. Yes runs Save synchronously and returns true, No returns true, and
   * Cancel or closing the prompt returns false. Nothing modified, or a never-saved query, returns
   * true without asking.
   */
  private boolean promptForSaveQuery(){
    if( ((isContentModified())||(docPanel.isContentModified())) && (saveButton.getText().equals("Update")) ) {
      int reply = JOptionPane.showConfirmDialog(this, "Some data of the current query may have been modified !\nDo you want to save it ?", "Warning", JOptionPane.YES_NO_CANCEL_OPTION);
      if (reply == JOptionPane.YES_OPTION) {
        actionPerformed(new ActionEvent(this, 0, "Save"));
        return true;
      }
      else if (reply != JOptionPane.NO_OPTION)
        return false;
    }
    return true;

  }

  public String getToolDtd() {
    return null;
  }
  
  public DocPanelHI getDocPanel(){
    return docPanel;
  }
  
  /**
   * Default does nothing; subclasses override it for their own commands.
   */
  public void eventPerformed(ActionEvent e) {}

  protected Document generateQuery(){ 
  /* parent instance generate this query and parrent parametry */   
    throw new Error("WARNING!!!Not implemented method - generateQuery()"+SIProvider.getDefaultToolName(getToolID()));    
  }; 
  
  protected int getToolID(){ 
  /* parent instance indentify self as toolID*/   
    throw new Error("WARNING!!!Not implemented method - getToolID() "+SIProvider.getDefaultToolName(getToolID()));    
  }; 
    
  protected String setQuery( Document query ){
  /* return non null when this query has not full set of parametry for this tool */  
    throw new Error("WARNING!!!Not implemented method - setQuery(Document)"+SIProvider.getDefaultToolName(getToolID()));    
  }
  
  protected String getApproveButtonText(){ 
  /* return need tag for approve button of apply for this tool*/  
    throw new Error("WARNING!!!Not implemented method - getApproveButtonText()"+SIProvider.getDefaultToolName(getToolID()));    
  }
  
  protected JPanel initSpecificPanel(){ 
  /* create and insert tool specific objects and set focusabled for it*/  
    throw new Error("WARNING!!!Not implemented method - initSpecificPanel()"+SIProvider.getDefaultToolName(getToolID()));    
  } 
  
  protected boolean isContentModified(){ 
  /* indicating when some data in tool windows is modified after last setScreenValues */
    throw new Error("WARNING!!!Not implemented method - isContentModified()"+SIProvider.getDefaultToolName(getToolID()));    
  } 
  
  protected void setContentModified(boolean stat){ 
  /*indicating when window must be considered as modified or not*/
    throw new Error("WARNING!!!Not implemented method - setCurrentModified()"+SIProvider.getDefaultToolName(getToolID()));    
  } 
  
  protected void resetDialog(){
  /*resetAct of  tool*/
    throw new Error("WARNING!!!Not implemented method - resetDialog()"+SIProvider.getDefaultToolName(getToolID()));    
  }
    
  /**
   * Optional hook with an empty default, unlike the hooks above it.
   */
  protected void addSpecificButtons(JPanel panelWhereAddForThis){
  /*add tool specific buttons into this window*/    
  }
    
/****************************************************/    
// loading queries passed from the multi expander tool

    private void loadQueryFromMultiExTool() {
    Document doc = null;
    DOMInfo domInfo = null;
    try {

      // Expects the corpus-and-query form made by unifyCorpusAndDoc, split into corpus at index 0
      // and name at index 1. A failed load returns without changing the dialog.
      String [] corpusAndQuery = DocumentUtils.splitCorpusAndDoc(queryFromMultiTool);
      domInfo = DocumentManager.getManager().loadDocByDescription(corpusAndQuery[0], corpusAndQuery[1]);
      if (domInfo==null) return;
      doc = domInfo.root;
    }
    catch (Exception exc){
      return;
    }

    String warning = setQuery(doc);
    warning = initDocumens(doc, warning);
    if (warning.length() > 0) DialogUtils.showResultDialog(this, "W A R N I N G !!!", warning);
    String corpusName = domInfo.getCorpusName();
    String docName = domInfo.getDescription();
    String corpusAndDocName = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
    setQueryStatus(corpusAndDocName);
  }
  
  /**
   * Sets the title, lastQueryName and the query label. The same 20-char cut as in Save applies, so
   * the label never exceeds 23 chars.
   */
  private void setQueryStatus(String corpusAndDocName) {
    setTitle(toolName+" - "+corpusAndDocName);
    lastQueryName = corpusAndDocName;
    String docName = (DocumentUtils.splitCorpusAndDoc(corpusAndDocName))[1];
    if (docName.length() > 20) queryName.setText(docName.substring(0,20)+"...");
    else queryName.setText(docName);    
    pack();
  }
  
  //result or log messages
  private void showMessageForMultiToolEx(String mes) {
      JTextArea messageField = new JTextArea(mes);
	    messageField.setCaretPosition(0);
	    messageField.setEditable(false);
	    messageField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    JOptionPane pane = new JOptionPane(new JScrollPane(messageField), JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
	    pane.setOptions(new Object[] {"OK"});
	    pane.setInitialValue("OK");
	    JDialog dialog = pane.createDialog(this, "Result");
	    messageField.setBackground(dialog.getContentPane().getBackground());
	    dialog.pack();
	    // Keeps the result dialog no wider or taller than this dialog. A too-wide result is set to
	    // this width and 15 pixels taller, and a too-tall one to this height and 15 pixels wider.
	    if (dialog.getWidth()>getWidth()) dialog.setSize(getWidth(), dialog.getHeight()+15);
	    if (dialog.getHeight()>getHeight()) dialog.setSize(dialog.getWidth()+15, getHeight());
	    dialog.setLocationRelativeTo(this);
	    dialog.setVisible(true);
    }

  public LinkedList getInputFiles() {
    return docPanel.getFiles();
  }
  
  /** need for docs panel updateTarget */
  public void fireAddDocuments() {
    // Only tool id 20 reacts to added documents; for the others this does nothing.
    if( getToolID() == 20)
        updateTarget();
  }
  
  /** this utility need for changes pannels */
  protected void updateTarget(){
  }
  
  /** whether the multiple apply option is selected */
  protected boolean isMultiplePanelVisible(){
      // Reads the checkbox itself, which can differ from useMultiple, since the checkbox starts
      // ticked only when useMultiple does.
      return docsCheck.isSelected();
  }
  
  protected void updateChangeMultiPanel(){
  }
  
  /**
   * Modes 0 and 1 let the user switch freely. Any other mode locks the checkbox and, if it is
   * unticked, ticks it and sends a Multiple Apply event. For example, updateMode(2) with an
   * unticked box ticks it, flips useMultiple and shows the docs panel.
   */
  protected void updateMode(int iMode) {
      if (iMode==0 || iMode==1) {
          docsCheck.setEnabled(true);
      } else {
          docsCheck.setEnabled(false);
          if (!isMultiplePanelVisible()) {
          docsCheck.setSelected(true);
          actionPerformed( new ActionEvent(this, 2 , "Multiple Apply"));
          }
      }
  }
  
}
