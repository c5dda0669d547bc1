/*
 * An action listener that disposes the dialog it was given, so any button can close that dialog.
 */
package clark.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class Closer implements ActionListener { 
  JDialog dialog; 
 
  Closer(JDialog d) { 
    dialog = d; 
  } 
 
  public void actionPerformed(ActionEvent e) { 
    dialog.dispose(); 
  } 
}
