/*
 * Computes a tree layout for drawing: for a DOM root it asks the SVGLayoutManager which children
 * each node has, mirrors that tree in a private skeleton document of "n" elements, and gives each
 * skeleton element a sized SVGShape and an SVGText label. makeSVG runs the passes in a fixed
 * order: build levels and shapes, place x bottom-up so parents sit centred over their children,
 * shift everything right past the left margin, stack levels vertically by their tallest shape,
 * then centre labels in their shapes. Callers read results through getSkeleton, getLocation and
 * getLabels. One instance is reused, and a later makeSVG clears the previous state first.
 */
package clark.svg;

import clark.dom.impl.DOMFactory;
import clark.info.SysInfo;
import clark.svg.layout.LayoutRec;
import clark.svg.layout.SVGLayoutManager;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  class NodesLayout  {

    /**
     * Padding read from SysInfo; shapes are pushed to at least the left and top values, and
     * SVGCreator adds the right and bottom values to the image size.
     */
    public Insets margins;

    /**
     * One entry per depth, 0 for the root; holds a Vector of skeleton elements while levels are
     * built, then a Node[] for every later pass.
     */
    private Vector levels;
    /**
     * Maps each skeleton element to its SVGShape; getLocation looks up here, so original DOM nodes
     * are not keys.
     */
    private HashMap map;
    private Component canvas;
    private SVGLayoutManager layoutManager;
    /**
     * Horizontal space between neighbouring shapes and vertical step between levels; the
     * constructor replaces these defaults.
     */
    public int hGap=20,
                vGap=50;

    /**
     * Label of each shape, keyed by shape; correctLabelLocations positions each label from its
     * key.
     */
    private HashMap shapes2labels;
    /**
     * Mirror tree whose elements stand for laid-out nodes; it is rebuilt empty on each reset.
     */
    private Document skeleton;

    public NodesLayout(Component canvas, SVGLayoutManager layoutManager)
    {
        this.canvas = canvas;
        levels = new Vector ();
        map = new HashMap(1000);
        this.layoutManager = layoutManager;
        shapes2labels = new HashMap();
        skeleton = DOMFactory.getEmptyDocument(null);

        // The SysInfo gaps are widened by 13 pixels, so a zero setting still leaves space between
        // shapes.
        hGap = SysInfo.getInstance().getSVGHGap()+13;
        vGap = SysInfo.getInstance().getSVGVGap()+13;
        margins = SysInfo.getInstance().getSVGMargins();
    }


    // ----------------------------------public interface---------------------------



    /**
     * Sets the layout manager used for the following layouts.
     */
    public void setSVGLayout (SVGLayoutManager newLayoutManager)
    {
      layoutManager = newLayoutManager;
    }


    /**
     * Creates a SVG structure that is the skeleton of the tree with all shapes
     * having their location set in the shape objects, like x, y, width, etc
     */
    public void makeSVG(Node root)
        throws Exception
    {
        // A non-empty map means a previous layout ran; without this reset old shapes would be
        // mixed into the new levels and map.
        if (map.size()>0)
        {
            levels.removeAllElements ();
            map.clear ();

            shapes2labels.clear();
            skeleton = DOMFactory.getEmptyDocument(null);
        }

        // Each pass reads the coordinates the one before left, so this order must hold; labels
        // come last because they follow the final shape positions.
        calculateLevels(root);
        calculateLocations();
        correctHAlignment ();
        calculateVSpace ();
        correctLabelLocations ();
    }


    /**
     * Returns the document skeleton, where each node maps to an SVG shape
     */
    public Document getSkeleton()
    {
        return skeleton;
    }


    /**
     * Returns all the SVGText object defined
     */
    public Vector getLabels()
    {
        // A fresh Vector over the labels, in the map's iteration order rather than tree order.
        return new Vector(shapes2labels.values());
    }


    public  void calculateLevels(Node root)
            throws Exception
    {
        // The root's clone is appended directly to the skeleton document, so it becomes its
        // document element.
        calculateLevelsAux(root, skeleton, 0);
        for (int i=0; i<levels.size(); i++)
        {
            Vector levelVector = (Vector)levels.get(i);
            Node newLevel[] = new Node[levelVector.size()];
            for (int k=0; k<newLevel.length; k++)
                newLevel [k] = (Element)levelVector.get(k);
            // Later passes cast each level to Node[], so every Vector is replaced in place.
            levels.setElementAt (newLevel, i);
        }
    }



    private void calculateLevelsAux(Node node, Node sParent, int l)
            throws Exception
    {
        // The layout record decides the node's shape, its label and which nodes count as its
        // children, so the laid-out tree can differ from the DOM tree.
        LayoutRec lRec = layoutManager.getRecFor (node);

        Element clone = (Element)skeleton.createElement("n");
        // The clone must be attached and registered before the recursion check, which walks up its
        // ancestors and reads their shapes from map.
        sParent.appendChild (clone);
        registerNode(l, node, clone, lRec);

        // Starting from the clone's parent skips the node itself, so only an ancestor with the
        // same source node counts as a cycle.
        checkForRecursion (node, clone.getParentNode());

        LinkedList chs = lRec.getChildrenForNode (node);
        // Null children make this node a leaf; an empty list has the same effect through the loop.
        if (chs == null)
            return;

        Node child;
        for (int i=0; i<chs.size(); i++)
        {
            child = (Node)chs.get(i);
            calculateLevelsAux(child, clone, l+1);
        }
    }


    /*just check if this node is a recursive definition
      e.g. in template, parent has a rec that maps n1 to n2, and n2 in his rec, maps to n1.
    */
    private void checkForRecursion (Node node, Node skelNode)
        throws Exception
    {
        // Stops at the document node, the parent of the root clone; each element on the way is
        // already in map because registerNode runs before descending.
        while (skelNode != skeleton)
        {
            SVGShape shape = (SVGShape)map.get (skelNode);
            // Without this check a record mapping n1 to n2 and n2 back to n1 would recurse
            // forever.
            if (shape.getSource() == node)
                throw new Exception ("Recursive structure layout definition!");
            skelNode = skelNode.getParentNode();
        }
    }


    public void calculateLocations()
    {
        // Leaves in the deepest level are laid left to right from the left margin, each hGap after
        // the previous.
        int offset = margins.left;
        Node lastLevel[] = (Node[])levels.lastElement ();
        SVGShape prevRect = getLocation (lastLevel[0]);
        prevRect.setX (offset);

       // walk leaves first
        for (int i=1; i<lastLevel.length; i++)
            prevRect = calculateLeafOffset(prevRect, lastLevel[i]);
        // A deeper level only exists when some node in the level above has a child, so every level
        // processed here has a parent and firstNonLeaf gets set.
        int levelNo = levels.size()-2;// level before the last one
        while (levelNo>=0)
        {
            Node[] level =  (Node[])levels.get(levelNo--);
            int firstNonLeaf = -1;
            for (int i=0; i<level.length; i++)
                if (level[i].getFirstChild() != null)
                {
                    if (firstNonLeaf==-1)
                        firstNonLeaf = i;
                    SVGShape thisRect =  getLocation(level[i]);
                    int leftMost = getLocation (level[i].getFirstChild()).getX();
                    int rightMost = getLocation (level[i].getLastChild()).getX()+
                        getLocation (level[i].getLastChild()).getWidth();
                    // Centres the parent over the span of its children; e.g. children from x=20 to
                    // x=120 and a width of 40 give x = 70 - 20 = 50.
                    thisRect.setX ((leftMost+rightMost)/2-thisRect.getWidth()/2);
                }

            prevRect = getLocation (level [firstNonLeaf]);

            // Leaves before the first parent are packed right to left, each ending hGap before its
            // right neighbour.
            for (int k = firstNonLeaf-1; k>= 0; k--)
            {
                SVGShape leafRect  = getLocation (level[k]);
                leafRect.setX (prevRect.getX ()-hGap-leafRect.getWidth());
                prevRect = leafRect;
            }
            // place the following nodes, shifting subtrees that overlap
            prevRect = getLocation (level [firstNonLeaf]);
            for (int i=firstNonLeaf+1; i<level.length; i++)
            {
                // Later leaves follow their left neighbour; a later parent keeps its centred place
                // unless it would overlap that neighbour, in which case it is pushed right.
                if (level[i].getFirstChild() == null)
                    prevRect = calculateLeafOffset(prevRect, level[i]);
                else
                    prevRect = correctNodeOffset(prevRect, i, level);
            }
        }
    }



    private void correctHAlignment ()
    {
        // The left margin is the starting minimum, so shapes are only ever moved right, never
        // left.
        int translateXs = margins.left;
        for (Iterator it = map.values().iterator(); it.hasNext ();)
        {
            SVGShape shape = (SVGShape)it.next ();
            if (translateXs > shape.getX ()-shape.getStroke ())
                translateXs = shape.getX ()-shape.getStroke ();
        }
        // E.g. a leftmost edge of -15 with a left margin of 10 moves every shape right by 25.
        if (translateXs < margins.left)
        {
            translateXs = margins.left-translateXs;
            for (Iterator it = map.values().iterator(); it.hasNext ();)
            {
                SVGShape shape = (SVGShape)it.next ();
                shape.moveX (translateXs);
            }
        }
    }


    private void calculateVSpace ()
    {
        int[] offs = new int[levels.size ()];
        // Shapes start at y = level*vGap, so top-level shapes have y = 0 and their top edge lies
        // at minus the stroke.
        int tempTopMargin=100;
        Node[] topMostLevel = (Node[])levels.get (0);
        for (int i=0; i<topMostLevel.length; i++)
        {
            SVGShape shape = getLocation (topMostLevel[i]);
            int topM = shape.getY ()-shape.getStroke ();
            if (topM < tempTopMargin)
               tempTopMargin = topM;
        }
       // the first level is moved so that its shapes respect the top margin

       offs[0] = margins.top-tempTopMargin;
       // offs[0] lifts the top level to the top margin; each later offs[i] is the tallest height
       // of the level above, so absOffset sums the heights above a level. With vGap 63, level
       // heights 30 and 20, margin 10 and stroke 1: level 0 moves to 11 and level 1 to 63+11+30 =
       // 104, leaving 63 pixels below the 30-high shape ending at 41.
       int absOffset = 0;
       for (int i=0; i<levels.size(); i++)
       {
           Node[] level = (Node[])levels.get (i);
           // get maximum height at this level
           int maxH = 0;
           int currentH;
           for (int k=0; k<level.length; k++)
               if ((currentH = getLocation (level[k]).getHeight ())> maxH)
                    maxH = currentH;

           for (int k=0; k<level.length; k++)
           {
               SVGShape currentR = getLocation(level[k]);
               // Shorter shapes are centred on the tallest by moving down half the difference,
               // e.g. 20 within 30 moves down 5.
               if (currentR.getHeight() < maxH)  // move down
                   currentR.moveY (  (maxH-currentR.getHeight ())/2   );
            }
            if (i< levels.size ()-1)
                offs[i+1] = maxH;  // y offset of the following one // the last one is already in offs[]

            absOffset += offs[i];
            for (int k=0; k<level.length; k++)
                getLocation(level[k]).moveY (absOffset);
       }
    }




    private void registerNode (int l , Node original, Element local, LayoutRec layoutRec)

    {
        // The label is measured with the canvas font metrics so shape size follows the rendered
        // text.
        SVGText label = layoutRec.createLabel(original);
        FontMetrics fms = canvas.getFontMetrics (label.font);

        int txtLen = SwingUtilities.computeStringWidth (fms, label.text);
        int txtHeight = fms.getMaxDescent ()+fms.getMaxAscent ();
        label.setWidth (txtLen);
        label.setHeight (txtHeight);
        label.descent = fms.getMaxDescent ();

        // Shapes start at x 0 on the row l*vGap; width adds 10 to the text width and height adds a
        // third, e.g. text 15 high gives 15+5 = 20.
        SVGShape shape = layoutRec.createShape (0, l*vGap, txtLen+10, txtHeight+txtHeight/3);
        shape.setSource (original);

        shapes2labels.put (shape, label);

        map.put (local, shape);
        // Levels are created on demand; a depth-first walk reaches depth l only after depth l-1
        // exists, so this adds at most one level.
        while (l>=levels.size())
            levels.add (new Vector ());

        ((Vector)levels.get (l)).add (local);
    }



    private SVGShape calculateLeafOffset(SVGShape prevRect, Node node)
    {
        SVGShape thisRect =  getLocation(node);
        // Places the node hGap right of the previous shape's right edge and returns it as the new
        // previous shape.
        thisRect.setX (prevRect.getX ()+prevRect.getWidth ()+hGap);
        return thisRect;
    }



    private SVGShape correctNodeOffset(SVGShape prevRect, int pos, Node[] level)
    {
        SVGShape thisRect =  getLocation (level[pos]);

        // The smallest x this node may take without overlapping its left neighbour.
        int minX = prevRect.getX()+prevRect.getWidth ()+hGap;
        // The node and everything after it on this level move by the same step with their
        // subtrees, so children stay centred under their parents.
        if (thisRect.getX() < minX)
        // then shift it, and all its children (shift them and any parent's tree!)
             shiftFollowingTrees (minX-thisRect.getX(),  level, pos);
        return thisRect;
     }



     private void shiftFollowingTrees(int step ,  Node[] level, int pos)
     {
         // Later nodes on the level move too; leaves among them are placed again absolutely when
         // the loop reaches them.
         for (int i=pos; i<level.length; i++)
            shiftTree (step, level[i]);
     }


     private void shiftTree(int step, Node node)
     {
         // Moves the shape, then recurses through skeleton children so the whole subtree keeps its
         // form.
         getLocation(node).moveX (step);
         if (node.getFirstChild() == null)
             return;
         NodeList chs = node.getChildNodes();
         for (int i = 0; i<chs.getLength(); i++)
             shiftTree (step, chs.item(i));
     }


    

    public SVGShape getLocation(Node node)
    {
        // Returns null for nodes not in the skeleton, such as the original DOM nodes.
        return (SVGShape) map.get(node);
    }



     /**
      *  Recompute each time the coordinates of the labels,
      * based on the doc. location and text alignment
      */
    private void correctLabelLocations()
    {
        Iterator it = shapes2labels.keySet().iterator();
        SVGShape shape;
        SVGText svgText;
        while (it.hasNext())
        {
            shape = (SVGShape)it.next ();
            svgText = (SVGText)shapes2labels.get (shape);

            // Centres the label horizontally, e.g. shape at 50 with width 60 and text width 40
            // gives 50+30-20 = 60; y is the shape's vertical centre plus half the text height.
            svgText.setX (shape.getX()+shape.getWidth ()/2-svgText.getWidth ()/2);
            svgText.setY (shape.getY()+shape.getHeight ()/2+svgText.getHeight ()/2);
        }
    }

}
