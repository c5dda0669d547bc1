package clark.fa.builder;

import java.io.IOException;
import java.io.Reader;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

/**
 * Lexer for the expressions read by RExpressionParser. The token text is what
 * BuildGrammarTreeANTLR turns into tree nodes:
 * <ul>
 * <li>"text" or 'text' - TOKEN / QUOTESC, a token value, kept with its double quotes; ^ escapes
 * inside are kept as written;</li>
 * <li>$name - TOKCAT, a token category; $$ alone is BORDER_ARC_SYMBOL;</li>
 * <li>&lt;name&gt; - ELEMENT, a tag name with its brackets; a '&lt;' that does not start a tag
 * name is LANGL and opens an element value closed by RANGL '&gt;';</li>
 * <li>the operators , - | ! * + ? ~ and the brackets ( ).</li>
 * </ul>
 * White space separates tokens and is skipped. The end of the input gives EOF.
 */
public class RExpressionLexer implements TokenStream, RExpressionParserTokenTypes {
	private String text;
	private int pos = 0;

	public RExpressionLexer(Reader input) {
		StringBuffer buff = new StringBuffer();
		try {
			char[] chunk = new char[1024];
			int read;
			while ((read = input.read(chunk)) != -1)
				buff.append(chunk, 0, read);
		} catch (IOException e) {
			// a StringReader does not fail; whatever was read is lexed
		}
		text = buff.toString();
	}

	public Token nextToken() throws TokenStreamException {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		if (pos >= text.length())
			return new CommonToken(Token.EOF_TYPE, "end of expression");

		int start = pos;
		char ch = text.charAt(pos++);
		switch (ch) {
		case ',': return token(CONCAT, ",");
		case '-': return token(MINUS, "-");
		case '|': return token(OR, "|");
		case '!': return token(AND, "!");
		case '*': return token(STAR, "*");
		case '+': return token(PLUS, "+");
		case '?': return token(QUES, "?");
		case '~': return token(NOT, "~");
		case '(': return token(LPAREN, "(");
		case ')': return token(RPAREN, ")");
		case '>': return token(RANGL, ">");
		case '"':
		case '\'': {
			String value = readQuoted(ch, start);
			// Both quote kinds are handed on with double quotes, the form the tree builder reads.
			return token(ch == '"' ? TOKEN : QUOTESC, '"' + value + '"');
		}
		case '$': {
			// "$$" is matched before any name is read, so "$$x" lexes as BORDER_ARC_SYMBOL
			// followed by x.
			if (pos < text.length() && text.charAt(pos) == '$') {
				pos++;
				return token(BORDER_ARC_SYMBOL, "$$");
			}
			String name = readName(false);
			if (name.length() == 0)
				throw error("Token category name expected after '$'", start);
			return token(TOKCAT, "$" + name);
		}
		case '<': {
			// If no complete name with a closing '>' follows, the scan is undone, so "<abc" yields
			// LANGL and then lexes "abc" again as separate input.
			int save = pos;
			String name = readName(true);
			if (name.length() > 0 && pos < text.length() && text.charAt(pos) == '>') {
				pos++;
				return token(ELEMENT, "<" + name + ">");
			}
			pos = save;
			return token(LANGL, "<");
		}
		default:
			// Rewinds so the error message can name the whole word that was written without '$' or
			// quotes.
			pos = start;
			String word = readName(false);
			// A character that cannot start a name is named alone in the message.
			if (word.length() == 0)
				pos++;
			throw error("If " + (word.length() == 0 ? String.valueOf(ch) : word)
					+ " is Token Category, put '$' in front of it, and quote token values", start);
		}
	}

	private Token token(int type, String value) {
		CommonToken token = new CommonToken(type, value);
		// The column is the index just past the token, counted from 0; after "(" at the start it
		// is 1.
		token.setColumn(pos);
		return token;
	}

	private TokenStreamException error(String message, int at) {
		// Reported positions count from 1, so the first character is position 1.
		return new TokenStreamException(message + "! (position " + (at + 1) + " of " + text + ")");
	}

	/**
	 * Reads up to the closing quote; ^ escapes the next character, so ^" does not close.
	 */
	private String readQuoted(char quote, int start) throws TokenStreamException {
		StringBuffer value = new StringBuffer();
		while (pos < text.length()) {
			char ch = text.charAt(pos++);
			if (ch == '^') {
				if (pos == text.length())
					throw error("\"^\" without symbol after it", pos - 1);
				// The caret is kept together with the escaped character, so ^" is stored as the
				// two characters ^".
				value.append(ch).append(text.charAt(pos++));
				continue;
			}
			if (ch == quote) {
				// "" is rejected, but "^"" is not, because the escape has already filled the
				// value.
				if (value.length() == 0)
					throw error("Empty atom", start);
				return value.toString();
			}
			value.append(ch);
		}
		throw error("Quotation not closed or symbol ^ is not escaped with \"^\"", start);
	}

	/**
	 * Reads a tag or category name: letters, digits, . _ : the wildcards % # @, variables &amp;X
	 * and ^ escapes. A '-' belongs only to tag names, where the closing '&gt;' ends the name; after
	 * a category it is the minus operator.
	 */
	private String readName(boolean tagName) {
		int start = pos;
		while (pos < text.length()) {
			char ch = text.charAt(pos);
			// A trailing '^' as the last character is not consumed and ends the name.
			if (ch == '^' && pos + 1 < text.length()) {
				pos += 2;
				continue;
			}
			if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '_' || ch == ':' || ch == '%'
					|| ch == '#' || ch == '@' || ch == '&' || (ch == '-' && tagName))
				pos++;
			else
				break;
		}
		return text.substring(start, pos);
	}
}
