/*
 * Shows the global SVG layout settings held by the SysInfo singleton (four margins, horizontal and
 * vertical node gaps, background colour and antialiasing) in a modal dialog and writes them back
 * only when OK passes validation. The constructor reads every value from SysInfo, and
 * actionPerformed handles the colour button, Cancel and OK. The colour choice lives only in the
 * button's background until OK copies it out, and Cancel simply disposes, leaving SysInfo as it
 * was.
 */
package clark.svg.defs;

import clark.editor.ClarkTextField;
import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This is the interface that displays all
 * settings available for the SVG layout
 */

public class SVGOptionsDialog extends JDialog implements ActionListener {

  /**
   * Gap inputs, accepted on OK only as integers from 0 to 100 inclusive.
   */
  private ClarkTextField hGapF;
  private ClarkTextField vGapF;

  /**
   * Its background holds the chosen background colour until OK stores it.
   */
  private JButton colBut;

  /**
   * Margin inputs; OK accepts any integer here, negative values included, with no range check.
   */
  private ClarkTextField leftF;
  private ClarkTextField rightF;
  private ClarkTextField topF;
  private ClarkTextField bottomF;

  private JCheckBox useAntialiseCh;

  SVGOptionsDialog(JDialog parent){
    super(parent, "Options", true); //modal
    this.getContentPane().setLayout(new BorderLayout());
    // Label and field pairs fill the two by four grid row by row: top and bottom in the first row,
    // left and right in the second.
    JPanel marginsPanel = new JPanel(new GridLayout(2, 4, 3, 3));
    marginsPanel.setBorder(BorderFactory.createTitledBorder("Margins"));

    Insets margins = SysInfo.getInstance().getSVGMargins();

    marginsPanel.add(new JLabel("Top: "));
    topF = new ClarkTextField();
    topF.setText("" + margins.top);
    marginsPanel.add(topF);
    marginsPanel.add(new JLabel("Bottom: "));
    bottomF = new ClarkTextField();
    bottomF.setText("" + margins.bottom);
    marginsPanel.add(bottomF);
    marginsPanel.add(new JLabel("Left: "));
    leftF = new ClarkTextField();
    leftF.setText("" + margins.left);
    marginsPanel.add(leftF);
    marginsPanel.add(new JLabel("Right: "));
    rightF = new ClarkTextField();
    rightF.setText("" + margins.right);
    marginsPanel.add(rightF);
    this.getContentPane().add(marginsPanel, BorderLayout.NORTH);

    //Now the general options panel
    JPanel optPanel = new JPanel(new GridLayout(3, 2, 3, 3));
    optPanel.add(new JLabel("Nodes H gap: "));
    optPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    hGapF = new ClarkTextField();
    hGapF.setText("" + SysInfo.getInstance().getSVGHGap());
    optPanel.add(hGapF);

    optPanel.add(new JLabel("Nodes V gap: "));
    vGapF = new ClarkTextField();
    vGapF.setText("" + SysInfo.getInstance().getSVGVGap());
    optPanel.add(vGapF);

    optPanel.add(new JLabel("Background: "));

    colBut = new JButton("Select");
    colBut.setBackground(SysInfo.getInstance().getSVGBGColor());
    colBut.addActionListener(this);
    optPanel.add(colBut);
    this.getContentPane().add(optPanel, BorderLayout.CENTER);

    //The bottom:
    JPanel bottomPanel = new JPanel(new GridLayout(2, 1, 0, 0));
    // Preselected from the current SysInfo flag; its state is stored only on OK.
    useAntialiseCh = new JCheckBox("Use antialising (smoothing)", SysInfo.getInstance().isSVGAntialise());
    JPanel buffPan = new JPanel();
    buffPan.add(useAntialiseCh);
    bottomPanel.add(buffPan);

    JPanel buttons = new JPanel();
    JButton okBut = new JButton("OK");
    okBut.addActionListener(this);
    buttons.add(okBut);

    JButton noBut = new JButton("Cancel");
    noBut.addActionListener(this);
    buttons.add(noBut);
    bottomPanel.add(buttons);
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);

    pack();
    this.setLocationRelativeTo(parent);

  }

  public void actionPerformed(ActionEvent e){
    //color
    if (e.getActionCommand().equals("Select")) {
      Color col = ((JButton) e.getSource()).getBackground();
      Color newCol = JColorChooser.showDialog(this, "Choose a color", col);
      // A null colour means the chooser was cancelled, so the button keeps its old colour.
      if (newCol == null || newCol.equals(col))
        return;
      ((JButton) e.getSource()).setBackground(newCol);
      // Returns so a colour pick never falls through to the OK or Cancel handling.
      return;
    }
    if (e.getActionCommand().equals("Cancel")) {
      // Nothing is written on Cancel, so all edits, including a picked colour, are discarded.
      dispose();
      return;
    }

    if (e.getActionCommand().equals("OK")) {

      try {
//hgap
        if (hGapF.getText().trim().length() == 0)
          throw new Exception("No value supplied for horizonal gap. Expected integer in the range (0-100)!");

        // The trim only serves the emptiness test; parseInt gets the raw text, so surrounding
        // spaces or letters throw a NumberFormatException whose own message is shown, for example
        // for "5 ".
        int hGap = Integer.parseInt(hGapF.getText());
        if (hGap > 100)
          throw new Exception("Horizonal gap value too big. Expected integer in the range (0-100)!");
        if (hGap < 0)
          throw new Exception("Horizonal gap value too small. Expected integer in the range (0-100)!");
//vgap
        if (vGapF.getText().trim().length() == 0)
          throw new Exception("No value supplied for vertical gap. Expected integer in the range (0-100)!");

        int vGap = Integer.parseInt(vGapF.getText());
        if (vGap > 100)
          throw new Exception("Vertical gap value too big. Expected integer in the range (0-100)!");
        if (vGap < 0)
          throw new Exception("Vertical gap value too small. Expected integer in the range (0-100)!");

//margins
        int topB;
        // Each margin parse is wrapped so the message names the margin that failed.
        try {
          topB = Integer.parseInt(topF.getText());
        }catch(Exception ine){
          throw new Exception("Invalid integer value for a top margin!");
        }
        int bottomB;
        try {
          bottomB = Integer.parseInt(bottomF.getText());
        }catch(Exception ine){
          throw new Exception("Invalid integer value for a bottom margin!");
        }
        int leftB;
        try {
          leftB = Integer.parseInt(leftF.getText());
        }catch(Exception ine){
          throw new Exception("Invalid integer value for a left margin!");
        }
        int rightB;
        try {
          rightB = Integer.parseInt(rightF.getText());
        }catch(Exception ine){
          throw new Exception("Invalid integer value for a right margin!");
        }

        // Every parse and range check above runs before this first setter, so an input rejected by
        // them leaves SysInfo unchanged; the arguments follow the order top, left, bottom, right.
        SysInfo.getInstance().setSVGMargins(topB, leftB, bottomB, rightB);
        //The rest
        SysInfo.getInstance().setSVGHGap(hGap);
        SysInfo.getInstance().setSVGVGap(vGap);
        SysInfo.getInstance().setSVGAntialise(useAntialiseCh.isSelected());

      }
      catch (Exception ex) {
        // On any error the dialog stays open with the message, and the colour below is not stored.
        JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Value",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      // Stored outside the try, so it is applied only after all other settings were accepted.
      SysInfo.getInstance().setSVGBGColor(colBut.getBackground());
      dispose();
      return;
    }


  }

}
