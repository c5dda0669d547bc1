/*
 * A CDATA section node: it keeps its text in the inherited data field and only reports its own
 * node name and type.
 */
package clark.dom.impl;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;

/** A CDATA section: text that is printed unescaped. */
public class ClarkCDATASection extends ClarkText implements CDATASection
{
ClarkCDATASection(String data)
	{
	super(data);
	}

public String getNodeName()
	{
	return "#cdata-section";
	}

public short getNodeType()
	{
	return Node.CDATA_SECTION_NODE;
	}

/**
 * Copies the text and the owner document but not the parent; deep is not used, since the node has
 * no children.
 */
public Node cloneNode(boolean deep)
	{
	ClarkCDATASection cdata=new ClarkCDATASection(data);
	cdata.ownerDocument=ownerDocument;
	return cdata;
	}
}
