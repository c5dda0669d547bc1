package clark.validator;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.dtd.DTDElement;
import clark.fa.MatrixEx;
import clark.info.SysInfo;
import clark.memory.Memory;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is used to validate XML source through DTD.
 */
public class Validator {

	/**
	 * Validate whether element content is accepted by the automaton of the
	 * declared element type.
	 * 
	 * @param dtd
	 *            DTD
	 * @param name
	 *            name of declared element type
	 * @param i
	 *            the iterator of as sequence of strings
	 * @return on failure an iterator over the elements starting at the bad
	 *         element
	 */
	public static ListIterator<String> checkValidity(DTD dtd, String name,
			ListIterator<String> i) throws Exception {
		// Text content has no declared type of its own, so the iterator comes back untouched.
		if (name.compareTo("#PCDATA") == 0)
			return i;

		DTDElement el = dtd.getElement(name);
		if (el == null) {
			throw new Exception("Element '" + name + "' not found!");
		}
		
		// An EMPTY element fails as soon as it has any child token, text included.
		if (el.getRegularExpression().equals("EMPTY")&& i.hasNext()) {
			
			throw new Exception("Element '" + name
					+ "' must be EMPTY!");
		}

		MatrixEx current = new MatrixEx(el.getFDA());
		int t = -1;
		String arc;

		while (i.hasNext()) {
			arc = i.next();

			// Once the current state has an #ANY transition, the name just read and all names
			// after it are accepted. The empty iterator tells the caller nothing was left
			// unmatched.
			if (current.canMove("#ANY", (char)1) != -1) {
				return new LinkedList<String>().listIterator();
			}

			t = current.canMove(arc, (char)1);

			// There is no transition for this name. The returned iterator starts at the rejected
			// name and holds all names after it, so the caller can find the bad child.
			if (t == -1) {
				LinkedList<String> ret = new LinkedList<String>();
				ret.add(arc);
				while (i.hasNext()) {
					ret.add(i.next());
				}

				return ret.listIterator();
			}

			current.setState(t);
		}

		// All names were consumed, but the automaton must also stand in a final state, or required
		// content is missing.
		if (!current.isFinal()) {
			throw new Exception("Content not finished checking type " + name
					+ "!");
		}

		// Here i is exhausted, so the caller sees no leftover names.
		return i;
	}

	/**
	 * Validates the XML source against the DTD with the given name.
	 * 
	 * @param doc
	 *            XML root element
	 * @param dtdName
	 *            XML DTD assigned
	 * @param docType
	 *            expected name of the root element
	 * @return return true if the document is valid
	 * @throws Exception
	 *             exception occured
	 */
	public static boolean validateDocument(Element doc, String dtdName, String docType)
			throws Exception {
		// A null or empty DTD name is rejected before any lookup.
		if ((dtdName == null) || (dtdName.equals("")))
		{
			throw new Exception("Error:The DTD is empty!");
		}
		DTD dtd = Memory.getMemory().getDTD(dtdName);
		// If the lookup finds no DTD, the overload below throws.
		return validateDocument(doc, dtd,docType);
	}

	/**
	 * Validates the XML source against the given DTD.
	 * 
	 * @param doc
	 *            XML root element
	 * @param dtd
	 *            DTD object
	 * @param docType
	 *            expected name of the root element
	 * @return return true if the document is valid
	 * @throws Exception
	 *             exception occured
	 */
	public static boolean validateDocument(Element doc, DTD dtd, String docType)
			throws Exception {
		if (dtd == null) {
			throw new Exception("Error:The DTD is empty!");
		}
		if (doc == null) {
			// A missing root element counts as valid.
			return true;
		}
		// No errors object is passed, so only the boolean result reports problems.
		boolean valid = checkTree(doc, dtd, null, true);

		// The root-name check applies only when docType is non-empty and doc is the document's top
		// element. docType must not be null.
		if (docType.length() > 0 && doc.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
			if (!doc.getNodeName().equals(docType)) {
				valid = false;

			}
		}
		return valid;
	}

