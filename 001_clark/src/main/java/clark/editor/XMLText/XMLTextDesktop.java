package clark.editor.XMLText;

import clark.info.SysInfo;
import clark.memory.Memory;

import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * The desktop of the text areas: one XMLFrame per view of a document. The areas list is kept most
 * recently activated first by the frame adapter.
 */
public class XMLTextDesktop extends JDesktopPane {

	private LinkedList areas = new LinkedList();

	private CLaRKInternalFrameAdapter frameAdapter = new CLaRKInternalFrameAdapter();

	public CLaRKInternalFrameAdapter getFrameAdapter() {
		return frameAdapter;
	}

	public LinkedList getAreasList() {
		return areas;
	}

	/** Opens a new text area for the document and makes it the active one. */
	public XMLFrame createNewFrame(Long docID) {
		XMLFrame frame = new XMLFrame(docID);
		int shift = 20 * (areas.size() % 8);
		frame.setBounds(shift, shift, Math.max(300, getWidth() - 40), Math.max(200, getHeight() - 40));
		add(frame);
		areas.addLast(frame);
		frame.setVisible(true);
		try {
			frame.setMaximum(true);
		} catch (PropertyVetoException e) {
		}
		activate(frame);
		frame.getTextPane().updatePageBorders();
		return frame;
	}

	/** Takes a closed frame off the desktop and frees it. */
	public void removeFrame(XMLFrame frame) {
		areas.remove(frame);
		remove(frame);
		frame.clear();
		repaint();
	}

	/** Activates the most recent text area of the document, unless one of its areas is active. */
	public void activateFrame(Long docID) {
		JInternalFrame selected = getSelectedFrame();
		if (selected instanceof XMLFrame && ((XMLFrame) selected).getTextPane() != null
				&& docID.equals(((XMLFrame) selected).getTextPane().getDocID()))
			return;
		XMLFrame frame = getFrameForDoc(docID);
		if (frame != null)
			activate(frame);
	}

	private void activate(XMLFrame frame) {
		try {
			frame.setIcon(false);
			frame.toFront();
			frame.setSelected(true);
		} catch (PropertyVetoException e) {
		}
	}

	private XMLFrame getFrameForDoc(Long docID) {
		Iterator it = areas.iterator();
		while (it.hasNext()) {
			XMLFrame fr = (XMLFrame) it.next();
			if (fr.getTextPane() != null && docID.equals(fr.getTextPane().getDocID()))
				return fr;
		}
		return null;
	}

	/** The text area of the current document that was active last. */
	public XMLFrame getActiveFrame() {
		Long current = Memory.getMemory().getCurrent();
		if (current == null)
			return null;
		return getFrameForDoc(current);
	}

	public XMLTextPane getActiveTextPane() {
		XMLFrame frame = getActiveFrame();
		return frame == null ? null : frame.getTextPane();
	}

	/** Rebuilds every text area of the document. */
	public void refreshAllTextAreas(Long docID) {
		Iterator it = areas.iterator();
		while (it.hasNext()) {
			XMLFrame fr = (XMLFrame) it.next();
			if (fr.getTextPane() != null && docID != null && docID.equals(fr.getTextPane().getDocID()))
				fr.getTextPane().m_document.refreshView();
		}
	}

	/** Gives every text area the colours of the settings and rebuilds it (after Options/Visuals). */
	public void recolorAllTextAreas() {
		SysInfo si = SysInfo.getInstance();
		Iterator it = areas.iterator();
		while (it.hasNext()) {
			XMLTextDocument doc = ((XMLFrame) it.next()).getTextPane().m_document;
			doc.setColors(si.getTagColor(), si.getTextColor(), si.getAttrColor(), si.getCommentColor(), si.getTextBgColor());
			doc.refreshView();
		}
	}

	/** Rebuilds every text area from its document and DTD layout (after a DTD or layout change). */
	public void refreshAllTextAreasTrue() {
		Iterator it = areas.iterator();
		while (it.hasNext()) {
			XMLFrame fr = (XMLFrame) it.next();
			if (fr.getTextPane() != null)
				fr.getTextPane().m_document.setDocument();
		}
	}
}
