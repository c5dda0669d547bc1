/*
 * Builds the main window's menu bar from command strings: each item's label is also its action
 * command, every item reports to the one listener passed in, and each gets the accelerator the
 * shortcut manager holds for its command. Every item is recorded in commandItems so
 * updateAccelerators can reset all of them later. The File menu refills its two recent submenus
 * from the settings each time it opens. Document entries are added by addDoc, relabelled by
 * renameDoc and dropped on event 2019, with docItems linking document ids to their entries. A
 * hidden button at the right edge sends the same "Memory Status" command as the Help item while
 * the memory monitor runs.
 */
package clark.editor;

import clark.common.ClarkRuntime;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.info.SysInfo;
import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;


/**
 * The menus of the main window. Each item's action command is the command string that
 * MenuCommandHandler.handleMenuCommand reads; check-box items mirror the states the handler
 * toggles. The Documents menu lists the open documents ("**" entries), and File holds the recently
 * imported files ("recent:I:") and recently opened internal documents ("recent:O:").
 */
public class MenuBar extends JMenuBar implements TopicSubscriber {

	/**
	 * Static so that ToolBarM can add a listener to it in its constructor; it is null until a
	 * MenuBar is built, so the menu bar must be created before the tool bar.
	 */
	public static JCheckBoxMenuItem simpleTags;

	/**
	 * Static so that ToolBarM can set its state from its own toggle button, which keeps the two in
	 * step for the command handler.
	 */
	public static JCheckBoxMenuItem showAttributes;

	/** Runs while the used memory is shown at the right of the menu bar; null when off. */
	public MemoryMonitor memoryMonitor = null;

	/**
	 * Receives the actions of every item, including the recent-file entries, the document entries
	 * and the memory button.
	 */
	private ActionListener listener;

	private JButton memoryButton;

	private JMenu documentsMenu;

	/** Entries of the Documents menu by document id. */
	private Hashtable docItems = new Hashtable();

	/** Every command item, for the accelerators. */
	private Hashtable commandItems = new Hashtable();

