/*
 * Maps encoded key combinations to shortcut actions, loading them from keymap.mem in the work
 * directory at construction, or falling back to built-in defaults and writing those out when the
 * file cannot be loaded. Each key is a modifier mask and key code packed into one int by makeCode.
 * keyPressed packs incoming events the same way, looks the result up in the shared keymap table
 * and passes any hit to execute, which dispatches on the shortcut's type to the tree, menu
 * handler, attribute table, query manager or XPath search. Changes made through getShortcuts
 * persist only once saveMap is called.
 */
package clark.shortcut;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.editor.SearchDialog;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShortcutManager extends KeyAdapter {

	/**
	 * Keyed by Integer codes from makeCode and valued by ShortCut objects; loadMap fills it, and
	 * every lookup and save reads it.
	 */
	private Hashtable keymap = new Hashtable();

	/**
	 * Names of DTD commands in a map saved before they took the DTD menu's names, each followed by
	 * the menu's name; loadMap reads them under the menu's names.
	 */
	private static final String[] OLD_DTD_NAMES = { "Compile DTD", "Import DTD", "Renew DTD", "Reimport DTD",
		"View DTD", "Open DTD", "Create New DTD", "New DTD", "Edit DTD", "Open DTD" };

	public ShortcutManager() {
		loadMap();
	}

	/**
	 * Each key element needs parseable type and key attributes. An entry that fails to parse is
	 * skipped on its own, and later entries still load. A later element with the same key code
	 * replaces an earlier one in the table.
	 */
	private void loadMap() {
		Document doc = null;
		// attempt to load the keymap object from disk
		try {
			doc =
				Loader.loadDocumentAux(
					ClarkRuntime.getWorkPath() + '/' + "keymap.mem",
					null,
					(short) 2,
					false);
		} catch (Exception ioe) {
			// Any load failure, a missing file included, replaces the table with the defaults and
			// writes them, so the file exists on the next start.
			keymap = initShortcuts();
			// if this document does not exist, we will create one
			saveMap();
			return;
		}
		LinkedList elements = MainXPath.processXPath("/key", doc.getDocumentElement());
		// With no key elements found, the table stays empty rather than taking the defaults.
		if (elements.size() == 0) //corrupted DOM Structure
			return;

		ListIterator it = elements.listIterator();

		while (it.hasNext()) {
			Element el = (Element) it.next();

			try {
				ShortCut sc;

				short type = Short.parseShort(el.getAttribute("type"));
				int keyCode = Integer.parseInt(el.getAttribute("key"));

				switch (type) {
					// Query shortcut: only query children with a non-blank name and an integer
					// tool are kept, so the lists may end up empty. A missing context or silent
					// attribute means false.
					case 5 :
						LinkedList queryElements = MainXPath.processXPath("query", el);
						if (queryElements.size() == 0)
							continue;
						Vector queries = new Vector();
						Vector qTypes = new Vector();

						ListIterator li = queryElements.listIterator();

						while (li.hasNext()) {
							Element qEl = (Element) li.next();
							String qName = qEl.getAttribute("name");
							if (qName.trim().length() == 0)
								continue;
							Integer qType = null;
							try {
								int qTool = Integer.parseInt(qEl.getAttribute("tool"));
								qType = new Integer(qTool);
							} catch (Exception peee) {
							}
							if (qType == null)
								continue;
							queries.add(qName);
							qTypes.add(qType);
						}
						boolean useContexts = el.getAttribute("context").equals("y");
						boolean isSilent = el.getAttribute("silent").equals("y");
						sc = new QueryShortcut(queries, qTypes, useContexts, isSilent);
						break;
					// XPath shortcut: the expression is read from comm, and stealth set to y makes
					// it run with messages suppressed.
					case 6 :
						String command = el.getAttribute("comm");
						if (command.trim().length() == 0)
							continue;
						boolean stealth = el.getAttribute("stealth").equals("y");
						sc = new XPathShortCut(command, stealth);
						break;
					default :
						command = el.getAttribute("comm");
						if (command.trim().length() == 0)
							continue;
						// indexOf gives -1 for unknown names, and -1 % 2 is -1 in Java, so only an
						// old name at an even index is swapped. For example, Compile DTD at index
						// 0 becomes Import DTD, while Open DTD is found first at odd index 5 and
						// kept as it is.
						int old = Arrays.asList(OLD_DTD_NAMES).indexOf(command);
						sc = new ShortCut(type, old % 2 == 0 ? OLD_DTD_NAMES[old + 1] : command);

				}
				if (sc != null)
					keymap.put(new Integer(keyCode), sc);
			} catch (Exception inf) {
				//something went wrong with the conversion from string to type and code
				// we will ignore this entry as well
			}
		}
	}

	/**
	 * Rebuilds the whole document from the table on every call; a failure while writing the file
	 * is silently ignored.
	 */
	public void saveMap() {
		Document doc = DOMFactory.getEmptyDocument(null); //we don't care about the schema here
		Element root = doc.createElement("keymap");
		doc.appendChild(root);
		Enumeration en = keymap.keys();

		while (en.hasMoreElements()) {
			Integer keyCode = (Integer) en.nextElement();
			ShortCut sc = (ShortCut) keymap.get(keyCode);

			Element el = doc.createElement("key");
			el.setAttribute("type", "" + sc.getType());
			el.setAttribute("key", keyCode.toString());

			if (sc.getType() == 5) {
				Vector queries = ((QueryShortcut) sc).getQueries();
				Vector qTypes = ((QueryShortcut) sc).getQTypes();
				for (int i = 0; i < queries.size(); i++) {
					Element qEl = doc.createElement("query");
					qEl.setAttribute("name", queries.get(i).toString());
					qEl.setAttribute("tool", qTypes.get(i).toString());
					el.appendChild(qEl);
				}
				// Flags are written only when true, which matches loadMap reading a missing
				// attribute as false.
				if (((QueryShortcut) sc).isContextUse()) {
					el.setAttribute("context", "y");
				}
				if (((QueryShortcut) sc).getSilentMode()) {
					el.setAttribute("silent", "y");
				}

			} else { // regular command
				el.setAttribute("comm", sc.getCommand());
				if (sc.getType() == 6
					&& ((XPathShortCut) sc).isSuppressingMessages()) {
					el.setAttribute("stealth", "y");
				}
			}
			root.appendChild(el);
		}

		try {
			DOMPrinter printer = new DOMPrinter();
			printer.printDOM(
				root,
				ClarkRuntime.getWorkPath() + '/' + "keymap.mem",
				null,
				null,
				(short) 2,
				true);
		} catch (Exception ioe) {
			//what can we do?
		}
	}

	public Hashtable getShortcuts() {
		return keymap;
	}

	/**
	 * Returns the first non-query shortcut whose command equals the name, unpacked into a
	 * KeyStroke. With several matches, the one returned depends on Hashtable enumeration order.
	 * Null means no binding.
	 */
	public KeyStroke getKeyStroke(String command) {
		Enumeration en = keymap.keys();

		while (en.hasMoreElements()) {
			Integer key = (Integer) en.nextElement();
			ShortCut sc = (ShortCut) keymap.get(key);
			//there is no point in searching for QueryShortcut keys here
			if (sc.getType() == 5) {
				continue;
			} else {
				if (sc.getCommand().equals(command)) {
					int code = key.intValue();
					return KeyStroke.getKeyStroke(decodeKey(code), decodeMods(code));
				}
			}
		}
		return null;
	}
	public void keyPressed(KeyEvent e) {
		// Plain keys without modifiers are ignored, except F3, which the defaults bind unmodified
		// to Next.
		if ((e.getModifiers() == 0) && (e.getKeyCode() != KeyEvent.VK_F3)) {
			//simple keys are not allowed
			return;
		}
		int code = makeCode(e.getKeyCode(), e.getModifiers());

		ShortCut sc = (ShortCut) keymap.get(new Integer(code));
		if (sc == null) {
			return;
		} else {
			execute(sc);
			// Consuming the event marks it as handled once a shortcut has run.
			e.consume();
		}
	}

	/**
	 * Reports whether an event matches a binding without running it.
	 */
	public boolean isShortCut(KeyEvent e) {
		int keyCode = e.getKeyCode();
		// Typed events carry a character rather than a key code, so the character is used instead.
		// Lowercase letters are raised to uppercase because letter key codes equal the uppercase
		// character values.
		if (e.getID() == KeyEvent.KEY_TYPED) {
			char ch = e.getKeyChar();
			if (ch >= 'a' && ch <= 'z')
				ch = Character.toUpperCase(ch);
			keyCode = (int) ch;
		}
		int code = makeCode(keyCode, e.getModifiers());
		return (keymap.containsKey(new Integer(code)));
	}

	/**
	 * The modifier mask goes in the high 16 bits and the key code in the low 16. For Ctrl+S,
	 * CTRL_MASK 2 and code 83 give (2 << 16) | 83 = 131155.
	 */
	public static int makeCode(int code, int mods) {
		return (mods << 16) | code;
	}

	/**
	 * Reverses makeCode: 131155 >> 16 gives 2.
	 */
	public static int decodeMods(int code) {
		return code >> 16;
	}
	/**
	 * Only the low 16 bits are kept: 131155 & 0xFFFF gives 83.
	 */
	public static int decodeKey(int code) {
		return code & 0xFFFF;
	}

	/**
	 * Types 0 and 6 act on the current document and do nothing when none is open, type 6 with a
	 * beep; types without a case are ignored.
	 */
	public void execute(ShortCut sc) {
		switch (sc.getType()) {
			case 0 :
				if (Memory.getMemory().getCurrent() == null) {
					return;
				}
				ClarkEditor.clarkFrame.treeDesktop.getActiveTree().handleCommand(sc.getCommand());
				break;
			case 1 :
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand(sc.getCommand());
				break;
			case 2 :
				ClarkEditor.clarkFrame.m_xmlAttribTable.handleCommand(sc.getCommand());
				break;
			case 5 :
				//command is a collection
				QueryShortcutManager.handleCommand((QueryShortcut) sc);
				break;
			case 6 :
				if (Memory.getMemory().getCurrent() == null) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				SearchDialog.searchNode(
					sc.getCommand(),
					((XPathShortCut) sc).isSuppressingMessages());
				break;

		}

	}

	/**
	 * Builds a fresh table of default menu commands (type 1). Letter key codes equal the uppercase
	 * character values, so 83 with Ctrl is Ctrl+S. F3 alone gives Next, and F3 with mask 1
	 * (SHIFT_MASK) gives Previous.
	 */
	public static Hashtable initShortcuts() {
		// default shortcuts
		Hashtable keymap = new Hashtable();

		keymap.put(
			new Integer(makeCode(78, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "New"));
		keymap.put(
			new Integer(makeCode(79, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "Open"));
		keymap.put(
			new Integer(makeCode(83, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "Save"));
		keymap.put(
			new Integer(makeCode(115, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "Close"));
		keymap.put(
			new Integer(makeCode(82, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "ReImport"));
		keymap.put(
			new Integer(makeCode(88, InputEvent.ALT_MASK)),
			new ShortCut((short) 1, "Exit"));
		keymap.put(
			new Integer(makeCode(90, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "Undo"));
		keymap.put(
			new Integer(makeCode(70, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "Search"));
		keymap.put(
			new Integer(makeCode(KeyEvent.VK_F3, 0)),
			new ShortCut((short) 1, "Next"));
		keymap.put(
			new Integer(makeCode(KeyEvent.VK_F3, 1)),
			new ShortCut((short) 1, "Previous"));
		keymap.put(
			new Integer(makeCode(76, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "Import DTD"));
		keymap.put(
			new Integer(makeCode(84, InputEvent.CTRL_MASK)),
			new ShortCut((short) 1, "Text Replace"));
		return keymap;

	}

}
