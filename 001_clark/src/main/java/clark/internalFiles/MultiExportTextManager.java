/*
 * A variant of the batch export writes each selected document as text through Loader.exportText
 * instead of printing the DOM with DOMPrinter. It reuses the parent's dialog, input checks,
 * encoding choice, file naming and stop flag, and overrides only run. The DTD, document type and
 * the No Overwrite Warnings box are not passed to the text export.
 */
package clark.internalFiles;

import clark.charConverter.CharManager;
import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.multiApply.UniversalProcessor;

import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

public class MultiExportTextManager
    extends MultiExportManager {

  public MultiExportTextManager(Frame parent) {
    super(parent);
  }

  public void run() {
    // The worker must not finish before the progress dialog is shown, or the dialog would be
    // disposed before it appears.
    while (!progressInfo.isVisible()) { // wait for the progress info to be visible
      UniversalProcessor.pause(200);
    }
    String dirName = outDirText.getText().trim();
    File dir = new File(dirName);
    if (!dir.exists() || !dir.isDirectory()) {
      // Only the last path element is created; if that fails, each write fails and is listed as
      // problematic.
      dir.mkdir();
    }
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
      ClarkRuntime.runGC(false);
      docInfo = null;
      try {
        docInfo = docManager.loadDocByDescription(corpusAndDoc[0],
                                                  corpusAndDoc[1]);
        progressInfo.incStep();
      }
      catch (Exception ee) {
        // A load failure skips the document with no progress step and no entry in either result
        // list.
        continue;
      }
      if (stopper) {
        break;
      }
      String fullPath;
      String fileName = generateFileName(corpusAndDoc[1]);
      File f = new File(dirName + CharManager.FILE_SEP + fileName);
      if (f.exists()) {
        // Existing files keep their content; the output goes to a numbered name such as
        // "a(1).xml".
        fullPath = generateNewName(f.getAbsolutePath());
      }
      else {
        fullPath = f.getAbsolutePath();
      }
      try {
        // Writes the whole DOM document tree in the chosen encoding code, the same code the
        // parent's combo box set.
        Loader.exportText(docInfo.root, fullPath, encoding);
        progressInfo.incStep();
      }
      catch (Exception exc) {
        // The second step per document is counted even on failure so the progress total of two per
        // document still adds up.
        progressInfo.incStep(); // we must increase this even if exception is thrown
        badResult += "\n    '" + corpusAndDocName + "' (error: " +
            exc.getMessage() + ")";
        continue;
      }
      goodResult += "\n    document: '" + corpusAndDocName + "' in file: " +
          fullPath;
    } // for (int i = 0; i < corpusesAndDocNames.size() && !stopper; i++)
    ClarkRuntime.clearUIStatusMessage();
    // Saved even when the loop was stopped, so the next export opens with these settings.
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
    if (progressInfo.isVisible()) {
      progressInfo.dispose();
    }
    DialogUtils.showResultDialog(ClarkEditor.clarkFrame,
                                 "Multi-Export Result",
                                 outMessage);
  }
}
