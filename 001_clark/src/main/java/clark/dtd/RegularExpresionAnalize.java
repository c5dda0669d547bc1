/*
 * Checks whether a DTD content model such as (a,b)* is well formed. The lexical pass empties the
 * caller's StringBuffer into the code string buf and records in tokenLengths how many input
 * characters each code covered; the syntactic pass is a recursive descent that deletes each code
 * from buf as it is accepted. Failures surface as ExceptionAnalizer with a 1-based position and
 * the input text before it. startLexAnalizer must run before startSyntacticAnalizer, the order
 * startValidator keeps.
 */
package clark.dtd;

import java.util.Vector;

/**
 * Validates a content model expression.
 * The lexical pass encodes the input as a string of codes:
 * 1 = '(', 2 = ')', 3 = name or #PCDATA, 4 = '*', '?' or '+',
 * 5 = ',' or '|', 6 = end of input. The syntactic pass consumes these codes.
 */
public class RegularExpresionAnalize {
	public static final short EMTY_or_ANY = (short) 1;
	public static final short NEED_ANALIZ = (short) 2;
	public static final short ERROR = (short) 3;
	/**
	 * Copy taken before lexing empties bufX, used to cut the analysed prefix for error reports.
	 */
	private String original;
	private StringBuffer bufX = null;
	private StringBuffer buf = null;
	/**
	 * Index in buf where the syntactic pass reads; it moves forward only over closing-bracket
	 * codes that are skipped and left in place.
	 */
	int currentPosition;
	int bufXSize;
	int bufSize;
	Vector tokenLengths = null;

	String lexErrorString = null;
	int lexErrorPosition = -1;
	String syntacticErrorString = null;
	int ErrorPosition = 0;
	/**
	 * Closing-bracket codes skipped but not yet deleted; getErrorPosition counts them as consumed.
	 */
	int countBracket;

	public RegularExpresionAnalize(StringBuffer input) {
		original = new String(input);
		bufX = input;
		bufXSize = bufX.length();
		buf = new StringBuffer();
		this.bufSize = 0;
		tokenLengths = new Vector();
	}

