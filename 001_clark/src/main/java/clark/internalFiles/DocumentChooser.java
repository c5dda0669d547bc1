/*
 * A modal dialog that leaves the user's pick in result and then closes itself. Pressing "Add
 * Selected" stores every highlighted list value, and a double click stores just the row under the
 * pointer. "Close" disposes the dialog without changing result, so result stays null unless
 * something was picked. The other mouse callbacks are empty.
 */
package clark.internalFiles;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JList;

class DocumentChooser extends JDialog implements ActionListener,
                                                 MouseListener {
    Object[] result = null;
    JList docList;
    /**
     * Stored by setDTDFilter but not read in any of the methods here.
     */
    String dtdFilter = null;

    public DocumentChooser(JDialog parent) {
      super(parent, "All Documents", true);
    }

    public void setDTDFilter(String dtd) {
	dtdFilter = dtd;
    }
    
    public void actionPerformed(ActionEvent e) {
	if(e.getActionCommand().equals("Add Selected")) {
	    result = docList.getSelectedValues();
	    dispose();
	}
	else if(e.getActionCommand().equals("Close")) {
	    dispose();
	}
    }

    public void mouseClicked(MouseEvent e) {
	if(e.getClickCount()>1) {
	    // locationToIndex gives -1 when no row can be located, as with an empty list, and then the
	    // dialog stays open.
	    int row = docList.locationToIndex(e.getPoint());
	    if(row == -1)
		return;
	    result = new Object[1];
	    result[0] = docList.getModel().getElementAt(row);
	    dispose();
	}
    }

    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
}
