package clark.pipe.inputadapters;

import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.dtd.dtdIO.DTDIOManager;
import clark.loader.XMLParser;
import clark.memory.DTDInfo;
import clark.pipe.ExecutePipe;
import clark.pipe.InputAdapter;
import clark.xpath.MainXPath;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts output from the Morphological Analyzer into Clark format.
 * 
 *
 */
public class FromTaggerImprovedInputAdapter extends InputAdapter {

	/**
	 * Constructor.
	 * 
	 * @param currentPipe The corresponding pipe.
	 */
	public FromTaggerImprovedInputAdapter(ExecutePipe currentPipe) {
		// The pipe supplies "-userParam" and records any DTD name found in the corpus file.
		super(currentPipe);
	}

	/**
	 * Uses a morphologically analyzed dump of the whole corpus
	 * (that was provided as "extra" parameter by the java sub-process interface).
	 * Matches the morphological information for each of the corresponding words
	 * in the tokenized file.
	 * 
	 * @param inputData Input data as a string.
	 * @return DOM Tree (text in Clark format).
	 */
	@Override
	public Document convertInputToDOM(String inputData) throws Exception {
		// Read the corpus first
		String tempInputFile = (String) getCurrentPipe().getParams().get(
				"-userParam");

		Document xmlDoc = null;
		// A missing "-userParam" falls back to a relative file name, which is resolved against the
		// working directory.
		if (tempInputFile != null)
			xmlDoc = readDocFromFile(tempInputFile);
		else {
			System.err.println("WARNING: -userParam not specified! Using the default 'glossary-tokenized.xml'."); // TODO : Maybe throw exception?
			xmlDoc = readDocFromFile("glossary-tokenized.xml");
		}

		// Assume a 1-to-1 map between tokenized.xml and
		// tagger's output format
		StringTokenizer st = new StringTokenizer(inputData);

		// Only tok elements that carry a class attribute take part in the alignment.
		List<Node> xpathRes = MainXPath.processXPath("//tok[@class]", xmlDoc
				.getDocumentElement());

		// The tagger output must hold exactly one whitespace-separated token per tok node, in the
		// same order. Non-"latas" nodes use up a token without being tagged.
		for (Node node : xpathRes) {
			if (!node.getAttributes().getNamedItem("class").getNodeValue()
					.equals("latas")) {
				st.nextToken();
				continue;
			}

			// When the tagger output runs out, the remaining nodes are left without ctag.
			if (!st.hasMoreTokens())
				break;

			String currTokInfo = st.nextToken();
			// Tokens are split at the first "/": "dog/NN" gives word "dog" and ctag "NN", and
			// "a/b/c" gives "a" and "b/c". A token without "/" makes substring(0, -1) throw.
			String currWord = currTokInfo.substring(0, currTokInfo.indexOf('/'));
			String currMorphInfo = currTokInfo.substring(
					currTokInfo.indexOf('/') + 1,
					currTokInfo.length());

			// ctag is set only on an exact text match. A mismatch still uses up the token, so
			// later tokens stay paired with later nodes. Each matched node needs a child node.
			if (node.getFirstChild().getNodeValue().equals(currWord))
				((Element)node).setAttribute("ctag", currMorphInfo);

		}

		return xmlDoc;
	}
	
	/**
	 * Parses text and builds a DOM structure.
	 * 
	 * @param fileName Name of the file containing the input text.
	 * @return DOM Tree.
	 */
	Document readDocFromFile(String fileName) throws IOException, Exception {
		// FileReader decodes with the default charset. The reader is closed in finally even if a
		// read throws.
		BufferedReader buffer = new BufferedReader(new FileReader(fileName));

		StringBuilder strBuilder = new StringBuilder();

		try {
			// The file is read in 1000-char chunks while the reader reports ready.
			while (buffer.ready()) {
				char[] cbuf = new char[1000];
				int bytesRead = buffer.read(cbuf);
				strBuilder.append(cbuf, 0, bytesRead);
			}
		} finally {
			buffer.close();
		}

		String data = strBuilder.toString();
		XMLParser parser = new XMLParser();

		Document resultDoc = DOMFactory.getEmptyDocument();

		Hashtable headInfo = new Hashtable();
		parser.parseHeader(data, headInfo);
		String docType = (String) headInfo.get("DOCTYPE");
		String dtdName = (String) headInfo.get("DTD");

		DTDInfo dtdInfo = null;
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
