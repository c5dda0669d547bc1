package clark.xslt;

import clark.choosers.DTDChooser;
import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.memory.Memory;
import clark.validator.GUIValidator;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 *  A class used both for a single XSLT transformation and
 *  for applying transformation at local XPaths.
*/

public class XSLTExecutor implements ActionListener {

  public final int YES_OPTION = 1;
  public final int NO_OPTION = 2;  
  public final int YES_TO_ALL_OPTION = 3;
  /**
   * Reply codes from the confirm dialog. The default of CANCEL means closing the dialog from the
   * window frame stops processing.
   */
  public final int CANCEL_OPTION = 4;

  private int reply = CANCEL_OPTION;
  private JDialog dialog;
  private Point location = null;

  public XSLTExecutor() {}

  /** Performs a transformation on current document.
    * Returns false if the transformation fails or the dialog is cancelled.
    * In this case transformed is not used!
    */
  public boolean runTransform(Document current, Document transf, Long docIndex) {
    // Such transformations are done only on Document level
    Document transformed = XSLTDialog.applyXSLT(current, transf);
    // Null means the transformation failed or was cancelled, so nothing is inserted.
    if (transformed == null) return false;

    // Something was transformed
    DTDChooser dtdChooser = new DTDChooser("Choose a DTD for the result document:");
    String dtdName = dtdChooser.showDialog();
    // Cancelling the DTD choice throws the transformed document away.
    if (dtdName == null) return false;
 
    String docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(dtdName);
    Long ind = Memory.getMemory().insertDocument(transformed, dtdName, docType,
                                                 Memory.getMemory().getDocumentDescription(docIndex) +  "(trans)"); 
    // Validate result immediately if available
    ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
    ClarkEditor.clarkFrame.showDocument(ind);
    return true;
  }

 
  /** Applies any unprecompiled transformation at "targets". */
  public boolean runLocalTransform(LinkedList targets, Document transf, String transfName) {
    int applCount  = 0;
    int lost       = 0;
    int skipped    = 0;
    if (transf == null) {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                     "There was an error while trying to load transformation '" + transfName + "'." +
                                     "Further processing will be terminated.",
                                     "Error During Loading Tranformation",
                                     JOptionPane.ERROR_MESSAGE);
      return false;
    }


    UndoManager undo = Memory.getMemory().getDocumentUndo(Memory.getMemory().getCurrent());
    XMLTreeModelZ treeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    DocumentFragment transformed;

    boolean applyToAll = false;
    ListIterator it = targets.listIterator();
    while (it.hasNext()) {
      Node context = (Node)(it.next());

      // First check if target Node has been killed previously
      if (!DOMUtils.isAlive(context)) {
        lost++;
        continue;
      }

      // Don't apply transformation on root node!
      if (context.getParentNode().getNodeType() != Node.ELEMENT_NODE) {
        treeModel.selectNode(context, false);
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                      "Root node selected as a context! \nThis node cannot be used in local\n" +
                                      "transformations and will be ignored!",
                                      "Error During Applying Tranformation",
                                      JOptionPane.WARNING_MESSAGE);
        skipped++;
        continue;
      }

      // After Yes to All the dialog is no longer shown, and the last reply is reused for every
      // remaining node.
      if (!applyToAll) {
        treeModel.selectNode(context, false);
        reply = showConfirmDialog(transfName);
      }

      // Cancel processing
      if (reply == CANCEL_OPTION) break; 
      // Skip this node only
      if (reply == NO_OPTION) {
        skipped++;
        continue;
      }

      // Check for "Yes to All"
      if (reply == YES_TO_ALL_OPTION) applyToAll = true;

