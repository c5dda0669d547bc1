package clark.extract;

import clark.choosers.DTDChooser;
import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;
import clark.multiApply.InitUtil;

import java.awt.Cursor;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains utility methods for the search/extraction functions
 *
 */

public class ExtractUtils {

	/**
	 * Opens the given document in the editor.
	 * 
	 * @param docName
	 * @param doc
	 * @param dtdName
	 * @param requireConfirm
	 */
	public static void openInSystem(String docName, Document doc, String dtdName, boolean requireConfirm) {
		if (requireConfirm) {
			int choice = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "Open the " + docName + "?", "Open?",
					JOptionPane.YES_NO_OPTION);
			// Only an explicit No aborts. Closing the dialog returns CLOSED_OPTION, and the
			// document is still opened.
			if (choice == JOptionPane.NO_OPTION) {
				return;
			}
		}
		ClarkEditor.clarkFrame.setStatus("Loading document");
		ClarkEditor.clarkFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		ClarkEditor.clarkFrame.setEnabled(false);

		// The root element's tag name is passed along, so doc must have a document element. The
		// returned id is what showDocument opens.
		Long doc1 = Memory.getMemory().insertDocument(doc, dtdName, doc.getDocumentElement().getTagName(), docName);

		ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;

		ClarkEditor.clarkFrame.showDocument(doc1);
		ClarkEditor.clarkFrame.setEnabled(true);
	}

	public static void saveLuceneResultToFile(Document returnDoc, String entryName, String defGroup, String dtdName,
			boolean toOpen, String name) {

		String docAndGroupPath = getValidResultLuceneFileName(entryName, defGroup, name);
		// A null path means the name prompt was cancelled. With toOpen set, the result is still
		// opened below but is never saved.
		if (docAndGroupPath == null && !toOpen)
			return;

		if (dtdName == null) {
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD for the Result");
			dtdName = dtdChooser.showDialog();
			if (dtdName == null)
				return;
		}

		String newName = null;
		if (docAndGroupPath != null) {
			// Splits the "name:::group" string built by the prompt back into the name (index 0)
			// and the group (index 1).
			newName = DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[0];
			String group = DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[1];

			try {
				ClarkRuntime.showUIStatusMessage("Saving " + entryName + " " + newName);
				InitUtil.saveToInternalFile(group, dtdName, newName, returnDoc, true, true);
				ClarkRuntime.clearUIStatusMessage();
			} catch (Exception exc) {
				// The error is only reported. The method carries on and may still open the result.
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, exc.getMessage(), "Error!",
						JOptionPane.ERROR_MESSAGE);
				ClarkRuntime.clearUIStatusMessage();
			}
		} else {
			// Unsaved results get a display name only. For example, entryName "Search" gives
			// "result search document".
			newName = "result " + entryName.toLowerCase() + " document";
		}

		// Runs whether the save succeeded, failed or was skipped because the prompt was cancelled.
		DocumentManager.getManager().updateIndex();

		// now, we have saved/created the result document, open it in the editor
		// ONLY if need be
		if (toOpen)
			openInSystem(newName, returnDoc, dtdName, true);
	}

	/**
	 * Saves the result document as an internal file according to the associated
	 * user parameters
	 * 
	 * @param returnDoc the document to save
	 * @param entryName the name of the result which will appear as the filename
	 * @param defGroup  the displayed pop up box group name
	 * 
	 */
	public static void saveResultToFile(Document returnDoc, String entryName, String defGroup, String dtdName,
			boolean toOpen) {
		// Same flow as saveLuceneResultToFile, except the name prompt starts empty.
		String docAndGroupPath = getValidResultName(entryName, defGroup);
		if (docAndGroupPath == null && !toOpen)
			return;

		if (dtdName == null) {
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD for the Result");
			dtdName = dtdChooser.showDialog();
			if (dtdName == null)
				return;
		}

		String newName = null;
		if (docAndGroupPath != null) {
			newName = DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[0];
			String group = DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[1];

			try {
				ClarkRuntime.showUIStatusMessage("Saving " + entryName + " " + newName);
				InitUtil.saveToInternalFile(group, dtdName, newName, returnDoc, true, true);
				ClarkRuntime.clearUIStatusMessage();
			} catch (Exception exc) {
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, exc.getMessage(), "Error!",
						JOptionPane.ERROR_MESSAGE);
				ClarkRuntime.clearUIStatusMessage();
			}
		} else {
			newName = "result " + entryName.toLowerCase() + " document";
		}
		DocumentManager.getManager().updateIndex();

		if (toOpen)
			// now, we have saved/created the result document, open it in the editor ONLY if
			// need be
			openInSystem(newName, returnDoc, dtdName, true);
	}

	/**
	 * ask the user input for the name of the result document, then return the
	 * result documents (plus associated group) name representation unless the user
	 * cancels the operation
	 */
	private static String getValidResultName(String entryName, String defGroup) {
		// Starts empty and keeps the last entry, so a retry prompt is prefilled with what the user
		// typed.
		String name = "";
		while (true) {
			// show prompt
			ClarkDialog dialog = new ClarkDialog(ClarkEditor.clarkFrame, "Save " + entryName);
			Element rootCorpusesNode = DocumentManager.getManager().getRootCorpusesNode();
			dialog.setToolID(104);
			name = dialog.showDialog("Give a name for the " + entryName + ": ", name, rootCorpusesNode, defGroup,
					"Save in group:");

			// return null=Cancel if the promt returns null (cancel)
			if (name == null)
				return null;

			name = name.trim();
			// The chosen group also carries over to the next prompt. A null choice becomes the
			// empty group.
			defGroup = dialog.getChoice();
			if (defGroup == null)
				defGroup = "";

			String corpusName = DocumentManager.getManager().getCorpusName(defGroup);
			if (corpusName == null)
				corpusName = "";

			// Because of the trim above, a whitespace-only name is refused like an empty one and
			// the prompt is shown again.
			if (name.length() == 0) {
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Please, enter a name for the " + entryName + " !",
						"Name not valid", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// isAvailable returning true means the name is already taken in the chosen group's
			// corpus. A free name is returned at once.
			if (!DocumentManager.getManager().isAvailable(corpusName, name))
				return name + ":::" + defGroup;

			// handle overwriting case; any answer other than yes asks for a name again
			int option = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
					entryName + " file '" + name + "' already exists! Overwrite?", "Name not valid",
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (option == JOptionPane.YES_OPTION)
				break;
		}

		// return the doc and its associated group by a delimiter
		return name + ":::" + defGroup;
	}

	/**
	 * Same prompt loop as getValidResultName, but prefilled with the given name. Returns
	 * "name:::group", or null on cancel.
	 */
	private static String getValidResultLuceneFileName(String entryName, String defGroup, String name) {
		while (true) {
			// show prompt
			if (defGroup == null)
				defGroup = "";

			ClarkDialog dialog = new ClarkDialog(ClarkEditor.clarkFrame, "Save " + entryName);
			Element rootCorpusesNode = DocumentManager.getManager().getRootCorpusesNode();
			dialog.setToolID(104);
			name = dialog.showDialog("Give a name for the " + entryName + ": ", name, rootCorpusesNode, defGroup,
					"Save in group:");

			// return null=Cancel if the promt returns null (cancel)
			if (name == null)
				return null;

			name = name.trim();
			defGroup = dialog.getChoice();

			String corpusName = DocumentManager.getManager().getCorpusName(defGroup);

			if (name.length() == 0) {
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Please, enter a name for the " + entryName + " !",
						"Name not valid", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			if (!DocumentManager.getManager().isAvailable(corpusName, name))
				return name + ":::" + defGroup;

			// handle overwriting case; any answer other than yes asks for a name again
			int option = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
					entryName + " file '" + name + "' already exists! Overwrite?", "Name not valid",
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (option == JOptionPane.YES_OPTION)
				break;
		}

		// return the doc and its associated group by a delimiter
		return name + ":::" + defGroup;
	}
}
