/*
 * Splits a pattern string into atoms by recursive descent over top-level separators, and holds two
 * small array helpers. findAtoms skips quoted text and tracks bracket depth. It splits first on a
 * top-level '|', otherwise on the last top-level ','. Failing both, it strips a trailing ')' group
 * or a trailing '+', '*' or '?' and recurses, and whatever is left is one atom. A null result
 * marks unbalanced brackets or an unclosed quote.
 */
package clark.fa;

import java.util.LinkedList;

public class CharFDAUtils {

    /**
     * Empty input yields an empty list. Example: "ab|c(d)*" splits at '|' into "ab" and "c(d)*".
     * The latter drops '*', then "c(d)" splits at its '(' into "c" and "d", giving [ab, c, d].
     */
    public static LinkedList findAtoms(String s) {
        if (s.length() == 0)
            return new LinkedList();
        // j holds the last comma at depth zero and k the last '(' opened at depth zero; each stays
        // -1 if there is none.
        int brCounter = 0, j = -1, k = -1;
        int i = 0;
        for (; i < s.length(); i++) {
            if (s.charAt(i) == '\"' || s.charAt(i) == '\'') {
                // Skips ahead to the matching quote of the same kind, so separators and brackets
                // inside quotes are ignored.
                char c = s.charAt(i++);
                for (; i < s.length() && s.charAt(i) != c; i++) ;
                if (i >= s.length()) // only one '"' in string
                    return null;
            } else {
                if (brCounter == 0 && s.charAt(i) == '|')
                    break;
                if (brCounter == 0 && s.charAt(i) == ',')
                    j = i;
                if (s.charAt(i) == ')' && --brCounter < 0)
                    return null;  // Wrong brackets
                if (s.charAt(i) == '(' && brCounter++ == 0)
                    k = i;
            }
        }
        if (brCounter != 0) // Wrong brackets
            return null;
        // With no top-level '|', the last top-level comma becomes the split point.
        if (i == s.length() && j >= 0) {
            i = j;
        }
        LinkedList ans = new LinkedList();
        if (i < s.length()) {
            ans.addAll(findAtoms(s.substring(0, i)));
            ans.addAll(findAtoms(s.substring(i + 1)));
            return ans;
        }
        else if (i == s.length() &&
                (s.charAt(i - 1) == ')' || s.charAt(i - 1) == '+' ||
                        s.charAt(i - 1) == '*' || s.charAt(i - 1) == '?')
                )
        {
            if (s.charAt(i - 1) == ')') {
                // When the matching '(' is not the first char, the text before it is split on its own.
                if (k > 0) {
                    ans.addAll(findAtoms(s.substring(0, k)));
                    ans.addAll(findAtoms(s.substring(k + 1, i - 1)));
                    return ans;
                }
                return findAtoms(s.substring(1, i - 1));
            }
            else
                return findAtoms(s.substring(0, i - 1));
        }
        ans.add(s);
        return ans;
    }

    /**
     * This function retrun true if the partition of the nodes is the same
     */
    public static boolean theSamePartition(int[] first, int[] second) {
        // Compares only over first's length, so second must be at least as long or indexing fails.
        for (int i = 0; i < first.length; ++i) {
            if (first[i] != second[i])
                return false;
        }
        return true;
    }

    /**
     * This function performs the initialisation of counter
     */
    public static int[] initCounter() {
        // A one-element array works as a counter that callees can advance in place.
        int[] incount = new int[1];
        incount[0] = 0;
        return incount;
    }

}
