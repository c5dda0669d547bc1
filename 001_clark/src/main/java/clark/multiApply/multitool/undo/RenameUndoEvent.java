/*
 * Records each node with its name before renaming, so addEntry must run before the rename.
 * recoverNodes casts each node to Element and renames it back through its owner document with an
 * empty namespace URI.
 */
package clark.multiApply.multitool.undo;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RenameUndoEvent {
  Vector<Node> newNodes;
  Vector<String> oldNodes;
  public RenameUndoEvent() {
    newNodes = new Vector();
    oldNodes = new Vector();
  }

  public void addEntry(Node node) {
    newNodes.add(node);
    oldNodes.add(node.getNodeName());
  }

  public void recoverNodes() {
    for (int i = 0; i < newNodes.size(); i++) {
      Element existing = (Element)newNodes.get(i);
      existing.getOwnerDocument().renameNode(existing, "", oldNodes.get(i).toString());
    }
  }
}
