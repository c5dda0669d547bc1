package clark.editor;

import clark.common.ClarkRuntime;
import clark.editor.XMLMessage.XMLMessage;
import clark.editor.XMLTable.XMLTable;
import clark.editor.XMLText.ScrollManager;
import clark.editor.XMLText.XMLFrame;
import clark.editor.XMLText.XMLTextDesktop;
import clark.editor.XMLText.XMLTextPane;
import clark.editor.XMLTree.XMLTreeDesktop;
import clark.events.ClarkEvent;
import clark.events.EventManager;
import clark.events.TopicPublisher;
import clark.info.SysInfo;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.shortcut.ShortcutManager;
import clark.svg.SVGView;
import clark.xpath.debugger.XPathDebugger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.w3c.dom.Document;

/**
 * The main window of the program and its start. Holds the tree desktop, the text areas, the
 * attribute table, the message list, the tool bars and the status line, and hands every menu and
 * tool bar command to one MenuCommandHandler.
 */
public class ClarkEditor extends JFrame implements ActionListener, TopicPublisher {

	/** The one main window; null until the start has built it. */
	public static ClarkEditor clarkFrame;

	public static ToolBarM toolBar;

	/** Carries every event between the views of the documents. */
	public static final EventManager EVENT_MANAGER = new EventManager();

	public static Object searchResultList;

	/** Set while a multi-query runs: the corpus and document it is processing. */
	public static String currentQueryName;

	public static boolean isMultiquery = false;

	private static ShortcutManager shortcutManager;

	private static XMLTextDesktop textDesktop;

	public MenuBar m_menuBar;

	public XMLTreeDesktop treeDesktop;

	public XMLTable m_xmlAttribTable;

	public XMLMessage z_xmlMessage;

	public ScrollManager scrollManager;

	/** Tree desktop on the left, text areas on the right. */
	public JSplitPane xmlTextSplitPane;

	public MenuCommandHandler commandHandler;

	private JSplitPane mainSplitPane;

	private JScrollPane messageScrollPane;

	private JLabel statusLine;

	/** One graphical view per document. */
	private Hashtable svgFrames = new Hashtable();

	public ClarkEditor() {
		super("CLaRK System");
		// Set before any part is built, so code run from this constructor already finds the window
		// through clarkFrame.
		clarkFrame = this;
		setIconImage(ClarkRuntime.getJarLoader().loadPic("resources/pic/logo.gif").getImage());
		// The close box is routed through exit() by the listener below, so a cancelled save leaves
		// the window open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// the text areas draw through their own UI delegate
		UIManager.put("MyUI", "clark.editor.XMLText.MyUI");
		// Made before the menu bar and the tool bar, which are given this window as the listener
		// of their commands, and this window passes every command on to the handler.
		commandHandler = new MenuCommandHandler(this);

		// the text desktop goes first: the text panes and the attribute table ask for it
		textDesktop = new XMLTextDesktop();
		treeDesktop = new XMLTreeDesktop();

		xmlTextSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeDesktop, textDesktop);
		xmlTextSplitPane.setOneTouchExpandable(true);
		xmlTextSplitPane.setResizeWeight(0.25);

		z_xmlMessage = new XMLMessage();
		z_xmlMessage.setFont(SysInfo.getInstance().getErrorMessagesFont());
		EVENT_MANAGER.topicSubscribe(2008, z_xmlMessage, null);
		messageScrollPane = new JScrollPane(z_xmlMessage);

		m_xmlAttribTable = new XMLTable();
		m_xmlAttribTable.setFont(SysInfo.getInstance().getAttributeTableFont());
		JScrollPane attribScrollPane = new JScrollPane(m_xmlAttribTable);

