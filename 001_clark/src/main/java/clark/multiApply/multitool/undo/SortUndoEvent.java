/*
 * Undoes sorts by restoring each recorded parent's children. addEntry stores the parent together
 * with a NodeList of its old children. recoverNodes, newest entry first, empties the parent and
 * re-adds those children through ClarkDOMUtils.
 */
package clark.multiApply.multitool.undo;

import clark.dom.impl.ClarkDOMUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Used for undo of sort method
 */

public class SortUndoEvent {
  Vector parents;
  Vector chInfo;

  public SortUndoEvent() {
    parents = new Vector();
    chInfo = new Vector();
  }

  public void addEntry(Node parent, NodeList oldChilds) {
    parents.add(parent);
    chInfo.add(oldChilds);
  }

  public void recoverNodes() {
    for (int i = parents.size() - 1; i >= 0; i--) {
      Element parent = (Element)parents.get(i);
      NodeList chs = (NodeList) chInfo.get(i);
      ClarkDOMUtils.removeAllChildNodes(parent);
      ClarkDOMUtils.addAllChildren(parent, chs);
    }
  }

  public int getEntriesCount()
    { return parents.size(); }
}
