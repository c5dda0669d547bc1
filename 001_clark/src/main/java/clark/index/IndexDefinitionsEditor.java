/*
 * Modal dialog that edits a private clone of an index definition, so the caller's object is
 * untouched until it takes the result. Add, edit and remove open a repository editor or a
 * confirmation, change the clone, then fire the matching table event so the table rereads the
 * clone. showDialog blocks while the dialog is open and returns true after Done and false after
 * Cancel; the caller then reads the result through getIDef.
 */
package clark.index;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class IndexDefinitionsEditor extends JDialog implements ActionListener
{
  private IndexDefinition iDef;

  private IDEditorTableModel model;
  private JTable table;

  /**
   * Set by Done and by each change, cleared by Cancel; showDialog returns it.
   */
  private boolean mustSave = false;

  public IndexDefinitionsEditor(JDialog parent, IndexDefinition idef)
  {
    super(parent, "Editing - " + idef.getName(), true);

    // Working on a clone lets Cancel discard every change simply by dropping this copy.
    this.iDef = (IndexDefinition)idef.clone();

    initGUI();
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event.getActionCommand().equals("Add Repository"))
    {
      IndexRepositoryEditor ire = new IndexRepositoryEditor(this);
      if (!ire.showDialog())
        return;

      iDef.addRepDefinition(ire.getName(), ire.getTargetExpr(), ire.getKeysExpr(),
                            ire.getTokenizer(),
                            ire.getCats(),
                            ire.isNormalizing());

      // The new repository is always the last row, since addRepDefinition appends.
      model.fireTableRowsInserted(iDef.repNames.length - 1, iDef.repNames.length - 1);
      mustSave = true;
      return;
    }

    if (event.getActionCommand().equals("Remove Repository"))
    {
      // Single selection mode allows at most one selected row; -1 means none, so the action does
      // nothing.
      int row = table.getSelectedRow();
      if (row == -1)
        return;

      int confirm = JOptionPane.showConfirmDialog(this, "Are you sure you want to remove the \nselected repository definition?", "Repository Definition Remove", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      if (confirm != JOptionPane.YES_OPTION)
        return;

      iDef.removeRepDefinition(row);
      model.fireTableRowsDeleted(row, row);
      mustSave = true;
      return;
    }

    if (event.getActionCommand().equals("Edit Repository"))
    {
      int row = table.getSelectedRow();
      if (row == -1)
        return;

      IndexRepositoryEditor ire = new IndexRepositoryEditor(this);
      // Prefilled from the row's slot in every parallel array, then written back to the same slot
      // by updateRepDefinition.
      ire.setData(iDef.repNames[row],
                  iDef.xpaths[row],
                  iDef.xpathValues[row],
                  iDef.tokenizers[row],
                  iDef.repCats[row],
                  iDef.normalize[row]);

      if (!ire.showDialog())
        return;

      iDef.updateRepDefinition(row, ire.getName(), ire.getTargetExpr(), ire.getKeysExpr(), ire.getTokenizer(), ire.getCats(), ire.isNormalizing());
      model.fireTableRowsUpdated(row, row);
      mustSave = true;
      return;
    }

    if (event.getActionCommand().equals("Done"))
    {
      // Setting mustSave after dispose still takes effect, because the modal setVisible in
      // showDialog returns only after this handler finishes.
      dispose();
      mustSave = true;
      return;
    }

    if (event.getActionCommand().equals("Cancel"))
    {
      mustSave = false;
      dispose();
      return;
    }
  }

  private void initGUI()
  {
    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(new JLabel("  "), BorderLayout.NORTH);

    // The model reads through the clone on each call, so the fire events in actionPerformed are
    // what keep the table current.
    model = new IDEditorTableModel(iDef);
    table = new JTable(model);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getTableHeader().setReorderingAllowed(false);
    JScrollPane scroller = new JScrollPane(table);
    scroller.setPreferredSize(new Dimension(350, 200));
    getContentPane().add(scroller, BorderLayout.CENTER);

    JPanel manageButtons = new JPanel(new GridLayout(3, 1, 3, 3));

    JButton addBut = new JButton("Add Repository");
    addBut.addActionListener(this);
    manageButtons.add(addBut);

    JButton editBut = new JButton("Edit Repository");
    editBut.addActionListener(this);
    manageButtons.add(editBut);

    JButton removeBut = new JButton("Remove Repository");
    removeBut.addActionListener(this);
    manageButtons.add(removeBut);

    JPanel bufferPanel = new JPanel();
    bufferPanel.add(manageButtons);
    getContentPane().add(bufferPanel, BorderLayout.EAST);

    JPanel buttons = new JPanel();

    JButton okBut = new JButton("Done");
    okBut.addActionListener(this);
    buttons.add(okBut);

    JButton cancelBut = new JButton("Cancel");
    cancelBut.addActionListener(this);
    buttons.add(cancelBut);

    getContentPane().add(buttons, BorderLayout.SOUTH);

    this.pack();
    this.setLocationRelativeTo(this.getOwner());
  }

  /**
   * Blocks until the modal dialog is disposed, then reports whether the edits should be kept.
   */
  public boolean showDialog()
  {
    this.setVisible(true);
    return mustSave;
  }

  public IndexDefinition getIDef()
  {
    return this.iDef;
  }
}