	/**
	 * Runs the lexical and then the syntactic analysis
	 *
	 * @return true if the expression is valid
	 */
	public boolean startValidator() throws ExceptionAnalizer {
		if (startLexAnalizer()) {
			if (startSyntacticAnalizer()) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public boolean startLexAnalizer() throws ExceptionAnalizer {
		boolean result = false;
		try {
			result = lexAnalizer();
			// The end marker is added only after a successful scan; every syntactic routine stops
			// when it reads it.
			buf.append("6");
			return result;
		}
		catch (Exception e) {
			result = false;
			ExceptionAnalizer analizer = (ExceptionAnalizer) e;
			analizer.errorPosition = lexErrorPosition;
			// The prefix ends just before the offending character: for "(a b)" the space gives
			// position 3 and prefix "(a".
			analizer.analysedString = original.substring(0, analizer.
				errorPosition - 1);
			analizer.errorType = ExceptionAnalizer.ERROR_LEXICAL;
			throw analizer;
		}
	}

	public boolean startSyntacticAnalizer() throws ExceptionAnalizer {
		boolean result = false;
		countBracket = 0;
		currentPosition = 0;
		bufSize = buf.length();

		try {
			result = sRE();
		}
		catch (Exception e) {
			ExceptionAnalizer analizer = (ExceptionAnalizer) e;
			analizer.errorPosition = getErrorPosition();
			analizer.analysedString = original.substring(0, analizer.
				errorPosition - 1);
			analizer.errorType = ExceptionAnalizer.ERROR_SINTACTIC;
			throw analizer;
		}

		// Accepts once buf is down to a single code or starts with the end marker; otherwise
		// throws.
		if (buf.length() == 1 || buf.charAt(0) == '6') {
			return result;
		}
		else {
			throw new ExceptionAnalizer("Parsing not finish ! ");
		}
	}

	/////////////////////////////////////////////////////////////////////////

	private boolean lexAnalizer() throws ExceptionAnalizer {
		boolean isTokenFound = false;
		boolean isSymbolFound = false;
		boolean isPcdataFound = false;
		int tokenSize = 0;
		// Each round tries a name, then one symbol, then #PCDATA; a character matching none, such
		// as a space, hyphen or dot, is an error, but a round where only the name matched is not.
		while (bufX.length() != 0) {
			tokenSize = isToken(bufX);
			if (tokenSize != 0) {
				isTokenFound = true;
				buf.append("3");
				this.tokenLengths.add(new Integer(tokenSize));
			}
			else {
				isTokenFound = false;
			}
			if (bufX.length() == 0) {
				break;
			}
			// is a symbol (parentheses, wildcard or separator)
			isSymbolFound = isSymbol(bufX.charAt(0));
			if (isSymbolFound) {
				bufX.delete(0, 1);
				this.tokenLengths.add(new Integer(1));
			}

			isPcdataFound = isPCDATA(bufX);
			if (isPcdataFound) {
				buf.append("3");
				this.tokenLengths.add(new Integer(7));
			}
			if (!isTokenFound && !isSymbolFound && !isPcdataFound) {
				// For "(a b)" bufXSize is 5 and " b)" remains, giving 5 - 3 + 1 = 3.
				lexErrorPosition = bufXSize - bufX.length() + 1;
				throw new ExceptionAnalizer("Incorrect symbol at position ");
			}
		}
		return true;
	}

	private boolean isSymbol(char ch) {
		if (ch == '(') {
			buf.append("1");
			return true;
		}
		else if (ch == ')') {
			buf.append("2");
			return true;
		}
		else if (ch == '*' | ch == '?' | ch == '+') {
			buf.append("4");
			return true;
		}
		else if (ch == ',' | ch == '|') {
			buf.append("5");
			return true;
		}
		return false;
	}

	private boolean isPCDATA(StringBuffer buffer) {
		if (buffer.length() == 0) {
			return false;
		}
		else if (buffer.length() < 7) {
			return false;
		}
		else {
			char ch = buffer.charAt(0);
			if (ch == '#') {
				if (buffer.substring(1, 7).equals("PCDATA")) {
					buffer.delete(0, 7);
					return true;
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Consumes a name at the start of the buffer
	 *
	 * @param buffer the remaining input
	 * @return the length of the consumed name, or 0 if none
	 */
	private int isToken(StringBuffer buffer) throws ExceptionAnalizer {
		if (buffer.length() == 0) {
			return 0;
		}
		else {
			int tokenLength = 0;
			char ch = buffer.charAt(0);
			// A name starts with a letter and continues with letters or digits, so "x1" is one
			// code of length 2 while "1x" is no name.
			if (Character.isLetter(ch)) {
				buffer.delete(0, 1);
				tokenLength++;
				if (buffer.length() == 0) {
					return tokenLength;
				}
				ch = buffer.charAt(0);
				while (Character.isLetterOrDigit(ch)) {
					// is a token !
					buffer.delete(0, 1);
					tokenLength++;
					if (buffer.length() == 0) {
						break;
					}
					else {
						ch = buffer.charAt(0);
					}
				}
				return tokenLength;
			}
			else {
				return 0;
			}
		}
	}

	/**
	 * Maps the number of consumed codes back to a position in the original input
	 *
	 * @return the 1-based position in the original input
	 */
	public int getErrorPosition() {
		// Codes consumed so far are deleted codes plus skipped closers. For "a,,b" the codes are
		// 3,5,5,3,6; the parse fails at the second 5 with three codes left, so position is 5 - 3 =
		// 2, lengths 1 + 1 give 2 and the result is 3, the second comma.
		int position = bufSize - (buf.length() - this.countBracket);
		int pos = 0;
		for (int i = 0; i < position; i++) {
			pos += ((Integer) tokenLengths.get(i)).intValue();
		}
		return pos + 1;
	}

	/**
	 * Parses one name or parenthesised group at currentPosition. For a group the opening code is
	 * deleted and the inner parse runs; the closer it skipped must then be at the front of buf,
	 * where it is deleted and countBracket and currentPosition step back. For "(a,b)*" buf is "26"
	 * after the inner parse, and "6" is left.
	 */
	private boolean sRE() throws ExceptionAnalizer {
		boolean hasBracket = false;
		boolean groupParsed = false;
		boolean tokenParsed = false;
		if (buf.charAt(currentPosition) == '6') {
			return true;
		}
		if (buf.charAt(currentPosition) == '1') {
			buf.delete(currentPosition, currentPosition + 1);
			hasBracket = true;
			groupParsed = sRE();
		}
		else if (buf.charAt(currentPosition) == '3') {
			buf.delete(currentPosition, currentPosition + 1);
			tokenParsed = afterToken();
		}
		if (!groupParsed && !tokenParsed) {
			throw new ExceptionAnalizer("Expecting { ( , Tag-name } !");
		}
		if (hasBracket) {
			if (buf.charAt(0) == '2') {
				buf.delete(0, 1);
				countBracket--;
				currentPosition--;
				return true;
			}
			else {
				throw new ExceptionAnalizer("Expecting { ) } !");
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Reached right after a closer: a further closer is skipped the same way, so "((a))" parses,
	 * and a separator or wildcard continues.
	 */
	private boolean afterCloseBrakets() throws ExceptionAnalizer {
		if (buf.charAt(currentPosition) == '6') {
			return true;
		}
		boolean separatorParsed = false;
		boolean wildcardParsed = false;
		if (buf.charAt(currentPosition) == '2') {
			countBracket++;
			currentPosition++;
			return afterCloseBrakets();
		}
		else if (buf.charAt(currentPosition) == '5') {
			buf.delete(currentPosition, currentPosition + 1);
			separatorParsed = afterSeparator();
		}
		else if (buf.charAt(currentPosition) == '4') {
			buf.delete(currentPosition, currentPosition + 1);
			wildcardParsed = afterWC();
		}

		if (!separatorParsed && !wildcardParsed) {
			throw new ExceptionAnalizer("Expecting { ),*,+,?,',',| } !");
		}
		return true;
	}

	/**
	 * After a name only the end, a closer, a wildcard or a separator may follow, so "a(b)" throws
	 * here.
	 */
	private boolean afterToken() throws ExceptionAnalizer {
		if (buf.charAt(currentPosition) == '6') {
			return true;
		}
		boolean wildcardParsed = false;
		boolean separatorParsed = false;
		if (buf.charAt(currentPosition) == '2') {
			countBracket++;
			currentPosition++;
			return afterCloseBrakets();
		}
		else if (buf.charAt(currentPosition) == '4') {
			buf.delete(currentPosition, currentPosition + 1);
			wildcardParsed = afterWC();
		}
		else if (buf.charAt(currentPosition) == '5') {
			buf.delete(currentPosition, currentPosition + 1);
			separatorParsed = afterSeparator();
		}
		if (!wildcardParsed && !separatorParsed) {
			throw new ExceptionAnalizer("Expecting { ),*,+,?,',',| } !");
		}
		return true;
	}

	/**
	 * After a wildcard only the end, a closer or a separator may follow, so "a*+" is rejected.
	 */
	private boolean afterWC() throws ExceptionAnalizer {
		if (buf.charAt(currentPosition) == '6') {
			return true;
		}
		boolean separatorParsed = false;
		if (buf.charAt(currentPosition) == '2') {
			countBracket++;
			currentPosition++;
			return afterCloseBrakets();
		}
		else if (buf.charAt(currentPosition) == '5') {
			buf.delete(currentPosition, currentPosition + 1);
			separatorParsed = afterSeparator();
		}

		if (!separatorParsed) {
			throw new ExceptionAnalizer("Expecting { ),',',| } !");
		}
		else {
			return separatorParsed;
		}
	}

	/**
	 * Returns false at the end marker so the caller throws for a trailing separator such as "a,".
	 */
	private boolean afterSeparator() throws ExceptionAnalizer {
		if (buf.charAt(currentPosition) == '6') {
			return false;
		}
		boolean tokenParsed = false;
		boolean groupParsed = false;
		if (buf.charAt(currentPosition) == '3') {
			buf.delete(currentPosition, currentPosition + 1);
			tokenParsed = afterToken();
		}
		else if (buf.charAt(currentPosition) == '1') {
			// No deletion here: sRE removes the opening code itself.
			groupParsed = sRE();
		}
		if (!tokenParsed && !groupParsed) {
			throw new ExceptionAnalizer("Expecting { ( , Tag-name } !");
		}
		else {
			return true;
		}
	}
}
