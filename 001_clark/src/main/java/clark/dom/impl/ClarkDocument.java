package clark.dom.impl;

import clark.dtd.DTD;
import clark.index.IndexInfo;
import clark.index.IndexProcessor;
import clark.index.RepositoryUtils;
import clark.memory.Memory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A document of the program. Besides the DOM it knows the corpus it belongs
 * to, the DTD it is bound to (its doctype), the ID attributes of its elements
 * (through an <code>Indexator</code>) and the index data built for it.
 * A document is its own owner document.
 */
public class ClarkDocument extends ClarkNode implements Document
{
private ClarkDocumentType doctype = null;
private Indexator indexator = null;
private String corpusName;
private String documentURI = "";
private String xmlVersion = "1.0";
private boolean xmlStandalone = false;
private boolean strictErrorChecking = true;
/** The index loaded by getIndexData, kept for the next searches. */
private transient IndexInfo indexData = null;

public ClarkDocument(String corpus)
	{
	corpusName = corpus;
	// A document is its own owner, unlike the DOM standard, where a document's owner is null.
	ownerDocument = this;
	}

public String getNodeName()
	{
	return "#document";
	}

public short getNodeType()
	{
	return Node.DOCUMENT_NODE;
	}

public String getNamespaceURI()
	{
	return null;
	}

public String getPrefix()
	{
	return null;
	}

public String getBaseURI()
	{
	return null;
	}

/** "getCorpusName" gives the name of the corpus the document belongs to. */
public Object getFeature(String feature, String version)
	{
	// The feature name carries the corpus name; the version is ignored.
	if ("getCorpusName".equals(feature)) return corpusName;
	return null;
	}

public void setCorpusName(String corpusName)
	{
	this.corpusName = corpusName;
	}

/** A new document with copies of the doctype and, when deep, of the children. */
public Node cloneNode(boolean deep)
	{
	// The doctype is rebuilt by name while the copy has no root, so no ID table is reloaded here.
	// The index data, the XML version and the flags are not copied.
	ClarkDocument doc = new ClarkDocument(corpusName);
	if (doctype!=null)
		doc.setDoctype(doctype.getName());
	doc.documentURI = documentURI;
	if (deep)
		for(Node node=getFirstChild(); node!=null; node=node.getNextSibling())
			doc.appendChild(doc.importNode(node, true));
	return doc;
	}

				/******************************************************
				 *	doctype and ID attributes
				 *****************************************************/

public DocumentType getDoctype()
	{
	return doctype;
	}

/**
 * Binds the document to the named DTD: the doctype takes its name, and the ID
 * attributes are indexed again by that DTD.
 */
public void setDoctype(String dtdName)
	{
	// A null name unbinds the doctype, yet an indexator is still created or kept with a null DTD.
	doctype = null;
	if (dtdName!=null) {
		doctype = new ClarkDocumentType(dtdName);
		doctype.ownerDocument = this;
		}
	if (indexator==null)
		indexator = new Indexator(this, dtdName);
	else
		indexator.setDTD(dtdName);
	// Reloading needs a root element; an empty document has nothing to index.
	if (getDocumentElement()!=null)
		indexator.reloadIDTable();
	}

public Indexator getIndexator()
	{
	return indexator;
	}

/** The attribute (an Attr) or attributes (an Attr[]) having this ID value, or null. */
public Object getIDReferals(String id)
	{
	// Before the first setDoctype there is no indexator, so no ID resolves.
	if (indexator==null) return null;
	return indexator.getIDReferals(id);
	}

/** Indexes an attribute held by an element when the DTD declares it an ID. */
void registerID(Attr attr)
	{
	// Indexing needs an indexator, a doctype and an owner element. The DTD is looked up in Memory
	// by the doctype's name, and a DTD that cannot be found there indexes nothing.
	if (indexator==null || doctype==null || attr.getOwnerElement()==null) return;
	DTD dtd = Memory.getMemory().getDTD(doctype.getName());
	if (dtd!=null && dtd.isIDAttribute(attr.getOwnerElement().getNodeName(), attr.getName()))
		indexator.registerID(attr.getValue(), attr);
	}

void unregisterID(Attr attr)
	{
	if (indexator!=null)
		indexator.unregisterID(attr);
	}

/**
 * The index built for this document (by an index definition), read from the
 * work folder and bound to the nodes of this document. With silent, a stale
 * index raises an exception instead of asking the user, and an index already
 * loaded is reused; without it the index is read again.
 */
public IndexInfo getIndexData(boolean silent) throws Exception
	{
	// A silent call reuses a loaded index. A non-silent call always reads the index again and
	// replaces the cache.
	if (silent && indexData!=null)
		return indexData;
	if (getDocumentElement()==null)
		throw new Exception("The document is empty!");
	IndexInfo info = new IndexInfo(IndexProcessor.getIndexFileName(this), true);
	RepositoryUtils.connectToDOM(info, getDocumentElement(), silent);
	// The cache is replaced only after connectToDOM succeeds, so a failed load keeps the earlier
	// index.
	indexData = info;
	return info;
	}

