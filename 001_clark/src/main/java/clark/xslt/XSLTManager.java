package clark.xslt;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;

import java.io.File;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
*  Manages IO with XSLT stylesheets and other util functions.
*/

public class XSLTManager {

  /** Contains names of all stylesheets in directory "swap/". */
  private Vector xsltNames;
  /**
   * Parallel to xsltNames: the same index gives a stylesheet's display name and its file inside
   * "swap/".
   */
  private Vector xsltFiles;

  private static final String xsltFile = "xsltinfo.dat";

  public XSLTManager() {
    readIndex();
  }


  private void initIndex() {
    xsltNames = new Vector();
    xsltFiles = new Vector();
  }


  /** Reads index file. */
  public void readIndex() {
    Document xsltDoc = null;
    try {
      // Any load error is ignored, and the index then starts empty.
      xsltDoc = Loader.loadDocumentAux(ClarkRuntime.getWorkPath()
                                                   + "/swap/" + xsltFile,
                                      (String)null,
                                      (short) 2, true);
        } catch (Exception exc) {}

    if (xsltDoc != null) {
      Element root = xsltDoc.getDocumentElement();
      if (root != null && root.getTagName().equals("XSLTIndex")) {
        if (xsltNames == null) xsltNames = new Vector();
        else xsltNames.clear();
        if (xsltFiles == null) xsltFiles = new Vector();
        else xsltFiles.clear();
        ListIterator iter = DOMUtils.pickChildren(root).listIterator();
        while (iter.hasNext()) {
          Node node = (Node)(iter.next());
          if (node.getNodeType() != Node.ELEMENT_NODE) continue;
          if (!node.getNodeName().equals("entry")) continue;
          String name = ((Element)(node)).getAttribute("name");
          String file = ((Element)(node)).getAttribute("file");
          // Entries with a blank name or file are left out, so the two lists stay the same length.
          if (name.trim().length() > 0 && file.trim().length() > 0) {
            xsltNames.add(name);
            xsltFiles.add(file);
          }
      }
    } else initIndex();
  } else initIndex();
}


  /** Writes index file. */
  public void dumpXSLTIndex() {
    // An unloaded index is never written, so the file on disk is not replaced with an empty one.
    if (xsltNames == null) return;
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("XSLTIndex");
    doc.appendChild(root);
    for (int i = 0; i < xsltNames.size(); i++) {
      Element el = doc.createElement("entry");
      el.setAttribute("name", (String)xsltNames.get(i));
      el.setAttribute("file", (String)xsltFiles.get(i));
      root.appendChild(el);
    }
    DOMPrinter dp = new DOMPrinter();

    File outFile = new File(ClarkRuntime.getWorkPath() + "/swap/" + xsltFile);
    if (!outFile.exists()) {
      // The directory is created under the work path used for the file.
      File dir = new File(ClarkRuntime.getWorkPath() + "/swap");
      if (!dir.exists()) dir.mkdir();
    }
    try  {
      dp.printDOM(root,
      	          ClarkRuntime.getWorkPath() +
      	          "/swap/" + xsltFile,
                  (Document)null,
                  (String)null,
                  (short) 2,
                  true);
    } catch (Exception exc) {
        System.err.println("Error while saving xslt: " + exc.getMessage());
     }
}


  /** Inserts Element root containing XSLT in its structure with name = name. */
  public void insertXSLT(String name, Element root) {
    // The entry is added only if saving worked; a failed save has already taken out any old entry
    // for this name.
    String resFile = dumpXSLT(name, root);
    if (resFile != null) {
      xsltNames.add(name);
      xsltFiles.add(resFile);
    }
  }


  /** Saves XSLT in "root" to a swap file and returns the file name.
    * In case of any problem, replies with message dialog and returns null.
    */
  private String dumpXSLT(String name, Element root) {
    String fName = generateName(name);
    try { new DOMPrinter().printDOM(root, ClarkRuntime.getWorkPath() +
                                          "/swap/" + fName,
                                          (Document)null,
                                          (String)null,
                                          (short) 2,
                                          true);
    } catch (Exception exc) {
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
      	      "Error while saving xslt: " + "\n" + exc.getMessage(),
      	      "Error", JOptionPane.ERROR_MESSAGE);
       return null;
    }
    return fName;
  }


  /** If "name" exists removes its index entry and returns its file name. Otherwise generates a unique name.*/
  private String generateName(String name) {
    // Reusing a name takes its entry out, so insertXSLT adds it back at the end with the same
    // file, which is overwritten.
    int index = xsltNames.indexOf(name);
    if (index != -1) {
      xsltNames.remove(index);
      return (String)xsltFiles.remove(index);
    } else {
      // Looks at size + 1 candidates, so one number is always free; for example with files xsltno1
      // and xsltno2, xsltno3 is returned.
      for (int i = 1; i < xsltFiles.size() + 2; i++)
        if (xsltFiles.indexOf("xsltno" + i + ".dat") == -1) return "xsltno" + i + ".dat";
      return "xsltlast.dat";
    }
  }


  public String getUniqueName(String name) {
    if (xsltNames.indexOf(name) == -1) return name;
    int i = 1;
    while (xsltNames.indexOf(name + "(" + i + ")") != -1) i++;
    return name + "(" + i + ")";
  }

  public boolean hasXSLT(String name) {
    return xsltNames.indexOf(name) != -1;
  }


  public Vector getXSLTNames() {
    if (xsltNames == null) return new Vector();
    else return xsltNames;
  }


  public Document loadXSLT(String name) {
    int i = xsltNames.indexOf(name);
    if (i == -1) return null;
    try {
      return Loader.loadDocumentAux(ClarkRuntime.getWorkPath()
                                      + "/swap/"
                                      + xsltFiles.get(i).toString(),
                                      (String)null,
                                      (short) 2,
                                      true);
    } catch (Exception exc) {
        return null;
    }
  }


  /** Deletes XSLT with given name. Kills the swapped file. */
  public void removeXSLT(String name) {
    int i = xsltNames.indexOf(name);
    if (i == -1) return;
    try {
      // File.delete reports failure by returning false rather than throwing, so the entry is
      // removed even if the file stays.
      File killedFile = new File(ClarkRuntime.getWorkPath()
                                  + "/swap/" + xsltFiles.get(i));
      killedFile.delete();
    } catch (Exception ioe) {
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
          	"Error deleting xslt '" + name + "': \n" + ioe.getMessage(),
          	"Error", JOptionPane.ERROR_MESSAGE);
        return;
    }

    xsltNames.remove(i);
    xsltFiles.remove(i);
  }

}
