package clark.loader.rtf;

import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class containing some usefull methods related to RTF engine. */
public class RTFUtils {

  /** index of current position in file!!!. */
  static int index;

  /**
   * correct rtf xml format so that tags are properly nested.
   *
   * @param data
   *            xml to be corrected
   * @return corrected xml string
   * @throws Exception
   *             invalid format
   */
  public static String correctXML(String data) throws Exception {
    // State lives in the static index, so concurrent calls interfere.
    if (data.trim().length() == 0)
      return "";
    StringBuffer ready = new StringBuffer(data.length());
    Stack tagStack = new Stack();
    // The root div starts open, so text before any tag gets a paragraph inside it.
    tagStack.push("div");
    index = 0;

    ready.append("<body><div>");
    //skip white chars in the beggining of document
    while (data.charAt(index) == ' ' || data.charAt(index) == '\n' || data.charAt(index) == '\t' || data.charAt(index) == '\r') {
      index++;
    }

    while (index < data.length()) {
      char vyst = data.charAt(index);
      if (vyst != '<') {
        if (tagStack.size() == 0) {
          tagStack.push("div");
          ready.append("<div>");
        }
        // Text must always sit in a p; right under a div a p is opened first.
        if (((String) tagStack.peek()).equals("div")) {
          tagStack.push("p");
          ready.append("<p>");
        }

        ready.append(vyst);
        index++;
        continue;
      }
      index++;
      String tag = readTag(data);
      if (tag.equals("p")) {
        insertPara(tagStack, ready);
        continue;
      }
      if (tag.equals("/p")) {
        insertCloseTag(tagStack, "p", false, ready);
        continue;
      }
      if (tag.equals("/div")) {
        insertCloseTag(tagStack, "div", false, ready);
        continue;
      }
      if (tag.equals("head")) {
        insertHeadTrail(tagStack, "head", ready);
        continue;
      }
      if (tag.equals("/head")) {
        insertCloseTag(tagStack, "head", false, ready);
        continue;
      }
      if (tag.equals("trailer")) {
        insertHeadTrail(tagStack, "trailer", ready);
        continue;
      }
      if (tag.equals("/trailer")) {
        insertCloseTag(tagStack, "trailer", false, ready);
        continue;
      }

      // Empty-element tags such as <lb/> go through unchanged and touch no stack.
      if (tag.endsWith("/")) { //comment tag that there is no close tag(example <lb/>)
        ready.append('<').append(tag).append('>');
        continue;
      }
      if (tag.startsWith("/")) {
        // Closing an inline tag that is not on top closes the tags above it and reopens them, so
        // the output stays nested.
        insertCloseTag(tagStack, tag.substring(1), true, ready);
        continue;
      }
      if (tagStack.size() == 0) {
        ready.append("<div>");
        tagStack.push("div");
      }
      // Inline formatting opened right under a div gets a paragraph first.
      if (((String) tagStack.peek()).equals("div")
          && (tag.equals("bold") || tag.equals("italics") || tag.equals("underlined"))) {
        ready.append("<p>");
        tagStack.push("p");
      }

      ready.append('<').append(tag).append('>');
      tagStack.push(tag);
    }
    // Closes all that is still open, innermost first, so the output is well-formed.
    while (tagStack.size() > 0)
      ready.append('<').append('/').append(tagStack.pop()).append('>');

    return ready.append("</body>").toString();
  }

  /**
   * read tag from current position.
   *
   * @param data
   *            data of file to read
   * @return name of read tag
   * @throws Exception
   *             invalid format of file
   */
  private static String readTag(String data) throws Exception {
    String result = "";
    while (index < data.length()) {
      char vyst = data.charAt(index);
      if (vyst == '>') { //tag end
        index++;
        return result;
      }
      result += vyst;
      index++;
    }
    throw new Exception("Unexpected end of file!(RTFUtils)");
  }

  /**
   * insert head or trailer tag, reopening the closed formatting tags inside it.
   *
   * @param tags
   *            opened tags
   * @param headfoot
   *            name of tag to insert
   * @param ready
   *            string buffer to process
   */
  private static void insertHeadTrail(Stack tags, String headfoot, StringBuffer ready) {
    //close all pairs
    Stack smallSt = new Stack();
    // Closes everything down to the nearest div; formatting tags are kept for reopening, p is not.
    // The stack must contain a div or peek fails on an empty stack.
    if (tags.size() == 0) {
      tags.push("div");
      ready.append("<div>");
    }
    while (!((String) tags.peek()).equals("div")) {
      String topEl = (String) tags.pop();
      ready.append('<').append('/').append(topEl).append('>');
      if (!topEl.equals("p"))
        smallSt.push(topEl);
    }
    ready.append('<').append(headfoot).append('>');
    tags.push(headfoot);
    while (smallSt.size() > 0) {
      String ttag = (String) smallSt.pop();
      ready.append('<').append(ttag).append('>');
      tags.push(ttag);
    }
  }