	public static void checkTree(Element doc, String dtdName, String docType, Errors errors) 
	{
		// Does nothing while validation is switched off in SysInfo.
		if (!clark.info.SysInfo.getInstance().isValidating()){
			return;
		}
		
		DTD dtd = clark.memory.Memory.getMemory().getDTD(dtdName);
		if (doc == null) {
			return;
		}

		// Problems go only into errors. A DTD that is not found makes the check pass.
		checkTree(doc, dtd, errors, true);
		if (docType.length() > 0 && doc.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
			if (!doc.getNodeName().equals(docType)) {
				errors.put(doc, "Root must be '" + docType + "' !");

			}
		}
	}

	/**
	 * Fill the error structure & test the element for conformity with DTD.
	 * 
	 * @param doc The element to check
	 * @param dtdName Name of the DTD document
	 * @param docType Document type of the document
	 * @param errors Errors object to be filled
	 */
	public static void checkElement(Element doc, String dtdName, String docType, Errors errors) {
		if (!clark.info.SysInfo.getInstance().isValidating()){
			return;
		}
		
		// A top-level element is checked through checkTree, which also checks the root name; a
		// second check would clear that error.
		if (doc.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
			checkTree(doc, dtdName, docType,errors);
			return;
		}
		DTD dtd = clark.memory.Memory.getMemory().getDTD(dtdName);
		if (doc == null) {
			return;
		}

		checkTree(doc, dtd, errors, true);
	}
	
	/**
	 * Fill the error structure & test the element for conformity with DTD.
	 * 
	 * @param doc The element to check
	 * @param dtdName Name of the DTD document
	 * @param docType Document type of the document
	 * @param errors Errors object to be filled
	 */
	public static void checkSingleElement(Element doc, String dtdName, String docType, Errors errors) {
		if (!clark.info.SysInfo.getInstance().isValidating()){
			return;
		}
		
		DTD dtd = clark.memory.Memory.getMemory().getDTD(dtdName);
		if ((doc == null) || (dtd == null)) {
			return;
		}

		// With descent false, only this element's content model and attributes are checked, not
		// the content of its descendants.
		checkTree(doc, dtd, errors, false);
		
		if (docType.length() > 0 && doc.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
			if (!doc.getNodeName().equals(docType)) {
				errors.put(doc, "Root must be '" + docType + "' !");
			}
		}
	}

