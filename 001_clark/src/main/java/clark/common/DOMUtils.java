/*
 * Static helpers over W3C DOM nodes: testing whether a node is still attached to a document,
 * stepping through document order, building root-to-node paths and reducing child lists to content
 * words. These words are element names, "#PCDATA" and "#COMM". An attribute is replaced by its
 * owner element, since a DOM Attr has no parent. The spacing checks combine per-element flags from
 * a FeatureSelectorManager with the whitespace at the edges of neighbouring text.
 */
package clark.common;

import clark.tokenizer.FeatureSelectorManager;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class DOMUtils {
  /**
   * A node counts as alive only when the walk up its parents reaches a Document; a detached
   * subtree, or an attribute with no owner, gives false.
   */
  public static boolean isAlive(Node node) {
    if (node != null && node.getNodeType() == Node.ATTRIBUTE_NODE)
      node = ((Attr) node).getOwnerElement();
    if (node == null) {
      return false;
    } else {
      for (; node.getParentNode() != null; node = node.getParentNode());
      return node.getNodeType() == Node.DOCUMENT_NODE;
    }
  }

  public static void clearDeadNodes(LinkedList ll) {
    for (ListIterator it = ll.listIterator(); it.hasNext(); )
      if (!isAlive((Node) it.next()))
        it.remove();
  }

  /**
   * Matches when child is refNode itself or an ancestor of it; a Document refNode never matches.
   */
  public static boolean isDescendant(Node child, Node refNode) {
    while (child.getNodeType() != Node.DOCUMENT_NODE) {
      if (child == refNode)
        return true;
      else if (child.getNodeType() == Node.ATTRIBUTE_NODE)
        child = ((Attr) child).getOwnerElement();
      else
        child = child.getParentNode();
    }
    return false;
  }

  public static LinkedList<Node> pickChildren(Node parent) {
    if (parent == null)
      return null;
    LinkedList<Node> ans = new LinkedList<Node>();
    Node node = parent.getFirstChild();
    while (node != null) {
      ans.add(node);
      node = node.getNextSibling();
    }
    return ans;
  }

  /**
   * Prefers the previous sibling, then the next, then the parent.
   */
  public static Node findClosestNode(Node ref) {
    if (ref.getNodeType() == Node.ATTRIBUTE_NODE)
      return ((Attr) ref).getOwnerElement();
    Node saveSelect = ref.getPreviousSibling();
    if (saveSelect == null)
      saveSelect = ref.getNextSibling();
    if (saveSelect == null)
      saveSelect = ref.getParentNode();
    return saveSelect;
  }

  /**
   * For an attached node the first item is the Document and the last is the node itself.
   */
  public static Object[] getPath(Node last) {
    if (last == null)
      return null;

    if (last.getNodeType() == Node.ATTRIBUTE_NODE)
      last = ((Attr) last).getOwnerElement();
    LinkedList ans = new LinkedList();
    ans.addFirst(last);
    last = last.getParentNode();
    while (last != null) {
      ans.addFirst(last);
      last = last.getParentNode();
    }
    return ans.toArray();
  }

  /**
   * Example: for <a><b><c/></b><d/></a> and ref d, the result is c.
   */
  public static Node findPrecedingNode(Node ref) {
    if (ref.getPreviousSibling() == null)
      return ref.getParentNode();
    ref = ref.getPreviousSibling();
    while (ref.getLastChild() != null)
      ref = ref.getLastChild();
    return ref;
  }

  /**
   * Climbs no higher than the document element; if nothing follows, ref itself is returned.
   */
  public static Node findFollowingNode(Node ref) {
    if (ref.getFirstChild() != null)
      return ref.getFirstChild();
    Node node = ref;
    while (node.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
      if (node.getNextSibling() != null)
        return node.getNextSibling();
      node = node.getParentNode();
    }
    return ref;
  }

  /**
   * Keeps non-String items and drops every String except "#PCDATA", collapsing repeats of it: [n,
   * "#PCDATA", "#COMM", "#PCDATA"] becomes [n, "#PCDATA"].
   */
  public static List normalizeList(List original) {
    LinkedList ll = new LinkedList();
    Object obj;
    for (ListIterator it = original.listIterator(); it.hasNext();) {
      obj = it.next();
      if (!(obj instanceof String)) {
        ll.add(obj);
      } else if (!obj.equals("#COMM")) {
        if (obj.equals("#PCDATA")) {
          if (ll.size() == 0 || !ll.getLast().equals("#PCDATA"))
            ll.add(obj);
        }
      }
    }
    return ll;
  }

  public static LinkedList<String> makeWord(LinkedList<Object> ch) {
    return makeWord(ch, false);
  }

  /**
   * Non-Node items and other node types are skipped. With norm the comments are omitted, so text
   * on both sides of a comment also merges: [p, text, comment, text] gives [p, #PCDATA].
   */
  public static LinkedList<String> makeWord(LinkedList<?> ch, boolean norm) {
    LinkedList<String> ll = new LinkedList<String>();
    for (Object obj : ch) {
      if ((obj instanceof Node) == false)
        continue;
      Node c = (Node)obj;
      switch (c.getNodeType()) {
        case Node.ELEMENT_NODE:
          ll.add(c.getNodeName());
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          // when normalizing, consecutive text nodes collapse into one #PCDATA
          if (norm && ll.size() != 0 && ll.getLast().equals("#PCDATA"))
            continue;
          ll.add("#PCDATA");
          break;
        case Node.COMMENT_NODE:
          if (!norm)
            ll.add("#COMM");
          break;
      }
    }
    return ll;
  }

  /**
   * Walks back past comments and returns the earliest text in the run before an element, or that
   * element if no text was seen; with siblings [e, t1, c, t2] and t2, it returns t1.
   */
  public static Node findLeading(Node refNode) {
    if (refNode.getNodeType() == Node.ELEMENT_NODE)
      return refNode;
    Node lastText = null;
    for (Node ref = refNode; ref != null; ref = ref.getPreviousSibling())
      switch(ref.getNodeType()) {
      case Node.ELEMENT_NODE: return (lastText != null)? lastText: ref;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE: lastText = ref; break;
      case Node.COMMENT_NODE: break;
      }
    return (lastText != null)? lastText: refNode;
  }

  /**
   * True when the first child is a text node whose value does not end with a space.
   */
  public static boolean isFirstChildTextNode(Node xmlNode) {
    Node firstChild = xmlNode.getFirstChild();
    if (firstChild != null) {
        if (firstChild.getNodeType() == Node.TEXT_NODE
           && !firstChild.getNodeValue().endsWith(" ")) {
            return true;
        }
    }
    return false;
  }


  /**
   * True when the last child is a text node whose value does not begin with a space.
   */
  public static boolean isLastChildTextNode(Node xmlNode) {
    Node lastChild = xmlNode.getLastChild();

    if (lastChild != null) {
        if (lastChild.getNodeType() == Node.TEXT_NODE
           && !lastChild.getNodeValue().startsWith(" ")) {
            return true;
        }
    }
    return false;
  }


  /**
   * True only when the model flags the name and the previous sibling is text that does not already
   * end with a space.
   */
  public static boolean haveToInsertBeforeSpace(Node xmlNode, FeatureSelectorManager model) {
    String nodeName = xmlNode.getNodeName();
    if (model.getBefore(nodeName)) {
        Node pNode = xmlNode.getPreviousSibling();
        if (pNode != null && pNode.getNodeType() == Node.TEXT_NODE) {
            String nodeValue = pNode.getNodeValue();
            if (nodeValue.endsWith(" ")) {
                return false;
            } else {
                return true;
            }
        }
    }
    return false;
  }


  /**
   * Mirrors the check above for the next sibling and a leading space.
   */
  public static boolean haveToInsertAfterSpace(Node xmlNode, FeatureSelectorManager model) {
    String nodeName = xmlNode.getNodeName();
    if (model.getAfter(nodeName)) {
        Node nNode = xmlNode.getNextSibling();
        if(nNode != null && nNode.getNodeType() == Node.TEXT_NODE) {
            String nodeValue = nNode.getNodeValue();
            if (nodeValue.startsWith(" ")) {
                return false;
            } else {
                return true;
            }
        }
    }
    return false;
  }


  /**
   * Looks only at the preceding sibling, matched against selectedNodes with equals.
   */
  public static boolean deleteNextNode(Node xmlNode, LinkedList selectedNodes) {
    Node pNode = xmlNode.getPreviousSibling();
    if (pNode != null) {
        if (pNode.getNodeType() == Node.TEXT_NODE) {
            if (selectedNodes.indexOf(pNode) != -1) {
                return true;
            }
        }
    }
    return false;
  }
}
