/*
 * Type 6 shortcut holding an XPath expression and whether its search runs with messages
 * suppressed.
 */
package clark.shortcut;

public class XPathShortCut extends ShortCut {
    
    private boolean stealthMode;
    
    public XPathShortCut(String xpath, boolean stealth) {
        super((short) 6, xpath);
        this.stealthMode = stealth;
    }
    
    public boolean isSuppressingMessages() {
        return stealthMode;
    }
    
}
