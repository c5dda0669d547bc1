/*
 * Shows a modal dialog that puts one ClarkKey into a one-row JTable, lets the user edit it, and
 * hands it back through getKey. The constructor only creates and places the window. setVisible
 * builds the tokenizer, order and prefix combo boxes, picks a column layout from the key's mode,
 * and blocks until the dialog is disposed. Both OK and Cancel reach actionPerformed, which first
 * commits any cell still being edited, then either clears the key or checks that its expression
 * compiles as XPath before closing. Any setMissingTokenizers call must come before setVisible,
 * because the selector is filled only there.
 */
package clark.sort.keys.editor;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 *  modal dialog for editing a single key in a one-row table
 *
 */

public class EKDialog implements ActionListener{

  /**
   * The key being edited; it is set to null on Cancel, so a caller of getKey can tell a cancel
   * from OK.
   */
  private ClarkKey key;
  private JTable table;
  private String name;

  private JDialog dil;
  private JComboBox selector;
  /**
   * Extra tokenizer names that are appended after the ones Memory knows; each element is cast to
   * String when added, so only Strings belong here.
   */
  private LinkedList missingTokenizers;

  public EKDialog(String name_, ClarkKey key_) {

    // The dialog is modal on the main editor frame, so setVisible does not return until the dialog
    // is disposed.
    dil = new JDialog(ClarkEditor.clarkFrame, "Edit Key - "+name_, true);
    key = key_;
    name = name_;
    missingTokenizers = new LinkedList();
    // Places the dialog's top-left corner left of and above the screen centre, so on a 1920x1080
    // screen it lands at (650, 440); 310 is half the 620-pixel width given to the scroll pane
    // below.
    dil.setLocation( new Point( (int) Toolkit.getDefaultToolkit().
				getScreenSize().width / 2 -
				310,
				(int) Toolkit.getDefaultToolkit().
				getScreenSize().height / 2 -
				100));

  }

  public void setVisible() {
    // A new selector is built on each call, listing the no-tokenizer entry first, then every
    // tokenizer name from Memory, then any missing names.
    selector = new JComboBox();
    selector.addItem("[NoTokenizer]");
    
    for(String toke: Memory.getMemory().getTokenizersNames()) 
      selector.addItem(toke);
    
    if(missingTokenizers.size() != 0) {
      addMissingTokenizersToComboBox(missingTokenizers);
    }

    JComboBox obox = new JComboBox();

    obox.addItem("Asc");
    obox.addItem("Desc");

    JComboBox prefixes = new JComboBox();

    prefixes.addItem("");
    prefixes.addItem("LC");
    prefixes.addItem("I");
    prefixes.addItem("RC");
    prefixes.addItem("COM");

    // The table model takes a list, so the single key is wrapped in a one-element list and the
    // table works on this same key object.
    LinkedList keys = new LinkedList();

    keys.add(key);

    KeyTableManager model = new KeyTableManager(true, key.getMode(), keys);

    table = new JTable(model);
        
    // column layout depends on the key mode
    switch(key.getMode()) {
    // Each layout addresses fixed column indexes, so the model for the mode must have at least
    // that many columns: 7 for mode 0, 3 for mode 1, 1 for mode 2 and 8 for mode 3. Any other mode
    // keeps the default editors.
    case 0: 
      setSortModel(table, obox, selector);
      break;
    case 1: 
      setGrammarModel(table, selector);
      break;
    case 2: 
      setSimpleModel(table);
      break;
    case 3: 
      setTableSortModel(table, obox, selector, prefixes);
      break;
    }


    JScrollPane spane = new JScrollPane(table);

    // The 620 x 150 size matches the offset used in the constructor to centre the dialog.
    spane.setPreferredSize(new Dimension(620, 150));

    table.setRowHeight(22);
    table.setFont(SysInfo.getInstance().getTableViewFont());
    table.setRowSelectionAllowed(false);
    table.getTableHeader().setReorderingAllowed(false);
    // With auto resize off, the minimum widths set by the layout methods hold, and the scroll pane
    // scrolls sideways instead of squeezing the columns.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setIntercellSpacing(new Dimension(4, 2));
    JPanel buttons = new JPanel();
    JButton but = new JButton("OK");
    but.addActionListener(this);
    buttons.add(but);
    but = new JButton("Cancel");
    but.addActionListener(this);
    buttons.add(but);
    dil.getContentPane().add("Center", spane); 
    dil.getContentPane().add("South", buttons); 
    // pack sizes the dialog to its contents before it is shown; the next call then blocks until OK
    // or Cancel disposes it.
    dil.pack();	


    dil.setVisible(true);
  }

  /**
   * Layout with one wide text column, where a single click starts editing instead of the default
   * double click.
   */
  private void setSimpleModel(JTable table) {
    table.getColumnModel().getColumn(0).setMinWidth(500);
    table.getColumnModel().getColumn(0).setCellEditor(
		    new DefaultCellEditor(ClarkTextField.createTableField())
		    );
    ((DefaultCellEditor)  table.getColumnModel().getColumn(0).
     getCellEditor()).setClickCountToStart(1);
  }

