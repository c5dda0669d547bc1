/*
 * Node-set functions for the XPath evaluator. Context size and position come from static state in
 * AxisObject, id() maps whitespace-separated ID tokens to the elements that carry them through
 * ClarkDocument, and the name functions look only at the first node of a list. Each single-node
 * overload flags AxisObject and then delegates to the list overload with a one-element list; a
 * null context yields the empty string.
 */
package clark.xpath;

import clark.dom.impl.ClarkDocument;
import clark.xpath.lib.SetsLib;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeSetFunctions{

  public static double last(){return AxisObject.getContextSize();}
  public static double position(){return AxisObject.getProximityPosition();} 
  public static double count(LinkedList nodes){return nodes.size();}
  
  /**
   * Returns the elements whose ID attribute matches any token. The result is empty when the owner
   * document has no DOCTYPE, when no token is found, or when the document is not a ClarkDocument.
   */
  public static LinkedList id(AtomicObject o, Node context) throws ParseException{
    LinkedList result = new LinkedList();
    // check if document has a DTD
    if(context.getOwnerDocument().getDoctype()==null)
      return result;
    
    Vector ids;
    // Type 1 is a node-set, and each node's string value is tokenized and appended. For example,
    // nodes with values "a b" and "c" give the tokens [a, b, c]. Any other type is converted to
    // one string and split once.
    if(o.getType()!=1)  // not a node-set
      ids = getTokens(StringFunctions.getString(o));
    else{
      ids = new Vector();
      LinkedList nodes = (LinkedList)o.getTarget();
      ListIterator it = nodes.listIterator();
      while(it.hasNext()){
        String strVal = StringFunctions.getStringValue((Node)it.next());
        ids.addAll(getTokens(strVal));
      }
    }
    if(ids.size()==0) return result;
    Object refs; Attr[] attrs; Node parent;
    
    for(int i=0;i<ids.size();i++){
      refs = null;
      // Only ClarkDocument offers ID lookup; for other documents refs stays null, so nothing is
      // added.
      if(context.getOwnerDocument() instanceof ClarkDocument)
        refs = ((ClarkDocument)context.getOwnerDocument()).getIDReferals((String)ids.get(i));
      if(refs!=null){
        // A lookup yields either one Attr or an Attr array, and both cases add the attribute's
        // parent element.
        if(refs instanceof Attr){
          parent = ((Attr)refs).getParentNode();
          // The contains check drops duplicates, so the tokens "x x" add the element for x once.
          if(parent.getNodeType()==Node.ELEMENT_NODE && !result.contains(parent))
            result.add(parent);
        } else{
          attrs = (Attr[])refs;
          for(int k=0;k<attrs.length;k++){
            parent = attrs[k].getParentNode();
            if(parent.getNodeType()==Node.ELEMENT_NODE && !result.contains(parent))
              result.add(parent);
          }
        }
      }
    }
    // Elements are gathered in token order, so a result with more than one element is passed
    // through SetsLib.set_order.
    if(result.size()>1)
      result = SetsLib.set_order(result);
    return result;
  }
  
  private static Vector getTokens(String str){
    Vector result = new Vector();
    // Splits on space, tab, newline and carriage return. For example, " a\tb " gives [a, b], and
    // an empty or all-blank string gives an empty vector.
    StringTokenizer tokes = new StringTokenizer(str, " \t\n\r");
    while(tokes.hasMoreTokens()) result.add(tokes.nextToken());
    return result;
  }
  
  public static String local_name(Node context){
    // The flag is set before the null check, so it is raised even when there is no context node.
    AxisObject.setUsesContext();
    if(context==null) return "";
    LinkedList ll = new LinkedList(); ll.add(context);
    return local_name(ll);
  }
  
  public static String local_name(LinkedList ll){
    if(ll.size()==0) return "";
    String fullName = "";
    switch(((Node)ll.get(0)).getNodeType()){
      case Node.ELEMENT_NODE: fullName = ((Element)ll.get(0)).getTagName(); break;
      case Node.ATTRIBUTE_NODE: fullName = ((Node)ll.get(0)).getNodeName(); break;
      default: return "";
    }
    // Keeps the text after the first colon, so "x:item" gives "item", while "item" is returned
    // unchanged.
    int index = fullName.indexOf(':');
    if(index!=-1) return fullName.substring(index+1, fullName.length());
    return fullName;
  }
  
  public static String namespace_uri(Node context){
    AxisObject.setUsesContext();
    if(context==null) return "";
    LinkedList ll = new LinkedList(); ll.add(context);
    return namespace_uri(ll);
  }
  
  public static String namespace_uri(LinkedList ll){
    if(ll.size()==0) return "";
    String fullName = "";
    switch(((Node)ll.get(0)).getNodeType()){
      case Node.ELEMENT_NODE: fullName = ((Element)ll.get(0)).getTagName(); break;
      case Node.ATTRIBUTE_NODE: fullName = ((Node)ll.get(0)).getNodeName(); break;
      default: return "";
    }
    int index = fullName.indexOf(':');
    // Returns the prefix text before the first colon, so "x:item" gives "x", and a name with no
    // colon gives "".
    if(index!=-1) return fullName.substring(0, index);
    return "";
  }
  
  public static String name(Node context){
    AxisObject.setUsesContext();
    if(context==null) return "";
    LinkedList ll = new LinkedList(); ll.add(context);
    return name(ll);
  }
  
  public static String name(LinkedList ll){
    if(ll.size()==0) return "";
    // Only elements and attributes have a name here; any other first node gives "".
    if(((Node)ll.get(0)).getNodeType()!=Node.ELEMENT_NODE &&
        ((Node)ll.get(0)).getNodeType()!=Node.ATTRIBUTE_NODE) return "";
    return ((Node)ll.get(0)).getNodeName();
  }
}
