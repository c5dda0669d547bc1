/*
 * Modal dialog for the six editor colors: tag, text, attribute, comment, text background and tree
 * background. The working fields start from SysInfo's current values. Each Change button opens a
 * color chooser and updates both its field and the button's background. OK compares the fields
 * with SysInfo and applies them only if at least one differs. Reset loads fixed defaults into the
 * fields only, Cancel discards everything, and Color Schemes opens ColorSchemeEditor on top of
 * this dialog.
 */
package clark.editor.ColorManagement;

import clark.editor.ClarkEditor;
import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VisualsManager extends JDialog
    implements ActionListener{

  /**
   * Each button's background mirrors the working color of the same name, so the dialog shows
   * pending changes before OK.
   */
  JButton tagColor;
  JButton textColor;
  JButton attrColor;
  JButton commColor;
  JButton textBgColor;
  JButton treeBgColor;

  JLabel tagLabel;
  JLabel textLabel ;
  JLabel attrLabel ;
  JLabel commLabel ;
  JLabel textBgLabel;
  JLabel treeBgLabel;

  /**
   * Field initializers run before the constructor body, so the buttons below are painted with the
   * colors SysInfo holds when the dialog opens.
   */
  Color tagC = SysInfo.getInstance().getTagColor();
  Color textC = SysInfo.getInstance().getTextColor();
  Color attrC = SysInfo.getInstance().getAttrColor();
  Color commC = SysInfo.getInstance().getCommentColor();
  Color textBgC = SysInfo.getInstance().getTextBgColor();
  Color treeBgC = SysInfo.getInstance().getTreeBgColor();

  /**
   * Set to true by OK only when at least one color differed from SysInfo; it stays false after
   * Cancel, so callers can read it to decide whether to refresh.
   */
  public boolean ok = false;
  public VisualsManager(){
    super(ClarkEditor.clarkFrame,"Visuals manager",true);
    getContentPane().setLayout(new BorderLayout());

    // Six rows, each pairing a label with its Change button.
    JPanel colorsPanel = new JPanel(new GridLayout(6,2,15,5));
    colorsPanel.setBorder(BorderFactory.createTitledBorder("Colors Info"));

    tagLabel = new JLabel("Tag Color");
    colorsPanel.add(tagLabel);
    tagColor = new JButton("Change");
    // Every color button shows "Change", so each gets a distinct action command for
    // actionPerformed to tell them apart.
    tagColor.setActionCommand("Tag Color");
    tagColor.addActionListener(this);
    tagColor.setBackground(tagC);
    colorsPanel.add(tagColor);

    textLabel = new JLabel("Text Color");
    colorsPanel.add(textLabel);
    textColor = new JButton("Change");
    textColor.setActionCommand("Text Color");
    textColor.addActionListener(this);
    textColor.setBackground(textC);
    colorsPanel.add(textColor);

    attrLabel = new JLabel("Attribute Color");
    colorsPanel.add(attrLabel);
    attrColor = new JButton("Change");
    attrColor.setActionCommand("Attribute Color");
    attrColor.addActionListener(this);
    attrColor.setBackground(attrC);
    colorsPanel.add(attrColor);

    commLabel = new JLabel("Comment Color");
    colorsPanel.add(commLabel);
    commColor = new JButton("Change");
    commColor.setActionCommand("Comment Color");
    commColor.addActionListener(this);
    commColor.setBackground(commC);
    colorsPanel.add(commColor);

    textBgLabel = new JLabel("Text Background");
    colorsPanel.add(textBgLabel);
    textBgColor = new JButton("Change");
    textBgColor.setActionCommand("Text Background Color");
    textBgColor.addActionListener(this);
    textBgColor.setBackground(textBgC);
    colorsPanel.add(textBgColor);

    treeBgLabel = new JLabel("Tree Background");
    colorsPanel.add(treeBgLabel);
    treeBgColor = new JButton("Change");
    treeBgColor.setActionCommand("Tree Background Color");
    treeBgColor.addActionListener(this);
    treeBgColor.setBackground(treeBgC);
    colorsPanel.add(treeBgColor);

    getContentPane().add("Center", colorsPanel);

    JPanel temp = new JPanel();
    JButton buttonOK = new JButton("OK");
    buttonOK.setDefaultCapable(true);
    getRootPane().setDefaultButton(buttonOK);
    buttonOK.addActionListener(this);
    temp.add(buttonOK);
    JButton b = new JButton("Reset");
    b.addActionListener(this);
    temp.add(b);
    b = new JButton("Cancel");
    b.addActionListener(this);
    temp.add(b);
    b = new JButton("Color Schemes"); b.addActionListener(this);
    temp.add(b);
    getContentPane().add("South", temp);

    pack();
    
    setLocationRelativeTo(getOwner());

  }

  public void actionPerformed(ActionEvent e){
    if (e.getActionCommand().equals("OK")){
      // Computed before updateColors runs, because afterwards SysInfo would already match the
      // fields and every comparison would be equal.
      ok =  (!tagC.equals(SysInfo.getInstance().getTagColor())) ||
            (!textC.equals(SysInfo.getInstance().getTextColor())) ||
            (!attrC.equals(SysInfo.getInstance().getAttrColor())) ||
            (!commC.equals(SysInfo.getInstance().getCommentColor())) ||
            (!textBgC.equals(SysInfo.getInstance().getTextBgColor())) ||
            (!treeBgC.equals(SysInfo.getInstance().getTreeBgColor()));
      // A changed tree background is pushed to the open tree desktop directly, apart from the
      // SysInfo update.
      if (!treeBgC.equals(SysInfo.getInstance().getTreeBgColor())){
        ClarkEditor.clarkFrame.treeDesktop.updateTreeBgColor(treeBgC);
      }
      // One call stores all six colors, including unchanged ones, whenever any of them differs.
      if (ok) SysInfo.getInstance().updateColors(tagC, textC, attrC, commC, textBgC, treeBgC);
      dispose();
    } else if (e.getActionCommand().equals("Reset")){
      // Only the working fields and buttons change here. SysInfo is updated on OK, so Reset
      // followed by Cancel leaves the colors as they were.
      tagC = Color.blue;
      textC = Color.black;
      attrC = Color.green;
      textBgC = Color.lightGray;
      treeBgC = Color.white;
      commC = Color.gray;
      tagColor.setBackground(tagC);
      textColor.setBackground(textC);
      attrColor.setBackground(attrC);
      textBgColor.setBackground(textBgC);
      treeBgColor.setBackground(treeBgC);
      commColor.setBackground(commC);
    } else if (e.getActionCommand().equals("Cancel")){
      dispose();
    } else if (e.getActionCommand().equals("Tag Color")){
      // JColorChooser.showDialog returns null when the chooser is cancelled; the old color is then
      // kept.
      Color t = JColorChooser.showDialog(
                             this,
                             "Choose tag color",
                             tagC);
      if (t != null){
        tagC = t;
        tagColor.setBackground(tagC);
      }
    } else if (e.getActionCommand().equals("Text Color")){
      Color t = JColorChooser.showDialog(
                             this,
                             "Choose text color",
                              textC);
      if (t != null) {
        textC = t;
        textColor.setBackground(textC);
      }
    } else if (e.getActionCommand().equals("Attribute Color")){
       Color t = JColorChooser.showDialog(
                             this,
                             "Choose attribute value color",
                             attrC);
      if (t != null) {
        attrC = t;
        attrColor.setBackground(attrC);
      }
    } else if (e.getActionCommand().equals("Comment Color")){
       Color t = JColorChooser.showDialog(
                             this,
                             "Choose comments color",
                             commC);
      if (t != null) {
        commC = t;
        commColor.setBackground(commC);
      }
    } else if (e.getActionCommand().equals("Text Background Color")){
      Color t = JColorChooser.showDialog(
                              this,
                              "Choose background color",
                              textBgC);
      if (t != null) {
        textBgC = t;
        textBgColor.setBackground(textBgC);
      }
    } else if (e.getActionCommand().equals("Tree Background Color")){
      Color t = JColorChooser.showDialog(
                              this,
                              "Choose background color",
                              treeBgC);
      if (t != null) {
        treeBgC = t;
        treeBgColor.setBackground(treeBgC);
      }
    } else if (e.getActionCommand().equals("Color Schemes")){
      // The scheme editor is modal and saves through its own OK, so scheme changes persist even if
      // this dialog is later cancelled.
      ColorSchemeEditor editor = new ColorSchemeEditor(this);
      editor.setVisible(true);
    }
}
}
