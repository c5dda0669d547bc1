package clark.fa.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds an automaton from a parsed GrammarTreeNode. The tree is first built into an automaton
 * with empty moves (Thompson construction), which is then made deterministic (subset
 * construction) and copied into the target automaton from a given start state, so that it can be
 * run directly by MatrixEx and joined with other rules.
 * <p>
 * Leaves are words over chars: the marker chars 1 (tag), 2 (token category), 3 (token value) and
 * 7 (element value border) are plain arcs, inside them % stands for any one char, &#64; for one
 * optional char and # for any sequence (arc 6, the ANY arc); ^ makes the next char literal and
 * &amp;X inserts the variable X of the build table. Operators: , sequence, | choice, * + ?
 * repetition, ! intersection, - difference, and ~ (or a leaf marked as negated) for any other word
 * of the same kind.
 * <p>
 * The ANY arc is taken at run time only for chars above 8 that have no arc of their own, so the
 * subset construction counts the ANY arcs of the states in a set for every such char.
 */
public class BuildAutomat {

	private static final char ANY = '\u0006';

	/**
	 * Arc used only while building: a char above 8 that has no arc of its own in the state. It
	 * carries the ANY arcs of deterministic parts that are built into a larger automaton.
	 */
	private static final char OTHER = '\uffff';

	/** variable status bits, as MatrixEx reads them */
	private static final int VAR_BEGIN = 1, VAR_IN = 2, VAR_END = 4;

	/**
	 * Builds root into aut, starting from the state intOld[0], and returns the states (Integer)
	 * where a match ends. intOld[0] is left as the start state.
	 *
	 * @param buildTable   variables: name -> {GrammarTreeNode value, Boolean longest match}, or null
	 * @param htVarAutomat compiled variables, by name, reused by later rules; may be null
	 * @param allowAnyArc  when false % # &#64; are plain chars
	 */
	public static LinkedList constructAutomat(GrammarTreeNode root, Automaton aut, int[] intOld,
			Hashtable buildTable, Hashtable htVarAutomat, boolean allowAnyArc, Hashtable htVarOpposite,
			HashMap<String, Integer> primitive, Hashtable complex) throws Exception {
		Builder builder = new Builder(buildTable, allowAnyArc);
		Nfa nfa = builder.nfa;
		int[] frag = builder.build(root);
		Dfa dfa = Dfa.determinize(nfa, frag[0], frag[1]);
		return dfa.copyInto(aut, intOld[0]);
	}

	/**
	 * Automaton with empty moves, used while building.
	 */
	static class Nfa {
		List<List<int[]>> arcs = new ArrayList<List<int[]>>();
		List<List<Integer>> eps = new ArrayList<List<Integer>>();
		Map<Integer, Map<String, Integer>> vars = new HashMap<Integer, Map<String, Integer>>();

		int newState() {
			arcs.add(new ArrayList<int[]>());
			eps.add(new ArrayList<Integer>());
			return arcs.size() - 1;
		}

		void arc(int from, char ch, int to) {
			arcs.get(from).add(new int[] { ch, to });
		}

		void eps(int from, int to) {
			eps.get(from).add(new Integer(to));
		}

		void markVar(int state, String name, int flag) {
			Map<String, Integer> m = vars.get(new Integer(state));
			if (m == null) {
				m = new HashMap<String, Integer>();
				vars.put(new Integer(state), m);
			}
			Integer old = m.get(name);
			m.put(name, new Integer((old == null ? 0 : old.intValue()) | flag));
		}

		Set<Integer> closure(Set<Integer> states) {
			Set<Integer> result = new HashSet<Integer>(states);
			LinkedList<Integer> todo = new LinkedList<Integer>(states);
			while (!todo.isEmpty()) {
				Integer s = todo.removeFirst();
				for (Integer t : eps.get(s.intValue()))
					if (result.add(t))
						todo.add(t);
			}
			return result;
		}

