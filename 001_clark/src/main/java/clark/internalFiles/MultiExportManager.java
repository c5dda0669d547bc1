/*
 * A modal dialog lets the user pick an output directory, an encoding and a set of documents, then
 * writes each document to its own file on a worker thread. actionPerformed checks the input, sets
 * the encoding code, builds a ProgressInfo sized at two steps per document and starts run on a new
 * thread. run loads each document through DocumentManager, derives a sanitized, non-clashing file
 * name and prints the DOM with DOMPrinter, gathering successes and failures into one result
 * message. The stopper flag, set by raiseStop and shared between the event thread and the worker,
 * ends the loop early.
 */
package clark.internalFiles;

import clark.charConverter.CharManager;
import clark.common.ClarkRuntime;
import clark.common.ProgressInfo;
import clark.common.Stoppable;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.memory.DOMInfo;
import clark.multiApply.UniversalProcessor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MultiExportManager
    extends JDialog
    implements ActionListener,
               Runnable,
               Stoppable {
  private static final long serialVersionUID = -3971439987522283753L;
  protected ClarkTextField outDirText;
  protected DocPanel docPanel;
  protected JComboBox encodeCb;
  protected JCheckBox noWarnBox;
  /**
   * Shared between the event thread and the worker; run checks it before each document and again
   * after loading, and actionPerformed resets it once the progress dialog returns.
   */
  protected boolean stopper = false;
  protected ProgressInfo progressInfo;
  /**
   * Encoding code handed to the printer and saved to SysInfo; it keeps its previous value, -1 at
   * first, if no combo entry is selected.
   */
  short encoding = -1;

  public MultiExportManager(Frame parent) {
    super(parent, "Multi Export", true);
    JPanel mainPanel = new JPanel(new BorderLayout());
    JPanel outDir = new JPanel(new GridLayout(4, 1));
    outDir.setBorder(BorderFactory.createTitledBorder("Output Directory"));
    // Starts from the directory saved after the last export, so repeated exports reuse it.
    outDirText = new ClarkTextField(SysInfo.getInstance().
                                        getLastExportFileDirectory());
    JButton changeDir = new JButton("Change Directory");
    changeDir.addActionListener(this);
    outDir.add(outDirText);
    outDir.add(changeDir);
    outDir.add(new JLabel(" Output encoding: "));
    int charCorrId = SysInfo.getInstance().getCharCorrector();
    String charCorrName = "";
    // Only a positive corrector id adds its encoding name to the ASCII entry, e.g. "ASCII Text
    // File / name"; otherwise the suffix stays empty.
    if (charCorrId > 0) {
      charCorrName = " / " + CharManager.getEncName(charCorrId);
    }
    encodeCb = new JComboBox();
    encodeCb.addItem("ASCII Text File" + charCorrName);
    encodeCb.addItem("UNICODE (UTF-8) Text File");
    encodeCb.addItem("UNICODE (UTF-16BE) Text File");
    encodeCb.addItem("UNICODE (UTF-16LE) Text File");
    // The saved index must stay within the four entries added above, since run stores the chosen
    // code back through setOutEncoding.
    encodeCb.setSelectedIndex(SysInfo.getInstance().getOutEncoding());
    outDir.add(encodeCb);
    mainPanel.add(outDir, BorderLayout.NORTH);
    docPanel = new DocPanel(this);
    mainPanel.add(docPanel);
    JPanel buttons = new JPanel();
    JButton exportBut = new JButton("Export");
    exportBut.addActionListener(this);
    this.getRootPane().setDefaultButton(exportBut);
    buttons.add(exportBut);
    JButton cancelBut = new JButton("Cancel");
    cancelBut.addActionListener(this);
    buttons.add(cancelBut);
    noWarnBox = new JCheckBox("No Overwrite Warnings", false);
    buttons.add(noWarnBox);
    mainPanel.add(buttons, BorderLayout.SOUTH);

    this.getContentPane().add(mainPanel);
    this.pack();
    this.setLocationRelativeTo(getOwner());
  }

  /**
   * Buttons are told apart by their action command, which defaults to the button text, so renaming
   * a button means changing these comparisons too.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("Cancel")) {
      dispose();
      return;
    }

    if (e.getActionCommand().equals("Change Directory")) {
      File dir = new File(outDirText.getText());
      if (!dir.exists()) {
        // A missing directory would give the chooser a bad start point, so it falls back to the
        // working directory.
        dir = new File(".");
      }
      JFileChooser fc = new JFileChooser(dir);
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int reply = fc.showDialog(this, "Change");
      if (reply != JFileChooser.APPROVE_OPTION) {
        return;
      }
      outDirText.setText(fc.getSelectedFile().getAbsolutePath());
      return;
    }

    if (e.getActionCommand().equals("Export")) {
      if (outDirText.getText().trim().length() == 0) {
        JOptionPane.showMessageDialog(
            this,
            "Please select an output directory!",
            "No Directory Specified",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      // Each entry is a combined corpus-and-document string that run later splits with
      // DocumentUtils.splitCorpusAndDoc.
      LinkedList corpusesAndDocNames = docPanel.useWhat();
      if (corpusesAndDocNames == null || corpusesAndDocNames.size() == 0) {
        JOptionPane.showMessageDialog(
            this,
            "Please select document(s) to export!",
            "Document(s) Not Selected", JOptionPane.ERROR_MESSAGE);
        return;
      }
      // encoding codes follow the combo box order: ASCII, UTF-8, UTF-16BE, UTF-16LE
      switch (encodeCb.getSelectedIndex()) {
        case 0:
          encoding = 0;
          break;
        case 1:
          encoding = 1;
          break;
        case 2:
          encoding = 2;
          break;
        case 3:
          encoding = 3;
          break;
      }
      // Two steps per document: one after it is loaded and one after it is written or fails, so
      // three documents give six steps.
      progressInfo = new ProgressInfo(this, this,
                                      2 * corpusesAndDocNames.size(),
                                      "Exporting Documents ...");
      Thread runner = new Thread(this);
      runner.start();
      // The worker waits until this dialog is visible before doing any work; the stopper check
      // below runs only after setVisible returns.
      progressInfo.setVisible(true);
      if (!stopper) { // normally terminated
        // A stopped export leaves this dialog open so the user can change the selection and try
        // again.
        dispose();
      }
      stopper = false;
      return;
    }
  }

  public void run() {
    // Without this wait the worker could finish and dispose the progress dialog before it is
    // shown.
    while (!progressInfo.isVisible()) { // wait for the progress info to be visible
      UniversalProcessor.pause(200);
    }
    String dirName = outDirText.getText().trim();
    File dir = new File(dirName);
    if (!dir.exists() || !dir.isDirectory()) {
      // Only the last path element is created; if its parent is missing, mkdir fails quietly and
      // the write below reports the error per document.
      dir.mkdir();
    }
    // The selection is read again here rather than handed over from actionPerformed.
    LinkedList corpusesAndDocNames = docPanel.useWhat();
    DocumentManager docManager = DocumentManager.getManager();
    String goodResult = "";
    String badResult = "";
    String[] corpusAndDoc;
    DOMInfo docInfo;
    for (int i = 0; i < corpusesAndDocNames.size() && !stopper; i++) {
      String corpusAndDocName = (String) corpusesAndDocNames.get(i);
      corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);
      ClarkRuntime.showUIStatusMessage("Processing document " +
                                       corpusAndDocName);
      // Runs before each load, since documents are loaded one at a time into memory.
      ClarkRuntime.runGC(false);
      docInfo = null;
      try {
        docInfo = docManager.loadDocByDescription(corpusAndDoc[0],
                                                  corpusAndDoc[1]);
        progressInfo.incStep();
      }
      catch (Exception ee) {
        // A document that fails to load is skipped without a progress step and is left out of both
        // result lists.
        continue;
      }
      if (stopper) {
        break;
      }
      String fullPath;
      String fileName = generateFileName(corpusAndDoc[1]);
      File f = new File(dirName + CharManager.FILE_SEP + fileName);
      if (f.exists()) {
        // An existing file is never overwritten by name here; a numbered variant is chosen
        // instead.
        fullPath = generateNewName(f.getAbsolutePath());
      }
      else {
        fullPath = f.getAbsolutePath();
      }
      try {
        // DTD
        DOMPrinter printer = new DOMPrinter(SysInfo.getInstance().getExportOptions());
        printer.printDOM(docInfo.root.getDocumentElement(),
                         fullPath,
                         docInfo.dtd,
                         docInfo.docType,
                         encoding,
                         noWarnBox.isSelected());
        progressInfo.incStep();
      }
      catch (Exception exc) {
        // Keeps the step count in line with the two-per-document total even when the write fails.
        progressInfo.incStep(); // we must increase this even if exception is thrown
        badResult += "\n    '" + corpusAndDocName + "' (error: " +
            exc.getMessage() + ")";
        continue;
      }
      goodResult += "\n    document: '" + corpusAndDocName + "' in file: " +
          fullPath;
    } // for (int i = 0; i < corpusesAndDocNames.size() && !stopper; i++)
    ClarkRuntime.clearUIStatusMessage();
    // Saved even after a stop, so the next dialog opens with the same encoding and directory.
    SysInfo.getInstance().setOutEncoding(encoding);
    SysInfo.getInstance().updateLastExportFileDirectory(dirName);

    //informing the user for what is exported and what not
    String outMessage = "Successfully exported:";
    if (goodResult.length() == 0) {
      outMessage += "\n    <none>";
    }
    else {
      outMessage += goodResult;
    }
    if (badResult.length() != 0) {
      outMessage += "\nProblematic:" + badResult;
    }
    // The user may already have closed the progress dialog, so it is disposed only when still
    // visible.
    if (progressInfo.isVisible()) {
      progressInfo.dispose();
    }
    DialogUtils.showResultDialog(ClarkEditor.clarkFrame,
                                 "Multi-Export Result",
                                 outMessage);
  }

  /**
   * Keeps only the text after the last separator and replaces every character outside digits,
   * ASCII letters and ! ( ) - . with '_'; for example "my doc#1.xml" becomes "my_doc_1.xml", and
   * an empty name becomes "_".
   */
  protected String generateFileName(String descr) {
    int slash = descr.lastIndexOf(CharManager.FILE_SEP);
    if (slash != -1) {
      descr = descr.substring(slash + 1);
    }
    StringBuffer result = new StringBuffer(descr.length());
    for (int i = 0; i < descr.length(); i++) {
      char ch = descr.charAt(i);
      if ( (ch >= '0' && ch <= '9') ||
          (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ||
          ch == '!' || ch == '(' || ch == ')' || ch == '-' || ch == '.') {
        result.append(ch);
      }
      else {
        result.append('_');
      }
    }
    if (result.length() == 0) {
      result.append('_');
    }
    return result.toString();
  }

  /**
   * Inserts "(n)" before the last dot and counts up from 1 until no file exists, e.g. "a.xml"
   * gives "a(1).xml", then "a(2).xml"; with no dot the number goes at the end.
   */
  protected String generateNewName(String oldName) {
    int dotIndex = oldName.lastIndexOf(".");
    if (dotIndex == -1) {
      dotIndex = oldName.length();
    }
    File newFile;
    int i = 1;
    do {
      newFile = new File(oldName.substring(0, dotIndex) + "(" + i + ")" +
                         oldName.substring(dotIndex));
      i++;
    }
    while (newFile.exists());
    return newFile.getAbsolutePath();
  }

  /**
   * ProgressInfo receives this dialog as its Stoppable argument; the flag only takes effect at the
   * next check in run's loop.
   */
  public void raiseStop() {
    stopper = true;
  }
}
