package test.clark.sort;

import clark.common.ClarkRuntime;
import clark.editor.ClarkTextField;
import clark.memory.Memory;
import clark.sort.keys.SortKey;
import clark.sort.keys.editor.KeyEditorDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Keys and XPath Macros jobs: an entry edited in the manager dialog (Edit, new expression,
 * OK), or a macro saved from an XPath field, is stored in memory and on disk, and comes back after
 * a reload. Needs a display (xvfb-run).
 */
public class KeyEditorTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-keys").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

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

    /** Runs job on the event thread while another thread fills the modal dialog titled title. */
    private static void answering(String title, Consumer<JDialog> fill, Runnable job) throws Exception {
        Thread filler = new Thread(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title)) {
                            SwingUtilities.invokeAndWait(() -> {
                                fill.accept((JDialog) w);
                                find(((JDialog) w).getContentPane(), JButton.class, "OK").doClick();
                            });
                            return;
                        }
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        filler.start();
        SwingUtilities.invokeAndWait(job);
        filler.join();
    }

    /** Edits the first row of the manager: the key dialog gets the new expression and OK. */
    private static void editFirstRow(boolean macros, String expr) throws Exception {
        answering("Edit Key", d -> find(d.getContentPane(), JTable.class, null).getModel().setValueAt(expr, 0, 0), () -> {
            KeyEditorDialog dialog = new KeyEditorDialog(macros);
            find(dialog.getContentPane(), JTable.class, null).setRowSelectionInterval(0, 0);
            dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "Edit"));
            dialog.dispose();
        });
    }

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
        Memory.loadMemory(null);
        Assert.assertEquals("//w[@n]", Memory.getMemory().getXPathMacro("aWords"));
        Assert.assertEquals("@n", Memory.getMemory().getKey("byId").getKey());
    }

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
