/*
 * Describes an operation that adds an attribute with a given name and value to the nodes an XPath
 * expression selects. The constructor fixes the three strings. createProcessor hands them to an
 * XPathInsertAttrProcessor, toXML writes them onto an element the caller supplies, and getProperty
 * and getInfo expose them for lookup and display.
 */
package clark.multiApply.multitool.operators;

import clark.multiApply.ClarkProcessor;
import clark.xpathTools.XPathInsertAttrProcessor;

import org.w3c.dom.Element;

public class XPathInsertAttrOperator extends AbstractOperator implements Operator {
    /**
     * These keys name the attribute in toXML's output, while getProperty answers to NAME and
     * VALUE, so the two sets of keys differ.
     */
    public static final String NEW_ATTR = "newAttr";
    public static final String NEW_ATTR_VAL = "newAttrVal";
    
    //Operator Defining XML attributes
    private static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String NAME = "name";
    public static final String XPATH = "xpath";
    
    private String xpath;
    private String attrName;
    private String attrValue;
    private String description;
    private ClarkProcessor processor = null;

    /**
     * Arguments are stored as given, with no checks.
     */
    public XPathInsertAttrOperator(String xpath_, String attr, String attrV) {
        this.xpath = xpath_;
        this.attrName = attr;
        this.attrValue = attrV;
        this.description = "Insert Attribute";
    }

    @Override
	public ClarkProcessor createProcessor() throws Exception {
    	 // If the processor constructor throws, the trace is printed and the method returns the
    	 // processor stored by an earlier successful call, or null if there was none.
    	 try {
		    XPathInsertAttrProcessor aux = new 
		    			XPathInsertAttrProcessor(getXPath(), getAttributeName(), getAttributeValue());
    		processor = aux;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return processor;
    	
	}
   
    
	public String getXPath() {
        return xpath;
    }

    public String getAttributeName() {
        return attrName;
    }

    public String getAttributeValue() {
        return attrValue;
    }

    public String getDescr() {
        return description;
    }

    /**
     * Keys other than XPATH, NAME and VALUE give null, and a null key throws NullPointerException
     * from equals.
     */
    public Object getProperty(String propID) {
        if (propID.equals(XPATH)) {
            return getXPath();
        } else if (propID.equals(NAME)) {
            return getAttributeName();
        } else if (propID.equals(VALUE)) {
            return getAttributeValue();
        }
        return null;
    }
    
	public short getType() {
		return 4; 
	}
    
    
    public Element toXML(Element operatorElement) {
        operatorElement.setAttribute(XPATH, getXPath());
        operatorElement.setAttribute(TYPE, FactoryOperator.encodeTypeOperator(getType()));
        operatorElement.setAttribute(NEW_ATTR, getAttributeName());
        operatorElement.setAttribute(NEW_ATTR_VAL, getAttributeValue());
        return operatorElement;
    }

 

    public String getInfo() {
        // No separator follows the XPath: for "/a/b", "id" and "1" the result is "Insert Attribute
        // /a/bname: id, value: 1".
        String res = "Insert Attribute ";
        res += this.xpath;
        res += "name: " + this.attrName;
        res += ", value: " + this.attrValue;
        return res;
    }
}
