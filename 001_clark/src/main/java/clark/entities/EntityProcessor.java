package clark.entities;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.EntityConverterUndoEvent;
import clark.validator.GUIValidator;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts between entity references and characters in attributes, text, comments and CDATA, using
 * the table built from the query's filters.
 */
public class EntityProcessor implements ClarkProcessor {
    private String xpath = null;
    /**
     * These values correspond to the "dir" attribute: 1 is CHAR_TO_ENTITY, anything else
     * ENTITY_TO_CHAR.
     */
    public final static short ENTITY_TO_CHAR = 0;
    public final static short CHAR_TO_ENTITY = 1;

    private short direction;
    private Vector filters;
    private Hashtable bridge;
    private int sourceMode;
    private int realCount;
    private Document resultDoc;

    private String resultMessage;

    private boolean isSilentMode = false;

    /**
     * undo recording 
     */
    private boolean undoRecording = false;
    private BacktrackStack undoEvents = null;

    /**
     * C'tor
     */
    public EntityProcessor() throws Exception {};

    /**
     * C'tor
     * @param query - the query DOM document
     * @param sourceType - the source mode
     */
    public EntityProcessor(Document query, int sourceType) throws Exception {
        // Must be set before parseDOM, which reads the XPath only when sourceMode is 1.
        sourceMode = sourceType;
        parseDOM(query);
    }

