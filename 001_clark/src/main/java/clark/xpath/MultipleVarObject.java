package clark.xpath;

import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * An object used internally to link XPath expression together with its local
 * variable bindings. Each binding is evaluated in a new environment generation
 * before the main expression, and the generation is removed afterwards.
 *
 * Its text form is a sequence of bindings followed by the main expression:
 *
 * <pre>
 * {name:=expression}...{name:=expression}mainExpression
 * </pre>
 *
 */

public class MultipleVarObject extends GeneralNode implements Serializable {

  /**
   * bindings[0] holds the names and bindings[1] the expressions. Index i in one list pairs with
   * index i in the other, and the constructor requires equal sizes.
   */
  private Vector[]    bindings;

  private GeneralNode mainExpression;


  public MultipleVarObject(Vector varNames, Vector xpaths, GeneralNode mainExpr) {

    if (varNames.size() != xpaths.size())
      throw new ParseException("Invalid MultipleVarObject!");

    bindings = new Vector[2];
    bindings[0] = varNames;
    bindings[1] = xpaths;

    mainExpression = mainExpr;
  }


  @Override
  public short getNodeType() {

    return 19;
  }


  @Override
  public AtomicObject eval(Node context) throws ParseException {

    Environment env = Environment.getEnvironment();

    int gen = env.createGeneration();

    for (int i = 0; i < bindings[0].size(); i++) {
      // Bindings are set and evaluated one at a time in list order, each one completing before the
      // next is set.
      env.setVariable((String) bindings[0].get(i), (GeneralNode) bindings[1].get(i));
      env.evalVariable((String) bindings[0].get(i), context);
    }

    // The main expression runs while the new generation is still present, so it can see these
    // variables.
    AtomicObject result = mainExpression.eval(context);

    env.removeGeneration(gen);
    return result;
  }


  @Override
  public boolean checkNodeListResult() {

    return getReturnType() == 1;
  }


  @Override
  public short getReturnType() {

    // Bindings only supply variables, so the result type is the main expression's.
    return mainExpression.getReturnType();
  }


  @Override
  public String toXML() {

    String result = "<multi-var>\n";

    for (int i = 0; i < bindings[0].size(); i++) {
      result += "<var name=\"" + bindings[0].get(i) + "\">\n" + ((GeneralNode) bindings[1].get(i)).toXML() + "</var>\n";
    }

    result += "</multi-var>\n";

    return result;
  }


  @Override
  public void restoreText(Vector buffer, StringBuffer buff, int depth) {

    for (int i = 0; i < bindings[0].size(); i++) {
      buff.append("{" + bindings[0].get(i) + ":=");
      ((GeneralNode) bindings[1].get(i)).restoreText(buffer, buff, (depth + 1));
      buff.append('}');
    }

    // The start offset is taken after the bindings are written, so this node's DebugState span
    // covers only the main expression and any parentheses around it.
    int start = buff.length();

    short gnType = mainExpression.getNodeType();

    // Atomic (17), axis (15), function (16) and variable (18) nodes are written bare. Any other
    // node, such as a binary operation, is wrapped in parentheses so that it reads as one unit
    // after the closing brace of the last binding.
    if (gnType == 17 || gnType == 15 || gnType == 16
        || gnType == 18) {
      mainExpression.restoreText(buffer, buff, depth);
    }
    else {
      buff.append('(');
      mainExpression.restoreText(buffer, buff, depth);
      buff.append(')');
    }

    if (buffer != null)
      buffer.add(new DebugState(start, buff.length(), this, depth));
  }


}
