/*
 * Builds and edits an automaton that maps words to return objects, sharing states between words
 * where it can. addWord follows the prefix of single-entry states and clones any shared states
 * further along the word, so other words are untouched. It then reuses a leaf final state with the
 * same return object or makes a new one, links the two through makePath, and lets checkAndMerge
 * fold the new path into equivalent states. removeWord unmarks a final state, cuts off an unshared
 * tail, or clones the path and unmarks the clone. retObjects indexes final states by return
 * object, and multiRetObjects, once set, lets one state carry several return objects.
 */
package clark.fa;

import clark.fa.builder.Automaton;
import clark.tfsa.TFSAAutomatLoader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class Dictionary extends AbstractAutomaton implements Serializable {
    // Main assumption is as follow: it is known which state
    // belongs to each return object.
    private HashMap retObjects;
    /**
     * One-element counter shared with the caller; its value is the next Integer key for a
     * multi-return group.
     */
    private int[] upcount = null;
    /**
     * Stays null until setMultiReturnObjects; while it is null, a second return object for a word
     * throws instead of being grouped.
     */
    private Hashtable multiRetObjects = null;

    public Dictionary() {
        super(true);
        retObjects = new HashMap();
    }

    public void removeWord(String word) throws Exception {
        // path[0] is the root and path[i + 1] the state after the first i + 1 characters, so path
        // has one slot more than the word has characters.
        int[] path = new int[word.length() + 1];
        Object returnObj = findReturnObject(word, path);
        // Words not in the automaton, or with no return object, leave it unchanged.
        if (returnObj == null) return;
        int[] visited = new int[word.length()];
        int[] outInfo = findCommonPrefix(word, visited);
        // [0] stand for visited [0] - state; [1] - index
        if (outInfo[1] == word.length() - 1 && getArcsCount(outInfo[0]) > 0) {// only clone path and remove returnObj from obligatory return objects
            setFinal(outInfo[0], false);
            clearReturnObject(outInfo[0]);
            excludeFinalState(outInfo[0], returnObj);
            return;
        }
        // When the end state is a leaf and no later state on the path branches, the word's own
        // tail can be cut off instead of cloned.
        if (isClosedPath(path, outInfo[1] + 2)) {
            int firstUsefulState = outInfo[1] + 1;
            // Walks back past states that have a single arc and are not final, so the cut is made
            // after the last state another word still needs.
            for (; firstUsefulState > 0 && getArcsCount(path[firstUsefulState]) == 1 && !isFinal(path[firstUsefulState]); firstUsefulState--)
                ;
            removeTransition(path[firstUsefulState], word.charAt(firstUsefulState), path[firstUsefulState + 1]);
            // Removes tail states while they are unreachable, stopping at the first one still
            // entered from elsewhere.
            for (int i = firstUsefulState + 1; i < path.length && isUnreachable(path[i]); ++i)
                removeStateSecure(path[i]);
            return;
        }

        // Otherwise states on the path are shared, so they are cloned and the cloned end state is
        // unmarked.
        proceedByCloning(outInfo, word, returnObj, visited, true);    // path cloned and returnObject excluded
    }

    public void addWord(String word, Object returnObj) throws Exception {
        // Whole-word lookup; -1 means some character has no transition.
        int fin = getNext(getRootState(), word);
        if (fin != -1 && isFinal(fin)) {
            // An already present word only has its return object checked: an equal object changes
            // nothing, and a different one is grouped or rejected.
            if (!returnObj.equals(getReturnObject(fin)))
                if (multiRetObjects != null)
                    addMultiReturnObject(fin, returnObj);
                else
                    throw new Exception("Ambiguous categories!");
            return;
        }
        // visited[i] receives the state reached after character i along the new path.
        int[] visited = new int[word.length()];
        int[] outInfo = findCommonPrefix(word, visited);
                            // [0] stand for visited
        int word_length = word.length() - 2;


        // The prefix covers all but the last character, so a single transition completes the word.
        if (outInfo[1] == word_length) {
            if (isFinal(outInfo[0]))
                if (!returnObj.equals(getReturnObject(outInfo[0]))) {
                    if (multiRetObjects != null)
                        addMultiReturnObject(outInfo[0], returnObj);
                    else
                        throw new Exception("Ambiguous categories!");
                }
                else
                    ;// do nothing
            else {// another branch
                int new_final = createState();

                // The last transition goes to the first final state when that state carries the
                // same return object; otherwise it goes to new_final, which is marked final and
                // indexed.
                int fstate = getFirstFinal();
                int last_char = word.length() - 1;
                if (returnObj.equals(getReturnObject(fstate)))
                {
                    addTransition(outInfo[0], word.charAt(last_char), fstate);
                } else {
                    addTransition(outInfo[0], word.charAt(last_char), new_final);
                    setFinal(new_final, true);
                    setReturnObject(new_final, returnObj);
                    recordFinalState(new_final, returnObj);
                }
            }
            return;
        }

        // Clones the states past the prefix so the edits below cannot alter other words that pass
        // through them.
        proceedByCloning(outInfo, word, returnObj, visited, false);
        if (outInfo[1] == word.length()) {
            return;
        }
        // Looks for an existing leaf final state with the same return object to end the word;
        // inInfo[1] is the index just past the character that enters inInfo[0].
        int[] inInfo = findCommonEnd(word, returnObj, outInfo[1], outInfo[0], visited);
        if (inInfo == null) { // create terminal node and edge to it
            inInfo = new int[2];
            // With inInfo[1] equal to the word length, makePath links the last character straight
            // to this new state.
            inInfo[0] = createState();  // state will be final on success
            visited[word.length() - 1] = inInfo[0];
            setFinal(inInfo[0], true);
            setReturnObject(inInfo[0], returnObj);
            recordFinalState(inInfo[0], returnObj);
            inInfo[1] = word.length();
        }

        makePath(word, outInfo, inInfo, visited);
        // Runs last because merging reads the visited entries filled by every step above.
        checkAndMerge(visited, word);
    }

    /**
     * Walks the word's states from the end toward the start, looking for another state that
     * reaches visited[i] by the same character and is equivalent to visited[i - 1]. On a match,
     * visited[i - 1]'s incoming transitions are redirected to that state and the duplicate is
     * removed.
     */
    private void checkAndMerge(int[] visited, String word) {
        for (int i = word.length() - 1; i > 0; i--) {
            int[] refs = getReferingStates(visited[i], word.charAt(i));
            if (refs.length < 2) continue;
            boolean found = false;
            int k = 0;
            for (; k < refs.length; k++)
                if (refs[k] != visited[i - 1])
                    if (eqStates(visited[i - 1], refs[k])) {
                        redirect(visited[i - 1], refs[k]);
                        removeStateSecure(visited[i - 1]);
                        visited[i - 1] = refs[k];
                        break;
                    }
            if (!found) return;
        }
    }

    /**
     * Two states are equal when finality, entry count and every states and arcs entry match
     * position by position, so the same arcs stored in a different order compare unequal.
     */
    private boolean eqStates(int state1, int state2) {
        if (isFinal(state1) != isFinal(state2)) return false;
        if (states[state1][0] != states[state2][0]) return false;
        if (states[state1][0] == 0) return true;
        for (int i = 1; i <= states[state1][0]; i++)
            if (states[state1][i] != states[state2][i]) return false;
            else if (arcs[state1][i] != arcs[state2][i])
                return false;
        return true;
    }

    /**
     * Starting from the state in outInfo, replaces each next state along the word with a clone and
     * redirects the transition to it. It advances outInfo[0] and outInfo[1] as it goes, and
     * visited records each clone.
     */
    private void proceedByCloning(int[] outInfo, String word,
                                  Object returnObj, int[] visited,
                                  boolean isDelete) throws Exception {
        int state = outInfo[0];
        for (int i = outInfo[1] + 1; i < word.length(); i++) {
            int newState = getNext(outInfo[0], word.charAt(i));

            if (newState == -1) // looks like a very strange situation
                break;
            int clonedState = cloneState(newState);
            redirectTransition(outInfo[0], word.charAt(i), clonedState);
            visited[i] = clonedState;
            if (!isDelete) {
                // On insert, clones keep the original's final flag and return object. The clone
                // for the last character becomes final with returnObj if it was not final already.
                if (isFinal(newState)) {
                    setFinal(clonedState, true);
                    setReturnObject(clonedState, getReturnObject(newState));
                    recordFinalState(clonedState, getReturnObject(newState));
                    if (i == word.length() - 1 && !returnObj.equals(getReturnObject(newState))) {
                        if (multiRetObjects != null)
                            addMultiReturnObject(clonedState, returnObj);
                        else
                            throw new Exception("Ambiguous categories!");
                    }
                } else if (i == word.length() - 1) {
                    setFinal(clonedState, true);
                    setReturnObject(clonedState, returnObj);
                    recordFinalState(clonedState, returnObj);
                }
            } else {
                // On delete, the clone for the last character is never final, while earlier clones
                // keep the original's finality.
                setFinal(clonedState, isFinal(newState) && i < word.length() - 1);
                if (isFinal(clonedState))
                    setReturnObject(clonedState, getReturnObject(newState));
            }
            outInfo[0] = clonedState;
            outInfo[1] = i;
        }
        if (outInfo[1] == word.length()) {
            if (isDelete) {
                clearReturnObject(outInfo[0]);
                excludeFinalState(outInfo[0], returnObj);
            } else if (isFinal(outInfo[0])) {
                if (!returnObj.equals(getReturnObject(outInfo[0])))
                    throw new Exception("Ambiguous categories!");
            } else {
                setReturnObject(outInfo[0], returnObj);
                recordFinalState(outInfo[0], returnObj);
            }
        }
    }

    /**
     * Takes the first final state for retObj that has no outgoing arcs. A -1 slot before any such
     * state, or no such state at all, returns null. From there it steps back along the word
     * through predecessors that have a single arc and are not borderState, recording them in
     * visited and staying above minLimit + 1.
     */
    private int[] findCommonEnd(String word, Object retObj, int minLimit, int borderState, int[] visited) {
        int[] finals = findFinalStates(retObj);
        if (finals == null) return null;
        int state = -1;
        for (int i = 0; i < finals.length; i++)
            if (finals[i] == -1) return null;
            else if (getArcsCount(finals[i]) == 0) {
                state = finals[i];
                break;
            }
        if (state == -1) return null;
        int[] result = new int[2];
        result[0] = state;
        visited[word.length() - 1] = state;
        result[1] = word.length();
        for (int i = word.length() - 1; i > minLimit + 1; i--) {
            int[] refs = getReferingStates(result[0], word.charAt(i));
            if (refs == null) return result;
            boolean found = false;
            for (int k = 0; k < refs.length; k++)
                if (getArcsCount(refs[k]) == 1 && refs[k] != borderState) {
                    result[0] = refs[k];
                    result[1] = i;
                    visited[i - 1] = result[0];
                    break;
                }
            if (!found) return result;
        }
        return result;
    }

    /**
     * Follows the word from the root while each next state exists and has exactly one incoming
     * transition, so the states up to result[0] belong to this word alone. result[1] is the index
     * of the last character followed, or -1 if none. The loop also stops before the last character
     * when it equals the first. Example: for "abc" with only single-entry states, result is the
     * state after 'c' with index 2.
     */
    public int[] findCommonPrefix(String word, int[] visited) {
        int[] result = new int[2];
        result[0] = getRootState();
        result[1] = -1;
        for (int i = 0; i < word.length(); i++) {
            if (i == word.length() - 1 && word.charAt(i) == word.charAt(0)) {
                break;
            }
            int nextState = getNext(result[0], word.charAt(i));
                                     // [0] stand for red state
            if (nextState == -1 || getInTransitionsCount(nextState) != 1)
            {                        // [1] stand for num of succed char
                break;
            }
            result[0] = nextState;
            result[1] = i;
            visited[i] = nextState;
        }
        return result;
    }

    /**
     * Fills indices outInfo[1] + 1 to inInfo[1] - 2. It clones existing states while the old path
     * still has a transition for the character and creates new states once it has none. Finally it
     * links the last state to inInfo[0] with character inInfo[1] - 1. Example: "abc" with
     * outInfo[1] = -1, inInfo[1] = 3 and no old path creates states for 'a' and 'b', then adds 'c'
     * into inInfo[0].
     */
    private void makePath(String word, int[] outInfo, int[] inInfo, int[] visited) {
        int state = outInfo[0], oldState = outInfo[0];
        boolean lost = false;
        for (int i = outInfo[1] + 1; i < inInfo[1] - 1; i++) {
            if (!lost) {
                int testState = getNext(oldState, word.charAt(i));
                if (testState != -1) {
                    int newState = cloneState(testState);
                    oldState = testState;
                    redirectTransition(state, word.charAt(i), newState);
                    state = newState;
                    visited[i] = state;
                    continue;
                } else
                    lost = true;
            }
            int newState = createState();
            addTransition(state, word.charAt(i), newState);
            state = newState;
            visited[i] = state;
        }
        addTransition(state, word.charAt(inInfo[1] - 1), inInfo[0]);
    }

    /**
     * Returns the state itself for an empty string, and -1 as soon as a character has no
     * transition.
     */
    public int getNext(int state, String moveWith) {
        int i = 0;
        for (;
             state != -1 && i < moveWith.length();
             state = getNext(state, moveWith.charAt(i)), i++) ;
        return state;
    }

    private Object findReturnObject(String word, int[] path) {
        path[0] = getRootState();
        for (int i = 0; i < word.length(); i++) {
            path[i + 1] = getNext(path[i], word.charAt(i));
            // Returns null when the word's path breaks, leaving the rest of path unset.
            if (path[i + 1] == -1) return null;
        }
        return getReturnObject(path[path.length - 1]);
    }

    private boolean isClosedPath(int[] path, int offset) {
        // True only when the word ends in a leaf and no state from offset up to the end has more
        // than one arc.
        if (getArcsCount(path[path.length - 1]) > 0) return false;
        for (int i = offset; i < path.length - 1; i++)
            if (getArcsCount(path[i]) > 1) return false;
        return true;
    }

    /**
     * Appends state after the last non -1 slot, and a full array is enlarged by 10 slots of -1.
     * Example: [5, -1] plus 7 gives [5, 7]; adding 9 then grows it to 12 slots, [5, 7, 9, -1,
     * ...].
     */
    private void recordFinalState(int state, Object retObj) {
        int[] fStates = (int[]) retObjects.get(retObj);
        if (fStates == null) {
            fStates = new int[2];
            fStates[0] = state;
            fStates[1] = -1;
            retObjects.put(retObj, fStates);
            return;
        }
        for (int i = fStates.length - 1; i >= 0; i--)
            if (fStates[i] != -1) {
                if (i == fStates.length - 1) { // need to enlarge data structure
                    int[] newBuffer = new int[fStates.length + 10];
                    System.arraycopy(fStates, 0, newBuffer, 0, fStates.length);
                    Arrays.fill(newBuffer, i + 2, newBuffer.length, -1);
                    retObjects.put(retObj, newBuffer);
                    fStates = newBuffer;
                }
                fStates[i + 1] = state;
                return;
            }
    }

    private void excludeFinalState(int state, Object retObj) {
        int[] fStates = (int[]) retObjects.get(retObj);
        if (fStates == null) return;
        if (fStates.length < 2) {
            retObjects.remove(retObj);
            return;
        }
        // Removes the last occurrence of state by shifting later entries one place left and
        // padding the end with -1, so filled slots stay at the front.
        for (int i = fStates.length - 1; i >= 0; i--)
            if (fStates[i] == state) {
                fStates[i] = -1;
                if (i < fStates.length - 1)
                    System.arraycopy(fStates, i + 1,
                            fStates, i, fStates.length - 1 - i);
                fStates[fStates.length - 1] = -1;
                return;
            }
    }

    private int[] findFinalStates(Object retObj) {
        return (int[]) retObjects.get(retObj);
    }

    /**
     * Dictionary keeps no variable data, so the variable methods below do nothing or return null,
     * false, an empty set or a fixed status.
     */
    public Hashtable getVariables() {
        return null;
    }

    public void setReturnObjectInAVL(int intNew, Object retO) {
    }

    public void put(int intState, Hashtable htValue) {
    }

    public boolean isVarState(int intState) {
        return false;
    }

    public Hashtable get(int intState) {
        return null;
    }

    public void remove(int intStates) {
    }

    public Hashtable getVarHash() {
        return null;
    }

    public void adoptHashVar(clark.fa.builder.Automaton old, int[] idConvert) {
    }

    public void adoptState(LinkedList llAdoptState, int states, boolean updateVarInfo, int[] upcount, Hashtable table, LinkedList llEndsNew) {
    }

    public byte getStatusVar(int state, String strName) {
        return (byte) 16;
    }

    public Hashtable getHTVarMatch() {
        return null;
    }

    public Set getBeginVar(int state) {
        return new HashSet();
    }

    public void setHTVarMatch(Hashtable newTable) {
    }

    /**
     * Turns on grouping of several return objects per word. The table and the counter array are
     * held by reference, so keys minted here show up in the caller's table and counter.
     */
    public void setMultiReturnObjects(Hashtable table, int[] upcountNew) {
        multiRetObjects = table;
        upcount = upcountNew;
    }

    /**
     * The first clash replaces the state's return object with a new Integer key whose list holds
     * the old object, and later clashes find that key's list and append. Example: with upcount
     * {5}, a state holding "N" and a new "V" gives key 5 with list [N, V], and upcount becomes
     * {6}.
     */
    private void addMultiReturnObject(int state, Object newRetObj) {
        Object oldRetO = getReturnObject(state);
        LinkedList containerList = (LinkedList) multiRetObjects.get(oldRetO);
        if (containerList == null) {
            containerList = new LinkedList();
            containerList.add(oldRetO);
            Integer newKey = new Integer(upcount[0]++);
            multiRetObjects.put(newKey, containerList);
            setReturnObject(state, newKey);
            recordFinalState(state, newRetObj);
        }
        if (containerList.indexOf(newRetObj) == -1) // Avoid duplication of multiobjects
            containerList.add(newRetObj);

    }

    /**
     * Afterwards grouping is off, so clashes throw, and all final states recorded so far are
     * forgotten by the index.
     */
    public void optimizeSpace() {
        super.optimizeSpace();
        if (multiRetObjects != null) //Remove multireturnobjects
            multiRetObjects = null;
        retObjects.clear();
    }

    public String toString() {
        return "\nretObjects:" + (retObjects == null ? "null" : "" + retObjects.size()) +
                "\nmultiRetObjects:" + (multiRetObjects == null ? "null" : "" + multiRetObjects.size()) +
                super.toString();
    }

    /**
     * Writes a 'D' line, then a line of key|value pairs from returnObjects (empty when there are
     * none), then the superclass data. loadFromFile reads these parts back in the same order.
     */
    public void printInFile(StringBuffer out) {
        out.append('D');
        out.append('\n');
        if ((returnObjects.size() != 0) && !returnObjects.get(returnObjects.keySet().iterator().next()).getClass().equals("class java.lang.Integer")) {
            Iterator iter = returnObjects.keySet().iterator();
            Object key, value;

            while (iter.hasNext()) {
                key = iter.next();
                value = returnObjects.get(key);
                out.append(key.toString());
                out.append('|');
                out.append(value.toString());
                out.append('|');
            }
            // Drops the trailing '|' after the last value.
            out.deleteCharAt(out.length() - 1);
            out.append('\n');
        } else out.append('\n');
        super.printInFile(out);
    }

    public void loadFromFile(int[] counter, String fileString) {
        String strRO = TFSAAutomatLoader.getNext(counter, fileString);
        loadRO(strRO);
        super.loadFromFile(counter, fileString);
    }

    /**
     * Reads alternating keys and values with getNextSep, using its own position counter; keys
     * become Integers and values stay Strings.
     */
    private void loadRO(String strRO) {
        if (strRO.length() == 0) return;
        int[] countL = {0};

        while (true) {
            String key1 = TFSAAutomatLoader.getNextSep(countL, strRO);
            if (key1 == null) return;   // all is parsed
            String value1 = TFSAAutomatLoader.getNextSep(countL, strRO);
            returnObjects.put(Integer.valueOf(key1), value1);
        }
    }
}
