package clark.editor;

import clark.charConverter.CharManager;
import clark.common.ClarkFileChooser;
import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.editor.ColorManagement.ColorScheme;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LayoutManager extends
		javax.swing.table.AbstractTableModel implements
		java.io.Serializable, java.awt.event.MouseListener, Cloneable,
		java.awt.event.ActionListener {
	/**
	 * Mask for column 0; column x tests bit (64 >> x), so columns 1..6 map to 32, 16, 8, 4, 2, 1.
	 */
	private static int BIT_MASK = 64;

	/**
	 * Tag names, one per layout row, with "Unknown*" always kept in the last row.
	 */
	String[] tags;
	/**
	 * One flag byte per row of tags; both arrays must keep the same length.
	 */
	byte[] data;

	public boolean useOffs = false;
	public int offset = 4;
	String colorScheme;

	/**
	 * Snapshot taken by prepareUndo so a canceled dialog can restore the flags.
	 */
	transient byte[] saveData;
	private transient boolean undoUseOffs = false;
	private transient int undoOffset;
	private transient boolean modified = false;
	private transient String tempScheme;

	transient JDialog dialog;
	transient boolean canceled;
	transient JComboBox offsChooser;
	private boolean advanced = true;

	/**
	 * It is created a new layout information.
	 * 
	 * @param dtd
	 *            the DTD for which the layout is intended
	 */
	public LayoutManager(DTD dtd) {
		dtd.getDoctype();
		// One extra row at the end for tags the DTD does not declare.
		tags = new String[dtd.getTagsCount() + 1];
		data = new byte[tags.length];
		// 3 sets bits 2 and 1: tag and children visible, no new lines.
		Arrays.fill(data, (byte) 3);

		int i = 0;
		java.util.ListIterator it = (dtd.getAllTagsSorted()).listIterator();
		while (it.hasNext()) {
			tags[i++] = (String) it.next();
		}
		tags[tags.length - 1] = "Unknown*";
	}

	/**
	 * Copies both arrays, so a clone never shares flag storage with its source.
	 */
	private LayoutManager(String[] tagsC, byte[] cellsC, boolean useOffs_) {
		useOffs = useOffs_;
		tags = new String[tagsC.length];
		data = new byte[cellsC.length];
		System.arraycopy(tagsC, 0, tags, 0, tagsC.length);
		System.arraycopy(cellsC, 0, data, 0, cellsC.length);
	}

	private void prepareUndo() {
		saveData = new byte[data.length];
		System.arraycopy(data, 0, saveData, 0, data.length);
		undoUseOffs = useOffs;
		tempScheme = colorScheme;
		undoOffset = offset;
	}

	/**
	 * Copies back into the existing data array, so data must not have changed length since
	 * prepareUndo.
	 */
	private void undo() {
		System.arraycopy(saveData, 0, data, 0, data.length);
		useOffs = undoUseOffs;
		colorScheme = tempScheme;
		offset = undoOffset;
	}

	private void clearUndo() {
		saveData = null;
		undoUseOffs = useOffs;
		tempScheme = null;
	}

	public void toSimple() {
		advanced = false;
	}

	/**
	 * Shows the dialog for editing the layout data.
	 * 
	 * @return true if the dialog was confirmed with OK, false if editing was
	 *         canceled
	 */
	public boolean showDialog() {
		// The snapshot must be taken before the table can edit data.
		prepareUndo();
		JTable table = new JTable(this);
		table.getTableHeader().addMouseListener(this);
		table.addMouseListener(this);
		JPanel bottomPanel = initBottomPanel();
		dialog = new JDialog(ClarkEditor.clarkFrame, "Edit Layout", true);
		dialog.getContentPane().add("Center", new JScrollPane(table));
		dialog.getContentPane().add("South", bottomPanel);

		// Starts as canceled so closing the window without OK counts as cancel; only the OK button
		// clears it.
		canceled = true;
		dialog.setSize(new Dimension(600, 400));
		dialog.pack();
		dialog.setLocationRelativeTo(ClarkEditor.clarkFrame);
		// The dialog is modal, so this call blocks until OK or Cancel disposes it.
		dialog.setVisible(true);

		offsChooser = null;
		if (canceled) {
			undo();
		}
		clearUndo();

		return !canceled;
	}

	// -----------------------------AbstractTableModel
	// stuff-------------------------------------------------------

	public int getColumnCount() {
		if (!advanced) {
			return 3;
		}
		return 7;
	}

	public int getRowCount() {
		return tags.length;
	}

	public Object getValueAt(int y, int x) {
		if (x == 0) {
			return tags[y];
		}
		if (!advanced) {
			// Simple mode shows only columns 5 and 6, so visible columns 1 and 2 are shifted by 4.
			x += 4;
		}
		return new Boolean(getBit(x, y));
	}

	private boolean getBit(int x, int y) { // 0 - ElementName
		// Example: x = 5 tests 64 >> 5 = 2; a default byte of 3 gives true.
		return ((BIT_MASK >> x) & data[y]) > 0;
	}

	public Class getColumnClass(int c) {
		if (c == 0) {
			return String.class;
		}
		return Boolean.class;
	}

	public String getColumnName(int c) {
		if (!advanced && c != 0) {
			c += 4;
		}
		switch (c) {
		case 0:
			return "Element";
		case 1:
			return "Open tag start";
		case 2:
			return "Open tag end";
		case 3:
			return "Close tag start";
		case 4:
			return "Close tag end";
		case 5:
			return "Is tag visible";
		case 6:
			return "Are children visible";
		default:
			return "";
		}
	}

	public boolean isCellEditable(int row, int col) {
		return col > 0;
	}

	public void setValueAt(Object aValue, int row, int column) {
		if (column == 0) {
			return;
		}
		if (!advanced) {
			column += 4;
		}
		setBit(((Boolean) aValue).booleanValue(), row, column, data);
	}

	private void setBit(boolean val, int row, int col, byte[] dat) {
		modified = true;
		// Bit for column col, e.g. col 1 gives 32 and col 6 gives 1; bit 64 is never set from a
		// table column.
		byte newMask = (byte) (BIT_MASK >> col);
		if (!val) {
			dat[row] &= ~newMask;
		} else {
			dat[row] |= newMask;
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Gets the index of the layout line for a tag.
	 * 
	 * @param tag
	 *            the tag name
	 * @return index of a layout tags line, or exactly this LayoutManager's
	 *         tags.length -1 if this tag is unknown
	 */
	public int getIndex(String tag) {
		// Unknown or null-free names that are not found give tags.length - 1, the "Unknown*" row.
		return findBin(tag);
	}

	/**
	 * Gets involved characters as string from a row and column. If value is
	 * true then only end of line is return.
	 * 
	 * @param col
	 *            column to extract
	 * @param row
	 *            row to extract
	 * @return end of line or empty string
	 */
	public String getString(int col, int row) {
		// Only a line break is ever produced; there is no other spacing here.
		if (getBit(col, row)) {
			return CharManager.NL;
		} else {
			return "";
		}
	}

	/**
	 * Inspects if a tags formatting info includes that it should be on a new
	 * line.
	 * 
	 * @param col
	 *            - the column number
	 * @param row
	 *            - the row number
	 * @return newLine setting
	 */
	public boolean isOnNewLine(int col, int row) {
		return getBit(col, row);
	}

	/**
	 * Gets if a tag should be visible.
	 * 
	 * @param row
	 *            the row to inspect
	 * @return true if tag is visible
	 */
	public boolean isTagVisible(int row) {
		return getBit(5, row);
	}

	/**
	 * Gets if a tags children should be visible.
	 * 
	 * @param row
	 *            the row to inspect
	 * @return true if tags children are visible
	 */
	public boolean areChildrenVisible(int row) {
		return getBit(6, row);
	}

	/**
	 * Clear listeners
	 * 
	 */
	public void clearListeners() {
		listenerList = new javax.swing.event.EventListenerList();
	}

	public void mouseClicked(MouseEvent e) {
		boolean b = true;
		// Left button sets the flags, right button clears them; other buttons are ignored.
		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) > 0) {
			b = true;
		} else if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) > 0) {
			b = false;
		} else {
			return;
		}

		if (e.getComponent() instanceof JTableHeader) { // set or clear a whole
														// column
			JTableHeader h = (JTableHeader) e.getComponent();
			int col = h.columnAtPoint(e.getPoint());
			if (col == 0) {
				return;
			}
			// Maps the clicked header in simple mode to the real column, as in setValueAt.
			if (!advanced) {
				col += 4;
			}
			// Every row, including "Unknown*", gets the same value for this column.
			for (int i = 0; i < getRowCount(); i++) {
				setBit(b, i, col, data);
			}
		} else if (e.getComponent() instanceof JTable) { // set or clear the
															// new line flags
															// of a row
			JTable t = (JTable) e.getComponent();
			// Only clicks in the element name column change a whole row.
			if (t.columnAtPoint(e.getPoint()) > 0) {
				return;
			}
			int row = t.rowAtPoint(e.getPoint());
			// 60 = 32 + 16 + 8 + 4: the four new-line flags of columns 1..4; visibility bits stay
			// as they are.
			byte newMask = 60;
			if (b) {
				data[row] |= newMask;
			} else {
				data[row] &= ~newMask;
			}
			fireTableRowsUpdated(row, row);
			modified = true;
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(java.awt.event.MouseEvent e) {
	}

	/**
	 * The clone is built with the default advanced mode, whatever this instance uses.
	 */
	public LayoutManager cloneLayout() {
		LayoutManager clone = new LayoutManager(tags, data, useOffs);
		clone.colorScheme = colorScheme;
		clone.offset = offset;
		return clone;
	}

	/**
	 * Catches the events: buttons or combo box.
	 * 
	 * @param e
	 *            the event.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JCheckBox) {
			// The spaces chooser is only usable while offsets are on.
			useOffs = ((JCheckBox) e.getSource()).isSelected();
			offsChooser.setEnabled(useOffs);
			modified = true;
			return;
		}
		String command = e.getActionCommand();
		if (command.equals("comboBoxChanged")) {
			JComboBox list = (JComboBox) e.getSource();
			if (list == offsChooser) {
				// Combo index 0..4 holds " 1 ".." 5 ", so offset is 1..5.
				offset = offsChooser.getSelectedIndex() + 1;
				modified = true;
				return;
			}
			// Index 0 is the " <disabled> " entry, stored as no scheme.
			if (list.getSelectedIndex() == 0) {
				this.colorScheme = null;
			} else {
				this.colorScheme = (String) list.getSelectedItem();
			}
			modified = true;

			return;
		}
		if (command.equals("OK")) {
			canceled = false;
			dialog.dispose();
			return;
		}
		if (command.equals("Cancel")) {
			canceled = true;
			dialog.dispose();
			return;
		}
		if (command.equals("Export Layout")) {
			exportLayout();
			return;
		}
		if (command.equals("Load Layout")) {
			importLayout();
			return;
		}
	}

	private int findBin(String tag) {
		int left = 0;
		// The search leaves out the last row, so "Unknown*" is never matched by name.
		int right = tags.length - 1 - 1;
		int mid, res;
		do {
			mid = (left + right) / 2;
			// Case-insensitive compare: tags must be sorted in an order consistent with
			// compareToIgnoreCase or names may be missed.
			res = tag.compareToIgnoreCase(tags[mid]);
			if (res == 0) {
				return mid;
			} else if (res < 0) {
				right = mid - 1;
			} else {
				left = mid + 1;
			}
		} while (left <= right);

		// Not found: the row of "Unknown*". For a DTD with no tags this is 0, the only row.
		return tags.length - 1;
	}

	/**
	 * @return if layout was modified during the dialog.
	 */
	public boolean isModified() {
		return modified;
	}

	public JPanel initBottomPanel() {
		JPanel result = new JPanel(new java.awt.GridLayout(2, 1, 3, 3));
		JPanel topPart = new JPanel();
		JPanel bottomPart = new JPanel();

		JButton okBut = new JButton("OK");
		okBut.addActionListener(this);
		topPart.add(okBut);
		JButton cancelBut = new JButton("Cancel");
		cancelBut.addActionListener(this);
		topPart.add(cancelBut);

		topPart.add(new JLabel("    "));

		JButton exBut = new JButton("Export Layout");
		exBut.addActionListener(this);
		topPart.add(exBut);
		JButton loadBut = new JButton("Load Layout");
		loadBut.addActionListener(this);
		topPart.add(loadBut);

		JCheckBox useOffsets = new JCheckBox("Use line offsets", useOffs);
		useOffsets.setHorizontalAlignment(SwingConstants.CENTER);
		useOffsets.addActionListener(this);
		bottomPart.add(useOffsets);
		bottomPart.add(new JLabel("("));
		offsChooser = new JComboBox(new String[] { " 1 ", " 2 ", " 3 ", " 4 ",
				" 5 " });
		// offset must be in 1..5 here, otherwise the combo rejects the index.
		offsChooser.setSelectedIndex(offset - 1);
		offsChooser.setEnabled(useOffs);
		offsChooser.addActionListener(this);
		bottomPart.add(offsChooser);
		bottomPart.add(new JLabel(" spaces)     Color Scheme:"));
		JComboBox schemes = new JComboBox();
		schemes.addItem(" <disabled> ");

		for (String name : Memory.getMemory().getAllColorSchemeNames()) {
			schemes.addItem(name);
		}
		if (colorScheme == null) {
			schemes.setSelectedIndex(0);
		} else {
			schemes.setSelectedItem(colorScheme);
		}

		schemes.addActionListener(this);
		bottomPart.add(schemes);

		result.add(topPart);
		// The offsets and color scheme controls are only offered in advanced mode.
		if (advanced) {
			result.add(bottomPart);
		}
		return result;
	}

	private void exportLayout() {
		ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance()
				.getLastExportFileDirectory(), "Save",
				"Export DTD Text Layout", SysInfo.getInstance()
						.getOutEncoding());
		int choice = fd.showDialog(dialog, "Save");
		if (choice != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// The directory is remembered only after the user approved a file.
		SysInfo.getInstance().updateLastExportFileDirectory(
				fd.getCurrentDirectory().getAbsolutePath());
		Element root = createDOM(DOMFactory.getEmptyDocument(null));
		ClarkRuntime.showUIStatusMessage("Saving DTD Text Layout");

		// The filter chosen in the dialog decides the output encoding, which is kept as the new
		// default.
		short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
		SysInfo.getInstance().setOutEncoding(encoding);

		String result;
		try {
			DOMPrinter printer = new DOMPrinter();
			printer.printDOM(root, fd.getSelectedFile().getAbsolutePath(),
					null, null, encoding, false);
			result = "The layout was successfully saved in file: "
					+ fd.getSelectedFile().getAbsolutePath();
		} catch (Exception e) {
			result = "The system was unable to save this layout:\n"
					+ e.getMessage();
			e.printStackTrace(System.err);
		}
		JOptionPane.showMessageDialog(dialog, result);
		SysInfo.getInstance().setOutEncoding(encoding);
		SysInfo.getInstance().persistInfo();
		ClarkRuntime.clearUIStatusMessage();
	}

	private void importLayout() {
		ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance()
				.getLastImportFileDirectory(), "Load",
				"Choose a Text Layout document", SysInfo.getInstance()
						.getInEncoding());

		int choice = fd.showDialog(dialog, null);
		// Unlike export, the directory is remembered even when the user cancels.
		SysInfo.getInstance().updateLastImportFileDirectory(
				fd.getCurrentDirectory().getAbsolutePath());
		if (choice != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// A name typed for a file that does not exist is ignored without a message.
		File f = new File(fd.getSelectedFile().getAbsolutePath());
		if (!f.exists()) {
			return;
		}

		ClarkRuntime.showUIStatusMessage("Loading DTD Text Layout");
		Document doc;
		short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
		SysInfo.getInstance().setInEncoding(encoding);
		try {
			doc = Loader.loadDocumentAux(fd.getSelectedFile()
					.getAbsolutePath(), null, encoding, false);
			if (doc.getDocumentElement() == null) {
				throw new Exception("No XML data found!");
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(dialog,
					"There was an error while reading file '"
							+ fd.getSelectedFile().getAbsolutePath() + "':\n"
							+ e.getMessage(), "I/O Error",
					JOptionPane.ERROR_MESSAGE);
			ClarkEditor.clarkFrame.clearStatus();
			return;
		}

		ClarkEditor.clarkFrame.clearStatus();

		processDOM(doc.getDocumentElement());
	}

	/**
	 * Creates a DOM subtree for saving this layout.
	 * 
	 * @param doc
	 *            the Document where this layout is created.
	 * @return the root Element of constructed subtree - the created
	 *         'CLaRK_document_layout' element
	 */
	public Element createDOM(Document doc) {
		Element root = doc.createElement("CLaRK_document_layout");
		// The root becomes the document element only in an empty document; otherwise the caller
		// must attach it.
		if (doc.getDocumentElement() == null) {
			doc.appendChild(root);
		}

		if (colorScheme != null && colorScheme.trim().length() > 0) {
			root.setAttribute("color", colorScheme.trim());
		}
		root.setAttribute("offsets", (useOffs ? "y" : "n"));
		root.setAttribute("spaces", "" + offset);
		// Every row is written, "Unknown*" too, so a round trip restores it.
		for (int i = 0; i < tags.length; i++) {
			Element line = doc.createElement("tagLine");
			line.setAttribute("name", tags[i]);
			line.setAttribute("openStart", (isOnNewLine(1, i) ? "y" : "n"));
			line.setAttribute("openEnd", (isOnNewLine(2, i) ? "y" : "n"));
			line.setAttribute("closeStart", (isOnNewLine(3, i) ? "y" : "n"));
			line.setAttribute("closeEnd", (isOnNewLine(4, i) ? "y" : "n"));
			line.setAttribute("tag", (isTagVisible(i) ? "y" : "n"));
			line.setAttribute("children", (areChildrenVisible(i) ? "y" : "n"));

			root.appendChild(line);
		}
		return root;
	}

	/**
	 * Extracts and sets the new layout data from the DOM tree.
	 * 
	 * @param root
	 *            the document element
	 */
	public void processDOM(Element root) {
		processDOM(root, true, null);
	}

	/**
	 * Extracts and sets the new layout data from the DOM tree.
	 * 
	 * @param root
	 *            the document element.
	 * @param fromDialog
	 *            if operation should give dialogs
	 * @param textWarningMessage
	 *            text message to provide upon a warning situation.
	 */
	public void processDOM(Element root, boolean fromDialog,
			StringBuffer textWarningMessage) {
		// This error is shown as a dialog even when fromDialog is false.
		if (!root.getTagName().equals("CLaRK_document_layout")) {
			JOptionPane
					.showMessageDialog(
							ClarkEditor.clarkFrame,
							"This file does not contain valid DTD Text Layout document!",
							"Error", JOptionPane.OK_OPTION);
			return;
		}

		// Lets callers pass null when they don't need the warning text.
		if (textWarningMessage == null) {
			textWarningMessage = new StringBuffer();
		}

		LinkedList ll = MainXPath.processXPath("tagLine", root);
		if (ll.size() == 0) {
			String warningMessage = "The DTD text layout is missing. It is set to default.\n";
			String messageString = "This file does not contain a valid DTD Text Layout document!";
			// With fromDialog false, problems are collected in textWarningMessage instead of a
			// dialog.
			if (fromDialog) {
				JOptionPane.showMessageDialog(dialog, messageString,
						"Invalid Data", JOptionPane.OK_OPTION);
			} else {
				textWarningMessage.append(warningMessage);
			}
			return;
		}

		Hashtable buffer = new Hashtable();

		Element el;
		java.util.ListIterator it = ll.listIterator();
		while (it.hasNext()) {
			el = (Element) it.next();
			if (findBin(el.getAttribute("name")) != tags.length - 1
					|| tags[tags.length - 1].equals(el.getAttribute("name"))) {
				// Duplicate names: the later tagLine replaces the earlier one.
				buffer.put(el.getAttribute("name"), el);
			}
		}
		if (buffer.size() == 0) {
			String warningMessage = "The DTD text layout is missing. It is set to default.\n";
			String messageString = "The new layout does not contain any data concerning the current DTD or Document!\nCheck whether this is the correct layout document!";
			if (fromDialog) {
				JOptionPane.showMessageDialog(dialog, messageString,
						"Invalid Data", JOptionPane.WARNING_MESSAGE);
			} else {
				textWarningMessage.append(warningMessage);
			}
			return;
		}

		if (fromDialog) {
			int reply = JOptionPane.showConfirmDialog(
					dialog,
					"The new layout contains the following information:\n      Total tags count:   "
							+ ll.size()
							+ "\n      Compatible tags count: "
							+ buffer.size()
							+ "\nPlease, confirm the setting of the new data (The old data will be lost)!",
					"New Layout", JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
			if (reply != JOptionPane.YES_OPTION) {
				return;
			}
		}

		useOffs = (root.getAttribute("offsets").equals("y") ? true : false);
		String offsLen = root.getAttribute("spaces");
		// Missing, unparsable or out-of-range values (outside 1..5) fall back to 4.
		offset = 4;
		if (offsLen.trim().length() > 0) {
			try {
				int sp = Integer.parseInt(offsLen);
				if (sp > 0 && sp < 6) {
					offset = sp;
				}
			} catch (Exception ee) {
			}
		}
		// An absent color attribute reads as an empty string and is stored as no scheme.
		colorScheme = root.getAttribute("color");
		if (colorScheme.length() == 0) {
			colorScheme = null;
		}
		modified = true;

		// setting everything in now
		for (int i = 0; i < tags.length; i++) {
			// Lookup is by exact name, so a line whose case differs from the DTD name is not
			// applied.
			el = (Element) buffer.get(tags[i]);
			if (el == null) {
				data[i] = 3; // tag and children visible, no new lines
			} else {
				// All six flags are rewritten from the file; a missing attribute reads as "n".
				setBit(el.getAttribute("openStart").equals("y"), i, 1, data);
				setBit(el.getAttribute("openEnd").equals("y"), i, 2, data);
				setBit(el.getAttribute("closeStart").equals("y"), i, 3, data);
				setBit(el.getAttribute("closeEnd").equals("y"), i, 4, data);
				setBit(el.getAttribute("tag").equals("y"), i, 5, data);
				setBit(el.getAttribute("children").equals("y"), i, 6, data);
			}
		}
		fireTableDataChanged();
		if (fromDialog) {
			JOptionPane.showMessageDialog(dialog,
					"The new layout is successfully loaded.", "Result",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	// ------------------Special color scheme methods stuff*****************************

	/**
	 * Gives if this layout is using a color scheme present in the Memory
	 * 
	 * @return true if the color scheme is set and known to the Memory
	 */
	public boolean isUsingColorScheme() {
		return (colorScheme != null && Memory.getMemory().hasColorScheme(
				colorScheme));
	}

	/**
	 * Finds the color for a DOM node from the color scheme of this layout.
	 * 
	 * @param node
	 *            - the node to determinte style color for
	 * @return found color value if there is a color scheme, or null if not.
	 */
	public Color getColor(Node node) {
		ColorScheme cs = Memory.getMemory().getColorScheme(colorScheme);
		if (cs == null) {
			return null;
		}
		return cs.getColor(node);
	}

	/**
	 * updates the element data to reflect the new DTD. Tags present in newDTD,
	 * which are not present in the old DTD, get the default layout (tag and
	 * children visible, no new lines).
	 * 
	 * @param newDTD
	 */
	public void update(DTD newDTD) {
		newDTD.getDoctype();
		// Same shape as the constructor: sorted DTD tags plus a final "Unknown*" row.
		String[] newTags = new String[newDTD.getTagsCount() + 1];

		/* rebuilding tags */
		int j = 0;
		java.util.ListIterator it = (newDTD.getAllTagsSorted()).listIterator();
		while (it.hasNext()) {
			newTags[j++] = (String) it.next();
		}
		newTags[newTags.length - 1] = "Unknown*";

		byte[] newData = new byte[newTags.length];

		for (int i = 0; i < newTags.length; i++) {
			// findBin and the getters below still read the old tags and data; they are replaced
			// only after the loop.
			int row = findBin(newTags[i]);
			// Old Unknown* row means the tag is new, except for the new last row, which takes over
			// the old "Unknown*" flags.
			if (row == data.length - 1 && i < newTags.length - 1) {
				// this is a new tag
				newData[i] = 3;
			} else {
				setBit(isOnNewLine(1, row), i, 1, newData);
				setBit(isOnNewLine(2, row), i, 2, newData);
				setBit(isOnNewLine(3, row), i, 3, newData);
				setBit(isOnNewLine(4, row), i, 4, newData);
				setBit(isTagVisible(row), i, 5, newData);
				setBit(areChildrenVisible(row), i, 6, newData);
			}
		}

		modified = true;
		tags = newTags;
		data = newData;
	}
}
