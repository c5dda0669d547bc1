/*
 * Drives the per-document UndoManager and Memory's sync rules without a window. Documents are
 * inserted into Memory and edits are reported to the undo manager by hand. A Recorder subscribed
 * to ClarkEditor.EVENT_MANAGER captures what undo or sync publishes. Each test subscribes through
 * record just before the call it checks, and the @After method removes that subscription so
 * recorders do not pile up.
 */
package test.clark.editor;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.editor.synchronize.SyncRule;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.memory.Memory;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Undo of text changes and Synchronize Documents with sync rules. Both end in events that the
 * tree view carries out; here a subscriber stands in the tree's place and records them.
 */
public class UndoSyncTest {

    /** the last event of the subscribed topic */
    static class Recorder implements TopicSubscriber {
        /**
         * Overwritten on each message, so only the latest event of the topic is kept; it stays
         * null until one arrives.
         */
        ClarkEvent last;
        public void topicOnMessage(ClarkEvent message) {
            last = message;
        }
    }

    private Recorder recorder;
    private int topic;

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-undo").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    @After
    public void unsubscribe() {
        if (recorder != null)
            ClarkEditor.EVENT_MANAGER.topicUnsubscribe(topic, recorder);
    }

    private void record(int messageType) {
        // A fresh recorder for each subscription means an event from an earlier call can't be
        // mistaken for this one's.
        recorder = new Recorder();
        topic = messageType;
        ClarkEditor.EVENT_MANAGER.topicSubscribe(messageType, recorder, null);
    }

    /**
     * Builds root > child with one attribute > text "text". Tests reach the text node as the
     * root's first child's first child.
     */
    private static Document doc(String rootName, String childName, String attr, String value) {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        Element child = doc.createElement(childName);
        child.setAttribute(attr, value);
        child.appendChild(doc.createTextNode("text"));
        root.appendChild(child);
        return doc;
    }

    @Test
    public void eachTextChangeIsUndoneInTurn() throws Exception {
        Document doc = doc("r", "w", "id", "1");
        Long index = Memory.getMemory().insertDocument(doc, null, "r", "undo-doc");
        Text text = (Text) doc.getDocumentElement().getFirstChild().getFirstChild();
        // The document is made current and its current node set to the text node before any undo.
        Memory.getMemory().setCurrent(index);
        Memory.getMemory().updateCurrentDocNode(index, text);
        UndoManager undo = Memory.getMemory().getDocumentUndo(index);
        // "text": "ab" pasted at 2 gives "teabxt", then "t" at 0 removed gives "eabxt"
        text.setData("eabxt");
        undo.putTextChange(text, "ab", 2, false);
        undo.putTextChange(text, "t", 0, true);
        record(2002);
        // The first undo reverses the last change, putting "t" back at 0: "eabxt" becomes
        // "teabxt". This is published as message 2002 with the node and the new text.
        Assert.assertTrue(undo.undo(null, null));
        Assert.assertSame(text, recorder.last.dataGet("NODE"));
        Assert.assertEquals("teabxt", recorder.last.dataGet("TEXT"));
        // No tree view applies the event here, so the test writes the undone text itself. The next
        // undo then takes "ab" out at 2 and gives "text".
        text.setData("teabxt");
        undo.undo(null, null);
        Assert.assertEquals("text", recorder.last.dataGet("TEXT"));
    }

    @Test
    public void replacementIsUndoneWithTheRemovalBeforeIt() throws Exception {
        Document doc = doc("r", "w", "id", "1");
        Long index = Memory.getMemory().insertDocument(doc, null, "r", "undo-doc");
        Text text = (Text) doc.getDocumentElement().getFirstChild().getFirstChild();
        Memory.getMemory().setCurrent(index);
        Memory.getMemory().updateCurrentDocNode(index, text);
        UndoManager undo = Memory.getMemory().getDocumentUndo(index);
        // "ex" of "text" replaced by "EX"
        text.setData("tEXt");
        undo.putTextChange(text, "ex", 1, true);
        undo.putTextChange(text, "EX", 1, false);
        // Joins the last removal and insertion into one replacement, so a single undo takes "EX"
        // out of "tEXt" at 1 and restores "ex", giving "text".
        undo.setLastTextChangeEventAsReplacement();
        record(2002);
        undo.undo(null, null);
        Assert.assertEquals("text", recorder.last.dataGet("TEXT"));
    }

    @Test
    public void stepAfterClearingTheHistoryIsUndoneAlone() throws Exception {
        Document doc = doc("r", "w", "id", "1");
        Long index = Memory.getMemory().insertDocument(doc, null, "r", "undo-doc");
        Text text = (Text) doc.getDocumentElement().getFirstChild().getFirstChild();
        Text other = doc.createTextNode("more");
        doc.getDocumentElement().appendChild(other);
        UndoManager undo = Memory.getMemory().getDocumentUndo(index);
        undo.putTextChange(text, "a", 0, false, true);
        undo.undoCompleted();
        // Clearing drops the earlier step, so only the steps recorded afterwards are counted.
        undo.clearUndo();
        // two steps of one change each after the history was cleared
        undo.putTextChange(text, "b", 0, false, true);
        undo.undoCompleted();
        undo.putTextChange(other, "c", 0, false, true);
        // The last step holds only the change to other, so the count is 1 and not 2.
        Assert.assertEquals(1, undo.getLastEventsCount());
    }

    @Test
    public void syncRuleSelectsTheLinkedNode() throws Exception {
        Document a = doc("r", "s", "id", "s5");
        Document b = doc("r", "s", "corresp", "s5");
        Long ia = Memory.getMemory().insertDocument(a, null, "r", "sync-a");
        Long ib = Memory.getMemory().insertDocument(b, null, "r", "sync-b");
        String bName = Memory.getMemory().getDocumentDescription(ib);
        // The {@id} in the XPath is filled from the selected node: id s5 gives //s[@corresp='s5'].
        // self::s limits the rule to s elements, and the target document is named by its
        // description after [Root].
        SyncRule rule = new SyncRule("s", "//s[@corresp='{@id}']", "self::s", "[Root]" + bName);
        Assert.assertEquals(ib, rule.getDoc());
        Node selected = a.getDocumentElement().getFirstChild();
        Assert.assertTrue(rule.isApplicable(selected));
        // The root is not an s, so the rule does not apply to it.
        Assert.assertFalse(rule.isApplicable(a.getDocumentElement()));

        // The rules are set for document ia only. Selecting in that document publishes message
        // 2007, owned by the target document and carrying the matched node.
        Memory.getMemory().sync.setRulesFor(ia, new SyncRule[] {rule});
        record(2007);
        Memory.getMemory().sync.processSelectEvent(ia, selected);
        Assert.assertNotNull(recorder.last);
        Assert.assertEquals(ib, recorder.last.getOwner());
        Assert.assertSame(b.getDocumentElement().getFirstChild(), recorder.last.dataGet("NODE"));
    }

    @Test(expected = Exception.class)
    public void ruleWithAnUnclosedValueIsRejected() throws Exception {
        // The brace after @id is never closed, so the constructor must throw.
        new SyncRule("bad", "//s[@corresp='{@id']", "self::s", "[Root]x");
    }
}
