package clark.dom.impl;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.UserDataHandler;

/**
 * This class implement the ProcessingInstruction interface.
 *
 */
public class ClarkPI extends ClarkAbstractNode implements ProcessingInstruction, Serializable
{

/**
 * name is the PI's target and data its content; both are returned as stored.
 */
String name, data;

	ClarkPI(String name, String data)
		{
		this.name=name;
		this.data=data;
		}
		
public String getNodeName()
	{
	return name;
	}

public String getNodeValue()
	{
	return data;
	}

/** Returns a node type of PROCESSING_INSTRUCTION. */
public short getNodeType()
	{
	return Node.PROCESSING_INSTRUCTION_NODE;
	}


/** Get the name/target of this PI */
public String getTarget()
	{
	return getNodeName();
	}

/** Get The data. */
public String getData()
	{
	return data;
	}

/** Set the string data.
 * @param data The string set the node with.
 */
public void setData(String data)
	{
	this.data=data;
	}


/** Clone this node. */
public Node cloneNode(boolean deep)
	{
	// deep is ignored; the copy shares the owner document but has no parent or siblings.
	ClarkPI pi=new ClarkPI(name, data);
	pi.ownerDocument=ownerDocument;
	return pi;
	}

/**
 * Not supported.
 *
 * @throws DOMException always
 */
public void normalize() 
	{
	// Throws instead of doing nothing, unlike ClarkNode.normalize.
	throw new ClarkDOMException(DOMException.INVALID_ACCESS_ERR, "Operation Not Supported!");
	}


/** Always returns false. */
public boolean isSupported(String feature, String version) 
    {
    return false;
    }
    
/** Always returns the empty string. */
public String getNamespaceURI()
    {
    return "";
    }

/** Always returns the empty string. */
public String getPrefix()
    {
    return "";
    }

    /** Not supported; always throws a DOMException. */
public void setPrefix(String prefix) throws DOMException
    {
	// This uses INVALID_ACCESS_ERR, while ClarkNode.setPrefix throws NO_MODIFICATION_ALLOWED_ERR.
	throw new ClarkDOMException(DOMException.INVALID_ACCESS_ERR, "Operation Not Supported!");
    }

/** Returns the node name. */
public String getLocalName()
    {
    return getNodeName();
    }


/** Always returns false. */
public boolean hasAttributes()
    {
    return false;
    }


/** Always returns the empty string. */
public String getBaseURI()
    {
    return "";
    }


/** Always returns zero. */
public short compareDocumentPosition(Node other)
    throws DOMException
    {
    // Returns zero for any node, which is also the value for two identical nodes.
    return 0;
    }

/** 
 * Acts just like <code>getData()</code>.
 *
 * @return getData()
 */
public String getTextContent()
	throws DOMException
	{
	return getData();
	}

	
/**
 * Replaces the data, so a later getTextContent returns newText.
 */
public void setTextContent(String newText)
	throws DOMException
	{
	setData(newText);
	}


/** This method does nothing; always returns false. */
public boolean isSameNode(Node other)
	{
	return false;
	}

/** This method does nothing; always returns the empty string. */
public String lookupPrefix(String prefix)
	{
	return "";
	}

/** This method does nothing; always returns false. */
public boolean isDefaultNamespace(String namespace)
	{
	return false;
	}

/** This method does nothing; always returns the empty string. */
public String lookupNamespaceURI(String namespaceUri)
	{
	return "";
	}

/** This method does nothing; always returns false. */
public boolean isEqualNode(Node other)
	{
	return false;
	}
	
/** This method does nothing; always returns null. */
public Object getFeature(String feature, String version)
	{
	return null;
	}
	
/** This method does nothing; always returns null. */
public  Object setUserData(String key, Object data,
                               UserDataHandler handler)
	{
	return null;
	}

public Object getUserData(String key)
	{
	return null;
	}
	
}
