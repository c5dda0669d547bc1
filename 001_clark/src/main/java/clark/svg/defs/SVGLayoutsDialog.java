/*
 * Lets the user edit graphical tree layouts that are stored in the file "graphlay.mem" under the
 * work path. Layouts are read into a Vector that stays index-aligned with the combo box. Choosing
 * a layout makes showLayout build fresh table models for its rules and links, and actionPerformed
 * sends each button to its editor dialog and sets the modified flag. On OK the roots XPath is
 * checked by checkRootsDef; if anything changed, updateLayouts rewrites the file and pushes the
 * list to Memory. The preview paints the clicked rule's shape with sample text, shrinking the font
 * until it fits.
 */
package clark.svg.defs;

import clark.common.ClarkComboBox;
import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.svg.layout.LayoutLinkRec;
import clark.svg.layout.LayoutRec;
import clark.svg.layout.SVGLayoutManager;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Graphical layouts manager dialog.
 */

public class SVGLayoutsDialog extends JDialog implements ActionListener {
    
    // the lines rules
    
    private JTable table;
    
    // the preview label
    
    private JLabel preview;
    
    // the set of layouts
    
    private JComboBox layoutChooser;
    
    // the joining - arcs rules
    
    private JTable linksTable;
        
    // all the available layouts
    
    private Vector<SVGLayoutManager> allLayouts;
    
    // the selected layout on the main combo-box
    
    private int selectedLayout;
    
    // the index of the shown row in preview
    
    private int showRow = -1;
    
    // local changes already applied to local structures
    // (needs to be updated intristically)
    
    private boolean modified = false;
    
    // the roots def
    
    private ClarkComboBox rootsField;
    
    // is graphical environment loaded

    private static boolean isGraphEnvLoaded = false;
    
