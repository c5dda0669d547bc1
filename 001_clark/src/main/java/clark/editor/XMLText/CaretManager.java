/*
 * Moves the caret out of markup positions in the XML text pane. keyPressed records the last key,
 * and stateChanged uses it to decide whether a caret jump lands on the left or right edge of a
 * tag, an attribute run or a comment delimiter. The new position comes from the PosTree node under
 * the caret and the styled leaf elements of the document. Selections are extended with moveDot
 * rather than collapsed. getAttributeForText separately finds which attribute in a tag's text
 * contains a given offset.
 */
package clark.editor.XMLText;

import clark.common.ClarkRuntime;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Caret;
import javax.swing.text.Element;

import org.w3c.dom.Node;

public class CaretManager implements ChangeListener, KeyListener {

  public Caret m_caret;
  /**
   * Acts as both a re-entry guard and an on/off switch; setDot and moveDot inside stateChanged
   * fire change events again, which this flag makes the handler skip.
   */
  public boolean m_processCaret;
  public XMLTextDocument text;
  private int m_keyCode;
  private Node lastNode = null;

  public CaretManager(XMLTextPane parent) {
    m_processCaret = true;
    m_caret = parent.getCaret();
    m_caret.addChangeListener(this);
    parent.addKeyListener(this);

    text = (XMLTextDocument)parent.getDocument();
  }

  public void stateChanged(ChangeEvent e) {
    if (!m_processCaret) return;
    m_processCaret = false;
    int validPosition = -1;
    int position = m_caret.getDot();
    int direction;

    // Direction 0 means left (UP or LEFT was the last key), and 1 means right for any other key.
    if (m_keyCode == KeyEvent.VK_UP || m_keyCode == KeyEvent.VK_LEFT)
      direction = 0;
    else
      direction = 1;

    PosTree current = PosTree.getPosTree(text.posTree, position);
    if (current == null) {
      ClarkRuntime.getRuntime().logMessage("In caret null");
      m_processCaret = true;
      return;
    }

    switch (current.node.getNodeType()) {
        case Node.ELEMENT_NODE:

          // The caret sits inside a tag, not on its opening edge or on the closing tag's edge.
          // Within the opening tag, or anywhere in a single tag, getValidPosInOpen decides. Inside
          // a closing tag it jumps to the closing tag's start when moving left or to its end when
          // moving right.
          if (current.getOpenStart()!=position && (current.single || current.getCloseStart()!=position)) {
            if (direction == 0) {
              if (current.single || position <= current.getOpenEnd())
                validPosition = getValidPosInOpen( position, current, direction);
              else
                validPosition = current.getCloseStart();
            } else {
              if (current.single || position < current.getCloseStart())
                validPosition = getValidPosInOpen( position, current, direction);
              else
                validPosition = current.getCloseEnd();
            }
          }
          break;

        case Node.COMMENT_NODE:

          // keep the caret out of the comment delimiters
          if (current.getOpenStart()==position) {
            // already at the start of the comment
          } else if (current.getOpenStart() + 4 > position) {
            // The offsets 4 and 3 are the lengths of "<!--" and "-->". Inside the opener the caret
            // goes to the comment start (left) or just past "<!--" (right).
            validPosition = current.getOpenStart() + direction * 4;
          } else {
            if (current.getCloseEnd()-3 < position)
             validPosition = current.getCloseEnd()-3 + direction * 3;
          }
          break;

        default:

    }

    if (validPosition > -1) {  // moving position
      // With a selection, the stored key is reset to LEFT when the selection starts at the old
      // caret position and to RIGHT otherwise, which affects the next direction and isMovingLeft.
      if ((text.parent.getSelectionStart() != text.parent.getSelectionEnd())) { // selection to rejump
        if (text.parent.getSelectionStart() == position)
          m_keyCode = KeyEvent.VK_LEFT;
        else
          m_keyCode = KeyEvent.VK_RIGHT;
      }
      // When a mark differs from the dot, moveDot extends the selection; otherwise setDot moves
      // the caret.
      if (m_caret.getMark() != m_caret.getDot()) {
        m_caret.moveDot(validPosition);
      } else {
        m_caret.setDot(validPosition);
      }
    }

    m_processCaret = true;

  }

  public void keyTyped(KeyEvent e) {}

  public void keyPressed(KeyEvent e) {
    m_keyCode = e.getKeyCode();
  }

  public void keyReleased(KeyEvent e) {}

  public void setActive(boolean enabled) {
    m_processCaret = enabled;
  }

  public boolean isMovingLeft() {
    return (m_keyCode == KeyEvent.VK_UP || m_keyCode == KeyEvent.VK_LEFT);
  }

  /**
   * Returns -1 when no jump is needed. With no attributes, the caret snaps to the tag start (left)
   * or end (right), where a single tag ends at its close end. Otherwise, a caret inside a run
   * whose style defines "T" snaps to that run's end or start, clamped to the tag bounds.
   */
  private int getValidPosInOpen(int pos, PosTree posNode, int dir) {

    int oEnd;
    int oStart;

    oEnd = posNode.single? posNode.getCloseEnd() : posNode.getOpenEnd();
    oStart = posNode.getOpenStart();


    if (posNode.node.getAttributes().getLength() == 0)
      return getABorder(oStart, oEnd, dir);


    Element el = text.getParagraphElement(pos);
    el = el.getElement(el.getElementIndex(pos));

    if (el.getAttributes().isDefined("T") &&
        (pos != el.getStartOffset())) {
      if (dir == 1) {
             int valPos = el.getEndOffset();
             if (valPos > oEnd)
               return oEnd;

             return valPos;
           } else {
             int valPos = el.getStartOffset();
             if (valPos < oStart)
               return oStart;

             return valPos;
           }
         }

    return -1;
  }

  /**
   * offs is the index just after `="`. For `<a x="1">`, offs is 6, the last space before 5 is at
   * 2, and the name is substring(3,4), which is "x".
   */
  private static String getAttrName(String text, int offs) {
    int nameStart = text.lastIndexOf(" ", offs-1) + 1;
    return text.substring(nameStart, offs-2);
  }

  private int getABorder(int oStart, int oEnd, int dir) {
    return (dir==0? oStart : oEnd);
  }

  /**
   * Returns {name start, value start, value length} relative to the opening tag, or null when the
   * node has no attributes or none is found. It steps from one `="` to the next until offs lies
   * within or before the current value. For `<a x="1">` with relative offs 6, the result is
   * {3,6,1}.
   */
  public static int[] getAttributeForText(String tagContent,
                                             PosTree posNode, int offs) {
      if (posNode.node.getAttributes().getLength() == 0)
        return null;

      offs = offs - posNode.getOpenStart();

      int i = tagContent.indexOf('<');
      i = tagContent.indexOf('=', i) + 2; // following =" and name
      // indexOf gives -1 when there is no '=', so the +2 makes i equal 1.
      if (i == 1)               // not found
        return null;
      String attrName = getAttrName(tagContent, i);
      int attrVal = ((org.w3c.dom.Element)posNode.node).getAttribute(attrName).length();

      while (offs > (i + attrVal)) {
        i = tagContent.indexOf('=', i + attrVal) + 2; // following =" and name
        if (i == 1)             // not found
          return null;
        attrName = getAttrName(tagContent, i);
        attrVal = ((org.w3c.dom.Element)posNode.node).getAttribute(attrName).
            length();
      }

      int[] result = new int[3];
      result[0] = i - attrName.length() - 2;
      result[1] = i;
      result[2] = attrVal;

      return result;

    }


}
