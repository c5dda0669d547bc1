/*
 * Represents an extract step configured by an XPath and a flag saying whether the selected nodes
 * keep their subtrees. OperatorEditor builds it and reads it back through getProperty.
 * createProcessor passes both values and the type code to an ExtractProcessor, and toXML writes
 * them as attributes.
 */
package clark.multiApply.multitool.operators;

import clark.extract.ExtractProcessor;
import clark.multiApply.ClarkProcessor;

import org.w3c.dom.Element;

/**
 * This operator extracts the nodes selected by an XPath
 *
 */
public class XPathExtract extends AbstractOperator implements Operator {
    /**
     * Used only as an XML attribute name. getProperty does not answer it, so the editor's type
     * combos keep their defaults.
     */
    private static final String TYPE = "type";
    public static final String INCLUDETREE = "includetree";
    public static final String XPATH = "xpath";
    
    // XPath
    private String xpath=null;
    
    // include tress (yes or no)
    private boolean includeTree=true;  
    
    // description
    private String description;
    
    // processor
    private ClarkProcessor processor;
    
    /** Creates new instance */
    public XPathExtract(String xpath, boolean includeTree) {
        this.xpath = xpath;
        this.includeTree = includeTree;  
        description="Extract";
    }

    /** create appropriate processor for this operator */
    public ClarkProcessor createProcessor() throws Exception {
	try {
        	// An exception from the constructor is printed, not rethrown, and the processor
        	// field's earlier value is returned, which is null on the first call.
        	processor = new ExtractProcessor(getXPath(),getIncludeTree(),getType());
	    }
	catch(Exception e) {
	    e.printStackTrace();
	}
	return processor;
    }

    /** returns a description of this operator */
    public String getDescr() {
        return description;
    }

    public String getXPath() {
        return xpath;
    }

    public boolean getIncludeTree() {
        return includeTree;
    }

    public Object getProperty(String propID) {
        if (propID.equals(XPATH)) return getXPath();
        // Autoboxed to a Boolean, which OperatorEditor compares using equals(true).
        if (propID.equals(INCLUDETREE)) return getIncludeTree();
        return null;
    }

    public short getType() {
        // Must equal the index of the Extract entry in OperatorEditor's type combo.
        return 3; // operator type
    }

    public Element toXML(Element operatorElement) {
    	operatorElement.setAttribute(XPATH, getXPath());
    	operatorElement.setAttribute(TYPE,FactoryOperator.encodeTypeOperator(getType()));        
	    // The flag is written as y or n rather than true or false.
	    operatorElement.setAttribute(INCLUDETREE, getIncludeTree()?"y":"n");

		return operatorElement;
    }
    
    public String getInfo() {
        String res = "Extract ";
        res += xpath;
        // For example, an xpath of //a with includeTree true gives "Extract //a with subtree".
        if(includeTree)res+=" with subtree";
        return res;
    }
}
