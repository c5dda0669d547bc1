/*
 * Ellipse inside SVGShape's bounding box, painted with Java2D or exported as an SVG ellipse, or as
 * a circle when the box is square.
 */
package clark.svg.shapes;

import clark.info.SysInfo;
import clark.svg.TreeCanvas;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGOval extends SVGShape{

	public byte getType(){
		return 2;
	}

	public Element toDom (Document doc){
		Element el = null;
		if (width != height){
			el = doc.createElement("ellipse");
			el.setAttribute("rx", width/2+""); 
			el.setAttribute("ry", height/2+"");
		}else{
			el = doc.createElement("circle");
			el.setAttribute("r", width/2+"");
		}
		// The centre is the box corner plus half its size: for x 10 and width 30, cx is 25 and rx
		// is 15, with integer halving.
		el.setAttribute("cx", (x + width/2)+"");
		el.setAttribute("cy", (y + height/2)+"");

		el.setAttribute("stroke-width", stroke+"");
		el.setAttribute("stroke", TreeCanvas.colorToString(col));
		if (fill != null)
			el.setAttribute("fill", TreeCanvas.colorToString(fill));
		return el;
	}

	public void draw (Graphics2D g){
		g.setStroke(new BasicStroke(stroke));
		// Without a fill colour, the interior is painted in the configured SVG background colour
		// before the outline is drawn.
		g.setColor(fill != null ? fill : SysInfo.getInstance().getSVGBGColor());
		g.fillOval(x, y, width, height);
		g.setColor(col);
		g.drawOval(x, y, width, height);


	}



}
