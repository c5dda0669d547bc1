/*
 * Expression node that negates its single argument. eval converts a non-number argument result to
 * a number, then returns a new number object holding zero minus that value, so "5" gives -5.0. If
 * a debugger is attached, it records the result.
 */
package clark.xpath;

import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Node;

public class UnaryObject extends GeneralNode implements Serializable {
  private short operation;
  private GeneralNode argument;

  public UnaryObject(short op, GeneralNode arg) {
    operation = op;
    argument = arg;
  }

  public short getNodeType() {
    return operation;
  }

  public AtomicObject eval(Node context) throws ParseException {
    AtomicObject result = argument.eval(context);
    // The conversion rewrites the argument's returned object in place through setType and
    // setTarget.
    if (result.getType() != 3) {
      Double resultNumber = NumberFunctions.getNumber(result);
      result.setType((short) 3);
      result.setTarget(resultNumber);
    }
    AtomicObject ao = new AtomicObject((short) 3, new Double(0 - ((Double) result.getTarget()).doubleValue()));
    if  (debugger != null) debugger.record(ao.getTarget(), this, context);
    return ao;
  }

  public boolean checkNodeListResult() {
    return false;
  }

  public short getReturnType() {
    return 3;
  }

  public String toXML() {
    return "<unary op=\"" + Defs.decodeOperator(operation) + "\">\n" + argument.toXML() + "</unary>\n";
  }
  
  /**
   * Writes the operator text, then the argument one level deeper. When a buffer is given, it
   * records the span covering both.
   */
  public void restoreText(Vector buffer, StringBuffer buff, int depth) {
    int start = buff.length();
    buff.append(Defs.decodeOperator(operation));
    argument.restoreText(buffer, buff, depth + 1);
    if (buffer != null) buffer.add(new DebugState(start, buff.length(), this, depth));
  }
}
