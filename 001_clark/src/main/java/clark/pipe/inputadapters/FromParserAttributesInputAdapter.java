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
import java.util.StringTokenizer;

import org.w3c.dom.Document;

/**
 * Converts TagAnt of .tagged files to Clark format.
 * Tags are represented as attributes. Punctuation is represented as <br/>
 * <code>
 * 
 * <n tag="punct"> text </n> <br>
 * </code>
 * 
 *
 */
public class FromParserAttributesInputAdapter extends InputAdapter {
	
	/**
	 * Constructor.
	 *  
	 * @param currentPipe The corresponding pipe.
	 */
	public FromParserAttributesInputAdapter(ExecutePipe currentPipe) {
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
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// An opener whose label starts with punctuation, such as "(.", becomes <n tag="punct">
			// and the label is dropped.
			if (token.startsWith("(") && punctuation(token.substring(1))) {
				strBuilder.append('<');
				strBuilder.append("n tag=\"punct\">");
			} else if (token.startsWith("(")) {
				if (token.contains("$")) {

					// A "$" stays inside the attribute value, so "(NP$" becomes <n tag="NP$">.
					strBuilder.append("<n tag=\"" + token.substring(1) + "\">");
				} else {

					strBuilder.append("<n tag=\"" + token.substring(1) + "\">");

				}
			} else if (token.endsWith(")")) {
				// Every opener is an <n> element, so any closer ends with </n>; "dog)" becomes
				// "dog</n>". Each trailing ")" closes one <n>.
				int end = token.length();
				while (end > 0 && token.charAt(end - 1) == ')')
					end--;
				strBuilder.append(token.substring(0, end));
				for (int i = end; i < token.length(); i++)
					strBuilder.append("</n>");
			} else {
				// Plain words get one trailing space; "<root>" and "</root>" pass through here
				// too.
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
