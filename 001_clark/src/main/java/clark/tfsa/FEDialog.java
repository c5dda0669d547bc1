/*
 * Builds and runs a modal dialog in one of three modes, chosen by the constructor and kept in
 * isGen: 0 edits sort keys through a KeyTableManager, 1 edits element values through a
 * TFSAEFTableModel, and 2 or 3 edit a positive or negative list of string values. A caller
 * constructs it, may call setMissingEVTokenizers, and then calls setVisible. setVisible builds the
 * layout for the mode, blocks until the dialog closes, and then calls clear or undo on the table
 * model for modes 0 and 1. actionPerformed handles every button and radio button, and on OK it
 * fills retOb for returnResult to hand back.
 */
package clark.tfsa;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.sort.KeyTable;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.tokenizer.TokeTable;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class FEDialog implements ActionListener {
    private JComboBox selector;
    private JDialog dil;
    private TFSAEFTableModel elementModel;
    private KeyTableManager keyManager;
    private JTable table;
    private JList neg_pos_List;
    private LinkedList neg_pos_Data;
    /**
     * Mode selector: 0 for keys, 1 for element values, 2 for positive values and 3 for negative
     * values; it is set only by the constructors and read by both switches in setVisible and by
     * the OK branch.
     */
    private byte isGen;
    /**
     * True only once OK has passed its checks; setVisible reads it after the modal dialog returns
     * to choose clear over undo, so closing the window any other way leaves it false.
     */
    private boolean ok;
    /**
     * In key mode, true for the "Tool" (GRAMMAR) settings and false for the "User" (FREE)
     * settings; it decides the column layout and is returned as retOb[0].
     */
    private boolean useGrSet = true;
    private JRadioButton[] sortButtons = new JRadioButton[2];
    /**
     * Result handed out by returnResult: [Boolean useGrSet, list of compiled keys] in key mode and
     * [value list] in modes 2 and 3; it stays null in mode 1 and after Cancel.
     */
    private Object[] retOb = null;
    /**
     * Extra tokenizer names appended to the key-mode combo box after the names held in Memory;
     * they only show up if set before setVisible.
     */
    private LinkedList missingEVTokenizers;

    /**
     * Key-mode constructor; useGrSet_ picks which radio button starts selected and the initial
     * column layout.
     */
    public FEDialog(KeyTableManager model, boolean useGrSet_) {
        dil = new JDialog(ClarkEditor.clarkFrame, "Keys", true);
        ok = false;
        isGen = 0;
        useGrSet = useGrSet_;
        keyManager = model;
        missingEVTokenizers = new LinkedList();
    }

    public FEDialog(TFSAEFTableModel model) {
        dil = new JDialog(ClarkEditor.clarkFrame, "Element Values", true);
        ok = false;
        isGen = 1;
        elementModel = model;
        missingEVTokenizers = new LinkedList();
    }

    /**
     * Value-list constructor; pos_or_neg is stored as the mode, 2 for positive and 3 for negative
     * values. The entries are copied into a fresh list, so edits touch only that copy, which
     * becomes the result on OK.
     */
    public FEDialog(LinkedList pos, byte pos_or_neg) {
        dil = new JDialog(ClarkEditor.clarkFrame, "Variable Values", true);
        dil.setLocation(420, 250);
        neg_pos_Data = new LinkedList();
        neg_pos_List = new JList();
        for (int i = 0; i < pos.size(); i++) {
            neg_pos_Data.add(pos.get(i));
        }
        neg_pos_List.setListData(new Vector(neg_pos_Data));
        isGen = pos_or_neg;
        missingEVTokenizers = new LinkedList();
    }

    /**
     * Builds the content for the current mode, adds OK and Cancel, and shows the dialog. Because
     * the dialog is modal, dil.setVisible(true) blocks until dispose is called, so the switch
     * after it runs only once the user has finished.
     */
    public void setVisible() {
        switch (isGen) {
            case 0://keys
                JScrollPane spane = null;
                JPanel sortPanel = new JPanel();
                ButtonGroup sortGroup = new ButtonGroup();
                JLabel lab = new JLabel("Settings:   ");
                sortPanel.add(lab);

                sortButtons[0] = new JRadioButton("Tool", useGrSet);
                sortButtons[0].setActionCommand("GRAMMAR");
                sortButtons[0].addActionListener(this);
                sortPanel.add(sortButtons[0]);

                sortButtons[1] = new JRadioButton("User", !useGrSet);
                sortButtons[1].setActionCommand("FREE");
                if (sortButtons[1].isSelected()) {
                    sortButtons[1].grabFocus();
                }
                sortButtons[1].addActionListener(this);
                sortPanel.add(sortButtons[1]);

                sortGroup.add(sortButtons[0]);
                sortGroup.add(sortButtons[1]);

                dil.getContentPane().add("North", sortPanel);
                selector = new JComboBox();
                selector.setEnabled(false);
                // Index 0 of the combo is always the no-tokenizer entry; names from Memory follow,
                // then any missing ones.
                selector.addItem("[NoTokenizer]");
                for (String key : Memory.getMemory().getTokenizersNames())
                    selector.addItem(key);
                if (missingEVTokenizers.size() != 0) {
                    addMissingEVTokenizersToComboBox();
                }
                selector.setEnabled(true);
                table = new KeyTable(keyManager);
                ClarkTextField cellEditor = ClarkTextField.createTableField();
                cellEditor.enableXPathAware(true);
                table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cellEditor));
                ((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
                // With tool settings only column 0 gets a minimum width; user settings also size
                // columns 1 and 2 and give column 2 the tokenizer combo box as its editor.
                if (useGrSet) {
                    table.getColumnModel().getColumn(0).setMinWidth(505);
                } else {
                    table.getColumnModel().getColumn(0).setMinWidth(300);
                    table.getColumnModel().getColumn(1).setMinWidth(55);
                    table.getColumnModel().getColumn(2).setMinWidth(150);
                    table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(selector));
                }
                spane = new JScrollPane(table);
                spane.setPreferredSize(new Dimension(550, 200));
                // Places the dialog's top-left corner 200 px left of and 120 px above the screen
                // centre; on a 1920x1080 screen that is (760, 420).
                dil.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 200, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 120));
                table.setRowHeight(22);
                table.setFont(SysInfo.getInstance().getTableViewFont());
                table.setRowSelectionAllowed(false);
                table.getTableHeader().setReorderingAllowed(false);
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                table.setIntercellSpacing(new Dimension(4, 2));
                dil.getContentPane().add("Center", spane);
                break;
            case 1://element
                spane = null;
                table = new TokeTable(elementModel);
                // The keys of an element are edited in their own dialog, opened by a double click.
                final JTable elementTable = table;
                table.addMouseListener(new java.awt.event.MouseAdapter() {
                    public void mouseClicked(java.awt.event.MouseEvent e) {
                        int row = elementTable.rowAtPoint(e.getPoint());
                        // rowAtPoint gives -1 for a click below the last row, so such clicks are
                        // ignored; only double clicks on column 1 open the editor.
                        if (e.getClickCount() == 2 && row != -1 && elementTable.columnAtPoint(e.getPoint()) == 1)
                            elementModel.editCell(row);
                    }
                });
                spane = new JScrollPane(table);
                spane.setPreferredSize(new Dimension(600, 200));
                dil.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 180));
                table.setDefaultEditor(JTextField.class, new DefaultCellEditor(ClarkTextField.createTableField()));
                table.getColumnModel().getColumn(0).setPreferredWidth(150);
                table.getColumnModel().getColumn(1).setPreferredWidth(440);
                table.setRowHeight(22);
                table.setFont(SysInfo.getInstance().getTableViewFont());
                table.setRowSelectionAllowed(false);
                table.getTableHeader().setReorderingAllowed(false);
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                table.setIntercellSpacing(new Dimension(4, 2));
                dil.getContentPane().add("Center", spane);
                break;
            case 2://pos
            case 3:
                // Modes 2 and 3 build no table, so table stays null and actionPerformed skips its
                // edit-commit step.
                JPanel cpane = new JPanel(new GridLayout(1, 2));
                JPanel panel1 = new JPanel(new BorderLayout());
                panel1.setBorder(BorderFactory.createTitledBorder(isGen == 2 ? "Postive Values" : "Negative Values"));
                cpane.add(panel1);
                JButton b = new JButton("Add Value");
                b.setActionCommand("add");
                b.addActionListener(this);
                panel1.add(b, BorderLayout.NORTH);
                JPanel panDown = new JPanel(new GridLayout(2, 1));
                b = new JButton("Edit Value");
                b.setActionCommand("Edit_Value");
                b.addActionListener(this);
                panDown.add(b);
                b = new JButton("Remove Value(s)");
                b.setActionCommand("remove");
                b.addActionListener(this);
                panDown.add(b);

                panel1.add(panDown, BorderLayout.SOUTH);
                JScrollPane sss = new JScrollPane(neg_pos_List);
                sss.setPreferredSize(new Dimension(100, 200));
                panel1.add(sss, BorderLayout.CENTER);

                dil.getContentPane().add("Center", cpane);
                break;
        }
        // OK and Cancel get no explicit action command, so actionPerformed sees their button text
        // as the command.
        JPanel buttons = new JPanel();
        JButton but = new JButton("OK");
        but.addActionListener(this);
        buttons.add(but);
        but = new JButton("Cancel");
        but.addActionListener(this);
        buttons.add(but);
        dil.getContentPane().add("South", buttons);
        dil.pack();
        dil.setVisible(true);
        // Runs after the dialog has closed: an accepted dialog calls clear on the model and
        // anything else calls undo; modes 2 and 3 need neither because they work on their own
        // copy.
        switch (isGen) {
            case 0:
                if (ok) {
                    keyManager.clear();
                } else {
                    keyManager.undo();
                }
                break;
            case 1:
                if (ok) {
                    elementModel.clear();
                } else {
                    elementModel.undo();
                }
                break;
        }
    }

    /**
     * Handles every button and radio button of the dialog, dispatching on the action command; each
     * branch ends in return or is the last, so at most one runs per event.
     */
    public void actionPerformed(ActionEvent e) {
        // If a cell is still being edited when a button is pressed, its current value is written
        // into the model and the edit is cancelled. This way OK reads the typed text, and the FREE
        // and GRAMMAR branches can replace editors without losing it.
        if (table != null) {
            int row = table.getEditingRow(), col = table.getEditingColumn();
            if (row != -1 && col != -1 && table.getCellEditor(row, col) != null) {
                Object ob = table.getCellEditor(row, col).getCellEditorValue();
                table.getModel().setValueAt(ob, row, col);
                table.getCellEditor(row, col).cancelCellEditing();
            }
        }
        // Cancel leaves retOb untouched and ok false, so setVisible goes on to call undo on the
        // model.
        if (e.getActionCommand().equals("Cancel")) {
            dil.dispose();
            ok = false;
            return;
        }
        // Switches the key table to user settings: it tells the manager through setMode(true),
        // sizes columns 1 and 2, and installs a fresh text editor on column 0 and the tokenizer
        // combo on column 2.
        if (e.getActionCommand().equals("FREE")) {
            useGrSet = false;
            keyManager.setMode(true);
            table.getColumnModel().getColumn(0).setMinWidth(300);
            table.getColumnModel().getColumn(1).setMinWidth(55);
            table.getColumnModel().getColumn(2).setMinWidth(150);
            table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
            ((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
            table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(selector));
            return;
        }
        // Switches back to tool settings with setMode(false); only column 0 is resized and given a
        // fresh editor.
        if (e.getActionCommand().equals("GRAMMAR")) {
            useGrSet = true;
            keyManager.setMode(false);
            table.getColumnModel().getColumn(0).setMinWidth(505);
            table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
            ((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
            return;
        }
        if (e.getActionCommand().equals("Edit_Value")) {
            if (neg_pos_List.getSelectedIndex() == -1) return;
            String oldValue = (String) neg_pos_List.getSelectedValue();
            // The duplicate check runs against a copy without the old value, so keeping the value
            // unchanged is accepted while matching any other entry is rejected.
            LinkedList allForFind = (LinkedList) neg_pos_Data.clone();
            allForFind.remove(oldValue);
            ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame, "");
            String xp = inDialog.showDialog("Edit Value : ", oldValue);
            if (xp == null) return;
            // Re-prompts until the answer is unique or the user cancels; for example, with [a, b]
            // and b selected, entering a shows the error and asks again.
            while (allForFind.indexOf(xp) != -1) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "This value is already defined.", "Used", JOptionPane.ERROR_MESSAGE);
                inDialog = new ClarkDialog(ClarkEditor.clarkFrame, "");
                xp = inDialog.showDialog("Edit Value : ", oldValue);
                if (xp == null) return;
            }
            // A blank answer deletes the entry, handled by the remove branch on the still-selected
            // item.
            if (xp.trim().equals("")) {
                actionPerformed(new ActionEvent(this, 10, "remove"));
                return;
            }
            // A non-blank answer is stored as typed at the selected position, and the list view is
            // rebuilt from the data.
            neg_pos_Data.set(neg_pos_List.getSelectedIndex(), xp);
            neg_pos_List.setListData(new Vector(neg_pos_Data));
            return;
        }
        if (e.getActionCommand().equals("remove")) {
            if (neg_pos_List.getSelectedIndex() == -1) return;
            int[] index = neg_pos_List.getSelectedIndices();
            int r = 0;
            // Removes from the highest selected index down so that earlier removals don't shift
            // later ones: with [a, b, c, d] and indices {1, 3}, d goes first, then b, leaving [a,
            // c].
            for (int i = index.length - 1; i > -1; i--) {
                neg_pos_Data.remove(index[i]);
            }
            neg_pos_List.setListData(new Vector(neg_pos_Data));
            return;
        }
        if (e.getActionCommand().equals("add")) {
            ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame, "");
            String xp = inDialog.showDialog("Value : ");
            // Cancelled or blank input adds nothing; the value is trimmed before the duplicate
            // check and then placed at the top of the list.
            if (xp == null || xp.trim().length() == 0) return;
            xp = xp.trim();
            if (neg_pos_Data.indexOf(xp) != -1) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "This value is already defined.", "Used", JOptionPane.ERROR_MESSAGE);
                return;
            }
            neg_pos_Data.addFirst(xp);
            neg_pos_List.setListData(new Vector(neg_pos_Data));
            return;
        }
        if (e.getActionCommand().equals("OK")) {
            switch (isGen) {
                case 0://keys
                    //only keys that compile are returned
                    LinkedList keys = keyManager.getKeys();
                    LinkedList retk = new LinkedList();
                    // Blank key expressions are skipped, so they are neither compiled nor
                    // returned. The first key that fails to compile shows its 1-based position and
                    // the parse message, then returns without closing the dialog, so the user can
                    // correct it.
                    for (int i = 0; i < keys.size(); i++) {
                        ClarkKey key = (ClarkKey) keys.get(i);
                        String keyExpr = key.getKey();
                        if (keyExpr.trim().length() != 0) {
                            try {
                                MainXPath.compile(keyExpr);
                                retk.add(key);
                            } catch (ParseException err) {
                                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Key " + (i + 1) + "returned error message while compiling:\n" + err.getMessage(), "XPath Error",
                                        JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                    }
                    // Pairs the chosen settings with the keys that compiled.
                    retOb = new Object[2];
                    retOb[0] = new Boolean(useGrSet);
                    retOb[1] = retk;
                    break;
                case 1://element
                    // Element mode returns nothing through retOb; it only calls clearUnused on the
                    // model before closing.
                    elementModel.clearUnused();
                    break;
                case 2:
                case 3://val
                    retOb = new Object[1];
                    retOb[0] = neg_pos_Data;
                    break;
            }
            // ok is set before dispose so that setVisible, resuming after the modal dialog closes,
            // takes the clear path.
            ok = true;
            dil.dispose();
        }
    }

    /**
     * Null until OK has completed; read it after setVisible returns.
     */
    public Object[] returnResult() {
        return retOb;
    }

    /**
     * Replaces the list outright; call it before setVisible, because the combo is filled only
     * there.
     */
    public void setMissingEVTokenizers(LinkedList missingEVTokenizers) {
        this.missingEVTokenizers = missingEVTokenizers;
    }

    /**
     * Appends each name in list order after the names from Memory.
     */
    private void addMissingEVTokenizersToComboBox() {
        if (missingEVTokenizers.size() != 0) {
            ListIterator li = missingEVTokenizers.listIterator();
            while (li.hasNext()) {
                selector.addItem(li.next());
            }
        }
    }
}
