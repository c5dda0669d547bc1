package clark.dtd;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Interface described the functionality provided by some kind of DTD holders
 * concerning non element's attribute's managements.
 *
 */
interface DTDAttributes {
    /**
     * Returns all the attributes of an element.
     */
    Vector<Attribute> getAttributes(String name) throws Exception;
    
    /**
     * Returns all the attributes of an element in sorted list.
     */
    String[] getAttributesSorted(String name) throws Exception;
    
    /**
     * Gett the type of some attribute for an element.
     */
    short getAttributeType(String name, String attName) throws Exception;
    
    /**
     * Returns the type of some attribute in a String representation.
     */
    String getAttributeTypeText(String name, String attName);
    
    /**
     * Return thre domain for the possible values for some attribute.
     */
    String getAttributeDomain(String name, String attName);
    
    /**
     * Returns the default value for some attribute of an element.
     */
    String getAttributeDefault(String name, String attName) throws Exception;
    
    /**
     * Returns the names of the #REQUIRED attributes of an element.
     */
    LinkedList getRequiredAttributes(String element);
    
    /**
     * Checks if the stated attribute is declared for the element.
     */
    boolean isAttributeDefined(String elName, String attrName);
    
    /**
     * Return TRUE if the attribute is of ID type indication element type.
     */
    boolean isIDAttribute(String tag, String name);
}
