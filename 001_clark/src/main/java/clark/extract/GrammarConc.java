package clark.extract;

import clark.common.ClarkRuntime;
import clark.fa.execute.AbstractWord;
import clark.memory.Memory;
import clark.tfsa.MarkResult;
import clark.tfsa.PrepareWord;
import clark.tfsa.ReturnResult;
import clark.tfsa.SelectRange;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TripleFSAEngine;

import java.util.Scanner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * GrammarConc
 * 
 * Class for producing concordances from parse trees based on regular tfsa
 * expressions
 */

public class GrammarConc {
	/**
	 * 
	 * @param processor   creates the concordance elements
	 * @param info        the settings information for this tfsa morphosyntax
	 * @param restInfo    the restriction
	 * @param doc         the result document to place the result in
	 * @param oldDTDName  the old DTD (independent of the transformation)
	 * @param dtdName     the name of the DTD for display and search
	 * @param number      the number of previous hits
	 * @param parent      the node whose words are searched
	 * @param root        the root element of the result to place
	 * @param realParent  the node from which the context is expanded
	 * @param contextSize the number of context words, or -1 to keep the context
	 *                    as found
	 * @return the running number of hits
	 */
	public static int applyTFSA(ConcordanceProcessor processor, SettingsInfo info, SettingsInfo restInfo, Document doc,
			String oldDTDName, String dtdName, int number, Node parent, Element root, Node realParent, int contextSize) {
		AbstractWord[] word = PrepareWord.prepareWord(oldDTDName, parent,
				Memory.getMemory().getTokenizer(info.getTokenizer()), Memory.getMemory().getFilter(info.getFilter()),
				info.isNormalizing(), info.getCompiledEFData());
		String tagName;
		int i, length;
		// One-element arrays serve as out-parameters. tripleMatch writes the end index of its
		// match into slot 0.
		int[] restrictions = new int[1];
		int[] matches = new int[1];
		int lindex, start, lasti;
		lindex = 0;
		tagName = null;
		TripleFSAEngine restEngine = null;
		if (restInfo != null)
			restEngine = new TripleFSAEngine(restInfo.getMatchMode(), restInfo.getMatch(), restInfo.getBools()[0],
					restInfo.getBools()[1], restInfo.getFas());
		TripleFSAEngine engine = new TripleFSAEngine(info.getMatchMode(), info.getMatch(), info.getBools()[0],
				info.getBools()[1], info.getFas());
		while (lindex < word.length) {
			ClarkRuntime.checkStop();
			i = start = 0; // START IS 0
			lasti = 0; // LASTI IS 0
			length = word.length; // LENGTH IS THE NUMBER OF ALL WORDS
			if (restInfo != null) {
				tagName = restEngine.tripleMatch(word, lindex, start, length, restrictions);
				// No restricted span starts here, or the span is empty because it ends at lindex.
				// Try the next word.
				if (tagName == null || restrictions[0] == lindex) {
					lindex++;
					continue;
				}
				start = lindex;
				i = lindex;
				lasti = lindex;
				// The inner search is confined to the restricted span from lindex up to
				// restrictions[0].
				length = restrictions[0];
			}
			// The outer range covers the whole search window. LC runs from its start to the hit,
			// and RC from the hit to its end.
			SelectRange outerRange = MarkResult.getIndexes(word, start, length, parent, null);
			while (i < length) {
				ClarkRuntime.checkStop();
				tagName = engine.tripleMatch(word, i, start, length, matches);
				// A match ending where it starts (matches[0] == i) has zero length. It is skipped
				// like a miss so that i always advances.
				if (tagName == null || i == matches[0])
					i++;
				else { // WE FOUND A MATCH/ACCEPTANCE STATE IRRESPECTIVE OF WHETHER THERE IS A RESTRICTION
						// OR NOT (meaning irrespective of whether the restEngine tag is null or not)
					SelectRange innerRange = MarkResult.getIndexes(word, i, matches[0], parent, null); 
					// get the inner range, that is, the concordance
					Node concordance = processor.createConcordanceElement(number);
					lasti = start;
					Element leftContext = doc.createElement("LC"); // create L,C, and R elements
					// create the LC
					leftContext.appendChild(ReturnResult.cloneDataInRange(doc, outerRange.getNode1(),
							outerRange.getPos1(), innerRange.getNode1(), innerRange.getPos1())); // THE LC
					// resize them
					int currentSize = 0;
					// -1 keeps the contexts as found. Otherwise each side is cut or padded toward
					// contextSize words.
					if (contextSize != -1) {
						currentSize = getSize(leftContext); // GET THE WORD COUNT OF THE LEFT CONTEXT
						if (currentSize > contextSize)
							reduceLC(doc, leftContext, currentSize, contextSize);
						else if (currentSize < contextSize)
							expandLC(doc, realParent, leftContext, currentSize, contextSize);
					}
					leftContext.normalize();
					concordance.appendChild(leftContext);
					Element inner = doc.createElement("I"); // the result is stored in I
					Node fragment = null; // fragment is the matched item
					try {
						fragment = ReturnResult.getSurroundingFragment(doc, tagName, // Tagname is the internal
																						// acceptance state
								Memory.getMemory().getDTD(dtdName),
								word, // this is the sentence
								i, matches[0], innerRange);
					} catch (Exception exc) {
						if (exc instanceof RuntimeException)
							throw (RuntimeException) exc;
						throw new RuntimeException(exc);
					}
					// Scanning resumes at the match end, so hits never overlap.
					i = matches[0];
					inner.appendChild(fragment);
					inner.normalize();
					concordance.appendChild(inner); // I
					Element rightContext = doc.createElement("RC");
					rightContext.appendChild(ReturnResult.cloneDataInRange(doc, innerRange.getNode2(),
							innerRange.getPos2(), outerRange.getNode2(), outerRange.getPos2())); // RC
					// resize them
					if (contextSize != -1) {
						currentSize = getSize(rightContext); // GET THE WORD COUNT OF THE RIGHT CONTEXT
						if (currentSize > contextSize)
							reduceRC(doc, rightContext, contextSize);
						else if (currentSize < contextSize)
							expandRC(doc, realParent, rightContext, currentSize, contextSize);
					}
					rightContext.normalize();
					concordance.appendChild(rightContext);
					root.appendChild(concordance);
					number++;
				}
			}
			// Without a restriction, the whole sentence was searched in one pass. Otherwise the
			// next span search starts where this span ends.
			if (restInfo == null)
				return number;
			else
				lindex = restrictions[0] <= lindex ? lindex + 1 : restrictions[0];
		}
		return number;
	}