  /**
   * Layout with the text expression in column 0, column 1 left to its default editor, and the
   * tokenizer selector in column 2.
   */
  private void setGrammarModel(JTable table, JComboBox selector) {
    table.getColumnModel().getColumn(0).setMinWidth(400);
    table.getColumnModel().getColumn(1).setMinWidth(55);
    table.getColumnModel().getColumn(2).setMinWidth(125);
    table.getColumnModel().getColumn(0).setCellEditor(
		    new DefaultCellEditor(ClarkTextField.createTableField())
		    );
    ((DefaultCellEditor)  table.getColumnModel().getColumn(0).
     getCellEditor()).setClickCountToStart(1);
    table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(selector));

  }

  /**
   * Layout with the text expression in column 0, Asc/Desc in column 1 and the tokenizer selector
   * in column 6; columns 2 to 5 only get a minimum width and keep their default editors.
   */
  private void setSortModel(JTable table, JComboBox obox, JComboBox selector) {
    table.getColumnModel().getColumn(0).setMinWidth(260);
    table.getColumnModel().getColumn(1).setMinWidth(55);
    table.getColumnModel().getColumn(2).setMinWidth(55);
    table.getColumnModel().getColumn(3).setMinWidth(55);
    table.getColumnModel().getColumn(4).setMinWidth(55);
    table.getColumnModel().getColumn(5).setMinWidth(55);
    table.getColumnModel().getColumn(6).setMinWidth(125);
    table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
    ((DefaultCellEditor)  table.getColumnModel().getColumn(0).
     getCellEditor()).setClickCountToStart(1);
    table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(obox));
    table.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(selector));
  }
	
  /**
   * The sort layout shifted right by one, with the prefix chooser (blank, LC, I, RC, COM) added as
   * column 0, so the text sits in column 1, the order in column 2 and the selector in column 7.
   */
  private void setTableSortModel(JTable table, JComboBox obox, JComboBox selector, JComboBox prefixes) {
		

    table.getColumnModel().getColumn(0).setMinWidth(40);
    table.getColumnModel().getColumn(1).setMinWidth(260);
    table.getColumnModel().getColumn(2).setMinWidth(55);
    table.getColumnModel().getColumn(3).setMinWidth(55);
    table.getColumnModel().getColumn(4).setMinWidth(55);
    table.getColumnModel().getColumn(5).setMinWidth(55);
    table.getColumnModel().getColumn(6).setMinWidth(55);
    table.getColumnModel().getColumn(7).setMinWidth(125);
    table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
    ((DefaultCellEditor)  table.getColumnModel().getColumn(1).
     getCellEditor()).setClickCountToStart(1);
    table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(prefixes));
    table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(obox));
    table.getColumnModel().getColumn(7).setCellEditor(new DefaultCellEditor(selector));
  }

  /**
   * Runs for both buttons. A cell edit in progress is pushed into the model first, so a value that
   * was typed but not confirmed is kept, and editing is then cancelled so the editor does not
   * write it a second time.
   */
  public void actionPerformed(ActionEvent e) {
    if (table != null) {
      int row = table.getEditingRow();
      int col = table.getEditingColumn();
      // Row or column -1 means no cell is being edited, and there is nothing to commit.
      if (row != -1 && col != -1 && table.getCellEditor(row, col) != null) {
	Object ob = table.getCellEditor(row, col).getCellEditorValue();
	table.getModel().setValueAt(ob, row, col);
	table.getCellEditor(row, col).cancelCellEditing();
      }
    }

    // Cancel nulls the key so that getKey reports the cancel, then closes the dialog.
    if (e.getActionCommand().equals("Cancel")) {
      key = null;
      dil.dispose();
      return;
    }
    if (e.getActionCommand().equals("OK")) {

      // Stops any editor that is still active before the expression is read.
      if(table.getCellEditor() != null) {
	table.getCellEditor().stopCellEditing();
      }

      // Reads the expression from the same key object that was handed to the table model.
      String keyExpr = key.getKey();

      // A blank or whitespace-only expression is accepted without compiling.
      if(keyExpr.trim().length() != 0) {
	try {
	  MainXPath
	    .compile(keyExpr);
	} catch(ParseException err) {
	  // The message calls the expression an XPath Macro for mode 2 and a Key for every other mode.
	  JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, 
			(key.getMode() == 2 ?
			"XPath Macro" :
			"Key") +
			" returned error message while compiling:\n"+err.getMessage(),
			"XPath Error",
			JOptionPane.ERROR_MESSAGE);
	  // Returning without dispose keeps the dialog open, so the user can correct the expression.
	  return;
	}
      }
      dil.dispose();
      return;
    }
  }

  /**
   * Returns the edited key after OK, or null after Cancel; it is only meaningful once setVisible
   * has returned.
   */
  public ClarkKey getKey() {
    return key;
  }

  /**
   * Must be called before setVisible, which is the only place this list is copied into the
   * selector.
   */
  public void setMissingTokenizers(LinkedList missingTokenizers_) {
    missingTokenizers = missingTokenizers_;
  }

  /**
   * Appends each name in list order, and a name already in the selector is added again.
   */
  private void addMissingTokenizersToComboBox(LinkedList missingTokenizers) {
    ListIterator li = missingTokenizers.listIterator();
    while(li.hasNext()) {
      String newTokenizerName = (String)li.next();
      selector.addItem(newTokenizerName);
    }
  }

}
