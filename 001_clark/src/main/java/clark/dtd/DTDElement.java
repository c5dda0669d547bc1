package clark.dtd;

import clark.fa.CharFDA;
import clark.validator.AttributeValidator;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Class used tp keep all the information loaded from the Element
 * declarations in the global DTD file.
 *
 */
public class DTDElement implements Serializable{
    
    /**
     * Type for holding the textual representation of the tag name.
     */
    String     type;
    
    /**
     * The attributes list. All the attributes that could be used with
     * regard to that element are stored in this list.
     */
    private  Vector<Attribute> attributes;
    
    /**
     * Automat for checking validity of that element.
     */
    CharFDA    fda = null;
    
    /**
     * Textual representation of the regular expression for this element
     * from the DTD.
     */
    String  regExpr;
    
    /**
     * The attribute list stays null until the first attribute is added; every reader below checks
     * for that.
     */
    DTDElement() {
        type = "";
    }
    
    void setType(String type) {
        this.type = type;
    }
    
    public String getType() {
        return type;
    }
    
    public String getRegularExpression ()  {
        return regExpr;
    }
    
    public void setRegularExpression (String regExpr)  {
        this.regExpr = regExpr;
    }
    
    Vector<Attribute> getAllAttributes() {
        return attributes;
    }
    
    /**
     * Any default other than the exact #REQUIRED or #IMPLIED markers counts as a default,
     * including a #FIXED value.
     */
    public LinkedList getDefaultAttributes(){
        LinkedList res = new LinkedList();
        
        if(attributes == null){
            return res;
        }
        
        for(int i = 0; i < attributes.size(); i++){
            if(attributes.get(i).getDefault().compareTo("#REQUIRED") != 0 && attributes.get(i).getDefault().compareTo("#IMPLIED") != 0){
                res.add(attributes.get(i).getName());
            }
        }
        
        return res;
    }
    
    public LinkedList getRequiredAttributes(){
        LinkedList res = new LinkedList();
        
        if(attributes == null){
            return res;
        }
        
        for(int i = 0; i < attributes.size(); i++){
            if(attributes.get(i).getDefault().equals("#REQUIRED")){
                res.add(attributes.get(i).getName());
            }
        }
        
        return res;
    }
    
    void addAttribute(Attribute a) {
        if(attributes == null){
            // The list starts with capacity 1, because most elements declare few attributes; later
            // adds grow it.
            attributes =  new Vector<Attribute>(1);
            attributes.add(0, a);
            return;
        }
        
        attributes.add(a);
    }
    
    public Attribute existAttribute(String name){
        if(attributes == null){
            return null;
        }
        
        for(int i = 0; i < attributes.size(); i++){
            if(attributes.get(i).getName().equals(name)){
                return attributes.get(i);
            }
        }
        
        return null;
    }
    
    void setFDA(CharFDA fda) {
        this.fda = fda;
    }
    
    public CharFDA getFDA(){
        return fda;
    }
    /**
     * Check Attribute validity. Return an error message if the value of an attribute
     * is not valid or the attribute is not declared.
     */
    public String checkAttribute(String attr, String value){
        if(attributes != null){
            for (int i = 0; i < attributes.size(); i++){
                if(attributes.get(i).getName().equals(attr)){
                    return AttributeValidator.checkIfAttrValueValid(attributes.get(i), value);
                }
            }
        }
        
        return "Attribute " + attr + " is not declared for type " + type + "!";
    }
    
    public String getDefaultValue(String name){
        Attribute a = existAttribute(name);
        
        if( a == null){
            return "";
        }
        
        String ans = a.getDefault();
        
        // A "#FIXED" prefix is six characters, so "#FIXED \"x\"" yields "\"x\""; quotes are not
        // stripped.
        if( ans.startsWith("#FIXED") ){
            ans = ans.substring(6).trim();
        } else {
            ans = ans.trim();
        }
        
        return ans;
    }
}
