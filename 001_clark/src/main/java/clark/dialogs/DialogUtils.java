/*
 * Shows a modal result window for a text or a component, owned by a Frame or a Dialog. The public
 * overloads only create the owned modal `JDialog`. Text is wrapped in a read-only grey text area,
 * and `showResultDialogAux` then adds a scroll pane and an OK button, sizes the window, centres it
 * and shows it. Since the dialog is modal, each call returns only after OK or close.
 */
package clark.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Various useful scrapes
 */


public class DialogUtils {

    /**
     * Shows a dialog with given text and title (to be used instead of JOptionPane.ShowMessageDialog)
     */
    public static void showResultDialog(Frame parent, String title, String message) {
        // Modal, so this call blocks until the user dismisses the result.
        final JDialog dialog = new JDialog(parent, title, true);
        showResultDialog(dialog, message);

    }
    public static void showResultDialog(Dialog parent, String title, String message) {
        final JDialog dialog = new JDialog(parent, title, true);
        showResultDialog(dialog, message);

    }

    public static void showResultDialog(Dialog parent, String title, JComponent comp) {
        final JDialog dialog = new JDialog(parent, title, true);
        showResultDialogAux(dialog, comp);
    }

    private static void showResultDialog(final JDialog dialog, String message) {
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        // Puts the caret at the start, so a long text is scrolled to its first line.
        text.setCaretPosition(0);
        text.setBackground(Color.lightGray);
        text.setMargin(new Insets(5, 10, 5, 10));
        showResultDialogAux(dialog, text);
    }

    private static void showResultDialogAux(final JDialog dialog, JComponent comp) {
        JPanel mainP = new JPanel(new BorderLayout());
        mainP.add(new JScrollPane(comp), BorderLayout.CENTER);
        JButton button = new JButton("OK");
        // With OK as the default button, Enter closes the dialog.
        dialog.getRootPane().setDefaultButton(button);
        button.setDefaultCapable(true);
        JPanel buttonPanel = new JPanel();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        buttonPanel.add(button);
        mainP.add(buttonPanel, BorderLayout.SOUTH);
        dialog.getContentPane().add(mainP);
        dialog.pack();
        // Applied after `pack`, this fixed 500x300 size overrides the packed size.
        dialog.setSize(500, 300);
        // Centres the dialog over the Frame or Dialog it was created with.
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.getRootPane().setDefaultButton(button);
        dialog.setVisible(true);
    }

}
