/*
 * Swing panel that lets the user step through a recorded evaluation of an XPath expression.
 * loadData rebuilds the expression text and its chunk list from a parsed GeneralNode and attaches
 * itself to each chunk's node, so that evaluating the expression afterwards reports results
 * through record. Each record call appends a value, the chunk that produced it and the context
 * node to three parallel lists. The six step buttons move an index through those lists, either one
 * entry at a time or skipping entries nested deeper than the current one. Each move marks the
 * chunk's text in red and selects the result nodes in the active XML tree.
 */
package clark.xpath.debugger;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.memory.Memory;
import clark.xpath.GeneralNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;

/**
 * XPath debugger.
 *
 */
@SuppressWarnings("serial")
public class XPathDebugger extends JPanel implements ActionListener {

    /**
     * One DebugState per sub-expression, in the order restoreText emits them; each carries the
     * GeneralNode it came from (ref), its start and end offsets into xpath and its nesting depth.
     */
    Vector chunks;
    /**
     * Full expression text rebuilt by restoreText; the chunk offsets index into this string.
     */
    String xpath;
    GeneralNode gn;
    /**
     * Memory index of the document the loaded data belongs to; button events and resets aimed at
     * other indexes are ignored.
     */
    Long docIndex;

    // constants
    private static final short DETAILED = 0;  // shows each sub-node step by step
    private static final short FAST = 1;  // shows nodes without sub-steps
    private static final short FASTER = 2;  // shows expressions without sub-nodes at the same level

    // current context node
    public Node contextNode = null;

    /**
     * Three parallel lists filled by record: [0] the recorded values, [1] the DebugState of the
     * expression that produced each, [2] the context node at that moment. Entry i of each list
     * describes the same step.
     */
    LinkedList allData[];
    /**
     * Position of the step currently shown in allData; -1 after loadData means no step has been
     * shown yet, so the first Next moves to 0.
     */
    int INDEX;


    /**
     * Three labels showing the expression as the text before the current chunk, the chunk itself
     * in red and the text after it.
     */
    private JLabel[] monitorXPath;
    private JButton nextBut, prevBut, nnextBut, pprevBut, nnnextBut, ppprevBut;

    /**
     * Builds one row: a label, the scrollable expression labels, the back buttons from largest to
     * smallest jump, Reset, then the forward buttons from smallest to largest. Every step button
     * starts disabled and only loadData enables them; Reset stays enabled.
     */
    public XPathDebugger() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        JLabel lab = new JLabel(" Normal form: ");
        add(lab);

        // GUI
        // main XPath running line
        JPanel normPanel = new JPanel();
        monitorXPath = new JLabel[3];

        monitorXPath[0] = new JLabel("");  // text before marker
        normPanel.add(monitorXPath[0]);
        monitorXPath[0].setForeground(Color.black);

        monitorXPath[1] = new JLabel("");  // marker text
        normPanel.add(monitorXPath[1]);
        monitorXPath[1].setForeground(Color.red);

        monitorXPath[2] = new JLabel("");  // text after marker
        normPanel.add(monitorXPath[2]);
        monitorXPath[2].setForeground(Color.black);


        normPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        JScrollPane normScroll = new JScrollPane(normPanel);
        normScroll.setMinimumSize(new Dimension(500, 25));
        normScroll.setMaximumSize(new Dimension(1500, 30));
        add(normScroll);

        add(new JLabel(" "));

        ppprevBut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/isect/llleft.gif"));
        ppprevBut.setActionCommand("BBBack");
        ppprevBut.setToolTipText("Jump Back Current Contexts");
        ppprevBut.setMargin(new Insets(0, 0, 0, 0));
        ppprevBut.addActionListener(this);
        ppprevBut.setEnabled(false);
        add(ppprevBut);

        pprevBut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/isect/lleft.gif"));
        pprevBut.setActionCommand("BBack");
        pprevBut.setToolTipText("An Expression Back");
        pprevBut.setMargin(new Insets(0, 0, 0, 0));
        pprevBut.addActionListener(this);
        pprevBut.setEnabled(false);
        add(pprevBut);

        prevBut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/isect/left.gif"));
        prevBut.setActionCommand("Back");
        prevBut.setToolTipText("Single Step Back");
        prevBut.setMargin(new Insets(0, 0, 0, 0));
        prevBut.addActionListener(this);
        prevBut.setEnabled(false);
        add(prevBut);

        add(new JLabel("  "));

        JButton resetBut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/isect/reset.gif"));
        resetBut.setActionCommand("Reset");
        resetBut.setToolTipText("Reset Debugger Data");
        resetBut.addActionListener(this);
        resetBut.setMargin(new Insets(0, 0, 0, 0));
        add(resetBut);

