/*
 * Builds a modal Swing dialog for editing the keyboards that KeyboardManager holds. The
 * constructor copies every keyboard into the parallel vectors allNames and allKBDs, and the editor
 * then works only on those copies. Each button, combo box and the checkbox in the New dialog
 * reports to actionPerformed, which dispatches on the action command. Only OK writes back to
 * KeyboardManager, through updateKBDs: it saves the keyboards if any changed and also applies the
 * hot key choice. A double click in the character preview table writes that character's numeric
 * code into the selected row of the keyboard table.
 */
package clark.editor.KeyboardManager;

import clark.common.ClarkRuntime;
import clark.common.UnifiedTableModel;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Modal dialog to edit clark keyboards.
 */
public class KeyboardEditor extends JDialog implements ActionListener, MouseListener {
    /**
     * Shows the keyboard being edited; column 1 holds the editable value for each row and is also
     * the target of mouseClicked.
     */
    private JTable keyTable; //keyboard editor
    private JTable charPreview; // reference to preview table
    /**
     * First character code on the preview page; it is always a multiple of 120, because each page
     * shows 12 rows of 10 codes.
     */
    private int codePage = 0; // the currently listed code page
    private UnifiedTableModel previewModel;
    private JComboBox allKBD; // listing all available keyboards
    private ClarkTextField goToField; // input box for character preview
    /**
     * Kept index-aligned with allKBDs and with the items of the allKBD combo box, so one index
     * picks the same keyboard in all three.
     */
    private Vector allNames; // all available keyboard names
    /**
     * Each element is a char array of 94 entries; here the arrays are local copies, not the arrays
     * held by KeyboardManager.
     */
    private Vector allKBDs; // all available keyboard data
    private JComboBox wizhNew; // list of other keyboards
    private ClarkTextField wizhNewText; // enter new keyboard
    /**
     * Holds the modal New Keyboard dialog so that its OK and Cancel handlers in actionPerformed
     * can dispose it.
     */
    private JDialog dialog; // generic reference to temp dialogs
    private JComboBox hotKeys; // hot key combination

