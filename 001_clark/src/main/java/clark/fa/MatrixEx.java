package clark.fa;

import clark.fa.builder.Automaton;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Cursor over an automaton holding a current state. Multi-char moves compute a result and restore
 * the state afterwards.
 */
public class MatrixEx implements Serializable {

    int state;
    Automaton fa;

    public MatrixEx(Automaton fa) {
        setFA(fa);
    }

    public Automaton getFA() {
        return fa;
    }

    public void setFA(Automaton fa) {
        this.fa = fa;
        // Assigning an automaton resets the cursor to its root.
        state = fa.getRootState();
    }

    public MatrixEx reproduce() { //reproduce object with automat and with the same state
        MatrixEx mx = new MatrixEx(fa);
        mx.setState(getState());
        return mx;
    }

    public MatrixEx reproduceRoot() { //reproduce object with automat and with the root state
        MatrixEx mx = new MatrixEx(fa);
        return mx;
    }

    public int getState() {
        return state;
    }


    public void setState(int newState) {
        state = newState;
    }

    public char[] getArcs() {
        return fa.getArcs(state);
    }

    public String showAutomat() {
        StringBuffer ans = new StringBuffer("Starting from " + state + "\n");
        ans.append(fa.toString());
        return ans.toString();
    }

    public int getNext(char arc) {
        return fa.getNext(state, arc);
    }

    /**
     * getNext(char) reads the field state, so state is moved during the walk and restored at the
     * end. Returns -1 once a char has no transition.
     */
    public int getNext(Object moveWith) {
        String arcs = moveWith.toString();
        int i = 0, s = state, sold = state;
        while ((s != -1) && (i < arcs.length())) {
            s = getNext(arcs.charAt(i++));
            state = s;
        }
        state = sold;
        return s;
    }

    /**
     * The method checks if the arcs string can be moved as word by the transducer
     * starting from the current state. I takes as well the pre-suf marker
     */
    public int canMove(String arcs, char presuf) {
        // The word is wrapped in the marker, e.g. "ab" with '#' is moved as "#ab#".
        return getNext(presuf + arcs + presuf);
    }


    public int canMove(char ch) {
        return getNext(ch);
    }

    /**
     * the script executes a single transition, but if
     * the received symbol doesn't correspond to any transition it will execute
     * transition with any_arc
     */
    public int getNext(char arc, char any_arc) {
        int intState = getNext(arc);
        if (intState == -1 && arc > 8) // codes up to 8 never fall back to any_arc
            return getNext(any_arc);
        return intState;
    }

    public int getNext(Object moveWith, char any_arc) {
        String arcs = moveWith.toString();
        int i = 0, s = state, sold = state;
        while ((s != -1) && (i < arcs.length())) {
            s = getNext(arcs.charAt(i++), any_arc);
            state = s;
        }
        state = sold;
        return s;
    }

    /**
     * The method checks if the arcs string can be moved as word by the transducer
     * starting from the current state. I takes as well the pre-suf marker
     */
    public int canMove(String arcs, char presuf, char any_arc, int[] indexes, LinkedList states, Hashtable variables) {
        return getNext(presuf + arcs + presuf, any_arc, variables, indexes, states);
    }


    public int canMove(String arcs, char presuf, char any_arc) {
        return getNext(presuf + arcs + presuf, any_arc);
    }

    public boolean isFinal() {
        return fa.isFinal(state);
    }

    public Object getReturnObject() {
        return fa.getReturnObject(state);
    }


    /**
     * move with the chars of moveWith, checking variable values on the way
     *
     * @param moveWith word to move with
     * @param any_arc  fallback arc
     */
    public int getNext(Object moveWith, char any_arc, Hashtable htVARMain, int[] indexes, LinkedList states) {
        // Requires a non-empty moveWith, since the first char is read unconditionally.
        Hashtable variables = new Hashtable();//values for variables, which are begun in given word
        String arcs = moveWith.toString();
        char arcBefor = '^';
        int i = 0, s = state, sold = state;
        //first step
        state = getNext(arcs.charAt(i++), any_arc);
        s = state;
        while ((state != -1) && (i < arcs.length())) {
            // Variables are updated at each reached state with the char that led into it. For the
            // first state '^' is used instead of the first char.
            if (!updateVarInfo(state, variables, htVARMain, arcBefor)) {
                state = sold;
                return -1;    // maybe illegal variable values
            }
            s = state;
            arcBefor = arcs.charAt(i);
            s = getNext(arcs.charAt(i++), any_arc);
            state = s;
        }
        state = sold;
        if (s != -1 && !updateVarInfo(s, variables, htVARMain, arcBefor)) {
            return -1;    // maybe illegal variable values
        }
        return s;
    }