		/**
		 * Embeds a deterministic automaton; returns {start, accept}.
		 */
		int[] embed(Dfa dfa) {
			int[] map = new int[dfa.size()];
			for (int i = 0; i < map.length; i++)
				map[i] = newState();
			int accept = newState();
			for (int i = 0; i < map.length; i++) {
				for (Map.Entry<Character, Integer> e : dfa.moves.get(i).entrySet()) {
					char ch = e.getKey().charValue();
					arc(map[i], ch == ANY ? OTHER : ch, map[e.getValue().intValue()]);
				}
				if (dfa.finals.get(i).booleanValue())
					eps(map[i], accept);
			}
			return new int[] { map[0], accept };
		}
	}

	/**
	 * Turns tree nodes into Nfa fragments {start, accept}.
	 */
	static class Builder {
		Nfa nfa = new Nfa();
		Hashtable buildTable;
		boolean allowAnyArc;
		Set<String> inVariable = new HashSet<String>();

		Builder(Hashtable buildTable, boolean allowAnyArc) {
			this.buildTable = buildTable;
			this.allowAnyArc = allowAnyArc;
		}

		int[] build(GrammarTreeNode node) throws Exception {
			if (node.isLeaf())
				return node.isNegate() ? negatedLeaf(node.getUserObject()) : leaf(node.getUserObject());

			String op = node.getUserObject();
			LinkedList children = node.getChildren();
			if (children == null || children.size() == 0)
				throw new Exception("Operator " + op + " without expression!");

			int s, a;
			switch (op.charAt(0)) {
			case ',': {
				int[] first = build((GrammarTreeNode) children.get(0));
				int[] last = first;
				for (int i = 1; i < children.size(); i++) {
					int[] next = build((GrammarTreeNode) children.get(i));
					nfa.eps(last[1], next[0]);
					last = next;
				}
				return new int[] { first[0], last[1] };
			}
			case '|':
				s = nfa.newState();
				a = nfa.newState();
				for (int i = 0; i < children.size(); i++) {
					int[] f = build((GrammarTreeNode) children.get(i));
					nfa.eps(s, f[0]);
					nfa.eps(f[1], a);
				}
				return new int[] { s, a };
			case '*':
			case '+':
			case '?': {
				int[] f = build(single(node));
				s = nfa.newState();
				a = nfa.newState();
				nfa.eps(s, f[0]);
				nfa.eps(f[1], a);
				if (op.charAt(0) != '+')
					nfa.eps(s, a);
				if (op.charAt(0) != '?')
					nfa.eps(f[1], f[0]);
				return new int[] { s, a };
			}
			case '!':
			case '-': {
				Dfa result = subDfa((GrammarTreeNode) children.get(0));
				for (int i = 1; i < children.size(); i++)
					result = Dfa.product(result, subDfa((GrammarTreeNode) children.get(i)), op.charAt(0) == '!');
				return nfa.embed(result);
			}
			case '~': {
				GrammarTreeNode child = single(node);
				if (!child.isLeaf())
					throw new Exception("Negation allowed only for single atoms!");
				return child.isNegate() ? leaf(child.getUserObject()) : negatedLeaf(child.getUserObject());
			}
			default:
				throw new Exception("Unknown operator " + op + " !");
			}
		}

		private GrammarTreeNode single(GrammarTreeNode node) throws Exception {
			if (node.getChildren().size() != 1)
				throw new Exception("Operator " + node.getUserObject() + " takes one expression!");
			return node.getFirstChild();
		}

		/**
		 * The node built on its own and made deterministic, for intersection and difference.
		 */
		private Dfa subDfa(GrammarTreeNode node) throws Exception {
			Builder sub = new Builder(buildTable, allowAnyArc);
			sub.inVariable = inVariable;
			int[] f = sub.build(node);
			return Dfa.determinize(sub.nfa, f[0], f[1]);
		}

		private static boolean isMarker(char ch) {
			return ch == '\u0001' || ch == '\u0002' || ch == '\u0003' || ch == '\u0007' || ch == '\u000e';
		}