	/**
	 * Keeps the last conSize words, flattened to plain text. For example, 8 words with conSize 3
	 * keeps tokens 5 to 7.
	 */
	private static void reduceLC(Document doc, Node context, int currentSize, int conSize) {
		// we reduce by selecting from the right conSize elements
		String content = selectRelevant(context.getTextContent(), currentSize - conSize, currentSize);
		context.replaceChild(doc.createTextNode(content), context.getFirstChild());
	}

	/**
	 * Keeps the first conSize words, flattened to plain text.
	 */
	private static void reduceRC(Document doc, Node context, int conSize) {
		// we reduce by selecting from the left conSize elements
		String content = selectRelevant(context.getTextContent(), 0, conSize);
		context.replaceChild(doc.createTextNode(content), context.getFirstChild());
	}

	/**
	 * Counts whitespace-separated tokens, the same unit selectRelevant uses.
	 */
	private static int getSize(Node context) {
		// return the number of items contained in the given context
		Scanner contextScan = new Scanner(context.getTextContent()); // CUT THE WHOLE FRAGMENT INTO WORDS
		int size = 0;
		while (contextScan.hasNext()) {
			contextScan.next();
			size++;
		}
		return size;
	}

	private static void expandRC(Document doc, Node realParent, Node context, int currentSize, int conSize) {
		// we expand recursively in the right
		int expSize = 0;
		// get the expansion node
		Node expansion = getNext(realParent);
		if (expansion != null) {
			// place contextBreak first
			Element cb = doc.createElement("CB");
			// CB marks each boundary crossed and is typed by the name of the expansion text's
			// parent.
			cb.setAttribute("type", expansion.getParentNode().getNodeName());
			expSize = getSize(expansion);
			// For example, with conSize 5 and currentSize 2, a 2-word node is appended whole and
			// expansion continues from it. A 6-word node contributes only its first 3 words and
			// ends expansion.
			if (currentSize + expSize < conSize) {
				// attach a CB element with the type being the parent of the expansion node
				context.appendChild(cb);
				// append the expansion node to the end of the context
				context.appendChild(doc.createTextNode(expansion.getTextContent()));
				currentSize += expSize;
				// continue expanding
				expandRC(doc, expansion, context, currentSize, conSize);
			} else {
				context.appendChild(cb);
				// only append the words relevant to the limit size
				context.appendChild(doc.createTextNode(selectRelevant(expansion.getTextContent(), 0, conSize - currentSize)));
			}
		}
	}
	
	
	/**
	 * Returns tokens from beg (inclusive) to end (exclusive), joined by single spaces. end must
	 * not exceed the token count, since Scanner.next() throws NoSuchElementException when tokens
	 * run out.
	 */
	private static String selectRelevant(String text, int beg, int end) {
		// add to a StringBuffer from the text from positions beg to end
		StringBuffer relevant = new StringBuffer();
		Scanner scan = new Scanner(text);
		int i;
		// skip all tokens before beg
		for (i = 0; i < beg; i++)
			scan.next();
		for (; i < end; i++) {
			relevant.append(scan.next());
			relevant.append(" ");
		}
		return relevant.toString().trim();
	}

