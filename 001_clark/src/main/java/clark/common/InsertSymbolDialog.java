/*
 * Shows a modal grid of characters, one page of 120 character codes at a time, and lets the user
 * pick one by double-clicking it. The Previous and Next buttons move the page start `codePage` and
 * refill the shared table model from `KeyboardEditor.preparePreviewModel`. A double-click on a
 * character cell stores that character and disposes the dialog, which ends the blocking `showx`
 * call. `showx` then returns the chosen character, or null if the dialog was closed without a
 * pick.
 */
package clark.common;

import clark.editor.ClarkEditor;
import clark.editor.KeyboardManager.KeyboardEditor;
import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class InsertSymbolDialog extends JDialog implements ActionListener, MouseListener {
  private UnifiedTableModel previewModel; //used to view code pages
  /**
   * Always a multiple of 120, changed only by the buttons; it ranges from 0 up to 64080, because
   * Next still steps from 63960.
   */
  private int codePage=0; //first code shown in the preview
  private JTable charPreview;
  /**
   * Stays null unless a character cell is double-clicked before the dialog closes.
   */
  private String returnResult=null;
  
  public InsertSymbolDialog(){
    super(ClarkEditor.clarkFrame, "Insert Symbol",true );
    getContentPane().add(constructPanel(), BorderLayout.CENTER);
    pack();
  }
  
  /**
   * The dialog is modal (see the constructor), so `setVisible(true)` blocks until `dispose` runs;
   * only then is `returnResult` read.
   */
  public String showx(){
    super.setVisible(true);
    
    return returnResult;
  }

  private JPanel constructPanel(){
    //PREPARE THE PREVIEW
    JPanel previewCharsPanel=new JPanel(new BorderLayout());
    previewCharsPanel.setBorder(BorderFactory.createTitledBorder("Character Preview"));

    String[]titles={"Code","+0","+1","+2","+3","+4","+5","+6","+7","+8","+9"};
    // The first page is built for start code 0, which matches the initial `codePage`.
    previewModel=new UnifiedTableModel(KeyboardEditor.preparePreviewModel(0),titles );
    charPreview=new JTable(previewModel);
    charPreview.setFont(SysInfo.getInstance().getFieldFont());
    charPreview.setBackground(Color.cyan);
    charPreview.addMouseListener(this);
    charPreview.setRowSelectionAllowed(false);

    // The same minimum width is applied again after every `setData` call in `actionPerformed`.
    charPreview.getColumn("Code").setMinWidth(40);

    JScrollPane scroll=new JScrollPane(charPreview);
    scroll.setPreferredSize(new Dimension(340,220));

    JPanel aroundPreview=new JPanel();
    aroundPreview.add(scroll);

    // Three rows, with an empty label in the middle row spacing the two arrow buttons apart.
    JPanel twoButtons=new JPanel(new GridLayout(3,1));
    JButton buttonUp=new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/up.gif"));
    buttonUp.setPreferredSize(new Dimension(50,50));
    buttonUp.addActionListener(this);
    buttonUp.setActionCommand("Previous");

    JButton buttonDown=new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/down.gif"));
    buttonDown.setPreferredSize(new Dimension(50,50));
    buttonDown.addActionListener(this);
    buttonDown.setActionCommand("Next");

    JLabel separator=new JLabel();

    twoButtons.add(buttonUp);
    twoButtons.add(separator);
    twoButtons.add(buttonDown);

    previewCharsPanel.add(new JLabel("Note:If you don't see your symbol, please try changing the font!"), BorderLayout.SOUTH);
    previewCharsPanel.add(aroundPreview,BorderLayout.WEST);
    previewCharsPanel.add(twoButtons,BorderLayout.EAST);

    return previewCharsPanel;
  }


/********************************
 MOUSE EVENTS
********************************/
  public void mouseClicked(MouseEvent e) {
    if(e.getClickCount()>1){
      //you are at the table with preview
      JTable t=(JTable)e.getComponent();
      int col=t.columnAtPoint(e.getPoint());
      int row=t.rowAtPoint(e.getPoint());
      // Column 0 holds the Code column, not a character, and -1 means the click fell outside the
      // rows or columns, so both are ignored.
      if(col<=0 || row<0) return;
      // Only the first character of the cell's text is taken, then turned back into a
      // one-character string.
      int value=t.getValueAt(row,col).toString().charAt(0);
      returnResult=""+(char)value;

      dispose();
    }

  }
  //mouse
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}

/********************************
 ACTION EVENTS
********************************/
  public void actionPerformed(ActionEvent e) {
    //check if previous/next buttons for preview were clicked
    if(e.getActionCommand().equals("Previous")){
      // Moves back only when a full page lies above zero, so `codePage` never goes negative. For
      // example, 120 becomes 0, and at 0 nothing happens.
      if(codePage>=120){
        codePage-=120;
        previewModel.setData(KeyboardEditor.preparePreviewModel(codePage));
        charPreview.getColumn("Code").setMinWidth(40);
        
      }
      return;
    }
    if(e.getActionCommand().equals("Next")){
      // For example, 63960 moves to 64080; from 64080 the test fails, so the page stays put.
      if(codePage<64000){
        codePage+=120;
        previewModel.setData(KeyboardEditor.preparePreviewModel(codePage));
        
        charPreview.getColumn("Code").setMinWidth(40);
        }
      return;
    }
  }


}
