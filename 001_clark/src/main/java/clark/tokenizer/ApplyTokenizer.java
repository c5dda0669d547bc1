package clark.tokenizer;

import clark.fa.CharFDA;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs a compiled normal tokenizer over a text. The text is split by the primitive tokenizer and
 * the automaton then takes, from each position, the longest run of primitive tokens that one of
 * its rows accepts. Each primitive token is read either by its value or by its category. Tokens
 * that start no match stay primitive tokens.
 */
public class ApplyTokenizer {

  public static LinkedList<Toke> tokenizeStart(String goal, FSATokenizer toker, boolean norm) {
    if (!toker.isCompiled()) {
      // The tokenizer is compiled on demand. If compiling fails, the parent's tokens are used
      // instead.
      try {
        TokenizerCompiler.compileOnly(toker);
      } catch (Exception ex) {
        // an uncompilable tokenizer gives the tokens of its parent
        return norm ? toker.getParent().tokenizeNorm(goal) : toker.getParent().tokenize(goal);
      }
    }
    CharFDA fa = toker.getCharFDA();
    TokeManager prim = toker.getPrimitive();
    LinkedList<Toke> primToks = norm ? prim.tokenizeNorm(goal) : prim.tokenize(goal);
    Toke[] toks = primToks.toArray(new Toke[primToks.size()]);

    LinkedList priority = new LinkedList();
    toker.getCats(priority);

    LinkedList<Toke> result = new LinkedList<Toke>();
    int i = 0;
    while (i < toks.length) {
      // This is a set of states because a token may move by its value and by its category at once,
      // and both paths are followed.
      HashSet<Integer> current = new HashSet<Integer>();
      current.add(fa.getRootState());
      int bestEnd = -1;
      String bestCat = null;
      // The run stops once no state is left.
      for (int j = i; j < toks.length && !current.isEmpty(); j++) {
        HashSet<Integer> next = new HashSet<Integer>();
        for (Integer s : current) {
          // Values are wrapped in char 3 and categories in char 2, so a value edge and a category
          // edge never share a label.
          int byValue = fa.canMove(s, "" + (char) 3 + toks[j].getValue() + (char) 3);
          if (byValue != -1)
            next.add(byValue);
          int byCat = fa.canMove(s, "" + (char) 2 + toks[j].getCat() + (char) 2);
          if (byCat != -1)
            next.add(byCat);
        }
        current = next;
        String cat = null;
        for (Integer s : current) {
          if (!fa.isFinal(s) || fa.getReturnObject(s) == null)
            continue;
          String c = fa.getReturnObject(s).toString();
          // Among final states, the category of the highest level wins; on a tie the first one
          // seen is kept.
          if (cat == null || rank(priority, c) > rank(priority, cat))
            cat = c;
        }
        // A later j overwrites the earlier end, so the longest accepted run wins.
        if (cat != null) {
          bestEnd = j;
          bestCat = cat;
        }
      }
      // No match starts here, so the primitive token passes through and the position moves on by
      // one.
      if (bestEnd == -1) {
        result.add(toks[i]);
        i++;
        continue;
      }
      StringBuffer value = new StringBuffer();
      StringBuffer real = new StringBuffer();
      // Values are joined without a separator.
      for (int k = i; k <= bestEnd; k++) {
        value.append(toks[k].getValue());
        real.append(toks[k].getRealVal());
      }
      if (norm)
        result.add(new Toke(bestCat, value.toString(), real.toString()));
      else
        result.add(new Toke(bestCat, value.toString()));
      i = bestEnd + 1;
    }
    return result;
  }

  /** Index of the highest level defining the category, -1 for primitive categories. */
  private static int rank(LinkedList priority, String cat) {
    int r = -1, n = 0;
    // The last level containing the category wins. For example, a category in levels 0 and 2 gets
    // rank 2.
    for (Iterator it = priority.iterator(); it.hasNext(); n++)
      if (((HashSet) it.next()).contains(cat))
        r = n;
    return r;
  }
}
