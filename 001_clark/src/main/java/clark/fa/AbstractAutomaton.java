/*
 * Stores a character-labelled finite automaton in parallel per-slot arrays. Each state's row in
 * states holds its out-arc count at index 0 and its targets at 1..count, and the matching row in
 * arcs holds the labels in ascending order, so binary searches can find one arc or the run of
 * equal arcs. Removed states leave null rows (holes), which createState reuses before growing.
 * When built with useReverse, each add, remove, redirect and allocation is mirrored into a second
 * automaton with reversed edges, which the predecessor queries need; optimizeSpace trims rows and
 * drops that mirror. printInFile and loadFromFile write and read the same five-section text layout
 * in the same order.
 */
package clark.fa;

import clark.common.ClarkRuntime;
import clark.fa.builder.Automaton;
import clark.tfsa.TFSAAutomatLoader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Automaton storing out states packed in an int[]<br>
 * and using char[] for arcs.<br>
 * Also may store <i>ONE</i> object for every final state.<br>
 */
public abstract class AbstractAutomaton implements Serializable, Automaton {
	/**
	 * Slot of the start state; the constructor sets it to the first slot it allocates, and
	 * loadCommon overwrites it.
	 */
	private int rootState;

	/**
	 * One row per slot: indices 1..count hold out-arc labels in ascending order, aligned with the
	 * same indices in states. Index 0 is never read by the searches. A null row marks a hole.
	 */
	protected char[][] arcs;

	/**
	 * One row per slot: index 0 is the out-arc count, 1..count the target slots aligned with arcs,
	 * and entries past count are spare capacity.
	 */
	protected int[][] states;

	/**
	 * Final flag per slot; removeState leaves it set, and only initState resets it when the slot
	 * is reused.
	 */
	protected boolean[] finals;

	public HashMap returnObjects; // destination states and return objects for
								// them

	private int length = 0; // number of used state slots

	private int holesCount = 0; // removed state slots below length

	/**
	 * Together with expandParam2, this grows a full row by count*1/2 entries, but by at least 10.
	 */
	private int expandParam1 = 1;

	private int expandParam2 = 2; // rule for expanding char array from 1 to 0.5

	public final static char SEPARATOR = '|'; // symbol that separates out

												// states

	protected final static int[] NO_OUT_STATES = new int[0];

	/**
	 * When non-null, holds every arc reversed: for each arc s --c--> t here it has t --c--> s, so
	 * the in-arcs of t are its out-arcs there.
	 */
	public AbstractAutomaton reverseAutomaton = null;

	/**
	 * Starts with room for 50 slots. The root is allocated before the mirror exists, so the mirror
	 * gets no createState call for it.
	 */
	protected AbstractAutomaton(boolean useReverse) {
		arcs = new char[50][];
		states = new int[50][];
		finals = new boolean[50];
		returnObjects = new HashMap(20);

		length = 0;
		holesCount = 0;
		rootState = createState();
		if (useReverse)
			reverseAutomaton = (AbstractAutomaton) CharFDA.createAutomation();
	}

	public int getRootState() {
		return rootState;
	}

	public void setRootState(int newRootState) {
		this.rootState = newRootState;
	}

	public boolean existsState(int state) {
		return states[state] != null;
	}

	public int getArcsCount(int state) {
		return states[state][0];
	}

	/**
	 * Returns a fresh copy of labels 1..count, so callers may change the automaton while looping
	 * over it.
	 */
	public char[] getArcs(int state) {
		int arcCount = states[state][0];
		char[] buff = new char[arcCount];
		System.arraycopy(arcs[state], 1, buff, 0, arcCount);
		return buff;
	}

	public int[] getNextStates(int state) {

		// Holes and states without arcs share one empty array; otherwise the result is a fresh
		// copy of targets 1..count.
		if (states[state] == null || states[state][0] == 0)
			return NO_OUT_STATES;
		else {
			int[] buff = new int[states[state][0]];
			System.arraycopy(states[state], 1, buff, 0, states[state][0]);
			return buff;
		}
	}

	/**
	 * Returns every target reached by arc as a fresh array, or null when there is none. Equal
	 * labels sit next to each other, so the run first..last found by two binary searches is the
	 * whole answer. Example: labels a,b,b,c at 1..4 with arc b give first 2, last 3 and two
	 * targets.
	 */
	public int[] getNextStates(int state, char arc) {
		int first, last;
		char[] outArcs = arcs[state];
		int outCount = states[state][0];
		switch (outCount) {
		case 0: {
			return null;
		}
		// A single arc is checked directly, without searching.
		case 1: {
			return outArcs[1] == arc ? new int[] { states[state][1] } : null;
		}
		default: {
			first = this.findFirstArc(outArcs, arc, outCount);
			if (first == -1)
				return null;
			last = this.findLastArc(outArcs, arc, outCount);
			int[] result = new int[last - first + 1];
			if (last == first)
				result[0] = states[state][first];
			else
				System.arraycopy(states[state], first, result, 0, result.length);
			return result;
		}
		}
	}

