/*
 * Holds the sync rules assigned to each open document, keyed by its Long index, and turns a node
 * selection in one document into a selection in another. processSelectEvent tries the document's
 * rules in order. The first applicable rule that names a referenced document turns the selection
 * into an XPath, evaluates it on that document and publishes an event carrying the first matching
 * node.
 */
package clark.editor.synchronize;

import clark.editor.ClarkEditor;
import clark.events.ClarkEvent;
import clark.memory.Memory;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.Hashtable;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SyncManager {

  private Hashtable data;
  
  public SyncManager() {
    data = new Hashtable();
  }
  
  public SyncRule[] getRulesFor(Long doc){
    return (SyncRule[]) data.get(doc);
  }
  
  public void setRulesFor(Long doc, SyncRule[] newRules){
    data.put(doc, newRules);
  }
  
  public void removeRulesFor(Long doc){
    data.remove(doc);
  }
  
  /**
   * Rules whose getDoc() is null are passed over. The first rule that reaches a referenced
   * document ends the method, whether it finds a match, finds none, or compiles to an expression
   * that does not yield a node list.
   */
  public void processSelectEvent(Long docIndex, Node sel){
    SyncRule[] rules = (SyncRule[]) data.get(docIndex);
    if(rules == null) return;
    for (int i = 0; i < rules.length; i++) {
      if(rules[i].isApplicable(sel)){
        String newXPath = rules[i].prepareXPath(sel);
        // select the first matching node in the referenced document
        Long refDoc = rules[i].getDoc();
        if(refDoc != null){
          Hashtable info = new Hashtable();
          info.put("IS_EXTERNAL",new Boolean(true));
          GeneralNode xpath = MainXPath.compile(newXPath);
          if(!xpath.checkNodeListResult()){
            return;
          }
          Document doc  = Memory.getMemory().getDocument(refDoc);
          System.currentTimeMillis();
          LinkedList ll = (LinkedList) xpath.eval(doc.getDocumentElement()).getTarget();
          if(ll.size() == 0){
          ClarkEditor.clarkFrame.treeDesktop.getTreeForDoc(refDoc).clearSelection();
        	return;
          }
          Node newTarget = (Node) ll.getFirst();
          info.put("NODE", newTarget);
          ClarkEvent event = new ClarkEvent(2007,refDoc,0,true,ClarkEditor.clarkFrame, info);
          ClarkEditor.EVENT_MANAGER.topicPublish(event);
          return;
        }
      }
    }
  }
  
}
