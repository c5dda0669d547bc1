/*
 * Modal manager for the XSL transformations kept by XSLTManager, with buttons to add, remove,
 * open, apply and close. Each button's label is its action command, and actionPerformed dispatches
 * on it. Every change to the store is followed by dumpXSLTIndex and then refreshList, so the
 * stored index and the visible list stay in step. Applying and opening both end by inserting a
 * document into Memory and showing it in the editor. applyXSLT and checkCurrent are static so
 * other code can run a transformation or validate the current document without this dialog.
 */
package clark.xslt;

import clark.choosers.DTDChooser;
import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.dom.impl.ClarkDOMException;
import clark.editor.ClarkEditor;
import clark.editor.MenuCommandHandler;
import clark.events.ClarkEvent;
import clark.internalFiles.FileManagerDialog;
import clark.memory.DOMInfo;
import clark.memory.DocMemory;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

/**
 * Title:        ClaRK XSLT
 * Description:  A GUI dialog for managing XSLT.
 *
**/

public class XSLTDialog extends JDialog implements ActionListener
{
  private XSLTManager manager = new XSLTManager();
  /**
   * The list shows the names read when the dialog was built; refreshList reloads them after every
   * change.
   */
  private JList list = new JList(manager.getXSLTNames());

  public XSLTDialog()
  {
    super(ClarkEditor.clarkFrame, "XSLT Manager", true);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(new JScrollPane(list), "Center");

    // initialize buttons

    JPanel buttons = new JPanel(new GridLayout(8,1,3,3));

    JButton addB = new JButton("Add New");
    addB.addActionListener(this);
    buttons.add(addB);

    JButton addCurrB = new JButton("Add Current");
    addCurrB.addActionListener(this);
    buttons.add(addCurrB);

    JButton removeB = new JButton("Remove");
    removeB.addActionListener(this);
    buttons.add(removeB);

    JButton openB = new JButton("Open In Editor");
    openB.addActionListener(this);
    buttons.add(openB);

    // Empty labels act as spacers in the eight-row button grid.
    buttons.add(new JLabel());

    JButton applyB = new JButton("Apply");
    // Apply is the default button, so Enter in the dialog triggers it.
    getRootPane().setDefaultButton(applyB);
    applyB.addActionListener(this);
    buttons.add(applyB);

    buttons.add(new JLabel());

    JButton closeB = new JButton("Close");
    closeB.addActionListener(this);
    buttons.add(closeB);

    JPanel butPanel = new JPanel();
    butPanel.add(buttons);

    mainPanel.add(butPanel, "East");

    getContentPane().add(mainPanel);

    pack();
    setSize(350, 270);
    setLocationRelativeTo(getOwner());
  }

  public void actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();
    if (command.equals("Close")) {
      dispose();
      return;
    }

    // Adding the current document is only offered once checkCurrent has confirmed that it is a
    // valid XSLT.
    if (command.equals("Add Current") && checkCurrent()) {
      // Enter a new name for the XSLT
      ClarkDialog dialog = new ClarkDialog(this, "Transformation Name?");
      String name = "";
      // The prompt repeats for a blank name or an overwrite refused with No; Cancel in the prompt
      // or in the overwrite question ends without adding anything; a new name or Yes leaves the
      // loop.
      while (true) {
        name = dialog.showDialog("Please enter a name for the XSLT:", name);
        if (name == null)
            return;
        if (name.trim().length() == 0)
            continue;
        if (!manager.hasXSLT(name)) break;
        // ask for overwiting
        int reply = JOptionPane.showConfirmDialog(this,
          "This name '" +name + "' is already in use.\n" +
               "Do you want to overwrite the transformation?",
               "Confirm Overwriting!", JOptionPane.YES_NO_CANCEL_OPTION,
               JOptionPane.WARNING_MESSAGE);
        // if yes --> break;
        if (reply == JOptionPane.YES_OPTION) break;
        // if cancel --> return
        if (reply == JOptionPane.CANCEL_OPTION) return;
      }

      // If the XSLT was entered, move to the next step
      Document doc = Memory.getMemory().getDocument(Memory.getMemory().getCurrent());
      // The current document's root element is stored under the chosen name, replacing any
      // transformation with that name.
      manager.insertXSLT(name, doc.getDocumentElement());
      manager.dumpXSLTIndex();
      refreshList();
    }

