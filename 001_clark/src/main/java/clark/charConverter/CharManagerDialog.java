package clark.charConverter;

import clark.editor.ClarkEditor;
import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A dialog window which is accessible through the main menu
 * Lets user choose and configure the system wide char encoding corrector
 */
public class CharManagerDialog extends JDialog implements ActionListener{


	private JComboBox enc;
	private JTable table;
	private char[] encData;

	/**
	 * Only constructor
	 */
	public CharManagerDialog(){
		// Call basic constructor
		super(ClarkEditor.clarkFrame, "Char Encoding Corrector", true );
		// Main panel. Better use smart layout
		JPanel mainPanel = new JPanel(new BorderLayout());
		// First top panel. We'll query char encoding
		// Label & Combox(as panel)
		JPanel m = new JPanel();
		m.add(new JLabel ("  Encoding : "));
		enc = new JComboBox ();
		m.add(enc);
		      // The item index is the corrector ID that SysInfo saves and that
		      // CharManager.getFileName receives. Index 0 means no correction. Every later index
		      // must equal the ID EncodingNames returns for that charset, e.g. index 1
		      // (Windows-1251) is 1 and index 34 (KOI8-C) is 34. Inserting or reordering items
		      // shifts every saved ID.
		      enc.addItem("(System Default)");
		      enc.addItem("Cyrillic (Windows-1251)");
		      enc.addItem("Latin 1 (Windows-1250)");
		      enc.addItem("Latin 2 (Windows-1252)");
		      enc.addItem("Latin 5 (Windows-1254)");
		      enc.addItem("Greek (Windows-1253)");
		      enc.addItem("Hebrew (Windows-1255)");
		      enc.addItem("Baltic (Windows-1257)");
		      enc.addItem("Arabic (Windows-1256)");
		      enc.addItem("Thai (Windows-874)");
		      enc.addItem("Viet Nam (Windows-1258)");
                      enc.addItem("Cyrillic (ISO 8859-5)");
                      enc.addItem("Greek (ISO 8859-7)");
                      enc.addItem("Turkish (ISO 8859-9)");
                      enc.addItem("Arabic (ISO 8859-6)");
                      enc.addItem("Baltic (ISO 8859-4)");
                      enc.addItem("Hebrew (ISO 8859-8)");
                      enc.addItem("Latin 9 (ISO 8859-15)");
                      enc.addItem("Latin 1 (ISO 8859-1)");
		      enc.addItem("Latin 2 (ISO 8859-2)");
		      enc.addItem("Latin 3 (ISO 8859-3)");
                      enc.addItem("Cyrillic DOS (OEM-855)");
                      enc.addItem("US Codepage (OEM-437)");
                      enc.addItem("Arabic (OEM-720)");
                      enc.addItem("Greek (OEM-737)");
                      enc.addItem("Baltic (OEM-775)");
                      enc.addItem("Multilingual Latin 1 (OEM-850)");
                      enc.addItem("Latin 2 (OEM-852)");
                      enc.addItem("Turkish (OEM-857)");
                      enc.addItem("Multilingual Latin 1 + euro (OEM-858)");
                      enc.addItem("Hebrew (OEM-862)");
                      enc.addItem("Russian (Cyrillic 2) (OEM-866)");
                      enc.addItem("Cyrillic Russian (KOI8-R)");
                      enc.addItem("Cyrillic Ukrainian (KOI8-U)");
                      enc.addItem("Cyrillic Ancient (KOI8-C)");
		// The listener is registered only after the items are added, so filling the list loads no
		// preview. The setSelectedIndex below does change the selection for a saved non-zero ID,
		// and that loads the saved charset's table before the dialog shows.
		enc.addActionListener(this);
		// Adding panel to main one
		mainPanel.add(m, BorderLayout.NORTH);
		// Now initialize Table
		table = new JTable(new PreviewTableModel(null));
		// Column 0 shows the first code of each row (128, 144 ... 240). Every setModel rebuilds
		// the columns and loses this width, so actionPerformed sets it again after each model
		// change.
		table.getColumnModel().getColumn(0).setMinWidth(35);
		// We don't want columns to be reodered
		table.getTableHeader().setReorderingAllowed(false);
		// Basic layut
		JPanel panel = new JPanel(new GridLayout());
		panel.add(new JScrollPane(table));
		panel.setBorder(BorderFactory.createTitledBorder("Upper Charset Preview"));
		// Adding table to main panel
		mainPanel.add(panel, BorderLayout.CENTER);
		// Adding buttons
		JPanel bPanel = new JPanel();
		JButton j = new JButton("Apply");
		// Enter in the dialog triggers Apply, which saves the selection.
		getRootPane().setDefaultButton(j);
		j.addActionListener(this);
		bPanel.add(j);
		j = new JButton("Change Table Font");
		j.addActionListener(this);
		bPanel.add(j);
		j = new JButton("Cancel");
		j.addActionListener(this);
		bPanel.add(j);
		// Getting current system char encoding
		enc.setSelectedIndex(SysInfo.getInstance().getCharCorrector());
		// Adding buttons
		mainPanel.add(bPanel, BorderLayout.SOUTH);
		// Adding main panel to window
		getContentPane().add(mainPanel);
		// Packing
		pack();
		// Setting app size
		setSize(500, 300);
		//Locating to center of parent container
		setLocationRelativeTo( getOwner() );
	}

