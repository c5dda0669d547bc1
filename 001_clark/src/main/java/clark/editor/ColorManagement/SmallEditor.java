/*
 * Modal dialog for editing one rule's expression and color. The constructor fills the fields from
 * the given scheme line, or with empty text and blue when line is negative. showDialog blocks
 * until the dialog is disposed and then reports whether a change was accepted. On OK with a real
 * change, the text must be non-blank and must compile. The trimmed text and chosen color then
 * replace oldText and oldColor, which getNewText and getNewColor return.
 */
package clark.editor.ColorManagement;

import clark.editor.ClarkTextField;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SmallEditor extends JDialog implements ActionListener{  
  /**
   * These hold the starting values, and after a confirmed OK the accepted ones; the getters return
   * whichever is current.
   */
  String oldText;
  Color oldColor;
  ClarkTextField text;
  JButton colBut;
  /**
   * Stays false on Cancel, on closing the window, or on OK with nothing changed, so the caller
   * leaves the rule as it was.
   */
  boolean confirmed = false;
  SmallEditor(JDialog parent, ColorScheme cs, int line){
    super(parent, "", true);
    JPanel mainPanel = new JPanel(new BorderLayout());
    JPanel center = new JPanel(new GridLayout(4,1,2,2));
    center.add(new JLabel("XPath Expression:"));
    // cs may be null only when line is negative, because it is read only in this branch.
    if (line >= 0) {
      oldText = cs.getXPath(line);
      oldColor = cs.getColor(line);
    } else {
      oldText = "";
      oldColor = Color.blue;
    }
    text = new ClarkTextField(oldText);
    center.add(text);
    center.add(new JLabel("Color:"));
    colBut = new JButton("Select");
    colBut.setBackground(oldColor);
    colBut.addActionListener(this);
    center.add(colBut);
    JPanel buttons = new JPanel();
    JButton okEdBut = new JButton("OK");
    okEdBut.addActionListener(this);
    buttons.add(okEdBut);
    JButton cancelEdBut = new JButton("Cancel");
    cancelEdBut.addActionListener(this);
    buttons.add(cancelEdBut);
    mainPanel.add(center, "Center");
    mainPanel.add(buttons, "South");
    getContentPane().add(mainPanel);
    pack();
    setSize(300, getHeight());
    setLocationRelativeTo(parent);    
  }  
  /**
   * setVisible blocks here because the dialog is modal, so confirmed is read only after OK or
   * Cancel has disposed it.
   */
  public boolean showDialog(){
    setVisible(true);
    return confirmed;
  }
  public Color getNewColor(){
    return oldColor;
  }
  public String getNewText(){
    return oldText;
  }
  public void actionPerformed(ActionEvent e){
      String command = e.getActionCommand();
      // "Select" is the color button's command. The button's background serves as the working
      // color until OK.
      if (command.equals("Select")){
       Color t = JColorChooser.showDialog(SmallEditor.this,
                              "Choose a Color",
                              colBut.getBackground());
                              if (t != null) {
                                colBut.setBackground(t);
                              }
        return;
      }
      if (command.equals("OK")){
        // Check if the data has really changed
        if (!oldText.equals(text.getText()) || !oldColor.equals(colBut.getBackground())){
          if (text.getText().trim().length() == 0){
            JOptionPane.showMessageDialog(this, "Please specify an XPath expression!", "No XPath", JOptionPane.ERROR_MESSAGE);
            return;
          }
          try{
            // Compiles only to validate, and the result is discarded; ColorSchemeEditor compiles
            // the accepted text itself.
            MainXPath.compile(text.getText());
          } catch(ParseException pe){
            JOptionPane.showMessageDialog(this, "Unable to parse the XPath expression:\n"+pe.getMessage(), "Error in XPath", JOptionPane.ERROR_MESSAGE);
            return;
          }
          
          confirmed = true;
          oldText = text.getText().trim();
          oldColor = colBut.getBackground();          
        }
        dispose();
        return;
      }      
      if (command.equals("Cancel")){
       dispose();
       return;
      }      

    }  
}
