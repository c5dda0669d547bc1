/*
 * Rectangle on SVGShape's bounding box, optionally with rounded corners from rx and ry, drawn
 * through Java2D or exported as an SVG rect element.
 */
package clark.svg.shapes;

import clark.info.SysInfo;
import clark.svg.TreeCanvas;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGRect extends SVGShape{

	/**
	 * Corner radii. Zero means square corners, and each radius is exported only when it is
	 * positive.
	 */
	public int rx = 0, ry = 0;

	public byte getType(){
		// The type code is 0 for square-cornered and 1 for rounded rectangles, and it depends on
		// rx only.
		return rx == 0 ? (byte) 0 : (byte) 1;
	}
	
	public void draw (Graphics2D g){
		g.setStroke(new BasicStroke(stroke));
		if (rx > 0){
				// The interior is filled first, using the background colour when fill is null, so
				// the outline drawn afterwards stays on top.
				g.setColor(fill != null ? fill : SysInfo.getInstance().getSVGBGColor());
				g.fillRoundRect(x, y, width, height, rx, ry);
				g.setColor(col);
				g.drawRoundRect(x, y, width, height, rx, ry);
		}else{
			g.setColor(fill != null ? fill : SysInfo.getInstance().getSVGBGColor());
			g.fillRect(x, y, width, height);
			g.setColor(col);
			g.drawRect(x, y, width, height);
		}

	}

	public Element toDom (Document doc){
		Element el = doc.createElement("rect");
		el.setAttribute("x", x+"");
		el.setAttribute("y", y+"");
		el.setAttribute("width", width+"");
		el.setAttribute("height", height+"");
		if (rx > 0)						
			el.setAttribute("rx", rx+"");
		if (ry > 0)
			el.setAttribute("ry", ry+"");
		
		el.setAttribute("stroke-width", stroke+"");
		el.setAttribute("stroke", TreeCanvas.colorToString(col));
		if (fill != null)
			el.setAttribute("fill", TreeCanvas.colorToString(fill));
		return el;
	}

}
