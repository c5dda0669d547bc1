/*
 * A modal Swing dialog for editing the feature rows of a DTD's elements, held in a
 * FeatureSelectorManager, in one of two modes. Normal mode is built from a DTD name; validation
 * mode is built from a manager of invalid definitions. Each setVisible(true) builds the content:
 * two tokenizer combo boxes, a table whose FeaturesTableModel wraps the same manager, and buttons
 * that depend on the mode. actionPerformed dispatches on the button label. An import that yields
 * invalid definitions opens a nested validation-mode dialog, and the rows validated there are
 * merged back into this dialog's manager.
 */
package clark.tokenizer;

import clark.common.ClarkFileChooser;
import clark.common.ClarkNewDialog;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;
import clark.memory.DTDInfo;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * This Dialog class allows the user to associate element features
 */
public class FeatureSelector extends JDialog implements ActionListener {

    /**
     * Only the DTD-name constructor sets this; in validation mode it stays null.
     */
    private String dtdName;
    /**
     * Shared by the table model, the window adapter and every button action, so changes made
     * through any of them show up in the others.
     */
    FeatureSelectorManager model;
    private JTable table;
    /**
     * Default tokenizer chooser; its selected name is stored for the DTD only when OK is pressed.
     */
    JComboBox dtoke;
    /**
     * Null in validation mode, which is safe only because the Add button that reads it is not
     * shown in that mode.
     */
    private DTD dtd;
    /**
     * Replaced on each import by the manager's sorted invalid data; actionPerformed treats element
     * 0 as a LinkedList and opens the validation dialog only if it is non-empty.
     */
    private LinkedList invalidEFData;
        
    /**
     * Runs undo then clear on the manager when a closing event arrives, whether the user closes
     * the window or OK or Cancel dispatches WINDOW_CLOSING.
     */
    class ElementWindowAdapter extends WindowAdapter {
        FeatureSelectorManager model;
        public ElementWindowAdapter(FeatureSelectorManager selectorModel) {
            super();
            model = selectorModel;
        }
        public void windowClosing(WindowEvent e) {
            model.undo();
            model.clear();
        }
    }
    
    //Normal mode or error validation mode
    private boolean isNormalMode = true;
    
    /**
     * Cell editor choices for table column 1: an empty entry, "[NoTokenizer]", every registered
     * tokenizer name, then any missing names.
     */
    private JComboBox tokenizers;
    /**
     * Holds whatever list the manager returns; setMissingElementTokenizers swaps the reference
     * rather than copying.
     */
    private LinkedList missingElementTokenizers;

    /**
     * Constructor method that initializes the DTD element features table.
     */
    public FeatureSelector(String dtdName) {
        // Modal with the editor frame as owner, so setVisible(true) blocks the caller until the
        // dialog is disposed or hidden.
        super(ClarkEditor.clarkFrame,"Element Features - " + dtdName, true);
        this.dtdName = dtdName;
        dtd = Memory.getMemory().getDTD(dtdName);
        model = Memory.getMemory().getDTDFeatureSelector(dtdName);
        // Sorting comes before undoint, so undoint runs on the sorted rows before any edit; the
        // window adapter's undo is its counterpart on close.
        model.sortElementFeaturesData();
        model.undoint();
        addWindowListener(new ElementWindowAdapter(model));
        // Offsets half of a roughly 600x500 area from the screen centre; on a 1280x1024 screen
        // this gives x = 640-300 = 340 and y = 512-250 = 262.
        setLocation(new Point(
            Toolkit.getDefaultToolkit().getScreenSize().width/2-300,
            Toolkit.getDefaultToolkit().getScreenSize().height/2-250
        ));        
        invalidEFData = new LinkedList();
        model.setMissingElementTokenizers();
        model.setMissingEVTokenizers();
        // Only a placeholder; setVisible recomputes this list from the manager before using it.
        missingElementTokenizers = new LinkedList();
    }

