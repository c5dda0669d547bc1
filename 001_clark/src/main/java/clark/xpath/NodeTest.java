/*
 * Holds one parsed node test: a numeric type code plus a name and a value whose runtime classes
 * depend on that type. Name.nodeTEval switches on the type and pulls operands through getName,
 * getValue, getAutomat, getTFSAQuery or getParams. String operands are returned as they are, while
 * GeneralNode operands are evaluated against the context node on every call. restoreText writes
 * the test back out as expression text.
 */
package clark.xpath;

import clark.fa.builder.Automaton;
import clark.tfsa.SettingsInfo;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * NodeTest represents extended XPath node test objects.
 * Types: 1 text(), 2 comment(), 3 processing-instruction(), 4 node(),
 * 5 element(), 6 attribute(), 7 name test, 8 attribute(name),
 * 9 attribute(name=value), 10 text(pattern), 11 n(), 12 content(pattern).
 */
public class NodeTest implements Serializable{
  
  private short type;

  // String, GeneralNode, Automaton or SettingsInfo
  Object name;
  /**
   * Fixed in the constructor, and true only when name is an Automaton. It selects the automaton
   * branch for types 10 and 12.
   */
  private boolean isAutomat;
  
  // String, GeneralNode or NodeTestParameters
  Object value;
  
  /**
   * Appends the test's source form to buff, recursing into GeneralNode operands with depth+1.
   * Patterns held as automata or TFSA settings cannot be printed, so a placeholder is written for
   * them.
   */
  public void restoreText(Vector buffer, StringBuffer buff, int depth){
    
    switch(type){
      case 1:buff.append("text()");break;
      case 2:buff.append("comment()");break;
      case 3:buff.append("processing-instruction()");break;
      case 4:buff.append("*");break;
      case 5:buff.append("element()");break;
      case 6:buff.append("attribute()");break;
      case 7: buff.append(name.toString());break;
      case 8: buff.append("attribute(\""+name+"\")");break;
      case 9:
        buff.append("attribute("+name+"=");
        ((GeneralNode)value).restoreText(buffer, buff, depth+1);
        buff.append(')');
        break;
      case 10:
      	// A String value marks the text(expression, mode) form, in which name is a GeneralNode.
      	if(value instanceof String){
      	  buff.append("text(");
      	  ((GeneralNode)name).restoreText(buffer, buff, depth+1);
      	  buff.append(",");buff.append(value);buff.append(")");
      	}
      	else buff.append("text(\"--regular-expression--\")");
      	break;
      case 11:
        buff.append("n(");
       	((GeneralNode)value).restoreText(buffer, buff, depth+1);
        buff.append(')');
        break;
      case 12:buff.append("content(\"--regular-expression--\")");break;
      default:buff.append("*");      
    }  	
  }

  public NodeTest(short type_, Object name_, Object value_){
    type = type_;
    name = name_;
    value = value_;
    if(name!=null) isAutomat = name instanceof Automaton;
    else isAutomat = false;
  }

  public short getType(){return type;}
  
  public String getName(Node context){
    if(name instanceof String) return (String)name;
    // Evaluates the expression against context each time and casts its target to String.
    return (String)(((GeneralNode)name).eval(context).getTarget());
  }

  public String getValue(Node context){
    if(value instanceof String) return (String)value;
    // A GeneralNode value needs a context node; with a null context the empty string is returned.
    if(context==null) return "";
    else return (String)(((GeneralNode)value).eval(context).getTarget());
  }
  
  /**
   * These casts are valid only for the matching types. For example, getParams applies when value
   * is a NodeTestParameters, as for types 10 and 12 with patterns.
   */
  public NodeTestParameters getParams(){return (NodeTestParameters)value;}
  public Automaton getAutomat(){return (Automaton)name;}
  public SettingsInfo getTFSAQuery(){return (SettingsInfo)name;}
  public boolean isAutomat(){return isAutomat;}
  
  /**
   * Two tests are equal only when type, isAutomat, name and value all match. Any non-null name
   * that is not a String returns false, so tests holding automata or expressions never compare
   * equal.
   */
  public boolean equals(Object obj){
    if(obj==null) return false;
    if(!(obj instanceof NodeTest)) return false;
    NodeTest nt = (NodeTest)obj;
    if(type!=nt.getType()) return false;
    if(isAutomat!=nt.isAutomat()) return false;
    if(name==null){
      if(nt.name!=null) return false;
    } else if(!(name instanceof String)) return false;
    if(value==null){
      if(nt.value!=null) return false;
    } else if(name instanceof GeneralNode) return false;
    return (name==null ? nt.name==null : name.equals(nt.name))
        && (value==null ? nt.value==null : value.equals(nt.value));
  }
}
