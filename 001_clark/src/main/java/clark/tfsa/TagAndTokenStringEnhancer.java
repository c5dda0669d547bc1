package clark.tfsa;

import clark.fa.StringEnhancer;

/**
 * Enhancer for single strings that adds tag, token and character
 *  markers
 */
public class TagAndTokenStringEnhancer implements StringEnhancer
{
	 public String enhanceString(String s) throws Exception
	 {
		if (s.length() == 0)
		  return s;

		if (s.charAt(0) == '<' &&
		  s.charAt(s.length() - 1) == '>')
		  return '\u0001' +
			s.substring(1, s.length() - 1) + '\u0001';

		if ((s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') 
		  || (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\''))
		  return '\u0003' +
			s.substring(1, s.length() - 1) + '\u0003';

		if (s.equals("$$"))
			return "\u0005";

		if (s.length() != 1 && 
			s.charAt(0) == '$')
			return '\u0002' +
			s.substring(1, s.length()) + '\u0002';
			
		if (s.length() == 1 && s.charAt(0) == '^')
		{
		  return "\u0004";
		}

		if (s.charAt(0) < '\b')
		  return s;

		throw new Exception("If " + s + " is Token Category, put '$' in front of it!");  
	  }

}
