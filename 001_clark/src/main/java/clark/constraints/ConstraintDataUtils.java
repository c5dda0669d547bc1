package clark.constraints;

import clark.fa.CharFDA;
import clark.fa.MatrixEx;
import clark.memory.Memory;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A collection of utility methods to aid with compiling data sources for constraints.
 */
public class ConstraintDataUtils {
	/**
	 * Computes the possible values for a value constraint, by applying the input XPath expression
	 * and then processing the results.<br>
	 * Does <i>not</i> handle External Document, Local Document, or XML Data sources.
	 * 
	 * @param context the context node or document to run the constraint on
	 * @param parsedXPath the given XPath
	 * @param vc the actual value constraint
	 * @param dtdName the DTD name of the source document (used for tokenisation)
	 * @return the possible source items or <code>null</code> if none found
	 */
	public static LinkedList calculateRelativeSource(Node context, GeneralNode parsedXPath
			, ValueConstraint vc, String dtdName) {
		LinkedList xmlSource = MainXPath.toList(parsedXPath.eval(context));
		ConstraintUtils.localizeData(xmlSource, context.getOwnerDocument());
		xmlSource = tokenizeNodes(xmlSource, dtdName, vc);
		ConstraintUtils.filterData(xmlSource, vc.getConstraintType());
		if (xmlSource.size() == 0) return null;
		// templates are not applied to parent constraints
		if (vc.getConstraintType() != 1
			&& vc.isUsingTemplates()) {
			CharFDA templateFSA = vc.getCompiledTemplates();
			filterWithTemplates(xmlSource, templateFSA );
		}
		if (xmlSource == null || xmlSource.size() > 0) {
			return xmlSource;
		} else return null;
	}
	
	public static LinkedList calculateStaticSource(Document doc, ValueConstraint vc, String dtdName) {
		LinkedList xmlSource = null;
			// 101: external document source
			if (vc.getSourceType() == 101) {
				xmlSource = ConstraintUtils.compileExternalSource(vc, doc);
			} else {
				xmlSource = ConstraintUtils.compileXMLSource(vc, doc);
			}
			if (xmlSource == null) return null;
			xmlSource = tokenizeNodes(xmlSource, dtdName, vc);
			ConstraintUtils.filterData(xmlSource, vc.getConstraintType());
			if (vc.getConstraintType() != 1
					&& vc.isUsingTemplates()) {
				CharFDA templateFSA = vc.getCompiledTemplates();
				filterWithTemplates(xmlSource, templateFSA );
			}
			ConstraintUtils.localizeData(xmlSource, doc);
			if (xmlSource == null || xmlSource.size() > 0) {
				return xmlSource;
			} else return null;	
	}
	
	 /**
	 *  Filters the data source based on the information encoded in template.
	 *  @param choices the data source of the constraint. It is assumed that all tokens have tag category set to their type (CAT value)
	 *  Only <code>Toke</code> instances are considered,
	 *  while all other instances are left untouched.
	 *  @param templates the compiled templates FSA
	 */
	 
	public static void filterWithTemplates( LinkedList choices, CharFDA templates ) {
		if (templates == null) return;
		MatrixEx root = new MatrixEx( templates );
		int r = -1;
		for(ListIterator it = choices.listIterator(); it.hasNext();) {
			Object toke = it.next();
			if (!(toke instanceof Toke)) continue;
			Toke item = (Toke)toke;
			r = root.canMove( item.getValue(), '\u0003', (char)0x06 );
			if (r == -1) r = root.canMove( item.getCat(), '\u0002', (char)0x06  );
			int sold =  root.getState();
			root.setState( r );
		
			if (r == -1 || !root.isFinal() ) {
				it.remove();
			}
			root.setState( sold );
		}
	}
	
