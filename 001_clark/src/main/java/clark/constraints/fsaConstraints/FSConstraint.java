package clark.constraints.fsaConstraints;

import clark.fa.CharFDA;
import clark.tfsa.TripleFSAEngine;

import java.io.Serializable;

/**
 * A regular expression constraint: the content of a node, its child elements as tags and its
 * text as tokens, must be a word of the regular expression (the grammar syntax: &lt;tag&gt;,
 * $CATEGORY, "value"). The tokenizer and filter named here are used unless others are given when
 * the constraint is applied; the default XPath selects the nodes to check.
 */
public class FSConstraint implements Serializable {
  private String name;
  private String expr;
  private String defaultXPath;
  private String tokenizer;
  private String filter;
  /**
   * The automaton is not serialized; after deserialization getAutomaton rebuilds it on first use.
   */
  private transient CharFDA fa;

  public FSConstraint(String name, String expr, String defaultXPath, String tokenizer, String filter) {
    this.name = name;
    this.expr = expr;
    // Null becomes "", so these three getters never return null. Name and expr are kept as given.
    this.defaultXPath = defaultXPath == null ? "" : defaultXPath;
    this.tokenizer = tokenizer == null ? "" : tokenizer;
    this.filter = filter == null ? "" : filter;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getExpr() { return expr; }
  public void setExpr(String expr) {
    this.expr = expr;
    // Clearing the automaton makes the next getAutomaton build it from the new expression.
    fa = null;
  }
  public String getDefaultXPath() { return defaultXPath; }
  public void setDefaultXPath(String xpath) { defaultXPath = xpath; }
  public String getTokenizer() { return tokenizer; }
  public void setTokenizer(String tokenizer) { this.tokenizer = tokenizer; }
  public String getFilter() { return filter; }
  public void setFilter(String filter) { this.filter = filter; }

  /** The automaton of the expression, built on first use. */
  public CharFDA getAutomaton() throws Exception {
    // A build that fails throws and leaves fa null, so every later call tries again.
    if (fa == null)
      fa = new CharFDA(expr, "EMPTY", TripleFSAEngine.se, false);
    return fa;
  }

  public String toString() {
    return name;
  }
}
