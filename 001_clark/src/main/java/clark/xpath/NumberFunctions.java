/*
 * Converts XPath values to numbers and implements sum, floor, ceiling and round over Double. A
 * node-set becomes a number by way of its string value, so each conversion ends in parsing a
 * trimmed string, and anything unparsable gives NaN.
 */
package clark.xpath;

import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * XPath numeric functions
 */
public class NumberFunctions{

  public static Double getNumber(Node context) throws ParseException{
    AxisObject.setUsesContext();
    // With no context node the result is NaN; otherwise the node is wrapped as a one-element
    // node-set of type 1.
    if(context==null) return new Double(Double.NaN);
    LinkedList tempList = new LinkedList();
    tempList.add(context);
    AtomicObject nodeList = new AtomicObject((short)1, tempList);
    return getNumber(nodeList);
  }
  
  public static Double getNumber(AtomicObject o) throws ParseException {
    switch(o.getType()){
      case 1:  // node-set
        // Only the first node's string value is used; for example, a first node with the text " 42
        // " gives 42.0.
        AtomicObject st = new AtomicObject((short)4, StringFunctions.getString(o));
        return getNumber(st);
      case 2:  // boolean
        if((Boolean)o.getTarget()) return new Double(1);
        else return new Double(0);
      case 3:  // number
        return (Double)o.getTarget();
      case 4:  // string
        try{
          // Double.parseDouble also accepts forms such as "1e3", which gives 1000.0, and
          // "Infinity".
          return new Double(Double.parseDouble(((String)o.getTarget()).trim()));
        } catch(Exception e){ return new Double(Double.NaN);}
      default: return new Double(Double.NaN);
    }
  }

  public static Double sum(LinkedList nodes) throws ParseException{
    double suma = 0, temp;
    String strVal;
    for(int i=0;i<nodes.size();i++){
      strVal = StringFunctions.getStringValue((Node)nodes.get(i));
      // An empty list sums to 0, and any non-numeric node makes the total NaN because NaN plus
      // anything stays NaN.
      temp = getNumber(new AtomicObject((short)4, strVal)).doubleValue();
      suma+=temp;
    }
    return new Double(suma);
  }
  
  public static Double floor(Double o){
    if(o.isNaN() || o.isInfinite()) return o;
    // Math.floor rounds toward negative infinity: 2.7 gives 2, and -2.7 gives -3.
    double temp = Math.floor(o.doubleValue());
    return new Double(temp);
  }
  
  public static Double ceiling(Double o){
    Double temp = floor(o);
    if(temp.isNaN() || temp.isInfinite()) return temp;
    // Adds one only when there is a fraction: 2.3 floors to 2 and becomes 3, while -2.3 floors to
    // -3 and becomes -2.
    if(o.doubleValue()>temp.doubleValue()) return new Double(temp.doubleValue()+1);
    return temp;
  }
  
  public static Double round(Double o){
    if(o.isNaN() || o.isInfinite()) return o;
    // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2; the long result is boxed
    // back into a Double.
    return new Double(Math.round(o.doubleValue()));
  }
}