    /**
     * Validation mode leaves dtdName and dtd null, so setVisible skips the per-DTD default
     * tokenizer and shows only Validate All, Validate, Remove and Exit.
     */
    public FeatureSelector(FeatureSelectorManager invalidDefinitionsModel) {
        super(ClarkEditor.clarkFrame, "Element Features Validation Editor", true);
        isNormalMode = false;
        model = invalidDefinitionsModel;
        model.undoint();
        addWindowListener(new ElementWindowAdapter(model));
        setLocation(new Point(
            Toolkit.getDefaultToolkit().getScreenSize().width/2-300,
            Toolkit.getDefaultToolkit().getScreenSize().height/2-250
        ));        
        invalidEFData = new LinkedList();
        model.setMissingElementTokenizers();
        model.setMissingEVTokenizers();
        missingElementTokenizers = new LinkedList();
    }

    /** 
     * Sets the element tokenizers list and show the Element Features dialog
     **/
    public void setVisible(boolean b) {
        // Hiding does not touch the components; only the showing path builds them.
        if (!b) {
            super.setVisible(false);
            return;
        }
        getContentPane().setLayout(new BorderLayout());
        // The returned DTD is discarded.
        Memory.getMemory().getDTD(dtdName);
        tokenizers=new JComboBox();
        dtoke=new JComboBox();
        dtoke.addItem("[NoTokenizer]");
        tokenizers.addItem("");
        tokenizers.addItem("[NoTokenizer]");
        String str;
        Iterator i;
        for(i= Memory.getMemory().getTokenizersNames().iterator();i.hasNext();) {
            str=(String)i.next();
            dtoke.addItem(str);
            tokenizers.addItem(str);
        }
        // Missing names go only into the cell editor combo, not into the default-tokenizer combo.
        missingElementTokenizers = new LinkedList();
        setMissingElementTokenizers();
        if(missingElementTokenizers.size() != 0){
            addMissingElementTokenizersToComboBox(missingElementTokenizers);
        }
        Tokenizer toke=null;
        // A DTD default is looked up only in normal mode; otherwise, or when none is set, the
        // tokenizer named "Default" is selected.
        if(isNormalMode){
            toke = (Tokenizer)Memory.getMemory().getDTDDefaultTokenizer(dtdName);
        }
        if(toke==null) {
            toke = (Tokenizer)Memory.getMemory().getTokenizer("Default");
        }
        str=(String)toke.getName();
        dtoke.setSelectedItem(str);      
        
        // Rows come from the shared manager, so addRow and deleteRow on it appear in the table
        // after update() is called.
        table = new FeatureTable(new FeaturesTableModel(model));
        table.setFont(SysInfo.getInstance().getTableViewFont());
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(200);
        table.getColumnModel().getColumn(4).setPreferredWidth(100);
        table.getColumnModel().getColumn(5).setPreferredWidth(100);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Column 1 is edited with the tokenizer combo and column 3 with a text field; the other
        // columns use the table's own editors.
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(tokenizers));
        table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
        table.setRowHeight(22);
        JScrollPane tablePane = new JScrollPane(table);
        tablePane.setPreferredSize(new Dimension(600,300));

        JPanel upPanel = new JPanel(new FlowLayout() );
        JLabel lab1 = new JLabel("      Default Tokenizer");
        JLabel lab2 = new JLabel("      ");
        upPanel.add(lab1);
        upPanel.add(dtoke);
        upPanel.add(lab2);

        JPanel buttons=new JPanel();
        JButton button;
        if(isNormalMode)
        {
            button = new JButton("Sort Values");
            button.addActionListener(this);
            buttons.add(button);

            button = new JButton("Add");
            getRootPane().setDefaultButton(button);
            button.addActionListener(this);
            buttons.add(button);
        }
        
        if(!isNormalMode)
        {
            button = new JButton("Validate All");
            button.addActionListener(this);
            buttons.add(button);
            
            button = new JButton("Validate");
            button.addActionListener(this);
            buttons.add(button);
        }

        button = new JButton("Remove");
        // Only the last setDefaultButton call takes effect: Remove stays the default in validation
        // mode, and OK replaces it in normal mode.
        getRootPane().setDefaultButton(button);
        button.addActionListener(this);
        buttons.add(button);

        if(isNormalMode)
        {
            buttons.add(new JLabel("     "));

            JButton butok = new JButton("OK");
            getRootPane().setDefaultButton(butok);
            butok.addActionListener(this);
            buttons.add(butok);
            
            JButton butcan = new JButton("Cancel");
            butcan.addActionListener(this);
            buttons.add(butcan);
        }
        
