/*
 * Lets the user pick which entity filters not yet active in the owning EntityManager should be
 * added, and hands the choice back to it. showDialog fills a multi-select list from getRestFilters
 * and then blocks on the modal dialog until a button disposes it. actionPerformed stores the
 * choice in addResult, which showDialog then returns. Preview opens the manager's table view of
 * one filter without closing this dialog.
 */
package clark.entities;

import clark.common.UnifiedTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

class AddFilterDialog extends JDialog implements ActionListener {
    EntityManager parent;
    /**
     * Result returned by showDialog; stays an empty vector when the dialog is cancelled, and is
     * replaced on each Add or Add All.
     */
    private Vector addResult = new Vector();
    private UnifiedTableModel model;
    private JList content;

    /**
     * C'tor
     */
    AddFilterDialog(EntityManager manager) {
        // The true argument makes the dialog modal, which is why setVisible in showDialog blocks.
        super(manager, "Choose filter(s) to add", true);
        parent = manager;
    }

    /**
     * Show the dialog
     * and return the selected filters
     */
    public Vector showDialog() {

        Vector newFilters = parent.getRestFilters();
        // Returns null rather than an empty vector when every filter is already active; the caller
        // checks for both.
        if (newFilters == null || newFilters.size() == 0) {
            JOptionPane.showMessageDialog(parent,
                "No more filters to added.\nAll available entity filters are activated!");
            return null;
        }
        JPanel listPanel = new JPanel();
        listPanel.setBorder(BorderFactory.createTitledBorder("Available Conversion Filters"));
        content = new JList(newFilters);
        content.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane scroller = new JScrollPane(content);
        scroller.setPreferredSize(new Dimension(300, 200));

        listPanel.add(scroller);

        JPanel buttons = new JPanel();

        JButton addButton = new JButton("Add");
        addButton.addActionListener(this);
        JButton prevButton = new JButton("Preview");
        prevButton.addActionListener(this);

        JButton cancelButton = new JButton("Cancel");
        // Cancel is the default button, so pressing Enter closes the dialog without adding
        // anything.
        this.getRootPane().setDefaultButton(cancelButton);
        cancelButton.addActionListener(this);

        JButton addAllButton = new JButton("Add All");
        addAllButton.addActionListener(this);

        buttons.add(addButton);
        buttons.add(prevButton);
        buttons.add(cancelButton);
        buttons.add(addAllButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(listPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        this.pack();
        this.setLocationRelativeTo(parent);
        this.setVisible(true);

        return addResult;
    }

    /**
     * Buttons are told apart by action command, which defaults to the button text, so these
     * strings must match the labels set in showDialog.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Add")) {
            // Reset first, so an Add with nothing selected returns nothing from before; the dialog
            // stays open after the warning.
            addResult = new Vector();
            Object[] selection = content.getSelectedValues();
            if (selection == null || selection.length == 0) {
                JOptionPane.showMessageDialog(this, "No filters selected to be added!", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            for (int i = 0; i < selection.length; i ++) {
                addResult.add(selection[i]);
            }
            this.dispose();
        } else if (e.getActionCommand().equals("Add All")) {
            // Add All ignores the selection and asks the manager again for every inactive filter.
            addResult = parent.getRestFilters();
            this.dispose();
        } else if (e.getActionCommand().equals("Preview")) {
            String firstSelectedFilter = (String)content.getSelectedValue();
            if (firstSelectedFilter == null) {
                JOptionPane.showMessageDialog(this, "No filter selected!", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            parent.showFilter(firstSelectedFilter);
        } else if (e.getActionCommand().equals("Cancel")) {
            this.dispose();
        }
    }
}
