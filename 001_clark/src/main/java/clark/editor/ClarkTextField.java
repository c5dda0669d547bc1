package clark.editor;

import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.common.InsertSymbolDialog;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.extract.CellViewDialog;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.tokenizer.TokeManager;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Class for textfields used in the system. The only reason for this class is
 * to introduce the extended cut/paste functionality.
 *
 */
public class ClarkTextField extends JTextField
                            implements ActionListener {

  /**
   * flag for XPath macros
   */
  private boolean isXPathField = false;

  /**
   * constructor
   * @param aText initial text
   */
  public ClarkTextField(String aText) {
    super(aText);
    this.setFont(SysInfo.getInstance().getFieldFont());
    this.setBackground(Color.white);
  }

  /**
   * constructor
   */
  public ClarkTextField() {
    this.setFont(SysInfo.getInstance().getFieldFont());
    this.setBackground(Color.white);
  }

  /**
   * constructor
   * @param columns column size
   */
  public ClarkTextField(int columns) {
    super(columns);
    this.setFont(SysInfo.getInstance().getFieldFont());
    this.setBackground(Color.white);
  }

  /**
   * factory method for table view fields  
   * @return textbox related to table views' font size 
   */
  public static ClarkTextField createTableField() {
    ClarkTextField res = new ClarkTextField();
    res.setFont(SysInfo.getInstance().getTableViewFont());
    return res;
  } // createTableField

  /**
   * Key listener
   * @param e key event to be processed
   */
  protected void processKeyEvent(KeyEvent e) {
    // Keyboard shortcuts are checked before the aux keyboard remaps the key character, so the
    // shortcut check always sees the key as typed.
    KeyboardManager.check4keys(e);

    // When the aux keyboard is active the typed character is swapped in place, so the superclass
    // inserts the mapped character instead of the original.
    if (ClarkRuntime.auxKeyboardInUse) {
      char newChar = KeyboardManager.getAuxChar(e.getKeyChar());
      e.setKeyChar(newChar);
    }

    // A key consumed by the shortcut check never reaches the normal text handling, so it inserts
    // nothing.
    if (!e.isConsumed()) {
      super.processKeyEvent(e);
    }
  }

  /**
   * Override Mouse listener; bring up pop up menu
   * @param e mouse event to be processed
   */
  protected void processMouseEvent(MouseEvent e) {
    // The popup opens only on release with META_MASK set, which is how AWT flags the right mouse
    // button. The event is still passed on to the superclass below.
    if ((e.getID() == MouseEvent.MOUSE_RELEASED) &&
        ((e.getModifiers() & InputEvent.META_MASK) > 0)
       ) {
      //check if component is editable or has selected contents
      boolean isEdit = this.isEditable();
      boolean hasSel = this.getSelectedText() != null &&
                       this.getSelectedText().length() > 0;

      // A read-only field with no selection would get a menu with every item disabled, so no menu
      // is shown.
      if (!isEdit && !hasSel) {
        return; //nothing to be done
      }

      //create pop up menu
      JPopupMenu pop = new JPopupMenu();
      JMenuItem item;

      item = new JMenuItem("Cut");
      item.addActionListener(this);
      item.setEnabled(isEdit && hasSel);
      pop.add(item);

      item = new JMenuItem("Copy");
      item.addActionListener(this);
      item.setEnabled(hasSel);
      pop.add(item);

      item = new JMenuItem("Paste");
      item.addActionListener(this);
      item.setEnabled(isEdit);
      pop.add(item);

      item = new JMenuItem("Delete");
      item.addActionListener(this);
      item.setEnabled(isEdit && hasSel);
      pop.add(item);

      pop.addSeparator();

      item = new JMenuItem("Select All");
      item.addActionListener(this);
      item.setEnabled(isEdit && this.getText() != null && this.getText().length() > 0);
      pop.add(item);

      pop.addSeparator();

      item = new JMenuItem("Edit");
      item.addActionListener(this);
      item.setEnabled(isEdit);
      pop.add(item);

      pop.addSeparator();

      item = new JMenuItem("Insert Symbol");
      item.addActionListener(this);
      item.setEnabled(isEdit);
      pop.add(item);

      // "Save as Macro" appears only after enableXPathAware(true) and needs a selection to be
      // enabled.
      if (isXPathField) {
        pop.addSeparator();
        item = new JMenuItem("Save as Macro");
        item.addActionListener(this);
        item.setEnabled(hasSel);
        pop.add(item);
      }

      int x = e.getX();
      int y = e.getY();
      pop.show(this, x, y);
    } // if right click

    // Runs for every mouse event, including the right click that opened the popup, so normal caret
    // and selection handling still happens.
    super.processMouseEvent(e);
  } // processMouseEvent

  /**
   * pop up menu listener
   * @param e selected action event
   */
  public void actionPerformed(ActionEvent e) {
    // Dispatch goes by the menu item label, so renaming a label in processMouseEvent also means
    // changing the string here.
    if (e.getActionCommand().equals("Cut")) {
      this.cut();
      return;
    }

    if (e.getActionCommand().equals("Copy")) {
      this.copy();
      return;
    }

    if (e.getActionCommand().equals("Paste")) {
      this.paste();
      return;
    }

    if (e.getActionCommand().equals("Delete")) {
      this.replaceSelection("");
      return;
    }

    if (e.getActionCommand().equals("Select All")) {
      this.selectAll();
      return;
    }

    if (e.getActionCommand().equals("Edit")) {
      this.selectEdit();
      return;
    }

    if (e.getActionCommand().equals("Insert Symbol")) {
      this.selectInsert();
      return;
    }

    if (e.getActionCommand().equals("Save as Macro")) {
      this.saveAsMacro();
      return;
    }

  } // actionPerformed

  /**
   * creates a new macro (entry) and saves to system memory file
   */
  private void saveAsMacro() {
    String selText = this.getSelectedText();

    // A null, empty or whitespace-only selection saves nothing.
    if (selText == null || selText.trim().length() == 0) {
      return;
    }

    // selected text must be a valid xpath expression
    try {
      // The macro is stored only if the selected text compiles as XPath. A parse error is shown
      // with its message and nothing is saved.
      MainXPath.compile(selText);
    }
    catch (ParseException pe) {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
          "'" + selText + "'\n does not represent a valid XPath expression:" +
          "\n" + pe.getMessage());
      return;
    }

    ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame,
                            "XPath Macro Name");
    String name = inDialog.showDialog("Select a name for the new xpath macro :");

    // A null name (dialog cancelled) or a blank name after trimming aborts without saving.
    if (name == null) {
      return;
    }

    name = name.trim();
    if (name.length() == 0) {
      return;
    }

    char test = TokeManager.testCatName(name);

    // testCatName returns '1' for an acceptable name; any other value is reported to the user as
    // the offending symbol.
    if (test != '1') {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
          "XPath Macro '" + name + "' " + "has invalid symbol '" + test +
          "' !", "Invalid Name", JOptionPane.ERROR_MESSAGE);
      return;
    }

    // check if name used 
    if (Memory.getMemory().getXPathMacro(name) != null) {

      int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
              "Macro name '" + name + "' already used!\n" +
              "Overwrite macro?", "Name Clash", JOptionPane.YES_NO_OPTION,
              JOptionPane.ERROR_MESSAGE);

      if (reply != JOptionPane.YES_OPTION) {
        return;
      }

    } // if same entry


    // Adding a macro under an existing name replaces it, and this point is reached for an existing
    // name only after the user confirmed the overwrite.
    Memory.getMemory().addXPathMacro(name, selText);
    Memory.getMemory().dumpXPathMacros();
  } // saveAsMacro

  /**
   * Displays a dialog for editing the fields contents
   */
  private void selectEdit() {
    CellViewDialog dialog = new CellViewDialog(this.getText(),
        "Edit Value", true);
    String chosen = dialog.showx();
    // A null result from the dialog leaves the text unchanged.
    if (chosen != null) {
      this.setText(chosen);
    }

  }

  /**
   * Bring up insert symbol dialog and insert symbol to location of cursor
   */
  private void selectInsert() {
    InsertSymbolDialog dialog = new InsertSymbolDialog();
    String chosen = dialog.showx();
    if (chosen != null) {
      // Splits the text at the caret and inserts the symbol there, then puts the caret after it.
      // Example: "abc" with caret 1 and "x" gives "axbc" with caret 2.
      int pos = this.getCaretPosition();
      String newString = this.getText().substring(0, pos) +
        chosen + this.getText().substring(pos, this.getText().length());
      this.setText(newString);
      this.setCaretPosition(pos + chosen.length());
    }
  } // selectInsert

  /**
   * run superclass method
   * @param e mouse event
   */
  public void runSuper(MouseEvent e) {
    // Passes the event straight to JTextField, skipping the right-click popup handling above.
    super.processMouseEvent(e);
  }

  /**
   * change the xpath awareness popup status
   * @param stat newstatus of flag
   */
  public void enableXPathAware(boolean stat) {
    this.isXPathField = stat;
  }

} // class ClarkTextField
