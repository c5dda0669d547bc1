/*
 * Turns a JFileChooser into an export dialog while the user browses. On each directory change it
 * sets a custom "Export" button and restores the preset file name. On each selection change it
 * labels the button "Open" for a directory and "Export" otherwise.
 */
package clark.loader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

public class FileChangeListener implements PropertyChangeListener {
    private String fname;

    public FileChangeListener(String file) {
        fname = file;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
            JFileChooser chooser = (JFileChooser) evt.getSource();
            chooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
            chooser.setApproveButtonText("Export");
            // Re-applies the stored name after every directory change, which fires the
            // selected-file change handled below.
            chooser.setSelectedFile(new File(fname));
        }
        if (evt.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            JFileChooser chooser = (JFileChooser) evt.getSource();
            File newSel = chooser.getSelectedFile();
            if (newSel != null && newSel.isDirectory()) {
                chooser.setApproveButtonText("Open");
            } else {
                chooser.setApproveButtonText("Export");
            }
        }
    }
}
