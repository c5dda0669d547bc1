/*
 * Drives menu commands end to end in one shared ClarkEditor window, answering their modal dialogs
 * from a separate thread as a user would. command posts the menu command to the event thread and
 * starts a user thread that waits for each next modal dialog. That thread records the dialog's
 * message and table rows, then applies one array of answers: choosing a file, clicking a button by
 * its text, or selecting a table row, list entry or combo item. If the command has not returned
 * within twenty seconds, leftover modal dialogs are disposed and the test fails. Tests share the
 * runtime directory, the DTD store and the open documents, and the window is closed only after the
 * class.
 */
package test.clark.loader;

import clark.common.ClarkRuntime;
import clark.dtd.DTDFactory;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commands that ask through dialogs, answered as a user does: File/New, Switch to Document,
 * Change DTD, Change DOCTYPE, Validate, Reimport DTD, Remove DTD, Open DTD, Delete and Export
 * Options. Needs a display (xvfb-run).
 */
public class ChooserCommandsTest {

	/**
	 * Created and shown on the event thread before the tests; every command goes through its
	 * command handler.
	 */
	private static ClarkEditor editor;

	/**
	 * The runtime's directory, where tests also write their input files.
	 */
	private static File dir;

	@BeforeClass
	public static void openWindow() throws Exception {
		dir = Files.createTempDirectory("clark-ask").toFile();
		ClarkRuntime.initRuntime(dir.getAbsolutePath());
		// Documents already in memory are deleted so the tests start with none.
		for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
			Memory.getMemory().deleteDocument(docID);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor = new ClarkEditor();
				editor.setVisible(true);
			}
		});
	}

	@AfterClass
	public static void hideWindow() throws Exception {
		// Every document is marked unmodified first, so Close All, run here with no answers, does
		// not stop at a question about saving.
		for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
			Memory.getMemory().getDocumentInfo(docID).setModified(false);
		if (Memory.getMemory().getCurrent() != null)
			command("Close All");
		for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
			Memory.getMemory().deleteDocument(docID);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.dispose();
				// Resets the shared event manager and clears the static frame so nothing keeps
				// pointing at the disposed window.
				ClarkEditor.EVENT_MANAGER.initialize();
				ClarkEditor.clarkFrame = null;
			}
		});
	}

	/**
	 * Stores the DTD text under the given file name and doctype and returns the name insertDTD
	 * gives back, which tests then use as an answer.
	 */
	private static String dtd(String name, String doctype, String text) throws Exception {
		return Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(text), doctype, name);
	}

	/**
	 * Runs the command while the next dialogs are answered, one array each: a File is chosen in
	 * a file chooser; a string picks that entry of a list or combo box, or presses that button.
	 * Returns the messages the dialogs showed.
	 */
	private static List<String> command(String command, final Object[]... answers) throws Exception {
		// A Vector, because the user thread adds to it while the test thread reads it afterwards.
		final List<String> messages = new Vector<String>();
		Thread user = new Thread() {
			public void run() {
				Window last = null;
				for (final Object[] answer : answers) {
					// Waits for a modal dialog other than the one just answered; if none comes,
					// the user thread ends.
					final Window w = next(last);
					if (w == null)
						return;
					last = w;
					try {
						// Reading and operating the dialog is done on the event thread, where
						// Swing components may be touched.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane pane = find(w, JOptionPane.class);
								if (pane != null)
									messages.add(String.valueOf(pane.getMessage()));
								for (JTable table : all(w, JTable.class))
									for (int row = 0; row < table.getRowCount(); row++)
										messages.add("row:" + table.getValueAt(row, 0));
								for (Object a : answer)
									answer(w, a);
							}
						});
					} catch (Exception e) {
						// A failure while answering ends the user thread; the command then times
						// out below and the test fails.
						return;
					}
				}
			}
		};
		user.start();
		final String c = command;
		final CountDownLatch done = new CountDownLatch(1);
		// The menu command runs on the event thread. A modal dialog it opens keeps this Runnable
		// from returning, so the latch only counts down once the command's dialogs are closed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					editor.commandHandler.handleMenuCommand(c);
				} finally {
					done.countDown();
				}
			}
		});
		if (!done.await(20, TimeUnit.SECONDS)) {
			// close what is left open, so that the next tests are not blocked
			long end = System.currentTimeMillis() + 10000;
			// For up to ten more seconds, modal dialogs still showing are disposed so the command
			// can return.
			while (done.getCount() > 0 && System.currentTimeMillis() < end)
				for (final Window w : Window.getWindows())
					if (w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal())
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								w.dispose();
							}
						});
			Assert.fail("a dialog stayed unanswered after " + messages);
		}
		// Waits up to ten seconds for the user thread; answers for dialogs that never appear leave
		// it polling in next until its own timeout.
		user.join(10000);
		return messages;
	}

	/**
	 * Polls every 50 ms for up to ten seconds. Skipping last keeps a dialog that is still closing
	 * from being taken as the next one. null means no new dialog came or the thread was
	 * interrupted.
	 */
	private static Window next(Window last) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w != last && w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal())
					return w;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * A File answer goes to the first file chooser found, and approveSelection acts as its approve
	 * button.
	 */
	private static void answer(Window w, Object a) {
		if (a instanceof File) {
			JFileChooser chooser = find(w, JFileChooser.class);
			chooser.setSelectedFile((File) a);
			chooser.approveSelection();
			return;
		}
		// A string matching a button's text clicks the first such button and ends this answer;
		// otherwise it selects matching table rows, then a list entry and a combo item.
		for (AbstractButton b : all(w, AbstractButton.class))
			if (a.equals(b.getText())) {
				b.doClick();
				return;
			}
		for (JTable table : all(w, JTable.class))
			for (int row = 0; row < table.getRowCount(); row++)
				if (a.equals(table.getValueAt(row, 0)))
					table.setRowSelectionInterval(row, row);
		// Only the first list found is searched.
		JList list = find(w, JList.class);
		if (list != null) {
			ListModel model = list.getModel();
			for (int i = 0; i < model.getSize(); i++)
				if (a.equals(model.getElementAt(i)))
					list.setSelectedIndex(i);
		}
		JComboBox combo = find(w, JComboBox.class);
		if (combo != null)
			combo.setSelectedItem(a);
	}

	/**
	 * The first match in depth-first order, or null when there is none.
	 */
	private static <T> T find(Container c, Class<T> type) {
		List<T> found = all(c, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Walks all descendants depth first in component order; a matching child that is itself a
	 * container is searched too.
	 */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new Vector<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	private static Long current() {
		return Memory.getMemory().getCurrent();
	}

	@Test
	public void newDocumentsGetTheChosenDTDAndSwitchToDocumentActivatesOne() throws Exception {
		String a = dtd("newa.dtd", "doc", "<!ELEMENT doc (#PCDATA)>");
		String b = dtd("newb.dtd", "text", "<!ELEMENT text (#PCDATA)>");
		// The first dialog is answered by picking DTD a and pressing OK; the new document's root
		// is that DTD's doctype.
		command("New", new Object[] { a, "OK" });
		Long first = current();
		Assert.assertEquals(a, Memory.getMemory().getDocumentDTDName(first));
		Assert.assertEquals("doc", Memory.getMemory().getDocument(first).getDocumentElement().getNodeName());
		command("New", new Object[] { b, "OK" });
		Assert.assertEquals("text", Memory.getMemory().getDocument(current()).getDocumentElement().getNodeName());

		// Switch to Document lists documents as the corpus name in brackets followed directly by
		// the description.
		String name = "[" + Memory.getMemory().getDocumentCorpusName(first) + "]"
				+ Memory.getMemory().getDocumentDescription(first);
		command("Switch to Document", new Object[] { name, "OK" });
		Assert.assertEquals(first, current());
	}

	@Test
	public void changedDTDAndDOCTYPEAreCheckedAndValidateTellsTheResult() throws Exception {
		String a = dtd("chga.dtd", "doc", "<!ELEMENT doc (p*)><!ELEMENT p (#PCDATA)>");
		String b = dtd("chgb.dtd", "text", "<!ELEMENT text (p*)><!ELEMENT doc (p*)><!ELEMENT p (#PCDATA)>");
		final Long id = Loader.loadDocument("<doc><p>x</p></doc>", a, (short) 1, "changed doc");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.showDocument(id);
			}
		});
		// With validation on, Change DTD is followed by a second dialog with the validation
		// result, answered with OK.
		SysInfo.getInstance().setValidating(true);

		// The root is doc while b's doctype is text, so after the change the document is reported
		// not valid.
		List<String> said = command("Change DTD", new Object[] { b, "OK" }, new Object[] { "OK" });
		Assert.assertEquals(b, Memory.getMemory().getDocumentDTDName(id));
		Assert.assertEquals("text", Memory.getMemory().getDocumentDoctype(id));
		Assert.assertEquals("[The document is NOT valid.]", said.toString());
		Assert.assertTrue(Memory.getMemory().getDocumentErrors(id).hasErrors());

		// Changing the DOCTYPE to doc, which b also declares, makes the document valid and clears
		// its errors.
		command("Change DOCTYPE", new Object[] { "doc", "OK" });
		Assert.assertEquals("doc", Memory.getMemory().getDocumentDoctype(id));
		Assert.assertFalse(Memory.getMemory().getDocumentErrors(id).hasErrors());
		Assert.assertEquals("[The document is valid.]", command("Validate", new Object[] { "OK" }).toString());
	}

	@Test
	public void reimportedDTDBringsItsRulesAndOnlyAnUnusedDTDIsRemoved() throws Exception {
		String used = dtd("used.dtd", "doc", "<!ELEMENT doc (p+)><!ELEMENT p (#PCDATA)>");
		// <doc></doc> does not satisfy used.dtd, which needs at least one p.
		final Long id = Loader.loadDocument("<doc></doc>", used, (short) 1, "reimported doc");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.showDocument(id);
			}
		});
		// The newer DTD allows an empty doc. The answers are: pick the DTD and press OK, Yes to
		// the warning, the new file in the chooser, and OK to the closing message.
		File newer = new File(dir, "used-new.dtd");
		FileOutputStream out = new FileOutputStream(newer);
		out.write("<!ELEMENT doc (p*)><!ELEMENT p (#PCDATA)>".getBytes("UTF-8"));
		out.close();
		// the DTD is in use by the open document, which the user is warned of
		command("Reimport DTD", new Object[] { used, "OK" }, new Object[] { "Yes" }, new Object[] { newer },
				new Object[] { "OK" });
		Assert.assertEquals("[The document is valid.]", command("Validate", new Object[] { "OK" }).toString());

		// a DTD that an internal document refers to stays
		DocumentManager.getManager().saveDocument("Root", "reimported doc", id);
		DocumentManager.getManager().updateIndex();
		// Saved and indexed, the document refers to used.dtd, so Remove DTD refuses with a message
		// and keeps it.
		List<String> said = command("Remove DTD", new Object[] { used, "OK" }, new Object[] { "OK" });
		Assert.assertTrue(said.toString(), said.get(0).startsWith("Cannot delete this DTD!"));
		Assert.assertTrue(Memory.getMemory().hasDTD(used));

		String unused = dtd("unused.dtd", "doc", "<!ELEMENT doc EMPTY>");
		// No document refers to unused.dtd, so it is removed.
		command("Remove DTD", new Object[] { unused, "OK" }, new Object[] { "OK" });
		Assert.assertFalse(Memory.getMemory().hasDTD(unused));
	}

	@Test
	public void dtdChangedWhileImportingIsTheOneTheDoctypeIsCheckedAgainst() throws Exception {
		String a = dtd("impa.dtd", "doc", "<!ELEMENT doc (#PCDATA)>");
		String b = dtd("impb.dtd", "text", "<!ELEMENT text (#PCDATA)>");
		File f = new File(dir, "typed.xml");
		FileOutputStream out = new FileOutputStream(f);
		// The DOCTYPE pairs root text with DTD a, whose doctype is doc. During the import the
		// Change DTD button is pressed and b, whose doctype is text, is chosen.
		out.write(("<!DOCTYPE text SYSTEM \"" + a + "\"><text>x</text>").getBytes("UTF-8"));
		out.close();
		command("Import XML", new Object[] { f }, new Object[] { "Change DTD" }, new Object[] { b, "OK" });
		Assert.assertEquals(b, Memory.getMemory().getDocumentDTDName(current()));
	}

	/**
	 * Prints a one-element document with the current export options to opts.xml and returns the
	 * file's text, so the effect of Export Options shows in it.
	 */
	private static String export(String dtdName) throws Exception {
		File f = new File(dir, "opts.xml");
		new DOMPrinter(SysInfo.getInstance().getExportOptions()).printDOM(
				Loader.loadDocumentAux("<doc>t</doc>", dtdName).getDocumentElement(), f.getAbsolutePath(), dtdName,
				"doc", (short) 1, true);
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void exportOptionsAreUsedByTheNextExport() throws Exception {
		String a = dtd("opts.dtd", "doc", "<!ELEMENT doc (#PCDATA)>");
		// Whether the DTD is printed at first is not assumed; toggling the option must flip the
		// result.
		boolean printed = export(a).contains("<!ELEMENT doc (#PCDATA)>");
		command("Export Options", new Object[] { "Print DTD in Document", "OK" });
		String text = export(a);
		Assert.assertEquals(text, !printed, text.contains("<!ELEMENT doc (#PCDATA)>"));
		// Toggled back so later exports use the options as they were.
		command("Export Options", new Object[] { "Print DTD in Document", "OK" });
	}

	@Test
	public void openDTDShowsItsElementsInTheEditor() throws Exception {
		String a = dtd("shown.dtd", "doc", "<!ELEMENT doc (p*)><!ELEMENT p (#PCDATA)>");
		// Open DTD shows a table of the DTD's elements, whose rows are recorded; Cancel closes it.
		List<String> said = command("Open DTD", new Object[] { a, "OK" }, new Object[] { "Cancel" });
		Assert.assertTrue(said.toString(), said.contains("row:doc") && said.contains("row:p"));
	}

	@Test
	public void deletedDocumentLeavesTheInternalFiles() throws Exception {
		String a = dtd("del.dtd", "doc", "<!ELEMENT doc (#PCDATA)>");
		Long id = Loader.loadDocument("<doc>x</doc>", a, (short) 1, "doomed doc");
		DocumentManager docManager = DocumentManager.getManager();
		docManager.saveDocument("Root", "doomed doc", id);
		docManager.addInGroup("Root", "doomed doc", "[Root]");
		docManager.updateIndex();
		Memory.getMemory().deleteDocument(id);
		// The saved document's data file, in the data directory under the work path.
		File data = new File(ClarkRuntime.getWorkPath() + "/data/" + docManager.getDocFileName("Root", "doomed doc"));
		Assert.assertTrue(data.exists());

		// The document is picked by name and Delete pressed, then the following message is
		// confirmed with OK.
		command("Delete", new Object[] { "doomed doc", "Delete" }, new Object[] { "OK" });
		Assert.assertFalse(docManager.isAvailable("Root", "doomed doc"));
		Assert.assertFalse(data.exists());
	}
}
