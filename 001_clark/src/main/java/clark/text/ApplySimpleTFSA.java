/*
 * Finds matches of a SimpleInfo pattern in a DOM text node, either by substring search or, for
 * info type 1, by running its automaton over the node's tokens. The applyTFSAMark methods only
 * record matches, appending a range to search and the markup to markups in step. The applyTFSA
 * methods change the document instead: they wrap matches in the markup, count them in mark[0] and
 * return whether any markup was inserted.
 */
package clark.text;

import clark.fa.execute.AbstractWord;
import clark.fa.execute.AbstractWordExecutor;
import clark.fa.execute.StateComposition;
import clark.memory.Memory;
import clark.tfsa.ApplyTFSA;
import clark.tfsa.MarkResult;
import clark.tfsa.PrepareWord;
import clark.tfsa.SelectRange;

import java.util.Hashtable;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class ApplySimpleTFSA{

public static void applyTFSAMark(Node node, SimpleInfo info, String dtd, LinkedList search, LinkedList markups) {
	if (node.getNodeType() != Node.TEXT_NODE) {
		return;
	}
		if (info.getType() == 1) {
					applyTFSAMarkTok(node, info, dtd, search, markups);
		} else {
					applyTFSAMarkSimple(node, info, dtd, search, markups);
		}
}

public static void applyTFSAMarkSimple(Node node, SimpleInfo info, String dtd, LinkedList search, LinkedList markups) {
	// When normalizing, the expression and the node text are both compared in lowercase.
	String value = info.isNormalizing() ? node.getNodeValue().toLowerCase() : node.getNodeValue();
		String expr = (info.isNormalizing() ? info.getExpression().toLowerCase() : info.getExpression());
		// Matches do not overlap because the search resumes after each one, so 'aa' in 'aaaa' is
		// found at 0 and 2. An empty expression returns at once, since indexOf would keep finding
		// it at the same index.
		int i = 0;
		while (true) {
			i = value.indexOf(expr, i);
			if (i == -1 || expr.length() == 0) {
				return;
			}
			markups.add(info.getMarkUp());
			search.add(new SelectRange(node, i, node, i + expr.length()));
			i += expr.length();
		}
}

public static void applyTFSAMarkTok(Node node, SimpleInfo info, String dtd, LinkedList search, LinkedList markups) {
	AbstractWord[] word = null;
	if (info.getType() == 1) {
			word = PrepareWord.prepareWord(dtd, node, Memory.getMemory().getTokenizer(info.getTokenizer()), Memory.getMemory().getFilter(info.getFilter()), info.isNormalizing(), info.getEFData());
		}
		int i = 0;
		Node after = null;
		// Ranges are reported against the parent element and the node that follows the text, not
		// against the text node itself.
		if (node.getNodeType() == Node.TEXT_NODE) {
			after = node.getNextSibling();
			node = node.getParentNode();
		}
		StateComposition comp = null;
		LinkedList states = new LinkedList();
		while (i < word.length) {
			comp = new StateComposition(info.getFa().getFA(), i, info.getFa().getState(), new Hashtable(), 0);
			states.add(comp);
			comp = AbstractWordExecutor.execute(word, true, info.getMatch(), false, false, false, false, states, 0, word.length);
			// No match, or an empty one that ends where it began, moves on one token. Otherwise
			// the next attempt starts at the match end, so a match over tokens 1 to 3 resumes at
			// 3.
			if (comp == null || comp.index == i) {
				i++;
			} else {
				markups.add(info.getMarkUp());
				search.add(MarkResult.getIndexes(word, i, comp.index, node, after));
				i = comp.index;
			}
		}
	}

public static boolean applyTFSA(String dtd, Node node, SimpleInfo info, int[] mark) {
	if (node.getNodeType() != Node.TEXT_NODE) {
		return false;
	}
		if (info.getType() == 1) {
					return applyTFSATok(dtd, node, info, mark);
		} else {
					return applyTFSASimple(dtd, node, info, mark);
		}
}

public static boolean applyTFSASimple(String dtd, Node node, SimpleInfo info, int[] mark) {
	Node after = node.getNextSibling();
		Node old = node;
		String value = info.isNormalizing() ? node.getNodeValue().toLowerCase() : node.getNodeValue();
		node = node.getParentNode();
		String expr = (info.isNormalizing() ? info.getExpression().toLowerCase() : info.getExpression());
		int i = 0;
		node.getOwnerDocument();
		boolean ret = false;
		while (true) {
			i = value.indexOf(expr, i);
			if (i == -1) break;
		try {
					mark[0]++;
					// the "\w" markup only counts matches, it does not mark them
					if (info.getMarkUp().equals("\\w") == false) {
								// rightLen counts the characters after the match, which lets the
								// search resume in the remaining text once markResult has changed
								// the tree.
								int rightLen = value.length() - i - expr.length();	MarkResult.markResult(node, new SelectRange(old, i, old, i + expr.length()), Memory.getMemory().getDTD(dtd), node.getOwnerDocument(), info.getMarkUp(), null);
							ret = true;	Node aft = after == null ? node.getLastChild(): after.getPreviousSibling();
						// continue searching in the text node left after the marked fragment
						if (aft != null && aft.getNodeType() == Node.TEXT_NODE) {
							value = info.isNormalizing() ? aft.getNodeValue().toLowerCase() : aft.getNodeValue();
				 	old = aft;
							// If the new node holds just the text after the match, i returns to 0.
							// For 'foo bar foo' matched at 0, rightLen is 8, and the second 'foo'
							// is then found at 5.
							i = value.length() - rightLen;
							continue;
						} else {
							return true;
						}
					}
		 	} catch (Exception ex) {
					// A failure stops the search and reports false, even if earlier matches were
					// already marked.
					ex.printStackTrace(System.err);
					return false;
		 	}
			i += expr.length();
		}
		return ret;
}

public static boolean applyTFSATok(String dtd, Node node, SimpleInfo info, int[] mark) {
	AbstractWord[] word = PrepareWord.prepareWord(dtd, node, Memory.getMemory().getTokenizer(info.getTokenizer()), Memory.getMemory().getFilter(info.getFilter()), info.isNormalizing(), info.getEFData());
		Node after = null;
		if (node.getNodeType() == Node.TEXT_NODE) {
			after = node.getNextSibling();
			node = node.getParentNode();
		}
		int i = 0;	node.getOwnerDocument();
		boolean ret = false;	StateComposition comp = null;
		LinkedList states = new LinkedList();
		while (i < word.length) {
			comp = new StateComposition(info.getFa().getFA(), i, info.getFa().getState(), new Hashtable(), 0);
			states.add(comp);
			comp = AbstractWordExecutor.execute(word, true, info.getMatch(), false, false, false, false, states, 0, word.length);
			if (comp == null || comp.index == i) {
				i++;
			} else {
			try {
				mark[0]++;
				if (info.getMarkUp().equals("\\w") == false) {
					ApplyTFSA.replaceFragment(node, after, word, i, comp.index, dtd, info.getMarkUp(), null);
					ret = true;
				}
			} catch (Exception ex) {
				// Unlike the substring variant, a failure is only printed, and the search
				// continues after the match.
				ex.printStackTrace(System.err);
			}	i = comp.index;
   		 }	}
		return ret;
}

}