				/******************************************************
				 *	node factory
				 *****************************************************/

public Element createElement(String tagName) throws DOMException
	{
	// Created nodes are detached until they are appended or inserted somewhere.
	ClarkElement el = new ClarkElement(tagName);
	el.ownerDocument = this;
	return el;
	}

public DocumentFragment createDocumentFragment()
	{
	ClarkDocumentFragment fragment = new ClarkDocumentFragment();
	fragment.ownerDocument = this;
	return fragment;
	}

public Text createTextNode(String data)
	{
	ClarkText text = new ClarkText(data);
	text.ownerDocument = this;
	return text;
	}

public Comment createComment(String data)
	{
	ClarkComment comment = new ClarkComment(data);
	comment.ownerDocument = this;
	return comment;
	}

public CDATASection createCDATASection(String data) throws DOMException
	{
	ClarkCDATASection cdata = new ClarkCDATASection(data);
	cdata.ownerDocument = this;
	return cdata;
	}

public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
	{
	ClarkPI pi = new ClarkPI(target, data);
	pi.ownerDocument = this;
	return pi;
	}

public Attr createAttribute(String name) throws DOMException
	{
	ClarkAttr attr = new ClarkAttr(name);
	attr.ownerDocument = this;
	return attr;
	}

public EntityReference createEntityReference(String name) throws DOMException
	{
	ClarkEntityReference ref = new ClarkEntityReference(name);
	ref.ownerDocument = this;
	return ref;
	}

/**
 * Namespaces are ignored: the qualified name is used as a plain name.
 */
public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
	{
	return createElement(qualifiedName);
	}

public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
	{
	return createAttribute(qualifiedName);
	}

				/******************************************************
				 *	lookups
				 *****************************************************/

/** The root element: the first element child, or null. */
public Element getDocumentElement()
	{
	// Comments or processing instructions may come before the root, so the first element child is
	// taken.
	for(Node node=getFirstChild(); node!=null; node=node.getNextSibling())
		if (node.getNodeType()==Node.ELEMENT_NODE) return (Element)node;
	return null;
	}

/** The elements of this name ("*" for all) in document order, or null when there is no root. */
public NodeList getElementsByTagName(String tagname)
	{
	// Without a root this gives null, not an empty list.
	if (getDocumentElement()==null) return null;
	ClarkNodeList list = new ClarkNodeList();
	ClarkElement.collect(this, tagname, list);
	return list;
	}

public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
	{
	return getElementsByTagName(localName);
	}

/** The element holding the ID attribute of this value, or null. */
public Element getElementById(String elementId)
	{
	Object refs = getIDReferals(elementId);
	// When several attributes share the value, the first one's element is returned.
	if (refs instanceof Attr[]) refs = ((Attr[])refs)[0];
	if (refs==null) return null;
	return ((Attr)refs).getOwnerElement();
	}

