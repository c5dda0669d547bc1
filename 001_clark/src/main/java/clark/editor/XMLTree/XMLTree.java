/*
 * Shows a DOM document as a Swing tree and carries out the editing commands given from its popup
 * menu or keyboard on the selected nodes. The constructor wires the tree model, renderer,
 * text-field editor, selection listener and drag manager. handleCommand and checkPopup compute
 * permission flags from the selection, and actionPerformed then dispatches on the command string.
 * Most editing branches follow the same pattern: record undo events, publish numbered ClarkEvents,
 * revalidate the affected parents, then call undoCompleted to close one undo step. The mustScroll
 * flag is set by enableScrollCorrection and consumed by the next scrollPathToVisible, and clear
 * tears the whole component down.
 */
package clark.editor.XMLTree;

import clark.choosers.XSLTChooser;
import clark.common.DOMUtils;
import clark.constraints.ParentConstrainer;
import clark.constraints.fsaConstraints.FSConstrainer;
import clark.constraints.fsaConstraints.FSConstraint;
import clark.constraints.fsaConstraints.FSConstraintsManager;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.XMLMessage.ErrorsInfoDialog;
import clark.editor.XMLTable.XMLTable;
import clark.editor.XMLTable.XMLTableModel;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.info.SysInfo;
import clark.internalFiles.ConstraintDocumentManager;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.multiApply.QueryChooser;
import clark.statistics.NodeInfo;
import clark.tokenizer.FeatureSelectorManager;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.validator.Validator;
import clark.xpath.MainXPath;
import clark.xpath.lib.SetsLib;
import clark.xpathTools.XPathRenameProcessor;
import clark.xslt.XSLTProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Specialized Tree Component class.
 * 
 */
public class XMLTree extends JTree implements TopicPublisher, ActionListener {

	/**
	 * Renderer used both for drawing and as the editor's look; it also holds the document's errors
	 * and the DTD tree layout, which setErrors and reloadTreeLayout replace.
	 */
	XMLTreeCellRenderer cellRenderer;

	/**
	 * Inline editor over a ClarkTextField; setFont checks it for null because it can run while the
	 * field is still unset or after clear has dropped it.
	 */
	DefaultCellEditor trueCellEditor;

	/**
	 * Listener shared with processMouseEvent, which writes keyStatus, and with the Delete Subtree
	 * branch, which toggles stopSelectionInAreas around a batch delete.
	 */
	XMLTreeSelectionListener selectionListener;

	JScrollBar hScroll;

	// When set, the next scrollPathToVisible call centers the path
	private boolean mustScroll = false;

	public static boolean errorMessagesSubtree = false;

	/**
	 * Internal frame that holds this tree, stored by setParentFrame and dropped by clear.
	 */
	private JInternalFrame parentFrame = null;

	/**
	 * Model built around this tree; its getDocIndex is the key used for every Memory lookup of
	 * DTD, undo, errors and document here.
	 */
	private XMLTreeModelZ treeModel = new XMLTreeModelZ(this);

	/**
	 * Drag handler registered as both mouse and mouse-motion listener in the constructor and
	 * removed again in clear.
	 */
	private DDManager ddManager;

	/**
	 * The hidden root means the rows start at the document's children. A non-null tooltip text
	 * registers the tree with Swing's tooltip manager so per-row tips can appear, and the
	 * large-model hint lets the UI avoid caching every row size.
	 */
	public XMLTree() {
		setModel(treeModel);
		setRootVisible(false);
		cellRenderer = new XMLTreeCellRenderer();
		cellRenderer.setBackgroundSelectionColor(Color.red);
		setCellRenderer(cellRenderer);
		trueCellEditor = new DefaultCellEditor(new ClarkTextField());
		// DefaultTreeCellEditor wraps the text-field editor so in-place edits keep the renderer's
		// icon; isPathEditable below limits which rows reach it.
		setCellEditor(new DefaultTreeCellEditor(this, cellRenderer,
				trueCellEditor));
		selectionListener = new XMLTreeSelectionListener(this);
		getSelectionModel().addTreeSelectionListener(selectionListener);
		setToolTipText(" ");
		setEditable(true);
		setLargeModel(true);
		ddManager = new DDManager(this);
		addMouseListener(ddManager);
		addMouseMotionListener(ddManager);
	}

	/**
	 * Only text and comment rows can be edited inline; elements are renamed through the Rename
	 * command instead.
	 */
	public boolean isPathEditable(TreePath path) {
		Node node = (Node) path.getLastPathComponent();
		return node.getNodeType() == Node.TEXT_NODE
				|| node.getNodeType() == Node.COMMENT_NODE;
	}

