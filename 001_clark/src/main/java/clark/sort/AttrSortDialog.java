/*
 * A modal dialog for editing the attribute features of one DTD. Each row pairs an element, an
 * attribute, an optional ordered value list and a tokenizer picked from a combo box in column 3.
 * In normal mode it edits the DTD's AttrSortManager taken from Memory: the user can sort
 * enumeration values, add and remove rows, and export or import features as XML. When an import
 * reports rows it could not accept, a second instance is opened in validation mode on just those
 * rows. The rows validated there are merged back into the model, and newly missing tokenizer names
 * are appended to the combo box. Cancel, OK and the title-bar close all raise a window-closing
 * event, so the adapter's undo and clear run in each case.
 */
package clark.sort;

import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.common.ClarkNewDialog;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;
import clark.memory.DTDInfo;
import clark.memory.Memory;
import clark.tokenizer.SortManager;
import clark.tokenizer.SortTable;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class AttrSortDialog extends JDialog implements ActionListener {
 
  /**
   * Shared with the window adapter, so edits made through the table and the undo on closing act on
   * the same manager.
   */
  public AttrSortManager model;
  private JTable table;
  private String dtdName; 
  /**
   * Replaced on each import by the importer's invalid-data list; its first element is itself a
   * list, and only a non-empty one opens the validation dialog.
   */
  private LinkedList invalidAFData; 
  class AttrWindowAdapter extends WindowAdapter {
    AttrSortManager model;
    public AttrWindowAdapter(AttrSortManager sortModel) {
      this.model = sortModel;
    }
    /**
     * Runs for the title-bar close and for the events that Cancel and OK dispatch, but not for
     * Exit, which only disposes.
     */
    public void windowClosing(WindowEvent e) {
      model.undo();
      model.clear();
    }
  }
  /**
   * Set to false only by the constructor that takes a manager; setVisible uses it to choose which
   * buttons and panels to build.
   */
  private boolean isNormalMode = true;
  /**
   * Rebuilt on every setVisible(true); the leading empty item lets a row have no tokenizer.
   */
  private JComboBox tokenizers;
  private LinkedList missingElementTokenizers;
  
  public AttrSortDialog(String dtdName) {
    super(ClarkEditor.clarkFrame, "Attribute Features - " + dtdName, true);
    this.dtdName = dtdName;
    // The manager is sorted, and undoint is called on it, before the user can change anything.
    this.model = Memory.getMemory().getDTDAttributeSortManager(dtdName);
    model.sortAttributeFeaturesData();
    model.undoint();
    addWindowListener(new AttrWindowAdapter(model));
    // Places the top-left corner 300 pixels left of and 250 above the screen centre, e.g. x =
    // 1920/2 - 300 = 660 on a 1920-pixel-wide screen.
    setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width/2-300, Toolkit.getDefaultToolkit().getScreenSize().height/2-250));    
    invalidAFData = new LinkedList();
    model.setMissingElementTokenizers();
    missingElementTokenizers = new LinkedList();
  }
  
  /**
   * Validation-mode constructor: dtdName stays null, and the model is not sorted. Add, OK and the
   * import/export buttons that use dtdName are not built in this mode.
   */
  public AttrSortDialog(AttrSortManager invalidDefinitionsModel) {
    super(ClarkEditor.clarkFrame, "Attribute Features Validation Editor", true);
    isNormalMode = false;
    this.model = invalidDefinitionsModel;
    model.undoint();
    addWindowListener(new AttrWindowAdapter(model));
    setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width/2-300, Toolkit.getDefaultToolkit().getScreenSize().height/2-250));    
    invalidAFData = new LinkedList(); 
    model.setMissingElementTokenizers();
    missingElementTokenizers = new LinkedList();
  }
  
  /**
   * Hiding only delegates. Showing builds the whole content first, and because the dialog is
   * modal, super.setVisible(true) blocks until the dialog is closed.
   */
  public void setVisible(boolean visible) {
    if (!visible) {
      super.setVisible(false);
      return;
    }
    
    tokenizers = new JComboBox();
    tokenizers.addItem("");
    Iterator i = Memory.getMemory().getTokenizersNames().iterator();
    String key; 
    while (i.hasNext()) {
      key = (String) i.next();
      tokenizers.addItem(key);
    }
    
    missingElementTokenizers = new LinkedList();
    // Appends the model's missing element tokenizer names after the names Memory knows, so the
    // editor can offer them too.
    setMissingElementTokenizers();
    if (missingElementTokenizers.size() != 0)
      addMissingElementTokenizersToComboBox(missingElementTokenizers);
    
    getContentPane().setLayout(new BorderLayout());
    table = new JTable(new AttrTableModel(model));
    table.setFont(SysInfo.getInstance().getTableViewFont());
    table.getTableHeader().setReorderingAllowed(false);
    // Column 3 is edited through the tokenizer combo box built above.
    table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(tokenizers));
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    table.setRowSelectionAllowed(true);
    table.setRowHeight(22);
    JPanel pane1 = new JPanel(new FlowLayout());
    JPanel pane2 = new JPanel(new BorderLayout());
    JScrollPane scroll1 = new JScrollPane(pane1);
    JScrollPane scroll2 = new JScrollPane(table);
    scroll2.setPreferredSize(new Dimension(500, 300));
    pane2.add(scroll1);
    
    JButton button;
    if (isNormalMode) {
      button = new JButton("Sort Values");
      button.addActionListener(this);
      pane1.add(button);
      
      button = new JButton("Add");
      getRootPane().setDefaultButton(button);
      button.addActionListener(this);
      pane1.add(button);
    }
    
    if (!isNormalMode) {
      button = new JButton("Validate All");
      button.addActionListener(this);
      pane1.add(button);
      button = new JButton("Validate");
      button.addActionListener(this);
      pane1.add(button);
    }
    
    button = new JButton("Remove");
    // The default button is set several times, and the last call wins: Remove stays the default in
    // validation mode, while OK replaces it in normal mode.
    getRootPane().setDefaultButton(button);
    button.addActionListener(this);
    pane1.add(button);
    
    if (isNormalMode) {
      pane1.add(new JLabel("     "));
      button = new JButton("OK");
      getRootPane().setDefaultButton(button);
      button.addActionListener(this);
      pane1.add(button);
      
      JButton butcan = new JButton("Cancel");
      butcan.addActionListener(this);
      pane1.add(butcan);
    }
    
    if (!isNormalMode) {
      button = new JButton("Exit");
      button.addActionListener(this);       
      pane1.add(button); 
    }
    
    JPanel ioPanel = new JPanel(new FlowLayout());
    JButton exportButton = new JButton("Export Attribute Features");
    exportButton.addActionListener(this);
    JButton importButton = new JButton("Import Attribute Features");
    importButton.addActionListener(this);
    
    if(isNormalMode) {
      ioPanel.add(exportButton);
      ioPanel.add(importButton);
    }
    
    JPanel buttonsPanel  = new JPanel(new BorderLayout());
    buttonsPanel.add("North", pane1);
    buttonsPanel.add("South", ioPanel);
    getContentPane().add("Center", scroll2);
    getContentPane().add("South", buttonsPanel);
    pack();
    
    super.setVisible(true);
  }
  
  /**
   * Dispatches on the button label, so renaming a button requires changing the matching string
   * here.
   */
  public void actionPerformed(ActionEvent e) 
  {
    // clear and undoint run before the closing event, so the adapter's undo and clear that follow
    // act on the state left after the DTD was dumped.
    if (e.getActionCommand().equals("OK")) {
      model.clear();       
      model.undoint();
      Memory.getMemory().dumpDTD(dtdName);
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      dispose();
      return;
    }
    
    // getSelected returns null for rows it cannot sort, and an error message is shown instead.
    if (e.getActionCommand().equals("Sort Values")) {
      int selected = table.getSelectedRow();
      if (selected != -1) {
        JDialog dialog = new JDialog(this, "Change", true);
        LinkedList temp = model.getSelected(selected);
        if (temp == null) {
          JOptionPane.showMessageDialog(this, "Attribute type is not Enumeration!","Nothing to sort", JOptionPane.ERROR_MESSAGE);
          return;
        }
        SortManager sm = new SortManager(temp); 
        SortTable st = new SortTable(sm);
        st.getColumnModel().getColumn(0).setPreferredWidth(50);
        st.getColumnModel().getColumn(1).setPreferredWidth(200);
        st.setRowSelectionAllowed(false);
        st.getTableHeader().setReorderingAllowed(false);
        st.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        JScrollPane scroller = new JScrollPane(st);
        
        JPanel pane1 = new JPanel(new BorderLayout());
        pane1.setPreferredSize(new Dimension(250, 300));
        pane1.add(scroller);
        dialog.getContentPane().add(pane1);
        dialog.setSize(250, 300);
        dialog.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width/2-100, Toolkit.getDefaultToolkit().getScreenSize().height/2-100));
        // The child dialog is modal, so this blocks until the user closes it; only then is the
        // reordered list sm.tsort written back to the row.
        dialog.setVisible(true);  
        model.setSelected(selected, sm.tsort);
      } else {
        JOptionPane.showMessageDialog(this, "Select row first!","Nothing to sort", JOptionPane.ERROR_MESSAGE);
      }
      return;
    }
    
    // Declared elements offer only their DTD attributes that are not yet defined for them;
    // undeclared elements take a free-text name. A cancelled or empty answer at any prompt adds
    // nothing.
    if (e.getActionCommand().equals("Add")) {
      DTD dtd = Memory.getMemory().getDTD(dtdName);
      LinkedList choices = dtd.getAllTagsSorted();
      ClarkNewDialog inDialog = new ClarkNewDialog(choices.toArray(), null, "Choose Element");
      String s = inDialog.showDialog(null);

      if (s == null || s.trim().length() == 0) return;
      s = s.trim();
           
      boolean  t = dtd.isElementDeclared(s);
      
      Object[] attrs;
      LinkedList defined = model.getAttributes(s);
      String attr = null;
      LinkedList sort = null;     
      
      if (t) {
        try {
          attrs = null;
          LinkedList newattrs = new LinkedList();
          try {
            // If this lookup throws, the empty catch leaves attrs null, or unfiltered if the loop
            // failed, and the chooser is shown anyway.
            attrs = dtd.getAttributesSorted(s);
            for (int r = 0; r < attrs.length; r++) 
              if (defined.indexOf(attrs[r]) == -1)
                newattrs.add(attrs[r]);
            attrs = newattrs.toArray();
          } catch (Exception ettt) {};
          inDialog = new ClarkNewDialog(true, attrs, null, "Choose Attribute");
          attr = inDialog.showDialog(null);
          if (attr == null || attr.trim().length() == 0) return;
          attr = attr.trim();
        
          // Asks again, pre-filled with the rejected name, until the name is unused or the user
          // cancels.
          while (defined.indexOf(attr) != -1) {
            inDialog = new ClarkNewDialog(true, attrs, null, "Attribute already defined! Choose again!");
            attr = inDialog.showDialog(attr);           
            if (attr == null || attr.trim().length() == 0) return;
            attr = attr.trim();
          }
          // get sort 
          String domain, defValue; int j;
          // A value list is built only for an attribute taken from the DTD whose type code is 5;
          // every other row gets a null sort.
          if (newattrs.indexOf(attr) != -1) {
            defValue = dtd.getAttributeDefault(s, attr);
            short type = dtd.getAttributeType(s, attr);
            if (type == 5) {
              sort = new LinkedList();
              // Splits a parenthesised domain on '|'. For "(red|green|blue)" the leading "(" is
              // dropped, then "red" and "green" are cut at each '|' and "blue" at ')', which ends
              // the loop. Since j starts at 1, each value must be at least one character long.
              domain = dtd.getAttributeDomain(s, attr);
              domain = domain.substring(1);
              while (domain.length() > 0) {
                j = 1;
                while (domain.charAt(j) != '|' && domain.charAt(j) != ')') j++;
                sort.add(domain.substring(0,j));
                if (domain.charAt(j) == ')') break;
                domain = domain.substring(j+1);
              }
            }
          }
        } catch (Exception err) { sort = null; return;};
      } else {
        ClarkDialog iinDialog = new ClarkDialog(this,null);
        attr = iinDialog.showDialog("Enter attribute name :");
        // The emptiness check here is done before trimming, unlike the other prompts.
        if (attr == null || attr.length() == 0) return;
        attr = attr.trim();
        while (defined.indexOf(attr) != -1) {
          iinDialog = new ClarkDialog(this,"Attribute already defined!");
          attr = iinDialog.showDialog("Enter new attribute name :", attr);           
          if (attr == null || attr.trim().length() == 0) return;
          attr = attr.trim();
        }
      }
      // fire refreshes the table after the model changes, here and after every other row change.
      model.addRow(s, attr, sort);
      ((AttrTableModel)table.getModel()).fire();
      return;
    }
    
    if (e.getActionCommand().equals("Remove")) {
      // With no row selected, Remove does nothing.
      int r = table.getSelectedRow();
      if (r == -1) return;
      model.removeRow(r);
      ((AttrTableModel)table.getModel()).fire();
      return;
    }
    
    // The closing event makes the adapter undo and clear the model before the dialog is disposed.
    if (e.getActionCommand().equals("Cancel")) {
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      dispose();
      return;
    }

    if (e.getActionCommand().equals("Export Attribute Features")) {
      exportAttributeFeaturesInFile();
      return;
    }
    
    if (e.getActionCommand().equals("Import Attribute Features")) {
      // Reset first, so only data from this import can open the validation dialog; the table is
      // refreshed whenever the list is non-empty.
      invalidAFData = new LinkedList();
      importAttributeFeaturesFromFile();
      if ((invalidAFData != null) && (invalidAFData.size() != 0)) {
        if (((LinkedList)invalidAFData.get(0)).size() != 0)
          processInvalidDefinitions();
        ((AttrTableModel)table.getModel()).fire();
      }  
      return;
    }

    if (e.getActionCommand().equals("Validate All")) {
      // The count is taken before the loop, and row 0 is always used because each removeRow shifts
      // the remaining rows up. With 3 rows, row 0 is validated and removed three times.
      int rows = table.getRowCount();
      for (int row = 0; row < rows; row++) {
        model.addValidLineAtRow(0);
        model.removeRow(0);
      }  
      ((AttrTableModel)table.getModel()).fire();
      return;
    }

    if (e.getActionCommand().equals("Validate")) {
      int row = table.getSelectedRow();
      if (row == -1) return;
      model.addValidLineAtRow(row);
      model.removeRow(row);
      ((AttrTableModel)table.getModel()).fire();
      return;
    }
    
    // Unlike Cancel, this raises no closing event, so the adapter's undo and clear are not run.
    if (e.getActionCommand().equals("Exit")) {
        dispose();
        return;
    }

  }  
  
  private void exportAttributeFeaturesInFile() {
        ClarkFileChooser fd = new ClarkFileChooser(
                                  SysInfo.getInstance().getLastExportFileDirectory(),
                                  "Save",
                                  "Export Attribute Features",
                                  SysInfo.getInstance().getOutEncoding());

    // The last directory is remembered even when the user cancels; the method continues only when
    // showDialog returns 0.
    int choice = fd.showDialog(this, "Save");
    
    SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());

    if (choice != 0) return;
    // The id of the chosen file filter serves as the encoding and becomes the default output
    // encoding.
    short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();

    SysInfo.getInstance().setOutEncoding(encoding);

    File f = new File(fd.getSelectedFile().getAbsolutePath());
    if (f.exists()) {
      int ans = JOptionPane.showConfirmDialog(this,
                "File already exists.\n Press Yes to replace it or No to cancel!",
                "File exists", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      // Only Yes overwrites; No, Cancel or closing the prompt abandons the export.
      if (ans != JOptionPane.YES_OPTION) return;
    }

    try {
        ClarkEditor.clarkFrame.setStatus("Saving Attribute Featutes");
        DTDInfo dtdInfo = Memory.getMemory().getDTDInfo(dtdName);
        // The features are written through the manager held by the DTD's DTDInfo in Memory; any
        // exception is reported as an I/O error.
        AttrSortManager asm = dtdInfo.getAttrSortManager(); 
        asm.saveAttributeFeaturesInXML(dtdName, 
                                       fd.getSelectedFile().getAbsolutePath(),
                                       encoding);
        ClarkEditor.clarkFrame.clearStatus();
        JOptionPane.showMessageDialog(this, "The Attribute Features was successfully saved.", "Message", JOptionPane.INFORMATION_MESSAGE);
    } catch (Exception exc) {
        JOptionPane.showMessageDialog(this, "There was an error while trying to write to\n"+fd.getSelectedFile().getAbsolutePath(), "I/O error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  private void importAttributeFeaturesFromFile() {
    ClarkFileChooser fd = new ClarkFileChooser(
        SysInfo.getInstance().getLastImportFileDirectory(),
        "Load",
        "Warning! If you load new Attribute Features, all unsaved Attribute Features will be lost!",
        SysInfo.getInstance().getInEncoding());
      
    // Follows the same pattern as export: the directory is remembered first, and only a result of
    // 0 goes on; a file that does not exist is ignored silently.
    int choice = fd.showDialog(this, "Load");
    SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
    if (choice != 0) return;

    short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
    SysInfo.getInstance().setInEncoding(encoding);          
    
    File f = new File(fd.getSelectedFile().getAbsolutePath());
    if (!f.exists()) return;
    
    ClarkEditor.clarkFrame.setStatus("Loading Attribute Features from file: "+f.getName());        
    StringBuffer afWarningMessage = new StringBuffer();
    
    try{
        DTDInfo dtdInfo = Memory.getMemory().getDTDInfo(dtdName);
        AttrSortManager asm = dtdInfo.getAttrSortManager(); 

                // Non-fatal problems are added to afWarningMessage; rows that are rejected are
                // then read back with getInvalidAFData.
                asm.getAttributeFeaturesFromFile(fd.getSelectedFile().getAbsolutePath(), encoding, afWarningMessage);

        invalidAFData = asm.getInvalidAFData();
          showImportAttributeFeaturesResult(afWarningMessage);
    } catch (Exception exc) {
        exc.printStackTrace(System.err);
        JOptionPane.showMessageDialog(this, "There was an error while trying to read from\n" + fd.getSelectedFile().getAbsolutePath() + "\n" + exc.getMessage(), "Syntax error", JOptionPane.ERROR_MESSAGE);
        ClarkEditor.clarkFrame.clearStatus();
        return;
    }

    ClarkEditor.clarkFrame.clearStatus();
    Memory.getMemory().dumpFilters();
}

/**
 * Shows nothing when there are no warnings; otherwise the header is inserted in front of the
 * warning block.
 */
private void showImportAttributeFeaturesResult(StringBuffer afWarningMessage) {
    StringBuffer afResultMessage = new StringBuffer();

    if (afWarningMessage.length() != 0){  
      afResultMessage.append("\nThe DTD Attribute Feature warnings:\n");
      afResultMessage.append(afWarningMessage);
    }
    if (afResultMessage.length() == 0) return; // No warnings
    
    afResultMessage.insert(0, "Loaded Attribute Features Result:");
    DialogUtils.showResultDialog(this,
                                "Import Attribute Features Results", 
                                afResultMessage.toString());
}

  /**
   * The nested dialog is modal, so setVisible blocks until the user exits it; only then are its
   * validated rows merged into this model.
   */
  private void processInvalidDefinitions() {
    AttrSortManager invalidDefinitionsModel = new AttrSortManager(invalidAFData);
    AttrSortDialog invalidDefinitions = new AttrSortDialog(invalidDefinitionsModel);
    invalidDefinitions.setMissingElementTokenizers();
    invalidDefinitions.setVisible(true);
    LinkedList validatedDefinitions = invalidDefinitions.getValidatedDefinitions();
    model.addValidatedRows(validatedDefinitions);
    
    // The old list is kept so that only names that newly became missing are appended to the combo
    // box, avoiding repeated entries.
    LinkedList oldMissingElementTokenizers = missingElementTokenizers;
    model.setMissingElementTokenizers();
    setMissingElementTokenizers();

    LinkedList newElements = getNewElements(oldMissingElementTokenizers, missingElementTokenizers);
    addMissingElementTokenizersToComboBox(newElements);
  }

  /**
   * Returns the entries of newList not found in oldList by equals, in newList order; repeats
   * within newList are kept.
   */
  private LinkedList getNewElements(LinkedList oldList, LinkedList newList) {
    LinkedList newElements = new LinkedList();
    ListIterator li = newList.listIterator();
    while (li.hasNext()) {
      String elementName = (String)li.next();
      if (oldList.indexOf(elementName) == -1)
        newElements.add(elementName);
    }
    return newElements;
  }
  
  public LinkedList getValidatedDefinitions() {
    return  model.getValidatedDefinitions();
  }

  /**
   * Takes the model's current list as it is; call model.setMissingElementTokenizers first to
   * recompute it, as processInvalidDefinitions does.
   */
  public void setMissingElementTokenizers() {
    missingElementTokenizers = model.getMissingElementTokenizers();
  }
  
  /**
   * Appends every name without checking for ones already in the combo box.
   */
  private void addMissingElementTokenizersToComboBox(LinkedList missingElementTokenizers) {
    ListIterator li = missingElementTokenizers.listIterator();
    while (li.hasNext()) {
      String newTokenizerName = (String)li.next();
      tokenizers.addItem(newTokenizerName);
    }    
  }

  /**
   * Keeps non-empty names that Memory has no tokenizer for, each only once. For example, from "",
   * "a", "b", "a" where only "b" is known, the result is "a".
   */
  private LinkedList getNewTokenizers(LinkedList allNewTokenizers) {
    LinkedList newTokenizers = new LinkedList();
    ListIterator li = allNewTokenizers.listIterator();
    while (li.hasNext()) {
      String newTokenizerName = (String)li.next();
      if (!newTokenizerName.equals("")) {
        if (Memory.getMemory().getTokenizer(newTokenizerName) == null)
          if (newTokenizers.indexOf(newTokenizerName) == -1)
            newTokenizers.add(newTokenizerName);
      }
    }
    return newTokenizers;
  }

  private void addNewTokenizersToComboBox(LinkedList newTokenizers) {
    ListIterator li = newTokenizers.listIterator();
    while (li.hasNext()) {
      String newTokenizerName = (String)li.next();
      tokenizers.addItem(newTokenizerName);
    }    
  }

}
