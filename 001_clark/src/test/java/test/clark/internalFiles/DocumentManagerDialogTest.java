/*
 * Fills the document manager with records in corpus Root, puts some of them in the group "[Root]
 * SYSTEM : Results", and drives FileManagerDialog instances through action commands on the event
 * thread. The first test chooses a document from a tab and reads the chosen arrays. It then checks
 * that Exit leaves nothing chosen, and takes a document out of the group through the group view.
 * The second test writes the file index and checks that removing a document from the group and
 * pressing OK rewrites FileIndex.dat without it. Both tests use the manager singleton returned by
 * DocumentManager.getManager.
 */
package test.clark.internalFiles;

import clark.common.ClarkRuntime;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.FileManagerDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.nio.file.Files;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Document Manager dialog (Open, Delete, Document Manager): documents are chosen from a tab,
 * Exit chooses nothing, and a document is taken out of a group. Needs a display (Xvfb in CI).
 */
public class DocumentManagerDialogTest {

    @BeforeClass
    public static void init() throws Exception {
        // Every test here opens dialogs, so the whole class is skipped before any setup when there
        // is no display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ClarkRuntime.initRuntime(Files.createTempDirectory("clark-dm").toFile().getAbsolutePath());
        DocumentManager dm = DocumentManager.getManager();
        // Record values: corpus, description, a file name generated from both, the DTD and the
        // current date.
        dm.addRecord("Root", "first", DocumentUtils.generateFileName("Root", "first"), "a.dtd",
                DocumentUtils.generateDate(), true, null, null);
        dm.addRecord("Root", "second", DocumentUtils.generateFileName("Root", "second"), "a.dtd",
                DocumentUtils.generateDate(), false, null, null);
        // Only "second" is put in the group; "first" is in none.
        dm.addInGroup("Root", "second", "[Root] SYSTEM : Results");
    }

    /**
     * Depth-first search for the first JTabbedPane among the container's descendants, or null; a
     * matching subtree is searched a second time to return its result.
     */
    private static JTabbedPane tabs(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof JTabbedPane)
                return (JTabbedPane) x;
            if (x instanceof Container && tabs((Container) x) != null)
                return tabs((Container) x);
        }
        return null;
    }

    /**
     * Same depth-first search, for the first JTree.
     */
    private static JTree tree(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof JTree)
                return (JTree) x;
            if (x instanceof Container && tree((Container) x) != null)
                return tree((Container) x);
        }
        return null;
    }

    @Test
    public void documentsAreChosenAndTakenOutOfGroups() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                FileManagerDialog open = new FileManagerDialog(1, 104);
                JTabbedPane tabs = tabs(open.getContentPane());
                // Tab 1 holds the table of the corpus's documents, with the description in column
                // 0.
                tabs.setSelectedIndex(1);
                JTable corpusDocs = (JTable) ((javax.swing.JScrollPane) ((Container) tabs.getComponentAt(1))
                        .getComponent(0)).getViewport().getView();
                // Stays -1 if "second" is not listed, and selecting row -1 then throws.
                int row = -1;
                for (int i = 0; i < corpusDocs.getRowCount(); i++)
                    if ("second".equals(corpusDocs.getValueAt(i, 0)))
                        row = i;
                corpusDocs.setRowSelectionInterval(row, row);
                // OK fills the parallel arrays of chosen descriptions, corpora and file names read
                // below.
                open.actionPerformed(new ActionEvent(open, 0, "OK"));
                Assert.assertArrayEquals(new String[]{"second"}, open.getChosenDocs());
                Assert.assertArrayEquals(new String[]{"Root"}, open.getChosenCorpuses());
                Assert.assertArrayEquals(new String[]{DocumentUtils.generateFileName("Root", "second")},
                        open.getChosenFiles());
                // A document's location is the group it belongs to.
                Assert.assertEquals("[Root] SYSTEM : Results", open.getDocLocation("Root", "second"));

                // leaving with Exit chooses nothing, also when asked again
                FileManagerDialog cancelled = new FileManagerDialog(6, 104);
                cancelled.actionPerformed(new ActionEvent(cancelled, 0, "Exit"));
                // Even when the entries are set again after Exit, no files are chosen.
                cancelled.setChosenEntries(false);
                Assert.assertNull(cancelled.getChosenFiles());

                // the manager shows the documents of the group chosen in the tree and takes one out
                FileManagerDialog manager = new FileManagerDialog(3, 104);
                // Tab 0 is the view by groups; selecting the group's tree node fills the groups
                // table with that group's documents, here only "second".
                tabs(manager.getContentPane()).setSelectedIndex(0);
                tree(manager.getContentPane()).setSelectionPath(DocumentUtils.getTreePath(
                        DocumentManager.getManager().findGroupNode("[Root] SYSTEM : Results")));
                JTable group = manager.getByGroupsTable();
                Assert.assertEquals(1, group.getRowCount());
                group.setRowSelectionInterval(0, 0);
                manager.actionPerformed(new ActionEvent(manager, 0, "Remove from Group"));
                Assert.assertEquals(0, group.getRowCount());
                // After removal the document lists no group but is still available.
                Assert.assertEquals("", DocumentManager.getManager().getGroupsForDoc("Root", "second"));
                Assert.assertTrue(DocumentManager.getManager().isAvailable("Root", "second"));
                manager.dispose();
            }
        });
    }

    @Test
    public void groupChangeIsSavedWhenTheDialogClosesWithOK() throws Exception {
        final DocumentManager dm = DocumentManager.getManager();
        dm.addRecord("Root", "third", DocumentUtils.generateFileName("Root", "third"), "a.dtd",
                DocumentUtils.generateDate(), false, null, null);
        dm.addInGroup("Root", "third", "[Root] SYSTEM : Results");
        // updateIndex writes FileIndex.dat as UTF-16; the assertion checks that "third" is in it
        // before the dialog runs.
        dm.updateIndex();
        final java.io.File index = new java.io.File(ClarkRuntime.getWorkPath() + "/data/FileIndex.dat");
        Assert.assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-16").contains(">third</entry>"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                FileManagerDialog manager = new FileManagerDialog(3, 104);
                tabs(manager.getContentPane()).setSelectedIndex(0);
                tree(manager.getContentPane()).setSelectionPath(DocumentUtils.getTreePath(
                        dm.findGroupNode("[Root] SYSTEM : Results")));
                JTable group = manager.getByGroupsTable();
                // "third" is found by its description, since the group may hold other documents;
                // if it is absent, no row is selected.
                for (int i = 0; i < group.getRowCount(); i++)
                    if ("third".equals(group.getValueAt(i, 0)))
                        group.setRowSelectionInterval(i, i);
                manager.actionPerformed(new ActionEvent(manager, 0, "Remove from Group"));
                // After OK the index on disk is read again once invokeAndWait returns, and it must
                // no longer contain the entry for "third".
                manager.actionPerformed(new ActionEvent(manager, 0, "OK"));
            }
        });
        Assert.assertFalse(new String(Files.readAllBytes(index.toPath()), "UTF-16").contains(">third</entry>"));
    }
}