	/**
	 * Deterministic step: returns the target of the first arc with this label, or -1. When several
	 * arcs share the label, only the lowest-indexed one is followed.
	 */
	public int getNext(int state, char arc) {
		int intPos;
		int outCount = states[state][0];
		char[] outArcs = arcs[state];
		switch (outCount) {
		case 0: {
			return -1;
		}
		case 1: {
			return outArcs[1] == arc ? states[state][1] : -1;
		}
		default: {
			intPos = findFirstArc(outArcs, arc, outCount);
			return intPos == -1 ? -1 : states[state][intPos];
		}
		}
	}

	public int canMove(int state, char arc) {
		return getNext(state, arc);
	}

	/**
	 * Tries the exact label first and falls back to any_arc only when no exact arc exists.
	 */
	public int canMove(int state, char arc, char any_arc) {
		int next = getNext(state, arc);
		if (next == -1)
			next = getNext(state, any_arc);
		return next;
	}

	/**
	 * Follows the string one character at a time and returns -1 as soon as a step fails; an empty
	 * string returns state unchanged.
	 */
	public int canMove(int state, String arcs) {
		int s = state;
		int i = 0;
		while ((s != -1) && i < arcs.length())
			s = getNext(s, arcs.charAt(i++));
		return s;
	}

	public int canMove(int state, String arcs, char any_arc) {
		int s = state;
		int i = 0;
		while ((s != -1) && i < arcs.length())
			s = canMove(s, arcs.charAt(i++), any_arc);
		return s;
	}

	/**
	 * Looks one step ahead only: true when some direct successor is final.
	 */
	public boolean intoFinal(int state) {
		int[] next_states = getNextStates(state);
		for (int i = 0; i < next_states.length; i++)
			if (isFinal(next_states[i]))
				return true;
		return false;
	}

	/**
	 * Grows a full row before inserting: with count 4 in a row of length 5, the new length is 4 +
	 * max(10, 4/2) = 14. The insertion point is the first index whose label is not below arc, so a
	 * duplicate label goes in front of the equal labels and the order stays ascending. The mirror
	 * gets the reversed arc.
	 */
	public void addTransition(int state, char arc, int newState) {
		char[] outArcs = arcs[state];
		int[] outStates = states[state];
		if (outStates[0] >= (outStates.length - 1)) {
			int newLength = outStates[0]
					+ Math.max(10, (outStates[0] * expandParam1) / expandParam2);
			int[] newOutStates = new int[newLength];
			char[] newOutArcs = new char[newLength];
			System.arraycopy(outStates, 0, newOutStates, 0, outStates[0] + 1);
			System.arraycopy(outArcs, 0, newOutArcs, 0, outStates[0] + 1);
			arcs[state] = newOutArcs;
			states[state] = newOutStates;
			outArcs = newOutArcs;
			outStates = newOutStates;
		}
		int insPos = findInsertPos(outArcs, arc, outStates[0]);
		// Moves entries insPos..count one place right; when inserting at count+1 nothing moves.
		if (insPos < outStates[0] + 1) {
			System.arraycopy(outArcs, insPos, outArcs, insPos + 1, outStates[0]
					+ 1 - insPos);
			System.arraycopy(outStates, insPos, outStates, insPos + 1,
					outStates[0] + 1 - insPos);
		}
		outArcs[insPos] = arc;
		outStates[insPos] = newState;
		outStates[0]++;
		if (reverseAutomaton != null)
			reverseAutomaton.addTransition(newState, arc, state);
	}

	/**
	 * Removes arcs labelled arc that lead to remState, updating the mirror first. Only the run of
	 * equal labels is searched. The helpers may return smaller rows, so the rows are written back
	 * to the fields at the end.
	 */
	public void removeTransition(int state, char arc, int remState) {
		if (reverseAutomaton != null)
			reverseAutomaton.removeTransition(remState, arc, state);
		char[] outArcs = arcs[state];
		int[] outStates = states[state];

		if (outStates[0] == 0)
			return;
		if (outStates[0] == 1) // exactly one arc
		{
			// The count drops to zero, but the stale entry stays in the arrays.
			if (outArcs[1] == arc && outStates[1] == remState)
				outStates[0] = 0;
			return;
		}
		int intPos = findFirstArc(outArcs, arc, outStates[0]);
		if (intPos == -1)
			return;
		int last = findLastArc(outArcs, arc, outStates[0]);
		boolean isFound = false;
		for (int i = intPos; i <= last; i++) {
			if (outStates[i] == remState) {
				outArcs = remArcEntry(outArcs, i, outStates[0]);
				outStates = remStateEntry(outStates, i, outStates[0]);
				// After a removal the run is one entry shorter, so its end moves down along with
				// the count.
				last--;
				outStates[0]--;
				isFound = true;
			}
		}
		if (isFound) {
			arcs[state] = outArcs;
			states[state] = outStates;
		}
	}

