/*
 * Undoes an xpath command according to the kind set before recovery. Kind 0 runs recoverParent,
 * kinds 1 and 2 remove each node added with addNode, and kind 3 removes attribute strAtName from
 * every target element; any other kind does nothing. setTarget appends to the target list rather
 * than replacing it, so repeated calls add up.
 */
package clark.multiApply.multitool.undo;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Class implementing undo of xpath command
 * used when command is moving to children or siblings,
 * creating an attribute, or moving to parent
 */
public class XPathTransformationUndoEvent {
    LinkedList llNode;
    String strAtName;
    int kindOperation;
    LinkedList llTarget;

    public XPathTransformationUndoEvent() {
      llTarget = new LinkedList();
      llNode = new LinkedList();
    }

    public void setTarget(LinkedList ll)
        { llTarget.addAll(ll);}


    public void setKind(int kind)
        { kindOperation = kind;}

    public void setName(String strAttrName)
        { strAtName = strAttrName;}

    public void addNode(Node node)
        { llNode.add(node); }

    public void recoverNodes() {
       switch (kindOperation) {
        case 0:
            recoverParent();
            break;
        case 1:
            recoverChSib();
            break;
        case 2:
            recoverChSib();
            break;
        case 3:
            recoverAttribute();
      }
    }

    private void recoverChSib() {
      Iterator iter = llNode.iterator();
      while (iter.hasNext()) {
        Node nod = (Node) iter.next();
        nod.getParentNode().removeChild(nod);
      }
    }

    /**
     * Each target is cast to Element, so for kind 3 every target must be an element.
     */
    private void recoverAttribute() {
        Iterator iter = llTarget.iterator();
        while (iter.hasNext()) {
          Element el = (Element) iter.next();
          el.removeAttribute(strAtName);
        }
    }

    /**
     * For each target, moves the target in front of its current parent inside the grandparent,
     * then removes that parent from the grandparent.
     */
    private void recoverParent() {
      Iterator iter = llTarget.iterator();
      while (iter.hasNext()) {
        Node nodeCurrent = (Node)iter.next();
        Node nParent = nodeCurrent.getParentNode();
        Node nOldParent = nParent.getParentNode();
        NodeList listChild = nParent.getChildNodes();
        for (int i = 0; i < listChild.getLength(); i++)
         nOldParent.insertBefore(nodeCurrent, nParent);
        nOldParent.removeChild(nParent);
      }
    }
}
