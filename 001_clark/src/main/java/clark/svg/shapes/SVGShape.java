package clark.svg.shapes;

import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Common base of the shapes of the graphical tree view: a bounding box (x, y, width, height), a
 * stroke width and colour, an optional fill, the source node it stands for and the style of the
 * line that joins it to its parent.
 */
public abstract class SVGShape {

	/**
	 * The public fields and the setters write the same state, and neither checks the values, so
	 * negative sizes are kept as given.
	 */
	public int x, y, width, height;
	public int stroke = 1;
	public Color col = Color.black;
	/**
	 * A null fill leaves the shape unfilled.
	 */
	public Color fill = null;

	private Node source;
	private Color parentArcColor = Color.darkGray;
	/**
	 * Held as a byte, so the arc width is limited to -128..127.
	 */
	private byte parentArcWidth = 1;

	/** 0 rectangle, 1 rounded rectangle, 2 oval, 3 text. */
	public abstract byte getType();

	public abstract Element toDom(Document doc);

	public abstract void draw(Graphics2D g);

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getStroke() {
		return stroke;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setStroke(int stroke) {
		this.stroke = stroke;
	}

	/**
	 * A byte overload that widens into the same int field as setStroke(int).
	 */
	public void setStroke(byte stroke) {
		this.stroke = stroke;
	}

	/** Shifts the shape horizontally by dx. */
	public void moveX(int dx) {
		x += dx;
	}

	/** Shifts the shape vertically by dy. */
	public void moveY(int dy) {
		y += dy;
	}

	public void setColor(Color col) {
		this.col = col;
	}

	public void setFill(Color fill) {
		this.fill = fill;
	}

	public Node getSource() {
		return source;
	}

	public void setSource(Node source) {
		this.source = source;
	}

	public Color getParentArcColor() {
		return parentArcColor;
	}

	public void setParentArcColor(Color parentArcColor) {
		this.parentArcColor = parentArcColor;
	}

	public byte getParentArcWidth() {
		return parentArcWidth;
	}

	public void setParentArcWidth(byte parentArcWidth) {
		this.parentArcWidth = parentArcWidth;
	}
}