	/**
	 * Tokenizes input nodes according to specified tokenizer and filter (both
	 * specified via a value constraint context).
	 * 
	 * @param data
	 *            input node set
	 * @param dtdName
	 *            the DTD name, to be passed as context to the next method
	 * @param vc
	 *            the value constraint context
	 * @return the tokenized list of words (stored as word <code>Toke</code>s)
	 *         and non-textual nodes
	 */
	public static LinkedList tokenizeNodes(LinkedList data, String dtdName,
			ValueConstraint vc) {
		return tokenizeNodes(data, dtdName, vc, true);
	}

	/**
	 * Tokenizes input nodes according to specified tokenizer and filter (both
	 * specified via a value constraint context).
	 * 
	 * @param data
	 *            input node set
	 * @param dtdName
	 *            the DTD name, to be passed as context to the <code>Memory</code> class's
	 *            <code>getDTDTokenizerForElement</code>
	 * @param vc the value constraint context, defining the tokenizer (<code>Tokenizer</code>-sublcass) to use
	 * @param useFilter set to <code>true</code> if the filter defined in the <code>vc</code> value
	 * constraint should be applied
	 * @return the tokenized list of words (stored as word <code>Toke</code>s) and non-textual nodes
	 */

	public static LinkedList tokenizeNodes(LinkedList data, String dtdName,
			ValueConstraint vc, boolean useFilter) {
		LinkedList result = new LinkedList();
		boolean isAttrTarget = vc.getConstraintType() == 8;
		String tokeName = vc.getTokenizer();
		boolean useDTDTokenizer = tokeName != null && tokeName.length() == 0;
		Tokenizer t = null;
		if (tokeName != null && !useDTDTokenizer)
			t = Memory.getMemory()
			.getTokenizer(tokeName);
		for (ListIterator iter = data.listIterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof Node) {
				Node next = (Node) obj;
				switch (next.getNodeType()) {
				case Node.ATTRIBUTE_NODE:
					if (t != null) {
						LinkedList tokens = t.tokenize(((Attr) next).getValue());
						result.addAll(tokens);
					} else {
						if (useDTDTokenizer) { // first use DTD information, tokenizing according to the input DTD name
							Tokenizer dtdT = Memory.getMemory()
									.getDTDTokenizerForElement(dtdName,
											((Attr) next).getOwnerElement()
													.getNodeName());
							LinkedList tokens = dtdT.tokenize(((Attr) next)
									.getValue());
							result.addAll(tokens);
						} else result.add(new Toke(Toke.UNKNOWN, ((Attr) next)
								.getValue()));// if we don't have any, simply add non-tokenized 
					}
					break;
				case Node.TEXT_NODE: 
				case Node.CDATA_SECTION_NODE:
				case Node.COMMENT_NODE:
					if (t != null) {
						LinkedList tokens = t.tokenize(((CharacterData)next).getData());
						result.addAll(tokens);
					} else {
						if (useDTDTokenizer) { // first use DTD information, tokenizing according to the input DTD name
							Tokenizer dtdT = Memory.getMemory()
									.getDTDTokenizerForElement(dtdName,
											next.getParentNode().getNodeName());
							LinkedList tokens = dtdT.tokenize(
									((CharacterData)next).getData());
							result.addAll(tokens);
						} else result.add(new Toke(Toke.UNKNOWN, ((CharacterData)next)
								.getData()));// if we don't have any, simply add non-tokenized 
					}
					break;
				default: if (!isAttrTarget) result.add(next); // other nodes are kept as they are, unless the target is an attribute
				}
			} else {// tokenize e.g. Xpath string values; without a tokenizer add them non-tokenized
				if (t != null) {
						LinkedList tokens = t.tokenize(obj.toString());
						result.addAll(tokens);
				} else result.add(new Toke(Toke.UNKNOWN, obj.toString()));
			}
		}
		if (useFilter) {
			String filterName = vc.getFilter();
			if (filterName != null && filterName.length() > 0) {
				ClarkFilter fi = Memory.getMemory().getFilter(
						filterName);
				if (fi != null) {
					for (int i = 0; i < result.size(); i++)
						if (result.get(i) instanceof Toke
								&& fi.filterToken(((Toke) result.get(i)).getCat())) {
							result.remove(i);
							i--;
						}
				}
			}
		}
		return result;
	}
}
