/*
 * Defines the short codes that expression trees use for operators, node classes, axes, node tests,
 * result types and functions, and converts between those codes and their source or display names.
 * getAxisCode and getFunctionCode lowercase a name and turn it into a code. decodeAxis,
 * decodeOperator and decodeFunctionName map codes back to text; BinaryObject calls decodeOperator
 * when it rebuilds expression text and XML. getAxisCode also reads the shared static lastNodeType,
 * so that field must hold the current node test before the call; if it does not, the previous
 * test's type decides the result. The atom codes NODE_SET_ATOM through LITERAL_ATOM each imply the
 * Java class held as an AtomicObject target, and the casts in BoolFunctions and BinaryObject rely
 * on that pairing.
 */
package clark.xpath;

/**
* Static definitions of operators and functions for parse tree.
*/

public class Defs
{
/** Operators*/
    public final static short // Binary relations
        UNION_OP = 1, // Union
        OR_OP = 2, AND_OP = 3, EQUAL_OP = 4, // Logical expressions
        NOT_EQUAL_OP = 5, LESS_OP = 6, LESS_OR_EQUAL_OP = 7, // Relational
        GREATER_OP = 8, GREATER_OR_EQUAL_OP = 9,
        PLUS_OP = 10, MINUS_OP = 11, MOD_OP = 12, // Arithmetic
        DIV_OP = 13, MULTIPLY_OP = 14, AXIS_OP = 15, // Axis
        FUNCTION_CALL = 16, // Function call
        ATOMIC_SYMBOL = 17, // Literal or number
        VARIABLE_SYMBOL = 18, // Variable
        MULTI_VAR_OBJECT = 19; // MultiVar object

/** The codes of axiss*/
    public final static short
        WRONG_AXIS = 0,
        ANCESTOR_AXIS = 1, ANCESTOR_OR_SELF_AXIS = 2,
        PRECEDING_AXIS = 3, PRECEDING_SIBLING_AXIS = 4,
        DESCENDANT_AXIS = 5, DESCENDANT_OR_SELF_AXIS = 6,
        FOLLOWING_AXIS= 7, FOLLOWING_SIBLING_AXIS = 8,
        NAMESPACE_AXIS = 9, PARENT_AXIS = 10,
        ATTRIBUTE_AXIS = 11, CHILD_AXIS = 12,
        SELF_AXIS = 13, ROOT_AXIS = 14,
        // Extended XPath axes
        NEXT_AXIS = 15, PREVIOUS_AXIS = 16,
        USELESS_AXIS = 17, // No type information for AXIS
        VARIABLE_AXIS = 18, DOCUMENT_AXIS = 19,
        FUNCTION_AXIS = 20;

/** The codes of NodeTests */
    public final static short
        WRONG_TEST = 0,
        TEXT_NODE_TEST = 1,
        COMMENT_NODE_TEST = 2,
        PROCESSING_INSTRUCTION_NODE_TEST = 3,
        NODE_NODE_TEST = 4, ELEMENT_NODE_TEST = 5,
        ATTRIBUTE_NODE_TEST = 6, NAME_TEST = 7, // Name test
        // Extended XPath attribute test
        EXT1_ATTRIBUTE_TEST = 8, EXT2_ATTRIBUTE_TEST = 9,
        // For internal use
        TEXT_TEST = 10,
        // For extended XPath operatiors '|' and '=>'
        DOCNAME_TEST = 11, // '=>' operator
        CONTENT_TEST = 12; // '|' operator

/** The codes of different types of arguments (returned types)*/
    public final static short
        NODE_SET_ATOM = 1, // LinkedList<Node>
        BOOLEAN_ATOM = 2, // Java Boolean
        NUMBER_ATOM = 3,  // Java Double
        LITERAL_ATOM = 4; // Java String

/** The codes of functions*/

