/*
 * Holds a tree layout's per-element display rules in four parallel Vectors that share one index:
 * element names in ascending order, color indexes, compiled patterns and pattern source text.
 * addName finds or inserts a name and returns its slot. The put methods then fill that slot,
 * inserting while their vector is one shorter than the names and overwriting once it matches.
 * parsePattern turns pattern text into a list of literal strings, attribute markers and compiled
 * XPath nodes, and getText evaluates that list against an element. The class also carries the
 * enabled flag, the tooltip flag and a graphical layout name.
 */
package clark.editor.XMLTree.layout;

import clark.dtd.DTD;
import clark.memory.Memory;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TreeLayoutManager implements Serializable {
    //data[0] - string - name
    //data[1] - integer - color
    //data[2] - linkedlist - pattern in parsed format (ready to be executed)
    //data[3] - string - pattern in string format
    private Vector[] data;
    private boolean enabled = false;
    
    private boolean keepOriginalToolTip=true;

    // Name of graphical tree layout associated with this XML tree layout
    private String graphTreeLayout = null;
    
    public TreeLayoutManager() {
        data = new Vector[4];
        data[0] = new Vector();
        data[1] = new Vector();
        data[2] = new Vector();
        data[3] = new Vector();        
    }

    /**
     * A linear scan returns the existing index on an exact match, or inserts before the first
     * larger name. Example: with ["a","c"], adding "b" passes "a", stops at "c" and inserts and
     * returns index 1. After an insert the caller must call each put method for that index so the
     * other vectors shift too.
     */
    public int addName(String tag) {
        int compareRes;

        for(int i = 0; i < data[0].size(); i++) {
            compareRes = tag.compareTo((String) data[0].get(i));
            if(compareRes == 0)
                return i;
            else if(compareRes < 0) {
                data[0].insertElementAt(tag, i);
                return i;
            }
        }

        //compareRes>0
        data[0].add(tag);
        return data[0].size()-1;
    }

    public int getLength() {
        return data[0].size();
    }

    public void putColor(int index, Integer colorInd) {
        // Equal sizes mean the slot already exists, so the value is overwritten. Otherwise a name
        // was just inserted and the color is inserted at the same index. Example: 3 names and 2
        // colors after an insert at 1 gives insertElementAt(color, 1).
        if(data[0].size() == data[1].size()) {
            data[1].setElementAt(colorInd, index);
            return;
        }

        if(index == data[1].size())
            data[1].add(colorInd);
        else
            data[1].insertElementAt(colorInd, index);
    }
    
    public void putString(int index, String patternStr) {
        if(data[0].size() == data[3].size()) {
            data[3].setElementAt(patternStr, index);
            return;
        }

        if(index == data[3].size())
            data[3].add(patternStr);
        else
            data[3].insertElementAt(patternStr, index);
    }

    public Color getColor(int index) {
        int ind = ((Integer) data[1].get(index)).intValue();
        return decodeColor(ind);
    }

    public int getColorIndex(int index) {
        return ((Integer) data[1].get(index)).intValue();
    }

    public void putPattern(int index, LinkedList pattern) {
        if(data[0].size() == data[2].size()) {
            data[2].setElementAt(pattern, index);
            return;
        }

        if(index == data[2].size())
            data[2].add(pattern);
        else
            data[2].insertElementAt(pattern, index);
    }

    /**
     * A binary search that depends on the ascending order addName keeps. It returns -1 when the
     * list is empty or the tag is absent.
     */
    public int getIndex(String tag) {
        if(data[0].size() == 0) return -1;

        int left = 0;
        int right = data[0].size() - 1;
        int mid;
        int res;

        do {
          mid = (left+right)/2;
          res = tag.compareTo((String) data[0].get(mid));

          if(res == 0) {
              return mid;
          }
          else if(res < 0) right = mid - 1;
          else left = mid + 1;
        } while(left <= right);

        return -1;
    }

    /**
     * row is used only in error messages, shown one-based; recompileKeys passes -1. Returns null
     * for a pattern that yields no parts, such as an empty string.
     */
    public static LinkedList parsePattern(String patt, int row) throws Exception {
        LinkedList result = new LinkedList();
        int end;
        StringBuffer buff = new StringBuffer();
        Exception ex;

        for(int i = 0; i < patt.length(); i++) {
            char ch = patt.charAt(i);
            // A brace preceded by '^' is escaped and stays literal text; filterForEsc later drops
            // the '^'.
            if(ch == '{' && (i == 0 || patt.charAt(i-1) != '^')) {

                end = readSegment(patt, i);
                if(end == -1) {
                    ex = new Exception("Expected '}' at row " + (row+1) + ".");
                    throw ex;
                }

                // Flushes the literal text collected so far, so parts keep their order in the
                // list.
                if(buff.length() > 0) {
                    filterForEsc(buff);
                    result.add(buff.toString());
                    buff = new StringBuffer();
                }

                if(patt.charAt(i+1) == '@') {
                    String attrName = patt.substring(i+2, end).trim();
                    if(attrName.length() == 0) {
                        ex = new Exception("Invalid attribute name at row " + (row+1) + ".");
                        throw ex;
                    }

                    // char 1 prefixes attribute names so getText can tell them apart from literal
                    // strings.
                    result.add(((char) 1)+attrName);
                    i = end;
                }
                else if(patt.charAt(i+1) == '%') {
                    String strKey = patt.substring(i+2, end).trim();
                    if(strKey.length() == 0) {
                        ex = new Exception("Invalid key name at row " + (row+1) + ".");
                        throw ex;
                    }

                    // The macro is resolved and compiled now, so the compiled list holds the
                    // macro's XPath. Changing a macro later needs recompileKeys to take effect.
                    String key = Memory.getMemory().getXPathMacro(strKey);

                    if(key == null) {
                        ex = new Exception("Key name not found at row " + (row+1) + " : '" + strKey + "'.");
                        throw ex;
                    }

                    try {
                        GeneralNode gn = MainXPath.compile(key);
                        result.add(gn);
                        i = end;
                    } catch(ParseException pe) {
                        ex = new Exception("Error compiling key '" + key + "' at row " + (row+1) + " :\n" + pe.getMessage());
                        throw ex;
                    }
                }
                else {
                    try {
                        // Any other brace content is compiled as an XPath expression in its own
                        // right.
                        result.add(MainXPath.compile(patt.substring(i+1, end).trim()));
                        i = end;
                    } catch(ParseException pe) {
                        ex = new Exception("Error compiling XPath at row " + (row+1) + " :\n" + pe.getMessage());
                        throw ex;
                    }
                }
            }
            else {
                buff.append(ch);
            }
        }

        // check if anything is left to parse
        if(buff.length() > 0) {
            filterForEsc(buff);
            result.add(buff.toString());
        }

        if(result.size() == 0)
          return null;

        return result;
    }

    /**
     * Returns the index of the '}' that closes the brace at pos, counting nested braces, or -1 if
     * none closes it. Example: for "{a{b}c}" from 0, depth rises at 2, falls at 4, and 6 is
     * returned.
     */
    private static int readSegment(String data, int pos) {
        int depth = 0;

        pos++;
        while(pos < data.length()) {
            char ch = data.charAt(pos);

            if(ch == '{') depth++;
            if(ch == '}') {
                if(depth == 0)
                  return pos;
                else
                  depth--;
            }
            pos++;
        }

        return -1;
    }

    /**
     * Deletes the '^' of each "^{", leaving the brace, so "a^{b" becomes "a{b". The search resumes
     * at the deleted position.
     */
    public static void filterForEsc(StringBuffer buff) {
        int i = indexOf(buff, "^{");
        while(i != -1) {
            buff.deleteCharAt(i);
            i = indexOf(buff, "^{", i);
        }
    }

    public static int indexOf(StringBuffer data, String query) {
        return indexOf(data, query, 0);
    }

    /**
     * The length check ensures the whole query fits before comparing its remaining characters.
     */
    public static int indexOf(StringBuffer data, String query, int offset) {
        for(int i = offset; i < data.length(); i++) {
            if(data.charAt(i) == query.charAt(0) && i+query.length() <= data.length()) {
                int j;
                for(j = 1; j < query.length(); j++) {
                    if(data.charAt(i+j) != query.charAt(j))
                      break;
                }
                if(j == query.length())
                  return i;
            }
        }

        return -1;
    }

    /**
     * Returns null when the slot has no compiled pattern, for example after an empty pattern.
     */
    public String getText(int index, Element node) {
        LinkedList patt = (LinkedList) data[2].get(index);
        if(patt == null) return null;

        String result = "";
        String data;

        for(int i = 0; i < patt.size(); i++) {
            if(patt.get(i) instanceof GeneralNode) {
                AtomicObject res = MainXPath.executeCanonical((GeneralNode) patt.get(i), node);
                // Type 1 is a node list: element nodes contribute their names and other nodes
                // their values, joined by single spaces.
                switch(res.getType()) {
                    // node list
                    case 1:
                        LinkedList<Node> ll = (LinkedList<Node>) res.getTarget();
                        for(int j = 0; j < ll.size(); j++) {
                            Node nodeR = ll.get(j);
                            switch(nodeR.getNodeType()) {
                                case Node.ELEMENT_NODE:
                                    result += nodeR.getNodeName();
                                    break;

                                case Node.ATTRIBUTE_NODE:
                                    result += nodeR.getNodeValue();
                                    break;

                                case Node.TEXT_NODE:
                                    result += nodeR.getNodeValue();
                                    break;

                                default:  result += ll.get(j).getNodeValue(); break;

                            }
                            if(j<ll.size()-1)
                              result += " ";
                        }
                        break;

                    // number
                    case 3:
                        Double num = (Double) res.getTarget();
                        // Whole numbers print without a fraction, so 3.0 gives "3" while 2.5 stays
                        // "2.5".
                        if(num.intValue() == num.doubleValue()) {
                            result += num.intValue();
                        }
                        else
                            result += num.doubleValue();

                        break;

                    default:
                        result += res.getTarget().toString();
                }
            }
            else {
                data = patt.get(i).toString();
                // A char-1 prefix marks an attribute reference. DOM getAttribute returns an empty
                // string when the attribute is missing, so nothing is appended.
                if(data.charAt(0) == 1) {
                    result += node.getAttribute(data.substring(1).trim());
                }
                else
                    result += data;
            }
        }

        return result;
    }

    public String getPattern(int index) {
        return (String) data[3].get(index);
    }

    public void setEnabled(boolean en) {
        enabled = en;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Maps the stored color indexes 0 to 11 to AWT colors. Any other index gives null, so getColor
     * can return null.
     */
    public static Color decodeColor(int index) {
        switch(index) {
            case 0:  return Color.white;
            case 1:  return Color.green;
            case 2:  return Color.blue;
            case 3:  return Color.red;
            case 4:  return Color.black;
            case 5:  return Color.gray;
            case 6:  return Color.lightGray;
            case 7:  return Color.cyan;
            case 8:  return Color.yellow;
            case 9:  return Color.orange;
            case 10: return Color.pink;
            case 11: return Color.magenta;
        }

        return null;
    }

    /**
     * Re-parses only patterns that contain an unescaped {% reference. A parse failure is swallowed
     * and leaves the previous compiled list in place.
     */
    public void recompileKeys() {
        for(int i = 0; i < data[2].size(); i++) {
            if(containsKeys((String) data[3].get(i))) {
                try {
                    data[2].setElementAt(parsePattern((String) data[3].get(i), -1), i);
                } catch(Exception ppp) {}
            }
        }
    }

    /**
     * Skips occurrences escaped with '^'. Example: in "^{%a}{%b}" the match at 1 follows '^', so
     * the search moves on to 5, which follows '}', giving true.
     */
    private boolean containsKeys(String pattern) {
        int index = -1;
        do {
            index = pattern.indexOf("{%", index+1);
            if(index == -1)
              return false;
            
            if(index == 0)
              return true;
            
        } while(pattern.charAt(index-1) == '^');

        return true;
    }

    public void clearAll() {
        data[0].clear();
        data[1].clear();
        data[2].clear();
        data[3].clear();
    }
    
    /**
     * Drops every row whose element the new DTD no longer declares. The i-- keeps the row shifted
     * into i from being skipped.
     */
    public void update(DTD newDTD) {
        for(int i = 0; i < data[0].size(); i++) {
            if(!newDTD.isElementDeclared((String) data[0].get(i))) {
                data[0].remove(i);
                data[1].remove(i);
                data[2].remove(i);
                data[3].remove(i);
                i--;
            }
        }
    }

    public boolean isOriginalToolTip() {
        return keepOriginalToolTip;
    }

    public void setOriginalToolTip(boolean fl) {
        keepOriginalToolTip = fl;
    }
   
    public String getGraphLayout() {
        return graphTreeLayout;
    }
    
    public void setGraphLayout(String newLayout) {
        graphTreeLayout=newLayout;
    }
}
