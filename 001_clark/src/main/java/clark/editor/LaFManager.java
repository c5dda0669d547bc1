package clark.editor;

import clark.common.ClarkRuntime;
import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Look&Feel manager, helps choose and bring up Look&Feel ...
 * Currently supports installed L&Fs of machine, NOT YET the ones that Swing
 * claims to support
 *
 */
public class LaFManager extends JDialog
                         implements ActionListener{

  private UIManager.LookAndFeelInfo[] allLaFs;

  /**
   * index of chosen L&F; -1 nothing chosen
   */
  private int chosenIndex = -1;

  /**
   * Creates a new Look&Feel manager; the matching system components
   * (together with their installation status) are displayed
   */
  public LaFManager() {
    super(ClarkEditor.clarkFrame, "Look & Feel Manager", true);
    // retrieve information regarding all installed L&F
    this.allLaFs = UIManager.getInstalledLookAndFeels();

    // With no L&Fs the dialog stays empty, and setVisible shows a message instead of opening it.
    if (allLaFs == null || allLaFs.length == 0) {
      return;
    }

    JPanel allPanel = new JPanel(new GridLayout(allLaFs.length, 1, 5, 5));
    allPanel.setBorder(BorderFactory.createTitledBorder("Select Look & Feel"));
    ButtonGroup bg = new ButtonGroup();

    // get current L&F
    String currentLaF = UIManager.getLookAndFeel().getName();

    for (int i = 0; i < allLaFs.length; i++) {
      // The radio button starts selected when its name matches the active L&F, but chosenIndex
      // stays -1 until the user clicks one.
      JRadioButton but = new JRadioButton(allLaFs[i].getName(),
          currentLaF.equals(allLaFs[i].getName())
          );

      // notify user if laf not supported
      but.setEnabled(isAvailableLookAndFeel(allLaFs[i].getClassName()));

      but.addActionListener(this);
      bg.add(but);
      allPanel.add(but);
    } // for

    JPanel buttonPanel = new JPanel();

    JButton applyBut = new JButton("Apply");
    this.getRootPane().setDefaultButton(applyBut);
    applyBut.addActionListener(this);
    buttonPanel.add(applyBut);

    JButton closeBut = new JButton("Close");
    closeBut.addActionListener(this);
    buttonPanel.add(closeBut);

    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add(allPanel, BorderLayout.NORTH);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    this.pack();
    this.setSize(200, this.getHeight());
    this.setLocationRelativeTo(this.getOwner());
  } // constructor

  /**
   * open dialog window
   * @param visible flag for visibility
   */
  public void setVisible(boolean visible) {
    if (!visible) {
      super.setVisible(visible);
    }
    else if (this.allLaFs == null || this.allLaFs.length == 0) {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
          "No Look&Feel schemes available!"
          );
    }
    else {
      super.setVisible(true);
    }
  } // setVisible

  /**
   * implementation of action listener interface
   * @param e Selected action (command)
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    if (command.equals("Close")) {
      this.dispose();
      return;
    }

    if (command.equals("Apply")) {
      if (chosenIndex == -1) { // do nothing
        return;
      }

      this.updateLookAndFeel(allLaFs[chosenIndex]);
      return;
    } // apply

    // else only radio buttons activated, detect which one
    for (int i = 0; i < allLaFs.length; i++) {
      if (allLaFs[i].getName().equals(command)) {
        chosenIndex = i;
        return; // done
      }
    } // for i
  } // actionPerformed

  /**
   * checks if L&F (given as full class name) is installed in machine.
   * @param laf L&F class (full name)
   * @return true if JRE/VM supports it, false otherwise
   */
  public static boolean isAvailableLookAndFeel(String laf) {
    try {
      Class lnfClass = Class.forName(laf);
      // Any failure, such as a missing class, a failed instantiation or a wrong type, counts as
      // unavailable.
      LookAndFeel newLAF = (LookAndFeel)lnfClass.newInstance();
      return newLAF.isSupportedLookAndFeel();
    }

    catch (Exception e) { // If ANYTHING weird happens, return false
      return false;
    }

  } // isAvailableLookAndFeel

  /**
   * sets the desired L&F to application and system information (independent of
   * ClarkRuntime)
   * @param laf info of the L&F to apply
   */
  private void updateLookAndFeel(UIManager.LookAndFeelInfo laf) {
    LookAndFeel currentLaF = UIManager.getLookAndFeel();
    // Re-applying the active L&F, matched by name, does nothing.
    if (currentLaF != null && currentLaF.getName().equals(laf.getName())) {
      return; // no updates
    }

    // else check if reverting to system laf...
    if (UIManager.getSystemLookAndFeelClassName().
       equals(allLaFs[chosenIndex].getClassName())) {
      SysInfo.getInstance().updateLookAndFeel(null);
    }
    else { // not system L&F
      SysInfo.getInstance().updateLookAndFeel(allLaFs[chosenIndex].getClassName());
    }

    // A failed switch is only logged; the current L&F stays in place.
    try {
      UIManager.setLookAndFeel(laf.getClassName());
      // refresh the components of the main frame
      SwingUtilities.updateComponentTreeUI(ClarkEditor.clarkFrame);
    }
    catch (Exception ex) {
      ClarkRuntime.getRuntime().logMessage("Failed loading L&F: " + laf.getClassName());
    }
  } // updateLookAndFeel


} // class LaFManager