    /**
     * Creates a new keyboard editor.
     * @param owner parent frame
     * @param currentKBD name of keyboard to select initially
     * @param font font to use in various panels
     */
    public KeyboardEditor (Frame owner, String currentKBD, Font font) {
        super (owner, "Keyboard Editor", true);
        setFont (font);
        initData ();

        // With no keyboards, the table is built on a null model and disabled; performNew enables
        // it again once a keyboard exists.
        if (allKBDs.size () == 0) {
            keyTable = new JTable (new KeyModel (null));
            keyTable.setEnabled (false);
        } else {
            int index = 0;
            if (currentKBD != null) {
                // An unknown name falls back to the first keyboard instead of failing.
                index = allNames.indexOf (currentKBD);
                if (index == -1) index = 0;
            }
            keyTable = new JTable (new KeyModel ((char[]) allKBDs.get (index)));
        }
        // Column 1 of the key table is edited through a ClarkTextField instead of the default text
        // editor.
        keyTable.getColumnModel ().getColumn (1).setCellEditor (
                new DefaultCellEditor (ClarkTextField.createTableField ()));
        JScrollPane keyList = new JScrollPane (keyTable);
        keyList.setPreferredSize (new Dimension (200, 340));
        keyList.setFont (font);
        keyTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        keyTable.setRowHeight (20);
        JPanel leftPanel = new JPanel ();
        leftPanel.add (keyList);
        leftPanel.setBorder (BorderFactory.createTitledBorder ("Keyboard Preview"));
        JPanel rightPanel = new JPanel (new BorderLayout ());
        JPanel allKBDPanel = new JPanel (new GridLayout (2, 1));
        allKBDPanel.setBorder (BorderFactory.createTitledBorder ("Keyboards"));
        allKBDPanel.add (new JLabel("Current Keyboard:"));
        allKBD = new JComboBox ();
        // The items are added before this dialog is registered as a listener, so filling the combo
        // triggers no table reload.
        for (int i=0; i<allNames.size(); i++) {
            allKBD.addItem (allNames.get (i));
        }
        allKBD.addActionListener (this);
        allKBDPanel.add (allKBD);

        JPanel controlPanel = new JPanel ();
        controlPanel.add (new JLabel ("Hot Key: "));
        // The order of these six entries must match the switch in updateKBDs, which maps the
        // selected index back to key codes.
        hotKeys = new JComboBox (new Object[] {
                getKeyText (KeyEvent.VK_ALT,-1),
                getKeyText (KeyEvent.VK_CONTROL, -1),
                getKeyText (KeyEvent.VK_SHIFT, -1),
                getKeyText (KeyEvent.VK_ALT, KeyEvent.VK_CONTROL),
                getKeyText (KeyEvent.VK_ALT, KeyEvent.VK_SHIFT),
                getKeyText (KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT)});
        hotKeys.setBackground (Color.white);
        // Selects the entry whose text matches the current hot key; that works only if the text
        // equals one of the six entries above.
        String selection = getKeyText (KeyboardManager.getMainKey(),
                KeyboardManager.getAuxKey ());
        hotKeys.setSelectedItem (selection);
        controlPanel.add (hotKeys);

        JButton newBut = new JButton ("New");
        newBut.addActionListener (this);
        controlPanel.add (newBut);
        JButton remBut = new JButton ("Remove");
        remBut.addActionListener (this);
        controlPanel.add (remBut);
        JButton okBut = new JButton ("OK");
        getRootPane().setDefaultButton (okBut);
        okBut.addActionListener (this);
        controlPanel.add (okBut);
        JButton cancelBut = new JButton ("Cancel");
        cancelBut.addActionListener (this);
        controlPanel.add (cancelBut);

        JPanel previewCharsPanel = new JPanel (new BorderLayout ());
        previewCharsPanel.setBorder (BorderFactory.createTitledBorder ("Character Preview"));
        // The Code column gives the first code of each row, and the +0 to +9 columns give the
        // offset added to it.
        String [] titles = {"Code", "+0", "+1", "+2", "+3", "+4", "+5", "+6", "+7", "+8", "+9"};
        previewModel = new UnifiedTableModel (preparePreviewModel (codePage), titles);
        charPreview = new JTable (previewModel);
        charPreview.setFont (font);
        charPreview.setBackground (Color.cyan);
        charPreview.addMouseListener (this);
        charPreview.setRowSelectionAllowed (false);
        ((charPreview.getColumn ("Code"))).setMinWidth (40);
        JScrollPane scroll = new JScrollPane (charPreview);
        scroll.setPreferredSize (new Dimension (340, 215));
        JPanel aroundPreview = new JPanel ();
        aroundPreview.add (scroll);
        JPanel twoButtons = new JPanel (new GridLayout (3, 1));
        JButton buttonUp = new JButton (ClarkRuntime.getJarLoader().loadPic("resources/pic/up.gif"));
        buttonUp.setPreferredSize (new Dimension (50, 50));
        buttonUp.addActionListener (this);
        // The arrow buttons carry only icons, so action commands are set explicitly for
        // actionPerformed to dispatch on.
        buttonUp.setActionCommand ("Previous");
        JButton buttonDown = new JButton (ClarkRuntime.getJarLoader().loadPic("resources/pic/down.gif"));
        buttonDown.setPreferredSize (new Dimension (50, 50));
        buttonDown.addActionListener (this);
        buttonDown.setActionCommand ("Next");
        JLabel separator = new JLabel ();
        twoButtons.add (buttonUp);
        twoButtons.add (separator);
        twoButtons.add (buttonDown);
        JPanel goToPanel = new JPanel (new FlowLayout (FlowLayout.LEFT));
        goToPanel.add (new JLabel ("Go to : "));
        goToField = new ClarkTextField (8);
        goToPanel.add (goToField);
        JButton codeBut = new JButton ("Code");
        codeBut.addActionListener (this);
        goToPanel.add (codeBut);
        goToPanel.add (new JLabel (" or "));
        JButton pageBut = new JButton ("Code Page");
        pageBut.addActionListener (this);
        goToPanel.add (pageBut);

        previewCharsPanel.add (goToPanel, BorderLayout.SOUTH);
        previewCharsPanel.add (aroundPreview, BorderLayout.WEST);
        previewCharsPanel.add (twoButtons, BorderLayout.EAST);

        rightPanel.add (allKBDPanel, BorderLayout.NORTH);
        rightPanel.add (previewCharsPanel, BorderLayout.CENTER);

        JPanel mainPanel = new JPanel (new BorderLayout ());
        mainPanel.add (leftPanel, BorderLayout.WEST);
        mainPanel.add (rightPanel, BorderLayout.CENTER);
        mainPanel.add (controlPanel, BorderLayout.SOUTH);

        getContentPane ().add (mainPanel);
        pack ();
        setLocationRelativeTo (owner);
        // Selecting the item fires comboBoxChanged, which loads the chosen keyboard's copy into
        // the key table.
        allKBD.setSelectedItem (currentKBD);
        // Because the dialog is modal, this call blocks and the constructor returns only after the
        // dialog is disposed.
        setVisible (true);
    }

