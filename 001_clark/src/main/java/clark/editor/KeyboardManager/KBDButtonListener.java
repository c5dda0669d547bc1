/*
 * Lets the user pick the active keyboard layout from a right-click popup menu. Releasing the right
 * mouse button builds a fresh menu: an empty-named "Default" entry followed by numbered entries
 * from KeyboardManager.getKBDNames, with the current layout ticked. Choosing an entry sends its
 * action command back here, and actionPerformed passes that name to KeyboardManager.activateKBD.
 */
package clark.editor.KeyboardManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

public class KBDButtonListener implements ActionListener, MouseListener {
	
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// The literal "Default" is treated the same as the empty name that the menu's default
		// entry carries.
		if(command.equals("Default")) {
			command = "";
		}
		KeyboardManager.activateKBD(command, true);
	}
	
	public void mouseClicked(MouseEvent e) {
	}
	
	public void mousePressed(MouseEvent e) {	
	}

	public void mouseReleased(MouseEvent e) {	
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK)>0){
			JCheckBoxMenuItem item;
			JPopupMenu pop = new JPopupMenu();
			
			String name = KeyboardManager.kbdName;
			// The default entry is ticked when no layout name is set, whether null or empty.
			pop.add(item = new JCheckBoxMenuItem("0.  "+"Default", (name == null || name.length() == 0)));
			item.addActionListener(this);
			item.setActionCommand("");
			pop.addSeparator();
			
			Enumeration en = KeyboardManager.getKBDNames();
			int counter = 1;
			while(en.hasMoreElements()) {
				String kbdName = (String)en.nextElement();
				pop.add(item = new JCheckBoxMenuItem(counter+".  "+kbdName, (kbdName.equals(name))));
				item.setActionCommand(kbdName);
				item.addActionListener(this);
				counter++;
			}
			pop.pack();
			// Shifting left by the menu's preferred width makes it open to the left of the click
			// point.
			pop.show(e.getComponent(), e.getX()-pop.getPreferredSize().width, e.getY());	
		}	
	}

	public void mouseEntered(MouseEvent e){
	}
	
	public void mouseExited(MouseEvent e){
	}
}
