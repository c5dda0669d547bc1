/*
 * Modal input dialog that each show method fills with its own content, blocks on, and then reads
 * once it is disposed. Forms include a text prompt with optional Skip button and folder field, a
 * query prompt with a refresh checkbox, a three-field form and a read-only message view.
 * actionPerformed is the shared handler for all buttons: it records confirm or cancel, validates
 * the chosen folder through DocumentManager, opens ChooseFolder, or copies the refresh checkbox.
 * Callers read getChoice, isConfirmed, isCancel and the refresh flags after the show call returns.
 */
package clark.common;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.MenuCommandHandler;
import clark.info.SysInfo;
import clark.internalFiles.ChooseFolder;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.multiApply.SIProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

/**
 * This class represents clark dialogs, used in clark editor.
 * 
 */
public class ClarkDialog extends JDialog implements ActionListener {
    
    /**
     * Main input field, recreated by every show method except showMessageDialog.
     */
    private ClarkTextField text;
    /**
     * Created only by showDialog when defChoice is non-null; actionPerformed checks for null
     * before validating it.
     */
    private ClarkTextField folder;
    /**
     * Filled from the folder field only when showDialog ends confirmed.
     */
    private String choice = null;
    private Element root;
    /**
     * Becomes true only for the exact "OK" command, and is reset to false if the folder check
     * fails.
     */
    private boolean isConfirmed = false;
    private boolean isCancel = false;
    /**
     * Set only by the three-argument overload and kept on the instance for later showDialog calls.
     */
    private boolean showSkipButton = false;
    /**
     * Passed to ChooseFolder when Change Folder is pressed, so it must be set before the dialog is
     * shown.
     */
    private int toolID;
    /**
     * Exists only after showQueryDialog; the "OK refresh" branch checks for null first.
     */
    private JCheckBox item;
    
    public void setChoice(String choice){
        this.choice = choice;
    }
    /**
     * Set from the checkbox when "OK refresh" is pressed.
     */
    private boolean isRefreshNeeded = false;
    /**
     * Set to true by showQueryDialog in edit mode; nothing in the handler resets it.
     */
    private boolean isRefreshNeededOnEdit = false;
    
    public boolean getRefreshNeeded(){
        return isRefreshNeeded;
    }
    
    public void setRefreshNeeded(boolean isRefreshNeeded){
        this.isRefreshNeeded = isRefreshNeeded;
    }

    public boolean getRefreshNeededOnEdit(){
        return isRefreshNeededOnEdit;
    }
    
    public void setRefreshNeededOnEdit(boolean isRefreshNeeded){
        this.isRefreshNeededOnEdit = isRefreshNeeded;
    }
    
    /**
     * Contructs new dialog.
     * @param parent parent dialog
     * @param title title
     */
    public ClarkDialog(Dialog parent, String title) {
        super(parent, title, true);
    }
    
    /**
     * Contructs new dialog.
     * @param parent parent frame
     * @param title title
     */
    public ClarkDialog(Frame parent, String title) {
        super(parent, title, true);
    }
    
    /**
     * Shows dialog.
     * @param message message
     * @return dialog result
     */
    public String showDialog(String message) {
        // Passes no root and no folder choice, so the folder section is not built.
        return showDialog(message, null, null, null, null);
    }
    
    /**
     * Shows dialog.
     * @param message message
     * @param defaultText default text
     * @return dialog result
     */
    public String showDialog(String message, String defaultText) {
        return showDialog(message, defaultText, null, null, null);
    }
    
    /**
     * "Skip" matches no branch in actionPerformed, so it sets isConfirmed to false and disposes.
     * showDialog then returns null with isCancel still false, which is how callers tell Skip from
     * Cancel.
     */
    public String showDialog(String message, String defaultText, boolean showSkipButton) {
        this.showSkipButton = showSkipButton;
        return showDialog(message, defaultText, null, null, null);
    }
    
