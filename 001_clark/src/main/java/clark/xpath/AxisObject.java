package clark.xpath;

import clark.memory.Memory;
import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Axis Object handling and evaluation
 */
public class AxisObject extends GeneralNode implements Serializable {
  private short axisOp;

  private NodeTest nodetest;

  GeneralNode fco;

  //Predicates
  LinkedList predicates; //AST (GeneralNode class)

  AxisObject nextAxis;

  /**
   * Shared by all instances; predicate evaluation sets and restores these values so nested steps
   * see their own context.
   */
  private static int proximityPosition = 1;

  private static int contextSize = 1;

  /**
   * Set whenever something reads the context position or evaluates a step; if it is still false
   * after the first node, the predicate result is the same for every node.
   */
  private static boolean dependent = false;

  private boolean debug = false;

  /**
   * Constructor
   * 
   * @param axisOp_  axis operation op-code attribute
   * @param nodetest_ nodetest  related to this axis
   * @param pred_  linked list conditional expression for the predicate
   * @param next  next axis object pointer
   */
  public AxisObject(short axisOp_, NodeTest nodetest_, LinkedList pred_,
      AxisObject next) {
    this.axisOp = axisOp_;
    this.nodetest = nodetest_;
    this.predicates = pred_;
    this.nextAxis = next;
  }

  /**
   * Special constructor that handles variables.
   * 
   * @param varName String representing the variable name
   * @param preds LinkedList the variable's predicate list
   * @param next AxisObject the next axis object
   */
  public AxisObject(String varName, LinkedList preds, AxisObject next) {
    // Code 18 marks a variable reference, and the node test's value holds the variable name.
    axisOp = 18;
    this.nodetest = new NodeTest((short) 0, null, varName);
    this.predicates = preds;
    this.nextAxis = next;
  }

  /**
   * Constructor
   * Initializes Axis Object as a wrapper around another expression
   * 
   * @param fco_
   */
  public AxisObject(GeneralNode fco_) {
    // Code 20 marks a step whose nodes come from evaluating another expression.
    this.axisOp = 20;
    this.fco = fco_;
  }

  /**
   * Empty AxisObject Constructor
   */
  public AxisObject() {
    this.predicates = null;
  }

  /**
   * Sets next axis of this step
   * 
   * @param next_  next AxisObject for this Step
   */
  public void setNextAxis(AxisObject next_) {
    this.nextAxis = next_;
  }

  /**
   * Sets this Axis Object axis operation to axisOp_
   * @param axisOp_
   */
  public void setAxisOp(short axisOp_) {
    this.axisOp = axisOp_;
  }

  public void setPredicates(LinkedList predicates_) {
    this.predicates = predicates_;
  }

  public void setNodeTest(NodeTest nodeTest_) {
    this.nodetest = nodeTest_;
  }

  public short getAxisOp() {
    return this.axisOp;
  }

  public short getNodeType() {
    return (15);
  }

  public NodeTest getNodeTest() {
    return this.nodetest;
  }

  public static int getContextSize() {
    return (contextSize);
  }

  public static int getProximityPosition() {
    // Reading the position makes the current predicate context-dependent.
    dependent = true;
    return (proximityPosition);
  }

  public static void setUsesContext() {
    dependent = true;
  }

  public void restoreText(Vector buffer, StringBuffer buff, int depth) {
    int start = buff.length();
    int end = start;
    switch (axisOp) {
    case 14:
      end = start + 1;
      if (buffer != null) {
        buffer.add(new DebugState(start, end, this, depth));
      }
      break;
    case 19:
      buff.append("document::n(" + nodetest.getValue(null) + ")");
      end = buff.length();
      if (buffer != null) {
        buffer.add(new DebugState(start, end, this, depth));
      }
      break;
    default:
      switch (axisOp) {
      case 18:
        buff.append('$' + nodetest.getValue(null));
        end = buff.length();
        if (buffer != null) {
          buffer.add(new DebugState(start, end, this, depth));
        }
        break;
      case 20:
        fco.restoreText(buffer, buff, depth);
        break;
      default:
        buff.append(Defs.decodeAxis(axisOp) + "::");
        nodetest.restoreText(buffer, buff, depth);
        break;
      }
      end = buff.length();
      if (buffer != null) {
        buffer.add(new DebugState(start, end, this, depth));
      }
      if (predicates != null) {
        for (int i = 0; i < predicates.size(); i++) {
          buff.append('[');
          ((GeneralNode) predicates.get(i)).restoreText(buffer, buff, depth + 1);
          buff.append(']');
          if (buffer != null) {
            buffer.add(new DebugState(start, buff.length(), this, depth));
          }
        }
      }
      break;
    }
    if (nextAxis != null) {
      buff.append('/');
      nextAxis.restoreText(buffer, buff, depth);
    }
  }

