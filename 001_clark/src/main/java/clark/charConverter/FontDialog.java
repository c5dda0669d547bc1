package clark.charConverter;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Configure the Font value based on user interaction
 */

public class FontDialog extends JDialog implements ActionListener{

	private JList list;
	private String result=null;

	/*
	 * Basic constructor that builds the layout
	 */
	public FontDialog(Dialog parent, String fontName){
		// Modal, so showDialog blocks the caller until this dialog is disposed.
		super(parent, "Choose Font", true);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Choose A New Font:"), BorderLayout.NORTH);
		String[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().
							getAvailableFontFamilyNames();
		list = new JList(allFonts);
		// With no match nothing is preselected, so OK without a click returns null.
		int i = getEntryIndex(allFonts, fontName);
		if(i!=-1) list.setSelectedIndex(i);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel m = new JPanel();
		// If we called from parent window, enable with apply button
		if(parent instanceof CharManagerDialog){
			// Added only for a CharManagerDialog owner, because the Apply handler casts getOwner()
			// to that class.
			JButton j = new JButton("Apply");
			j.addActionListener(this);
			m.add(j);
		}
		JButton j = new JButton("OK");
		getRootPane().setDefaultButton(j);
		j.addActionListener(this);
		m.add(j);
		j = new JButton("Cancel");
		j.addActionListener(this);
		m.add(j);
		panel.add(m, BorderLayout.SOUTH);
		getContentPane().add(panel);
		pack();
		//Locating to center of parent container
		setLocationRelativeTo( getOwner() );
	}

	/**
	 * Finds the position of new font at the font lists. We'll do the listSelect() later
	 */
	public int getEntryIndex(String[] list, String fontName){
		// The first entry equal to fontName, ignoring case, wins.
		for(int i=0;i<list.length;i++)
			if(list[i].compareToIgnoreCase(fontName)==0) return i;
		return -1;
	}

	/**
	 * When we open ourselves
	 */
	public String showDialog(){
		// Returns null after Cancel or after OK with nothing selected. Closing through the
		// window's close button returns whatever the last Apply stored, or null.
		super.setVisible(true);
		return result;
	}

	/**
	 * Actions
	 */
	public void actionPerformed (ActionEvent e){
		// Cancel discards the selection
		if( e.getActionCommand().equals("Cancel")) {
			dispose();
			result=null;
			return;
		}
		if( e.getActionCommand().equals("OK")) {
			dispose();
			result=(String)list.getSelectedValue();
			return;
		}
		// Apply the font to the parent window without closing
		if( e.getActionCommand().equals("Apply")) {
			result=(String)list.getSelectedValue();
			// Was something selected? ok to apply
			if(result!=null){
				CharManagerDialog cmd = (CharManagerDialog)getOwner();
				cmd.setFont(result);
			}
			return;
		}
	}
}
