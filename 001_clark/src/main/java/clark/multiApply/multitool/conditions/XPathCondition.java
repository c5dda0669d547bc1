/*
 * Treats an XPath expression as a condition on a document: the expression is compiled once in the
 * constructor and evaluated against the document's root element on each check.
 */
package clark.multiApply.multitool.conditions;

import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XPathCondition extends AbstractCondition{
  String xpath;
  GeneralNode parsed;

  public XPathCondition(String _xpath){
    xpath = _xpath;
    parsed = MainXPath.compile(_xpath);
  }
  
  public boolean check(Document doc, String dtd){
    AtomicObject ao = parsed.eval(doc.getDocumentElement());
    // The result's type decides its truth: type 1 is true for a non-empty node list, 2 uses the
    // boolean itself, and 3 needs a number above zero, so 0 or -2.5 fail. Any other type is true
    // for a non-empty string.
    switch(ao.getType()){
      case 1:
        return ((LinkedList)ao.getTarget()).size()>0;
      case 2:
        return ((Boolean)ao.getTarget()).booleanValue();
      case 3:
        return ((Double)ao.getTarget()).doubleValue() > 0;
      default:
        return ao.getTarget().toString().length()>0;
    }
  }
  
  public byte getType(){
    return 1;
  }

  public String getName(){
    return "[XPATH]";
  }

  public String getDescription(){
    return xpath;
  }

  public Element toDOM(Element el){
    el = super.toDOM(el);

    el.setAttribute("type", CondUtils.encodeType((byte) 1));
    el.setAttribute("xpath", xpath);
    return el;
  }
}
