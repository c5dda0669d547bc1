/*
 * Turns XML text into a DOM tree with a hand-written character scanner. parseHeader walks the
 * prolog (processing instructions, comments, DOCTYPE) and returns the index where the root element
 * starts. parse takes that index and builds the tree under a Document, while parseString builds a
 * DocumentFragment from a whole string. Both loops look at the next characters and hand off to a
 * CDATA, text, comment, PI or tag handler, each of which returns the index just past what it
 * consumed. The fields current, parseComplete and fragmentParse carry one parse's state between
 * the loop and parseTag, and errors are thrown as exceptions whose messages get line and column
 * from findPosition.
 */
package clark.loader;

import clark.charConverter.EncodingNames;
import clark.common.ClarkRuntime;
import clark.dtd.Attribute;
import clark.dtd.DTD;
import clark.dtd.DTDFactory;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.validator.Validator;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class parses an xml string and creates the corresponding DOM
 * Tree.<br>
 */
public class XMLParser {

	/**
	 * Set by parseTag when an end tag leaves current at the document (or at null in fragment
	 * mode), or when an empty-element tag sits directly under the document; the parse loops stop
	 * as soon as it is true.
	 */
	public boolean parseComplete = false;
	/**
	 * Node that new children are appended to; a start tag moves it down to the new element and an
	 * end tag moves it up to the parent.
	 */
	private Node current = null;

