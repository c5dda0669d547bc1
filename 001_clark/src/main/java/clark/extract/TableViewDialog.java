package clark.extract;

import clark.common.ClarkRuntime;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.LayoutManager;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.sort.KeyTable;
import clark.sort.KeyTableManager;
import clark.sort.SortChild;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TableViewDialog extends JDialog implements ActionListener
{
    private JButton sort;
    private JToggleButton sortTable;

    private TableViewModel model;
    private KeyTable table1;
    private TableViewTable table;
    private KeyTableManager sortKeys;
    /**
     * Static, so one combo box reference is shared by every instance of this dialog; each
     * setVisible(true) replaces it with a new one.
     */
    private static JComboBox line;
    private Document doc;
    private TableWidthDialog wdialog;

    private JScrollPane scroller;
    private JPanel modPanel;
    private LayoutManager lm;
    private JLabel sorLab;
    /**
     * Set only by the Cancel branch, which the window-close listener also reaches; Done leaves it
     * false.
     */
    private boolean isCancelled = false;

    public TableViewDialog(Document doc, String dtdName)
    {
        super(ClarkEditor.clarkFrame, "Table View", true);
        this.doc = doc;
        // The layout manager is prepared before any row is built because every treeToString call
        // and the Edit Layout dialog use this lm.
        lm = Memory.getMemory().getDTDLayoutManager(dtdName).cloneLayout();
        lm.toSimple();
        // Holds the sort keys between sort runs; the DTD and Advanced radio buttons switch its
        // mode and the key table edits its keys.
        sortKeys = new KeyTableManager(true, (byte) 3);

        // Closing does nothing by itself; the listener below turns it into a Cancel action, so the
        // close button and the Cancel button share one path and both set isCancelled.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                TableViewDialog.this.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Cancel"));
            }
        });
    }

    public TableViewModel getModel()
    {
        return model;
    }

    public TableViewTable getTable()
    {
        return table;
    }

    /**
     * Called by the table whenever its row or column selection changes, so the combo box and
     * source label follow the selected row. Both widgets exist only after setVisible(true), hence
     * the null check. The combo index is set before the bounds test, so -1 (no row selected)
     * clears it, while the label changes only for a valid row and shows that row node's source
     * attribute after a leading space.
     */
    public void updateChangeBox(int index)
    {
        if (line != null && sorLab != null)
        {
            line.setSelectedIndex(index);
            ConcordanceInfo[] data = model.getData();
            if (index < data.length && index > -1)
            {
                Element node = (Element) data[index].getNode();
                sorLab.setText(" " + node.getAttribute("source"));
            }
        }
    }

    public void actionPerformed(ActionEvent e)
    {   
        //Stop editing the table in case it's in editing mode(to fire value changed event if necessary)
        if (table != null && table.isEditing())
        {
            // Uses the selected cell and writes the editor's current value through the model's
            // setValueAt before the editor is stopped, so text typed but not confirmed is kept
            // before Done, Sort or any other command runs.
            int row = table.getSelectedRow();
            int col = table.getSelectedColumn();

            if (row != -1 && col != -1 && table.getCellEditor(row, col) != null)
            {
                Object value = table.getCellEditor(row, col).getCellEditorValue();
                table.getModel().setValueAt(value, row, col);
                table.getCellEditor(row, col).stopCellEditing();
            }
        }
        // Same commit for the sort-key table, so keys typed but not confirmed are in place before
        // Sort reads them.
        if (table1 != null && table1.isEditing())
        {
            int row = table1.getSelectedRow();
            int col = table1.getSelectedColumn();

            if (row != -1 && col != -1 && table1.getCellEditor(row, col) != null)
            {
                Object value = table1.getCellEditor(row, col).getCellEditorValue();
                table1.getModel().setValueAt(value, row, col);
                table1.getCellEditor(row, col).stopCellEditing();
            }
        }
        // The row combo box sets no command checked here, so its events are recognised by source;
        // they move the table selection to the chosen row, keep the current column and update the
        // source label.
        if (e.getSource() instanceof JComboBox)
        {
            table.changeSelection(line.getSelectedIndex(), table.getSelectedColumn(), false, false);
            if (sorLab != null && line.getSelectedIndex() != -1)
            {
                ConcordanceInfo[] data = model.getData();
                Element node = (Element) data[line.getSelectedIndex()].getNode();
                sorLab.setText(" " + node.getAttribute("source"));
            }
            table.requestFocus();
            return;
        }
        if (e.getActionCommand().equals("Layout"))
        {
            if (lm.showDialog())
                model.revalidateData();
            return;
        }
        if (e.getActionCommand().equals("Settings"))
        {
            // The widths dialog is created in setVisible, so this command works only once the
            // dialog has been shown.
            wdialog.setVisible(true);
            return;
        }
        // The radio buttons set no action command, so their label text ("Advanced", "DTD") is the
        // command, as it is for the Done, Cancel, Settings and Sort buttons.
        if (e.getActionCommand().equals("Advanced"))
        {
            sortKeys.setMode(true);
            TableViewUtils.setKeyTableADV(table1);
            return;
        }
        if (e.getActionCommand().equals("DTD"))
        {
            sortKeys.setMode(false);
            TableViewUtils.setKeyTableDTD(table1);
            return;
        }
        // "st" is the Sort Table toggle; it shows or hides the sort-type panel, the key table and
        // the Sort button together, and pack() resizes the dialog to fit them.
        if (e.getActionCommand().equals("st"))
        {
            if (sortTable.isSelected())
            {
                scroller.setVisible(true);
                modPanel.setVisible(true);
                sort.setVisible(true);
                pack();
            }
            else
            {
                scroller.setVisible(false);
                modPanel.setVisible(false);
                sort.setVisible(false);
                pack();
            }
            return;
        }
        // The three alignment commands change only column 1, the item column; the cast holds
        // because setVisible installs a DefaultTableCellRenderer on that column.
        if (e.getActionCommand().equals("Left"))
        {
            ((DefaultTableCellRenderer) table.getColumnModel().getColumn(1).getCellRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
            table.repaint();
            return;
        }
        if (e.getActionCommand().equals("Center"))
        {
            ((DefaultTableCellRenderer) table.getColumnModel().getColumn(1).getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
            table.repaint();
            return;
        }
        if (e.getActionCommand().equals("Right"))
        {
            ((DefaultTableCellRenderer) table.getColumnModel().getColumn(1).getCellRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
            table.repaint();
            return;
        }
        // performUpdate runs before dispose, so the document is rebuilt while the model still
        // holds the rows.
        if (e.getActionCommand().equals("Done"))
        {
            performUpdate();
            dispose();
            return;
        }
        if (e.getActionCommand().equals("Sort"))
        {
            Cursor oldCursor = getCursor();
            ClarkEditor.clarkFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            ClarkRuntime.runGC(false);
            DTD dtd = null;
            ConcordanceInfo[] data = model.getData();
            //first write the comments back into all nodes
            for (int i = 0; i < data.length; i++)
            {
                TableViewUtils.updateComment(data[i].getComment(), data[i].getNode());
            }
            try
            {
                ClarkEditor.clarkFrame.setStatus("Sorting");
                SortChild sct = new SortChild();
                // tableSort receives the model's own array, and the model is only told its data
                // changed, so the rows shown afterwards are that array in whatever order tableSort
                // leaves it.
                sct.tableSort(null, data, sortKeys.getKeys());
                ClarkEditor.clarkFrame.clearStatus();
                model.fireTableDataChanged();
            }
            catch (Exception exc)
            {
                exc.printStackTrace(System.err);
                // A failing sort is reported in an error box and the dialog stays open; the
                // garbage collection call and cursor reset below still run.
                JOptionPane.showMessageDialog(this, exc.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
            }
            ClarkRuntime.runGC(false);
            ClarkEditor.clarkFrame.setCursor(oldCursor);
            return;
        }
        // Cancel leaves the node order untouched, but comments written into the nodes by an
        // earlier Sort stay there.
        if (e.getActionCommand().equals("Cancel"))
        {
            isCancelled = true;
            dispose();
            return;
        }
    }

    /**
     * Writes the comments back into their nodes and rebuilds the document
     * root with the nodes in table order
     */
    private void  performUpdate()
    {
        ClarkRuntime.runGC(false);
        Element root = doc.getDocumentElement();
        // cloneNode(false) copies the root element and its attributes but none of its children, so
        // the new root starts empty.
        Node newRoot = root.cloneNode(false);

        ConcordanceInfo[] data = model.getData();
        // Moving the nodes in row order gives the new root the table's order; removeChild throws a
        // DOM exception if a node is no longer a child of the old root.
        for (int i = 0; i < data.length; i++)
        {
            Node node = data[i].getNode();
            TableViewUtils.updateComment(data[i].getComment(), node);
            root.removeChild(node);
            newRoot.appendChild(node);
        }
        // The document element is swapped only after every node has moved, so the document keeps
        // its old root until then.
        doc.replaceChild(newRoot, root);
        ClarkRuntime.runGC(false);
    }

    /**
     * resizes the left context column width in concordance table in tableViewDialog
     */
    public void resizeLeft()
    {
        // The width is measured rather than computed: a string of the left-context length plus 6
        // 'W' characters (36 for the default 30) is rendered, and its preferred width becomes
        // column 0's preferred width.
        int size = model.getLCLength();
        char chars[];
        chars = new char[size + 6];
        Arrays.fill(chars, 'W');
        table.getColumnModel().getColumn(0).setPreferredWidth(getComponentWidth(new String(chars)));
    }

    /**
     * resizes the right context column width in concordance table in tableViewDialog
     */
    public void resizeRight()
    {
        // Same rule for column 2, using the right-context length.
        int size = model.getRCLength();
        char chars[];
        chars = new char[size + 6];
        Arrays.fill(chars, 'W');
        table.getColumnModel().getColumn(2).setPreferredWidth(getComponentWidth(new String(chars)));
    }

    private int getComponentWidth(String str)
    {
        // Asks the table's String renderer for a component showing str and returns that
        // component's preferred width, so the renderer's font decides the result; row and column 0
        // are only passed through.
        return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, str, true, true, 0, 0).getPreferredSize().width;
    }

    /**
     * Overriding JDialog's setVisible; builds the dialog contents before showing it
     */
    public void setVisible(boolean visible)
    {
        // Hiding only hides. Showing rebuilds the model, table, widths dialog and content pane
        // every time, then blocks in super.setVisible(true) because the dialog is modal, so
        // isCancelled can be read once this returns.
        if (!visible)
        {
            super.setVisible(false);
            return;
        }
        JPanel setBot = new JPanel();
        BoxLayout layout = new BoxLayout(setBot, BoxLayout.Y_AXIS);
        setBot.setLayout(layout);
        wdialog = new TableWidthDialog(this);
        new String();
        Element root = doc.getDocumentElement();
        // One row per child node of the root, text nodes included, because the array is sized from
        // the child count and the loop visits every sibling.
        int listSize = root.getChildNodes().getLength();
        ConcordanceInfo[] trow = new ConcordanceInfo[listSize];
        Node nod = doc.getDocumentElement().getFirstChild();
        int i = 0;
        for (; nod != null; nod = nod.getNextSibling())
        {
            String lc = TableViewUtils.treeToString((Node) MainXPath.processXPath("LC", nod).getFirst(), lm);
            String item = TableViewUtils.treeToString((Node) MainXPath.processXPath("I", nod).getFirst(), lm);
            String rc = TableViewUtils.treeToString((Node) MainXPath.processXPath("RC", nod).getFirst(), lm);
            StringBuffer com = new StringBuffer();
            // Only the first text node under Comment is taken; a child without one gets an empty
            // comment.
            LinkedList comments = MainXPath.processXPath("Comment/text()", nod);
            if (comments.size() != 0)
            {
                com.append(((Text) comments.removeFirst()).getData());
            }
            trow[i] = new ConcordanceInfo(lc, item, rc, com.toString(), nod);
            i++;
        }
        // Both context lengths start at 30 characters; the model clips longer contexts to them for
        // display.
        model = new TableViewModel(trow, 30, 30, lm);
        getContentPane().setLayout(new BorderLayout());
        table = new TableViewTable(model, this);
        table.setFont(SysInfo.getInstance().getTableViewFont());
        table.setRowHeight(22);
        table.sizeColumnsToFit(JTable.AUTO_RESIZE_OFF);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setIntercellSpacing(new Dimension(4, 2));
        table.getTableHeader().setReorderingAllowed(false);
        // Each column gets its own renderer instance, so the alignment set on one column does not
        // change the others.
        table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer());
        table.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer());
        //Renderer installed for String.class
        table.setDefaultRenderer(String.class, new DefaultTableCellRenderer());
        ((DefaultTableCellRenderer) table.getColumnModel().getColumn(0).getCellRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        table.getColumnModel().getColumn(0).setMinWidth(50);
        // resizeLeft measures with the String renderer installed just above, so it must come after
        // that call.
        resizeLeft();
        table.getColumnModel().getColumn(1).setMinWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        ((DefaultTableCellRenderer) table.getColumnModel().getColumn(1).getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        table.getColumnModel().getColumn(2).setMinWidth(50);
        resizeRight();
        table.getColumnModel().getColumn(3).setMinWidth(50);
        table.getColumnModel().getColumn(3).setPreferredWidth(100);
        // Only column 3 is editable in the model; with a click count of 1, a single click starts
        // editing.
        table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
        ((DefaultCellEditor) table.getColumnModel().getColumn(3).getCellEditor()).setClickCountToStart(1);
        table.changeSelection(0, 1, false, false);
        JPanel upr = new JPanel();
        JPanel ali = new JPanel();

        //Panel for alignment
        upr.add(ali);
        //Button Group for alignment
        ButtonGroup bgr1 = new ButtonGroup();

        JLabel lab = new JLabel("Align Item : ");
        ali.add(lab);

        // The three toggles share one ButtonGroup, so only one alignment stays pressed; Center
        // starts pressed to match column 1's initial centred alignment.
        JToggleButton sourceButtons1[] = new JToggleButton[3];
        sourceButtons1[0] = new JToggleButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/left.gif"), false);
        sourceButtons1[0].setPreferredSize(new Dimension(30, 30));
        sourceButtons1[0].setActionCommand("Left");
        sourceButtons1[0].addActionListener(this);
        ali.add(sourceButtons1[0]);
        sourceButtons1[1] = new JToggleButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/center.gif"), true);
        sourceButtons1[1].setPreferredSize(new Dimension(30, 30));
        sourceButtons1[1].setActionCommand("Center");
        sourceButtons1[1].addActionListener(this);
        ali.add(sourceButtons1[1]);
        sourceButtons1[2] = new JToggleButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/right.gif"), false);
        sourceButtons1[2].setPreferredSize(new Dimension(30, 30));
        sourceButtons1[2].setActionCommand("Right");
        sourceButtons1[2].addActionListener(this);
        ali.add(sourceButtons1[2]);
        bgr1.add(sourceButtons1[0]);
        bgr1.add(sourceButtons1[1]);
        bgr1.add(sourceButtons1[2]);

        sortTable = new JToggleButton("Sort Table", false);
        sortTable.addActionListener(this);
        sortTable.setActionCommand("st");
        upr.add(sortTable);
        JLabel lb = new JLabel("Table row : ");
        upr.add(lb);
        line = new JComboBox();
        line.addActionListener(this);
        // Entries are 1-based row numbers, so combo index i is table row i; for example, entry 3
        // sits at index 2 and selects row 2.
        for (int t = 1; t <= listSize; t++)
        {
            line.addItem(new Integer(t));
        }
        line.setPreferredSize(new Dimension(100, 20));
        upr.add(line);
        upr.add(new JLabel("   Source Document:"));
        sorLab = new JLabel(" ");
        sorLab.setForeground(Color.red);
        upr.add(sorLab);
        // The key table starts in its Advanced form, matching the Advanced radio button, which
        // starts selected.
        table1 = new KeyTable(sortKeys);
        TableViewUtils.setKeyTableADV(table1);
        scroller = new JScrollPane(table1);
        // The key table, sort-type panel and Sort button stay hidden until the Sort Table toggle
        // is pressed.
        scroller.setVisible(false);
        scroller.setPreferredSize(new Dimension(600, 100));
        modPanel = new JPanel();
        modPanel.setVisible(false);
        ButtonGroup bgr2 = new ButtonGroup();
        JLabel labpi = new JLabel("Sort Type : ");
        modPanel.add(labpi);
        JRadioButton sortButtons[] = new JRadioButton[2];
        sortButtons[0] = new JRadioButton("DTD", false);
        sortButtons[0].addActionListener(this);
        modPanel.add(sortButtons[0]);
        sortButtons[1] = new JRadioButton("Advanced", true);
        sortButtons[1].addActionListener(this);
        modPanel.add(sortButtons[1]);
        bgr2.add(sortButtons[0]);
        bgr2.add(sortButtons[1]);
        JPanel buttonsPanel = new JPanel();
        sort = new JButton("Sort");
        sort.addActionListener(this);
        sort.setVisible(false);
        buttonsPanel.add(sort);
        JButton button = new JButton("Done");
        button.addActionListener(this);
        buttonsPanel.add(button);
        button = new JButton("Cancel");
        button.addActionListener(this);
        buttonsPanel.add(button);
        button = new JButton("Settings");
        button.addActionListener(this);
        buttonsPanel.add(button);
        button = new JButton("Edit Layout");
        button.setActionCommand("Layout");
        button.addActionListener(this);
        buttonsPanel.add(button);
        setBot.add(upr);
        JScrollPane scroller1 = new JScrollPane(table);
        // The table area is 150 pixels narrower than the main frame and 400 pixels high.
        scroller1.setPreferredSize(new Dimension(ClarkEditor.clarkFrame.getWidth() - 150, 400));
        setBot.add(scroller1);
        setBot.add(modPanel);
        setBot.add(scroller);
        setBot.add(buttonsPanel);
        setContentPane(setBot);
        table.requestFocus();
        pack();
        setLocationRelativeTo(getOwner());
        super.setVisible(true);
    }

    public boolean isCancelled()
    {
        return isCancelled;
    }
}
