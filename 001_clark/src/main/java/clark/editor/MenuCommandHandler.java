/*
 * Turns menu command strings into editor actions: importing and exporting documents and DTDs,
 * opening, saving and deleting internal documents, switching view options, and opening the many
 * tool dialogs. handleMenuCommand tests the command against fixed labels in one long if-else
 * chain, so only the first matching branch runs. Most branches read and change the shared
 * singletons Memory (loaded documents, DTDs and the current document) and SysInfo (persisted
 * preferences, encodings and last-used locations). Many branches first call one of the ensure*
 * guards, which show a message and return false when the editor has no compiled DTD, no current
 * document or no visible text area. The static flags isIndexingSchema and isSearchQuery record
 * whether the document being imported, opened or created is an indexing schema or a search query;
 * they are set along those paths and cleared after a save.
 */
package clark.editor;

import clark.charConverter.CharManager;
import clark.charConverter.CharManagerDialog;
import clark.choosers.DTDChooser;
import clark.choosers.XMLChooser;
import clark.common.ClarkConfirmationScrollDialog;
import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.common.ClarkRuntime;
import clark.common.InstancesFactory;
import clark.constraints.AllChildrenConstrainer;
import clark.constraints.ApplyConstraintsDialog;
import clark.constraints.ValueConstraintsManagerDialog;
import clark.constraints.fsaConstraints.FSConstraintsManager;
import clark.constraints.numberConstraints.NumberConstraintManager;
import clark.dialogs.MassFSAConstDialog;
import clark.dom.impl.ClarkDocument;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.dtd.DTDFactory;
import clark.editor.ColorManagement.VisualsManager;
import clark.editor.DTDEditor.DTDEditorMainDialog;
import clark.editor.HelpGenerator.HelpGenerator;
import clark.editor.ImportExport.ExportDefinitions;
import clark.editor.ImportExport.ImportDefinitions;
import clark.editor.KeyboardManager.KeyboardEditor;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.XMLText.XMLFrame;
import clark.editor.XMLText.XMLTextDocument;
import clark.editor.XMLText.XMLTextPane;
import clark.editor.XMLTree.layout.TreeLayoutEditor;
import clark.editor.search.SearchResultList;
import clark.editor.search.UpdateRepository;
import clark.editor.synchronize.SyncManagerDialog;
import clark.editor.undo.UndoManager;
import clark.entities.EntityManager;
import clark.events.ClarkEvent;
import clark.extract.ConcordanceDialog;
import clark.extract.ExtractDialog;
import clark.extract.TableViewDialog;
import clark.fileInfo.AddExtent;
import clark.index.IndexDefinitionsManager;
import clark.index.RepositoryUtils;
import clark.info.SysInfo;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.FileManagerDialog;
import clark.internalFiles.MultiExportManager;
import clark.internalFiles.MultiExportTextManager;
import clark.internalFiles.MultiImportDialog;
import clark.internalFiles.MultiImportTableManager;
import clark.loader.AttributeFilter;
import clark.loader.DOMPrinter;
import clark.loader.DTDPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.ExportOptionsDialog;
import clark.loader.FileChangeListener;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.matrix.NNManager;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.multiApply.multitool.MultiQueryManager;
import clark.shortcut.ShortcutDialog;
import clark.sort.AttrSortDialog;
import clark.sort.SortDialog;
import clark.sort.keys.editor.KeyEditorDialog;
import clark.statistics.StatisticsManager;
import clark.svg.SVGView;
import clark.svg.defs.SVGLayoutsDialog;
import clark.text.ReplaceDialog;
import clark.tfsa.GrammarGroupDialog;
import clark.tfsa.TFSAEditorDialog;
import clark.tfsa.TFSAQueryDialog;
import clark.tokenizer.ClarkFilterDialog;
import clark.tokenizer.FeatureSelector;
import clark.tokenizer.TokenizerEditor;
import clark.tools.external.ExternalProgramsManager;
import clark.urlLoader.URLLoader;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.validator.Validator;
import clark.xpath.MainXPath;
import clark.xpath.debugger.XPathDebugger;
import clark.xpathTools.XPathInsertAttrManager;
import clark.xpathTools.XPathInsertChildManager;
import clark.xpathTools.XPathInsertParentManager;
import clark.xpathTools.XPathInsertSiblingManager;
import clark.xpathTools.XPathRemoveManager;
import clark.xpathTools.XPathRenameManager;
import clark.xpathTools.xpathTransformation.XPathTransformationManager;
import clark.xslt.ApplyXSLTDialog;
import clark.xslt.XSLTDialog;
import clark.xslt.XSLTValidator;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class contains menu commands implementations.
 * 
 */
public class MenuCommandHandler {
	/**
	 * Owning editor frame. It is the parent of the dialogs shown here, and it shows status text,
	 * swaps the cursor, enables or disables input and displays loaded documents. Set once by the
	 * constructor and never reassigned.
	 */
	private ClarkEditor editor; // The editor to use this handler.

	/**
	 * Public and static, so every handler and any other class share one value. Set by "Import
	 * indexing schema", "Create indexing schema" and showDocumentManager. Cleared by "New" and
	 * after a successful "Save". importXMLDoc reads it to pick the remembered schema directory.
	 */
	public static boolean isIndexingSchema = false;
	/**
	 * Counterpart of isIndexingSchema for search queries. Set by "Import query", "Create query"
	 * and showDocumentManager, and cleared after a successful "Save". The two import commands set
	 * one flag and clear the other before calling importXMLDoc, so exactly one directory is chosen
	 * there.
	 */
	public static boolean isSearchQuery = false;

	/**
	 * Simple constructor, setting the editor.
	 */
	MenuCommandHandler(ClarkEditor parent) {
		// Only the editor is stored; the static flags keep whatever values earlier commands left.
		editor = parent;
	}

