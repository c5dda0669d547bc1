package clark.xpath;

import clark.loader.XMLParser;

import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * This class provides an interface to parse and execute XPath expressions
 * through a set of main static methods:<br>
 * 1. compile( String expression ) : GeneralNode - to parse expression to a
 * corresponding XPath tree;<br>
 * 2. execute( GeneralNode xpathTree, Node node ) : LinkedList - to execute a
 * parsed expression in <b>xpathTree</b> with corresponding result nodes list as
 * reply;<br>
 * 3. checkRoot( GeneralNode gn ) : boolean - to check the top-level axis of
 * <b>gn</b>;<br>
 *
 */
public class MainXPath {

  /**
   * Compiles XPath string expression into internal-level XPath expression
   * representation.
   *
   * @param expr
   *            XPath expression to be parsed;
   * @return internal XPath expression tree as a <b>GeneralNode<b>. All internal
   *         details of parsing are totally transparent.
   * @throws ParseException
   *             if the expression cannot be parsed
   */
  public static GeneralNode compile(String expr) throws ParseException {

    // The environment is reset before parsing so literal variables from a previous compile do not
    // linger.
    clear();

    // String literals must become variables before parsing, because the parser itself does not
    // read quoted text.
    expr = filterQMarks(expr, 1);

    TreeConstructor parser = new TreeConstructor();
    GeneralNode result = parser.parseExpression(expr);
    // The second clear also drops the literal variables; the parser has already put their values
    // into the returned tree.
    clear();

    return result;
  }

  /**
   * Parses and evaluates an XPath expression on the node within a separate
   * environment generation, so the variables created for its string literals
   * are removed afterwards.
   * 
   * @param expr
   *            XPath expression to be processed
   * @param node
   *            Node - reference point for the <b>expression</b>
   * 
   * @return result of execution <b>expression</b> as AtomicObject
   * 
   * @throws ParseException
   *             if an error occurs during expression parsing and/or evaluation
   */
  public static AtomicObject processInternalXPath(String expr, Node node) throws ParseException {

    // Literal variables are made inside a new generation, so removing it discards them.
    int generation = Environment.getEnvironment().createGeneration();

    expr = filterQMarks(expr, 1);

    TreeConstructor parser = new TreeConstructor();
    AtomicObject result = parser.parseExpression(expr).eval(node);
    // When eval throws, this removal is skipped and the generation stays.
    Environment.getEnvironment().removeGeneration(generation);

    return result;
  }

  public static LinkedList<Node> execute(GeneralNode tree, Node node) throws ParseException {

    AtomicObject result = tree.eval(node);

    // Only results of type 1, node sets, are accepted here.
    if (result.getType() != 1)
      throw new ParseException("XPath expression not evaluated as a node set!");

    return (LinkedList) result.getTarget();
  }


  /**
   * Checks general form of expression by its node type and top-level axis.
   */
  public static boolean checkRoot(GeneralNode tree) {

    // Checks that the tree is not an axis node with axis code 14; every non-axis tree passes at
    // once, and the cast runs only for axis nodes.
    return tree.getNodeType() != 15
        || (((AxisObject) tree).getAxisOp() != 14);
  }

  static void clear() {

    Environment.getEnvironment().reset();
    // Reset to a default node test of type 4 for the next parse.
    Defs.lastNodeType = new NodeTest((short) 4, null, null);
  }


  /**
   * Combines expression parsing with it further execution.
   *
   * @param expr
   *            XPath expression to be processed;
   * @param node
   *            Node1 to be executed on;
   * @return resulting node list as a <b>LinkedList<b>.
   * @throws ParseException
   *             if an error occurs during expression parsing and/or evaluation
   */
  public static LinkedList<Node> processXPath(String expr, Node node) throws ParseException {

    GeneralNode resultTree = compile(expr);

    return execute(resultTree, node);
  }


  /**
   * Combines expression parsing with it further execution. Resulting object is
   * returned as an AtomicObject, i.e. any kind of XPath execution result value.
   * 
   * @param expr
   *            XPath expression to be processed
   * @param node
   *            Node1 to be executed on
   * 
   * @return resulting object as an <b>AtomicObject</b>
   * 
   * @see AtomicObject#getType
   * @see AtomicObject#getTarget
   * @throws ParseException
   *             if an error occurs during expression parsing and/or evaluation
   */
  public static AtomicObject processXPathCanonical(String expr, Node node) throws ParseException {

    GeneralNode resultTree = compile(expr);

    return resultTree.eval(node);
  }


  public static AtomicObject executeCanonical(GeneralNode tree, Node node) {

    return tree.eval(node);
  }