	/**
	 * The method expands all entities found as text in the DTD, and also
	 * expands entities in attribute values, setting also default values in the
	 * element's attributes.
	 */
	public static void expandEntitiesAndAttributes(Element current, DTD dtd) throws Exception {

		NamedNodeMap attr = current.getAttributes();
		// Defaults and entity expansion of attribute values only happen when SysInfo has default
		// setting on; the child recursion and text expansion below run regardless.
		if (SysInfo.getInstance().isSettingDefaults()) {
			Vector<Attribute> dtdAttrs = dtd.getAttributes(current.getNodeName());
			if (dtdAttrs != null) {
				for (int i = 0; i < dtdAttrs.size(); i++) {
					if (attr.getNamedItem(((Attribute) dtdAttrs.get(i)).getName()) == null) {
						String val = dtd.getAttributeDefault(current.getNodeName(), ((Attribute) dtdAttrs
								.get(i)).getName());
						// For a fixed default the value follows the keyword: e.g. "#FIXED value"
						// has 'v' at index 7, so val becomes "value"; extra whitespace after index
						// 6 is skipped too.
						if (val.startsWith("#FIXED")) {
							int k;
							for (k = 7; isWS(val.charAt(k)); k++)
								;
							val = val.substring(k);
						}
						// Values still starting with '#', such as #REQUIRED or #IMPLIED, are not
						// real defaults and add no attribute.
						if (!val.startsWith("#"))
							current.setAttribute(((Attribute) dtdAttrs.get(i)).getName(), dtd.expandEntities(val));
					} else {
						((Attr) attr.getNamedItem(((Attribute) dtdAttrs.get(i)).getName())).setValue(dtd
								.expandEntities(((Attr) attr.getNamedItem(((Attribute) dtdAttrs.get(i))
										.getName())).getValue()));
					}
				}
			}
		}
		// Recurses depth-first into child elements; text and CDATA children get their entities
		// expanded in place.
		NodeList nl = current.getChildNodes();
		if (nl == null) {
			return;
		}
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				expandEntitiesAndAttributes((Element) nl.item(i), dtd);
			else if ((nl.item(i).getNodeType() == Node.TEXT_NODE) || (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE)) {
				CharacterData t = (CharacterData) nl.item(i);
				t.setData(dtd.expandEntities(t.getData()));
			}
		}
	}

	private static String findPosition(String text, int from, int to) {
		int c = 1;
		int lastNL = -1;

		while (from++ <= to) {
			// found a newline
			if (text.charAt(from - 1) == '\n' || text.charAt(from - 1) == '\r') {
				// if we have trailing \r, skip it (pc newlines)
				if (text.charAt(from) == '\n' || text.charAt(from) == '\r')
					++from;
				c++;
				lastNL = from - 1;
			}
		}

		return " at line " + c + ", position " + (to - lastNL);
	}

	/**
	 * The position is the position of the first angle bracket
	 */
	public static int findDTDDeclarationEnd(String temp, int position, Hashtable buffer) throws Exception {
		int pos;
		int deflength;
		pos = position;
		// A comment ends just past its "-->"; the returned index is where the caller resumes
		// scanning.
		if (temp.substring(pos).startsWith("<!--")) {
			pos = temp.indexOf("-->", pos);
			if (pos != -1)
				return pos + 3;
			else
				throw new Exception("Comment" + findPosition(temp, 0, position) + " not closed!");
		}
		// For DOCTYPE, whitespace after the keyword is skipped and a missing name is rejected; the
		// name runs to the next whitespace or '>' and is stored under "DOCTYPE".
		if (temp.substring(pos, pos + 9).startsWith("<!" + "DOCTYPE")) {
			for (pos = position + 9; isWS(temp.charAt(pos)); pos++)
				;
			if (temp.charAt(pos) == '>' || temp.charAt(pos) == ']' || temp.charAt(pos) == '"'
					|| temp.charAt(pos) == '\'')
				throw new Exception("Doctype declaration not valid" + findPosition(temp, position, pos) + " !");
			int startPos = pos;
			for (; !isWS(temp.charAt(pos)) && temp.charAt(pos) != '>'; pos++)
				;
			if (buffer != null)
				buffer.put("DOCTYPE", temp.substring(startPos, pos));
			// quot is 'n' outside a quoted literal. Each literal met before '[' or '>' is stored
			// under "DTD", so the last one wins: for PUBLIC "p" "s.dtd" the buffer ends with
			// "s.dtd".
			char quot = 'n';
			for (; pos < temp.length() && temp.charAt(pos) != '[' && temp.charAt(pos) != '>'; pos++) {
				if (temp.charAt(pos) == '"' || temp.charAt(pos) == '\'') {
					quot = temp.charAt(pos);
					pos++;
					startPos = pos;
				}
				while (quot != 'n' && pos < temp.length()) {
					if (temp.charAt(pos) == quot) {
						quot = 'n';
						if (buffer != null)
							buffer.put("DTD", temp.substring(startPos, pos));
						// The continue ends the while because quot is now 'n', leaving pos on the
						// closing quote for the outer loop to step over.
						continue;
					}
					pos++;
				}
			}
			if (pos >= temp.length())
				throw new Exception("Doctype declaration not valid" + findPosition(temp, 0, position) + " !");
			// Internal subset: between '[' and ']' only whitespace and markup declarations may
			// appear, each declaration skipped via DTDFactory.getDefinitionEnd.
			if (temp.charAt(pos) == '[') {
				pos++;
				final int dtdStart = pos;
				while (pos < temp.length() && temp.charAt(pos) != ']') {
					for (; pos < temp.length() && temp.charAt(pos) != '<' && temp.charAt(pos) != ']'; pos++) {
						if (!isWS(temp.charAt(pos))) {
							throw new Exception("Invalid character" + findPosition(temp, 0, pos + position) + " !");
						}
					}
					if (temp.charAt(pos) == '<')
						pos = DTDFactory.getDefinitionEnd(temp, pos);
				}
				// A non-empty internal subset is only offered for compilation when a buffer is
				// given; the user is asked with a modal Swing dialog and a yes answer passes the
				// trimmed subset and the buffer to Loader.compileDTD.
				if (temp.charAt(pos) == ']' && buffer != null && temp.substring(dtdStart, pos).trim().length() > 0) {
					int reply = JOptionPane
							.showConfirmDialog(
									ClarkEditor.clarkFrame,
									"The system has detected a DTD in this document.\nIn order it to be used it must be compiled.\nDo you want to compile it now?",
									"DTD Detected", JOptionPane.YES_NO_OPTION);
					if (reply == JOptionPane.YES_OPTION)
						Loader.compileDTD(temp.substring(dtdStart, pos).trim(), buffer);
				}
				// Steps past ']' and then finds the '>' that closes the DOCTYPE.
				pos++;
				for (; pos < temp.length() && temp.charAt(pos) != '>'; pos++)
					;
				if (pos >= temp.length())
					throw new Exception("Doctype declaration not valid" + findPosition(temp, 0, position) + " !");
			}
			pos++;
			return pos;
		} else {
			// Any other "<!" declaration is delegated to DTDFactory, whose result is returned as
			// the end index.
			deflength = DTDFactory.getDefinitionEnd(temp, pos);
			return deflength;
		}
	}

	/**
	 * The method returns the start point of the document
	 */
	public int parseHeader(String data, Hashtable buffer) throws Exception {
		int i = 0;

		// Each pass handles one prolog item; only whitespace may sit between items.
		while (i < data.length()) {
			// skip white space
			for (; i < data.length() && data.charAt(i) != '<'; i++) {
				if (!isWS(data.charAt(i)))
					throw new Exception("Invalid character " + findPosition(data, 0, i) + " !");
			}
			if (i == data.length())
				throw new Exception("No document or wrong char encoding!");
			if (data.substring(i, i + 3).startsWith("<!")) {
				i = findDTDDeclarationEnd(data, i, buffer);
				continue;
			}
			if (data.substring(i, i + 3).startsWith("<?")) {
				int j = data.indexOf("?>", i);
				if (j == -1)
					throw new Exception("Processing Instruction" + findPosition(data, 0, i) + " not closed!");
				else {
					// Target and data of a processing instruction are stored in the buffer; the
					// key keeps the leading "<?", so <?xml version="1.0"?> stores "<?xml" mapped
					// to version="1.0". A PI with no whitespace before "?>" stores nothing.
					if (buffer != null) {
						int k;
						for (k = i + 2; !isWS(data.charAt(k)) && k <= j; k++)
							;
						if (k < j) {
							String target = data.substring(i, k).trim();
							String PIdata = data.substring(k + 1, j).trim();
							buffer.put(target, PIdata);
						}
					}
				}
				i = j + 2;
				continue;
			}
			// The first '<' that starts neither "<!" nor "<?" is taken as the root start tag, and
			// its index is returned.
			break;
		}
		return i;
	}

	/**
	 * The method parses the string and creates a dom object for the tree.
	 */
	public void parse(Document doc, String data, DTD dtd, int i) throws Exception {
		// Maps each open Element to the Long index of its start tag, used to report where an
		// unmatched element was opened.
		Hashtable refs = new Hashtable();
		current = doc;
		parseComplete = false;
		fragmentParse = false;

		while (i < data.length()) {
			ClarkRuntime.checkStop();
			if (data.startsWith("<![CDATA[", i)) {
				i = parseCDATA(i, data, current);
				continue;
			}
			if (data.charAt(i) != '<') {
				i = parsePCDATA(i, data, current, dtd);
				continue;
			}
			// Any "<!" other than CDATA is treated as a comment here.
			if (data.charAt(i + 1) == '!') {
				i = skipComment(i, data, current);
				continue;
			}
			if (data.charAt(i + 1) == '?') {
				i = skipPI(i, data, current);
				continue;
			}
			i = parseTag(i, data, refs, dtd);
			if (parseComplete)
				break;
		}
		// Leaving the loop with an element still open means the input ended before the root was
		// closed.
		if (current != doc)
			throw new Exception("Document not finished!");
		// Check for invalid data after end element
		for (; i < data.length(); i++) {
			if (!isWS(data.charAt(i)) && data.charAt(i) > ((char) 30)) {
				if (data.charAt(i) == '<' && data.charAt(i + 1) == '!') {
					// Continue if all ok so far, we have comment
					// as whitespace at the end.
					// step back one char since the loop increments i
					i = skipComment(i, data, current) - 1;
				} else {
					throw new Exception("No data allowed after the root closing tag" + findPosition(data, 0, i) + "!");
				}
			}
		}
		// Clears the reference so the instance holds no node of the finished tree.
		current = null;
	}

	/**
	 * Searches for "-->" after the four characters of "<!--". The comment text is appended only
	 * when current is an element, so comments directly under a document or fragment are dropped.
	 */
	private static int skipComment(int i, String data, Node current) throws Exception {
		int j = data.indexOf("-->", i + 4);
		if (j == -1)
			throw new Exception("Comment not closed" + findPosition(data, 0, i) + " !");
		if (current != null && current.getNodeType() == Node.ELEMENT_NODE) {
			((Element) current).appendChild(current.getOwnerDocument().createComment(data.substring(i + 4, j)));
		}
		return j + 3;
	}

	/**
	 * Processing instructions in the body are skipped and add nothing to the tree.
	 */
	private static int skipPI(int i, String data, Node current) throws Exception {
		int j = data.indexOf("?>", i + 1);
		if (j == -1)
			throw new Exception("Processing Instruction not closed" + findPosition(data, 0, i) + " !");
		return j + 2;
	}

	/**
	 * Nine is the length of "<![CDATA["; the content becomes plain text with no entity expansion
	 * and is merged into a preceding Text sibling, so section boundaries are not kept.
	 */
	private static int parseCDATA(int i, String data, Node current) throws Exception {
		i += 9;
		int j = data.indexOf("]]>", i);
		if (j == -1)
			throw new Exception("CDATA section not closed" + findPosition(data, 0, i) + " !");
		if (current.hasChildNodes() && current.getLastChild().getNodeType() == Node.TEXT_NODE) {
			// How about CDATA sections.
			Text textNode = (Text) current.getLastChild();
			textNode.appendData(data.substring(i, j));
		} else
			current.appendChild(current.getOwnerDocument().createTextNode(data.substring(i, j)));
		return j + 3;
	}

	/**
	 * Reads text up to the next '<'. Hitting the end of input is an error for a full document but
	 * allowed for a fragment, where it ends the last text run.
	 */
	private int parsePCDATA(int i, String data, Node current, DTD dtd) throws Exception {
		int j = i;
		// search for a tag
		for (; j < data.length() && data.charAt(j) != '<'; j++) {
		}
		if (j == data.length() && !fragmentParse) {
			throw new Exception("Text not closed" + findPosition(data, 0, i) + " !");
		}
		String text = data.substring(i, j);
		// Whitespace-only runs are dropped unless preserveWhitespaceNodes is set.
		if (text.trim().length() == 0 && false == preserveWhitespaceNodes) {
			return j;
		}
		if (dtd != null) {
			text = dtd.expandEntities(text);
		} else {
			text = expandBasicEntities(text);
		}
		// Adjacent text, including text merged from CDATA, is kept in one Text node.
		if (current.hasChildNodes() && current.getLastChild().getNodeType() == Node.TEXT_NODE) {
			Text textNode = (Text) current.getLastChild();
			textNode.appendData(text);
		} else
			current.appendChild(current.getOwnerDocument().createTextNode(text));
		return j;
	}

	private int parseTag(int i, String data, Hashtable refs, DTD dtd) throws Exception {
		// Start index of the tag, kept for error messages and for refs.
		Long pos = new Long(i);
		char q = 'n';
		boolean empty;
		int j = i + 1;
		// search for a closing >
		for (; j < data.length() && (q != 'n' || data.charAt(j) != '>'); j++) {
			if (data.charAt(j) == '"' || data.charAt(j) == '\'') {
				if (q == data.charAt(j))
					q = 'n';
				else if (q == 'n')
					q = data.charAt(j);
			}
		}
		if (j == i + 1)
			throw new Exception("Invalid element" + findPosition(data, 0, i) + " - <> !");
		if (j == data.length())
			throw new Exception("Element not closed" + findPosition(data, 0, i) + " !");
		// A trailing '/' marks an empty-element tag; j is moved onto it so attribute scanning
		// stops before it.
		empty = data.charAt(j - 1) == '/';
		if (empty)
			j--;
		if (j == i + 1)
			throw new Exception("Invalid element" + findPosition(data, 0, i) + " - </> !");

		int k;
		// search a white char
		for (k = i + 1; k < j && !isWS(data.charAt(k)); k++)
			;
		if (k == i + 1)
			throw new Exception("Invalid tag structure '" + data.substring(i, j + 1) + "'"
					+ findPosition(data, 0, i) + " !");
		String eName = data.substring(i + 1, k);
		if (eName.equals("/")) {
			throw new Exception("Invalid closing tag structure '" + data.substring(i, j + 1) + "'"
					+ findPosition(data, 0, i) + " !");
		}

		// End tags are tested without their '/'; a result of -1 from Validator.testName is taken
		// as a valid name.
		int tagTest;
		if (eName.charAt(0) == '/')
			tagTest = Validator.testName(eName.substring(1));
		else
			tagTest = Validator.testName(eName);
		if (tagTest != -1)
			throw new Exception("Invalid tag name '" + eName + "'" + findPosition(data, 0, i) + " !");

		// spaces
		for (; k < j && isWS(data.charAt(k)); k++)
			;
		i = k;
		// Attributes are collected before the element exists so that end tags carrying attributes
		// can be rejected.
		LinkedList attr = new LinkedList();
		// there are attributes
		while (i != j) {
			// there is stuff until the character '='
			// this has to be an error

			for (; k != j && data.charAt(k) != '='; k++)
				;
			if (k == j)
				throw new Exception("Invalid attribute" + findPosition(data, 0, i) + " !");

			String aName = data.substring(i, k).trim();
			if (aName.length() == 0)
				throw new Exception("Invalid attribute name" + findPosition(data, 0, i) + " !");
			int attrNameTest = Validator.testName(aName);
			if (attrNameTest != -1)
				throw new Exception("Invalid attribute name '" + aName + "' of element '" + eName + "':"
						+ findPosition(data, 0, i) + " !");

			k++;
			// skip whitespace
			for (; isWS(data.charAt(k)); k++)
				;
			i = k;
			char c = data.charAt(k);
			// Unquoted values are accepted and run to the next whitespace or the tag end.
			if (c != '"' && c != '\'') {
				// unquoted value: read up to the next whitespace
				for (; k != j && !isWS(data.charAt(k)); k++)
					;
			} else {
				// i and k both step past the opening quote so the value excludes the quotes.
				k++;
				i++;
				for (; k != j && data.charAt(k) != c; k++)
					;
				if (k == j)
					throw new Exception("Attribute value not closed " + findPosition(data, 0, i) + " !");
			}
			String aVal = data.substring(i, k);
			if (dtd != null) {
				aVal = dtd.expandEntities(aVal);
			} else {
				aVal = expandBasicEntities(aVal);
			}
			// Steps over the closing quote, unless at the tag end, and over whitespace before the
			// next attribute.
			i = k;
			if (k != j)
				i++;
			// skip white spaces
			for (; isWS(data.charAt(i)); i++)
				;

			Attr newAttr = current.getOwnerDocument().createAttribute(aName);
			newAttr.setValue(aVal);

			attr.add(newAttr);
		}
		// End tag: it must match current's name, then current moves up and its refs entry is
		// removed.
		if (eName.charAt(0) == '/') {
			if (attr.size() > 0)
				throw new Exception("Attribute declaration must be in the opening tag"
						+ findPosition(data, 0, pos.intValue()) + " !");
			if (empty)
				throw new Exception("Invalid element declaration" + findPosition(data, 0, pos.intValue()) + " !");
			if (!eName.substring(1).equals(current.getNodeName()))
				throw new Exception("Invalid nesting of start and close tags" +
						findPosition(data, 0, pos.intValue()) + " !" + "\n Expected " + current.getNodeName()
						+ " opened " + findPosition(data, 0, ((Long) refs.get(current)).intValue()) + " .");
			refs.remove(current);
			current = current.getParentNode();
			// Here i equals j, the '>' index, so returning i plus one resumes just past the tag.
			if ((!fragmentParse && current == current.getOwnerDocument())
					|| (fragmentParse && current == null)) {
				parseComplete = true;
				i++;
				return i;
			}
			i = j + 1;
			return i;
		}
		Element el = current.getOwnerDocument().createElement(eName);
		refs.put(el, pos);
		current.appendChild(el);

		ListIterator iter = attr.listIterator();
		while (iter.hasNext()) {
			// setAttributeNode returns the node it replaced, so a non-null result means the name
			// appeared twice in the tag.
			Attr old = ((Element) el).setAttributeNode((Attr) iter.next());
			if (old != null) {
				throw new Exception("Attribute " + old.getNodeName() + " already declared"
						+ findPosition(data, 0, i) + " !");
			}
		}
		// Missing attributes are filled from DTD defaults right after creation.
		if (dtd != null)
			expandAttributes(el, dtd);

		// Non-empty tags become the new current. For an empty tag i sits on '/', so one extra step
		// plus the final one lands past '>'.
		if (!empty) {
			current = el;
		} else {
			i++;
		}
		// An empty-element root directly under the document completes the parse at once.
		if (!fragmentParse && current == current.getOwnerDocument())
			parseComplete = true;

		i++;

		return i;
	}

	/**
	 * When true, whitespace-only text between tags is kept as Text nodes.
	 */
	private boolean preserveWhitespaceNodes = false;
	/**
	 * False in parse and true in parseString; it allows unterminated text and changes the
	 * completion test in parseTag.
	 */
	private boolean fragmentParse = false;

	/** Parses string and returns the created DocumentFragmentNode */
	public DocumentFragment parseString(Document doc, String data, DTD dtd) throws Exception {
		int i = 0;
		// Same dispatch as parse, but several top-level elements may follow one another and no
		// trailing-data check is made.
		Hashtable refs = new Hashtable();
		DocumentFragment ans = doc.createDocumentFragment();
		current = ans;
		parseComplete = false;
		fragmentParse = true;

		while (i < data.length()) {
			if (data.startsWith("<![CDATA[", i)) {
				i = parseCDATA(i, data, current);
				continue;
			}

			if (data.charAt(i) != '<') {
				i = parsePCDATA(i, data, current, dtd);
				continue;
			}

			if (data.charAt(i + 1) == '!') {
				i = skipComment(i, data, current);
				continue;
			}
			if (data.charAt(i + 1) == '?') {
				i = skipPI(i, data, current);
				continue;
			}

			i = parseTag(i, data, refs, dtd);
			if (parseComplete)
				break;
		}
		// An unclosed element is reported with the raw character index of its start tag from refs,
		// not a line and column.
		if (current != ans) {
			throw new Exception(current.getNodeName() + " not closed! (started at " + refs.get(current) + ").");
		}
		return ans;
	}

	/**
	 * Only fills in missing attributes from DTD defaults and leaves existing values unchanged; any
	 * exception from the DTD is swallowed, so that element simply gets no defaults.
	 */
	public static void expandAttributes(Element el, DTD dtd) {
		if (dtd == null)
			return;
		NamedNodeMap attr = el.getAttributes();
		if (SysInfo.getInstance().isSettingDefaults()) {
			try {
				Vector<Attribute> dtdAttrs = dtd.getAttributes(el.getNodeName());
				if (dtdAttrs != null) {
					for (int j = 0; j < dtdAttrs.size(); j++) {
						if (attr.getNamedItem(((Attribute) dtdAttrs.get(j)).getName()) == null) {
							String val = dtd.getAttributeDefault(el.getNodeName(), ((Attribute) dtdAttrs
									.get(j)).getName());
							if (val.startsWith("#FIXED")) {
								int i;
								for (i = 7; isWS(val.charAt(i)); i++)
									;
								val = val.substring(i);
							}
							if (!val.startsWith("#"))
								el.setAttribute(((Attribute) dtdAttrs.get(j)).getName(), dtd
										.expandEntities(val));
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Affects later calls of parsePCDATA on this instance.
	 */
	public void setPreserveWhitespaceNodes(boolean stat) {
		preserveWhitespaceNodes = stat;
	}

	/**
	 * Used when no DTD is present: expands the five predefined entities and numeric references,
	 * keeping any other '&' literally. Example: "a&lt;b&x;" becomes "a<b&x;".
	 */
	private static String expandBasicEntities(String oldText) {
		StringBuffer result = new StringBuffer(oldText.length());
		for (int index = oldText.indexOf('&'); index != -1; index = oldText.indexOf('&')) {
			result.append(oldText.substring(0, index));
			oldText = oldText.substring(index);
			if (oldText.startsWith("&amp;")) {
				result.append('&');
				oldText = oldText.substring(5);
			} else if (oldText.startsWith("&apos;")) {
				result.append('\'');
				oldText = oldText.substring(6);
			} else if (oldText.startsWith("&quot;")) {
				result.append('"');
				oldText = oldText.substring(6);
			} else if (oldText.startsWith("&lt;")) {
				result.append('<');
				oldText = oldText.substring(4);
			} else if (oldText.startsWith("&gt;")) {
				result.append('>');
				oldText = oldText.substring(4);
			}
			// Numbered entities
			else if (oldText.startsWith("&#") || oldText.startsWith("&#x")) {
				// The text between '&' and ';' goes to expandNumberEntity, so "&#65;" passes "#65"
				// and yields "A".
				int entityEnd = oldText.indexOf(";");
				if (entityEnd == -1) {
					result.append('&');
					oldText = oldText.substring(1);
				} else {
					result.append(expandNumberEntity(oldText.substring(1, entityEnd)));
					oldText = oldText.substring(entityEnd + 1);
				}
			} else {
				result.append('&');
				oldText = oldText.substring(1);
			}
		}
		result.append(oldText);
		return result.toString();
	}

	/**
	 * Skips leading ASCII whitespace, requires "<?xml" in any letter case, and reads the encoding
	 * pseudo-attribute from the declaration up to the first "?>". One space is allowed on each
	 * side of '=' and the value must be quoted with ' or "; the name is mapped to a code by
	 * EncodingNames, and any other shape returns -1.
	 */
	private static int detectEncoding(byte[] content) {
		int i = 0;
		do {
			if (content[i] == ' ' || content[i] == '\t' || content[i] == '\n' || content[i] == '\r') {
				++i;
				continue;
			} else
				break;
		} while (i != content.length);
		if (i == content.length)
			return -1;
		if (content[i] != '<' || content[i + 1] != '?' || content[i + 2] != 'x' && content[i + 2] != 'X'
				|| content[i + 3] != 'm' && content[i + 3] != 'M' || content[i + 4] != 'l'
				&& content[i + 4] != 'L') {
			return -1;
		}
		for (int scan = i + 5; scan < content.length - 1; scan++) {
			if (content[scan] == '?' && content[scan + 1] == '>') {
				String encInfo = new String(content, i, scan - i + 2);
				int encStart = encInfo.indexOf("encoding") + 8;

				if (encInfo.charAt(encStart) == ' ')
					++encStart;

				if (encInfo.charAt(encStart) == '=')
					++encStart;
				else
					return -1;

				if (encInfo.charAt(encStart) == ' ')
					++encStart;

				if (encInfo.charAt(encStart) == '"' || encInfo.charAt(encStart) == '\'') {
					int encEnd = encInfo.indexOf(encInfo.charAt(encStart), encStart + 1);
					if (encEnd >= 0) {
						EncodingNames names = new EncodingNames();
						return names.getCode(encInfo.substring(encStart + 1, encEnd));
					} else
						return -1;
				} else
					return -1;
			}
		}
		return -1;
	}

	public static String expandNumberEntity(String entity) {
		int res = -1;
		try {
			// For "#x41" this branch sets res to 65; the decimal branch below then fails on "x41"
			// and the caught exception leaves res at 65.
			if (entity.startsWith("#x")) {
				res = Integer.valueOf(entity.substring(2), 16).intValue();
			}
			if (entity.startsWith("#")) {
				res = Integer.valueOf(entity.substring(1), 10).intValue();
			}
		} catch (Exception e) {
		}
		// Only code points from 1 to 0xFFFE become a single character; anything else, including
		// unparsable input, is returned as passed in.
		if (res > 0 & res < 0xFFFF) {
			return "" + (char) res;
		}
		return entity; // As is
	}

	/**
	 * Only the four XML whitespace characters count.
	 */
	public static boolean isWS(char ch) {
		return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
	}
}
