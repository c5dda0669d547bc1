/*
 * Models a cubic Bezier curve between two points, computing both control points in the
 * constructor, then paints it with Java2D or writes it as an unfilled SVG path element from the
 * same public fields.
 */
package clark.svg.shapes;

import clark.svg.TreeCanvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGArc{

	public int x1, y1, x2, y2, x3, y3, x4, y4, stroke = 1;
	public Color col;
	public int curveParam;

	/**
	 * The end point passed in as x2, y2 is stored in x4, y4, while the fields x2, y2 and x3, y3
	 * hold the computed control points.
	 */
	public SVGArc (int x1, int y1, int x2, int y2, int curveParam){
		this.x1 = x1;
		this.y1 = y1;
		x4 = x2;
		y4 = y2;
		this.curveParam = curveParam;
		int dx = x4 - x1;
		int dy = y4 - y1;
		// control points are pushed sideways by curveParam percent of the chord
		this.x2 = x1 + dx/5 + dy*curveParam/100;
		this.y2 = y1 + dy/5 - dx*curveParam/100;	
		x3 = x4 - dx/5 + dy*curveParam/100;
		y3 = y4 - dy/5 - dx*curveParam/100;
	}

	public void draw (Graphics2D g){
		g.setStroke(new BasicStroke(stroke));
		g.setColor(col);
		GeneralPath path = new GeneralPath();
		path.moveTo(x1, y1);
		path.curveTo(x2, y2, x3, y3, x4, y4);
		g.draw(path);
	}

	private void drawTest(Graphics2D g){
		SVGArc arc = new SVGArc(x1, y1, x4, y4, 20);
		int dx = x4 - x1;
		int dy = y4 - y1;
		arc.x2 = x1 + dx/10;
		arc.y2 = y1 + dy/10;	
		arc.x3 = x4 - dx/10;
		arc.y3 = y4 - dy/10;
		g.setColor(Color.red);
		GeneralPath path = new GeneralPath();
		path.moveTo(arc.x1, arc.y1);
		path.curveTo(arc.x2, arc.y2, arc.x3, arc.y3, arc.x4, arc.y4);
		g.draw(path);
		g.setColor(Color.cyan);
		g.fillRect(arc.x2, arc.y2, 5, 5);
		g.fillRect(arc.x3, arc.y3, 5, 5);
	}


	public Element toDom (Document doc){
		Element el = doc.createElement("path");
		el.setAttribute("d", "M" + x1 + " " + y1 + " C" + x2 + " " + y2 + " " + x3 + " " + y3 + " " + x4 + " " + y4);
		el.setAttribute("fill", "none");
		el.setAttribute("stroke-width", ""+stroke);
		el.setAttribute("stroke", TreeCanvas.colorToString(col));
		return el;
	}
}
