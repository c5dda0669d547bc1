/*
 * Holds one evaluated XPath value as a short type code (1 node-set, 2 boolean, 3 number, 4 string)
 * plus its payload object. eval returns the object itself, so a constant can sit in an expression
 * tree like any other node. restoreText writes the value back as expression text and logs its span
 * for the debugger.
 */
package clark.xpath;

import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Atomic type objects (objects with basic type numeric, boolean, string or node-set)
 */
public class AtomicObject extends GeneralNode implements Serializable {

  private short type;

  private Object target;

  public AtomicObject(short nType, Object nTarget) {
    type = nType;
    target = nTarget;
  }

  public short getType() {
    return type;
  }

  public short getNodeType() {
    return (17);
  }

  public Object getTarget() {
    return target;
  }

  public void setType(short newType) {
    type = newType;
  }

  public void setTarget(Object newTarget) {
    target = newTarget;
  }

  public AtomicObject eval(Node context) throws ParseException {
    if (debugger != null) {
      debugger.record(target, this, context);
    }
    return this;
  }

  public boolean checkNodeListResult() {
    // Only the node-set code 1 counts as a node list.
    if (type == 1) {
      return true;
    }
    return false;
  }

  public short getReturnType() {
    return type;
  }

  public String toXML() {
    switch (type) {
    case 2:
      return "<boolean>" + target.toString() + "</boolean>\n";
    case 3:
      return "<number>" + target.toString() + "</number>\n";
    case 4:
      return "<string>" + target.toString() + "</string>\n";
    default: // node-set
      return "<node-set>" + target.toString() + "</node-set>\n";
    }
  }

  public void restoreText(Vector buffer, StringBuffer buff, int depth) {
    int start = buff.length();
    switch (type) {
    case 2:
      buff.append(target.toString() + "()");
      break;
    case 3:
      Double num = (Double) target;
      // Whole numbers print without a fraction, so 3.0 becomes "3", while 2.5 stays "2.5".
      if (num.intValue() == num.doubleValue()) {
        buff.append("" + num.intValue());
      } else {
        buff.append(target.toString());
      }
      break;
    case 4:
      buff.append("\"" + target.toString() + "\"");
      break;
    // Node-sets have no textual form, so nothing is appended and no debug span is recorded.
    default:
      return;
    }
    if (buffer != null) {
      buffer.add(new DebugState(start, buff.length(), this, depth));
    }
  }

  public String toString() {
    return target.toString();
  }

}
