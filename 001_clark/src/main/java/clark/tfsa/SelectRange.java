package clark.tfsa;

import org.w3c.dom.Node;

/**
 * A range of the document between two points. A point in a text node is a character offset in
 * it; a point on any other node stands for the whole node: position 0 is before it, position 1
 * after it.
 */
public class SelectRange {
	private Node node1;
	private int pos1;
	private Node node2;
	private int pos2;

	/**
	 * The points are kept as given; cloneDataInRange clamps text offsets, and it needs both nodes
	 * under one parent.
	 */
	public SelectRange(Node node1, int pos1, Node node2, int pos2) {
		this.node1 = node1;
		this.pos1 = pos1;
		this.node2 = node2;
		this.pos2 = pos2;
	}

	public Node getNode1() {
		return node1;
	}

	public int getPos1() {
		return pos1;
	}

	public Node getNode2() {
		return node2;
	}

	public int getPos2() {
		return pos2;
	}
}
