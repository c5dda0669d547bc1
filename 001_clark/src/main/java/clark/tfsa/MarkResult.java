package clark.tfsa;

import clark.dtd.DTD;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.ElementWord;
import clark.loader.XMLParser;
import clark.tokenizer.Toke;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Finds the document range of matched words and marks it up.
 */
public class MarkResult {

	/**
	 * The range of the words start to end (end excluded). A token is found in the text node it
	 * was read from, counting from the end of that node, so the range stays right after the
	 * words before it have been marked. Any other word is its node. parent and border are the
	 * node whose words these are and the node after them; the words carry their nodes, so they
	 * are used only when the word list is empty.
	 */
	public static SelectRange getIndexes(AbstractWord[] word, int start, int end, Node parent, Node border) {
		if (word.length == 0 || start >= word.length || end <= start) {
			Node at = border != null ? border : parent;
			return new SelectRange(at, 0, at, 0);
		}
		if (end > word.length)
			end = word.length;
		Object[] first = point(word, start);
		Object[] last = point(word, end - 1);
		Node node1 = (Node) first[0];
		Node node2 = (Node) last[0];
		int pos1 = node1 == null ? 0 : ((Integer) first[1]).intValue();
		int pos2 = node2 == null ? 1 : ((Integer) last[2]).intValue();
		if (node1 == null)
			node1 = parent;
		if (node2 == null)
			node2 = parent;
		return new SelectRange(node1, pos1, node2, pos2);
	}

	/**
	 * {node, start position, end position} of a word: a token in its text node, any other word
	 * as its whole node (0 before it, 1 after it).
	 */
	private static Object[] point(AbstractWord[] word, int i) {
		AbstractWord w = word[i];
		Text source = PrepareWord.getSource(w);
		if (source == null || !(w instanceof Toke)) {
			Object o = w.getWord();
			return new Object[] { o instanceof Node ? (Node) o : null, new Integer(0), new Integer(1) };
		}
		int last = i;
		while (last + 1 < word.length && PrepareWord.getSource(word[last + 1]) == source)
			last++;
		String data = source.getData();
		int p = data.length();
		int startI = 0, endI = 0;
		for (int k = last; k >= i; k--) {
			String token = ((Toke) word[k]).getRealVal();
			int s = find(data, token, p);
			if (s < 0)
				s = Math.max(0, p - token.length());
			if (k == i) {
				startI = s;
				endI = Math.min(data.length(), s + token.length());
			}
			p = s;
		}
		return new Object[] { source, new Integer(startI), new Integer(endI) };
	}

	/** the last place of token in data that ends before limit, also ignoring case; or -1 */
	private static int find(String data, String token, int limit) {
		int from = limit - token.length();
		if (from < 0)
			return -1;
		int s = data.lastIndexOf(token, from);
		if (s >= 0)
			return s;
		for (s = from; s >= 0; s--)
			if (data.regionMatches(true, s, token, 0, token.length()))
				return s;
		return -1;
	}

	/** the text node \w under node, which stands where the matched nodes go; or null */
	static Node wordMark(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			Node mark = n.getNodeType() == Node.TEXT_NODE ? (n.getNodeValue().trim().equals("\\w") ? n : null) : wordMark(n);
			if (mark != null)
				return mark;
		}
		return null;
	}

	/**
	 * Puts the content of the range into the markup (an XML fragment) where its \w stands, else
	 * into its innermost last element; a markup without an element (plain text) replaces the range.
	 * Text nodes are split at the ends of the range; the text after
	 * the range stays in the node it was in. The new element is added to returnResult as a word.
	 */
	public static void markResult(Node parent, SelectRange sr, DTD dtd, Document doc, String markup,
			LinkedList returnResult) throws Exception {
		DocumentFragment fragment = new XMLParser().parseString(doc, markup, dtd);
		Element wrapper = null;
		for (Node n = fragment.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				wrapper = (Element) n;
				break;
			}
		Node target = wrapper;
		while (target != null && target.getLastChild() != null && target.getLastChild().getNodeType() == Node.ELEMENT_NODE)
			target = target.getLastChild();
		Node mark = wrapper == null ? null : wordMark(wrapper);
		if (mark != null)
			target = mark.getParentNode();

		Node n1 = sr.getNode1();
		Node n2 = sr.getNode2();
		int p1 = sr.getPos1();
		int p2 = sr.getPos2();

		// the first node of the range
		Node startNode;
		if (n1.getNodeType() == Node.TEXT_NODE) {
			Text t = (Text) n1;
			String data = t.getData();
			if (p1 >= data.length())
				startNode = n1.getNextSibling();
			else {
				if (p1 > 0) {
					Text before = doc.createTextNode(data.substring(0, p1));
					n1.getParentNode().insertBefore(before, n1);
					t.setData(data.substring(p1));
					// the words already read before the range are found in the new node now
					if (returnResult != null)
						PrepareWord.moveSources(returnResult, t, before);
					if (n2 == n1)
						p2 -= p1;
				}
				startNode = n1;
			}
		} else
			startNode = p1 == 0 ? n1 : n1.getNextSibling();

		// the last node of the range
		Node endNode;
		if (n2.getNodeType() == Node.TEXT_NODE) {
			Text t = (Text) n2;
			String data = t.getData();
			if (p2 <= 0)
				endNode = n2.getPreviousSibling();
			else if (p2 >= data.length())
				endNode = n2;
			else {
				Text inner = doc.createTextNode(data.substring(0, p2));
				n2.getParentNode().insertBefore(inner, n2);
				t.setData(data.substring(p2));
				if (startNode == n2)
					startNode = inner;
				endNode = inner;
			}
		} else
			endNode = p2 >= 1 ? n2 : n2.getPreviousSibling();

		if (startNode == null || endNode == null)
			throw new Exception("Empty range to mark!");
		LinkedList nodes = new LinkedList();
		Node n = startNode;
		while (n != null) {
			nodes.add(n);
			if (n == endNode)
				break;
			n = n.getNextSibling();
		}
		if (n == null)
			throw new Exception("The range to mark is not in one element!");

		startNode.getParentNode().insertBefore(fragment, startNode);
		for (int i = 0; i < nodes.size(); i++)
			if (target == null)
				((Node) nodes.get(i)).getParentNode().removeChild((Node) nodes.get(i));
			else
				target.insertBefore((Node) nodes.get(i), mark);
		if (mark != null)
			target.removeChild(mark);

		if (returnResult != null && wrapper != null)
			returnResult.add(new ElementWord(wrapper));
	}
}
