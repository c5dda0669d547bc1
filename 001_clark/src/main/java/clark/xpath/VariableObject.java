/*
 * Expression node for a variable reference that stores only the name. eval and getReturnType both
 * look the name up in the shared Environment singleton each time they are called, so value and
 * type follow the environment's current state.
 */
package clark.xpath;

import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Node;

public class VariableObject extends GeneralNode implements Serializable {
  private String varName;

  public VariableObject(String name) {
    varName = name;
  }

  public short getNodeType() {
    return 18;
  }

  public AtomicObject eval(Node context) throws ParseException {
    AtomicObject ao = Environment.getEnvironment().getVariable(varName);
    if  (debugger != null) debugger.record(ao.getTarget(), this, context);
    return ao;
  }

  public boolean checkNodeListResult() {
    // Reports a node-list result only when the environment gives the variable type 1.
    return (getReturnType() == 1);
  }

  public short getReturnType() {
    return Environment.getEnvironment().getVarType(varName);
  }

  protected String getVarName() {
    return varName;
  }

  public String toXML() {
    return "<var name=\"" + varName + "\"/>";
  }
  
  public void restoreText(Vector buffer, StringBuffer buff, int depth) {
    int start = buff.length();
    // Restores the reference as "$" plus the name. The recorded span starts before the "$".
    buff.append("$" + varName);
    if (buffer != null) buffer.add(new DebugState(start, buff.length(), this, depth));
  }
}
