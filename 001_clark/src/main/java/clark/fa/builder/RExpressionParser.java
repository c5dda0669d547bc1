/*
 * Parses a token stream of regular-expression-like input into an ANTLR abstract syntax tree by
 * recursive descent with one token of lookahead. inputExpr is the entry point. It calls expr,
 * which chains unExpr operands with binary operators. unExpr applies prefix NOT or postfix
 * repetition to an atom, and atom reads a group, a td leaf or an ed angle-bracket element. Inside
 * angle brackets the parallel rules elexpr, elunExpr and elatom apply, and they drop
 * BORDER_ARC_SYMBOL and nested brackets. Every rule leaves its subtree in the shared returnAST
 * field, which the caller must attach before calling the next rule, because that call clears it.
 */
package clark.fa.builder;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

/**
 * Token type constants come from the implemented interface, and their numeric order matters to the
 * range tests in expr and elexpr.
 */
public class RExpressionParser extends LLkParser       implements RExpressionParserTokenTypes
 {

	// Use this contructor to overcome default lokahead
	// from the value of 1 to the needed value.
protected RExpressionParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  // tokenNames lets error messages show names such as "')'" instead of numbers; the class map must
  // be built before getTokenTypeToASTClassMap is read, so the factory receives it.
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * The public constructors fix lookahead at one token; ed, the only rule needing more, looks
 * further ahead by a trial match instead.
 */
public RExpressionParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected RExpressionParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public RExpressionParser(TokenStream lexer) {
  this(lexer,1);
}

/**
 * Shares input state with another parser reading the same stream, also with one token of
 * lookahead.
 */
public RExpressionParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	/**
	 * The whole input must be one expression followed by END. The END node is attached as the next
	 * sibling of the expression root, so the returned tree is the expression with END trailing it.
	 * Any other token left before END makes match throw a RecognitionException.
	 */
	public final void inputExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST inputExpr_AST = null;
		
		expr();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp1_AST = null;
		tmp1_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp1_AST);
		match(END);
		inputExpr_AST = (AST)currentAST.root;
		returnAST = inputExpr_AST;
	}
	
	/**
	 * Each binary operator becomes the new root over everything parsed so far, so CONCAT, MINUS,
	 * OR and AND share one precedence level and group from the left. For example, a,b-c gives
	 * MINUS(CONCAT(a,b),c), with c added as a sibling of the old root.
	 */
	public final void expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_AST = null;
		
		unExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop4:
		do {
			// The range test relies on CONCAT to AND being the contiguous values 5 to 8, so
			// renumbering the token types would break it; any other token ends the loop
			// unconsumed.
			if ((LA(1)>=CONCAT && LA(1)<=AND)) {
				{
				switch ( LA(1)) {
				case CONCAT:
				{
					AST tmp2_AST = null;
					tmp2_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp2_AST);
					match(CONCAT);
					break;
				}
				case MINUS:
				{
					AST tmp3_AST = null;
					tmp3_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp3_AST);
					match(MINUS);
					break;
				}
				case AND:
				{
					AST tmp4_AST = null;
					tmp4_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp4_AST);
					match(AND);
					break;
				}
				case OR:
				{
					AST tmp5_AST = null;
					tmp5_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp5_AST);
					match(OR);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				unExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop4;
			}
			
		} while (true);
		}
		expr_AST = (AST)currentAST.root;
		returnAST = expr_AST;
	}
	
	/**
	 * NOT takes exactly one atom and no postfix operators. In ~a* the STAR is left unconsumed, and
	 * parsing then fails where END or ')' is expected; ~(a*) is accepted.
	 */
	public final void unExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unExpr_AST = null;
		
		switch ( LA(1)) {
		case NOT:
		{
			AST tmp9_AST = null;
			tmp9_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp9_AST);
			match(NOT);
			atom();
			astFactory.addASTChild(currentAST, returnAST);
			unExpr_AST = (AST)currentAST.root;
			break;
		}
		case BORDER_ARC_SYMBOL:
		case LPAREN:
		case QUOTESC:
		case TOKEN:
		case TOKCAT:
		case LANGL:
		case ELEMENT:
		{
			atom();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop7:
			do {
				// Repeated postfix operators nest outward in order, so a*? yields QUES(STAR(a));
				// the first other token stops the loop without being consumed.
				switch ( LA(1)) {
				case STAR:
				{
					AST tmp6_AST = null;
					tmp6_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp6_AST);
					match(STAR);
					break;
				}
				case PLUS:
				{
					AST tmp7_AST = null;
					tmp7_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp7_AST);
					match(PLUS);
					break;
				}
				case QUES:
				{
					AST tmp8_AST = null;
					tmp8_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp8_AST);
					match(QUES);
					break;
				}
				default:
				{
					break _loop7;
				}
				}
			} while (true);
			}
			unExpr_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			// Reached when the token cannot start an operand, such as a binary operator or ')' at
			// the start of an expression.
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = unExpr_AST;
	}
	
	/**
	 * Parentheses are matched but create no node, so grouping survives only as tree shape: a,(b-c)
	 * gives CONCAT(a,MINUS(b,c)).
	 */
	public final void atom() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST atom_AST = null;
		
		switch ( LA(1)) {
		case BORDER_ARC_SYMBOL:
		{
			AST tmp10_AST = null;
			tmp10_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp10_AST);
			match(BORDER_ARC_SYMBOL);
			atom_AST = (AST)currentAST.root;
			break;
		}
		case LPAREN:
		{
			match(LPAREN);
			expr();
			astFactory.addASTChild(currentAST, returnAST);
			match(RPAREN);
			atom_AST = (AST)currentAST.root;
			break;
		}
		case QUOTESC:
		case TOKEN:
		case TOKCAT:
		{
			td();
			astFactory.addASTChild(currentAST, returnAST);
			atom_AST = (AST)currentAST.root;
			break;
		}
		// Both a bare ELEMENT and '<' start an element description, and ed handles both.
		case ELEMENT:
		case LANGL:
		{
			ed();
			astFactory.addASTChild(currentAST, returnAST);
			atom_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = atom_AST;
	}
	
	/**
	 * Each of the three token kinds becomes a single leaf node with no children.
	 */
	public final void td() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST td_AST = null;
		
		switch ( LA(1)) {
		case QUOTESC:
		{
			AST tmp13_AST = null;
			tmp13_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp13_AST);
			match(QUOTESC);
			td_AST = (AST)currentAST.root;
			break;
		}
		case TOKEN:
		{
			AST tmp14_AST = null;
			tmp14_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp14_AST);
			match(TOKEN);
			td_AST = (AST)currentAST.root;
			break;
		}
		case TOKCAT:
		{
			AST tmp15_AST = null;
			tmp15_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp15_AST);
			match(TOKCAT);
			td_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = td_AST;
	}
	
	/**
	 * '<' becomes the root with its content as the only child, and '>' is matched without a node.
	 * A bare ELEMENT outside brackets is a plain leaf.
	 */
	public final void ed() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST ed_AST = null;
		
		switch ( LA(1)) {
		case LANGL:
		{
			AST tmp16_AST = null;
			tmp16_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp16_AST);
			match(LANGL);
			{
			// ELEMENT can both stand alone and begin an elexpr, so one token cannot choose the
			// branch, and this trial match of ELEMENT then '>' looks two tokens ahead. mark and
			// rewind restore the position so the chosen branch re-reads the same tokens, and the
			// raised guessing count tells the runtime this is a trial. For example, <e> takes the
			// first branch, while <e,f> fails at ',' and goes to elexpr, giving
			// LANGL(CONCAT(e,f)).
			boolean synPredMatched84 = false;
			if (((LA(1)==ELEMENT))) {
				int _m84 = mark();
				synPredMatched84 = true;
				inputState.guessing++;
				try {
					{
					match(ELEMENT);
					match(RANGL);
					}
				}
				catch (RecognitionException pe) {
					synPredMatched84 = false;
				}
				rewind(_m84);
inputState.guessing--;
			}
			if ( synPredMatched84 ) {
				AST tmp17_AST = null;
				tmp17_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp17_AST);
				match(ELEMENT);
			}
			else if ((_tokenSet_0.member(LA(1)))) {
				elexpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			}
			match(RANGL);
			ed_AST = (AST)currentAST.root;
			break;
		}
		case ELEMENT:
		{
			AST tmp19_AST = null;
			tmp19_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp19_AST);
			match(ELEMENT);
			ed_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = ed_AST;
	}
	
	/**
	 * Uses the same single-level, left-grouping operator chain as expr, but its operands come from
	 * elunExpr.
	 */
	public final void elexpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST elexpr_AST = null;
		
		elunExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop89:
		do {
			if ((LA(1)>=CONCAT && LA(1)<=AND)) {
				{
				switch ( LA(1)) {
				case CONCAT:
				{
					AST tmp20_AST = null;
					tmp20_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp20_AST);
					match(CONCAT);
					break;
				}
				case MINUS:
				{
					AST tmp21_AST = null;
					tmp21_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp21_AST);
					match(MINUS);
					break;
				}
				case AND:
				{
					AST tmp22_AST = null;
					tmp22_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp22_AST);
					match(AND);
					break;
				}
				case OR:
				{
					AST tmp23_AST = null;
					tmp23_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp23_AST);
					match(OR);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				elunExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop89;
			}
			
		} while (true);
		}
		elexpr_AST = (AST)currentAST.root;
		returnAST = elexpr_AST;
	}
	
	/**
	 * Mirrors unExpr, but BORDER_ARC_SYMBOL and '<' are absent from the start set, so inside
	 * brackets they raise NoViableAltException.
	 */
	public final void elunExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST elunExpr_AST = null;
		
		switch ( LA(1)) {
		case NOT:
		{
			AST tmp27_AST = null;
			tmp27_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp27_AST);
			match(NOT);
			elatom();
			astFactory.addASTChild(currentAST, returnAST);
			elunExpr_AST = (AST)currentAST.root;
			break;
		}
		case LPAREN:
		case QUOTESC:
		case TOKEN:
		case TOKCAT:
		case ELEMENT:
		{
			elatom();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop93:
			do {
				switch ( LA(1)) {
				case STAR:
				{
					AST tmp24_AST = null;
					tmp24_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp24_AST);
					match(STAR);
					break;
				}
				case PLUS:
				{
					AST tmp25_AST = null;
					tmp25_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp25_AST);
					match(PLUS);
					break;
				}
				case QUES:
				{
					AST tmp26_AST = null;
					tmp26_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp26_AST);
					match(QUES);
					break;
				}
				default:
				{
					break _loop93;
				}
				}
			} while (true);
			}
			elunExpr_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = elunExpr_AST;
	}
	
	/**
	 * Parenthesised groups recurse into elexpr rather than expr, which keeps all bracketed content
	 * within the element grammar.
	 */
	public final void elatom() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST elatom_AST = null;
		
		switch ( LA(1)) {
		case LPAREN:
		{
			match(LPAREN);
			elexpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(RPAREN);
			elatom_AST = (AST)currentAST.root;
			break;
		}
		case QUOTESC:
		case TOKEN:
		case TOKCAT:
		{
			td();
			astFactory.addASTChild(currentAST, returnAST);
			elatom_AST = (AST)currentAST.root;
			break;
		}
		case ELEMENT:
		{
			AST tmp28_AST = null;
			tmp28_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp28_AST);
			match(ELEMENT);
			elatom_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = elatom_AST;
	}
	
	
	/**
	 * Indexed by token type, so each entry must stay at its constant's value: index 4 names END
	 * and index 14 names LPAREN. Entries of the form "<n>" fill numbers that have no token.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"end of expession",
		"','",
		"'-'",
		"'|'",
		"'!'",
		"'*'",
		"'+'",
		"'?'",
		"'~'",
		"BORDER_ARC_SYMBOL",
		"'('",
		"')'",
		"QUOTESC",
		"TOKEN",
		"TOKCAT",
		"'<'",
		"ELEMENT",
		"'>'",
		"WS",
		"STR",
		"VAR",
		"QUOT",
		"CAT"
	};
	
	/**
	 * A null map means no per-token node classes, so the factory creates its default node type for
	 * every token.
	 */
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap=null;
	};
	
	/**
	 * Bits are packed into longs, 64 token types per word, for the BitSet membership test in ed.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 1527808L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	
	}
