/*
 * Downloads a URL's content on a low-priority background thread and reports progress in the owning
 * dialog's status label. After a complete read it disposes the dialog and waits until it is
 * hidden. It then decodes the bytes with the chosen encoding and loads them as a document to
 * display. If parsing fails, the user may save the decoded text to a file instead. A cancel
 * arrives as a thread interrupt, which is checked between reads and during the short pauses.
 */
package clark.urlLoader;

import clark.charConverter.CharManager;
import clark.common.ClarkFileChooser;
import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.loader.XMLReader;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class URLConnector extends Thread {

    private URLLoader owner;
    private boolean isAlive;
    private URL urlQuery;
    /**
     * Index chosen in the loader's combo box: 0 ASCII, 1 UTF-8, 2 UTF-16BE, 3 UTF-16LE.
     */
    private short encoding;

    URLConnector(URLLoader owner, URL query, short enc) {
        super();
        this.owner = owner;
        this.isAlive = true;
        urlQuery = query;
        encoding = enc;
        setPriority(Thread.MIN_PRIORITY);

    }

    public void run() {

        InputStream in = null;
        owner.statusBar.setText(" Status: Connecting ...");
        try {
            in = urlQuery.openStream();
        } catch (Exception ioe) {
            // On a connection failure the dialog stays open and the status goes back to idle, so
            // the user can try again; this thread then ends.
            JOptionPane.showMessageDialog(owner,
                    "Unable to connect:\n" + ioe.getMessage(), "Transfer Error", JOptionPane.ERROR_MESSAGE);
            owner.statusBar.setText(" Status: idle");
            return;
        }
        owner.statusBar.setText(" Status: Receiving ...");
        byte[] bytes = new byte[0];
        try {
            // At least one byte is asked for, so a read blocks for data or returns -1 at the end.
            byte[] buffer = new byte[Math.max(1, in.available())];
            int ch = in.read(buffer);
            while (ch != -1) {
                if (isInterrupted()) {
                    owner.statusBar.setText(" Status: Download Cancelled");
                    in.close();
                    return;
                }
                // Each chunk is appended by allocating an array of the combined length and copying
                // both parts into it. For example, 100 stored bytes plus a 20-byte read give a
                // 120-byte array.
                if (ch > 0) {
                    byte[] newBytes = new byte[bytes.length + ch];
                    System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
                    System.arraycopy(buffer, 0, newBytes, bytes.length, ch);
                    bytes = newBytes;
                }
                // The next buffer is sized to what the stream reports as available right now, and
                // is never smaller than one byte.
                buffer = new byte[Math.max(1, in.available())];
                ch = in.read(buffer);
                // An interrupt arriving during the pause surfaces as InterruptedException and is
                // treated as a cancel, just like the isInterrupted check above.
                try {
                    if (buffer.length == 0) sleep(50);
                    sleep(5);
                } catch (InterruptedException ie) {
                    owner.statusBar.setText(" Status: Download Cancelled");
                    in.close();
                    return;
                }
            }
            in.close();
        } catch (Exception ioe) {
            JOptionPane.showMessageDialog(owner,
                    ioe.getMessage(), "Transfer Error", JOptionPane.ERROR_MESSAGE);
            owner.statusBar.setText(" Status: idle");
            return;
        }
        // dispose hides the modal dialog, and parsing waits until it is actually invisible. From
        // here on interrupts are swallowed, so a cancel after the download has finished does not
        // stop the parse.
        owner.dispose();
        while (owner.isVisible()) {
            try {
                sleep(10);
            } catch (InterruptedException ie) {
            }
        }
        ClarkRuntime.showUIStatusMessage("Parsing");
        try {
            sleep(20);
        } catch (InterruptedException ie) {
        }
        processData(bytes);

    }

    /**
     * Decodes the downloaded bytes to text with the chosen encoding and loads the text. The
     * returned index identifies the loaded document passed to showDocument.
     */
    private void processData(byte[] bytes) {

        String content = XMLReader.readData(bytes, encoding, true);
        Long docIndex = null;
        try {
            // getFile() supplies the URL's path plus query string as the last argument.
            docIndex = Loader.loadDocument(content, null, encoding, urlQuery.getFile());
        } catch (Exception eee) {
            int reply = JOptionPane.showConfirmDialog(owner,
                    "An error occurred during XML parsing:\n" + eee.getMessage() + "\nDo you want to save the downloaded data?",
                    "XML Parse Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
            ClarkRuntime.clearUIStatusMessage();
            // Declining ends the method with nothing shown and nothing saved.
            if (reply != JOptionPane.YES_OPTION) return;

            ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastExportFileDirectory(), "Save",
                    "Save Downloaded Data", SysInfo.getInstance().getOutEncoding());
            int choice = fd.showDialog(owner, "Save");
            // The browsed directory is remembered even when the save is cancelled.
            SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
            if (choice == JOptionPane.OK_OPTION) {
                try {
                    FileOutputStream outFile = new FileOutputStream(fd.getSelectedFile().getAbsolutePath());
                    PrintStream pr = new PrintStream(outFile);
                    // This local shadows the field: it holds the output encoding of the selected
                    // file filter, not the encoding of the download.
                    short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
                    HashMap
                            conv = null;
                    // plain ASCII output may need the character corrector's reverse table
                    if (encoding == 0) {
                        // A corrector id above zero selects a reverse conversion table; otherwise
                        // conv stays null.
                        int encID = SysInfo.getInstance().getCharCorrector();
                        if (encID > 0) {
                            conv = CharManager.getReverseTable(encID);
                        }
                    }
                    // The decoded text is written, not the raw downloaded bytes.
                    DOMPrinter.export(pr, content, encoding, conv);
                    // PrintStream does not throw on write errors, so checkError, which also
                    // flushes, is the only way to detect a failed write.
                    if (pr.checkError())
                        throw new Exception("Error writing file " + fd.getSelectedFile().getName());
                    JOptionPane.showMessageDialog(owner, "Downloaded data successfully saved in file:\n"
                            + fd.getSelectedFile().getAbsolutePath(),
                            "Data Saved", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(owner, "Error saving data:\n" + e.getMessage(),
                            "I/O Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            return;
        }
        // Reached only when loading succeeded.
        ClarkEditor.clarkFrame.showDocument(docIndex);
        ClarkEditor.clarkFrame.clearStatus();

    }

}