    /**
     * updates the values of the variables tracked in the given state
     *
     * @param state int
     * @return false if a variable value is illegal
     */
    private boolean updateVarInfo(int state, Hashtable htVariables, Hashtable htVAR, char arc) {
        HashSet hsRemove = new HashSet();
    	for (Enumeration en=htVariables.keys();en.hasMoreElements();)
	    {
    	    String strName=(String)en.nextElement();
            StringBuffer sbValue=(StringBuffer)htVariables.get(strName);
            byte bStatus = fa.getStatusVar(state, strName);
            if ((bStatus & 8) > 0) //possible value
            {
                updatePossibValue(sbValue);
            }
            if (((bStatus & 2) > 0) || ((bStatus & 4) > 0)) //variable is to be matched
            {
                StringBuffer strB = (StringBuffer) htVariables.get(strName);
                strB.append(arc);
                if ((bStatus & 4) > 0) { //variable ends here
                    // Char 11 marks the end of one occurrence of the variable.
                    strB.append((char) 11);
                }
            } else {
                //else variable isn't to be matched, but value yet could be evaluate and added
                //to dictionary
                if (!updateVAR(htVAR, strName, sbValue)) {
                    //if in this variable value we meet illegal value, then return false
                    return false;
                }
                // Removal is deferred until after the enumeration of htVariables.
                hsRemove.add(strName);
            }
        }
        for (Iterator iter = hsRemove.iterator();iter.hasNext();)
        {
            htVariables.remove(iter.next());
        }
        Set set = fa.getBeginVar(state);
        for (Iterator iter = set.iterator();iter.hasNext();)
        {
            String strVarOpos = (String)iter.next();
            if (htVariables.containsKey(strVarOpos))
                continue;
            htVariables.put(strVarOpos, new StringBuffer());
        }
        return true;
    }

    private void updatePossibValue(StringBuffer sbValue) {
        if (sbValue.length() == 0) return;
        if (sbValue.charAt(sbValue.length() - 1) == 11) {
            sbValue.setCharAt(sbValue.length() - 1, (char) 15);
            while (sbValue.indexOf("" + (char) 11) > 0)
                sbValue.deleteCharAt(sbValue.indexOf("" + (char) 11));
        }
    }

    /**
     * htVAR is keyed by the first char of the name. An existing value is narrowed to the common
     * prefix ending at a 15 mark. If there is none, false is returned. A value without any 15 mark
     * is not stored.
     */
    private static boolean updateVAR(Hashtable htVAR, String strName, StringBuffer sbValue) {
    	if (htVAR.containsKey(new Character(strName.charAt(0))))
        {//if there is entry in dictionary with concreet value of variable
         //then we must to compare it with current dictionary value
            StringBuffer sbMainValue = (StringBuffer) htVAR.get(new Character(strName.charAt(0)));
            StringBuffer sbNewValue = matchValue(sbMainValue, sbValue);
            if (sbNewValue == null)
                return false;    //value is absent, illeagal, return
            if (sbNewValue.length() == 0)
                return true;  //isn't the whole equal value
            htVAR.put(new Character(strName.charAt(0)), sbNewValue);
        } else { //now we must get logest substring in given variable value
            StringBuffer sbTemp = null;
            sbTemp = getLonges(sbValue);
            if (sbTemp.length() == 0)
                return true;
            htVAR.put(new Character(strName.charAt(0)), sbTemp);
    	}
        return true;
    }

    private static StringBuffer getLonges(StringBuffer sbValue) {
    	int i = sbValue.lastIndexOf("" + (char) 15);
        if (i == -1)
            return new StringBuffer();
        return new StringBuffer(sbValue.substring(0, i + 1));
    }

    private static StringBuffer matchValue(StringBuffer strBuffer, StringBuffer strTemp) {
    	if (strTemp.indexOf("" + (char) 15) == -1)
            return strBuffer;
        int length = 0;
        if (strBuffer.length() < strTemp.length())
            length = strBuffer.length();
        else
            length = strTemp.length();
        int position = -1;
        for (int i = 0; i < length; i++)
        {
            char chB = strBuffer.charAt(i);
            char chT = strTemp.charAt(i);
            if (chB == chT)
            {
                if (chB == (char) 15)
                    position = i;
                continue;
            }
            break;
        }
        if (position == -1)
            return null;
        strBuffer = new StringBuffer(strBuffer.substring(0, position + 1));
        return strBuffer;
    }
}
