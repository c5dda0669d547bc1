package clark.dom.impl;

import org.w3c.dom.Document;

/**
 * Creates empty documents.
 */
public class DOMFactory
{
/**
 * Retrieve an empty document.
 */
public static Document getEmptyDocument()
	{
	// A null corpus is passed through to ClarkDocument.
	return getEmptyDocument(null);
	}

/**
 * Retrieve an empty document (passing in a corpus string).
 */
public static Document getEmptyDocument(String corpus)
	{
	return new ClarkDocument(corpus);
	}

/**
 * Retrieve an empty document (passing in a DTD and corpus string).
 */
public static Document getEmptyDocument(String dtdName, String corpus)
	{
	ClarkDocument doc = new ClarkDocument(corpus);
	// A null DTD name leaves the document without a doctype, the same as the one-argument form.
	if (dtdName!=null)
		doc.setDoctype(dtdName);
	return doc;
	}

}
