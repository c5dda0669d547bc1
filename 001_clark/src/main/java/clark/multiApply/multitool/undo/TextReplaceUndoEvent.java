/*
 * Records text nodes touched by a replacement, each with its parent, neighbours and old text, so
 * recoverNodes can put every node back in place with its old data. registerTextChange ignores a
 * node whose text, parent and both siblings already match the given values, since undoing it would
 * change nothing.
 */
package clark.multiApply.multitool.undo;

import java.util.Vector;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class TextReplaceUndoEvent {
    Vector stringValues;
    Vector txtNodes;
    Vector parents;
    Vector nextSibls;
    Vector previousSibls;

    public TextReplaceUndoEvent() {
      parents = new Vector();
      nextSibls = new Vector();
      previousSibls = new Vector();
      txtNodes = new Vector();
      stringValues = new Vector();
    }

    public void registerTextChange(Node previous, Node next, Node parent, Node txtNode, String text) {
      if (txtNode.toString().equals(text) && (txtNode.getParentNode() == parent)
        && (txtNode.getNextSibling() == next) && (txtNode.getPreviousSibling() == previous))
        return;
      parents.add(parent);
      nextSibls.add(next);
      previousSibls.add(previous);
      txtNodes.add(txtNode);
      stringValues.add(text);
    }

    public int getChangesCount()
      { return txtNodes.size(); }

        public void recoverNodes()  {
          for (int i = 0; i < txtNodes.size(); i++){
            Node txtNode = (Node) txtNodes.get(i);
            Node parent = (Node) parents.get(i);
            Node next = (Node) nextSibls.get(i);
            Node previous = (Node) previousSibls.get(i);
            String txtVal = (String) stringValues.get(i);
            if (!txtNode.toString().equals(txtVal))
                ((CharacterData)txtNode).setData(txtVal);
            // A node that is detached or sits elsewhere is reinserted before the saved next
            // sibling. When that sibling was null, it goes before the node now following the saved
            // previous sibling; otherwise it is appended at the end.
            if (txtNode.getParentNode() != parent) {
              Node nextNodeTrue = next;
              if (nextNodeTrue == null && previous != null)
                nextNodeTrue = previous.getNextSibling();
              if (nextNodeTrue != null)
               parent.insertBefore(txtNode, nextNodeTrue);
              else
               parent.appendChild(txtNode);
            }
            // Removes nodes the replacement put between the text node and its recorded neighbours,
            // until both sibling links match again.
            while (txtNode.getNextSibling() != next)
              parent.removeChild(txtNode.getNextSibling());
            while (txtNode.getPreviousSibling() != previous)
              parent.removeChild(txtNode.getPreviousSibling());
          }

    }
}
