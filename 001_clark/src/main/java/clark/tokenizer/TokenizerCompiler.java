package clark.tokenizer;

import clark.fa.CharFDA;
import clark.fa.builder.Automaton;
import clark.fa.builder.BuildGrammarTree;
import clark.fa.builder.GrammarTreeNode;
import clark.fa.builder.PreProcess;
import clark.fa.builder.minimizeFSA.MinimDetermFSA;
import clark.memory.Memory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Compiles a normal tokenizer into one automaton over the tokens of its primitive tokenizer.
 * A primitive token is read as the word char2 category char2 or char3 value char3. The rows of
 * every normal tokenizer of the hierarchy are joined; a category of a lower level that a row
 * names is replaced by the expressions of the rows defining it, so the automaton only reads
 * primitive categories and values. When two rows of different levels match the same text, the
 * upper level wins.
 */
public class TokenizerCompiler {

  /**
   * Compiles the tokenizer and recompiles the tokenizers below it.
   * @return report text
   * @throws Exception with the reason when the tokenizer cannot be compiled
   */
  public static String compile(FSATokenizer toker) throws Exception {
    // The old automaton is dropped first, so if build throws, the tokenizer is left uncompiled
    // rather than keeping an automaton for rows that no longer compile.
    toker.setFA(null);
    toker.setFA(build(toker));
    StringBuffer buff = new StringBuffer("Tokenizer " + toker.getName() + " is compiled.\n");
    // Sons are rebuilt in parent-before-son order, because a son's automaton is built from the
    // rows of its parents. A son that fails is reported in the text; it does not stop the others
    // and is not thrown.
    for (Tokenizer son : getAllSons(toker)) {
      FSATokenizer fs = (FSATokenizer) son;
      try {
        fs.setFA(null);
        fs.setFA(build(fs));
        buff.append("Tokenizer " + fs.getName() + " is recompiled.\n");
      } catch (Exception ex) {
        buff.append("Tokenizer " + fs.getName() + " is not compiled: " + ex.getMessage() + "\n");
      }
    }
    return buff.toString();
  }

  /** Compiles only the given tokenizer. */
  static void compileOnly(FSATokenizer toker) throws Exception {
    // Unlike compile, the current automaton is not dropped first, so when build throws, the
    // previous one stays set.
    toker.setFA(build(toker));
  }

  /**
   * Drops the automata of the tokenizer and of all tokenizers below it.
   */
  public static void precakToks(FSATokenizer toker) {
    toker.setFA(null);
    for (Tokenizer son : getAllSons(toker))
      ((FSATokenizer) son).setFA(null);
  }

  /**
   * The registered tokenizers whose parent is the given one.
   */
  public static LinkedList<Tokenizer> getSons(Tokenizer toker) {
    LinkedList<Tokenizer> sons = new LinkedList<Tokenizer>();
    // A null tokenizer has no sons: the result is an empty list.
    if (toker == null)
      return sons;
    for (String name : Memory.getMemory().getTokenizersNames()) {
      Tokenizer t = Memory.getMemory().getTokenizer(name);
      // Primitive tokenizers are never sons. The parent is matched by name, not by identity.
      if (t != null && !t.isPrimitive() && t.getParent() != null
          && t.getParent().getName().equals(toker.getName()))
        sons.add(t);
    }
    return sons;
  }

  /** All tokenizers below the given one, parents before their sons. */
  private static LinkedList<Tokenizer> getAllSons(Tokenizer toker) {
    LinkedList<Tokenizer> all = new LinkedList<Tokenizer>();
    LinkedList<Tokenizer> todo = getSons(toker);
    while (!todo.isEmpty()) {
      Tokenizer t = todo.removeFirst();
      // Each tokenizer is listed once. The starting tokenizer is skipped, so a hierarchy that
      // loops back to it still ends.
      if (t == toker || all.contains(t))
        continue;
      all.add(t);
      todo.addAll(getSons(t));
    }
    return all;
  }

