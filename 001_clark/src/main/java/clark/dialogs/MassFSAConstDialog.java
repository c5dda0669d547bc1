/*
 * Fills the mass dialog with regular-expression constraints loaded from "fsa_const.mem" when the
 * dialog is constructed. Processor names are listed in stored order. Default XPath and execution
 * both look up the first constraint whose name equals the selection; if no name matches, they
 * return null or do nothing.
 */
package clark.dialogs;

import clark.constraints.fsaConstraints.FSConstrainer;
import clark.constraints.fsaConstraints.FSConstraint;
import clark.constraints.fsaConstraints.FSConstraintsManager;

import java.awt.Frame;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Node;

public class MassFSAConstDialog extends MassDialog {

  private Vector consts;

  public MassFSAConstDialog(Frame parent, Node context) {
    super(parent, "Regular Expression constraint", context);
    // A null load becomes an empty list, so the dialog then reports that there are none and does
    // not open.
    consts = FSConstraintsManager.readConstraints("fsa_const.mem",(short) 2,true);
    if (consts == null)
      consts = new Vector();
  }

  void runProcessor(LinkedList targets, String processorName, String tok,
                    String fil) {
    for (int i = 0; i < consts.size(); i++) {
      FSConstraint fs = (FSConstraint) consts.get(i);
      // The first constraint with a matching name is applied, with null tokenizer or filter
      // meaning its own.
      if (fs.getName().equals(processorName)) {
        FSConstrainer.applyConstraint(fs, targets, tok, fil);
        return;
      }
    }
  }

  Enumeration getProcessors() {
    Vector names = new Vector();
    for (int i = 0; i < consts.size(); i++) {
      String fsName = ( (FSConstraint) consts.get(i)).getName();
      names.add(fsName);
    }
    return names.elements();
  }

  public String getDefaultXPath(String processorName) {
    for (int i = 0; i < consts.size(); i++) {
      FSConstraint fs = (FSConstraint) consts.get(i);
      if (fs.getName().equals(processorName))
        return fs.getDefaultXPath();
    }
    // Returning null leaves the XPath field unchanged.
    return null;
  }

}
