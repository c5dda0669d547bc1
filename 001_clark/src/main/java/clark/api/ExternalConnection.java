/*
 * Builds a Swing window for an external connection and drives a ControlConnection thread made in
 * the constructor. show() lays out a message area and a button row, starts that thread, then packs
 * and shows the frame. Button clicks return through actionPerformed, which asks the controller to
 * stop its input; Exit also sets the controller's instopf flag and closes the window.
 */
package clark.api;

import clark.editor.ClarkTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ExternalConnection extends Thread implements ActionListener
{
 public static ExternalConnection connection;

 JFrame monitorDialog;
 JTextArea messageArea;
 JTextArea errorArea;
 JLabel inLab;

 ClarkTextField f;
 
 String rawInput;
 
 ControlConnection  controller;
 
 public ExternalConnection()
 {
  monitorDialog = new JFrame("External Connection");
  // Puts the window 100 px from the left with its top at half the screen height minus 250, so a
  // 1080-pixel-high screen gives y = 290.
  monitorDialog.setLocation(new Point(100,Toolkit.getDefaultToolkit().getScreenSize().height/2-250));
 
  controller = new ControlConnection(this);
  controller.setPriority(Thread.MIN_PRIORITY);
 }
 
 public void actionPerformed(ActionEvent e)
 {
  if (e.getActionCommand().equals("Reset Connection"))
  {
   controller.tryToStopIn();
   return;
  }
  if (e.getActionCommand().equals("Exit"))
  {
   // Exit differs from Reset Connection only by setting instopf before the same stop request.
   controller.instopf = true;
   controller.tryToStopIn();
		
   // Sends WINDOW_CLOSING first so that any window listeners run before dispose releases the
   // frame.
   monitorDialog.dispatchEvent(new WindowEvent(monitorDialog, WindowEvent.WINDOW_CLOSING));
   monitorDialog.dispose();
   return;
  }
 }


 public void show()
 {
   JPanel panelCenter = new JPanel();

    JPanel messagePanel = new JPanel();
    messageArea = new JTextArea();
    JScrollPane scroll21 = new JScrollPane(messageArea);
    scroll21.setPreferredSize(new Dimension(300,250));
    messagePanel.add(scroll21);
    panelCenter.add(messagePanel);

  JPanel panelBot = new JPanel();
   JPanel panelBot1 = new JPanel();
   panelBot.add(panelBot1);
  panelBot1.add(new JLabel("Input Connection: "));
  
  JButton goButton = new JButton("Go!");
  goButton.addActionListener(this);
  panelBot1.add(goButton);
    
  JButton recon = new JButton("Reset Connection");
  recon.addActionListener(this);
  panelBot1.add(recon);

  
  JButton butok = new JButton("Exit");
  butok.addActionListener(this);
  panelBot1.add(butok);
  inLab = new JLabel("    Not Connected");
  inLab.setForeground(Color.green);
  panelBot1.add(inLab);

  JPanel panelBot2 = new JPanel();
  panelBot.add(panelBot2);
  
  monitorDialog.getContentPane().add("Center",panelCenter);
  monitorDialog.getContentPane().add("South",panelBot);

  // A Thread starts only once, so a second call to show() throws IllegalThreadStateException here.
  controller.start();

  monitorDialog.pack();

  monitorDialog.setVisible(true);       
 }
}