  private static CharFDA build(FSATokenizer toker) throws Exception {
    // levels from the one above the primitive tokenizer up to toker
    LinkedList<FSATokenizer> levels = new LinkedList<FSATokenizer>();
    Tokenizer t = toker;
    // addFirst leaves the lowest normal level first and toker last. A tokenizer met twice means
    // the parent chain loops.
    while (t != null && !t.isPrimitive()) {
      if (levels.contains(t))
        throw new Exception("The tokenizer hierarchy contains a cycle!");
      levels.addFirst((FSATokenizer) t);
      t = t.getParent();
    }
    if (!(t instanceof TokeManager))
      throw new Exception("The tokenizer " + toker.getName()
          + " has no primitive tokenizer at the root of its hierarchy!");
    // Category names a row may use without a lower definition: the primitive tokenizer's
    // categories plus UNKNOWN.
    HashSet<String> primitive = new HashSet<String>(((TokeManager) t).getCat());
    primitive.add(Toke.UNKNOWN);

    // category -> expression trees of the rows defining it, lower levels only
    HashMap<String, List<GrammarTreeNode>> defined = new HashMap<String, List<GrammarTreeNode>>();
    LinkedList<Object[]> rows = new LinkedList<Object[]>();
    for (FSATokenizer level : levels) {
      LinkedList<String> cats = level.getWCat();
      LinkedList<String> vals = level.getVal();
      HashMap<String, List<GrammarTreeNode>> levelDefined = new HashMap<String, List<GrammarTreeNode>>();
      for (int i = 0; i < cats.size(); i++) {
        String cat = cats.get(i).trim();
        String val = vals.get(i).trim();
        // A fully blank row is ignored. A row with only one of its two cells filled is an error.
        if (cat.length() == 0 && val.length() == 0)
          continue;
        String where = " (tokenizer " + level.getName() + ", row " + (i + 1) + ")";
        if (cat.length() == 0)
          throw new Exception("Empty category name" + where + "!");
        if (val.length() == 0)
          throw new Exception("Empty expression for category " + cat + where + "!");
        GrammarTreeNode tree;
        try {
          tree = BuildGrammarTree.constructGrammarTree(PreProcess.ppcs(val, null), null,
              FSATokenizer.se, true, false, BuildGrammarTree.bTOKENIZER_DTD_TREE);
          // defined holds only the levels below this one, because this level is merged in after
          // its loop. A row naming a category of its own level therefore resolves only if that
          // category is primitive, and otherwise fails as unknown.
          tree = substitute(tree, primitive, defined);
        } catch (Exception ex) {
          throw new Exception(ex.getMessage() + where);
        }
        List<GrammarTreeNode> l = levelDefined.get(cat);
        if (l == null)
          levelDefined.put(cat, l = new LinkedList<GrammarTreeNode>());
        l.add(tree);
        // rows keeps level order, lowest level first, and row order within a level.
        rows.add(new Object[] {cat, tree});
      }
      for (String cat : levelDefined.keySet()) {
        List<GrammarTreeNode> l = defined.get(cat);
        if (l == null)
          defined.put(cat, l = new LinkedList<GrammarTreeNode>());
        l.addAll(levelDefined.get(cat));
      }
    }
    if (rows.isEmpty())
      throw new Exception("The tokenizer " + toker.getName() + " defines no category!");

    // all rows in one automaton; the root takes over the first arcs of every row
    Automaton aut = CharFDA.createAutomation();
    int root = aut.getRootState();
    for (Object[] row : rows) {
      int start = CharFDA.buildRE(aut, ((GrammarTreeNode) row[1]).cloneGT(), row[0], null, null, null);
      HashSet<String> done = new HashSet<String>();
      // The root gets a copy of every first arc of each row, so one start state can begin any row.
      // done stops a row from adding the same char and target twice. The result is
      // nondeterministic until determinize runs.
      for (char ch : aut.getArcs(start)) {
        for (int next : aut.getNextStates(start, ch)) {
          if (done.add(ch + ":" + next))
            aut.addTransition(root, ch, next);
        }
      }
    }
    // getCats fills the category order that determinize uses to choose a category when several
    // rows accept the same text.
    LinkedList priority = new LinkedList();
    toker.getCats(priority);
    Automaton det = CharFDA.createAutomation();
    int[] states = MinimDetermFSA.determinize(aut, det, null, false, null, priority);
    return (CharFDA) MinimDetermFSA.minimize(states, det, false);
  }

  /**
   * Splits values of more than one char into one value a char and replaces categories of lower
   * levels by the expressions that define them.
   */
  private static GrammarTreeNode substitute(GrammarTreeNode node, HashSet<String> primitive,
      HashMap<String, List<GrammarTreeNode>> defined) throws Exception {
    if (!node.isLeaf()) {
      LinkedList children = node.getChildren();
      for (int i = 0; i < children.size(); i++)
        node.setChildAtPos(substitute((GrammarTreeNode) children.get(i), primitive, defined), i);
      return node;
    }
    String obj = node.getUserObject();
    // A leaf wrapped in char 3 is a token value. Length above 2 means at least one char between
    // the markers.
    if (obj.length() > 2 && obj.charAt(0) == 3 && obj.charAt(obj.length() - 1) == 3) {
      String value = obj.substring(1, obj.length() - 1);
      if (value.length() == 1)
        return node;
      // A value of several chars becomes a "," node with one single-char value leaf per char, so
      // "ab" is read as the value a, then the value b.
      GrammarTreeNode seq = new GrammarTreeNode(",");
      for (int i = 0; i < value.length(); i++)
        seq.add(new GrammarTreeNode("" + (char) 3 + value.charAt(i) + (char) 3));
      return seq;
    }
    if (obj.length() > 2 && obj.charAt(0) == 2 && obj.charAt(obj.length() - 1) == 2) {
      String cat = obj.substring(1, obj.length() - 1);
      List<GrammarTreeNode> trees = defined.get(cat);
      // A category not defined below is kept as a leaf only if it is primitive.
      if (trees == null) {
        if (primitive.contains(cat))
          return node;
        throw new Exception("Unknown category " + cat);
      }
      GrammarTreeNode alt = new GrammarTreeNode("|");
      // A category that is both primitive and defined below matches either the primitive token or
      // any of its defining rows.
      if (primitive.contains(cat))
        alt.add(node);
      // Each use gets its own copy of the defining trees.
      for (GrammarTreeNode tree : trees)
        alt.add(tree.cloneGT());
      // With a single alternative, the "|" node is dropped and its child returned.
      if (alt.getChildren().size() == 1)
        return (GrammarTreeNode) alt.getChildren().getFirst();
      return alt;
    }
    return node;
  }
}
