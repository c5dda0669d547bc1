package clark.editor.XMLTree;

import java.awt.Point;

import org.w3c.dom.Node;

/**
 * A handler of an alternative representation of a document. A document whose status is 0 hands
 * the clicked nodes to its processor instead of opening the tree popup or selecting in the text.
 */
public interface ExternalProcessor {

	/** Acts on the nodes selected in the tree; pos is the screen point below the click. */
	public void processNode(Node[] nodes, Point pos);

	/** Shows information about the node clicked in a text area at the screen point pos. */
	public void showInfo(Node node, Point pos);
}
