/*
 * Holds one concordance line: the item text with its left and right context, a comment and the DOM
 * node it came from, each readable and replaceable through accessors.
 */
package clark.extract;

import org.w3c.dom.Node;

public class ConcordanceInfo { 
	private Node node;
	private String left;
	private String right;
	private String item;
	private String com;

	/**
	 * Parameter order is left, item, right, comment, node, which differs from the field order.
	 */
	public ConcordanceInfo(String left, String item, String right, String com, Node node) {
		this.node = node;
		this.left = left;
		this.right = right;
		this.item = item;
		this.com = com;
	}

	public String getItem() {
		return item;
	}

	public String getLeft() {
		return left;
	}

	public String getRight() {
		return right;
	}

	public String getComment() {
		return com;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node newNode) {
		node = newNode;
	}

	public void setComment(String comment) {
		com = comment;
	}

	public void setLC(String leftText) {
		left = leftText;
	}

	public void setRC(String rightText) {
		right = rightText;
	}

	public void setItem(String newItem) {
		item = newItem;
	}
}
