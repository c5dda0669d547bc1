/*
 * Classifies and locates pieces of expression text for the parser. isNumber accepts an optional
 * leading minus followed by digits with at most one point. opIndex and relIndex both search from
 * the right for the last occurrence of an operator that qualifies. opIndex delegates that test to
 * isOperatorName, which looks at the surrounding characters and then asks Funct.checkBrackets
 * about the rest of the text. relIndex counts brackets itself.
 */
package clark.xpath;

public class TypeAnalizer
{

  public static boolean isNumber(String expr)
  {
    expr = expr.trim();
    // Empty or whitespace-only text is not a number.
    if (expr.length() == 0)
    return false;
    int index = 0;
    char ch;
    boolean hasPoint = false;
    // The minus is skipped unchecked, so "-" alone has nothing left to test and yields true.
    if (expr.charAt(0) == '-')
      index++;
    for (; index < expr.length(); index++)
    {
      ch = expr.charAt(index);
      if (ch == '.')
      {
	// A second point rejects the text, e.g. "1.2.3" fails at index 3.
	if (hasPoint)
	  return false;
	hasPoint = true;
      }
      else
	if (ch > '9' || ch < '0')
	  return false;
    }
    return true;
  }

  // Finds the last occurrence of op that stands as an operator name
  public static int opIndex(String Expr, String op) throws ParseException
  {
    int opPosition;
    opPosition = Expr.lastIndexOf(op);
    while (opPosition != -1)
    {
      // Passes the index just before the match and the index just after it; a match at position 0
      // gives start -1, which is rejected.
      if (!isOperatorName(Expr, opPosition - 1, opPosition + op.length(), op))
	opPosition = Expr.lastIndexOf(op, opPosition - op.length());
      else
	break;
    }
    return opPosition;
  }

  public static int relIndex(String expr, String op) throws ParseException
  {
    int relPosition, lBracket, Bracket, rBracket;
    relPosition = expr.lastIndexOf(op);
    while (relPosition != -1)
    {
      lBracket = 0;
      Bracket = 0;
      rBracket = 0;
      // Counts brackets in the text right of the candidate; square and curly brackets share one
      // counter. For "a=f(b=c)", the '=' at 5 sees "c)" and is skipped, while the '=' at 1 sees a
      // balanced "f(b=c)" and is returned.
      for (int i = relPosition + 1; i < expr.length(); i++)
      {
	char ch = expr.charAt(i);
	if (ch == '(')
	  lBracket++;
	if (ch == ')')
	  lBracket--;
	if (ch == '[')
	  Bracket++;
	if (ch == ']')
	  Bracket--;
	if (ch == '{')
	  Bracket++;
	if (ch == '}')
	  Bracket--;
      }
      if (lBracket == 0 && Bracket == 0 && rBracket == 0)
      {
	// A balanced match at the very start has no left operand, so it is an error rather than a
	// miss.
	if (relPosition == 0)
	  throw new ParseException("Invalid relational expression."
				   + " Missing left operand for \"" + op
				   + "\"!");
	// an '=' that is part of "<=", ">=" or ":=" does not count
	if (!(expr.charAt(relPosition) == '='
	  && (expr.charAt(relPosition - 1) == '<'
	  || expr.charAt(relPosition - 1) == '>'
	  || expr.charAt(relPosition - 1) == ':')))
	  return relPosition;
      }
      relPosition = expr.lastIndexOf(op, relPosition - op.length());
    }
    return relPosition;
  }

  public static boolean isOperatorName(String expr, int start, int end, String op)
    throws ParseException
  {
    // There must be a character before the operator and one after it.
    if (start == -1 || end >= expr.length())
      return false;
    boolean accept = false;
    char sCh = expr.charAt(start);
    if (end == expr.length())
      return (sCh == ' ' || sCh == ')' || sCh == '\t');
    else
    {
      if (sCh != ':' && end < expr.length())
      {
	char eCh = expr.charAt(end);
	// Accepts an operator preceded by space, tab or ')' and followed by space, tab or '(', as in
	// "a and b".
	if ((sCh == ' ' || sCh == ')' || sCh == '\t') && (eCh == ' '
	  || eCh == '(' || eCh == '\t'))
	  accept = true;
      }
    }
    if (!accept && op.equals("*"))
      accept = (sCh != ':' && sCh != '/' && sCh != '@');
    if (accept)
    {
      try
      {
	// The text after the operator must also pass the bracket check; its ParseException is turned
	// into false.
	return Funct.checkBrackets(expr, end, expr.length());
      }
      catch (ParseException ex)
      {
	return false;
      }
    }
    return accept;
  }

  static boolean checkVarsOnly(String expr)
  {
    // True only for text wrapped in braces, e.g. "{x}".
    return (expr.startsWith("{") && expr.endsWith("}"));
  }

}