		/**
		 * A word: its chars in sequence, with the wildcards, escapes and variables inside.
		 */
		int[] leaf(String word) throws Exception {
			int start = nfa.newState();
			int cur = start;
			for (int i = 0; i < word.length(); i++) {
				char ch = word.charAt(i);
				// a value between the negation markers of a variable is built negated
				if (ch == '\u000e' && i < word.length() - 1 && word.length() > 2 && word.charAt(word.length() - 1) == '\u000e') {
					int[] f = negatedLeaf(word.substring(i));
					nfa.eps(cur, f[0]);
					return new int[] { start, f[1] };
				}
				if (ch == '^' && i + 1 < word.length()) {
					cur = step(cur, word.charAt(++i));
					continue;
				}
				if (allowAnyArc && ch == '%') {
					cur = step(cur, ANY);
					continue;
				}
				if (allowAnyArc && ch == '@') {
					int next = step(cur, ANY);
					nfa.eps(cur, next);
					cur = next;
					continue;
				}
				if (allowAnyArc && ch == '#') {
					int loop = nfa.newState();
					nfa.eps(cur, loop);
					nfa.arc(loop, ANY, loop);
					cur = loop;
					continue;
				}
				if (ch == '&' && i + 1 < word.length() && buildTable != null
						&& Character.isUpperCase(word.charAt(i + 1))) {
					cur = variable(cur, String.valueOf(word.charAt(++i)));
					continue;
				}
				cur = step(cur, ch);
			}
			return new int[] { start, cur };
		}

		private int step(int from, char ch) {
			int to = nfa.newState();
			nfa.arc(from, ch, to);
			return to;
		}

		/**
		 * Inserts the value of a variable after state from. The state before it is marked as the
		 * start of the variable, the states inside it as part of its value, and its end states as
		 * ends of a value.
		 */
		private int variable(int from, String name) throws Exception {
			Object[] entry = (Object[]) buildTable.get(name);
			if (entry == null)
				throw new Exception("Variable " + name + " not defined !");
			if (inVariable.contains(name))
				throw new Exception("Variable " + name + " used inside its own value !");
			inVariable.add(name);
			int firstState = nfa.arcs.size();
			int[] f = build((GrammarTreeNode) entry[0]);
			inVariable.remove(name);
			for (int s = firstState; s < nfa.arcs.size(); s++)
				for (int[] arc : nfa.arcs.get(s))
					nfa.markVar(arc[1], name, VAR_IN);
			nfa.markVar(f[1], name, VAR_END);
			nfa.markVar(from, name, VAR_BEGIN);
			nfa.eps(from, f[0]);
			return f[1];
		}

		/**
		 * Any other word of the same kind: the markers stay, the chars between them are
		 * complemented. Negation markers (char 14) of variable values are dropped.
		 */
		int[] negatedLeaf(String word) throws Exception {
			char marker = 0;
			String inner = word;
			if (word.length() >= 2 && isMarker(word.charAt(0)) && word.charAt(word.length() - 1) == word.charAt(0)) {
				marker = word.charAt(0);
				inner = word.substring(1, word.length() - 1);
			}
			Builder sub = new Builder(buildTable, allowAnyArc);
			sub.inVariable = inVariable;
			int[] f = sub.leaf(inner);
			Dfa other = Dfa.determinize(sub.nfa, f[0], f[1]).complement();
			int[] body = nfa.embed(other);
			if (marker == 0 || marker == '\u000e')
				return body;
			int start = nfa.newState();
			nfa.arc(start, marker, body[0]);
			int accept = nfa.newState();
			nfa.arc(body[1], marker, accept);
			return new int[] { start, accept };
		}
	}

	/**
	 * Deterministic automaton; the ANY arc stands for the chars above 8 that have no arc of their
	 * own. State 0 is the start.
	 */
	static class Dfa {
		List<TreeMap<Character, Integer>> moves = new ArrayList<TreeMap<Character, Integer>>();
		List<Boolean> finals = new ArrayList<Boolean>();
		List<Map<String, Integer>> vars = new ArrayList<Map<String, Integer>>();

		int size() {
			return moves.size();
		}

		int add(boolean fin, Map<String, Integer> v) {
			moves.add(new TreeMap<Character, Integer>());
			finals.add(Boolean.valueOf(fin));
			vars.add(v);
			return moves.size() - 1;
		}

