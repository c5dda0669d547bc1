/*
 * Provides static string functions for the XPath library. str_eval evaluates an expression and
 * converts the result to a string. The other methods pad and align text, search with Double
 * positions truncated by intValue, and pick or count tokens. Tokens come either from
 * StringTokenizer or from named tokenizers and filters looked up in the Memory singleton. Shorter
 * overloads delegate to the full versions with default values: left alignment, a single-space
 * pattern, whitespace separators, or no filter.
 */
package clark.xpath.lib;

import clark.memory.Memory;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.TokeManager;
import clark.tokenizer.Tokenizer;
import clark.xpath.AtomicObject;
import clark.xpath.AxisObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;
import clark.xpath.StringFunctions;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class StringLib {

  // String Functions:
  
  public static String str_eval(String xpath, Node context) {
  	// A blank expression returns "" without being parsed.
  	if (xpath.trim().length() == 0) {
  		return "";
  	}

		try {
			// Just in case
			AxisObject.setUsesContext();
			// Parse
			AtomicObject res = MainXPath.processInternalXPath(xpath, context);
			
			// Convert
			Executor.toString(res);
			return (String)res.getTarget();
		}
		catch(Exception pe) {
			/* Just return "" */
		}
		return "";
  }
  
  public static String str_align(String target, String padding) {
  	return str_align(target, padding, "left");
  }
  
  public static String str_align(String target, String padding, String align) {
  	// An empty target gives the padding unchanged.
  	if (target.length() == 0) {
  		return padding;
  	}
  	// A target at least as long as the padding is cut to that length, so "abcdef" with "----"
  	// gives "abcd".
  	if (target.length() >= padding.length()) {
  		return target.substring(0, padding.length());
  	}
  	
		// Right alignment keeps the leading part of the padding: "ab" with "-----" gives "---ab".
		// The default left case gives "ab---".
		if (align.trim().equalsIgnoreCase("right")) {
			return padding.substring(0, padding.length() - target.length()) + target;
  	}
  	else if (align.trim().equalsIgnoreCase("center")) {
  		// Integer division sends the odd character to the right: "ab" in "-----" gives pos 1 and
  		// "-ab--".
  		int pos = (padding.length() - target.length())/ 2;
  		return padding.substring(0, pos) + target +
  					 padding.substring(pos + target.length());
  	}
  	else {
  		// Defaults to "left"
  		return target + padding.substring(target.length());
  	}
  }
  
  public static String str_concat(LinkedList nodes) {
  	return str_concat(nodes, null);
  }
  
  public static String str_concat(LinkedList nodes, String sep) {
  	if (nodes.size() == 0) {
  		return "";
  	}
  	
  	StringBuffer buf = new StringBuffer(100);
  	for (ListIterator it = nodes.listIterator(); it.hasNext(); ) {
  		buf.append(StringFunctions.getStringValue((Node)it.next()));
  		// The separator goes only between items and never after the last; a null separator adds
  		// nothing, so "a","b","c" with "," gives "a,b,c".
  		if (sep != null && it.hasNext()) {
  			buf.append(sep);
  		}
  	}
  	return buf.toString();
  }
  
  public static String str_padding(Double len) {
  	return str_padding(len, " ");
  }
  
  public static String str_padding(Double num, String pattern) {
  	// intValue truncates toward zero, and NaN becomes 0, which returns "".
  	int len = num.intValue();
  	if (pattern.length() == 0 || len <= 0) {
  		return "";
  	}
  	
  	StringBuffer buf = new StringBuffer(len);
  	int pattLen = pattern.length();
  	// Whole copies of the pattern are added while they fit, then a prefix fills the rest: length 5
  	// with "ab" gives "abab" plus "a", which is "ababa".
  	while (buf.length() + pattLen <= len) {
  		buf.append(pattern);
  	}
  	// Append the rest
  	if (buf.length() < len) {
  		buf.append(pattern.substring(0, len - buf.length()));
  	}
  	return buf.toString();
  }
  
  public static Double str_index_of(String source, String search) {
  	return new Double(source.indexOf(search));
  }
  
  public static Double str_index_of(String source, String search, Double pos) {
  	// A start outside 0 to length-1 returns -1 without searching.
  	if (source.length() <= pos.intValue() || pos.intValue() < 0) {
  		return new Double(-1);
  	}
  	return new Double(source.indexOf(search, pos.intValue()));
  }
  
  public static Double str_last_index_of(String source, String search) {
  	return new Double(source.lastIndexOf(search));
  }
  
  public static Double str_last_index_of(String source, String search, Double pos) {
  	if (pos.intValue() < 0) {
  		return new Double(-1);
  	}
  	// lastIndexOf searches backward from pos; a pos past the end searches the whole string.
  	return new Double(source.lastIndexOf(search, pos.intValue()));
  }
  
  public static Boolean str_region_matches(String s1, Double pos1d, 
  																					String s2, Double pos2d, Double lend,
  																					Boolean normal) {
  	int len = lend.intValue();
  	if (len <= 0) {
  		return new Boolean(false);
  	}
  	int pos1 = pos1d.intValue();
  	int pos2 = pos2d.intValue();
  	// The region of len characters from each position must fit inside both strings: for a
  	// 5-character s1 and len 3, pos1 may be at most 2. The normal flag is passed as ignoreCase.
  	if (s1.length() - len < pos1 ||
  		  s2.length() - len < pos2) {
  		return new Boolean(false);
  	}
  	return new Boolean(s1.regionMatches(normal.booleanValue(), pos1, s2, pos2, len));
  }

	public static String str_to_lower_case(String text) {
		return text.toLowerCase();
	}

  public static String str_to_upper_case(String text) {
  	return text.toUpperCase();
	}

	public static Boolean ends_with(String text, String suffix) {
		return new Boolean(text.endsWith(suffix));
	}

	public static Double str_count_tokens(String txt) {
		// The separators are space, CR, LF and tab; runs of separators count as one, so "a  b" has
		// 2 tokens.
		return str_count_tokens(txt, " \r\n\t");
	}
	
	public static Double str_count_tokens(String txt, String sepList) {
		StringTokenizer st = new StringTokenizer(txt, sepList);
	  return new Double(st.countTokens());
	}
	
  public static String str_token_at(String txt, Double pos) {
  	return str_token_at(txt, " \r\n\t", pos);
  }
  
  public static String str_token_at(String txt, String sepList, Double pos) {
  	// The NaN check matters because NaN.intValue() is 0, which would otherwise return the first
  	// token.
  	if (pos.isNaN()) {
  		return "";
  	}
  	int count = pos.intValue();
		StringTokenizer st = new StringTokenizer(txt, sepList);
		while(st.hasMoreTokens()) {
			// Positions are zero-based: "a b c" at 1 gives "b". A negative position never reaches
			// zero, so it gives "".
			if (count == 0) {
				return st.nextToken();
			}
			else {
				count--;
				st.nextToken();
			}
		}
		return "";
  }
  
  public static Double clark_count_tokens(String txt, String tokenizer) {
  	return clark_count_tokens(txt, tokenizer, null);
  }
  
  public static Double clark_count_tokens(String txt, String tokenizer,
  																					 String filter) {
  	// Get the tokenizer
  	Tokenizer toke = Memory.getMemory().getTokenizer(tokenizer);
  	// An unknown tokenizer name counts the text as a single token.
  	if (toke == null) {
  		return new Double(1);
  	}
  	ClarkFilter filt = null;
  	if (filter != null) {
  		filt = Memory.getMemory().getFilter(filter);
  	}

		LinkedList tokens = toke.tokenize(txt);

		// The check is on the filter itself, so an unknown filter name counts all the tokens.
		if (filt == null) {
			return new Double(tokens.size());
		}
		
		// Filter!
		for (ListIterator it = tokens.listIterator(); it.hasNext(); ) {
			// A token is dropped when the filter accepts its category.
			if (filt.filterToken(((Toke)it.next()).getCat())) {
				it.remove();
			}
		}
		// Return the left tokens :)
		return new Double(tokens.size());
  }
  
  public static String clark_token_at(String txt, Double pos, String tokenizer) {
  	return clark_token_at(txt, pos, tokenizer, null);
  }
  
  public static String clark_token_at(String txt, Double pos, String tokenizer,
  																						String filter) {
  	final int offs = pos.intValue();
  	// Get the tokenizer
  	Tokenizer toke = Memory.getMemory().getTokenizer(tokenizer);
  	if (toke == null) {
  		// With no tokenizer, the whole text is token 0 and every other position is "".
  		return (offs == 0) ? txt : "";
  	}
  	ClarkFilter filt = null;
  	if (filter != null) {
  		filt = Memory.getMemory().getFilter(filter);
  	}
  	
  	LinkedList tokens = toke.tokenize(txt);

  	/* Filter if necessary */
		if (filt != null) {
			for (ListIterator it = tokens.listIterator(); it.hasNext(); ) {
				if (filt.filterToken(((Toke)it.next()).getCat())) {
					it.remove();
				}
			}
		}
  	
  	/* Return the token or empty string
  	    if position is out of bounds */
  	return (offs >= 0 && offs < tokens.size()) ? ((Toke)tokens.get(offs)).getRealVal() : "";
  }
  
  /** Utility method only */
  public static String normalize(String txt, String tokenizer) {
  	Tokenizer toke = Memory.getMemory().getTokenizer(tokenizer);
  	if (toke == null) {
  		return txt;
  	}
		// Make sure we have a primitive, no object version
		if (!toke.isPrimitive()) {
			toke = toke.getPrimitive();
		}
		
		TokeManager toker = (TokeManager)toke;
		StringBuffer result = new StringBuffer(txt.length());
		for (int i = 0; i < txt.length(); i++) {
			// Each character's code is mapped by getNormCode and narrowed back to a char, so the
			// output is always as long as the input.
			result.append((char)toker.getNormCode(new Integer(txt.charAt(i))).intValue());
		}
		return result.toString();
  }
}
