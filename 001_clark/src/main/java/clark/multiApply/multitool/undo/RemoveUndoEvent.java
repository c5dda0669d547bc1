/*
 * Reinserts removed nodes and restores text data that changed along with the removal. Each
 * addEntry stores the parent, the removed child and its former index in parallel vectors. For deep
 * removals of nodes with children, it also keeps the child's NodeList. registerTextChange keeps
 * only the first text recorded for a node. recoverNodes writes the texts back, then reinserts the
 * removed nodes newest first, so each index matches the parent's children as they were when that
 * removal happened.
 */
package clark.multiApply.multitool.undo;

import clark.dom.impl.ClarkDOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemoveUndoEvent {
  Vector parents;
  Vector remNodes;
  Vector pos;
  HashMap nodes2texts;
  HashMap parents2children;

  public RemoveUndoEvent() {
    parents = new Vector();
    remNodes = new Vector();
    pos = new Vector();
    nodes2texts = new HashMap();
    parents2children = new HashMap();
  }

  public void addEntry(Node parent, Node child, int index, boolean deep) {
    parents.add(parent);
    remNodes.add(child);
    pos.add(new Integer(index));
    if (deep && child.getChildNodes().getLength() > 0)
      parents2children.put(child, child.getChildNodes());
  }

  public void registerTextChange(Node node, String text) {
      if (nodes2texts.containsKey(node))
        return;
      nodes2texts.put(node, text);
  }

  public void recoverNodes() {
      Iterator it = nodes2texts.keySet().iterator();
      while (it.hasNext()) {
         Node node = (Node) it.next();
         String txt = nodes2texts.get(node).toString();
         if (!node.toString().equals(txt))
           ((CharacterData)node).setData(txt);
      }
      for (int i = remNodes.size() - 1; i >= 0; i--) {
        Node child = (Node) remNodes.get(i);
        Node parent = (Node) parents.get(i);
        int index = ((Integer) pos.get(i)).intValue();
        NodeList children = (NodeList) parents2children.get(child);
        if (children != null) {
          ClarkDOMUtils.removeAllChildNodes((Element)child);
          ClarkDOMUtils.addAllChildren((Element)child, children);
        }
        // The node now at the saved index becomes the next sibling. An index at or past the end
        // gives null, so the child is appended; for example, index 2 with two children left
        // appends.
        Node nextSibl = parent.getChildNodes().item(index);
        if (nextSibl == null) {
          parent.appendChild(child);
        } else
          parent.insertBefore(child, nextSibl);
      }
  }


}
