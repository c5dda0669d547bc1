/*
 * Runs a text search-and-replace query over the text nodes of XML documents. parseDOM reads the
 * query document into a SimpleInfo (target XPath, search expression, replacement markup, simple or
 * regular mode, tokenizer, filter and matching flags), and the two-argument constructor then
 * validates it. Each selected text node goes to ApplySimpleTFSA.applyTFSA, which adds its edits to
 * a shared one-element counter. processDoc works on a given document and, when recording is
 * switched on by setBackTrackingEnabled, stores one TextReplaceUndoEvent that restoreDocument
 * later pops. processCurrentDoc works on the editor's current document through its UndoManager,
 * validator and tree model. Both methods leave a summary in returnMessage.
 */
package clark.text;

import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.TextReplaceUndoEvent;
import clark.statistics.StatisticsProcessor;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.xpath.MainXPath;
import clark.xpath.lib.SetsLib;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ReplaceProcessor implements ClarkProcessor {

    /**
     * Summary of the last run; getResultMessage and getFinalResultMessage both return it, and
     * clearData resets it to null.
     */
    private String returnMessage;
    /**
     * Document from the last processDoc; getResult hands it out only once.
     */
    private Document returnDoc;
    private SimpleInfo info;
    /**
     * Set only by the two-argument constructor: the value 2 skips the XPath check, and
     * processCurrentDoc passes the value to UniversalProcessor.retrieveSource.
     */
    private int sourceMode;
    /**
     * When true, processCurrentDoc shows no result dialog, but returnMessage is still set.
     */
    private boolean isSilentMode = false;

    /** If it is true then {@link UndoManager} will provide Undo/Redo
     * functionality */
    private boolean makeUndo = true;
    
    /**
     * Set together with undoEvents by setBackTrackingEnabled; processDoc records undo events only
     * while this is true, and restoreDocument needs undoEvents to be non-null.
     */
    private boolean undoRecording = false;
    private BacktrackStack undoEvents = null;

    /**
     * Leaves info null, so parseDOM must run before either process method is called.
     */
    public ReplaceProcessor() throws Exception {
    }

    /**
     * A sourceType of 2 skips compiling the XPath; any other value requires it to compile to a
     * node set. In regular mode the search expression is also compiled here, so a bad query fails
     * at construction.
     */
    public ReplaceProcessor(Document doc, int sourceType) throws Exception {
        this.sourceMode = sourceType;
        parseDOM(doc);
        info.validateData(sourceType != 2);
    }

    @Override
    public void parseDOM(Document doc) throws Exception {
        boolean normalize = false;
        boolean match = true;
        boolean m_normalize = false;
        String xpath = "";
        String expr = "";
        String markUp = "";
        // Defaults kept when the regexpr settings have no tokenizer or filter child, and always
        // kept in simple mode.
        String tokenizerID = "[DTDTokenizer]";
        String filterID = "[NoFilter]";
        byte type = -1; // 0 - Simple, 1 - Regular

        //prepearing the data
        Element qRoot = doc.getDocumentElement();
        // The target XPath and the search expression are both required and must be non-empty; the
        // replacement may be absent, which leaves markUp as the empty string.
        LinkedList temp = MainXPath.processXPath("xpath/text()", qRoot);
        if (temp.size() == 0 || temp.getFirst().toString().length() == 0) {
            throw new Exception("XPath in the field 'Apply to' not specified!");
        }

        xpath = temp.getFirst().toString();
        temp = MainXPath.processXPath("replace/text()", qRoot);
        if (temp.size() == 0 || temp.getFirst().toString().length() == 0) {
            throw new Exception("Search expression not specified!");
        }

        expr = temp.getFirst().toString();
        temp = MainXPath.processXPath("with/text()", qRoot);
        if (temp.size() != 0) {
            // The text data is used untrimmed, so whitespace around the replacement is kept.
            markUp = ((Text) temp.getFirst()).getData();
        }

        LinkedList simple = MainXPath.processXPath("settings/simple", qRoot);
        // Exactly one settings/simple element selects simple mode (0); zero elements, or more than
        // one, select regular mode (1).
        type = (byte) (simple.size() == 1 ? 0 : 1);

        temp = MainXPath.processXPath("settings/regexpr", qRoot);
        if (type == 1) {
            if (temp.size() != 0) {
                Element grammar = (Element) temp.getFirst();

                temp = MainXPath.processXPath("tokenizer/text()", grammar);
                if (temp.size() != 0) {
                    tokenizerID = ((Text) temp.getFirst()).getData().trim();
                    StatisticsProcessor.readTokenizer(tokenizerID);
                }
                temp = MainXPath.processXPath("filter/text()", grammar);
                if (temp.size() != 0) {
                    filterID = ((Text) temp.getFirst()).getData().trim();
                    StatisticsProcessor.readFilter(filterID);
                }
                // A missing attribute reads as the empty string, so normalize is false unless the
                // attribute is "y" and match is false unless it is "longest". When regexpr is
                // absent, normalize stays false and match stays true.
                normalize = grammar.getAttribute("normalize").trim().equalsIgnoreCase("y");
                match = grammar.getAttribute("match").trim().equalsIgnoreCase("longest");
            }
        } else {
            if (simple.size() != 0) {
                Element grammar = (Element) simple.getFirst();
                // In simple mode the match_case flag is carried in SimpleInfo's normalize slot;
                // setNormalize below picks it according to the type.
                m_normalize = grammar.getAttribute("match_case").trim().equalsIgnoreCase("y");
            }
        }
        // Only the exact value "n" turns undo off; a missing attribute keeps it on.
        makeUndo = !(qRoot.getAttribute("undo").equals("n"));

        info = new SimpleInfo();
        info.setXPath(xpath);
        info.setExpression(expr);
        info.setMarkUp(markUp);
        info.setNormalize(type == 1 ? normalize : m_normalize);
        info.setMatch(match);
        info.setTokenizer(tokenizerID);
        info.setFilter(filterID);
        info.setType(type);
    }

    @Override
    public void clearData() {
        returnMessage = null;
        returnDoc = null;
    }

    @Override
    public boolean processDoc(Document doc, String docName, String dtdName) {
        String addMes = "";

        LinkedList target = MainXPath.processXPath(info.getXPath(), doc.getDocumentElement());
        if (target.size() != 0) {
            target = SetsLib.set_reverse(target);
        }

        // One-element array used as an out-parameter, so that applyTFSA can add its edits into a
        // single total across all nodes.
        int[] changes = new int[1];
        changes[0] = 0;
        ListIterator start = target.listIterator();
        int count = 0;
        TextReplaceUndoEvent event = null;
        // The event exists only while recording, and every later use is guarded by the same flag.
        if(undoRecording) event = new TextReplaceUndoEvent();
        
        while (start.hasNext()) {
            ClarkRuntime.checkStop();
            Node node = (Node) start.next();
            // Parent, siblings and the original string are captured before applyTFSA edits the
            // tree, so that the undo event can later locate and restore the original text.
            Node parent = node.getParentNode();
            Node nextSibling = node.getNextSibling();
            Node prevSibling = node.getPreviousSibling();
            String nVal = node.toString();
            // Non-text nodes in the selection are skipped and do not count, so a selection of
            // elements only ends with the message that no text nodes were selected.
            if (node.getNodeType() == Node.TEXT_NODE) {
                count++;
                ApplySimpleTFSA.applyTFSA(dtdName, node, info, changes);
                if(undoRecording) event.registerTextChange(prevSibling, nextSibling, parent, node, nVal);
            }
        }
        if (count == 0) {
            returnMessage = "The XPath didn\'t select any text nodes!";
        } else if (changes[0] != 0) {
            returnMessage = changes[0] + " number of changes!";
        } else {
            returnMessage = "No changes!";
        }
        returnDoc = doc;
        // An event is stored only if it recorded at least one change, and it is stored under key
        // 16, the same key that restoreDocument pops.
        if(undoRecording && event.getChangesCount()>0){
            undoEvents.addEvent(16, event);
        }
        return (changes[0] != 0);
    }

    @Override
    public boolean processCurrentDoc(LinkedList markQueuePool) {
        Long current = Memory.getMemory().getCurrent();
        //CURRENT Document
        Memory.getMemory().getDocument(current);
        String currentDTDName = Memory.getMemory().getDocumentDTDName(current);
        DTD currentDTD = Memory.getMemory().getDTD(currentDTDName);

        //SOURCE SEARCH
        LinkedList target = UniversalProcessor.retrieveSource(markQueuePool, sourceMode, info.getXPath());
        // An empty selection ends the run before the undo history or the tree is touched.
        if (target.size() == 0) {
            returnMessage = "No elements found for processing!";
            if (!isSilentMode) {
                DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Replace Results", returnMessage);
            }
            return false;
        }
        target = SetsLib.set_reverse(target);

        int nodes = 0;
        int size = target.size();
        UndoManager undo = null;
        // With undo off, the document's existing undo history is cleared rather than kept.
        if (makeUndo) {
            undo = Memory.getMemory().getDocumentUndo(Memory.getMemory().getCurrent());
        } else {
            Memory.getMemory().getDocumentUndo(Memory.getMemory().getCurrent()).clearUndo();
        }

        ClarkRuntime.showUIStatusMessage("Processing Repalce! " + nodes + " of " + size + " nodes processed!");
        Node lastChanged = null;
        XMLTreeModelZ tModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
        int[] changes = new int[1];
        changes[0] = 0;
        boolean result = false;
        int count = 0;
        ListIterator start = target.listIterator();
        while (start.hasNext()) {
            Node node = (Node) start.next();
            Node element = node;
            if (node.getNodeType() == Node.TEXT_NODE) {
                count++;
                element = element.getParentNode();
                if (undo != null) {
                    // An event for the parent element is pushed before the edit and popped again
                    // if nothing changed, so the history holds only elements that were modified.
                    undo.putEvent(2, element);
                }
                Errors errors = GUIValidator.getCurrentErrors();
                // The element's IDs and error entries are withdrawn before its text changes;
                // validateCurrent then runs once for the whole document after the loop.
                errors.fixIDs(element, false, true, currentDTD);
                errors.removeFromErrors(element, true);
                result = ApplySimpleTFSA.applyTFSA(currentDTDName, node, info, changes);
                if (!result) // no change
                {
                    if (undo != null) {
                        undo.popLastEvent();
                    }
                } else {
                    lastChanged = element;
                    // The changed element is replaced in the tree model at its own child index
                    // under the same parent, so its position in the tree stays the same.
                    tModel.replaceNodeWithoutValidation(element, element.getParentNode(), tModel.getIndexOfChild(element.getParentNode(), element));
                }
                nodes++;
                ClarkEditor.clarkFrame.setStatus("Processing Replace! " + nodes + " of " + size + " nodes processed!");
            }

        }
        if (undo != null) {
            // Called once after all nodes, whether or not any event was kept.
            undo.undoCompleted();
        }
        GUIValidator.validateCurrent(false, false);
        if (count != 0) {
            if (changes[0] != 0) {
                returnMessage = changes[0] + " number of changes!";
                // Only a run with changes marks the current document as modified.
                Memory.getMemory().setCurrentModified(true);
            } else {
                returnMessage = "No changes!";
            }
        } else {
            returnMessage = "The XPath didn\'t select any text nodes!";
        }
        if (lastChanged != null) {
            // Selects the element changed last, which is the last changed one in the order of the
            // reversed list.
            tModel.selectNode(lastChanged, true);
        }
        ClarkRuntime.clearUIStatusMessage();
        if (!isSilentMode) {
            DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Replace Results", returnMessage);
        }
        // True only when at least one text node was processed and at least one change was made.
        return (count > 0 && changes[0] > 0);
    }

    @Override
    public String getResultMessage() {
        return returnMessage;
    }

    @Override
    public String getFinalResultMessage() {
        return returnMessage;
    }

    @Override
    public void setSilentMode(boolean mode) {
        isSilentMode = mode;
    }

    @Override
    public Document getResult() {
        // A second call returns null until processDoc runs again.
        Document result = returnDoc;
        returnDoc = null;
        return result;
    }

    @Override
    public void setResultMode(int resultMode) {
        //no effect here!
    }

    @Override
    public void setBackTrackingEnabled(boolean state, BacktrackStack result) {
        undoRecording = state;
        undoEvents = result;
    }

    @Override
    public Document restoreDocument(Document currentDocument, boolean[] action) {
        // Pops the most recent replace event (key 16) and restores its text nodes in the live
        // tree. action[0] is set even when no event was found, and the same document object is
        // returned.
        BacktrackStack.Entry entry = undoEvents.popEvent(16);
        if (entry != null) {
            ((TextReplaceUndoEvent) entry.event).recoverNodes();
        }
        action[0] = true;
        return currentDocument; // since it's restored
    }
}
