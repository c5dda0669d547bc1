/*
 * Drives a real ClarkEditor window on the Swing event thread with menu command strings. It checks
 * what the active text area, tree, status line and SysInfo show afterwards. Memory is emptied and
 * the window and a small DTD are made once for the class. Each test opens a new document from
 * literal XML, and the @After method clears the modified flag and closes it so no save prompt
 * blocks. Modal dialogs that commands open are closed or answered by Swing timers, which keep
 * firing while the dialog's own event loop runs inside the waiting command.
 */
package test.clark.editor;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDFactory;
import clark.editor.ClarkEditor;
import clark.editor.LayoutManager;
import clark.editor.MenuBar;
import clark.editor.ColorManagement.VisualsManager;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.layout.TreeLayoutEditor;
import clark.info.SysInfo;
import clark.loader.XMLParser;
import clark.memory.Memory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The commands that change how a document is shown: a text layout saved for the DTD and
 * reloaded into a view, New View, Visuals, Simple Tags and Show Attributes In Area, Show Current Node
 * Path, Text Area, and a tree layout made for a DTD that had none. Needs a display (xvfb-run).
 * The window is made here and dropped at the end, so other tests make a fresh one.
 */
public class ViewCommandsTest {

	/**
	 * Set on the event thread in openWindow and shared by all tests.
	 */
	private static ClarkEditor editor;

	/**
	 * The name Memory returned from insertDTD, used both to build new documents and to look up the
	 * DTD's layouts.
	 */
	private static String dtdName;

