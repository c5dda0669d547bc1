package clark.dtd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Class used to process the Attribute list management of this DTD. This is
 * done in the implementation of this class in a straight and easy to understand
 * fashion.
 *
 */
public class DTDAttributeImpl extends DTDElementImpl  implements Serializable {
    
    DTDAttributeImpl() {
    }
    
    /**
     * An undeclared element yields an empty list rather than null.
     */
    LinkedList getRequiredAttributes(String element){
        DTDElement current = getElement(element);
        
        if(current == null){
            return new LinkedList();
        }
        
        return current.getRequiredAttributes();
    }
    
    boolean isAttributeDefined(String elName, String attrName){
        DTDElement current = getElement(elName);
        
        if(current == null){
            return false;
        }
        
        // existAttribute returns the first attribute with that name, so only a non-null result
        // means the attribute is declared.
        return current.existAttribute(attrName) != null;
    }
    
    /**
     * Returns all the attributes of an element.
     */
    Vector<Attribute> getAttributes(String name) throws Exception  {
        DTDElement current = getElement(name);
        
        if (current == null){
            throw new Exception("Element '" + name + "' not found!");
        }
        
        // This can be null when the element has no attributes at all, since the element creates
        // its list only on the first addAttribute.
        Vector<Attribute> attrs = current.getAllAttributes();
        
        if(attrs == null){
            return null;
        }
        
        return attrs;
    }
    
    /**
     * Returns all the attributes of an element in sorted list.
     */
    String[] getAttributesSorted(String name) throws Exception {
        DTDElement current = getElement(name);
        
        if (current == null){
            throw new Exception("Element '" + name + "' not found!");
        }
        
        Vector<Attribute> attrs = current.getAllAttributes();
        
        if(attrs == null){
            return null;
        }
        
        LinkedList ans = new LinkedList();
        
        for(int i = 0; i < attrs.size(); i++){
            // Names are inserted one by one through DTDImpl.insertElementInList, which builds the
            // sorted order.
            DTDImpl.insertElementInList(ans, attrs.get(i).getName());
        }
        
        // The array is sized from the attribute count, so it assumes the sorted list holds exactly
        // one entry per attribute.
        String []result = new String[attrs.size()];
        
        int i = 0;
        
        for(ListIterator it = ans.listIterator(); it.hasNext();){
            result[i++] = (String)it.next();
        }
        
        return result;
    }
    
    /**
     * Gett the type of some attribute for an element. If there is no such
     * attribute of the element it throws Exception.
     */
    short getAttributeType(String name, String attName) throws Exception {
        DTDElement current = getElement(name);
        
        if (current == null) {
            throw new Exception("Element '" + name + "' not found!");
        }
        
        Attribute a = current.existAttribute(attName);
        
        if(a == null){
            throw new Exception("Element '" + name + "' has no attribute named '" + attName + "'!");
        }
        
        return a.getType();
    }
    
    /**
     * Both an unknown element and an unknown attribute give false rather than an exception.
     */
    boolean isIDAttribute(String tag, String name){
        DTDElement current = getElement(tag);
        
        if(current == null){
            return false;
        }
        
        Attribute a =  current.existAttribute(name);
        
        if(a == null){
            return false;
        }
        
        return a.getType() == Attribute.ID;
    }
    
    /**
     * Returns the type of some attribute in a String representation. If
     * the given element attribute is declared then returns
     * <the-declared-type-for-the-attribute-as-a-String>. Returns <p>null</p>
     * otherwise.
     */
    String getAttributeTypeText(String name, String attName){
        DTDElement current = getElement(name);
        
        if (current == null){
            return null;
        }
        
        Attribute a = current.existAttribute(attName);
        
        if(a == null){
            return null;
        }
        
        return a.getTypeText();
    }
    
    /**
     * Return thre domain for the possible values for some attribute.
     * It only works if the attribte is an enumerated one.
     */
    String getAttributeDomain(String name, String attName){
        // Unlike the other lookups, there is no null check here, so an unknown element or
        // attribute ends in a NullPointerException.
        DTDElement current = getElement(name);
        Attribute a = current.existAttribute(attName);
        return a.getDomain();
    }
    
    /**
     * Returns the default value for some attribute of an element.
     */
    String getAttributeDefault(String name, String attName) throws Exception {
        DTDElement current = getElement(name);
        
        if (current == null){
            throw new Exception("Element '" + name + "' not found!");
        }
        
        Attribute a = current.existAttribute(attName);
        
        if(a == null){
            throw new Exception("Element '" + name + "' has no attribute named '" + attName + "'!");
        }
        
        return  a.getDefault();
    }
}