    /**
     * Processes one XML document
     *
     * @param doc - the DOM document to be processed
     * @param docName - it's name;
     * @param dtd - it's DTD name

     * @return true if there is something to be saved or report for
     */
    public boolean processDoc(Document doc, String docName, String dtd) {
        resultDoc = doc;
        LinkedList nodes = null;
        // Without an XPath, the whole tree under the document element is converted.
        if (xpath == null) {
            nodes = new LinkedList();
            nodes.add(doc.getDocumentElement());
        } else {
            nodes = MainXPath.processXPath(xpath, doc.getDocumentElement());
        }
        if (nodes.size() == 0) {
            resultMessage = "No nodes selected for processing.";
            return false;
        }
        // Reset per document. toCharacters and toEntities increment it while converting.
        realCount = 0;

        //define appropriate undo event
        EntityConverterUndoEvent event = null;
         // The undo event is created only while backtracking is enabled. It is pushed only if
         // something was converted.
         if (undoRecording)
             event = new EntityConverterUndoEvent(); 


        ListIterator it = nodes.listIterator();
        while (it.hasNext()) {
            ClarkRuntime.checkStop();
            processNode((Node)it.next(), event, null);
        }

        if (realCount > 0 && undoRecording)
               undoEvents.addEvent(3, event);

        resultMessage = (realCount > 0 ? "" + realCount : "No") + " conversions performed.";
        return realCount > 0;
    }
    private void processNode(Node node, EntityConverterUndoEvent event, UndoManager undo) {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            NodeList children = node.getChildNodes();
            NamedNodeMap attributes = node.getAttributes();
            // Attributes are handled before children. The recursion covers the whole subtree of a
            // selected element.
            for (int j = 0; j < attributes.getLength(); j ++) {
                processNode(attributes.item(j), event, undo);
            }
            for (int i = 0; i < children.getLength(); i ++) {
                processNode(children.item(i), event, undo);
            }
            break;
        case Node.ATTRIBUTE_NODE:
            String oldValue = node.getNodeValue();
            String newValue = convertString(oldValue);
            // Unchanged values skip both the undo bookkeeping and the write.
            if (oldValue.equals(newValue)) //check again if really changed
                return;

            if (event != null)
               event.registerTextChange(node);
            // In this branch the attribute itself is not set here. The old and new values are
            // recorded as one replacement, and the new value travels in the event's VALUE entry.
            if (undo != null) {
                undo.putTextChange(node, oldValue, 0, true);
                undo.putTextChange(node, newValue, 0, false);
                undo.setLastTextChangeEventAsReplacement();
                Hashtable info = new Hashtable();
                info.put("ATTR", node);
                info.put("NODE", ((Attr)node).getOwnerElement());
                info.put("VALUE", newValue);
                ClarkEvent evnt = new ClarkEvent(2011, Memory.getMemory().getCurrent(), 0,
                                                 true, ClarkEditor.clarkFrame, info);
                ClarkEditor.EVENT_MANAGER.topicPublish(evnt);
            } else {
                node.setNodeValue(newValue);
            }
            break;
        case Node.COMMENT_NODE:
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            String oldValue2 = node.toString();
            String newValue2 = convertString(oldValue2);
            if (oldValue2.equals(newValue2)) //check again if really changed
                return;

            if (event != null)
               event.registerTextChange(node);
            if (undo != null)
                undo.putEvent(2, node);
            ((CharacterData)node).setData(newValue2);
            if (undo != null)
                ClarkEditor.clarkFrame.treeDesktop.getActiveModel().repaintNode(node);
            break;
        }
    }
    /**
     * Converts a text from entities to characters and vice versa
     * according to <code>direction</code>
     * @param text - the text that needs to be processed
     * @return the converted text
     */
    private String convertString(String text) {
        String result;
        if (direction == ENTITY_TO_CHAR)
            result = toCharacters(text);
        else
            result = toEntities(text);
        return result;
    }

    /**
     * Converts a text from entities to characters
     * @param text - the text that needs to be processed
     * @return the converted text
     */
    private String toCharacters(String text) {
        // Text without '&' cannot hold an entity, so it is returned as is.
        if (text.indexOf("&") == -1)
            return text;
        // tmp holds the text from '&' up to the ';'. For "a&&amp;b", the first '&' is flushed
        // literally when the second starts, giving "a&" plus the character for "&amp;" plus "b".
        boolean inEntity = false;
        StringBuffer result = new StringBuffer(text.length());
        String tmp = "";
        for (int i = 0; i < text.length(); i ++) {
            if (text.charAt(i) == ';' && inEntity) {//end
                // Unknown names such as "& b;" come back unchanged from getChar.
                result.append(getChar(tmp + ';'));
                tmp = "";
                realCount ++;
                inEntity = false;
            } else {
                if (text.charAt(i) == '&') { //start
                    if (!inEntity) {
                        inEntity = true;
                    } else {
                        result.append(tmp);
                        tmp = "";
                    }
                }

                if (inEntity) {
                    tmp = tmp + text.charAt(i);
                } else {
                    result.append(text.charAt(i));
                }
            }

        }

        // An '&' with no closing ';' is kept literally.
        if (inEntity) {
            result.append(tmp);
        }

        return result.toString();
    }

    /**
     * Converts a text from characters to entities
     * @param text - the text that needs to be processed
     * @return the converted text
     */
    private String toEntities(String text) {
        StringBuffer result = new StringBuffer(text.length());
        String tmpEntity;
        int ch;
        for (int i = 0; i < text.length(); i ++) {
            // Works per UTF-16 unit, so each half of a surrogate pair is looked up on its own.
            ch = text.charAt(i);
            tmpEntity = getEntity((char)ch);
            // Unmapped characters come back as one-character strings, so only mapped ones are
            // counted.
            if (tmpEntity.length() > 1)
                realCount ++;
            result.append(tmpEntity);
        }
        return result.toString();
    }

    /**
     * Returns a character associated with entity <code>entity</code>
     * @param entity - the entity which character is expected
     * @return the character in the form of string or in the origin representation
     * if <code>entity</code> is not found in <code>bridge</code>
     */
    private String getChar(String entity) {
       Character ch = (Character)bridge.get(entity);
       if (ch == null) {
           return entity;
       } else {
           return ch + "";
       }
    }

    /**
     * Returns a entity associated with character <code>ch</code>
     * @param ch - the character which entity is expected
     * @return the entity in the form of string or in the origin representation
     * if <code>ch</code> is not found in <code>bridge</code>
     */
    private String getEntity(char ch) {
        String entity = (String)bridge.get(new Character(ch));
        if (entity == null) {
            return ch + "";
        } else {
            return entity;
        }
    }

    /**
     * Initalize a correspondence table between entities and characters
     */
    private void initConvTable() {
        // Keys depend on the direction: entity strings for ENTITY_TO_CHAR, Characters for
        // CHAR_TO_ENTITY. getChar and getEntity rely on this. A later filter overwrites an earlier
        // one's entry for the same key.
        bridge = new Hashtable(50);
        int counter = 0;
        for (int i = 0; i < filters.size(); i ++) {
            // An unreadable filter yields an empty vector and adds nothing. Only an entirely empty
            // table makes parseDOM fail.
            Vector filter = EntityManager.importFilter((String)filters.get(i));
            if (filter.size() != 0) {

                for (int k = 0; k < filter.size(); k ++) {
                    counter ++;
                    Vector line = (Vector)filter.get(k);
                    if (direction == ENTITY_TO_CHAR)
                        bridge.put(line.get(0), line.get(2));
                    else
                        bridge.put(line.get(2), line.get(0));
                }
            }
        }
    }

    /**
     * Processes the current document
     *
     * @return true if there is something to be saved or reported for
     */
    public boolean processCurrentDoc(LinkedList processNodes) throws Exception {
        Long docIndex = Memory.getMemory().getCurrent();
        // In source mode 1 with no XPath, the whole current document is converted.
        if (sourceMode == 1 && (xpath == null || xpath.trim().length() == 0)) {
            processNodes = new LinkedList();
            processNodes.add(Memory.getMemory().getDocument(docIndex).getDocumentElement());
        } else {
            processNodes = UniversalProcessor.retrieveSource(processNodes, sourceMode, xpath);
        }
        Memory.getMemory().getDocumentDTD(docIndex);
        UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);

        if (processNodes.size() == 0) {
            if (!isSilentMode)
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                              "No nodes selected for processing.", "No Nodes", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        realCount = 0;

        ListIterator it = processNodes.listIterator();
        while (it.hasNext()) {
            processNode((Node)it.next(), null, undo);
        }
        if (!isSilentMode)
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                        (realCount > 0 ? "" + realCount : "No") + " conversions performed.", "Convertion Result",
                                          JOptionPane.INFORMATION_MESSAGE);
        // An undo step is closed only when something actually changed.
        if (undo != null && realCount > 0)
            undo.undoCompleted();
        if (realCount > 0)
            GUIValidator.publishNewErrors(GUIValidator.getCurrentErrors());

        return realCount > 0;

    }


    /**
     * Hands the document over once. A second call returns null until processDoc runs again.
     */
    public Document getResult() {
        Document doc = resultDoc;
        resultDoc = null;
        return doc;
    }

    /**
     * The main multi-apply controller will call this method for each processor,
     * to ask if the processor will need to keep processing results DOM trees in memory,
     * or they can be written to file immediately.
     */
    public void setResultMode(int mode) {    }

    public void clearData() {
        resultMessage = null;
        resultDoc = null;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getFinalResultMessage() { return resultMessage; }

    public void parseDOM(Document doc) throws Exception {
        Element root = doc.getDocumentElement();
        // The XPath is read only in source mode 1. It must compile and return a node-set (return
        // type 1), otherwise construction fails.
        if (sourceMode == 1) {
            LinkedList ll = MainXPath.processXPath("xpath/text()", root);
            if (ll.size() > 0) {
                try {
                    GeneralNode gn = MainXPath.compile(ll.get(0).toString());
                    if (gn.getReturnType() != 1)
                        throw new Exception("XPath Expression does not return a node-set.");
                } catch (ParseException pe) {
                    throw new Exception("Invalid XPath expression:\n" + pe.getMessage());
                }
                // Stored trimmed, and only after it passed validation. It stays null when absent,
                // so processDoc uses the whole document.
                xpath = ll.get(0).toString().trim();
            }
        }

        direction = root.getAttribute("dir").equals("1") ?
                      CHAR_TO_ENTITY : ENTITY_TO_CHAR;
        LinkedList fils = MainXPath.processXPath("filter/text()", root);
        filters = new Vector();
        ListIterator it = fils.listIterator();
        while(it.hasNext()) {
            filters.add(it.next().toString());
        }

        initConvTable();
        // Fails when no filter contributed any entry, so processing never runs with an empty
        // table.
        if (bridge.size() == 0)
            throw new Exception("No conversion filters loaded!");
    }

    public void setSilentMode(boolean silent) {
        isSilentMode = silent;
    }

      public void setBackTrackingEnabled(boolean state, BacktrackStack stack) {
           undoRecording = state;
           undoEvents = stack;
       }


      public Document restoreDocument(Document oldDoc, boolean[] recovered) {
         BacktrackStack.Entry entry = undoEvents.popEvent(3);
         if (entry != null) {
             ((EntityConverterUndoEvent)entry.event).recoverNodes();

         }
          // Recovery is reported even when the stack held no entry for slot 3.
          recovered[0] = true;
          return oldDoc;
      }

}
