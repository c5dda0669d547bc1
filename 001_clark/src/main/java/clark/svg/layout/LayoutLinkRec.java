/*
 * Holds one link definition: a stroke width, a stroke colour, a curve parameter clamped to
 * -50..50, and two XPath expression strings, one for the targets and one for the reference.
 * prepareDom writes these to a "link" element with a "col" child. The Element constructor reads
 * them back through parseDom and then runs validateData, which clamps the numbers and checks that
 * both expressions compile.
 */
package clark.svg.layout;

import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Misc XML link definition
 */
public class LayoutLinkRec
	{
	public byte strokeWidth;
	public Color stroke;
	
	public int curveParam;
	
	public String	targetDef;
	public String referenceDef;
	
	public LayoutLinkRec()
		{
		// The no-argument defaults are not applied on the Element path, so there the fields start
		// at 0 or null until parseDom sets them.
		strokeWidth=2;
			stroke=Color.blue;
				
				targetDef="";
				referenceDef="";	
				
				curveParam=20;
		}
	
	/**
	 *  Creates the appropriate rec from a dom
	 */
	public LayoutLinkRec(Element entry) throws Exception
		{
		parseDom(entry);
		validateData();
		}
	
	/**
	 *  Creates a dom Element from this shape rec
	 */
	public Element prepareDom(Document doc)
		{
		Element root=doc.createElement("link");
		root.setAttribute("stroke",""+strokeWidth);
		root.setAttribute("dev",""+curveParam);
		
		Element strokeCol=doc.createElement("col");
		strokeCol.setAttribute("r",""+stroke.getRed());
		strokeCol.setAttribute("g",""+stroke.getGreen());
		strokeCol.setAttribute("b",""+stroke.getBlue());
		
		root.appendChild(strokeCol);
		
		root.setAttribute("target",targetDef);
		root.setAttribute("ref",referenceDef);
		
		return root;
		}
	
	
	/**
	 *  Loads current data from a defined dom
	 */
	public void parseDom(Element root)
		{
		// A missing attribute reads as "", so getVal keeps the current value. The byte cast wraps
		// large values (300 becomes 44), and validateData then resets anything outside 0..15 to 2.
		strokeWidth=(byte)LayoutRec.getVal(root.getAttribute("stroke"),strokeWidth);
		curveParam=LayoutRec.getVal(root.getAttribute("dev"),curveParam);
		
		// getAttribute gives "" rather than null when the attribute is missing, so the length
		// checks in validateData are safe.
		targetDef=root.getAttribute("target");
		referenceDef=root.getAttribute("ref");
		
		NodeList chs=root.getChildNodes();
		for(int i=0;i<chs.getLength();i++)
			if(chs.item(i).getNodeType()==Node.ELEMENT_NODE)
				{
				Element el=(Element) chs.item(i);
				
				if(el.getNodeName().equals("col"))
					{
					stroke=new Color(LayoutRec.getVal(el.getAttribute("r"),0),
									 LayoutRec.getVal(el.getAttribute("g"),0),
									 LayoutRec.getVal(el.getAttribute("b"),0));
					// Only the first "col" child is used. Without one, stroke stays null on the
					// Element path and validateData throws.
					break;
					}
				}
		}
	
	
	/**
	 *  Checks the data in the record and throws an exception on invalid data
	 */
	public void validateData() throws Exception
		{
		// Build correct values where needed
		if(strokeWidth<0 || strokeWidth>15)
				strokeWidth=2;
			
		if(stroke==null)
				throw new Exception("No stroke color defined!");
					
		if(targetDef.length()==0)
			throw new Exception("No targets defined!");
		else
			try
				{
				// The compiled expression is discarded; this call only checks the syntax.
				MainXPath.compile(targetDef);
				}
			catch(ParseException pe) { throw new Exception("Invalid targets expression:\n"+pe.getMessage()); }
					
		if(referenceDef.length()==0)
			throw new Exception("No targets defined!");
		else
			try
				{
				MainXPath.compile(referenceDef);
				}
			catch(ParseException pe) { throw new Exception("Invalid reference expression:\n"+pe.getMessage()); }
			
		// Clamped into -50..50, so 80 becomes 50 and -70 becomes -50.
		if(curveParam<-50)
				curveParam=-50;
		if(curveParam>50)
				curveParam=50;
		}
	}
