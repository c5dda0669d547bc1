/*
 * Pairs an XPath with a mark method that takes the same arguments as
 * ApplySimpleTFSA.applyTFSAMark.
 */
package clark.text;

import java.util.LinkedList;

import org.w3c.dom.Node;

public interface ClarkSelectInfo {
	public String getXPath();
	public void mark(Node node, String dtd, LinkedList search, LinkedList markups) ;
}