	/**
	 * findNextSibling true means the current subtree is done, so move to the next sibling or
	 * climb. False means descend. The start node's own descendants are never visited, and null is
	 * returned at the end of the document.
	 */
	private static Node getNext(Node realParent) {
		// return the next text node in the document after the current
		// one or null if there is none
		Node expansion = null;
		// whether to look for sibling or not
		boolean findNextSibling = true;
		Node current = realParent;
		while (true) {
			if (!findNextSibling && current.getNodeType() == Node.TEXT_NODE) {
				expansion = current;
				break;
			}
			if (!findNextSibling && current.hasChildNodes()) {
				current = current.getFirstChild();
			} else if (current.getNextSibling() != null) {
				current = current.getNextSibling();
				findNextSibling = false;
			} else if (current.getParentNode() != null) {
				current = current.getParentNode();
				findNextSibling = true;
			} else
				break;
		}
		return expansion;
	}

	private static void expandLC(Document doc, Node realParent, Node context, int currentSize, int conSize) {
		// we expand recursively in the left
		int expSize = 0;
		// get the expansion node
		Node expansion = getPrevious(realParent);
		if (expansion != null) {
			// place contextBreak first
			Element cb = doc.createElement("CB");
			cb.setAttribute("type", expansion.getParentNode().getNodeName());
			expSize = getSize(expansion);
			// Inserting CB and then the text at the front yields the text, then CB, then the older
			// context, which keeps document order.
			if (currentSize + expSize < conSize) {
				// attach a CB element with the type being the parent of the expansion node
				context.insertBefore(cb, context.getFirstChild());
				// append the expansion node to the beginning of the context
				context.insertBefore(doc.createTextNode(expansion.getTextContent()), context.getFirstChild());
				currentSize += expSize;
				// continue expanding
				expandLC(doc, expansion, context, currentSize, conSize);
			} else {
				// Takes only the last conSize - currentSize words. For example, expSize 6 with 3
				// words still needed keeps tokens 3 to 5.
				context.insertBefore(cb, context.getFirstChild());
				// only append the words relevant to the limit size
				context.insertBefore(
						doc.createTextNode(selectRelevant(expansion.getTextContent(), expSize - (conSize - currentSize), expSize)),
						context.getFirstChild());
			}
		}
	}

	/**
	 * Mirror of getNext that walks backwards, descending through last children.
	 */
	private static Node getPrevious(Node realParent) {
		// return the previous text node in the document before the current
		// one or null if there is none
		Node expansion = null;
		// whether to look for sibling or not
		boolean findNextSibling = true;
		Node current = realParent;
		while (true) {
			if (!findNextSibling && current.getNodeType() == Node.TEXT_NODE) {
				expansion = current;
				break;
			}
			if (!findNextSibling && current.hasChildNodes()) {
				current = current.getLastChild();
			} else if (current.getPreviousSibling() != null) {
				current = current.getPreviousSibling();
				findNextSibling = false;
			} else if (current.getParentNode() != null) {
				current = current.getParentNode();
				findNextSibling = true;
			} else
				break;
		}
		return expansion;
	}
}
