package clark.multiApply.multitool.operators;

import clark.multiApply.ClarkProcessor;
import clark.xpathTools.XPathInsertParentProcessor;

import org.w3c.dom.Element;

public class XPathInsertParentOperator extends AbstractOperator implements Operator {
	
	/**
	 * Private, unlike the other keys, so callers cannot use TYPE with getProperty.
	 */
	private static final String TYPE = "type";
	public static final String PARENT_NAME = "parentName";
	public static final String XPATH = "xpath";
	
	 /**
	  * the xpath expression where the operator will be applied
	  */
	private String xpath=null;
	
	/**
	 * the tag name of the new parent node
	 */
	private String parentName="";
	
	/**
	 * description
	 */
	private String description="";
	/**
	 * Holds the last processor built; createProcessor returns this stale value if a later
	 * construction fails.
	 */
	private ClarkProcessor processor;
	
	/**
	 * constructs an insert-parent-Operator node
	 * @param xpath_ - the XPath expression to the node that will be processed
	 * @param newName - the tag name of the new parent node
	 */
	
	public XPathInsertParentOperator(String xpath_, String newName) {
        this.xpath = xpath_;
        this.parentName = newName;
        this.description = "Insert Parent";
    }
	
	/**
	 * returns the tag name of the new parent node 
	 */
	
	public String getParentName() {
		return this.parentName;
	}

	 /**
	   * returns the XPath Expression
	   */
	public String getXPath(){
		return this.xpath;
	}
	

	public ClarkProcessor createProcessor() throws Exception {
		// Exceptions from the processor constructor are printed and swallowed, so callers must
		// check for null.
		try {
			XPathInsertParentProcessor aux = new 
			XPathInsertParentProcessor(getXPath(), getParentName());
			processor = aux;
			} catch (Exception e) {
			e.printStackTrace();
		}
			return processor;
	
	}

	public String getDescr() {
		return this.description;
		}


	public Object getProperty(String propID) {
		// A null propID throws NullPointerException here.
		if (propID.equals(XPATH)) 
			return getXPath();
	    if (propID.equals(PARENT_NAME)) 
	    	return getParentName();
		return null;
	}

	
	public short getType() {
		return 6; 	
	}
	
	
	public Element toXML(Element operatorElement) {
		operatorElement.setAttribute(TYPE, FactoryOperator.encodeTypeOperator(getType()));
		operatorElement.setAttribute(XPATH, getXPath());
		// The new parent name is stored only as the tag of an appended child element, not as an
		// attribute; it must be a legal XML name. The "parentName" key has no role in this
		// serialized form.
		Element parent = operatorElement.getOwnerDocument().createElement(getParentName());
		operatorElement.appendChild(parent);
		return operatorElement;
	}

	public String getInfo() {
		 // No spaces separate the pieces, e.g. "Insert Parent of/aname: b".
		 String res = "Insert Parent of";
	     res += this.xpath;
	     res += "name: " + this.parentName;
	     return res;
	}
	
}