    if (command.equals("Remove"))
      removeTranfs();

    if (command.equals("Apply"))
      applyTransf();

    if (command.equals("Open In Editor"))
      openInEditor();

    if (command.equals("Add New"))
      addNewDocs();
  }

    private void openInEditor()
    {
  	// Exactly one transformation must be selected; selecting none or several only shows a message.
  	Object[] selected = list.getSelectedValues();
  	if (selected == null || selected.length != 1) {
            JOptionPane.showMessageDialog(this, "Please select one transformation to open!");
            return;
        }
        // get name of the transformation
        String docName = (String)selected[0];

        // choose DTD
        DTDChooser dtdChooser = new DTDChooser("Choose a DTD for "+docName);
        String dtdName = dtdChooser.showDialog();
        if (dtdName == null) return;

        // get doctype for the DTD
        String docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(dtdName);

        // hide this dialog
        dispose();

        // load the XSLT and transfer it to the Clark Editor
        Document doc = manager.loadXSLT(docName);
  	if (doc == null) {
    		JOptionPane.showMessageDialog(this,
          	"The system was unable to load a transformation '"+docName + "' !",
          	"Bad Transformation File", JOptionPane.ERROR_MESSAGE);
    		return;
  	}

  	// Put document into the system
  	Long docInd = Memory.getMemory().insertDocument(doc, dtdName, docType, docName);
        ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
        ClarkEditor.clarkFrame.showDocument(docInd);
    }

    /**
     * Returns the transformed document, or null after showing the user an error or warning, so
     * callers only need to check for null.
     */
    public static Document applyXSLT(Document doc, Document transfDoc)
    {
        Document transformed;
        try {
            transformed = XSLTEngine.process(doc, transfDoc);
        } catch (Exception exc) {
            String error;
            // A ClarkDOMException gets a fixed message; for other exceptions the exception's own
            // message is shown.
            if (exc instanceof ClarkDOMException)
                error = "The application of the current XSLT has performed an illegal DOM operation!\n" +
                            " Further processing will be cancelled!";
            else error = exc.getMessage();
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, error,
                  "Error during transformation", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // the transformation may produce no document element
        if (transformed.getDocumentElement() == null) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                "No result produced!", "Warning!", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        return transformed;
    }

    private void applyTransf()
    {
        // Same single-selection rule as opening in the editor.
        Object[] selected = list.getSelectedValues();
        if (selected == null || selected.length != 1) {
            JOptionPane.showMessageDialog(this, "Please select one transformation to open!");
            return;
        }
        // get name of the transformation
        String trDocName = (String)selected[0];

        // apply this transformation to the current document
        if (!MenuCommandHandler.ensureHasCurrent())
        return;
    Long docIndex = Memory.getMemory().getCurrent();
    Document trDoc = manager.loadXSLT(trDocName);
    if (trDoc == null) {
        JOptionPane.showMessageDialog(this,
            "The system was unable to load a transformation '"+trDocName + "' !",
            "Bad Transformation File", JOptionPane.ERROR_MESSAGE);
        return;
    }
        // apply XSLT
        Document transformed = applyXSLT(Memory.getMemory().getDocument(docIndex), trDoc);
        if (transformed == null) return;
        // The dialog closes only after a successful transformation, so load and transformation
        // errors leave the manager open.
        dispose();

        // choose DTD for the result document
        DTDChooser dtdChooser = new DTDChooser("Choose a DTD for the result document:");
        String dtdName = dtdChooser.showDialog();
        if (dtdName == null) return;

        // get doctype for the DTD
        String docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(dtdName);

        // put the resulting document into the system
        Long ind = Memory.getMemory().insertDocument(transformed, dtdName, docType,
                                            Memory.getMemory().getDocumentDescription(docIndex) + "(trans)");
        ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
        ClarkEditor.clarkFrame.showDocument(ind);
    }

    private void removeTranfs()
    {
  	// Several transformations can be removed at once after a single confirmation.
  	Object[] selected = list.getSelectedValues();
  	if (selected == null || selected.length == 0) {
            JOptionPane.showMessageDialog(this, "Nothing to remove!");
            return;
        }
        // Confirm deletion
        int reply = JOptionPane.showConfirmDialog(this,
          "Please confirm the removal of " + selected.length +
                                                            " transformation(s)!",
          "Confirm Deletion!", JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);
        if (reply != JOptionPane.YES_OPTION) return;

        // Do deletion
  	for (int i=0; i<selected.length; i++)
            manager.removeXSLT((String)selected[i]);
  	// The index is dumped once after all removals.
  	manager.dumpXSLTIndex();
        refreshList();
    }

    private void addNewDocs()
    {
        // choose files from the file system
        FileManagerDialog fileManager = new FileManagerDialog(6, 104);
        fileManager.setVisible(true);
        // The three arrays are parallel: entry i of each describes the same chosen file.
        String[] fileNames = fileManager.getChosenFiles();
        String[] docNames = fileManager.getChosenDocs();
        String[] corpusNames = fileManager.getChosenCorpuses();
        fileManager = null;
        if (fileNames == null  ||  fileNames.length == 0) return;

        // validate files and add to XSLT list
        XSLTValidator xv = new XSLTValidator();
        String resultMessage = "Results:\n";
        for (int i=0; i< fileNames.length; i++) {
            DOMInfo doc = null;
            try {
                // Files are read from the data folder under the work path; a file that fails to
                // load is reported on its own and the loop goes on with the next one.
                doc = DocMemory.loadDOM(ClarkRuntime.getWorkPath() +"/data/" + fileNames[i],
                    			docNames[i], corpusNames[i]);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                    "Error in loading document '"+docNames[i]+"'.\n" + ex.getMessage(),
                                "Error Loading Document!", JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // Documents that fail validation are not stored; the validator's message goes into the
            // summary instead.
            if (!xv.validate(doc.root))
                resultMessage += "\nDocument '" + docNames[i]
                                + "' not added. Error: " + xv.getErrorMessage();
            else {
                // The name comes from getUniqueName on the document name, not from the document
                // name directly.
                manager.insertXSLT(manager.getUniqueName(docNames[i]), doc.root.getDocumentElement());
                resultMessage += "\nDocument '" + docNames[i] + "' successfully added.";
            }
        }
        // The index is dumped once after the loop, even when some files were skipped.
        manager.dumpXSLTIndex();

        // show results of addition
        DialogUtils.showResultDialog(this, "XSLT Addition Results", resultMessage);

        // refresh the list
        refreshList();
    }

  private void refreshList()
  {
    list.setListData(manager.getXSLTNames());
  }

  /**
   * Returns true only when there is a current document and it passes XSLTValidator; on failure it
   * shows the validator's message and publishes an event carrying the offending node.
   */
  public static boolean checkCurrent()
  {
 	// check for current document
	if (!MenuCommandHandler.ensureHasCurrent()) return false;
    Long docIndex = Memory.getMemory().getCurrent();

    // validate document as an XSLT
    XSLTValidator xv = new XSLTValidator();
    if (!xv.validate(Memory.getMemory().getDocument(docIndex))) {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, xv.getErrorMessage());
  	  Hashtable info = new Hashtable();
  	  info.put("NODE", xv.getErrorNode());
  	  // locate the erroneous node in the editor
  	  ClarkEvent event = new ClarkEvent(2007, docIndex, 0, true, ClarkEditor.clarkFrame, info);
          ClarkEditor.EVENT_MANAGER.topicPublish(event);
      return false;
    }
    return true;
  }
}
