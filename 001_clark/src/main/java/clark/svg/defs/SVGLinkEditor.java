/*
 * Runs a modal dialog that edits one LayoutLinkRec: the constructor fills the colour button,
 * width, deviation and two XPath combo boxes from the record, and every button or field action
 * goes through actionPerformed. OK calls updateRule, which validates both expressions, clamps the
 * numbers, copies changed values into the record and clears editedRec when nothing changed. Cancel
 * or closing the window clears it as well. The caller reads the outcome from getResult after the
 * dialog closes, where null means cancelled or unchanged. Meanwhile constructLinkShape redraws a
 * small arc preview from the current, unsaved inputs.
 */
package clark.svg.defs;

import clark.common.ClarkComboBox;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.svg.layout.LayoutLinkRec;
import clark.svg.shapes.SVGArc;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This is the editor of a layout link.
 */

public class SVGLinkEditor extends JDialog implements ActionListener {

  /** The current link being edited. */
  private LayoutLinkRec editedRec;

  /**
   * The inputs start from the record's values and only updateRule writes their contents back into
   * it, so edits stay local until OK succeeds.
   */
  private ClarkTextField strokeWidthF;
  private JButton strokeBut;
  private JLabel monitor;
  private ClarkComboBox targetF;
  private ClarkComboBox referenceF;
  private ClarkTextField deviationF;

  /**
   * Set at the end of the constructor, just before the first preview; actionPerformed redraws only
   * once it is true.
   */
  private boolean shown = false;

