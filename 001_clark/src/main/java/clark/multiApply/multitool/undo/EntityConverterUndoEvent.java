package clark.multiApply.multitool.undo;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Used to store the original texts of nodes changed by the entity
 * converter, so that they can be restored
 */
public class EntityConverterUndoEvent {

  HashMap nodes;

  public EntityConverterUndoEvent() {
    nodes = new HashMap();
  }

  /**
   * Only the first text seen for a node is kept, so undo returns to the value before any
   * conversion.
   */
  public void registerTextChange(Node txtNode) {
      if (nodes.containsKey(txtNode))
        return;
      nodes.put(txtNode, txtNode.toString());
  }

  public int getChangesCount()
    { return nodes.size(); }

  /**
   * Attribute nodes take the value through setNodeValue; every other node must be CharacterData.
   */
  public void recoverNodes() {
      Iterator it = nodes.keySet().iterator();
      while (it.hasNext()) {
         Node node = (Node) it.next();
         if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
           node.setNodeValue((String) nodes.get(node));
         } else
           ((CharacterData)node).setData((String) nodes.get(node));
      }
  }
}
