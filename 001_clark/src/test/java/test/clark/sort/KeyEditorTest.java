/*
 * Drives the key and XPath macro editors through Swing as a user would, and checks that Memory
 * keeps what they store and gives it back after a reload. A second test builds a key table through
 * its right-click menu and checks that the keys sort a document. Modal dialogs block the job that
 * opens them, so answering starts a polling thread that finds the dialog by title, fills it and
 * presses OK. find walks the component tree to reach each widget. All tests share the static
 * Memory, set up once by ClarkRuntime over a freshly created temporary directory.
 */
package test.clark.sort;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.memory.Memory;
import clark.sort.KeyTable;
import clark.sort.KeyTableManager;
import clark.sort.SortProcessor;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;
import clark.sort.keys.editor.KeyEditorDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Keys and XPath Macros jobs: an entry edited in the manager dialog (Edit, new expression,
 * OK), or a macro saved from an XPath field, is stored in memory and on disk, and comes back after
 * a reload. Needs a display (xvfb-run).
 */
public class KeyEditorTest {

    /**
     * Runs once for the class, before any test touches Memory, so that everything the tests save
     * goes under a newly created temporary directory.
     */
    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-keys").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /**
     * Depth-first search for the first component of the given type whose button text equals text,
     * or the first of that type when text is null. The text check casts to AbstractButton, so a
     * non-null text suits only button types such as JButton or JMenuItem. Returns null when
     * nothing matches.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            // Recurses into every container, matching or not, because the wanted widget usually
            // sits inside panels or scroll panes.
            if (child instanceof Container) {
                T t = find((Container) child, type, text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Runs job on the event thread while another thread fills the modal dialog titled title. */
    private static void answering(String title, Consumer<JDialog> fill, Runnable job) throws Exception {
        // The filler polls all windows up to 200 times, 50 ms apart, which is about 10 seconds.
        // The dialog exists only once the job has opened it.
        Thread filler = new Thread(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title)) {
                            // This call still gets through while the job is blocked in a modal
                            // dialog, because a modal dialog keeps dispatching events. Filling the
                            // dialog and clicking OK here closes it and lets the job finish.
                            SwingUtilities.invokeAndWait(() -> {
                                fill.accept((JDialog) w);
                                find(((JDialog) w).getContentPane(), JButton.class, "OK").doClick();
                            });
                            // Only the first matching dialog is answered; the thread then ends so
                            // join can return.
                            return;
                        }
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // Exceptions in the filler do not reach JUnit; they are only printed.
                e.printStackTrace();
            }
        });
        // The filler must be running before the job starts, because invokeAndWait blocks this
        // thread until the job, and so its modal dialog, is over.
        filler.start();
        SwingUtilities.invokeAndWait(job);
        // Waits for the filler as well. It ends after answering or after its 200 polls.
        filler.join();
    }

    /** Edits the first row of the manager: the key dialog gets the new expression and OK. */
    private static void editFirstRow(boolean macros, String expr) throws Exception {
        // The Edit Key dialog gets the expression written straight into cell (0,0) of its table
        // model before OK. The manager, built for macros or keys by the flag, has row 0 selected
        // and its Edit command fired directly; that opens the modal dialog. The manager is
        // disposed afterwards.
        answering("Edit Key", d -> find(d.getContentPane(), JTable.class, null).getModel().setValueAt(expr, 0, 0), () -> {
            KeyEditorDialog dialog = new KeyEditorDialog(macros);
            find(dialog.getContentPane(), JTable.class, null).setRowSelectionInterval(0, 0);
            dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "Edit"));
            dialog.dispose();
        });
    }

    /**
     * editFirstRow always edits row 0, so these checks hold only while aWords and byId are the
     * first entries their managers list.
     */
    @Test
    public void editedKeysAndMacrosAreStoredAndReloaded() throws Exception {
        Memory.getMemory().addXPathMacro("aWords", "//w");
        Memory.getMemory().addKey("byId", new SortKey("@id", true, false, false, false, false, "[NoTokenizer]"));

        editFirstRow(true, "//w[@n]");
        editFirstRow(false, "@n");
        Assert.assertEquals("//w[@n]", Memory.getMemory().getXPathMacro("aWords"));
        Assert.assertEquals("@n", Memory.getMemory().getKey("byId").getKey());

        // Both are written to disk at once: a reload from the working directory gives them back.
        Memory.getMemory().removeXPathMacro("aWords");
        Memory.getMemory().removeKey("byId");
        // loadMemory(null) rebuilds Memory from what was saved. Both entries were just removed in
        // memory, so the assertions pass only if the edits were written out when made.
        Memory.loadMemory(null);
        Assert.assertEquals("//w[@n]", Memory.getMemory().getXPathMacro("aWords"));
        Assert.assertEquals("@n", Memory.getMemory().getKey("byId").getKey());
    }

    /**
     * Right-clicks the row of the key table and chooses the command of its menu. The press goes to
     * the component under the point, as the mouse's would.
     */
    private static void rightClick(KeyTable table, int row, String command) {
        // Aims 5 pixels into the row: y is 5 for row 0 and one row height plus 5 for row 1. The
        // point is mapped into the content pane to find the deepest component there, then into
        // that component's own coordinates.
        Container top = SwingUtilities.getRootPane(table).getContentPane();
        Point p = SwingUtilities.convertPoint(table, 5, row * table.getRowHeight() + 5, top);
        Component target = SwingUtilities.getDeepestComponentAt(top, p.x, p.y);
        p = SwingUtilities.convertPoint(top, p, target);
        // The press carries button 3 and the popup-trigger flag, so the popup listener of the
        // component under the point reacts as it would to a real right-click.
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                p.x, p.y, 1, true, MouseEvent.BUTTON3));
        // A popup may have a window of its own or sit inside the frame, so every window is
        // searched. Only a showing item counts.
        for (Window w : Window.getWindows()) {
            JMenuItem item = find(w, JMenuItem.class, command);
            if (item != null && item.isShowing()) {
                item.doClick();
                return;
            }
        }
        Assert.fail("No " + command + " in the menu");
    }

    @Test
    public void keyTableTakesASecondKeyLoadedFromMemory() throws Exception {
        Memory.getMemory().addKey("byText", new SortKey("text()", true, false, false, false, false, "[NoTokenizer]"));
        KeyTableManager keys = new KeyTableManager(true, (byte) 0);
        KeyTable table = new KeyTable(keys);
        JFrame frame = new JFrame();
        // The frame must be visible: rightClick finds components by screen position, and the menu
        // items must be showing to be clicked.
        SwingUtilities.invokeAndWait(() -> {
            frame.add(new JScrollPane(table));
            frame.setSize(600, 200);
            frame.setVisible(true);
        });
        // rightClick dispatches events and clicks menu items, so it runs on the event thread.
        SwingUtilities.invokeAndWait(() -> rightClick(table, 0, "Delete"));
        // the emptied table still offers Append
        SwingUtilities.invokeAndWait(() -> {
            rightClick(table, 0, "Append");
            rightClick(table, 0, "Append");
            keys.setValueAt("@pos", 0, 0);
        });
        // Load Key opens a modal dialog, so it runs under answering, which picks byText in the
        // dialog's combo box.
        answering("Key Name?", d -> find(d.getContentPane(), JComboBox.class, null).setSelectedItem("byText"),
                () -> rightClick(table, 1, "Load Key"));
        frame.dispose();

        // The two keys sort as given: by pos, then by text.
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        // Each string gives pos from its first letter and text from the rest. Sorting by pos, then
        // text, gives Na, Nc, Va, Vb, whose texts read "acab".
        for (String s : new String[] {"Vb", "Nc", "Va", "Na"}) {
            Element w = doc.createElement("w");
            w.setAttribute("pos", s.substring(0, 1));
            w.appendChild(doc.createTextNode(s.substring(1)));
            root.appendChild(w);
        }
        Document query = DOMFactory.getEmptyDocument();
        Element rq = query.createElement("sortquery");
        query.appendChild(rq);
        rq.appendChild(query.createElement("xpath")).appendChild(query.createTextNode("w"));
        Element keysEl = query.createElement("keys");
        // The rows are written in table order, which is the order the keys apply in.
        for (int i = 0; i < keys.getRowCount(); i++)
            keysEl.appendChild(KeyLoader.writeKey(keys.getKeys().get(i), query));
        rq.appendChild(keysEl);
        // processDoc reports true here, as the order of the w elements changes.
        Assert.assertTrue(new SortProcessor(query, 0).processDoc(doc, "d", null));
        Assert.assertEquals("acab", root.getTextContent());
    }

    /**
     * Save as Macro on the field asks for a name in a modal dialog, answered with zFirst. The
     * macro must then be in Memory and, after being removed and Memory reloaded, come back from
     * disk.
     */
    @Test
    public void macroSavedFromAnXPathFieldIsKeptOnDisk() throws Exception {
        answering("XPath Macro Name", d -> find(d.getContentPane(), JTextField.class, null).setText("zFirst"), () -> {
            ClarkTextField field = new ClarkTextField(20);
            field.setText("//w[1]");
            field.selectAll();
            field.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, "Save as Macro"));
        });
        Assert.assertEquals("//w[1]", Memory.getMemory().getXPathMacro("zFirst"));
        Memory.getMemory().removeXPathMacro("zFirst");
        Memory.loadMemory(null);
        Assert.assertEquals("//w[1]", Memory.getMemory().getXPathMacro("zFirst"));
    }
}
