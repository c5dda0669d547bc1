/*
 * Shows a modal dialog where a tokenizer category filter is edited in a table, and records whether
 * the user confirmed. The same ColumnTableManager serves as the table model and as the header's
 * mouse listener. Because the modal dialog is made visible at the end of the constructor, the
 * constructor returns only after the dialog closes, so callers read needUpdate right after
 * construction.
 */
package clark.statistics;

import clark.extract.ColumnTableManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TokenizerFilterDialog extends JDialog implements ActionListener {

    private boolean change = false;

    public TokenizerFilterDialog(ColumnTableManager filterManager_, JDialog parent) {
        super(parent, "Tokenizer Category Filter", true);

        JTable filterTable = new JTable(filterManager_);

        filterTable.getTableHeader().addMouseListener(filterManager_);
        filterTable.getTableHeader().setReorderingAllowed(false);
        JScrollPane filtTableScrol = new JScrollPane(filterTable);
        filtTableScrol.setPreferredSize(new Dimension(600, 100));

        JPanel pane = new JPanel(new BorderLayout());

        JButton okButton = new JButton("OK");
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(this);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        pane.add(filtTableScrol, BorderLayout.NORTH);
        pane.add(buttonPanel, BorderLayout.CENTER);

        getContentPane().add(pane);
        this.pack();
        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    public boolean needUpdate() {
        return change;
    }

    public void actionPerformed(ActionEvent e) {
        // Each button's action command is its label, so only OK sets change to true; closing the
        // window from its frame leaves it false.
        change = e.getActionCommand().equals("OK");
        this.dispose();
    }
}