	/**
	 * Menus are added left to right in the order built here. Renaming an item's label also changes
	 * the command string the handler receives.
	 */
	public MenuBar(ActionListener listener) {
		this.listener = listener;

		JMenu m = menu("File", KeyEvent.VK_F);
		item(m, "New");
		item(m, "Open");
		item(m, "Save");
		item(m, "Document Manager");
		item(m, "Delete");
		item(m, "Close");
		item(m, "Close All");
		m.addSeparator();
		item(m, "Import XML");
		item(m, "ReImport");
		item(m, "Import Text");
		item(m, "Import RTF");
		item(m, "Import from URL");
		item(m, "Multi-Import");
		m.addSeparator();
		item(m, "Export XML");
		item(m, "Export Text");
		item(m, "Export Options");
		item(m, "Multi-Export");
		item(m, "Multi Export Text");
		m.addSeparator();
		// Declared final so the File menu's listener can refill them.
		final JMenu recentImported = new JMenu("Recent Imported Files");
		final JMenu recentOpened = new JMenu("Recent Documents");
		m.add(recentImported);
		m.add(recentOpened);
		// menuSelected runs each time File is opened, so the recent lists always show the current
		// settings without a separate update call.
		m.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				fillRecent(recentImported, SysInfo.getInstance().getRecentImported(), "recent:I:");
				fillRecent(recentOpened, SysInfo.getInstance().getRecentOpened(), "recent:O:");
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		m.addSeparator();
		item(m, "Exit");

		m = menu("Edit", KeyEvent.VK_E);
		item(m, "Undo");
		m.addSeparator();
		item(m, "Search");
		item(m, "Next");
		item(m, "Previous");
		item(m, "Text Replace");
		m.addSeparator();
		item(m, "Synchronize Documents");
		item(m, "Synchronize with ...");
		item(m, "Sync Rules");

		m = menu("View", KeyEvent.VK_V);
		// Toolbar and Scrollbar always start checked; the other check items start from the saved
		// settings.
		check(m, "Toolbar", true);
		check(m, "Navi Toolbar", SysInfo.getInstance().isNaviVisible());
		check(m, "Scrollbar", true);
		check(m, "Show Current Node Path", false);
		check(m, "Show Memory Monitor", SysInfo.getInstance().isShowingMemoryMonitor());
		check(m, "Text Area", SysInfo.getInstance().isShowingTextArea());
		m.addSeparator();
		item(m, "Graphical Tree View");
		check(m, "XPath Debugger", SysInfo.getInstance().isXPathDebuggerEnabled());

		m = menu("DTD", KeyEvent.VK_D);
		item(m, "Import DTD");
		item(m, "Reimport DTD");
		item(m, "Remove DTD");
		item(m, "Open DTD");
		item(m, "Export DTD");
		item(m, "New DTD");
		m.addSeparator();
		item(m, "Edit Text Layout");
		item(m, "Edit Tree Layout");
		item(m, "Graphical Tree Layout");

		m = menu("Definitions", KeyEvent.VK_I);
		item(m, "Tokenizers");
		item(m, "Filters");
		item(m, "Element Features");
		item(m, "Attribute Features");
		item(m, "XPath Macros");
		item(m, "Keys");
		item(m, "Shortcuts");
		m.addSeparator();
		item(m, "Export Definitions");
		item(m, "Import Definitions");

		m = menu("Tools", KeyEvent.VK_T);
		item(m, "Entity Converters");
		m.addSeparator();
		item(m, "Grammar Manager");
		item(m, "Apply Grammar");
		item(m, "Grammar Groups");
		m.addSeparator();
		JMenu constraints = new JMenu("Constraints");
		m.add(constraints);
		item(constraints, "Edit Regular Expression Constraints");
		item(constraints, "Apply Regular Expression Constraints");
		item(constraints, "Edit Value Constraints");
		item(constraints, "Apply Value Constraints");
		item(constraints, "Number Constraints");
		JMenu xslt = new JMenu("XSLT");
		m.add(xslt);
		item(xslt, "Apply XSLT");
		item(xslt, "XSLT Manager");
		item(xslt, "Validate XSLT");
		m.addSeparator();
		item(m, "Concordance");
		item(m, "Table View");
		item(m, "Extract");
		item(m, "Sort");
		item(m, "Statistics");
		item(m, "Nodes Info");
		m.addSeparator();
		JMenu xpath = new JMenu("XPath Tools");
		m.add(xpath);
		item(xpath, "XPath Insert Attribute");
		item(xpath, "XPath Insert Child");
		item(xpath, "XPath Insert Parent");
		item(xpath, "XPath Insert Sibling");
		item(xpath, "XPath Remove");
		item(xpath, "XPath Rename");
		item(xpath, "XPath Transformations");
		item(m, "External Program Call");
		m.addSeparator();
		item(m, "MultiQuery Tool");
		item(m, "MultiQueryEx Tool");
		JMenu index = new JMenu("Indexing");
		m.add(index);
		item(index, "Document Index");
		item(index, "Load Index Data");
		item(index, "Import indexing schema");
		item(index, "Create indexing schema");
		item(index, "Import query");
		item(index, "Create query");
		// The flag is read only once, while the menu is built; changing it later neither adds nor
		// removes the item.
		if (ClarkRuntime.useNeuralNetwork) {
			m.addSeparator();
			item(m, "NNetwork");
		}

		m = menu("Document", KeyEvent.VK_O);
		item(m, "Change DTD");
		item(m, "Change DOCTYPE");
		item(m, "Validate");
		item(m, "Apply All Children");
		m.addSeparator();
		item(m, "New View");
		item(m, "Edit Current Text Layout");
		item(m, "Save Current Layout for DTD");
		item(m, "Reload DTD Text Layout");
		m.addSeparator();
		item(m, "Add Default Attributes");
		item(m, "Remove Default Attributes");
		m.addSeparator();
		item(m, "Switch to Document");
		m.addSeparator();
		// The Document menu doubles as the list of shown documents: addDoc appends their entries
		// after the separator above.
		documentsMenu = m;

		m = menu("Options", KeyEvent.VK_P);
		item(m, "Keyboard");
		item(m, "Fonts");
		item(m, "Visuals");
		item(m, "Look & Feel");
		m.addSeparator();
		item(m, "Encoding Correction");
		check(m, "Add Default Attributes On Loading", SysInfo.getInstance().isSettingDefaults());
		// Both tag switches start unchecked and disabled; ToolBarM's toggle buttons copy their
		// state into these items.
		simpleTags = check(m, "Simple Tags", false);
		simpleTags.setEnabled(false);
		showAttributes = check(m, "Show Attributes In Area", false);
		showAttributes.setEnabled(false);
		// Inverted: the item is checked when validation is off.
		check(m, "Disable Validation", !SysInfo.getInstance().isValidating());
		m.addSeparator();
		check(m, "Check DTDs at Start-up", SysInfo.getInstance().performDTDReadCheck());
		check(m, "Compile System DTDs at Start-up", SysInfo.getInstance().performDTDMissingCheck());

		m = menu("Help", KeyEvent.VK_H);
		item(m, "Reference");
		item(m, "Memory Status");
		item(m, "Run CG");
		m.addSeparator();
		item(m, "Keyboard Switch");
		m.addSeparator();
		item(m, "About");

		// The glue takes up the free width, pushing the memory button to the right edge of the
		// bar.
		add(Box.createHorizontalGlue());
		memoryButton = new JButton(" ");
		memoryButton.setMargin(new Insets(0, 4, 0, 4));
		memoryButton.setToolTipText("Used memory; click for the memory status");
		memoryButton.setActionCommand("Memory Status");
		memoryButton.addActionListener(listener);
		// Kept hidden until startMemoryMonitor shows it.
		memoryButton.setVisible(false);
		add(memoryButton);

		// Without this subscription topicOnMessage never hears of closed documents, and their
		// entries would stay in the menu.
		ClarkEditor.EVENT_MANAGER.topicSubscribe(2019, this, null);
	}