  /**
   * 
   *  @return AtomicObject
   * 
   * with type = node-set, target= the step result nodes
   * @throws ParseException
   */
  public AtomicObject eval(Node context) throws ParseException {
    LinkedList nods;
    // Evaluating a step depends on its context node, so an enclosing predicate containing a path
    // is evaluated again for each node.
    dependent = true;
    if (axisOp == 19) {
      nods = new LinkedList();
      String docName = nodetest.getValue(context);
      Document doc = Memory.getMemory().getDocumentByDescription(docName);
      if (doc == null) {
        // non-existing document, return empty set
        if (debugger != null) {
          debugger.record(nods, this, context);
        }
        return (new AtomicObject((short) 1, nods));
      }
      // the document element stands in for the document root
      nods.add(doc.getDocumentElement());
    } else {
      // regular axis or variable node test
      switch (axisOp) {
      case 18:
        // it's a variable node test //
        String varName = nodetest.getValue(context);
        AtomicObject ao = Environment.getEnvironment().getVariable(varName);
        // Only node-set variables can start a path.
        if (ao.getType() != 1) {
          throw new ParseException("Invalid variable value type:" + "expected node-set "
              + "(variable '" + varName + ").");
        }
        nods = (LinkedList) ao.getTarget();
        break;
      case 20:
        // it's an fco
        AtomicObject fvalue = fco.eval(context);
        nods = (LinkedList) fvalue.getTarget();
        break;
      default:
        // standard evaluation
        nods = Axis.aXEval(axisOp, nodetest, context);
        break;
      }

      // record to debugger
      if (debugger != null) {
        debugger.record(nods, this, context);
      }

      // if nods is empty return empty list
      if (nods.size() == 0) {
        return (new AtomicObject((short) 1, nods));
      }

      // Saved so the position and size seen by an enclosing predicate are restored after this
      // step.
      int oldSize = contextSize;

      int oldPosition = proximityPosition;

      int predCounter = 0;

      LinkedList temp;

      if (predicates != null) {
        // loop through predicates
        for (ListIterator pred = predicates.listIterator(); pred.hasNext();) {
          if (nods.size() == 0) {
            if (debugger != null) {
              debugger.record(nods, this, context, predCounter);
            }
            contextSize = oldSize;
            proximityPosition = oldPosition;
            return (new AtomicObject((short) 1, nods));
          }

          // Change context size and proximity position
          contextSize = nods.size();

          proximityPosition = 1;

          GeneralNode curprd = (GeneralNode) pred.next();

          // record last predicate
          predCounter++;

          boolean oldDependent = dependent;

          // Cleared so that only this predicate's own reads of the context are detected.
          dependent = false;

          temp = evalFirstNode(curprd, nods);

          if (dependent) {
            // The first node was already handled in evalFirstNode, which also moved the position
            // to 2.
            for (ListIterator it = nods.listIterator(1); // skip first node, already processed
                it.hasNext();) {
              Node newContext = (Node) it.next();
              AtomicObject atom = curprd.eval(newContext);
              // check if result nodes satisfy predicate
              switch (atom.getType()) {
              case 2:
                if (((Boolean) atom.getTarget()).booleanValue()) {
                  temp.add(newContext);
                }
                break;
              case 3:
                // A numeric result keeps the node only if it equals the node's position, e.g. [2]
                // keeps the second node.
                int position = ((Double) atom.getTarget()).intValue();
                if (position == proximityPosition) {
                  temp.add(newContext);
                }
                break;
              default:
                if ((BoolFunctions.getBoolean(atom))) {
                  temp.add(newContext);
                }
              }
              proximityPosition++;

            }// end of for
          }
          nods = temp;

          // Restored so this predicate's dependency does not leak into the enclosing evaluation.
          dependent = oldDependent;

          // record to debugger
          if (debugger != null) {
            debugger.record(nods, this, context, predCounter);
          }
        }// End of Predicates loop
      }

      // restore contextSize and proximityPosition
      contextSize = oldSize;

      proximityPosition = oldPosition;
    }
    LinkedList returnResult;
    if (nods.size() != 0) {

      //If nextAxis is null, return an AtomicObject with this LinkedList and stop.
      if (nextAxis == null) {
        return (new AtomicObject((short) 1, nods));
      }

      returnResult = new LinkedList(); //the final result
      LinkedList tempResult;//holds intermediate result

      ListIterator list = nods.listIterator();

      while (list.hasNext()) {
        //Follow the path
        tempResult = (LinkedList) nextAxis.eval((Node) list.next()).getTarget();
        returnResult.addAll(tempResult);
      }

      if (nextAxis.axisOp != 12 || nextAxis.axisOp != 10
          || nextAxis.axisOp != 13 || nextAxis.axisOp != 11) {
        //call clear function for the last intermediate step
        returnResult = Funct.clear(returnResult);
      }
      return (new AtomicObject((short) 1, returnResult));
    } else {
      return (new AtomicObject((short) 1, nods));
    }
  }

