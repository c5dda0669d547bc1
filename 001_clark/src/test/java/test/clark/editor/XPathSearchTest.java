/*
 * Drives the main editor window through XPath searches on a three-element document and learns
 * which node is selected from events of topic 2007. Once per class, the runtime is set up on a
 * temporary directory, every stored document is deleted, a small DTD is inserted, and the editor
 * window is shown. Before each test a fresh document is parsed, stored and shown, and the test
 * subscribes to 2007; afterwards it unsubscribes and closes the document. All Swing work goes
 * through invokeAndWait, so each assertion sees a finished update. Other tests save and reload
 * shortcut maps, check the Ctrl+L binding, step the XPath debugger and open the shortcut editor.
 */
package test.clark.editor;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDFactory;
import clark.editor.ClarkEditor;
import clark.editor.SearchDialog;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.info.SysInfo;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.shortcut.ShortCut;
import clark.shortcut.ShortcutDialog;
import clark.shortcut.ShortcutEditor;
import clark.shortcut.ShortcutManager;
import clark.shortcut.XPathShortCut;
import clark.xpath.debugger.XPathDebugger;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath searches in the main window: Search with Next and Previous over the hits, an XPath
 * shortcut key (saved in the key map) that searches without messages, and the XPath Debugger
 * stepping through a search; also the default shortcut key of Import DTD. The selected hit is the node of event 2007, which the tree view
 * follows; a subscriber records it. Needs a display (xvfb-run).
 */
public class XPathSearchTest implements TopicSubscriber {

    /**
     * One editor window is shared by all tests of the class.
     */
    private static ClarkEditor editor;

    /**
     * The last node received from a 2007 event; JUnit builds a new instance per test, so it starts
     * null in each test.
     */
    private Node selected;

    /**
     * Memory key of the document shown in the current test.
     */
    private Long key;

    /**
     * Root r of the current document; w(i) indexes its children.
     */
    private Element root;

    /**
     * The name Memory gave the DTD; each test's document is built against it.
     */
    private static String dtdName;