	/**
	 * Keyboard entry point for popup commands: beeps when nothing is selected or when the same
	 * flags that build the popup forbid the command, and otherwise forwards it to actionPerformed
	 * as if chosen from the menu.
	 */
	public void handleCommand(String command) {

		TreePath tp[] = getSelectionModel().getSelectionPaths();
		if (tp != null && tp.length > 0) {

			final boolean flags[] = updateSelectionFlags(tp);
			if (XMLTreePopup.allowsCommand(command, flags))
				actionPerformed(new ActionEvent(this,
						java.awt.event.ActionEvent.ACTION_PERFORMED, command));
			else
				Toolkit.getDefaultToolkit().beep();
		} else
			Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Scrolls only when enableScrollCorrection armed mustScroll, and disarms it, so exactly one
	 * call per arming scrolls and all others are ignored.
	 */
	public void scrollPathToVisible(TreePath path) {
		if (!mustScroll)
			return;

		mustScroll = false;

		if (path != null) {
			makeVisible(path);

			Rectangle bounds = getPathBounds(path);
			if (bounds != null) {

				// When the row's right edge fits within the visible width less 40 pixels, x is
				// reset to 0 so the view does not shift sideways.
				if (bounds.x + bounds.width < getVisibleRect().width - 40)
					bounds.x = 0;

				// The rectangle is grown to the viewport height and moved up by half the growth so
				// the row lands mid-view; for a 400 pixel view and a 20 pixel row, offStep is 380,
				// height becomes 400 and y moves up 190.
				int offStep = getVisibleRect().height - bounds.height;
				bounds.height += offStep;
				bounds.y -= offStep / 2;

				scrollRectToVisible(bounds);

				// Fires the same accessibility notice that JTree sends after scrolling.
				if (accessibleContext != null) {
					((JTree.AccessibleJTree) accessibleContext)
							.fireVisibleDataPropertyChange();
				}
			}
		}

	}

	/**
	 * Keeps the inline editor's font in step with the tree's font.
	 */
	public void setFont(Font font) {
		if (trueCellEditor != null)
			trueCellEditor.getComponent().setFont(font);
		super.setFont(font);
	}

	/**
	 * Arms the next scrollPathToVisible call to center its path.
	 */
	public void enableScrollCorrection() {
		mustScroll = true;
	}

	/**
	 * Hands the validation errors to the renderer, which draws the affected rows from them.
	 */
	public void setErrors(Errors ht) {
		cellRenderer.setErrors(ht);
	}

	/**
	 * Detaches every listener, the editor, the model and the renderer, so the tree cannot display
	 * or edit anything afterwards. Listeners come off first, so clearing the selection and the
	 * model below does not call back into the selection listener or the drag manager. Installing a
	 * fresh UI drops the cached state held by the old one.
	 */
	public void clear() {
		removeMouseListener(ddManager);
		removeMouseMotionListener(ddManager);
		getSelectionModel().removeTreeSelectionListener(selectionListener);
		removeTreeSelectionListener(selectionListener);
		setCellEditor(null);
		trueCellEditor = null;
		ddManager = null;
		cellRenderer.setErrors(null);
		clearToggledPaths();
		getSelectionModel().clearSelection();
		setUI(UIManager.getUI(this));
		treeModel.clear();
		treeModel = null;
		setModel(null);
		cellRenderer.layout = null;
		cellRenderer = null;
		selectionListener = null;
		hScroll = null;
		parentFrame = null;
		getRootPane().removeAll();
	}

	/**
	 * Fetches the layout registered for the document's DTD and redraws with it; a tree with no
	 * document index returns without changes.
	 */
	public void reloadTreeLayout() {
		Long docIndex = treeModel.getDocIndex();
		if (docIndex == null)
			return;

		cellRenderer.layout = Memory.getMemory()
				.getDTDTreeLayout(
						Memory.getMemory()
								.getDocumentDTDName(docIndex));

		reloadFromModel();
	}

	/**
	 * Refreshes only rows under toggled paths: each toggled node and each of its children gets
	 * valueForPathChanged with itself as the value, so their rows are measured again, for example
	 * after a layout change.
	 */
	public void reloadFromModel() {
		TreePath tp = new TreePath(getModel().getRoot());
		Enumeration en = getDescendantToggledPaths(tp);
		while (en.hasMoreElements()) {
			TreePath tpToggled = (TreePath) en.nextElement();
			Node node = (Node) tpToggled.getLastPathComponent();
			getModel().valueForPathChanged(tpToggled, node);
			ListIterator it = DOMUtils.pickChildren(node).listIterator();
			while (it.hasNext()) {
				Object child = it.next();
				getModel().valueForPathChanged(tpToggled.pathByAddingChild(child), child);
			}
		}
	}

	/**
	 * Required by TopicPublisher; responses to published events are ignored.
	 */
	public void topicHandleResponse(ClarkEvent source, ClarkEvent response) {
	}

	/**
	 * Reacts only to the right button. A clicked row that is not yet selected replaces the
	 * selection, while a click inside an existing multi-selection keeps it.
	 */
	public void checkPopup(MouseEvent e) {
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == 0)
			return;

		// Select the clicked path if it is not already part of the
		// selection
		TreePath clickPath = getPathForLocation(e.getX(), e.getY());
		if (clickPath == null || clickPath.getLastPathComponent() == null) {
			return;
		}
		if (!getSelectionModel().isPathSelected(clickPath))
			getSelectionModel().setSelectionPath(clickPath);

		// With document status 0 the selected nodes go to the document's external handler at the
		// click's screen position, 10 pixels lower, instead of the tree's own popup.
		if (Memory.getMemory().getCurrentDocStatus() == 0) {
			ExternalProcessor exProc = Memory.getMemory()
					.getCurrentDocHandler();
			Point treePos = getLocationOnScreen();
			Point relPos = e.getPoint();
			relPos.x += treePos.x;
			relPos.y += treePos.y + 10;
			TreePath tps[] = getSelectionModel().getSelectionPaths();
			if (tps == null || tps.length == 0)
				return;
			Node nodes[] = new Node[tps.length];

			for (int i = 0; i < tps.length; i++)
				nodes[i] = (Node) tps[i].getLastPathComponent();
			exProc.processNode(nodes, relPos);

		} else {
			boolean flags[] = updateSelectionFlags(getSelectionModel()
					.getSelectionPaths());
			XMLTreePopup popup = new XMLTreePopup(this, flags, this);

			// Moves the popup up 10 pixels at a time until its bottom lies inside the visible area
			// or y reaches 0; with a visible bottom of 500, a click at 480 and a popup 100 high, y
			// stops at 390.
			int y = e.getY();
			popup.pack();
			while (!getVisibleRect().contains(e.getX(),
					y + popup.getPreferredSize().height) && y > 0)
				y -= 10;
			popup.show(this, e.getX() + 20, y);
		}
	}

