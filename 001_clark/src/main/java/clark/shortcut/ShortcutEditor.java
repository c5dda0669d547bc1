/*
 * A modal dialog for creating or editing one keyboard shortcut: the user ticks modifier keys,
 * records a key in a small key-capture dialog, and picks the action from one of three tabs (a
 * tree, menu or attribute item list, a list of stored queries, or an XPath expression). The
 * constructor fills the fields from an existing ShortCut, builds the panels and opens the tab that
 * matches its type. On Done, isValidShortcut rebuilds the modifier mask from the check boxes and
 * checks the input. The action type and command are then taken from the selected tab, and
 * isUniqueShortcut asks the owning ShortcutDialog about clashes before the dialog closes.
 * Afterwards the caller reads getKeyCode, getModifiers, getAction and isCancelled.
 */
package clark.shortcut;

import clark.common.ClarkComboBox;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.tokenizer.TokeTable;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

/** This class defines a dialog for creation of new shortcuts or editing 
 * of existing shortcuts. It also uses the QueryManagerDialog for
 * selection of queries to be performed by a shortcut. In addition, it
 * defines the panel for XPath search.
 */
public class ShortcutEditor extends JDialog implements ActionListener,
KeyListener {
    /**
     * Zero means no key has been recorded yet: the constructor then shows "-undefined-" and
     * isValidShortcut refuses to finish.
     */
    private int keyCode = 0;
    /**
     * Bit mask built from the KeyEvent SHIFT, CTRL, ALT and META masks, or -1 once the dialog is
     * cancelled.
     */
    private int modifiers = 0;
    /**
     * Values 0 to 2 match the indices of actionTypeSelector and select treeItems, menuItems or
     * attrItems; 5 marks a query shortcut and 6 an XPath search.
     */
    private int actionType = 0;
    private String actionCommand = null;
    /**
     * Stays -1 for a new shortcut; when editing, it is handed unchanged to the owner's findAction
     * and findShortcut lookups.
     */
    private int lockedIndex = -1;
    /**
     * Check boxes in the order Shift, Ctrl, Alt, Meta; isValidShortcut relies on this order when
     * it maps them to masks.
     */
    private JCheckBox[] mods;
    private JLabel keyLabel;
    private JComboBox actionTypeSelector;
    private JList actionSelector;
    private TokeTable table;
    private JTabbedPane tabs;
    /**
     * Parallel vectors: entry i of queries is the unified corpus and query name and entry i of
     * qTypes is its query tool ID, so they are always added and removed together. Both stay null
     * until a query is loaded or added.
     */
    Vector queries = null;
    Vector qTypes = null;
    /**
     * Query options edited in showOptionsDialog: whether the tree selection is used as context
     * rather than as the data to process, and whether messages are suppressed.
     */
    boolean asContexts = false;
    boolean isSilent = false;
    private ClarkComboBox xpathSearchField;
    private JCheckBox isSilentCheck;
    private boolean noXPathMessages = false;
    /**
     * Separator entry for the lists; any list entry beginning with "-", including these and the
     * menu section headers, is refused as an action by isUniqueShortcut.
     */
    private String sepStr = "- - - - - - - - - - - - - - - - - -";
    private Object[] treeItems = { "Delete Subtree", "Delete Node", sepStr,
        "Insert Element Child", "Insert Element Sibling", sepStr,
        "Insert Text Child", "Insert Text Sibling", "Insert Comment Child",
        "Insert Comment Sibling", sepStr, "Insert Parent", sepStr, "Rename",
	    sepStr, "Copy", "Cut", "Paste As Child", "Paste As Sibling", sepStr,
	    "Info", "Errors Info", "Trim Text Nodes", sepStr, "Expand Subtree",
	    "Collapse Subtree", sepStr, "RegExpr. Constraints", "Invoke XSLT" };
    /**
     * Section headers such as the FILE line start with "-", so selecting one counts as selecting
     * no action.
     */
    private Object[] menuItems = { "- - - F I L E - - - - - - - - - - - -",
        "New", "Open", "Save", "Document Manager", "Delete", "Close",
	    "Close All", "Import XML", "ReImport", "Export XML", "Export Options",
            "Import RTF", "Import from URL", "Import Text", "Export Text",
                "Multi-Import", "Multi-Export", "Exit", "- - - E D I T - - - - - - - - - - - -",
        "Undo", "Search", "Next", "Previous", "Synchronize Documents",
        "- - - V I E W - - - - - - - - - - - -", "Toolbar", "Navi Toolbar", "Scrollbar",
        "Show Current Node Path",
        "Show Memory Monitor", "Text Area", "Graphical Tree View", "- - - D T D - - - - - - - - - - - - -",
        "Import DTD",
            "Reimport DTD", "Remove DTD", "Open DTD", "Export DTD", "New DTD",
        "Edit Text Layout", "Edit Tree Layout", "- - - D E F I N I T I O N S - - - - -",
        "Tokenizers", "Filters", "Element Features", "Attribute Features",
        "XPath Macros", "Keys", "Shortcuts", "Export Definitions", "Import Definitions",
            "- - - T O O L S - - - - - - - - - - -", "Entity Converters", "Grammar Manager",
        "Apply Grammar", "Grammar Groups", "Edit Regular Expression Constraints",
        "Apply Regular Expression Constraints", "Edit Value Constraints", "Apply Value Constraints",
        "Number Constraints", "Apply XSLT", "XSLT Manager", "Validate XSLT",
            "Concordance", "Table View", "Extract", "Sort", "XPath Insert Attribute",
            "XPath Insert Child", "XPath Insert Parent", "XPath Insert Sibling",
        "XPath Remove", "XPath Rename", "XPath Transformations", "Statistics", "Nodes Info",
        "Text Replace", "MultiQuery Tool", "MultiQueryEx Tool", "- - - D O C U M E N T - - - - - - - -",
        "Change DTD", "Change DOCTYPE",  "Validate", "Apply All Children", "New View", 
        "Edit Current Text Layout", "Save Current Layout for DTD", "Reload DTD Text Layout", "Add Default Attributes",
            "Remove Default Attributes", "Switch to Document",
            "- - - O P T I O N S - - - - - - - - -", "Keyboard",
        "Fonts", "Visuals", "Look & Feel",
        "Encoding Correction", "Add Default Attributes on Loading", "Simple Tags", "Show Attributes In Area",
        "Disable Validation", "Check DTDs at Start-up", "Compile System DTDs at Start-up", "- - - H E L P - - - - - - - - - - - -",
        "Reference", "Memory Status", sepStr, "Keyboard Switch" };
    private Object[] attrItems = { "Add Attribute", "Remove Attribute" };

    /**
     * Key-capture dialog; it is non-null only while it is open, and keyPressed ignores events
     * otherwise.
     */
    private JDialog recWin;

    /** A constructor.
     * @param parent a parent dialog.
     */
    public ShortcutEditor(ShortcutDialog parent) {
        // The -1 values and null ShortCut make the full constructor skip loading, so every field
        // keeps its default.
        this(parent, -1, -1, null, -1);
    }

    /** A constructor used for editing of shortcuts.
     * @param parent a parent dialog.
     * @param kCode a key code of a shortcut which is being edited.
     * @param modifs a modifiers code of a shortcut which is being edited.
     * @param sc a ShortCut object which is being edited.
     * @param paramLockedIndex the value of the lockedIndex parameter.
     */
    public ShortcutEditor(ShortcutDialog parent, int kCode, int modifs,
	    ShortCut sc, int paramLockedIndex) {
        super(parent, "Shortcut Editor", true);

        // Without a ShortCut to edit, the fields keep their defaults: no key, no modifiers and
        // action type 0 (tree items).
        if (sc != null) {
            this.modifiers = modifs;
            this.keyCode = kCode;
            actionType = sc.getType();
            if (actionType == 5) {
                Vector oldQueries = ((QueryShortcut)sc).getQueries();
                asContexts = ((QueryShortcut)sc).isContextUse();
                isSilent = ((QueryShortcut)sc).getSilentMode();
                if (oldQueries != null) {
                    // Vector.clone gives a new vector, so adding or removing queries in this
                    // dialog does not change the edited shortcut's own vectors. If getQueries
                    // returns null, both vectors stay null.
                    queries = (Vector)oldQueries.clone();
                    qTypes = (Vector)((QueryShortcut)sc).getQTypes().clone();
                }
            } else {
                // XPath shortcuts (type 6) also take this branch, so their expression arrives in
                // actionCommand and initXPathPanel later copies it into the text field.
                actionCommand = sc.getCommand();
            }
            if (sc.getType() == 6) {
                noXPathMessages = ((XPathShortCut)sc).isSuppressingMessages();
            }
            lockedIndex = paramLockedIndex;
        }

        JPanel modPanel = new JPanel(new GridLayout(1, 4));
        modPanel.setBorder(BorderFactory.createTitledBorder("Modifiers"));

        mods = new JCheckBox[4];
        // Each box starts ticked when its mask bit is set; for example, modifiers equal to
        // CTRL_MASK | ALT_MASK ticks only Ctrl and Alt.
        mods[0] = new JCheckBox("Shift", (modifiers & KeyEvent.SHIFT_MASK) > 0);
        mods[1] = new JCheckBox("Ctrl", (modifiers & KeyEvent.CTRL_MASK) > 0);
        mods[2] = new JCheckBox("Alt", (modifiers & KeyEvent.ALT_MASK) > 0);
        mods[3] = new JCheckBox("Meta", (modifiers & KeyEvent.META_MASK) > 0);
        for (int i = 0; i < 4; i++) {
            modPanel.add(mods[i]);
        }

        JPanel codePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        codePanel.setBorder(BorderFactory.createTitledBorder("Key Code"));
        codePanel.add(new JLabel("Key : "));
        keyLabel = new JLabel();
        keyLabel.setForeground(Color.red);

        if (keyCode != 0) {
            keyLabel.setText("   " + KeyEvent.getKeyText(keyCode) + "   ");
        } else {
            keyLabel.setText("   -undefined-");
        }
        codePanel.add(keyLabel);
        JButton chButton = new JButton("Change");
        chButton.addActionListener(this);
        codePanel.add(chButton);

        JPanel butPanel = new JPanel();
        JButton okBut = new JButton("Done");
        // Pressing Enter anywhere in the dialog triggers Done.
        getRootPane().setDefaultButton(okBut);
        okBut.addActionListener(this);
        butPanel.add(okBut);
        JButton noBut = new JButton("Cancel");
        noBut.addActionListener(this);
        butPanel.add(noBut);
        // closing the window cancels, as the Cancel button does
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The value -1 is what isCancelled checks for.
                modifiers = -1;
            }
        });

        /* --- panel with action types --- */
        JPanel actionPanel = new JPanel(new BorderLayout());
        actionPanel.setBorder(BorderFactory.createTitledBorder("Action"));
        JPanel itemActionPanel = new JPanel(new BorderLayout());
        JPanel topActionPanel = new JPanel();
        topActionPanel.add(new JLabel("Action Type : "));
        actionTypeSelector = new JComboBox(new Object[] {"Tree Item",
            "Menu Item", "Attribute Item"});
        topActionPanel.add(actionTypeSelector);
        itemActionPanel.add(topActionPanel, BorderLayout.NORTH);
        actionSelector = new JList(treeItems);
        // Each change of the combo box reaches actionPerformed as "comboBoxChanged" and reloads
        // the list.
        actionTypeSelector.addActionListener(this);

        itemActionPanel.add(new JScrollPane(actionSelector), BorderLayout.
            CENTER);
        tabs = new JTabbedPane();
        tabs.add("Action Items", itemActionPanel);
        tabs.add("Queries", initQueriesPanel());
        tabs.add("XPath Search", initXPathPanel());
        tabs.setPreferredSize(new Dimension(350, 200));
        actionPanel.add(tabs, BorderLayout.CENTER);
        // This runs only after the tabs exist, because types 5 and 6 switch the tab instead of
        // filling the list.
        selectActionType(actionType);

        /* --- main panel ---- */
        BoxLayout bl = new BoxLayout(getContentPane(), BoxLayout.Y_AXIS);
        getContentPane().setLayout(bl);
        getContentPane().add(actionPanel);
        getContentPane().add(modPanel);
        getContentPane().add(codePanel);
        getContentPane().add(butPanel);

        pack();
        // Keeps the height computed by pack but fixes the width at 350.
        setSize(350, getHeight());
        setLocationRelativeTo(parent);
    }

    /** Initializes the panel containing query shortcut editation 
     * components.
     * @return the panel containing query shortcut editation 
     * components.
     */
    private JPanel initQueriesPanel() {
        JPanel result = new JPanel(new BorderLayout());
        // Four rows: Add, Remove, an empty label that leaves a gap, and Options. The action
        // commands set below are what actionPerformed matches.
        JPanel managePanel = new JPanel(new GridLayout(4, 1, 2, 2));
        JButton addBut = new JButton("Add");
        addBut.setActionCommand("Add Query");
        addBut.addActionListener(this);
        managePanel.add(addBut);
        JButton remBut = new JButton("Remove");
        remBut.setActionCommand("Remove Query");
        remBut.addActionListener(this);
        managePanel.add(remBut);
        managePanel.add(new JLabel()); // as buffer
        
        JButton optBut = new JButton("Options");
        optBut.setActionCommand("Options Query");
        optBut.addActionListener(this);
        managePanel.add(optBut);
        
        JPanel bufferPanel = new JPanel();
        bufferPanel.add(managePanel);
        result.add(bufferPanel, BorderLayout.EAST);
        // The table shows the query rows; actionPerformed notifies its model after every change to
        // the query vectors.
        QueryShortcutTModel model = new QueryShortcutTModel(this);
        table = new TokeTable(model);
        table.setPrimitive();
        table.setFont(SysInfo.getInstance().getTableViewFont());
        table.getTableHeader().setReorderingAllowed(false);
        // Single selection matters because Remove deletes only the one row given by
        // getSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        result.add(new JScrollPane(table), BorderLayout.CENTER);
        return result;
    }

    /** Initializes the panel for XPath search.
     * @return the panel for XPath search.
     */
    private JPanel initXPathPanel() {
        JPanel result = new JPanel(new BorderLayout());
        JPanel topPanel = new JPanel(new GridLayout(2, 1, 0, 0));
        topPanel.add(new JLabel("XPath Expression : "));
        xpathSearchField = new ClarkComboBox(40);
        xpathSearchField.setPreferredSize(new Dimension(400, 25));
        isSilentCheck = new JCheckBox("Suppress info messages",
            noXPathMessages);
        // fill the values
        if (actionType == 6) {
            if (actionCommand != null) {
                xpathSearchField.setText(actionCommand);
            }
        }
        topPanel.add(xpathSearchField);
        result.add(isSilentCheck, BorderLayout.SOUTH);
        result.add(topPanel, BorderLayout.NORTH);
        return result;
    }

    /** Selects action type.
     * @param type action type to be selected.
     */
    private void selectActionType(int type) {
        // For list types 0 to 2 the list is reloaded, the stored command is selected and scrolled
        // into view, and the combo box is set to match. Types 5 and 6 only switch the tab and
        // return early, so the combo box keeps its current entry.
        switch (type) {
            case 0:
                actionSelector.setListData(treeItems);
                break;
            case 1:
                actionSelector.setListData(menuItems);
                break;
            case 2:
                actionSelector.setListData(attrItems);
                break;
            case 5: // queries
                tabs.setSelectedIndex(1);
                return;
            case 6: // XPath
                tabs.setSelectedIndex(2);
                return;
            default:
                break;
        }
        if (actionCommand != null) {
            actionSelector.setSelectedValue(actionCommand, true);
        }
        // When type is the combo box's own index, as on a user change, this just confirms the
        // current choice.
        actionTypeSelector.setSelectedIndex(type);
    }

    /** Implementation of the method keyPressed from the interface KeyListener.
     * @param e corresponding KeyEvent object.
     */
    public synchronized void keyPressed(KeyEvent e) {
        // Key events can arrive without an open capture dialog; only a capture in progress records
        // a key.
        if (recWin == null) {
            return;
        }

        // A modifier key pressed alone cannot be the shortcut key, so it only beeps and the
        // capture dialog stays open.
        if ((e.getKeyCode() != KeyEvent.VK_SHIFT) && (e.getKeyCode() !=
            KeyEvent.VK_ALT) && (e.getKeyCode() != KeyEvent.VK_CONTROL) &&
            (e.getKeyCode() != KeyEvent.VK_META)) {
            keyCode = e.getKeyCode();
            // Disposing the modal capture dialog lets its setVisible call in the "Change" branch
            // return.
            recWin.dispose();
            recWin = null;
            keyLabel.setText("   " + KeyEvent.getKeyText(keyCode) + "   ");
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /** Implementation of the method keyTyped from the interface KeyListener.
     * @param e corresponding KeyEvent object.
     */
    public void keyTyped(KeyEvent e) {
    }

    /** Implementation of the method keyReleased from the interface KeyListener.
     * @param e corresponding KeyEvent object.
     */
    public void keyReleased(KeyEvent e) {
    }

    /** Actions performed over the shortcut editation dialog.
     * @param event a corresponding ActionEvent object.
     */
    public void actionPerformed(ActionEvent event) {
        // Buttons made here without setActionCommand use their label as the command, so "Change",
        // "Close", "Done" and "Cancel" come from the labels and "comboBoxChanged" from the combo
        // box.
        if (event.getActionCommand().equals("comboBoxChanged")) {
            selectActionType(actionTypeSelector.getSelectedIndex());
        } else if (event.getActionCommand().equals("Change")) {
            recWin = new JDialog(this, "Press a Key", true);
            recWin.getContentPane().setLayout(new BorderLayout());
            recWin.getContentPane().add(new JLabel(
                "  Please, press a key for shortcut (no modifier key(s)) ..."),
                BorderLayout.CENTER);
            JPanel bbbPanel = new JPanel();
            JButton closeBut = new JButton("Close");
            closeBut.addActionListener(this);
            bbbPanel.add(closeBut);
            // Key events go to the focused component, which in this dialog can be the Close
            // button, so both it and the dialog listen.
            closeBut.addKeyListener(this);
            recWin.addKeyListener(this);
            recWin.getContentPane().add(bbbPanel, BorderLayout.SOUTH);
            recWin.setSize(400, 100);
            recWin.setLocationRelativeTo(this);
            // The dialog is modal, so this call blocks until keyPressed or the Close button
            // disposes it.
            recWin.setVisible(true);
        } else if (event.getActionCommand().equals("Close")) {
            if (recWin != null) {
                recWin.dispose();
                recWin = null;
            }
        } else if (event.getActionCommand().equals("Done")) {
            // Validation runs first because it also rebuilds modifiers from the check boxes, and
            // the uniqueness check needs that value.
            if (!isValidShortcut()) {
                return;
            }
            // The visible tab, not the combo box, decides the action type: a user on the Queries
            // tab gets a query shortcut whatever list item is highlighted.
            switch(tabs.getSelectedIndex()) {
                case 1: // queries
                    actionCommand = null;
                    actionType = 5;
                    break;
                case 2: // XPath
                    actionCommand = xpathSearchField.getText();
                    actionType = 6;
                    noXPathMessages = isSilentCheck.isSelected();
                    break;
                default:
                    // Every list entry is a String, so the cast holds; the combo index 0 to 2
                    // becomes the action type.
                    actionCommand = (String)actionSelector.getSelectedValue();
                    actionType = actionTypeSelector.getSelectedIndex();
            }
            // The action fields are set before this check because findShortcut looks up
            // actionCommand.
            if (!isUniqueShortcut()) {
                return;
            }
            dispose();
        } else if (event.getActionCommand().equals("Cancel")) {
            // Cancel marks the dialog as cancelled by setting modifiers to -1, which isCancelled
            // tests. OR-ing the positive mask constants can never give -1, and isValidShortcut
            // resets modifiers to 0 before rebuilding it, so only Cancel and closing the window
            // give this value.
            modifiers = -1;
            dispose();
        } else if (event.getActionCommand().equals("Add Query")) {
            QueryManagerDialog fileManager = new QueryManagerDialog(6, 103);
            fileManager.setVisible(true);
            // The chosen entries are read only after setVisible returns; a null document list
            // means nothing was picked.
            fileManager.setChosenEntries (false); // don't store selection state
            if (fileManager.getChosenDocs() == null) {
                // no query was selected
                return;
            }
            String []corpusNames = fileManager.getChosenCorpuses();
            String []newDocs = fileManager.getChosenDocs();
            if (queries == null) {
                queries = new Vector();
                qTypes = new Vector();
            }
            // The row index before appending, used as the start of the inserted-rows event.
            int lastIndex = queries.size()-1;

            // Corpus and query arrays are indexed together, so entry i of each belongs to the same
            // query.
            for (int i = 0; i < newDocs.length; i++) {
                String corpusName = corpusNames[i];
                String queryName = newDocs[i];
                String corpusAndQueryName = DocumentUtils.unifyCorpusAndDoc(
                        corpusName, queryName);
                queries.add(corpusAndQueryName);
                // The query's tool ID is stored at the same index as its name, which keeps the two
                // vectors parallel.
                qTypes.add(DocumentManager.getManager().getQueryToolID(corpusName, queryName));
            }
            ((QueryShortcutTModel)table.getModel()).fireTableRowsInserted(lastIndex, queries.size()-1);

        } else if (event.getActionCommand().equals("Remove Query")) {
            // getSelectedRow gives -1 when no row is selected, in which case nothing is removed.
            int index = table.getSelectedRow();
            if (index == -1) {
                return;
            }
            // Removing the same index from both vectors keeps queries and qTypes parallel.
            queries.remove(index);
            qTypes.remove(index);
            ((QueryShortcutTModel)table.getModel()).fireTableRowsDeleted(index, index);
        } else if (event.getActionCommand().equals("Options Query")) {
            showOptionsDialog();
        }
    }

    /** Shows the dialog for chosen query shortcut options.
     */
    private void showOptionsDialog() {
        // Four rows: a label, two radio buttons in one group so exactly one is chosen, and the
        // silent-mode check box.
        JPanel panel = new JPanel(new GridLayout(4, 1, 5, 5));
        panel.add(new JLabel("Use tree selection as :"));
        ButtonGroup bg = new ButtonGroup();
        JRadioButton contextBut = new JRadioButton("context for selection",
            asContexts);
        bg.add(contextBut);
        panel.add(contextBut);
        JRadioButton directBut = new JRadioButton("processing data",
            !asContexts);
        bg.add(directBut);
        panel.add(directBut);
        JCheckBox useSilent = new JCheckBox("Suppress warning / info messages",
            isSilent);
        panel.add(useSilent);
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION, null, new Object[] {"OK", "Cancel"});
        JDialog dialog = pane.createDialog(this, "Query Shortcut Options");
        dialog.setSize(300, 200);
        dialog.setVisible(true);
        // getValue holds the chosen option; it is null if the dialog was closed without a choice,
        // and the settings change only when OK was pressed.
        if ( (pane.getValue() != null) && (pane.getValue().equals("OK"))) {
            asContexts = contextBut.isSelected();
            isSilent = useSilent.isSelected();
        }
    }

// --------------- Shortcut Handling -------------------------------//
// ------------------ Private Methods ------------------------------//

    /** Decides whether a shortcut is unique i.e. whether the combination of
     * keyCode and modifiers or the action command hasn't already been used.
     * Furthermore it asks the user whether to cancel or to confirm the
     * selection if a duplication on the action part occurs.
     * @return whether the combination of a shortcut is unique.
     */
    private boolean isUniqueShortcut() {
        // A list entry starting with "-" is a separator or section header, so picking one on the
        // Action Items tab counts as no action; XPath text starting with "-" is not rejected here.
        if (actionCommand != null) {
            if (actionCommand.startsWith("-")) {
                if (tabs.getSelectedIndex() == 0) {
                    JOptionPane.showMessageDialog(this, "Please, select " +
                        "an action command for this shortcut!",
                        "No Action Selected", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        ShortcutDialog owner = (ShortcutDialog)getOwner();
        // A clash on the key combination is a hard error.
        String oCommand = owner.findAction(keyCode, modifiers, lockedIndex);
        if (oCommand != null) {
            JOptionPane.showMessageDialog(this, "This key combination is " +
                "already defined \nfor action : '" + oCommand + "' !",
                "Duplicated Shortcut", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // For query shortcuts actionCommand is null at this point, so the lookup gets null.
        String keyComb = ((ShortcutDialog)getOwner()).findShortcut(
		actionCommand, lockedIndex);
	// A second key for an action already bound elsewhere is allowed, but only after the user
	// confirms it.
	if (keyComb != null) {
            return JOptionPane.showConfirmDialog(this, "This action is also " +
		"bound to a key combination:\n'" + keyComb + "'" +
		" (which is not a problem)." +
                    "\nDo you want to proceed?", "Duplicated Action",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
                } else {
                    return true;
                }
    }

    /** Decides whether a shortcut is valid i.e. whether the selected combination
     * of checkboxes and the key field correspond to meanings defined by
     * KeyEvent object.
     * @return whether a shortcut contains valid values.
     */
    private boolean isValidShortcut() {
        // Rebuilt from scratch each time, so the -1 from an earlier cancel or the mask loaded in
        // the constructor never carries over.
        modifiers = 0;
        if (mods[0].isSelected()) {
            modifiers |= KeyEvent.SHIFT_MASK;
        }
        if (mods[1].isSelected()) {
            modifiers |= KeyEvent.CTRL_MASK;
        }
        if (mods[2].isSelected()) {
            modifiers |= KeyEvent.ALT_MASK;
        }
        if (mods[3].isSelected()) {
            modifiers |= KeyEvent.META_MASK;
        }
        // Only F1 to F12 may be used without a modifier: VK_F5 with no boxes ticked passes, while
        // VK_A with none is rejected.
        if ((modifiers == 0) &&
            ((keyCode < KeyEvent.VK_F1) || (keyCode > KeyEvent.VK_F12))){
            JOptionPane.showMessageDialog(this, "Please, select at least " +
                "one modifier key!", "No Modifier", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Each tab has its own completeness check: Queries needs at least one query, XPath needs a
        // non-blank expression that compiles, and the lists need a selected entry.
        switch (tabs.getSelectedIndex()) {
            case 1: // queries
                if (queries == null || queries.size() == 0) {
                    JOptionPane.showMessageDialog(this, "Please, select at " +
                        "least one query!", "No Queries",
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                break;
            case 2: // XPath
                String xpCommand = xpathSearchField.getText();
                if (xpCommand == null || xpCommand.trim().length() == 0) {
                    JOptionPane.showMessageDialog(this, "Please, enter an " +
                        "XPath search expression!", "No XPath",
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                try {
                    // The compiled result is not kept; compiling only catches syntax errors, and
                    // the exception message is shown to the user.
                    MainXPath.compile(xpCommand);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "There was an error in" +
                        " parsing XPath expression:\n" + e.getMessage(),
                        "Invalid XPath", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                break;
            default:
                if (actionSelector.getSelectedValue() == null) {
                    JOptionPane.showMessageDialog(this, "Please, select an " +
                        "action!", "No Action", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
        }

        // keyCode 0 means no key was recorded through the "Change" capture dialog.
        if (keyCode == 0) {
            JOptionPane.showMessageDialog(this, "Please, select a key!",
                "No Key", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /** Returns a value of the keyCode field.
     * @return a value of the keyCode field.
     */
    public int getKeyCode() {
      return keyCode;
    }

    /** Returns a value of the modifiers field.
     * @return a value of the modifiers field.
     */
    public int getModifiers() {
      return modifiers;
    }

    /** Creates a corresponding ShortCut object based on the current status of
     * fields.
     * @return created ShortCut object.
     */
    public ShortCut getAction() {
        // The result is built from the fields as they stand; after a successful Done they hold the
        // values taken from the selected tab.
        switch (actionType) {
            case 5: // query shortcut
                return new QueryShortcut(queries, qTypes, asContexts, isSilent);
            case 6: // XPath search
                return new XPathShortCut(actionCommand, noXPathMessages);
            default:
        // The cast to short holds because actionType here is one of the small type codes.
        return new ShortCut((short)actionType, actionCommand);
        }
    }

    /** Returns whether the value of the modifiers field is -1, which
     * indicates that the dialog was cancelled by the user.
     * @return whether the dialog was cancelled by the user.
     */
    public boolean isCancelled() {
        // Only the Cancel button and closing the window set -1.
        return modifiers == -1;
    }

}
