package clark.tfsa;

import clark.dom.impl.DOMFactory;
import clark.memory.Memory;
import clark.sort.keys.GrammarKey;

import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes grammars and grammar queries as DOM.
 * <p>
 * A grammar (grammars.dtd):
 * <pre>
 * &lt;grammar name="..." leftToRight="y|n"&gt;
 *   &lt;rule&gt;&lt;left&gt;..&lt;/left&gt;&lt;body&gt;..&lt;/body&gt;&lt;right&gt;..&lt;/right&gt;&lt;markup&gt;..&lt;/markup&gt;&lt;comment&gt;..&lt;/comment&gt;&lt;/rule&gt;*
 *   &lt;variable name="A" match="longest|shortest"&gt;&lt;positive&gt;..&lt;/positive&gt;* &lt;negative&gt;..&lt;/negative&gt;*&lt;/variable&gt;*
 * &lt;/grammar&gt;
 * </pre>
 * A grammar query (grammarquery.dtd): the root grammarquery with the attributes match_body,
 * match_left, match_right (longest|shortest), backtracking_context (true|false), normalize
 * (yes|no) and undo (yes|no), and the children xpath, grammar (corpus and grammar name),
 * tokenizer, filter and ElValues.
 * <p>
 * Element values (ElValues): element children with a name and useGrammarTokenizer (yes|no)
 * attribute, holding key children (the XPath of a value, with its tokenizer and normalize
 * attributes).
 */
public class TFSAIO {

	/**
	 * Column order of the rule data: saveTFSAData and readTFSAData both index the data columns by
	 * this array, so reordering it changes what a stored grammar means.
	 */
	private static final String[] RULE_PARTS = { "left", "body", "right", "markup", "comment" };

	/**
	 * The DOM of a grammar: data holds the rule columns (left context, body, right context,
	 * return markup and, when present, comments), variables the names, positive values,
	 * negative values and longest-match flags.
	 */
	public static Element saveTFSAData(String name, LinkedList[] data, Vector[] variables, boolean leftToRight) {
		Document doc = DOMFactory.getEmptyDocument(null);
		Element root = doc.createElement("grammar");
		doc.appendChild(root);
		if (name != null)
			root.setAttribute("name", name);
		root.setAttribute("leftToRight", leftToRight ? "y" : "n");
		// Rows are counted by the first column. A shorter column gives empty parts for the missing
		// rows, and entries past data[0].size() in longer columns are not written.
		for (int row = 0; row < data[0].size(); row++) {
			Element rule = doc.createElement("rule");
			// With fewer than five columns, such as no comments column, only those parts are
			// written.
			for (int col = 0; col < RULE_PARTS.length && col < data.length; col++) {
				Element part = doc.createElement(RULE_PARTS[col]);
				Object value = row < data[col].size() ? data[col].get(row) : null;
				// Null and empty values both become an empty element, and both read back as "".
				if (value != null && value.toString().length() > 0)
					part.appendChild(doc.createTextNode(value.toString()));
				rule.appendChild(part);
			}
			root.appendChild(rule);
		}
		// The four vectors are parallel and indexed together: names, positive lists, negative
		// lists and Boolean longest flags.
		for (int i = 0; i < variables[0].size(); i++) {
			Element var = doc.createElement("variable");
			var.setAttribute("name", (String) variables[0].get(i));
			var.setAttribute("match", ((Boolean) variables[3].get(i)).booleanValue() ? "longest" : "shortest");
			appendValues(doc, var, "positive", (LinkedList) variables[1].get(i));
			appendValues(doc, var, "negative", (LinkedList) variables[2].get(i));
			root.appendChild(var);
		}
		return root;
	}

	private static void appendValues(Document doc, Element var, String tag, LinkedList values) {
		for (int i = 0; i < values.size(); i++) {
			Element value = doc.createElement(tag);
			value.appendChild(doc.createTextNode((String) values.get(i)));
			var.appendChild(value);
		}
	}

