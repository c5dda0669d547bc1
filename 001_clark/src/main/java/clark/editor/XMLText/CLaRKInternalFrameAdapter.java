/*
 * Reacts to the desktop's document windows. On activation it moves the frame to the front of the
 * desktop's area list, makes its document current in Memory, rebinds the scroll manager and title,
 * and publishes events 2018 and possibly 2008. On close it removes the frame, publishes 2019 when
 * no frame of that document is left and 2020 when no frame at all is left, and otherwise selects
 * the front frame of the list. Locking hides the split pane's right side and suspends every area's
 * document until unlocking restores them.
 */
package clark.editor.XMLText;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.MenuBar;
import clark.editor.ToolBarM;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.memory.Memory;
import clark.validator.Errors;
import clark.validator.GUIValidator;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CLaRKInternalFrameAdapter extends InternalFrameAdapter implements TopicPublisher{

  /**
   * The frame handled last, so a repeated activation of the same frame returns early.
   */
  XMLFrame lastActivated = null;
  /**
   * When set, the next activation runs a validation of the current document and then clears the
   * flag.
   */
  public boolean needsValidation = false;
  
  /**
   * False while the text areas are locked; lockTextAreas and unlockTextAreas each return early if
   * already in their target state.
   */
  private boolean showAreas = true;
  private static int dividerWidth = 5; // divider width saved on lock; used when
        // the look and feel defines no "SplitPane.dividerSize"

  public void internalFrameActivated(InternalFrameEvent e) {
    // avoid handling the same frame activation repeatedly
    if (lastActivated == e.getInternalFrame()) return;

    lastActivated = (XMLFrame)e.getInternalFrame();
    // Removing and re-adding at the head keeps the list ordered by most recent activation, which
    // internalFrameClosed uses to pick the next frame.
    ClarkEditor.getDesktop().getAreasList().remove(lastActivated);
    ClarkEditor.getDesktop().getAreasList().addFirst(lastActivated);

    Long docID = lastActivated.getTextPane().getDocID();
    Long oldDocID = Memory.getMemory().getCurrent();

    // change indicators
    if (oldDocID == null || oldDocID.longValue() != docID.longValue())
      Memory.getMemory().setCurrent(docID);

    // renew scroll manager
    ClarkEditor.clarkFrame.scrollManager.registerArea(lastActivated.getTextPane(),
        lastActivated.scroller.getVerticalScrollBar());
    ClarkEditor.clarkFrame.setTitle(XMLFrame.makeEditorTitle(docID));

    // notify that the document is active
    Hashtable info = new Hashtable();
    if (oldDocID != null)
      info.put("OLD_DOCID", oldDocID);

    // Event 2018 carries the new docID, with the previous one under OLD_DOCID when there was one.
    ClarkEvent event = new ClarkEvent(2018, docID, 0, true,
        this, info);
    ClarkEditor.EVENT_MANAGER.topicPublish(event);

    // validate newly activated document, if needed
    if (needsValidation) {
      GUIValidator.validateCurrent(false, false);
      needsValidation = false;
    } else if (docID != oldDocID) {
      // Without revalidation, the document's stored errors are published as event 2008.
      Errors errors = Memory.getMemory().getDocumentErrors(docID);
      Hashtable err_info = new Hashtable();
      err_info.put("ERRORS", errors);
      ClarkEvent err_event = new ClarkEvent(2008, docID, 0,
                                                true, this, err_info);
      ClarkEditor.EVENT_MANAGER.topicPublish(err_event);
    }  // else old and new docs are the same
    
    // Make tags available
    ToolBarM.simpleTags.setEnabled(true);
    MenuBar.simpleTags.setEnabled(true);  
  }

  public void internalFrameClosed(InternalFrameEvent e) {
    XMLFrame fr = (XMLFrame)e.getInternalFrame();
    XMLTextPane pane = fr.getTextPane();
    if(pane==null) {
      return;
    }
    Long docID = pane.getDocID();
    String docName = Memory.getMemory().getDocumentDescription(docID);

    LinkedList frames = ClarkEditor.getDesktop().getAreasList();

    // remove area
    ClarkEditor.getDesktop().removeFrame(fr);
    // The count runs after removeFrame, so zero means the closed frame was the document's last
    // view.
    boolean isLast = countFramesForDoc(docID, frames) == 0;
    if (isLast) {
      Hashtable info = new Hashtable();
      info.put("DOCID", docID);
      info.put("DOCNAME", docName);
      ClarkEvent event = new ClarkEvent(2019, docID, 0, true,
          this, info);
      ClarkEditor.EVENT_MANAGER.topicPublish(event);
    }

    // No frames remain. The scroll manager and status are cleared, event 2020 is published, and
    // lastActivated is reset so a later activation is not skipped.
    if (frames.size()==0) {
       // clear scroll manager
      ClarkEditor.clarkFrame.scrollManager.clearArea();

      Hashtable info = new Hashtable();
      ClarkEvent event = new ClarkEvent(2020, docID, 0, true,
          this, info);
      ClarkEditor.EVENT_MANAGER.topicPublish(event);

      lastActivated = null;
      ClarkEditor.clarkFrame.clearStatus();
    } else
      try {
        ((XMLFrame)frames.getFirst()).setSelected(true);
      } catch (Exception ex) {
      };

    // remove resource allocation
    fr = null;
    docID = null;
    frames = null;
  }

  /**
   * Counts opened framess associated with given documents
   * @param docIndex - document index
   * @param frames - current frames list
   * @return number of opened frames associated with docIndex
   */
  public static int countFramesForDoc(Long docIndex, LinkedList frames) {
    // Compares ids by value, so separate Long objects for the same document still match.
    short counter = 0;
    ListIterator iter = frames.listIterator();
    while (iter.hasNext()) {
      XMLFrame c = (XMLFrame)iter.next();
      if (c.getTextPane().getDocID().longValue() == docIndex.longValue())
        counter++;
    }
    return counter;
  }

  public boolean areAreasLocked() {
    return !showAreas;
  }
  
 public void lockTextAreas() {
    if (!showAreas)
      return;
    showAreas = false;
  
    JSplitPane split = ClarkEditor.clarkFrame.xmlTextSplitPane;
 
    // The current divider size is kept in the static field so unlocking can fall back to it.
    dividerWidth = split.getDividerSize();
    split.setDividerSize(0);
    split.getRightComponent().setVisible(false);

    split.setOneTouchExpandable(false);
    split.setEnabled(false);
 
    // Notify areas that they shouldn't update
    // Notify the document also that it should stop refreshing the areas
    ListIterator iter = ClarkEditor.getDesktop().getAreasList().listIterator();
    while (iter.hasNext()) {
      XMLFrame c = (XMLFrame)iter.next();
      // Every open area's document is told to suspend while the areas are hidden.
      c.getTextPane().m_document.suspendArea();
    }
    
    // Force GC here.
    ClarkRuntime.runGC(false);
  }

  public void unlockTextAreas() {
    if (showAreas)
      return;
    showAreas = true;
    
    JSplitPane split = ClarkEditor.clarkFrame.xmlTextSplitPane;
    // Prefers the look-and-feel "SplitPane.dividerSize" default and uses the saved width only when
    // that is absent or not an Integer.
    updateDividerWidth(split);
    split.getRightComponent().setVisible(true);
    // Shows the right side again at a quarter of the split width.
    split.setDividerLocation(0.25);
    split.setOneTouchExpandable(true);
    split.setEnabled(true);
      
    // Notify the document that it should refresh the areas
    ListIterator iter = ClarkEditor.getDesktop().getAreasList().listIterator();
    while (iter.hasNext()) {
      XMLFrame c = (XMLFrame)iter.next();
      c.getTextPane().m_document.recoverArea();
    }
    
    //select document
    Long currentDoc = Memory.getMemory().getCurrent();
    if (currentDoc!=null) {
      ClarkEditor.getDesktop().activateFrame(currentDoc);
    }
  }
  
  public void topicHandleResponse(ClarkEvent e1, ClarkEvent e2) {

  }
  
  /* support non-standard separator width */
  public static void updateDividerWidth(JSplitPane split) {
    if (split == null)
      return;
    Object dividerDefWidth = UIManager.get("SplitPane.dividerSize");
    if (dividerDefWidth != null && (dividerDefWidth instanceof Integer))
      split.setDividerSize(((Integer)dividerDefWidth).intValue());
    else {
      split.setDividerSize(dividerWidth);
    }
  }

  
}
