package test.clark.editor;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDFactory;
import clark.editor.ClarkEditor;
import clark.editor.XMLTable.XMLTableModel;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreePopup;
import clark.info.SysInfo;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.memory.Memory;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The main window: a new document shown in a tree and a text area and closed again, a tree
 * selection followed by the text area and the attribute table, the tree commands the selection
 * allows, a node dragged onto a sibling, and the settings an ended session leaves for the next
 * start, and Close and Close All over several views and a changed document. Needs a display (xvfb-run).
 */
public class MainWindowTest {

	private static ClarkEditor editor;

	private static String dtdName;

	@BeforeClass
	public static void openWindow() throws Exception {
		File dir = Files.createTempDirectory("clark-main").toFile();
		ClarkRuntime.initRuntime(dir.getAbsolutePath());
		// documents that earlier tests left in memory were never shown: the window starts without them
		for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
			Memory.getMemory().deleteDocument(docID);
		// n has the default "1" that Add Default Attributes fills in below.
		dtdName = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
				"<!ELEMENT text (s*)><!ELEMENT s (#PCDATA)><!ATTLIST s id CDATA #IMPLIED n CDATA \"1\">"), "text", "mainwin.dtd");
		// The window is made and shown on the event thread, and invokeAndWait returns only once it
		// exists.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A frame left by an earlier test class is reused rather than a second window
				// made. hideWindow clears it again.
				editor = ClarkEditor.clarkFrame != null ? ClarkEditor.clarkFrame : new ClarkEditor();
				editor.setVisible(true);
			}
		});
	}

	/**
	 * The window's views stop following the events, so that later tests which stand in for them
	 * with their own subscribers get the events alone.
	 */
	@AfterClass
	public static void hideWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.setVisible(false);
				ClarkEditor.EVENT_MANAGER.initialize();
				// a window without subscribers is no use to later tests: they make their own
				ClarkEditor.clarkFrame = null;
			}
		});
	}

	/** What File/New does once a DTD is chosen, then shows the document. */
	private static Long newDocument(final String xml) throws Exception {
		// The one-element array carries the key out of the Runnable.
		final Long[] key = new Long[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Document doc = DOMFactory.getEmptyDocument(dtdName, null);
					new XMLParser().parse(doc, xml, Memory.getMemory().getDTD(dtdName), 0);
					key[0] = Memory.getMemory().insertDocument(doc, dtdName, "text", "Untitled");
					editor.showDocument(key[0]);
				} catch (Exception e) {
					// invokeAndWait rethrows this as an InvocationTargetException, so a failed
					// parse fails the test with its cause.
					throw new RuntimeException(e);
				}
			}
		});
		return key[0];
	}

	private static void command(final String command) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.commandHandler.handleMenuCommand(command);
			}
		});
	}

	@Test
	public void newDocumentGetsTreeAndTextAreaAndCloseRemovesThem() throws Exception {
		Long key = newDocument("<text><s>one</s></text>");

		Assert.assertEquals(key, Memory.getMemory().getCurrent());
		Assert.assertNotNull(editor.treeDesktop.getTreeForDoc(key));
		Assert.assertEquals(1, ClarkEditor.getDesktop().getAreasList().size());
		Assert.assertTrue(editor.getActiveTextArea().getText().indexOf("<s>one</s>") != -1);

		// The document is unchanged, so Close removes it, its tree and its area without a prompt,
		// and nothing is current afterwards.
		command("Close");
		Assert.assertNull(Memory.getMemory().getDocumentInfo(key));
		Assert.assertNull(editor.treeDesktop.getTreeForDoc(key));
		Assert.assertEquals(0, ClarkEditor.getDesktop().getAreasList().size());
		Assert.assertNull(Memory.getMemory().getCurrent());
	}

	@Test
	public void treeSelectionReachesTableAndTreeCommandsFollowTheRules() throws Exception {
		final Long key = newDocument("<text><s id=\"a\">one</s><s>two</s></text>");
		final Element root = Memory.getMemory().getDocument(key).getDocumentElement();
		final Element first = (Element) root.getFirstChild();
		final XMLTree tree = editor.treeDesktop.getTreeForDoc(key);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The tree's root is the Document node, so a path to an element starts there.
				tree.setSelectionPath(new TreePath(new Object[] { root.getParentNode(), root, first }));
			}
		});
		// One selection must reach the current node in memory, the attribute table and the text
		// area's selection.
		Assert.assertSame(first, Memory.getMemory().getCurrentDocNode(key));
		XMLTableModel table = (XMLTableModel) editor.m_xmlAttribTable.getModel();
		Assert.assertSame(first, table.getCurrentElement());
		Assert.assertTrue(editor.getActiveTextArea().getSelectedText().startsWith("<s"));

		// the root element can't be deleted; a word can
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Deleting the root element is refused, but deleting the first s goes through. The
				// asserts below see the root unchanged and one child left.
				tree.setSelectionPath(new TreePath(new Object[] { root.getParentNode(), root }));
				tree.handleCommand("Delete Subtree");
				tree.setSelectionPath(new TreePath(new Object[] { root.getParentNode(), root, first }));
				tree.handleCommand("Delete Subtree");
			}
		});
		Assert.assertSame(root, Memory.getMemory().getDocument(key).getDocumentElement());
		Assert.assertEquals(1, root.getChildNodes().getLength());
		Assert.assertEquals("two", root.getFirstChild().getTextContent());

		// a text area offers no attribute commands, and pasting as a child needs a place for one
		boolean[] textAreaFlags = { true, true, false, true, true };
		Assert.assertFalse(XMLTreePopup.allowsCommand("attr:id", textAreaFlags));
		Assert.assertFalse(XMLTreePopup.allowsCommand("Paste As Child", textAreaFlags));
		Assert.assertTrue(XMLTreePopup.allowsCommand("Paste As Sibling", textAreaFlags));

		// A changed document makes Close ask to save. Clearing the flag keeps a modal prompt from
		// blocking invokeAndWait.
		Memory.getMemory().setCurrentModified(false);
		command("Close");
	}

	/** Runs the command while every modal dialog it opens is closed, as its close box does. */
	private static void commandClosingDialogs(String command) throws Exception {
		// A modal dialog runs its own event loop, so the timer still fires while the command waits
		// in it. Every 200 ms, any shown modal dialog is closed.
		Timer closer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing())
						w.dispose();
			}
		});
		closer.start();
		command(command);
		// The timer is stopped so it can't close dialogs that later tests open.
		closer.stop();
	}

	@Test
	public void closeEndsEveryViewAndAChangedDocumentAsksFirst() throws Exception {
		Long key = newDocument("<text><s>one</s></text>");
		// Two more views make three text areas, and one Close must end all of them along with the
		// document.
		command("New View");
		command("New View");
		Assert.assertEquals(3, ClarkEditor.getDesktop().getAreasList().size());
		command("Close");
		Assert.assertNull(Memory.getMemory().getDocumentInfo(key));
		Assert.assertEquals(0, ClarkEditor.getDesktop().getAreasList().size());

		Long first = newDocument("<text><s>one</s></text>");
		command("New View");
		Long second = newDocument("<text><s>two</s><s>three</s></text>");
		// The DTD's default n="1" is added to both s elements, which marks the document changed
		// and the title with " *".
		commandClosingDialogs("Add Default Attributes");
		Assert.assertTrue(Memory.getMemory().isModified(second));
		Assert.assertTrue(editor.getTitle().endsWith(" *"));
		// the save prompt closed without an answer cancels: the changed document stays open
		commandClosingDialogs("Close All");
		Assert.assertNotNull(Memory.getMemory().getDocumentInfo(second));
		Assert.assertEquals(second, Memory.getMemory().getCurrent());
		// item(1) is the s holding "three". Its default n is still there, because the cancelled
		// Close All changed nothing.
		Assert.assertEquals("1", ((Element) Memory.getMemory().getDocument(second).getDocumentElement()
				.getElementsByTagName("s").item(1)).getAttribute("n"));

		// first was never changed, so with second's flag cleared Close All runs without a prompt.
		Memory.getMemory().setCurrentModified(false);
		command("Close All");
		Assert.assertNull(Memory.getMemory().getDocumentInfo(first));
		Assert.assertNull(Memory.getMemory().getDocumentInfo(second));
		Assert.assertEquals(0, ClarkEditor.getDesktop().getAreasList().size());
	}

	/**
	 * The text of each child, joined by single spaces, with the trailing space trimmed.
	 */
	private static String words(Element root) {
		StringBuffer buf = new StringBuffer();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			buf.append(n.getTextContent()).append(' ');
		return buf.toString().trim();
	}

	/**
	 * The event aims 5 pixels in and at mid-height of the row so it lands on the row's label.
	 * dispatchEvent delivers it at once on this thread.
	 */
	private static void mouse(XMLTree tree, int id, int row) {
		Rectangle r = tree.getRowBounds(row);
		tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
				r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void draggingAWordOntoASiblingMovesItAndUndoMovesItBack() throws Exception {
		Long key = newDocument("<text><s>one</s><s>two</s><s>three</s></text>");
		final Element root = Memory.getMemory().getDocument(key).getDocumentElement();
		final XMLTree tree = editor.treeDesktop.getTreeForDoc(key);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Rows must be expanded first: getRowBounds returns null for a row that isn't
				// shown.
				tree.expandPath(new TreePath(new Object[] { root.getParentNode(), root }));
				// rows: text, one, two, three
				mouse(tree, MouseEvent.MOUSE_PRESSED, 1);
				mouse(tree, MouseEvent.MOUSE_DRAGGED, 2);
				mouse(tree, MouseEvent.MOUSE_DRAGGED, 3);
				mouse(tree, MouseEvent.MOUSE_RELEASED, 3);
			}
		});
		Assert.assertEquals("two three one", words(root));

		command("Undo");
		Assert.assertEquals("one two three", words(root));

		Memory.getMemory().setCurrentModified(false);
		command("Close");
	}

	@Test
	public void endedSessionLeavesTheSettingsForTheNextStart() throws Exception {
		// The check setting is flipped so the saved value differs from what was there. It is put
		// back at the end for later tests.
		final boolean check = SysInfo.getInstance().performDTDReadCheck();
		SysInfo.getInstance().setPerformDTDReadCheck(!check);
		final boolean[] closed = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// These sizes are read back from editorSize in the saved settings.
				editor.setSize(900, 640);
				closed[0] = editor.closeSession();
			}
		});
		Assert.assertTrue(closed[0]);

		File settings = new File(ClarkRuntime.getWorkPath(), "sysinfo.ini");
		Element saved = Loader.loadDocumentAux(settings.getAbsolutePath(), null, (short) 1, false)
				.getDocumentElement();
		// The setting is saved as the string "true" or "false".
		Assert.assertEquals("" + !check, saved.getAttribute("dtdreadch"));
		Element size = (Element) saved.getElementsByTagName("editorSize").item(0);
		Assert.assertEquals("900", size.getAttribute("w"));
		Assert.assertEquals("640", size.getAttribute("h"));
		SysInfo.getInstance().setPerformDTDReadCheck(check);
	}
}