	/**
	 * Fills the rule columns and variables of a grammar from its DOM (the reverse of
	 * saveTFSAData).
	 */
	public static void readTFSAData(Element root, LinkedList[] data, Vector[] variables) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (n.getNodeName().equals("rule")) {
				for (int col = 0; col < data.length && col < RULE_PARTS.length; col++) {
					Element part = child((Element) n, RULE_PARTS[col]);
					// A missing part reads as "", so every column gets one entry per rule and the
					// columns stay aligned by row.
					data[col].add(part == null ? "" : part.getTextContent());
				}
			} else if (n.getNodeName().equals("variable")) {
				Element var = (Element) n;
				LinkedList pos = new LinkedList();
				LinkedList neg = new LinkedList();
				for (Node v = var.getFirstChild(); v != null; v = v.getNextSibling()) {
					// Text and other non-element nodes never match these names, so no node type
					// check is needed.
					if (v.getNodeName().equals("positive"))
						pos.add(v.getTextContent());
					else if (v.getNodeName().equals("negative"))
						neg.add(v.getTextContent());
				}
				variables[0].add(var.getAttribute("name"));
				variables[1].add(pos);
				variables[2].add(neg);
				// Anything but "shortest", including a missing attribute, counts as longest.
				variables[3].add(Boolean.valueOf(!var.getAttribute("match").equals("shortest")));
			}
		}
	}

	/**
	 * Only direct children are searched, and the first one with that name wins.
	 */
	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				return (Element) n;
		return null;
	}

	private static String childText(Element parent, String name) {
		Element el = child(parent, name);
		// The text is trimmed. An empty element gives "", an absent one null.
		return el == null ? null : el.getTextContent().trim();
	}

	/**
	 * The query element for the settings (the reverse of readQueryFromDom).
	 */
	public static Element writeQueryToDom(Document doc, String xpath, String grammar, String tokenizer,
			String filter, boolean normalize, boolean[] longest, boolean backtrackingContext, boolean undo,
			LinkedList[] efdata) {
		Element root = doc.createElement("grammarquery");
		// Index 0 of longest is the body, 1 the left context and 2 the right context.
		root.setAttribute("match_body", longest[0] ? "longest" : "shortest");
		root.setAttribute("match_left", longest[1] ? "longest" : "shortest");
		root.setAttribute("match_right", longest[2] ? "longest" : "shortest");
		root.setAttribute("backtracking_context", backtrackingContext ? "true" : "false");
		root.setAttribute("normalize", normalize ? "yes" : "no");
		root.setAttribute("undo", undo ? "yes" : "no");
		appendText(doc, root, "xpath", xpath);
		appendText(doc, root, "grammar", grammar);
		appendText(doc, root, "tokenizer", tokenizer);
		appendText(doc, root, "filter", filter);
		// ElValues is written only when there is at least one element name row.
		if (efdata != null && efdata[0].size() > 0)
			root.appendChild(convertElValuesToDOM(efdata, doc));
		return root;
	}

	private static void appendText(Document doc, Element root, String tag, String text) {
		// A null text still writes an empty element, which reads back as "" rather than leaving
		// the setting unchanged.
		Element el = doc.createElement(tag);
		if (text != null)
			el.appendChild(doc.createTextNode(text));
		root.appendChild(el);
	}

	/**
	 * Reads a grammar query into info. When loadGrammar is set the compiled automata of the
	 * named grammar are loaded too.
	 */
	public static void readQueryFromDom(Element root, SettingsInfo info, boolean loadGrammar) throws Exception {
		String value = childText(root, "xpath");
		if (value != null)
			info.setXPath(value);
		value = childText(root, "grammar");
		if (value != null)
			info.setGrammarName(value);
		Element tokenizer = child(root, "tokenizer");
		// A blank tokenizer keeps whatever tokenizer info already has.
		if (tokenizer != null && tokenizer.getTextContent().trim().length() > 0)
			info.setTokenizer(tokenizer.getTextContent().trim());
		value = childText(root, "filter");
		if (value != null && value.length() > 0)
			info.setFilter(value);
		// Normalizing is on when either the root attribute or the tokenizer's norm attribute is
		// "yes".
		info.setNormalize(root.getAttribute("normalize").equals("yes")
				|| (tokenizer != null && tokenizer.getAttribute("norm").equals("yes")));
		// Undo defaults to on; only an explicit "no" turns it off.
		info.setUndo(!root.getAttribute("undo").equals("no"));
		info.setMatch(matchCode(root.getAttribute("match_body")));
		// getBools()[0] is the left context and [1] the right. Unlike the body, these are longest
		// only when the attribute says so explicitly.
		info.getBools()[0] = root.getAttribute("match_left").equals("longest");
		info.getBools()[1] = root.getAttribute("match_right").equals("longest");
		info.setBacktrackingContext(root.getAttribute("backtracking_context").equals("true"));

		Element elValues = child(root, "ElValues");
		if (elValues != null) {
			// Element values are added to info's lists. A missing tokenizer throws only after all
			// of them were read, and before the grammar is loaded.
			String warning = readElValues(elValues, info.getEFData(), true);
			if (warning != null)
				throw new Exception(warning);
		}
		if (loadGrammar && info.getGrammarName() != null && info.getGrammarName().length() > 0)
			info.loadGrammar();
	}

	/**
	 * "shortest" gives 1, "all" gives 2, and "longest" or a missing attribute gives 0.
	 */
	private static int matchCode(String match) {
		if (match.equals("shortest"))
			return 1;
		if (match.equals("all"))
			return 2;
		return 0;
	}

	/**
	 * The DOM of element values: efdata holds the element names, their key lists (GrammarKey)
	 * and the flags for using the tokenizer of the grammar.
	 */
	public static Element convertElValuesToDOM(LinkedList[] efdata, Document doc) {
		Element root = doc.createElement("ElValues");
		// efdata holds three parallel lists: names, key lists and Boolean flags.
		for (int i = 0; i < efdata[0].size(); i++) {
			String name = (String) efdata[0].get(i);
			// A row with a blank name is skipped together with its keys and flag, so writing and
			// reading back drops it.
			if (name == null || name.trim().length() == 0)
				continue;
			Element el = doc.createElement("element");
			el.setAttribute("name", name.trim());
			el.setAttribute("useGrammarTokenizer", ((Boolean) efdata[2].get(i)).booleanValue() ? "yes" : "no");
			LinkedList keys = (LinkedList) efdata[1].get(i);
			for (int k = 0; k < keys.size(); k++) {
				GrammarKey key = (GrammarKey) keys.get(k);
				Element keyEl = doc.createElement("key");
				// A null tokenizer is written as the same marker that readElValues uses for a
				// missing attribute.
				keyEl.setAttribute("tokenizer", key.getTokenizer() == null ? "[NoTokenizer]" : key.getTokenizer());
				keyEl.setAttribute("normalize", key.getNormalize() ? "yes" : "no");
				keyEl.appendChild(doc.createTextNode(key.getKey()));
				el.appendChild(keyEl);
			}
			root.appendChild(el);
		}
		return root;
	}

	/**
	 * Adds the element values of root to efdata. Returns a message naming the tokenizers that
	 * are not in the system, or null; when check is not set those are not looked for.
	 */
	public static String readElValues(Node root, LinkedList[] efdata, boolean check) throws Exception {
		StringBuffer warnings = new StringBuffer();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("element"))
				continue;
			Element el = (Element) n;
			String name = el.getAttribute("name");
			// This throws on the first nameless element; elements already added stay in efdata.
			if (name.length() == 0)
				throw new Exception("Element value without an element name!");
			LinkedList keys = new LinkedList();
			for (Node k = el.getFirstChild(); k != null; k = k.getNextSibling()) {
				if (k.getNodeType() != Node.ELEMENT_NODE || !k.getNodeName().equals("key"))
					continue;
				Element keyEl = (Element) k;
				String tokenizer = keyEl.getAttribute("tokenizer");
				if (tokenizer.length() == 0)
					tokenizer = "[NoTokenizer]";
				// "[DTDTokenizer]" is not looked up in memory.
				if (check && !tokenizer.equals("[DTDTokenizer]") && Memory.getMemory().getTokenizer(tokenizer) == null)
					warnings.append("<!> Element value '" + name + "': tokenizer '" + tokenizer
							+ "' was not found in the system.\n");
				keys.add(new GrammarKey(keyEl.getTextContent().trim(), keyEl.getAttribute("normalize").equals("yes"),
						tokenizer));
			}
			// The three lists grow together, so their indexes stay aligned.
			efdata[0].add(name);
			efdata[1].add(keys);
			// The grammar tokenizer is used unless the attribute is exactly "no".
			efdata[2].add(Boolean.valueOf(!el.getAttribute("useGrammarTokenizer").equals("no")));
		}
		// Warnings are collected rather than thrown, so every element is still read.
		return warnings.length() == 0 ? null : warnings.toString();
	}
}
