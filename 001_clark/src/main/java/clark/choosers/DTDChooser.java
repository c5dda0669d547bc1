package clark.choosers;

import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.memory.Memory;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * A chooser which allows the user to choose a DTD from the list 
 * of the compiled DTDs. The chooser, by default, also checks
 * if the selected DTD can be loaded. This feature can be
 * stopped by a call to disableLoadCheck()
 */
public class DTDChooser extends AbstractChooser
{
/**
 * A boolean signifying whether an on-the-fly load check 
 * is required or not. 
 */
private boolean loadCheckEnabled = true;

//---------------------

/**
 * Standard constructor
 * @param title a string with the dialog title
 */
public DTDChooser(String title)
  {
  // Dialog owned by the main editor frame.
  super(title);
  }

//---------------------

/**
 * Disables the on-the-fly check if a selected DTD can be loaded.
 */
public void disableLoadCheck()
  {
  loadCheckEnabled = false;
  }

//---------------------

/**
 * A method which displays the dialog box to the user.
 * @return a string containing the selected entry or 
 * null if user pressed <I>Cancel</I> or closed
 * the dialog
 */
public String showDialog()
  {
// ensure there is at least one compiled DTD
  if(!ClarkEditor.clarkFrame.commandHandler.ensureHasDTDs())
    return null;

  // Entries must be Strings for sortIt and the list.
  Vector names = Memory.getMemory().getDTDs();
  String lastDTDName  = SysInfo.getInstance().getLastOpenDTD();
  
// sort the entries
  sortIt(names);
  // Blocks until the dialog closes; result then holds the choice.
  super.showDialog(names, lastDTDName);

// store the last chosen value
  if(result != null)
    {
    // The choice is stored before the load check, so a DTD that fails it is still preselected next
    // time.
    SysInfo.getInstance().updateLastOpenDTD(result);
    
// perform the on-the-fly check
    if(loadCheckEnabled && !Memory.getMemory().ensureCanLoad(result))
      {
      JOptionPane.showMessageDialog(
        ClarkEditor.clarkFrame,
        "The system files for DTD '"+result+"' are corrupted and "+
        "the DTD cannot be loaded!\n"+
        "Please, remove the DTD and compile it again!",
        "Fatal DTD Error",
        JOptionPane.ERROR_MESSAGE
        );
      if (ClarkEditor.clarkFrame != null) ClarkEditor.clarkFrame.clearStatus();
      // A DTD that cannot be loaded is reported to the caller as null, the same as Cancel.
      return null;
      }
          
    }

// return the result  
  return result;
  }
}
