package clark.pipe.inputadapters;

import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.dtd.dtdIO.DTDIOManager;
import clark.loader.XMLParser;
import clark.memory.DTDInfo;
import clark.pipe.ExecutePipe;
import clark.pipe.InputAdapter;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

/**
 * Converts TagAnt of .tagged files to Clark format.
 * Tags are preceded with "(" and used as tags. The ending of a tag is added with a ")" mark:<br/>
 * <code>
 * (x text-element <br/>
 * </code>
 * translates to <br/>
 * <code>
 * <x> text-element </x> <br>
 * </code>
 * 
 *
 */
public class FromParserInputAdapter extends InputAdapter {
	
	/**
	 * Constructor.
	 *  
	 * @param currentPipe The corresponding pipe.
	 */
	public FromParserInputAdapter(ExecutePipe currentPipe) {
		// The pipe is used later to record the DTD name found in the header.
		super(currentPipe);
	}

	/* (non-Javadoc)
	 * @see clark.pipe.InputAdapter#convertInputToDOM(java.lang.String)
	 */
	@Override
	public Document convertInputToDOM(String inputData) throws Exception {
		Document doc;
		
		doc = readDoc(inputData);
		return doc;
	}

	/**
	 * @param str String to check.
	 * @return True, if {@code str} is a piece of  punctuation; false otherwise.
	 */
	boolean punctuation(String str) {
		// Only the first character counts, so ".." and "--" are punctuation as well.
		if (str.startsWith(".") || str.startsWith(",") || str.startsWith(":")
				|| str.startsWith("!") || str.startsWith("#")
				|| str.startsWith("'") || str.startsWith(";")
				|| str.startsWith("-") || str.startsWith("`")) {
			return true;
		} else
			return false;
	}
	
	/**
	 * Parses text and builds a structure in Clark format.
	 *   
	 * @param inputData Input data as a string.
	 * @return DOM Tree (text in Clark format).
	 * @throws IOException
	 * @throws Exception
	 */
	Document readDoc(String inputData) throws IOException, Exception {
		StringBuilder strBuilder;

		// Root node for the document
		strBuilder = new StringBuilder();
		// The spaces around the added root tags make "<root>" and "</root>" separate tokens, so
		// they fall to the plain-word branch and pass through unchanged.
		strBuilder.append("<root> ");
		strBuilder.append(inputData);
		strBuilder.append(" </root>");

		String data = strBuilder.toString();

		// Convert the LATAs parser -format into valid XML -format
		StringTokenizer st = new StringTokenizer(data);
		strBuilder = new StringBuilder();
		// Open tag names are kept on a stack so each ")" closes the innermost open element. More
		// closers than openers would empty the stack and pop throws EmptyStackException.
		Stack<String> stack = new Stack<String>();

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.startsWith("(") && punctuation(token.substring(1))) {
				// Punctuation openers such as "(," push "punct", so their closer emits </punct>.
				stack.push("punct");
				strBuilder.append("<punct>");
			} else if (token.startsWith("(")) {
				if (token.contains("$")) {
					// The last character is taken to be the "$" and is cut off. "(NP$" becomes <NP
					// mod="$">, and "NP" is pushed so the closer is </NP>.
					token = token.substring(0, token.length() - 1);
					stack.push(token.substring(1));
					strBuilder.append("<" + token.substring(1) + " mod=\"$\"" + ">");
				} else {
					stack.push(token.substring(1));
					strBuilder.append("<" + token.substring(1) + ">");
				}
			} else if (token.endsWith(")")) {
				// "dog)" becomes "dog</NP>" when NP is the innermost open tag; each trailing
				// ")" is removed and closes one open element.
				int end = token.length();
				while (end > 0 && token.charAt(end - 1) == ')')
					end--;
				strBuilder.append(token.substring(0, end));
				for (int i = end; i < token.length(); i++)
					strBuilder.append("</" + stack.pop() + ">");
			} else {
				// Plain words get one trailing space.
				strBuilder.append(token + " ");
			}
		}
		data = strBuilder.toString();

		XMLParser parser = new XMLParser();

		Document resultDoc = DOMFactory.getEmptyDocument();

		Hashtable headInfo = new Hashtable();
		parser.parseHeader(data, headInfo);
		String docType = (String) headInfo.get("DOCTYPE");
		String dtdName = (String) headInfo.get("DTD");

		DTDInfo dtdInfo = null;
		// A DTD is loaded only when the header names one, and the pipe records that name first;
		// otherwise the text is parsed with a null DTD.
		if (dtdName != null) {
			getCurrentPipe().setDTDName(dtdName);
			DTDIOManager manager = new DTDIOManager();
			dtdInfo = manager.getDTD(dtdName);
		}

		DTD dtd = null;
		if (dtdInfo != null)
			dtd = dtdInfo.getDTD();

		parser.parse(resultDoc, data, dtd, 0);

		return resultDoc;
	}

}
