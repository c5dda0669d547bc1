/*
 * A modal progress dialog for a `Stoppable` job. Its widgets are built only when
 * `setVisible(true)` is called, so `incStep` and `actionPerformed` must not run before that.
 * Because the dialog is modal, `setVisible(true)` blocks its caller, so steps have to be counted
 * from another thread. Both the Stop button and closing the window ask the owner to stop, and the
 * bar is then shown as full.
 */
package clark.common;

import clark.editor.ClarkEditor;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ProgressInfo extends JDialog implements ActionListener{
  private Stoppable owner;
  private int maxVal;
  private int currentVal=0;
  private JProgressBar progress;
  private JButton stopBut;


  public ProgressInfo(JDialog parent,Stoppable processor,int steps,String message) {
    super(parent,message,true);
    owner=processor;
    maxVal=steps;
  }

  public void setVisible(boolean stat){
    if(!stat){super.setVisible(false); return; }
    //prepare the progress
    progress=new JProgressBar(0,0,maxVal);
    progress.setStringPainted(true);
    getContentPane().setLayout(new FlowLayout());
    getContentPane().add(progress);
    getContentPane().add(new JLabel("   "));
    //stop button
    stopBut=new JButton("Stop");
    stopBut.addActionListener(this);
    getContentPane().add(stopBut);

    pack();
    setLocationRelativeTo(ClarkEditor.clarkFrame);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // Closing the window goes through the same path as the Stop button. The handler never reads
    // its event, so passing null is fine.
    this.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){
        actionPerformed(null);
      }
    });

    super.setVisible(true);
  }


 public void incStep() {
  // Counting stops at the maximum. With 3 steps the bar shows 1, 2 and 3, and any later calls are
  // ignored.
  if(progress.getValue()>=maxVal)return;

  currentVal++;
  progress.setValue(currentVal);
 }

  public void actionPerformed(ActionEvent event){
    stopBut.setEnabled(false);
    progress.setString("Finalizing ...");
    owner.raiseStop(); //order to stop
    //set the value to be maximal
    progress.setValue(maxVal);
    progress.setForeground(Color.gray);
  }
}
