package clark.fa.builder;

import clark.fa.StringEnhancer;
import clark.tfsa.TagAndTokenStringEnhancer;
import clark.validator.Validator;

import java.util.Hashtable;

public class PreProcess {

  private static boolean flag = false;

  public static String ppcs(String source, Hashtable htVariable)
      throws Exception {
    flag = true;
    StringBuffer buff = new StringBuffer(source.trim());
    StringBuffer out = new StringBuffer(buff.length() + 20);
    int pos = 0;
    char ch;
    while (pos < buff.length()) {
      ch = buff.charAt(pos++);
      switch (ch) {
      case '\'':
      case '"':
        out.append(ch);
        pos = processString(buff, pos, out, htVariable, ch);
        break;
      case '<':
        if (pos == buff.length()) {
          throw new Exception("\"<\" opened but not closed!");
        }
        char chNext = buff.charAt(pos);
        if (isElementValue(chNext)) {
          pos = processElementValue(buff, pos, out, htVariable);
        } else {
          out.append(ch);
          pos = processTag(buff, pos, out, htVariable);
        }
        break;
      case ' ':
        break;
      default:
        out.append(ch);
      }// switch
    }// while
    flag = false;
    return out.toString().trim();
  }

  private static int processTag(StringBuffer buff, int pos, StringBuffer out,
      Hashtable htVariable) throws Exception {
    boolean bEnd = false;
    char chCurrent;
    int intIsEmpty = 0;
    while (!bEnd && pos < buff.length()) {
      intIsEmpty++;
      chCurrent = buff.charAt(pos++);
      if (!isValidCharInTag(chCurrent)) {
        throw new Exception("Symbol " + chCurrent
            + " is not allowed to define tag name!");
      }
      if (checkForSkip(buff, pos, out, chCurrent)) {
        pos++;
        continue;
      }
      if (optimizeWild(buff, pos, out, chCurrent)) {
        continue;
      }
      if (checkForVariable(buff, pos, out, htVariable, chCurrent)) {
        pos++;
        continue;
      }
      if (chCurrent == '>') {
        bEnd = true;
      }
      out.append(chCurrent);
    }// while
    if (!bEnd) {
      throw new Exception(
          "Quotation not closed or symbol ^ is not escaped with \"^\"!");
    }
    if (intIsEmpty == 1) {
      throw new Exception("Empty atom !");
    }
    return pos;
  }

  // Wraps the element value content as (\u0007,(content),\u0007)
  private static int processElementValue(StringBuffer buff, int pos,
      StringBuffer out, Hashtable htVariable) throws Exception {
    boolean end = false;
    char chCurrent;
    StringBuffer sbMidle = new StringBuffer();
    StringBuffer sbResult = new StringBuffer();
    short shBreckets = 0;
    boolean missed = false;
    while (!end && pos < buff.length()) {
      missed = false;
      chCurrent = buff.charAt(pos++);
      switch (chCurrent) {
      case '>':
        end = true;
        if (shBreckets != 0) {
          if (shBreckets < 0) {
            throw new Exception("Invalid bracket usages !");
          } else {
            throw new Exception("Expected closing bracket !");
          }
        }
        missed = true;
        break;
      case '<':
        sbMidle.append(chCurrent);
        pos = processTag(buff, pos, sbMidle, htVariable);
        missed = true;
        break;
      case '(':
        shBreckets++;
        break;
      case ')':
        shBreckets--;
        break;
      case '\'':
      case '"':
        sbMidle.append(chCurrent);
        pos = processString(buff, pos, sbMidle, htVariable, (char) chCurrent);
        missed = true;
        break;
      }// switch
      if (!missed) {
        if (chCurrent == ' ') {
          continue;
        }
        sbMidle.append(chCurrent);
      }
    }// while

    sbResult.append('(');
    sbResult.append(String.valueOf('\u0007'));
    sbResult.append(',');
    sbResult.append('(');
    sbResult.append(sbMidle);
    sbResult.append(')');
    sbResult.append(',');
    sbResult.append(String.valueOf('\u0007'));
    sbResult.append(')');
    out.append(sbResult);
    return pos;
  }

  private static int processString(StringBuffer buff, int pos,
      StringBuffer out, Hashtable htVariable, char chStart) throws Exception {
    boolean end = false;
    char chCurrent;
    int intIsEmpty = 0;
    while (!end && pos < buff.length()) {
      chCurrent = buff.charAt(pos++);
      intIsEmpty++;
      if (htVariable != null) {
        if (checkForVariable(buff, pos, out, htVariable, chCurrent)) {
          pos++;
          continue;
        }
      }
      if (checkForSkip(buff, pos, out, chCurrent)) {
        pos++;
        continue;
      }
      if (flag) {
        if (optimizeWild(buff, pos, out, chCurrent)) {
          continue;
        }
      }

      if (chCurrent == chStart) {
        end = true;
      }
      out.append(chCurrent);
    }// while
    if (!end) {
      throw new Exception(
          "Quotation not closed or symbol ^ is not escaped with \"^\" !");
    }
    if (intIsEmpty == 1) {
      throw new Exception("Empty atom. ");
    }
    return pos;
  }

