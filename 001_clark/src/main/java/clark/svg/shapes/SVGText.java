/*
 * A single text string with a font, painted with Java2D or written as an SVG text element whose
 * content is the string.
 */
package clark.svg.shapes;

import clark.svg.TreeCanvas;

import java.awt.Font;
import java.awt.Graphics2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGText extends SVGShape{

	public byte getType(){
		return 3;
	}

	public String text;
	public Font font;
	public int descent;

	public Element toDom (Document doc){
		Element el = doc.createElement("text");
		el.setAttribute("x", x+"");
 		// The baseline sits descent above y, as in draw: with y 50 and descent 4, it is at 46.
 		el.setAttribute("y", (y - descent)+"");
		el.setAttribute("font-size", font.getSize() + "");
		el.setAttribute("font-family", font.getFamily() + "");
		el.appendChild(doc.createTextNode(text));
		el.setAttribute("fill", TreeCanvas.colorToString(col));
		String style = "";
		// Bold and italic are joined into one style value, such as
		// font-weight:bold;font-style:italic.
		if (font.isBold())
			style += "font-weight:bold";
		if (font.isItalic())
			style += (style.length() > 0 ? ";" : "") + "font-style:italic";
		if (style.length() > 0)
			el.setAttribute("style", style);
		return el;
	}

	public void draw (Graphics2D g){
		g.setFont(font);
		g.setColor(col);
		g.drawString(text, x, y - descent);
	}

}
