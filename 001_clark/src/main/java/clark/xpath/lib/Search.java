package clark.xpath.lib;

import clark.dom.impl.ClarkDocument;
import clark.index.IndexInfo;

import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * Methods related to index search
 */
public class Search {
	
	/**
	 * Only documents of type ClarkDocument carry index data; for any other owner document the
	 * result is an empty list.
	 */
	public static LinkedList searchInIndex(String queryStr, Node context) {
  	IndexInfo iInfo = null;
  	try {
	  	if (context.getOwnerDocument() instanceof ClarkDocument) {
				// Try to load index meta data
				iInfo = ((ClarkDocument)context
																	.getOwnerDocument()).getIndexData(true);
	  	} 
  	}
  	catch (Exception ee) {
  		/* ignore the exception. The iInfo == null and so 
  		   an empty list is returned */
  	}
  	
  	if (iInfo == null) {
  		return new LinkedList();
		}
		
  	// Get the result
  	return iInfo.search(queryStr);
	}

	/**
	 * Same as searchInIndex, but the search is limited to the named repository.
	 */
	public static LinkedList searchInIndexRep(String queryStr, String repName, Node context) {
  	IndexInfo iInfo = null;
  	try {
  		if (context.getOwnerDocument() instanceof ClarkDocument) {
  			// Try to load index meta data
  			iInfo = ((ClarkDocument)context
  																.getOwnerDocument()).getIndexData(true);
  		} 
  	}
  	catch (Exception ee) {
  		/* ignore the exception. The iInfo == null and so 
  		   an empty list is returned */
  	}
  	
  	if (iInfo == null) {
  		return new LinkedList();
  	}
  	
  	// Get the result
  	return iInfo.search(queryStr, repName);
	}
}
