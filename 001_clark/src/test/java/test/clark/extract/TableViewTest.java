/*
 * Opens a TableViewDialog on a two-line concordance document and types a comment into one row
 * through its model. It then presses Done by calling actionPerformed with that command, and checks
 * the comment was written into the document. The main ClarkEditor window must exist before the
 * dialog is built; the class setup creates it once, on the event thread.
 */
package test.clark.extract;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.extract.TableViewDialog;
import clark.extract.TableViewModel;
import clark.xpath.MainXPath;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Table View job: a concordance document shown as a table, a comment typed into a row, and
 * Done writing it back into the document. Needs a display (xvfb-run).
 */
public class TableViewTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-table").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        // The dialog sizes its table after the main window.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // An existing main frame is reused, so the editor is created at most once per JVM.
                if (ClarkEditor.clarkFrame == null)
                    new ClarkEditor();
            }
        });
    }

    private static Element text(Document doc, String name, String text) {
        Element el = doc.createElement(name);
        el.appendChild(doc.createTextNode(text));
        return el;
    }

    @Test
    public void tableShowsTheLinesAndDoneStoresTheComments() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("Concordance");
        doc.appendChild(root);
        String[][] lines = {{"the", "dog", "runs"}, {"a", "cat", "sleeps"}};
        for (String[] l : lines) {
            Element line = doc.createElement("L");
            line.appendChild(text(doc, "LC", l[0]));
            line.appendChild(text(doc, "I", l[1]));
            line.appendChild(text(doc, "RC", l[2]));
            root.appendChild(line);
        }

        final TableViewDialog dialog = new TableViewDialog(doc, "concordancequery.dtd");
        // The dialog is modal: it is shown from the event thread, and worked on once it is up.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(true);
            }
        });
        // The wait is capped at 200 polls of 50 ms, about ten seconds, before the assertion fails.
        for (int i = 0; i < 200 && !dialog.isShowing(); i++)
            Thread.sleep(50);
        Assert.assertTrue(dialog.isShowing());

        // invokeAndWait keeps model access on the event thread and returns only after Done has
        // been handled.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                TableViewModel model = dialog.getModel();
                Assert.assertEquals(2, model.getRowCount());
                Assert.assertEquals("cat", model.getValueAt(1, 1));
                Assert.assertEquals("a", model.getValueAt(1, 0));
                Assert.assertEquals("sleeps", model.getValueAt(1, 2));
                // Column 3 is the comment column and can be edited.
                Assert.assertTrue(model.isCellEditable(1, 3));
                model.setValueAt("plural?", 1, 3);
                dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "Done"));
            }
        });
        // Done closes the dialog.
        Assert.assertFalse(dialog.isShowing());

        // The root is fetched again after Done instead of reusing the earlier reference.
        Element newRoot = doc.getDocumentElement();
        Assert.assertEquals(2, MainXPath.processXPath("L", newRoot).size());
        Assert.assertEquals("plural?", MainXPath.processXPath("L[2]/Comment", newRoot).getFirst().getTextContent());
        // A row left without a comment gets no Comment element.
        Assert.assertEquals(0, MainXPath.processXPath("L[1]/Comment", newRoot).size());
    }
}