	/**
	 * Prompts user for file to import and imports this file. Shows the loaded
	 * document to user.
	 */
	private void importXMLDoc(String dtdName) {
		// ensure has DTDs

		if (!ensureHasDTDs())
			return;

		// Stays null unless one of the static flags is set. In that case the chooser is handed
		// null, and ClarkFileChooser decides which folder to open.
		String directory = null;

		// The schema flag is tested first, so if both flags were true the schema directory would
		// be used.
		if (isIndexingSchema)
			directory = SysInfo.getInstance().getLastImportSchemaFileDirectory();
		else if (isSearchQuery)
			directory = SysInfo.getInstance().getLastImportQueryFileDirectory();

		// Ask the user for the file location
		ClarkFileChooser fd = new ClarkFileChooser(directory, "Open", "Choose an XML File To Open",
				SysInfo.getInstance().getInEncoding());
		// showDialog blocks until the chooser closes. The folder the user browsed to is recorded
		// on the next line even when the dialog is cancelled, so the next import chooser starts
		// there.
		int choice = fd.showDialog(editor, null);
		SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
		// Return if no file is chosen
		if (choice != JFileChooser.APPROVE_OPTION)
			return;

		// From here until the document is shown or rejected, the frame shows a wait cursor and is
		// disabled. Each exit path below must re-enable it.
		editor.setStatus("Loading document");

		// Save the old cursor and set the waiting cursor
		Cursor oldCursor = editor.getCursor();
		editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		editor.setEnabled(false);

		// Extract the document and the encoding
		short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();

		// The path is recorded as the last imported file and added to the recent list before
		// reading. "ReImport" and the recent menu therefore offer the file even if reading it then
		// fails.
		SysInfo.getInstance().updateLastImportedFile(fd.getSelectedFile().getAbsolutePath());
		// The encoding taken from the selected file filter becomes the default for the next
		// chooser and for "ReImport".
		SysInfo.getInstance().setInEncoding(encoding);
		SysInfo.getInstance().addToRecentImported(fd.getSelectedFile().getAbsolutePath());

		// read the document and check for errors
		Long docTemp = editor.readDocument(fd.getSelectedFile().getAbsolutePath(), dtdName, encoding);
		// readDocument gives null when the file could not be read into a document. The wait
		// cursor, status text and enabled state are restored before returning.
		if (docTemp == null) {
			// There are some errors
			editor.setCursor(oldCursor);
			editor.clearStatus();
			editor.setEnabled(true);
			return;
		}
		// Set before showDocument, as on every successful load path in this class, so the shown
		// document is validated.
		ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
		// Show the document
		editor.showDocument(docTemp);

		editor.setEnabled(true);

		// Runs only after a successful load. It stores the chosen file's absolute path as the
		// starting location for the next schema or query import, matching the flag that was set.
		if (isIndexingSchema)
			SysInfo.getInstance().setLastImportSchemaFileDirectory(fd.getSelectedFile().getAbsolutePath());
		else if (isSearchQuery)
			SysInfo.getInstance().setLastImportQueryFileDirectory(fd.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Entry point for every menu command. Most labels are compared with equalsIgnoreCase, but a
	 * few use equals and need exact case, for example "Disable Validation", the "XPath Insert"
	 * items, "Synchronize Documents" and the "Graphical Tree" items. The prefixes "**",
	 * "recent:I:" and "recent:O:" carry a document name after the prefix. A command that matches
	 * nothing does nothing. menuCommand must not be null, because the first comparison calls a
	 * method on it. "Apply All Children" calls this method again with "Next".
	 */
	public void handleMenuCommand(String menuCommand) {
		// Both flags are set before importXMLDoc because it reads them to choose the starting
		// directory. The fixed DTD name is passed on to readDocument, while plain "Import XML"
		// passes null.
		if (menuCommand.equalsIgnoreCase("Import query")) {
			isSearchQuery = true;
			isIndexingSchema = false;
			importXMLDoc("SearchEngineQuery.dtd");
		} else if (menuCommand.equalsIgnoreCase("Import indexing schema")) {
			// Mirror of "Import query" for indexing schemas, with its own DTD name.
			isIndexingSchema = true;
			isSearchQuery = false;
			importXMLDoc("index_schema.dtd");
		} else if (menuCommand.equalsIgnoreCase("Create query")) {
			// getEmptySearchEngineDoc(true) builds an empty query document; false builds an empty
			// indexing schema.
			getEmptySearchEngineDoc(true);
		} else if (menuCommand.equalsIgnoreCase("Create indexing schema")) {
			getEmptySearchEngineDoc(false);
		} else if (menuCommand.equalsIgnoreCase("Text Area")) {
			// Toggle. If the text areas are locked they are unlocked and the shown state is
			// persisted as true; otherwise they are locked and it is persisted as false.
			// ensureHasTextArea later reads the persisted value.
			if (ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked()) {
				ClarkEditor.getDesktop().getFrameAdapter().unlockTextAreas();
				SysInfo.getInstance().setShowingTextArea(true);
			} else {
				ClarkEditor.getDesktop().getFrameAdapter().lockTextAreas();
				SysInfo.getInstance().setShowingTextArea(false);
			}
		} else if (menuCommand.equalsIgnoreCase("Import XML")) {
			// ensure has DTDs

			if (!ensureHasDTDs())
				return;

			// Ask the user for the file location
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastImportFileDirectory(), "Open",
					"Choose an XML File To Open", SysInfo.getInstance().getInEncoding());
			// Same sequence as importXMLDoc, but the chooser starts in the general last-import
			// directory, readDocument receives null as the DTD name, and neither static flag is
			// read or changed.
			int choice = fd.showDialog(editor, null);
			// Recorded before the choice is checked, so a cancelled dialog still moves the next
			// chooser's start folder.
			SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
			// Return if no file is chosen
			if (choice != JFileChooser.APPROVE_OPTION)
				return;

			editor.setStatus("Loading document");

			// Save the old cursor and set the waiting cursor
			Cursor oldCursor = editor.getCursor();
			editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			editor.setEnabled(false);

			// Extract the document and the encoding
			short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();

			// Last-file path, encoding and recent-list entry are stored before reading, as in
			// importXMLDoc.
			SysInfo.getInstance().updateLastImportedFile(fd.getSelectedFile().getAbsolutePath());
			SysInfo.getInstance().setInEncoding(encoding);
			SysInfo.getInstance().addToRecentImported(fd.getSelectedFile().getAbsolutePath());

			// read the document and check for errors
			Long docTemp = editor.readDocument(fd.getSelectedFile().getAbsolutePath(), null, encoding);
			// On a null result the frame is put back to its normal state before returning.
			if (docTemp == null) {
				// There are some errors
				editor.setCursor(oldCursor);
				editor.clearStatus();
				editor.setEnabled(true);
				return;
			}
			// Validation flag set before the document is shown, as in the other import paths.
			ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
			// Show the document
			editor.showDocument(docTemp);

			editor.setEnabled(true);
		} else if (menuCommand.equalsIgnoreCase("Import Text")) {
			// Choose a DTD for the document
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD for the text");
			// Unlike "Import XML", the DTD is chosen before the file, because importText needs it
			// to wrap plain text into a document. A null name means the chooser was cancelled.
			String dtdName = dtdChooser.showDialog();
			// If there is no chosen do nothing
			if (dtdName == null)
				return;
			// Ask the user for the file location
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastImportFileDirectory(), "Import",
					"Choose a Text File To Import", SysInfo.getInstance().getInEncoding());
			int choice = fd.showDialog(editor, null);
			// The browsed folder is remembered before the cancel check, so cancelling still
			// updates it.
			SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());

			// Return if no file is chosen
			if (choice != JFileChooser.APPROVE_OPTION)
				return;
			editor.setStatus("Loading text data");

			// Save the old cursor and set the waiting cursor
			Cursor oldCursor = editor.getCursor();
			editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			editor.setEnabled(false);

			// Extract the document and the encoding
			short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();

			// Only the last-file path and encoding are stored; plain-text imports are not added to
			// the recent imported list.
			SysInfo.getInstance().updateLastImportedFile(fd.getSelectedFile().getAbsolutePath());
			SysInfo.getInstance().setInEncoding(encoding);

			// read the text file and check for errors

			Long docIndex = null;
			try {
				// Any failure, including I/O errors, is caught below, shown with its message and
				// logged, and leaves docIndex null.
				docIndex = Loader.importText(fd.getSelectedFile().getAbsolutePath(), dtdName, encoding);

			} catch (Exception ioe) {
				JOptionPane.showMessageDialog(editor, "Error reading file:\n" + ioe.getMessage(), "Error !",
						JOptionPane.ERROR_MESSAGE);
				ioe.printStackTrace(System.err);
			}

			// The document is shown only when the import produced one.
			if (docIndex != null) {
				ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
				editor.showDocument(docIndex);
			}
			// Cleanup runs for both outcomes here, unlike the XML import branches, which return
			// early on failure.
			editor.setCursor(oldCursor);
			editor.clearStatus();
			editor.setEnabled(true);
		} else if (menuCommand.equalsIgnoreCase("Import RTF")) {
			// ensure has DTDs

			if (!ensureHasDTDs())
				return;

			// Ask the user for the file location
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastImportFileDirectory(), "Open",
					"Choose a RTF File To Open", SysInfo.getInstance().getInEncoding(), false);
			// Replaces the chooser's filters before showing it; the extra false constructor
			// argument is passed as given.
			fd.setANSIFilter();
			int choice = fd.showDialog(editor, null);
			// The browsed folder is recorded whether or not a file was picked.
			SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
			// Continue only if a file is chosen
			if (choice == JFileChooser.APPROVE_OPTION) {

				// Choose the dtd used by the rtf file
				DTDChooser dtdChooser = new DTDChooser("Choose a DTD for " + fd.getSelectedFile().getAbsolutePath());
				// For RTF the DTD is chosen after the file, and its title names the chosen file.
				// Cancelling here returns before the wait cursor is set or the frame disabled.
				String dtdName = dtdChooser.showDialog();
				if (dtdName == null)
					return;

				editor.setStatus("Loading RTF document");

				// Save the old cursor and set the waiting cursor
				Cursor oldCursor = editor.getCursor();
				editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				editor.setEnabled(false);

				// read the document and check for errors
				Long docTemp = null;
				try {
					// Converts the RTF file into a document using the chosen DTD. An exception is
					// shown under the conversion error title and leaves docTemp null.
					docTemp = Loader.loadRTFDocument(fd.getSelectedFile().getAbsolutePath(), dtdName);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(editor, e.getMessage(), "Error Converting RTF to XML",
							JOptionPane.ERROR_MESSAGE);
					e.printStackTrace(System.err);
				}
				// A null docTemp covers both a thrown exception and a loader that returned
				// nothing; either way the frame is restored.
				if (docTemp == null) {
					// There are some errors
					editor.setCursor(oldCursor);
					editor.clearStatus();
					editor.setEnabled(true);
					return;
				}
				// Same validation flag as the other import paths before the document is shown.
				ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
				// Show the document
				editor.showDocument(docTemp);

				editor.setEnabled(true);
			}
		} else if (menuCommand.equalsIgnoreCase("Import from URL")) {
			// Loading from a URL is handled entirely inside the URLLoader dialog; this branch only
			// opens it with the editor as owner.
			URLLoader loader = new URLLoader(this.editor);
			loader.setVisible(true);
		}

		// Reimport the last imported document
		else if (menuCommand.equalsIgnoreCase("ReImport")) {
			// The recorded last-imported path must not be null, because equals is called on it.
			if (SysInfo.getInstance().getLastImportedFile().equals("")) {
				JOptionPane.showMessageDialog(editor, "Import document first!");
				return;
			}
			editor.setStatus("Loading document");
			Cursor oldCursor = editor.getCursor();
			editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Reads the last imported file again with the stored input encoding and no DTD name.
			// No chooser is shown, and the frame stays enabled while reading, unlike "Import XML".
			Long docTemp = editor.readDocument(SysInfo.getInstance().getLastImportedFile(), null,
					(short) SysInfo.getInstance().getInEncoding());
			if (docTemp == null) {
				// There are some errors
				editor.setCursor(oldCursor);
				editor.clearStatus();
				return;
			}
			// On success the flag is set, the document shown, and the cursor and status restored.
			ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
			editor.showDocument(docTemp);
			editor.setCursor(oldCursor);
			editor.clearStatus();
		}
		// change the current document
		else if (menuCommand.equalsIgnoreCase("Switch to Document")) {
			// XMLChooser returns one combined corpus and document string, or null when cancelled.
			XMLChooser xmlChooser = new XMLChooser();
			String corpusAndDocName = xmlChooser.showDialog();
			// If there is no chosen do nothing
			if (corpusAndDocName == null) {
				return;
			}

			// splitCorpusAndDoc gives the corpus name at index 0 and the document name at index 1.
			String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);
			String corpusName = corpusAndDoc[0];
			String docName = corpusAndDoc[1];

			// The current document is compared by both corpus name and description; when both
			// match, its frame is already active and nothing changes.
			if (Memory.getMemory().getDocumentCorpusName(Memory.getMemory().getCurrent()).equals(corpusName)
					&& Memory.getMemory().getDocumentDescription(Memory.getMemory().getCurrent()).equals(docName)) {
				// No change needed
				return;
			}
			// getDocumentIndex gives null when that document is not loaded, and then the command
			// does nothing.
			Long newChoice = Memory.getMemory().getDocumentIndex(corpusName, docName);
			if (newChoice != null) {
				// Activate the frame
				editor.treeDesktop.activateDocFrame(newChoice);
			}

		} else if (menuCommand.startsWith("**")) {
			// The item text after the two-character "**" prefix is the combined corpus and
			// document name, in the form splitCorpusAndDoc expects.
			String corpusAndDocName = menuCommand.substring(2);

			String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);
			String corpusName = corpusAndDoc[0];
			String docName = corpusAndDoc[1];

			if (Memory.getMemory().getDocumentCorpusName(Memory.getMemory().getCurrent()).equals(corpusName)
					&& Memory.getMemory().getDocumentDescription(Memory.getMemory().getCurrent()).equals(docName)) {
				// No change needed
				return;
			}
			// Same lookup as "Switch to Document", but without a chooser; a name that is not
			// loaded is ignored.
			Long newChoice = Memory.getMemory().getDocumentIndex(corpusName, docName);
			if (newChoice == null) {
				// No such document?
				return;
			}
			editor.treeDesktop.activateDocFrame(newChoice);
		}

		// change dtd
		else if (menuCommand.equalsIgnoreCase("Change DTD")) {
			// Needs a current document, since the new DTD is applied to it.
			if (!ensureHasCurrent())
				return;

			Long currentDoc = Memory.getMemory().getCurrent();

			DTDChooser dtdChooser = new DTDChooser(
					"Choose new DTD for " + Memory.getMemory().getDocumentDescription(currentDoc));
			String newDTDName = dtdChooser.showDialog();
			// If there is no chosen do nothing
			if (newDTDName != null) {
				// The document takes both the new DTD name and that DTD's doctype, so its old
				// doctype is replaced too.
				Memory.getMemory().setDocumentDTDName(currentDoc, newDTDName);
				Memory.getMemory().setDoctype(currentDoc, Memory.getMemory().getDTDDoctype(newDTDName));
				try {
					// Expands entities and attributes under the new DTD. Any exception from this
					// step is caught and dropped, and the command carries on.
					XMLParser.expandEntitiesAndAttributes(Memory.getMemory().getDocument(currentDoc).getDocumentElement(),
							Memory.getMemory().getDTD(newDTDName));
				} catch (Exception exc) {
				}

				// The current error list is emptied before validateCurrent, so it holds only
				// results from the new DTD.
				GUIValidator.getCurrentErrors().clearAll(false);
				GUIValidator.validateCurrent(false, true);

				// Text areas, window titles and the tree layout are refreshed because all of them
				// depend on the DTD name and its layouts.
				ClarkEditor.getDesktop().refreshAllTextAreasTrue();
				// Update the Titles
				editor.refreshTitles(currentDoc);
				// Update the Tree
				editor.treeDesktop.getActiveTree().reloadTreeLayout();
			}
		}

		// Change the document's DOCTYPE
		else if (menuCommand.equalsIgnoreCase("Change DOCTYPE")) {
			// Needs a current document whose DTD supplies the candidate element names.
			if (!ensureHasCurrent())
				return;
			Long docIndex = Memory.getMemory().getCurrent();
			// Pop up list of all top level element to choose doctype
			DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
			// get all tags names available in the DTD
			LinkedList tags = new LinkedList();
			// getAllTags gives every element name declared in the document's DTD; getFirst below
			// requires at least one.
			tags = dtd.getAllTags();

			// show a list dialog
			Element root = Memory.getMemory().getDocument(docIndex).getDocumentElement();

			// choose the default tag to be the same as the current doctype
			String defaultTag = (String) tags.getFirst();

			// The preselected entry is the root element's own name when the DTD declares it,
			// otherwise the first declared tag. For a root named "text" that the DTD declares,
			// "text" is preselected.
			if (dtd.isElementDeclared(root.getNodeName())) {
				defaultTag = root.getNodeName();
			}

			// Choices are limited to the DTD's tag names. The title shows the doctype currently
			// stored for the document.
			String choice = (String) JOptionPane.showInputDialog(ClarkEditor.clarkFrame,
					"Choose a new DOCTYPE for the document :",
					"Present DOCTYPE: '" + Memory.getMemory().getDocumentDoctype(docIndex) + "'",
					JOptionPane.PLAIN_MESSAGE, null, tags.toArray(), defaultTag);

			// showInputDialog gives null when the dialog is cancelled, and then the doctype stays
			// unchanged.
			if (choice == null)
				return;
			// Only the new doctype is stored. checkSingleElement then rechecks just the root
			// element against it and updates the document's existing error list, with no full
			// revalidation.
			Memory.getMemory().setDoctype(docIndex, choice);
			Errors errors = Memory.getMemory().getDocumentErrors(docIndex);
			String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
			Validator.checkSingleElement(root, dtdName, choice, errors);
			// Set the changed errors to the GUI
			GUIValidator.publishNewErrors(errors);
			Memory.getMemory().setCurrentModified(true);

		}

		// add a dtd to the configuration
		else if (menuCommand.equalsIgnoreCase("Import DTD")) {
			// Create a file chooser
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastDTDDirectory(), "Open",
					"Choose a DTD File To Compile", SysInfo.getInstance().getInEncoding());
			// Show the open dialog
			int choice = fd.showDialog(editor, null);
			// Compiling happens only when a file was approved; the cursor is restored on both
			// success and failure.
			if (choice == JFileChooser.APPROVE_OPTION) {
				// If a file is chosen compile it
				Cursor oldCursor = editor.getCursor();
				try {
					editor.setStatus("Compiling DTD");
					editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
					// loadDTD compiles the file with the encoding of the selected filter. The
					// success message and the encoding update are reached only if no exception is
					// thrown.
					Loader.loadDTD(fd.getSelectedFile().getAbsolutePath(), encoding);
					JOptionPane.showMessageDialog(editor, "DTD compilation successful!");
					SysInfo.getInstance().setInEncoding(encoding);

					editor.setCursor(oldCursor);
				}
				// On error show the message
				catch (Exception e) {
					// A compile failure is reported with the exception's message alone.
					JOptionPane.showMessageDialog(editor, e.getMessage());
					editor.setCursor(oldCursor);
				}
			}
			// The DTD folder and the status reset run whether the dialog was approved, cancelled
			// or failed.
			SysInfo.getInstance().updateLastDTDDirectory(fd.getCurrentDirectory().getAbsolutePath());
			editor.clearStatus();
			fd = null;
		}

		// reimport a dtd file of DTD in the configuration whitout changing
		// inner data
		else if (menuCommand.equalsIgnoreCase("Reimport DTD")) {
			// Picks which configured DTD will be replaced; null means cancelled.
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD to reimport :");
			String oldDTD = dtdChooser.showDialog();

			// If no dtd is choosen do nothing
			if (oldDTD == null)
				return;

			// A reference count above zero means open documents use this DTD, so the user is
			// warned first. Only an explicit No aborts; closing the confirm box gives
			// CLOSED_OPTION, which is not NO_OPTION, so the reimport continues.
			if (Memory.getMemory().getDTDManager().getRefDocCount(oldDTD) > 0) {
				if (JOptionPane.showConfirmDialog(editor,
						"The selected DTD is currently in use by opened document(s) in the editor!\n"
								+ "This operation will cause changes in other file(s) related to this DTD!",
						"Update Careful", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					return;
			}

			// Create a file chooser
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastDTDDirectory(), "Open",
					"Choose a DTD File To Compile", SysInfo.getInstance().getInEncoding());
			// Show the open dialog
			int choice = fd.showDialog(editor, null);
			// Cancelling the file chooser returns before the wait cursor is set.
			if (choice != JFileChooser.APPROVE_OPTION)
				return;
			// If a file is chosen compile it
			Cursor oldCursor = editor.getCursor();

			editor.setStatus("Loading DTD");
			editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
			// The new DTD is built completely before replaceDTD runs. A file that fails to parse
			// throws first and leaves the old DTD in place.
			DTD dtd = null;
			try {
				// try to create the new DTD
				dtd = DTDFactory.createDTDFromFile(fd.getSelectedFile().getAbsolutePath(), encoding);
				// replace the old DTD if no exception is thrown
				Memory.getMemory().replaceDTD(oldDTD, dtd);
				// Encoding is stored only after a successful replacement.
				SysInfo.getInstance().setInEncoding(encoding);
				editor.setCursor(oldCursor);
			}
			// On error show the message

			catch (Exception e) {
				JOptionPane.showMessageDialog(editor, e.getMessage());
				editor.setCursor(oldCursor);
			}
			// Directory and status are updated after both outcomes.
			SysInfo.getInstance().updateLastDTDDirectory(fd.getCurrentDirectory().getAbsolutePath());
			editor.clearStatus();
			fd = null;
		}
		// must export the dtd in a file
		else if (menuCommand.equalsIgnoreCase("Export DTD")) {
			// Ask the user for the DTD to export
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD to export :");
			// The DTD to export is picked first; null cancels with no chooser shown.
			String dtdName = dtdChooser.showDialog();
			// If no DTD is selected do nothing
			if (dtdName == null)
				return;

			// Ask the user for the file location
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastDTDDirectory(), "Export",
					"Choose a File To Store DTD : " + dtdName, SysInfo.getInstance().getOutEncoding());
			// The suggested file name comes from DTDPrinter.getCanonicalName and is put in the
			// chooser's current folder, so Export starts with a ready-made target.
			String outName = DTDPrinter.getCanonicalName(dtdName);
			fd.setSelectedFile(new File(fd.getCurrentDirectory().getAbsolutePath() + CharManager.FILE_SEP + outName));

			// "Export" is passed as the approve button text.
			int choice = fd.showDialog(editor, "Export");

			// Return if no file is chosen
			if (choice != JFileChooser.APPROVE_OPTION)
				return;

			// Save the old cursor and set the waiting cursor
			Cursor oldCursor = editor.getCursor();
			try {
				// Writing the file, the success message and the stored output encoding all sit in
				// the try, so any failure skips them and shows only the exception message.
				editor.setStatus("Exporting DTD");
				editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				// Extract the encoding
				short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
				// write the DTD in the file
				Loader.exportDTD(dtdName, fd.getSelectedFile(), encoding);
				JOptionPane.showMessageDialog(editor, "DTD export successful!");
				SysInfo.getInstance().setOutEncoding(encoding);
				editor.setCursor(oldCursor);
			}
			// If exception is thrown the note it
			catch (Exception e) {
				JOptionPane.showMessageDialog(editor, e.getMessage());
				editor.setCursor(oldCursor);
			}

			// Directory and status are updated even when the export was cancelled or failed.
			SysInfo.getInstance().updateLastDTDDirectory(fd.getCurrentDirectory().getAbsolutePath());
			editor.clearStatus();
			fd = null;
		}
		// must remove a DTD given by the user
		else if (menuCommand.equalsIgnoreCase("Remove DTD")) {
			// get its name
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD to remove :");
			// Called before showing the chooser; the chooser is then shown for the DTD to delete.
			dtdChooser.disableLoadCheck();
			String newDTDName = dtdChooser.showDialog();
			// If there is no chosen do nothing
			if (newDTDName != null) {
				// isDTDInTheList gives null when no internal document refers to the DTD. Otherwise
				// it gives text listing the referring documents, which is shown under Details.
				String searchResult = DocumentManager.getManager().isDTDInTheList(newDTDName);
				if (searchResult != null) {
					String errorMessage = "Cannot delete this DTD!\nThere are internal documents\n"
							+ "referring to it! (see Details)\n";

					// A JOptionPane with custom options. getValue returns the chosen option
					// string, so comparing it with "Details" tells which button was pressed.
					JOptionPane op = new JOptionPane(errorMessage, JOptionPane.ERROR_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
					op.setOptions(new String[] {"OK", "Details"});
					JDialog dialog = op.createDialog(editor, "Error Deleting DTD");
					dialog.setVisible(true);
					if ("Details".equals(op.getValue())) {
						JTextArea text = new JTextArea(searchResult);
						text.setEditable(false);
						text.setCaretPosition(0);
						JScrollPane scroller = new JScrollPane(text);
						// The details window is non-modal, opens at the error dialog's location
						// and shows the referring documents read-only.
						scroller.setPreferredSize(new Dimension(250, 95));
						JDialog details = new JDialog(editor, "Documents Referring to this DTD", false);

						details.getContentPane().add(scroller);
						details.setSize(new Dimension(270, 122));
						details.setLocation(dialog.getLocation());
						details.setVisible(true);
					}
					// Deletion is refused while any internal document refers to the DTD, whichever
					// button was pressed.
					return;
				}
				// Reached only when no references exist.
				Memory.getMemory().deleteDTD(newDTDName);
				JOptionPane.showMessageDialog(editor, "DTD removal successful!");
			}
		}

		// Shows the document manager dialog
		else if (menuCommand.equalsIgnoreCase("Open")) {
			// Mode 1 of the document manager dialog opens the chosen internal documents; see
			// showDocumentManager.
			showDocumentManager(1);
		}

		// Shows the dtd editor
		else if (menuCommand.equalsIgnoreCase("New DTD")) {
			String dtdName = null;
			// get the name of the DTD to create
			ClarkDialog dialog = new ClarkDialog(ClarkEditor.clarkFrame, "Save As");
			// The dialog gives the raw name or null when cancelled; it is trimmed below.
			String tempDTDName = dialog.showDialog("Give a name for the DTD document");

			// If no dtd is selected do nothing
			if (tempDTDName == null)
				return;

			String newDTDName = tempDTDName.trim();
			String newDTDNameExt = null;
			// Ensures the ".dtd" suffix: "news" becomes "news.dtd", while "news.dtd" stays as it
			// is.
			if (!newDTDName.endsWith(".dtd")) {
				newDTDNameExt = newDTDName + ".dtd";
			} else {
				newDTDNameExt = newDTDName;
			}
			dtdName = newDTDNameExt;

			// The empty check uses the trimmed name without the suffix, so an input of only spaces
			// is rejected.
			if (newDTDName.equals("")) {
				JOptionPane.showMessageDialog(editor, "Insert name for DTD !", "Empty", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// check whether there is DTD with this name

			if (Memory.getMemory().getDTDManager().getRefDocCount(newDTDNameExt) > 0) {
				if (JOptionPane.showConfirmDialog(editor,
						"The selected DTD is currently in use by opened document(s) in the editor!\n"
								+ "This operation will cause changes in other file(s) related to this DTD!",
						"Update Careful", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					return;
			}

			// An existing DTD with this name is overwritten only after an explicit Yes.
			if (Memory.getMemory().hasDTD(newDTDNameExt)) {
				// if yes, ask for overwriting
				int answer = JOptionPane.showConfirmDialog(editor,
						"There is DTD with this name !\n Do You want to overwrite it?", "Duplicated name",
						JOptionPane.YES_NO_OPTION);
				if (answer != JOptionPane.YES_OPTION)
					return;
				else {// open DTD editor with the old name
					dtdName = newDTDNameExt;
				}
			}
			// Opens the DTD editor with no existing DTD object, in contrast to "Open DTD", which
			// passes the loaded DTD and a different mode value.
			new DTDEditorMainDialog(null, 0, dtdName);
		}

		else if (menuCommand.equalsIgnoreCase("Open DTD")) {

			// The chosen name is both the DTD to load and the name the editor works on.
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD to edit :");
			String oldDTD = dtdChooser.showDialog();
			// If no dtd is selected do nothing
			if (oldDTD == null)
				return;

			// Same in-use warning as "Reimport DTD": only an explicit No stops the edit.
			if (Memory.getMemory().getDTDManager().getRefDocCount(oldDTD) > 0) {
				if (JOptionPane.showConfirmDialog(editor,
						"The selected DTD is currently in use by opened document(s) in the editor!\n"
								+ "This operation will cause changes in other file(s) related to this DTD!",
						"Update Careful", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					return;
			}

			// Creates the new dtd editor on the old dtd

			if (oldDTD != null)
				new DTDEditorMainDialog(Memory.getMemory().getDTD(oldDTD), 1, oldDTD);

		}

		// Adds an empty document to all documents
		else if (menuCommand.equalsIgnoreCase("New")) {
			// A plain new document is never an indexing schema, so this flag is cleared;
			// isSearchQuery is left unchanged.
			isIndexingSchema = false;
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD for the new document:");
			// The new document's DTD comes from the chooser; cancelling returns before anything is
			// created.
			String newDTDName = dtdChooser.showDialog();

			if (newDTDName == null)
				return;

			// Description that a new, unsaved document starts with.
			String descr = "Untitled";

			// create new document
			Document newDoc = DOMFactory.getEmptyDocument(newDTDName, null);

			try {
				XMLParser xmlParser = new XMLParser();
				// Builds the root by parsing a single empty element named after the DTD's doctype.
				// A doctype "text" gives the input "<text/>". Parsing it with the DTD, rather than
				// creating the element directly, lets the parser apply the DTD to the root.
				xmlParser.parse(newDoc, "<" + Memory.getMemory().getDTDDoctype(newDTDName) + "/>",
						Memory.getMemory().getDTD(newDTDName), 0);
			} catch (Exception exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(editor, exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The doctype stored in Memory comes from the DTD manager for this DTD.
			String docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(newDTDName);

			// insertDocument gives the key used for display, and later for validation and the
			// modified flag.
			Long key = Memory.getMemory().insertDocument(newDoc, newDTDName, docType, descr);

			// Put the new doc in the tree
			editor.showDocument(key);

			// Mark modified
			Memory.getMemory().setCurrentModified(true);

			// Validate the current document
			GUIValidator.validateCurrent(false, false);
		} else if (menuCommand.equalsIgnoreCase("Toolbar")) ClarkEditor.toolBar.setVisible(!ClarkEditor.toolBar.isVisible());
		else if (menuCommand.equalsIgnoreCase("Scrollbar")) editor.scrollManager.setVisible(!editor.scrollManager.isVisible());
		else if (menuCommand.equalsIgnoreCase("Encoding Correction")) {
			// Opens the character conversion manager dialog; nothing else changes here.
			CharManagerDialog cmd = new CharManagerDialog();
			cmd.setVisible(true);
		} // Add DTD defaults when loading
		else if (menuCommand.equalsIgnoreCase("Add Default Attributes On Loading"))
			SysInfo.getInstance().allowDefaults(!SysInfo.getInstance().isSettingDefaults());

		// Switch show path in toolbar
		else if (menuCommand.equalsIgnoreCase("Show Current Node Path")) {
			// Toggle. When the path is shown, the toolbar stops listening on event topic 0, stops
			// showing the path, and the status line is cleared.
			if (ClarkEditor.toolBar.getShowPath()) {
				ClarkEditor.EVENT_MANAGER.topicUnsubscribe(0, ClarkEditor.toolBar);
				ClarkEditor.toolBar.setShowPath(false);
				ClarkEditor.clarkFrame.clearStatus();
			} else {
				// Turning it on subscribes the toolbar to topic 0 and calls topicOnMessage(null)
				// at once, so the path appears without waiting for the next event.
				ClarkEditor.EVENT_MANAGER.topicSubscribe(0, ClarkEditor.toolBar, null);
				ClarkEditor.toolBar.setShowPath(true);
				ClarkEditor.toolBar.topicOnMessage(null);
			}
		} // Show memory monitor
		else if (menuCommand.equalsIgnoreCase("Show Memory Monitor")) {

			// A null monitor means it is off. This branch starts it in that case and stops it
			// otherwise.
			boolean isOff = (editor.m_menuBar.memoryMonitor == null);

			// Show memory bar
			if (isOff) {
				editor.m_menuBar.startMemoryMonitor();
			} else {
				editor.m_menuBar.stopMemoryMonitor();
			}

			// isOff was read before the toggle, so it equals the new on state that is persisted.
			SysInfo.getInstance().updateMemoryMonitor(isOff);
		}
		// Used to sort attributes
		else if (menuCommand.equalsIgnoreCase("Attribute Features")) {
			// Attribute sorting is set per DTD, so a DTD must be picked before the dialog opens.
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD :");
			String newDTDName = dtdChooser.showDialog();
			if (newDTDName != null) {
				AttrSortDialog lsd = new AttrSortDialog(newDTDName);
				lsd.setVisible(true);
			}
		}
		// validate the current document
		else if (menuCommand.equalsIgnoreCase("Validate")) {
			// Validation needs a current document and the global validating option. When
			// validation is off, the user is told where to enable it.
			if (!ensureHasCurrent())
				return;
			if (!SysInfo.getInstance().isValidating()) {
				JOptionPane.showMessageDialog(editor, "Validation disabled! Please use menu 'Options' to enable it!");
				return;
			}
			editor.setStatus("Validating");
			// validateCurrent is called with both flags true here, while the document-creating
			// paths pass false, false.
			GUIValidator.validateCurrent(true, true);
			editor.clearStatus();
		} else if (menuCommand.equalsIgnoreCase("Apply All Children")) {
			// Same preconditions as "Validate".
			if (!ensureHasCurrent())
				return;
			if (!SysInfo.getInstance().isValidating()) {
				JOptionPane.showMessageDialog(editor, "Validation disabled! Please use menu 'Options' to enable it!");
				return;
			}
			editor.setStatus("Applying All Children Constraints");
			Long current = Memory.getMemory().getCurrent();
			String dtdName = Memory.getMemory().getDocumentDTDName(current);
			// All Children constraints are read from the current constraint corpus and checked
			// against the current document's DTD.
			String corpusName = ConstraintDocumentManager.getManager().getCurrentConstCorpusName();
			// Returns the nodes that break the constraints; an empty list means all nodes pass.
			LinkedList invalid = AllChildrenConstrainer.applyAllChildrenConstraints(corpusName, current, dtdName);
			if (invalid.size() > 0) {
				// With three invalid nodes the prompt reads "Invalid nodes count: 3" and offers to
				// select the first.
				int reply = JOptionPane.showConfirmDialog(editor,
						"Invalid nodes count: " + invalid.size() + "\nDo you want to select the first node"
								+ "\n(navigate with 'Next'/'Previous')?",
						"All Children Results", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
				if (reply == JOptionPane.YES_OPTION) {
					// On Yes the invalid nodes become the active search result under a fixed label
					// shown in the toolbar. Handling "Next" then selects the first of them.
					SearchManager.setSearchResult(invalid, "-invalid All Children nodes-", -1, null);
					ClarkEditor.toolBar.updateSearch("-invalid All Children nodes-");
					handleMenuCommand("Next");
				}
			} else {
				JOptionPane.showMessageDialog(editor, "No invalid nodes according to All Children constraints.");
			}
			editor.clearStatus();
		}
		// disable validation
		else if (menuCommand.equals("Disable Validation")) {
			// Despite its label this toggles the validating option. The change is stored first,
			// and documents are touched only when one is current.
			SysInfo.getInstance().setValidating(!SysInfo.getInstance().isValidating());
			if (Memory.getMemory().getCurrent() == null)
				return;
			if (!SysInfo.getInstance().isValidating()) {
				// After the toggle, a now-disabled state clears the errors of all documents, and a
				// now-enabled state revalidates all of them.
				GUIValidator.clearAllDocsErrors();
			} else {
				GUIValidator.validateAllDocuments();
			}
		} else if (menuCommand.equalsIgnoreCase("Close")) {
			if (!ensureHasCurrent())
				return;
			// Closes every text frame showing the current document; see closeDoc.
			closeDoc(Memory.getMemory().getCurrent());
		} else if (menuCommand.equalsIgnoreCase("Close All")) {
			if (!ensureHasCurrent())
				return;
			// Repeats while a current document exists. closeDoc makes another document current or
			// none, and a false result means the user cancelled, so the loop stops and later
			// documents stay open.
			Long docID = Memory.getMemory().getCurrent();
			while (docID != null) {
				if (!closeDoc(docID))
					return;
				docID = Memory.getMemory().getCurrent();
			}
		}

		// Export a document in XML format
		else if (menuCommand.equalsIgnoreCase("Export XML")) {
			if (!ensureHasCurrent())
				return;

			// Exports the current document in XML form.
			Long docIndex = Memory.getMemory().getCurrent();

			// Ask the user for the file location
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastExportFileDirectory(), "Export",
					"Export Document", SysInfo.getInstance().getOutEncoding());
			// The suggested file name is the document's description. When it contains a file
			// separator, getClearFileName reduces it to a plain file name first.
			String fileDescr = Memory.getMemory().getDocumentDescription(docIndex);
			if (fileDescr.indexOf(CharManager.FILE_SEP) != -1) {
				fileDescr = MultiImportTableManager.getClearFileName(fileDescr);
			}
			fd.setSelectedFile(new File(fd.getCurrentDirectory().getAbsolutePath() + CharManager.FILE_SEP + fileDescr));
			// A FileChangeListener built with that name is attached to the chooser before it is
			// shown.
			fd.addPropertyChangeListener(new FileChangeListener(fileDescr));

			int choice = fd.showDialog(editor, "Export");
			// The export folder is remembered even when the dialog is cancelled.
			SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
			// Continue only if a file is chosen
			if (choice == JFileChooser.APPROVE_OPTION) {
				// Save the old cursor and set the waiting cursor
				Cursor oldCursor = editor.getCursor();
				try {
					editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));

					editor.setStatus("Exporting document");

					// Extract the encoding
					short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();

					String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);

					// The printer is built with the persisted export options, so the "Export
					// Options" settings take effect here.
					DOMPrinter printer = new DOMPrinter(SysInfo.getInstance().getExportOptions());
					// Printing starts at the root element and writes to the chosen path with the
					// document's DTD name, doctype and the encoding of the chosen filter.
					printer.printDOM(Memory.getMemory().getDocument(docIndex).getDocumentElement(),
							fd.getSelectedFile().getAbsolutePath(), dtdName,
							Memory.getMemory().getDocumentInfo(docIndex).docType, encoding, false);
					// The encoding is remembered and settings are persisted at once, but only
					// after a successful write.
					SysInfo.getInstance().setOutEncoding(encoding);
					SysInfo.getInstance().persistInfo();

					editor.setCursor(oldCursor);
					editor.clearStatus();
				}
				// Show the exceptions to the user
				catch (Exception e) {
					// On failure the stack trace is logged and the exception message shown; no
					// file state is restored.
					e.printStackTrace(System.err);
					editor.setCursor(oldCursor);
					JOptionPane.showMessageDialog(editor, e.getMessage());
					editor.clearStatus();
				}
			}

		} else if (menuCommand.equalsIgnoreCase("Multi Export Text")) {
			// Batch text export runs inside its own dialog.
			MultiExportTextManager mem = new MultiExportTextManager(editor);
			mem.setVisible(true);
		}

		// Extracts the text of the document out of the XML format
		else if (menuCommand.equalsIgnoreCase("Export Text")) {
			if (!ensureHasCurrent())
				return;

			// Writes only the document's text content, not its markup.
			Long docIndex = Memory.getMemory().getCurrent();

			// Ask the user for the file location
			ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastExportFileDirectory(), "Export",
					"Export Document's Text", SysInfo.getInstance().getOutEncoding());

			// File-name suggestion works as in "Export XML": the description, reduced to a plain
			// file name when it contains a separator.
			String fileDescr = Memory.getMemory().getDocumentDescription(docIndex);
			if (fileDescr.indexOf(CharManager.FILE_SEP) != -1) {
				fileDescr = MultiImportTableManager.getClearFileName(fileDescr);
			}

			fd.setSelectedFile(new File(fd.getCurrentDirectory().getAbsolutePath() + CharManager.FILE_SEP + fileDescr));
			fd.addPropertyChangeListener(new FileChangeListener(fileDescr));

			// Unlike "Export XML", cancelling returns here after the folder has been recorded.
			int choice = fd.showDialog(editor, "Export");
			SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
			// Return if no file is chosen
			if (choice != JFileChooser.APPROVE_OPTION)
				return;

			// Save the old cursor and set the waiting cursor
			Cursor oldCursor = editor.getCursor();
			try {
				editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));

				editor.setStatus("Exporting document's text");

				// Extract the encoding
				short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
				// write the Text in the file
				Loader.exportText(Memory.getMemory().getDocument(docIndex), fd.getSelectedFile().getAbsolutePath(),
						encoding);
				// Encoding and settings are persisted only after a successful write.
				SysInfo.getInstance().setOutEncoding(encoding);
				SysInfo.getInstance().persistInfo();

				editor.setCursor(oldCursor);
				editor.clearStatus();
			}
			// Output the error message
			catch (Exception e) {
				editor.setCursor(oldCursor);
				JOptionPane.showMessageDialog(editor, e.getMessage());
				editor.clearStatus();
			}
		} else if (menuCommand.equalsIgnoreCase("Export Options")) {
			// Export settings are edited in this dialog and later read by the DOMPrinter in
			// "Export XML".
			ExportOptionsDialog expOpt = new ExportOptionsDialog();
			expOpt.setVisible(true);
		}

		// show multi export frame
		else if (menuCommand.equalsIgnoreCase("Multi-Export")) {
			// Batch XML export runs inside its own dialog.
			MultiExportManager mem = new MultiExportManager(editor);
			mem.setVisible(true);
		}

		// exit
		else if (menuCommand.equalsIgnoreCase("Exit"))
			editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING));
		else if (menuCommand.equalsIgnoreCase("Entity Converters")) {
			// Opens the entity converter manager.
			EntityManager em = new EntityManager();
			em.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Edit Text Layout")) {
			// shows text layout editor
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD to layout :");
			// Text layouts belong to a DTD, so one is chosen first.
			String newDTDName = dtdChooser.showDialog();
			if (newDTDName == null)
				return; // no chosen DTD, return
			// getDTDLayoutManager is expected to give a layout manager for any chosen DTD.
			LayoutManager lm = Memory.getMemory().getDTDLayoutManager(newDTDName); // not
																					// null
			if (lm.showDialog()) {
				// dumpDTD is called only when the dialog was confirmed and the layout actually
				// changed, so cancelling or confirming unchanged edits writes nothing.
				if (lm.isModified()) {
					Memory.getMemory().dumpDTD(newDTDName);
				}
			}
		} else if (menuCommand.equalsIgnoreCase("Edit Tree Layout")) {
			// shows tree layout editor
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD for tree layout :");
			// Tree layouts are also per DTD; the editor dialog handles saving.
			String newDTDName = dtdChooser.showDialog();

			if (newDTDName == null)
				return; // no chosen DTD, return
			TreeLayoutEditor treeEdit = new TreeLayoutEditor(newDTDName);
			treeEdit.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Apply Regular Expression Constraints")) {
			if (!ensureHasCurrent())
				return;

			// Regular expression constraints are applied starting at the current document's root
			// element.
			Long currentDoc = Memory.getMemory().getCurrent();

			MassFSAConstDialog fsd = new MassFSAConstDialog(editor,
					Memory.getMemory().getDocument(currentDoc).getDocumentElement());
			fsd.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Edit Regular Expression Constraints")) {
			// Only edits the constraint definitions; applying them is "Apply Regular Expression
			// Constraints".
			FSConstraintsManager fsm = new FSConstraintsManager();
			fsm.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Number Constraints")) {
			// Opens the number constraint manager.
			NumberConstraintManager nConsts = new NumberConstraintManager();
			nConsts.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Edit Value Constraints")) {
			// shows constraints editor
			ValueConstraintsManagerDialog constFileManager = new ValueConstraintsManagerDialog(3);
			constFileManager.setVisible(true);

		} else if (menuCommand.equalsIgnoreCase("Apply Value Constraints")) {

			// Lets the user apply value constraints.
			ApplyConstraintsDialog acd = new ApplyConstraintsDialog();
			acd.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Search")) {
			// Search needs a current document to start from.
			if (!ensureHasCurrent())
				return;

			// get the selected node in the tree as start node
			TreePath tp = editor.treeDesktop.getActiveTree().getSelectionModel().getSelectionPath();
			Node xmlNode = null;
			if (tp != null)
				xmlNode = (Node) tp.getLastPathComponent();
			else
				xmlNode = Memory.getMemory().getDocument(Memory.getMemory().getCurrent()).getDocumentElement();

			SearchDialog search = new SearchDialog(xmlNode);
			search.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Next")) {

			// Moves to the next hit of the active search result, such as the list stored by "Apply
			// All Children".
			if (!ensureHasCurrent())
				return;

			Object el;

			try {
				// SearchManager.next throws when it cannot move, for example with no result to
				// step through; its message is shown and nothing moves.
				el = SearchManager.next();

			} catch (Exception exc) {
				JOptionPane.showMessageDialog(editor, exc.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Update the XMLFrame
			Hashtable info = new Hashtable();
			// The node travels in the event's info table under the key "NODE"; subscribers read it
			// from there to select the node.
			info.put("NODE", el);

			ClarkEvent event = new ClarkEvent(2007, Memory.getMemory().getCurrent(),
					0, true, editor, info);

			// The event is published for the current document with the editor as source, so the
			// text and tree views move to the node.
			ClarkEditor.EVENT_MANAGER.topicPublish(event);
		} else if (menuCommand.equalsIgnoreCase("Previous")) {

			if (!ensureHasCurrent())
				return;

			Object el;
			try {
				// Mirror of "Next" in the opposite direction, with the same error handling and
				// event.
				el = SearchManager.previous();
			} catch (Exception exc) {
				JOptionPane.showMessageDialog(editor, exc.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Update the XMLFrame
			Hashtable info = new Hashtable();
			info.put("NODE", el);

			ClarkEvent event = new ClarkEvent(2007, Memory.getMemory().getCurrent(),
					0, true, editor, info);
			ClarkEditor.EVENT_MANAGER.topicPublish(event);
		}

		// replace operations
		else if (menuCommand.equalsIgnoreCase("Text Replace")) {
			// Text replacement runs inside its dialog.
			ReplaceDialog replace = new ReplaceDialog();
			replace.setVisible(true);
		} // open the MultiQueryTool
		else if (menuCommand.equalsIgnoreCase("MultiQuery Tool")) {
			// Opens the multi-query manager in its default mode.
			MultiQueryManager mqm = new MultiQueryManager();
			mqm.setVisible(true);
		} // open the Multi-EX Query
		else if (menuCommand.equalsIgnoreCase("MultiQueryEx Tool")) {

			MultiQueryManager mqm = new MultiQueryManager();
			// The same manager is switched to the Ex kind before it is shown.
			mqm.setMultiQueryExKind();
			mqm.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Save")) {
			if (!ensureHasCurrent())
				return;

			// The old description is read before any renaming, because the menu entry under the
			// old name must be found later.
			Long docIndex = Memory.getMemory().getCurrent();
			String oldName = Memory.getMemory().getDocumentDescription(docIndex);
			String docAndGroupPath = null;
			DocumentManager docManager = DocumentManager.getManager();
			try {
				// getValidSaveName gives the new document name and group path as one string, or
				// null when the user cancels. It throws with a message when the document cannot be
				// saved, and that message is shown here.
				docAndGroupPath = DocumentUtils.getValidSaveName();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(editor, e.getMessage(), "Invalid Indexing Schema",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// if no name the operation is canceled
			if (docAndGroupPath == null)
				return;

			// The old combined corpus and document name is built before the rename, for renameDoc
			// in the menu bar below.
			String oldCorpusAndDocName = DocumentUtils.unifyCorpusAndDoc(
					Memory.getMemory().getDocumentCorpusName(docIndex), oldName);
			// Index 0 of the split is the document name and index 1 is the group path inside the
			// document manager.
			String newDocName = DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[0];
			String groupPath = DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[1];

			// get the new corpus name
			String corpusName = docManager.getCorpusName(groupPath);
			String corpusAndDocName = DocumentUtils.unifyCorpusAndDoc(corpusName, newDocName);

			SysInfo.getInstance().addToRecentOpened(corpusAndDocName);

			Cursor oldCursor = editor.getCursor();

			// The data file name comes from the corpus and document name. The file is written
			// under the work path's "data" folder.
			String newFileName = DocumentUtils.generateFileName(corpusName, newDocName);
			String dtd = Memory.getMemory().getDocumentDTDName(docIndex);

			File outFile = new File(ClarkRuntime.getWorkPath() + "/data/" + newFileName);
			try {
				editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				editor.setStatus("Saving document");
				// The new name and corpus are set on the document before dumping, so the dump,
				// titles and menu entries all use the new identity. If a later step throws, these
				// changes stay in Memory.
				Memory.getMemory().setDocumentName(docIndex, newDocName);
				Memory.getMemory().setDocumentCorpusName(docIndex, corpusName);

				Memory.getMemory().dumpDocument(docIndex, outFile.getAbsolutePath());

				// The recent or open-document menu entry is renamed from the old combined name to
				// the new one, and the window titles are refreshed.
				editor.m_menuBar.renameDoc(oldCorpusAndDocName, corpusAndDocName);
				editor.refreshTitles(docIndex);
				Memory.getMemory().setCurrentModified(false);
				// Validity is read from the document's current error list. It is stored in the
				// record and also decides whether the document can join its group.
				boolean isValid = !Memory.getMemory().getDocumentErrors(docIndex).hasErrors();
				// Whatever index data the manager already holds under the new corpus and name is
				// passed back into addRecord. The record stores file, DTD, a generated timestamp
				// and validity.
				String indexData = docManager.getDocIndex(corpusName, newDocName);
				String time = DocumentUtils.generateDate();
				docManager.addRecord(corpusName, newDocName, newFileName, dtd, time, isValid, null, indexData);

				// Group membership is handled only when a non-blank group path was given.
				if (groupPath.trim().length() > 0) {
					// canAddInGroup gives null when the document may join the group, otherwise an
					// error message. The document is saved either way.
					String error = docManager.canAddInGroup(corpusName, newDocName, groupPath, dtd, isValid);
					if (error == null) {
						docManager.addInGroup(corpusName, newDocName, groupPath);
						SysInfo.getInstance().updateCurrentGroup(DocumentUtils.local2XPath(groupPath));
					} else {
						String msg = "Warning: document cannot be included in group: " + groupPath + ".\n" + error
								+ "\nThe document is successfully saved";
						// When the name is unchanged, the warning also tells that the document
						// drops out of the query folders it belonged to, since
						// removeFromSystemGroup runs next.
						if (oldName.equals(newDocName)) {
							msg += ", BUT it is automatically\n excluded (if presented) from the tool query folder(s) as it is not\n a valid query any more";
						}
						JOptionPane.showMessageDialog(editor, msg + " !", "Invalid Query", JOptionPane.WARNING_MESSAGE);
						docManager.removeFromSystemGroup(newDocName, groupPath);
					}
				}

				SysInfo.getInstance().updateLastInternalOpenDoc(104, corpusAndDocName);
				// A successful save ends the schema or query state set when the document was
				// opened or created.
				if (isIndexingSchema)
					isIndexingSchema = false;
				if (isSearchQuery)
					isSearchQuery = false;
				UpdateRepository updateManager = null;
				try {
					// The repository updater is created by class name through InstancesFactory. If
					// it cannot be created, the exception is dropped and the save finishes without
					// this update; a failure inside updateDocument is shown instead.
					updateManager = (UpdateRepository) InstancesFactory
							.createInstance("org.lucene.update_repository.UpdateRepository");
					try {
						updateManager.updateDocument(corpusAndDocName, Memory.getMemory().getDocument(docIndex));
					} catch (Exception e) {
						JOptionPane.showMessageDialog(editor, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception e) {
				}
				// The manager's index is refreshed once, after the record and group changes.
				docManager.updateIndex();
				editor.setCursor(oldCursor);
				editor.clearStatus();
			} catch (Exception exc) {
				JOptionPane.showMessageDialog(editor, exc.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
				editor.setCursor(oldCursor);
				editor.clearStatus();
				exc.printStackTrace(System.err);
			}
		}

		else if (menuCommand.equalsIgnoreCase("Open")) {
			showDocumentManager(1);
		}

		else if (menuCommand.equalsIgnoreCase("Delete")) {
			// Opens the file manager in mode 2 for choosing documents to delete. It blocks until
			// closed, after which the chosen arrays are read.
			FileManagerDialog fileManager = new FileManagerDialog(2, 104);
			fileManager.setVisible(true);
			String[] docNames = fileManager.getChosenDocs();
			String[] fileNames = fileManager.getChosenFiles();
			String[] corpusNames = fileManager.getChosenCorpuses();
			// A null file list means nothing was chosen. The three arrays are indexed in parallel
			// below.
			if (fileNames == null)
				return;

			String confirmMessage = "Are you sure you want to delete document(s):";
			DocumentManager docManager = DocumentManager.getManager();
			// The confirmation lists each document and, when it is in groups, those group names.
			// Two documents give two quoted lines.
			for (int i = 0; i < docNames.length; i++) {
				confirmMessage = confirmMessage + "\n'" + docNames[i] + "'";
				String incGroups = docManager.getGroupsForDoc(corpusNames[i], docNames[i]);
				if (incGroups.length() > 0)
					confirmMessage = confirmMessage + ",  included in group(s):" + incGroups;
			}

			// The scrollable confirmation dialog is sized like the file manager so long lists stay
			// readable.
			ClarkConfirmationScrollDialog confirmDialog = new ClarkConfirmationScrollDialog(
					"Confirm Document Deletion", confirmMessage + " ?", fileManager.getSize());

			confirmDialog.showDialog();
			if (!confirmDialog.isConfirmed())
				return;

			// For each chosen file, the data file is deleted, its index files are removed and its
			// record is dropped. Record removal uses the corpus name that the dialog reports.
			String corpusName = fileManager.getCorpusName();
			for (int docInd = 0; docInd < fileNames.length; docInd++) {
				docManager.deleteFile(ClarkRuntime.getWorkPath() + "/data/" + fileNames[docInd]);

				RepositoryUtils.removeIndexFiles(ClarkRuntime.getWorkPath() + "/data/" + fileNames[docInd]);
				docManager.removeRecord(corpusName, docNames[docInd]);
			}

			// The index is refreshed once after all deletions.
			docManager.updateIndex();
		}

		else if (menuCommand.equalsIgnoreCase("Document Manager")) {
			// Mode 3 of the document manager.
			showDocumentManager(3);
		}

		// shows all global grammar documents
		else if (menuCommand.equalsIgnoreCase("Grammar Manager")) {
			// The grammar editor is opened with mode value 3.
			TFSAEditorDialog gramFileManager = new TFSAEditorDialog(3);
			gramFileManager.setVisible(true);
		} // shows all global grammar groups
		else if (menuCommand.equalsIgnoreCase("Grammar Groups")) {
			// Opens the dialog for grammar groups.
			GrammarGroupDialog groupDialog = new GrammarGroupDialog();
			groupDialog.setVisible(true);
		}

		else if (menuCommand.equalsIgnoreCase("XPath Transformations")) {
			// XPath transformations are defined and run in this manager.
			XPathTransformationManager dialog = new XPathTransformationManager();
			dialog.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Tokenizers")) {
			// Opens the tokenizer editor.
			TokenizerEditor dialog = new TokenizerEditor();
			dialog.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Filters")) {
			// Opens the tokenizer filter dialog.
			ClarkFilterDialog dialog = new ClarkFilterDialog();
			dialog.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Extract")) {
			// Extraction runs inside its dialog.
			ExtractDialog ex = new ExtractDialog();
			ex.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("XPath Remove")) {

			// Each XPath tool below is a self-contained dialog; this branch only opens it.
			XPathRemoveManager remover = new XPathRemoveManager();
			remover.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("External Program Call")) {
			(new ExternalProgramsManager()).setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("XPath Rename")) {
			// Opens the XPath rename tool.
			XPathRenameManager renamer = new XPathRenameManager();
			renamer.setVisible(true);
		} else if (menuCommand.equals("XPath Insert Parent")) {

			// Like the other "XPath Insert" branches, this label is matched case-sensitively.
			XPathInsertParentManager xip = new XPathInsertParentManager();
			xip.setVisible(true);
		} else if (menuCommand.equals("XPath Insert Attribute")) {
			// Opens the XPath insert-attribute tool.
			XPathInsertAttrManager xia = new XPathInsertAttrManager();
			xia.setVisible(true);
		} else if (menuCommand.equals("Lucene Query Processing")) {
		} else if (menuCommand.equals("XPath Insert Child")) {
			// Opens the XPath insert-child tool.
			XPathInsertChildManager xic = new XPathInsertChildManager();
			xic.setVisible(true);
		} else if (menuCommand.equals("XPath Insert Sibling")) {
			// Opens the XPath insert-sibling tool.
			XPathInsertSiblingManager xis = new XPathInsertSiblingManager();
			xis.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Element Features")) {
			// Element features are chosen per DTD; cancelling the chooser opens nothing.
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD :");
			String newDTDName = dtdChooser.showDialog();
			if (newDTDName != null) {
				FeatureSelector select = new FeatureSelector(newDTDName);
				select.setVisible(true);
			}

		} else if (menuCommand.equalsIgnoreCase("New")) {
			DTDChooser dtdChooser = new DTDChooser("Choose a DTD for the new document:");
			String newDTDName = dtdChooser.showDialog();

			if (newDTDName == null)
				return;

			String descr = "Untitled";

			// create new document
			Document newDoc = DOMFactory.getEmptyDocument(newDTDName, null);

			// parse it using parser, because SAX parser with Namespace
			// works differently than dom builder
			try {
				XMLParser xmlParser = new XMLParser();
				xmlParser.parse(newDoc, "<" + Memory.getMemory().getDTDDoctype(newDTDName) + "/>",
						Memory.getMemory().getDTD(newDTDName), 0);
			} catch (Exception exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(editor, exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			String docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(newDTDName);

			Long key = Memory.getMemory().insertDocument(newDoc, newDTDName, docType, descr);

			// Put the new doc in the tree
			editor.showDocument(key);

			// Mark modified
			Memory.getMemory().setCurrentModified(true);

			// Validate the current document
			GUIValidator.validateCurrent(false, false);
		} else if (menuCommand.equalsIgnoreCase("Visuals")) {
			// vm.ok is read right after setVisible, which relies on the dialog blocking until it
			// closes. All text areas are recoloured only when the user confirmed.
			VisualsManager vm = new VisualsManager();
			vm.setVisible(true);

			if (vm.ok) {
				ClarkEditor.getDesktop().recolorAllTextAreas();
			}
		} else if (menuCommand.equalsIgnoreCase("Look & Feel")) {

			(new LaFManager()).setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Simple Tags")) {

			// The menu checkbox already shows its new state when the command arrives, so it is
			// read rather than toggled. While simple tags are on, the show-attributes controls in
			// the menu and toolbar are disabled.
			boolean status = MenuBar.simpleTags.isSelected();
			ToolBarM.showAttributes.setEnabled(!status);
			MenuBar.showAttributes.setEnabled(!status);
			// The view changes only when a document is current and the text area is shown;
			// otherwise only the controls are updated.
			if (Memory.getMemory().getCurrent() != null && SysInfo.getInstance().isShowingTextArea()) {

				// With simple tags on, the attribute checkboxes are cleared. With them off, the
				// checkboxes show whether the active document draws attributes.
				boolean selectShowAttr = false;
				if (!status)
					selectShowAttr = editor.getActiveTextArea().m_document.isDrawingAttributes();

				ToolBarM.showAttributes.setSelected(selectShowAttr);
				MenuBar.showAttributes.setSelected(selectShowAttr);

				// The new mode is applied to the active text area only, and refreshView redraws
				// it.
				editor.getActiveTextArea().m_document.setSimpleTags(status);

				editor.getActiveTextArea().m_document.refreshView();

			}
		} else if (menuCommand.equalsIgnoreCase("Show Attributes In Area")) {

			// The menu checkbox is the source of truth. The toolbar checkbox is synced to it and
			// the choice is persisted.
			boolean status = MenuBar.showAttributes.isSelected();
			ToolBarM.showAttributes.setSelected(status);
			SysInfo.getInstance().setShowingAttributes(status);
			if (Memory.getMemory().getCurrent() != null && SysInfo.getInstance().isShowingTextArea()) {
				// Applied only to the active text area, and only when a document is current and
				// the text area is shown.
				editor.getActiveTextArea().m_document.setDrawingAttributes(status);
				editor.getActiveTextArea().m_document.refreshView();

			}
		} else if (menuCommand.equalsIgnoreCase("Keyboard")) {

			// The keyboard editor is opened with the current keyboard name and the text window
			// font; the instance is not kept.
			new KeyboardEditor(editor, KeyboardManager.kbdName,
					SysInfo.getInstance().getTextWindowFont());
		} else if (menuCommand.equalsIgnoreCase("Fonts")) {

			// The font dialog blocks until closed. Each component is then updated only if its font
			// was reported as modified.
			FontManager fontChooser = new FontManager();
			fontChooser.setVisible(true);

			// refresh the text area

			if (fontChooser.isTextFontModified()) {
				// A new text font is applied to every open text pane, and each pane's document
				// redraws so line layout follows the new font.
				ListIterator iter = ClarkEditor.getDesktop().getAreasList().listIterator();
				while (iter.hasNext()) {
					XMLTextPane pane = ((XMLFrame) iter.next()).getTextPane();
					pane.setFont(SysInfo.getInstance().getTextWindowFont());
					pane.m_document.refreshView();
				}
			}

			// treeDesktop font
			if (fontChooser.isTreeFontModified())
				editor.treeDesktop.updateTreeFont(SysInfo.getInstance().getTreeWindowFont());

			// attribute table font
			if (fontChooser.isAttributeFontModified())
				editor.m_xmlAttribTable.setFont(SysInfo.getInstance().getAttributeTableFont());

			// errors in the corresponding panel
			if (fontChooser.isErrorFontModified())
				editor.z_xmlMessage.setFont(SysInfo.getInstance().getErrorMessagesFont());

			// TableView dialog
			if (fontChooser.isTableFontModified())
				editor.m_xmlAttribTable.setFont(SysInfo.getInstance().getTableViewFont());

			// The toolbar's input field gets its own font.
			if (fontChooser.isFieldFontModified())
				ClarkEditor.toolBar.field.setFont(SysInfo.getInstance().getFieldFont());
		} else if (menuCommand.equalsIgnoreCase("About")) {
			// Modal About dialog. Its content is an image loaded from the jar's resources above an
			// HTML label.
			JDialog dialog = new JDialog(editor, "About CLaRK System - Version 4.0 (ID:20080114)", true);

			JPanel about = new JPanel(new BorderLayout());
			JLabel label = new JLabel(ClarkRuntime.getJarLoader().loadPic("resources/pic/title.gif"));
			JLabel textLabel = new JLabel(
					"<html><body>"
							+ "<center>"
							+ "<p>Version 4.0 (ID:20080114)</p><p>The development of the CLaRK System is supported by two joint projects of</p>"
							+ "<p></p><p>&nbsp;&nbsp;Example Language Department (ELD)"
							+ ", Sample University, Sampletown&nbsp;&nbsp;</p><p>and</p>"
							+ "<p>Example Computing Group (ECG), Sample Academy, Sampleville</p>"
							+ "<p></p><p><b>CLaRK Programme</b> and <b>Example Corpus Project</b></a>,"
							+ "<br>funded by the Example Foundation</p>" + "<p></p><p>Sites:</p>"
							+ "<p>Example Foundation - http://www.foundation.example<br>"
							+ "ELD - http://www.eld.example<br>"
							+ "ECG - http://www.ecg.example<br>"
							+ "CLaRK - http://www.eld.example/system<br>"
							+ "Example Corpus - http://www.corpus.example</p>" + "<p></p>"
							+ "<p>(c) Alex Sample, Jordan Example, Casey Placeholder,<br>"
							+ " Morgan Sample, Taylor Example, Riley Placeholder</p></body></html>");
			// Image at the top and text in the centre of a BorderLayout panel.
			about.add(label, BorderLayout.NORTH);
			about.add(textLabel, BorderLayout.CENTER);

			dialog.getContentPane().add(about);
			// pack sizes the dialog to its content, and it is centred on the editor before being
			// shown.
			dialog.pack();
			dialog.setLocationRelativeTo(editor);
			dialog.setVisible(true);
		} // Generate a concordance document
		else if (menuCommand.equalsIgnoreCase("Concordance")) {
			// Concordance documents are built in this dialog; "Table View" later checks their
			// shape.
			ConcordanceDialog dia = new ConcordanceDialog();
			dia.setVisible(true);
		} // The sort dialog
		else if (menuCommand.equalsIgnoreCase("Sort")) {
			// Opens the sort dialog.
			SortDialog sct = new SortDialog();
			sct.setVisible(true);
		} // Table view dialog
		else if (menuCommand.equalsIgnoreCase("Table View")) {
			// Table View works only on a concordance document in the current window.
			if (!ensureHasCurrent())
				return;
			// check for concordance document
			LinkedList list = MainXPath.processXPath("self::*[count(L[count(I)=1][count(LC)=1][count(RC)=1])=count(*)]",
					Memory.getMemory().getDocument(Memory.getMemory().getCurrent()).getDocumentElement());
			if (list.size() != 1) {
				JOptionPane.showMessageDialog(editor, "This is not a valid concordance document!");
				return;
			}
			// The dialog gets the document itself and its DTD name.
			Document doc = Memory.getMemory().getDocument(Memory.getMemory().getCurrent());
			String dtdName = Memory.getMemory().getDocumentDTDName(Memory.getMemory().getCurrent());
			TableViewDialog vm = new TableViewDialog(doc, dtdName);
			vm.setVisible(true);
			// The document is marked modified whether or not the dialog changed anything. The tree
			// model is then reset to its own root to rebuild the tree, and the text areas are
			// refreshed.
			Memory.getMemory().setCurrentModified(true);
			ClarkEditor.clarkFrame.treeDesktop.getActiveModel().setDocument(
					(Document) ClarkEditor.clarkFrame.treeDesktop.getActiveModel().getRoot(),
					Memory.getMemory().getCurrent());
			ClarkEditor.getDesktop().refreshAllTextAreas(Memory.getMemory().getCurrent());
		} // XPath Macros
		else if (menuCommand.equalsIgnoreCase("XPath Macros")) {
			// The same key editor serves both commands; true opens it for XPath macros.
			KeyEditorDialog dil = new KeyEditorDialog(true);
			dil.setVisible(true);
		} // Keys
		else if (menuCommand.equalsIgnoreCase("Keys")) {
			// false opens the key editor for keys.
			KeyEditorDialog dil = new KeyEditorDialog(false);
			dil.setVisible(true);
		} // Shortcuts
		else if (menuCommand.equalsIgnoreCase("Shortcuts")) {
			// Opens the shortcut dialog.
			ShortcutDialog scd = new ShortcutDialog();
			scd.setVisible(true);
		} // Export the definitions
		else if (menuCommand.equalsIgnoreCase("Export Definitions")) {
			// The constructor does all the work; the instance is not kept.
			new ExportDefinitions();
		} // Import
		else if (menuCommand.equalsIgnoreCase("Import Definitions")) {
			// Import works the same way as export: constructing the object runs it.
			new ImportDefinitions();
		} // Statistics
		else if (menuCommand.equalsIgnoreCase("Statistics")) {
			// Opens the statistics manager.
			StatisticsManager statistics = new StatisticsManager();
			statistics.setVisible(true);
		}
		// Edit complete extent information
		else if (menuCommand.equalsIgnoreCase("Nodes Info")) {
			// The dialog is shown through its own showDialog method.
			AddExtent extentDialog = new AddExtent(editor);
			extentDialog.showDialog();
		}

		// Add a new window whit the current document
		else if (menuCommand.equalsIgnoreCase("New View")) {
			// Ensure there is current document
			if (!ensureHasCurrent())
				return;

			// Ensure there are TextAreas
			if (!ensureHasTextArea())
				return;

			// Show the current document in a new TextPanel
			editor.setStatus("Loading document");
			// Showing the already-current document again opens an extra text frame for it. That is
			// why a visible text area is required.
			editor.showDocument(Memory.getMemory().getCurrent());
			editor.clearStatus();
		}

		// Add the DTD default attributes to the current document
		else if (menuCommand.equalsIgnoreCase("Add Default Attributes")) {
			// Ensure there is current document
			if (!ensureHasCurrent())
				return;

			// Defaults come from the current document's own DTD and are added starting at its root
			// element.
			Long docIndex = Memory.getMemory().getCurrent();
			editor.setStatus("Adding attributes");

			// get the result from the filterer
			int result = AttributeFilter.addDefaults(
					Memory.getMemory().getDocument(docIndex).getDocumentElement(),
					Memory.getMemory().getDocumentDTD(docIndex));

			// Show the result to the user
			JOptionPane.showMessageDialog(editor, "Added " + result + " new attributes.", "Result",
					JOptionPane.INFORMATION_MESSAGE);
			// The modified flag is set only when something changed. "Added 0 new attributes."
			// leaves the document's state as it was.
			if (result > 0)
				Memory.getMemory().setCurrentModified(true);

			editor.clearStatus();

			// Text areas are redrawn only when attributes are displayed, since otherwise the
			// change cannot be seen.
			if (MenuBar.showAttributes.isSelected())
				ClarkEditor.getDesktop().refreshAllTextAreas(docIndex);

		}
		// the item removes the DTD default attributes from the current document
		else if (menuCommand.equalsIgnoreCase("Remove Default Attributes")) {
			// Ensure there is current document
			if (!ensureHasCurrent())
				return;

			// Mirror of "Add Default Attributes".
			Long docIndex = Memory.getMemory().getCurrent();
			editor.setStatus("Removing attributes");

			// Call the filter
			int result = AttributeFilter.removeDefaults(
					Memory.getMemory().getDocument(docIndex).getDocumentElement(),
					Memory.getMemory().getDocumentDTD(docIndex));

			// Show the results to the user
			JOptionPane.showMessageDialog(editor, "Removed " + result + " default attributes.", "Result",
					JOptionPane.INFORMATION_MESSAGE);
			// Only a non-zero count marks the document modified, and only shown attributes trigger
			// a redraw.
			if (result > 0)
				Memory.getMemory().setCurrentModified(true);

			editor.clearStatus();

			if (MenuBar.showAttributes.isSelected())
				ClarkEditor.getDesktop().refreshAllTextAreas(docIndex);
		}

		else if (menuCommand.equalsIgnoreCase("Apply XSLT")) {
			// Applies an XSLT through its dialog.
			ApplyXSLTDialog applyDialog = new ApplyXSLTDialog();
			applyDialog.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("XSLT Manager")) {
			// Opens the XSLT manager.
			XSLTDialog xsltManager = new XSLTDialog();
			xsltManager.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Validate XSLT")) {
			// Ensure there is current document
			if (!ensureHasCurrent())
				return;

			// The current document is checked as an XSLT stylesheet.
			Long docIndex = Memory.getMemory().getCurrent();
			XSLTValidator xv = new XSLTValidator();
			// When validation fails, the error message is shown, then the same event as "Next" is
			// published with the failing node so the views select it.
			if (!xv.validate(Memory.getMemory().getDocument(docIndex))) {
				JOptionPane.showMessageDialog(editor, xv.getErrorMessage());
				Hashtable info = new Hashtable();
				info.put("NODE", xv.getErrorNode());

				ClarkEvent event = new ClarkEvent(2007, docIndex, 0, true,
						editor, info);
				ClarkEditor.EVENT_MANAGER.topicPublish(event);
			} else {
				// Reached only when validate returns true.
				JOptionPane.showMessageDialog(editor, "No problems detected in the current XSLT document.");
			}
		} else if (menuCommand.equalsIgnoreCase("Apply Grammar")) {
			// Applying grammars runs inside its dialog.
			TFSAQueryDialog mtfsad = new TFSAQueryDialog();
			mtfsad.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Keyboard Switch")) {
			// Sent to the toolbar as an action event whose command is the aux-keys button text, so
			// it has the same effect as clicking that button.
			ClarkEditor.toolBar.actionPerformed(new ActionEvent(this, -1, ToolBarM.auxKeys.getText()));
		} else if (menuCommand.equalsIgnoreCase("Undo")) {
			if (!ensureHasCurrent())
				return;
			// Undo history is kept per document in Memory.
			Long docIndex = Memory.getMemory().getCurrent();

			UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
			// A null manager means the document has no undo history.
			if (undo == null) {
				JOptionPane.showMessageDialog(editor, "Current document does not support undo!");
				return;
			}

			// Undo needs the document's DTD and the GUI's current error list so it can update the
			// errors.
			DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
			Errors errors = GUIValidator.getCurrentErrors();
			// undo returns false when no step is left to revert.
			if (!undo.undo(dtd, errors))
				JOptionPane.showMessageDialog(editor, "No more undo available!");

		} else if (menuCommand.equals("Synchronize Documents")) {
			// Matched case-sensitively.
			SyncDialog sd = new SyncDialog();
			sd.setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Multi-Import")) {
			// Multi-import needs at least one compiled DTD.
			if (!ensureHasDTDs())
				return;
			MultiImportDialog mid = new MultiImportDialog();
			mid.setVisible(true);

		} else if (menuCommand.equalsIgnoreCase("Edit Current Text Layout")) {
			// Needs both a current document and a visible text area, since the layout belongs to
			// the active frame.
			if (!ensureHasCurrent())
				return;
			if (!ensureHasTextArea())
				return;

			// Edits the active frame's own layout manager. On OK only the active text pane is
			// redrawn; the DTD-wide layout is not changed.
			LayoutManager lm = ClarkEditor.getDesktop().getActiveFrame().getLayoutManager();
			boolean isOkPressed = lm.showDialog();
			if (isOkPressed) {
				// layout changed, refresh the text pane
				((XMLTextDocument) ClarkEditor.getDesktop().getActiveTextPane().getDocument()).refreshView();
			}
		}

		else if (menuCommand.equalsIgnoreCase("Save Current Layout for DTD")) {
			if (!ensureHasCurrent())
				return;
			if (!ensureHasTextArea())
				return;

			// The active frame's layout, passed through cloneLayout, becomes the stored layout of
			// the document's DTD. Later frames for that DTD start with it.
			Long docIndex = Memory.getMemory().getCurrent();
			LayoutManager lm = ClarkEditor.getDesktop().getActiveFrame().getLayoutManager();
			String dtd = Memory.getMemory().getDocumentDTDName(docIndex);
			Memory.getMemory().updateDTDLayoutManager(dtd, lm.cloneLayout());

			// Confirms with the DTD name.
			JOptionPane.showMessageDialog(editor, "Text Layout successfully saved for DTD : " + dtd);
		} else if (menuCommand.equalsIgnoreCase("Reload DTD Text Layout")) {
			if (!ensureHasCurrent())
				return;
			if (!ensureHasTextArea())
				return;

			// it is enable only if there is the Text Area
			Long docIndex = Memory.getMemory().getCurrent();
			// Replaces the active pane's layout with the one stored for the document's DTD,
			// dropping unsaved per-frame layout edits.
			LayoutManager lm = Memory.getMemory().getDTDLayoutManager(Memory.getMemory().getDocumentDTDName(docIndex));
			((XMLTextDocument) ClarkEditor.getDesktop().getActiveTextPane().getDocument()).setLayout(lm);
		}

		else if (menuCommand.equalsIgnoreCase("Reference")) {
			// Opens the reference help window.
			HelpGenerator helper = new HelpGenerator();
			helper.setVisible(true);
		}

		else if (menuCommand.equalsIgnoreCase("Memory Status")) {
			// Opens the memory status window.
			MemoryStatus ms = new MemoryStatus();
			ms.setVisible(true);
		}

		else if (menuCommand.equalsIgnoreCase("Run CG")) {
			// The label says "CG", but this runs the runtime's garbage collection through
			// ClarkRuntime.
			ClarkRuntime.runGC();
		} else if (menuCommand.equalsIgnoreCase("Check DTDs at Start-up")) {
			// Toggles the persisted option read at start-up; nothing runs now.
			SysInfo.getInstance().setPerformDTDReadCheck(!SysInfo.getInstance().performDTDReadCheck());
		} else if (menuCommand.equalsIgnoreCase("Compile System DTDs at Start-up")) {
			// Toggles the persisted option. Only when it has just been turned on are missing
			// system DTDs checked immediately.
			SysInfo.getInstance().setPerformDTDMissingCheck(!SysInfo.getInstance().performDTDMissingCheck());
			if (SysInfo.getInstance().performDTDMissingCheck()) {
				// With two missing DTDs the prompt reads "The system has detected 2 missing
				// DTD(s)". restoreAllDTDs runs only after Yes.
				Vector missing = Memory.getMemory().getDTDManager().getMissingDTDNames();
				if (missing.size() > 0) {
					int reply = JOptionPane.showConfirmDialog(editor,
							"The system has detected " + missing.size() + " missing DTD(s)."
									+ "\nDo you want to run the DTD recovery now?",
							"Missing System DTDs", JOptionPane.YES_NO_OPTION);
					if (reply == JOptionPane.YES_OPTION) {
						Memory.getMemory().getDTDManager().restoreAllDTDs();
					}
				}

			}

		} else if (menuCommand.startsWith("recent:I:")) {
			// Strips the nine-character prefix: "recent:I:a.xml" gives "a.xml", a file path stored
			// by the import commands.
			String docName = menuCommand.substring(9);
			File testFile = new File(docName);

			// A file that has gone since it was added to the recent list is reported and nothing
			// is loaded.
			if (!testFile.exists()) {
				JOptionPane.showMessageDialog(editor, "The selected file '" + docName + "' no longer exists!",
						"File Not Found", JOptionPane.ERROR_MESSAGE);
				return;
			}

			editor.setStatus("Loading document");
			Cursor oldCursor = editor.getCursor();
			editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Reads with the stored input encoding and no DTD name, like "ReImport"; the frame is
			// not disabled while reading.
			short enc = (short) SysInfo.getInstance().getInEncoding();
			Long docTemp = editor.readDocument(docName, null, enc);
			if (docTemp == null) {
				// There are some errors
				editor.setCursor(oldCursor);
				editor.clearStatus();
				return;
			}
			ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
			editor.showDocument(docTemp);
			editor.setCursor(oldCursor);
			editor.clearStatus();
		} else if (menuCommand.startsWith("recent:O:")) {
			// "recent:O:" entries name internal documents by combined corpus and document name, in
			// the form stored by "Save" and showDocumentManager.
			DocumentManager docManager = DocumentManager.getManager();
			String corpusAndDocsStr = menuCommand.substring(9);
			String[] corpusAndDocs = DocumentUtils.splitCorpusAndDoc(corpusAndDocsStr);
			String corpusName = corpusAndDocs[0];
			String docName = corpusAndDocs[1];
			// test is the file available

			if (!DocumentManager.getManager().isAvailable(corpusName, docName)) {
				// there is no such document int the system
				JOptionPane.showMessageDialog(editor, "The selected document '" + docName
						+ "' is no longer presented in the system!", "Document Not Found", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// This path works on the static ClarkEditor.clarkFrame rather than the editor field.
			ClarkEditor.clarkFrame.setStatus("Loading document");
			Cursor oldCursor = ClarkEditor.clarkFrame.getCursor();
			// Set the waiting cursor
			ClarkEditor.clarkFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Load errors are shown to the user. The editor is re-enabled whether or not a document
			// was inserted.
			ClarkEditor.clarkFrame.setEnabled(false);

			Long docInd = null;
			try {
				// get the dom info
				DOMInfo domInfo = docManager.loadDocByDescription(corpusName, docName);
				// insert the document in memory
				docInd = Memory.getMemory().insertDocument(domInfo.root, domInfo.dtd, domInfo.docType,
						domInfo.getDescription());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(editor, e.getMessage(), "Error Loading Document",
						JOptionPane.ERROR_MESSAGE);
				e.printStackTrace(System.err);
			}

			if (docInd != null) {
				// IMPORTANT: set the flag to validate all documents
				ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;

				// show the document to the user
				ClarkEditor.clarkFrame.showDocument(docInd);
			}

			// Enable the editor again
			ClarkEditor.clarkFrame.setEnabled(true);
			ClarkEditor.clarkFrame.setCursor(oldCursor);
			ClarkEditor.clarkFrame.clearStatus();
		} else if (menuCommand.equalsIgnoreCase("Navi Toolbar")) {
			// Flips the persisted visibility of the navigation bar and applies it at once.
			boolean oldStat = SysInfo.getInstance().isNaviVisible();
			boolean newStat = !oldStat;
			SysInfo.getInstance().setNaviVisible(newStat);
			ClarkEditor.toolBar.getNaviBar().setVisible(newStat);
		} else if (menuCommand.equalsIgnoreCase("Synchronize with ...")) {
			// Opens the synchronisation manager with the current document's index, which may be
			// null. "Sync Rules" always passes null.
			new SyncManagerDialog(Memory.getMemory().getCurrent()).setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("Sync Rules")) {
			new SyncManagerDialog(null).setVisible(true);
		} else if (menuCommand.equalsIgnoreCase("XPath Debugger")) {
			// The message scroll pane shows either the error messages or the XPath debugger. The
			// persisted flag says which. When it is set, the current view is cast to XPathDebugger
			// and cleared before the message area is put back.
			if (SysInfo.getInstance().isXPathDebuggerEnabled()) {
				XPathDebugger debugger = (XPathDebugger) editor.getMessageScrollPane().getViewport().getView();
				debugger.clearAll();
				editor.getMessageScrollPane().getViewport().setView(editor.z_xmlMessage);
				SysInfo.getInstance().setXPathDebuggerEnabled(false);
			} else {
				// A new debugger is created each time it is turned on, and the message area is
				// resized to fit it.
				XPathDebugger debugger = new XPathDebugger();
				editor.getMessageScrollPane().getViewport().setView(debugger);
				SysInfo.getInstance().setXPathDebuggerEnabled(true);
				editor.ensureMessageAreaSize();
			}
		} else if (menuCommand.equalsIgnoreCase("Load Index Data")) {
			if (!ensureHasCurrent()) {
				return;
			}

			// Index data is available only on ClarkDocument instances; other Document
			// implementations are skipped without a message.
			editor.setStatus("Loading Index Data");
			Document doc = Memory.getMemory().getDocument(Memory.getMemory().getCurrent());
			try {
				if (doc instanceof ClarkDocument) {
					((ClarkDocument) doc).getIndexData(false);
				}
			} catch (Exception e) {
				// Load failures are shown, and the status is cleared afterwards either way.
				JOptionPane.showMessageDialog(editor, e.getMessage(), "Loading Failure", JOptionPane.ERROR_MESSAGE);
			}
			editor.clearStatus();
		}else if(menuCommand.equalsIgnoreCase("Document Index")){
			// Opens the index definitions manager.
			IndexDefinitionsManager idm = new IndexDefinitionsManager();
			idm.setVisible(true);
		}  else if (menuCommand.equals("Graphical Tree Layout")) {
			// Edits graphical tree layouts.
			SVGLayoutsDialog svglsd = new SVGLayoutsDialog();
			svglsd.setVisible(true);
		} else if (menuCommand.equals("Graphical Tree View")) {
			// The graphical view is rooted at the node selected in the tree; with no selection the
			// user is told to pick one.
			if (!ensureHasCurrent())
				return;

			// get the selected node in the tree as base of the subtree
			TreePath tp = editor.treeDesktop.getActiveTree().getSelectionModel().getSelectionPath();
			Node xmlNode = null;
			if (tp != null)
				xmlNode = (Node) tp.getLastPathComponent();
			else {
				JOptionPane.showMessageDialog(editor, "Please select a context node in the tree area!",
						"No Tree Selection", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// One SVG frame is kept per document. An existing one is brought to the front, and a
			// different selection does not rebuild it.
			SVGView svgView = editor.getSVGFrame(Memory.getMemory().getCurrent());
			if (svgView == null) {
				svgView = new SVGView(xmlNode, Memory.getMemory().getDocumentDTDName(Memory.getMemory().getCurrent()),
						Memory.getMemory().getCurrent());
				// A new view is registered for the document only if it produced a root node, but
				// it is shown in both cases.
				if (svgView.getRootNode() != null) {
					editor.addSVGFrame(Memory.getMemory().getCurrent(), svgView);
				}
				svgView.setVisible(true);
			} else
				svgView.toFront();

		}  else if (menuCommand.equals("NNetwork")) {
		// Opens the NN manager dialog.
		NNManager nnm = new NNManager();
		nnm.setVisible(true);
	}

	}// end of function handleMenuCommand

	/**
	 * Ensures that there are compiled DTDs in the editor.
	 * 
	 * @returns <code>true</code> only if there are DTDs compiled.
	 */
	public boolean ensureHasDTDs() {
		// Guard for commands that need at least one compiled DTD. On failure the user sees an
		// error and the caller should return.
		if (Memory.getMemory().getDTDCount() > 0) {
			return true;
		}
		// No compiled DTDs - show a warning

		JOptionPane.showMessageDialog(editor,
				"There are no DTDs compiled in the system.\n"
						+ "Please, compile a DTD before using this operation!",
				"No DTDs", JOptionPane.ERROR_MESSAGE);

		return false;
	}

	/**
	 * Ensures that there is a current document in the editor.
	 * 
	 * @returns <code>true</code> only if there is a current document.
	 */
	public static boolean ensureHasCurrent() {
		// Static so other classes can use it. That is why it parents its message to
		// ClarkEditor.clarkFrame instead of the editor field.
		if (Memory.getMemory().getCurrent() != null) {
			return true;
		}

		// No Documents imported - show a warning

		JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "There is no current document!", "No Document",
				JOptionPane.ERROR_MESSAGE);

		return false;
	}

	/**
	 * Ensures that there is at least one visible TextArea for the current
	 * document in the editor.
	 * 
	 * @returns <code>true</code> only if there is a visible TextArea.
	 */
	public boolean ensureHasTextArea() {
		// Checks the global text-area setting, not whether a frame for the current document is
		// open.
		if (SysInfo.getInstance().isShowingTextArea()) {
			return true;
		}

		// No Visible TextAreas - show a warning
		JOptionPane.showMessageDialog(editor, "The current operation requires a visible Text Area!", "No Text View",
				JOptionPane.WARNING_MESSAGE);

		return false;
	}

	// //////////////////////////////////// private methods /////////////////

	/**
	 * Closes all TextPanes containing the document with specified Index.
	 * 
	 * @param docID
	 *            document Index for the document
	 */
	private boolean closeDoc(Long docID) {
		// Closes every text frame showing docID. Returns true when none remain or none existed,
		// and false when a close is cancelled and leaves its frame open.
		XMLFrame oldFrame = null;
		// The list size is read again on each pass because closing a frame removes it from the
		// list. Example: frames [A(doc1), B(doc2), C(doc1)] closing doc1: A closes, i-- makes the
		// next pass look at index 0 again, now B, which is skipped; then C closes, and the loop
		// ends with [B] and returns true.
		for (int i = 0; i < ClarkEditor.getDesktop().getAreasList().size(); i++) {
			XMLFrame frame = (XMLFrame) ClarkEditor.getDesktop().getAreasList().get(i);
			// oldFrame skips a frame already examined in the previous pass at this position, so
			// the same frame is not handled twice in a row.
			if (oldFrame != frame) {
				oldFrame = frame;
				if (frame.getTextPane().getDocID().equals(docID)) {
					// close the frame
					frame.internalFrameClosing(
							new InternalFrameEvent(frame, InternalFrameEvent.INTERNAL_FRAME_CLOSING));

					// check if the close procedure was interapted
					Long currentDocID = Memory.getMemory().getCurrent();
					// After each close, the search result list, if one exists, is notified with
					// the document index that is current after the close.
					if (ClarkEditor.searchResultList != null) {
						((SearchResultList) ClarkEditor.searchResultList).closeDoc(currentDocID);
					}
					// A frame still in the list was not closed (Cancel in the save prompt).
					// Returning false tells Close All to stop its loop.
					if (ClarkEditor.getDesktop().getAreasList().contains(frame)) {
						return false;
					}

					// Steps back one index because the closed frame's slot now holds the next
					// frame.
					i--;
				}
			}
		}
		return true;

	}

	/**
	 * Activates the DocumentManager Dialog.
	 * 
	 * @param dialogType
	 *            - the type of the dialog
	 */
	private void showDocumentManager(int dialogType) {
		// Ensure there are compiled DTDs
		if (!ensureHasDTDs()) {
			// The document manager needs compiled DTDs to load documents.
			return;
		}
		// Create a new DocumentManager dialog
		FileManagerDialog fileManager = new FileManagerDialog(dialogType, 104);
		fileManager.setVisible(true);

		// If a document is choosen import it
		String[] fileNames = fileManager.getChosenFiles();
		String[] docNames = fileManager.getChosenDocs();
		String[] corpusNames = fileManager.getChosenCorpuses();

		// A null file list means the dialog was cancelled. The three arrays are indexed together
		// in the loop below.
		if (fileNames == null)
			return;

		Cursor oldCursor = editor.getCursor();
		editor.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// now show the documents
		editor.setStatus("Loading document");
		for (int docInd = 0; docInd < fileNames.length; docInd++) {
			Long index = null;
			try {
				// Group membership is looked up in the "Root" corpus. A name like "<groups> :
				// <doc>" is then tested for the schema and query group prefixes.
				String group = DocumentManager.getManager().getGroupsForDoc("Root", docNames[docInd]);
				String fullName = group + " : " + docNames[docInd];
				// set the corpus And Doc name to test the schema group
				String corpusAndDocName = DocumentUtils.unifyCorpusAndDoc(corpusNames[docInd], docNames[docInd]);

				String schemaGroup = "[Root] " + DocumentManager.INDEX_SCHEMAS_PATH;
				// A document under the indexing-schema group sets the static flag. This method
				// never clears it, so it stays true until "New" or a save.
				if (fullName.trim().startsWith(schemaGroup))
					isIndexingSchema = true;

				String queriesGroup = "[Root] " + DocumentManager.SEARCH_QUERY_PATH;
				// The same rule applies to the search-query group and isSearchQuery.
				if (fullName.trim().startsWith(queriesGroup))
					isSearchQuery = true;

				// Recent and last-opened entries are stored before loading, so a document that
				// then fails to load still shows in the recent menu.
				SysInfo.getInstance().addToRecentOpened(corpusAndDocName);
				SysInfo.getInstance().updateLastInternalOpenDoc(104, corpusAndDocName);

				// Loads the dumped data file from the work path's "data" folder under the
				// document's name and corpus. The location reported by the dialog is then attached
				// to it.
				index = Memory.getMemory().getDumpDocument(ClarkRuntime.getWorkPath() + "/data/" + fileNames[docInd],
						docNames[docInd], corpusNames[docInd]);
				// get the location of the doc

				String docLocation = fileManager.getDocLocation(corpusNames[docInd], docNames[docInd]);
				Memory.getMemory().setDocumentLocation(index, docLocation);

			} catch (Exception exc) {
				JOptionPane.showMessageDialog(editor, exc.getMessage(), "Error Loading Document",
						JOptionPane.ERROR_MESSAGE);
				exc.printStackTrace(System.err);
				// A failing document is reported and skipped; the remaining chosen documents still
				// load.
				continue;
			}
			// Only documents that loaded are shown, each after the validation flag is set.
			if (index != null) {
				// IMPORTANT: set the flag to validate all documents
				ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;

				// insert the document
				editor.showDocument(index);
			}
		}
		// Restore the old cursor
		editor.setCursor(oldCursor);
		// Cursor and status are restored once, after all chosen documents.
		editor.clearStatus();

	}

	/**
	 * Creates a new, unsaved query or indexing-schema document. It follows the same steps as the
	 * "New" command, but with a fixed DTD instead of one picked by the user.
	 */
	private void getEmptySearchEngineDoc(boolean isQuery) {
		String newDTDName = null;

		// Only the matching flag is set; the other flag keeps its value.
		if (isQuery) {
			isSearchQuery = true;
			newDTDName = "SearchEngineQuery.dtd";
		} else {
			isIndexingSchema = true;
			newDTDName = "index_schema.dtd";
		}

		if (newDTDName == null)
			return;

		String descr = "Untitled";

		// create new document
		Document newDoc = DOMFactory.getEmptyDocument(newDTDName, null);

		// parse it using parser, because SAX parser with Namespace
		// works differently than dom builder
		try {
			XMLParser xmlParser = new XMLParser();
			// Builds the root from "<" + doctype + "/>" with the fixed DTD, so that DTD must
			// already be compiled.
			xmlParser.parse(newDoc, "<" + Memory.getMemory().getDTDDoctype(newDTDName) + "/>",
					Memory.getMemory().getDTD(newDTDName), 0);
		} catch (Exception exc) {
			exc.printStackTrace(System.err);
			JOptionPane.showMessageDialog(editor, exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(newDTDName);

		// Inserted under the description "Untitled", then shown, marked modified and validated
		// like a plain new document.
		Long key = Memory.getMemory().insertDocument(newDoc, newDTDName, docType, descr);

		// Put the new doc in the tree
		editor.showDocument(key);

		// Mark modified
		Memory.getMemory().setCurrentModified(true);

		// Validate the current document
		GUIValidator.validateCurrent(false, false);

	}
}