	/**
	 * Wraps a contiguous run of the selected siblings in a new parent chosen by the user. Without
	 * a DTD no choice is offered and nothing changes. After the wrap the new parent and its parent
	 * are revalidated, and the change is recorded as one undo step.
	 */
	public void changeParent() {

		if (getSelectionCount() == 0)
			return;

		LinkedList ch = processPaths(getSelectionPaths());
		clearSelection();

		// processPaths returns siblings, so the first one's parent is the parent they all share.
		Node c, grandParent = ((Node) ch.getFirst()).getParentNode();
		LinkedList chNames = new LinkedList();
		if (SysInfo.getInstance().isShowingTextArea()) {
			ClarkEditor.getDesktop().getActiveTextPane().lockArea();
		}
		TreePath[] newSelectionPaths = new TreePath[ch.size()];
		int offs = 0;
		// Element names and #PCDATA for text form the content word the DTD checks; other node
		// types are left out of it. Each node is reselected through a path built fresh from the
		// DOM.
		for (ListIterator i = (ch.listIterator()); i.hasNext();) {
			c = (Node) i.next();
			if (c.getNodeType() == Node.ELEMENT_NODE)
				chNames.add(c.getNodeName());
			else if (c.getNodeType() == Node.TEXT_NODE)
				chNames.add("#PCDATA");
			//set paths from refreshed tree
			newSelectionPaths[offs++] = new TreePath(DOMUtils.getPath(c));	
		}
		setSelectionPaths(newSelectionPaths);
		if (SysInfo.getInstance().isShowingTextArea()) {
			ClarkEditor.getDesktop().getActiveTextPane().unlockArea();
		}

		Long docIndex = treeModel.getDocIndex();
		DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);

		Object choice = null;
		String newParent = "";

		if (dtd != null) {

			LinkedList pp = dtd.getPossibleParents(chNames);
			// If getPossibleElements below throws, pParents keeps this iterator, so vt falls back
			// to the possible valid parents.
			ListIterator pParents = dtd.getPossibleValidParents(
					chNames.listIterator()).listIterator();
			LinkedList pvp = dtd.getPossibleValidParents(chNames
					.listIterator());

			LinkedList vt;
			// Inside an element, the allowed tags at this spot come from the DTD given the sibling
			// words left and right of the run; at document level only the doctype can be the
			// parent.
			if (grandParent.getNodeType() != Node.DOCUMENT_NODE) {
				vt = DOMUtils.pickChildren(grandParent);
				LinkedList temp = DOMUtils.makeWord(vt);
				List left = DOMUtils.normalizeList(temp.subList(0, vt
						.indexOf(ch.getFirst())));
				List right = DOMUtils.normalizeList(temp.subList(vt
						.indexOf(ch.getLast()) + 1, vt.size()));

				try {
					pParents = dtd.getPossibleElements(grandParent.getNodeName(),
							left.listIterator(), right.listIterator())
							.listIterator();
				} catch (Exception exc) {
					// nothing to do here
				}

				// vt is reused: its child list is replaced by the tags allowed at this position.
				vt.clear();
				if (pParents != null)
					while (pParents.hasNext())
						vt.add(pParents.next());

			} else {
				vt = new LinkedList();
				vt.add(dtd.getDoctype());
			}
			String corpusName = ConstraintDocumentManager.getManager()
					.getCurrentConstCorpusName();
			LinkedList cp = ParentConstrainer.getConstrainedParents(
					corpusName, ch, Memory.getMemory()
							.getDocumentDTDName(docIndex));

			// The chooser's full list holds every DTD tag that is not declared empty; the other
			// lists are narrower suggestions.
			pParents = dtd.getAllNonEmptyTags().listIterator();
			LinkedList at = new LinkedList();
			while (pParents.hasNext())
				at.add(pParents.next());

			XMLTreeModelZ.sortStringList(at);
			XMLTreeModelZ.sortStringList(vt);
			XMLTreeModelZ.sortStringList(pvp);
			XMLTreeModelZ.sortStringList(cp);
			XMLTreeModelZ.sortStringList(pp);

			ParentChooser pc = new ParentChooser(at, pp, vt, pvp, cp,
					"Choose a parent");
			choice = pc.chooseParent();
		}

		if (choice == null)
			return;