    /**
     * Creates message dialog.
     * @param message message
     */
    public void showMessageDialog(String message) {
        JDialog parent = null;
        // Only builds, packs and positions the dialog; the caller must call setVisible to show it.
        JPanel mainPanel = new JPanel(new BorderLayout());
        JTextArea area = new JTextArea();
        area.setFont(SysInfo.getInstance().getTableViewFont());
        area.setEditable(false);
        area.setText(message);
        area.setBackground(Color.lightGray);
        area.setMargin(new Insets(0, 5, 10, 5));
        JScrollPane pan = new JScrollPane(area);
        pan.setPreferredSize(new Dimension(450, 200));
        mainPanel.add(pan, BorderLayout.CENTER);
        
        JPanel butPanel = createButtonPanel();
        mainPanel.add(butPanel, BorderLayout.SOUTH);
        
        getContentPane().add(mainPanel);
        // The added listener also disposes on close, matching DISPOSE_ON_CLOSE.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                e.getWindow().dispose();
            }
        });
        
        pack();
        setLocationRelativeTo(getOwner());
    }
    
    /**
     * Creates and returns button panel with OK button.
     * @return button panel
     */
    private JPanel createButtonPanel() {
        JPanel buttons = new JPanel();
        JButton okButton = new JButton("OK");
        // This OK goes through actionPerformed, which sets isConfirmed and disposes, because there
        // is no folder to validate.
        okButton.addActionListener(this);
        okButton.setDefaultCapable(true);
        buttons.add(okButton);
        return buttons;
    }

    
    /**
     * Shows dialog suggesting query refreshment.
     * @param defValue default value
     * @param caption query caption
     * @param isEdit whether it is editings query
     * @return dialog result
     */
    public String showQueryDialog(String defValue, String caption, boolean isEdit) {
        // Returns the field text whichever button closed the dialog, so callers must use isCancel
        // to detect Cancel.
        JPanel content = new JPanel(new BorderLayout());
        text = new ClarkTextField(40);
        if (defValue != null && !defValue.equals(""))
            text.setText(defValue);
        JPanel buttons = new JPanel();
        // The command "OK refresh" is not "OK", so this button leaves isConfirmed false and only
        // copies the checkbox state.
        JButton okButton = new JButton("OK refresh");
        okButton.addActionListener(this);
        okButton.setDefaultCapable(true);
        buttons.add(okButton);
        JButton noButton = new JButton("Cancel");
        noButton.addActionListener(this);
        buttons.add(noButton);
        JPanel inPanel = new JPanel(new BorderLayout());
        inPanel.add(text, BorderLayout.CENTER);
        inPanel.add(new JLabel(caption), BorderLayout.NORTH);
        inPanel.setBorder(new EmptyBorder(3, 7, 5, 5));
        content.add(inPanel, BorderLayout.NORTH);
        content.add(new JLabel(ClarkRuntime.getJarLoader().loadPic("resources/pic/que.gif")), BorderLayout.WEST);
        content.add(buttons, BorderLayout.SOUTH);
        content.setBorder(new EmptyBorder(2, 5, 2, 5));
//        add checkbox asking whether to refresh the service
        JPanel p = new JPanel(new BorderLayout());
        // The checkbox starts checked, so refresh is requested unless the user clears it.
        item = new JCheckBox("Refresh service on creation", true);
        // When not editing, isEdit is false here, so isRefreshNeeded is reset to false until "OK
        // refresh" sets it from the checkbox.
        if (isEdit){
            this.setRefreshNeededOnEdit(isEdit);
        }                
        else{
            this.setRefreshNeeded(isEdit);
        }    
        p.setBorder(BorderFactory.createTitledBorder("Refresh"));        
        p.add(item, BorderLayout.WEST);
        content.add(p, BorderLayout.CENTER);
        getContentPane().add(content);
        pack();
        setLocationRelativeTo(getOwner());
        text.requestFocus();
        setVisible(true);

        return text.getText();
    }
    
    /**
     * Shows dialog allowing user to input search query.
     * @param message message
     * @param defText default text
     * @param root root element
     * @param defChoice default choise
     * @param chText text of choise
     * @return dialog result
     */
    public String showDialog(String message, String defText, Element root,
      String defChoice, String chText) {
        // Kept for the ChooseFolder dialog opened by Change Folder.
        this.root = root;
        JPanel content = new JPanel(new BorderLayout());
        text = new ClarkTextField(40);
        if (defText != null) {
            text.setText(defText);
            // Selecting the default text lets typing replace it outright.
            text.selectAll();
        }
        JPanel buttons = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.setDefaultCapable(true);
        buttons.add(okButton);
        // The Skip button is always created but added only when showSkipButton is set.
        JButton skipButton = new JButton("Skip");
        skipButton.addActionListener(this);
        if (showSkipButton) {
            buttons.add(skipButton);
        }
        JButton noButton = new JButton("Cancel");
        noButton.addActionListener(this);
        buttons.add(noButton);
        JPanel inPanel = new JPanel(new BorderLayout());
        inPanel.add(text, BorderLayout.CENTER);
        inPanel.add(new JLabel(message), BorderLayout.NORTH);
        inPanel.setBorder(new EmptyBorder(3, 7, 5, 5));
        content.add(inPanel, BorderLayout.CENTER);
        content.add(new JLabel(ClarkRuntime.getJarLoader().loadPic("resources/pic/que.gif")),
          BorderLayout.WEST);
        content.add(buttons, BorderLayout.SOUTH);
        content.setBorder(new EmptyBorder(2, 5, 2, 5));
        // The folder row appears only when a default choice is given.
        if (defChoice != null){
                    JPanel chs = new JPanel(new GridLayout(3,1));
                    //the first panel has a header
                    chs.add(new JLabel(chText));
                    folder = new ClarkTextField(40);
                    // Read-only, so only the Change Folder handler can change the folder text.
                    folder.setEditable(false);
                    folder.setText(defChoice);
                    chs.add(folder);
//                  if this is indexing or search process Change folder should be unavailable 
                    if (!MenuCommandHandler.isIndexingSchema && !MenuCommandHandler.isSearchQuery){
                    JButton changeFolder = new JButton("Change Folder");
                    changeFolder.addActionListener(this);
                    chs.add(changeFolder);
                    }
                    inPanel.add(chs,BorderLayout.SOUTH);
        }
        getContentPane().add(content);
        pack();
        setLocationRelativeTo(getOwner());
        this.getRootPane().setDefaultButton(okButton);
        text.requestFocus();
        // Modal, so this call blocks until actionPerformed disposes the dialog.
        setVisible(true);
        
        if (isConfirmed) {
            // The folder text is copied into choice only on confirmation, for getChoice to return.
            if (folder != null){
                this.choice = folder.getText();
            }
            return text.getText();
        } else {
            // Cancel, Skip and closing the window all give null.
            return null;
        }
    }
    
    /**
     * Shows dialog with three labelled input fields.
     * @param msg1 label of the first field
     * @param msg2 label of the second field
     * @param msg3 label of the third field
     * @return dialog result
     */
    public String[] showLuceneDialog(String msg1, String msg2, String msg3) {
        
        // Three labelled fields in a GridBag grid: labels in column 0 and fields in column 1, on
        // rows 0 to 2.
        JPanel content = new JPanel(new BorderLayout());
        text = new ClarkTextField(40);
        ClarkTextField textAdditional = new ClarkTextField(40);
        ClarkTextField field = new ClarkTextField(40);
        
        JPanel buttons = new JPanel();
        
        JButton okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.setDefaultCapable(true);
        buttons.add(okButton);
        
        JButton noButton = new JButton("Cancel");
        noButton.addActionListener(this);
        buttons.add(noButton);
        
        JPanel inPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.BOTH;
        
        inPanel.add(new JLabel(msg1), c);
        c.gridx = 1;
        inPanel.add(text, c);
        
        c.gridx = 0;
        c.gridy = 1;        
        inPanel.add(new JLabel(msg2), c);
        c.gridx = 1;
        inPanel.add(textAdditional, c);
        
        c.gridx = 0;
        c.gridy = 2;
        inPanel.add(new JLabel(msg3), c);
        c.gridx = 1;
        inPanel.add(field, c);
        
        inPanel.setBorder(new EmptyBorder(3, 7, 5, 5));
        content.add(inPanel, BorderLayout.CENTER);
        content.add(new JLabel(ClarkRuntime.getJarLoader().loadPic("resources/pic/que.gif")), BorderLayout.WEST);
        content.add(buttons, BorderLayout.SOUTH);
        content.setBorder(new EmptyBorder(2, 5, 2, 5));
        
        getContentPane().add(content);
        pack();
        setLocationRelativeTo(getOwner());
        this.getRootPane().setDefaultButton(okButton);
        text.requestFocus();
        setVisible(true);
        
        // The array follows the order msg1, msg2, msg3; unconfirmed gives null.
        if (isConfirmed) {
            String[] res = new String[3];
            res[0] = text.getText();
            res[1] = textAdditional.getText();
            res[2] = field.getText();
            return res;
        } else {
            return null;
        }
    }
    
    /**
     * Called when user choose something.
     * @param e event
     */
    public void actionPerformed(ActionEvent e) {
        // Cancel only sets the flag here, then falls through to clear isConfirmed and dispose.
        if (e.getActionCommand().equals("Cancel")) {
            isCancel = true;
        }
        // Converts the shown folder to an XPath, resolves it to a tree path in the document index,
        // and opens ChooseFolder there with the stored root and toolID. Results are read after its
        // setVisible returns.
        if (e.getActionCommand().equals("Change Folder")){
            String currentFolder = folder.getText();            
            String defGroup = DocumentUtils.local2XPath(currentFolder);
            Element fileIndex = DocumentManager.getManager().getIndex();
            TreePath tpDefGroup = DocumentUtils.stringToTreePath(defGroup, fileIndex);            
            ChooseFolder fol = new ChooseFolder(this, this.root, tpDefGroup, this.toolID);
            fol.setVisible(true);
            // Reloads the index when the chooser reports changes.
            if (fol.getNeedsUpdate()) {
                DocumentManager.getManager().updateIndex();
            }
            String folderPath = fol.path;
            if (folderPath != null){                
                String corpusName = DocumentManager.getManager().getCorpusName(fol.getSelectedGroupNode());
                // Paths already prefixed with "[corpus]" are kept as is; others are rebuilt by
                // SIProvider. For corpus A, "[A]/x" stays unchanged, while "x" goes through
                // getQueryFolder("A", "x").
                String strCheck  ="[" + corpusName +"]";                
                if (!folderPath.startsWith(strCheck)) {
                    folder.setText(SIProvider.getQueryFolder(corpusName, folderPath));
                } else {
                    folder.setText(folderPath);
                }                                                                        
            }
            // Returns without disposing, so the main dialog stays open.
            return;
        }
        // Only the exact "OK" confirms; "Skip", "Cancel" and "OK refresh" leave it false.
        isConfirmed = e.getActionCommand().equals("OK");
        
        if (isConfirmed && folder != null) {
            String corpusName = DocumentManager.getManager().getCorpusName(folder.getText());
            // A folder with no corpus is rejected, and the dialog stays open for another choice.
            if (corpusName == null) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                  "The group 'Corpuses' is a system group \nand can not be used. \nPlease select another one.",
                  "Forbidden group", JOptionPane.ERROR_MESSAGE);
                isConfirmed = false;
                return;
            }
        }
        if (e.getActionCommand().equals("OK refresh") && item != null){   
            this.setRefreshNeeded(item.isSelected());
        }    
        // Disposing ends the blocking setVisible in whichever show method opened the dialog.
        dispose();
    }
    
    /**
     * Gets dialog choice.
     * @return choice
     */
    public String getChoice() {
        // Also makes the folder field editable, so the folder field must exist (showDialog called
        // with a non-null defChoice).
        folder.setEditable(true);
        return choice;
    }
    
    /**
     * Returns true if dialog was confirmed.
     * @return true if dialog was confirmed
     */
    public boolean isConfirmed() {
        return isConfirmed;
    }
    
    /**
     * Returns true if dialog was canceled.
     * @return true if dialog was canceled
     */
    public boolean isCancel() {
        return isCancel;
    }

    public void setToolID(int toolID){
        this.toolID = toolID;
    }

}