	/**
	 * Removes only the first arc with this label, whatever its target, and removes that exact arc
	 * from the mirror.
	 */
	public void removeTransition(int state, char arc) {
		int pos = findFirstArc(arcs[state], arc, states[state][0]);
		if (pos == -1)
			return;
		if (reverseAutomaton != null)
			reverseAutomaton
					.removeTransition(states[state][pos], arc, state);
		arcs[state] = remArcEntry(arcs[state], pos, states[state][0]);
		states[state] = remStateEntry(states[state], pos, states[state][0]);
		states[state][0]--;
	}


	/**
	 * Busenu salinimo algoritmas.
	 */
	public void removeStates(Set remStates) {
		// With a mirror, each removed state's neighbours are found directly: its out-arcs to kept
		// states are removed from the mirror, and in-arcs from kept predecessors are removed here.
		// Arcs between two removed states go away with their rows.
		if (reverseAutomaton != null) {
			// Salina busenas arkai paziurint
			for (Iterator it = remStates.iterator(); it.hasNext();) {
				Integer rState = (Integer) it.next();

				int[] refStates = getNextStates(rState.intValue());

				if (refStates != null && refStates.length > 0) {
					char[] refArcs = getArcs(rState.intValue());

					for (int i = 0; i < refStates.length; i++) {
						// remStates must hold Integer objects, since membership is tested with new
						// Integer values.
						if (!remStates.contains(new Integer(refStates[i]))) {
							reverseAutomaton.removeTransition(refStates[i],
									refArcs[i], rState.intValue());
						}
					}
				}
				int[] reverseStates = reverseAutomaton.getNextStates(rState
						.intValue());
				if (reverseStates != null && reverseStates.length > 0) {
					char[] reverseArcs = reverseAutomaton.getArcs(rState
							.intValue());

					for (int i = 0; i < reverseStates.length; i++) {
						if (!remStates.contains(new Integer(reverseStates[i]))) {
							// This forward removal also removes the matching reversed arc through
							// the mirror.
							removeTransition(reverseStates[i],
									reverseArcs[i], rState.intValue());
						}
					}
				}
				// removeState then clears the slot in both automata.
				removeState(rState);
			}
			return;
		}

		// Without a mirror, every used slot is scanned: removed slots are cleared, and in kept
		// slots every arc to a removed target is deleted by repeating removeTransition until it
		// returns false.
		for (int i = 0; i < length; i++) {
			if (arcs[i] != null) {
				if (remStates.contains(new Integer(i)))
					removeState(i);
				else if (states[i][0] != 0) {
					// The targets are copied first because removals shift the row being scanned.
					int[] remBuffer = new int[states[i][0]];
					System.arraycopy(states[i], 1, remBuffer, 0,
							remBuffer.length);
					for (int k = 0; k < remBuffer.length; k++)
						if (remStates.contains(new Integer(remBuffer[k])))
							while (removeTransition(i, remBuffer[k]))
								;
				}
			}
		}
	}

