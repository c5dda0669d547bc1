/*
 * Lets the user pick a grammar query: names found under a fixed query path are shown in the
 * inherited list dialog, and the selection is returned.
 */
package clark.choosers;

import clark.multiApply.InitUtil;

import java.util.Vector;

import javax.swing.JOptionPane;

public class GrammarChooser extends AbstractChooser
{

//-----------------

public GrammarChooser()
  {
  super("Choose a Grammar Query");
  }

//-----------------

public String showDialog()
  {
  Vector allGrammars = new Vector();
  
  // Fills the vector in place; if it stays empty, an error is shown and null is returned.
  InitUtil.getQueryNames(allGrammars, "Root : SYSTEM : Queries : Grammar");
    
  if(allGrammars.size() == 0 )
    {
    JOptionPane.showMessageDialog(
        this,
        "There are no grammar queries in the system.",
        "No Grammar queries",
        JOptionPane.ERROR_MESSAGE
    );
    return null;
    }

  super.showDialog(allGrammars, null);
  return result;
  }
}