    @BeforeClass
    public static void openWindow() throws Exception {
        File dir = Files.createTempDirectory("clark-search").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        // Deletes every stored document, looping over a list copy of the keys.
        for (Long docID : Collections.list(Memory.getMemory().getDocumentKeys()))
            Memory.getMemory().deleteDocument(docID);
        // r holds any number of w, and w holds text and an optional CDATA attribute p.
        dtdName = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
                "<!ELEMENT r (w*)><!ELEMENT w (#PCDATA)><!ATTLIST w p CDATA #IMPLIED>"), "r", "search.dtd");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // An existing frame is reused rather than opening a second main window.
                editor = ClarkEditor.clarkFrame != null ? ClarkEditor.clarkFrame : new ClarkEditor();
                editor.setVisible(true);
            }
        });
    }

    /** As in MainWindowTest: the window's views stop following the events. */
    @AfterClass
    public static void hideWindow() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor.setVisible(false);
                ClarkEditor.EVENT_MANAGER.initialize();
            }
        });
    }

    /**
     * Called for the subscribed topic; the NODE datum of the event is the currently selected hit.
     */
    public void topicOnMessage(ClarkEvent e) {
        selected = (Node) e.dataGet("NODE");
    }

    /** &lt;r&gt;&lt;w&gt;a&lt;/w&gt;&lt;w p="V"&gt;b&lt;/w&gt;&lt;w&gt;c&lt;/w&gt;&lt;/r&gt; shown in the window */
    @Before
    public void showDocument() throws Exception {
        // Parsing, storing and showing run on the event thread; checked exceptions are wrapped
        // because Runnable cannot throw them, and invokeAndWait then reports them as an
        // InvocationTargetException.
        run(new Runnable() {
            public void run() {
                try {
                    Document doc = DOMFactory.getEmptyDocument(dtdName, null);
                    // The text has no whitespace, so root's children are exactly the three w
                    // elements.
                    new XMLParser().parse(doc, "<r><w>a</w><w p=\"V\">b</w><w>c</w></r>", Memory.getMemory().getDTD(dtdName), 0);
                    root = doc.getDocumentElement();
                    key = Memory.getMemory().insertDocument(doc, dtdName, "r", "search-doc");
                    editor.showDocument(key);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Subscribed only after the document is shown, so selected reflects what the test itself
        // does.
        ClarkEditor.EVENT_MANAGER.topicSubscribe(2007, this, null);
    }

    @After
    public void closeDocument() throws Exception {
        // Unsubscribed before Close, so closing records nothing in selected.
        ClarkEditor.EVENT_MANAGER.topicUnsubscribe(2007, this);
        command("Close");
    }

    private static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Runs a menu command by its name through the editor's command handler on the event thread.
     */
    private static void command(final String command) throws Exception {
        run(new Runnable() {
            public void run() {
                editor.commandHandler.handleMenuCommand(command);
            }
        });
    }

    private static void search(final String xpath) throws Exception {
        run(new Runnable() {
            public void run() {
                SearchDialog.searchNode(xpath, true);
            }
        });
    }

    /**
     * w(0), w(1) and w(2) hold the texts a, b and c, and only w(1) has p="V".
     */
    private Node w(int i) {
        return root.getChildNodes().item(i);
    }

    @Test
    public void searchThenNextAndPreviousGoRound() throws Exception {
        // //w matches all three w; the search selects w(0), Next goes to w(1), Previous back to
        // w(0), Previous again wraps to w(2), and Next wraps to w(0).
        search("//w");
        Assert.assertSame(w(0), selected);
        command("Next");
        Assert.assertSame(w(1), selected);
        command("Previous");
        Assert.assertSame(w(0), selected);
        command("Previous");
        Assert.assertSame(w(2), selected);
        command("Next");
        Assert.assertSame(w(0), selected);
    }

    @Test
    public void xpathShortcutKeySearchesAndIsKeptInTheKeyMap() throws Exception {
        // The map key combines the key code K with the Ctrl mask.
        final int code = ShortcutManager.makeCode(KeyEvent.VK_K, InputEvent.CTRL_MASK);
        ClarkEditor.getShortcutManager().getShortcuts().put(Integer.valueOf(code), new XPathShortCut("//w[@p='V']", true));
        ClarkEditor.getShortcutManager().saveMap();
        // A new manager reads the saved map, so this shows that the XPath and its
        // message-suppressing flag survive saving.
        ShortCut reloaded = (ShortCut) new ShortcutManager().getShortcuts().get(Integer.valueOf(code));
        Assert.assertEquals("//w[@p='V']", reloaded.getCommand());
        Assert.assertTrue(((XPathShortCut) reloaded).isSuppressingMessages());
        try {
            run(new Runnable() {
                public void run() {
                    JTree tree = editor.treeDesktop.getActiveTree();
                    // The Ctrl+K press is dispatched straight to the active tree; the XPath
                    // matches only w(1).
                    tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0L, InputEvent.CTRL_MASK, KeyEvent.VK_K, 'k'));
                }
            });
            Assert.assertSame(w(1), selected);
        } finally {
            // The shortcut is removed and the map saved again so that Ctrl+K is not left in the
            // saved key map.
            ClarkEditor.getShortcutManager().getShortcuts().remove(Integer.valueOf(code));
            ClarkEditor.getShortcutManager().saveMap();
        }
    }

    @Test
    public void ctrlLRunsImportDTDAlsoFromAMapSavedWithTheOldName() throws Exception {
        final String[] shown = new String[1];
        // Fires every 200 ms on the event thread while the key press is handled, records the title
        // of any showing dialog and disposes it, so the press can finish.
        Timer closer = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    shown[0] = ((JDialog) w).getTitle();
                    w.dispose();
                }
        });
        closer.start();
        run(new Runnable() {
            public void run() {
                JTree tree = editor.treeDesktop.getActiveTree();
                tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0L, InputEvent.CTRL_MASK, KeyEvent.VK_L, 'l'));
            }
        });
        closer.stop();
        Assert.assertEquals("Choose a DTD File To Compile", shown[0]);

        Integer code = Integer.valueOf(ShortcutManager.makeCode(KeyEvent.VK_L, InputEvent.CTRL_MASK));
        ShortcutManager saved = new ShortcutManager();
        // A map saved with the command name "Compile DTD" is read back with "Import DTD", so
        // reading the map renames the command.
        saved.getShortcuts().put(code, new ShortCut(ShortCut.MENU_HANDLER, "Compile DTD"));
        saved.saveMap();
        Assert.assertEquals("Import DTD", ((ShortCut) new ShortcutManager().getShortcuts().get(code)).getCommand());
        // Saves the editor's own map again, so the file no longer holds the entry written above.
        ClarkEditor.getShortcutManager().saveMap();
    }

    @Test
    public void debuggerStepsThroughTheSearch() throws Exception {
        // The same menu command switches the debugger on here and off again in finally; SysInfo
        // shows the state before and after.
        command("XPath Debugger");
        try {
            Assert.assertTrue(SysInfo.getInstance().isXPathDebuggerEnabled());
            search("//w[@p='V']");
            Assert.assertSame(w(1), selected);
            // While the debugger is on, the message scroll pane shows it.
            final XPathDebugger debugger = (XPathDebugger) editor.getMessageScrollPane().getViewport().getView();
            final TreePath[][] shown = new TreePath[2][];
            run(new Runnable() {
                public void run() {
                    // the first step is the root "/"
                    debugger.actionPerformed(new ActionEvent(debugger, ActionEvent.ACTION_PERFORMED, "Next"));
                    shown[0] = editor.treeDesktop.getActiveTree().getSelectionPaths();
                    debugger.actionPerformed(new ActionEvent(debugger, ActionEvent.ACTION_PERFORMED, "Next"));
                    shown[1] = editor.treeDesktop.getActiveTree().getSelectionPaths();
                }
            });
            // One path is selected, and it ends at the root element r.
            Assert.assertEquals(1, shown[0].length);
            Assert.assertSame(root, shown[0][0].getLastPathComponent());
            // then "//" (descendant-or-self::node()): r, its three w and their texts
            Assert.assertEquals(7, shown[1].length);
        } finally {
            command("XPath Debugger");
        }
        Assert.assertFalse(SysInfo.getInstance().isXPathDebuggerEnabled());
    }

    @Test
    public void closingTheShortcutEditorWindowAddsNoShortcut() throws Exception {
        // The shortcut table is the view of the scroll pane that is the dialog's first component;
        // its row count is taken before Add.
        final ShortcutDialog shortcuts = new ShortcutDialog();
        final JTable table = (JTable) ((JScrollPane) shortcuts.getContentPane().getComponent(0)).getViewport().getView();
        int rows = table.getRowCount();
        // Sends WINDOW_CLOSING to the ShortcutEditor that Add opens, as closing it by its window
        // button would.
        Timer close = new Timer(200, new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (Window w : Window.getWindows())
                    if (w instanceof ShortcutEditor && w.isShowing())
                        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            }
        });
        close.start();
        run(new Runnable() {
            public void run() {
                shortcuts.actionPerformed(new ActionEvent(shortcuts, ActionEvent.ACTION_PERFORMED, "Add"));
            }
        });
        close.stop();
        shortcuts.dispose();
        // Closing the editor without confirming leaves the number of rows unchanged.
        Assert.assertEquals(rows, table.getRowCount());
    }
}
