package clark.editor.XMLTree;

import clark.dtd.DTD;
import clark.memory.Memory;
import clark.multiApply.SIProvider;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The context menu of the tree, also opened from a text area. Its items are the tree commands
 * that XMLTree.actionPerformed handles, offered as the selection allows (see allowsCommand). The
 * flags are: delete, insert sibling, insert child, paste, single selection, attributes, errors; a
 * text area gives only the first five.
 */
public class XMLTreePopup extends JPopupMenu {

	private XMLTree tree;

	private boolean[] flags;

	/**
	 * @param tree the tree whose selection the commands act on
	 * @param flags what the selection allows
	 * @param owner the component the menu opens over: the tree, or a text area
	 */
	public XMLTreePopup(XMLTree tree, boolean[] flags, Component owner) {
		this.tree = tree;
		this.flags = flags;

		if (owner == tree) {
			add("Expand Subtree");
			add("Collapse Subtree");
			addSeparator();
		}
		JMenu insert = new JMenu("Insert");
		add(insert, "Insert Element Child");
		add(insert, "Insert Element Sibling");
		add(insert, "Insert Text Child");
		add(insert, "Insert Text Sibling");
		add(insert, "Insert Comment Child");
		add(insert, "Insert Comment Sibling");
		insert.addSeparator();
		add(insert, "Insert Parent");
		add(insert);
		add("Rename");
		add("Delete Node");
		add("Delete Subtree");
		add("Trim Text Nodes");
		addSeparator();
		add("Cut");
		add("Copy");
		add("Paste As Child");
		add("Paste As Sibling");
		addSeparator();
		if (has(5))
			addAttributeMenus();
		add("Info");
		add("Errors Info");
		addSeparator();
		add("RegExpr. Constraints");
		add("Invoke XSLT");
		String[] tools = SIProvider.getToolsList();
		if (tools.length > 0) {
			JMenu queries = new JMenu("Apply Query");
			for (int i = 0; i < tools.length; i++) {
				JMenuItem item = queries.add(tools[i]);
				item.setActionCommand("q:" + tools[i]);
				item.addActionListener(tree);
			}
			add(queries);
		}
	}

	private boolean has(int i) {
		return i < flags.length && flags[i];
	}

	/** Adds a command item, disabled when the selection does not allow it. */
	public JMenuItem add(String command) {
		JMenuItem item = new JMenuItem(command);
		item.setEnabled(allowsCommand(command, flags));
		item.addActionListener(tree);
		return super.add(item);
	}

	private void add(JMenu menu, String command) {
		JMenuItem item = menu.add(command);
		item.setEnabled(allowsCommand(command, flags));
		item.addActionListener(tree);
	}

	/** Setting attributes from the DTD of the first selected element, and removing its present ones. */
	private void addAttributeMenus() {
		TreePath[] tp = tree.getSelectionPaths();
		if (tp == null || tp.length == 0)
			return;
		Element el = (Element) tp[0].getLastPathComponent();
		DTD dtd = Memory.getMemory().getDocumentDTD(((XMLTreeModelZ) tree.getModel()).getDocIndex());

		JMenu set = new JMenu("Set Attribute");
		if (dtd != null) {
			try {
				String[] names = dtd.getAttributesSorted(el.getTagName());
				for (int i = 0; names != null && i < names.length; i++) {
					JMenuItem item = set.add(names[i]);
					item.setActionCommand("attr:" + names[i]);
					item.addActionListener(tree);
				}
			} catch (Exception e) {
				// an undeclared element has no attributes to offer
			}
		}
		if (set.getItemCount() > 0)
			set.addSeparator();
		JMenuItem user = set.add("User Defined ...");
		user.setActionCommand("%% user defined %%");
		user.addActionListener(tree);
		add(set);

		JMenu remove = new JMenu("Remove Attribute");
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			String name = attrs.item(i).getNodeName();
			JMenuItem item = remove.add(name);
			item.setActionCommand("rem_attr:" + name);
			item.addActionListener(tree);
		}
		remove.setEnabled(remove.getItemCount() > 0);
		add(remove);
		addSeparator();
	}

	/**
	 * Whether the selection described by flags allows a tree command; the shortcuts ask the same
	 * before they run one.
	 */
	public static boolean allowsCommand(String command, boolean[] flags) {
		boolean canDelete = flags.length > 0 && flags[0];
		boolean canInsertSibling = flags.length > 1 && flags[1];
		boolean canInsertChild = flags.length > 2 && flags[2];
		boolean canPaste = flags.length > 3 && flags[3];
		boolean single = flags.length > 4 && flags[4];
		boolean attributes = flags.length > 5 && flags[5];
		boolean errors = flags.length > 6 && flags[6];

		if (command.equalsIgnoreCase("Delete Node") || command.equalsIgnoreCase("Delete Subtree")
				|| command.equalsIgnoreCase("Cut") || command.equalsIgnoreCase("Insert Parent"))
			return canDelete;
		if (command.startsWith("Paste"))
			return canPaste && (command.equalsIgnoreCase("Paste As Child") ? canInsertChild : canInsertSibling);
		if (command.startsWith("Insert"))
			return command.endsWith(" Child") ? canInsertChild : canInsertSibling;
		if (command.equalsIgnoreCase("Info"))
			return single;
		if (command.startsWith("Errors Info"))
			return errors;
		if (command.startsWith("attr:") || command.startsWith("rem_attr:")
				|| command.startsWith("%% user defined %%"))
			return attributes;
		return true;
	}
}
