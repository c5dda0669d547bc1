/*
 * Turns a DOM tree into flat lists of drawable pieces for a scheme image. createSVG clears the
 * previous result, lets NodesLayout position a shape per node, then walks the skeleton depth-first
 * to collect shapes and a centre-to-centre line from each parent to each child, growing the image
 * width and height as it goes. It then evaluates the layout manager's link definitions as XPath
 * expressions and adds a curved arc between each linked pair that both have shapes. The Vectors
 * are shared state read by the getters, which copy them into arrays and return null when empty.
 */
package clark.svg;

import clark.dtd.DTD;
import clark.svg.layout.LayoutLinkRec;
import clark.svg.layout.SVGLayoutManager;
import clark.svg.shapes.SVGArc;
import clark.svg.shapes.SVGLine;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.xpath.AtomicObject;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Produces an escheme.
 */
public class SVGCreator  {

    /**
     * Reused for every build; its labels and skeleton are read after makeSVG.
     */
    private NodesLayout layout;
    private SVGLayoutManager svgManager;

    /**
     * Colour and stroke are taken from the layout manager at construction and used by createArcs;
     * setLayout does not refresh them.
     */
    private Color arcColor;
    private int arcStrokeWidth;

    /**
     * Minimum image size; updateDimensions only grows these and resetData restores them.
     */
    private int width=30;
    private int height=20;

    /**
     * Results of the last build; createSVG clears them before building again.
     */
    private Vector lines;
    private Vector shapes;
    private Vector texts;
    private Vector arcs;


    /**
     * Creates a SVG creator.
     * @param layoutManager The layout manager that defines the shapes and links.
     * @param canvas The component used to measure the labels.
     */
    public SVGCreator(SVGLayoutManager layoutManager, Component canvas)
    {
        arcColor = layoutManager.getArcColor();
        arcStrokeWidth = layoutManager.getArcStroke();

        // The layout gets the same manager, so shapes and links come from one definition.
        layout = new NodesLayout(canvas, layoutManager);
        svgManager = layoutManager;

        lines = new Vector();
        shapes = new Vector();
        texts = new Vector();
        arcs = new Vector();
    }




    /**
     * Sets a new layout manager and clears the current scheme.
     */
    public void setLayout (SVGLayoutManager newSVGManager)
    {
        // Both the layout and the link source switch, and old results are cleared so the getters
        // do not mix schemes.
        layout.setSVGLayout (newSVGManager);
        svgManager = newSVGManager;
        if (shapes != null)
            resetData();
    }



    /**
     * Creates a SVG representation of the structure.
     * @param root The root DOM node for which the escheme is created.
     * @param dtd The DTD of the structure.
     */
    public void createSVG(Node root, DTD dtd)
            throws Exception
    {
        if (shapes.size()> 0)
            resetData();

        // Positions every shape; everything below reads the coordinates it fixed, so it must run
        // first.
        layout.makeSVG(root);


        // Replaces texts with a fresh Vector from the layout rather than filling the existing one.
        texts  = layout.getLabels ();

        Element skeletonRoot = layout.getSkeleton().getDocumentElement ();
        SVGShape rootShape = layout.getLocation (skeletonRoot);


        // The root shape is added first and the recursion adds children in document order, so
        // shapes ends up in preorder.
        shapes.add (rootShape);
        updateDimensions(rootShape);
        createSVGAux (skeletonRoot, rootShape);
        // Links run last because they look up the shapes collected above.
        createLinks(root);
    }



    private void createSVGAux(Node parent, SVGShape parRect)
    {
        // Leaves end the recursion.
        if (parent.getFirstChild() == null)
            return;

        // Lines run from the parent's centre to each child's centre.
        int upperX = parRect.getX()+parRect.getWidth()/2;
        int upperY = parRect.getY()+parRect.getHeight()/2;

        SVGShape childRect;
        SVGLine line;
        NodeList chs = parent.getChildNodes();
        for (int i=0; i<chs.getLength(); i++)
        {
            childRect = layout.getLocation (chs.item(i));
            shapes.add (childRect);
            updateDimensions(childRect);
            line = new SVGLine();
            line.x1 = upperX;
            line.y1 = upperY;
            line.x2 = childRect.getX ()+childRect.getWidth()/2;
            line.y2 = childRect.getY ()+childRect.getHeight()/2;
            // The edge takes its stroke and colour from the child shape.
            line.stroke = childRect.getParentArcWidth();
            line.col = childRect.getParentArcColor();
            lines.add (line);

            createSVGAux (chs.item(i), childRect);
        }
    }



