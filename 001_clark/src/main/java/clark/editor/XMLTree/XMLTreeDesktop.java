package clark.editor.XMLTree;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.MenuBar;
import clark.editor.ToolBarM;
import clark.editor.XMLText.XMLFrame;
import clark.events.ClarkEvent;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.statistics.NodeInfo;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JColorChooser;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Desktop pane containing <em>XMLTrees</em> of all open documents.
 * <p>This pane controls how documents are displayed in the main logic, be it
 * a single view or dual view (trees and their respective text windows).</p>
 */
public class XMLTreeDesktop extends JDesktopPane implements ActionListener{
    /**
     * Trees are ordered most recently activated first, so after a removal getFirst yields the
     * previously active tree.
     */
    private LinkedList allTrees;

    private TreeEventHandler eventHandler;

    /**
     * Remembers if an internal frame has to be brought to the maximized state.
     */
    private boolean isMaxSet = true;

    /**
     * Creates and initializes the document pane.
     */
    public XMLTreeDesktop() {
        allTrees = new LinkedList();
        eventHandler = new TreeEventHandler(this);

        if (SysInfo.getInstance().getTreeDesktopBgr() != null)
            setBackground(SysInfo.getInstance().getTreeDesktopBgr());

        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // Only a right-button release opens the options popup.
                if ((e.getModifiers() & e.BUTTON3_MASK) > 0)
                    showOptionsPopup(e.getPoint());
            }
        });
    }

    /**
     * Creates and displays new frame with XML tree for the given parsed document.
     * @param docIndex unique identifier of the document
     * @param doc parsed document
     */
    public void createNewFrame(final Long docIndex, Document doc) {
        JInternalFrame treeFrame = new JInternalFrame(XMLFrame.makeTitle(docIndex), true, true, true, true);
        treeFrame.setSize(200, 300);
        treeFrame.setMaximizable(true);

        XMLTree tree = createXMLTree(docIndex, doc);
        treeFrame.getContentPane().add(new JScrollPane(tree));
        tree.setParentFrame(treeFrame);

        // Each new frame cascades 20 px from the selected frame, moving toward the origin when far
        // enough from it. With no selected frame, (-20,-20) becomes (0,0); a frame at (100,50)
        // gives (80,70).
        Point treeLocation =
                getSelectedFrame() != null ?
                    getSelectedFrame().getLocation() : new Point(-20, -20);

        if (treeLocation.x > 60)
            treeLocation.x -= 20;
        else
            treeLocation.x += 20;

        if (treeLocation.y > 80)
            treeLocation.y -= 20;
        else
            treeLocation.y += 20;

        add(treeFrame);
        // Added at the head because the new frame is the most recent one.
        allTrees.addFirst(tree);

        treeFrame.setFrameIcon(ClarkRuntime.getJarLoader().loadPic("resources/pic/logo.gif"));
        treeFrame.setLocation(treeLocation.x, treeLocation.y);
        treeFrame.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                Long docInd = getFrameDoc(e.getInternalFrame());
                // Activation moves this tree to the head of the list. In dual view the main
                // desktop handles the activation so the text and tree frames stay in step;
                // otherwise it is handled here.
                XMLTree tree = getTreeForDoc(docInd);
                allTrees.remove(tree);
                allTrees.addFirst(tree);

                if (SysInfo.getInstance().isShowingTextArea())
                    ClarkEditor.getDesktop().activateFrame(docInd);
                else
                    manageFrameActivation(e.getInternalFrame(), docInd);
            }

            public void internalFrameClosing(InternalFrameEvent e) {
                // Closing first activates the frame so its document becomes current. The default
                // close operation does nothing, so the frame goes away only through the Close
                // action below.
                if (e.getInternalFrame() != getSelectedFrame())
                    activateFrame(e.getInternalFrame());

                Long docInd = getFrameDoc(e.getInternalFrame());

                // Waits until activation has made this document current, because Close is issued
                // only for the current document.
                while (!docInd.equals(Memory.getMemory().getCurrent()))
                    Thread.yield();

                // Close is skipped when memory no longer holds the document.
                if (Memory.getMemory().getDocumentInfo(docInd) != null)
                    ClarkEditor.clarkFrame.actionPerformed(
                        new ActionEvent(e.getInternalFrame(), -1, "Close"));
            }

            public void internalFrameClosed(InternalFrameEvent e) {
                clearFrame(e.getInternalFrame());
            }
        });

        treeFrame.addVetoableChangeListener(new VetoableChangeListener() {
            public void vetoableChange(java.beans.PropertyChangeEvent evt) {
                // A maximize or restore on any frame decides whether the next new frame opens
                // maximized.
                if (evt.getPropertyName().equals("maximum"))
                    isMaxSet = ((Boolean)evt.getNewValue()).booleanValue();
            }
        });

        // do nothing
        treeFrame.setDefaultCloseOperation(0);
        treeFrame.setVisible(true);

        // A vetoed maximize is ignored and the frame keeps its 200x300 size.
        if (isMaxSet)
            try {
                treeFrame.setMaximum(true);
            }
            catch (PropertyVetoException exc) {}
    }

    /**
     * Removes frame with an active XML tree.
     * @param docInd unique identifier of the document
     */
    public void removeFrame(Long docInd) {
        // A tree must exist for docInd. After removal, the most recently used remaining frame is
        // activated.
        XMLTree tree = getTreeForDoc(docInd);
        tree.getParentFrame().dispose();

        allTrees.remove(tree);

        if (allTrees.size() > 0)
            activateFrame(((XMLTree)allTrees.getFirst()).getParentFrame());
    }

    /**
     * Clears the frame and frees unnecessary resources associated with it.
     * <p>Is usually called after the frame has been closed.</p>
     * @param frame internal frame to clear and remove
     */
    public void clearFrame(JInternalFrame frame) {
        // Only the first frame that matches is cleared; a frame with no tree in the list is left
        // alone.
        ListIterator it = allTrees.listIterator();

        while (it.hasNext()) {
            XMLTree tree = (XMLTree) it.next();
            if (tree.getParentFrame() == frame) {
                tree.clear();
                it.remove();
                remove(frame);

                return;
            }
        }
    }

    /**
     * Creates new XML tree for the given document.
     * @param docIndex unique identifier of the document
     * @param doc parsed document
     * @return the tree created
     */
    private XMLTree createXMLTree(Long docIndex, Document doc) {
        final XMLTree tree = new XMLTree();
        ((XMLTreeModelZ)tree.getModel()).setDocument(doc, docIndex);

        tree.setFont(SysInfo.getInstance().getTreeWindowFont());
        tree.addKeyListener(ClarkEditor.getShortcutManager());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setBackground(SysInfo.getInstance().getTreeBgColor());

        return tree;
    }

    /**
     * Returns tree associated with the given document.
     * @param docIndex unique identifier of the document
     * @return XML tree displaying the given document, null if one does not exist
     */
    public XMLTree getTreeForDoc(Long docIndex) {
        if (docIndex == null)
            return null;

        ListIterator it = allTrees.listIterator();

        while (it.hasNext()) {
            XMLTree tree = (XMLTree)it.next();
            // Every tree's model must carry a non-null document index.
            if (((XMLTreeModelZ)tree.getModel()).getDocIndex().equals(docIndex))
                return tree;
        }

        return null;
    }

    /**
     * Returns document associated with the given interface frame.
     * @param frame to return the document for
     * @return documents' unique identifier displayed in the frame
     */
    public Long getFrameDoc(JInternalFrame frame) {
        ListIterator it = allTrees.listIterator();

        while (it.hasNext()) {
            XMLTree tree = (XMLTree)it.next();
            if (tree.getParentFrame() == frame)
                return ((XMLTreeModelZ)tree.getModel()).getDocIndex();
        }

        return null;
    }

    /**
     * Shows the custom popup menu where the mouse was right-clicked on the pane.
     * @param location where to show the popup menu
     */
    private void showOptionsPopup(Point location) {
        final JPopupMenu pop = new JPopupMenu("Options");
        pop.add("Change Background").addActionListener(this);

        pop.show(this, location.x, location.y);
    }

    /**
     * Shows dialog for selecting background color of the pane.
     * If color was sucessfully chosen, new color is set to the pane immediately.
     */
    private void showColorChooser() {
        Color newColor = JColorChooser.showDialog(ClarkEditor.clarkFrame, "Choose background color", getBackground());

        if (newColor != null) {
            SysInfo.getInstance().setTreeDesktopBgr(newColor);
            setBackground(newColor);
        }
    }

    /**
     * Implements the controller of this pane.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Change Background"))
            showColorChooser();
    }

    /**
     * Makes the given frame the active one.
     * @param frame to activate
     */
    private void activateFrame(JInternalFrame frame) {
        // The frame is restored from an icon before it is raised and selected; a veto stops the
        // remaining steps.
        if (frame == getSelectedFrame())
            return;

        try {
            frame.setIcon(false);
            frame.toFront();
            frame.setSelected(true);
        }
        catch (PropertyVetoException pve) {}
    }

    /**
     * Finds the frame associated with the document and activates it.
     * @param docID unique identifier of the document
     * @see #activateFrame(JInternalFrame)
     */
    public void activateDocFrame(Long docID) {
        XMLTree tree = getTreeForDoc(docID);

        if (tree == null)
            return;

        activateFrame(tree.getParentFrame());
    }

    /**
     * Selects the node corresponding to the given one in all synchronized documents
     * except the current one.
     * <p>If one of the other documents does not contain a matching node, the
     * selection is cleared in that tree.</p>
     * @param target XML node to propagate to other synchronized documents
     * @param current current document; no change is made there
     */
    public void propagateSelection(Node target, Long current) {
        // Propagation happens only when the current document is synchronized.
        if (!Memory.getMemory().isSynchronized(current))
            return;

        Hashtable info = new Hashtable();
        info.put("IS_EXTERNAL", new Boolean(true));

        // The XPath of the target in its own document is compiled once and evaluated in every
        // other synchronized document; expressions that do not yield node lists stop propagation.
        GeneralNode xpath = MainXPath.compile(NodeInfo.evalXPathExpr(target));

        if (!xpath.checkNodeListResult())
            return;

        Iterator it = Memory.getMemory().getSyncInfo().iterator();

        while (it.hasNext()) {
            Long key = (Long) it.next();

            if (current.equals(key)) continue;

            Document doc = Memory.getMemory().getDocument(key);
            // Evaluation starts at each document's root element; only the first match is sent as
            // NODE, marked external.
            LinkedList ll = (LinkedList) xpath.eval(doc.getDocumentElement()).getTarget();

            if (ll.size() == 0) {
                // A tree must exist for every synchronized document.
                getTreeForDoc(key).clearSelection();
                continue;
            }

            Node newTarget = (Node) ll.getFirst();
            info.put("NODE", newTarget);

            ClarkEvent event = new ClarkEvent(
                                    2007,
                                    key,
                                    0, true,
                                    ClarkEditor.clarkFrame,
                                    info);

            ClarkEditor.EVENT_MANAGER.topicPublish(event);
        }
    }

    /**
     * Updates title of the frame containing document specified.
     * @param docIndex unique identifier of the document which frame will be updated
     */
    public void updateFrameTitle(Long docIndex) {
        // A tree must exist for docIndex.
        getTreeForDoc(docIndex).getParentFrame().setTitle(XMLFrame.makeTitle(docIndex));
    }

    /**
     * Updates font of all XML trees in this pane.
     * @param newFont font to apply in each tree
     */
    public void updateTreeFont(Font newFont) {
        ListIterator it = allTrees.listIterator();

        while (it.hasNext())
            ((XMLTree) it.next()).setFont(newFont);
    }

    /**
     * Changes background color of all XML trees in this pane.
     * @param newColor color to apply in each tree
     */
    public void updateTreeBgColor(Color newColor) {
        ListIterator it = allTrees.listIterator();

        while (it.hasNext())
            ((XMLTree) it.next()).setBackground(newColor);
    }

    /**
     * Returns XML tree for the current document.
     * @return active tree
     */
    public XMLTree getActiveTree() {
        Long current = Memory.getMemory().getCurrent();

        return getTreeForDoc(current);
    }

    /**
     * Returns a model of a <em>XML tree</em> which is currently active.
     * @return active model
     */
    public XMLTreeModelZ getActiveModel() {
        XMLTree tree = getActiveTree();

        if (tree == null) return null;

        return (XMLTreeModelZ) tree.getModel();
    }

    /**
     * Manages "activation" of the given frame.
     * <p>Updates current document, validates it if necessary and propagates the message
     * that this document has become the active one.</p>
     * @param frame to manage "activation" of
     * @param docID frame's document unique identifier
     */
    private void manageFrameActivation(JInternalFrame frame, Long docID) {
        // The previous current document is read before it changes so the event can carry it as
        // OLD_DOCID; the key is omitted when no document was current.
        Long oldDocID = Memory.getMemory().getCurrent();

        if (! docID.equals(oldDocID))
            Memory.getMemory().setCurrent(docID);

        ClarkEditor.clarkFrame.setTitle(XMLFrame.makeEditorTitle(docID));

        // Propagate message that new document is active
        Hashtable info = new Hashtable();
        if (oldDocID != null)
            info.put("OLD_DOCID", oldDocID);

        ClarkEvent event = new ClarkEvent(
                            2018,
                            docID,
                            0, true,
                            ClarkEditor.clarkFrame,
                            info);

        ClarkEditor.EVENT_MANAGER.topicPublish(event);

        // A pending validation runs on the newly current document and clears the flag. Otherwise,
        // on a document change, its stored errors are republished so the views show this
        // document's errors.
        if (ClarkEditor.getDesktop().getFrameAdapter().needsValidation) {
            GUIValidator.validateCurrent(false, false);
            ClarkEditor.getDesktop().getFrameAdapter().needsValidation = false;
        } else if (docID != oldDocID) {
            Errors errors = Memory.getMemory().getDocumentErrors(docID);
            Hashtable err_info = new Hashtable();
            err_info.put("ERRORS", errors);

            ClarkEvent err_event = new ClarkEvent(
                                    2008,
                                    docID,
                                    0, true,
                                    ClarkEditor.clarkFrame,
                                    err_info);
            ClarkEditor.EVENT_MANAGER.topicPublish(err_event);
        }

        // Simple tag actions are enabled once any document frame has been activated.
        ToolBarM.simpleTags.setEnabled(true);
        MenuBar.simpleTags.setEnabled(true);
    }
}