		JSplitPane bottomSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, messageScrollPane,
				attribScrollPane);
		bottomSplitPane.setResizeWeight(0.6);
		bottomSplitPane.setOneTouchExpandable(true);

		mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, xmlTextSplitPane, bottomSplitPane);
		mainSplitPane.setResizeWeight(0.8);
		mainSplitPane.setOneTouchExpandable(true);

		scrollManager = new ScrollManager();
		m_menuBar = new MenuBar(this);
		setJMenuBar(m_menuBar);
		// Kept static. Its navigation bar goes into the south panel below, so the tool bar must
		// exist first.
		toolBar = new ToolBarM(this);

		statusLine = new JLabel(" ");
		statusLine.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

		JPanel center = new JPanel(new BorderLayout());
		center.add(mainSplitPane, BorderLayout.CENTER);
		center.add(scrollManager, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(center, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(statusLine, BorderLayout.CENTER);
		south.add(toolBar.getNaviBar(), BorderLayout.EAST);
		getContentPane().add(south, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		Rectangle bounds = SysInfo.getInstance().getEditorSize();
		// A saved size below 200 by 150, or no saved size, falls back to 1100 by 750 at the screen
		// origin.
		if (bounds == null || bounds.width < 200 || bounds.height < 150)
			bounds = new Rectangle(0, 0, 1100, 750);
		setBounds(bounds);
		// The resize weights only share out later changes in size, so the first divider positions
		// are set here. A 1100 by 750 window puts them at 275 and 465.
		xmlTextSplitPane.setDividerLocation((int) (bounds.width * 0.25));
		mainSplitPane.setDividerLocation((int) (bounds.height * 0.62));

		// areas hidden at the last exit stay hidden
		if (!SysInfo.getInstance().isShowingTextArea())
			textDesktop.getFrameAdapter().lockTextAreas();

		if (SysInfo.getInstance().isShowingMemoryMonitor())
			m_menuBar.startMemoryMonitor();
		if (SysInfo.getInstance().isXPathDebuggerEnabled())
			messageScrollPane.getViewport().setView(new XPathDebugger());
	}

	// ---------------------------------------------------------------- start

	/**
	 * Starts the program: the runtime (working directory and clark.properties), the settings, the
	 * memory and its DTDs, then the main window.
	 */
	public static void main(String[] args) {
		ClarkRuntime.initRuntime();
		// The results of mkdirs are not checked, and folders that already exist are kept.
		new File(ClarkRuntime.getWorkPath() + "/data").mkdirs();
		new File(ClarkRuntime.getWorkPath() + "/swap").mkdirs();

		// the first use of the settings reads the file of the last session
		SysInfo.getInstance();
		initLookAndFeel();

		JWindow splash = new JWindow();
		JLabel monitor = new JLabel("     Loading ...");
		JPanel splashPanel = new JPanel(new BorderLayout());
		splashPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		splashPanel.add(new JLabel(ClarkRuntime.getJarLoader().loadPic("resources/pic/title.gif")),
				BorderLayout.CENTER);
		splashPanel.add(monitor, BorderLayout.SOUTH);
		splash.getContentPane().add(splashPanel);
		splash.setSize(new Dimension(420, 260));
		splash.setLocationRelativeTo(null);
		// The splash stays visible while the memory loads, and loadMemory writes its progress into
		// monitor.
		splash.setVisible(true);

		// DTD checks and compilation follow the start-up settings read above
		Memory.loadMemory(monitor);

		monitor.setText("     Loading : Shortcuts");
		getShortcutManager();

		final JWindow splashWindow = splash;
		try {
			// The window is built on the event thread while this thread waits. An exception in the
			// constructor therefore reaches the catch below and ends the program with status 1.
			// The splash is disposed only once the window exists.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					ClarkEditor editor = new ClarkEditor();
					splashWindow.dispose();
					editor.setVisible(true);
					ClarkRuntime.getRuntime().setGUIActive();
				}
			});
		} catch (Exception e) {
			ClarkRuntime.getRuntime().logMessage("Start failed: " + e);
			e.printStackTrace(System.err);
			System.exit(1);
		}
	}

	private static void initLookAndFeel() {
		String laf = SysInfo.getInstance().getLookAndFeel();
		try {
			// An empty or unavailable name falls back to the platform look. If setting the look
			// fails, only a log line is written and Swing keeps its current look.
			if (laf != null && laf.length() > 0 && LaFManager.isAvailableLookAndFeel(laf))
				UIManager.setLookAndFeel(laf);
			else
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			ClarkRuntime.getRuntime().logMessage("Failed loading L&F: " + laf);
		}
	}

	/**
	 * Closes every document (each modified one is offered for saving) and saves the settings,
	 * the window bounds among them, for the next start.
	 * @return false when the user cancelled a close; the session then goes on
	 */
	public boolean closeSession() {
		// The areas are closed through the same command as the menu's Close All. If any area is
		// still open afterwards, the user cancelled a save, and neither the bounds nor the
		// settings are written.
		if (!textDesktop.getAreasList().isEmpty()) {
			commandHandler.handleMenuCommand("Close All");
			if (!textDesktop.getAreasList().isEmpty())
				return false;
		}
		m_menuBar.stopMemoryMonitor();
		// The bounds go into the settings before the settings are persisted.
		SysInfo.getInstance().updateEditorSize(getBounds());
		SysInfo.getInstance().persistInfo();
		return true;
	}

	/** Exit and the window's close box end here. */
	private void exit() {
		if (!closeSession())
			return;
		dispose();
		System.exit(0);
	}

	// ---------------------------------------------------------------- documents

	public static XMLTextDesktop getDesktop() {
		return textDesktop;
	}

	/** The key map of the shortcuts; read from the working directory on first use. */
	public static ShortcutManager getShortcutManager() {
		// Created on first use and not synchronized. main makes the first call before the window
		// exists.
		if (shortcutManager == null)
			shortcutManager = new ShortcutManager();
		return shortcutManager;
	}

	/**
	 * Loads an XML file into memory. Errors are shown to the user.
	 * @return the id of the new document, or null if it could not be read
	 */
	public Long readDocument(String fileName, String dtdName, short encoding) {
		try {
			return Loader.loadDocument(fileName, dtdName, encoding);
		} catch (Exception e) {
			ClarkRuntime.getRuntime().logMessage("Loading " + fileName + ": " + e.getMessage());
			JOptionPane.showMessageDialog(this, "The document '" + fileName + "' could not be loaded:\n"
					+ e.getMessage(), "Error Loading Document", JOptionPane.ERROR_MESSAGE);
			// Callers must check for null. showDocument ignores a null id.
			return null;
		}
	}

	/**
	 * Shows a document held in memory: its tree (one per document) and a new text area, which
	 * becomes the active one. A document already shown gets one more text area.
	 */
	public void showDocument(Long docID) {
		if (docID == null || Memory.getMemory().getDocumentInfo(docID) == null)
			return;
		// The tree frame and the menu entry are made only the first time a document is shown.
		// Later calls only add a text area.
		boolean isNew = treeDesktop.getTreeForDoc(docID) == null;
		if (isNew) {
			treeDesktop.createNewFrame(docID, Memory.getMemory().getDocument(docID));
			m_menuBar.addDoc(docID);
		}
		textDesktop.createNewFrame(docID);
		if (!SysInfo.getInstance().isShowingTextArea()) {
			// without text areas the tree frame takes the activation
			treeDesktop.activateDocFrame(docID);
		}
		// the loading commands set the status and the wait cursor before reading the document
		clearStatus();
		setCursor(Cursor.getDefaultCursor());
	}

	/** Titles of the frames of the document, its menu entry and, if current, the main title. */
	public void refreshTitles(Long docID) {
		if (docID == null || Memory.getMemory().getDocumentInfo(docID) == null)
			return;
		if (treeDesktop.getTreeForDoc(docID) != null)
			treeDesktop.updateFrameTitle(docID);
		Iterator it = textDesktop.getAreasList().iterator();
		while (it.hasNext()) {
			XMLFrame fr = (XMLFrame) it.next();
			if (docID.equals(fr.getTextPane().getDocID()))
				fr.setTitle(XMLFrame.makeTitle(docID));
		}
		if (docID.equals(Memory.getMemory().getCurrent()))
			setTitle(XMLFrame.makeEditorTitle(docID));
	}

	public XMLTextPane getActiveTextArea() {
		return textDesktop.getActiveTextPane();
	}

	public void updateSimpleTags() {
		XMLTextPane pane = getActiveTextArea();
		if (pane == null || pane.m_document == null)
			return;
		boolean simple = pane.m_document.drawSimpleTags();
		MenuBar.simpleTags.setSelected(simple);
		ToolBarM.simpleTags.setSelected(simple);
		// Attributes can be drawn only without simple tags. The menu and tool bar toggles are kept
		// in step for both settings.
		boolean attrs = !simple && pane.m_document.isDrawingAttributes();
		MenuBar.showAttributes.setEnabled(!simple);
		ToolBarM.showAttributes.setEnabled(!simple);
		MenuBar.showAttributes.setSelected(attrs);
		ToolBarM.showAttributes.setSelected(attrs);
	}

	/**
	 * Selects, in the tree of each other document a search reached, the first node it found
	 * there; the current document stays current.
	 * @param results document (the DOM Document) to the list of nodes found in it
	 */
	public void selectFirstResults(Hashtable results) {
		Iterator it = results.keySet().iterator();
		while (it.hasNext()) {
			Document doc = (Document) it.next();
			Long docID = Memory.getMemory().getDocumentIndex(doc);
			LinkedList nodes = (LinkedList) results.get(doc);
			// Documents not in memory, without found nodes, or without an open tree are skipped.
			if (docID == null || nodes == null || nodes.isEmpty() || treeDesktop.getTreeForDoc(docID) == null)
				continue;
			Hashtable info = new Hashtable();
			info.put("NODE", nodes.getFirst());
			info.put("IS_EXTERNAL", Boolean.TRUE);
			// One event is sent per document, and it carries only the first node found there.
			EVENT_MANAGER.topicPublish(new ClarkEvent(2007, docID, 0, true, this, info));
		}
	}

	// ---------------------------------------------------------------- graphical views

	public void addSVGFrame(Long docID, SVGView view) {
		// Hashtable takes no null key or value. A second view for the same document replaces the
		// first.
		svgFrames.put(docID, view);
	}

	public SVGView getSVGFrame(Long docID) {
		if (docID == null)
			return null;
		return (SVGView) svgFrames.get(docID);
	}

	public void removeSVGFrame(Long docID) {
		if (docID != null)
			svgFrames.remove(docID);
	}

	// ---------------------------------------------------------------- status line and messages

	public void setStatus(String text) {
		statusLine.setForeground(Color.black);
		// A null or empty text becomes one space so the status line keeps its height.
		statusLine.setText(text == null || text.length() == 0 ? " " : text);
		// Paints at once, so the text shows while a long command still holds the event thread.
		statusLine.paintImmediately(statusLine.getVisibleRect());
	}

	public void clearStatus() {
		setStatus(null);
	}

	/** Shows a result or an expression on the status line in the given colour, on one line. */
	public void setXPathExpr(String text, Color color) {
		setXPathExpr(text, color, true);
	}

	/**
	 * @param oneLine true to show the text on one line; false keeps its line breaks (help texts,
	 * debugger messages)
	 */
	public void setXPathExpr(String text, Color color, boolean oneLine) {
		if (text == null || text.length() == 0)
			text = " ";
		else if (oneLine)
			text = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
		else if (text.indexOf('\n') != -1)
			text = "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>";
		statusLine.setForeground(color == null ? Color.black : color);
		statusLine.setText(text);
	}

	/** The text on the status line, so that one who covers it for a while can put it back. */
	public String getStatusText() {
		return statusLine.getText();
	}

	public Color getStatusColor() {
		return statusLine.getForeground();
	}

	/** The scroll pane below the areas; its view is the message list or the XPath debugger. */
	public JScrollPane getMessageScrollPane() {
		return messageScrollPane;
	}

	/** Makes the message area high enough for the XPath debugger. */
	public void ensureMessageAreaSize() {
		// The divider is only ever moved up, to leave at least 260 pixels below it. A content
		// height of 900 gives 640. Below 361 pixels of content nothing moves.
		int wanted = getContentPane().getHeight() - 260;
		if (mainSplitPane.getDividerLocation() > wanted && wanted > 100)
			mainSplitPane.setDividerLocation(wanted);
		messageScrollPane.revalidate();
	}

	// ---------------------------------------------------------------- commands

	/** Menu items, tool bar buttons and frame closes come here. */
	public void actionPerformed(ActionEvent e) {
		commandHandler.handleMenuCommand(e.getActionCommand());
	}

	public void topicHandleResponse(ClarkEvent sentEvent, ClarkEvent responseEvent) {
	}
}
