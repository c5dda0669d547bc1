package clark.multiApply.multitool.operators;

import clark.multiApply.ClarkProcessor;
import clark.xpathTools.XPathRenameProcessor;

import org.w3c.dom.Element;

/**
 *  This class representes an operator renameing all nodes
 *  pointed by the operator node
 */
public class XPathRenameOperator extends AbstractOperator implements Operator {

    /***** Operator Defining XML Attributes *****/
    public static final String TAGNAME = "tagname";
    public static final String XPATH = "xpath";

    /***** Internal Operator XML Attributes *****/
    private static final String TYPE = "type";
    private static final String RENAME = "rename";

    public String xpath = null;
    public String newname = null;
    public String description = null;
    private ClarkProcessor processor;

    /**
     * Static and shared by all instances; nothing in this class reads or writes it.
     */
    public static int p;

    /**
     * constructs a rename-Operator node
     * @param xpath_ - the XPath expression to select nodes to be renamed
     * @param newname_ - the new name
     */
    public XPathRenameOperator(String xpath_, String newname_) {
        this.xpath = xpath_;
        this.newname = newname_;
        this.description = "XPath Rename";
    }

    public XPathRenameOperator(String xpath_, String newname_, String op_name_) {
        this.xpath = xpath_;
        this.newname = newname_;
        // Only this constructor sets the inherited op_name.
        this.op_name = op_name_;
        this.description = "XPath Rename";
    }

    
    public short getType() {
    	// Type code 2 also goes to the processor constructor, so it must match what the processor
    	// expects.
    	return 2;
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
     * sets the XPath expression
     */
    public void setXPath(String xp) {
        // Setters change later toXML output and later processors, but not a processor already
        // returned by createProcessor.
        this.xpath = xp;
    }

    /**
     * @return the name
     */
    public String getName() {
        return newname;
    }

    /**
     * sets the name
     */
    public void setName(String name) {
        this.newname = name;
    }


    /**
     * @see Operator#toXML(Element)
     */
    public Element toXML(Element operatorElement) {
        operatorElement.setAttribute(TYPE, FactoryOperator.encodeTypeOperator(getType()));
        operatorElement.setAttribute(XPATH, getXPath());
        operatorElement.setAttribute(TAGNAME, getName());
        return operatorElement;
    }

    /**
     * @see Operator#createProcessor()
     */
    
    public ClarkProcessor createProcessor() throws Exception{
    	try {
    		// The processor receives the new name and type code, and construction errors are
    		// printed and swallowed.
    		XPathRenameProcessor rnp = new XPathRenameProcessor(getXPath(), getName(), getType());
    		processor = rnp;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		// Returns the last successfully built processor, or null if none was ever built.
		return processor;
	}
	
    public Object getProperty(String propertyID){
    	// A null propertyID throws NullPointerException; unknown IDs give null.
    	if (propertyID.equals(TAGNAME))
    		return getName();
    	if (propertyID.equals(XPATH))
    		return getXPath();
    	return null;
    }
    

    public String getInfo() {
        String res = "Rename ";
        res += this.xpath;
        // A null new name shows as "null" through string concatenation.
        res += " to " + this.newname;
        return res;
    }

}