	/**
	 * Pasalina pirma jungti nuo busenos state iki remState.
	 * 
	 * @param state
	 *            busena iskuria jungte remState
	 * @param remState
	 *            busena i kuria rodo rodykle
	 * @return true, jei pavyko istrinti jungti
	 */
	public boolean removeTransition(int state, int remState) {
		// Scans targets 1..count for the first one equal to remState, whatever its label; a hole
		// or an empty row returns false at once.
		int[] oldStates = states[state];
		if (oldStates == null || oldStates[0] == 0)
			return false;
		if (reverseAutomaton != null) {
			reverseAutomaton.removeTransition(remState, state);
		}

		if (oldStates[0] == 1) {
			if (oldStates[1] == remState) {
				oldStates[0] = 0;
				return true;
			} else
				return false;
		} else {
			for (int i = 1; i < (oldStates[0] + 1); i++) {
				if (oldStates[i] == remState) {
					arcs[state] = remArcEntry(arcs[state], i, oldStates[0]);
					states[state] = remStateEntry(states[state], i,
							oldStates[0]);
					states[state][0]--;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Deletes the whole run of arcs labelled arc. Example: count 5 with the run at 2..3 leaves 5 -
	 * 1 - 1 = 3 arcs and moves entries 4..5 down to 2..3.
	 */
	public void removeAllTransitions(int state, char arc) {
		int pos, pos2;
		int outCount = states[state][0];
		pos = findFirstArc(arcs[state], arc, outCount);
		if (pos == -1)
			return;
		pos2 = findLastArc(arcs[state], arc, outCount);
		if (reverseAutomaton != null) {
			for (int i = pos; i <= pos2; i++)
				reverseAutomaton
						.removeTransition(states[state][i], arc, state);
		}
		// A run of one uses the single-entry helpers, which also shrink the row.
		if (pos == pos2) {
			arcs[state] = remArcEntry(arcs[state], pos, outCount);
			states[state] = remStateEntry(states[state], pos, outCount);
			states[state][0]--;
			return;
		}
		if (outCount - (pos2 - pos) - 1 == 0)
			states[state][0] = 0;
		else {
			// When the run ends at count, there is no tail to move.
			if (pos2 < outCount) {
				System.arraycopy(arcs[state], pos2 + 1, arcs[state], pos,
						outCount - pos2);
				System.arraycopy(states[state], pos2 + 1, states[state], pos,
						outCount - pos2);
			}
			states[state][0] = outCount - (pos2 - pos) - 1;
		}
		// Shrinks rows that are now far too large: with 3 arcs left, newLength is 3 + 10 - 1 = 12,
		// and the row is replaced only if it is longer than 32.
		int newLength = states[state][0]
				+ Math.max(10, (states[state][0] * expandParam1)
						/ expandParam2) - 1;
		if (states[state].length > newLength + 20) {
			char[] newArcs = new char[newLength];
			int[] newStates = new int[newLength];
			System.arraycopy(arcs[state], 0, newArcs, 0, states[state][0] + 1);
			System.arraycopy(states[state], 0, newStates, 0,
					states[state][0] + 1);
			arcs[state] = newArcs;
			states[state] = newStates;
		}
	}

	public int createState() {
		return createState(1)[0];
	}

	/**
	 * Hands out holes first, scanning from slot 0, then appends fresh slots at length. The mirror
	 * is asked for the same amount first, so while both have the same holes and length they pick
	 * the same slot numbers and ids stay aligned.
	 */
	public int[] createState(int ammount) {
		if (reverseAutomaton != null)
			reverseAutomaton.createState(ammount);

		// ensureCanAdd counts holes as free room, so the arrays grow only when holes plus the
		// spare tail cannot hold amount.
		ensureCanAdd(ammount);
		int[] res = new int[ammount];
		int current = 0;
		if (holesCount > 0)
			for (int i = 0; i < length; i++) {
				if (arcs[i] == null) {
					initState(i);
					holesCount--;
					res[current++] = i;
					if (current == ammount)
						return res;
					// Stops scanning once every known hole is used, instead of walking to length.
					if (holesCount == 0)
						break;
				}
			}

		// Vadinasi negalejome vien duobiu nuimti:
		while (current < ammount)
			res[current++] = initState(length++);
		return res;
	}

	/**
	 * Sakoma, kad busena yra nereikalinga - istryni remState
	 */
	public void removeState(int remState) {
		// Nulls both rows so the slot counts as a hole. Arcs in other states that point here are
		// left in place; removeStateSecure and removeStates handle those.
		states[remState] = null;
		arcs[remState] = null;
		holesCount++;
		if (reverseAutomaton != null) {
			reverseAutomaton.removeState(remState);
		}
		returnObjects.remove(new Integer(remState));
	}

	/**
	 * Skalbia sukurta busena modeliniu busenu
	 */
	public int cloneState(int modelState) {
		// Creates a state with the same out-arcs as modelState and registers each copied arc in
		// the mirror. The final flag and the return object are not copied.
		int newState = createState();
		if (states[modelState][0] > 0) {
			// A fresh slot has room for 4 arcs; a larger model needs rows of exactly count+1
			// entries.
			if (states[newState].length < states[modelState][0] + 1) {
				states[newState] = new int[states[modelState][0] + 1];
				arcs[newState] = new char[states[modelState][0] + 1];
			}
			System.arraycopy(states[modelState], 0, states[newState], 0,
					states[modelState][0] + 1);
			System.arraycopy(arcs[modelState], 0, arcs[newState], 0,
					states[modelState][0] + 1);
			if (reverseAutomaton != null) {
				for (int i = 1; i <= states[newState][0]; i++)
					reverseAutomaton.addTransition(states[newState][i],
							arcs[newState][i], newState);
			}
		}

		return newState;
	}

	public boolean isFinal(int state) {
		return finals[state];
	}

	public void setFinal(int state, boolean status) {
		finals[state] = status;
	}

	public Object setReturnObject(int state, Object value) {
		return returnObjects.put(new Integer(state), value);
	}

	public Object clearReturnObject(int state) {
		return returnObjects.remove(new Integer(state));
	}

	/**
	 * Lowest live final slot, or -1 when there is none.
	 */
	public int getFirstFinal() {
		for (int i = 0; i < length; i++)
			if (states[i] != null && finals[i])
				return i;
		return -1;
	}

	public Set getFinalStates() {
		HashSet result = new HashSet(length / 10);
		for (int i = 0; i < length; i++)
			if (states[i] != null && finals[i]) {
				result.add(new Integer(i));
			}
		return result;
	}

	public Set getNonFinalStates() {
		HashSet result = new HashSet(length);
		for (int i = 0; i < length; i++)
			if (arcs[i] != null && !finals[i])
				result.add(new Integer(i));
		return result;
	}

	/**
	 * Idedam i dabartini avtomata kito automato busenas, perejimus ir
	 * galines busenas.
	 * 
	 * @return masyva: id-senasis, id-naujasis
	 */
	public int[] adoptFDA(Automaton old) {

		// Copies another automaton, which must be an AbstractAutomaton, into this one. It
		// allocates as many slots as the other has live states, maps each old live slot in
		// ascending order to the next new slot, and rewrites targets through that map. Example:
		// old slots 0 and 2 live, 1 a hole, and new slots 7 and 8 give idConvert {7, -1, 8}.
		if (old == null)
			return null;

		AbstractAutomaton fda = (AbstractAutomaton) old;

		int[][] oldStates = fda.getStates();
		char[][] oldArcs = fda.getArcs();

		int[] newStates = createState(fda.getStatesCount());
		int offsInNewStates = 0;

		int[] idConvert = new int[oldArcs.length];
		for (int i = 0; i < idConvert.length; i++)
			if (oldArcs[i] == null)
				idConvert[i] = -1;
			else
				idConvert[i] = newStates[offsInNewStates++];

		for (int i = 0; i < oldStates.length; i++)
			if (oldArcs[i] != null) {
				int newState = idConvert[i];
				char[] outArcs = oldArcs[i];
				int[] outStates = oldStates[i];
				if (outStates[0] > 0) {
					// Reuses the fresh row when it is big enough, and otherwise replaces it with
					// one of exactly count+1 entries.
					if (outStates[0] + 1 > arcs[newState].length) {
						arcs[newState] = new char[outStates[0] + 1];
						states[newState] = new int[outStates[0] + 1];
					}
					System.arraycopy(outArcs, 0, arcs[newState], 0,
							outStates[0] + 1);
					int[] newOutStates = states[newState];
					newOutStates[0] = outStates[0];
					// Targets are translated through idConvert so the copied arcs point into this
					// automaton.
					for (int k = 1; k < (outStates[0] + 1); k++) {
						newOutStates[k] = idConvert[outStates[k]];
					}
					if (reverseAutomaton != null) {
						for (int k = 1; k <= newOutStates[0]; k++) {
							reverseAutomaton.addTransition(newOutStates[k],
									arcs[newState][k], newState);
						}
					}
				}
				// Return objects are carried over only for final states.
				if (fda.isFinal(i)) {
					this.setFinal(newState, true);
					Object ret = fda.getReturnObject(i);
					if (ret != null)
						this.setReturnObject(newState, ret);
				}
			}
		return idConvert;
	}

	/**
	 * Live states: used slots minus holes.
	 */
	protected int getStatesCount() {
		return length - holesCount;
	}

	/**
	 * A new row holds up to 4 arcs before addTransition grows it. The final flag is reset because
	 * removeState leaves it set.
	 */
	protected int initState(int pos) {
		arcs[pos] = new char[5];
		states[pos] = new int[5];
		states[pos][0] = 0;
		finals[pos] = false;
		return pos;
	}

	/**
	 * diff is the free room (spare tail plus holes) minus amount. Example: 50 slots, length 50, no
	 * holes and amount 1 give diff -1 and new arrays of 50 + 1 + 50 = 101. All three arrays get
	 * the same new size.
	 */
	private void ensureCanAdd(int ammount) {
		int diff = arcs.length - length + holesCount - ammount;
		if (diff >= 0)
			return;
		char[][] newArcs = new char[arcs.length - diff + 50][];
		System.arraycopy(arcs, 0, newArcs, 0, arcs.length);
		arcs = newArcs;
		int[][] newStates = new int[arcs.length][];
		System.arraycopy(states, 0, newStates, 0, states.length);
		states = newStates;
		boolean[] newFinals = new boolean[arcs.length];
		System.arraycopy(finals, 0, newFinals, 0, finals.length);
		finals = newFinals;
	}

	/**
	 * Binary search over 1..lastPos with low and high as exclusive bounds, so index 0 is never
	 * read. It returns the first index whose label is not below arc. Example: labels a,c,e with
	 * arc d: test 2 (c) moves low to 2, test 3 (e) moves high to 3, and the result is 3.
	 */
	private int findInsertPos(char[] arcs, char arc, int lastPos) {
		int test;
		int high = lastPos + 1;
		int low = 0;

		while ((high - low) > 1) {
			test = (high + low) / 2;
			if (arcs[test] < arc)
				low = test;
			else
				high = test;
		}
		return high;
	}

	/**
	 * Same search as findInsertPos, then checks that the found index holds arc; returns -1 when
	 * the index lies past lastPos or holds another label.
	 */
	private int findFirstArc(char[] arcs, char arc, int lastPos) {
		int test;
		int high = lastPos + 1;
		int low = 0;

		while ((high - low) > 1) {
			test = (high + low) / 2;
			if (arcs[test] < arc)
				low = test;
			else
				high = test;
		}
		if (high == (lastPos + 1))
			return -1;
		if (arcs[high] != arc)
			return -1;
		else
			return high;
	}

	/**
	 * The opposite search: low ends at the last index whose label is not above arc, and 0 means
	 * every label is larger. Example: labels a,b,b,c with arc b end with low 3.
	 */
	private int findLastArc(char[] arcs, char arc, int lastPos) {
		int test;
		int high = lastPos + 1;
		int low = 0;

		while ((high - low) > 1) {
			test = (high + low) / 2;
			if (arcs[test] > arc)
				high = test;
			else
				low = test;
		}
		if (low == 0)
			return -1;
		if (arcs[low] != arc)
			return -1;
		return low;
	}

	/**
	 * Closes the gap at pos by moving entries pos+1..last down; the caller then lowers the count.
	 * If the row is more than 20 entries longer than last + max(10, last/2) - 1, it is replaced by
	 * a smaller row holding entries 0..last-1, which after the shift are the live ones.
	 */
	private char[] remArcEntry(char[] outArcs, int pos, int last) {
		if (pos < last)
			System.arraycopy(outArcs, pos + 1, outArcs, pos, (last - pos));
		int newLength = last
				+ Math.max(10, (last * expandParam1) / expandParam2) - 1;
		if (outArcs.length > newLength + 20) {
			char[] newArcs = new char[newLength];
			System.arraycopy(outArcs, 0, newArcs, 0, last);
			return newArcs;
		} else {
			return outArcs;
		}
	}

	/**
	 * Same shift and shrink rule as remArcEntry, applied to the target row; both must be called
	 * with the same pos and count so the rows stay aligned.
	 */
	private int[] remStateEntry(int[] outStates, int pos, int lastPos) {
		if (pos < lastPos)
			System.arraycopy(outStates, pos + 1, outStates, pos, (lastPos - pos));
		int newLength = lastPos
				+ Math.max(10, (lastPos * expandParam1) / expandParam2) - 1;
		if (outStates.length > newLength + 20) {
			int[] newStates = new int[newLength];
			System.arraycopy(outStates, 0, newStates, 0, lastPos);
			return newStates;
		} else {
			return outStates;
		}
	}

	/**
	 * Grazina busenu objekta masyvu
	 */
	public int[][] getStates() {
		// Returns the internal rows themselves, so callers see and can change this automaton's
		// data.
		return states;
	}

	/**
	 * Grazina smaiku objektu masyvu
	 */
	protected char[][] getArcs() {
		return arcs;
	}

	/**
	 * Lists every live slot, marking final ones with their return object, and then each arc as its
	 * label, the label's numeric code and its target.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer(length * 20);
		int[] outStates;
		char[] outArcs;
		result.append("Starting from " + rootState + "\n");
		for (int i = 0; i < length; i++) {
			outStates = states[i];
			outArcs = arcs[i];
			if (outArcs == null)
				continue;
			result.append("State " + i + ": ");
			if (finals[i]) {
				if (getReturnObject(i) == null)
					result.append("final and returns " + null);
				else
					result.append("final and returns "
							+ getReturnObject(i).toString());

			}
			result.append("\n");
			if (outStates[0] == 0) {
				result.append("<no transitions>\n");
				continue;
			}
			for (int k = 1; k < (outStates[0] + 1); k++) {
				result.append("With " + outArcs[k] + "(" + (int) outArcs[k]
						+ ") to " + outStates[k] + '\n');
			}
		}
		return result.toString();
	}

	/**
	 * Counts live states. Adjacent equal labels in a row, meaning two arcs share a label, count as
	 * bad and are logged. Non-final states without arcs are counted into zadynen, and live
	 * non-root states that no arc targets count as unreached. Scanning stops once bad passes 10,
	 * so the later counts are then partial.
	 */
	private String testDeterm() {
		StringBuffer result = new StringBuffer(length * 20);
		result.append("Consistency check:\n");
		boolean[] reachable = new boolean[states.length];
		java.util.Arrays.fill(reachable, false);

		int bad = 0;
		int testedStates = 0;
		int zadynen = 0;
		for (int i = 0; i < arcs.length; i++)
			if (arcs[i] != null) {
				testedStates++;
				// tikrinam, kad nebuetu filtuojanciu zenklu rinkinio su vienodais zenklais
				if (states[i][0] == 0) {
					if (!isFinal(i))
						zadynen++;
				} else {
					for (int k = 1; k <= states[i][0]; k++) {
						if (k < states[i][0]) {
							if (arcs[i][k] == arcs[i][k + 1]) { // neetsinga
																// busena
								bad++;
								ClarkRuntime.getRuntime().logMessage(
										"Not deterministic point " + i + " arc: "
												+ arcs[i][k]);
							}
						}
						reachable[states[i][k]] = true;
					}
					if (bad > 10)
						break;
				}
			}

		int unreached = 0;
		for (int i = 0; i < reachable.length; i++)
			if (!reachable[i] && arcs[i] != null && i != getRootState())
				unreached++;

		return result.append(
				"Tested states: " + testedStates + "  Bad:" + bad + " Zadyneni"
						+ zadynen + " Unreached:" + unreached).toString();
	}

	/*
	 * Reverse automaton interface
	 */
	
	/**
	 * redirectTransition(int state, char arc, int newTarget).<br>
	 * Pasalina perejima (state, arc, x) ir uzregistruoja perejima (state, arc, newTarget)
	 */
	public void redirectTransition(int state, char arc, int newTarget) {
		// Changes only the target of the first arc with this label; the row stays sorted because
		// the label is unchanged, and the mirror moves the reversed arc from oldTarget to
		// newTarget.
		int pos = findFirstArc(arcs[state], arc, states[state][0]);
		if (pos == -1)
			return;
		int oldTarget = states[state][pos];
		states[state][pos] = newTarget;
		if (reverseAutomaton != null) {
			reverseAutomaton.removeTransition(oldTarget, arc, state);
			reverseAutomaton.addTransition(newTarget, arc, state);
		}
	}

	/**
	 * Ar nera perejimu i busena testState.
	 */
	public boolean isUnreachable(int testState) {
		// Needs the mirror, since in-arcs are counted there.
		return getInTransitionsCount(testState) == 0;
	}

	/**
	 * The in-arcs of a state are its out-arcs in the mirror; without a mirror this throws Error.
	 */
	public int getInTransitionsCount(int state) {
		if (reverseAutomaton == null)
			throw new Error("Invalid automaton usage! Method applies only to dictionary.");
		return reverseAutomaton.getArcsCount(state);
	}

	public int[] getReferingStates(int state) {
		if (reverseAutomaton == null)
			throw new Error("Invalid automaton usage! Method applies only to dictionary.");
		return reverseAutomaton.getNextStates(state);
	}

	public int[] getReferingStates(int state, char arc) {
		if (reverseAutomaton == null)
			throw new Error("Invalid automaton usage! Method applies only to dictionary.");
		return reverseAutomaton.getNextStates(state, arc);
	}

	public char[] getReferingArcs(int state) {
		if (reverseAutomaton == null)
			throw new Error("Invalid automaton usage! Method applies only to dictionary.");
		return reverseAutomaton.getArcs(state);
	}	

	/**
	 * Merges oldState into eqState: each in-arc found in the mirror is pointed at eqState, and
	 * then oldState is removed along with the mirror entries of its out-arcs. The predecessor
	 * lists are copies, so redirecting inside the loop does not disturb them.
	 */
	public void redirect(int oldState, int eqState) {
		if (reverseAutomaton == null)
			throw new Error("Invalid automaton usage! Method applies only to dictionary.");

		int[] refs = getReferingStates(oldState);
		char[] refArcs = getReferingArcs(oldState);
		for (int i = 0; i < refs.length; i++) {
			redirectTransition(refs[i], refArcs[i], eqState);
		}

		removeStateSecure(oldState);
	}

	/**
	 * Before clearing the slot, removes the mirror entry for every out-arc so the mirror no longer
	 * lists this state as a predecessor; an already removed slot is ignored.
	 */
	public void removeStateSecure(int remState) {
		if (reverseAutomaton != null) {
			if (states[remState] == null)
				return;
			for (int i = 1; i <= states[remState][0]; i++)
				reverseAutomaton.removeTransition(states[remState][i],
						arcs[remState][i], remState);
		}
		removeState(remState);
	}

	public Object getReturnObject(int state) {
		return returnObjects.get(new Integer(state));
	}

	/*
	 * Reverse automaton interface end
	 */

	public void optimizeSpace() {
		// Trims every live row to count+1 entries and discards the mirror. After this, predecessor
		// queries throw Error and later edits are no longer mirrored. Adding an arc to a trimmed
		// row grows it at once, because the row is full.
		for (int i = 0; i < length; i++)
			if (states[i] != null) {
				int outCount = states[i][0];
				if (states[i].length > outCount + 1) {
					int[] newOutStates = new int[outCount + 1];
					System.arraycopy(states[i], 0, newOutStates, 0,
							outCount + 1);
					states[i] = newOutStates;
				}
				if (arcs[i].length > outCount + 1) {
					char[] newOutArcs = new char[outCount + 1];
					System.arraycopy(arcs[i], 0, newOutArcs, 0, outCount + 1);
					arcs[i] = newOutArcs;
				}
			}
		reverseAutomaton = null;
	}

	/**
	 * Writes five sections in the order loadFromFile reads them: root|length|holes, return
	 * objects, final flags, one target row per slot, and one label row per live slot.
	 */
	public void printInFile(StringBuffer out) {
		printCommon(out);
		printRO(out);
		printFinals(out);
		printStates(out);
		printArcs(out);
	}

	/**
	 * Writes count+1 raw characters per live slot, index 0 included, and no line for holes;
	 * loadArcs relies on the loaded state rows to know which slots to read.
	 */
	protected void printArcs(StringBuffer out) {
		for (int i = 0; i < length; i++) {
			if (arcs[i] != null) {
				for (int p = 0; p < states[i][0] + 1; p++) {
					out.append(arcs[i][p]);
				}
				out.append('\n');
			}
		}
	}

	/**
	 * Writes each whole row, spare capacity included, joined by SEPARATOR, and 'n' for a hole. The
	 * first number is the count, which is all loadStates needs to read the targets.
	 */
	private void printStates(StringBuffer out) {
		for (int i = 0; i < length; i++) {
			if (states[i] == null) {
				out.append('n');
				out.append('\n');
			} else {
				for (int p = 0; p < states[i].length; p++) {
					out.append(states[i][p]);
					out.append(SEPARATOR);
				}
				out.deleteCharAt(out.length() - 1);
				out.append('\n');
			}
		}
	}

	/**
	 * One '0' or '1' per used slot, holes included.
	 */
	protected void printFinals(StringBuffer out) {
		for (int i = 0; i < length; i++)
			out.append(finals[i] ? '1' : '0');
		out.append('\n');
	}

	/**
	 * An empty map writes an empty line, which loadRO reads as no objects. Otherwise key|value
	 * pairs are written using the values' toString, so the values come back as Strings.
	 */
	private void printRO(StringBuffer out) {
		if (returnObjects == null || returnObjects.size() == 0
				|| returnObjects.keySet().iterator().next().getClass().equals(
						"class java.lang.Integer")) {
			out.append('\n');
			return;
		}
		Iterator iter = returnObjects.keySet().iterator();
		while (iter.hasNext()) {
			Integer intKey = (Integer) iter.next();
			Object objValue = returnObjects.get(intKey);
			out.append(intKey.toString());
			out.append(SEPARATOR);
			out.append(objValue.toString());
			out.append(SEPARATOR);
		}
		out.deleteCharAt(out.length() - 1);
		out.append('\n');
	}

	private void printCommon(StringBuffer out) {
		out.append(rootState);
		out.append(SEPARATOR);
		out.append(length);
		out.append(SEPARATOR);
		out.append(holesCount);
		out.append('\n');
	}

	/**
	 * counter is the read position shared with TFSAAutomatLoader and is advanced by each call, so
	 * the sections must be read in printInFile's order. The rows are sized to length exactly, so
	 * without holes the next createState grows them.
	 */
	public void loadFromFile(int[] counter, String fileString) {
		String str = TFSAAutomatLoader.getNext(counter, fileString);
		loadCommon(str);
		str = TFSAAutomatLoader.getNext(counter, fileString);
		loadRO(str);
		str = TFSAAutomatLoader.getNext(counter, fileString);
		loadFinals(str);
		loadStates(counter, fileString);
		loadArcs(counter, fileString);
	}

	private void loadArcs(int[] counter, String fileString) {
		String str = null;
		int intSizeL = 0;

		// Rows are sized count+1 from the already loaded states, so loadStates must run first.
		arcs = new char[states.length][];

		for (int i = 0; i < states.length; i++) {
			if (states[i] != null) {
				intSizeL = states[i][0];
				arcs[i] = new char[intSizeL + 1];
				str = TFSAAutomatLoader.getNext(counter, fileString);
				for (int p = 0; p < intSizeL + 1; p++) {
					arcs[i][p] = str.charAt(p);
				}
			}
		}
	}

	private void loadStates(int[] counter, String fileString) {
		String str = null;
		String state = null;

		// The rows are rebuilt with exactly length slots, using the value loadCommon read.
		states = new int[length][];

		for (int i = 0; i < length; i++) {
			str = TFSAAutomatLoader.getNext(counter, fileString);
			if (str.charAt(0) != 'n') {
				int[] countL = { 0 };
				String rowLength = TFSAAutomatLoader.getNextSep(countL, str);
				// The first field of each row is the arc count; only that many targets are read,
				// and the spare fields are ignored.
				int intLen = Integer.parseInt(rowLength);
				states[i] = new int[intLen + 1];
				states[i][0] = intLen;
				for (int s = 1; s <= intLen; s++) {
					state = TFSAAutomatLoader.getNextSep(countL, str);
					if (state == null)
						break;
					else
						states[i][s] = Integer.parseInt(state);
				}
			}
		}

	}

	private void loadFinals(String strRO) {
		// Needs length from loadCommon; the flag string has one character per slot.
		finals = new boolean[length];
		for (int i = 0; i < strRO.length(); i++) {
			finals[i] = strRO.charAt(i) == '1' ? true : false;
		}

	}

	private void loadCommon(String str) {
		int[] countL = { 0 };
		String strArc = TFSAAutomatLoader.getNextSep(countL, str);
		rootState = Integer.parseInt(strArc);
		strArc = TFSAAutomatLoader.getNextSep(countL, str);
		length = Integer.parseInt(strArc);
		strArc = TFSAAutomatLoader.getNextSep(countL, str);
		holesCount = Integer.parseInt(strArc);
	}

	private void loadRO(String strRO) {
		if (strRO.length() == 0)
			return;
		int[] countL = { 0 };
		while (true) {
			String key = TFSAAutomatLoader.getNextSep(countL, strRO);
			if (key == null)
				break;
			String value = TFSAAutomatLoader.getNextSep(countL, strRO);
			// Keys are parsed back to Integer to match the map's key type; values stay Strings.
			Integer intKey = new Integer(Integer.parseInt(key));
			returnObjects.put(intKey, value);
		}
	}

	/**
	 * Raso buseniu masyvo turini i System.out
	 */
	public void statesToString() {
		// Walks slots from 1 until the first null row, printing every entry of each row, index 0
		// and spare capacity included.
		int i = 1;
		int j = 0;

		for (; states[i] != null; i++, j = 0) {
			for (; j < states[i].length; j++) {
				System.out.print("Arc " + i + " " + " " + j + " = " + arcs[i][j]
						+ " -->  ");
				System.out.print("State " + states[i][j] + " || ");
			}
			System.out.println();
		}
	}

	

	
}
