/*
 * Keeps a tree of nodes, each tied to a DOM node, recording where that node's rendered markup sits
 * in an XMLTextDocument: an opening part at openStart, the text of visible descendants counted in
 * contentLength, and a closing part. visualize inserts a node's tags or text, then shifts the
 * stored starts of later nodes and grows ancestors' content lengths through fix. hide and hideTrue
 * remove text and shift positions back the same way. getPosTree maps a document offset to the
 * deepest node owning it by binary search over children kept in document order. A node that is not
 * visible and has no visible descendants has no offsets; getVisualizePosition computes where its
 * text would go.
 */
package clark.editor.XMLText;

import clark.common.ClarkRuntime;
import clark.editor.LayoutManager;

import java.util.Arrays;

import javax.swing.text.BadLocationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PosTree extends AbstractPosTree {
	private static final int ERROR = -1;
	/**
	 * Results of getPosTreeAux: OK means pos is in this node's own markup, LEFT and RIGHT that it
	 * lies before or after the node, INSIDE that it lies between opening and closing tag, among
	 * the children.
	 */
	private static final int OK = 	  0;
	private static final int LEFT = 	  1;
	private static final int RIGHT = 	  2;
	private static final int INSIDE =	  5;
	/**
	 * Window in characters for line-break checks: when this many characters next to an insertion
	 * point hold no newline, an extra '\n' is inserted.
	 */
	private static final int MAX_PARAGRAPH_LENGTH = 150;
	
	/**
	 * -1 means the node has no text in the document; setOpenStart with a negative value also
	 * zeroes all three lengths.
	 */
	private int openStart = -1;
	private int openLength = 0;
	/**
	 * Total markup length of visible descendants; a positive value is what hasContent tests, and
	 * it lets an invisible node still span its descendants' text.
	 */
	private int contentLength = 0;
	private int closeLength = 0;
	
	public Node node = null;
	public XMLTextDocument doc;
	
	/**
	 * When true only the opening part is used: getCloseEnd is openStart + openLength and
	 * closeLength stays 0.
	 */
	public boolean single = true;
	
	public boolean visible = false;
	public boolean canBeVisible = true;
	/**
	 * False stops suppression from passing further down in propagateSuppression, and makes insert
	 * and add suppress new children.
	 */
	public boolean areChildrenVisible = true;
	
	public boolean suppressedByParent = false;

	/**
	 * Starts with openStart -1 and zero lengths; offsets are set only when visualize runs.
	 */
	public PosTree(XMLTextDocument doc,Node node,boolean single) {
	 	this.doc = doc;
	 	this.node = node;
	 	this.single = single;
	 	visible = false;
	}


	
	public PosTree getAt(int pos)
	{
	    return (PosTree)getChildAt(pos);
	}
	
	/**
	 * Returns the deepest node whose own markup holds pos, root itself when pos equals its end
	 * while visible, or null when pos is past root's end or the search finds nothing.
	 */
	public static PosTree getPosTree(PosTree root, int pos)
	{
	    if(root == null)
	        return null;
	    
	    if(root.visible && pos == root.getCloseEnd())
		    return root;
	    
	    if(pos > root.getCloseEnd()) {
	        ClarkRuntime.getRuntime().logMessage("Position out of range " + pos + ", max : " + root.getCloseEnd());
	        return null;
	    }
	    
	    int ans = root.getPosTreeAux(pos);
	    
	    if(ans == 0)
	        return root;
	    else if(ans == PosTree.INSIDE) {
	        // binary search among the children for the one containing pos
	        int low = 0, high = root.getChildCount() - 1;
	        int mid = (high + low) / 2;
	        PosTree current;
	        
	        current = root.getAt(mid);
	        
	        // Children are in document order, so LEFT moves the search to lower indices and RIGHT
	        // to higher ones; OK returns the child and INSIDE recurses into it.
	        ans = current.getPosTreeAux(pos);
	        while(ans != 0 && ans != PosTree.INSIDE) {
		        if(ans == PosTree.LEFT)
		            high = mid - 1;
		        if(ans == PosTree.RIGHT)
		            low = mid + 1;
		        
		        // The search ran out without a match, meaning the stored positions are
		        // inconsistent; the tree and nearby text are logged and null is returned.
		        if(high < low) {
		            ClarkRuntime.getRuntime().logMessage("Error in getPosTree! " + pos + " : " + current.node + " at " + root.getVisualizePosition(current) + " root at " + root.getCloseEnd());
		            root.doc.printPosTree(root.doc.posTree);
		            
		            try {
		                ClarkRuntime.getRuntime().logMessage(current.doc.getText(pos - 100,200));
		            } catch(Exception exc) {}
		            return null;
		        }
		        
		        mid = (high + low) / 2;
		        current = root.getAt(mid);
		        ans = current.getPosTreeAux(pos);
		    }
	        
	        if(ans == 0) 
	            return current;
	        else	if(ans == PosTree.INSIDE)
	            return getPosTree(current,pos);
	    }
	    
	    return null;
	}
	
	/**
	 * Example for a visible non-single node with openStart 10, openLength 3, contentLength 5,
	 * closeLength 4: openEnd 13, closeStart 18, closeEnd 22; pos 9 gives LEFT, 12 OK, 15 INSIDE,
	 * 20 OK, 22 RIGHT.
	 */
	public int getPosTreeAux(int pos) {
	    if(!visible) {
			if(hasContent()) {
				if(pos < getOpenStart()) return PosTree.LEFT;
				if(pos >= getCloseEnd()) return PosTree.RIGHT;
				
				return PosTree.INSIDE;
			}
		    // A node with no text occupies no range, so its insertion point decides the side; a
		    // pos at that point counts as RIGHT.
		    int p = ((PosTree)getParent()).getVisualizePosition(this);
		    
		    if(p <= pos)
		        return PosTree.RIGHT;
		    return PosTree.LEFT;
		}
		if(single) {
			if(pos >= getOpenStart()) {
				if(pos < getCloseEnd()) return PosTree.OK;
				return PosTree.RIGHT;
			}
			return PosTree.LEFT;
		}
		
		if(pos < getOpenStart()) return PosTree.LEFT;
		if(pos < getOpenEnd()) return PosTree.OK;
		if(pos >= getCloseEnd()) return PosTree.RIGHT;
		if(pos >= getCloseStart()) return PosTree.OK;
		
		return PosTree.INSIDE;
	}
	
	
	
	/**
	 * Returns the offset where child's text would be inserted, or -1 when this node is single or
	 * child is already visible.
	 */
	public int getVisualizePosition(PosTree child)
    {
        if(single) return -1;
        if(child.visible) return -1;
        
        PosTree lastVisible = null;
        PosTree c;
        
        // The end of the last earlier sibling that has text is where child's text would start.
        for(int i=0;i<getChildCount();i++) {
            c = getChildAt(i);
            if(child == c) break;
            if(c.visible || c.hasContent()) lastVisible = c;
        }
        
        if(lastVisible == null) {
            if(visible) return getOpenEnd();
            if(hasContent()) return getOpenStart();
            // Neither this node nor earlier siblings have text, so the point is this node's own
            // insertion point in its parent.
            return ((PosTree)getParent()).getVisualizePosition(this);
        }
        
        return lastVisible.getCloseEnd();
    }
	
	/**
	 * Inserts this node's markup into the document unless it is already visible, may not be
	 * visible, or is suppressed by an ancestor; positions of later nodes and ancestors' content
	 * lengths are then updated.
	 */
	public void visualize() {
	    if(visible || !canBeVisible)   return;
	    if(suppressedByParent)          return;
	    
	    doc.parent.setActiveCaret(false);
	    
	    incGCCounter(1);
	    
	    // Descendants are already shown, so the tags wrap their text: the opening tag goes in at
	    // openStart and the closing tag at the old end plus the opening tag's real length, because
	    // the first insert pushed the content right.
	    if(hasContent()) {
	        int pos = getOpenStart();
	        boolean addNL = checkForNL(pos);
	        
	        StringBuffer buffO = new StringBuffer();
	        
	        LayoutManager lm = doc.lm;
	        
	        int index = -1;
	        if(lm != null)
	            index = lm.getIndex(node.getNodeName());
	        
	        buffO.append(genPrefix(lm,1,index,addNL));
	        
	        if(!doc.drawSimpleTags()) {
	            buffO.append('<' + node.getNodeName());
		        if(doc.isDrawingAttributes())
		            buffO.append(getAttributes(node));
		        
		        buffO.append('>');
		    } else
		        buffO.append("[");
	        
	        if(lm.isOnNewLine(2,index))
	            buffO.append('\n');
	        
	        StringBuffer buffC = new StringBuffer();
	        
	        buffC.append(genPrefix(lm,3,index,false));
	        
	        if(!doc.drawSimpleTags())
	            buffC.append("</" + node.getNodeName() + '>');
	        else
	            buffC.append("]");
	        
	        if(lm.isOnNewLine(4,index))
	            buffC.append('\n');
	        
	        try {
		        int p = getOpenStart();
		        int end = getCloseEnd();
		        
		        int realLen = buffO.length();
		        
		        if(!doc.drawSimpleTags() && doc.isDrawingAttributes())
		            realLen = printColorizedTag(p,buffO.toString());
		        else
		            doc.insertString(p,buffO.toString(),doc.MARKUP_STYLE);
		        
		        setOpenLength(realLen);
		        doc.insertString(end + realLen,buffC.toString(),doc.MARKUP_STYLE);
		        
		        setCloseLength(buffC.length());
		        
		        // Descendants moved right by the opening tag, nodes after this subtree by both
		        // tags.
		        addToDescOpenStart(realLen);
		        addToFollowingOpenStart(realLen + buffC.length());
		    } catch(Exception exc) {
		    	ClarkRuntime.getRuntime().logMessage(pos + " - " + doc.getLength());
		        exc.printStackTrace(System.err);
		    }
		    
		    visible = true;
	        
	        if(getParent() != null)
	    	    ((PosTree)getParent()).fix(this);
	            
	        doc.parent.setActiveCaret(true);
		    doc.updateLastVisible(this);
		    
	        return;
	    }
	    
	    // No text yet: the insertion point comes from the parent; a node without a parent starts
	    // at 0.
	    int pos = 0;
	    
	    if(getParent() != null) 
	        pos = ((PosTree)getParent()).getVisualizePosition(this);
	    
	    boolean addNL = checkForNL(pos);
	    
	    switch(node.getNodeType()){
	    case Node.ELEMENT_NODE:
	        StringBuffer buff = new StringBuffer();
	        
	        LayoutManager lm = doc.lm;
	        int index = lm.getIndex(node.getNodeName());
	        
	    	if(single) {
	    	    buff.append(genPrefix(lm,1,index,addNL));
		        
		        if(!doc.drawSimpleTags()) {
		            buff.append("<" + node.getNodeName());
			        if(doc.isDrawingAttributes())
			            buff.append(getAttributes(node));
		            buff.append("/>");
		        } else
		            buff.append("[]");
		        
		        if(lm.isOnNewLine(4,index))
		            buff.append('\n');
		            
		        try {
			        int realLen = buff.length();
			        
			        if(!doc.drawSimpleTags() && doc.isDrawingAttributes())
			            realLen = printColorizedTag(pos,buff.toString());
			        else
			            doc.insertString(pos,buff.toString(), doc.MARKUP_STYLE);
			        
			        setOpenStart(pos);
			        setOpenLength(realLen);
	                
	                addToNextsOpenStart(realLen);
			    } catch(Exception exc) {
			    	ClarkRuntime.getRuntime().logMessage(pos + " - " + doc.getLength());
			        exc.printStackTrace(System.err);
			    }
			    
		    } else {
		        buff.append(genPrefix(lm,1,index,addNL));
		        
		        if(!doc.drawSimpleTags()) {
		            buff.append("<" + node.getNodeName());
			        if(doc.isDrawingAttributes())
			            buff.append(getAttributes(node));
			        buff.append('>');
			    } else
			        buff.append("[");
		        
		        if(lm.isOnNewLine(2,index))
		            buff.append('\n');
		        
		        // end of the opening tag
		        int t = pos + buff.length();
		        
		        buff.append(genPrefix(lm,3,index,false));
		        
		        
		        if(!doc.drawSimpleTags())
		            buff.append("</" + node.getNodeName() + '>');
		        else
		            buff.append("]");
	            
	            if(lm.isOnNewLine(4,index))
		            buff.append('\n');
	            
	            // If the 150 characters after pos hold no newline, a '\n' is appended after the
	            // closing tag and counted in closeLength.
	            if(pos + MAX_PARAGRAPH_LENGTH < doc.getLength()) {
	                try {
	                    if(doc.getText(pos,MAX_PARAGRAPH_LENGTH).indexOf(10) == -1)
	                		buff.append('\n');
	            	} catch(BadLocationException exc) {
	            	    ClarkRuntime.getRuntime().logMessage("Bad check in posTree");
	            	}
	    	    }
		            
		        try {
			        int realLen = buff.length();
			        
			        if(!doc.drawSimpleTags() && doc.isDrawingAttributes()) {
			            realLen = printColorizedTag(pos,buff.toString());
			            
			            // printColorizedTag drops two marker characters per attribute, all inside
			            // the opening tag, so t moves back by the same count. Example: <a
			            // x="v"></a> builds 15 characters with t = pos + 11; colorized length is
			            // 13, t becomes pos + 9, so openLength 9 and closeLength 4.
			            t -= buff.length() - realLen;
			        }
			        else
			            doc.insertString(pos,buff.toString(), doc.MARKUP_STYLE);
			        
			        setOpenStart(pos);
			        setOpenLength(t - pos);
	                // A newly shown element has no visible children, so the two tags sit back to
	                // back.
	                setContentLength(0);
	                setCloseLength(realLen - t + pos);
	                
	                addToNextsOpenStart(realLen);
			    } catch(Exception exc) {
			        exc.printStackTrace(System.err);
			    }
		    }
	        break;
	    case Node.TEXT_NODE:
	        try {
	        	String t;
	        	
	        	// The leading newline from checkForNL is part of the node's text and of
	        	// openLength.
	        	if(addNL)
	        	    t = "\n";
	        	else
	        	    t = "";
	        	
	        	t += ((CharacterData)node).getData();
	        	doc.insertString(pos,t, doc.DEFAULT_STYLE);
	            setOpenStart(pos);
	            setOpenLength(t.length());
	            
	            addToNextsOpenStart(t.length());
	        } catch(Exception exc) {
	            exc.printStackTrace(System.err);
	        }
	        break;
	    case Node.COMMENT_NODE:
	        try {
	        	String t;
	        	
	        	if(addNL)
	        	    t = "\n";
	        	else
	        	    t = "";
	        	
	        	// Comment text is shown wrapped in <!-- and -->, and the whole string counts as
	        	// openLength.
	        	t += "<!--" + ((CharacterData)node).getData() + "-->";
	        	doc.insertString(pos,t, doc.COMMENT_STYLE);
	            setOpenStart(pos);
	            setOpenLength(t.length());
	            
	            addToNextsOpenStart(t.length());
	        } catch(Exception exc) {
	            exc.printStackTrace(System.err);
	        }
	        break;
	    }
	    
	    visible = true;
	    
	    // Ancestors' content lengths are updated whenever there is a parent.
	    if(getParent() != null)
    	    ((PosTree)getParent()).fix(this);
    	    
    	doc.updateLastVisible(this);
    	doc.parent.setActiveCaret(true);
	}
	
	/**
	 * True when pos is past 150 and the 150 characters before pos contain no newline (char 10);
	 * pos 100 always gives false, as does a BadLocationException.
	 */
	private boolean checkForNL(int pos) {
	    try {
            return (pos > MAX_PARAGRAPH_LENGTH && doc.getText(pos - MAX_PARAGRAPH_LENGTH,MAX_PARAGRAPH_LENGTH).indexOf(10) == -1);
        } catch(BadLocationException exc) {
            return false;
        }
	}
	
	static private int gc_counter = 0;
	static private int gc_limit = 2000;
	
	/**
	 * Counts renderings across all trees; at 2000 the counter resets and ClarkRuntime.runGC(false)
	 * runs.
	 */
	static synchronized private void incGCCounter(int step)	{
		gc_counter += step;
		
		if(gc_counter >= gc_limit) 	{
			gc_counter = 0;
			ClarkRuntime.runGC(false);
		}
	}
	
	/**
	 * Returns the break placed before a tag part; col 1 is used before the opening tag and col 3
	 * before the closing tag, while 2 and 4 are checked for a newline after each tag.
	 */
	private char[] genPrefix(LayoutManager lm, int col,int row, boolean addNL) {
		if(lm.isOnNewLine(col,row)) {
		    if(lm.useOffs) {
		        int dep = getLevel();
			    // Newline then level times offset spaces: level 2 with offset 4 gives 9
			    // characters.
			    char[] ans = new char[dep * lm.offset + 1];
			    Arrays.fill(ans,' ');
			    ans[0] = '\n';
			    return ans;
		    }
		    
		    char[] ans = {'\n'};
		    return ans;
		} else if(addNL) {
		    char[] ans = new char[1];
		    ans[0] = '\n';
		    return ans;
		}
		return new char[0];
	}
	
	public void visualizeTrue() {
	    int upX2 = 2 * XMLTextPane.UPPER_PAGE_BORDER;
	    int dn = XMLTextPane.BOTTOM_PAGE_BORDER;
	    
		visualizeTrue(upX2,dn);
	}
	
	/**
	 * Renders this node and then its children depth-first, returning false to stop the whole walk
	 * once a node's start falls outside the window set by the two borders.
	 */
	public boolean visualizeTrue(int UPx2,int DN) {
	    visualize();
	    
	    // Stops past UPx2 + DN, or before UPx2 when the document is longer than UPx2 + 2 * DN.
	    if(getOpenStartTrue() > UPx2+DN || (getOpenStartTrue() < UPx2 && doc.getLength() > UPx2+DN+DN))
	        return false;
	    
	    for(int i = 0;i<getChildCount();i++)
	        if(!getAt(i).visualizeTrue(UPx2,DN))
	            return false;
	    
		return true;
	}
	
	/**
	 * Builds ' name="value"' for each attribute, with the value between \1 and \2 markers;
	 * non-elements and elements without attributes give an empty string.
	 */
	private String getAttributes(Node node)
	{
		if(node.getNodeType() != Node.ELEMENT_NODE)
			return new String();
		NamedNodeMap attrs = ((Element) node).getAttributes();
		if(attrs == null)
			return new String();
		if(attrs.getLength() == 0)
			return new String();
		else
		{
			StringBuffer result = new StringBuffer();
			for(int i = 0; i < attrs.getLength(); i++)
			{
				Attr a = (Attr) attrs.item(i);
				// values are wrapped in \1 ... \2 markers so printColorizedTag can style them
				result.append(' ').append(a.getName()).append("=\"").append('\1').append(a.getValue()).append('\2').append("\"");
			}
			return result.toString();
		}
		
	}
	
	/**
	 * Inserts str at pos with the text between \1 and \2 in ATTR_STYLE and the rest in
	 * MARKUP_STYLE, leaving out the markers; returns the inserted length, str.length() minus 2 per
	 * attribute.
	 */
	private int printColorizedTag(int pos,String str) throws BadLocationException {
	    int off = str.indexOf('\1');
	    int realLen = str.length();
	    
	    if(off == -1) {
	        doc.insertString(pos,str,doc.MARKUP_STYLE);
	        return realLen;
	    }
	    
	    int offE = -1;
	    
	    String buff;
	    
	    while(off != -1) {
	        buff = str.substring(offE + 1,off);
	        realLen--;
	        doc.insertString(pos,buff,doc.MARKUP_STYLE);
	        pos += buff.length();
	        
	        // Relies on each \1 being followed by a \2, as getAttributes writes them.
	        offE = str.indexOf('\2',off);
	        buff = str.substring(off + 1,offE);
	        realLen--;
	        doc.insertString(pos,buff,doc.ATTR_STYLE);
	        pos += buff.length();
	        
	        off = str.indexOf('\1',offE);
	    }
	    doc.insertString(pos,str.substring(offE + 1),doc.MARKUP_STYLE);
	    return realLen;
	}
	
	/**
	 * Removes this node's own markup but keeps descendants' text, then shifts later nodes and
	 * shrinks ancestors' content lengths by the removed amount.
	 */
	public void hide() {
		if(!visible)   return;
		
		int len;
		
		if(single) {
			int cEnd = getCloseEnd();
			int oStart = getOpenStart();
			
			len = cEnd - oStart;
			
		    try {
		    	doc.superRemove(oStart,cEnd);
		    } catch(Exception exc) {
		    	exc.printStackTrace(System.err);
		    } 
			
			setOpenStart(-1);
			setOpenLength(0);
			visible = false;
		    
		    addToNextsOpenStart(-len);
		} else {
		    int oStart,oEnd,cStart,cEnd;
		    
			oStart = getOpenStart();
			oEnd = getOpenEnd();
			
			cStart = getCloseStart();
			cEnd = getCloseEnd();
			
			len = oEnd - oStart + cEnd - cStart;
		    
		    // The closing tag is removed first because it lies after the opening tag, so the
		    // opening tag's offsets are still right for the second removal.
		    try {
		    	doc.superRemove(cStart,cEnd);
		    	doc.superRemove(oStart,oEnd);
		    } catch(Exception exc) {
		    	exc.printStackTrace(System.err);
		    }
		    
		    setOpenLength(0);
		    setCloseLength(0);
			visible = false;
			 
			if(getOpenStart() == getCloseEnd())
			    setOpenStart(-1);
			if(hasContent())
			    addToDescOpenStart((oStart - oEnd));
			addToFollowingOpenStart(-len);
		}
	    
	    len *= -1;
	    
	    // Every ancestor loses len from its content; an invisible ancestor whose start now equals
	    // its end is reset to -1.
	    for(PosTree c = (PosTree)getParent(); c != null; c = (PosTree)c.getParent()) {
	        c.addToContentLength(len);
	        
	        if(!c.visible && c.getOpenStart() == c.getCloseEnd())
	             c.setOpenStart(-1);
	    }
	    
	    doc.findLastVisible();
	}
	
	/**
	 * Removes this node's full range, descendants included, under a lock on doc.posTree, then
	 * marks the whole subtree as without text.
	 */
	public void hideTrue() {
	    synchronized(doc.posTree) {
		    if(!visible && !hasContent())	 return;
		    
		    try {
		        // Negative: minus the number of removed characters.
		        int offset = getOpenStartTrue() - getCloseEndTrue();
		        doc.superRemove(getOpenStartTrue(),getCloseEndTrue());
		    	
		    	PosTree temp = getParent();
		    	while(temp != null) {
		    	    temp.addToContentLength(offset);
		    	    temp = temp.getParent();
		    	}
		    	
		    	addToFollowingOpenStart(offset);
		    } catch(Exception ble) {
		        ble.printStackTrace(System.err);
		    }
		    
		    correct2invisible(this);
		    
		    doc.findLastVisible();
		}
	}
	
	/**
	 * Stops at nodes that are invisible and have no content, without visiting their children;
	 * setOpenStart(-1) also zeroes the lengths.
	 */
	private void correct2invisible(PosTree pos) {
	    if(!pos.visible && !pos.hasContent())   return;
	    
	    pos.setOpenStart(-1);
	    pos.visible = false;
	    
	    for(int i=0;i<pos.getChildCount();i++)
	       correct2invisible(pos.getChildAt(i));
	   
	}
	
	/**
	 * Called after child became visible: adds child's own markup length to this node and each
	 * ancestor. An invisible ancestor without content takes child's start as its own, checked
	 * before its length grows.
	 */
	public void fix(PosTree child)
	{
	    int len;
		
		if(child.single) len = child.getCloseEnd() - child.getOpenStart();
		else  len = child.getOpenEnd() - child.getOpenStart() + child.getCloseEnd() - child.getCloseStart();
		
		for(PosTree t = this; t != null; t = (PosTree)t.getParent()) {
		    if(!t.visible && !t.hasContent())
        	    t.setOpenStart(child.getOpenStart());
		    t.addToContentLength(len);
		}
	}
	
	/**
	 * Sets the flag on this node and, while this node's children are visible, on all descendants.
	 */
	public void propagateSuppression(boolean b) {
	    suppressedByParent = b;
	    if(!areChildrenVisible) return;
	    
	    for(int i=0;i<getChildCount();i++)
	        getAt(i).propagateSuppression(b);
	}
	
	/**
	 * A new child inherits suppression when this node is suppressed or hides its children.
	 */
	@Override
	public void insert(PosTree child,int pos) {
	    super.insert(child,pos);
	    if(suppressedByParent || !areChildrenVisible)
	        child.propagateSuppression(true);
	}
	    
	@Override
	public void add(PosTree child)
	{
	    super.add(child);
	    if(suppressedByParent || !areChildrenVisible)
	        child.propagateSuppression(true);
	}
	
	/**
	 * Returns the last child if there is one, otherwise the previous sibling of the nearest
	 * ancestor-or-self that has one, or null.
	 */
	public PosTree getPrevious() {
		PosTree tempNode;
		
		if(getChildCount() > 0)
			return getLastChild();
			
		tempNode = this;
		
		while(tempNode != null && tempNode.getPreviousSibling() == null)
			tempNode = (PosTree)tempNode.getParent();
		
		if(tempNode == null)
			return null;
		
		return tempNode.getPreviousSibling();
	}
    
    /**
     * First child that is visible or holds visible descendants, or null.
     */
    public PosTree getFirstChildWithContent() {
        PosTree c;
        
        for(int i=0;i<getChildCount();i++) {
            c = getChildAt(i);
            if(c.visible || c.hasContent()) return c;
        }
        return null;
    }
    
    public PosTree getLastChildWithContent() {
        PosTree c;
        PosTree ans = null;
        
        for(int i=0;i<getChildCount();i++) {
            c = getChildAt(i);
            if(c.visible || c.hasContent()) ans = c;
        }
        return ans;
    }
	
	public int getOpenStart()	{ return openStart; }
	
	/**
	 * For a node with no text, returns the point where its text would be inserted instead of -1.
	 */
	public int getOpenStartTrue() {
		if(!visible && !hasContent())  return ((PosTree)getParent()).getVisualizePosition(this);
		return getOpenStart();
	}
	
	/**
	 * -1 when closeLength is 0, as for single nodes and nodes with no closing part shown.
	 */
	public int getOpenEnd()		{ return closeLength != 0 ? getOpenStart() + openLength : -1; }
	public int getOpenEndTrue()			{ return getOpenStartTrue() + openLength; }
	public int getCloseStart()	{ return closeLength != 0 ? getOpenEnd() + contentLength : -1; }
	
	/**
	 * An invisible node with content spans only its descendants' text.
	 */
	public int getCloseEnd()	{ 
	    if(!visible && hasContent()) return getOpenStartTrue() + contentLength;
	    return (single ? getOpenStart() + openLength : getCloseStart() + closeLength);
	}
	
	/**
	 * Like getCloseEnd, but an invisible node without content gives its insertion point, a range
	 * of zero width.
	 */
	public int getCloseEndTrue()	{
		if(!visible) {
			if(hasContent())
			    return getOpenStartTrue() + contentLength;
			else
			    return getOpenStartTrue();
		}
		return (single ? getOpenStart() + openLength : getCloseStart() + closeLength); 
	}
	
	/**
	 * A negative value marks the node as having no text and zeroes all lengths.
	 */
	public void setOpenStart(int p)	{
		if(p >= 0)
		    openStart = p;
		else {
		    openStart = -1;
		    
			contentLength = 0;
			openLength = 0;
			closeLength = 0;
		}
	}
	
	public void setContentLength(int len)	{ 
	    contentLength = len;
	}
	
	public void addToContentLength(int incr) {
	    contentLength += incr;
	}
	
	public void setOpenLength(int l) 		{ openLength = l; }
	public void setCloseLength(int l) 		{ closeLength = l; }
	
	public boolean hasContent() { return contentLength > 0; }
	
	/**
	 * Grows the node's opening part and every ancestor's content length by amount.
	 */
	public void addToLength(int amount) {
	    openLength += amount;
	    
	    for(PosTree par = (PosTree)getParent();par != null;par = (PosTree)par.getParent())
	        par.addToContentLength(amount);
	}
	
	/**
	 * Shifts the start of each descendant with text; the node after the subtree's last leaf ends
	 * the walk.
	 */
	public void addToDescOpenStart(int amount) {
    	PosTree t = getLastLeaf().getNextNode();
    	PosTree limitNode = t;
    	
    	for(t = getNextNode();t != limitNode;t = t.getNextNode()) {
    	    if(t.visible || t.hasContent())
    	        t.openStart += amount;
    	}
    }
    
    /**
     * Shifts nodes after this one, up to the document's last visible node or root, by amount.
     * Nothing moves when that node starts before this one.
     */
    public void addToNextsOpenStart(int amount) {
        PosTree t;
        PosTree lastOnScreen = doc.getLastVisible();
        
        if(lastOnScreen == null)
            lastOnScreen = getRoot();
        
        if(lastOnScreen.getOpenStart() < getOpenStart())
            return;
        
        for(t = getNextNode();t != lastOnScreen && t != null;t = t.getNextNode()) {
    	    if(t.visible || t.hasContent())
    	        t.openStart += amount;
    	}
    	
    	// The last node reached is shifted whether or not it is visible.
    	if(t != null)
    	    t.openStart += amount;
    }
    
    /**
     * Like addToNextsOpenStart, but starts after this node's whole subtree, at the next sibling of
     * the nearest ancestor-or-self that has one.
     */
    public void addToFollowingOpenStart(int amount) {
        PosTree t = this;
        
        while(t != null && t.getNextSibling() == null)
            t = (PosTree)t.getParent();
        
        if(t != null) {
            t = (PosTree)t.getNextSibling();
            
            PosTree lastOnScreen = doc.getLastVisible();
	        
	        if(lastOnScreen == null)
	            lastOnScreen = getRoot();
	        
	        if(lastOnScreen.getOpenStart() < getOpenStart())
	            return;
            
            while(t != lastOnScreen && t != null) {
                if(t.visible || t.hasContent())
    	            t.openStart += amount;
                t = t.getNextNode();
            }
            
            if(t != null)
    	        t.openStart += amount;
        }
    }

}
