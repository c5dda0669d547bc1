package clark.multiApply.multitool.operators;

import clark.multiApply.ClarkProcessor;
import clark.xpathTools.XPathInsertChildProcessor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents an operator which inserts a new child
 * to XML nodes that are pointed by the operator node
 */

public class XPathInsertChildOperator extends AbstractOperator implements Operator {
  private static final String ELEMENT = "element";
  private static final String TEXT = "text";
  
  /***** Operator Defining XML Attributes *****/
  public static final String POS = "pos";
  public static final String DATA = "data";
  public static final String TYPE = "type";
  public static final String XPATH = "xpath";
  public static final String INSERT = "insert";
  
  private String xpath;
  /**
   * 0 means an element child; any other value is treated as text.
   */
  private int childType = 0;
  private String childName;
  /**
   * -1 marks an unset position; getPosition reports it as 0.
   */
  private int position = -1;
  private String description;
  private ClarkProcessor processor = null; 

  /**
   * constructs an insert-child-Operator node
   * @param xpath_ - the XPath to the node that will be processed
   * @param childName_ - the name of the child
   */
  public XPathInsertChildOperator(String xpath_, int nodeType, String childName_, int pos) {
    this.xpath = xpath_;
    this.childType = nodeType;
    this.childName = childName_;
    this.position = pos;
    this.description = "Insert Child";
  }

  /**
   * returns the XPath Expression
   */
  public String getXPath() {
    return xpath;
  }

  /**
   * returns the name of the child
   */
  public String getChildName() {
    return childName;
  }

  /**
   * returns the type of the node to be inserted (0 for an element, otherwise text).
   */
  public int getChildType() {
    return childType;
  }

  /**
   * returns the new position of the inserted node.
   */
  public int getPosition() {
    // Negative positions are clamped to 0, so the processor and toXML never see a negative index,
    // while getProperty(POS) still returns the raw field.
    if (position > -1) return position;
    return 0;
  }
  
  public ClarkProcessor createProcessor() throws Exception {
	  // A failed construction is only printed; the method then returns the previous processor or
	  // null.
	  try {
		XPathInsertChildProcessor aux = new 
				XPathInsertChildProcessor(getXPath(), getChildType() == 0 ? Node.ELEMENT_NODE : Node.TEXT_NODE, 
						this.childName, getPosition());
		processor = aux;
		} catch (Exception e) {
		e.printStackTrace();
	}
		return processor;
  }

  public String getDescr() {
    return description;
  }

  public Object getProperty(String propID) {
    if (propID.equals(INSERT)) return childName;
    if (propID.equals(XPATH)) return xpath;
    // The int is autoboxed to Integer, so callers must cast to Integer rather than String.
    if (propID.equals(POS)) return position;
    if (propID.equals(TYPE)) return getChildType();
    return null;
  }
  
  public short getType() {
	  return 5;  	
  }

 
  
  public Element toXML(Element operatorElement) {
    operatorElement.setAttribute(XPATH, getXPath());
    operatorElement.setAttribute(TYPE, FactoryOperator.encodeTypeOperator(getType()));
    // An element child's name becomes the tag name; a text child, whose data need not be a name,
    // is stored under the tag "text".
    Element child = operatorElement.getOwnerDocument().createElement(getChildType() == 0 ? getChildName() : TEXT);
    child.setAttribute(TYPE, (getChildType() == 0) ? ELEMENT : TEXT);
    child.setAttribute(DATA, getChildName());
    // Writes the clamped position, e.g. -1 is stored as "0".
    child.setAttribute(POS, getPosition()+"");
    operatorElement.appendChild(child);
    return operatorElement;
  }
  
  public String getInfo() {
    // No space follows "of", so the output reads like "Insert Child of/a/bname: x".
    String res = "Insert Child of";
    res += this.xpath;
    res += "name: " + this.childName;
    return res;
  }
}