    public final static short // Core functions
    UNKNOWN_FUNCTION = 0,
    LAST = 1, POSITION = 2, COUNT = 3, ID = 4, // Node Functions
    LOCAL_NAME = 5, NAMESPACE_URI = 6, NAME = 7,
    STRING = 11, CONCAT = 12, STARTS_WITH = 13, CONTAINS = 14, // String functions
    SUBSTRING_BEFORE = 15, SUBSTRING_AFTER = 16, SUBSTRING = 17,
    STRING_LENGTH = 18, NORMALIZE_SPACE = 19, TRANSLATE = 20,
    TRIM_TEXT= 21, // Clark's extension
    BOOLEAN = 31, NOT = 32, TRUE = 33, FALSE = 34, LANG = 35, // Boolean functions
    NUMBER = 41, SUM = 42, FLOOR = 43, CEILING = 44, ROUND = 45,
    MATH_MIN = 50, MATH_MAX = 51, MATH_HIGHEST = 52, MATH_LOWEST = 53, // EXSLT
    MATH_ABS = 54, MATH_SQRT = 55, MATH_POWER = 56, MATH_LOG = 57, // Math functions
    MATH_RANDOM = 58, MATH_SIN = 59, MATH_COS = 60, MATH_TAN = 61,
    MATH_ASIN = 62, MATH_ACOS = 63, MATH_ATAN = 64, MATH_ATAN2 = 65, MATH_EXP = 66,
    SET_DIFFERENCE = 80, SET_INTERSECTION = 81, SET_DISTINCT = 82, // Set functions
    SET_HAS_SAME_NODE = 83, SET_LEADING = 84, SET_TRAILING = 85,
    SET_GENERATE_ID = 86, SET_EQ = 87, SET_ORDER = 88, SET_REVERSE = 89,
    STR_ALIGN = 100, STR_CONCAT = 101, STR_PADDING = 102, // String functions
    STR_INDEX_OF = 103, STR_LAST_INDEX_OF = 104, STR_REGION_MATCHES = 105,
    STR_TO_LOWER_CASE = 106, STR_TO_UPPER_CASE = 107, ENDS_WITH = 108,
    STR_COUNT_TOKENS = 109, STR_TOKEN_AT = 110, STR_NORMALIZE = 111,
    CLARK_COUNT_TOKENS = 120, CLARK_TOKEN_AT = 121, // Other string functions
    SET_EVAL = 130, STR_EVAL = 131, MATH_EVAL = 132, // Set, string and math expression evaluatuin
    BOOL_EVAL = 133, BOOL_INVALID_CONTEXT = 134,
    INDEX_SEARCH = 140,
    DOC_NAME = 150;

/*
* An object that stores the information about last
* test node
*/
    public static NodeTest lastNodeType = new NodeTest(NODE_NODE_TEST,null,null);

/**
* Returns the code of a given axis
*/
    public static short getAxisCode(String axis){
      // Lowercasing first makes every comparison below case-insensitive, so "Child" and "CHILD"
      // both match. Only the local copy of the parameter is reassigned; the caller's string is
      // unchanged.
      axis = axis.toLowerCase();	// That allows to write axis in any case.
      if (axis.equals("ancestor")) return ANCESTOR_AXIS;
      if (axis.equals("ancestor-or-self")) return ANCESTOR_OR_SELF_AXIS;
      // Only attribute, child and descendant consult lastNodeType. They return their own code only
      // when the recorded test is ELEMENT_NODE_TEST (5) or NODE_NODE_TEST (4). Any other test,
      // such as TEXT_NODE_TEST (1), yields USELESS_AXIS (17). lastNodeType starts as
      // NODE_NODE_TEST, so until it is replaced these names get their normal codes.
      if (axis.equals("attribute")) {
          if(lastNodeType.getType() == ELEMENT_NODE_TEST ||
             lastNodeType.getType() == NODE_NODE_TEST)
              return ATTRIBUTE_AXIS;
          else
              return USELESS_AXIS;
      }
      if (axis.equals("child")) {
          if(lastNodeType.getType() == ELEMENT_NODE_TEST ||
             lastNodeType.getType() == NODE_NODE_TEST)
              return CHILD_AXIS;
          else
              return USELESS_AXIS;
      }
      // Example: if lastNodeType holds a TEXT_NODE_TEST, "descendant" gives USELESS_AXIS while
      // "descendant-or-self" on the next branch still gives DESCENDANT_OR_SELF_AXIS, because that
      // branch ignores the test type.
      if (axis.equals("descendant")) {
          if(lastNodeType.getType() == ELEMENT_NODE_TEST ||
             lastNodeType.getType() == NODE_NODE_TEST)
              return DESCENDANT_AXIS;
          else
              return USELESS_AXIS;
      }
      // From here on each axis name maps straight to its code, whatever lastNodeType holds.
      if (axis.equals("descendant-or-self")) return DESCENDANT_OR_SELF_AXIS;
      if (axis.equals("following")) return FOLLOWING_AXIS;
      if (axis.equals("following-sibling")) return FOLLOWING_SIBLING_AXIS;
      // next and previous are the extended axes (codes 15 and 16). They are accepted alongside the
      // standard names, with no prefix.
      if (axis.equals("next")) return NEXT_AXIS;
      if (axis.equals("previous")) return PREVIOUS_AXIS;

      if (axis.equals("namespace")) return NAMESPACE_AXIS;
      if (axis.equals("parent")) return PARENT_AXIS;
      if (axis.equals("preceding")) return PRECEDING_AXIS;
      if (axis.equals("preceding-sibling")) return PRECEDING_SIBLING_AXIS;
      if (axis.equals("self")) return SELF_AXIS;
      // The root axis is matched by the literal "/", not by a word. decodeAxis prints ROOT_AXIS as
      // "root", which this method does not accept, so the two lookups do not round-trip for this
      // axis.
      if (axis.equals("/")) return ROOT_AXIS;

      // Any other name gives WRONG_AXIS (0), which decodeAxis shows as "WRONG!!!". No name here
      // produces VARIABLE_AXIS, DOCUMENT_AXIS or FUNCTION_AXIS.
      return WRONG_AXIS;
    }


/**
* Get functio number by its name.
*
* Returns UNKNOWN_FUNCTION (0) if the name is not recognized.
*/
    public static short getFunctionCode(String functor){
        // The match must be exact after lowercasing, because no trimming is done: "COUNT" gives
        // COUNT (3), but " count" with a leading space gives UNKNOWN_FUNCTION. The prefixed names
        // below are case-insensitive too, so "Math:Min" matches MATH_MIN.
        functor = functor.toLowerCase();           // That allows to write a function name in any case.
// Node Functions
        if (functor.equals("last")) return LAST;   // Core XPath functions
	      if (functor.equals("position")) return POSITION;
        if (functor.equals("count")) return COUNT;
        if (functor.equals("id")) return ID;
        if (functor.equals("local-name")) return LOCAL_NAME;
        if (functor.equals("namespace-uri")) return NAMESPACE_URI;
        if (functor.equals("name")) return NAME;
// String Functions
        if (functor.equals("string")) return STRING;
        if (functor.equals("concat")) return CONCAT;
        if (functor.equals("starts-with")) return STARTS_WITH;
        if (functor.equals("contains")) return CONTAINS;
        if (functor.equals("substring-before")) return SUBSTRING_BEFORE;
        if (functor.equals("substring-after")) return SUBSTRING_AFTER;
        if (functor.equals("substring")) return SUBSTRING;
        if (functor.equals("string-length")) return STRING_LENGTH;
        if (functor.equals("normalize-space")) return NORMALIZE_SPACE;
        if (functor.equals("translate")) return TRANSLATE;
        // str:trim is the only prefixed name in this group. Its code, 21, sits at the end of the
        // core string range 11 to 20.
        if (functor.equals("str:trim")) return TRIM_TEXT;  // Clark's extension
// Boolean Functions
        if (functor.equals("boolean")) return BOOLEAN;
        // The function codes are grouped in numeric blocks (node 1-7, string 11-21, boolean 31-35,
        // number 41-45, math 50-66, and so on). Gaps between blocks are unused, so a new function
        // can take a free number inside its group's block.
        if (functor.equals("not")) return NOT;
        if (functor.equals("true")) return TRUE;
        if (functor.equals("false")) return FALSE;
        if (functor.equals("lang")) return LANG;
// A number function
        if (functor.equals("number")) return NUMBER;
        if (functor.equals("sum")) return SUM;
        if (functor.equals("floor")) return FLOOR;
        if (functor.equals("ceiling")) return CEILING;
        if (functor.equals("round")) return ROUND;

// Extended XPath functions for math operations
        if (functor.equals("math:min")) return MATH_MIN;
        if (functor.equals("math:max")) return MATH_MAX;
        if (functor.equals("math:highest")) return MATH_HIGHEST;
        if (functor.equals("math:lowest")) return MATH_LOWEST;
        if (functor.equals("math:abs")) return MATH_ABS;
        if (functor.equals("math:sqrt")) return MATH_SQRT;
        if (functor.equals("math:power")) return MATH_POWER;
        if (functor.equals("math:log")) return MATH_LOG;
        if (functor.equals("math:random")) return MATH_RANDOM;
        if (functor.equals("math:sin")) return MATH_SIN;
        if (functor.equals("math:cos")) return MATH_COS;
        if (functor.equals("math:tan")) return MATH_TAN;
        if (functor.equals("math:asin")) return MATH_ASIN;
        if (functor.equals("math:acos")) return MATH_ACOS;
        if (functor.equals("math:atan")) return MATH_ATAN;
        if (functor.equals("math:atan2")) return MATH_ATAN2;
        if (functor.equals("math:exp")) return MATH_EXP;
// Extended XPath function for node set operations
        if(functor.equals("set:difference")) return SET_DIFFERENCE;
        if(functor.equals("set:intersection")) return SET_INTERSECTION;
        if(functor.equals("set:distinct")) return SET_DISTINCT;
        if(functor.equals("set:has-same-node")) return SET_HAS_SAME_NODE;
        if(functor.equals("set:leading")) return SET_LEADING;
        if(functor.equals("set:trailing")) return SET_TRAILING;
        if(functor.equals("set:generate-id")) return SET_GENERATE_ID;
        if(functor.equals("set:eq")) return SET_EQ;
        if(functor.equals("set:order")) return SET_ORDER;
        if(functor.equals("set:reverse")) return SET_REVERSE;
// Extended string functions
        if(functor.equals("str:align")) return STR_ALIGN;
        if(functor.equals("str:concat")) return STR_CONCAT;
        if(functor.equals("str:padding")) return STR_PADDING;
        if(functor.equals("str:index-of")) return STR_INDEX_OF;
        if(functor.equals("str:last-index-of")) return STR_LAST_INDEX_OF;
        if(functor.equals("str:region-matches")) return STR_REGION_MATCHES;
        if(functor.equals("str:to-lower-case")) return STR_TO_LOWER_CASE;
        if(functor.equals("str:to-upper-case")) return STR_TO_UPPER_CASE;
        // Unlike its neighbours in the STR_ block, ends-with has no str: prefix, so a call written
        // "str:ends-with" yields UNKNOWN_FUNCTION.
        if(functor.equals("ends-with")) return ENDS_WITH;
        if(functor.equals("str:count-tokens")) return STR_COUNT_TOKENS;
        if(functor.equals("str:token-at")) return STR_TOKEN_AT;
        if(functor.equals("str:normalize")) return STR_NORMALIZE;
// Clark's extensions
        if(functor.equals("clark:count-tokens")) return CLARK_COUNT_TOKENS;
        if(functor.equals("clark:token-at")) return CLARK_TOKEN_AT;

        // set:eval, str:eval and math:eval take consecutive codes 130 to 132, one for each result
        // kind named by the prefix.
        if(functor.equals("set:eval")) return SET_EVAL;
        if(functor.equals("str:eval")) return STR_EVAL;
        if(functor.equals("math:eval")) return MATH_EVAL;

        // The source names "test" and "error" do not resemble their constants BOOL_EVAL and
        // BOOL_INVALID_CONTEXT. decodeFunctionName returns these same two strings, so the pairing
        // holds in both directions.
        if(functor.equals("test")) return BOOL_EVAL;
        if(functor.equals("error")) return BOOL_INVALID_CONTEXT;

        if(functor.equals("search")) return INDEX_SEARCH;
        if(functor.equals("doc-name")) return DOC_NAME;

        // UNKNOWN_FUNCTION is 0, below every function block. decodeFunctionName has no case for 0
        // and returns "Unknown" for it.
        return UNKNOWN_FUNCTION; // So this functor has not been recognized.
    }

/**
* Get axis name by its number.
*/
    public static String decodeAxis (short op) {
	    // Gives a display name for any axis code. Codes outside 0 to 20 return an empty string
	    // rather than throwing.
	    switch (op) {
	        case WRONG_AXIS: return "WRONG!!!";
            case ANCESTOR_AXIS: return "ancestor";
            case ANCESTOR_OR_SELF_AXIS: return "ancestor-or-self";
            case PRECEDING_AXIS: return "preceding";
            case PRECEDING_SIBLING_AXIS: return "preceding-sibling";
            case DESCENDANT_AXIS: return "descendant";
            case DESCENDANT_OR_SELF_AXIS: return "descendant-or-self";
            case FOLLOWING_AXIS: return "followong";
            case FOLLOWING_SIBLING_AXIS: return "following-sibling";
            case NAMESPACE_AXIS: return "namespace";
            case PARENT_AXIS: return "parent";
            case ATTRIBUTE_AXIS: return "attribute";
            case CHILD_AXIS: return "child";
            case SELF_AXIS: return "self";
            // The text returned for ROOT_AXIS differs from what getAxisCode accepts: passing
            // "root" back in yields WRONG_AXIS.
            case ROOT_AXIS: return "root";
	      case NEXT_AXIS: return "next";
	      case PREVIOUS_AXIS: return "previous";
            // USELESS_AXIS, VARIABLE_AXIS and FUNCTION_AXIS come back as mixed-case labels.
            // getAxisCode recognises none of these labels.
            case USELESS_AXIS: return "Useless";
	      case VARIABLE_AXIS: return "VariableAxis";
	      case DOCUMENT_AXIS: return "document";
	      case FUNCTION_AXIS: return "FunctionAxis";
  		  default: return "";
	    }
    }

/**
* Get operator's name by its number.
*/
    public static String decodeOperator(short op){
        // restoreText in BinaryObject places this text between spaces. For example, MOD_OP (12) is
        // written as " mod " and UNION_OP (1) as " | ", which gives the rebuilt expression its
        // operator spelling.
        switch(op){
// Logical and binary operators
          case UNION_OP: return "|";
          case OR_OP: return "or";
          case AND_OP: return "and";
          case EQUAL_OP: return "=";
          case NOT_EQUAL_OP: return "!=";
          case LESS_OP: return "<";
          case LESS_OR_EQUAL_OP: return "<=";
          case GREATER_OP: return ">";
          case GREATER_OR_EQUAL_OP: return ">=";
// Arithmetic operations
          case PLUS_OP: return "+";
          case MINUS_OP: return "-";
          case MOD_OP: return "mod";
          case DIV_OP: return  "div";
          case MULTIPLY_OP: return "*";
// Class operators
          case AXIS_OP: return "Axis";
          case FUNCTION_CALL: return "Function";
          case ATOMIC_SYMBOL: return "Atomic";
          case VARIABLE_SYMBOL: return "Variable";
          case MULTI_VAR_OBJECT: return "MultyVar";
          // Codes outside 1 to 19, such as 0, fall through to "*unknown*".
          default: return "*unknown*";
        }
    }

/**
* Get function's name by its number.
*/
    public static String decodeFunctionName(short id){
        // Each case returns exactly the lowercase string that getFunctionCode matches for that
        // code. So for every listed code c, getFunctionCode(decodeFunctionName(c)) returns c; for
        // example, 131 gives "str:eval", which maps back to 131.
        switch(id){           // Returns a nice function name for whatever function it has been supplied
                              // (Using the function ID).
            case LAST: return "last";
            case POSITION: return "position";
            case COUNT: return "count";
            case ID: return "id";
            case LOCAL_NAME: return "local-name";
            case NAMESPACE_URI: return "namespace-uri";
            case NAME: return "name";
            case STRING: return "string";
            case CONCAT: return "concat";
            case STARTS_WITH: return "starts-with";
            case CONTAINS: return "contains";
            case SUBSTRING_BEFORE: return "substring-before";
            case SUBSTRING_AFTER: return "substring-after";
            case SUBSTRING: return "substring";
            case STRING_LENGTH: return "string-length";
            case NORMALIZE_SPACE: return "normalize-space";
            case TRANSLATE: return "translate";
            case TRIM_TEXT: return "str:trim";
            case BOOLEAN: return "boolean";
            case NOT: return "not";
            case TRUE: return "true";
            case FALSE: return "false";
            case LANG: return "lang";
            case NUMBER: return "number";
            case SUM: return "sum";
            case FLOOR: return "floor";
            case CEILING: return "ceiling";
            case ROUND: return "round";
            case MATH_MIN: return "math:min";
            case MATH_MAX: return "math:max";
            case MATH_HIGHEST: return "math:highest";
            case MATH_LOWEST: return "math:lowest";
            case MATH_ABS: return "math:abs";
            case MATH_SQRT: return "math:sqrt";
            case MATH_POWER: return "math:power";
            case MATH_LOG: return "math:log";
            case MATH_RANDOM: return "math:random";
            case MATH_SIN: return "math:sin";
            case MATH_COS: return "math:cos";
            case MATH_TAN: return "math:tan";
            case MATH_ASIN: return "math:asin";
            case MATH_ACOS: return "math:acos";
            case MATH_ATAN: return "math:atan";
            case MATH_ATAN2: return "math:atan2";
            case MATH_EXP: return "math:exp";
            case SET_DIFFERENCE: return "set:difference";
            case SET_INTERSECTION: return "set:intersection";
            case SET_DISTINCT: return "set:distinct";
            case SET_HAS_SAME_NODE: return "set:has-same-node";
            case SET_LEADING: return "set:leading";
            case SET_TRAILING: return "set:trailing";
            case SET_GENERATE_ID: return "set:generate-id";
            case SET_EQ: return "set:eq";
            case SET_ORDER: return "set:order";
            case SET_REVERSE: return "set:reverse";
            case STR_ALIGN: return "str:align";
            case STR_CONCAT: return "str:concat";
            case STR_PADDING: return "str:padding";
            case STR_INDEX_OF: return "str:index-of";
            case STR_LAST_INDEX_OF: return "str:last-index-of";
            case STR_REGION_MATCHES: return "str:region-matches";
            case STR_TO_LOWER_CASE: return "str:to-lower-case";
            case STR_TO_UPPER_CASE: return "str:to-upper-case";
            case ENDS_WITH: return "ends-with";
            case STR_COUNT_TOKENS: return "str:count-tokens";
            case STR_TOKEN_AT: return "str:token-at";
            case STR_NORMALIZE: return "str:normalize";
            case CLARK_COUNT_TOKENS: return "clark:count-tokens";
            case CLARK_TOKEN_AT: return "clark:token-at";
            case SET_EVAL: return "set:eval";
            case STR_EVAL: return "str:eval";
            case MATH_EVAL: return "math:eval";
            case BOOL_EVAL: return "test";
            case BOOL_INVALID_CONTEXT: return "error";
            case INDEX_SEARCH: return "search";
            case DOC_NAME: return "doc-name";
            // Reached for UNKNOWN_FUNCTION (0) and for any number between or beyond the defined
            // codes, for example 22 or 200.
            default: return "Unknown";
        }
    }

/*
* A simple heuristics for predicates priority.
*/
    public static boolean isPriorityPreceding(short op1, short op2) {
        // Priority is purely the numeric order of the codes. With op1 = EQUAL_OP (4) and op2 =
        // MULTIPLY_OP (14) the result is true, with the arguments swapped it is false, and equal
        // codes give false. Renumbering any operator constant therefore changes these results.
        return op1 < op2;
    }

}