    /**
     * Builds the panels top to bottom and then selects index 0 while selectedLayout is -1. The
     * action event fired by setSelectedIndex reaches actionPerformed, which skips the roots check
     * for this first time and calls showLayout(0) to fill both tables.
     */
    public SVGLayoutsDialog() {
        
        // The dialog is modal and owned by the main editor frame, so whoever calls
        // setVisible(true) blocks until OK or Cancel calls dispose.
        super(ClarkEditor.clarkFrame, "Graphical Tree Layouts", true);
        
        // load the layouts
        
        allLayouts = new Vector<SVGLayoutManager>();
        // loadLayouts always leaves at least one entry, the default layout, so setSelectedIndex(0)
        // at the end of the constructor has an item to select.
        loadLayouts(allLayouts);
        
        // the main panel
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        // the layout chooser
        
        JPanel topPanel = new JPanel();
        
        topPanel.setBorder(BorderFactory.createTitledBorder("Layouts"));
        
        topPanel.add(new JLabel("Available Layouts : "));
        layoutChooser = new JComboBox();
        layoutChooser.setPreferredSize(new Dimension(270,25));
        // Items are added in Vector order, so a combo index equals an allLayouts index; the New
        // Layout and Remove Layout branches change both lists together to keep this true.
        for (int i = 0; i < allLayouts.size(); i++)
            layoutChooser.addItem(allLayouts.get(i).name);
        // The listener is attached only after the items are added, so filling the combo cannot
        // call actionPerformed before the tables exist.
        layoutChooser.addActionListener(this);
        
        topPanel.add(layoutChooser);
        
        mainPanel.add(topPanel);
        
        // the central panel
        
        JPanel centralPanel = new JPanel(new BorderLayout());
        
        centralPanel.setBorder(BorderFactory.createTitledBorder("Rules"));
        
        table = new JTable();
        
        // show the preview of the clicked row
        
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only left-button presses change the preview. rowAtPoint returns -1 for a press
                // below the last row, which makes constructShape paint the background only.
                if ((e.getModifiers() & MouseEvent.BUTTON1_MASK)!=0)
                    updatePreview(((JTable)e.getComponent()).rowAtPoint(e.getPoint()));
            }
        });
        
        // Single selection matches the Edit and Remove branches, which read only getSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        centralPanel.add(new JScrollPane(table),BorderLayout.CENTER);
        
        // the buttons
        
        JPanel upperRight = new JPanel(new GridLayout(3,1,3,3));
        
        JButton newButton = new JButton("New Rule");
        newButton.addActionListener(this);
        upperRight.add(newButton);
        
        JButton editButton = new JButton("Edit Rule");
        editButton.addActionListener(this);
        upperRight.add(editButton);
        
        JButton removeButton = new JButton("Remove Rule");
        removeButton.addActionListener(this);
        upperRight.add(removeButton);
        
        JPanel bufferRulesControl = new JPanel();
        bufferRulesControl.add(upperRight);
        
        centralPanel.add(bufferRulesControl,BorderLayout.EAST);
        
        mainPanel.add(centralPanel,BorderLayout.CENTER);
        
        // the lines join definition panel
        
        JPanel arcsPanel = new JPanel(new BorderLayout());
        
        arcsPanel.setBorder(BorderFactory.createTitledBorder("Links"));
        
        linksTable = new JTable();
        
        arcsPanel.add(new JScrollPane(linksTable),BorderLayout.CENTER);
        
        // the buttons
        
        JPanel linksControl = new JPanel(new GridLayout(3,1,3,3));
        
        JButton newLineBut = new JButton("New Link");
        newLineBut.addActionListener(this);
        linksControl.add(newLineBut);
        
        JButton editLineBut = new JButton("Edit Link");
        editLineBut.addActionListener(this);
        linksControl.add(editLineBut);
        
        JButton remLineBut = new JButton("Remove Link");
        remLineBut.addActionListener(this);
        linksControl.add(remLineBut);
        
        JPanel bufferLinksControl = new JPanel();
        bufferLinksControl.add(linksControl);
        
        arcsPanel.add(bufferLinksControl, BorderLayout.EAST);
        
        mainPanel.add(arcsPanel);
        
        // the roots definition + the preview
        
        JPanel rootsAndPreviewPanel = new JPanel(new BorderLayout());
        
        JPanel rootsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        rootsPanel.setBorder(BorderFactory.createTitledBorder("Structure roots definition"));
        
        rootsPanel.add(new JLabel("XPath:"));
        
        rootsField = new ClarkComboBox();
        rootsField.setPreferredSize(new Dimension(300, 23));
        rootsPanel.add(rootsField);
        
        rootsAndPreviewPanel.add(rootsPanel, BorderLayout.CENTER);
        
        // the preview
        
        JPanel previewPanel = new JPanel();
        
        previewPanel.setBorder(BorderFactory.createTitledBorder("Preview"));
        
        // Anonymous label whose paint first runs the normal label painting and then draws the
        // selected rule's preview on top through constructShape.
        preview = new JLabel() {
            
            public void paint(Graphics g) {
                super.paint(g);
                constructShape((Graphics2D)g);
            }
        };
        
        // At 70x40, constructShape's insets of 7 and 9 pixels per side leave a 56x22 area for the
        // sample shape.
        preview.setPreferredSize(new Dimension(70,40));
        previewPanel.add(preview);
        
        rootsAndPreviewPanel.add(previewPanel,BorderLayout.EAST);
        
        mainPanel.add(rootsAndPreviewPanel);
        
        // the actions
        
        JPanel bottomPanel = new JPanel();
        
        JButton newLBut = new JButton("New Layout");
        newLBut.addActionListener(this);
        bottomPanel.add(newLBut);
        
        JButton remLBut = new JButton("Remove Layout");
        remLBut.addActionListener(this);
        bottomPanel.add(remLBut);

        bottomPanel.add(new JLabel("   "));
        
        JButton optBut = new JButton("Options");
        optBut.addActionListener(this);
        bottomPanel.add(optBut);
        
        bottomPanel.add(new JLabel("   "));
        
        JButton okBut = new JButton("OK");
        okBut.addActionListener(this);
        bottomPanel.add(okBut);
        
        JButton noBut = new JButton("Cancel");
        noBut.addActionListener(this);
        bottomPanel.add(noBut);
        
        mainPanel.add(bottomPanel,BorderLayout.SOUTH);
        
        // signal that no layout was selected
        
        selectedLayout = -1;
        
        // show the first layout
                
        layoutChooser.setSelectedIndex(0);
        
        // back to common job
        
        getContentPane().add(mainPanel);
        pack();
        setSize(600,500);
        setLocationRelativeTo(getOwner());
    }
    
    private static void loadLayouts(Vector<SVGLayoutManager> allLayouts) {
        
        Document doc = null;
        
        try {
            // Any exception while loading leaves doc null, which falls through to the single
            // default layout below.
            doc = Loader.loadDocumentAux(ClarkRuntime.getWorkPath()+'/'+"graphlay.mem",null,(short) 2,true);
            
        }catch (Exception z) {
        }
        
        if (doc == null) {
            resetLayouts(allLayouts);
            return;
        }
        
        // Only direct children of the root element named svglayout are read. An element whose
        // SVGLayoutManager constructor throws is skipped without notice.
        NodeList ls = doc.getDocumentElement().getChildNodes();
        
        boolean defaultFound=false;
        
        for (int i = 0; i < ls.getLength(); i++) {
            
            if (ls.item(i).getNodeType()==Node.ELEMENT_NODE &&
                ls.item(i).getNodeName().equals("svglayout"))
                
                try {
                    SVGLayoutManager man = new SVGLayoutManager((Element)ls.item(i));
                    if (man.name.equals("Default Graphical Layout")) defaultFound=true;
                    allLayouts.add(man);
                }catch (Exception e) {}
        }
        
        // If the file has no layout with the default name, a fresh one is put at index 0. A
        // default found in the file keeps the position it had there.
        if (!defaultFound) {
            SVGLayoutManager mann = new SVGLayoutManager();
            mann.name = "Default Graphical Layout";
            allLayouts.add(0,mann);
        }
    }
    
    /**
     * Static variant for callers that look layouts up by name. If two loaded layouts share a name,
     * the later one in the list replaces the earlier one in the map.
     */
    public static HashMap<String, SVGLayoutManager> loadLayouts() {
        
        Vector<SVGLayoutManager> buffer = new Vector<SVGLayoutManager>();
        
        loadLayouts(buffer);
        
        HashMap<String, SVGLayoutManager> res = new HashMap<String, SVGLayoutManager>(buffer.size());
        
        for (int i = 0; i < buffer.size(); i++) {
            
            SVGLayoutManager man = buffer.get(i);
            res.put(man.name,man);
        }
        
        return res;
    }
    
    /**
     * Fallback used when the file cannot be loaded: the list ends up holding exactly one default
     * layout.
     */
    private static void resetLayouts(Vector<SVGLayoutManager> allLayouts) {
        
        allLayouts.clear();
        SVGLayoutManager mann = new SVGLayoutManager();
        mann.name = "Default Graphical Layout";
        allLayouts.add(mann);
    }
    
    /**
     * Writes a new graphInfo document with one child per layout, in Vector order, over
     * graphlay.mem. A failed write is ignored, and Memory is updated in either case.
     */
    private void updateLayouts() {
        
        Document doc = DOMFactory.getEmptyDocument(null);
        Element root = doc.createElement("graphInfo");
        doc.appendChild(root);
        
        for (int i = 0; i < allLayouts.size(); i++) {
            
            Element layEl = allLayouts.get(i).createDom(doc);
            root.appendChild(layEl);
        }
        
        try {
            new DOMPrinter().printDOM(root,ClarkRuntime.getWorkPath()+'/'+"graphlay.mem",null,null,(short) 2,true);
        }catch (Exception e) {}
        
        // force memory update too
        
        Memory.getMemory().updateGraphLayouts(allLayouts);
    }
    
    /**
     * The combo box is matched by event source; buttons are matched by action command, which is
     * their label text, so renaming a button requires changing the matching string here.
     */
    public void actionPerformed(ActionEvent e) {
        
        // first - check the layout changed
        
        if (e.getSource() == layoutChooser) {
            
            // Reselecting the current index does nothing. This also ends the re-entrant event
            // caused when checkRootsDef puts the chooser back on the previous layout.
            if (selectedLayout == layoutChooser.getSelectedIndex())
                return;
            
            // check the roots def is ok (do not check for the 1st time)
            
            if (selectedLayout != -1 && !checkRootsDef(selectedLayout))
                return;
            
            // selectedLayout moves only after the previous layout's roots text has been accepted,
            // so a rejected switch leaves it pointing at the layout still shown.
            selectedLayout = layoutChooser.getSelectedIndex();
            
            showLayout(layoutChooser.getSelectedIndex());
            showRow = -1;
            return;
        }
        
        // query the options
        
        if (e.getActionCommand().equals("Options")) {
            
            // Repaint afterwards because constructShape reads the background colour and antialias
            // setting from SysInfo on every paint.
            new SVGOptionsDialog(this).setVisible(true);
            preview.repaint();
            return;
        }
        
        // cancel
        
        if (e.getActionCommand().equals("Cancel")) {
            
            // Cancel does not rewrite the file or call Memory, whatever the modified flag says.
            dispose();
            return;
        }
        
        // ok
        
        if (e.getActionCommand().equals("OK")) {
            
            // check the roots def is ok
            
            if (! checkRootsDef(selectedLayout)) return;
            
            // The roots check runs first because a valid changed XPath is stored in the layout and
            // sets modified, and that decides whether anything is saved.
            if (modified) updateLayouts();
            
            dispose();
            return;
        }
        
        // edit the current selected rule
        
        if (e.getActionCommand().equals("Edit Rule")) {
            
            int row = table.getSelectedRow();
            
            if (row == -1) return;
            
            // The record is handed to a modal editor. The model is updated only when the editor
            // reports both confirmation and an actual change.
            LayoutRec rec = ((LayoutTableModel)table.getModel()).getRecForRow(row);
            
            SVGLayoutEditor editor = new SVGLayoutEditor(rec,this);
            editor.setVisible(true);
            
            if (editor.isConfirmed() && editor.isModified()) {
                
                ((LayoutTableModel)table.getModel()).setRecForRow(row, editor.getResult());
                ((LayoutTableModel)table.getModel()).fireTableRowsUpdated(row,row);
                modified=true;
            }
            
            // Repaint in every case, since the edited row may be the one shown in the preview.
            preview.repaint();
            return;
        }
        
        // new rule
        
        if (e.getActionCommand().equals("New Rule")) {
            
            // A blank LayoutRec is opened in the same editor; on confirmation its result goes to
            // the model with row -1.
            LayoutRec rec = new LayoutRec();
            
            SVGLayoutEditor editor = new SVGLayoutEditor(rec,this);
            editor.setVisible(true);
            
            if (editor.isConfirmed()) {
                    ((LayoutTableModel)table.getModel()).setRecForRow(-1, editor.getResult());
                    ((LayoutTableModel)table.getModel()).fireTableRowsInserted(table.getRowCount(),table.getRowCount());
                    modified=true;
            }
            return;
        }
        
        // remove rule
        
        if (e.getActionCommand().equals("Remove Rule")) {
            
            int row = table.getSelectedRow();
            
            if (row == -1) return;
            
            // The first three table rows are fixed and cannot be removed. Removable records are
            // indexed from row 3, so selecting table row 5 removes record 2 and signals row 2 as
            // deleted.
            if (row < 3) {
                JOptionPane.showMessageDialog(this,"The selected rule can not be removed!","Restricted Rule",JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            ((LayoutTableModel)table.getModel()).removeRecAt(row-3);
            
            ((LayoutTableModel)table.getModel()).fireTableRowsDeleted(row-3,row-3);
            
            modified=true;
            return;
        }
        
        // new line
        
        if (e.getActionCommand().equals("New Link")) {
            
            // The link editor reports a cancel with a null result, so nothing is added unless
            // getResult returns a record.
            LayoutLinkRec rec = new LayoutLinkRec();
            
            SVGLinkEditor editor = new SVGLinkEditor(rec,this);
            
            editor.setVisible(true);
            
            if (editor.getResult() != null) {
                
                ((LayoutLinksTableModel)linksTable.getModel()).setRecForRow(-1,editor.getResult());
                ((LayoutLinksTableModel)linksTable.getModel()).fireTableRowsInserted
                (linksTable.getRowCount(),linksTable.getRowCount());
                modified=true;
            }
            return;
        }
        
        // edit join
        
        if (e.getActionCommand().equals("Edit Link")) {
            
            // Same flow as Edit Rule, but a non-null result from the link editor alone counts as a
            // change.
            int row = linksTable.getSelectedRow();
            
            if (row == -1) return;
            
            LayoutLinkRec rec = ((LayoutLinksTableModel)linksTable.getModel()).getRecForRow(row);
            
            SVGLinkEditor editor = new SVGLinkEditor(rec,this);
            editor.setVisible(true);
            
            if (editor.getResult() != null) {
                
                ((LayoutLinksTableModel)linksTable.getModel()).setRecForRow(row,editor.getResult());
                ((LayoutLinksTableModel)linksTable.getModel()).fireTableRowsUpdated(row,row);
                modified=true;
            }
            return;
        }
        
        // remove join
        
        if (e.getActionCommand().equals("Remove Link")) {
            
            // Links have no fixed rows, so the selected row index goes to the model unchanged.
            int row = linksTable.getSelectedRow();
            
            if (row == -1) return;
            
            ((LayoutLinksTableModel)linksTable.getModel()).removeRecAt(row);
            ((LayoutLinksTableModel)linksTable.getModel()).fireTableRowsDeleted(row, row);
            modified=true;
            return;
        }
        
        // new layout
        
        if (e.getActionCommand().equals("New Layout")) {
            
            // The first prompt starts empty and shows no warning. Each name that findLayout
            // already knows triggers the warning and a new prompt pre-filled with that name, and a
            // null reply (cancel) leaves without changes.
            String newName = "";
            
            do {
                
                if (newName.length()>0) JOptionPane.showMessageDialog(this,"Name already in use. Please, specify another one!");
                
                ClarkDialog cd = new ClarkDialog(this,"New Layout");
                
                newName = cd.showDialog("Please supply a new layout name:",newName);
                if (newName == null) return;
                
            }while(findLayout(newName)!=-1);
            
            SVGLayoutManager newMan = new SVGLayoutManager();
            newMan.name = newName;
            
            // The new layout is appended to both lists at the same index. setSelectedItem then
            // fires the chooser event, which checks the previous layout's roots and shows the new
            // one.
            allLayouts.add(newMan);
            
            layoutChooser.addItem(newName);
            layoutChooser.setSelectedItem(newName);
            modified=true;
            return;
        }
        
        // remove layout
        
        if (e.getActionCommand().equals("Remove Layout")) {
            
            // make all checks
            
            if (layoutChooser.getSelectedItem().toString().equals("Default Graphical Layout")) {
                // Removal is refused by name for the default layout, so the list can never lose it
                // and never becomes empty.
                JOptionPane.showMessageDialog(this,"The layout you are trying to remove is system protected\n"+
                "and it can not be removed!","Protected Layout",JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            if (JOptionPane.showConfirmDialog(this,"Please, confirm the removal of layout '"+layoutChooser.getSelectedItem().toString()+"'!",
            "Remove Layout",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!= JOptionPane.YES_OPTION) return;
            
            // record the position to remove in combo box
            
            int pos = layoutChooser.getSelectedIndex();
            
            // Reset so that the chooser event fired by removeItemAt skips checkRootsDef for the
            // layout being removed. Otherwise a stale index could be checked, or the guard against
            // an unchanged index could stop the next layout from being shown.
            selectedLayout = -1;
            
            // do the removal
            
            allLayouts.remove(pos);
            // The Vector entry is removed first, so when removing the selected item makes the
            // combo select another item and fire its event, showLayout indexes the already
            // shortened list.
            layoutChooser.removeItemAt(pos);
            
            modified=true;
            return;
        }
    }
    
    // check the roots definition is still valid
    
    private boolean checkRootsDef(int selectedLayout) {
        
        // Compares the field text with the stored roots. A changed text is compiled: if valid, it
        // is stored and modified is set; if not, the user is asked. Yes drops the typed text
        // without storing it and returns true, so the switch or OK goes ahead. No returns false
        // and keeps the layout and its text on screen.
        SVGLayoutManager oldMan = allLayouts.get(selectedLayout);
        
        if (!rootsField.getText().equals(oldMan.getRootsDef())) {
            
            try {
                // check the expression is valid
                
                MainXPath.compile(rootsField.getText());
                
                oldMan.setRootsDef(rootsField.getText());
                modified = true;
                
            } catch (ParseException pe) {
                
                int reply = JOptionPane.showConfirmDialog(this,"The roots definition for layout '"+oldMan.name+"'\n has been modified and it is invalid"+
                "\n(" + pe.getMessage() + ")." +
                "\nDo you want to restore the old value?","Invalid XPath Expression",JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                
                if (reply != JOptionPane.YES_OPTION) {
                    // Putting the chooser back re-enters actionPerformed, but selectedLayout still
                    // equals this index, so that call returns at once.
                    layoutChooser.setSelectedIndex(selectedLayout);
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Linear, case-sensitive exact match on name; returns -1 when no layout matches.
     */
    private int findLayout(String name) {
        
        for (int i = 0; i < allLayouts.size(); i++)
            
            if (allLayouts.get(i).name.equals(name)) return i;
        
        return -1;
    }
    
    /**
     * New models are built for each switch, and the preview row is cleared because a row number
     * from the previous layout's table means nothing in the new one.
     */
    private void showLayout(int layoutNo) {
        
        SVGLayoutManager newLayout = allLayouts.get(layoutNo);
        
        // the model for the lines
        
        LayoutTableModel model = new LayoutTableModel(newLayout);
        
        table.setModel(model);
        
        // set the roots definition
        
        rootsField.setText(newLayout.getRootsDef());
        
        table.repaint();
        
        updatePreview(-1);
        
        // the model for the joins
        
        LayoutLinksTableModel linkModel = new LayoutLinksTableModel(newLayout);
        
        linksTable.setModel(linkModel);
        linksTable.repaint();
    }
    
    /**
     * Only records the row and asks for a repaint; the drawing happens in constructShape.
     */
    private void updatePreview(int row) {
        
        showRow = row;
        preview.repaint();
    }
    
    /**
     * Always fills the background. It stops there when no row is chosen, or when the table still
     * has Swing's default model because no layout has been shown yet.
     */
    private void constructShape(Graphics2D g) {
        
        g.setColor(SysInfo.getInstance().getSVGBGColor());
        g.fillRect(0,0,preview.getWidth(), preview.getHeight());
        
        if (showRow == -1) return;
        
        // check the table holds a layout model
        
        if (!(table.getModel() instanceof LayoutTableModel)) return;
        
        // The first preview loads the graphical environment and then fills the background again
        // before drawing.
        if (!isGraphEnvLoaded) {
            loadGraphEnv();
            g.setColor(SysInfo.getInstance().getSVGBGColor());
            g.fillRect(0,0,preview.getWidth(), preview.getHeight());
        }
        
        LayoutRec rec = ((LayoutTableModel)table.getModel()).getRecForRow(showRow);
        
        if (SysInfo.getInstance().isSVGAntialise())
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // The shape is inset 7 pixels left and right and 9 top and bottom; for a 70x40 label it
        // sits at (7,9) and is 56x22.
        SVGShape sh = rec.createShape(7, 9, preview.getWidth() - 14, preview.getHeight() - 18);
        
        sh.draw(g);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        
        // the sample text
        
        SVGText txt = new SVGText();
        txt.text = "AaBbCc";
        txt.setColor(rec.textCol);
        
        // resize font to fit the shape
        
        int fSize = rec.fontSize;
        
        // The base font is built from the record's name, style and size the first time and kept on
        // the record for later paints.
        if (rec.font == null) rec.font = new Font(rec.fontName, rec.fontStyle, rec.fontSize);
        
        int txtLen = 0;
        int txtHeight = 0;
        
        // Measures the sample text at fSize, then lowers fSize by one point. The loop ends once
        // width plus 10 fits the shape width and two thirds of the text height fits its height.
        // For example, text 50 pixels wide in a 56-pixel shape needs 60 and fails, so the next
        // pass tries one point smaller. Because txt.font is set before the decrement, the text
        // keeps the last font that was measured, which is the one that fitted.
        do {
            Font testFont = rec.font.deriveFont(rec.fontStyle, fSize);
            
            txt.font = testFont;
            
            FontMetrics fms = preview.getFontMetrics(testFont);
            
            txtLen = SwingUtilities.computeStringWidth(fms,txt.text);
            txtHeight = fms.getMaxDescent()+fms.getMaxAscent();
            
            txt.setWidth(txtLen);
            txt.setHeight(txtHeight);
            txt.descent = fms.getMaxDescent();
            
            // try a smaller font next
            
            fSize--;
            
        }while(txtLen + 10 > sh.getWidth() || txtHeight*2/3 > sh.getHeight());
            
            // Centres the text horizontally. The y value is the shape's vertical centre plus half
            // the text height, with the stored descent kept next to it.
            txt.setX(sh.getX() + sh.getWidth()/2 - txt.getWidth()/2);
            txt.setY(sh.getY() + sh.getHeight()/2 + txt.getHeight()/2);
            
            txt.draw(g);
    }
    
    // load the graphical environment
    
    public static void loadGraphEnv() {
        
        // load only once
        
        if (isGraphEnvLoaded) return;
        
        // Shows a status message, sets the flag before the work so later calls return at once, and
        // asks for metrics of a 12-point Arial font through an empty label. The result is
        // discarded, so the call only exercises font loading before the status is cleared.
        ClarkEditor.clarkFrame.setStatus("Loading graphical environment");
        
        isGraphEnvLoaded = true;
        Font fff = new Font("Arial",Font.PLAIN,12);
        
        JLabel emptyLabel = new JLabel();
        
        FontMetrics fms = emptyLabel.getFontMetrics(fff);
        ClarkEditor.clarkFrame.clearStatus();
    }
    
}
