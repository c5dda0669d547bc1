/*
 * Numeric token type codes shared with the parser. The values index _tokenNames, and CONCAT to AND
 * must stay contiguous for the parser's range tests.
 */
package clark.fa.builder;

public interface RExpressionParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int END = 4;
	int CONCAT = 5;
	int MINUS = 6;
	int OR = 7;
	int AND = 8;
	int STAR = 9;
	int PLUS = 10;
	int QUES = 11;
	int NOT = 12;
	int BORDER_ARC_SYMBOL = 13;
	int LPAREN = 14;
	int RPAREN = 15;
	int QUOTESC = 16;
	int TOKEN = 17;
	int TOKCAT = 18;
	int LANGL = 19;
	int ELEMENT = 20;
	int RANGL = 21;
	int WS = 22;
	int STR = 23;
	int VAR = 24;
	int QUOT = 25;
	int CAT = 26;
}