				/******************************************************
				 *	moving nodes between documents
				 *****************************************************/

/**
 * A copy of a node of another document, owned by this one. Documents and
 * doctypes are not imported: null.
 */
public Node importNode(Node importedNode, boolean deep) throws DOMException
	{
	Node copy;
	switch(importedNode.getNodeType()) {
		case ELEMENT_NODE:
			Element el = createElement(importedNode.getNodeName());
			NamedNodeMap attrs = importedNode.getAttributes();
			// Attributes are copied as name and value, not as nodes.
			for(int i=0; i<attrs.getLength(); i++)
				el.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
			copy = el;
			break;
		case ATTRIBUTE_NODE:
			Attr attr = createAttribute(importedNode.getNodeName());
			attr.setValue(importedNode.getNodeValue());
			// These kinds return at once, so deep is ignored for them, entity references included.
			return attr;
		case TEXT_NODE:
			return createTextNode(importedNode.getNodeValue());
		case CDATA_SECTION_NODE:
			return createCDATASection(importedNode.getNodeValue());
		case COMMENT_NODE:
			return createComment(importedNode.getNodeValue());
		case PROCESSING_INSTRUCTION_NODE:
			return createProcessingInstruction(importedNode.getNodeName(), importedNode.getNodeValue());
		case ENTITY_REFERENCE_NODE:
			return createEntityReference(importedNode.getNodeName());
		case DOCUMENT_FRAGMENT_NODE:
			copy = createDocumentFragment();
			break;
		default:
			// Documents, doctypes, entities and notations are not imported.
			return null;
		}
	// Only elements and fragments reach this point. Their children are imported one by one, in
	// order.
	if (deep)
		for(Node node=importedNode.getFirstChild(); node!=null; node=node.getNextSibling())
			copy.appendChild(importNode(node, true));
	return copy;
	}

/**
 * Moves a node of this DOM, with its subtree, into this document: it leaves
 * its parent and is owned by this document. Other nodes give null.
 */
public Node adoptNode(Node source) throws DOMException
	{
	// Only nodes of this DOM can be adopted. Any other node gives null rather than an exception.
	if (!(source instanceof ClarkAbstractNode) || source instanceof ClarkDocument
			|| source instanceof ClarkDocumentType)
		return null;
	ClarkAbstractNode node = (ClarkAbstractNode)source;
	// An attribute leaves its element through removeAttributeNode, because it is not in the
	// element's child list.
	if (node instanceof ClarkAttr) {
		if (node.parentNode!=null)
			((Element)node.parentNode).removeAttributeNode((Attr)node);
		} else if (node.parentNode!=null)
		node.parentNode.removeChild(node);
	// The owner is set on the whole subtree, attributes included, so later ID registration goes to
	// this document.
	setOwner(node);
	return node;
	}

private void setOwner(ClarkAbstractNode node)
	{
	node.ownerDocument = this;
	NamedNodeMap attrs = node.getAttributes();
	// Attributes are walked separately, because they are not among the children.
	if (attrs!=null)
		for(int i=0; i<attrs.getLength(); i++)
			((ClarkAbstractNode)attrs.item(i)).ownerDocument = this;
	for(Node child=node.getFirstChild(); child!=null; child=child.getNextSibling())
		setOwner((ClarkAbstractNode)child);
	}

/**
 * Renames an element or an attribute in place and returns it; other nodes
 * are returned unchanged. The namespace is not used.
 */
public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException
	{
	// The namespace argument is not used.
	if (n instanceof ClarkElement)
		((ClarkElement)n).setTagName(qualifiedName);
	else if (n instanceof ClarkAttr) {
		ClarkAttr attr = (ClarkAttr)n;
		// The ID entry is removed before the rename and added after it, since under the DTD the
		// new name may or may not be an ID.
		unregisterID(attr);
		attr.name = qualifiedName;
		registerID(attr);
		}
	return n;
	}

public void normalizeDocument()
	{
	normalize();
	}

				/******************************************************
				 *	document properties
				 *****************************************************/

/** No DOMImplementation is offered: documents come from DOMFactory. */
public DOMImplementation getImplementation()
	{
	return null;
	}

public DOMConfiguration getDomConfig()
	{
	return null;
	}

public String getInputEncoding()
	{
	return null;
	}

public String getXmlEncoding()
	{
	return null;
	}

public boolean getXmlStandalone()
	{
	return xmlStandalone;
	}

public void setXmlStandalone(boolean xmlStandalone) throws DOMException
	{
	this.xmlStandalone = xmlStandalone;
	}

public String getXmlVersion()
	{
	return xmlVersion;
	}

public void setXmlVersion(String xmlVersion) throws DOMException
	{
	this.xmlVersion = xmlVersion;
	}

public boolean getStrictErrorChecking()
	{
	return strictErrorChecking;
	}

public void setStrictErrorChecking(boolean strictErrorChecking)
	{
	this.strictErrorChecking = strictErrorChecking;
	}

/** The document's name in its corpus ("" until it is given one). */
public String getDocumentURI()
	{
	return documentURI;
	}

public void setDocumentURI(String documentURI)
	{
	this.documentURI = documentURI;
	}
}
