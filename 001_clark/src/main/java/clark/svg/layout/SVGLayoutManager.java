package clark.svg.layout;

import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  This class encapsulate a quick way to for
 *  positioning a node with the SVGManager.
 * 	It uses XPath expression to identify the shape,
 *    label, etc. for an element.
 */
public class SVGLayoutManager
	{
	/**
	 *  Name of this layout
	 */
	 public String name;
	
	/**
	 *  Expression for the roots property
	 */
	private String rootsDef;
	private GeneralNode rootsExpr;
	
	/**
	 *  The shape records
	 */
	private LayoutRec[] records;
	
	/**
	 *  The default recs for rendering tags,
	 *   text and comments
	 */
	 private LayoutRec tagDefault, textDefault, commDefault;
	
	 
	/**
	 *  Miscellaneous link definitions
	 */
	private LayoutLinkRec[] links;
	
	
	/**
	 *  Default layout characteristics
	 */
	private int arcStroke=2;
	private Color arcColor=Color.blue;
	
	
	/**
	 *  Creates a layout containing default shapes
	 */
	public SVGLayoutManager()
		{
		initDefaults();
		rootsDef="true()";
		}
	
	
	/**
	 *  Creates a layout containing defined shapes
	 */
	public SVGLayoutManager(Element root) throws Exception
		{
		parseDom(root);
		}
	
	
	
	/**
	 *  Returns the adequate NodeLayoutRec for node ref
	 */
	public LayoutRec getRecFor(Node node)
		{
		// Records are tried in order, so the first matching user record wins over later ones and
		// over the defaults.
		if(records!=null)
			for(int i=0;i<records.length;i++)
					if(records[i].matchContext(node))
							return records[i];
		
		// Return the default types;
		switch(node.getNodeType())
			{
			case Node.ELEMENT_NODE:
				return tagDefault;
			case Node.TEXT_NODE:
				return textDefault;
			}
		
		// Every node that is neither element nor text, such as comments, uses commDefault.
		return commDefault;
		}
	
	
	/**
	 *  Finds the closest root correct node related to XPath expression
	 */
	public Node findClosestRoot(Node ref)
		{
		if(rootsExpr==null)
				rootsExpr=MainXPath.compile(rootsDef);
		
		// Walks up from ref to the document; returns null when no ancestor matches.
		while(ref!=null && ref!=ref.getOwnerDocument())
			{
			AtomicObject ao=rootsExpr.eval(ref);
			// Coerces the result so the Boolean cast below holds for any expression type.
			Executor.toBoolean(ao);
			
			if(((Boolean)ao.getTarget()).booleanValue())
					return ref;
			
			ref=ref.getParentNode();
			}
		
		return null;
		}
	
	
	/**
	 *  Initializes the default records
	 */
	private void initDefaults()
		{
		tagDefault=new LayoutRec();
			tagDefault.shapeType=2;
				tagDefault.parentArc=Color.black;
				tagDefault.label_expr="{name()}";
			tagDefault.fontStyle=Font.BOLD;
		
		textDefault=new LayoutRec();
			textDefault.shapeType=1;
				textDefault.parentArc=Color.black;
				textDefault.label_expr="{string()}";
				textDefault.fill=Color.yellow;
				textDefault.childDef=null;
			textDefault.fontStyle=Font.PLAIN;
		
		commDefault=new LayoutRec();
			commDefault.shapeType=0;
				commDefault.parentArc=Color.black;
				commDefault.label_expr="{string()}";
				commDefault.fill=Color.gray;
				commDefault.childDef=null;
			commDefault.fontStyle=Font.ITALIC;
		}
		
	
	/**
	 *  Returns the default arc color
	 */
	public Color getArcColor() { return arcColor; }
	
	
	/**
	 *  Returns the default arc stroke
	 */
	public int getArcStroke() { return arcStroke; }
	
	
	/**
	 *  Returns the dom containing this layout
	 **/
	public Element createDom(Document doc)
		{
		// Create basic structure
		Element root=doc.createElement("svglayout");
		
		// Save name
		root.setAttribute("name",name);
		
		// Save arc definition
		root.setAttribute("arcS",""+arcStroke);
		// Default arc colour is stored as three separate attributes, unlike the "col" children of
		// records.
		root.setAttribute("aR",""+arcColor.getRed());
		root.setAttribute("aG",""+arcColor.getGreen());
		root.setAttribute("aB",""+arcColor.getBlue());
		
		// Save roots definition
		root.setAttribute("roots",rootsDef);
		
		// The "def" marker lets parseDom put these three records back as defaults instead of user
		// records.
		Element tagDefEl=tagDefault.prepareDom(doc);
		tagDefEl.setAttribute("def","n");	// n - node
		root.appendChild(tagDefEl);
		
		Element textDefEl=textDefault.prepareDom(doc);
		textDefEl.setAttribute("def","t");
		root.appendChild(textDefEl);
		
		Element commDefEl=commDefault.prepareDom(doc);
		commDefEl.setAttribute("def","c");
		root.appendChild(commDefEl);
		
		// Save all the records
		if(records!=null)
			for(int i=0;i<records.length;i++)
				{
				root.appendChild(records[i].prepareDom(doc));
				}
		
		// Save miscellaneous links definitions
		if(links!=null)
			for(int i=0;i<links.length;i++)
				root.appendChild(links[i].prepareDom(doc));
		
		return root;
		}
	
	
	/**
	 *  Loads layout from dom ref
	 */
	public void parseDom(Element root) throws Exception
		{
		// Load name
		if( (name=root.getAttribute("name")).trim().length()==0)
				throw new Exception("No layout name specified!");
		
		// Load default arc values
		try
			{
			arcStroke=Integer.parseInt(root.getAttribute("arcS"));
			
			// Out-of-range or unparsable stroke falls back to 2.
			if(arcStroke<0 || arcStroke>10)
					arcStroke=2;
			}
		catch(Exception e) { arcStroke=2; }
		
		try
			{
			arcColor=new Color(Integer.parseInt(root.getAttribute("aR")),
							   Integer.parseInt(root.getAttribute("aG")),
							   Integer.parseInt(root.getAttribute("aB")));
			}
		catch(Exception e) { arcColor=Color.blue; }
		
		// Defaults are reset before reading so entries without a "def" marker do not keep old
		// defaults.
		initDefaults();
		
		// Load all the records
		NodeList chs=root.getChildNodes();
		Vector buffer=new Vector();
		Vector linkBuffer=new Vector();
		
		for(int i=0;i<chs.getLength();i++)
			if(chs.item(i).getNodeType()==Node.ELEMENT_NODE)
				{
				Element el=(Element) chs.item(i);
				
				if(el.getNodeName().equals("rec"))
					{
					String recType=el.getAttribute("def");
					// Any invalid entry throws and aborts loading the whole layout.
					LayoutRec newRec=new LayoutRec(el);
					
					// Recognize if this is a default
					// definition
					if(recType.equals("n"))
								tagDefault=newRec;
							else
						if(recType.equals("t"))
								textDefault=newRec;
							else
						if(recType.equals("c"))
								commDefault=newRec;
							else
								buffer.add(newRec);
					}
				
				if(el.getNodeName().equals("link"))
					linkBuffer.add(new LayoutLinkRec(el));
				}
			
		// With no entries the arrays keep their earlier contents.
		if(buffer.size()>0)
			{
			records=new LayoutRec[buffer.size()];
			for(int i=0;i<records.length;i++)
					records[i]=(LayoutRec)buffer.get(i);
			}
		if(linkBuffer.size()>0)
			{
			links=new LayoutLinkRec[linkBuffer.size()];
			for(int i=0;i<links.length;i++)
					links[i]=(LayoutLinkRec)linkBuffer.get(i);
			}
		
		rootsDef=root.getAttribute("roots");
		// An empty roots definition means every node qualifies as a root.
		if(rootsDef.trim().length()==0)
				rootsDef="true()";
		
		try
			{
			rootsExpr=MainXPath.compile(rootsDef);
			}
		catch(ParseException pe) { throw new Exception("Invalid root nodes definition:\n"+pe.getMessage()); }
		}
	
	
	/**
	 *  Return the link records for this layout
	 */
	public LayoutLinkRec[] getLinks() { return links; }
	
		
	/**
	 *  Returns user-defined records in here
	 */
	public LayoutRec[] getUserRecords()
		{
		return records;
		}
		
		
	/**
	 *  Returns the defaults in here
	 */
	public LayoutRec getTagDefault() { return tagDefault; }
	public LayoutRec getTextDefault() { return textDefault; }
	public LayoutRec getCommDefault() { return commDefault; }
	
	
	/**
	 *  Replaces the rec at a certain position
	 */
	public void setUserRecord(int pos, LayoutRec rec) { records[pos]=rec; }
	
	
	/**
	 *  Adds a new rec at the end of the list
	 */
	public void addUserRecord(LayoutRec rec)
		{
		if(records==null)
			{
			records=new LayoutRec[1];
			records[0]=rec;
			return;
			}
			
		// Arrays are rebuilt on every change, so held references to the old array do not see it.
		LayoutRec[] newRec=new LayoutRec[records.length+1];
		System.arraycopy(records,0,newRec,0,records.length);
			newRec[records.length]=rec;
		records=newRec;
		}
	
	
	/**
	 *  Replace default recs
	 */
	public void setTagDefault(LayoutRec rec) { tagDefault=rec; }
	public void setTextDefault(LayoutRec rec) { textDefault=rec; }
	public void setCommDefault(LayoutRec rec) { commDefault=rec; }
	
	
	/**
	 *  Removes a record from a certain position
	 */
	public void removeRecord(int pos)
		{
		if(records==null)
				return;
		
		if(pos<0|| pos>=records.length)
				return;
		
		// Removing the last remaining record sets records to null, matching the empty state used
		// elsewhere.
		if(records.length==1)
				{
				records=null;return;
				}

		LayoutRec[] newRecs=new LayoutRec[records.length-1];

		if(pos>0)
				System.arraycopy(records,0,newRecs,0,pos);
		if(pos<records.length-1)
				System.arraycopy(records,pos+1,newRecs,pos,newRecs.length-pos);

		records=newRecs;
		}
		
		
	/**
	 *  Returns the roots definition
	 */
	public String getRootsDef() { return rootsDef; }
	
	
	/**
	 * 	Assigns a new roots definition
	 */
	public void setRootsDef(String newDef) { rootsExpr=MainXPath.compile((rootsDef=newDef)); }
	
	
	/**
	 *  Replace/creates a new link record at pos position
	 */
	public void setLinkAt(int pos, LayoutLinkRec rec) { links[pos]=rec; }
	
	
	/**
	 *  Adds a link to the layout
	 */
	public void addLink(LayoutLinkRec rec)
		{
		if(links==null)
			{
			links=new LayoutLinkRec[1];
			links[0]=rec;
			return;
			}
			
		LayoutLinkRec[] newRec=new LayoutLinkRec[links.length+1];
		System.arraycopy(links,0,newRec,0,links.length);
			newRec[links.length]=rec;
		links=newRec;
		}
	
	
	/**
	 *  Removes a link record from a certain position
	 */
	public void removeLink(int pos)
		{
		if(links==null)
				return;
		
		if(pos<0|| pos>=links.length)
				return;
		
		// Removing the last remaining link sets links to null, matching the empty state.
		if(links.length==1)
				{
				links=null;return;
				}

		LayoutLinkRec[] newRecs=new LayoutLinkRec[links.length-1];

		if(pos>0)
				System.arraycopy(links,0,newRecs,0,pos);
		if(pos<links.length-1)
				System.arraycopy(links,pos+1,newRecs,pos,newRecs.length-pos);

		links=newRecs;
		}
	}
