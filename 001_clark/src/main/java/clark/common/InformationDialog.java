package clark.common;

import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/** Modal dialog showing the messages and the progress of a running task */
public class InformationDialog implements ActionListener {
  private JDialog mainDialog;
  private JTextArea area;
  private JProgressBar bar;
  private JButton copy, exit;
  private JPanel mainPanel;
  private JScrollPane pan;
  /**
   * running and cancelled together pick the bar's colour and label in updateRunningStatus.
   */
  private boolean running = false;
  private boolean cancelled = false;

  private boolean isSuppressed = false;
  private JTextArea auxArea = null;


  /**
   * Gets the ProgressBar attribute of the InformationDialog object
   *
   * @return    The ProgressBar value
   */
  public JProgressBar getProgressBar() {
    return bar;
    }


    /**
     * Filled only when no GUI is active, so getMessageLog returns an empty log in GUI mode.
     */
    private List<OutputMessage> output = new ArrayList<OutputMessage>();


    /**
     * Constructor for the InformationDialog object
     *
     * @param parent  the owner dialog
     * @param title   the dialog title
     */
    public InformationDialog(JDialog parent, String title) {
        // Without a GUI no Swing component exists. Methods touching them must check isGUIActive
        // first.
        if (ClarkRuntime.getRuntime().isGUIActive()) {
            // Modal: showing this dialog blocks the caller until it is disposed.
            mainDialog = new JDialog(parent, title, true);
            mainPanel = new JPanel(new BorderLayout());

            area = new JTextArea();
            area.setFont(SysInfo.getInstance().getTableViewFont());
            area.setEditable(false);
            area.setBackground(Color.lightGray);
            area.setMargin(new Insets(0, 5, 10, 5));
            pan = new JScrollPane(area);
            pan.setPreferredSize(new Dimension(450, 200));
            mainPanel.add(pan, BorderLayout.CENTER);

            // Two rows: the progress bar above, the buttons below.
            JPanel butPanel = new JPanel(new GridLayout(2, 1));
            JPanel buttonPanel = new JPanel();

            butPanel.add(buttonPanel);

            bar = new JProgressBar();
            bar.setPreferredSize(new Dimension(440, 20));
            bar.setStringPainted(true);
            buttonPanel.add(bar);

            buttonPanel = new JPanel();
            butPanel.add(buttonPanel);

            copy = new JButton("Copy to Clipboard");
            copy.addActionListener(this);
            // Enabled only once the task stops or is cancelled.
            copy.setEnabled(false);
            buttonPanel.add(copy);

            exit = new JButton("Stop");
            exit.addActionListener(this);

            buttonPanel.add(exit);

            updateRunningStatus();

            mainPanel.add(butPanel, BorderLayout.SOUTH);

            mainDialog.getContentPane().add(mainPanel);

            if (!isSuppressed) {
                mainDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                mainDialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Closing the window is refused with a beep until the exit button has
                        // become "Close".
                        if (running || !exit.getText().equals("Close")) {
                            Toolkit.getDefaultToolkit().beep();
                        } else {
                            e.getWindow().dispose();
                        }
                    }
                });
            }
            mainDialog.pack();
            mainDialog.setLocationRelativeTo(mainDialog.getOwner());
        }
    }


    /**
     * Handles the copy, close and stop buttons
     *
     * @param e  the button event
     */
    public void actionPerformed(ActionEvent e) {
        if (isSuppressed) {
            return;
        }

        // Action commands default to the button label, so these strings must match the labels. The
        // exit button switches from "Stop" to "Close".
        if (e.getActionCommand().equals("Copy to Clipboard")) {
            area.selectAll();
            area.copy();
            return;
        }

        if (e.getActionCommand().equals("Close")) {
            mainDialog.dispose();
            return;
        }

        if (e.getActionCommand().equals("Stop")) {
            // Set even when idle, so updateRunningStatus never later shows "Completed".
            cancelled = true;
            if (!running) {
                return;
            }
            ClarkRuntime.raiseStop();
            // The disabled Stop button is what isRunning uses to detect the cancel and switch to
            // cancelled mode.
            exit.setEnabled(false);
            running = false;
            return;
        }

    }


    /**
     * Gets the MainDialog attribute of the InformationDialog object
     *
     * @return    The MainDialog value
     */
    public JDialog getMainDialog() {
        return mainDialog;
    }


    /**
     * Appends a message to the text area, or stores it when no GUI is active
     *
     * @param message  the message text
     */
    public void addMessage(String message) {
        if (!ClarkRuntime.getRuntime().isGUIActive()) {
            output.add(new OutputMessage(null, message));
            return;
        }

        JTextArea targetArea = area;
        if (isSuppressed) {
            targetArea = auxArea;
        }

        synchronized (targetArea) {
            targetArea.append(message);
            // Keeps the end in view. An empty area plus an empty message would give -1, which
            // setCaretPosition rejects.
            targetArea.setCaretPosition(targetArea.getText().length() - 1);
        }
    }

    public String getMessageLog() {
        StringBuffer result = new StringBuffer();
        for (OutputMessage msg : output) {
            result.append(msg.getOutputMessage());
        }
        return result.toString();
    }

    /**
     * Prepares the dialog for a new task
     *
     * @param min  the progress bar minimum
     * @param max  the progress bar maximum
     */
    public void init(int min, int max) {
        if (isSuppressed) {
            return;
        }
        // Set even without a GUI, but never in suppressed mode.
        running = true;
        if (ClarkRuntime.getRuntime().isGUIActive()) {
            area.setText("");
            updateRunningStatus();
            bar.setMinimum(min);
            bar.setMaximum(max);
            bar.setValue(min);
        }
    }


    /**  Task has ended */
    public void stop() {
        if (isSuppressed) {
            return;
        }
        running = false;
        if (ClarkRuntime.getRuntime().isGUIActive()) {
            updateRunningStatus();
            copy.setEnabled(true);
            exit.setText("Close");
            exit.setEnabled(true);
        }
    }


    /**  Increment ProgressBar by one */
    public void incBar() {
        if (!ClarkRuntime.getRuntime().isGUIActive()) {
            return;
        }
        if (isSuppressed) {
            return;
        }
        // JProgressBar clamps values to its range, so extra increments stay at the maximum.
        int value = bar.getValue();
        value++;
        bar.setValue(value);
    }


    /**
     *  Increment ProgressBar by val
     *
     * @param val  the increment
     */
    public void incBar(int val) {
        if (!ClarkRuntime.getRuntime().isGUIActive()) {
            return;
        }
        if (isSuppressed) {
            return;
        }
        int value = bar.getValue();
        value += val;
        bar.setValue(value);
    }


    /**  Set the ProgressBar as running or complete */
    private void updateRunningStatus() {
        if (isSuppressed) {
            return;
        }
        if (running) {
            bar.setForeground(Color.red);
            bar.setString(null);
        } else if (!cancelled) {
            bar.setString("Completed");
            bar.setForeground(Color.green);
        }
    }


    /**
     * Gets the running attribute of the InformationDialog object
     *
     * @return    The Running value
     */
    public boolean isRunning() {
        if (isSuppressed || !ClarkRuntime.getRuntime().isGUIActive()) {
            // Suppressed or headless callers always see true, so polling loops cannot be stopped
            // through this dialog.
            return true;
        }
        if (!exit.isEnabled()) {
            // setInCancelledMode re-enables the button, so the cancel message is added only once.
            setInCancelledMode();
        }
        return running;
    }


    /**  Actions taken by the system when Operation cancelled by user! */
    private void setInCancelledMode() {
        running = false;
        exit.setText("Close");
        exit.setEnabled(true);
        this.addMessage("Operation cancelled by user!");
        bar.setValue(bar.getMaximum());
        bar.setForeground(Color.red);
        bar.setString("Cancelled");
        copy.setEnabled(true);
    }


    /**  Actions taken by the system when Task has Completed! */
    public void setInReadyMode() {
        // Unlike stop(), leaves the bar's colour and label as they are.
        running = false;
        exit.setText("Close");
        exit.setEnabled(true);
        bar.setValue(bar.getMaximum());

        copy.setEnabled(true);
    }


    /**
     * Redirects messages to another text area and disables this dialog
     *
     * @param alternativeArea  the text area receiving the messages
     */
    public void suppressInfo(JTextArea alternativeArea) {
        // Nothing here clears isSuppressed. From now on messages go to alternativeArea, and init,
        // stop, incBar and the buttons do nothing.
        this.auxArea = alternativeArea;
        this.isSuppressed = true;
    }
}
