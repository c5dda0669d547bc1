/*
 * Holds the drawing rules for one kind of tree node: shape type, colours, a corner-radius
 * percentage, a label pattern, a font, an XPath expression that selects the node's children, and a
 * context restriction that decides which nodes the record applies to. matchContext chooses nodes,
 * and createShape, createLabel and getChildrenForNode build what is drawn for them. prepareDom and
 * parseDom move the persisted fields to and from a "rec" element. The transient fields cache the
 * compiled expressions, label pieces and font; they are filled lazily on first use, or early by
 * validateData.
 */
package clark.svg.layout;

import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.svg.shapes.SVGOval;
import clark.svg.shapes.SVGRect;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.validator.Validator;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Used for store the parameters for the layout of a given
 * 	element.
 *  The data type is easily deplaceable to a DOM structure
 *  that contain name:value pairs; 
 */
public class LayoutRec
	{
	/**
	 * The two values contextType accepts: an XPath test, or an exact element tag-name match.
	 */
	public static final byte XPATH_CONTEXT=7;
	public static final byte NAME_CONTEXT=8;
	
	/**
	 * 1 gives a rounded rectangle and 2 an oval; any other value gives a plain rectangle.
	 * validateData accepts 0..3.
	 */
	public byte shapeType;
	public byte strokeWidth;
	public Color stroke;
	public Color fill;
	/**
	 * Corner radius as a percentage of the smaller box side; parseDom clamps it to 10..80.
	 */
	public int radius;
	public Color parentArc;
	public byte parentArcWidth;
	public String label_expr;
	/**
	 * Filled by createLabel from label_expr. Each piece is either a GeneralNode to evaluate or an
	 * object whose text is copied as it is.
	 */
	public transient Object[] compiled_label=null;
	public String fontName;
	public int fontStyle;
	public int fontSize;
	
	/**
	 * Built once from fontName, fontStyle and fontSize; later changes to those fields have no
	 * effect until this is set back to null.
	 */
	public transient Font font=null;
	public Color textCol;
	
	/**
	 *  The definition string for the children GeneralNode
	 */
	public String childDef;
	public transient GeneralNode childExpr=null;
	
	/**
	 *  The context restriction
	 */
	public byte contextType;
	public String contextDef;
	public transient GeneralNode contextExpr=null;
	
	
	/**
	 *  Creates a default record
	 */
	public LayoutRec()
		{
		shapeType=2;
		strokeWidth=2;
		radius=20;
		
			stroke=Color.black;
						fill=Color.red;
						parentArc=Color.darkGray;
		parentArcWidth=2;
		
		label_expr="{.}";
		fontName="Verdana";
		fontStyle=Font.PLAIN;
		fontSize=10;
		
			textCol=Color.black;
		
		childDef="*";
		
		contextType=XPATH_CONTEXT;
		contextDef="true()";
		}
	
	
	/**
	 *  Creates the appropriate rec from a dom
	 */
	public LayoutRec(Element entry) throws Exception
		{
		// On this path the field initialisers of the no-argument constructor are skipped, so any
		// attribute or child element that is missing leaves its field at 0 or null.
		parseDom(entry);
		validateData();
		}
	
	
	
	/**
	 *  Build a Geometric shape out of the rec
	 */
	public SVGShape createShape(int x,int y,int width,int height)
		{
		SVGShape resultShape;
		
		switch(shapeType)
			{
			case 1:
				// Rounded rectangle
				SVGRect rRect=new SVGRect();
				
				// Example: a 100x40 box with radius 20 gives (40*20)/100 = 8 for both rx and ry.
				int rad=(Math.min(width,height)*radius)/100;
				
				rRect.rx=rad;
				rRect.ry=rad;
				
				resultShape=rRect;
				
				break;
			case 2:
				resultShape=new SVGOval();
				// The oval is grown by 5 on every side, so a box at (10,10) of size 30x20 becomes
				// (5,5) of size 40x30.
				x-=5;y-=5;
				width+=10;height+=10;
				break;
			default:
				resultShape=new SVGRect();
				break;
			}
		
		resultShape.setX(x);
			resultShape.setY(y);
				resultShape.setWidth(width);
			resultShape.setHeight(height);
		
					resultShape.setStroke(strokeWidth);
				resultShape.setColor(stroke);
			resultShape.setFill(fill);
		
			resultShape.setParentArcColor(parentArc);
		resultShape.setParentArcWidth(parentArcWidth);
		
		return resultShape;
		}
	
	/**
	 * Joins the evaluated pieces of compiled_label in order, so createLabel must fill
	 * compiled_label first.
	 */
	private String evalPattern(Node node)
		{
		String result="";
		for(int i=0;i<compiled_label.length;i++)
			if(compiled_label[i] instanceof GeneralNode)
				{
				AtomicObject res=MainXPath.executeCanonical(
											(GeneralNode) compiled_label[i],node);
				// Type 1 is a node list and type 3 is a number; any other type is added through
				// toString.
				switch(res.getType())
						{
						case 1:
							// Node list
							LinkedList ll=(LinkedList)res.getTarget();
							for(int j=0;j<ll.size();j++)
								{
								Node nodeR=(Node)ll.get(j);
								
								switch(nodeR.getNodeType())
										{
										case Node.ELEMENT_NODE:
											// An element contributes only its tag name, not its
											// content.
											result+=nodeR.getNodeName();
											break;
										case Node.ATTRIBUTE_NODE:
											result+=nodeR.getNodeValue();
											break;
										case Node.TEXT_NODE:
											result+=nodeR.getNodeValue();
											break;
										default:
											result+=((Node)ll.get(j)).getNodeValue();
											break;
										}
								
								// List items are separated by single spaces, with no space after
								// the last.
								if(j<ll.size()-1)
										result+=" ";
								}
							
							
							break;
						case 3:
							// Numeric
							Double num=(Double)res.getTarget();
							
							// Whole numbers are printed without a fraction: 3.0 gives "3" and 2.5
							// gives "2.5".
							if(num.intValue()==num.doubleValue())
										result+=num.intValue();
								else
									result+=num.doubleValue();
							
							break;
						default:
							result+=res.getTarget().toString();
							break;
						}
				}
			else
				{
				String data=compiled_label[i].toString();
				
				// A piece whose first char is code 1 names an attribute of the current element.
				// For a node that is not an element, the raw piece, marker included, is appended
				// instead.
				if(data.charAt(0)==(char)1 && node.getNodeType()==Node.ELEMENT_NODE)
						{
						// Its an attribute value
						result+=((Element)node).getAttribute(data.substring(1).trim());
						}
					else
						result+=data;
				}
			
		return result;
		}
	
	/**
	 *  Creates the appropriate SVGText
	 */
	public SVGText createLabel(Node node)
		{
		if(compiled_label==null)
			try
				{
				// If the pattern fails to parse, compiled_label stays null and every call retries
				// the parse and returns null, so callers must handle a null label.
				compiled_label=TreeLayoutManager.parsePattern(label_expr,-1).toArray();
				}
			catch(Exception e)
				{
				return null;
				}
		
		SVGText	svgText=new SVGText();
		
		svgText.text=evalPattern(node);
		if(font==null)
				font=new Font(fontName, fontStyle, fontSize);
		
		svgText.font=font;
		svgText.setColor(textCol);
		
		return svgText;
		}
	
	
	/**
	 *  Returns the children for this node
	 */
	public LinkedList getChildrenForNode(Node node)
		{
		// Returns null when there is no definition, when the result is not a node list, or when
		// the list is empty; it never returns an empty list.
		if(childDef==null || childDef.trim().length()==0)
				return null;
			else
				{
				if(childExpr==null)
						childExpr=MainXPath.compile(childDef);
				
				AtomicObject ao=childExpr.eval(node);
				if(ao.getType()!=1)
						return null;
					else
						{
						LinkedList ll=(LinkedList)ao.getTarget();
						if(ll.size()==0)
								return null;
							else
								return ll;
						}
				}
		}
	
	
	/**
	 *  Return true if node matches the
	 * 	definition context for this node
	 */
	public boolean matchContext(Node node)
		{
		// A name context matches only element nodes whose tag name equals contextDef exactly.
		if(contextType==NAME_CONTEXT)
				return (node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals(contextDef));
			else
				{
				// XPath context
				if(contextExpr==null)
						contextExpr=MainXPath.compile(contextDef);
				
				AtomicObject ao=contextExpr.eval(node);
				
				// Types are converted to a truth value: a boolean is used as it is, a number must
				// be above 0, and a string must be non-empty. Anything else is read as a node list
				// that must be non-empty, so an expression that evaluates to 0 matches nothing.
				switch(ao.getType())
					{
					case 2:
						return ((Boolean)ao.getTarget()).booleanValue();
					case 3:
						return ((Double)ao.getTarget()).doubleValue()>0.0;
					case 4:
						return ao.getTarget().toString().length()>0;
					default:
						return ((LinkedList)ao.getTarget()).size()>0;
					}
				}
		}
	
	
	/**
	 *  Creates a dom Element from this shape rec
	 */
	public Element prepareDom(Document doc)
		{
		Element root=doc.createElement("rec");
		
		root.setAttribute("shape",""+shapeType);
				root.setAttribute("stroke",""+strokeWidth);
		root.setAttribute("parWidth",""+parentArcWidth);
		root.setAttribute("radius",""+radius);
		
		
		Element strokeCol=doc.createElement("col");
		strokeCol.setAttribute("r",""+stroke.getRed());
		strokeCol.setAttribute("g",""+stroke.getGreen());
		strokeCol.setAttribute("b",""+stroke.getBlue());
		
		root.appendChild(strokeCol);
		
		// Fill and the parent-arc colour are written only when set; the stroke and text colours
		// are always written, so both must be non-null here.
		if(fill!=null)
			{
			Element fillCol=doc.createElement("fill");
			fillCol.setAttribute("r",""+fill.getRed());
			fillCol.setAttribute("g",""+fill.getGreen());
			fillCol.setAttribute("b",""+fill.getBlue());
				
			root.appendChild(fillCol);
			}
		
		if(parentArc!=null)
			{
			Element parentArcCol=doc.createElement("pArc");
			parentArcCol.setAttribute("r",""+parentArc.getRed());
			parentArcCol.setAttribute("g",""+parentArc.getGreen());
			parentArcCol.setAttribute("b",""+parentArc.getBlue());
				
			root.appendChild(parentArcCol);
			}
			
		root.setAttribute("lab",label_expr);
		
		Element fontEl=doc.createElement("font");
		fontEl.setAttribute("n",fontName);
		fontEl.setAttribute("st",""+fontStyle);
		fontEl.setAttribute("s",""+fontSize);
		
		root.appendChild(fontEl);
		
		Element textEl=doc.createElement("textCol");
		textEl.setAttribute("r",""+textCol.getRed());
		textEl.setAttribute("g",""+textCol.getGreen());
		textEl.setAttribute("b",""+textCol.getBlue());
		
		root.appendChild(textEl);
		
		// When childDef is null the attribute is left out; parseDom reads that back as "" and
		// turns it into null again.
		if(childDef!=null)
			root.setAttribute("child",childDef);
		
		root.setAttribute("cType",""+contextType);
		root.setAttribute("cDef",contextDef);
		
		return root;
		}
	
	
	/**
	 *  Loads current data from a defined dom
	 */
	public void parseDom(Element root)
		{
		// Without a "shape" attribute the shape falls back to the current value, which is 0 on the
		// Element path, giving a plain rectangle.
		shapeType=(byte)getVal(root.getAttribute("shape"),shapeType);
		strokeWidth=(byte)getVal(root.getAttribute("stroke"),strokeWidth);
		parentArcWidth=(byte)getVal(root.getAttribute("parWidth"),parentArcWidth);
		radius=getVal(root.getAttribute("radius"),radius);
		
		// For example, 5 becomes 10 and 95 becomes 80.
		if(radius<10) radius=10;
		if(radius>80) radius=80;
		
		// A missing "lab" attribute gives "", not null, so validateData's null check passes and
		// the label comes out empty.
		label_expr=root.getAttribute("lab");
		
		childDef=root.getAttribute("child");
		// A blank child definition is stored as null, meaning the node has no children.
		if(childDef.trim().length()==0)
					childDef=null;
		
		contextType=(byte)getVal(root.getAttribute("cType"),contextType);
		contextDef=root.getAttribute("cDef");
		
		NodeList chs=root.getChildNodes();
		for(int i=0;i<chs.getLength();i++)
			if(chs.item(i).getNodeType()==Node.ELEMENT_NODE)
				{
				Element el=(Element) chs.item(i);
				
				if(el.getNodeName().equals("col"))
					{
					stroke=new Color(getVal(el.getAttribute("r"),0),
									 getVal(el.getAttribute("g"),0),
									 getVal(el.getAttribute("b"),0));
					}
					
				if(el.getNodeName().equals("fill"))
					{
					fill=new Color(getVal(el.getAttribute("r"),0),
									getVal(el.getAttribute("g"),0),
									getVal(el.getAttribute("b"),0));
					}
					
				if(el.getNodeName().equals("pArc"))
					{
					parentArc=new Color(getVal(el.getAttribute("r"),0),
									getVal(el.getAttribute("g"),0),
									getVal(el.getAttribute("b"),0));
					}
					
				if(el.getNodeName().equals("textCol"))
					{
					textCol=new Color(getVal(el.getAttribute("r"),0),
									getVal(el.getAttribute("g"),0),
									getVal(el.getAttribute("b"),0));
					}
					
				if(el.getNodeName().equals("font"))
					{
					// A missing "n" attribute gives an empty font name. The style defaults to 0
					// and the size to 14, and the font is built at once.
					fontName=el.getAttribute("n");
					fontStyle=getVal(el.getAttribute("st"),0);
					fontSize=getVal(el.getAttribute("s"),14);
					
					font=new Font(fontName, fontStyle, fontSize);
					}
				}
		}
	
	
	/**
	 *  Checks the data in the record and throws an exception on invalid data
	 */
	public void validateData() throws Exception
		{
		// Shape type, colour and context problems throw. Widths outside 0..15 and font sizes
		// outside 2..50 are reset instead, to 2 and 14.
		if(shapeType<0 || shapeType>3)
				throw new Exception("Invalid shape definition!");
		
		// Build correct values where needed
		if(strokeWidth<0 || strokeWidth>15)
				strokeWidth=2;
			
		if(parentArcWidth<0 || parentArcWidth>15)
				parentArcWidth=2;
			
		if(stroke==null)
				throw new Exception("No stroke color defined!");
			
		if(parentArc==null)
				parentArc=Color.darkGray;
					
		if(label_expr==null)
				throw new Exception("No label defined!");
		
		if(fontName==null)
				fontName="Verdana";
			
		if(fontSize<2 || fontSize>50)
				fontSize=14;
					
		if(textCol==null)
				throw new Exception("No text color defined!");
		
		
		if(childDef!=null)
			try
				{
				// Compiling here fills the cache and turns a syntax error into a load-time
				// exception instead of a failure during drawing.
				childExpr=MainXPath.compile(childDef);
				}
			catch(ParseException pe) { throw new Exception("Invalid children definition:\n"+pe.getMessage()); }
			
		
		if(! (contextType==XPATH_CONTEXT || contextType==NAME_CONTEXT) )
				throw new Exception("Invalid context type definition!");
		
		if(contextDef==null)
				throw new Exception("No context restriction definition!");
		else
			{
			if(contextType==XPATH_CONTEXT)
				try
						{
						contextExpr=MainXPath.compile(contextDef);
						}
				catch(ParseException pe) { throw new Exception("Invalid context restriction expression:\n"+pe.getMessage()); }
			else
				if(Validator.testName(contextDef)!=-1)
						throw new Exception("Invalid target node tagname!");
			}
		}
	
		
	/**
	 *  Returns the int value of num or the default value 
	 * 	  if cannot be parsed as valid
	 */ 
	public static int getVal(String num, int def)
		{
		// Example: getVal("12",5) gives 12, while "" or "abc" gives 5. A null string also falls
		// back to the default, because parseInt throws.
		try
			{
			return Integer.parseInt(num);
			}
		catch(Exception e) { return def; }
		}
	
	
	/**
	 *  Returns a clone of the rec;
	 *  The transient fields are not modified!
	 */
	public LayoutRec cloneRec()
		{
		// The clone starts from the default constructor, so its transient caches are null and are
		// rebuilt on first use. The Color objects are shared between both records, which is
		// harmless because java.awt.Color is immutable.
		LayoutRec res=new LayoutRec();
		
				res.shapeType=shapeType;
			res.strokeWidth=strokeWidth;
			res.stroke=stroke;
				res.fill=fill;
			res.radius=radius;
				res.parentArc=parentArc;
			res.parentArcWidth=parentArcWidth;
				res.label_expr=label_expr;
				
			res.fontName=fontName;
			res.fontStyle=fontStyle;
			res.fontSize=fontSize;
				
			res.textCol=textCol;
		
		res.childDef=childDef;
		
		res.contextType=contextType;
		res.contextDef=contextDef;
		
		return res;
		}
	}
