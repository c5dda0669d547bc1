/*
 * Runs an automaton over a sequence of words to find matches of a pattern. move tries a match from
 * one start position and returns the last word index at which the automaton was in a final state.
 * findPositions collects successive non-overlapping matches, findFirstPositions stops at the first
 * match, and the boolean helpers test where those matches lie.
 */
package clark.text;

import clark.fa.MatrixEx;
import clark.fa.builder.Automaton;
import clark.fa.execute.AbstractWord;

import java.util.Hashtable;
import java.util.LinkedList;

public class TextMatcher {

    public static int[][] findPositions(final AbstractWord[] word, Automaton fa, char any_arc)
    {
        int i = 0;
        int resC = 0;
        // Rows hold match starts (row 0) and match ends (row 1); they are sized for the worst case
        // and trimmed to resC columns below.
        int[][] res = new int[2][word.length];
        while(i<word.length)
        {
            int lm = move(fa, i, any_arc, word);
            if(lm<0) i++;
            else
            {
                res[0][resC] = i;
                res[1][resC] = lm;
                // Scanning resumes after the match end, so matches never overlap. Example: five
                // words with matches over 0..1 and 3..4 give {{0,3},{1,4}}.
                i=lm+1;
                resC++;
            }
        }
        int[][] resF = new int[2][resC];
        for(i=0;i<resC;i++)
        {
            resF[0][i] = res[0][i];
            resF[1][i] = res[1][i];
        }
        return resF;
    }
    
    public static int[][] findFirstPositions(final AbstractWord[] word, Automaton fa, char any_arc)
    {
        int[][] res = new int[2][1];
        for(int i=0;i<word.length;i++)
        {
            int lm = move(fa, i, any_arc, word);
            if(lm>=0)
            {
                res[0][0] = i;
                res[1][0] = lm;
                return res;
            }
        }
        return null;
    }

    private static int move(Automaton fa, int i, char any_arc, final AbstractWord[] word)
    {
        // A fresh MatrixEx, variable table and state list are made for each start position, so no
        // state carries over between attempts.
        Hashtable variables = new Hashtable();
        LinkedList states = new LinkedList();
        int[] indexes = new int[5];
        indexes[0] = 0; indexes[1] = i; indexes[2] = -1; indexes[3] = -1;
        int lm = -1;
        MatrixEx matrix = new MatrixEx(fa);
        int start = i;
        while(i<word.length)
        {
            if(word[i].isFiltered())
            {
                // A match may not start on a filtered word, but filtered words inside a match are
                // skipped without being fed to the automaton.
                if(i == start) return -1;
                else {
                    i++;
                    continue;
                }
            }
            indexes[1] = i;
            indexes[3] = -1;
            int nextState = word[i].move(true, matrix, variables, indexes, states);
            // When no transition exists, the last final position reached so far is returned, which
            // gives the longest match from the start; it is -1 if no final state was reached.
            if(nextState == -1) return lm;
            matrix.setState(nextState);
            if(matrix.isFinal()) lm = i;
            i++;
        }
        return lm;
    }
    
    public static boolean indexOf(final AbstractWord[] word, Automaton fa, char any_arc)
    {
        int[][] positions = findFirstPositions(word, fa, any_arc);
        if(positions == null) return false;
        else return true;
    }

    public static boolean startsWith(final AbstractWord[] word, Automaton fa, char any_arc)
    {
        int[][] positions = findFirstPositions(word, fa, any_arc);
        if(positions == null) return false;
        else return positions[0][0] == 0;
    }

    public static boolean endsWith(final AbstractWord[] word, Automaton fa, char any_arc)
    {
        int[][] positions = findPositions(word, fa, any_arc);
        if(positions[0].length == 0) return false;
        else return positions[1][positions[0].length-1] == (word.length-1);
    }

    public static boolean equals(final AbstractWord[] word, Automaton fa, char any_arc)
    {
        int[][] positions = findFirstPositions(word, fa, any_arc);
        if(positions == null) return false;
        else return (positions[1][positions[0].length-1] == (word.length-1))&&(positions[0][0]== 0);
    }
}
