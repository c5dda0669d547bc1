package clark.dom.impl;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.memory.Memory;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This is used when indexing of id's is needed.
 */
public class Indexator implements Serializable
	{
private ClarkDocument doc;
private String dtdName;
/**
 * Maps an ID value to one Attr, or to an Attr[] of two or more when several share the value.
 * Created lazily.
 */
private HashMap idRecords = null;

public Indexator(ClarkDocument ownerDoc, String newDTD)
	{
	doc = ownerDoc;
	dtdName=newDTD;
	}
	
public void setDTD(String newDTD)
	{
	dtdName=newDTD;
	}

/**
 * Only used for ID's!  Check the table -- if the value is already there then
 * return it, otherwise return null.  The result is either a single Attr or
 * an array of Attr.
 */
public Object getIDReferals(String id)
	{
	if (idRecords==null) return null;
	return idRecords.get(id);
	}


/**
  * Removes the given attribute from the table entry for its value.  Several
  * attributes may share the same ID value; entries that are no longer alive
  * are dropped as well.
  */
public void unregisterID(Attr attr)
	{
	if (idRecords==null) return;
	Object old=idRecords.get(attr.getValue());
	if (old==null) return;
	// A single entry is removed only when it is this very attribute.
	if (old instanceof Attr) {
		if (old==attr)
			idRecords.remove(attr.getValue());
		return;
		}
	
	Attr attrs[]=(Attr[])old;
	int existing=0;
	// Dead entries are dropped along with attr. The array is nulled in place, then rebuilt; one
	// survivor is stored as a single Attr.
	for(int i=0; i<attrs.length; i++)
		if (!DOMUtils.isAlive(attrs[i]) || attrs[i]==attr)
			attrs[i]=null;
		else
			existing++;
	if (existing==0)
		idRecords.remove(attr.getValue());
	else {
		Attr newAttrs[] = new Attr[existing];
		int pos=0;
		for(int i=0; i<attrs.length; i++)
			if (attrs[i]!=null)
				newAttrs[pos++] = attrs[i];
		if (existing==1)
			idRecords.put(attr.getValue(), newAttrs[0]);
		else
			idRecords.put(attr.getValue(), newAttrs);
		}
	}

/**
 * Searches a DOM document for ID references.  ID references are tags which
 * have attributes that have been mentioned in the DTD.  What happens in this
 * method is an attribute that has a value in the file is assigned (or appended)
 * to a table where the attribute value is the hash key and the attribute itself
 * is stored.
 */
public void reloadIDTable()
	{
	// The table is cleared before the early returns below, so with no DTD it ends up empty.
	if (idRecords==null)
		idRecords=new HashMap();
	else
		idRecords.clear();

	// Make sure we have a DTD, if not then there are no ID's.
	if (dtdName==null) return;
	// The DTD is looked up by name; an unknown name leaves the table empty.
	DTD dtd=Memory.getMemory().getDTD(dtdName);
	if (dtd==null) return;
	
	// Walk through the tree and for every ID attribute we find
	// we add it to the table.
	Node root=doc.getDocumentElement();
	if (root==null)	return;
	// Iterative walk in document order: go down first, otherwise climb to the nearest ancestor
	// with a next sibling. The loop stops on reaching the document.
	while(root!=doc) {
	    if (root.getNodeType()==Node.ELEMENT_NODE) {
			NamedNodeMap attrs=root.getAttributes();
			if (attrs!=null)
				for(int i=0; i<attrs.getLength(); i++) {
					Attr attr=(Attr)attrs.item(i);
					if (dtd.isIDAttribute(root.getNodeName(), attr.getName()))
						registerID(attr.getValue(), attr);
					}
	    	}

	    // Move to the next node in the document
	    if (root.getFirstChild()!=null)
	    	root=root.getFirstChild();
	    else	{
	    	while (root.getNextSibling()==null && root!=doc)
	    		root=root.getParentNode();
	    	if (root.getNextSibling()!=null)
	    		root=root.getNextSibling();
	    	}
	    }
	}


/**
 * Defaults to secure mode.
 */
public void registerID(String value, Attr attr) { registerID(value, attr, true); }
public void registerID(String value, Attr attr, boolean secure)
	{
	if (idRecords==null)
		idRecords=new HashMap();
	Object old=idRecords.get(value);
	if (old==null) {
		idRecords.put(value, attr);
		return;
		}
	if (old instanceof Attr) {

		// In secure mode a node that is not alive replaces the
		// existing entry.
		if (secure && !DOMUtils.isAlive(attr))
			idRecords.put(value, attr);
		else {
		
			// Otherwise index both, unless it is the same node.
			if (old==attr) return;
			Attr[] more=new Attr[2];
			more[0] = (Attr)old;
			more[1] = attr;
			idRecords.put(value, more);
			}
		return;
		}	

	Attr[] attrs = (Attr[])old;

	// In secure mode, drop the entries that are no longer alive and
	// stop if the node is already indexed.
	int existing;
	// Secure mode skips an attribute already listed and drops dead entries. Non-secure mode
	// appends without either check. Example: [dead A, B] plus C gives [B, C].
	if (secure) {
		existing=0;
		for(int i=0; i<attrs.length; i++) {
			if (attrs[i] == attr)
				return;

			if (!DOMUtils.isAlive(attrs[i]))
				attrs[i]=null;
			else
				existing++;
			}
		// When every old entry is dead, the new attribute is stored on its own as a single Attr.
		if (existing==0) {
			idRecords.put(value, attr);
			return;
			}
		} else
		existing = attrs.length;
	Attr[] newAttrs = new Attr[existing + 1];
	if (secure) {
		int pos=0;
		for(int i=0; i<attrs.length; i++)
			if (attrs[i]!=null)
				newAttrs[pos++] = attrs[i];
		newAttrs[pos] = attr;
		} else {
		System.arraycopy(attrs, 0, newAttrs, 0, attrs.length);
		newAttrs[attrs.length] = attr;
		}
    idRecords.put(value, newAttrs);
	}
}
