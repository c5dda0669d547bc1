/*
 * Saves one document, built on an inline DTD, into the internal files. It then runs the
 * Multi-Export dialog and its text variant on it through subclasses that set the output directory,
 * encoding and document list directly. Each export starts from an Export action event, and its
 * result is read from the "Multi-Export Result" dialog, polled for up to ten seconds. The second
 * export writes into the same directory, so its file gets a numbered name next to the first.
 */
package test.clark.internalFiles;

import clark.common.ClarkRuntime;
import clark.dtd.DTDFactory;
import clark.internalFiles.DocPanel;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.MultiExportManager;
import clark.internalFiles.MultiExportTextManager;
import clark.loader.Loader;
import clark.memory.Memory;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.JScrollPane;

import org.junit.Assert;
import org.junit.Test;

/**
 * Multi-Export and Multi Export Text write the chosen internal documents into a directory, the
 * second without markup, and never overwrite a file there. Needs a display (xvfb-run).
 */
public class MultiExportTest {

    /** Fills in the dialog as the user does and presses Export. */
    private static String export(MultiExportManager dialog, File dir, String corpusAndDoc) throws Exception {
        ((Form) dialog).choose(dir, corpusAndDoc);
        // The export runs on a worker, so the result has to be waited for below.
        dialog.actionPerformed(new ActionEvent(dialog, 0, "Export"));
        // the result comes in its own dialog once the worker is done
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for a showing dialog with the result title. Its text area is reached
        // by position inside the content pane, and the dialog is disposed so it does not stay
        // open.
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && "Multi-Export Result".equals(((JDialog) w).getTitle())) {
                    JScrollPane scroll = (JScrollPane) ((java.awt.Container) ((JDialog) w).getContentPane().getComponent(0)).getComponent(0);
                    String text = ((JTextArea) ((JViewport) scroll.getComponent(0)).getView()).getText();
                    w.dispose();
                    return text;
                }
            Thread.sleep(50);
        }
        // After ten seconds without a result dialog the test fails; the return is only there for
        // the compiler.
        Assert.fail("no result");
        return null;
    }

    /** The dialog's fields are reached through its subclasses. */
    interface Form {
        public void choose(File dir, String corpusAndDoc);
    }

    static class XmlExport extends MultiExportManager implements Form {
        XmlExport() {
            // No parent window is given.
            super(null);
        }

        public void choose(File dir, String corpusAndDoc) {
            outDirText.setText(dir.getAbsolutePath());
            // Index 1 of the encoding combo is chosen in both exports; the files are read back
            // below as UTF-8.
            encodeCb.setSelectedIndex(1);
            // A document panel holding only this corpus-and-document name limits the export to
            // that one document.
            docPanel = new DocPanel(this, null, new java.util.LinkedList<String>(Collections.singletonList(corpusAndDoc)));
        }
    }

    static class TextExport extends MultiExportTextManager implements Form {
        TextExport() {
            super(null);
        }

        public void choose(File dir, String corpusAndDoc) {
            outDirText.setText(dir.getAbsolutePath());
            encodeCb.setSelectedIndex(1);
            docPanel = new DocPanel(this, null, new java.util.LinkedList<String>(Collections.singletonList(corpusAndDoc)));
        }
    }

    @Test
    public void savedDocumentIsExportedAsXMLThenAsTextUnderANewName() throws Exception {
        ClarkRuntime.initRuntime(Files.createTempDirectory("clark-mexp").toFile().getAbsolutePath());
        String dtdName = Memory.getMemory().insertDTD(DTDFactory.createDTDFromString(
                "<!ELEMENT doc (title, p*)><!ELEMENT title (#PCDATA)><!ELEMENT p (#PCDATA)>"), "doc", "mexp.dtd");
        Long id = Loader.loadDocument("<doc><title>Hello</title><p>world</p></doc>", dtdName, (short) 1, "out doc");
        DocumentManager docManager = DocumentManager.getManager();
        // Saved under Root, put into the root group and written to the index, so the export can
        // still find it once the loaded copy is gone.
        docManager.saveDocument("Root", "out doc", id);
        docManager.addInGroup("Root", "out doc", "[Root]");
        docManager.updateIndex();
        // Deleting the loaded copy makes the export read the document from the internal files.
        Memory.getMemory().deleteDocument(id);
        String name = DocumentUtils.unifyCorpusAndDoc("Root", "out doc");
        File dir = Files.createTempDirectory("clark-mexp-out").toFile();

        String result = export(new XmlExport(), dir, name);
        // The space in "out doc" becomes an underscore in the file name, and no extension is
        // added.
        File xml = new File(dir, "out_doc");
        Assert.assertTrue(result, result.contains(xml.getAbsolutePath()));
        String content = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        Assert.assertTrue(content, content.contains("<!DOCTYPE doc SYSTEM \"" + dtdName + "\">"));
        Assert.assertTrue(content, content.contains("<title>Hello</title>"));

        result = export(new TextExport(), dir, name);
        // out_doc already exists, so the text export writes out_doc(1) instead of overwriting it.
        File text = new File(dir, "out_doc(1)");
        Assert.assertTrue(result, result.contains(text.getAbsolutePath()));
        // Without markup only the text remains, joined with no separator.
        Assert.assertEquals("Helloworld", new String(Files.readAllBytes(text.toPath()), "UTF-8"));
    }
}
