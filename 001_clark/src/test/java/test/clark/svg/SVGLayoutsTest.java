/*
 * Creates a layout through SVGLayoutsDialog's commands, then checks that both Memory and the
 * layouts loaded back from disk hold it with its one rule. The commands run on the event thread
 * and open modal dialogs, so answerDialogs starts a thread first. That thread watches for the New
 * Layout and Layout Rule Editor dialogs, fills each and presses OK. The test joins it before
 * checking anything.
 */
package test.clark.svg;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.memory.Memory;
import clark.svg.defs.SVGLayoutsDialog;
import clark.svg.layout.SVGLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Graphical Tree Layout job: a new layout with one rule, made in the layouts dialog and
 * confirmed with OK, is saved, handed to memory and picked for the nodes it matches. Needs a
 * display (xvfb-run).
 */
public class SVGLayoutsTest {

    /**
     * Runs once before the test, pointing the runtime at a newly created temporary directory.
     */
    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-layouts").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /**
     * The text check casts to JButton, so a non-null text works only when searching for JButton.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type, text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Answers the two modal dialogs the job opens: the layout name and the rule editor. */
    private static Thread answerDialogs() {
        // Polls up to 400 times, 50 ms apart, which is about 20 seconds, and stops once two
        // dialogs have been answered.
        Thread t = new Thread() {
            public void run() {
                int answered = 0;
                try {
                    for (int i = 0; i < 400 && answered < 2; i++) {
                        for (final Window w : Window.getWindows()) {
                            if (!(w instanceof JDialog) || !w.isShowing())
                                continue;
                            final JDialog d = (JDialog) w;
                            // Titles are matched exactly here. Any other dialog is passed over.
                            if (d.getTitle().equals("New Layout") || d.getTitle().equals("Layout Rule Editor")) {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        // The layout is named "mine". In the rule editor, combo
                                        // index 1 is the shape that the test later reads back as
                                        // shapeType 1.
                                        if (d.getTitle().equals("New Layout"))
                                            find(d.getContentPane(), JTextField.class, null).setText("mine");
                                        else // the shape: Rounded Rect
                                            find(d.getContentPane(), JComboBox.class, null).setSelectedIndex(1);
                                        find(d.getContentPane(), JButton.class, "OK").doClick();
                                    }
                                });
                                answered++;
                            }
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        return t;
    }

    @Test
    public void newLayoutWithARuleIsSavedAndUsed() throws Exception {
        Thread answers = answerDialogs();
        // The three commands are fired in order on one dialog inside a single event-thread task.
        // New Layout and New Rule each block in a modal dialog until the watcher answers it.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                SVGLayoutsDialog dialog = new SVGLayoutsDialog();
                for (String cmd : new String[] {"New Layout", "New Rule", "OK"})
                    dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, cmd));
            }
        });
        // The watcher must finish before the checks, or Memory may not yet hold the layout.
        answers.join();

        SVGLayoutManager inMemory = Memory.getMemory().getGraphLayout("mine");
        Assert.assertNotNull(inMemory);
        // One user record: the single rule made in the rule editor.
        Assert.assertEquals(1, inMemory.getUserRecords().length);

        // The work file holds it too, next to the default layout.
        HashMap<String, SVGLayoutManager> saved = SVGLayoutsDialog.loadLayouts();
        Assert.assertTrue(saved.containsKey("Default Graphical Layout"));
        SVGLayoutManager layout = saved.get("mine");
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("s");
        doc.appendChild(root);
        // The rule matches every node (its context is true()), so it wins over the defaults.
        Assert.assertEquals(1, layout.getRecFor(root).shapeType);
        Assert.assertNotSame(layout.getTagDefault(), layout.getRecFor(root));
    }
}
