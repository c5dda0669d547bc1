package clark.choosers;

import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * A chooser for XML documents
 * Derived from the AbstractChooser,
 * it displays all documents currently
 * loaded in Clark's memory
 */
public class XMLChooser extends AbstractChooser
{

/**
 * Creates a document chooser
 * Note! The dialog box is only <I>constructed</I>
 * it does not appears automatically
 */
public XMLChooser()
  {
  super("Choose a document");
  }

//---------------------

/**
 * Calls its parent <I>showDialog</I>
 * to display the chooser of opened XML documents
 * @return the title of the document chosen by the user
 */
public String showDialog()
  {
  Vector corpusesAndDocNames = new Vector();
  Enumeration keys  = Memory.getMemory().getDocumentKeys();
  
  while(keys.hasMoreElements())
    {
    // Document keys are Longs.
    Long index = (Long)keys.nextElement();
    String corpusName = Memory.getMemory().getDocumentCorpusName(index);
    String docName = Memory.getMemory().getDocumentDescription(index);
  
    // The list shows the combined corpus-and-document name, and that combined string is what
    // showDialog returns.
    String corpusAndDocName = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
    
    corpusesAndDocNames.add(corpusAndDocName);
    }

  // Stops here with a message rather than opening an empty chooser.
  if(corpusesAndDocNames.size() == 0 )
    {
    JOptionPane.showMessageDialog(
        this,
        "There are no opened documents in the system.",
        "No Documents",
        JOptionPane.ERROR_MESSAGE
    );
    return null;
    }
  
// sort the document names and display them
  sortIt(corpusesAndDocNames);

  // No preselection, so the first document in sorted order starts selected.
  super.showDialog(corpusesAndDocNames, null);

  return result;
  }
}