        if(!isNormalMode)
        {
            button = new JButton("Exit");
            button.addActionListener(this);
            buttons.add(button);
        }

        // Both I/O buttons are always created, but they are added only in normal mode, so their
        // commands cannot arrive in validation mode.
        JPanel ioPanel = new JPanel(new FlowLayout() );
        JButton exportButton = new JButton("Export Element Features");
        exportButton.addActionListener(this);
        JButton importButton = new JButton("Import Element Features");
        importButton.addActionListener(this);
        
        if(isNormalMode)
        {
            ioPanel.add(exportButton);
            ioPanel.add(importButton);
        }

        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add("North", buttons);
        buttonsPanel.add("South", ioPanel);
        
        getContentPane().add("South", buttonsPanel);
        getContentPane().add("North", upPanel);
        getContentPane().add("Center", tablePane);
        getContentPane().add("South", buttonsPanel);
        pack();
        // Because the dialog is modal, this call returns only after the user disposes or hides it.
        super.setVisible(b);
    }

    /**
     * Handles the actions performed by the Element Features dialog.
     * 
     * @param  e  The user action performed
     */
    public void actionPerformed(ActionEvent e) {
        // Commands are the button labels, so a renamed button must be renamed here too.
        if (e.getActionCommand().equals("OK")) {
            // clear and undoint run before the closing event, so the adapter's undo comes after a
            // fresh undoint; Cancel skips them, so its undo follows the constructor's undoint.
            model.clear();         
            model.undoint();
            // The DTD is dumped before its default tokenizer is set to the chosen combo value.
            Memory.getMemory().dumpDTD(dtdName);
            Memory.getMemory().setDTDDefaultTokenizer(dtdName,(String)dtoke.getSelectedItem());
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            dispose();
            return;
        }
        if (e.getActionCommand().equals("Sort Values")){
            model.sortElements();
            return;
        }
        if (e.getActionCommand().equals("Add")) {
            // Offers only tags not yet defined; with sorted tags [a, b, c] and defined [b], the
            // choices are [a, c].
            LinkedList defined = model.getDefined();
            LinkedList choices = new LinkedList();
            for (ListIterator i = dtd.getAllTagsSorted().listIterator();i.hasNext();) {
                Object ob=i.next();
                if (defined.indexOf(ob)==-1)
                    choices.add(ob);
            }
            ClarkNewDialog inDialog = new ClarkNewDialog(choices.toArray(), null, "Choose Element");
            String s = inDialog.showDialog(null);
            if (s==null || s.length()==0)
                return;
            s=s.trim();

            // The duplicate check is made again on the trimmed name, because the choice list alone
            // does not guarantee the returned text is undefined.
            if (model.getDefined().indexOf(s)!=-1) {
                JOptionPane.showMessageDialog(this,"Element already inserted!","",JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            model.addRow(s);
            ((FeaturesTableModel)table.getModel()).update();
            return;
        }
        if (e.getActionCommand().equals("Remove")) {
            int index=table.getSelectedRow();
            if (index==-1) 
                return;
            int ans=JOptionPane.showConfirmDialog(this,"Are you sure ?","",JOptionPane.YES_NO_OPTION);
            // OK_OPTION and YES_OPTION share the same value in Swing, so this matches the Yes
            // answer.
            if (ans==JOptionPane.OK_OPTION) {
                model.deleteRow(index);
                ((FeaturesTableModel)table.getModel()).update();
            }
            return;
        }
        if (e.getActionCommand().equals("Cancel")) {
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            dispose();
            return;
        }
        if(e.getActionCommand().equals("Export Element Features"))
        {
            exportElementFeaturesInFile();
            return;
        }
        if(e.getActionCommand().equals("Import Element Features"))
        {
            importElementFeaturesFromFile();
            // The table is refreshed after any import that left invalid data; the nested
            // validation dialog opens only if the first invalid list has entries.
            if(invalidEFData != null && invalidEFData.size() != 0){
                if(((LinkedList)invalidEFData.get(0)).size() != 0){
                    processInvalidDefinitions();
                }
                ((FeaturesTableModel)table.getModel()).update();
                table.repaint();
            }
            return;
        }
        if (e.getActionCommand().equals("Validate All")) {
            // The row count is read once, and each pass moves row 0, because deleting it shifts
            // the next row up; with 3 rows, row 0 is validated and removed three times.
            int rows = table.getRowCount();
            for(int i=0;i<rows;i++){
                model.addValidLineAtRow(0);
                model.deleteRow(0);
            }
            ((FeaturesTableModel)table.getModel()).update();
            return;
        }
        if (e.getActionCommand().equals("Validate")) {
            int row=table.getSelectedRow();
            if (row==-1) 
                return;
            // The row is copied to the validated list before deleteRow removes it; the reverse
            // order would lose or shift the row.
            model.addValidLineAtRow(row);
            model.deleteRow(row);
            ((FeaturesTableModel)table.getModel()).update();
            return;
        }
        if (e.getActionCommand().equals("Exit")) {
            // dispose() does not fire windowClosing, so the adapter's undo and clear do not run
            // and the validated definitions stay readable through getValidatedDefinitions.
            dispose();
            return;
        }
    }
    
    /**
     * Exports the element features to a file specified by the user
     */        
    private void exportElementFeaturesInFile()
    {
        ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastExportFileDirectory(),"Save", "Export Element Features", SysInfo.getInstance().getOutEncoding());
        int choice=0;
        choice=fd.showDialog(this,"Save" );
        // The directory is remembered even when the user cancels the chooser.
        SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
        
        if (choice!=JFileChooser.APPROVE_OPTION)
            return;
        
        // The chosen filter's id becomes the stored output encoding before the overwrite prompt,
        // so it is kept even if the export is then aborted.
        short encoding = ((DefaultFileFilter)fd.getFileFilter()).getId();
        SysInfo.getInstance().setOutEncoding(encoding);
        File f= new File(fd.getSelectedFile().getAbsolutePath());
        if (f.exists())
        {
            int ans=JOptionPane.showConfirmDialog(this,
                "File already exists.\n Press Yes to replace it or No to cancel!",
                "File exists",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            // Only Yes goes on to overwrite; No, Cancel and closing the prompt all return without
            // writing.
            if (ans==JOptionPane.CANCEL_OPTION || ans==JOptionPane.CLOSED_OPTION)
                return;
            if (ans==JOptionPane.NO_OPTION)
                return;
        }
        try
        {   ClarkEditor.clarkFrame.setStatus("Saving Element Features");
            // Writes from the manager held in the DTD's DTDInfo, together with its tokenizer,
            // rather than from this dialog's model field.
            DTDInfo dtdInfo = Memory.getMemory().getDTDInfo(dtdName);
            FeatureSelectorManager fsm = dtdInfo.getTokeSelector();
            fsm.saveElementFeaturesInXML(dtdName, dtdInfo.getTokenizer(), fd.getSelectedFile().getAbsolutePath(), encoding);            
            
            ClarkEditor.clarkFrame.clearStatus();
            
            JOptionPane.showMessageDialog(this, "The Element Features was successfully saved.", "Message", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception exc) {JOptionPane.showMessageDialog(this, "There was an error while trying to write to\n"+fd.getSelectedFile().getAbsolutePath(), "I/O error", JOptionPane.ERROR_MESSAGE);}
        return;
    }
    
    /**
     * Imports the element features from a file specified by the user
     */
    private void importElementFeaturesFromFile()
    {
        int choice = 0;
        ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastImportFileDirectory(),"Load", "Warning! If you load new Element Features, all unsaved Element Features will be lost!", 
            SysInfo.getInstance().getInEncoding());

        choice=fd.showDialog(this,"Load");
        // As with export, the directory is saved whatever the chooser result.
        SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
        
        if (choice==JFileChooser.APPROVE_OPTION)
        {
            short encoding = ((DefaultFileFilter)fd.getFileFilter()).getId();
            SysInfo.getInstance().setInEncoding(encoding);
            File f= new File(fd.getSelectedFile().getAbsolutePath());
            // A selected file that does not exist is ignored with no message.
            if (!f.exists())
                return;
            ClarkEditor.clarkFrame.setStatus("Loading Element Features from file: " + f.getName());    
            StringBuffer efWarningMessage = new StringBuffer();
            try
            {
                DTDInfo dtdInfo = Memory.getMemory().getDTDInfo(dtdName);
                FeatureSelectorManager fsm = dtdInfo.getTokeSelector();
                // The manager appends any warnings to efWarningMessage while loading.
                fsm.getElementFeaturesFromFile(fd.getSelectedFile().getAbsolutePath(), encoding, efWarningMessage);
                
                // This replaces the field that actionPerformed checks right after import returns.
                invalidEFData = fsm.getInvalidEFDataSorted();

                showImportElementFeaturesResult(efWarningMessage);

            }
            catch(Exception exc)
            {   JOptionPane.showMessageDialog(this,"There was an error while trying to read from\n"+fd.getSelectedFile().getAbsolutePath() + "\n" + exc.getMessage(),
                        "Syntax error", JOptionPane.ERROR_MESSAGE);
                // The status bar is cleared on both the failure path and the success path.
                ClarkEditor.clarkFrame.clearStatus();
                return;
            }
            ClarkEditor.clarkFrame.clearStatus();
            return;
        }
    }
    
    /**
     * Shows the imported element features result
     */    
    private void showImportElementFeaturesResult(StringBuffer efWarningMessage){
        StringBuffer result = new StringBuffer();
        // Warnings are the only content, so an import without warnings shows no result dialog.
        if(efWarningMessage.length() != 0){
            result.append("\nThe DTD Element Feature warnings:\n");
            result.append(efWarningMessage);
        }
        if(result.length() == 0){
            return;
        }
        result.insert(0, "Loaded Element Features Result:");
        DialogUtils.showResultDialog(this, "Import Element Features Results", result.toString());        
    }
    
    /**
     * Present the list of invalid definitions for modification
     **/    
    private void processInvalidDefinitions(){
        // Wraps the invalid rows in a new manager and shows them in a validation-mode dialog;
        // being modal, setVisible returns only after that dialog is closed.
        FeatureSelectorManager invalidDefinitionsModel = new FeatureSelectorManager(invalidEFData);
        FeatureSelector invalidDefinitions = new FeatureSelector(invalidDefinitionsModel);
        invalidDefinitions.setMissingElementTokenizers();
        invalidDefinitions.setVisible(true);
        LinkedList validatedDefinitions = invalidDefinitions.getValidatedDefinitions();
        // Only rows validated in the nested dialog are merged into this dialog's manager.
        model.addValidatedRows(validatedDefinitions);
        // The old list is kept because setMissingElementTokenizers swaps the field, and the
        // difference between the two lists finds names to add to the combo.
        LinkedList oldMissingElementTokenizers = missingElementTokenizers;
        model.setMissingElementTokenizers();
        setMissingElementTokenizers();
        LinkedList newElements = getNewElements(oldMissingElementTokenizers, 
                                                missingElementTokenizers);
        addMissingElementTokenizersToComboBox(newElements);
    }
    
    /**
     * Returns the names in newList that are absent from oldList, in newList's order; with old [A,
     * B] and new [B, C, D] it returns [C, D].
     */
    private LinkedList getNewElements(LinkedList oldList, LinkedList newList){
        LinkedList newElements = new LinkedList();
        String elementName;
        for(ListIterator li = newList.listIterator();li.hasNext();){
            elementName = (String)li.next();
            if(oldList.indexOf(elementName) == -1){
                newElements.add(elementName);
            }
        }
        return newElements;
    }

    /**
     * Gets the validated element feature definitions
     **/    
    public LinkedList getValidatedDefinitions(){
        return model.getValidatedDefinitions();
    }
    
    /**
     * Sets the missing element tokenizers
     **/
    public void setMissingElementTokenizers(){
        // Combo boxes are not updated here; callers add any new names themselves.
        missingElementTokenizers = model.getMissingElementTokenizers();
    }    
    
    /**
     * Add the missing element tokenizers to the element Tokenizer combo box
     **/
    private void addMissingElementTokenizersToComboBox(LinkedList missingElementTokenizers){
        // Names are appended with no duplicate check, which is why processInvalidDefinitions
        // passes only names not in the previous list.
        String newTokenizerName;
        for(ListIterator li = missingElementTokenizers.listIterator();li.hasNext();){
            newTokenizerName = (String)li.next();
            tokenizers.addItem(newTokenizerName);
        }    
    }    
}