    private void createArcs(DTD dtd)
    {
        SVGShape rect1, rect2;
        HashMap ids =  new HashMap();
        HashMap idRefs = new HashMap ();


        for (int k=0; k<shapes.size(); k++) // collect ID and IDREF(S) attribute values
        {
            SVGShape shape = (SVGShape)shapes.get(k);
            Node node = shape.getSource();
            // Only element nodes carry attributes; shapes without a source are skipped.
            if (node == null || node.getNodeType () != 1)
                continue;

            NamedNodeMap nnm = node.getAttributes ();
            for (int i=0; i<nnm.getLength (); i++)
            {
                try
                {
                    // Attributes the DTD does not define throw, and the empty catch skips them.
                    short attrType = dtd.getAttributeType (node.getNodeName(), nnm.item(i).getNodeName());

                    switch (attrType)
                    {
                        case 2:
                            // Declared values map to their shape; a repeated value keeps the last
                            // shape.
                            ids.put (nnm.item(i).getNodeValue (), shape);
                            break;
                        case 3:
                            // A reference key keeps only the last shape naming it, so two shapes
                            // citing the same value give one arc.
                            idRefs.put  (nnm.item(i).getNodeValue (), shape);
                            break;
                        case 4:
                            // This type holds several whitespace-separated references, each
                            // registered on its own.
                            StringTokenizer ref = new StringTokenizer (nnm.item (i).getNodeValue ());
                            while (ref.hasMoreTokens ())
                                idRefs.put  (ref.nextToken (), shape);
                    }
                }
                catch (Exception notDefined) {}
            }
        }

        Iterator it = idRefs.keySet ().iterator ();

         while (it.hasNext ())
         {
             String id = it.next ().toString ();
             // References to values no shape declares draw nothing.
             if (!ids.containsKey(id))
                 continue;

             rect1 = (SVGShape)ids.get(id);
             rect2 = (SVGShape)idRefs.get(id);
             // Swapping puts the left shape first, so arcs always run left to right.
             if (rect1.getX() > rect2.getX ())
             {
                 SVGShape tmp = rect1;
                 rect1 = rect2;
                 rect2 = tmp;
             }

             // The arc joins the top centres of both shapes with a fixed curve parameter of 20.
             SVGArc arc = new SVGArc (rect1.getX() + rect1.getWidth()/2,
                                            rect1.getY(),
                                            rect2.getX() + rect2.getWidth()/2,
                                            rect2.getY(),
                                            20);
               arc.stroke = arcStrokeWidth;
               arc.col = arcColor;
               arcs.add(arc);
         }

    }



    private void createLinks(Node root)
    {
        // No link definitions means no arcs.
        if (svgManager.getLinks () == null)
                return;

        // Maps source DOM nodes to their shapes so XPath results, which are original nodes, can be
        // turned into positions.
        HashMap nodes2shapes = new HashMap();

        for (int k=0; k<shapes.size(); k++)
        {
            SVGShape shape = (SVGShape)shapes.get(k);
            nodes2shapes.put (shape.getSource (), shape);
        }

        for (int i=0; i<svgManager.getLinks ().length; i++)
        {
            LayoutLinkRec rec = svgManager.getLinks ()[i];
            // Targets are selected from the document root; references are then evaluated relative
            // to each target.
            AtomicObject ao = MainXPath.processXPathCanonical (rec.targetDef, root);

            // only node sets can be linked
            if (ao.getType() != 1)
                continue;
            LinkedList targetNodes = (LinkedList)ao.getTarget();

            for (ListIterator it = targetNodes.listIterator(); it.hasNext();)
            {
                Node target = (Node) it.next ();
                AtomicObject refExpr = MainXPath.processXPathCanonical (rec.referenceDef, target);
                // A reference result that is not a node set ends the target loop, so the remaining
                // targets of this definition are not processed.
                if (refExpr.getType() != 1)
                    break;

                LinkedList referenceNodes = (LinkedList) refExpr.getTarget();

                Node refNode;
                for (ListIterator it2 = referenceNodes.listIterator(); it2.hasNext();)
                {
                    refNode = (Node) it2.next ();
                    // A node referencing itself gets no arc.
                    if (target == refNode)
                        continue;


                    final SVGShape rect1 = (SVGShape)nodes2shapes.get (target);
                    final SVGShape rect2 = (SVGShape)nodes2shapes.get (refNode);

                    // Nodes without a laid-out shape, such as those the layout manager left out,
                    // are skipped.
                    if (rect1 != null && rect2 != null)
                        addNewArc( rect1.getX() + rect1.getWidth()/2,
                                   rect1.getY(),
                                   rect2.getX() + rect2.getWidth()/2,
                                   rect2.getY() ,
                                   rec.stroke, rec.strokeWidth, rec.curveParam);

                }
            }
        }
    }