		newParent = ((String) choice).trim();
		Node parentNode = treeModel.changeParent(newParent, ch);
		UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);

		if (undo != null) {
			// Undo event 4 records the new wrapping parent.
			undo.putEvent(4, parentNode);
			undo.undoCompleted();
		}

		Errors errors = Memory.getMemory().getDocumentErrors(docIndex);
		String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
		String docType = Memory.getMemory().getDocumentDoctype(docIndex);

		Validator.checkElement((Element) parentNode, dtdName, docType,
				errors);
		// The new parent's own parent changed content too, so it is checked as well, except at
		// document level.
		grandParent = parentNode.getParentNode();
		if (grandParent.getNodeType() == Node.ELEMENT_NODE)
			Validator.checkSingleElement((Element) grandParent, dtdName,
					docType, errors);

		GUIValidator.publishNewErrors(errors);

		Memory.getMemory().setCurrentModified(true);
		treeModel.selectNode(parentNode, false);
	}

	/**
	 * Gives the keyboard manager every key event before the normal tree key handling runs.
	 */
	protected void processKeyEvent(KeyEvent e) {
		KeyboardManager.check4keys(e);
		super.processKeyEvent(e);
	}

	/**
	 * Stores the modifiers before super runs, because selection changes fire during super's
	 * handling and the listener reads keyStatus then.
	 */
	public void processMouseEvent(MouseEvent e) {
		selectionListener.keyStatus = e.getModifiers();
		super.processMouseEvent(e);
	}

	/**
	 * Dispatches on the command text. The fixed names are compared ignoring case, while the
	 * prefixes use case-sensitive startsWith. The Insert Parent test must stay before the generic
	 * Insert prefix, or that branch would take it.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getActionCommand().equalsIgnoreCase("Expand Subtree")) {

			TreePath tp[] = getSelectionModel().getSelectionPaths();

			// Only the topmost selected nodes are expanded, so a subtree inside another selected
			// one is not walked twice; i numbers them for the status text.
			LinkedList nodes = retainParents(tp);
			ClarkEditor.clarkFrame.setStatus("Expanding tree");
			int i = 1;
			for (ListIterator it = nodes.listIterator(); it.hasNext()
					&& expandSubTree((Node) it.next(), i++, nodes.size());)
				;
			ClarkEditor.clarkFrame.clearStatus();

		} else if (e.getActionCommand().equalsIgnoreCase("Collapse Subtree")) {

			TreePath tp[] = getSelectionModel().getSelectionPaths();
			if (tp == null || tp.length == 0)
				return;

			// Only paths whose node has no selected ancestor are collapsed.
			LinkedList nodes = retainParents(tp);
			ClarkEditor.clarkFrame.setStatus("Collapsing tree");
			for (int i = 0; i < tp.length; i++)
				if (nodes.indexOf(tp[i].getLastPathComponent()) != -1)
					collapsePath(tp[i]);
			ClarkEditor.clarkFrame.clearStatus();

		} else if (e.getActionCommand().equalsIgnoreCase("Rename")) {

			TreePath[] tp = getSelectionModel().getSelectionPaths();
			Long docIndex = treeModel.getDocIndex();
			DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
			LinkedList pv = null, cv = null, allTags = new LinkedList();
			allTags = dtd.getAllTags();

			LinkedList pp = null;
			boolean hasElements = false;

			// For each selected element, pv keeps the tags allowed at that element's position in
			// every selected element's parent, and cv keeps the tags allowed over every element's
			// children; pp comes only from the last element seen. Text and comment nodes add
			// nothing to these lists.
			for (int cn = 0; cn < tp.length; cn++) {
				Node node = (Node) tp[cn].getLastPathComponent();
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					hasElements = true;
					LinkedList parentValid = new LinkedList();
					Node parent = node.getParentNode();

					if (parent.getNodeType() == Node.DOCUMENT_NODE)
						parentValid.add(dtd.getDoctype());
					else {
						parentValid = DOMUtils.pickChildren(parent);
						LinkedList temp = DOMUtils.makeWord(parentValid);
						List left = DOMUtils.normalizeList(temp.subList(0,
								parentValid.indexOf(node)));
						List right = DOMUtils.normalizeList(temp.subList(
								parentValid.indexOf(node) + 1, temp.size()));

						ListIterator ti;
						try {
							ti = dtd.getPossibleElements(
									parent.getNodeName(), left.listIterator(),
									right.listIterator()).listIterator();
						} catch (Exception exc) {
							ti = null; // nothing to do here
						}

						parentValid.clear();
						if (ti != null)
							while (ti.hasNext())
								parentValid.add(ti.next());
					}

					if (pv == null)
						pv = parentValid;
					else
						pv.retainAll(parentValid);

					// The true flag is passed into makeWord for the element's children; the word
					// it builds feeds both cv and pp.
					LinkedList chNames = DOMUtils.makeWord(DOMUtils
							.pickChildren(node), true);
					LinkedList childrenValid = dtd
							.getPossibleValidParents(chNames.listIterator());
					if (cv == null)
						cv = childrenValid;
					else
						cv.retainAll(childrenValid);

					pp = dtd.getPossibleParents(chNames);

				}
			}

			if (!hasElements) {
				JOptionPane
						.showMessageDialog(
								this,
								"The current selection does not contain any Element nodes\n to rename. Operation cancelled!",
								"No Elements to Rename",
								JOptionPane.ERROR_MESSAGE);
				return;
			}

			XMLTreeModelZ.sortStringList(allTags);
			XMLTreeModelZ.sortStringList(pv);
			XMLTreeModelZ.sortStringList(cv);
			XMLTreeModelZ.sortStringList(pp);

			ParentChooser pc = new ParentChooser(allTags, pp, pv, cv, null,
					"Rename node");
			String choice = pc.chooseParent();

			if (choice == null)
				return;

			// All selected nodes, including any non-elements, go to the rename processor; its
			// exceptions are swallowed, so a failed rename gives no message.
			LinkedList nodes = new LinkedList();
			for (int i = 0; i < tp.length; i++)
				nodes.add(tp[i].getLastPathComponent());

			XPathRenameProcessor processor = new XPathRenameProcessor(choice);
			try {
				processor.processCurrentDoc(nodes);
			} catch (Exception exc) {
				// nothing to do here
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Trim Text Nodes")) {

			TreePath[] tp = getSelectionModel().getSelectionPaths();
			Long docIndex = treeModel.getDocIndex();

			UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);

			Set<Element> affectedParents = new HashSet<Element>();
			// trimTextNode runs on every selected node, but only selected elements are collected
			// for revalidation.
			for (int cn = 0; cn < tp.length; cn++) {
				Node node = (Node) tp[cn].getLastPathComponent();
				if (node.getNodeType() == Node.ELEMENT_NODE)
					affectedParents.add((Element) (node.getNodeType() == Node.ELEMENT_NODE ? node
							: node.getParentNode()));
				treeModel.trimTextNode(node, undo);
			}
			// The true flag differs from the false used after deletions below.
			GUIValidator.prevalidateNodes(affectedParents, docIndex, true);

			if (undo != null)
				undo.undoCompleted();

		} else if (e.getActionCommand().equalsIgnoreCase("Delete Subtree")) {

			TreePath tp[] = getSelectionModel().getSelectionPaths();
			// retainParents keeps a descendant of another selected node from being deleted a
			// second time. The preceding node is found before any removal, so the selection can
			// move afterwards to whatever now follows it.
			LinkedList nodes = SetsLib.set_reverse(retainParents(tp));
			Node prevNode = DOMUtils.findPrecedingNode((Node)nodes.getLast());
			
			Long docIndex = treeModel.getDocIndex();
			UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
			Node xmlNode;

			HashSet affectedParents = new HashSet();

			// Suppresses selection-driven updates of the text areas while the batch of delete
			// events is published.
			selectionListener.stopSelectionInAreas = true;

			String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
			FeatureSelectorManager model = Memory.getMemory()
					.getDTDFeatureSelector(dtdName);

			for (ListIterator iter = nodes.listIterator(); iter.hasNext();) {
				xmlNode = (Node) iter.next();
				
				affectedParents.add(xmlNode.getParentNode());
				insertSpaceDeleteSubtreeMode(xmlNode, model, undo);
				
				if (undo != null)
					undo.putEvent(1, xmlNode);
				
				// publish DELETE_SUBTREE
				Hashtable eventData = new Hashtable();
				eventData.put("ELEMENT", xmlNode);
				// Every event except the last carries HOLD_DRAW, so listeners can defer redrawing
				// until the final deletion.
				if (iter.hasNext())
					eventData.put("HOLD_DRAW", new Boolean(true));
				ClarkEvent event = new ClarkEvent(2001,
						docIndex, 0, true, this,
						eventData);
				ClarkEditor.EVENT_MANAGER.topicPublish(event);
			}

			// Parents are fixed up and revalidated once, after all deletions, rather than per
			// node.
			treeModel.correctTextSiblings(affectedParents);
			GUIValidator.prevalidateNodes(affectedParents, docIndex, false);
			treeModel.updateTreeNodes(new LinkedList(affectedParents));

			if (undo != null)
				undo.undoCompleted();

			selectionListener.stopSelectionInAreas = false;
			treeModel.selectNode(DOMUtils.findFollowingNode(prevNode),
					false);

		} else if (e.getActionCommand().equalsIgnoreCase("Info")) {

			// Uses only the lead selection path, so Info shows one node even when several are
			// selected.
			TreePath tp = getSelectionModel().getSelectionPath();
			if (tp == null)
				return;

			Node xmlNode = (Node) tp.getLastPathComponent();

			NodeInfo sct = new NodeInfo(xmlNode);
			sct.setVisible(true);

		} else if (e.getActionCommand().equalsIgnoreCase("Delete Node")) {
			TreePath tp[] = getSelectionModel().getSelectionPaths();
			Long docIndex = treeModel.getDocIndex();
			UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
			Node xmlNode;
			LinkedList selectedNodes = new LinkedList();
			HashSet affectedParents = new HashSet();

			// Unlike Delete Subtree, every selected node is handled, including those inside other
			// selected nodes.
			for (int i = 0; i < tp.length; i++)
				selectedNodes.add(tp[i].getLastPathComponent());

			selectedNodes = SetsLib.set_reverse(selectedNodes);
			Node prevNode = DOMUtils.findPrecedingNode((Node)selectedNodes.getLast());
			String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
			FeatureSelectorManager model = Memory.getMemory()
					.getDTDFeatureSelector(dtdName);

			for (ListIterator it = selectedNodes.listIterator(); it.hasNext();) {
				xmlNode = (Node) it.next();
				affectedParents.add(xmlNode.getParentNode());
				insertSpaceDeleteNodeMode(xmlNode, model, undo);

				if (undo != null) {
					undo.putEvent(3, xmlNode);
				}
				// publish DELETE_NODE
				Hashtable eventData = new Hashtable();
				eventData.put("NODE", xmlNode);
				// HOLD_MERGE is added when DOMUtils.deleteNextNode reports true for this node
				// against the selection list.
				if (DOMUtils.deleteNextNode(xmlNode, selectedNodes)) {
					eventData.put("HOLD_MERGE", new Boolean(true));
				}
				ClarkEvent event = new ClarkEvent(2010,
						docIndex, 0, true, this,
						eventData);
				ClarkEditor.EVENT_MANAGER.topicPublish(event);
			}
			treeModel.correctTextSiblings(affectedParents);
			GUIValidator.prevalidateNodes(affectedParents, docIndex, false);

			if (undo != null)
				undo.undoCompleted();
			treeModel.selectNode(DOMUtils.findFollowingNode(prevNode),
					false);
		} else if (e.getActionCommand().equalsIgnoreCase("Insert Parent")) {
			changeParent();
		} else if (e.getActionCommand().startsWith("Insert")) {

			String command = e.getActionCommand();
			Long docIndex = treeModel.getDocIndex();
			UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
			Errors errors = Memory.getMemory().getDocumentErrors(docIndex);
			String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
			DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
			int i, appCount = 0;

			TreePath tp[] = getSelectionModel().getSelectionPaths();
			Node nodes[] = new Node[tp.length];

			for (i = 0; i < tp.length; i++)
				nodes[i] = (Node) tp[i].getLastPathComponent();

			Node newNode = null;
			// A command ending in " Child" inserts as the first child (pos 0); any other inserts
			// right after the selected node in its parent.
			boolean isChildInserted = command.endsWith(" Child");

			if (command.startsWith("Insert Element")) {

				Node parent = null;
				int pos = 0;

				// The tag chooser gets an insertion context only for a single selection; with
				// several nodes it receives a null parent and position 0.
				if (nodes.length == 1)
					if (isChildInserted)
						parent = nodes[0];
					else {
						parent = nodes[0].getParentNode();
						pos = treeModel.getIndexOfChild(parent, nodes[0]) + 1;
					}

				TagChooser tagChooser = new TagChooser(parent, pos);
				String tag = tagChooser.showDialog(null);
				if (tag == null)
					return;
				// One template node is built here and shallow-cloned once per selected target
				// below.
				newNode = nodes[0].getOwnerDocument().createElement(tag);

			} else if (command.startsWith("Insert Comment"))
				newNode = nodes[0].getOwnerDocument().createComment(" ");
			else if (command.startsWith("Insert Text"))
				newNode = nodes[0].getOwnerDocument().createTextNode(" ");
			else
				return;

			Node neighbour;
			String docType = Memory.getMemory().getDocumentDoctype(docIndex);

			for (i = 0; i < nodes.length; i++) {

				Node parent = nodes[i];
				// a new text node is not placed next to an existing one
				if (newNode.getNodeType() == Node.TEXT_NODE
						&& (neighbour = isChildInserted ? parent
								.getFirstChild() : parent.getNextSibling()) != null
						&& neighbour.getNodeType() == Node.TEXT_NODE)
					continue;

				Node child = newNode.cloneNode(false);
				// New elements get the DTD's attribute defaults.
				if (child.getNodeType() == Node.ELEMENT_NODE && dtd != null)
					XMLParser.expandAttributes((Element) child, dtd);

				int pos = 0;
				if (!isChildInserted) {
					parent = nodes[i].getParentNode();
					// For a node at child index 2, the sibling goes in at position 3.
					pos = treeModel.getIndexOfChild(parent, nodes[i]) + 1;
				}

				// Targets whose parent is not an element, such as the root element's own siblings,
				// are skipped silently; appCount counts only real insertions.
				if (parent.getNodeType() == Node.ELEMENT_NODE) {
					treeModel.insertNode(child, parent, pos);
					if (child.getNodeType() == Node.TEXT_NODE)
					   treeModel.correctTextSiblings(parent);
					Validator.checkSingleElement((Element) parent, dtdName,
							docType, errors);
					if (child.getNodeType() == Node.ELEMENT_NODE)
						Validator.checkSingleElement((Element) child, dtdName,
								docType, errors);
					if (undo != null)
						undo.putEvent(0, child);

					appCount++;
				}
			}

			// With no insertion, neither the modified flag, the errors nor the undo step are
			// touched.
			if (appCount > 0) {
				Memory.getMemory().setCurrentModified(true);
				GUIValidator.publishNewErrors(errors);
				if (undo != null)
					undo.undoCompleted();
			}

		} else if (e.getActionCommand().equalsIgnoreCase("RegExpr. Constraints")) {
			applyFiniteStateConstraints();

		} else if (e.getActionCommand().equalsIgnoreCase("Invoke XSLT")) {
			invokeXSLT(getSelectionModel().getSelectionPaths());

		} else if (e.getActionCommand().equalsIgnoreCase("Cut")) {

			TreePath tp[] = getSelectionModel().getSelectionPaths();
			UndoManager undo = Memory.getMemory().getDocumentUndo(
					treeModel.getDocIndex());
			// The undo step is closed only when cut reports that it did something.
			if (treeModel.cut(tp, undo))
				undo.undoCompleted();

		} else if (e.getActionCommand().equalsIgnoreCase("Copy")) {

			treeModel.copy(getSelectionModel().getSelectionPaths());

		} else if (e.getActionCommand().startsWith("Paste")) {

			// The clipboard element is static and shared by all trees; one copied from another
			// document is adopted into this one before pasting.
			if (XMLTreeModelZ.copyElement == null)
				return;
			Document doc = Memory.getMemory().getDocument(
					treeModel.getDocIndex());
			if (XMLTreeModelZ.copyElement.getOwnerDocument() != doc)
				XMLTreeModelZ.copyElement = Loader.adoptSubtree(doc,
						XMLTreeModelZ.copyElement);

			TreePath tp[] = getSelectionModel().getSelectionPaths();
			UndoManager undo = Memory.getMemory().getDocumentUndo(
					treeModel.getDocIndex());
			if (e.getActionCommand().equalsIgnoreCase("Paste As Child"))
				treeModel.paste(tp, true, undo);
			else
				treeModel.paste(tp, false, undo);
			if (undo != null)
				undo.undoCompleted();

		} else if (e.getActionCommand().startsWith("q:")) {

			// The text after the 2-character q: prefix is handed to the query chooser.
			QueryChooser qc = new QueryChooser(e.getActionCommand()
					.substring(2));
			qc.setVisible(true);

		} else if (e.getActionCommand().startsWith("attr:")) {

			TreePath[] tp = getSelectionModel().getSelectionPaths();
			if (tp == null || tp.length == 0)
				return;

			LinkedList nodes = new LinkedList();
			for (int i = 0; i < tp.length; i++)
				nodes.add(tp[i].getLastPathComponent());

			Long docID = treeModel.getDocIndex();
			// The attribute name follows the 5-character attr: prefix; the value is asked for
			// once, using the first selected element and the document's DTD, and applied to all.
			String attrName = e.getActionCommand().substring(5);
			String attrValue = XMLTable.getAttributeValue((Element) nodes
					.getFirst(), attrName, Memory.getMemory().getDocumentDTD(
					docID));

			// A null or blank value cancels the whole command.
			if (attrValue != null && attrValue.trim().length() != 0) {

				UndoManager undo = Memory.getMemory().getDocumentUndo(docID);

				Hashtable info = new Hashtable();
				info.put("ATTRIBUTE", attrName);
				info.put("VALUE", attrValue);
				ClarkEvent event = new ClarkEvent(2012,
						docID, 0, true, this,
						info);

				// One event object is reused, with its NODE entry replaced before each publish.
				// The undo entry is taken after publishing, so it refers to the attribute node as
				// the event left it.
				for (ListIterator it = nodes.listIterator(); it.hasNext();) {

					Element el = (Element) it.next();
					info.put("NODE", el);
					ClarkEditor.EVENT_MANAGER.topicPublish(event);

					if (undo != null)
						undo.putEvent(10, el
								.getAttributeNode(attrName));
				}

				((XMLTableModel) ClarkEditor.clarkFrame.m_xmlAttribTable
						.getModel()).refreshTable();

				if (undo != null)
					undo.undoCompleted();
			}

		} else if (e.getActionCommand()
				.startsWith("%% user defined %%")) {
			ClarkEditor.clarkFrame.m_xmlAttribTable
					.actionPerformed(new ActionEvent(this,
							java.awt.event.ActionEvent.ACTION_PERFORMED,
							"Add Attribute"));

		} else if (e.getActionCommand().startsWith("rem_attr:")) {

			TreePath tp[] = getSelectionModel().getSelectionPaths();
			if (tp == null || tp.length == 0)
				return;

			Long docID = treeModel.getDocIndex();
			// The name follows the 9-character rem_attr: prefix.
			String attrName = e.getActionCommand().substring(9);
			UndoManager undo = Memory.getMemory().getDocumentUndo(docID);

			for (int i = 0; i < tp.length; i++) {
				Element el = (Element) tp[i].getLastPathComponent();

				// The undo entry is taken before the removal event is published, while the
				// attribute node is still attached.
				undo.putEvent(11, el
						.getAttributeNode(attrName));

				Hashtable info = new Hashtable();
				info.put("NODE", el);
				info.put("ATTRIBUTE", attrName);
				ClarkEvent event = new ClarkEvent(
						2013, docID,
						0, true, this, info);
				ClarkEditor.EVENT_MANAGER.topicPublish(event);
			}

			((XMLTableModel) ClarkEditor.clarkFrame.m_xmlAttribTable
					.getModel()).refreshTable();

			if (undo != null)
				undo.undoCompleted();

		} else if (e.getActionCommand().startsWith("Errors Info")) {

			TreePath[] tp = getSelectionModel().getSelectionPaths();
			if (tp == null)
				return;

			new ErrorsInfoDialog(tp);

		}
	}

	/**
	 * Returns the contiguous run of children of the selection's deepest common ancestor, trimmed
	 * to start and end at branches that hold selected nodes. For children a b c d e with b and d
	 * selected, the result is b c d. A selected single-component path short-cuts to that node
	 * alone.
	 */
	public static LinkedList processPaths(TreePath[] tp) {

		for (int i = 0; i < tp.length; i++)
			if (tp[i].getPathCount() == 1) {
				LinkedList ch = new LinkedList();
				ch.add(tp[i].getLastPathComponent());
				return ch;
			}

		TreePath temp, current = tp[0].getParentPath();

		// find the deepest common ancestor path of all selected paths
		for (int i = 1; i < tp.length; i++) {
			temp = tp[i].getParentPath();
			int j;

			// j becomes the length of the common prefix of the two parent paths.
			for (j = 0; j < current.getPathCount() && j < temp.getPathCount()
					&& current.getPathComponent(j) == temp.getPathComponent(j); j++)
				;

			// When one path is a prefix of the other, the shorter is kept; a longer current is
			// swapped for temp, and the shared-prefix path built below equals it.
			if (j == current.getPathCount() || j == temp.getPathCount())
				if (current.getPathCount() != j)
					current = temp;
				else
					continue;

			TreePath p = null;
			Object[] t = new Object[j];
			for (int k = 0; k < j; k++)
				t[k] = current.getPathComponent(k);
			p = new TreePath(t);
			current = p;

		}
		LinkedList ch = DOMUtils.pickChildren((Node) current
				.getLastPathComponent());
		LinkedList pComp = new LinkedList();
		// At this depth each selected path holds the child of the common ancestor that leads to
		// it, so pComp is the set of branches that must stay in the run.
		int index = current.getPathCount();
		for (int i = 0; i < tp.length; i++)
			if (!pComp.contains(tp[i].getPathComponent(index)))
				pComp.add(tp[i].getPathComponent(index));
		while (!pComp.contains(ch.getFirst()))
			ch.removeFirst();

		while (!pComp.contains(ch.getLast()))
			ch.removeLast();

		return ch;
	}

	// keep only the selected nodes that have no selected ancestor
	public static LinkedList retainParents(TreePath tp[]) {
		LinkedList ans = new LinkedList();
		Set nodes = new HashSet();
		for (int i = 0; i < tp.length; i++)
			nodes.add(tp[i].getLastPathComponent());

		Node node;
		Node p;

		for (int i = 0; i < tp.length; i++) {
			node = (Node) tp[i].getLastPathComponent();
			p = node.getParentNode();

			while (p.getNodeType() != Node.DOCUMENT_NODE
					&& !nodes.contains(p))
				p = p.getParentNode();
			if (p.getNodeType() == Node.DOCUMENT_NODE) {
				ans.add(node);
			}
		}
		return ans;
	}

	/**
	 * The XPath yields every element that has at least one leaf element child; expanding those
	 * opens each branch down to the leaf elements, since setExpandedState also expands ancestors.
	 * It returns true on every path through it.
	 */
	public boolean expandSubTree(Node root, int current, int all) {
		List ll = MainXPath.processXPath("descendant::*[not(*)]/parent::*",
				root);
	    if (ll.size() == 0) return true;
	    
		// At most 5000 targets are expanded per subtree.
		if (ll.size() > 5000)
			ll = ll.subList(0, 5000);

		TreePath tp;
		int newPercent, percent;
		// Past 200 targets the status shows a percentage; with 400 targets myConst is 0.25, so
		// index 200 reads 50%.
		boolean usePercent = ll.size() > 200;
		float myConst = 100f / ll.size();
		percent = -1;
		newPercent = 0;
		String prefStr = "Expanding tree (" + current + " of " + all + ')';

		if (!usePercent)
			ClarkEditor.clarkFrame.setStatus(prefStr);

		for (ListIterator it = ll.listIterator(); it.hasNext();) {

			if (usePercent) {
				newPercent = (int) (myConst * it.nextIndex());
				if (newPercent != percent) {
					ClarkEditor.clarkFrame.setStatus(prefStr + " - "
							+ newPercent + '%');
					percent = newPercent;
				}
			}
			tp = new TreePath(DOMUtils.getPath((Node) it.next()));
			setExpandedState(tp, true);
		}
		ClarkEditor.clarkFrame.clearStatus();
		return true;
	}

	/**
	 * Lets the user pick one stored regular-expression constraint. A single selected node gets a
	 * valid-or-not message, while several nodes are passed together to
	 * FSConstrainer.applyConstraint.
	 */
	public void applyFiniteStateConstraints() {

		TreePath tp[] = getSelectionModel().getSelectionPaths();

		Vector allFSC = FSConstraintsManager.readConstraints(
				"fsa_const.mem", (short) 2,
				true);
		if (allFSC == null || allFSC.size() == 0) {
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
					"There are no Regular Expression Constraints defined!",
					"No Constraints", JOptionPane.ERROR_MESSAGE);
			return;
		}

		FSConstraint fs = (FSConstraint) JOptionPane.showInputDialog(
				ClarkEditor.clarkFrame, "Choose a constraint to apply:",
				"Finite State Constraints", JOptionPane.QUESTION_MESSAGE, null,
				allFSC.toArray(), allFSC.get(0));

		if (fs == null)
			return;

		if (tp.length == 1) {

			if (FSConstrainer.checkSingle((Node) tp[0].getLastPathComponent(),
					fs, null, null))
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
						"The content is valid according to '" + fs.getExpr()
								+ "'.", "Result",
						JOptionPane.INFORMATION_MESSAGE);
			else
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
						"The content is NOT valid according to '"
								+ fs.getExpr() + "'.", "Result",
						JOptionPane.ERROR_MESSAGE);

		} else {

			LinkedList targets = new LinkedList();

			for (int i = 0; i < tp.length; i++) {
				targets.add(tp[i].getLastPathComponent());
			}

			FSConstrainer.applyConstraint(fs, targets, null, null);

		}

	}

	/**
	 * Runs a chosen XSLT over the topmost selected nodes only; any failure is shown in a dialog
	 * and printed to standard error.
	 */
	public void invokeXSLT(TreePath tp[]) {

		if (tp == null || tp.length == 0)
			return;

		XSLTChooser ch = new XSLTChooser();
		String docName = ch.showDialog();
		if (docName == null)
			return;

		LinkedList nodes = retainParents(tp);

		Document transf = ch.getXSLT();

		XSLTProcessor processor = new XSLTProcessor(transf, docName);
		try {
			processor.processCurrentDoc(nodes);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(),
					"Error During Tranformation", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Each flag starts true, and any selected node can clear it. The array order (delete, insert
	 * sibling, insert child, paste, single selection, attributes, errors) is what XMLTreePopup
	 * reads by index, so it must not be reordered.
	 */
	private boolean[] updateSelectionFlags(TreePath[] tp) {

		boolean canDelete = true;
		boolean canInsertSibling = true;
		boolean canInsertChild = true;
		boolean canHaveAttributes = true;

		Long docIndex = treeModel.getDocIndex();
		DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
		Node xmlNode;

		for (int cn = 0; cn < tp.length; cn++) {

			xmlNode = (Node) tp[cn].getLastPathComponent();
			switch (xmlNode.getNodeType()) {
			case Node.ELEMENT_NODE:
				// The root element cannot be deleted or given siblings.
				if (xmlNode.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
					canInsertSibling = canDelete = false;
				try {
					// A DTD-empty element cannot take children; an exception from the DTD lookup
					// leaves the flag unchanged.
					if (dtd != null && dtd.isEmpty(xmlNode.getNodeName()))
						canInsertChild = false;
				} catch (Exception exc) {
					// nothing to do here
				}
				break;
			case Node.TEXT_NODE:
			case Node.COMMENT_NODE:
				canInsertChild = canHaveAttributes = false;
				break;
			}
		}

		boolean canPaste = treeModel.canPaste();
		boolean singleNodeSelected = tp.length == 1;
		boolean canShowErrors = Memory.getMemory().getDocumentErrors(
				docIndex).hasErrors();

		boolean result[] = new boolean[7];
		result[0] = canDelete;
		result[1] = canInsertSibling;
		result[2] = canInsertChild;
		result[3] = canPaste;
		result[4] = singleNodeSelected;
		result[5] = canHaveAttributes;
		result[6] = canShowErrors;

		return result;
	}

	public void setParentFrame(JInternalFrame frame) {
		parentFrame = frame;
	}

	public JInternalFrame getParentFrame() {
		return parentFrame;
	}

	/**
	 * Decides where a space must be added when a single node is deleted, based on the DOMUtils
	 * checks and the feature selector. When either first- or last-child check holds, each side
	 * that needs a space gets one; otherwise one space goes before, and only when both sides need
	 * it.
	 */
	public void insertSpaceDeleteNodeMode(Node xmlNode,
			FeatureSelectorManager model, UndoManager undo) {

		boolean isFirstChildTextNode = DOMUtils.isFirstChildTextNode(xmlNode);
		boolean isLastChildTextNode = DOMUtils.isLastChildTextNode(xmlNode);
		boolean before = DOMUtils.haveToInsertBeforeSpace(xmlNode, model);
		boolean after = DOMUtils.haveToInsertAfterSpace(xmlNode, model);

		if ((isFirstChildTextNode || isLastChildTextNode)) {
			if (before) {
				insertBeforeSpace(xmlNode, model, undo);
			}
			if (after) {
				insertAfterSpace(xmlNode, model, undo);
			}
		} else {
			if (before && after) {
				insertBeforeSpace(xmlNode, model, undo);
			}
		}
	}

	/**
	 * For a subtree delete, a single space goes before the node, and only when both sides call for
	 * one.
	 */
	public void insertSpaceDeleteSubtreeMode(Node xmlNode,
			FeatureSelectorManager model, UndoManager undo) {

		boolean before = DOMUtils.haveToInsertBeforeSpace(xmlNode, model);
		boolean after = DOMUtils.haveToInsertAfterSpace(xmlNode, model);

		if (before && after) {
			insertBeforeSpace(xmlNode, model, undo);
		}
	}

	/**
	 * Appends a space to the previous sibling's value through a 2002 event that carries the full
	 * new text; the undo entry marks the insertion at the old length, so "word" becomes "word "
	 * with pos 4. It needs a previous sibling with a non-null value.
	 */
	public void insertBeforeSpace(Node xmlNode, FeatureSelectorManager model,
			UndoManager undo) {

		String pNodeValue;
		String newNodeValue;
		Node pNode = xmlNode.getPreviousSibling();

		pNodeValue = pNode.getNodeValue();
		newNodeValue = pNodeValue + ' ';
		int pos = pNodeValue.length();

		if (undo != null)
			undo.putTextChange(pNode, " ", pos, false, true);

		Hashtable info = new Hashtable();
		info.put("NODE", pNode);
		info.put("TEXT", newNodeValue);
		ClarkEvent event = new ClarkEvent(2002,
				treeModel.getDocIndex(), 0, true,
				this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}

	/**
	 * Prepends a space to the next sibling's value, recording the undo insertion at position 0,
	 * and needs a next sibling with a non-null value.
	 */
	public void insertAfterSpace(Node xmlNode, FeatureSelectorManager model,
			UndoManager undo) {

		Node nNode = xmlNode.getNextSibling();
		String nodeValue = nNode.getNodeValue();
		String newNodeValue = ' ' + nodeValue;

		if (undo != null)
			undo.putTextChange(nNode, " ", 0, false, true);

		Hashtable info = new Hashtable();
		info.put("NODE", nNode);
		info.put("TEXT", newNodeValue);
		ClarkEvent event = new ClarkEvent(2002,
				treeModel.getDocIndex(), 0, true,
				this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}
}