  private static boolean optimizeWild(StringBuffer buff, int pos,
      StringBuffer out, char chCurrent) {
    if (pos == buff.length()) {
      return false;
    }
    char chPrev = out.charAt(out.length() - 1);
    switch (chPrev) {
    case '#':
      if (chCurrent == '#' || chCurrent == '@') {
        return true;
      }
      break;
    case '@':
      if (chCurrent == '#') {
        out.setCharAt(out.length() - 1, chCurrent);
        return true;
      }
      break;
    default:
      return false;
    }
    return false;
  }

  private static boolean checkForVariable(StringBuffer buff, int pos,
      StringBuffer out, Hashtable htVariable, char chCurrent) throws Exception {
    if (chCurrent == '&') {
      if (pos == buff.length()) {
        throw new Exception("Expression not finished!\n"
            + " Expected variable name !");
      }
      char chName = buff.charAt(pos);
      if (chName >= 'A' && chName <= 'Z') {
        Object tn;
        if (htVariable == null) {
          throw new Exception("Variable " + chName + " not defined !");
        }
        tn = htVariable.get(chName + "");
        if (tn == null)
          throw new Exception("Variable " + chName + " not defined !");
        out.append(chCurrent);
        out.append(chName);
        return true;
      } else {
        throw new Exception("Expression\n" + buff.substring(pos)
            + "\n not finished!\n" + " Expected variable name !");
      }
    }
    return false;
  }

  private static boolean checkForSkip(StringBuffer buff, int pos,
      StringBuffer out, char chCurrent) throws Exception {
    if (chCurrent == '^') {
      if (pos == buff.length()) {
        throw new Exception("\"^\" without symbol after it.");
      }
      char chNext = buff.charAt(pos);
      if (isWildCard(chNext)) {
        out.append(chCurrent);
        out.append(chNext);
        return true;
      } else {
        throw new Exception("\"^\" with improper symbol '" + chNext
            + "' after it.");
      }
    }
    return false;
  }

  private static boolean isValidCharInTag(char chCurrent) {
    if ((chCurrent >= '0' && chCurrent <= '9')
        || (chCurrent >= 'A' && chCurrent <= 'Z')
        || (chCurrent >= 'a' && chCurrent <= 'z')) {
      return true;
    }
    switch (chCurrent) {
    case '.':
    case '-':
    case '_':
    case '%':
    case '&':
    case '#':
    case '@':
    case '\'':
    case '"':
    case '^':
    case '>':
      return true;

    }// switch
    return false;

  }

  private static boolean isWildCard(char chSymbol) {
    if (chSymbol == '%' || chSymbol == '\"' || chSymbol == '\''
        || chSymbol == '#' || chSymbol == '@' || chSymbol == '&'
        || chSymbol == '^') {
      return true;
    }
    return false;
  }

  private static boolean isElementValue(char chNext) {
    if (chNext == '(' || chNext == '$' || chNext == '"' || chNext == '<'
        || chNext == '~') {
      return true;
    }
    return false;
  }

  public static GrammarTreeNode preprocessSimple(String s, StringEnhancer se,
      boolean co) throws Exception {
    GrammarTreeNode ans;
    int i;
    int brCounter = 0;
    int j = -1;
    int lo = -1;
    int rpos;
    char c;

    s = s.trim();
    if (s.length() == 0) {
      return new GrammarTreeNode("");
    }
    for (i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '"' || s.charAt(i) == '\'') {
        rpos = i;
        c = s.charAt(i);
        for (i++; (i < s.length()) && (s.charAt(i) != c); i++)
          ;
        if (i >= s.length()) {
          throw new Exception("Quotation opened in position " + rpos
              + " is not closed in expression:\n"
              + BuildGrammarTree.putError(s, rpos) + "\n");
        }
      } else {
        if (brCounter == 0 && s.charAt(i) == '|') {
          break;
        }
        if (brCounter == 0 && s.charAt(i) == ',') {
          j = i;
        }

        if ((s.charAt(i) == ')') && (--brCounter < 0)) {
          throw new Exception("Bracket not opened position " + i
              + " in expression\n" + BuildGrammarTree.putError(s, i) + "\n");
        }
        if ((s.charAt(i) == '(') && (++brCounter == 1)) {
          lo = i;
        }
      }
    }

