/*
 * Edits how many characters of the left and right contexts the owner's table model shows, in a
 * modal dialog. The overridden setVisible loads the model's current lengths each time the dialog
 * opens. On OK, actionPerformed parses both fields, keeps the dialog open on non-integer or
 * negative input, writes the lengths to the model and has the owner resize both columns. Cancel
 * only hides the dialog, so one instance can be shown again.
 */
package clark.extract;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings of the table view: how many characters of the left and right contexts are shown.
 */
public class TableWidthDialog extends JDialog implements ActionListener
{
    private TableViewDialog owner;
    private JTextField leftF = new JTextField(5);
    private JTextField rightF = new JTextField(5);

    public TableWidthDialog(TableViewDialog owner)
    {
        super(owner, "Table View Settings", true);
        this.owner = owner;

        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.add(new JLabel("Left context length : "));
        fields.add(leftF);
        fields.add(new JLabel("Right context length : "));
        fields.add(rightF);

        JPanel buttons = new JPanel();
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        buttons.add(ok);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
    }

    /**
     * Shows the current lengths of the owner's table before the dialog opens.
     */
    public void setVisible(boolean visible)
    {
        // With no model the fields keep their earlier text.
        if (visible && owner.getModel() != null)
        {
            leftF.setText("" + owner.getModel().getLCLength());
            rightF.setText("" + owner.getModel().getRCLength());
            setLocationRelativeTo(owner);
        }
        super.setVisible(visible);
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand().equals("OK"))
        {
            int left, right;
            try
            {
                // Trimming accepts " 40 " as 40; "4.5" or an empty field throws and is reported.
                left = Integer.parseInt(leftF.getText().trim());
                right = Integer.parseInt(rightF.getText().trim());
            }
            catch (NumberFormatException nfe)
            {
                JOptionPane.showMessageDialog(this, "The lengths must be whole numbers!", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Zero is accepted; only negative lengths are rejected.
            if (left < 0 || right < 0)
            {
                JOptionPane.showMessageDialog(this, "The lengths must not be negative!", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Both lengths are stored before either resize, so each column is resized from the new
            // values.
            owner.getModel().setLCLength(left);
            owner.getModel().setRCLength(right);
            owner.resizeLeft();
            owner.resizeRight();
        }
        // Reached after Cancel and after a valid OK; the dialog is hidden, not disposed.
        setVisible(false);
    }
}
