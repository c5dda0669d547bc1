/*
 * Hashtable of open documents whose getInfo casts the value for a Long key to DOMInfo.
 */
package clark.memory;

import java.io.Serializable;
import java.util.Hashtable;

public class DOMVector<K,V> extends Hashtable<K, V> implements Serializable {
    
    public DOMVector() {}
    
    public DOMInfo getInfo(Long index) { return (DOMInfo)get(index); }
}
