package clark.dom.impl;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * A document fragment: a parentless holder of nodes whose children move to
 * the place where it is inserted.
 */
public class ClarkDocumentFragment extends ClarkNode implements DocumentFragment
{
public String getNodeName()
	{
	return "#document-fragment";
	}

public short getNodeType()
	{
	return Node.DOCUMENT_FRAGMENT_NODE;
	}

/**
 * A deep clone is a new fragment holding copies of the children. A fragment
 * is nothing but its children, so a shallow clone gives back the owner document
 * the fragment belongs to.
 */
public Node cloneNode(boolean deep)
	{
	// A shallow clone gives back the owner document itself, not a new fragment.
	if (!deep) return ownerDocument;
	ClarkDocumentFragment fragment = new ClarkDocumentFragment();
	fragment.ownerDocument = ownerDocument;
	// Each child is deep-cloned and appended in order, so the original fragment keeps its own
	// children.
	for(Node node=getFirstChild(); node!=null; node=node.getNextSibling())
		fragment.appendChild(node.cloneNode(true));
	return fragment;
	}
}
