package clark.editor.XMLText;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.LayoutManager;
import clark.info.SysInfo;
import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The internal frame of one text area: an XMLTextPane showing a document, in a scroll pane. A
 * document may be shown in several of these at once.
 */
public class XMLFrame extends JInternalFrame {

	/** The event types a text area follows (selection and the edits of the document). */
	private static final int[] AREA_EVENTS = { 0, 2001, 2002, 2003, 2005, 2010, 2021, 2026, 2027, 2029 };

	public JScrollPane scroller;

	private XMLTextPane textPane;

	public XMLFrame(Long docID) {
		super(makeTitle(docID), true, true, true, true);
		setFrameIcon(ClarkRuntime.getJarLoader().loadPic("resources/pic/logo.gif"));

		textPane = new XMLTextPane();
		textPane.setTextParent(this);
		textPane.setFont(SysInfo.getInstance().getTextWindowFont());
		textPane.setBackground(SysInfo.getInstance().getTextBgColor());

		scroller = new JScrollPane(textPane);
		scroller.getViewport().addChangeListener(textPane);
		scroller.getVerticalScrollBar().addAdjustmentListener(textPane);
		getContentPane().add(scroller);

		for (int i = 0; i < AREA_EVENTS.length; i++)
			ClarkEditor.EVENT_MANAGER.topicSubscribe(AREA_EVENTS[i], textPane, null);

		textPane.setDOMDocument(docID);

		// the close box asks the same as File/Close
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosing(InternalFrameEvent e) {
				XMLFrame.this.internalFrameClosing(e);
			}
		});
		addInternalFrameListener(ClarkEditor.getDesktop().getFrameAdapter());
	}

	public XMLTextPane getTextPane() {
		return textPane;
	}

	/** The top left corner of the shown part of the text. */
	public Point getPosition() {
		return scroller.getViewport().getViewPosition();
	}

	/** The shown part of the text, in text coordinates. */
	public Rectangle getVisibleRectangle() {
		return scroller.getViewport().getViewRect();
	}

	/** The text layout of this view. */
	public LayoutManager getLayoutManager() {
		return textPane.m_document.lm;
	}

	/**
	 * Closes this view. Closing the last view of a modified document first offers to save it; a
	 * cancel, or a save that did not happen, leaves the view open.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		if (textPane == null || textPane.getDocID() == null)
			return;
		Long docID = textPane.getDocID();
		if (Memory.getMemory().getDocumentInfo(docID) != null
				&& CLaRKInternalFrameAdapter.countFramesForDoc(docID, ClarkEditor.getDesktop().getAreasList()) == 1
				&& Memory.getMemory().isModified(docID)) {
			if (!docID.equals(Memory.getMemory().getCurrent()))
				ClarkEditor.getDesktop().activateFrame(docID);
			int answer = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "The document '"
					+ Memory.getMemory().getDocumentDescription(docID) + "' has been modified.\nSave it?",
					"Close Document", JOptionPane.YES_NO_CANCEL_OPTION);
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
				return;
			if (answer == JOptionPane.YES_OPTION) {
				Memory.getMemory().setCurrent(docID);
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Save");
				if (Memory.getMemory().isModified(docID))
					return;
			}
		}
		dispose();
	}

	/** Frees the text area once the frame is closed. */
	void clear() {
		if (textPane == null)
			return;
		ClarkEditor.EVENT_MANAGER.allTopicsUnsubscribe(textPane);
		scroller.getViewport().removeChangeListener(textPane);
		scroller.getVerticalScrollBar().removeAdjustmentListener(textPane);
		textPane.clear();
		getContentPane().removeAll();
		textPane = null;
	}

	/** The title of a document's frames: its corpus and name, with a star while modified. */
	public static String makeTitle(Long docID) {
		if (docID == null || Memory.getMemory().getDocumentInfo(docID) == null)
			return "";
		String corpus = Memory.getMemory().getDocumentCorpusName(docID);
		String name = Memory.getMemory().getDocumentDescription(docID);
		String title = (corpus == null || corpus.length() == 0) ? name : DocumentUtils.unifyCorpusAndDoc(corpus, name);
		if (Memory.getMemory().isModified(docID))
			title += " *";
		return title;
	}

	/** The title of the main window while the document is current. */
	public static String makeEditorTitle(Long docID) {
		return "CLaRK System - " + makeTitle(docID);
	}
}
