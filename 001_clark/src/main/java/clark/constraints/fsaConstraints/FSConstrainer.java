package clark.constraints.fsaConstraints;

import clark.editor.ClarkEditor;
import clark.editor.SearchManager;
import clark.fa.CharFDA;
import clark.memory.Memory;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;

import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.w3c.dom.Node;

/**
 * Checks nodes against regular expression constraints. The content of a node is read as a
 * sequence of words: a child element is its tag, text is split into tokens by the tokenizer
 * (tokens whose category the filter names, and text that is only white space, are left out).
 * A token matches by its value or by its category. The content is valid when the whole sequence
 * is accepted by the automaton of the expression.
 */
public class FSConstrainer {

  /**
   * @param tok tokenizer name to use instead of the constraint's, or null
   * @param fil filter name to use instead of the constraint's, or null
   * @return true when the content of the node is valid
   */
  public static boolean checkSingle(Node node, FSConstraint fs, String tok, String fil) {
    CharFDA fa;
    try {
      fa = fs.getAutomaton();
    } catch (Exception e) {
      // A bad expression is raised as an Error, not as a checked exception.
      throw new Error("Invalid regular expression of constraint " + fs.getName() + ": " + e.getMessage());
    }
    Tokenizer toker = getTokenizer(tok != null ? tok : fs.getTokenizer());
    String filterName = fil != null ? fil : fs.getFilter();
    ClarkFilter filter = filterName == null || filterName.length() == 0 ? null
        : Memory.getMemory().getFilter(filterName);

    // A set of states is kept because a token may move by its value and by its category at once.
    // The loop stops as soon as no state is left, since nothing can accept after that.
    HashSet<Integer> states = new HashSet<Integer>();
    states.add(fa.getRootState());
    for (Node ch = node.getFirstChild(); ch != null && !states.isEmpty(); ch = ch.getNextSibling()) {
      switch (ch.getNodeType()) {
        case Node.ELEMENT_NODE:
          if (filter != null && filter.filterElement(ch))
            break;
          // An element counts as one word: its tag wrapped in ELEMENT_PRESUF on both sides.
          states = move(fa, states, "" + CharFDA.ELEMENT_PRESUF + ch.getNodeName() + CharFDA.ELEMENT_PRESUF);
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          String text = ch.getNodeValue();
          // Only text that is entirely white space is skipped; other text is tokenized as a whole.
          if (text.trim().length() == 0)
            break;
          for (Toke t : toker.tokenize(text)) {
            if (filter != null && filter.filterToken(t.getCat()))
              continue;
            // The union of both moves lets a token match either its value or its category.
            HashSet<Integer> next = move(fa, states,
                "" + CharFDA.TOKEN_VALUE_PRESUF + t.getValue() + CharFDA.TOKEN_VALUE_PRESUF);
            next.addAll(move(fa, states,
                "" + CharFDA.TOKEN_CATEGORY_PRESUF + t.getCat() + CharFDA.TOKEN_CATEGORY_PRESUF));
            states = next;
          }
          break;
        default:
          break;
      }
    }
    // The content is valid when any reached state is final. Content with no words is valid only if
    // the root state is final.
    for (Integer s : states)
      if (fa.isFinal(s))
        return true;
    return false;
  }

  /**
   * Checks every target and reports the result; the invalid nodes can be selected with
   * Next/Previous.
   * @return the invalid nodes
   */
  public static LinkedList applyConstraint(FSConstraint fs, LinkedList targets, String tok, String fil) {
    LinkedList invalid = new LinkedList();
    for (Object t : targets)
      if (!checkSingle((Node) t, fs, tok, fil))
        invalid.add(t);
    if (invalid.size() == 0) {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "All " + targets.size()
          + " node(s) are valid according to '" + fs.getName() + "'.", "Result",
          JOptionPane.INFORMATION_MESSAGE);
      return invalid;
    }
    int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "Invalid nodes count: "
        + invalid.size() + " of " + targets.size() + "\nDo you want to select the first node"
        + "\n(navigate with 'Next'/'Previous')?", "Regular Expression Constraint Results",
        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
    if (reply == JOptionPane.YES_OPTION) {
      String query = "-invalid " + fs.getName() + " nodes-";
      SearchManager.setSearchResult(invalid, query, -1, null);
      ClarkEditor.toolBar.updateSearch(query);
      // This selects the first invalid node from the search result just set.
      ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Next");
    }
    return invalid;
  }

  private static Tokenizer getTokenizer(String name) {
    Tokenizer t = null;
    if (name != null && name.length() > 0)
      t = Memory.getMemory().getTokenizer(name);
    // An empty or unknown tokenizer name falls back to "Default".
    if (t == null)
      t = Memory.getMemory().getTokenizer("Default");
    return t;
  }

  /** The states reached from states by the chars of word; an arc ANY stands for any char above 8. */
  static HashSet<Integer> move(CharFDA fa, HashSet<Integer> states, String word) {
    // The given set is never changed; every char builds a new set.
    HashSet<Integer> current = states;
    for (int i = 0; i < word.length() && !current.isEmpty(); i++) {
      char c = word.charAt(i);
      HashSet<Integer> next = new HashSet<Integer>();
      for (Integer s : current) {
        addAll(next, fa.getNextStates(s, c));
        // Chars 0 to 8 follow only explicit arcs, never the ANY arc.
        if (c > 8)
          addAll(next, fa.getNextStates(s, CharFDA.ANY_ARC_SYMBOL));
      }
      current = next;
    }
    return current;
  }

  private static void addAll(HashSet<Integer> set, int[] states) {
    if (states != null)
      for (int n : states)
        set.add(n);
  }
}
