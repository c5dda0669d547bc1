/*
 * A modal dialog for editing, for one DTD, the display pattern and color that the XML tree shows
 * for each element. It loads the DTD's TreeLayoutManager from Memory, or creates an empty one, and
 * wraps it in a TreeTableModel that backs the JTable. On OK it pushes any open cell edit into the
 * model, and only if something changed does it write the model into the manager, store and dump
 * it, and reload the active tree when that tree's document uses the same DTD. Export writes the
 * table plus the three options as an XML file, and Import hands a loaded XML document back to the
 * model.
 */
package clark.editor.XMLTree.layout;

import clark.common.ClarkFileChooser;
import clark.common.ClarkRuntime;
import clark.common.UnifiedTableModel;
import clark.dialogs.DialogUtils;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TreeLayoutEditor extends JDialog implements ActionListener {
    /**
     * Bound to the layout field; its updateLayout call on OK is what writes the edited rows back
     * into the manager.
     */
    private TreeTableModel model;
    private TreeLayoutManager layout;
    protected JCheckBox enabledCh;
    protected JCheckBox keepToolTipCh;
    private String dtdName;
    private JTable table;
    
    protected JComboBox graphSel;
    protected JCheckBox useGraphSel;

    public TreeLayoutEditor(String dtdName_) {
        super(ClarkEditor.clarkFrame, "Tree Layout Editor [DTD:"+dtdName_+"]", true);

        dtdName = dtdName_;
        // Memory keeps at most one layout per DTD name, and null means none is stored yet. The
        // blank manager created here is only saved later if it ends up with rows or a graphical
        // layout name.
        layout  = Memory.getMemory().getDTDTreeLayout(dtdName);
        if(layout == null)
            layout = new TreeLayoutManager();

        model = new TreeTableModel(dtdName, layout);

        // --- create visual components ---

        // main panel
        JPanel mainPanel = new JPanel(new BorderLayout());

        // Header
        JPanel header = new JPanel();
        enabledCh = new JCheckBox("Enable Layout", layout.isEnabled());
        JButton instrBut = new JButton("Instructions");
        instrBut.addActionListener(this);
        JButton viewBut = new JButton("View Macros");
        viewBut.addActionListener(this);
        header.add(enabledCh);
        header.add(instrBut);
        header.add(viewBut);

        // Table
        DefaultTableCellRenderer colorRenderer =
          new DefaultTableCellRenderer() {
            // Column 3 cells hold JLabels whose background carries the chosen color. The renderer
            // copies that background and the label text. On white it uses gray text and on any
            // other color white text, so the text stays readable.
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                Component comp = super.getTableCellRendererComponent(table, value,
                                                   isSelected, hasFocus, row,  column);

                if(column == 3) {
                    JLabel lab = (JLabel) value;
                    setBackground(lab.getBackground());
                    if(lab.getBackground() == Color.white)
                        setForeground(Color.gray);
                    else
                        setForeground(Color.white);
                    setText(lab.getText());
                }

                return comp;
            }
          };

        table  = new JTable(model);
        // This renderer applies to every column whose model class is JLabel. The column == 3 check
        // limits the color handling to the color column.
        table.setDefaultRenderer(JLabel.class, colorRenderer);

        table.setCellSelectionEnabled(false);

        ClarkTextField cellEditor = ClarkTextField.createTableField();
        cellEditor.enableXPathAware(true);

        // Column 2 holds the pattern text. An XPath-aware field is used because patterns embed
        // XPath between braces.
        table.getColumnModel().getColumn(2)
                .setCellEditor(new DefaultCellEditor(cellEditor));

        // The model supplies the color chooser component. A single click opens it instead of the
        // default double click.
        table.getColumnModel().getColumn(3)
                .setCellEditor(new DefaultCellEditor(model.getEditor()));

        ((DefaultCellEditor) table.getColumnModel().getColumn(3)
                .getCellEditor()).setClickCountToStart(1);

        // Columns 0, 1 and 3 get fixed caps of 30, 120 and 100 pixels, so column 2 (the pattern)
        // absorbs any extra width.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.getColumnModel().getColumn(0).setPreferredWidth(30);
        table.getColumnModel().getColumn(1).setMaxWidth(120);
        table.getColumnModel().getColumn(1).setPreferredWidth(120);
        table.getColumnModel().getColumn(3).setMaxWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(100);
        table.getTableHeader().setReorderingAllowed(false);
        table.setRowHeight(22);

        // Footer
        JPanel controlPanel = new JPanel(new GridLayout(2,1));
        JPanel buttons = new JPanel();
        JButton okBut = new JButton("OK");
        okBut.addActionListener(this);
        getRootPane().setDefaultButton(okBut);
        buttons.add(okBut);
        JButton noBut = new JButton("Cancel");
        noBut.addActionListener(this);
        buttons.add(noBut);
        
        buttons.add(new JLabel("   "));
        
        JButton impBut = new JButton("Import");
        impBut.addActionListener(this);
        buttons.add(impBut);
        JButton expBut = new JButton("Export");
        expBut.addActionListener(this);
        buttons.add(expBut);
        
        keepToolTipCh = new JCheckBox("Preserve ToolTip", layout.isOriginalToolTip());
        keepToolTipCh.addActionListener(this);
       
        // graphical layout
        JPanel optPanel = new JPanel();
        optPanel.add(keepToolTipCh);
        
        optPanel.add(new JLabel("  "));
        
        // Starts ticked only when the stored layout already names a graphical layout.
        useGraphSel = new JCheckBox("Graphical layout:", layout.getGraphLayout() != null);
        useGraphSel.addActionListener(this);
        optPanel.add(useGraphSel);
        
        graphSel = new JComboBox();
        // The blank entry at index 0 stands for "no graphical layout". OK reads index 0 as null,
        // so real names start at index 1.
        graphSel.addItem("  ");
        for(String name:Memory.getMemory().getGraphLayoutNames())
            graphSel.addItem(name);
        graphSel.setEnabled(useGraphSel.isSelected());
        // For a non-editable JComboBox, setSelectedItem ignores a name that is not in the list. A
        // stored name that Memory no longer offers therefore leaves the blank entry selected.
        if(layout.getGraphLayout() != null)
            graphSel.setSelectedItem(layout.getGraphLayout());
        optPanel.add(graphSel);
        
        controlPanel.add(optPanel);
        controlPanel.add(buttons);        

        // --- compose main panel ---
        mainPanel.add(header, BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(table), BorderLayout.CENTER);
        mainPanel.add(controlPanel, BorderLayout.SOUTH);

        // --- show dialog ---
        getContentPane().add(mainPanel);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Dispatches on the action command, which for these buttons and checkboxes is their label
     * text, so renaming a label means changing the matching string here. The "Preserve ToolTip"
     * checkbox also reaches this method but matches no branch.
     */
    public void actionPerformed(ActionEvent e) {
        // Ok
        if(e.getActionCommand().equals("OK")) {
            int row, col;
            //if table is in an editting state update actual table value
            if(table != null) {
                // Pressing OK does not stop an open cell editor, so the editing cell's editor
                // value is pushed into the model first. Otherwise text still being typed would be
                // lost.
                row = table.getEditingRow();
                col = table.getEditingColumn();
                if(row != -1 && col != -1 && table.getCellEditor(row, col) != null) {
                    Object ob = table.getCellEditor(row, col).getCellEditorValue();

                    model.setValueAt(ob, row, col);
                    model.fireTableCellUpdated(row, col);
                }
            }
            
            String newGraphLayout = null;
            // Stays null when the checkbox is unticked or the blank entry is selected. Either way
            // the graphical layout is cleared on save.
            if(useGraphSel.isSelected() && graphSel.getSelectedIndex() > 0) {
                newGraphLayout = graphSel.getSelectedItem().toString();                  
            }
            
            // read data from table model
            boolean isGraphLayoutChanged = (layout.getGraphLayout() == null)
                                ? newGraphLayout != null
                                : !layout.getGraphLayout().equals(newGraphLayout);
            
            boolean needsReload = false;
            // When none of the table data, the two flags or the graphical layout changed, nothing
            // is written and no reload happens; the dialog just closes.
            if(model.isDataModified() || enabledCh.isSelected() !=layout.isEnabled() ||
               keepToolTipCh.isSelected() != layout.isOriginalToolTip() || isGraphLayoutChanged) {
                // if error updating model, then do not close window
                if(!model.updateLayout(null))
                  return;
                
                needsReload = true;
                layout.setEnabled(enabledCh.isSelected());
                layout.setOriginalToolTip(keepToolTipCh.isSelected());
                layout.setGraphLayout(newGraphLayout);
                // A layout with no rows and no graphical layout is dropped, so Memory does not
                // keep an empty entry.
                if(layout.getLength() == 0 && newGraphLayout == null)
                    layout = null;
                // Stores when there is a layout to keep, or when an older one is stored and must
                // be replaced by null. If the new layout is empty and none was stored, Memory is
                // left untouched.
                if(layout != null || Memory.getMemory().getDTDTreeLayout(dtdName) != null) {
                    Memory.getMemory().updateDTDTreeLayout(dtdName, layout);
                    Memory.getMemory().dumpDTD(dtdName);
                }

            }
            
            // close dialog
            dispose();
            if(needsReload) {
                Long current = Memory.getMemory().getCurrent();
                // getCurrent is null when no document is open. The tree reloads only if the
                // current document's DTD is the one being edited.
                if(current != null && Memory.getMemory().getDocumentDTDName(current).equals(dtdName))
                    ClarkEditor.clarkFrame.treeDesktop.getActiveTree().reloadTreeLayout(); // a layout new to the DTD reaches the tree too
            }
        }
        // Cancel
        else if(e.getActionCommand().equals("Cancel")) {
            dispose();
        }
        else if(e.getActionCommand().equals("Instructions")) {
            showInstrictions();

        } else if(e.getActionCommand().equals("View Macros")) {
            viewKeys();
        } else if (e.getActionCommand().equals("Export")) {            
            exportLayout();
        } else if(e.getActionCommand().equals("Import")) {
            importLayout();
        } else if (e.getActionCommand().equals("Graphical layout:")) {
            graphSel.setEnabled(useGraphSel.isSelected());           
        }
        
    }

    /**
     * Exports the current table state, including edits not yet saved with OK, as an XML document.
     * The root gets "active" and "keepTooltip" set to "y" or "n", plus "graphLay" whenever its
     * checkbox is ticked, using whatever entry is shown.
     */
    private void exportLayout() {
        ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastExportFileDirectory(), "Save", "Export DTD Tree Layout", SysInfo.getInstance().getOutEncoding());
        int choice = fd.showDialog(this, "Save");
        if(choice != JFileChooser.APPROVE_OPTION)
            return;
        SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());

        Document doc = DOMFactory.getEmptyDocument(null);
        Element root = model.produceDOM(doc);
        root.setAttribute("active", enabledCh.isSelected()?"y":"n");
        root.setAttribute("keepTooltip", keepToolTipCh.isSelected()?"y":"n");
        if(useGraphSel.isSelected())
            root.setAttribute("graphLay", 
                              graphSel.getSelectedItem().toString());

        ClarkEditor.clarkFrame.setStatus("Saving DTD Tree Layout");

        // The encoding is the id of the file filter the user picked. It is also kept as the
        // default output encoding for the next save.
        short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
        SysInfo.getInstance().setOutEncoding(encoding);
        
        String result; // result dialog message
        // An I/O or printing failure is caught. The user sees a result message either way and the
        // dialog stays open.
        try {
            DOMPrinter printer = new DOMPrinter();
            printer.printDOM(root.getOwnerDocument(),
                    fd.getSelectedFile().getAbsolutePath(),
                     null, null, encoding, false);

            result = "The layout was successfully saved in file: " + fd.getSelectedFile().getAbsolutePath();
        }
        catch(Exception e) {
            result = "The system was unable to save this layout:\n" + e.getMessage();
            e.printStackTrace(System.err);
        }

        JOptionPane.showMessageDialog(this, result);

        // Persists the output encoding and the remembered export directory, and clears the status
        // message set above.
        SysInfo.getInstance().setOutEncoding(encoding);
        SysInfo.getInstance().persistInfo();
        ClarkRuntime.clearUIStatusMessage();
    }

    private void importLayout() {
        ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastImportFileDirectory(), "Load", "Choose a Tree Layout document", SysInfo.getInstance().getInEncoding());

        int choice = fd.showDialog(this, "Load");
        // The browsed directory is remembered even when the user cancels.
        SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());

        if(choice != JFileChooser.APPROVE_OPTION)
            return;

        // test file existence
        File f = new File(fd.getSelectedFile().getAbsolutePath());
        // A selected path that does not exist returns silently, without any message.
        if(!f.exists())
            return;
        
        ClarkEditor.clarkFrame.setStatus("Loading DTD Tree Layout");

        short currEncoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
        SysInfo.getInstance().setInEncoding(currEncoding);
        
        Document doc;
        // load dom Document from file
        try {
            doc = Loader.loadDocumentAux(fd.getSelectedFile().getAbsolutePath(),
                                       null, currEncoding, false);
            // A document with no root element is turned into an exception so it reaches the same
            // error dialog as a read failure.
            if(doc.getDocumentElement() == null) throw new Exception("No XML data found!");
        }
        catch(Exception e) {
            JOptionPane.showMessageDialog(this, "There was an error while reading file '" + fd.getSelectedFile().getAbsolutePath() + "':\n" +
                                       e.getMessage(), "I/O Error", JOptionPane.ERROR_MESSAGE);
            ClarkEditor.clarkFrame.clearStatus();
            return;
        }

        ClarkEditor.clarkFrame.clearStatus();

        // Only the root element is passed on, together with this dialog. The repaint makes the
        // table show the imported rows.
        model.readFromDOM(doc.getDocumentElement(), this);
        repaint();
    }

    /**
     * Lists every XPath macro as a name and XPath pair in a result dialog. These names are what
     * patterns may reference as {%name}.
     */
    private void viewKeys() {

        Vector<Vector<String>> content = new Vector<Vector<String>>();

        for(String name : Memory.getMemory().getXPathMacros()) {
            String xpath = Memory.getMemory().getXPathMacro(name);
            Vector<String> row = new Vector<String>();
            row.add(name);
            row.add(xpath);
            content.add(row);
        }

        UnifiedTableModel mod = new UnifiedTableModel(content, new String[]{"Name", "XPath"});

        JTable keyTable = new JTable(mod);
       
        DialogUtils.showResultDialog(this, "XPath Macros", keyTable);

    }

    private void showInstrictions() {
        // The syntax text shown here matches what TreeLayoutManager.parsePattern accepts. Keep the
        // two in step if the pattern grammar changes.
        JOptionPane.showMessageDialog(this, "Pattern syntax:\n  The text is interpreted as it is written in the field (including whitespaces),\n  except for three types of identifiers:\n     {@attr_name}   substituted by element's attribute 'attr_name';\n     {%key}         substituted by the result of evaluation of the XPath key 'key';\n     {xpath}        substituted by the result of evaluation of the XPath expression 'xpath'.\n\n  Example pattern: Tag {self::*} with attribute myAttr={@myAttr}.\n  which produces: 'Tag <tag_name> with attribute myAttr=<attribute_value>.'\n  The escape symbol for '{' is '^{'.", "Pattern Syntax", JOptionPane.INFORMATION_MESSAGE);
    }

}
