/*
 * Plain holder whose public fields carry grammar lists, names, direction and vectors.
 */
package clark.tfsa;

import java.util.LinkedList;
import java.util.Vector;

public class GrammarHolder {
    public LinkedList[] data;
    public boolean leftToRight;
    public String corpusName, name;
    public Vector[] vars;
}
