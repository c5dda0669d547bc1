/*
 * Mutable holder for one sort specification: a key string plus five flags, named order, rev, trim,
 * number and normalize. The constructor sets them all, and each has a getter and a setter. Nothing
 * here interprets or checks the values; they are stored as given.
 */
package clark.statistics;

public class SortKeys {
    private String key;
    private boolean order;
    private boolean rev;
    private boolean trim;
    private boolean number;
    private boolean normalize;

    /**
     * The arguments go to the fields with matching names, in the same order. A null key is kept as
     * is.
     */
    public SortKeys(String key_, boolean order_,boolean rev_, boolean trim_,
                    boolean number_, boolean normalize_) {
        key = key_;
        order = order_;
        rev = rev_;
        trim = trim_;
        number = number_;
        normalize = normalize_;
    }

    public String getKey() {
        return key;
    }

    public boolean getOrder() {
        return order;
    }

    public boolean getRev() {
        return rev;
    }

    public boolean getTrim() {
        return trim;
    }

    public boolean getNumber() {
        return number;
    }

    public boolean getNormalize() {
        return normalize;
    }

    public void setKey(String key_) {
        key = key_;
    }

     public void setOrder(boolean order_) {
        order = order_;
     }

     public void setRev(boolean rev_) {
        rev = rev_;
     }

     public void setTrim(boolean trim_) {
        trim = trim_;
     }

     public void setNumber(boolean number_) {
        number = number_;
     }

     public void setNormalize(boolean normalize_) {
        normalize = normalize_;
     }
}
