package test.clark.loader;

import clark.common.ClarkComboBox;
import clark.common.ClarkRuntime;
import clark.dtd.DTDFactory;
import clark.editor.ClarkEditor;
import clark.editor.MenuCommandHandler;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.urlLoader.URLLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The document commands of the File, Document and Tools menus as the menu hands them to the
 * command handler: Create/Import query and indexing schema, ReImport with defaults added on
 * loading, Import from URL, a recent document, switching documents, Close All and Disable
 * Validation. Needs a display (xvfb-run).
 */
public class DocumentCommandsTest {

	private static ClarkEditor editor;

	private static String dtdName;

	private static File dir;

	@BeforeClass
	public static void openWindow() throws Exception {
		dir = Files.createTempDirectory("clark-cmds").toFile();
		ClarkRuntime.initRuntime(dir.getAbsolutePath());
		for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
			Memory.getMemory().deleteDocument(docID);
		// The default "en" for lang is the attribute that ReImport adds when defaults are set on
		// loading.
		dtdName = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
				"<!ELEMENT doc (title, p*)><!ELEMENT title (#PCDATA)><!ELEMENT p (#PCDATA)>"
						+ "<!ATTLIST doc lang CDATA \"en\">"), "doc", "cmds.dtd");
		SysInfo.getInstance().setInEncoding((short) 1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor = new ClarkEditor();
				editor.setVisible(true);
			}
		});
	}

	@AfterClass
	public static void hideWindow() throws Exception {
		closeAll();
		for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
			Memory.getMemory().deleteDocument(docID);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.dispose();
				ClarkEditor.EVENT_MANAGER.initialize();
				ClarkEditor.clarkFrame = null;
			}
		});
	}

	/**
	 * invokeAndWait gives no way to answer a dialog. These commands must finish without a modal
	 * dialog, or this call blocks.
	 */
	private static void command(final String command) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.commandHandler.handleMenuCommand(command);
			}
		});
	}

	private static void closeAll() throws Exception {
		// Cleared so that Close All closes without a save prompt, which nothing here could answer.
		for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
			Memory.getMemory().getDocumentInfo(docID).setModified(false);
		if (current() != null)
			command("Close All");
	}

	private static File file(String name, String content) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private static Long current() {
		return Memory.getMemory().getCurrent();
	}

	@Test
	public void queriesAndIndexingSchemasAreCreatedAndImportedWithTheirDTDs() throws Exception {
		command("Create query");
		Assert.assertTrue(MenuCommandHandler.isSearchQuery);
		Assert.assertEquals("SearchEngineQuery.dtd", Memory.getMemory().getDocumentDTDName(current()));
		Assert.assertEquals("SearchEngineQuery", Memory.getMemory().getDocument(current()).getDocumentElement().getNodeName());

		command("Create indexing schema");
		Assert.assertTrue(MenuCommandHandler.isIndexingSchema);
		Assert.assertEquals("index_schema.dtd", Memory.getMemory().getDocumentDTDName(current()));
		Assert.assertEquals("index_schema", Memory.getMemory().getDocument(current()).getDocumentElement().getNodeName());

		// Import query reads the chosen file with the query DTD, whatever the file declares
		final File query = file("q.xml", "<SearchEngineQuery><term>a</term></SearchEngineQuery>");
		// An array, so the anonymous Runnable can hand the id back to the test thread.
		final Long[] read = new Long[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Import query is done by reading with the query DTD directly, without the file
				// chooser.
				read[0] = editor.readDocument(query.getAbsolutePath(), "SearchEngineQuery.dtd", (short) 1);
				editor.showDocument(read[0]);
			}
		});
		Long id = read[0];
		Assert.assertEquals("SearchEngineQuery.dtd", Memory.getMemory().getDocumentDTDName(id));
		Assert.assertEquals("a", Memory.getMemory().getDocument(id).getDocumentElement().getTextContent());
		closeAll();
		Assert.assertNull(current());
	}

	@Test
	public void reImportReadsTheLastImportedFileAgainWithDefaultsWhenAsked() throws Exception {
		File f = file("re.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE doc SYSTEM \"" + dtdName
				+ "\">\n<doc><title>T</title></doc>");
		SysInfo.getInstance().updateLastImportedFile(f.getAbsolutePath());
		// The setting is a toggle with an unknown starting state. It is turned off first, then on,
		// then restored.
		boolean defaults = SysInfo.getInstance().isSettingDefaults();
		if (defaults)
			command("Add Default Attributes On Loading");
		command("ReImport");
		Element root = Memory.getMemory().getDocument(current()).getDocumentElement();
		// ReImport uses the file's absolute path as the document description.
		Assert.assertEquals(f.getAbsolutePath(), Memory.getMemory().getDocumentDescription(current()));
		Assert.assertEquals(dtdName, Memory.getMemory().getDocumentDTDName(current()));
		Assert.assertFalse(root.hasAttribute("lang"));

		command("Add Default Attributes On Loading");
		command("ReImport");
		Assert.assertEquals("en", Memory.getMemory().getDocument(current()).getDocumentElement().getAttribute("lang"));
		if (!defaults)
			command("Add Default Attributes On Loading");
		closeAll();
	}

	/**
	 * Depth-first, so this returns the first ClarkComboBox. The URL loader's address field is
	 * expected to be that one.
	 */
	private static ClarkComboBox findCombo(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof ClarkComboBox)
				return (ClarkComboBox) child;
			if (child instanceof Container) {
				ClarkComboBox found = findCombo((Container) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void importFromAFileURLLoadsTheDocument() throws Exception {
		final File f = file("url.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE doc SYSTEM \"" + dtdName
				+ "\">\n<doc><title>From URL</title><p>x</p></doc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				URLLoader loader = new URLLoader(editor);
				findCombo(loader.getContentPane()).setText(f.toURI().toString());
				// Loading may finish after actionPerformed returns, hence the poll below.
				loader.actionPerformed(new ActionEvent(new JButton(), 0, "Retrieve"));
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (current() == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		Assert.assertNotNull("the download never ended", current());
		Assert.assertEquals(f.getAbsolutePath(), Memory.getMemory().getDocumentDescription(current()));
		Assert.assertEquals("From URLx", Memory.getMemory().getDocument(current()).getDocumentElement().getTextContent());
		closeAll();
	}

	@Test
	public void recentDocumentOpensAndTheDocumentsMenuSwitchesAndCloseAllClosesEveryDocument() throws Exception {
		Long saved = Loader.loadDocument("<doc><title>kept</title></doc>", dtdName, (short) 1, "recent doc");
		DocumentManager docManager = DocumentManager.getManager();
		docManager.saveDocument("Root", "recent doc", saved);
		docManager.addInGroup("Root", "recent doc", "[Root]");
		docManager.updateIndex();
		Memory.getMemory().deleteDocument(saved);

		// "recent:O:" followed by the unified corpus-and-document name opens that internal
		// document.
		command("recent:O:" + DocumentUtils.unifyCorpusAndDoc("Root", "recent doc"));
		Long opened = current();
		Assert.assertEquals("recent doc", Memory.getMemory().getDocumentDescription(opened));
		Assert.assertEquals("kept", Memory.getMemory().getDocument(opened).getDocumentElement().getTextContent());

		command("Create query");
		Assert.assertNotSame(opened, current());
		// "**" followed by the unified name is the Documents menu entry that switches to an open
		// document.
		command("**" + DocumentUtils.unifyCorpusAndDoc(Memory.getMemory().getDocumentCorpusName(opened), "recent doc"));
		Assert.assertEquals(opened, current());

		closeAll();
		Assert.assertNull(current());
		// Close All removes the document from memory, not only from the view.
		Assert.assertNull(Memory.getMemory().getDocumentInfo(opened));
	}

	@Test
	public void disablingValidationClearsTheErrorsAndEnablingShowsThemAgain() throws Exception {
		final Long id = Loader.loadDocument("<doc><p>no title</p></doc>", dtdName, (short) 1, "invalid doc");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.showDocument(id);
			}
		});
		boolean validating = SysInfo.getInstance().isValidating();
		// The command toggles validation. If validation is off, it is turned on first so that the
		// next press turns it off.
		if (!validating)
			command("Disable Validation");
		command("Disable Validation");
		Assert.assertFalse(SysInfo.getInstance().isValidating());
		Assert.assertFalse(Memory.getMemory().getDocumentErrors(id).hasErrors());

		command("Disable Validation");
		Assert.assertTrue(SysInfo.getInstance().isValidating());
		Assert.assertTrue(Memory.getMemory().getDocumentErrors(id).hasErrors());
		// Restores the setting found at the start so later tests see it unchanged.
		SysInfo.getInstance().setValidating(validating);
		closeAll();
	}
}