  /**
   * Replaces every quoted string literal with a generated $##n## variable
   * holding its value (^" inside a literal stands for a quote) and joins
   * predicates separated by whitespace.
   *
   * @param rawString
   *            Starting XPath expression
   * @param limit
   *            "#" sequence number param
   * @return string with literals replaced by variable references
   */
  public static String filterQMarks(String rawString, int limit) throws ParseException {

    // Without a quote or a closing bracket there is nothing to rewrite.
    if (rawString.indexOf("\"") == -1 && rawString.indexOf("]") == -1)
      return rawString;

    StringBuffer result = new StringBuffer(rawString.length());

    for (int i = 0; i < rawString.length(); i++) {

      char ch = rawString.charAt(i);

      switch (ch) {

      case '\"': {
        int end = i + 1;

        StringBuffer strValue = new StringBuffer(20);

        // ^" stands for a quote inside the literal; ^ before any other character is kept, so ^a
        // stays ^a.
        while (end < rawString.length() && rawString.charAt(end) != '\"') {

          if (rawString.charAt(end) != '^') {
            strValue.append(rawString.charAt(end++));
            continue;
          }

          // escape sequence found

          end++;

          // A ^ as the last character makes charAt read past the end and throws an index error.
          if (rawString.charAt(end) != '\"') // not escaped trailing "
            strValue.append('^');

          strValue.append(rawString.charAt(end++));
        }

        // Running to the end without a closing quote means the literal was never closed.
        if (end == rawString.length())
          throw new ParseException("Quotation is not closed!");

        // The limit moves to the first free number, and later literals search from there, so each
        // gets its own name.
        limit = generateVarID(limit);

        String varName = "##" + limit + "##";

        Environment.getEnvironment().setVariable(varName, new AtomicObject((short) 4, strValue.toString()));

        result.append('$').append(varName);

        // Scanning resumes after the closing quote.
        i = end;
      }
        break;

      case '\'': {
        // A single-quoted literal is copied as it stands (double quotes included); the parser reads it.
        int end = rawString.indexOf('\'', i + 1);
        end = end == -1 ? rawString.length() - 1 : end;
        result.append(rawString.substring(i, end + 1));
        i = end;
      }
        break;

      case ']': {
        int k;
        for (k = i + 1; k < rawString.length() && XMLParser.isWS(rawString.charAt(k)); k++);

        result.append(']');

        // Whitespace between "]" and "[" is dropped, so "a] [b" becomes "a][b"; other whitespace
        // after "]" is dropped as well.
        if (k < rawString.length() && k > i + 1 && rawString.charAt(k) == '[') {
          result.append('[');
          i = k;
        }
      }
        break;

      default:
        result.append(ch);
        break;

      } // ENDOF switch( ch )
    } // ENDOF for
    return result.toString();
  }


  // returns the first sequence number whose ##n## variable is not yet defined
  private static int generateVarID(int limit) {

    try {

      while (true) {
        // The lookup throws once the name is undefined, and that exception ends the loop.
        Environment.getEnvironment().getVariable("##" + limit + "##");
        limit++;
      }
    }
    catch (Exception e) {
      return limit;
    }
  }


  /**
   * Converts some atomic object to the whole list. Implies that if <b>obj</b>
   * does not contain any node list, its string value should be considered as
   * the only item in that list.
   * 
   * @param obj
   *            atomic object to convert to a list
   * 
   * @return the node list, or a list with the single string value
   */
  public static LinkedList toList(AtomicObject obj) {

    LinkedList res = null;

    switch (obj.getType()) {

    case 1:
      // A node list is returned as is, without a copy.
      return ((LinkedList) obj.getTarget());

    case 3:
      Double num = (Double) obj.getTarget();
      res = new LinkedList();

      // Whole numbers print without a fraction: 3.0 becomes "3", while 2.5 stays "2.5".
      if (num.intValue() == num.doubleValue())
        res.add("" + num.intValue());
      else
        res.add("" + num.doubleValue());

      return res;

    default:
      res = new LinkedList();
      res.add(obj.getTarget().toString());
      return res;
    }
  }


  /**
   * Traces XPath tree: prints the tree nodes and their parameters with
   * corresponding depth to standard error.
   *
   * @param root
   *            root XPath node
   */
  public static void traceTree(GeneralNode root) {

    traceTree(root, "");
  }


  /**
   * Auxiliary recursion method for "trace" method itself.
   *
   * @param root
   *            Current tree root to be traced
   * @param depth
   *            indentation prefix for the current level
   */
  public static void traceTree(GeneralNode root, String depth) {

    if (root == null)
      return;

    switch (root.getNodeType()) {
    case 15: {
      AxisObject ao = (AxisObject) root;
      System.err.println(depth + "AXIS " + Defs.decodeAxis(ao.getAxisOp()) + "\n");
      if (ao.predicates != null) {
        System.err.println(depth + "---predicates[\n");
        for (int i = 0; i < ao.predicates.size(); i++) {
          traceTree((GeneralNode) ao.predicates.get(i), depth + "   ");
        }
        System.err.println(depth + "---] end predicates\n");
      }
      if (ao.nextAxis != null) {
        System.err.println(depth + " next Axis:\n");
        traceTree(ao.nextAxis, depth + "     ");
      }

      return;

    }

    case 16: {
      FunctionCallObject fc = (FunctionCallObject) root;

      System.err.println(depth + "FUNCTION name:" + fc.getName() + "\n");

      if (fc.getArguments() != null) {
        for (int i = 0; i < fc.getArguments().length; i++) {
          System.err.println(depth + " argument " + (i + 1) + ":\n");
          traceTree(fc.getArguments()[i], depth + "   ");
        }
      }

      return;
    }

    case 17:
      System.err.println(
          depth + "ATOMIC type:" + ((AtomicObject) root).getType() + " value:" + ((AtomicObject) root).getTarget()
              + "\n");
      break;

    case 18:
      System.err.println(depth + "VARIABLE name:" + ((VariableObject) root).getVarName() + "\n");
      break;

    case 19:
      System.err.println(depth + "MULTI VAR\n");
      break;

    default:
      // Any type not listed above is taken to be a binary operator node.
      BinaryObject bo = (BinaryObject) root;

      System.err.println(depth + "BINARY op:" + Defs.decodeOperator(bo.getNodeType()) + "\n");
      System.err.println(depth + " left:\n");
      traceTree(bo.left, depth + "   ");
      System.err.println(depth + " right:\n");
      traceTree(bo.right, depth + "   ");
    }
  }

}
