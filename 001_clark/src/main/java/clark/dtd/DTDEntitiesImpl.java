package clark.dtd;

import clark.loader.XMLParser;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * DTD implementation of entities functionality that could be used by other
 * classes.
 *
 */
public class DTDEntitiesImpl implements Serializable {

    private Hashtable<String, String> entities;
    Hashtable<String, String> pentities = null;

    DTDEntitiesImpl(Hashtable<String, String> entities, Hashtable<String, String>  pentities) {
        this.entities = entities;
        this.pentities = pentities;
        // The five predefined XML entities are put into the given table as well, overwriting any
        // same-named entries there.
        init();
    }

    DTDEntitiesImpl() {
        // The parameter-entity table starts empty; the two-argument constructor instead keeps
        // whatever table it is given, even null.
        this.pentities = new Hashtable<String, String>();
        this.entities = new Hashtable<String, String>();
        init();
    }

    public Hashtable<String, String> getEntitiesHashtable() {
        return entities;
    };

    public Hashtable<String, String> getPE() {
        return pentities;
    };


    private void init() {
        entities.put("lt", "<");
        entities.put("gt", ">");
        entities.put("amp", "&");
        entities.put("apos", "'");
        entities.put("quot", "\"");
    }

    /**
     * Returns an Enumeration object that lists all entities declared in DTD.
     */
    Enumeration getEntities() {
        return entities.keys();
    }

    /**
     * Check if an entity with a given in param name is declared in DTD.
     */

    boolean isEntityDeclared(String entityName) {
        return ( entities.containsKey(entityName));
    }

    /**
     * This function returns the replacement text of an entity. If this
     * entity is not declared a null value is returned.
     */
    String getReplacementText(String entityName) {
        return entities.get(entityName);
    }

    /**
     * This function returns a string where all entity references are replaced
     * with their replacement text.
     */
    String expandEntities(String text){
        // The buffer starts at the input length, since output is often about that size, though a
        // replacement can make it longer or shorter.
        StringBuffer ans = new StringBuffer(text.length());
        for(int i = 0; i < text.length(); i++){
            char c = text.charAt(i);

            if(c != '&'){
                ans.append(c);
            } else {
                int j;
                for(j = i+1; j < text.length() && text.charAt(j) != ';'; j++);
                // An '&' with no later ';' is copied through unchanged along with all the rest of
                // the text, and the loop then ends.
                if(j >= text.length()){
                    ans.append(text.substring(i));
                } else {
                    String name = text.substring(i+1, j);
                    String rText = getReplacementText(name);
                    // Declared names are looked up first; only an undeclared name starting with
                    // '#' goes to numeric expansion.
                    if(rText == null && name.length() > 0 && name.charAt(0) == '#'){
                        rText = XMLParser.expandNumberEntity(name);
                    }
                    if(rText == null){
                        // An unknown reference is written back unchanged, e.g. "&foo;" stays
                        // "&foo;".
                        ans.append("&"+name+";");
                    } else {
                        ans.append(rText);
                    }
                }
                // Moving to the ';' makes the loop carry on just after the reference, so
                // replacement text is never scanned again for more references.
                i = j;
            }
        }
        return ans.toString();
    }
}
