package clark.dtd;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Interface described the functionality provided by some kind of DTD holders
 * concerning non element's entities managements.
 *
 */
interface DTDEntities {
    /**
     * The entity methods work on general entities; parameter entities are kept apart and come
     * through getPE.
     */
    Enumeration getEntities();
    
    boolean isEntityDeclared(String name);
    
    String getReplacementText(String name);
    
    String expandEntities(String pcdata);
    
    int getEntitiesMaxLength();
    
    /**
     * Callers use this to keep the recorded longest entity length up to date.
     */
    void updateEntitiesMaxLength(int count);
    
    Hashtable<String, String> getPE();
    Hashtable<String, String> getGE();
    
}