		/** the state reached on ch, or -1 */
		int next(int state, char ch) {
			Integer t = moves.get(state).get(new Character(ch));
			if (t == null && ch > 8)
				t = moves.get(state).get(new Character(ANY));
			return t == null ? -1 : t.intValue();
		}

		Set<Character> alphabet() {
			Set<Character> result = new HashSet<Character>();
			for (TreeMap<Character, Integer> m : moves)
				result.addAll(m.keySet());
			return result;
		}

		static Dfa determinize(Nfa nfa, int start, int accept) {
			Dfa dfa = new Dfa();
			Map<Set<Integer>, Integer> ids = new HashMap<Set<Integer>, Integer>();
			List<Set<Integer>> sets = new ArrayList<Set<Integer>>();
			Set<Integer> first = nfa.closure(java.util.Collections.singleton(new Integer(start)));
			ids.put(first, new Integer(dfa.add(first.contains(new Integer(accept)), varsOf(nfa, first))));
			sets.add(first);
			for (int i = 0; i < sets.size(); i++) {
				Set<Integer> set = sets.get(i);
				TreeMap<Character, Set<Integer>> targets = new TreeMap<Character, Set<Integer>>();
				for (Integer s : set)
					for (int[] arc : nfa.arcs.get(s.intValue()))
						if (arc[0] != ANY && arc[0] != OTHER)
							targets.put(new Character((char) arc[0]), new HashSet<Integer>());
				Set<Integer> rest = new HashSet<Integer>();
				for (Integer s : set) {
					Set<Character> own = new HashSet<Character>();
					for (int[] arc : nfa.arcs.get(s.intValue()))
						own.add(new Character((char) arc[0]));
					for (int[] arc : nfa.arcs.get(s.intValue())) {
						Integer to = new Integer(arc[1]);
						if (arc[0] != ANY && arc[0] != OTHER) {
							targets.get(new Character((char) arc[0])).add(to);
							continue;
						}
						rest.add(to);
						// ANY also reads the chars above 8 that have arcs; OTHER only those that
						// have no arc of their own in its state
						for (Map.Entry<Character, Set<Integer>> e : targets.entrySet())
							if (e.getKey().charValue() > 8 && (arc[0] == ANY || !own.contains(e.getKey())))
								e.getValue().add(to);
					}
				}
				if (!rest.isEmpty())
					targets.put(new Character(ANY), rest);
				for (Map.Entry<Character, Set<Integer>> e : targets.entrySet()) {
					Set<Integer> closed = nfa.closure(e.getValue());
					Integer id = ids.get(closed);
					if (id == null) {
						id = new Integer(dfa.add(closed.contains(new Integer(accept)), varsOf(nfa, closed)));
						ids.put(closed, id);
						sets.add(closed);
					}
					dfa.moves.get(i).put(e.getKey(), id);
				}
			}
			return dfa;
		}

		private static Map<String, Integer> varsOf(Nfa nfa, Set<Integer> set) {
			Map<String, Integer> result = null;
			for (Integer s : set) {
				Map<String, Integer> m = nfa.vars.get(s);
				if (m == null)
					continue;
				if (result == null)
					result = new HashMap<String, Integer>();
				for (Map.Entry<String, Integer> e : m.entrySet()) {
					Integer old = result.get(e.getKey());
					result.put(e.getKey(), new Integer((old == null ? 0 : old.intValue()) | e.getValue().intValue()));
				}
			}
			return result;
		}

		/**
		 * The words over the chars above 8 that this automaton does not accept.
		 */
		Dfa complement() {
			Dfa result = new Dfa();
			Set<Character> alpha = alphabet();
			alpha.add(new Character(ANY));
			for (int i = 0; i < size(); i++)
				result.add(!finals.get(i).booleanValue(), null);
			int sink = result.add(true, null);
			for (int i = 0; i <= size(); i++)
				for (Character ch : alpha) {
					if (ch.charValue() <= 8 && ch.charValue() != ANY)
						continue;
					int t = i < size() ? next(i, ch.charValue()) : -1;
					result.moves.get(i).put(ch, new Integer(t == -1 ? sink : t));
				}
			return result;
		}

