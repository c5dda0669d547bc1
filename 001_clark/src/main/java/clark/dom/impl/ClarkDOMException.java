package clark.dom.impl;

import org.w3c.dom.DOMException;

/**
 * The exception thrown by illegal operations on this DOM; the code is one
 * of the <code>DOMException</code> codes.
 */
public class ClarkDOMException extends DOMException
{
public ClarkDOMException(short code, String message)
	{
	// As a DOMException, it can be caught through the standard DOM interfaces.
	super(code, message);
	}
}
