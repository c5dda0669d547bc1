package clark.xpath;

import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
* The BinaryObject - represents binary relation (operator)
* within XPath expessions.
*/
public class BinaryObject extends GeneralNode implements Serializable {

    /**
     * One of the operator codes from Defs, from UNION_OP through MULTIPLY_OP; eval rejects any
     * other code with a ParseException, and getReturnType answers -1 for it.
     */
    private short operation;

    protected GeneralNode left, right;

/**
* Create the BinaryObject with given operation code and
* left and right operands.
*/
    public BinaryObject(short newOp, GeneralNode left_, GeneralNode right_) {
        // The operands are kept as given, with no check; eval dereferences both, so a null operand
        // fails only when the expression is evaluated.
        operation = newOp;
        left = left_;
        right = right_;
    }

/**
* Returns the code of the operation.
*/
    public short getNodeType() { return operation; }

/**
* Sets the left operand
*/
    public void setLeftOperand(GeneralNode left_) {
        left = left_;
    }

/**
* Set the right operand
*/
    public void setRightOperand(GeneralNode right_) {
        right = right_;
    }

/**
* Evaluates the expression.
* Depending on the operation calls one of the
* evalXXXXXExpression methods.
* Records the result if the debugger instance exists
*/
    public AtomicObject eval(Node context) throws ParseException {
        // Each branch below either assigns result or throws, so result is not null when the
        // debugger records it.
        AtomicObject result = null; // The result of evaluation
        switch (operation) {
          case Defs.UNION_OP:
            result = evalUnionExpression(context,left,right);
            break;
          case Defs.AND_OP:
          case Defs.OR_OP:
            result = evalBooleanExpression(operation,context,left,right);
            break;
          case Defs.EQUAL_OP:
          case Defs.NOT_EQUAL_OP:
          case Defs.LESS_OP:
          case Defs.LESS_OR_EQUAL_OP:
          case Defs.GREATER_OP:
          case Defs.GREATER_OR_EQUAL_OP:
            result = evalRelationalExpression(operation,context,left,right);
            break;
          case Defs.PLUS_OP:
          case Defs.MINUS_OP:
          case Defs.MOD_OP:
          case Defs.DIV_OP:
          case Defs.MULTIPLY_OP:
            result = evalArithmeticExpression(operation,context,left,right);
            break;
          default:
            throw new ParseException("Incorrect usage of BinaryObject!");
        }
// Record the result
       if(debugger != null)
           debugger.record(result.getTarget(),this,context);
       return result;
    }

/**
* Does the all arithmetic operations for BinaryObject
*/
    AtomicObject evalArithmeticExpression(short operator,
        Node context, GeneralNode left, GeneralNode right)
        throws ParseException
    {
// Get first argument. If it's not a number then convert it to number.
       AtomicObject leftArg = left.eval(context);
       // The converted value is written back into the operand's own AtomicObject, so whatever
       // holds that object sees it turned into a NUMBER_ATOM.
       if(leftArg.getType() != Defs.NUMBER_ATOM) {
           Double result = NumberFunctions.getNumber(leftArg);
           leftArg.setType(Defs.NUMBER_ATOM);
           leftArg.setTarget(result);
       }
// Get second argument. If it's not a number then convert it to number.
       AtomicObject rightArg = right.eval(context);
       if(rightArg.getType() != Defs.NUMBER_ATOM) {
           Double result = NumberFunctions.getNumber(rightArg);
           rightArg.setType(Defs.NUMBER_ATOM);
           rightArg.setTarget(result);
       }
// Get the arguments
       double leftValue = ((Double)leftArg.getTarget()).doubleValue();
       double rightValue = ((Double)rightArg.getTarget()).doubleValue();
       double result = 0;
// Compute the result
       switch(operator){
         case Defs.PLUS_OP:
           result = leftValue+rightValue;
           break;
         case Defs.MINUS_OP:
           result = leftValue-rightValue;
           break;
         case Defs.MOD_OP:
           // Java's % keeps the sign of the left operand, so 5 mod -2 gives 1 and -5 mod 2 gives
           // -1.
           result = leftValue%rightValue;
           break;
         case Defs.DIV_OP:
           // Division follows IEEE doubles and never throws: 1 div 0 gives Infinity and 0 div 0
           // gives NaN.
           result = leftValue/rightValue;
           break;
         case Defs.MULTIPLY_OP:
           result = leftValue*rightValue;
           break;
       }
       // A fresh object is returned, so the caller never shares it with either operand.
       return new AtomicObject(Defs.NUMBER_ATOM, new Double(result));
    }

/*
* Realize the union operation for nodesets.
*/
    AtomicObject evalUnionExpression(Node context, GeneralNode left, GeneralNode right)
        throws ParseException
    {
// Evaluate the left expression
        AtomicObject leftResult = left.eval(context);
// Evaluate the right expression
        AtomicObject rightResult = right.eval(context);
// Both expressions should return a nodeset
        if(leftResult.getType() == Defs.NODE_SET_ATOM &&
           rightResult.getType() == Defs.NODE_SET_ATOM)
        {
// Do the union
            LinkedList t1 = (LinkedList)leftResult.getTarget();
            // Right-hand nodes are appended after the left ones in their own order, and a node
            // already present (by indexOf, i.e. equals) is skipped; with a left set of (a, b) and
            // a right set of (b, c) the result is (a, b, c).
            ListIterator li2 = ((LinkedList)rightResult.getTarget()).listIterator();
            while(li2.hasNext()) {
                Node nod = (Node)li2.next();
                // indexOf scans the whole list, so the union costs about left size times right
                // size comparisons.
                if(t1.indexOf(nod) == -1)
                    t1.add(nod);
            }
            // The left operand's list is changed in place and its AtomicObject is returned as the
            // result, not a copy.
            leftResult.setTarget(t1);
            return leftResult;
        }
// Else throw exception
        else {
            // A mixed union, such as a node set with a number, is reported here only after both
            // sides have been evaluated.
            throw new ParseException("There is Path Expression that returns other than a Node Set!");
        }
    }

/**
* Do the all relational operations for BinaryObject
*/
    AtomicObject evalRelationalExpression(short relation, Node context,
        GeneralNode left, GeneralNode right)
        throws ParseException
    {
// Evaluate first argument
       AtomicObject leftArg = left.eval(context);
// Evaluate second argument
       AtomicObject rightArg = right.eval(context);
// Create the result
       AtomicObject result = new AtomicObject(Defs.BOOLEAN_ATOM, null);
// Compute the result
       result.setTarget(Boolean.valueOf(relAnalizer.compare(leftArg, rightArg, relation)));
       // relAnalizer decides the comparison; the relation code is passed through unchanged.
       return result;
    }

/**
* The evaluation of the logical expressions.
*/
    AtomicObject evalBooleanExpression(short operator, Node context, GeneralNode left, GeneralNode right)
        throws ParseException
    {
// Evaluate left expression
        boolean result = BoolFunctions.getBoolean(left.eval(context));
// For AND_OP or OR_OP we compute the result if left is true or false respectively
        if(result && operator == Defs.AND_OP ||
           !result && operator == Defs.OR_OP)
        {
           // The right side is evaluated only when it can change the outcome: "and" with a true
           // left, or "or" with a false left. Otherwise the left value is already the answer, and
           // the right side's evaluation and any debugger records it would make are skipped.
           result = BoolFunctions.getBoolean(right.eval(context));
        }
// Return result
        return new AtomicObject(Defs.BOOLEAN_ATOM, new Boolean(result));
    }

/**
* Checks if this object returns a Node List.
*/
    public boolean checkNodeListResult() {
        // Only a union produces a node list, and only when both operands do so as well.
        if(operation != Defs.UNION_OP)
            return false;
        else
            return(left.checkNodeListResult() && right.checkNodeListResult());
    }

/**
* Returns the type of the result that given expression returns.
*/
   public short getReturnType() {
  	   switch (operation) {
  		  case Defs.UNION_OP: return Defs.NODE_SET_ATOM;
  		  case Defs.OR_OP: case Defs.AND_OP:
  		  case Defs.NOT_EQUAL_OP: case Defs.EQUAL_OP:
  		  case Defs.LESS_OR_EQUAL_OP: case Defs.LESS_OP:
  		  case Defs.GREATER_OR_EQUAL_OP: case Defs.GREATER_OP:
  			return Defs.BOOLEAN_ATOM;
  		  case  Defs.PLUS_OP: case Defs.MINUS_OP:
  		  case Defs.MOD_OP: case Defs.DIV_OP:
  		  case  Defs.MULTIPLY_OP:
  			return Defs.NUMBER_ATOM;
  		  default:
  			// -1 matches none of the atom codes, marking an operation this class does not handle.
  			return -1;
  	   }
   }

/**
* Returns XML string.
*/
    public String toXML() {
      return "<" + Defs.decodeOperator(operation) + ">\n" +
          left.toXML() + right.toXML() +
          "</" + Defs.decodeOperator(operation) + ">\n";
    }

/*
* Restore the text according expression
*/
    public void restoreText(Vector buffer, StringBuffer buff, int depth) {
        // The start offset and the final buffer length bound this expression's text, for the
        // DebugState added below.
        int start = buff.length(); // Store corrent script length
        // A nested binary operand is always wrapped in parentheses, whatever its precedence, so
        // the rebuilt text keeps the tree's grouping; a+b*c comes back as "a + (b * c)".
        if(left instanceof BinaryObject)
            buff.append('(');
        left.restoreText(buffer, buff, depth+1);
        if(left instanceof BinaryObject)
            buff.append(')');
// Append operator
        buff.append(' ' + Defs.decodeOperator(operation) + ' ');
        if(right instanceof BinaryObject)
            buff.append('(');
        right.restoreText(buffer, buff, depth+1);
        if(right instanceof BinaryObject)
            buff.append(')');

// Add to buffer for debugger
        if (buffer != null)
            buffer.add(new DebugState(start, buff.length(), this, depth));
    }
}