    private void addNewArc(int x1, int y1, int x2, int y2, Color col, int w,
                           int deviation)
    {
        // Endpoints are swapped as pairs so x1 <= x2; this makes A-to-B and B-to-A give the same
        // arc.
        if (x1 > x2)
        {
            int x3 = x1;
            int y3 = y1;
            x1 = x2;
            y1 = y2;
            x2 = x3;
            y2 = y3;
        }

        SVGArc arc;
        // An arc whose x1, y1, x4, y4 and curveParam match is already present, so nothing is
        // added; this scans all arcs each time.
        for (int i=0; i<arcs.size (); i++)
        {
            arc = (SVGArc)arcs.get(i);
            if (arc.x1 == x1 && arc.y1 == y1 && arc.x4 == x2 && arc.y4 == y2 &&
                     arc.curveParam == deviation)
                 return;
        }
        final SVGArc newArc = new SVGArc(x1, y1, x2, y2, deviation);
        newArc.col = col;
        newArc.stroke = w;
        arcs.add(newArc);
    }




    private void updateDimensions(SVGShape rect)
    {
        // Right edge plus stroke plus right margin, e.g. x 100, width 60, stroke 2 and margin 10
        // give 172.
        int endX = rect.getX() + rect.getWidth() + rect.getStroke ()+layout.margins.right;
        if ( endX > width)
             width  = endX;

        int endY = rect.getY()+rect.getHeight()+rect.getStroke ()+layout.margins.bottom;
        if (endY > height)
            height = endY;
    }


    /**
     * Returns the width of the scheme image.
     * @return int
     */
    public int getMaxWidth()
    {
        return width;
    }



    /**
     * Returns the height of the scheme image.
     * @return int
     */
    public int getMaxHeight()
    {
        return height;
    }



    /**
     * Returns all the arcs for the current scheme.
     * @return SVGArc[]
     */
    public SVGArc[] getArcs()
    {
        // Each getter returns null, not an empty array, when there is nothing to draw, and a new
        // array otherwise.
        if (arcs.size()==0)
            return null;
        SVGArc[] res = new SVGArc[arcs.size()];

        for (int i=0; i<res.length; i++)
             res[i] = (SVGArc)arcs.get(i);
        return res;
    }


    /**
     * Returns all the text nodes for the current scheme
     * @return SVGText[]
     */
    public SVGText[] getTexts()
    {
        if (texts.size()== 0)
            return null;
        SVGText[] res = new SVGText[texts.size()];
        for (int i=0; i<res.length; i++)
            res[i] = (SVGText)texts.get(i);
         return res;
    }


    /**
     * Returns all the shapes for the scheme
     * @return SVGShape[]
     */
    public SVGShape[] getShapes()
    {
        if (shapes.size()==0)
            return null;
        SVGShape[] res = new SVGShape[shapes.size()];
        for (int i=0; i<res.length; i++)
            res[i] = (SVGShape)shapes.get(i);
         return res;
    }



    /**
     * Returns all the lines for the current scheme
     * @return SVGLine[]
     */
    public SVGLine[] getLines()
    {

        if (lines.size() == 0)
            return null;
        SVGLine[] res = new SVGLine[lines.size()];

        for (int i=0; i<res.length; i++)
            res[i] = (SVGLine)lines.get(i);
        return res;
    }




    private void resetData()
    {
        // Restores the minimum size so a smaller scheme does not keep a larger earlier extent.
        width = 30;
        height = 20;
        lines.removeAllElements();
        shapes.removeAllElements();
        texts.removeAllElements();
        arcs.removeAllElements();
    }
}
