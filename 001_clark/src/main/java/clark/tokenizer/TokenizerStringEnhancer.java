package clark.tokenizer;

import clark.fa.StringEnhancer;

/**
 * Enhancer for the expressions of a tokenizer: a quoted atom is a token value and is wrapped in
 * char 3, any other atom is a category name (a leading '$' is allowed) and is wrapped in char 2.
 */
public class TokenizerStringEnhancer implements StringEnhancer {

  public String enhanceString(String s) throws Exception {
    if (s.length() == 0)
      return s;

    // Both ends must carry the same quote kind. A lone quote char, length 1, is not a value and
    // goes on to the name check.
    if (s.length() > 1 && ((s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
        || (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\''))) {
      // "" and '' are rejected, since a value needs at least one char.
      if (s.length() == 2)
        throw new Exception("Empty value " + s + " in the expression!");
      return ((char) 3) + s.substring(1, s.length() - 1) + ((char) 3);
    }

    // markers put in by the preprocessing pass through
    if (s.charAt(0) < 8)
      return s;

    // "$x" and "x" name the same category. "$" alone is invalid.
    String name = s.charAt(0) == '$' ? s.substring(1) : s;
    if (name.length() == 0 || TokeManager.testCatName(name) != '1')
      throw new Exception("Invalid category name " + s + " in the expression!");
    return ((char) 2) + name + ((char) 2);
  }
}