    /**
     * Creates a string from a key and an optional modifier.
     * @param code1 key code
     * @param code2 modifier code or -1 if none
     * @return key text
     */
    private String getKeyText (int code1, int code2) {
        // Joins the key name with an optional second name using '+', so the result can be compared
        // with the hot key entries as plain strings.
        String res = KeyEvent.getKeyText (code1);
        if (code2 != -1)
            res += ("+" + KeyEvent.getKeyText (code2));
        return res;
    }

    /**
     * Needed to process events from components.
     * @param e action event
     */
    public void actionPerformed (ActionEvent e) {
        String event = e.getActionCommand ();
        // JComboBox fires this command both for the main keyboard list and for the keyboard list
        // in the New dialog. The handler reads the index from whichever one fired, as long as it
        // is not -1.
        if (event.equals ("comboBoxChanged")) {
            int index = ((JComboBox) e.getSource()).getSelectedIndex ();
            if (index == -1) return;
            ((KeyModel) keyTable.getModel()).setData ((char[]) allKBDs.get (index));
            return;
        }
        if (event.equals ("OK")) {
            // Writes changes back before disposing; Cancel skips this, so all edits and removals
            // are dropped.
            updateKBDs ();
            dispose ();
            return;
        }

        if (event.equals ("Cancel")) {
            dispose ();
            return;
        }

        if (event.equals ("Remove")) {
            if (allKBDs.size () == 0) return;
            int index = allKBD.getSelectedIndex ();
            if (index == -1) return;
            int reply = JOptionPane.showConfirmDialog (this, "Are you sure you want to remove keyboard '" +
                            allNames.get (index)+"'?", "Confirm Removal", JOptionPane.OK_CANCEL_OPTION);
            if (reply != JOptionPane.YES_OPTION)
                return;
            // The combo item, the name and the data are removed at the same index to keep the
            // three lists parallel.
            allKBD.removeItemAt (index);
            allNames.remove (index);
            allKBDs.remove (index);
            if (allKBDs.size () == 0) {
                ((KeyModel) keyTable.getModel()).setData (null);
                keyTable.setEnabled (false);
            }
            return;
        }

        if (event.equals ("New")) {
            performNew ();
            return;
        }

        // The checkbox in the New dialog turns on the choice of which keyboard to copy.
        if (event.equals ("Use keyboard:")) {
            wizhNew.setEnabled (((JCheckBox) e.getSource ()).isSelected ());
            return;
        }

        // An empty or blank name just closes the New dialog, and a duplicate name keeps it open.
        // performNew, which resumes once the dialog is gone, decides what to create from the text
        // left in the field.
        if (event.equals ("OKnew")) {
            String name = wizhNewText.getText ();
            if ((name == null) || (name.trim ().length () == 0)) {
                dialog.dispose ();
                return;
            }
            name = name.trim ();
            // need to check that this is a new name
            if (allNames.indexOf (name) != -1) {
                JOptionPane.showMessageDialog (dialog, "This name is already in use.\nPlease specify a new name!");
                return;
            }
            dialog.dispose ();
        }

        if (event.equals ("NOnew")) {
            // Clearing the text makes performNew treat the dialog as cancelled.
            wizhNewText.setText ("");
            dialog.dispose ();
            return;
        }

        if (event.equals ("Previous")) {
            // Moves back one page of 120 codes and never goes below 0.
            if (codePage >= 120) {
                codePage -= 120;
                previewModel.setData (preparePreviewModel (codePage));
                (charPreview.getColumn ("Code")).setMinWidth (40);
            }
            return;
        }

        if (event.equals ("Next")) {
            // The page start stops at 65400, so the last page covers codes 65400 to 65519.
            if (codePage < 65400) {
                codePage +=120;
                previewModel.setData (preparePreviewModel (codePage));
                (charPreview.getColumn ("Code")).setMinWidth (40);
            }
            return;
        }

        if (event.equals ("Code")) {
            int codeInt = -1;
            try {
                String codeStr = goToField.getText ().trim ();
                if (codeStr.length () == 0) return;
                codeInt = Integer.parseInt (codeStr);
                if ((codeInt < 0) || (codeInt > 65400))
                    throw new Exception ("Value out of range (0..65400).");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog (this, "Invalid numeric input:\n"+ex.getMessage(),
                    "Invalid Target Code", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Rounds down to the start of the page that contains the code; for example, 250
            // becomes 240, so 250 appears in the row starting at 250.
            codePage = (codeInt/120) * 120;
            previewModel.setData (preparePreviewModel (codePage));
            (charPreview.getColumn ("Code")).setMinWidth (40);
            return;
        }

        if (event.equals ("Code Page")) {
            int codePageInt = -1;
            try {
                String codePageStr = goToField.getText ().trim ();
                if (codePageStr.length () == 0) return;
                codePageInt = Integer.parseInt (codePageStr);
                if ((codePageInt < 0) || (codePageInt > 255))
                    throw new Exception ("Value out of range (0..255).");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog (this, "Invalid numeric input:\n"+ex.getMessage(),
                    "Invalid Target Code Page", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Turns a page of 256 codes into the 120-code page that holds its first code; for
            // example, 1 gives 256/120 = 2, so the view starts at 240 and 256 appears in its
            // second row.
            codePage = (codePageInt * 256 / 120) * 120;
            previewModel.setData (preparePreviewModel (codePage));
            (charPreview.getColumn ("Code")).setMinWidth (40);
            return;
        }
    }

    /**
     * Updates globally available keyboards (if changed).
     */
    private void updateKBDs () {
        // Names are collected first and removed afterwards, so the global names are not changed
        // while they are being enumerated.
        LinkedList toRemove = new LinkedList ();
        boolean needSave = false;
        // perform removals & updates
        Enumeration en = KeyboardManager.getKBDNames ();
        while (en.hasMoreElements ()) {
            String kbdName = (String) en.nextElement ();
            int index = allNames.indexOf (kbdName);
            // A global keyboard missing from the local names was removed in the editor.
            if (index == -1) { // did not find it, mark it for deletion
                toRemove.add (kbdName);
                needSave = true;
                continue;
            }
            // Arrays are compared by content, so an unchanged keyboard does not cause an update or
            // a save.
            if (!Arrays.equals ((char[]) allKBDs.get (index), KeyboardManager.getKBD (kbdName))) {
                KeyboardManager.updateKBD (kbdName, (char[]) allKBDs.get (index));
                needSave = true;
            }
        }
        // remove keyboards from global table
        ListIterator it = toRemove.listIterator ();
        while (it.hasNext ()) {
            KeyboardManager.removeKBD ((String) it.next());
        }
        // perform additions
        for (int i=0; i<allNames.size(); i++) {
            if (!KeyboardManager.hasKeyboard ((String) allNames.get (i))) {
                KeyboardManager.updateKBD ((String) allNames.get (i), (char[]) allKBDs.get (i));
                needSave = true;
            }
        }

        // The keyboards are saved once, no matter how many were removed, updated or added.
        if (needSave) KeyboardManager.saveKbds ();

        // change the hot key
        if (!hotKeys.getSelectedItem().equals (getKeyText (KeyboardManager.getMainKey(),
                KeyboardManager.getAuxKey ()))) {
            int code1 = -1;
            int code2 = -1;
            switch (hotKeys.getSelectedIndex ()) {
                case 0: code1 = KeyEvent.VK_ALT;
                        break;
                case 1: code1 = KeyEvent.VK_CONTROL;
                        break;
                case 2: code1 = KeyEvent.VK_SHIFT;
                        break;
                case 3: code1 = KeyEvent.VK_ALT;
                        code2 = KeyEvent.VK_CONTROL;
                        break;
                case 4: code1 = KeyEvent.VK_ALT;
                        code2 = KeyEvent.VK_SHIFT;
                        break;
                // Index 5, the last entry, is Ctrl with Shift.
                default: code1 = KeyEvent.VK_CONTROL;
                        code2 = KeyEvent.VK_SHIFT;
            }
            KeyboardManager.setKeys (code1, code2);
            SysInfo.getInstance().updateHotKeys (code1, code2);
        }
    }

    /**
     * Calculates a data vector that can be used as a model for the preview table
     * used in the keyboard editor.
     * @param startCode code to start listing at
     * @return data vector
     */
    public static Vector preparePreviewModel (int startCode) {
        Vector result = new Vector ();
        // Builds 12 rows; for each row i, the first cell holds startCode + 10*i and cells 1 to 10
        // hold the characters from that code onward. For example, with startCode 240, row 1 starts
        // with 250 and lists characters 250 to 259.
        for (int i=0; i<12; i++) {
            Vector row = new Vector ();
            row.add (new Integer (10*i + startCode));
            for (int j=1; j<11; j++) {
                row.add (new Character ((char) (i*10 + j + startCode -1)));
            }
            result.add (row);
        }
        return result;
    }

    /**
     * Creates and initializes global data for the keyboard editor.
     */
    private void initData () {
        allNames = new Vector ();
        allKBDs = new Vector ();
        String name;
        char [] copy;
        // grab all available keyboards and put them in local space
        Enumeration en = KeyboardManager.getKBDNames ();
        while (en.hasMoreElements ()) {
            name = (String) en.nextElement ();
            // Each keyboard is copied as 94 chars, so the editor can change its arrays without
            // touching KeyboardManager's data until OK.
            copy = new char [94];
            System.arraycopy (KeyboardManager.getKBD (name), 0, copy, 0, 94);
            allNames.add (name);
            allKBDs.add (copy);
        }
    }

    /**
     * Prompts user for info and creates a new keyboard if needed.
     */
    private void performNew () {
        // Assigned to the field so that actionPerformed can dispose it when OKnew or NOnew
        // arrives.
        dialog = new JDialog (this, "New Keyboard", true);
        JPanel pan = new JPanel (new BorderLayout ());
        JPanel centerPanel = new JPanel (new GridLayout (1, 2));
        centerPanel.add (new JLabel ("Please enter a name:"));
        wizhNewText = new ClarkTextField ();
        centerPanel.add (wizhNewText);
        pan.add (centerPanel, BorderLayout.CENTER);
        JPanel buttons = new JPanel ();
        JCheckBox useKBD = new JCheckBox ("Use keyboard:", false);
        useKBD.addActionListener (this);
        buttons.add (useKBD);
        wizhNew = new JComboBox ();
        // Index 0 is the default keyboard, which shifts every existing keyboard up by one in this
        // list.
        wizhNew.addItem ("  Default  ");
        for (int i=0; i<allNames.size(); i++)
            wizhNew.addItem (allNames.get (i));
        wizhNew.setEnabled (false);
        buttons.add (wizhNew);
        JButton okName = new JButton ("OK");
        okName.setDefaultCapable (true);
        dialog.getRootPane ().setDefaultButton (okName);
        okName.setActionCommand ("OKnew");
        okName.addActionListener (this);
        buttons.add (okName);
        JButton cancelName = new JButton ("Cancel");
        cancelName.setActionCommand ("NOnew");
        cancelName.addActionListener (this);
        buttons.add (cancelName);
        pan.add (buttons, BorderLayout.SOUTH);
        dialog.getContentPane ().add (pan);
        dialog.pack ();
        dialog.setLocationRelativeTo (this);
        // The dialog is modal, so the code below runs only after OK or Cancel has disposed it.
        dialog.setVisible (true);

        String newName = wizhNewText.getText ();
        // A blank field means cancel, or OK pressed with no name, so nothing is created.
        if ((newName == null) || (newName.trim ().length () == 0)) return;
        newName = newName.trim ();
        if (useKBD.isSelected ()) {
            if (wizhNew.getSelectedIndex () == 0) {
                allKBDs.add (KeyboardManager.getDefault ());
            } else {
                char [] newData = new char [94];
                // The index is reduced by one to undo the Default entry at index 0 and point into
                // allKBDs.
                int index = wizhNew.getSelectedIndex () -1;
                // The chosen keyboard is copied, so editing the new one leaves the source
                // unchanged.
                System.arraycopy (allKBDs.get (index), 0, newData,
                        0, 94);
                allKBDs.add (newData);
            }
        } else {
            // Without the checkbox, a blank keyboard from KeyboardManager is used.
            allKBDs.add (KeyboardManager.generateBlank ());
        }
        // The data is added above and the combo item and name here, so all three lists grow at the
        // same index.
        allKBD.addItem (newName);
        allNames.add (newName);
        if (allKBDs.size () > 0)
            keyTable.setEnabled (true);

        // Selecting the new name fires comboBoxChanged, which shows the new keyboard in the key
        // table.
        allKBD.setSelectedItem (newName);
    }

    /**
     * Processes a mouse click event.
     * @param e mouse event
     */
    public void mouseClicked (MouseEvent e) {
        // make sure it's a double click
        if (e.getClickCount () > 1) {
            JTable t = (JTable) e.getComponent ();
            int col = t.columnAtPoint (e.getPoint ());
            int row = t.rowAtPoint (e.getPoint ());
            // Clicks on the Code column (column 0) or outside any cell are ignored.
            if ((col <= 0) || (row < 0)) return;
            // A row must be selected in the key table to receive the value.
            int selCel = keyTable.getSelectedRow ();
            if (selCel == -1) return;
            // The character's numeric code is stored as a decimal string; for example,
            // double-clicking 'A' writes "65" into column 1.
            int value = t.getValueAt (row, col).toString ().charAt (0);
            keyTable.setValueAt ("" + value, selCel, 1);
            ((AbstractTableModel) keyTable.getModel ()).fireTableCellUpdated (selCel, 1);
        }
    }

    /**
     * The other mouse events are not used; they are required by MouseListener.
     */
    public void mousePressed (MouseEvent e) {}
    public void mouseReleased (MouseEvent e) {}
    public void mouseEntered (MouseEvent e) {}
    public void mouseExited (MouseEvent e) {}
}
