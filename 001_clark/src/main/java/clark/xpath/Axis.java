package clark.xpath;

import java.util.LinkedList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Axis evaluation
 */
public class Axis {
  /**
   * Evaluates an axis 
   * 
   * @param axis Axis to be evaluated (axis code as decoded by Defs.decodeAxis)
   * @param nodet NodeTest related to this axis
   * @param context Context Node for this Axis
   * @return A LinkedList including the nodes returned
   * by this Axis Evaluation
   * @throws ParseException
   */
  public static LinkedList aXEval(long axis, NodeTest nodet, Node context)
      throws ParseException {
    LinkedList temp = new LinkedList();
    switch ((int) axis) {
    case 1:
      // Codes 1-16 follow Defs.decodeAxis; any other code yields an empty list.
      temp = ancest(context, nodet);
      break;
    case 2:
      temp = ancestors(context, nodet);
      break;
    case 3:
      temp = prec(context, nodet);
      break;
    case 4:
      temp = precsib(context, nodet);
      break;
    case 5:
      descen(temp, context, nodet);
      break;
    case 6:
      descenors(temp, context, nodet);
      break;
    case 7:
      temp = foll(context, nodet);
      break;
    case 8:
      temp = follsib(context, nodet);
      break;
    case 9:
      temp = namespc(context, nodet);
      break;
    case 10:
      temp = parnt(context, nodet);
      break;
    case 11:
      temp = attrib(context, nodet);
      break;
    case 12:
      temp = chil(context, nodet);
      break;
    case 13:
      temp = slf(context, nodet);
      break;
    case 14:
      // topmost node of the ancestor-or-self chain
      LinkedList chain = ancestors(context, nodet);
      if (!chain.isEmpty()) {
        temp.add(chain.getLast());
      }
      break;
    case 15:
      temp = next(context, nodet);
      break;
    case 16:
      temp = previous(context, nodet);
      break;
    }
    return temp;
  }

  /** 
   * Returns the Preceding result
   * @param nod  Context node
   * @param name  Name node
   * @return  Preceding result
   * @throws ParseException
   */

  public static LinkedList prec(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    // Left siblings are collected at every level up to, but not including, the document node,
    // giving nodes in reverse document order.
    leftSiblings(nod, name, temp);
    Node vr = nod;
    while (vr.getParentNode() != null
        && vr.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
      vr = vr.getParentNode();
      leftSiblings(vr, name, temp);
    }
    return temp;
  }

  /**
   * Returns the Following result (needs work) *
   * @param nod  Context node
   * @param name  Name node
   * @return  Following result
   * @throws ParseException
   */

  public static LinkedList foll(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    // Right siblings and their subtrees are collected at each level going up, stopping below the
    // document node.
    rightSiblings(nod, name, temp);
    Node vr = nod;
    while (vr.getParentNode() != null
        && vr.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
      vr = vr.getParentNode();
      rightSiblings(vr, name, temp);
    }
    return temp;
  }

  /**
   * Collects the descendants of the context node
   * @param returnResult the LinkedList that holds the result
   * @param nod  Context node
   * @param name  Name node
   * @throws ParseException
   */

  public static void descen(LinkedList returnResult, Node nod, NodeTest name)
      throws ParseException {
    Node t = nod.getFirstChild();
    if (t == null) {
      return;
    }
    // Every child subtree is walked in document order, but the context node itself is not tested.
    descenors(returnResult, t, name);
    while (true) {
      t = t.getNextSibling();
      if (t == null) {
        return;
      }
      descenors(returnResult, t, name);
    }
  }

  /**
   * Returns the Child result
   * @param nod  Context node
   * @param name  Name node
   * @return  Child result
   * @throws ParseException
   */

  public static LinkedList chil(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    Node t = nod.getFirstChild();
    if (t == null) {
      return temp;
    }
    // Only direct children are tested, in document order.
    if (Name.nodeTEval(name, t)) {
      temp.add(t);
    }
    while (true) {
      t = t.getNextSibling();
      if (t == null) {
        return temp;
      }
      if (Name.nodeTEval(name, t)) {
        temp.add(t);
      }
    }
  }

  /**
   * Returns the Parent result
   * @param nod  Context node
   * @param name  Name node
   * @return  Parent result
   */

