/*
 * Builds an off-screen picture of a node tree and keeps the pieces it was drawn from. An
 * SVGCreator is asked for arcs, lines, shapes and texts. These are painted in a fixed order onto a
 * buffer sized to the creator's maximum width and height. The same arrays are reused to export an
 * svg DOM document and to map a point back to its source node. Every call to constructImageForRoot
 * replaces the arrays and the buffer together, so a layout passed to setLayout shows only after
 * the next call.
 */
package clark.svg;

import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.info.SysInfo;
import clark.svg.defs.SVGLayoutsDialog;
import clark.svg.layout.SVGLayoutManager;
import clark.svg.shapes.SVGArc;
import clark.svg.shapes.SVGLine;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates and draws the visual tree for the svg app.
 */

public class TreeCanvas {
  
  // The actual rendering stuff is all contained in the shapes (etc)
  SVGArc[] arcs;
  SVGLine[] lines;
  SVGShape[] shapes;
  SVGText[] texts;
  
  BufferedImage buffer;
  
  SVGCreator svgCreator;
  
  DTD dtd;


  public TreeCanvas(Node root, 
                    DTD dtd, 
                    SVGLayoutManager layoutManager, 
                    Component monitor) 
  throws Exception {
    // The creator must exist before constructImageForRoot runs, since that method reads everything
    // from it.
    svgCreator = new SVGCreator(layoutManager, monitor);
    this.dtd = dtd;
    constructImageForRoot(root);
  } 
  


/**
 * Construct the image for the given root node, the current layout & dtd.
 */
  public void constructImageForRoot(Node root) 
  
    throws Exception {
    // createSVG has to run first: the getters below and the buffer size all read what this call
    // left in the creator.
    svgCreator.createSVG(root, dtd);
    
    // get the new shapes from the creator
    this.arcs = svgCreator.getArcs();
    this.lines = svgCreator.getLines();
    this.shapes = svgCreator.getShapes();
    this.texts = svgCreator.getTexts();   
    
    // buffer the drawing
    buffer = new BufferedImage(
      svgCreator.getMaxWidth(),
      svgCreator.getMaxHeight(),
      BufferedImage.TYPE_3BYTE_BGR);
    // A new BufferedImage starts with every pixel zero (black), so it is filled with the
    // configured background before anything is drawn.
    Graphics g = buffer.getGraphics();
    // clear the graphic in the current BG color
    g.setColor(SysInfo.getInstance().getSVGBGColor());
    g.fillRect(0,0,svgCreator.getMaxWidth(), svgCreator.getMaxHeight());
    
    // The cast holds because a BufferedImage hands out a Graphics2D, which is needed for rendering
    // hints.
    initImage((Graphics2D)g);
  }
  
  /**
  * Just to pass to svgCreator
  */
  public void setLayout(SVGLayoutManager newLayout) {
    // Only the creator's layout changes here; the buffer and arrays stay as they are until
    // constructImageForRoot is called again.
    svgCreator.setLayout(newLayout);
  }

  public BufferedImage getImage() {
    return buffer;
  }

/* Render image */
  private void initImage(Graphics2D g) {
    
    // anti-aliasing from System Info
    if (SysInfo.getInstance().isSVGAntialise()) {
      // The hint stays set on this Graphics for every line, arc and shape drawn below.
      g.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
    
    SVGLayoutsDialog.loadGraphEnv();

    // first draw lines, then arcs, then shapes and finally text
    if (lines != null) {
      // Later items paint over earlier ones, so shapes cover line and arc ends, and text lies on
      // top of shapes.
      for (int i = 0; i < lines.length; i++) {
        lines[i].draw(g);
      }
    }
    
    if (arcs != null) {
      for (int i = 0; i < arcs.length; i++) {
        arcs[i].draw(g);
      }
    }
    
    if (shapes != null) {
      for (int i = 0; i < shapes.length; i++) {
        shapes[i].draw(g);
      }
    }
    
    // no AA for text
    g.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    
    // Text is drawn with antialiasing off even when the system setting turned it on above.
    if (texts != null) {
      for (int i = 0; i < texts.length; i++) {
        texts[i].draw(g);
      }
    }
  }


  public Document getDOM() {
    // The elements are appended in the same order they are painted, so an svg viewer stacks them
    // the same way as the buffer. Width and height come from the buffer made at the last
    // construction.
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("svg");
    doc.appendChild(root);
    
    root.setAttribute("width", "" + buffer.getWidth());
    root.setAttribute("height", "" + buffer.getHeight());
    
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        root.appendChild(lines[i].toDom(doc));
      }
    }
    
    if (arcs != null) {
      for (int i = 0; i < arcs.length; i++) {
        root.appendChild(arcs[i].toDom(doc));
      }
    }
    
    if (shapes != null) {
      for (int i = 0; i < shapes.length; i++) {
        root.appendChild(shapes[i].toDom(doc));
      }
    }
    
    if (texts != null) {
      for (int i = 0; i < texts.length; i++) {
        root.appendChild(texts[i].toDom(doc));
      }
    }
    
    return doc;
  }
  

  public Node getNodeForLocation(int x, int y) {
    // Returns the source of the first shape, in array order, whose box contains the point, edges
    // included. For example, a shape at x=10 with width 20 matches x from 10 to 30. Returns null
    // when no shape matches.
    for (int i = 0; i < shapes.length; i++) {
      if (x >= shapes[i].getX() 
      && x <= shapes[i].getX()+shapes[i].getWidth()
      && y >= shapes[i].getY()
      && y <= shapes[i].getY()+shapes[i].getHeight()) {
        return shapes[i].getSource();
      }
    }
    return null;
  }
  
  
  /**
  * Formats a color as a "#rrggbb" hex string.
  */
  public static String colorToString(Color col) {
    // Each component lies in 0..255, so its hex form has one or two digits, and a single digit
    // gets a leading zero. For example, Color(10,255,0) gives "a", "ff", "0" and so "#0aff00".
    String result = "#";
    String redVal = Integer.toHexString(col.getRed());
    result += (redVal.length() == 1) ? 
      ("0" + redVal) : (redVal);
    String greenVal = Integer.toHexString(col.getGreen());
    result += (greenVal.length() == 1) ? 
      ("0" + greenVal) : (greenVal);
    String blueVal = Integer.toHexString(col.getBlue());
    result += (blueVal.length() == 1) ? 
      ("0" + blueVal) : (blueVal);
    return result;
  }
}
