/*
 * Undoes XSLT transforms that replaced a context node with the children of a transform result.
 * addEvent records, in six parallel vectors, the context node, its former neighbours, the
 * neighbours' old text when it changed, and the result's child list. recoverNodes walks the events
 * newest first. It finds the parent, restores the neighbour texts, reinserts a next neighbour that
 * DOMUtils.isAlive reports as gone, puts the context node back at its old spot, and removes the
 * result children.
 */
package clark.multiApply.multitool.undo;

import clark.common.DOMUtils;

import java.util.Vector;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XSLTUndoEvent {


  Vector previousTxts;
  Vector nextTxts;
  Vector previousNodes;
  Vector nextNodes;
  Vector oldNodes;
  Vector transformedNodes;

  public XSLTUndoEvent() {
    previousTxts = new Vector();
    nextTxts = new Vector();
    previousNodes = new Vector();
    nextNodes = new Vector();
    oldNodes = new Vector();
    transformedNodes = new Vector();
  }

  /**
   * The border texts are the old data of the neighbouring text nodes, and null means the neighbour
   * was unchanged; the transform result's children are kept as a list.
   */
  public void addEvent(String previousTextBorder, String nextTextBorder, Node previousSibl, Node nextSibl, Node context, Node transformed) {
    previousTxts.add(previousTextBorder);
    nextTxts.add(nextTextBorder);
    previousNodes.add(previousSibl);
    nextNodes.add(nextSibl);
    oldNodes.add(context);
    transformedNodes.add(transformed.getChildNodes());
  }

  public void recoverNodes() {
    for (int i = oldNodes.size() - 1; i >= 0; i--){
      String previousTextBorder = (String) previousTxts.get(i);
      String nextTextBorder = (String) nextTxts.get(i);
      Node previousSibl = (Node) previousNodes.get(i);
      Node nextSibl = (Node) nextNodes.get(i);
      Node context = (Node) oldNodes.get(i);
      NodeList chs = (NodeList) transformedNodes.get(i);
      // The parent comes from the first result child, else from the previous neighbour, else from
      // the next neighbour, so at least one of these must exist.
      Node parent = null;
      if (chs.getLength() > 0)
        parent = chs.item(0).getParentNode();
      else if (previousSibl != null)
        parent = previousSibl.getParentNode();
      else
        parent = nextSibl.getParentNode();
      if (previousTextBorder != null)
        ((CharacterData)previousSibl).setData(previousTextBorder);
       if (nextTextBorder != null)
         ((CharacterData)nextSibl).setData(nextTextBorder);
      // A next neighbour no longer in the tree goes back right after the previous neighbour. If
      // that neighbour has no next sibling it is appended, and if there is no previous neighbour
      // it goes first in the parent.
      if (nextSibl != null)
        if (!DOMUtils.isAlive(nextSibl)) {
         if (previousSibl != null)
          if (previousSibl.getNextSibling() != null)
           parent.insertBefore(nextSibl, previousSibl.getNextSibling());
          else
            parent.appendChild(nextSibl);
          else
            parent.insertBefore(nextSibl, parent.getFirstChild());
        }

      // The context node goes before the next neighbour, otherwise right after the previous
      // neighbour, otherwise at the end of the parent.
      if (nextSibl != null)
        parent.insertBefore(context, nextSibl);
      else  if ((previousSibl != null) && (previousSibl.getNextSibling() != null))
             parent.insertBefore(context, previousSibl.getNextSibling());
           else
             parent.appendChild(context);

      for (int k = 0; k < chs.getLength(); k++)
               parent.removeChild(chs.item(k));
    }

  }

}
