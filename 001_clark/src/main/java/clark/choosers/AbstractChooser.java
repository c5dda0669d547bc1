/*
 * Shows a modal, single-selection list of strings and returns the entry the user picks.
 * showDialog(Vector, String) builds the list, a label echoing the selection and an OK/Cancel bar,
 * then blocks in setVisible until a handler disposes the dialog. The button and mouse handlers
 * store the pick in result before disposing, so the value returned is whatever they last stored,
 * or null if none did. A static helper sorts a vector of strings without regard to case.
 */
package clark.choosers;

import clark.editor.ClarkEditor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Abstract choose dialog.
 * 
 */
public abstract class AbstractChooser extends JDialog implements ActionListener, MouseListener {

    /**
     * Stays null unless OK or a double click stores the selected entry, so closing or cancelling
     * makes showDialog return null.
     */
    String result = null;
    JList entries;
    private JLabel monitor;

    /**
     * Creates a modal dialog.
     * @param title The title of dialog
     */
    public AbstractChooser(String title) {
        // The third argument makes the dialog modal, which is what lets showDialog block until a
        // choice is made.
        super(ClarkEditor.clarkFrame, title, true);
    }

    /**
     * Creates a modal dialog.
     * @param parent Parent frame
     * @param title The title of dialog
     */
    public AbstractChooser(JFrame parent, String title) {
        super(parent, title, true);
    }

    abstract public String showDialog(); // Call me to start the dialog

    /**
     * Shows dialog.
     * @param allEntries All possible values
     * @param selected Default selected value
     * @return choosed value
     */
    protected String showDialog(Vector<String> allEntries, String selected) {
        entries = new JList<String>(allEntries);
        entries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        entries.addMouseListener(this);
        entries.setBackground(Color.white);
        // When the preselected value is absent, the first row is selected instead; for an empty
        // vector JList ignores index 0 and nothing is selected.
        if (allEntries.indexOf(selected) != -1) {
            // The true argument scrolls the list so the preselected entry is visible.
            entries.setSelectedValue(selected, true);
        } else {
            entries.setSelectedIndex(0);
        }
        JScrollPane scroller = new JScrollPane(entries);
        JPanel buttons = new JPanel();

        JButton b = new JButton("OK");
        b.addActionListener(this);
        buttons.add(b);
        this.getRootPane().setDefaultButton(b);

        b = new JButton("Cancel");
        b.addActionListener(this);
        buttons.add(b);

        // The label is refreshed only in mousePressed, so it reflects selections made with the
        // mouse.
        monitor = new JLabel("  Current Selection :   " + entries.getSelectedValue());
        monitor.setForeground(Color.blue);
        monitor.setBorder(new EmptyBorder(5, 0, 5, 0));

        this.getContentPane().add("North", monitor);
        this.getContentPane().add("Center", scroller);
        this.getContentPane().add("South", buttons);

        setSize(400, 200);
        setLocationRelativeTo(getOwner()); // center window
        // Blocks here until dispose is called by actionPerformed or mouseClicked.
        setVisible(true);

        return result;
    }

    /**
     * Called when user choosed something.
     * @param e Event
     */
    public void actionPerformed(ActionEvent e) {
        // A JButton's action command defaults to its text, so "OK" and "Cancel" identify the two
        // buttons.
        if (e.getActionCommand().equals("OK")) {
            result = (String) entries.getSelectedValue();
            // Nothing selected leaves the dialog open with an error box instead of returning null.
            if (result != null) {
                dispose();
            } else {
                JOptionPane.showMessageDialog(this, "Please, choose an entry !", "Error!", JOptionPane.ERROR_MESSAGE);
            }
        }

        if (e.getActionCommand().equals("Cancel")) {
            result = null;
            dispose();
        }
    }

    /**
     * Gnome sort, compared ignoring case: after a swap it steps back to recheck the previous pair.
     * For example, [b, a, C] swaps to [a, b, C] at i=0, moves to i=1, where b < C, and ends at
     * i=2. Every element must be a String.
     */
    public static void sortIt(Vector list) {
        int i = 0;
        while (i < list.size() - 1) {
            if (((String) list.get(i)).compareToIgnoreCase((String) list.get(i + 1)) > 0) {
                String t = (String) list.get(i);
                list.set(i, list.get(i + 1));
                list.set(i + 1, t);
                if (i > 0) {
                    i--;
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
        // A double click accepts the current selection and closes at once, skipping the OK
        // button's null check.
        if (e.getClickCount() > 1) {
            result = (String) entries.getSelectedValue();
            dispose();
        }
    }

    public void mousePressed(MouseEvent e) {
        monitor.setText("  Current Selection :   " + entries.getSelectedValue());
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