  public static LinkedList parnt(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    Node parent = nod.getParentNode();
    if (parent == null) {
      return temp;
    }
    // The document node is never returned as a parent.
    if (parent.getNodeType() != Node.DOCUMENT_NODE
        && (Name.nodeTEval(name, parent))) {
      temp.add(parent);
    }
    return temp;
  }

  /**
   * Returns the Ancestors result
   * @param nod  Context node
   * @param name  Name node
   * @return  Ancestors result
   */

  public static LinkedList ancest(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    Node vr = nod;
    while (vr.getParentNode() != null
        && vr.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
      vr = vr.getParentNode();
      if (Name.nodeTEval(name, vr)) {
        temp.add(vr);

      }
    }
    return temp;
  }

  /**
   * Returns the Ancestors-or-self result
   * @param nod  Context node
   * @param name  Name node
   * @return  Ancestors-or-self result
   */

  public static LinkedList ancestors(Node nod, NodeTest name)
      throws ParseException {

    LinkedList temp = ancest(nod, name);

    if (Name.nodeTEval(name, nod)) {
      // Self goes at the front, keeping nearest-first order.
      temp.addFirst(nod);
    }

    return temp;
  }

  /**
   * Returns the Self result
   * @param nod  Context node
   * @param name  Name node
   * @return  Self result
   */

  public static LinkedList slf(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    if (Name.nodeTEval(name, nod)) {
      temp.add(nod);
    }
    return temp;
  }

  /**
   * Returns the Attribute result
   * @param nod  Context node
   * @param name  Name node
   * @return  Attribute result
   */

  public static LinkedList attrib(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    // Only elements carry attributes; other nodes give an empty result.
    if (nod.getNodeType() == Node.ELEMENT_NODE) {
      NamedNodeMap t = nod.getAttributes();
      for (int i = 0; i < t.getLength(); i++) {

        if (Name.nodeTEval(name, t.item(i))) {
          temp.add(t.item(i));
        }
      }
    }
    return temp;
  }

  /** 
   * Collects the descendant-or-self result
   * @param returnResult  the LinkedList that holds the result
   * @param nod Context Node
   * @param name  Name node
   * @throws ParseException
   */

  public static void descenors(LinkedList returnResult, Node nod, NodeTest name)
      throws ParseException {
    if (nod != null) {
      // Pre-order: the node is tested before its children, which gives document order.
      if (Name.nodeTEval(name, nod)) {
        returnResult.add(nod);
      }

      Node t = nod.getFirstChild();
      if (t == null) {
        return;
      }
      descenors(returnResult, t, name);
      while (true) {
        t = t.getNextSibling();
        if (t == null) {
          return;
        }
        descenors(returnResult, t, name);
      }
    }

  }

  /**
   * Recursive method to collect the descendant-or-self result in "reverse" mode
   * @param returnResult the LinkedList that holds the result
   * @param nod Context Node
   * @param name  Name node
   * @throws ParseException
   */

  public static void descenorsRev(LinkedList returnResult, Node nod, NodeTest name)
      throws ParseException {
    if (nod != null) {
      // Children are visited last to first, and the node itself is tested after them, so the
      // output is exactly reverse document order.
      Node t = nod.getLastChild();
      if (t == null) {
        if (Name.nodeTEval(name, nod)) {
          returnResult.add(nod);
        }
        return;
      }
      descenorsRev(returnResult, t, name);
      while (true) {
        t = t.getPreviousSibling();
        if (t == null) {
          if (Name.nodeTEval(name, nod)) {
            returnResult.add(nod);
          }
          return;
        }
        descenorsRev(returnResult, t, name);
      }
    }
  }

  /**
   * Returns the next sibling result
   * @param nod  Context node
   * @param name  Name node
   * @return the next sibling result
   */

  public static LinkedList next(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    // Attributes have no siblings on this axis, so they give an empty result.
    if (nod.getNodeType() != Node.ATTRIBUTE_NODE) {
      // Only the immediately following sibling is tested.
      Node t = nod.getNextSibling();

      if (t == null) {
        return temp;
      }
      if (Name.nodeTEval(name, t)) {
        temp.add(t);
      }
    }
    return temp;
  }

