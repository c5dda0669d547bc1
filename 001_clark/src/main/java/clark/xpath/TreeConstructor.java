/*
 * Recursive-descent parser for XPath text. next() scans one token at a time into type and text,
 * remembering the previous token so that and, or, div, mod and '*' count as operators only after
 * an operand. The parse methods run from parseTop down through or, and, equality, relational,
 * additive, multiplicative, unary and union to paths, each building a left-associative
 * BinaryObject chain. Paths become linked AxisObject steps, and parsing writes the shared static
 * Defs.lastNodeType before each step because axis codes are looked up against the previous step's
 * node test. parseExpression resets all scanner state, so one instance can parse many expressions,
 * one at a time.
 */
package clark.xpath;

import clark.fa.CharFDA;
import clark.tfsa.TripleFSAEngine;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Parses XPath expressions into GeneralNode trees: BinaryObject for the binary operators,
 * UnaryObject for the minus sign, FunctionCallObject, AtomicObject for numbers and literals,
 * VariableObject, MultipleVarObject for leading {name:=expr} bindings and chains of AxisObject for
 * location paths.
 * <p>
 * A path starting with / starts at the root element (the root axis), so /a/b selects the b
 * children of the a children of the root element. String literals have already been replaced by
 * $##n## variables (MainXPath.filterQMarks); they are read back here as literal values.
 * <p>
 * Besides the XPath node tests, element(), attribute(name), attribute(name=expr), text(expr[,
 * mode]), content(grammar expression[, mode]) and, on the document axis, n(expr) are read.
 */
public class TreeConstructor {

  /**
   * The expression being parsed, and the scan position in it; pos is set by parseExpression and
   * advanced only by next().
   */
  private String expr;
  private int pos;

  // the current token
  private int type;
  /**
   * For literals the text is without quotes, and for variables it is without the '$'.
   */
  private String text;
  // the type of the token before the current one, to tell operators from names
  private int prevType;

  /**
   * OPERATOR_NAME marks and, or, div, mod and '*' when used as operators; is() matches both SYMBOL
   * and OPERATOR_NAME tokens by their text.
   */
  private static final int END = 0, NAME = 1, NUMBER = 2, LITERAL = 3, VARIABLE = 4, SYMBOL = 5,
      OPERATOR_NAME = 6;

  public GeneralNode parseExpression(String expression) throws ParseException {
    expr = expression;
    pos = 0;
    prevType = -1;
    // The previous token is primed as the symbol "", so operatorPosition is false for the first
    // token: a leading "*" is a wildcard and a leading "div" is a name.
    type = SYMBOL;
    text = "";
    next();
    if (type == END)
      throw new ParseException("Empty XPath expression!");
    GeneralNode result = parseTop();
    // Anything left unread is reported. For example, in "a b" the path stops after the step a, and
    // the name b raises "Unexpected 'b'".
    if (type != END)
      throw error("Unexpected '" + text + "'");
    return result;
  }

  private ParseException error(String message) {
    String shown = expr;
    try {
      // The ##n## variables are expanded back for the message when possible; any failure keeps the
      // raw expression.
      shown = Funct.expandVariables(expr);
    } catch (Exception e) {
    }
    return new ParseException(message + " in XPath expression: " + shown + " !");
  }

  /****************************** tokens ***********************************/

  private boolean is(String symbol) {
    return (type == SYMBOL || type == OPERATOR_NAME) && text.equals(symbol);
  }

  private void expect(String symbol) throws ParseException {
    if (!is(symbol))
      throw error("'" + symbol + "' expected" + (type == END ? " at the end" : " before '" + text + "'"));
    next();
  }

  private static boolean isNameStart(char ch) {
    return Character.isLetter(ch) || ch == '_';
  }

  private static boolean isNameChar(char ch) {
    // '.', '-' and '#' may continue a name, so "x-1" scans as a single name and subtraction needs
    // spaces, as in "x - 1". The '#' also lets $##n## scan as one variable name.
    return Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.' || ch == '#';
  }

  /**
   * A name or * is an operator when a token precedes it that is not an operator, '@', '::', '(',
   * '[', ',', '{' or ':='.
   */
  private boolean operatorPosition() {
    // Example: in "a div b", the name a before div makes div an operator, while in "(div" the '('
    // keeps it a name. After a symbol, only ')', ']', '.', '..' or a wildcard '*' make the next
    // name or '*' an operator.
    if (prevType == OPERATOR_NAME)
      return false;
    if (prevType == SYMBOL)
      return prevText.equals(")") || prevText.equals("]") || prevText.equals(".") || prevText.equals("..")
          || prevText.equals("*");
    return true;
  }

