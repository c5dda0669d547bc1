/*
 * Modal dialog in which the user enters a URL, picks an input encoding, and starts or cancels a
 * download. A single button serves as both Retrieve and Cancel. Pressing Retrieve starts a
 * URLConnector thread and relabels the button. Pressing Cancel interrupts that thread until it
 * ends and then restores the label. The connector writes its progress into statusBar and disposes
 * this dialog once the download completes.
 */
package clark.urlLoader;

import clark.charConverter.CharManager;
import clark.common.ClarkComboBox;
import clark.info.SysInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public class URLLoader extends JDialog implements ActionListener {

    private URLConnector connection;
    private ClarkComboBox addrField;
    JButton startButton;
    /**
     * Package-visible so URLConnector can write its connection and download progress here.
     */
    JLabel statusBar;
    JComboBox encChooser;

    public URLLoader(JFrame parent) {
        super(parent, "URL Loader", true);
        JPanel locatorPanel = new JPanel();
        locatorPanel.add(new JLabel("URL: "));
        addrField = ClarkComboBox.createURLComboBox();
        addrField.setPreferredSize(new Dimension(400, 20));
        locatorPanel.add(addrField);
        startButton = new JButton("Retrieve");
        startButton.addActionListener(this);
        getRootPane().setDefaultButton(startButton);
        locatorPanel.add(startButton);
        // A positive corrector id appends its encoding name to the ASCII entry, showing which
        // character correction applies to ASCII input.
        int charCorrId = SysInfo.getInstance().getCharCorrector();
        String charCorrName = "";
        if (charCorrId > 0) {
            charCorrName = " / " + CharManager.getEncName(charCorrId);
        }
        // The item order matters. The selected index is initialised from the stored input encoding
        // and is passed to URLConnector as its encoding code, so positions 0 to 3 must match those
        // codes.
        encChooser = new JComboBox();
        encChooser.addItem("ASCII Text File" + charCorrName);
        encChooser.addItem("UNICODE (UTF-8) Text File");
        encChooser.addItem("UNICODE (UTF-16BE) Text File");
        encChooser.addItem("UNICODE (UTF-16LE) Text File");
        encChooser.setSelectedIndex(SysInfo.getInstance().getInEncoding());
        JPanel encPanel = new JPanel();
        encPanel.add(encChooser);
        statusBar = new JLabel(" Status: idle");
        statusBar.setForeground(Color.blue);
        getContentPane().setLayout(new GridLayout(3, 1, 5, 5));
        getContentPane().add(locatorPanel);
        getContentPane().add(encPanel);
        getContentPane().add(statusBar);
        pack();
        setLocationRelativeTo(parent);
    }

    public void actionPerformed(ActionEvent event) {
        // A JButton's action command defaults to its text, so relabeling the button decides which
        // branch runs.
        if (event.getActionCommand().equals("Retrieve")) {
            // A second Retrieve is ignored while the previous download thread is still running.
            if ((connection != null) && connection.isAlive()) return;
            String urlPath = addrField.getText().trim();
            if (urlPath.length() == 0) return;
            // The address is stored in the history before it is parsed, so malformed entries are
            // recorded too.
            SysInfo.getInstance().updateUrlHistory(urlPath);
            URL url = null;
            try {
                url = new URL(urlPath);
            } catch (Exception mal) {
                JOptionPane.showMessageDialog(this, "Invalid URL:\n" + mal.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            startButton.setText("Cancel");
            connection = new URLConnector(this, url, (short) encChooser.getSelectedIndex());
            connection.start();
        } else if (event.getActionCommand().equals("Cancel")) {
            // Keeps interrupting until the thread ends, since it may be between checks; a timer
            // does this so the event thread stays free meanwhile.
            final URLConnector worker = connection;
            // Fires every 10 ms. The worker is captured in a final local, so the timer keeps
            // targeting this thread even if the connection field changes later.
            final Timer timer = new Timer(10, null);
            timer.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (worker.isAlive()) {
                        worker.interrupt();
                    } else {
                        timer.stop();
                        // The label returns to Retrieve only after the thread has ended, so a new
                        // download cannot begin while the old one is still finishing.
                        startButton.setText("Retrieve");
                    }
                }
            });
            worker.interrupt();
            timer.start();
        }
    }

}
