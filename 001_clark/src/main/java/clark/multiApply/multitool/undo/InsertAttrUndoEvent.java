/*
 * Restores attribute attrName on each recorded element to its value before an attribute insertion.
 * A recorded null old value means the attribute was absent, so it is removed; otherwise the old
 * value is set back. Elements that currently lack the attribute are skipped.
 */
package clark.multiApply.multitool.undo;

import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Used for undo of insertAttribute command
 */
public class InsertAttrUndoEvent {

  Vector values;
  Vector parents;
  String attrName;

  public InsertAttrUndoEvent(String name) {
    parents = new Vector();
    values = new Vector();
    attrName = name;
  }

  public void addEntry(Element el, String oldValue) {
    parents.add(el);
    values.add(oldValue);
  }

  public void recoverNodes() {
    for (int i = 0; i < parents.size(); i++) {
      Element parent = (Element)parents.get(i);
      Attr attr = parent.getAttributeNode(attrName);
      if (attr != null)
        if (values.get(i) == null)
          parent.removeAttribute(attrName);
        else
          attr.setValue((String)values.get(i));
    }
  }
}
