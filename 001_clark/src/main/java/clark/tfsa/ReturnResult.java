package clark.tfsa;

import clark.dtd.DTD;
import clark.fa.execute.AbstractWord;
import clark.loader.Loader;
import clark.loader.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Copies matched parts of a document into another document, leaving the source as it is.
 */
public class ReturnResult {

	/**
	 * A copy, owned by doc, of the content between two points (as SelectRange holds them: a
	 * character offset in a text node, or 0 before and 1 after any other node). The points
	 * have to be under the same parent.
	 */
	public static Node cloneDataInRange(Document doc, Node node1, int pos1, Node node2, int pos2) {
		// An empty fragment is returned when either point is missing, so callers always get a node
		// they can append.
		DocumentFragment result = doc.createDocumentFragment();
		if (node1 == null || node2 == null)
			return result;
		if (node1 == node2) {
			if (node1.getNodeType() == Node.TEXT_NODE) {
				String data = ((Text) node1).getData();
				// The offsets are clamped to the text. For "abcde" with pos1 -2 and pos2 9, a is 0
				// and b is 5, so the whole text is copied; pos2 below pos1 gives b equal to a, and
				// nothing is copied.
				int a = Math.max(0, Math.min(pos1, data.length()));
				int b = Math.max(a, Math.min(pos2, data.length()));
				if (b > a)
					result.appendChild(doc.createTextNode(data.substring(a, b)));
			} else if (pos1 == 0 && pos2 >= 1)
				result.appendChild(Loader.adoptSubtree(doc, node1));
			return result;
		}
		// This walks the siblings after node1. If node2 is not one of them, every sibling up to
		// the last is taken.
		for (Node n = node1; n != null; n = n.getNextSibling()) {
			boolean isText = n.getNodeType() == Node.TEXT_NODE;
			if (n == node1) {
				if (isText) {
					String data = ((Text) n).getData();
					// An offset at or past the end of node1's text takes nothing from it.
					if (pos1 < data.length())
						result.appendChild(doc.createTextNode(data.substring(Math.max(0, pos1))));
				} else if (pos1 == 0)
					result.appendChild(Loader.adoptSubtree(doc, n));
			} else if (n == node2) {
				if (isText) {
					String data = ((Text) n).getData();
					if (pos2 > 0)
						result.appendChild(doc.createTextNode(data.substring(0, Math.min(pos2, data.length()))));
				} else if (pos2 >= 1)
					result.appendChild(Loader.adoptSubtree(doc, n));
				// Nothing after node2 is taken.
				break;
			} else
				result.appendChild(Loader.adoptSubtree(doc, n));
		}
		return result;
	}

	/**
	 * A copy of the matched words (range), surrounded by the markup the grammar returned (where
	 * its \w stands, else in its innermost last element); with the markup \w the copy alone.
	 */
	public static Node getSurroundingFragment(Document doc, String markup, DTD dtd, AbstractWord[] word,
			int start, int end, SelectRange range) throws Exception {
		Node content = cloneDataInRange(doc, range.getNode1(), range.getPos1(), range.getNode2(), range.getPos2());
		if (markup == null || markup.trim().length() == 0 || markup.trim().equals("\\w"))
			return content;
		DocumentFragment fragment = new XMLParser().parseString(doc, markup, dtd);
		Element wrapper = null;
		for (Node n = fragment.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				wrapper = (Element) n;
				break;
			}
		if (wrapper == null)
			return content;
		Element target = wrapper;
		// This descends through trailing elements only. For "<a><b/><c/></a>" the target is c; a
		// text last child stops the descent.
		while (target.getLastChild() != null && target.getLastChild().getNodeType() == Node.ELEMENT_NODE)
			target = (Element) target.getLastChild();
		Node mark = MarkResult.wordMark(wrapper);
		if (mark != null)
			mark.getParentNode().replaceChild(content, mark);
		else
			target.appendChild(content);
		return fragment;
	}
}
