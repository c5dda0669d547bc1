/*
 * Shows read-only warning text in a scrollable, modal OK/Cancel dialog capped at a given size,
 * then reports the choice. showDialog must run before isConfirmed, which reads the pane it
 * creates.
 */
package clark.common;

import clark.editor.ClarkEditor;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class shows a confirmation message to the user in a
 * scrollable dialog. The user may confirm or deny the message.
 */

public class ClarkConfirmationScrollDialog
{
private String title=null;
private String confirmMessage=null;
private Dimension dialogSize;
private JOptionPane pane = null;
//---------------------------

public ClarkConfirmationScrollDialog(
   String title,
   String confirmMessage,
   Dimension dialogSize)
  {
  this.title=title;
  this.confirmMessage=confirmMessage;
  this.dialogSize=dialogSize;
  }
 
 
//--------------------------------
 
public void showDialog()
  {
  JTextArea messageField = new JTextArea(confirmMessage);
  // Caret at 0 keeps the scroll view at the top of the message.
  messageField.setCaretPosition(0);
  messageField.setEditable(false);
  messageField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
   
  pane = new JOptionPane(
    new JScrollPane(messageField),
    JOptionPane.WARNING_MESSAGE,
    JOptionPane.YES_NO_OPTION
    );
  // Custom options replace the yes/no buttons, so getValue later yields the string "OK" or
  // "Cancel" instead of an int.
  pane.setOptions(new Object[]{"OK", "Cancel"});
  pane.setInitialValue("OK");
   
  JDialog dialog = pane.createDialog(ClarkEditor.clarkFrame, title);
  messageField.setBackground(dialog.getContentPane().getBackground());

  dialog.pack();
  // Only a dimension over the cap is cut down, while the other grows by 15 pixels.
  if(dialog.getWidth()>dialogSize.width)
    dialog.setSize(dialogSize.width, dialog.getHeight()+15);
  if(dialog.getHeight()>dialogSize.height)
    dialog.setSize(dialog.getWidth()+15, dialogSize.height);
  dialog.setLocationRelativeTo(ClarkEditor.clarkFrame);
  dialog.setVisible(true);
  }
  
//-----------------------
  
public boolean isConfirmed()
  {
  // Null when the dialog was closed without pressing a button.
  if(pane.getValue()==null)
    return false;
  if(pane.getValue().equals("OK"))
    return true;
  return false;
  }
}
