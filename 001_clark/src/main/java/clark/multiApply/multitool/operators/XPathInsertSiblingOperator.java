/*
 * Describes an operation that inserts a new element or text node beside each node an XPath
 * expression selects. The constructor fixes the XPath, kind, name or text, and direction.
 * createProcessor turns these into an XPathInsertSiblingProcessor, toXML records them as a child
 * element of a caller-supplied operator element, and getProperty and getInfo expose them for
 * lookup and display.
 */
package clark.multiApply.multitool.operators;

import clark.multiApply.ClarkProcessor;
import clark.xpathTools.XPathInsertSiblingProcessor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XPathInsertSiblingOperator extends AbstractOperator implements Operator {
	
	/***** Operator Defining XML Attributes *****/
	public static final String DIR = "dir";
	public static final String DATA = "data";
	public static final String TYPE = "type";
	public static final String XPATH = "xpath";
	
	private String xpath;
	/**
	 * 0 means an element; every other value, not only 1, is treated as text in createProcessor and
	 * toXML.
	 */
	private int siblingType = 0;
	/**
	 * Tag name for an element sibling, or the text itself for a text sibling.
	 */
	private String siblingName;
	private boolean isNext; /* Is the new sibling the next sibling?*/
	private String description;
	private ClarkProcessor processor;
	
	public XPathInsertSiblingOperator(String xpath_, int siblingType_, String name,
			boolean next) {
		
		this.xpath = xpath_;   
		this.siblingType = siblingType_;
		this.siblingName = name;
		this.isNext = next;
		this.description = "Insert Sibling";
	}

	
	public String getXPath() {
		return xpath;
	}

	public int getSiblingType(){
		return siblingType;
	}
	
	public String getName(){
		return siblingName;
	}
	public boolean getNext(){
		return isNext;
	}
	

	public ClarkProcessor createProcessor() throws Exception {
		 try {
			 // Maps the kind to a DOM constant, so siblingType 2 becomes Node.TEXT_NODE. If
			 // construction throws, the earlier stored processor, or null, is returned.
			 XPathInsertSiblingProcessor aux = new 
			    			XPathInsertSiblingProcessor(getXPath(), getSiblingType() == 0 ? Node.ELEMENT_NODE : Node.TEXT_NODE, getName(),getNext());
	    		processor = aux;
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return processor;
	}
	
	public String getDescr() {
        return description;
    }

	
	/**
	 * DIR yields a Boolean and TYPE an Integer through autoboxing; other keys give null.
	 */
	public Object getProperty(String propID) {
		
		if (propID.equals(DIR))
			return getNext();
		
		if (propID.equals(DATA))
			return getName();
		
		if (propID.equals(XPATH))
			return getXPath();
		
		if (propID.equals(TYPE))
			return getSiblingType();
		
		return null;
	}

	
	public short getType() {
		return 7; 
	}	

	
	public Element toXML(Element operatorElement) {
		operatorElement.setAttribute(XPATH, getXPath());
	    operatorElement.setAttribute(TYPE, FactoryOperator.encodeTypeOperator(getType()));
	    // An element sibling's name doubles as tag name and DATA value; a text sibling, whose data
	    // need not be a name, is stored under the tag "text".
	    Element sibling = operatorElement.getOwnerDocument().createElement((getSiblingType() == 0) ? getName() : "text");
	    sibling.setAttribute(TYPE, (getSiblingType() == 0) ? "element" : "text");
	    sibling.setAttribute(DATA, getName());
	    // true is written as "n" and false as "p".
	    sibling.setAttribute(DIR, !getNext() ? "p" : "n");
	    operatorElement.appendChild(sibling);
	    return operatorElement;
	}
	
	public String getInfo() {
	    String res = "Insert Sibling ";
	    // No separator follows the XPath: "/a/b" and "c" give "Insert Sibling /a/bname: c".
	    res += this.xpath;
	    res += "name: " + this.siblingName;
	    return res;
	  }
}