	@BeforeClass
	public static void openWindow() throws Exception {
		File dir = Files.createTempDirectory("clark-view").toFile();
		ClarkRuntime.initRuntime(dir.getAbsolutePath());
		// Documents left in Memory by earlier test classes are deleted, so the new window starts
		// with none open.
		for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
			Memory.getMemory().deleteDocument(docID);
		dtdName = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
				"<!ELEMENT text (s*)><!ELEMENT s (#PCDATA)><!ATTLIST s id CDATA #IMPLIED>"), "text", "view.dtd");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A new window is always made here, even if ClarkEditor.clarkFrame is already set.
				editor = new ClarkEditor();
				editor.setVisible(true);
			}
		});
	}

	@AfterClass
	public static void dropWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Disposing the window is not enough. The event manager is reset so its views stop
				// receiving events, and clarkFrame is cleared so later tests make their own
				// window.
				editor.dispose();
				ClarkEditor.EVENT_MANAGER.initialize();
				ClarkEditor.clarkFrame = null;
			}
		});
	}

	@After
	public void closeDocument() throws Exception {
		// Only a current document is closed. Clearing its modified flag first keeps Close from
		// opening a save prompt.
		if (Memory.getMemory().getCurrent() != null) {
			Memory.getMemory().setCurrentModified(false);
			command("Close");
		}
	}

	/**
	 * Parses against the DTD into an empty document, stores it in Memory as Untitled with root
	 * text, and shows it. Checked exceptions are rethrown unchecked so they reach the caller
	 * through invokeAndWait.
	 */
	private static Long newDocument(final String xml) throws Exception {
		final Long[] key = new Long[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Document doc = DOMFactory.getEmptyDocument(dtdName, null);
					new XMLParser().parse(doc, xml, Memory.getMemory().getDTD(dtdName), 0);
					key[0] = Memory.getMemory().insertDocument(doc, dtdName, "text", "Untitled");
					editor.showDocument(key[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return key[0];
	}

	private static void command(final String command) throws Exception {
		// Commands are given by their menu label on the event thread, and the call returns only
		// after the handler has finished.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.commandHandler.handleMenuCommand(command);
			}
		});
	}

	private static String shownText() {
		return editor.getActiveTextArea().getText();
	}

	/** what the layout dialog does to the active view: one cell changed, the view redrawn */
	private static void setLayoutCell(final String tag, final int column, final boolean value) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Changes one cell of the active frame's layout and then redraws the view
				// explicitly, before any text is read back.
				LayoutManager lm = ClarkEditor.getDesktop().getActiveFrame().getLayoutManager();
				lm.setValueAt(Boolean.valueOf(value), lm.getIndex(tag), column);
				editor.getActiveTextArea().m_document.refreshView();
			}
		});
	}

	@Test
	public void layoutSavedForTheDtdIsReloadedAndOpensNewViews() throws Exception {
		newDocument("<text><s>one</s><s>two</s></text>");
		setLayoutCell("s", 1, true); // a new line before each <s>
		String laidOut = shownText();
		// The shown text is passed as the failure message so a mismatch can be seen.
		Assert.assertTrue(laidOut, laidOut.indexOf("\n<s>two") != -1);

		// the message that confirms the save is closed as soon as it shows
		Timer closer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing())
						w.dispose();
			}
		});
		// The timer runs only while the save command blocks, so it disposes just the dialogs this
		// save opens.
		closer.start();
		command("Save Current Layout for DTD");
		closer.stop();

		// a later change of the view is not the DTD's layout
		setLayoutCell("s", 5, false);
		Assert.assertEquals(-1, shownText().indexOf("<s>"));
		// Reload must bring back exactly the saved text, not the changed view.
		command("Reload DTD Text Layout");
		Assert.assertEquals(laidOut, shownText());

		// The second view also starts with the DTD's layout.
		command("New View");
		Assert.assertEquals(2, ClarkEditor.getDesktop().getAreasList().size());
		Assert.assertEquals(laidOut, shownText());
	}

	@Test
	public void layoutWithNoLineForTheDtdLeavesTheViewAsItIs() throws Exception {
		newDocument("<text><s>one</s><s>two</s></text>");
		setLayoutCell("s", 1, true);
		String laidOut = shownText();
		final StringBuffer warnings = new StringBuffer();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Document doc = DOMFactory.getEmptyDocument();
				Element root = doc.createElement("CLaRK_document_layout");
				doc.appendChild(root);
				Element line = doc.createElement("tagLine");
				line.setAttribute("name", "p");
				root.appendChild(line);
				// This layout has a line only for p and none for s. processDOM writes a warning
				// into the buffer, and the view must stay as laid out.
				ClarkEditor.getDesktop().getActiveFrame().getLayoutManager().processDOM(root, false, warnings);
				editor.getActiveTextArea().m_document.refreshView();
			}
		});
		Assert.assertEquals(laidOut, shownText());
		Assert.assertTrue(warnings.toString().startsWith("The DTD text layout is missing."));
	}

	@Test
	public void simpleTagsAndShowAttributesChangeWhatTheTextAreaShows() throws Exception {
		newDocument("<text><s id=\"a\">one</s></text>");
		Assert.assertTrue(shownText().indexOf("<s id=\"a\">one</s>") != -1);

		// The menu item's state is set first because the command follows that state rather than
		// flipping it.
		MenuBar.simpleTags.setSelected(true);
		command("Simple Tags");
		Assert.assertEquals(-1, shownText().indexOf('<'));
		Assert.assertTrue(shownText().indexOf("one") != -1);
		// Show Attributes is disabled while simple tags hide the markup.
		Assert.assertFalse(MenuBar.showAttributes.isEnabled());
		MenuBar.simpleTags.setSelected(false);
		command("Simple Tags");
		Assert.assertTrue(shownText().indexOf("<s id=\"a\">") != -1);

		MenuBar.showAttributes.setSelected(false);
		command("Show Attributes In Area");
		Assert.assertTrue(shownText().indexOf("<s>one</s>") != -1);
		// Besides changing the text, the choice is stored in SysInfo.
		Assert.assertFalse(SysInfo.getInstance().isShowingAttributes());
		MenuBar.showAttributes.setSelected(true);
		command("Show Attributes In Area");
		Assert.assertTrue(shownText().indexOf("<s id=\"a\">") != -1);
	}

	@Test
	public void visualsRecolourTheOpenTextAreas() throws Exception {
		newDocument("<text><s>one</s></text>");
		final Color tag = new Color(200, 10, 20);
		// Finds the shown Visuals dialog and sets its private tagC field by reflection. It then
		// sends OK through actionPerformed in place of using the colour chooser.
		Timer chooser = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows())
					if (w instanceof VisualsManager && w.isShowing())
						try {
							Field field = VisualsManager.class.getDeclaredField("tagC");
							field.setAccessible(true);
							field.set(w, tag);
							((VisualsManager) w).actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, "OK"));
						} catch (Exception ex) {
							throw new RuntimeException(ex);
						}
			}
		});
		chooser.start();
		command("Visuals");
		chooser.stop();
		// The character where <s> starts must now carry the chosen colour as its foreground.
		int at = shownText().indexOf("<s>");
		Assert.assertEquals(tag, StyleConstants.getForeground(
				editor.getActiveTextArea().m_document.getCharacterElement(at).getAttributes()));
	}

	@Test
	public void plainTextIsNotPaintedOnItsOwnColour() throws Exception {
		newDocument("<text><s>one</s></text>");
		int at = shownText().indexOf("one");
		// Plain text must have no background attribute at all, not just a background that matches
		// the text.
		Assert.assertFalse(editor.getActiveTextArea().m_document.getCharacterElement(at).getAttributes()
				.isDefined(StyleConstants.Background));
	}

	@Test
	public void nodePathIsShownWhileSwitchedOn() throws Exception {
		Long key = newDocument("<text><s>one</s><s>two</s></text>");
		Element root = Memory.getMemory().getDocument(key).getDocumentElement();
		// With the last child current the path is /text/s[2]. The second command switches the
		// display off and blanks the status.
		Memory.getMemory().updateCurrentDocNode(key, root.getLastChild());
		command("Show Current Node Path");
		Assert.assertEquals("/text/s[2]", editor.getStatusText());
		command("Show Current Node Path");
		Assert.assertEquals("", editor.getStatusText().trim());
	}

	@Test
	public void textAreaCommandHidesTheTextAreasAndKeepsTheChoice() throws Exception {
		command("Text Area");
		// Hiding the text areas locks them in the frame adapter and records the choice in SysInfo;
		// a second command reverses both.
		Assert.assertTrue(ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked());
		Assert.assertFalse(SysInfo.getInstance().isShowingTextArea());
		command("Text Area");
		Assert.assertFalse(ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked());
		Assert.assertTrue(SysInfo.getInstance().isShowingTextArea());
	}

	/**
	 * Searches depth first and returns the first component of the type whose button text matches,
	 * or any of that type when text is null. Text is read through an AbstractButton cast, so a
	 * non-null text needs a button type.
	 */
	private static Component find(Container c, Class type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void treeLayoutMadeForADtdWithoutOneShowsInTheOpenTree() throws Exception {
		Long key = newDocument("<text><s id=\"a\">one</s></text>");
		final XMLTree tree = editor.treeDesktop.getTreeForDoc(key);
		final Element s = (Element) Memory.getMemory().getDocument(key).getDocumentElement().getFirstChild();
		// The DTD starts with no tree layout, so this covers making the first one.
		Assert.assertNull(Memory.getMemory().getDTDTreeLayout(dtdName));
		final String[] label = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TreeLayoutEditor dialog = new TreeLayoutEditor(dtdName);
				JTable table = (JTable) find(dialog.getContentPane(), JTable.class, null);
				// The row whose column 1 is s gets the pattern S {@id} in column 2; for id a this
				// renders as S a.
				for (int row = 0; row < table.getRowCount(); row++)
					if ("s".equals(table.getValueAt(row, 1)))
						table.setValueAt("S {@id}", row, 2);
				((AbstractButton) find(dialog.getContentPane(), AbstractButton.class, "Enable Layout")).doClick();
				((AbstractButton) find(dialog.getContentPane(), AbstractButton.class, "OK")).doClick();
				// Asking the tree's own renderer for s gives the label the open tree would draw,
				// without waiting for a repaint.
				label[0] = ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, s, false,
						false, false, 1, false)).getText();
			}
		});
		Assert.assertEquals("S a", label[0]);
	}
}
