package clark.editor;

import clark.common.ClarkRuntime;
import clark.editor.KeyboardManager.KBDButtonListener;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.statistics.NodeInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.w3c.dom.Node;

/**
 * The tool bar of the main window: the most used commands, the XPath field with the current
 * search, the simple-tags and show-attributes switches, the keyboard switch, and the navigation
 * bar that the main window places. While "Show Current Node Path" is on it follows the selection (event 0) and shows the path
 * of the selected node on the status line.
 */
public class ToolBarM extends JToolBar implements ActionListener, TopicSubscriber {

	/** Switches between the main and the auxiliary keyboard; its text names the one in use. */
	public static JButton auxKeys;

	public static JToggleButton showAttributes;

	public static JToggleButton simpleTags;

	/**
	 * The button's label doubles as its action command and names the keyboard in use.
	 */
	private static final String MAIN_KBD = "Main Kbd";

	private static final String AUX_KBD = "Aux Kbd";

	/** The XPath of the last search. */
	public JTextField field;

	private ActionListener commandListener;

	private NaviBar naviBar;

	private boolean showPath = false;

	public ToolBarM(ActionListener commandListener) {
		this.commandListener = commandListener;
		setFloatable(false);

		command("New", "New document");
		command("Open", "Open an internal document");
		command("Save", "Save the current document");
		addSeparator();
		command("Undo", "Undo the last change");
		command("Validate", "Validate the current document");
		addSeparator();

		add(new JLabel(" XPath: "));
		ClarkTextField xpathField = new ClarkTextField(24);
		xpathField.enableXPathAware(true);
		field = xpathField;
		field.setFont(SysInfo.getInstance().getFieldFont());
		int h = field.getPreferredSize().height;
		// The height is pinned to the preferred height so the tool bar does not stretch the field
		// vertically; its width may range from 160 to 400.
		field.setMinimumSize(new Dimension(160, h));
		field.setPreferredSize(new Dimension(240, h));
		field.setMaximumSize(new Dimension(400, h + 4));
		field.setActionCommand("Field Search");
		field.addActionListener(this);
		add(field);
		command("Search", "Search with an XPath expression");
		command("Previous", "Previous search result");
		command("Next", "Next search result");
		addSeparator();

		simpleTags = new JToggleButton("Simple Tags");
		simpleTags.setToolTipText("Show the tags in the text areas without their names");
		simpleTags.setMargin(new Insets(1, 3, 1, 3));
		simpleTags.setEnabled(false);
		simpleTags.setActionCommand("Simple Tags");
		simpleTags.addActionListener(this);
		add(simpleTags);

		showAttributes = new JToggleButton("Attributes");
		showAttributes.setToolTipText("Show the attributes in the text areas");
		showAttributes.setMargin(new Insets(1, 3, 1, 3));
		showAttributes.setEnabled(false);
		showAttributes.setActionCommand("Show Attributes In Area");
		showAttributes.addActionListener(this);
		add(showAttributes);

		// a choice made in the menu shows here too
		MenuBar.simpleTags.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				simpleTags.setSelected(MenuBar.simpleTags.isSelected());
			}
		});
		addSeparator();

		// The label starts from the current state; actionPerformed and switchKeyboard rely on it
		// naming the keyboard in use.
		auxKeys = new JButton(ClarkRuntime.auxKeyboardInUse ? AUX_KBD : MAIN_KBD);
		auxKeys.setToolTipText("Switch between the main and the auxiliary keyboard (right click: choose the keyboard)");
		auxKeys.setMargin(new Insets(1, 3, 1, 3));
		auxKeys.setForeground(Color.blue);
		auxKeys.addActionListener(this);
		auxKeys.addMouseListener(new KBDButtonListener());
		add(auxKeys);

		// the main window shows the navigation bar beside the status line
		naviBar = new NaviBar();

		// the navigation history follows the active document
		ClarkEditor.EVENT_MANAGER.topicSubscribe(2018, this, null);
	}

	private void command(String command, String tip) {
		JButton b = new JButton(command);
		b.setToolTipText(tip);
		b.setMargin(new Insets(1, 3, 1, 3));
		b.setActionCommand(command);
		b.addActionListener(commandListener);
		// Tool buttons never take the keyboard focus when clicked.
		b.setFocusable(false);
		add(b);
	}

	public NaviBar getNaviBar() {
		return naviBar;
	}

	public boolean getShowPath() {
		return showPath;
	}

	public void setShowPath(boolean show) {
		showPath = show;
	}

	/** Shows a query in the XPath field. */
	public void updateSearch(String query) {
		field.setText(query == null ? "" : query);
		// The caret goes to 0 so that the start of a long query is visible.
		field.setCaretPosition(0);
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("Field Search")) {
			String query = field.getText().trim();
			// An empty query, or no current document, is ignored; the history is updated only when
			// a search runs.
			if (query.length() == 0 || Memory.getMemory().getCurrent() == null)
				return;
			SysInfo.getInstance().updateXPathHistory(query);
			SearchDialog.searchNode(query, false);
		} else if (command.equals(MAIN_KBD) || command.equals(AUX_KBD)) {
			// A label of MAIN_KBD means the main keyboard was in use, so the click switches to the
			// auxiliary one. This branch must come before the AbstractButton branch, or the
			// keyboard button's clicks would go to the handler.
			ClarkRuntime.auxKeyboardInUse = command.equals(MAIN_KBD);
			auxKeys.setText(ClarkRuntime.auxKeyboardInUse ? AUX_KBD : MAIN_KBD);
		} else if (e.getSource() instanceof AbstractButton) {
			// the two switches hand their state to the menu items the handler reads
			boolean state = ((AbstractButton) e.getSource()).isSelected();
			// The menu item is set before the handler runs, because the handler reads the menu
			// items.
			if (command.equals("Simple Tags"))
				MenuBar.simpleTags.setSelected(state);
			else if (command.equals("Show Attributes In Area"))
				MenuBar.showAttributes.setSelected(state);
			commandListener.actionPerformed(e);
		}
	}

	/**
	 * Event 2018 (a document became active) moves the navigation history; a selection (event 0,
	 * or null for the current node) shows the node's path on the status line.
	 */
	public void topicOnMessage(ClarkEvent e) {
		// Event 2018 is handled even while the path display is off.
		if (e != null && e.getType() == 2018) {
			naviBar.updateHistory(e.getOwner());
			return;
		}
		if (!showPath)
			return;
		Node node = null;
		if (e != null)
			node = (Node) e.dataGet("NODE");
		else if (Memory.getMemory().getCurrent() != null)
			node = Memory.getMemory().getCurrentDocNode(Memory.getMemory().getCurrent());
		// Nodes with no owner document or no root element show nothing.
		if (node == null || node.getOwnerDocument() == null || node.getOwnerDocument().getDocumentElement() == null)
			return;
		// the path below the root element, put after the root's name
		String path = NodeInfo.evalXPathExpr(node);
		String root = "/" + node.getOwnerDocument().getDocumentElement().getNodeName();
		// A path p is shown as "/" plus the root's name plus p; "self::*" shows the root alone.
		ClarkEditor.clarkFrame.setXPathExpr(path.equals("self::*") ? root : root + path, Color.black);
	}
}