	/**
	 * All actions pass here
	 */
	public void actionPerformed(ActionEvent e){
		// Cancel
		if(e.getActionCommand().equals("Cancel")){
			dispose();
			return;
		}
		// Table font
		if(e.getActionCommand().equals("Change Table Font")){
			// The font dialog is modal, so showDialog returns only after it closes, and returns
			// null on Cancel. Its own Apply button calls setFont directly, so a font applied there
			// stays even if that dialog is then cancelled.
			FontDialog fd = new FontDialog(this, table.getFont().getFontName());
			String newFont = fd.showDialog();
			if(newFont!=null) setFont(newFont);
			return;
		}
		// Starting corrector
		if(e.getActionCommand().equals("Apply")){
			// The combo index can still be read after dispose. It is saved as the corrector ID,
			// and only when it differs from the stored one.
			dispose();
			// Getting current corrector ID
			int newCorrectorID = enc.getSelectedIndex();
			// Save if has been changed
			if(newCorrectorID != SysInfo.getInstance().getCharCorrector())
				SysInfo.getInstance().updateCharCorrector(newCorrectorID);
			return;
		}
		if(e.getActionCommand().equals("comboBoxChanged")){}
		// Any other action refreshes the preview for the selected encoding
		// Default encoding was selected (that's what we've started with)
		if(enc.getSelectedIndex()==0){
			// No need to collect any info now
			encData=null;
			// View has to be cleared as well
			table.setModel(new PreviewTableModel(null));
		}
		// User selected a file name
		else{
			// If the table file cannot be read, selecting index 0 re-enters this method, which
			// clears encData and the preview. Apply would then save 0.
			String outFileName = CharManager.getFileName(enc.getSelectedIndex());
			// Getting its data
			encData = CharManager.getTable("resources/enc/"+outFileName);
			// If file is broken or missing
			if(encData==null) enc.setSelectedIndex(0);
			// Otherwise, update the view
			else table.setModel(new PreviewTableModel(encData));
		}
		// That's for size
		table.getColumnModel().getColumn(0).setMinWidth(35);
	}

	/**
	 * For font editor. We should change font to some new value
	 */
	public void setFont(String fontName){
		// Only the family changes; the current style and size are kept.
		Font oldFont = table.getFont();
		table.setFont(new Font(fontName, oldFont.getStyle(), oldFont.getSize()));
	}

}
