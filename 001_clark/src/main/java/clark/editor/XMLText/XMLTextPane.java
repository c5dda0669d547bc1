/*
 * Shows an XML document as editable text, but keeps only a window of PosTree nodes around the
 * `current` node visible and hides the rest. Key presses set `mustMove`, `scrollDirection` and
 * `pageScroll`, which `caretUpdate` then uses to call `moveTextArea` and `extendArea`. Mouse
 * presses, Ctrl+Home/End and caret moves to a new node publish event 2007 and clear `selectEl`.
 * `topicOnMessage` applies incoming ClarkEvents for this `docID` to the XMLTextDocument and
 * redraws the affected range. `setDOMDocument` and `setTextParent` must be called before these
 * paths run, because they read `docID` and `parent`; while `suspended` is set, most handlers do
 * nothing.
 */
package clark.editor.XMLText;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.memory.Memory;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class XMLTextPane extends JTextArea implements TopicSubscriber, CaretListener, ChangeListener, AdjustmentListener {

	public XMLTextDocument m_document;
	public CaretManager m_caret;
	private ToolManager toolManager;

	/**
	 * Cleared each time this pane publishes event 2007, so the next type-0 event is skipped once
	 * and the flag is set back to true.
	 */
	boolean selectEl = true;
	/**
	 * `lock` is true only while `caretUpdate` rebuilds the area, and blocks key bindings;
	 * `lockEvents` is toggled by `lockArea`/`unlockArea` and makes type-0 events skip selection.
	 */
	private boolean lock = false, lockEvents = false;

	/**
	 * Sizes, in document offsets, of the text kept visible before and after the center node;
	 * `updatePageBorders` never lets them drop below these starting values, and being static they
	 * are shared by every pane.
	 */
	public static int UPPER_PAGE_BORDER = 2500;
	public static int BOTTOM_PAGE_BORDER = 3200;

	/**
	 * `current` is the node the caret is on; `isOnOpen` records whether the caret was inside its
	 * open tag, which tells `checkTreeSegment` which end of the node to measure from.
	 */
	private PosTree current = null;
	private boolean isOnOpen = true;

    /**
     * Viewport size at the last border update; `stateChanged` compares against it, and half its
     * height is the scroll margin used when a node is selected.
     */
    private Dimension lastScreenSize = new Dimension(0, 0);
	/**
	 * True when moving toward the end of the document, which selects the forward branch of
	 * `extendArea`.
	 */
	private boolean scrollDirection;
	/**
	 * Set by `processKeyEvent` and consumed and reset by `caretUpdate`; `pageScroll` makes a node
	 * change always extend the area.
	 */
	private boolean pageScroll = false, mustMove = false;
	/**
	 * `adjustmentValueChanged` only acts when this has been set to true, and resets it each time.
	 */
	public boolean externalScroll = false;
	/**
	 * Timestamp of the last page key press, used by the 50 ms repeat filter.
	 */
	private long oldTime = 0;

	private XMLFrame parent;

	/**
	 * Key of the DOM document; incoming events whose owner differs are ignored.
	 */
	public Long docID;

	protected void setCurrent(PosTree newCurrent) {
		current = newCurrent;
	}
	private boolean suspended = false;
	
	/**
	 * Creates the XMLTextDocument before installing it and before building the caret and tool
	 * managers.
	 */
	public XMLTextPane() {
		super();
		final Insets lineInsets = new Insets(0, 1, 0, 3);
		this.setMargin(lineInsets);
		docID = null;
		m_document = new XMLTextDocument(this);
		this.setDocument(m_document);
		// The two masks are separate bits, so the sum equals their OR; enabling them routes mouse
		// and key events to the overridden process methods even without listeners.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK + AWTEvent.KEY_EVENT_MASK);
		m_caret = new CaretManager(this);
		toolManager = new ToolManager(this);

		addCaretListener(this);

		// When the desktop has areas locked, a new pane starts with its document area suspended.
		if (ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked()) {
			m_document.suspendArea();
		}
	}
	
	/**
	 * Besides muting the handlers, this decides whether `setDOMDocument` turns the caret back on.
	 */
	public void setSuspended(boolean state){
		suspended = state;
	}

	public void setTextParent(XMLFrame newParent) {
		parent = newParent;
	}

	public XMLFrame getTextParent() {
		return parent;
	}

	/**
	 * The caret is switched off while the document rebuilds its text for the new id, and stays off
	 * if the pane is suspended.
	 */
	public void setDOMDocument(Long docID) {
		this.docID = docID;
		setActiveCaret(false);
		m_document.setDocument();
		if (!suspended)
			setActiveCaret(true);
	}

	/**
	 * UIManager looks up the UI delegate under this key; `clear` removes the UI only when it is a
	 * MyUI.
	 */
	public String getUIClassID() {
        return "MyUI";
    }

	public void setActiveCaret(boolean b) {
		m_caret.setActive(b);
	}

	/**
	 * JComponent runs this hook after key listeners and skips key bindings for a consumed event,
	 * so while `lock` is set no editing action runs.
	 */
	@Override
	protected void processComponentKeyEvent(KeyEvent e) {
		if (lock) {
			e.consume();
		}
	}

	/**
	 * Sorts navigation keys into the flags that `caretUpdate` reads, handles Ctrl+Home/End
	 * directly, offers the key to the shortcut manager, remaps it for the auxiliary keyboard, and
	 * finally passes it to JTextArea.
	 */
	@Override
	protected void processKeyEvent(KeyEvent e) {
		if (suspended)
			return;
		// Reset on every event, so a non-navigation key never leaves stale flags for the next
		// caret update.
		mustMove = false;
		pageScroll = false;
        if (e.getID() == KeyEvent.KEY_PRESSED) {
        	switch (e.getKeyCode()) {
        	case KeyEvent.VK_DOWN:
        	case KeyEvent.VK_RIGHT:
        		scrollDirection = true;
        		mustMove = true;
        		break;
        	case KeyEvent.VK_UP:
        	case KeyEvent.VK_LEFT:
        		scrollDirection = false;
        		mustMove = true;
        		break;
        	case KeyEvent.VK_HOME:
        		scrollDirection = false;
        		// Ctrl+Home jumps to the root, rebuilds the visible window around it and publishes
        		// the root node as event 2007.
        		if (e.isControlDown()) {
	            	current = current.getRoot();
	                visualizeFragmentNew(current);
	                selectEl = false;
	                Hashtable eventData = new Hashtable();
	                eventData.put("NODE", current.getRoot().node);
	                ClarkEvent event = new ClarkEvent(2007, docID, 0, true, m_document, eventData);
	                ClarkEditor.EVENT_MANAGER.topicPublish(event);
	                e.consume();
				} else {
					mustMove = true;
				}
        		break;
        	case KeyEvent.VK_END:
        		scrollDirection = true;
        		if (e.isControlDown()) {
	            	// Ctrl+End moves to the root's last leaf; the event still carries the root
	            	// node. Unlike Ctrl+Home, it returns at once, so shortcut, keyboard and
	            	// JTextArea processing are skipped.
	            	current = current.getRoot().getLastLeaf();
	                visualizeFragmentNew(current);
	                selectEl = false;
	                Hashtable eventData = new Hashtable();
	                eventData.put("NODE", current.getRoot().node);
	                ClarkEvent event = new ClarkEvent(2007, docID, 0, true, m_document, eventData);
	                ClarkEditor.EVENT_MANAGER.topicPublish(event);
	                e.consume();
	                return;
				} else {
	        		mustMove = true;
				}
        		break;
        	case KeyEvent.VK_PAGE_DOWN:
        		pageScroll = true;
        		scrollDirection = true;
        		mustMove = true;
        		break;
        	case KeyEvent.VK_PAGE_UP:
        		pageScroll = true;
        		mustMove = true;
        		scrollDirection = false;
        		break;
        	case KeyEvent.VK_A:
        		// Ctrl+A is consumed and returns before any other processing, so select-all never
        		// reaches the text area.
        		if (e.isControlDown()) {
        			e.consume();
        			return;
        		}
        	}
        	// ignore page keys repeated within 50 ms
        	if (mustMove && pageScroll) {
        		// Example: presses at 1000 ms and 1040 ms differ by 40, so the second is consumed;
        		// `oldTime` is updated either way, so a key repeating every 30 ms keeps being
        		// consumed.
        		long newTime = e.getWhen(); 
        		if ((newTime - oldTime) <= 50) {
        			e.consume();
        		}
        		oldTime = newTime;
        	}
        }
        
        // Shortcuts take precedence: only the press is forwarded, but typed and released events
        // for the same key are consumed too.
        if (ClarkEditor.getShortcutManager().isShortCut(e)) {
        	if (e.getID() == KeyEvent.KEY_PRESSED) {
        		ClarkEditor.getShortcutManager().keyPressed(e);
        	}
        	e.consume();
        	return;
        }
        
		KeyboardManager.check4keys(e);		
		if (ClarkRuntime.auxKeyboardInUse) {
			// The remap happens after `check4keys`, so JTextArea receives the auxiliary character.
			char newChar = KeyboardManager.getAuxChar(e.getKeyChar());
			e.setKeyChar(newChar);
		}
        super.processKeyEvent(e);	       
	}
	
	/**
	 * Finds the node at `pos` and returns false when it is `current` or missing. If no hidden gap
	 * lies between the old and new node, the new one becomes `current`, is published as event
	 * 2007, and true is returned. Otherwise the window is rebuilt around the old node and false is
	 * returned.
	 */
	private boolean moveTextArea(int pos) {
		if (suspended)
			return false;
		PosTree newCurrent = PosTree.getPosTree(m_document.posTree, pos);
		if (current == newCurrent || newCurrent == null)
			return false;
		if (checkTreeSegment(current, isOnOpen, newCurrent, pos)) {
		    selectEl = false;
		    Hashtable eventData = new Hashtable();
            eventData.put("NODE", newCurrent.node);
            ClarkEvent event = new ClarkEvent(2007, docID, 0, true, m_document, eventData);
            ClarkEditor.EVENT_MANAGER.topicPublish(event);
		    current = newCurrent;
		    // Records whether the caret ended within the open tag; if not, checkTreeSegment
		    // measures from the close end instead of the open start.
		    isOnOpen = pos <= current.getOpenEndTrue();
            return true;
		} else {
			visualizeFragmentNew(current);
			isOnOpen = true;
			return false;
		}
	}
	
	/**
	 * Returns the node itself when `pos` lies in its open tag; otherwise it returns its last leaf
	 * when it has one, so positions past the open tag are measured from its deepest trailing
	 * descendant.
	 */
	private PosTree getRealNode(PosTree oldNode, int pos) {
		if (oldNode.getOpenStartTrue() <= pos && oldNode.getOpenEndTrue() >= pos) {
			return oldNode; 
		} else  if (oldNode.getLastLeaf() != null){
			return oldNode.getLastLeaf();
		} else {
			return oldNode;
		}
	}

	/**
	 * Walks from the resolved `node2` toward `firstPos`, backward when it starts after `firstPos`
	 * and forward otherwise. It returns false at the first node that is hidden but could be shown
	 * and is not suppressed by its parent. Example: `firstPos` 100 and the node at 300 visit
	 * previous nodes until one starts at or before 100.
	 */
	public boolean checkTreeSegment(PosTree oldNode, boolean isInOpen, PosTree node2, int pos) {
		int firstPos;
		PosTree second = getRealNode(node2, pos);
		firstPos = isInOpen ? oldNode.getOpenStartTrue() : oldNode.getCloseEndTrue();
		if (second.getOpenStartTrue() > firstPos) {
		    do {
		    	if (second.getOpenStartTrue() <= firstPos)
		    		return true;
		        if (!second.visible && second.canBeVisible && !second.suppressedByParent)
		            return false;
		        second = second.getPreviousNode();
		    } while (second != null);
            return true;
		} else {
			// Forward walk: reaching the end of the tree without a gap also counts as continuous.
			while (second.getOpenStartTrue() < firstPos) {
		        if (!second.visible && second.canBeVisible && !second.suppressedByParent)
		            return false;
		        second = second.getNextNode();
		        if (second == null)
		            break;
		    }
            return true;
		}
	}

    /**
     * Restructures the visible window around `realCenter` with the pane and caret hidden. Forward:
     * hides content well before the center and shows content ahead up to twice BOTTOM_PAGE_BORDER.
     * Backward: shows content ahead up to BOTTOM_PAGE_BORDER and refills content behind up to
     * twice UPPER_PAGE_BORDER. It needs `parent` set for the focus request.
     */
    private void extendArea(PosTree realCenter) {
    	if (suspended)
    		return;
        PosTree center = realCenter;
        PosTree tempNode;
        PosTree temp2;
        m_caret.setActive(false);
        setVisible(false);
        if (scrollDirection) {
        	tempNode = center;
        	// Walks back until a node ends at least 2×UPPER (5000 at the minimum border) before
        	// the center, or until a hidden gap.
        	while (center.getOpenStartTrue() - tempNode.getCloseEndTrue () < 2 * UPPER_PAGE_BORDER) {
        		tempNode = tempNode.getPreviousNode();
        		if (tempNode == null)
        			break;
        		if (!tempNode.visible && tempNode.canBeVisible && !tempNode.suppressedByParent)
        			break;
        	}
        	if (tempNode != null) {
        		// That node, and every earlier sibling at each ancestor level up to the first
        		// already-hidden showable one, is hidden.
        		tempNode.hideTrue();
        	}
        	while (tempNode != null) {
        		temp2 = tempNode.getPreviousSibling();
        		while (temp2 != null && (temp2.visible || !temp2.canBeVisible || temp2.suppressedByParent)) {
        			temp2.hideTrue();
        			temp2 = temp2.getPreviousSibling();
        		}
        		tempNode = tempNode.getParent();
        	}
            tempNode = m_document.getLastVisible();
            // If the last visible node is already more than BOTTOM_PAGE_BORDER ahead with no gap,
            // nothing more is shown.
            if (tempNode.getOpenStartTrue() - center.getOpenStartTrue() > BOTTOM_PAGE_BORDER &&
                    checkTreeSegment(center, true, tempNode, tempNode.getOpenStartTrue())) {
                setVisible(true);
                m_caret.setActive(true);
        		if (parent.isSelected())
        			requestFocus();
                return;
            } else {
            	tempNode = center;
            	// Shows nodes from the center on until one starts 2×BOTTOM_PAGE_BORDER past it,
            	// then hides the following nodes that start before the last visible node.
            	do {
            		tempNode.visualize();
            		tempNode = tempNode.getNextNode();
            	} while (tempNode != null && (tempNode.getOpenStartTrue() - center.getOpenStartTrue() < 2 * BOTTOM_PAGE_BORDER));
            	if (tempNode != null) {
                	while (tempNode.getOpenStartTrue() < m_document.getLastVisible().getOpenStart()) {
                		tempNode.hideTrue();
                		tempNode = tempNode.getNextNode();
                	}
            	}
            }
        } else {
        	tempNode = center;
        	// Backward branch: shows following nodes until one starts BOTTOM_PAGE_BORDER past the
        	// center, then hides that one and all later siblings up the ancestor chain.
        	while (tempNode.getOpenStartTrue() - center.getOpenStartTrue() < BOTTOM_PAGE_BORDER) {
        		tempNode = tempNode.getNextNode();
        		if (tempNode == null)
        			break;
        		tempNode.visualize();
        	}
        	if (tempNode != null) {
        		tempNode.hideTrue();
        	}
        	while (tempNode != null) {
        		temp2 = tempNode.getNextSibling();
        		while (temp2 != null && (temp2.visible || !temp2.canBeVisible || temp2.suppressedByParent)) {
        			temp2.hideTrue();
        			temp2 = temp2.getNextSibling();
        		}
        		tempNode = tempNode.getParent();
        	}
        	tempNode = center;
        	tempNode.visualize();
        	// Climbs to the nearest ancestor with a previous sibling; if none exists, the center
        	// is at the start of the tree and the method finishes early.
        	while (tempNode != null && tempNode.getPreviousSibling() == null) {
        		tempNode = tempNode.getParent();
        	}
        	if (tempNode != null) {
        		tempNode = tempNode.getPreviousSibling();
        		tempNode.visualize();
        		PosTree explorer = tempNode;
        		// Scans back up to UPPER_PAGE_BORDER for a hidden gap; on the first one it shows
        		// nodes back to 2×UPPER_PAGE_BORDER, then hides earlier siblings at each ancestor
        		// level.
        		do {
        			if (!tempNode.visible && tempNode.canBeVisible && !tempNode.suppressedByParent) {
        				tempNode.visualize();
        				while (center.getOpenStartTrue() - tempNode.getCloseEndTrue() < 2 * UPPER_PAGE_BORDER) {
        					tempNode = tempNode.getPrevious();
        					if (tempNode == null)
        						break;
        					if (!tempNode.visible)
        						tempNode.visualize();
        				}
        				while (tempNode != null) {
        					temp2 = tempNode.getPreviousSibling();
        					while (temp2 != null && (temp2.visible || !temp2.canBeVisible || temp2.suppressedByParent)) {
        						temp2.hideTrue();
        						temp2 = temp2.getPreviousSibling();
        					}
        					tempNode = tempNode.getParent();
        				}
        				break;
        			}
        			tempNode = tempNode.getPrevious();
        		} while (tempNode != null && center.getOpenStartTrue() - tempNode.getCloseEndTrue() <= UPPER_PAGE_BORDER);
        	} else {
        		setVisible(true);
                m_caret.setActive(true);
        		if (parent.isSelected())
        			requestFocus();
                return;
        	}
        } 
        setVisible(true);
        m_caret.setActive(true);
		if (parent.isSelected())
			requestFocus();
    }

    /**
     * Uses a full rebuild when only the root is visible or the window cannot simply be extended
     * around `center`.
     */
    private void visualizeFragment(PosTree center) {
    	if (suspended)
    		return;
        if (m_document.getLastVisible() == center.getRoot()) {
            visualizeFragmentNew(center);
        	return;
        }
        if (canExtentArea(center)) {
            extendArea(center);
        } else {
            visualizeFragmentNew(center);
        }
    }

    /**
     * The window can be extended only if `center` is visible and no gap lies between it and a node
     * UPPER_PAGE_BORDER before it or BOTTOM_PAGE_BORDER after it. The last visible node is used
     * when it is closer. Example: center at 6000 with border 2500 checks the node at 3500; a
     * center below 2500 checks the root.
     */
    private boolean canExtentArea(PosTree newCenter) {
        if (!newCenter.visible) {
            return false;
        }
        int topPos, bottomPos;
        PosTree topBorder, bottomBorder;
        if (newCenter.getOpenStart() < UPPER_PAGE_BORDER) {
            topBorder = newCenter.getRoot();
        } else {
            topPos = newCenter.getOpenStart() - UPPER_PAGE_BORDER;
            topBorder = getRealNode(PosTree.getPosTree(m_document.posTree, topPos), topPos);
        }
        if (!checkTreeSegment(newCenter, true, topBorder, topBorder.getOpenStartTrue())) {
            return false;
        }
        bottomBorder = m_document.getLastVisible();
        if (bottomBorder.getOpenStart() - newCenter.getOpenStart() < BOTTOM_PAGE_BORDER) {
            return checkTreeSegment(newCenter, true, bottomBorder, bottomBorder.getOpenStartTrue());
        } else {
            bottomPos = newCenter.getOpenStart() + BOTTOM_PAGE_BORDER;
            bottomBorder = getRealNode(PosTree.getPosTree(m_document.posTree, bottomPos), bottomPos);
            return checkTreeSegment(newCenter, true, bottomBorder, bottomBorder.getOpenStartTrue());
        }
    }

    /**
     * Hides the whole tree, then shows the root, `center` and its ancestors, preceding nodes back
     * to 2×UPPER_PAGE_BORDER, and following nodes to 2×BOTTOM_PAGE_BORDER. It ends by placing the
     * caret at the center's open start.
     */
    private void visualizeFragmentNew(PosTree center) {
		PosTree firstOn, tempNode;
		m_caret.setActive(false);
		setVisible(false);
		center.getRoot().hideTrue();
		m_document.resetLastVisible();
		center.getRoot().visualize();
		center.visualize();
		tempNode = center.getParent();
		while (tempNode != null) {
			tempNode.visualize();
			tempNode = tempNode.getParent();
		}
		tempNode = center;
		while (tempNode != null && tempNode.getPreviousSibling() == null) {
			tempNode = tempNode.getParent();
		}
		if (tempNode != null) {
			tempNode = tempNode.getPreviousSibling();
		}    		
		firstOn = center;
		// The distance is measured from the last node shown, so one node past the limit is still
		// shown.
		while (tempNode != null && (center.getOpenStartTrue() - firstOn.getOpenStartTrue()) < 2 * UPPER_PAGE_BORDER) {
			tempNode.visualize();
			firstOn = tempNode;
			tempNode = tempNode.getPrevious();
		}
		tempNode = center;
		firstOn = center;
		while (tempNode != null && (firstOn.getOpenStartTrue() - center.getOpenStartTrue()) < 2 * BOTTOM_PAGE_BORDER) {
			tempNode.visualize();
			firstOn = tempNode;
			tempNode = tempNode.getNextNode();
		}
		setVisible(true);
		m_caret.setActive(true);
		setCaretPosition(center.getOpenStartTrue());
		if (parent.isSelected())
			requestFocus();
	}
    
	/**
	 * Routes typed and pasted text through the XML document instead of the plain Document API.
	 */
	public void replaceSelection(String content) {
		if (suspended)
			return;
		if (!isEditable()) {
			getToolkit().beep();
			return;
		}
		Document doc = m_document;
		if (doc != null) {
			try {
				Caret caret = getCaret();
				int p0 = Math.min(caret.getDot(), caret.getMark());
				int p1 = Math.max(caret.getDot(), caret.getMark());
				// Only a non-empty replacement of a selection whose length equals the current text
				// node's `toString` length takes the node-level path. Example: a 3-character node
				// selected from 10 to 13.
				if (p0 == p1 || content.length() <= 0 || current == null ||
						current.node.getNodeType() != Node.TEXT_NODE ||
						current.node.toString().length() != p1 - p0) {
					if (p0 != p1) {
						doc.remove(p0, p1 - p0);
					}
					if (content != null && content.length() > 0) {
						((XMLTextDocument) doc).insertString(p0, content);
						if (p0 != p1) {
							// A remove plus insert is marked as a single replacement in the
							// document's undo history.
							Memory.getMemory().getDocumentUndo(docID).setLastTextChangeEventAsReplacement();
						}
					}
				} else {
					((XMLTextDocument) doc).replaceTextNodeContent(current, content, p0, p1);
				}
			} catch (BadLocationException e) {
				getToolkit().beep();
			}
		}
	}
	
	/**
	 * Cut and copy need the selection inside one text node or one unmarked text run, otherwise
	 * they beep.
	 */
	public void cut() {
		if (suspended)
			return;
		if (isWithinTextNode()) {
			super.cut();
		} else {
			Toolkit.getDefaultToolkit().beep();
		}		
	}

	public void copy() {
		if (suspended)
			return;
		if (isWithinTextNode()) {
			super.copy();
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
	
	/**
	 * Pasting only beeps when a selection exists that is not inside a text node; with an empty
	 * selection it always proceeds.
	 */
	public void paste() {
		if (suspended)
			return;
		if (getSelectionStart() != getSelectionEnd() && !isWithinTextNode()) {
			Toolkit.getDefaultToolkit().beep();
		} else {
			super.paste();
		}
	}
	
	/**
	 * Tests that the selection start and the character before its end lie in the same node. For
	 * elements, both offsets must also fall in the same leaf Swing element, and that element must
	 * not define attribute "T".
	 */
	private boolean isWithinTextNode() {
		PosTree firstNode = PosTree.getPosTree(m_document.posTree, getSelectionStart());
		PosTree lastNode = PosTree.getPosTree(m_document.posTree, getSelectionEnd() - 1);
		if (firstNode != lastNode) {
			return false;
		}
		if (firstNode.node.getNodeType() == Node.ELEMENT_NODE) {
			Element el1 = m_document.getParagraphElement(getSelectionStart());
			el1 = el1.getElement(el1.getElementIndex(getSelectionStart()));
			Element el2 = m_document.getParagraphElement(getSelectionEnd() - 1);
			el2 = el2.getElement(el2.getElementIndex(getSelectionEnd() - 1));			
			return (el1 == el2 && !el1.getAttributes().isDefined("T"));
		}
		return (firstNode.node.getNodeType() == Node.TEXT_NODE);
	}
	

	/**
	 * Applies events for this document to the text model; each case reads the keys it needs from
	 * the event data.
	 */
	public void topicOnMessage(ClarkEvent e) {
		if (suspended)
			return;
		if (!docID.equals(e.getOwner()))
			return;
		Node ptrNode;
		PosTree ptr;
		switch (e.getType()) {
		case 0:
			// Swallows the first type-0 event after this pane published event 2007 itself.
			if (!selectEl) {
				selectEl = true;
				return;
			}
			if (lockEvents)
				break;
			ptrNode = (Node) e.dataGet("NODE");
			// Attribute nodes are replaced by their owner element before the PosTree lookup.
			if (ptrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
				ptrNode = ((Attr) ptrNode).getOwnerElement();
			}
			ptr = (PosTree) m_document.reference.get(ptrNode);
			if (ptr != null) {
				// The direction is forward when the target starts at or after the current node.
				scrollDirection =  current.getOpenStartTrue() <= ptr.getOpenStartTrue();
				current = ptr;
				visualizeFragment(ptr);
				if (ptr.visible) {
					// Single nodes are selected whole; other nodes have only their open tag
					// selected.
					if (ptr.single) {
						select(ptr.getOpenStart(), ptr.getCloseEnd());
					} else {
						select(ptr.getOpenStart(), ptr.getOpenEnd());
					}
				}
				try {
					Rectangle rect = modelToView(getCaretPosition());
					// Grows the caret rectangle by half the last viewport height above and below,
					// so the caret scrolls toward the middle; a 600-pixel viewport adds 300 on
					// each side.
					rect.grow(0, (int) lastScreenSize.getHeight() / 2);
					scrollRectToVisible(rect);
				} catch (Exception ble) {
				}
				getCaret().setVisible(true);
				getCaret().setSelectionVisible(true);
				break;
			}
			break;
		case 2001:
			Node deadOne = (Node) e.dataGet("ELEMENT");
			if (deadOne == m_document.posTree.node || deadOne == null)
				return;
			PosTree deadPos;
			int removedDataSize = 0;
			deadPos = (PosTree) m_document.reference.get(deadOne);
			if (deadPos != null && deadPos.visible) {
				// The removed span is measured before removal, while the node still has positions.
				removedDataSize = deadPos.getCloseEnd() - deadPos.getOpenStart();
			}	
			m_document.removeXMLElement(deadOne);
			current = PosTree.getPosTree(m_document.posTree, getCaretPosition());
			if (e.dataGet("HOLD_DRAW") != null)
				break;
			// With HOLD_DRAW present, redrawing is skipped; otherwise the window is rebuilt only
			// when more than BOTTOM_PAGE_BORDER of text disappeared.
			if (current != null && removedDataSize > BOTTOM_PAGE_BORDER) {
				scrollDirection = true;
				visualizeFragment(current);
				setVisible(true);
				m_caret.setActive(true);
			}
			break;
		case 2003:
			m_caret.setActive(false);
			m_document.insertNewTag((Node) e.dataGet("TAG"), (Node) e.dataGet("PARENT"), (Node) e.dataGet("LEFT_SIBLING"));
			m_caret.setActive(true);
			break;
		case 2005:
			Node newParent = (Node) e.dataGet("NEW_PARENT");
			int pos = (Integer) e.dataGet("POS");
			m_caret.setActive(false);
			m_document.changePosParent(newParent, pos);
			m_caret.setActive(true);
			break;
		case 2002:	
			if (e.getSender() == m_document)
				return;
			PosTree c = (PosTree) m_document.reference.get(e.dataGet("NODE"));
	        if (c.visible) {
	            int carPos = getCaretPosition();
	        	if (e.dataGet("FOCUS") != null) {
	        	    // FOCUS is an offset from the node's open start; comment nodes are shifted by
	        	    // a further 4.
	        	    carPos = c.getOpenStart() + ((Integer) e.dataGet("FOCUS")).intValue();
	        	    if (c.node.getNodeType() == Node.COMMENT_NODE) {
		        	    carPos += 4;
	        	    }
	        	} else {
	                if (carPos > c.getOpenStart() && carPos < c.getCloseEnd()) {
	                    // A caret inside the node is shifted by the change in length; an old span
	                    // of 20 and new text of 25 move it by 5. A caret outside gets -1 and is
	                    // not moved.
	                    carPos += c.node.toString().length() - (c.getCloseEnd() - c.getOpenStart());
	                } else {
	                    carPos = -1;
	                }
	        	}
	            m_caret.setActive(false);
	            c.hide();
	            c.visualize();
	        	// The caret is only repositioned for changes sent by the undo manager.
	        	if (carPos > -1 && e.getSender() instanceof UndoManager) {
	        		setCaretPosition(carPos);
	        	} 
	            m_caret.setActive(true);
	        }
	        break;
		case 2010:
			deadOne = (Node) e.dataGet("NODE");
			int deadOneSize = 0;
			m_caret.setActive(false);
			if (deadOne != null) {
				switch (deadOne.getNodeType()) {
					case Node.ELEMENT_NODE:
						// Estimated as both tag names plus five markup characters; "para" gives
						// 13.
						deadOneSize = deadOne.getNodeName().length() * 2 + 5;
						break;
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
						deadOneSize = deadOne.getNodeValue().length();
						break;
				}
				m_document.removeSingleXMLElement(deadOne);
			}
			current = PosTree.getPosTree(m_document.posTree, getCaretPosition());
			if (current != null && deadOneSize > BOTTOM_PAGE_BORDER) {
				scrollDirection = true;
				visualizeFragmentNew(current);
				setVisible(true);
			}
			m_caret.setActive(true);
			break;
		case 2026:
			PosTree oldNode = (PosTree) m_document.reference.get(e.dataGet("OLD_NODE"));
			// Hidden nodes with content count as visible, so their span is measured and compared
			// after replacement.
			boolean wasVisible = oldNode.visible || oldNode.hasContent(); 
			int length = 0;
			if (wasVisible) 
				length = oldNode.getCloseEndTrue() - oldNode.getOpenStartTrue() ;
			m_caret.setActive(false);
			m_document.replaceNode((Node) e.dataGet("NEW_NODE"), oldNode.node, (Node) e.dataGet("PARENT"));
			oldNode = null;
			if (wasVisible) {
				PosTree newNode = (PosTree) m_document.reference.get(e.dataGet("NEW_NODE"));
				newNode.visualizeTrue();
				current = newNode;
				length -= newNode.getCloseEndTrue() - newNode.getOpenStartTrue();
				// If the new node is shorter, or the caret ended off screen, the area is extended
				// forward from the caret node.
				if (length > 0 || isCaretOutside(getCaretPosition())) {
					current = PosTree.getPosTree(m_document.posTree, getCaretPosition());
					scrollDirection = true;
					extendArea(current);
					setVisible(true);
				}
			}
			m_caret.setActive(true);
			break;
		case 2027:
			if (e.getSender() == m_document) // To prevent looping
				return;
			XMLTextDocument aa = m_document;
			PosTree posNode = (PosTree) m_document.reference.get(e.dataGet("NODE"));
			if (posNode.visible) {
				int carPos = getCaretPosition();
				// The caret is shifted by the change in the node's span. Caret 500, span 40 to 55
				// gives 500 − 40 + 55 = 515.
				carPos -= posNode.getCloseEnd() - posNode.getOpenStart();
				setActiveCaret(false);
				posNode.hide();
				posNode.visualize();
				carPos += posNode.getCloseEnd() - posNode.getOpenStart();
				if (carPos > 0)
					setCaretPosition(carPos);
				setActiveCaret(true);
			}
			break;
		case 2021:
			CharacterData cd = (CharacterData) e.dataGet("TEXT");
			m_caret.setActive(false);
			m_document.trimTextNode(cd);
			m_caret.setActive(true);
			break;
		case 2029:
			PosTree first = (PosTree) m_document.reference.get(e.dataGet("FIRST_NODE"));
			PosTree last = (PosTree) m_document.reference.get(e.dataGet("LAST_NODE"));
			int offset1 = ((Integer) e.dataGet("FIRST_POS")).intValue();
			int offset2 = ((Integer) e.dataGet("LAST_POS")).intValue();
			// Offsets count into text nodes; other end nodes are selected from their open start or
			// to their close end.
			if (first.node.getNodeType() == Node.TEXT_NODE) {
				offset1 += first.getOpenStartTrue();
			} else {
				offset1 = first.getOpenStartTrue();
			}
			if (last.node.getNodeType() == Node.TEXT_NODE) {
				offset2 += last.getOpenStartTrue();
			} else {
				offset2 = last.getCloseEndTrue();
			}
			setSelectionStart(offset1);
			setSelectionEnd(offset2);
			break;
		}
	}

	/**
	 * JTextArea handles the event first. A left press makes the node under the pointer `current`
	 * and publishes it as event 2007. With Ctrl held on an element's open tag, or on a single
	 * element, it also triggers "Add Attribute".
	 */
	protected void processMouseEvent(MouseEvent e) {
	    if (suspended)
	    	return;
		super.processMouseEvent(e);
		if (m_document.posTree == null){
		    return;
		}
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) {
			if(  e.getID() == MouseEvent.MOUSE_PRESSED )
			{
				int pos = viewToModel(e.getPoint());
				current = PosTree.getPosTree(m_document.posTree, pos);
				selectEl = false;
				Hashtable info = new Hashtable();
				info.put("NODE", current.node);
				ClarkEvent event = new ClarkEvent(2007, docID, 0, true, m_document, info);
				ClarkEditor.EVENT_MANAGER.topicPublish(event);
				if (e.isControlDown() && current.node.getNodeType() == Node.ELEMENT_NODE &&
						(current.single || current.getOpenEnd() >= pos)) {
						ClarkEditor.clarkFrame.m_xmlAttribTable.actionPerformed
							(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
									"Add Attribute"));
				}
			}
		}

		// META_MASK shares its value with BUTTON3_MASK, so right-button releases also reach the
		// tool manager.
		if ((e.getModifiers() & InputEvent.META_MASK) > 0 && e.getID() == MouseEvent.MOUSE_RELEASED) {
			toolManager.processTriggerEvent(e);
		}
	}

    public Long getDocID() {
        return docID;
    }

    /**
     * Installs an empty document first, so the view stops using the XML document before it is
     * cleared. Afterwards the pane holds no document, caret manager or tool manager.
     */
    public void clear() {
        setDocument(new DefaultStyledDocument());
        m_document.clear();
        m_document = null;
        parent = null;
        current = null;
        removeKeyListener(m_caret);
        getCaret().removeChangeListener(m_caret);
        m_caret = null;
        toolManager = null;
		if (ui instanceof MyUI) {
			setUI(null);
		}
    }

	/**
	 * Sets the borders to the number of characters in the visible area. Example: 600 px height at
	 * 15 px rows gives 40 rows, and 800 px width at 8 px columns gives 100 columns, so UPPER is
	 * 4000 and BOTTOM is 4500. Results below 2500 and 3200 are raised to those values.
	 */
	public void updatePageBorders() {
		Rectangle rect = parent.getVisibleRectangle();
		lastScreenSize = rect.getSize();

		int rows  =  (int) Math.round(rect.getHeight() / getRowHeight());
		int columns = Math.round(getWidth() / getColumnWidth());

		UPPER_PAGE_BORDER = rows*columns;
		BOTTOM_PAGE_BORDER = rows*columns + 500;
		if (UPPER_PAGE_BORDER < 2500)
			UPPER_PAGE_BORDER = 2500;
		if (BOTTOM_PAGE_BORDER < 3200)
			BOTTOM_PAGE_BORDER = 3200;
	}

	/**
	 * Acts only after a navigation key. Key bindings are locked while the node change is applied,
	 * and the area is extended when the node changed and either a page key was used or the caret
	 * is off screen.
	 */
	public void caretUpdate(CaretEvent e) {
		if (suspended)
			return;
		if (mustMove) {
			mustMove = false;
			lock = true;
			if (moveTextArea(e.getDot()) && (pageScroll || isCaretOutside(e.getDot()))) {
				m_caret.setActive(false);
				setVisible(false);
				extendArea(current);
				setVisible(true);
				m_caret.setActive(true);
			}
			lock = false;
			pageScroll = false;
		}
	}

    /**
     * True only when the caret rectangle is not inside the parent's visible rectangle; any failure
     * to compute either rectangle gives false.
     */
    private boolean isCaretOutside(int position) {
        Rectangle screen;
        if (parent == null)
        	return false;
        screen  = parent.getVisibleRectangle();
        if (screen == null)
        	return false;
        viewToModel(screen.getLocation());
        viewToModel(new Point(
        		(int) (screen.getLocation().getX() + screen.getWidth()),
        		(int) (screen.getLocation().getY() + screen.getHeight())));

        Rectangle screenPos;
        try {
            screenPos = modelToView(position);
        } catch (Exception ble) {
			return false;
		}
        if (screenPos == null) {
			return false;
        }
		if (screen.contains(screenPos)) {
            return false;
        } else {
			return true;
        }
    }

	/**
	 * For scrolling started elsewhere, a caret left off screen is moved to the top visible row, if
	 * it was above the view, or to the bottom row. The area is then extended in the matching
	 * direction.
	 */
	public void adjustmentValueChanged(AdjustmentEvent scroll) {
		if (suspended)
			return;
		if (!externalScroll)
			return;
		externalScroll = false;
		int posY;
		Point magicPosReal;
		if (!mustMove && isCaretOutside(getCaret().getDot())) {
			pageScroll = false;
			posY = (int) parent.getPosition().getY();
			magicPosReal = getCaret().getMagicCaretPosition();
			if (magicPosReal == null)
				return;
			if ((int) magicPosReal.getY() < posY) {
				setCaretPosition(viewToModel(new Point((int) magicPosReal.getX(), posY)));
				scrollDirection = true;
			} else {
				setCaretPosition(viewToModel(new Point( (int) magicPosReal.getX(),
						posY + (int) parent.getVisibleRectangle().getHeight() - 1)));
				scrollDirection = false;
			}
			if (moveTextArea(getCaretPosition())) {
				m_caret.setActive(false);
				setVisible(false);
				extendArea(current);
				setVisible(true);
				m_caret.setActive(true);
			}
		}
	}

    public void stateChanged(ChangeEvent e) {
		if (suspended)
			return;
		// Only a change in viewport size recomputes the page borders.
		if (!((JViewport) e.getSource()).getExtentSize().equals(lastScreenSize)) {
			updatePageBorders();
        }
    }

    public void lockArea() {
    	lockEvents = true;
    }

    public void unlockArea() {
    	lockEvents = false;
    }

	public int getSymbolHeight() {
		return getRowHeight();
	}

}