		/**
		 * Product automaton: intersection, or difference (a without b) when intersect is false.
		 */
		static Dfa product(Dfa a, Dfa b, boolean intersect) {
			Dfa result = new Dfa();
			Set<Character> alpha = a.alphabet();
			alpha.addAll(b.alphabet());
			Map<Long, Integer> ids = new HashMap<Long, Integer>();
			List<int[]> pairs = new ArrayList<int[]>();
			pairs.add(new int[] { 0, 0 });
			ids.put(new Long(0), new Integer(result.add(accepts(a, b, 0, 0, intersect), null)));
			for (int i = 0; i < pairs.size(); i++) {
				int[] p = pairs.get(i);
				for (Character ch : alpha) {
					int na = p[0] == -1 ? -1 : a.next(p[0], ch.charValue());
					int nb = p[1] == -1 ? -1 : b.next(p[1], ch.charValue());
					if (na == -1 || (intersect && nb == -1))
						continue;
					Long key = new Long(((long) na << 32) | (nb & 0xffffffffL));
					Integer id = ids.get(key);
					if (id == null) {
						id = new Integer(result.add(accepts(a, b, na, nb, intersect), null));
						ids.put(key, id);
						pairs.add(new int[] { na, nb });
					}
					result.moves.get(i).put(ch, id);
				}
			}
			return result;
		}

		private static boolean accepts(Dfa a, Dfa b, int sa, int sb, boolean intersect) {
			boolean fa = sa != -1 && a.finals.get(sa).booleanValue();
			boolean fb = sb != -1 && b.finals.get(sb).booleanValue();
			return intersect ? fa && fb : fa && !fb;
		}

		/**
		 * Copies this automaton into aut with its start at state start; returns the end states.
		 * If the start is entered again by some arc, that arc leads to a copy of it, so that
		 * other rules sharing the start state are not entered.
		 */
		LinkedList copyInto(Automaton aut, int start) {
			boolean reentered = false;
			for (TreeMap<Character, Integer> m : moves)
				if (m.containsValue(new Integer(0)))
					reentered = true;
			int[] map = new int[size()];
			map[0] = start;
			for (int i = 1; i < map.length; i++)
				map[i] = aut.createState();
			int startCopy = reentered ? aut.createState() : start;
			LinkedList ends = new LinkedList();
			for (int i = 0; i < size(); i++) {
				for (Map.Entry<Character, Integer> e : moves.get(i).entrySet()) {
					int t = e.getValue().intValue();
					int target = t == 0 ? startCopy : map[t];
					aut.addTransition(map[i], e.getKey().charValue(), target);
					if (i == 0 && reentered)
						aut.addTransition(startCopy, e.getKey().charValue(), target);
				}
				putVars(aut, map[i], i);
				if (finals.get(i).booleanValue())
					ends.add(new Integer(map[i]));
			}
			if (reentered) {
				putVars(aut, startCopy, 0);
				if (finals.get(0).booleanValue())
					ends.add(new Integer(startCopy));
			}
			return ends;
		}

		private void putVars(Automaton aut, int state, int i) {
			Map<String, Integer> v = vars.get(i);
			if (v == null)
				return;
			Hashtable table = aut.get(state);
			if (table == null) {
				table = new Hashtable();
				aut.put(state, table);
			}
			for (Iterator<Map.Entry<String, Integer>> it = v.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Integer> e = it.next();
				HashSet arcs = new HashSet();
				for (Map.Entry<Character, Integer> m : moves.get(i).entrySet())
					if (vars.get(m.getValue().intValue()) != null
							&& (vars.get(m.getValue().intValue()).getOrDefault(e.getKey(), new Integer(0)).intValue() & VAR_IN) > 0)
						arcs.add(m.getKey());
				Object[] old = (Object[]) table.get(e.getKey());
				byte flags = (byte) e.getValue().intValue();
				if (old != null) {
					flags |= ((Byte) old[0]).byteValue();
					arcs.addAll((HashSet) old[1]);
				}
				table.put(e.getKey(), new Object[] { new Byte(flags), arcs });
			}
		}
	}
}
