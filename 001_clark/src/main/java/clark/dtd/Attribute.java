package clark.dtd;

import java.io.Serializable;

/**
 * Class that holds the definition of an attribute. It can manage different
 * types of them. Attribute could also have default value.
 *
 */
public class Attribute implements Serializable, Cloneable {
    
    /**
     * Constant value that declares some attribute as CDATA i.e. unparsed
     * attribute for XML.
     */
    final public static  short CDATA    = 1;
    
    /**
     * Constant value that declares some attribute as ID i.e. unique
     * identifier set by user.
     */
    final public static  short ID       = 2;
    
    /**
     * Constant value that declares some attribute as reference to some element
     * ID that is not forward in the document.
     */
    final public static  short IDREF    = 3;
    
    /**
     * Like IDREF but in a whitespace seperated string.
     */
    final public static  short IDREFS   = 4;
    
    /**
     * Constant value that declares some attribute as enumerated type i.e.
     * the set of the allowed values are declared in the DTD.
     */
    final public static  short ENUM     = 5;
    
    /**
     * Constant value that declares some attribute as Name Token.
     */
    final public static  short NMTOKEN  = 6;
    
    /**
     * Like NMTOKEN but in a whitespace seperated string.
     */
    final public static  short NMTOKENS = 7;
    
    /**
     * Constant value that declares some attribute as declared entity in the
     * DTD. This could have not forward reference.
     */
    final public static  short ENTITY   = 8;
    
    /**
     * Like ENTITY but in a whitespace seperated string.
     */
    final public static  short ENTITIES = 9;
    
    /**
     * Attribute name.
     */
    String      name;
    
    /**
     * Attribute type.
     */
    short       type;
    
    /**
     * Set of allowed values if the attribute is enumerative type.
     * Else it is empty string.
     */
    String      domain;
    
    /**
     * The default value for this attribute.
     */
    String      defaultValue;

    /**
     * The no-arg form leaves type at -1, outside every type constant, so getTypeText returns ""
     * until setType is called.
     */
    public Attribute(){
        name = "";
        type = -1;
        domain = "";
        defaultValue = "";
    }
    
    /**
     * Constructor with initialization with given parameters. If the attribute
     * is enumerated then the domain is set.
     */
    public Attribute(String name, String type, String dValue) {
        this.name = name;
        // The same string gives both the type index and, for an enumeration, the domain, so the
        // domain keeps its parentheses, e.g. "(a|b)".
        this.type = getTypeIndex(type);
        
        // For a non-enumerated type, domain is never assigned here and stays null, unlike the
        // no-arg constructor which sets it to "".
        if(this.type == Attribute.ENUM){
            domain = type;
        }
        
        defaultValue = dValue;
    }
    
    public void setName(String newName)  {
        name = newName;
    }
    
    /**
     * Setting a non-enumerated type leaves any earlier domain in place; only getTypeText ignores
     * it then.
     */
    public void setType(String newType) {
        if(getTypeIndex(newType) == ENUM){
            domain = newType;
            type = ENUM;
        } else {
            type = getTypeIndex(newType);
        }
    }
    
    public void setDefault(String newDefault) {
        defaultValue = newDefault;
    }
    
    /**
     * Matching is exact and case-sensitive; any text wrapped in parentheses counts as an
     * enumeration, and anything else maps to -1.
     */
    private short getTypeIndex(String text){
        if(text.equals("CDATA")){
            return CDATA;
        } else if(text.equals("ID")){
            return ID;
        } else if(text.equals("IDREF")){
            return IDREF;
        } else if(text.equals("IDREFS")){
            return IDREFS;
        } else if(text.equals("ENTITY")){
            return ENTITY;
        } else if(text.equals("ENTITIES")){
            return ENTITIES;
        } else if(text.equals("NMTOKEN")){
            return NMTOKEN;
        } else if(text.equals("NMTOKENS")){
            return NMTOKENS;
        } else if(text.startsWith("(") && text.endsWith(")")){
            return ENUM;
        } else {
            return -1;
        }
    }
    
    /**
     * The copy is rebuilt from the type text, so an enumeration keeps its domain and an unknown
     * type (-1) maps back to -1.
     */
    @Override
    public Object clone(){
        return new Attribute(name, this.getTypeText(), defaultValue);
    }
    
    /**
     * Returns the name of the attribute.
     */
    public  String  getName() {
        return name;
    }
    
    /**
     * Returns the type of the attribute: CDATA, ID, IDREF,
     * IDREFS, ENUM, NMTOKEN, NMTOKENS, ENTITY, ENTITIES.
     *
     */
    public short getType() {
        return type;
    }
    
    /**
     * Returns textual representation of the attribute's type as it is in the DTD.
     */
    public  String  getTypeText() {
        switch(type){
            case CDATA:
                return "CDATA";
            case ID:
                return "ID";
            case IDREF:
                return "IDREF";
            case IDREFS:
                return "IDREFS";
            case ENTITY:
                return "ENTITY";
            case ENTITIES:
                return "ENTITIES";
            case NMTOKEN:
                return "NMTOKEN";
            case NMTOKENS:
                return "NMTOKENS";
            case ENUM:
                // For an enumeration the declared domain text itself is the type text, e.g.
                // "(yes|no)".
                return domain;
          default:
                return "";
        }
    }
    
    /**
     * Returns the default value for the current attribute.
     */
    public  String  getDefault() {
        return defaultValue;
    }
    
    /**
     * Returns the domain of values for the attribute, as declared in the DTD
     * for an enumerated attribute, with the values seperated by '|'.
     */
    public String getDomain() {
        return domain;
    }
}
