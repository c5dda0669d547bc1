package clark.svg.shapes;

import clark.svg.TreeCanvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A straight line drawn on screen and exported as an SVG line element.
 */
public class SVGLine {

	public int x1, y1, x2, y2, stroke = 1;
	public Color col;

	public Element toDom (Document doc){
		Element el = doc.createElement("line");
		el.setAttribute("x1", x1+"");
		el.setAttribute("y1", y1+"");
		el.setAttribute("x2", x2+"");
		el.setAttribute("y2", y2+"");
		el.setAttribute("stroke-width", stroke+"");
		// The stroke color is written even when col is null.
		el.setAttribute("stroke", TreeCanvas.colorToString(col));
		return el;							
	}

	public void draw (Graphics2D g){
		g.setStroke(new BasicStroke(stroke));
		g.setColor(col);
		g.drawLine(x1, y1, x2, y2);
	}

}
