package clark.validator;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.events.ClarkEvent;
import clark.info.SysInfo;
import clark.memory.Memory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;

/**
* used for handling of validation requests - running the validation,
* generating the message dialogs and publishing the resulting errors.
*/
public class GUIValidator {
	public static void validateAllDocuments() {
	    Enumeration en = Memory.getMemory().getDocumentKeys();
        Long docIndex;
        while (en.hasMoreElements()) {
            docIndex = (Long)en.nextElement();
            Errors errors = Memory.getMemory().getDocumentErrors(docIndex);
            String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
            String docType = Memory.getMemory().getDocumentDoctype(docIndex);
            errors.clearAll(false);
            // Each document is checked against its own DTD and doctype, but only the current
            // document's errors are published.
            Validator.checkTree(
                Memory.getMemory()
                .getDocument(docIndex)
                .getDocumentElement(),
                dtdName,
                docType,
                errors);
        }

        //publish message for the currently selected document
        Hashtable info = new Hashtable();
        info.put("ERRORS", Memory.getMemory().getDocumentErrors(Memory.getMemory().getCurrent()));
        // Event 2008 carries the document's Errors under the key "ERRORS" to listeners that
        // display the errors.
        ClarkEvent event = new ClarkEvent(
            2008,
            Memory.getMemory().getCurrent(),
            0,
            true,
            ClarkEditor.clarkFrame,
            info);
        ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}

    public static void clearAllDocsErrors() {
	    Enumeration en = Memory.getMemory().getDocumentKeys();
        Long docIndex;
        while (en.hasMoreElements()) {
            docIndex = (Long)en.nextElement();
            // A full clear also removes the constraint errors.
            Memory.getMemory().getDocumentErrors(docIndex).clearAll(true);
        }

        //publish message for the currently selected document
        ClarkEvent event = new ClarkEvent(
            2008,
            Memory.getMemory().getCurrent(),
            0,
            true,
            ClarkEditor.clarkFrame,
            new Hashtable());
        ClarkEditor.EVENT_MANAGER.topicPublish(event);
    }

  /**
  * Re-validates the current document.
  * <p> A dialog is shown for a valid document only if enableValidMassage is true,
  * and for an invalid one only if enableInvalidMassage is true.
  */
  public static void validateCurrent(boolean enableValidMassage, boolean enableInvalidMassage) {
      Long docIndex = Memory.getMemory().getCurrent();
      Errors errors = Memory.getMemory().getDocumentErrors(docIndex);
      String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
      String docType = Memory.getMemory().getDocumentDoctype(docIndex);
      // Constraint errors survive this partial clear, so hasErrors() can report invalid even when
      // checkTree finds nothing new.
      errors.clearAll(false);

      // When the DTD cannot be loaded, validation is skipped and the cleared errors are still
      // published.
      if (Memory.getMemory().ensureCanLoad(dtdName) == false) {
          if (enableValidMassage || enableInvalidMassage) {
              JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                  "The current DTD '" + dtdName + "' contains no data. It might be a result from " +
                  "\nsystem files deletion or corruption. The validation may work incorrectly!" +
                  "\nTo correct the problem, you can try recompiling the DTD !",
                  "Corrupted DTD", JOptionPane.WARNING_MESSAGE);
          }
      } else {
          Validator.checkTree(Memory.getMemory().getDocument(docIndex).getDocumentElement(),
                              dtdName, docType, errors);

          if (errors.hasErrors()) {
              if (enableInvalidMassage) {
                  JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The document is NOT valid.");
              }
          } else if (enableValidMassage) {
              JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The document is valid.");
          }
      }

      //publish message for the currently selected document
      Hashtable info = new Hashtable();
      info.put("ERRORS", errors);
      ClarkEvent event = new ClarkEvent(
          2008,
          docIndex,
          0,
          true,
          ClarkEditor.clarkFrame,
          info);
      ClarkEditor.EVENT_MANAGER.topicPublish(event);
  }

  /** @return the Errors for the current document.*/
  public static Errors getCurrentErrors() {
      return Memory.getMemory().getDocumentErrors(Memory.getMemory().getCurrent());
  }

  /**
  * Publishes the given errors for the current document.
  */
  public static void publishNewErrors(Errors err) {
      //publish message for the currently selected document
      Hashtable info = new Hashtable();
      info.put("ERRORS", err);
      ClarkEvent event = new ClarkEvent(
          2008,
          Memory.getMemory().getCurrent(),
          0,
          true,
          ClarkEditor.clarkFrame,
          info);
      ClarkEditor.EVENT_MANAGER.topicPublish(event);
  }

  /**
  * Used for prevalidate a set of node. If the <code>deep</code> flag is set then both root
  * node and its subtree is validated. Otherwise only the root is validated, omitting its children.
  * @param nodes the nodes to be revalidated
  * @param docIndex the index of the document to which the nodes belong
  * @param deep the deep flag
  */
  public static void prevalidateNodes(Set<Element> nodes, Long docIndex, boolean deep) {
      if (nodes.size() == 0) return;
      if (!SysInfo.getInstance().isValidating()) return;

      //validate only the added node which has its parent in the document
      Errors errors = getCurrentErrors();
      String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
      String docType = Memory.getMemory().getDocumentDoctype(docIndex);

      Iterator iter = nodes.iterator();
      Element parent;
      while (iter.hasNext()) {
          parent = (Element) iter.next();
          // Nodes removed from the document since they were queued are skipped.
          if (!DOMUtils.isAlive(parent)) {
              continue;
          }
          if (!deep) {
              Validator.checkSingleElement(parent, dtdName, docType, errors);
          } else {
              Validator.checkElement(parent, dtdName, docType, errors);
          }
      }

      //notify listeners
      publishNewErrors(errors);
  }
}