  /**
   * Returns the FollowingSibling result
   * @param nod  Context node
   * @param name  Name node
   * @return  FollowingSibling result
   * @throws ParseException
   */

  public static LinkedList follsib(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();

    // Attributes give an empty result; otherwise siblings are tested from nearest to farthest.
    if (nod.getNodeType() != Node.ATTRIBUTE_NODE) {
      Node t = nod.getNextSibling();
      if (t == null) {
        return temp;
      }
      if (Name.nodeTEval(name, t)) {
        temp.add(t);
      }
      while (true) {
        t = t.getNextSibling();
        if (t == null) {
          return temp;
        }
        if (Name.nodeTEval(name, t)) {
          temp.add(t);
        }
      }
    }
    return temp;
  }

  /**
   * Collects the following siblings and their descendants
   * @param nod  Context node
   * @param test  Name node
   * @param temp  Temporal result to be returned
   * @throws ParseException
   */

  public static void rightSiblings(Node nod, NodeTest test, LinkedList temp)
      throws ParseException {
    // Each following sibling contributes itself and all its descendants, in document order.
    if (nod.getNodeType() != Node.ATTRIBUTE_NODE) {
      Node t = nod.getNextSibling();
      if (t == null) {
        return;
      }
      descenors(temp, t, test);
      while (true) {
        t = t.getNextSibling();
        if (t == null) {
          return;
        }
        descenors(temp, t, test);
      }
    }
  }

  /**
   * Returns the previous sibling result
   * @param nod  Context node
   * @param name  Name node
   * @return  previous sibling result
   */

  public static LinkedList previous(Node nod, NodeTest name)
      throws ParseException {
    LinkedList temp = new LinkedList();
    if (nod.getNodeType() != Node.ATTRIBUTE_NODE) {
      // Only the immediately preceding sibling is tested.
      Node t = nod.getPreviousSibling();
      if (t == null) {
        return temp;
      }
      if (Name.nodeTEval(name, t)) {
        temp.add(t);
      }

    }
    return temp;
  }

  /**
   * Returns the PreceedingSibling result
   * @param nod  Context node
   * @param name  Name node
   * @return  PreceedingSibling result
   */

  public static LinkedList precsib(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    if (nod.getNodeType() != Node.ATTRIBUTE_NODE) {
      Node t = nod.getPreviousSibling();
      if (t == null) {
        return temp;
      }
      // Preceding siblings are added from nearest to farthest, which is reverse document order.
      if (Name.nodeTEval(name, t)) {
        temp.add(t);
      }
      while (true) {
        t = t.getPreviousSibling();
        if (t == null) {
          return temp;
        }
        if (Name.nodeTEval(name, t)) {
          temp.add(t);
        }
      }
    }
    return temp;
  }

  /**
   * Collects the preceding siblings and their descendants, in reverse order
   * @param nod  Context node
   * @param test  Name node
   * @param temp  Temporal result to be returned
   * @throws ParseException
   */

  public static void leftSiblings(Node nod, NodeTest test, LinkedList temp)
      throws ParseException {
    if (nod.getNodeType() != Node.ATTRIBUTE_NODE) {
      Node t = nod.getPreviousSibling();

      if (t == null) {
        return;
      }

      // Each preceding sibling's subtree is added in reverse order, so the combined list runs
      // backwards through the document.
      descenorsRev(temp, t, test);
      while (true) {
        t = t.getPreviousSibling();

        if (t == null) {
          return;
        }
        descenorsRev(temp, t, test);
      }
    }

  }

  /**
   * Returns the Namespace result (needs work)
   * @param nod  Context node
   * @param name  Name node
   * @return  Namespace result
   */

  public static LinkedList namespc(Node nod, NodeTest name) throws ParseException {
    LinkedList temp = new LinkedList();
    if (nod.getNodeType() == Node.ELEMENT_NODE) {
      NodeList t = nod.getChildNodes();
      for (int i = 0; i < t.getLength(); i++) {
        // Only child nodes accepted by Funct.checkname are candidates.
        if (Funct.checkname(t.item(i))) {
          if (Name.nodeTEval(name, t.item(i))) {
            temp.add(t.item(i));
          }
        }
      }
    }
    return temp;
  }
}
