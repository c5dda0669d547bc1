package clark.extract;

import clark.editor.ClarkEditor;
import clark.info.SysInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * A modal viewer or editor for one cell. showx blocks and returns the text, or null.
 */
public class CellViewDialog extends JDialog implements ActionListener {

  // Text area for the cell text
  private ATextArea area;

  // Cell text
  private String cellText;

  // Whether the text can be edited and returned
  private boolean retres;

  public CellViewDialog(JDialog owner, String val, String title, boolean retres) {
    super(owner, title, true);
	this.retres = retres;
    cellText = val;
  }

  public CellViewDialog (String val, String title, boolean retres) {
    super(ClarkEditor.clarkFrame, title, true);
    this.retres = retres;
    cellText = val;
  }

  // Respond to action events (button clicks)

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("Update")) {
      cellText = area.getText();
      // Sending WINDOW_CLOSING first lets window listeners run before dispose.
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      dispose();
      return;
    } else if(e.getActionCommand().equals("Close")) {
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));     
      dispose();
      return;
    }
  }

  /**
   * Must run before any button click, because actionPerformed reads the area built here.
   */
  public String showx() {

    area = new ATextArea(cellText);  // text area for showing user the text

    // Initialize view

    area.setFont(SysInfo.getInstance().getTextWindowFont());
    // Cleared so that Close or the window's close box returns null. Only Update stores the text
    // again.
    cellText = null;
    area.setLineWrap(true);
	if (!retres) area.setEditable(false);
    area.setBackground(new Color(0xff, 0xfb, 0xda));
    area.setMargin(new Insets(0, 5, 0, 10));
    JScrollPane pan = new JScrollPane(area);
    pan.setPreferredSize(new Dimension(400, 100));
    getContentPane().add("Center", pan); // add text area to dialog window

    JButton but;
	if (!retres) but = new JButton("Close");
	else but = new JButton("Update");
    but.addActionListener(this);
    getRootPane().setDefaultButton(but); // make return key activate button
    getContentPane().add("South", but);
    pack();
    setLocationRelativeTo(getOwner()); // put dialog on top of "owner" frame
    but.requestFocus(); // make return key be activated at this point
    // A modal dialog blocks here until it is disposed, so cellText already holds the result.
    super.setVisible(true);
	return cellText;
  }
}