    if (brCounter != 0) {
      throw new Exception("Bracket opened at position " + lo
          + " not closed in expression\n" + BuildGrammarTree.putError(s, lo)
          + "\n");
    }

    if ((i == s.length()) && (j >= 0)) {
      i = j;
    }

    ans = null;
    if (!co) {
      ans = new GrammarTreeNode();
    }
    if (i < s.length()) {
      if (i == 0) {
        throw new Exception("Empty atom at position " + i
            + " of expression\n" + BuildGrammarTree.putError(s, i) + "\n");
      }
      if (i + 1 == s.length()) {
        throw new Exception("Empty atom at position " + (i + 1)
            + " of expression\n" + BuildGrammarTree.putError(s, i + 1) + "\n");
      }
      if (!co) {
        ans.setUserObject(s.substring(i, i + 1));
        ans.add(preprocessSimple(s.substring(0, i), se, co));
        ans.add(preprocessSimple(s.substring(i + 1), se, co));
      } else {
        preprocessSimple(s.substring(0, i), se, co);
        preprocessSimple(s.substring(i + 1), se, co);
      }
      return ans;
    } else {
      if ((i == s.length())
          && (s.charAt(i - 1) != ')' && s.charAt(i - 1) != '+'
              && s.charAt(i - 1) != '*' && s.charAt(i - 1) != '?')) {
        GrammarTreeNode t = ans;
        String s1;
        int g, k = 0;

        g = Validator.testName(s);
        if (g == -1
            || (s.equals("#PCDATA") || s.equals("#ANY") || se instanceof TagAndTokenStringEnhancer)) {
          // its ok
        } else {
          throw new Exception("Invalid tag name " + s + "!\n"
              + "Invalid symbol at position " + g + "\n");
        }

        if (!co) {
          s1 = se.enhanceString(s);
          for (; k < s1.length() - 1; k++) {
            t.setUserObject(",");
            t.add(new GrammarTreeNode(s1.substring(k, k + 1)));
            GrammarTreeNode t1 = new GrammarTreeNode();
            t.add(t1);
            t = t1;
          }// for
          t.changeStatusToLeaf(s1.substring(k, k + 1));
        }
        return ans;
      } else {
        if ((s.charAt(0) == '(') && (s.charAt(i - 1) == ')')) {
          if (s.substring(1, i - 1).trim().length() == 0) {
            throw new Exception("Brackets with empty content!");
          }
          return preprocessSimple(s.substring(1, i - 1), se, co);
        } else {
          if (s.length() == 1) {
            throw new Exception("Operator " + s + " without expression!\n");
          }
          if (!co) {
            ans.setUserObject(s.substring(i - 1, i));
            ans.add(preprocessSimple(s.substring(0, i - 1), se, co));
          } else {
            preprocessSimple(s.substring(0, i - 1), se, co);
          }
          return ans;
        }
      }
    }
  }

  private static int findFirstOut(String s, int start, char found[],
      boolean force) throws Exception {
    int brCounter = 0;
    int i = -1;
    int k = -1;
    int qs;
    char c;

    for (i = start; i < s.length(); i++) {
      if (s.charAt(i) == '\"') {
        qs = i;
        c = s.charAt(i);
        for (i++; (i < s.length()) && (s.charAt(i) != '\"'); i++) {
          c = s.charAt(i);
          if (c == '^') {
            if (i + 1 == s.length()) {
              throw new Exception("Expression\n" + BuildGrammarTree.correct(s)
                  + "\nnot finished!\nExpected character and quotation");
            }
            i++;
          }
        }
        if (i >= s.length()) {
          throw new Exception("Quotation opened at position " + qs
              + " not closed in expression "
              + BuildGrammarTree.putError(s, qs) + " !");
        }
      } else {
        if (brCounter == 0 && s.charAt(i) == '|') {
          found[0] = '|';
          break;
        }
        if (brCounter == 0 && s.charAt(i) == ',') {
          found[0] = ',';
          if (!force) {
            break;
          }
        } else {
          if (s.charAt(i) == ')') {
            if (--brCounter < 0) {
              throw new Exception("Brackets not opened in expression\n"
                  + BuildGrammarTree.correct(s) + "\n");
            }
          } else {
            if (s.charAt(i) == '(') {
              if (++brCounter == 1) {
                k = i;
              }
            }
          }
        }
      }
    }
    if (brCounter != 0) {
      throw new Exception("Brackets opened at position " + k
          + " not closed in expression\n" + BuildGrammarTree.putError(s, k)
          + "\n");
    }
    return i;
  }

}
