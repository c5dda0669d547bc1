/*
 * Keeps a back/forward history of document IDs and drives the Back and Forward buttons from it.
 * updateHistory receives each newly active document: it trims the history, appends the ID and
 * refreshes the buttons' state and tooltips. The buttons go through activateDoc, which walks past
 * closed documents and brings the found one to the front. lockedDoc keeps an activation caused by
 * the buttons from rewriting the history.
 */
package clark.editor;

import clark.common.ClarkRuntime;
import clark.info.SysInfo;
import clark.memory.Memory;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class NaviBar extends JPanel implements ActionListener {

    /**
     * Document IDs in visiting order; entries may point to documents closed since, which
     * navigation skips.
     */
    private LinkedList docHistory = new LinkedList();
    /**
     * Index of the current entry in docHistory; -1 only while the history is empty.
     */
    private int historyPos = -1;
    /**
     * Set by activateDoc before it activates a document, so an updateHistory call with that same
     * Long object leaves the list unchanged.
     */
    private Long lockedDoc = null;

    private JButton backB = new JButton("Back", ClarkRuntime.getJarLoader().loadPic("resources/pic/back.gif"));
    private JButton fwdB;


    public NaviBar(){
        super(new FlowLayout(FlowLayout.LEFT));

        backB.setMargin(new Insets(1, 3, 1, 8));
        backB.setForeground(Color.blue);
        backB.addActionListener(this);
        backB.setEnabled(false);
        add(backB);
        fwdB = new JButton("Forward", ClarkRuntime.getJarLoader().loadPic("resources/pic/fwd.gif"));
        fwdB.setHorizontalTextPosition(SwingConstants.LEADING);
        fwdB.setMargin(new Insets(1, 2, 1, 2));
        fwdB.setForeground(Color.blue);
        fwdB.addActionListener(this);
        fwdB.setEnabled(false);
        add(fwdB);

        setVisible(SysInfo.getInstance().isNaviVisible());  // initial default
    }


    /**
     * Moves step entries (-1 back, +1 forward) from historyPos, skipping IDs whose document info
     * is gone. Example: history [A,B,C] at position 2 with B closed; Back skips index 1 and makes
     * A at index 0 current.
     */
    private void activateDoc(int step){
        int newHPos = historyPos+step;
        while (newHPos > -1 && newHPos < docHistory.size() &&
               Memory.getMemory().getDocumentInfo((Long)docHistory.get(newHPos)) == null){
            newHPos += step;
        }

        if (newHPos == -1 || newHPos == docHistory.size()){ // give up
            return;                                         // no doc found
        }

        // Set before activating, so the resulting history update for this ID is ignored.
        lockedDoc = (Long)docHistory.get(newHPos);
        historyPos = newHPos;
        ClarkEditor.clarkFrame.treeDesktop.activateDocFrame(lockedDoc);
    }


    /**
     * Whether or not the history changes, the buttons are always recomputed.
     */
    public void updateHistory(Long newDocID){
        if (lockedDoc != newDocID){
            while (historyPos < docHistory.size()-1){
                docHistory.removeLast();              // throw last ones away
            }
            // Each pass drops one entry and one position, so historyPos reaches -1 exactly when
            // the list is empty.
            while (historyPos > -1 && Memory.getMemory().
                   getDocumentInfo((Long)docHistory.getLast()) == null){  // we've run out of open docum.
                historyPos--;
                docHistory.removeLast();                      // remove it from history map
            }

            // equals compares values, so re-reporting the last document adds no second copy, and
            // historyPos already points at it.
            if (docHistory.size() == 0 || !docHistory.getLast().equals(newDocID)){ // check if it's not a dup
                docHistory.add(newDocID);  // add a new document
                historyPos = docHistory.size()-1;
            }

            lockedDoc = null;
        }

        boolean hasPrevious = false;
        String toolTipBack =  null;
        // The nearest open entry before the current one, other than the new ID, enables Back and
        // names its tooltip.
        for (int i = historyPos-1; i >= 0; i--){
            Long dInd = (Long)docHistory.get(i);
            if (dInd != newDocID &&
                Memory.getMemory().getDocumentInfo(dInd) != null){
                hasPrevious = true;
                toolTipBack = Memory.getMemory().getDocumentDescription(dInd);
                break;
            }
        }

        boolean hasNext = false;
        String toolTipFwd =  null;
        for (int i = historyPos+1; i < docHistory.size(); i++){
            Long dInd = (Long)docHistory.get(i);
            if (dInd != newDocID &&
                Memory.getMemory().getDocumentInfo(dInd) != null){
                hasNext = true;
                toolTipFwd = Memory.getMemory().getDocumentDescription(dInd);
                break;
            }
        }

        if (hasPrevious){
            toolTipBack = "Back to " + toolTipBack;
        }
        backB.setToolTipText(toolTipBack);
        backB.setEnabled(hasPrevious);

        if (hasNext){
            toolTipFwd = "Forward to " + toolTipFwd;
        }
        fwdB.setToolTipText(toolTipFwd);
        fwdB.setEnabled(hasNext);
    }

    public void actionPerformed(ActionEvent e){
        // A JButton's action command defaults to its label, so these strings must match the button
        // texts.
        if (e.getActionCommand().equals("Back")){
            activateDoc(-1);
        } else if (e.getActionCommand().equals("Forward")){
            activateDoc(1);
        }
    }


}