      try {
        transformed = XSLTEngine.processToFragment(context, transf);
      } catch (Exception exc) {
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, exc.getMessage(),
                                      "Error During Tranformation",
                                      JOptionPane.ERROR_MESSAGE);
        // Nodes already replaced stay replaced; their undo group is closed before returning.
        if (undo != null && applCount > 0) {
          undo.undoCompleted();
          GUIValidator.validateCurrent(false, false);
          Memory.getMemory().setCurrentModified(true);
        }
        return false;
      }

      // Empty "transformed" result means skipping current "context"
      if (transformed.getFirstChild() == null) continue;

      applCount++;

      // Record the removal of the old node before the fragment is spliced in; replacing empties
      // the fragment, so its bounds are saved first.
      if (undo != null) undo.putEvent(1, context);
      Node firstNewNode = transformed.getFirstChild();
      Node lastNewNode  = transformed.getLastChild();
      Node parent = context.getParentNode();
      treeModel.replaceNodeWithFragment(context, transformed);

      // Register all inserted nodes for undo
      if (undo != null) {
        // Each inserted sibling from first to last is logged, so one undo step can take the whole
        // replacement back.
        while (firstNewNode != lastNewNode) {
          undo.putEvent(0, firstNewNode);
          firstNewNode = firstNewNode.getNextSibling();
        }
        undo.putEvent(0, firstNewNode);
      }

      // Remove all extra text nodes in parent of "context"
      treeModel.correctTextSiblings(parent);
    }

    // The undo group is closed only when something changed, so an undo never gets an empty step.
    if (undo != null && applCount > 0) {
      undo.undoCompleted();
      GUIValidator.validateCurrent(false, false);
      Memory.getMemory().setCurrentModified(true);
    }
    // Cleanup
    dialog = null;
    location = null;

    JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                  "Results of the application of XSLT '" + transfName + "':" + 
                                  "\n   " + targets.size() +
                                  "   initially selected nodes by XPath;" +
                                  "\n   " + applCount +
                                  "   transformed nodes;" +
                                  "\n   " + skipped +
                                  "   skipped nodes;" +
                                  "\n   " + lost +
                                  "   lost while applying transformation.",
                                 "XSLT Application Results",
                                  JOptionPane.INFORMATION_MESSAGE);
   return true;
  }


  /** Shows a custom confirm dialog box in which user answers
    * whether to apply "trName" to node in context.
  */
  private int showConfirmDialog(String trName) {
    // The modal dialog is built once per run and then reused; setVisible blocks until a button
    // hides it.
    if (dialog == null) {
      dialog = new JDialog(ClarkEditor.clarkFrame, "Applying XSLT...", true);
      JPanel main = new JPanel(new BorderLayout());
      main.add(new JLabel("Apply XSLT '" + trName + "' to this node?"),
               BorderLayout.CENTER);
      JPanel buttons = new JPanel();
      JButton butOK = new JButton("Yes");
      butOK.addActionListener(this);
      buttons.add(butOK);
      JButton butOKA = new JButton("Yes to All");
      butOKA.addActionListener(this);
      buttons.add(butOKA);
      JButton cancelB = new JButton("Cancel");
      cancelB.addActionListener(this);
      buttons.add(cancelB);
      JButton noBut = new JButton("No");
      noBut.addActionListener(this);
      buttons.add(noBut);

      main.add(buttons, BorderLayout.SOUTH);
      dialog.getContentPane().add(main);
      dialog.pack();
      reply = CANCEL_OPTION;
      if (location != null)
            dialog.setLocation(location);
      else  dialog.setLocationRelativeTo(dialog.getOwner());
    }
    reply = CANCEL_OPTION;
    dialog.setVisible(true);
    // Remembered so a dialog built later opens where the user last left it.
    this.location = dialog.getLocation();
    return reply;
  }



  /** Implementation of ActionListener interface method. Used by the confirm dialog box. */
  @Override
  public void actionPerformed(ActionEvent event) {
    if (event.getActionCommand().equals("Cancel")) {
          reply = CANCEL_OPTION;
          dialog.setVisible(false);
          return;
    }
    if (event.getActionCommand().equals("Yes")) {
          reply = YES_OPTION;
          dialog.setVisible(false);
          return;
    }
    if (event.getActionCommand().equals("Yes to All")) {
          reply = YES_TO_ALL_OPTION;
          // Disposing also returns from setVisible. The dialog is not shown again in this run
          // because applyToAll stops later prompts.
          dialog.dispose();
          return;
    }
    if (event.getActionCommand().equals("No")) {
          reply = NO_OPTION;
          dialog.setVisible(false);
          return;
    }
  }

}
