/*
 * Undoes child insertions by taking each recorded inserted node out of its parent, in recording
 * order. If the node has children, they are first passed to the parent before the node's next
 * sibling, or appended when it has none, and then the node itself is removed.
 */
package clark.multiApply.multitool.undo;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InsertChildUndoEvent {

  Vector newNodes;
  public InsertChildUndoEvent() {
    newNodes = new Vector();
  }

  public void addEntry(Node node) {
    newNodes.add(node);
  }

  public void recoverNodes() {
   for (int i = 0; i < newNodes.size(); i++) {
     Node node = (Node) newNodes.get(i);
     if (node.getChildNodes().getLength() > 0) {
       NodeList children = node.getChildNodes();
       Node nextSibl = node.getNextSibling();
       Node parent =node.getParentNode();
       for (int k = 0; k < children.getLength(); k++)
         if (nextSibl == null)
           parent.appendChild(children.item(k));
         else
           parent.insertBefore(children.item(k), nextSibl);
     }
     node.getParentNode().removeChild(node);
   }
  }
}