	/** 
	 * Fill the error structure & test the list of nodes for conformity with DTD.
	 * 
	 * @param nodes List of nodes to be checked (only nodes with node type == ELEMENT are checked)
	 * @param dtdName Name of the DTD document
	 * @param docType Document type of the document
	 * @param errors Errors object to be filled
	 * @param includeSubTree Flag whether the children should be checked, too
	 * 
	 * @return True if everything is valid
	 */
	public static boolean checkElements(LinkedList<Node> nodes, String dtdName, String docType,
			Errors errors, boolean includeSubTree) {
		if (!clark.info.SysInfo.getInstance().isValidating()){
			// With validation off, every list counts as valid.
			return true;
		}
		
		boolean valid = true;
		
		DTD dtd = clark.memory.Memory.getMemory().getDTD(dtdName);
		if ((nodes == null) || (nodes.size() == 0)) {
			return true;
		}

		for (Node node : nodes) {
			// Only element nodes are checked. Other nodes in the list are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (false == checkTree((Element) node, dtd, errors, includeSubTree)) {
					valid = false;
				}
				
				// The root-name rule applies to each listed element that is the document's top
				// element.
				if (docType.length() > 0 && node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
					if (!node.getNodeName().equals(docType)) {
						errors.put(node, "Root must be '" + docType + "' !");
						valid = false;
					}
				}
			}
		}
		
		return valid;
	}

	/**
	 * For given document traverse and test conformity with given DTD.
	 * 
	 * This also implies checks as ID, IDREF, attributes etc...
	 * 
	 * If given errors is not null it fills the errors structure too. Note that
	 * returned value of boolean:true or boolean:false does not indicate the success
	 * of this function but rather the validity of given document. If document is not
	 * valid it returns false otherwise returns true.
	 * 
	 * 
	 * @param doc
	 *            document to be tested for conformity
	 * @param dtd
	 *            document type definition to be used on given element for the
	 *            test.
	 * @param errors
	 *            error object which is to hold all errors when occur
	 * 
	 * @param descent tells whether the children of this element should be checked as well
	 * 
	 * @return return true if the document is valid
	 */
	private static boolean checkTree(Element doc, DTD dtd, Errors errors, boolean descent) {
		if (dtd == null) {
			// Without a DTD nothing can be checked, so the element counts as valid.
			return true;
		}
		
		boolean valid = true;
		if (errors != null) {
			// Old errors for this element are dropped first, so a re-check reports only current
			// problems.
			errors.clear(doc);
		}

		// The same child list feeds both the content-model check and the descent below.
		LinkedList<Node> children = DOMUtils.pickChildren(doc);
		
		if (dtd.isElementDeclared(doc.getNodeName())) {
			// if we have element tested declared in its dtd
			// then let's test also sub elements
			// for their validity
			
			LinkedList<String> subElements = new LinkedList<String>();
			// Every child's misplaced mark is cleared first, because at most one child is marked
			// again below.
			for (Node c : children) {
				if (errors != null) {
					errors.clearMissplaced(c);
				}
				
				switch (c.getNodeType()) {
				case Node.ELEMENT_NODE:
					subElements.add(((Element) c).getTagName());
					break;
				case Node.CDATA_SECTION_NODE:
				case Node.TEXT_NODE:
					// Adjacent text and CDATA children collapse into one #PCDATA token, so text,
					// CDATA, text gives a single "#PCDATA". Node types not listed here, such as
					// comments, add no token.
					if ((subElements.size() == 0) || !subElements.getLast().equals("#PCDATA")) {
						subElements.add("#PCDATA");
					}
					break;
				}
			}

			ListIterator<?> it = null;
			try {
				it = checkValidity(dtd, doc.getTagName(), subElements.listIterator());
			} catch (Exception e) {
				if (errors != null) {
					errors.put(doc, e.getMessage());
				}
				valid = false;
			}
			
			// If some sub elements were left unmatched, mark the first of them
			// as misplaced
			if (it != null && it.hasNext()) {
				// The leftover iterator holds the first rejected name and every name after it, so
				// its length i says how many content tokens from the end the bad one sits. For
				// example, tokens [a, #PCDATA, b] rejected at #PCDATA give i = 2, so the walk
				// starts at the last child and steps back once.
				int i = 0;
				while (it.hasNext()) {
					i++;
					it.next();
				}
				
				Node ch = DOMUtils.findLeading(doc.getLastChild());
				// Each step back moves over one content token, so the walk lands on the rejected
				// child only while children map to tokens in the order the loop above built them.
				while (i > 1) {
					i--;
					ch = DOMUtils.findLeading(ch.getPreviousSibling());
				}
				
				if (errors != null) {
					errors.putMissplaced(ch);
				}
				
				valid = false;
			}
			
			// test attributes and their associated dtd mumbo-jumbos
			// see if DTD has any required attributes left
			NamedNodeMap map = doc.getAttributes();
			if (map != null) {
				// Each attribute present removes its name from this list, so whatever remains
				// afterwards is a required attribute the element lacks.
				LinkedList<?> reqAttrs = dtd.getRequiredAttributes(doc.getNodeName());
				for (int i = 0; i < map.getLength(); ++i) {
					Attr a = (Attr) map.item(i);
					if (errors != null) {
						errors.clearAttrErrors(a);
					}
					
					reqAttrs.remove(a.getName());
					
					try {
						// The type is a numeric code from the DTD. Code 2 is recorded through
						// putID and codes 3 and 4 through putIDRef. With codes 8 and 9, every
						// whitespace-separated name in the value must be a declared entity.
						switch (dtd.getAttributeType(doc.getNodeName(), a.getName())) {
						case 2:
							if (errors != null) {
								errors.putID(a);
							}
							break;
							
						case 3:
						case 4:
							if (errors != null) {
								errors.putIDRef(a);
							}
							break;
						
						case 8:
						case 9:
							// Splits on spaces, tabs and line breaks, so "a b" checks a and b. An
							// empty value yields no tokens and no error.
							StringTokenizer st = new StringTokenizer(a.getValue());
							while (st.hasMoreTokens()) {
								String en = st.nextToken();
								if (!dtd.isEntityDeclared(en)) {
									if (errors != null) {
										errors.putAttrError(a, "Entity '" + en + "' not declared (in attribute '"
												+ a.getName() + "') !");
									}
									valid = false;
								}
							}
							break;
						
						default:
							// other attribute types need no extra checks here
						}
						
						// The value check runs for every attribute type, after the code-specific
						// handling above.
						String message = AttributeValidator.isValidValueForAttribute(dtd, doc.getNodeName(), a.getName(), a.getValue());
						if (message != null) {
							if (errors != null) {
								errors.putAttrError(a, message);
							}
							valid = false;
						}
					} catch (Exception exc) {
						if (errors != null) {
							errors.putAttrError(a, exc.getMessage());
						}
						valid = false;
					}
				}
				
				// Missing required attributes are reported on the element. Without an errors
				// object they are not recorded at all.
				if ((reqAttrs.size() > 0) && (errors != null)) {
					for (Object attr : reqAttrs) {
						errors.put(doc, "Required attribute '" + attr + "' for element '" + doc.getNodeName() + "' is missing!");
					}
				}
			}
		} else {
			if (errors != null) {
				// An undeclared element gets no content or attribute checks, yet its children are
				// still checked when descending.
				errors.put(doc, "Element '" + doc + "' is not declared!");
			}
			valid = false;
		}

		// Recursion passes descent on, so the whole subtree is visited depth-first in document
		// order.
		if (descent) {
			for (Node c : children) {
				if (c.getNodeType() == Node.ELEMENT_NODE) {
					if (false == checkTree((Element) c, dtd, errors, descent)) {
						valid = false;
					}
				}
			}
		}

		return valid;
	}

	/**
	 * This method tests whether a given name is a valid identifier name or not
	 * (for all other identifiers).
	 * 
	 * @param tag
	 *            Tag to be tested
	 * @return the position of bad characters i.e: 0 on first position return -1
	 *         if good
	 */
	public static int testName(String tag) {
		// NameChar ::=
		// Letter | Digit | '.' | '-' | '_' | ':' | CombiningChar | Extender
		//
		// Name ::= (Letter*_|_':')(NameChar)*
		//
		// Names ::= Name (_Name)*
		//
		// Nmtoken ::= (NameChar)+
		//
		// Nmtokens ::= Nmtoken (_Nmtoken)*

		for (int i = 0; i < tag.length(); ++i) {
			// Position matters, since digits, '-', '.' and code 183 are allowed only after the
			// first character. So "1a" returns 0 and "a-1" returns -1. Letters are ASCII only.
			if (!testChar(tag.charAt(i), i)) {
				return i;
			}
		}

		// An empty name also returns -1.
		return -1;
	}
	/**
	 * Tests whether the name is a system name of the form "_S" followed by a
	 * version number.
	 * 
	 * @param tag
	 *            name to be tested
	 * @return the version number, or -1 if the name is not a system name
	 */
	
	public static int testSystemName(String tag)throws Exception{
		
		tag = tag.trim();
		int versionNumber=-1;
				
		try{
			// "_S12" gives 12 and " _S3 " gives 3 after trimming, while "abc" gives -1. "", "_"
			// and "_S" throw, because charAt or parseInt fails and the failure is rethrown
			// wrapped. "_S-3" gives -3, so a negative result alone does not mean "not a system
			// name".
			if (tag.charAt(0)!='_'||tag.charAt(1)!='S'){
				return versionNumber;
			}else{
				 versionNumber=Integer.parseInt( tag.substring(2,tag.length()));
				return versionNumber;
			}
		}catch(Exception e){
			throw new Exception(e);
		}
		
	}

	/**
	 * Is this a valid character for id-ref name.
	 */
	static boolean testChar(char ch, int pos) {
		// characters allowed only after the first position
		if ((pos > 0)
				&& ((ch == '-') || (ch == '.') || ((ch >= '0') && (ch <= '9')) || (ch == 183))) {
			return true;
		}

		// test letter
		if ((ch == ':') || ((ch >= 'A') && (ch <= 'Z')) || (ch == '_')
				|| ((ch >= 'a') && (ch <= 'z'))) {
			return true;
		}

		return false;
	}

	public static String normalize(String input) {
		StringBuffer output = new StringBuffer(input.length());
		for (int i = 0; i < input.length(); i++) {
			// Removes every whitespace character rather than collapsing runs, so "(a, b)" becomes
			// "(a,b)".
			if (!Character.isWhitespace(input.charAt(i)))
				output.append(input.charAt(i));
		}
		return output.toString();
	}

	/**
	 * Collects the element names used in an element content description.
	 * 
	 * @param description
	 *            element content description
	 * @return names of the elements
	 */
	public static Vector<String> parseElementDescription(String description) {

		Vector<String> elements = new Vector<String>();
		normalize(description);
		StringBuffer desc = new StringBuffer(description);
		int i = 0;
		while (i < desc.toString().length()) {
			int j = 0;
			String elem = new String();
			// Reads the longest run of name characters. j restarts at 0 for each token, so
			// testChar's first-character rule applies and "1a" yields "a".
			while (j < desc.length() && i < desc.length()
					&& testChar(desc.charAt(i), j)) {
				elem += desc.charAt(i);
				i++;
				j++;
			}
			// The single character that stopped the run, such as '(' or '|', is skipped.
			if (i < desc.length())
				i++;
			// Keywords and empty runs are left out, so "(#PCDATA|a|b)*" yields [a, b]. Repeated
			// names are kept, so "(a,a)" yields [a, a].
			if (!elem.equals("PCDATA") && !elem.equals("ANY")
					&& !elem.equals("EMPTY") && !elem.equals(""))
				elements.add(elem);
		}
		return elements;
	}

	/**
	 * Replaces the element names in an element content description.
	 * 
	 * @param oldRegularDesc
	 *            element content description
	 * @param newElements
	 *            new element names, in the order of the old ones
	 * @return the new description, or null if it contains no element names
	 */
	public static String renewElementDescription(String oldRegularDesc,
			Vector<String> newElements) {

		normalize(oldRegularDesc);
		StringBuffer desc = new StringBuffer(oldRegularDesc);
		StringBuffer descNew = new StringBuffer();
		int i = 0;
		boolean ifLetter = false;
		int index = 0;
		while (i < desc.toString().length()) {
			int j = 0;
			String elem = new String();
			while (j < desc.length() && i < desc.length()
					&& testChar(desc.charAt(i), j)) {
				elem += desc.charAt(i);
				i++;
				j++;
			}
			// This counting must match parseElementDescription, so the n-th name found is replaced
			// by newElements entry n-1. For example, "(a,b)" with [x, y] gives "(x,y)".
			if (!elem.equals("PCDATA") && !elem.equals("ANY")
					&& !elem.equals("EMPTY") && !elem.equals(""))
				index++;
			if (elem.equals("PCDATA") || elem.equals("ANY")
					|| elem.equals("EMPTY"))
				descNew.append(elem);
			if (!elem.equals("PCDATA") && !elem.equals("ANY")
					&& !elem.equals("EMPTY") && !elem.equals("")) {
				ifLetter = true;
				// newElements needs at least as many entries as there are names in the
				// description, or get throws.
				descNew.append(newElements.get(index - 1));
			}
			if (i < desc.length()) {
				// The character that ended each run is copied unchanged, so punctuation and
				// whitespace survive.
				descNew.append(desc.charAt(i));
				i++;
			}
		}
		// Returns null when no name was replaced, as for "EMPTY" or "(#PCDATA)".
		if (ifLetter)
			return descNew.toString();
		return null;
	}

}