  /**
   * The text of the previous token, saved in next() together with prevType.
   */
  private String prevText = "";

  private void next() throws ParseException {
    prevType = type;
    prevText = text;
    while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos)))
      pos++;
    if (pos >= expr.length()) {
      type = END;
      text = "";
      return;
    }
    char ch = expr.charAt(pos);
    int start = pos;

    if (ch == '\'' || ch == '"') {
      // There is no escape handling: the literal runs to the next occurrence of the same quote
      // character.
      int end = expr.indexOf(ch, pos + 1);
      if (end == -1)
        throw error("Quotation is not closed");
      type = LITERAL;
      text = expr.substring(pos + 1, end);
      pos = end + 1;
      return;
    }
    // A number may start with a dot, as in .5. Dots are taken greedily, so "1.2.3" becomes one
    // token, which parsePrimary then rejects as an invalid number.
    if (Character.isDigit(ch) || (ch == '.' && pos + 1 < expr.length() && Character.isDigit(expr.charAt(pos + 1)))) {
      while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.'))
        pos++;
      type = NUMBER;
      text = expr.substring(start, pos);
      return;
    }
    if (ch == '$') {
      pos++;
      // ':' is allowed in variable names, so $p:x is one variable.
      while (pos < expr.length() && (isNameChar(expr.charAt(pos)) || expr.charAt(pos) == ':'))
        pos++;
      type = VARIABLE;
      text = expr.substring(start + 1, pos);
      if (text.length() == 0)
        throw error("Variable name expected after '$'");
      return;
    }
    if (isNameStart(ch)) {
      pos++;
      while (pos < expr.length()) {
        char c = expr.charAt(pos);
        if (isNameChar(c))
          pos++;
        // a prefix - prefix:name or prefix:* - but not the axis separator ::
        else if (c == ':' && pos + 1 < expr.length() && expr.charAt(pos + 1) != ':' && expr.charAt(pos + 1) != '='
            && (isNameStart(expr.charAt(pos + 1)) || expr.charAt(pos + 1) == '*'))
          pos += (expr.charAt(pos + 1) == '*') ? 2 : 1;
        else
          break;
      }
      text = expr.substring(start, pos);
      // The operator words become operators only in operator position; elsewhere they are ordinary
      // names, for example a step named and.
      if (operatorPosition() && (text.equals("and") || text.equals("or") || text.equals("div") || text.equals("mod")))
        type = OPERATOR_NAME;
      else
        type = NAME;
      return;
    }
    String two = pos + 1 < expr.length() ? expr.substring(pos, pos + 2) : "";
    // Two-character symbols are tried before single ones, so "//" is not read as two '/' tokens
    // and ":=" is not read as ':' and '='.
    if (two.equals("//") || two.equals("::") || two.equals("..") || two.equals("!=") || two.equals("<=")
        || two.equals(">=") || two.equals(":=")) {
      pos += 2;
      type = SYMBOL;
      text = two;
      return;
    }
    if ("()[]{}.@,/|+-=<>*".indexOf(ch) != -1) {
      pos++;
      type = SYMBOL;
      text = String.valueOf(ch);
      if (ch == '*' && operatorPosition())
        type = OPERATOR_NAME;
      return;
    }
    throw error("Unexpected symbol '" + ch + "'");
  }

  /**
   * Returns the next non-blank character without consuming it, or '\0' at the end of the
   * expression.
   */
  private char peekChar() {
    int p = pos;
    while (p < expr.length() && Character.isWhitespace(expr.charAt(p)))
      p++;
    return p < expr.length() ? expr.charAt(p) : '\0';
  }

  /**
   * True when the next non-blank text is '::', which means the current name is an axis name.
   */
  private boolean peekAxisSeparator() {
    int p = pos;
    while (p < expr.length() && Character.isWhitespace(expr.charAt(p)))
      p++;
    return expr.startsWith("::", p);
  }

  /****************************** expressions ***********************************/

  private GeneralNode parseTop() throws ParseException {
    // Example: "{x:=1}{y:=$x}$y" binds x and then y, in order, and parses $y as the body; names
    // and values stay index-aligned.
    if (!is("{"))
      return parseOr();
    Vector names = new Vector();
    Vector values = new Vector();
    while (is("{")) {
      next();
      if (type != NAME)
        throw error("Variable name expected after '{'");
      String name = text;
      next();
      expect(":=");
      values.add(parseOr());
      names.add(name);
      expect("}");
    }
    return new MultipleVarObject(names, values, parseOr());
  }

  private GeneralNode parseOr() throws ParseException {
    GeneralNode left = parseAnd();
    while (type == OPERATOR_NAME && text.equals("or")) {
      next();
      left = new BinaryObject(Defs.OR_OP, left, parseAnd());
    }
    return left;
  }

  private GeneralNode parseAnd() throws ParseException {
    GeneralNode left = parseEquality();
    while (type == OPERATOR_NAME && text.equals("and")) {
      next();
      left = new BinaryObject(Defs.AND_OP, left, parseEquality());
    }
    return left;
  }

  private GeneralNode parseEquality() throws ParseException {
    GeneralNode left = parseRelational();
    while (is("=") || is("!=")) {
      short op = is("=") ? Defs.EQUAL_OP : Defs.NOT_EQUAL_OP;
      next();
      left = new BinaryObject(op, left, parseRelational());
    }
    return left;
  }

  private GeneralNode parseRelational() throws ParseException {
    GeneralNode left = parseAdditive();
    while (is("<") || is("<=") || is(">") || is(">=")) {
      short op = is("<") ? Defs.LESS_OP : is("<=") ? Defs.LESS_OR_EQUAL_OP : is(">") ? Defs.GREATER_OP
          : Defs.GREATER_OR_EQUAL_OP;
      next();
      left = new BinaryObject(op, left, parseAdditive());
    }
    return left;
  }

  private GeneralNode parseAdditive() throws ParseException {
    GeneralNode left = parseMultiplicative();
    while (is("+") || is("-")) {
      short op = is("+") ? Defs.PLUS_OP : Defs.MINUS_OP;
      next();
      left = new BinaryObject(op, left, parseMultiplicative());
    }
    return left;
  }

  private GeneralNode parseMultiplicative() throws ParseException {
    GeneralNode left = parseUnary();
    while (type == OPERATOR_NAME && (text.equals("*") || text.equals("div") || text.equals("mod"))) {
      short op = text.equals("*") ? Defs.MULTIPLY_OP : text.equals("div") ? Defs.DIV_OP : Defs.MOD_OP;
      next();
      left = new BinaryObject(op, left, parseUnary());
    }
    return left;
  }

  private GeneralNode parseUnary() throws ParseException {
    if (is("-")) {
      next();
      return new UnaryObject(Defs.MINUS_OP, parseUnary());
    }
    return parseUnion();
  }

  private GeneralNode parseUnion() throws ParseException {
    GeneralNode left = parsePath();
    while (is("|")) {
      next();
      left = new BinaryObject(Defs.UNION_OP, left, parsePath());
    }
    return left;
  }

  /****************************** paths ***********************************/

  private boolean startsStep() {
    return type == NAME || type == SYMBOL && (text.equals("*") || text.equals("@") || text.equals(".")
        || text.equals(".."));
  }

  private GeneralNode parsePath() throws ParseException {
    // Both '/' and '//' start with a root-axis step. A '/' not followed by a step yields the root
    // step alone.
    if (is("/") || is("//")) {
      boolean descendants = is("//");
      next();
      // Reset before each path, so the first step's axis is looked up relative to a generic node
      // test.
      Defs.lastNodeType = new NodeTest(Defs.NODE_NODE_TEST, null, null);
      AxisObject root = new AxisObject(Defs.ROOT_AXIS, new NodeTest(Defs.NODE_NODE_TEST, null, null), null, null);
      if (descendants) {
        // fromRoot makes "//a" use descendant-or-self, so the root element itself can match a.
        root.setNextAxis(parseRelativePath(true, true));
      } else if (startsStep()) {
        root.setNextAxis(parseRelativePath(false, false));
      }
      return root;
    }
    // A name followed directly by '(' is a function call unless it is an axis or a node-type name
    // such as text or node. Variables, literals, numbers and '(' also start a filter path.
    if (type == NAME && !peekAxisSeparator() && peekChar() == '(' && !isNodeTypeName(text) || type == VARIABLE
        || type == LITERAL || type == NUMBER || is("(")) {
      return parseFilterPath();
    }
    Defs.lastNodeType = new NodeTest(Defs.NODE_NODE_TEST, null, null);
    return parseRelativePath(false, false);
  }

  private static boolean isNodeTypeName(String name) {
    return name.equals("text") || name.equals("comment") || name.equals("node")
        || name.equals("processing-instruction") || name.equals("element") || name.equals("attribute")
        || name.equals("content") || name.equals("n");
  }

  /**
   * A primary expression with predicates, optionally followed by a path.
   */
  private GeneralNode parseFilterPath() throws ParseException {
    // Captured before parsePrimary consumes the token, since only a variable head becomes an
    // AxisObject named after the variable.
    String varName = type == VARIABLE ? text : null;
    GeneralNode primary = parsePrimary();
    LinkedList preds = parsePredicates();
    Defs.lastNodeType = new NodeTest(Defs.NODE_NODE_TEST, null, null);
    // A primary without predicates or a following path is returned bare, as for "$x" or
    // "count(a)".
    if (preds == null && !is("/") && !is("//"))
      return primary;

    AxisObject head;
    if (varName != null && primary instanceof VariableObject)
      head = new AxisObject(varName, preds, null);
    else {
      head = new AxisObject(primary);
      head.setPredicates(preds);
    }
    if (is("/") || is("//")) {
      boolean descendants = is("//");
      next();
      Defs.lastNodeType = new NodeTest(Defs.NODE_NODE_TEST, null, null);
      // A // after the primary gives descendant handling to the next step, without the
      // root-element extension used at the start of a path.
      head.setNextAxis(parseRelativePath(descendants, false));
    }
    return head;
  }

  private GeneralNode parsePrimary() throws ParseException {
    switch (type) {
    case VARIABLE: {
      String name = text;
      next();
      // literals hidden by filterQMarks are read back as values now, since the environment is
      // cleared after parsing
      if (name.startsWith("##") && name.endsWith("##")) {
        AtomicObject value = Environment.getEnvironment().getVariable(name);
        // The stored atom's type is copied too, so a ##n## variable keeps the kind of value it was
        // given.
        return new AtomicObject(value.getType(), value.getTarget());
      }
      return new VariableObject(name);
    }
    case LITERAL: {
      String value = text;
      next();
      return new AtomicObject(Defs.LITERAL_ATOM, value);
    }
    case NUMBER: {
      String value = text;
      next();
      try {
        // Numbers become Double atoms, so "3" is stored as 3.0.
        return new AtomicObject(Defs.NUMBER_ATOM, Double.valueOf(value));
      } catch (NumberFormatException e) {
        throw error("Invalid number '" + value + "'");
      }
    }
    case NAME:
      return parseFunctionCall();
    default:
      if (is("(")) {
        next();
        GeneralNode inner = parseOr();
        expect(")");
        return inner;
      }
      throw error(type == END ? "Expression expected at the end" : "Unexpected '" + text + "'");
    }
  }

  private GeneralNode parseFunctionCall() throws ParseException {
    String name = text;
    short code = Defs.getFunctionCode(name);
    // Unknown function names fail here, before their arguments are parsed.
    if (code == Defs.UNKNOWN_FUNCTION)
      throw error("Unknown function '" + name + "'");
    next();
    LinkedList args = parseArguments();
    // The argument list is checked against the function code through Executor before the call node
    // is built.
    Executor.testArgumets(code, name, args);
    FunctionCallObject call = new FunctionCallObject(code, (short) args.size());
    for (short i = 0; i < args.size(); i++)
      call.setArgument(i, (GeneralNode) args.get(i));
    return call;
  }

  private LinkedList parseArguments() throws ParseException {
    expect("(");
    LinkedList args = new LinkedList();
    // "f()" gives an empty list; a trailing comma, as in "f(a,)", fails when the empty argument is
    // parsed.
    if (is(")")) {
      next();
      return args;
    }
    while (true) {
      args.add(parseOr());
      if (is(",")) {
        next();
        continue;
      }
      expect(")");
      return args;
    }
  }

  private LinkedList parsePredicates() throws ParseException {
    // Stays null when there are no predicates; callers use the null to tell a bare step or primary
    // from a filtered one.
    LinkedList preds = null;
    while (is("[")) {
      next();
      if (preds == null)
        preds = new LinkedList();
      preds.add(parseOr());
      expect("]");
    }
    return preds;
  }

  /**
   * Steps separated by / and //. When afterDescendants is set the first step follows a //.
   * fromRoot marks a // at the start of the path, which also takes in the root element itself.
   */
  private AxisObject parseRelativePath(boolean afterDescendants, boolean fromRoot) throws ParseException {
    AxisObject first = null;
    AxisObject last = null;
    boolean descendants = afterDescendants;
    boolean rootStep = fromRoot;
    while (true) {
      AxisObject step = parseStep();
      AxisObject head = step;
      // Example: "a//b[1]": b has a predicate, so a descendant-or-self::node() step is inserted
      // before child::b[1] and linked as the head.
      if (descendants) {
        if (step.getAxisOp() == Defs.CHILD_AXIS && step.predicates == null)
          // //name: the descendants of that name (from the root, the root element too)
          step.setAxisOp(rootStep ? Defs.DESCENDANT_OR_SELF_AXIS : Defs.DESCENDANT_AXIS);
        else
          // any other step after // is taken from every node below: descendant-or-self::node()
          head = new AxisObject(Defs.DESCENDANT_OR_SELF_AXIS, new NodeTest(Defs.NODE_NODE_TEST, null, null), null,
              step);
      }
      if (first == null)
        first = head;
      else
        last.setNextAxis(head);
      // last is the real step, not an inserted head, so the next step chains after it rather than
      // replacing it.
      last = step;
      rootStep = false;
      if (!advance())
        return first;
      // Set by advance() to tell whether the separator just read was '//'.
      descendants = prevDescendants;
    }
  }

  /**
   * Whether the separator most recently consumed by advance() was '//'.
   */
  private boolean prevDescendants;

  private boolean advance() throws ParseException {
    if (is("/") || is("//")) {
      prevDescendants = is("//");
      next();
      return true;
    }
    return false;
  }

  private AxisObject parseStep() throws ParseException {
    if (is(".")) {
      next();
      NodeTest test = new NodeTest(Defs.NODE_NODE_TEST, null, null);
      LinkedList preds = parsePredicates();
      Defs.lastNodeType = test;
      // '.' is self::node() and may take predicates.
      return new AxisObject(Defs.SELF_AXIS, test, preds, null);
    }
    if (is("..")) {
      next();
      NodeTest test = new NodeTest(Defs.NODE_NODE_TEST, null, null);
      LinkedList preds = parsePredicates();
      Defs.lastNodeType = test;
      // '..' is parent::node() and may take predicates.
      return new AxisObject(Defs.PARENT_AXIS, test, preds, null);
    }
    String axisName = "child";
    if (is("@")) {
      axisName = "attribute";
      next();
    } else if (type == NAME && peekAxisSeparator()) {
      axisName = text;
      next();
      expect("::");
    }
    // the axis code depends on the node test of the step before (Defs.lastNodeType)
    short axis = axisName.equalsIgnoreCase("document") ? Defs.DOCUMENT_AXIS : Defs.getAxisCode(axisName);
    if (axis == Defs.WRONG_AXIS)
      throw error("Unknown axis '" + axisName + "'");
    // Only the axis name attribute, whether spelled out or written as '@', counts as the attribute
    // axis here.
    boolean attributeAxis = axisName.equalsIgnoreCase("attribute");
    NodeTest test;
    if (axis == Defs.DOCUMENT_AXIS) {
      test = parseDocumentTest();
    } else
      test = parseNodeTest(attributeAxis);
    // what the step selects, for the axis of the next step: a name test selects elements, or
    // attributes on the attribute axis
    if (attributeAxis)
      Defs.lastNodeType = new NodeTest(Defs.ATTRIBUTE_NODE_TEST, null, null);
    else if (test.getType() == Defs.NAME_TEST)
      Defs.lastNodeType = new NodeTest(Defs.ELEMENT_NODE_TEST, null, null);
    else
      Defs.lastNodeType = test;
    // Saved because parsing the predicates overwrites Defs.lastNodeType; restoring it afterwards
    // lets the following step see what this step selects.
    NodeTest selected = Defs.lastNodeType;
    LinkedList preds = parsePredicates();
    AxisObject step = new AxisObject(axis, test, preds, null);
    Defs.lastNodeType = selected;
    return step;
  }

  private NodeTest parseDocumentTest() throws ParseException {
    if (!(type == NAME && text.equals("n")))
      throw error("n(document name) expected after document::");
    next();
    LinkedList args = parseArguments();
    if (args.size() != 1)
      throw error("n() takes one argument");
    // The single argument expression, which yields the document name, is stored in the test.
    return new NodeTest(Defs.DOCNAME_TEST, null, args.getFirst());
  }

  private NodeTest parseNodeTest(boolean attributeAxis) throws ParseException {
    if (type == SYMBOL && text.equals("*")) {
      next();
      // '*' is the element test, or the attribute test on the attribute axis.
      return new NodeTest(attributeAxis ? Defs.ATTRIBUTE_NODE_TEST : Defs.ELEMENT_NODE_TEST, null, null);
    }
    // An OPERATOR_NAME token is also accepted as a step name here.
    if (type != NAME && type != OPERATOR_NAME)
      throw error(type == END ? "Node test expected at the end" : "Node test expected before '" + text + "'");
    String name = text;
    next();
    // Without '(', the name is a plain name test, as in "a" or "p:a".
    if (!is("("))
      return new NodeTest(Defs.NAME_TEST, name, null);

    if (name.equals("text") || name.equals("content")) {
      LinkedList args = parseArguments();
      // text() with no argument is the XPath text-node test; text(expr) or text(expr, mode) is the
      // extended text test.
      if (args.size() == 0 && name.equals("text"))
        return new NodeTest(Defs.TEXT_NODE_TEST, null, null);
      if (args.size() == 0 || args.size() > 2)
        throw error("Invalid number of arguments for " + name + "()");
      String mode = null;
      if (args.size() == 2)
        mode = constantString((GeneralNode) args.get(1));
      if (name.equals("text"))
        return new NodeTest(Defs.TEXT_TEST, args.getFirst(), mode);
      // content(expression) reads the content of a node with a grammar expression
      String pattern = constantString((GeneralNode) args.getFirst());
      if (pattern == null)
        throw error("content() takes a literal grammar expression");
      try {
        CharFDA fda = new CharFDA(pattern, "content", TripleFSAEngine.se, false);
        // Mode "2" gives 2, and no mode gives 0. A non-numeric mode throws inside the try and is
        // reported as an invalid grammar expression.
        int m = mode == null ? 0 : (int) Double.parseDouble(mode);
        return new NodeTest(Defs.CONTENT_TEST, fda, new NodeTestParameters(m, false, "[DTDTokenizer]", "[NoFilter]"));
      } catch (Exception e) {
        throw error("Invalid grammar expression '" + pattern + "': " + e.getMessage());
      }
    }
    // attribute with something before ')' is the extended form; its name may be a literal, as in
    // attribute('x').
    if (name.equals("attribute") && peekChar() != ')') {
      next();
      if (type != NAME && type != LITERAL)
        throw error("Attribute name expected in attribute()");
      String attName = text;
      next();
      if (is("=")) {
        next();
        GeneralNode value = parseOr();
        expect(")");
        return new NodeTest(Defs.EXT2_ATTRIBUTE_TEST, attName, value);
      }
      expect(")");
      return new NodeTest(Defs.EXT1_ATTRIBUTE_TEST, attName, null);
    }
    // Consumes the '(' of an argument-less node test; processing-instruction may carry one literal
    // target, which is skipped.
    next();
    if (name.equals("processing-instruction") && type == LITERAL)
      next();
    expect(")");
    if (name.equals("comment"))
      return new NodeTest(Defs.COMMENT_NODE_TEST, null, null);
    if (name.equals("node"))
      return new NodeTest(Defs.NODE_NODE_TEST, null, null);
    if (name.equals("processing-instruction"))
      return new NodeTest(Defs.PROCESSING_INSTRUCTION_NODE_TEST, null, null);
    if (name.equals("element"))
      return new NodeTest(Defs.ELEMENT_NODE_TEST, null, null);
    if (name.equals("attribute"))
      return new NodeTest(Defs.ATTRIBUTE_NODE_TEST, null, null);
    throw error("Unknown node test '" + name + "()'");
  }

  /**
   * The text of a literal or number argument, or null for any other expression.
   */
  private static String constantString(GeneralNode node) {
    if (node.getNodeType() != Defs.ATOMIC_SYMBOL)
      return null;
    Object target = ((AtomicObject) node).getTarget();
    if (target instanceof Double) {
      double d = ((Double) target).doubleValue();
      // Whole numbers print without a fraction, so 2.0 gives "2" while 2.5 gives "2.5".
      return d == Math.floor(d) ? String.valueOf((long) d) : target.toString();
    }
    return target.toString();
  }
}