        add(new JLabel("  "));

        nextBut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/isect/right.gif"));
        nextBut.setActionCommand("Next");
        nextBut.setToolTipText("Single Step Ahead");
        nextBut.setMargin(new Insets(0, 0, 0, 0));
        nextBut.addActionListener(this);
        nextBut.setEnabled(false);
        add(nextBut);

        nnextBut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/isect/rright.gif"));
        nnextBut.setActionCommand("NNext");
        nnextBut.setToolTipText("An Expression Ahead");
        nnextBut.setMargin(new Insets(0, 0, 0, 0));
        nnextBut.addActionListener(this);
        nnextBut.setEnabled(false);
        add(nnextBut);

        nnnextBut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/isect/rrright.gif"));
        nnnextBut.setActionCommand("NNNext");
        nnnextBut.setToolTipText("Jump Over Current Contexts");
        nnnextBut.setMargin(new Insets(0, 0, 0, 0));
        nnnextBut.addActionListener(this);
        nnnextBut.setEnabled(false);
        add(nnnextBut);

        add(new JLabel(" "));

    }


    /**
     * Starts the debugger and loads data.
     *
     * @param parsed normalized rel. XPath
     * @param docInd document index of actual data (Memory style)
     */
    public void loadData(GeneralNode parsed, Long docInd) {

        // Clears the highlight left from the previous data, using the tree of the document that
        // data belonged to, because the newly loaded document may be a different one.
        if ((docIndex != null) && (contextNode != null))
            resetContextSelection(contextNode, docIndex);  // clear old context selection
        contextNode = null;

        docIndex = docInd;
        // The lists are created on the first load and only cleared on later loads, so the same
        // LinkedList objects are reused.
        if (allData == null) {
            allData = new LinkedList[3];
            allData[0] = new LinkedList();  // data
            allData[1] = new LinkedList();  // run
            allData[2] = new LinkedList();  // contexts
        } else {
            allData[0].clear();
            allData[1].clear();
            allData[2].clear();
        }

        chunks = new Vector();
        StringBuffer buff = new StringBuffer();
        // restoreText writes the expression text into buff starting at offset 0 and fills chunks
        // with the DebugState of each sub-expression.
        parsed.restoreText(chunks, buff, 0);
        xpath = buff.toString();

        monitorXPath[0].setText(xpath);  // original
        monitorXPath[1].setText("");
        monitorXPath[2].setText("");

        // set the debugger for subexpressions
        for (int i = 0; i < chunks.size(); i++) {
            // Attaching this debugger to each sub-expression node is what makes their later
            // evaluation call record.
            DebugState state = (DebugState) chunks.get(i);
            state.ref.debugger = this;
        }

        // enable control buttons
        prevBut.setEnabled(false);
        pprevBut.setEnabled(false);
        ppprevBut.setEnabled(false);
        nextBut.setEnabled(true);
        nnextBut.setEnabled(true);
        nnnextBut.setEnabled(true);
        INDEX = -1;

        ClarkEditor.clarkFrame.setXPathExpr("XPath Debugger activated. Use the buttons on the right to navigate ...", Color.blue, false);
    }


    /**
     * Clears a debugger.
     */
    public void resetDebugger(Long oldDocIndex) {

        // Nothing happens unless data is loaded and oldDocIndex equals the loaded document index,
        // so a reset for another document leaves this one intact.
        if (docIndex == null)
            return;
        if (!docIndex.equals(oldDocIndex))
            return;
        if (chunks == null)
            return;

        // Uses the active tree's model here, whereas loadData addresses the tree of a given
        // document.
        if (contextNode != null)
            resetContextSelection(contextNode);  // clear old context selection

        chunks.clear();
        gn = null;
        allData[0].clear();
        allData[1].clear();
        allData[2].clear();
        monitorXPath[0].setText("");
        monitorXPath[1].setText("");
        monitorXPath[2].setText("");
        nextBut.setEnabled(false);
        prevBut.setEnabled(false);
        nnextBut.setEnabled(false);
        pprevBut.setEnabled(false);
        nnnextBut.setEnabled(false);
        ppprevBut.setEnabled(false);

        contextNode = null;
    }


    /**
     * Finds the debug state of the given instance of an XPath expression.
     */
    private DebugState findState(GeneralNode gn, int index) {

        // Returns the index-th chunk (0-based) whose ref is the same object as gn, or null when
        // there are fewer matches; e.g. refs [A, B, A] with index 1 return the third chunk,
        // because the first A only decrements index.
        for (int i = 0; i < chunks.size(); i++) {
            if (((DebugState) chunks.get(i)).ref == gn) {
                if (index == 0)
                    return (DebugState) chunks.get(i);
                else
                    index--;
            }
        }

        return null;
    }


    /**
     * Records an operation.
     *
     * @param val     value to record
     * @param source  source expression
     * @param context context node
     */
    public void record(Object val, GeneralNode source, Node context) {
        record(val, source, context, 0);
    }

    /**
     * Records an operation.
     *
     * @param val     value to record
     * @param source  source expression
     * @param context context node
     * @param index   expression instance index
     */
    public void record(Object val, GeneralNode source, Node context, int index) {
        // The list is copied so the recorded entry keeps its contents even if the original list is
        // changed later.
        if (val instanceof LinkedList)
            val = new LinkedList((LinkedList) val);  // copy!

        allData[0].add(val);
        // Storing the chunk lets later navigation mark the matching text; the three lists grow
        // together, keeping their indexes aligned.
        allData[1].add(findState(source, index));
        allData[2].add(context);
    }


    /**
     * Shows a chunk of main XPath and the corresponding data.
     *
     * @param index index of chunk
     */
    private void markChunk(int index) {
        // The chunk's start and end offsets split xpath into the three label texts; e.g. start 4
        // and end 9 mark characters 4 to 8 in red.
        DebugState ds = (DebugState) allData[1].get(index);
        monitorXPath[0].setText(xpath.substring(0, ds.start));
        monitorXPath[1].setText(xpath.substring(ds.start, ds.end));
        monitorXPath[2].setText(xpath.substring(ds.end));

        setTableData(allData[0].get(index), (Node) allData[2].get(index));

    }


    /**
     * Disengages the debugger from the XPath.
     */
    public void disengageDebugger() {
        for (int i = 0; i < chunks.size(); i++) {
            DebugState state = (DebugState) chunks.get(i);
            state.ref.debugger = null;
        }
    }


    /**
     * Main action listener.
     */
    public void actionPerformed(ActionEvent event) {

        // Button events act only when Memory's current index is the same Long object as docIndex.
        if (Memory.getMemory().getCurrent() != docIndex)
            return;

        if (event.getActionCommand().equals("Next")) {
            showNextStep(DETAILED);
        } else if (event.getActionCommand().equals("Back")) {
            showPreviousStep(DETAILED);
        } else if (event.getActionCommand().equals("NNext")) {
            showNextStep(FAST);
        } else if (event.getActionCommand().equals("BBack")) {
            showPreviousStep(FAST);
        } else if (event.getActionCommand().equals("NNNext")) {
            showNextStep(FASTER);
        } else if (event.getActionCommand().equals("BBBack")) {
            showPreviousStep(FASTER);
        } else if (event.getActionCommand().equals("Reset")) {
            // The status line is cleared only when data was loaded; resetDebugger checks the
            // document index itself.
            if (chunks != null)
                ClarkEditor.clarkFrame.clearStatus();
            resetDebugger(docIndex);
        }
    }


    /**
     * Clears all XPath data.
     */
    public void clearAll() {
        resetDebugger(docIndex);
    }


    /**
     * Resets the context selection.
     */
    private void resetContextSelection(Node oldContext) {
        resetContextSelection(oldContext, null);
    }


    /**
     * Resets the context selection.
     */
    private void resetContextSelection(Node oldContext, Long dIndex) {
        // Rebuilds the tree path of the old context node and reports that node as changed, with
        // itself as the value, to the chosen model so its display is updated.
        TreePath tp = new TreePath(DOMUtils.getPath(oldContext));
        TreeModel tmodel = null;
        // A null index selects the active tree's model; otherwise the tree registered for that
        // document is used.
        if (dIndex == null)
            tmodel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
        else
            tmodel = ClarkEditor.clarkFrame.treeDesktop.getTreeForDoc(dIndex).getModel();
        tmodel.valueForPathChanged(tp, oldContext);
    }


    /**
     * Shows data by selecting nodes in the active tree and displaying the result.
     */
    private void setTableData(Object obj, Node context) {

        // The previous context node is refreshed before the new one is stored in contextNode.
        if (contextNode != null)
            resetContextSelection(contextNode);
        contextNode = context;

        XMLTree activeTree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
        activeTree.clearSelection();

        String res;
        if (obj instanceof LinkedList) {
            LinkedList ll = (LinkedList) obj;
            res = "" + ll.size() + " node(s)";
            // Only the first 20 nodes are selected, while res reports the full count; e.g. 35
            // nodes give 20 selected paths and the text 35 node(s).
            TreePath[] tps = new TreePath[Math.min(ll.size(), 20)];  // show max. 20 nodes
            for (int i = 0; i < tps.length; i++) {
                tps[i] = new TreePath(DOMUtils.getPath((Node) ll.get(i)));
            }
            activeTree.setSelectionPaths(tps);
            // Scrolling needs at least one path, so an empty node list just leaves the selection
            // cleared.
            if (ll.size() > 0) {
                activeTree.enableScrollCorrection();
                activeTree.scrollPathToVisible(tps[0]);
            }
        } else if (obj instanceof Double) {
            Double d = (Double) obj;
            // Whole numbers drop the fraction: 3.0 is shown as 3, while 2.5 is shown as 2.5.
            if (d.intValue() == d.doubleValue())
                res = "" + d.intValue();
            else
                res = d.toString();
        } else
            res = obj.toString();

        ClarkEditor.clarkFrame.setXPathExpr("XPath Debugger: " + res + "  (context: " + context + ")", Color.blue, false);
    }


    /**
     * Steps forward.
     */
    private void showNextStep(short mode) {

        // Stops when nothing was recorded or the last entry is already shown; with 5 entries,
        // INDEX 4 returns here while INDEX 3 may still step.
        if (allData[0].size() == 0)
            return;
        if (INDEX > allData[0].size() - 2)
            return;
        // Only the skipping modes post a status message, since they may scan many entries.
        if (mode != DETAILED)
            ClarkEditor.clarkFrame.setStatus("Calculating next step");  // may need some time


        switch (mode) {
            case DETAILED:
                INDEX++;
                break;
            case FAST:
                INDEX = findNextStep(INDEX, false);
                break;
            case FASTER:
                INDEX = findNextStep(INDEX, true);
        }

        markChunk(INDEX);

        // Once past the first entry, stepping back becomes possible.
        if (INDEX > 0) {
            prevBut.setEnabled(true);
            pprevBut.setEnabled(true);
            ppprevBut.setEnabled(true);
        }

        // At the last entry all forward buttons switch off.
        if (INDEX >= allData[0].size() - 1) {
            nextBut.setEnabled(false);
            nnextBut.setEnabled(false);
            nnnextBut.setEnabled(false);
        }
    }


    /**
     * Returns the next entry whose depth is not greater than the current one's (one less for
     * FASTER), stopping at the last entry. E.g. with depths [0,1,2,2,1,0] from index 1, FAST skips
     * 2 and 3 and returns 4; FASTER compares with depth 0 and returns 5. From -1 it returns 0.
     */
    private int findNextStep(int INDEX, boolean isFaster) {
        if (INDEX == -1)
            return ++INDEX;  // first step: DETAILED

        // Already at the last entry, so the index stays where it is.
        if (INDEX > allData[0].size() - 2)
            return INDEX;

        // skip sub-nodes
        int depth = ((DebugState) allData[1].get(INDEX)).depth;
        if (isFaster)
            depth--;  // even one level up
        INDEX++;
        while ((INDEX < allData[0].size() - 1) && (((DebugState) allData[1].get(INDEX)).depth > depth))
            INDEX++;

        return INDEX;
    }


    /**
     * Steps backwards.
     */
    private void showPreviousStep(short mode) {

        if (allData[0].size() == 0)
            return;
        // INDEX 0, or -1 before any step, has no previous step.
        if (INDEX <= 0)
            return;
        if (mode != DETAILED)
            ClarkEditor.clarkFrame.setStatus("Calculating previous step");  // may need some time

        switch (mode) {
            case DETAILED:
                INDEX--;
                break;
            case FAST:
                INDEX = findPreviousStep(INDEX, false);
                break;
            case FASTER:
                INDEX = findPreviousStep(INDEX, true);
        }

        markChunk(INDEX);

        // Any backward move leaves at least one later entry, so forward stepping is enabled again.
        if (INDEX < allData[0].size() - 1) {
            nextBut.setEnabled(true);
            nnextBut.setEnabled(true);
            nnnextBut.setEnabled(true);
        }

        // At the first entry all back buttons switch off.
        if (INDEX == 0) {
            prevBut.setEnabled(false);
            pprevBut.setEnabled(false);
            ppprevBut.setEnabled(false);
        }
    }


    /**
     * Mirror of findNextStep: walks back past entries deeper than the current depth (one less for
     * FASTER) and stops at 0. With depths [0,1,2,2,1,0] from index 4, FAST skips 3 and 2 and
     * returns 1; FASTER compares with depth 0 and returns 0. Indexes below 2 go straight to 0.
     */
    private int findPreviousStep(int INDEX, boolean isFaster) {
        if (INDEX < 2) {
            INDEX = 0;
            return INDEX;
        }

        // skip sub-nodes
        int depth = ((DebugState) allData[1].get(INDEX)).depth;
        if (isFaster)
            depth--;  // even one level up
        INDEX--;
        while ((INDEX > 0) && (((DebugState) allData[1].get(INDEX)).depth > depth))
            INDEX--;  // go back!!

        return INDEX;
    }


}
