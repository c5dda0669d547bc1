package clark.tokenizer;

import java.util.LinkedList;

/**
 * A tokenizer splits a string into a list of {@link Toke}s. A primitive tokenizer
 * ({@link TokeManager}) gives every character a category; a normal one ({@link FSATokenizer})
 * joins the tokens of its parent into bigger tokens by regular expressions over the parent's
 * categories and values.
 */
public interface Tokenizer {
  /** Tokens of goal. */
  public LinkedList<Toke> tokenize(String goal);
  /** Tokens of goal with the normalization of the primitive tokenizer applied. */
  public LinkedList<Toke> tokenizeNorm(String goal);
  public String getName();
  public void setTokenizerName(String name);
  /** The tokenizer below this one, null for a primitive one. */
  public Tokenizer getParent();
  /**
   * A primitive tokenizer is the one whose getParent gives null.
   */
  public boolean isPrimitive();
  public boolean isDirty();
  public boolean isCompiled();
  /** Category names of this tokenizer, each once. */
  public LinkedList<String> getCat();
  /** Category names known in the whole hierarchy. */
  public LinkedList<String> getCats();
  /** Adds one category set per level of the hierarchy, the primitive's first. */
  public void getCats(LinkedList lsPriorCat);
  /** Category column, one entry a row. */
  public LinkedList<String> getWCat();
  /** Value column, one entry a row. */
  public LinkedList<String> getVal();
  public TokeManager getPrimitive();
  public void undoint();
  public void undo();
  public void clear();
  public String save() throws Exception;
  public String savecomp() throws Exception;
}
