package clark.choosers;

import clark.xslt.XSLTManager;

import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;

/**
 * A chooser for XSLT Transformation.
 * Derived from the AbstractChooser,
 * it displays all currently compiled
 * transformations
 */
 
public class XSLTChooser extends AbstractChooser
{
private XSLTManager manager;
/**
 * Simple constructor. Titles the
 * window : Choose an XSLT Transformation
 */
public XSLTChooser()
  {
  super("Choose an XSLT Transformation");
  }

//-------------------------------------

/**
 * Calls its parent <I>showDialog</I>
 * to display the XSLT transformation chooser
 * window.
 * @return the title of the XSL transformation chosen by the user
 */
public String showDialog()
  {
  // A new manager is made on each call; getXSLT uses the one from the latest showDialog.
  manager = new XSLTManager();
  Vector xsltNames = manager.getXSLTNames();
  
  if(xsltNames.size() == 0 )
    {
    JOptionPane.showMessageDialog(
        this,
        "There are no XSLTransformations in the system.",
        "No XSLTransformations",
        JOptionPane.ERROR_MESSAGE
    );
    return null;
    }
  
  // Names are shown in the manager's order, unsorted, with the first one selected.
  super.showDialog(xsltNames, null);
  
  return result;
  }

//--------------------------------------------------------

public Document getXSLT()
  {
  // Requires a prior showDialog call, since manager is created there; after Cancel, result is
  // null.
  return manager.loadXSLT(result);
  }
}
