/*
 * Raw Hashtable of DTD records; getInfo casts the value for a Long key to DTDInfo.
 */
package clark.memory;

import java.io.Serializable;
import java.util.Hashtable;

public class DTDVector extends Hashtable implements Serializable, Cloneable {
    public DTDVector() { super(); }
    public DTDInfo getInfo(Long index) { return (DTDInfo)get(index); }
}