	private JMenu menu(String name, int mnemonic) {
		JMenu m = new JMenu(name);
		m.setMnemonic(mnemonic);
		add(m);
		return m;
	}

	private JMenuItem item(JMenu menu, String command) {
		return addItem(menu, new JMenuItem(command), command);
	}

	private JCheckBoxMenuItem check(JMenu menu, String command, boolean state) {
		return (JCheckBoxMenuItem) addItem(menu, new JCheckBoxMenuItem(command, state), command);
	}

	/**
	 * Items are keyed by command in commandItems; if two items shared a command, the later one
	 * would replace the earlier, and only it would get accelerator updates.
	 */
	private JMenuItem addItem(JMenu menu, JMenuItem item, String command) {
		item.setActionCommand(command);
		item.addActionListener(listener);
		// A null stroke means the command has no shortcut, so the item is left without one.
		KeyStroke ks = ClarkEditor.getShortcutManager().getKeyStroke(command);
		if (ks != null)
			item.setAccelerator(ks);
		commandItems.put(command, item);
		menu.add(item);
		return item;
	}

	/** Refills a recent list from the settings. */
	private void fillRecent(JMenu menu, Vector names, String prefix) {
		// Cleared first so that opening the menu repeatedly does not pile up duplicate entries.
		menu.removeAll();
		// A null list is treated as empty, which leaves the submenu disabled.
		for (int i = 0; names != null && i < names.size(); i++) {
			String name = (String) names.get(i);
			JMenuItem item = new JMenuItem(name);
			// For example, prefix "recent:I:" and name "a.xml" give the command "recent:I:a.xml".
			item.setActionCommand(prefix + name);
			item.addActionListener(listener);
			menu.add(item);
		}
		menu.setEnabled(menu.getItemCount() > 0);
	}

	private static String docKey(Long docID) {
		String corpus = Memory.getMemory().getDocumentCorpusName(docID);
		// A document without a corpus is given "" as its corpus name.
		return DocumentUtils.unifyCorpusAndDoc(corpus == null ? "" : corpus,
				Memory.getMemory().getDocumentDescription(docID));
	}

	/** Lists a newly shown document in the Documents menu. */
	public void addDoc(Long docID) {
		// A document that is shown again keeps its single entry.
		if (docItems.containsKey(docID))
			return;
		String key = docKey(docID);
		JMenuItem item = new JMenuItem(key);
		// The "**" prefix marks the command as a document entry; for example, key K gives "**K".
		item.setActionCommand("**" + key);
		item.addActionListener(listener);
		documentsMenu.add(item);
		docItems.put(docID, item);
	}

	/** Relabels the entry of a document saved under a new corpus and name. */
	public void renameDoc(String oldName, String newName) {
		// Matching is by action command, not by id: only the first entry found is changed, and if
		// none matches nothing happens.
		Enumeration en = docItems.elements();
		while (en.hasMoreElements()) {
			JMenuItem item = (JMenuItem) en.nextElement();
			if (item.getActionCommand().equals("**" + oldName)) {
				item.setText(newName);
				item.setActionCommand("**" + newName);
				return;
			}
		}
	}

	/** Drops the entry of a closed document. */
	public void topicOnMessage(ClarkEvent e) {
		// Events of any other type are ignored.
		if (e.getType() != 2019)
			return;
		Object docID = e.dataGet("DOCID");
		// The entry is removed from the map and from the menu together, so the two stay in step; a
		// missing or unknown DOCID does nothing.
		JMenuItem item = docID == null ? null : (JMenuItem) docItems.remove(docID);
		if (item != null)
			documentsMenu.remove(item);
	}

	/** Sets the accelerators of the menu commands: command to KeyStroke; commands left out get none. */
	public void updateAccelerators(Hashtable accels) {
		// A command missing from accels gets a null stroke, which removes its accelerator.
		Enumeration en = commandItems.keys();
		while (en.hasMoreElements()) {
			String command = (String) en.nextElement();
			JMenuItem item = (JMenuItem) commandItems.get(command);
			if (!(item instanceof JMenu))
				item.setAccelerator((KeyStroke) accels.get(command));
		}
	}

	public void startMemoryMonitor() {
		// A second call while a monitor is running does nothing, so there is never more than one
		// monitor.
		if (memoryMonitor != null)
			return;
		memoryButton.setVisible(true);
		memoryMonitor = new MemoryMonitor(memoryButton);
		memoryMonitor.start();
		// revalidate makes the bar lay itself out again with the button now visible.
		revalidate();
	}

	public void stopMemoryMonitor() {
		if (memoryMonitor == null)
			return;
		// Clears the running monitor's flag and drops the reference; the next start creates a new
		// monitor.
		memoryMonitor.isAlive = false;
		memoryMonitor = null;
		memoryButton.setVisible(false);
		revalidate();
	}
}
