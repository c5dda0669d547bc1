/*
 * A modal dialog shows the JVM's free, used and total heap in kilobytes, with used computed as
 * total minus free, and offers a garbage-collection button. The constructor starts a background
 * thread that refreshes the labels each second while the dialog is visible. Setting updater to
 * null, on Close or on hiding, ends that thread after its current sleep.
 */
package clark.editor;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*****************************************************************************

     Description:
          Class MemoryStatus is a dialog showing the free, used
     and total memory of the JVM.

*****************************************************************************/
public class MemoryStatus
		extends javax.swing.JDialog
		implements java.awt.event.ActionListener, Runnable {

	private JLabel freeStat, usedStat, totalStat;
	private Thread updater;

	public MemoryStatus() {
		super(ClarkEditor.clarkFrame, "Memory Status", true);
		getContentPane().setLayout(new java.awt.BorderLayout());

		JPanel statPanel = new JPanel(new java.awt.GridLayout(3, 2, 3, 3));
		statPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Memory Info"));
		statPanel.add(new JLabel("Free Memory Size : "));
		freeStat = new JLabel();
		statPanel.add(freeStat);
		JLabel usedLabel = new JLabel("Used Memory Size : ");
		usedLabel.setForeground(java.awt.Color.red);
		statPanel.add(usedLabel);
		usedStat = new JLabel();
		usedStat.setForeground(java.awt.Color.red);
		statPanel.add(usedStat);
		statPanel.add(new JLabel("Total Memory Size : "));
		totalStat = new JLabel();
		statPanel.add(totalStat);

		getContentPane().add(statPanel, "Center");

		JPanel buttons = new JPanel();
		JButton runGCBut = new JButton("Run Garbage Collector");
		runGCBut.addActionListener(this);
		buttons.add(runGCBut);
		JButton closeBut = new JButton("Close");
		closeBut.addActionListener(this);
		buttons.add(closeBut);
		// Filling the labels before pack() lets the dialog be sized for real values rather than
		// empty text.
		refreshData();
		getContentPane().add(buttons, "South");
		pack();
		setLocationRelativeTo(getOwner());

		// Started last, after the labels exist, because run() calls refreshData on them.
		updater = new Thread(this);
		updater.start();
	}

	private void refreshData() {
		long freeM = Runtime.getRuntime().freeMemory() / 1024;
		long totalM = Runtime.getRuntime().totalMemory() / 1024;
		freeStat.setText("" + freeM + "  KB");
		usedStat.setText("" + (totalM - freeM) + "  KB");
		totalStat.setText("" + totalM + "  KB");
	}

	private void runGC() {

		ClarkEditor.clarkFrame.setStatus("Running Garbage Collection");
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
		// and again, in case
		Runtime.getRuntime().gc();
		refreshData();
		ClarkEditor.clarkFrame.clearStatus();
	}

	public void actionPerformed(java.awt.event.ActionEvent event) {
		if (event.getActionCommand().equals("Close")) {
			updater = null;
			dispose();
			return;
		}
		if (event.getActionCommand().equals("Run Garbage Collector")) {
			runGC();
			refreshData();
			return;
		}
	}

	/**
	 * Hiding clears updater so the refresh thread exits; showing the dialog again does not start a
	 * new one.
	 */
	public void setVisible(boolean vis) {
		super.setVisible(vis);
		if (!vis) {
			updater = null;
		}
	}

	public void run() {
		// The field is re-read on each pass, and an interrupt during sleep also ends the loop
		// through break.
		while (updater != null) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				break;
			}
			// Before first display the thread keeps sleeping without refreshing.
			if (!isVisible()) {
				continue;
			}
			refreshData();
		}
	}
}
