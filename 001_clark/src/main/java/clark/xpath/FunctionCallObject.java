/*
 * Represents a function call in the XPath expression tree as a function code plus one subtree per
 * argument. eval evaluates every argument against the same context node, then passes the function
 * code and the resulting values to Executor.execute. getReturnType groups the known codes into
 * number, node list, string or boolean results. toXML and restoreText both write the decoded
 * function name followed by each argument's own output.
 */
package clark.xpath;

import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Node;

public class FunctionCallObject extends GeneralNode implements Serializable {

  /**
   * Function code: Defs.decodeFunctionName turns it into text for toXML and restoreText, and
   * getReturnType switches on it.
   */
  private short        name;

  /**
   * One slot per argument, sized from the constructor's arity. Slots stay null until setArgument
   * fills them, and eval, toXML and restoreText dereference every slot, so all of them must be set
   * first.
   */
  private GeneralNode[] arguments;


  public FunctionCallObject(short name_, short arity) {

    name = name_;

    arguments = new GeneralNode[arity];
  }


  /**
   * The index must be below the arity given to the constructor, because the array never grows.
   */
  public void setArgument(short index, GeneralNode argument) {

    arguments[index] = argument;
  }


  public short getName() {

    return name;
  }


  public short getArity() {

    // Arity is the fixed array length, so unfilled slots still count.
    return (short) arguments.length;
  }


  public GeneralNode[] getArguments() {

    return arguments;
  }


  @Override
  public short getNodeType() {

    return 16;
  }


  @Override
  public AtomicObject eval(Node context) throws ParseException {

    AtomicObject[] args = new AtomicObject[arguments.length];

    // Arguments are evaluated left to right against the same context before the call, so the
    // executor receives values rather than subtrees.
    for (int i = 0; i < arguments.length; i++) {
      args[i] = arguments[i].eval(context);
    }

    AtomicObject ao = Executor.execute(name, args, context);

    if (debugger != null) {
      // The debugger records the result value only after execution has succeeded.
      debugger.record(ao.getTarget(), this, context);
    }

    return ao;
  }


  @Override
  public boolean checkNodeListResult() {

    // This is true only for codes in the node-list group (type 1), and false for unknown codes,
    // which return -1.
    return getReturnType() == 1;
  }


  @Override
  public short getReturnType() {

    // select return type according to function code
    switch (name) {
    // number
    case 1:
    case 2:
    case 3:
    case 18:
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 50:
    case 51:
    case 54:
    case 55:
    case 56:
    case 57:
    case 58:
    case 59:
    case 60:
    case 61:
    case 62:
    case 63:
    case 64:
    case 65:
    case 66:
    case 103:
    case 104:
    case 109:
    case 120:
    case 132:
      return 3;

    // node list
    case 4:
    case 52:
    case 53:
    case 80:
    case 81:
    case 82:
    case 84:
    case 85:
    case 88:
    case 89:
    case 130:
    case 140:
      return 1;

    // string
    case 5:
    case 6:
    case 7:
    case 11:
    case 12:
    case 15:
    case 16:
    case 17:
    case 19:
    case 20:
    case 86:
    case 100:
    case 101:
    case 102:
    case 106:
    case 107:
    case 110:
    case 121:
    case 131:
      return 4;

    // boolean
    case 13:
    case 14:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 83:
    case 87:
    case 105:
    case 108:
    case 133:
      return 2;

    default:
      return -1;
    }
  }


  @Override
  public String toXML() {

    String result = "<function name=\"" + Defs.decodeFunctionName(name) + "\">\n";

    if (arguments != null) {
      for (int i = 0; i < arguments.length; i++)
        result += arguments[i].toXML();
    }
    result += "</function>\n";
    return result;
  }


  @Override
  public void restoreText(Vector buffer, StringBuffer buff, int depth) {

    // The start offset is taken before the name is written, so the recorded span covers name,
    // parentheses and arguments. For example, two arguments a and b give name(a, b). Each argument
    // records its own span one level deeper.
    int start = buff.length();

    buff.append(Defs.decodeFunctionName(name) + "(");

    if (arguments != null) {
      for (int i = 0; i < arguments.length; i++) {
        arguments[i].restoreText(buffer, buff, (depth + 1));
        // The comma is written only between arguments, never after the last one.
        if (i < arguments.length - 1)
          buff.append(", ");
      }
    }
    buff.append(')');

    if (buffer != null)
      buffer.add(new DebugState(start, buff.length(), this, depth));
  }

}
