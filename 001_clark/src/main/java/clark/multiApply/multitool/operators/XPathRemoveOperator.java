package clark.multiApply.multitool.operators;

import clark.multiApply.ClarkProcessor;
import clark.xpathTools.XPathRemoveProcessor;

import org.w3c.dom.Element;

/*
 *  This class representes an operator removing all nodes
 *  pointed by the operator node
  
 */

public class XPathRemoveOperator extends AbstractOperator implements Operator {
	
	/***** Operator Defining XML Attributes *****/
	public static final String DELSUBTREE = "delsubtree";
	public static final String XPATH = "xpath";
	
	/***** Internal Operator XML Attributes *****/
	private static final String TYPE = "type";
	private static final String REMOVE = "remove";
	
	/**
	 * Fields are public, so they can be changed after construction; createProcessor reads them
	 * through the getters.
	 */
	public String xpath=null;
	public boolean remtree = false;
	public String description=null;
	private ClarkProcessor processor;
	/**
	 * constructs the remove-Operator node
	 * @param xpath_ - the XPath expression to select nodes to be removed
	 */
	public XPathRemoveOperator(String xpath_, boolean remtree_) {
		description = "XPath Remove";
		remtree = remtree_;
		xpath = xpath_;
	}
	
	public XPathRemoveOperator(String xpath_, boolean remtree_, String op_name_) {
		description = "XPath Remove";
		remtree = remtree_;
		xpath = xpath_;
		// op_name is an inherited field set only by this constructor; the other one leaves its
		// inherited value.
		op_name = op_name_;
	}
	
	/**
	 * @see Operator#getType()
	 */
        public short getType() { 
	    return 1;
	}

	/**
	 * @see Operator#getDescr
	 */
	public String getDescr() {
		return description;
	}
	
	/**
	 * @return the XPath expression
	 */
	public String getXPath() {
		return xpath;
	}
	
	 /**
	   * @return true, if the whole subtrees of the pointed nodes
	   *    will be removed.
	  */
    
	public boolean getRemoveTreeFlag() {
		return remtree;
	}

	/**
	 * @see Operator#toXML(Element)
	 */
	public Element toXML(Element operatorElement) {
		operatorElement.setAttribute(TYPE, FactoryOperator.encodeTypeOperator(getType()));
		operatorElement.setAttribute(XPATH, getXPath());
		// The subtree flag is stored as "y" or "n", while getProperty returns it as a Boolean.
		operatorElement.setAttribute(DELSUBTREE,  getRemoveTreeFlag() ? "y" : "n");
		return operatorElement;
	}
	
    /**
	 * @see Operator#createProcessor() 	 
	 */
    
    
    public ClarkProcessor createProcessor() throws Exception{
    	try {
    		// The operator type code 1 is passed on to the processor as well.
    		XPathRemoveProcessor rmp = new XPathRemoveProcessor(getXPath(),getRemoveTreeFlag(),getType());
    		processor = rmp;
    	} catch (Exception e) {
    		// The exception is printed, not rethrown, so the method can return null even though it
    		// declares throws Exception.
    		e.printStackTrace();
    	}
    	return processor;
	}
    
	public Object getProperty(String propertyID){
		if (propertyID.equals(DELSUBTREE))
			return getRemoveTreeFlag();
		if (propertyID.equals(XPATH))
			return getXPath();
		return null;
	}
	
	public String getInfo() {
		String res = "Remove ";
        res += this.xpath;
		// When remtree is false nothing is appended, so the text alone cannot tell a node-only
		// removal from a failed flag read.
		if(this.remtree)
			res += " with subtree";
		return res;
	}
	
}