  /**
   * Constructs a new layout link editor.
   * @param rec the link to edit.
   * @param parent the owner dialog.
   */
  public SVGLinkEditor(LayoutLinkRec rec, JDialog parent) {
    super(parent, "Layout Link Editor", true);
    this.editedRec = rec;

    getContentPane().setLayout(new BorderLayout());

    JPanel previewPanel = new JPanel();
    previewPanel.setBorder(BorderFactory.createTitledBorder("Preview"));

    monitor = new JLabel(" ");
    monitor.setPreferredSize(new Dimension(70, 50));
    previewPanel.add(monitor);

    getContentPane().add(previewPanel, BorderLayout.NORTH);

    JPanel mainPanel = new JPanel(new GridLayout(4, 1, 3, 3));

    JPanel graphPan = new JPanel();

    graphPan.add(new JLabel("Color :  "));
    strokeBut = new JButton("Select");
    strokeBut.setBackground(rec.stroke);
    strokeBut.addActionListener(this);
    graphPan.add(strokeBut);

    graphPan.add(new JLabel(" Width : "));
    strokeWidthF = new ClarkTextField(3);
    strokeWidthF.setText("" + rec.strokeWidth);
    strokeWidthF.addActionListener(this);
    graphPan.add(strokeWidthF);

    graphPan.add(new JLabel(" Deviation [-50, 50] : "));
    deviationF = new ClarkTextField(4);
    deviationF.setText("" + rec.curveParam);
    deviationF.addActionListener(this);
    graphPan.add(deviationF);
    graphPan.add(new JLabel("%"));

    mainPanel.add(graphPan);


    /*
     * The targets expression
     */
    JPanel targetsPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
    targetsPan.add(new JLabel("Targets : "));
    targetF = new ClarkComboBox();
    targetF.setPreferredSize(new Dimension(300, 25));
    targetF.setText(rec.targetDef);
    targetsPan.add(targetF);

    mainPanel.add(targetsPan);

    /*
     * The reference expression
     */
    JPanel refsPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
    refsPan.add(new JLabel("Reference : "));
    referenceF = new ClarkComboBox();
    referenceF.setPreferredSize(new Dimension(300, 25));
    referenceF.setText(rec.referenceDef);
    refsPan.add(referenceF);

    mainPanel.add(refsPan);

    JPanel buttons = new JPanel();
    JButton okButton = new JButton("OK");
    okButton.addActionListener(this);
    buttons.add(okButton);

    JButton noButton = new JButton("Cancel");
    noButton.addActionListener(this);
    buttons.add(noButton);

    mainPanel.add(buttons);

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    pack();
    this.setLocationRelativeTo(getOwner());
    // Closing the window is routed through the Cancel path, so it also clears editedRec;
    // DO_NOTHING_ON_CLOSE below stops Swing from hiding the dialog by itself.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        SVGLinkEditor.this.actionPerformed(new ActionEvent(we.getSource(),
          ActionEvent.ACTION_PERFORMED,
          "Cancel"));
      }
    });
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    this.shown = true;
    constructLinkShape();
  }

  public void actionPerformed(ActionEvent e) {
    //cancel
    if (e.getActionCommand().equals("Cancel")) {
      dispose();
      // Clearing the record makes getResult report null, the same as an OK with nothing changed.
      editedRec = null;
      return;
    }
    //ok
    else if (e.getActionCommand().equals("OK")) {
      try {
        updateRule();
      }
      catch (Exception ex) {
        // The dialog stays open on a validation error so the user can correct the input; the
        // message is the one built by updateRule.
        JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Link", JOptionPane.ERROR_MESSAGE);
        return;
      }

      dispose();
      return;
    }
    //color
    else if (e.getActionCommand().equals("Select")) {
      Color col = ((JButton) e.getSource()).getBackground();
      Color newCol = JColorChooser.showDialog(this, "Choose a color", col);
      // A null colour means the chooser was cancelled; in that case, or when the colour is
      // unchanged, no redraw is needed.
      if (newCol == null || newCol.equals(col))
        return;
      ((JButton) e.getSource()).setBackground(newCol);
    }
    // Reached after a colour change or any other command, such as one from the width or deviation
    // field, so the preview follows the inputs.
    if (shown)
      constructLinkShape();
  }

  /**
   * Returns the edited link.
   * @return the link. null if the action was cancelled or nothing was modified.
   */
  public LayoutLinkRec getResult() {
    return editedRec;
  }

  /**
   * Updates the internal link according to components settings
   * @return if the link has been modified.
   */
  private boolean updateRule() throws Exception {
    // Blank checks use the trimmed text, but the untrimmed text is what gets compiled and stored.
    if (targetF.getText().trim().length() == 0)
      throw new Exception("No targets expression supplied!");
    if (referenceF.getText().trim().length() == 0)
      throw new Exception("No reference expression supplied!");

    GeneralNode gn;

    //validate targets; 1 is the node-set return type
    try {
      gn = MainXPath.compile(targetF.getText());
      // A wrong return type is thrown inside the try, so the catch below rewraps it, giving for
      // example "Invalid targets expression:\nExpression does not return a node-set!".
      if (gn.getReturnType() != 1) {
        throw new Exception("Expression does not return a node-set!");
      }
    }
    catch (Exception pe) {
      throw new Exception("Invalid targets expression:\n" + pe.getMessage());
    }

    //validate reference
    try {
      gn = MainXPath.compile(referenceF.getText());
      if (gn.getReturnType() != 1) {
        throw new Exception("Expression does not return a node-set!");
      }
    }
    catch (Exception pe) {
      throw new Exception("Invalid reference expression:\n" + pe.getMessage());
    }
    // Unparsable width keeps the default 2, and the result always lies in 0..15, so the byte cast
    // below cannot overflow; for example "20" becomes 15, "-3" becomes 2 and "abc" stays 2.
    int newStrokeWidth = 2;
    try {
      newStrokeWidth = Integer.parseInt(strokeWidthF.getText());
      if (newStrokeWidth > 15)
        newStrokeWidth = 15;
      if (newStrokeWidth < 0)
        newStrokeWidth = 2;
    }
    catch (Exception e) {
    }

    // Unparsable deviation keeps 20; parsed values are clamped to [-50, 50], so "-80" becomes -50.
    int newDeviation = 20;
    try {
      newDeviation = Integer.parseInt(deviationF.getText());
      if (newDeviation > 50)
        newDeviation = 50;
      if (newDeviation < -50)
        newDeviation = -50;
    }
    catch (Exception e) {
    }

    // Each value is compared before it is written, so modif is true only if at least one input
    // really differs from the record.
    boolean modif = false;

    if (!editedRec.stroke.equals(strokeBut.getBackground())) {
      editedRec.stroke = strokeBut.getBackground();
      modif = true;
    }

    if (editedRec.strokeWidth != newStrokeWidth) {
      editedRec.strokeWidth = (byte) newStrokeWidth;
      modif = true;
    }

    if (!targetF.getText().equals(editedRec.targetDef)) {
      editedRec.targetDef = targetF.getText();
      modif = true;
    }

    if (!referenceF.getText().equals(editedRec.referenceDef)) {
      editedRec.referenceDef = referenceF.getText();
      modif = true;
    }

    if (editedRec.curveParam != newDeviation) {
      editedRec.curveParam = newDeviation;
      modif = true;
    }

    // Dropping the record when nothing changed makes getResult return null, telling the caller
    // there is nothing to update.
    editedRec = modif ? editedRec : null;

    return modif;
  }

  /**
   * Reconstructs the monitor part according to displays settings
   */
  private void constructLinkShape() {

    // Same clamping as updateRule, but corrected values are written back into the fields, and
    // unparsable text falls back to the record's stored value instead of 2 or 20.
    int strokeWidth = editedRec.strokeWidth;
    try {
      strokeWidth = Integer.parseInt(strokeWidthF.getText());
      if (strokeWidth > 15) {
        strokeWidth = 15;
        strokeWidthF.setText("15");
      }
      if (strokeWidth < 0) {
        strokeWidth = 2;
        strokeWidthF.setText("2");
      }
    }
    catch (Exception e) {
      strokeWidthF.setText("" + strokeWidth);
    }

    int divVal = editedRec.curveParam;
    try {
      divVal = Integer.parseInt(deviationF.getText());
      if (divVal > 50){
        divVal = 50;
        deviationF.setText("50");
      }
      if (divVal < -50) {
        divVal = -50;
        deviationF.setText("-50");
      }
    }
    catch (Exception e) {
      deviationF.setText("" + divVal);
    }

    // The arc runs from the lower left to the upper right of the label, inset by 10 pixels; at the
    // preferred 70 by 50 size that is (10, 40) to (60, 10), bent by the deviation percentage.
    SVGArc newArc = new SVGArc(10, monitor.getHeight() - 10, monitor.getWidth() - 10, 10, divVal);

    newArc.stroke = strokeWidth;
    // The colour comes from the button, not the record, so the preview shows the chosen but
    // unsaved colour.
    newArc.col = strokeBut.getBackground();

    BufferedImage img = new BufferedImage(monitor.getWidth(), monitor.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D g = (Graphics2D) img.getGraphics();
    if (SysInfo.getInstance().isSVGAntialise())
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Background and antialiasing follow the global SVG settings in SysInfo, so the preview
    // matches the layout's look.
    g.setColor(SysInfo.getInstance().getSVGBGColor());
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    newArc.draw(g);

    monitor.setIcon(new ImageIcon(img));

  }

}