  /**
   * insert new paragraph, or a line break inside head or trailer.
   *
   * @param tags
   *            opened tags
   * @param ready
   *            string buffer to process
   */
  private static void insertPara(Stack tags, StringBuffer ready) {
    //return if in header or footer
    if (tags.search("head") != -1 || tags.search("trailer") != -1) {
      // Paragraph breaks in head and trailer become line breaks, so no p nests inside them.
      ready.append("<lb/>");
      return;
    }
    //close all pairs
    Stack smallSt = new Stack();
    // Paragraph breaks close every tag above the div, including p, then reopen the formatting
    // tags in the same order inside the new paragraph.
    if (tags.size() == 0) {
      tags.push("div");
      ready.append("<div>");
    }
    while (!((String) tags.peek()).equals("div")) {
      String topEl = (String) tags.pop();
      ready.append('<').append('/').append(topEl).append('>');
      if (!topEl.equals("p"))
        smallSt.push(topEl);
    }
    ready.append("<p>");
    tags.push("p");
    while (smallSt.size() > 0) {
      String ttag = (String) smallSt.pop();
      ready.append('<').append(ttag).append('>');
      tags.push(ttag);
    }
  }

  /**
   * insert close tag after this tag specified by stack.
   *
   * @param tags
   *            stack of opened tags
   * @param tag
   *            name of tag to be closed
   * @param transperant
   *            try to create transperant tags(reinsert tags that are not transperant)
   * @param ready
   *            StringBuffer of outdata
   */
  private static void insertCloseTag(Stack tags, String tag, boolean transperant, StringBuffer ready) {

    // A close tag with no open match is dropped, e.g. a stray "</p>".
    if (tags.search(tag) == -1)
      return;
    Stack smallSt = null;
    if (transperant)
      smallSt = new Stack();
    String topEl;
    do {
      topEl = (String) tags.pop();
      ready.append('<').append('/').append(topEl).append('>');
      if (transperant)
        smallSt.push(topEl);
    } while (!topEl.equals(tag));
    if (transperant) {
      // Removes the closed tag itself so only the tags above it are reopened.
      smallSt.pop();
      while (smallSt.size() > 0) {
        String ttag = (String) smallSt.pop();
        ready.append('<').append(ttag).append('>');
        tags.push(ttag);
      }
    }
  }

  /**
   * Remove empty tags (except lb) from specified structure, starting from root.
   * Find through whole document structure.
   *
   * @param root
   *            root xml node
   */
  public static void cleanGarbage(Node root) {
    NodeList childs = root.getChildNodes();
    // Children are cleaned first, so an element emptied by this pass is removed from its parent as
    // well.
    for (int i = 0; i < childs.getLength(); i++) {
      if (childs.item(i).getNodeType() == Node.ELEMENT_NODE) {
        cleanGarbage(childs.item(i));
      }
    }

    for (int i = 0; i < childs.getLength(); i++) {
      Node child = childs.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if (child.getChildNodes().getLength() == 0) {
        if (!child.getNodeName().equals("lb")) {
          root.removeChild(child);
          // The list is read again (the DOM's lists are copies) and the index steps back so the
          // next sibling is not skipped.
          childs = root.getChildNodes();
          i--;
        }
      }
    }
  }

  /**
   * rename formatting tags (bold, italics, underlined) to hi with rend attribute.
   *
   * @param parent
   *            current parent node
   */
  public static void renameTags(Element parent) {
    NodeList childs = parent.getChildNodes();
    LinkedList nextChilds = new LinkedList();
    for (int i = 0; i < childs.getLength(); i++) {
      if (childs.item(i).getNodeType() == Node.ELEMENT_NODE) {
        Element el = (Element) childs.item(i);
        if (el.getNodeName().equals("bold")) {
          // Renamed elements are collected first and descended after the loop, so no renaming
          // happens during the child walk.
          nextChilds.add(renameNode(parent, el, "Bold"));
        } else if (el.getNodeName().equals("italics")) {
          nextChilds.add(renameNode(parent, el, "Italics"));
        } else if (el.getNodeName().equals("underlined")) {
          nextChilds.add(renameNode(parent, el, "Underlined"));
        } else
          nextChilds.add(el);
      }
    }
    ListIterator it = nextChilds.listIterator();
    while (it.hasNext())
      renameTags((Element) it.next());
  }

  /**
   * rename single node to hi, set rend attribute.
   *
   * @param parent
   *            parent of node
   * @param el
   *            element to rename
   * @param attrVal
   *            value of rend attribute
   * @return renamed node
   */
  private static Element renameNode(Element parent, Element el, String attrVal) {
    // DOM renameNode may return a new node instead of renaming in place; the original el is what
    // gets the attribute and is returned.
    el.getOwnerDocument().renameNode(el, "", "hi");
    el.setAttribute("rend", attrVal);
    return el;
  }

  /**
   * move heads to the beginning and trailers to the end of their divs.
   *
   * @param root
   *            node to be corrected
   */
  public static void correctHeaders(Node root) {
    LinkedList divs = MainXPath.processXPath("//div", root);

    ListIterator iterD = divs.listIterator();
    while (iterD.hasNext()) {
      Node divNode = (Node) iterD.next();

      //head
      LinkedList heads = MainXPath.processXPath("head", divNode);
      ListIterator it = heads.listIterator();
      while (it.hasNext()) {
        Node headTmp = divNode.removeChild((Node) it.next());
        // Each head is moved to the front in list order, so several heads end up in reverse order.
        divNode.insertBefore(headTmp, divNode.getFirstChild());
      }
      //trailer
      LinkedList trailers = MainXPath.processXPath("trailer", divNode);
      ListIterator it1 = trailers.listIterator();
      while (it1.hasNext()) {
        Node trailerTmp = divNode.removeChild((Node) it1.next());
        // Trailers are appended in list order, so their order is kept at the end of the div.
        divNode.appendChild(trailerTmp);
      }
    }
  }
}
