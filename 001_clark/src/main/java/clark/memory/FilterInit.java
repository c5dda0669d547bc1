/*
 * Builds a tokenizer filter named "no-blank" and passes it the four whitespace token types TAB,
 * SPACE, CR and LF.
 */
package clark.memory;

import clark.tokenizer.ClarkFilter;

import java.util.LinkedList;

public class FilterInit {
    
    /** Creates a new instance of FilterInit */
    public FilterInit() {
    }
    
    public static ClarkFilter createInitFilter() {
        ClarkFilter filter = new ClarkFilter("no-blank");
        LinkedList tokenTypes = new LinkedList();
        tokenTypes.add("TAB");
        tokenTypes.add("SPACE");
        tokenTypes.add("CR");
        tokenTypes.add("LF");
        filter.updateToke(tokenTypes);
        return filter;
    }
}
