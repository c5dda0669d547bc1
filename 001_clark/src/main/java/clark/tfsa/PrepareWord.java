package clark.tfsa;

import clark.fa.execute.AbstractWord;
import clark.fa.execute.ElementValueWord;
import clark.fa.execute.ElementWord;
import clark.fa.execute.SkipedWord;
import clark.memory.Memory;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.NOTokenizer;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.StringFunctions;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Turns document content into the words that the grammar automata read: a text node gives its
 * tokens, an element child an ElementWord, or an ElementValueWord when its values are asked for
 * (element values), and comments and processing instructions a SkipedWord. Tokens remember the
 * text node they come from, so MarkResult can find them in the document again.
 */
public class PrepareWord {

	/** the text node each token was read from */
	private static final Map<AbstractWord, Text> SOURCES = Collections.synchronizedMap(new WeakHashMap<AbstractWord, Text>());

	/**
	 * The words of node: the tokens of a text node, or the words of the children of an element.
	 * A null tokenizer stands for the tokenizers the DTD gives to the elements; efdata is the
	 * element values, as SettingsInfo.getEFData or getCompiledEFData give them.
	 */
	public static AbstractWord[] prepareWord(String dtdName, Node node, Tokenizer tm, ClarkFilter fm,
			boolean normalize, LinkedList[] efdata) {
		LinkedList words = new LinkedList();
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			Node parent = node.getParentNode();
			addText(words, (Text) node, tokenizerFor(tm, dtdName, parent == null ? null : parent.getNodeName()), fm,
					normalize);
		} else {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				addChild(words, child, dtdName, node, tm, fm, normalize, efdata);
		}
		return listToAbstractWordArray(words);
	}

	private static void addChild(LinkedList words, Node child, String dtdName, Node parent, Tokenizer tm,
			ClarkFilter fm, boolean normalize, LinkedList[] efdata) {
		switch (child.getNodeType()) {
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			addText(words, (Text) child, tokenizerFor(tm, dtdName, parent.getNodeName()), fm, normalize);
			break;
		case Node.ELEMENT_NODE: {
			AbstractWord w = elementValue(child, dtdName, tm, fm, normalize, efdata);
			if (w == null) {
				w = new ElementWord(child);
				if (fm != null)
					w.setFilterMode(fm.filterElement(child));
			}
			words.add(w);
			break;
		}
		default:
			words.add(new SkipedWord(child));
		}
	}

	/**
	 * The ElementValueWord of an element listed in the element values, or (with the DTD
	 * tokenizers) of an element the DTD gives values; null for any other element.
	 */
	private static AbstractWord elementValue(Node element, String dtdName, Tokenizer tm, ClarkFilter fm,
			boolean normalize, LinkedList[] efdata) {
		LinkedList trees = null;
		LinkedList tokenizers = null;
		int index = efdata == null || efdata.length < 3 ? -1 : efdata[0].indexOf(element.getNodeName());
		try {
			if (index != -1) {
				if (efdata.length >= 5 && efdata[3].size() > index) {
					trees = (LinkedList) efdata[3].get(index);
					tokenizers = (LinkedList) efdata[4].get(index);
				} else {
					LinkedList keys = (LinkedList) efdata[1].get(index);
					trees = clark.sort.SortChild.compileTrees(keys);
					tokenizers = new LinkedList();
					boolean useGrammar = ((Boolean) efdata[2].get(index)).booleanValue();
					for (int k = 0; k < keys.size(); k++) {
						clark.sort.keys.GrammarKey key = (clark.sort.keys.GrammarKey) keys.get(k);
						tokenizers.add(new Object[] { useGrammar ? tm : Memory.getMemory().getTokenizer(key.getTokenizer()),
								Boolean.valueOf(useGrammar ? normalize : key.getNormalize()) });
					}
				}
			} else if (tm == null && dtdName != null
					&& Memory.getMemory().getDTDElementToolSettings(dtdName, element.getNodeName())) {
				trees = Memory.getMemory().getDTDElementXPathParsedTree(dtdName, element.getNodeName());
			}
		} catch (Exception e) {
			return null;
		}
		if (trees == null)
			return null;

		AbstractWord[][] content = new AbstractWord[trees.size()][];
		for (int k = 0; k < trees.size(); k++) {
			Tokenizer keyTm = null;
			boolean keyNorm = normalize;
			if (tokenizers != null && k < tokenizers.size()) {
				Object[] t = (Object[]) tokenizers.get(k);
				keyTm = (Tokenizer) t[0];
				keyNorm = ((Boolean) t[1]).booleanValue();
			}
			if (keyTm == null)
				keyTm = tokenizerFor(tm, dtdName, element.getNodeName());
			String value;
			try {
				value = StringFunctions.getString(MainXPath.executeCanonical((GeneralNode) trees.get(k), element));
			} catch (Exception e) {
				value = "";
			}
			LinkedList tokens = new LinkedList();
			if (value.length() > 0)
				prepareText(tokens, value, keyTm, fm, keyNorm);
			content[k] = listToAbstractWordArray(tokens);
		}
		ElementValueWord w = new ElementValueWord(element, content);
		if (fm != null)
			w.filterContent(fm);
		return w;
	}

	/**
	 * The tokenizer to use in an element: the given one, or else the one the DTD gives the
	 * element, or else none (the whole text one token).
	 */
	private static Tokenizer tokenizerFor(Tokenizer tm, String dtdName, String elementName) {
		if (tm != null)
			return tm;
		if (dtdName != null && elementName != null) {
			try {
				Tokenizer t = Memory.getMemory().getDTDTokenizerForElement(dtdName, elementName);
				if (t != null)
					return t;
			} catch (Exception e) {
				// no DTD in memory
			}
		}
		return new NOTokenizer();
	}

	private static void addText(LinkedList words, Text text, Tokenizer tm, ClarkFilter fm, boolean normalize) {
		int first = words.size();
		prepareText(words, text.getData(), tm, fm, normalize);
		for (int i = first; i < words.size(); i++)
			SOURCES.put((AbstractWord) words.get(i), text);
	}

	/**
	 * Adds the tokens of text to result; tokens of a category the filter names are marked as
	 * filtered. Blank text gives no token.
	 */
	public static void prepareText(LinkedList result, String text, Tokenizer tm, ClarkFilter fm, boolean normalize) {
		if (text == null || text.trim().length() == 0)
			return;
		if (tm == null)
			tm = new NOTokenizer();
		LinkedList<Toke> tokens = normalize ? tm.tokenizeNorm(text) : tm.tokenize(text);
		if (tokens == null)
			return;
		for (Toke t : tokens) {
			if (fm != null)
				t.setFilterMode(fm.filterToken(t.getCat()));
			result.add(t);
		}
	}

	/**
	 * The text node a token was read from, or null.
	 */
	static Text getSource(AbstractWord word) {
		return SOURCES.get(word);
	}

	/**
	 * The tokens in words that were read from text are found in into from now on.
	 */
	static void moveSources(LinkedList words, Text text, Text into) {
		for (Object w : words)
			if (SOURCES.get(w) == text)
				SOURCES.put((AbstractWord) w, into);
	}

	/**
	 * The words for the next grammar of a group, from the list of words the previous grammar
	 * left (the words it marked are elements now). When the next grammar reads tokens otherwise
	 * (another tokenizer, filter or normalizing) the content of parent is read again; else the
	 * list is kept, with the element values that differ (those not in sameEFData) made again.
	 */
	public static AbstractWord[] regenWord(LinkedList list, String dtdName, Tokenizer tm, ClarkFilter fm,
			boolean normalize, Node parent, LinkedList[] efdata, LinkedList sameEFData, Tokenizer oldTm,
			ClarkFilter oldFm, boolean oldNormalize) {
		boolean sameTokenizer = tm == oldTm
				|| (tm != null && oldTm != null && tm.getName() != null && tm.getName().equals(oldTm.getName()));
		if (!sameTokenizer || normalize != oldNormalize || fm != oldFm)
			return prepareWord(dtdName, parent, tm, fm, normalize, efdata);

		LinkedList words = new LinkedList();
		for (int i = 0; i < list.size(); i++) {
			AbstractWord w = (AbstractWord) list.get(i);
			if (w instanceof ElementWord || w instanceof ElementValueWord) {
				Node node = (Node) w.getWord();
				boolean same = sameEFData != null && sameEFData.contains(node.getNodeName());
				boolean listed = efdata != null && efdata[0].indexOf(node.getNodeName()) != -1;
				if ((w instanceof ElementValueWord && !same) || (w instanceof ElementWord && listed)) {
					addChild(words, node, dtdName, parent, tm, fm, normalize, efdata);
					continue;
				}
			}
			words.add(w);
		}
		return listToAbstractWordArray(words);
	}

	public static AbstractWord[] listToAbstractWordArray(LinkedList list) {
		AbstractWord[] word = new AbstractWord[list.size()];
		for (int i = 0; i < word.length; i++)
			word[i] = (AbstractWord) list.get(i);
		return word;
	}
}
