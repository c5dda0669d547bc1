/*
 * Lets the user edit the value keys of one row in the Element Features table, with a row menu that
 * only moves rows. A double click on the model's fourth column loads new GrammarKey objects built
 * from that row's keys into a KeyTableManager shown in a modal dialog. Its last column picks a
 * tokenizer from a combo box. On OK the edited keys replace column 3 of the FeatureSelectorManager
 * and the table model is refreshed; Cancel or closing the window leaves the row unchanged.
 */
package clark.tokenizer;

import clark.editor.ClarkEditor;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.GrammarKey;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The table of the Element Features dialog. A double click on the Element Value column opens an
 * editor for the value keys of the row (XPath expression, normalize, tokenizer).
 */
public class FeatureTable extends TokeTable {

  public FeatureTable(FeaturesTableModel model) {
    super(model);
    setPrimitive();
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2)
          return;
        int row = rowAtPoint(e.getPoint());
        int col = columnAtPoint(e.getPoint());
        // The view column is converted to its model index, so the check still finds the Element
        // Value column after the user drags columns into another order.
        if (row != -1 && convertColumnIndexToModel(col) == 3)
          editValues(row);
      }
    });
  }

  private void editValues(int row) {
    final FeatureSelectorManager manager = ((FeaturesTableModel) getModel()).getModel();
    LinkedList keys = new LinkedList();
    for (Object key : manager.getXPathValue((String) manager.getValueAt(row, 0)))
      keys.add(new GrammarKey((GrammarKey) key));
    final KeyTableManager keyModel = new KeyTableManager(true, (byte) 1, keys);
    final TokeTable keyTable = new TokeTable(keyModel);
    JComboBox tokenizers = new JComboBox();
    tokenizers.addItem(NOTokenizer.NO_TOKENIZER_NAME);
    for (String name : clark.memory.Memory.getMemory().getTokenizersNames())
      tokenizers.addItem(name);
    for (Object name : manager.getMissingEVTokenizers())
      tokenizers.addItem(name);
    keyTable.getColumnModel().getColumn(keyModel.getColumnCount() - 1)
        .setCellEditor(new DefaultCellEditor(tokenizers));

    final JDialog dialog = new JDialog(ClarkEditor.clarkFrame,
        "Element Value - " + manager.getValueAt(row, 0), true);
    // A one-element array lets the listener set the flag. It stays false on Cancel or when the
    // window is closed.
    final boolean[] ok = {false};
    JButton okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A cell still being edited is committed first, otherwise its typed text would be missing
        // from getNData.
        if (keyTable.isEditing())
          keyTable.getCellEditor().stopCellEditing();
        ok[0] = true;
        dialog.dispose();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(okButton);
    buttons.add(cancel);
    JScrollPane scroller = new JScrollPane(keyTable);
    scroller.setPreferredSize(new Dimension(500, 150));
    dialog.getContentPane().add(scroller, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    // The dialog is modal, so this call blocks until dispose, and only then is ok[0] read.
    dialog.setVisible(true);
    if (ok[0]) {
      LinkedList<ClarkKey> values = keyModel.getNData();
      manager.setValueAt(new LinkedList(values), row, 3);
      ((FeaturesTableModel) getModel()).update();
    }
  }
}