  private LinkedList evalFirstNode(GeneralNode predicate, LinkedList nods)
      throws ParseException {
    LinkedList temp = new LinkedList();

    int value;

    Node nod;

    Node first = (Node) nods.getFirst();

    AtomicObject atom = predicate.eval(first);

    // Anything that is not a number is turned into its boolean value, so only types 2 and 3
    // remain.
    if (atom.getType() != 3) {
      atom.setTarget(new Boolean(BoolFunctions.getBoolean(atom)));
      atom.setType((short) 2);
    }

    //Set position of first
    if (!dependent) {

      if (atom.getType() == 2)
      {
        if (((Boolean) atom.getTarget()).booleanValue()) {
          temp = nods;
        }
        return (temp);
      } else {
        value = new Double(((Double) atom.getTarget()).doubleValue()).intValue();
        // A numeric predicate n selects the n-th node (1-based); 0, negative values or values past
        // the end give an empty list, e.g. 2 on 5 nodes returns nods.get(1).
        if (value <= nods.size()) {
          if (value > 0) {

            nod = (Node) nods.get(value - 1);
            temp.add(nod);
          }
        }

        return (temp);
      }

    } else {
      if (atom.getType() == 2) {
        if (((Boolean) atom.getTarget()).booleanValue()) {
          temp.add(first);
        }
      } else if (atom.getType() == 3) {
        int position = ((Double) atom.getTarget()).intValue();
        if (position == proximityPosition) {
          temp.add(first);
        }
      }
      // The first node occupied position 1, so the loop in eval continues from 2.
      proximityPosition++;
    }
    return (temp);
  }

  public boolean checkNodeListResult() {
    return (true);
  }

  public short getReturnType() {
    return (1);
  }

  public String toXML() {
    String result = "<axis ";
    switch (axisOp) {
    case 18:
      result += "var=\"" + nodetest.getValue(null) + "\">\n";
      break;
    case 19:
      result += "doc=\"" + nodetest.getValue(null) + "\">\n";
      break;
    default:
      if (fco != null) {
        result += "type=\"function\">\n";
      } else {
        result += "type=\"" + Defs.decodeAxis(axisOp) + "\">\n";
        if (nodetest.getType() == 7) {
          result += "<test name=\"" + nodetest.getName(null) + "\"/>\n";
        } else {
          result += "<test type=\"" + nodetest.getType() + "\"/>\n";
        }
      }
      if (predicates != null) {
        for (int i = 0; i < predicates.size(); i++) {
          result += "<predicate>\n" + ((GeneralNode) predicates.get(i)).toXML()
              + "</predicate>\n";
        }
      }
      if (nextAxis != null) {
        result += "<nextAxis>\n" + nextAxis.toXML() + "</nextAxis>\n";
      }
      break;
    }
    result += "</axis>\n";
    return (result);
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof AxisObject)) {
      return false;
    }
    return false;
  }
}
