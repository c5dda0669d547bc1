/*
 * Converts values to text and implements the XPath string functions over Java strings. getString
 * turns the four AtomicObject kinds (1 node-set, 2 boolean, 3 number, 4 string) into text, using
 * only the first node's string value for a node-set. getStringValue builds that value by
 * concatenating descendant text. Context overloads flag AxisObject and wrap the node in a
 * one-element node-set before delegating.
 */
package clark.xpath;

import java.util.LinkedList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StringFunctions{

  /**
   * XPath string() function as in XPath specification
   * @param context Context of which we want string value
   */
  public static String getString(Node context) throws ParseException{
    AxisObject.setUsesContext();
    if(context==null) return "";
    LinkedList tmpList = new LinkedList();
    tmpList.add(context);
    return getString(new AtomicObject((short)1, tmpList));
  }
  
  public static String getString(AtomicObject o){
    switch(o.getType()){
      case 1:  // node-set
        // An empty node-set gives ""; otherwise only the first node counts.
        if(((LinkedList)o.getTarget()).size()==0)
          return "";
        else return getStringValue((Node)((LinkedList)o.getTarget()).get(0));
      case 2:  // boolean
        if(((Boolean)o.getTarget()).booleanValue()) return "true";
        return "false";
      case 3:  // number
        Double tmpD = (Double)o.getTarget();
        if(tmpD.isNaN()) return "NaN";
        if(tmpD.isInfinite()) return "Infinity";
        // Whole values print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5". Values
        // beyond int range fail the comparison and use Double.toString, so 1e10 gives "1.0E10".
        if(tmpD.intValue()==tmpD.doubleValue())
          return ("" + tmpD.intValue());
        else return tmpD.toString();
      case 4:  // string
        return (String)o.getTarget();
      default:return "";
    }
  }
  
  public static String getStringValue(Node node){
    int type = node.getNodeType();
    String output = "";
    switch(type){
      // Concatenates children recursively, skipping comments and processing instructions at every
      // level. For example, <a>x<!--c--><b>y</b></a> gives "xy".
      case Node.DOCUMENT_NODE:
      case Node.ELEMENT_NODE:
        NodeList childs = node.getChildNodes();
        for(int i=0;i<childs.getLength();i++)
          if(childs.item(i).getNodeType()!=Node.COMMENT_NODE
              && childs.item(i).getNodeType()!=Node.PROCESSING_INSTRUCTION_NODE)
            output+=getStringValue(childs.item(i));
        break;
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
      case Node.ATTRIBUTE_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
      case Node.COMMENT_NODE:
        output = node.getNodeValue(); break;
      case Node.ENTITY_NODE:
      default: output = node.getNodeValue();
    }
    // Node types whose getNodeValue is null, such as entities, give "".
    if(output==null) return "";
    return output;
  }
  
  public static String concat(String[] a){
    String result = "";
    for(int i=0;i<a.length;i++)
      result+=a[i];
    return result;
  }
  
  public static Boolean starts_with(String a, String b){
    return new Boolean(a.startsWith(b));
  }
  
  public static Boolean contains(String a, String b){
    return new Boolean(a.indexOf(b)>=0);
  }
  
  public static String substring_before(String a, String b){
    int index = a.indexOf(b);
    // When b does not occur the result is "". For example, substring_before("a/b", "/") gives "a",
    // and substring_after gives "b".
    if(index==-1) return "";
    else return a.substring(0, index);
  }
  
  public static String substring_after(String a, String b){
    int index = a.indexOf(b);
    if(index==-1) return "";
    else return a.substring(index+b.length(), a.length());
  }
  
  public static String substring(String s, Double start){
    // Start is 1-based and rounded. For example, substring("hello", 2) gives "ello", while a start
    // of 0 or one past the length gives "".
    int index = (int)Math.round(start.doubleValue());
    if( (index>0) && (index<=s.length())) return s.substring(index-1, s.length());
    return "";
  }
  
  public static String substring(String s, Double start, Double len){
    // Converts to a 0-based start and end and caps the end at the length. For example, ("12345",
    // 1.5, 2.6) gives start 1 and end 4, so "234"; a start below 1 gives "".
    int index = (int)Math.round(start.doubleValue())-1;
    int endIndex = index + (int)Math.round(len.doubleValue());
    if(endIndex>s.length()) endIndex = s.length();
    if((index>=0) && (index<=endIndex))
      return s.substring(index, endIndex);
    return "";
  }
  
  public static Double string_length(String s){
    return new Double(s.length());
  }
  
  public static Double string_length(Node context) throws ParseException{
    AxisObject.setUsesContext();
    // Without a context node the length is NaN instead of 0.
    if(context==null) return new Double(Double.NaN);
    LinkedList target = new LinkedList();
    target.add(context);
    AtomicObject nodeList = new AtomicObject((short)1, target);
    return new Double(getString(nodeList).length());
  }
  
  public static String normalize_space(Node context){
    return normalize_space(getString(context));
  }
  
  public static String normalize_space(String s){
    // Trims the ends, then collapses each run of tab, newline, carriage return, backspace or space
    // into one space. For example, "  a \n\t b " gives "a b".
    String temp = s.trim();
    String output = "";
    boolean skip = false;
    char ch;
    for(int i=0;i<temp.length();i++){
      ch = temp.charAt(i);
      if(ch=='\t' || ch=='\n' || ch=='\r' || ch=='\b' || ch==' '){
        if(!skip){
          output+=' ';
          skip = true;
        }
      } else{
        if(skip) skip = false;
        output+=ch;
      }
    }
    return output;
  }
  
  public static String translate(String a, String b, String c){
    String output = "";
    char ch;
    int index;
    for(int i=0;i<a.length();i++){
      ch = a.charAt(i);
      // Each character found in b is replaced by the character at the same index in c, or dropped
      // if c is shorter. Only its first position in b counts, so translate("abc", "abc", "AB")
      // gives "AB".
      index = b.indexOf(ch);
      if(index==-1) output+=ch;
      else if(index<c.length()) output+=c.charAt(index);
    }
    return output;
  }
  
  /**
   * Trims surrounding whitespace
   */
  public static String trim_text(String text){
    return text.trim();
  }
}
