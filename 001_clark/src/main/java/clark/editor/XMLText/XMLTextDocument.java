package clark.editor.XMLText;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.LayoutManager;
import clark.editor.MenuBar;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.validator.GUIValidator;

import java.awt.Color;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLTextDocument extends DefaultStyledDocument implements TopicPublisher
{
 public Document m_xmlDocument;
 public LayoutManager lm;
 public Hashtable reference;
 //the abstract tree used for the positioning in the text view
 public PosTree posTree;
 private PosTree lastVisible = null;
 private StyleContext STYLE_CONTEXT = new StyleContext();

 public XMLTextPane parent = null;
 // The regular, mark-up and attributes-values (Styles for the in-document text)
 public AttributeSet DEFAULT_STYLE = new SimpleAttributeSet();
 public AttributeSet MARKUP_STYLE = new SimpleAttributeSet();
 public AttributeSet ATTR_STYLE;
 public AttributeSet COMMENT_STYLE;

 //variable denoting whether simple tags is enabled or not
 boolean SIMPLE_TAGS = false;
 //variable denoting whether attributes nodes are drawn or not
 boolean drawAttributes = SysInfo.getInstance().isShowingAttributes();

 /**
  * Initializes the styles used for the in-document text
  */
 public XMLTextDocument(XMLTextPane parent)
 {
	super();
	DEFAULT_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, SysInfo.getInstance().getTextColor());
	DEFAULT_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.FontFamily, "Courier");
	MARKUP_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, SysInfo.getInstance().getTagColor());
	// The extra "T" attribute marks text as markup, separate from its color.
	MARKUP_STYLE = STYLE_CONTEXT.addAttribute(MARKUP_STYLE, "T", "");
	ATTR_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, SysInfo.getInstance().getAttrColor());
	COMMENT_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, Color.green);
	 
	
	this.parent = parent;
    reference = new Hashtable();
 }

 // set the color for the in-document text
 public void setColors(Color tagColor, Color textColor, Color attrVCol, Color commentCol, Color bgColor)
 {
	if(textColor != null )
		DEFAULT_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, textColor);
	if(tagColor != null)
		MARKUP_STYLE = STYLE_CONTEXT.addAttribute(MARKUP_STYLE, StyleConstants.Foreground, tagColor);
	if(attrVCol != null)
		ATTR_STYLE = STYLE_CONTEXT.addAttribute(ATTR_STYLE, StyleConstants.Foreground, attrVCol);
	if(commentCol != null)
		COMMENT_STYLE = STYLE_CONTEXT.addAttribute(COMMENT_STYLE, StyleConstants.Foreground, commentCol);
	// The background is set only when it has changed.
	if(!parent.getBackground().equals(bgColor))
		parent.setBackground(bgColor);
 } 

 /**
  * @param newPos The new lowest node to be visible in the text view
  */
 public void updateLastVisible(PosTree newPos)
 {
	if(!newPos.visible)
		 return;
	// The node that starts latest in the text is kept as the last visible one, and invisible nodes
	// are ignored.
	if(lastVisible == null || lastVisible.getOpenStart() < newPos.getOpenStart())
	   lastVisible = newPos;
 }
 
 //reset the last visible node to null
 public void resetLastVisible()
 {
	lastVisible = null;
 }


 public PosTree getLastVisible()
 {
	return lastVisible;
 }
 
 //set the new lowest visible node (only if it isn't found before)
 public void findLastVisible()
 {
	 // Walks backwards until a visible node is found, or null if there is none.
	 while(lastVisible != null && !lastVisible.visible)
			lastVisible = lastVisible.getPreviousNode();
 }

 //set simple tags to a new value
 public void setSimpleTags(boolean simple)
 {
	SIMPLE_TAGS = simple;
 }

 
 //returns the value of simple tags
 public boolean drawSimpleTags()
 {
	 return SIMPLE_TAGS;
 }
 
 //set whether attributes are drawn or not
 public void setDrawingAttributes(boolean drawing)
 {
	drawAttributes = drawing;
 }
 
 //returns true if attributes are drawn, false otherwise
 public boolean isDrawingAttributes()
 {
	return drawAttributes;
 }
 
 //clears the document
 public void clear()
 {
	// After clear, reference is null, so any later call that uses reference would fail until a new
	// one is assigned.
	reference.clear();
	reference = null;
	posTree = null;
	m_xmlDocument = null;
	lastVisible = null;
	lm = null;
 }

 /**
  * Sets the contents of the text document and the dtd name. From the XML Document
  * so far loaded at the key, and the DTD name, the text view is created.
  */
 public void setDocument()
 {
   //retrieve the document and the corresponding DTD
   m_xmlDocument = Memory.getMemory().getDocument(parent.docID);
   if(m_xmlDocument == null)
		return;
   String dtdName = Memory.getMemory().getDocumentDTDName(parent.docID);
   lm = (Memory.getMemory().getDTDLayoutManager(dtdName)).cloneLayout();
   setColors(SysInfo.getInstance().getTagColor(), SysInfo.getInstance().getTextColor(),SysInfo.getInstance().getAttrColor(),SysInfo.getInstance().getCommentColor(),SysInfo.getInstance().getTextBgColor());
   setSimpleTags(Memory.SIMPLE_TAGS);
   refreshView();
 }
 
 /**
  * @param newLM The new layout to view the text tree
  */
 public void setLayout(LayoutManager newLM)
 {
   lm = newLM.cloneLayout();
   refreshView();
}

 /**
  * This method updates the text document to the new DTD or DOM Document. It 
  * cannot be used to update a part of the text document, but the entire
  * document in one pass. 
  */
 public void refreshView()
 {
    // While the areas are locked, the view is left unchanged. recoverArea rebuilds it later.
    if(ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked())
    	return;
    //no caret active (means no selected XML Elements)
	parent.setActiveCaret(false);
    //clear the current content
	reference.clear();
	//update the new DTD, or the current one
    String dtdName = Memory.getMemory().getDocumentDTDName(parent.docID);
	//clear the positional tree, the current node, and the last visible node
	posTree = null;
    // The current node is cleared before the text is removed, so nothing keeps pointing into stale
    // positions.
    parent.setCurrent((PosTree) null);
	lastVisible = null;

	try
	{
		//clear the text view
		super.remove(0,getLength());
	}
	catch(Exception e)
    {
		e.printStackTrace(System.err);
    }
	
	//build a new pos tree according to the current XML Document and the DTD
	posTree = buildPosTree(m_xmlDocument.getDocumentElement(), Memory.getMemory().getDTD(dtdName));
	// The root is always forced visible, whatever the layout says, so the document always shows
	// something.
	posTree.canBeVisible = true;
	posTree.areChildrenVisible = true;
	//visualize the PosTree

	posTree.visualize();
	//update the current node for the document.
    Node currentDOMNode = Memory.getMemory().getCurrentDocNode(parent.docID);
    // If no node is remembered as current, the root element is selected.
    if(currentDOMNode == null)
	  currentDOMNode = posTree.node;
    parent.setCurrent((PosTree) reference.get(currentDOMNode));
	parent.selectEl = true;
    //set the caret again active
	parent.setActiveCaret(true);
    Hashtable info = new Hashtable();
    info.put("NODE", currentDOMNode);
    ClarkEvent event = new ClarkEvent(2007, parent.docID, 0, true, this, info);
    ClarkEditor.EVENT_MANAGER.topicPublish(event);
 }

 /**
  * Sets a lock on the area related to the text view.
  */
 public void suspendArea()
 {
//	 no caret active
	parent.setActiveCaret(false);
	parent.setSuspended(true);	
//	 no current selected XML Element
	parent.setCurrent(null);
//	Clear all the nodes and root
	reference.clear();
	lastVisible = null;
	posTree = null;
	try 
	{
//		 clear the document (empty the text view)
		super.remove(0,getLength());
	} 
	catch (Exception e) {}


 }

 /**
  * Resumes an area lock on the text view.
  */
 public void recoverArea()
 {
	 // On resume, the display flags are read again from the menu and settings.
	 SIMPLE_TAGS = MenuBar.simpleTags.isSelected();
	 drawAttributes = SysInfo.getInstance().isShowingAttributes();
	 parent.setSuspended(false);
//	 the caret of the text view in active
     parent.setActiveCaret(true);
//     the tree is built
     refreshView();
 }


 /**
  * This method builds the PosTree for positional document processing. It requires a starting
  * Node within the DOM Document structure to start building such a tree, as well as information
  * from the DTD for empty values (e.g. the <BR> in HTML (unless of course XHTML is being used...))
  * An empty PosTree will indicate an empty node, normally without children (no promises with those
  * corrupted XML Documents!)
  * @param node The starting node to build the PosTree for
  * @param dtd The DTD for reference
  */
 private PosTree buildPosTree(Node node, DTD dtd)
 {
   PosTree ans;
   //get whether it is empty; an empty element must be written as <TAGNAME/>
   try
   {
	 boolean empty = false;
	 if(dtd != null)
	 {
	   try
	   {
		 // Only an element declared EMPTY in the DTD and with no children is drawn as a single
		 // tag.
		 empty = (dtd.isEmpty(node.getNodeName()) && node.getFirstChild() == null)?true:false;
	   }
	   //might be #PCDATA or ATTLIST
	   catch(Exception exc)
	   {	   	
	   	empty = false;
	   }
	 }

	 //construct a new tree
	 if(node.getNodeType() == Node.ELEMENT_NODE)
	 {
       ans = new PosTree(this, node, empty);
       if(lm != null)
       {
   	    int index = lm.getIndex(node.getNodeName());
   		// Tags that the layout does not list keep the default visibility.
   		if(index != -1)
   		{
   		  ans.canBeVisible = lm.isTagVisible(index);
   		  ans.areChildrenVisible = lm.areChildrenVisible(index);
   		}
       }
	 }
    //any other node should have no markups
	 else
       ans = new PosTree(this, node, true);
	}
	catch(Exception exc)
	{
	  exc.printStackTrace(System.err);
	  // If construction fails, null is returned and the caller adds that null as a child.
	  return null;
	}

    //after construction, replicate the process for all the children
    NodeList children = node.getChildNodes();
    if(children != null)
      for(int i=0; i<children.getLength(); i++)
         ans.add(buildPosTree(children.item(i), dtd));

	//at the end, place all the references within the PosTree hashtable
    reference.put(node, ans);
    return ans;
 }

 /**
  * This method replaces in the text area the content of a text or comment node
  * with a new content.
  * @param current the PosTree node which refers to the nodes with the text or
  * comment
  * @param content The content to insert
  * @param from The starting position whithin the content to replace (norm 0)
  * @param to The ending position within the content to replace (norm last)
  */
 public void replaceTextNodeContent(PosTree current, String content, int from, int to)
 {
	UndoManager undo = Memory.getMemory().getDocumentUndo(parent.docID);

	   //adds the correction for the undo manager
   undo.putTextChange(current.node, current.node.toString(), 0, true);	
   undo.putTextChange(current.node, content, 0, false);	
   undo.setLastTextChangeEventAsReplacement();

   
	   //correction for text change positions
   int diff = (content.length() - current.node.toString().length());
   current.addToLength(diff);
   current.addToNextsOpenStart(diff);
   try
   {
     // Here "to" is an end position, not a length.
     super.remove(from, to-from);
     insertString(from, content, DEFAULT_STYLE);
   }
   catch(Exception ipe)
   {
     ClarkRuntime.getRuntime().logMessage("XMLTextDocument.java: Invalid Text Replace!\n"+ipe.getMessage());
   }
   //now, update the text area after the change
   fireTextNodeChanged(current.node, content);
 }

 /**
  * This method when overriden inserts a new string into the text area at a given position. If
  * no current document is yet built, it simply invokes the superclass method, then if any tree
  * exists, the method finds out which PosTree node should receive the insertion (notice that a
  * parent node doesn't receive the text change: if a parent node is completely empty, we must
  * build a TextNode! Otherwise, the string is added at the closing bound. In this case, find
  * the deepest node that the insertion point to access this case fully.)
  * @param pos The position at which to insert the content
  * @param content The text string to be inserted
  */
 public void insertString(int pos, String content) throws BadLocationException
 {
   // With no position tree yet, the text goes straight into the styled document with no styling
   // and no DOM update.
   if(posTree == null)
   {
     insertString(pos, content, null);
     return;
   }
   //insertion to a text node
   PosTree current = PosTree.getPosTree(posTree, pos);
   UndoManager undo = Memory.getMemory().getDocumentUndo(parent.docID);

   switch (current.node.getNodeType())
   {
	   default:
		   break;
	   case Node.TEXT_NODE:
	   {
		   //insertion in a correct text node
		   current.addToLength(content.length());
		   current.addToNextsOpenStart(content.length());

		   undo.putTextChange(current.node, content, pos-current.getOpenStart(), false);
		   insertString(pos, content, DEFAULT_STYLE);
		   fireTextNodeChanged(current.node, getText(current.getOpenStart(), current.getCloseEnd() - current.getOpenStart()));
		   return;
	   }
	   case Node.COMMENT_NODE:
	   {
		   //INSERTION AT THIS POINT WOULD CORRUPT THE DOCUMENT STRUCTURE
		   if(pos == current.getOpenStart())
			   break;
		   current.addToLength(content.length());
		   current.addToNextsOpenStart(content.length());

		   // The undo offset is counted from the start of the comment body, which is 4 characters
		   // past the "<!--" opener.
		   undo.putTextChange(current.node, content, pos-current.getOpenStart()-4, false);
		   insertString(pos, content, COMMENT_STYLE);
		   // The body text is the span between "<!--" and "-->". Its length is the node's length
		   // minus the 4+3 = 7 markup characters.
		   fireTextNodeChanged(current.node, getText(current.getOpenStart()+4, current.getCloseEnd() - current.getOpenStart()-7));
		   return;
	   }

   }



   //INSERTION IN AN ATTR VALUE OR IMMEDIATELY BEFORE THE OPENING TAG
   if(current.node.getNodeType() == Node.ELEMENT_NODE && current.getOpenStart() + 2 < pos)
   {
	   //aka > pos (above)
	   int tagStart = current.getOpenStart();
	   // A single (empty) element has only one tag, so its attribute area runs to the close end.
	   // Otherwise it stops at the end of the opening tag.
	   int tagEnd = current.single ? current.getCloseEnd() : current.getOpenEnd();
	   if(pos > tagStart && pos < tagEnd)
	   {
		   //Feed a portion of the text where the opening tag is
		   String tag = getText(tagStart, tagEnd - tagStart);
		   //Now search for the attribute, if ever
		   int[] attrInfo = CaretManager.getAttributeForText(tag, current, pos);
		   //not in any attribute or value: NO INSERTION IS POSSIBLE
		   if(attrInfo == null)
			   return;

		   // attrInfo[0] is where the attribute name starts and attrInfo[1] is where its value
		   // starts, both relative to the tag. The name length is the gap minus the two characters
		   // between name and value.
		   String attrName = getText(tagStart + attrInfo[0], attrInfo[1] - attrInfo[0] -2);



		   //if it arrives at this point, the caret was anywhere in that area
		   current.addToLength(content.length());
		   current.addToNextsOpenStart(content.length());
		   parent.setActiveCaret(false);
		   Node attr = ((Element)current.node).getAttributeNode(attrName);
		   // The undo offset is relative to the first character of the attribute value.
		   undo.putTextChange(attr, content, pos-tagStart - attrInfo[1], false);
		   insertString(pos, content, ATTR_STYLE);
		   // The new value is the old value's length (attrInfo[2]) plus the inserted text, read
		   // after the insertion.
		   fireAttributeValueChanged(current.node, attrName, getText(tagStart+attrInfo[1], attrInfo[2] + content.length()));
		   parent.setActiveCaret(true);
		   return;
	   }
   }

   //empty node or close node to check (& aka >= pos or <=pos
   //CARET AT THE OPENING OR CLOSING TAG TERMINATION
   if((current.getOpenStart() == pos && pos > 0) || (current.getCloseStart() == pos && pos > 0))
   {
	 //test: is it a close mark-up?
	 if(current.getCloseStart() == pos && !current.areChildrenVisible)
	   return;

     current = PosTree.getPosTree(posTree, pos-1);
     if(current.node.getNodeType() == Node.TEXT_NODE)
     {
       //correct parent
       current.addToLength(content.length());
       current.addToNextsOpenStart(content.length());
	   undo.putTextChange(current.node, content, pos-current.getOpenStart(), false);
       insertString(pos, content, DEFAULT_STYLE);
       fireTextNodeChanged(current.node, getText(current.getOpenStart(), current.getCloseEnd() - current.getOpenStart()));
     }
     else
     {
       //no ok, we have to add a new TextNode to the empty element
       Hashtable info = new Hashtable();
       info.put("TEXT", content);
       // If there is no text node to extend, a new text node is requested. It becomes a child when
       // the caret is inside a non-empty element, and a sibling otherwise.
       if(!current.single && current.getCloseStart() >= pos)
    	   info.put("PARENT", current.node);
       else
    	   info.put("LEFT_SIBLING", current.node);
       info.put("SINGLE", new Boolean(true));
       ClarkEvent event = new ClarkEvent(2004, parent.docID, 0, true, this, info);
       ClarkEditor.EVENT_MANAGER.topicPublish(event);
     }
   }
 }

 /**
  * This method provides an external tool to replace a certain XML Node with another XML Node at a specific position.
  * @param newNode The new node to substitute with
  * @param oldNode The substituted node
  * @param parent The parent node in which the substitution occurs
  */
 public void replaceNode(Node newNode, Node oldNode, Node parent)
 {
   //if it is Document Node do a simple correction
   if(parent.getNodeType() == Node.DOCUMENT_NODE)
   {
	 this.parent.setDOMDocument(this.parent.docID);
	 return;
   }
   //the left sibling is the previous sibling of the current node
   Node leftSibling = newNode.getPreviousSibling();
   //remove the old
   removeXMLElement(oldNode);
   //...and add the new
   insertNewTag(newNode, parent, leftSibling);
 }

 /**
  * This method provides a simple external tool to remove an XML Element from the document.
  * @param xmlEl The XML Element to be cancelled
  */
 public void removeXMLElement(Node xmlEl)
 {
   PosTree els = (PosTree) reference.get(xmlEl);
   if(els == null)
     return;
   // The text is hidden first, while the subtree is still attached, and only then detached.
   els.hideTrue();
   removeReferences(xmlEl);
   els.removeFromParent();
 }

 /**
  * This method provides a simple external tool to remove an XML Element from the document, but not its contents.
  * @param xmlEl The XML Element to be cancelled
  */
 public void removeSingleXMLElement(Node xmlEl)
 {
   PosTree els = (PosTree) reference.get(xmlEl);
   if(els == null)
     return;
   PosTree next, parent = els.getParent();
	//firstly, recover the conditions before a parent last child
   boolean isParentAllowing = parent.areChildrenVisible && !parent.suppressedByParent;
   // Visibility is captured before hide(), because hiding changes these flags.
   boolean wasVisible = els.visible || els.suppressedByParent || els.hasContent();
	//suppress it
	els.hide();
	//The element has to be removed from references
	reference.remove(xmlEl);
	// Each child is inserted into the parent at the removed element's index. This takes it out of
	// els, so the loop ends when els has no children left.
	while(els.getChildCount() > 0)
	{
	  next = els.getAt(0);
//	  the children have to be visible
	  if(isParentAllowing)
		next.propagateSuppression(false);
	  parent.insert(next, parent.getIndex(els));
	  if(wasVisible)
	    next.visualizeTrue();
	}
	els.removeFromParent();
 }

 //DOM Removal tool
 private void removeReferences(Object current)
 {
   if(current == null)
    return;
   reference.remove(current);
   LinkedList list = DOMUtils.pickChildren((Node) current);
   ListIterator i = list.listIterator();
   while(i.hasNext())
     removeReferences(i.next());
 }

 /**
  * The new implementation of remove to allow more flexibility
  * declared as remove to the TextArea
  */
 public void remove(int from, int length) throws BadLocationException
 {
	if(posTree == null)
		return;
   boolean isEmpty = false;
   PosTree current = PosTree.getPosTree(posTree, from);
   UndoManager undo = Memory.getMemory().getDocumentUndo(parent.docID); 
   /*notice that while controlling the deletion operation of this text area,
    * some flexibility may occur form empty nodes; for this operation, we
    * check the starting and ending, where must be the starting point of this
    * element.
    */

   int poss = current.getOpenStart();
   int pose = current.getCloseEnd();
   switch(current.node.getNodeType())
   {
     case org.w3c.dom.Node.ELEMENT_NODE:
     {
    	 //only the text of an attribute value within the opening tag can be deleted
    	 if(!current.single)
    		 pose = current.getOpenEnd();
    	 // A range that reaches the end of the opening tag, or goes beyond it, is refused
    	 // outright.
    	 if(from + length >= pose)
    		 return;
    	 int[] attrInfo = CaretManager.getAttributeForText(getText(poss, pose - poss), current, from);
    	 if(attrInfo == null)
    		 return;
    	 // Deletion is allowed only when the whole range lies inside one attribute value. Anything
    	 // touching a name or the markup is ignored.
    	 if(poss + attrInfo[1] <= from && from + length <= poss + attrInfo[1] + attrInfo[2])
    	 {
    		 current.addToLength(-length);
    		 current.addToNextsOpenStart(-length);
    		 String attrName = getText(poss + attrInfo[0], attrInfo[1] - attrInfo[0] - 2);
    		 Node attr = ((Element)current.node).getAttributeNode(attrName);
    		 undo.putTextChange(attr, getText(from, length), from - poss - attrInfo[1], true);
    		 super.remove(from, length);
    		 // The name and value are read again after the removal, so the value length is reduced
    		 // by the deleted length.
    		 fireAttributeValueChanged(current.node, getText(poss + attrInfo[0], attrInfo[1] - attrInfo[0] - 2), getText(poss + attrInfo[1], attrInfo[2] - length));
    	 }
    	 return;
     }
     case org.w3c.dom.Node.TEXT_NODE:
	 {
		 // A deletion in a text node must not run past that node's end, or it would cut into the
		 // following markup.
		 if(from + length > pose)
		   return;
		 // Deleting exactly the whole text of the node removes the node itself, not just its
		 // content.
		 isEmpty = ((poss == from) && (pose == (from+length)));
		 break;
	 }
     case org.w3c.dom.Node.COMMENT_NODE:
     {
    	//test whether the comment is included within the element
   	    if(from >= (pose-3) || (from+length) <= (poss+4)) 
     		return;
   	    	//deleting from the mark-up, must move the start and subtract from the length
	    if(from - poss < 4)
	    {
	    	// The part of the range that falls inside the "<!--" opener (4 characters) is dropped
	    	// from the length, and the start is moved to the first character of the comment body,
	    	// so the markup itself is never deleted.
	    	length -= 4-from+poss;
	    	from = poss + 4;
	    }
	    	//adjust len
        if((from + length) > (pose-3))
        	length -= (from+length+3-pose);
	        //if after this, no length left, quit
	    if(length == 0)
    		return;
			//deleting the entire element, mark isEmpty
	    if(from == poss + 4 && (from+length) == (pose - 3))
        {
	    	isEmpty = true;
	    	from-=4;
	    	length+=7;
        }	 
        // From here on, undo offsets for a comment are taken from the first body character, not
        // from "<!--".
        poss+=4;
        break;
       }
     default:
	 {
		 if(from + length > pose)
			   return;
		 isEmpty = ((poss == from) && (pose == (from+length)));
		 break;
	 }
   }

   //delete the text from the editor area
   //in each case (except if/return blocks), the current.node will b edone
   //and a TextChange event should be handled as a UndoableEvent

   current.addToLength(-1*length);
   current.addToNextsOpenStart(-1*length);
   // The undo record reads the text before super.remove deletes it. Swapping these two calls would
   // record the wrong text.
   undo.putTextChange(current.node, getText(from, length), from-poss, true);
   super.remove(from, length);
 	if(isEmpty)
	 {
		removeReferences(current.node);
		current.removeFromParent();
		Node parentNode = current.node.getParentNode();	
		//find the nearest node
		Node saveSelect = DOMUtils.findClosestNode(current.node);
	    // The text-change undo record just pushed is replaced by a node-removal record, so undo
	    // restores the whole node.
	    undo.removeLastTextChangeEvent();
		undo.putEvent(1, current.node);
	    Hashtable info = new Hashtable();
	    info.put("ELEMENT", current.node);
	    ClarkEvent event = new ClarkEvent(2001, parent.docID, 0, true, this, info);
	    ClarkEditor.EVENT_MANAGER.topicPublish(event);
		if(current.node.getNodeType() == Node.COMMENT_NODE)
			ClarkEditor.clarkFrame.treeDesktop.getActiveModel().correctTextSiblings(parentNode);
		// A new selection is published only when the removed node is no longer attached to the
		// DOM. The closest node was found earlier, while it was still attached.
		if(!DOMUtils.isAlive(current.node))
		{
		   parent.selectEl = false;
		   Hashtable eventData = new Hashtable();
		   eventData.put("NODE", saveSelect);
		   ClarkEvent eventSel = new ClarkEvent(2007, parent.docID, 0, true, this, eventData);
		   ClarkEditor.EVENT_MANAGER.topicPublish(eventSel);
		}
		GUIValidator.publishNewErrors(GUIValidator.getCurrentErrors());
		return; 
	 }       
   
   //must copy the value to make it correct: beyond, the operation is the same
   String text;
   // For a comment, the text published is only the body, without the 4+3 markup characters.
   if(current.node.getNodeType() == Node.COMMENT_NODE)
	   text = getText(current.getOpenStart()+4, current.getCloseEnd() - current.getOpenStart() -7);
   else 
	   text = getText(current.getOpenStart(), current.getCloseEnd() - current.getOpenStart());
   fireTextNodeChanged(current.node, text);
 }

 private void fireTextNodeChanged(Object node, String text)
 {
    Hashtable info = new Hashtable();
    info.put("NODE", node);
    info.put("TEXT", text);
    ClarkEvent event = new ClarkEvent(2002, parent.docID, 0, true, this, info);
	ClarkEditor.EVENT_MANAGER.topicPublish(event);
 }

 private void fireAttributeValueChanged(Node node, String attrName, String attrValue)
 {
 	Attr attr = ((Element)node).getAttributeNode(attrName);
	
    Hashtable info = new Hashtable();
    info.put("ATTR", attr);
    info.put("NODE", node);
    info.put("VALUE", attrValue);
   	ClarkEvent event = new ClarkEvent(2011, parent.docID, 0, true, this, info);
	ClarkEditor.EVENT_MANAGER.topicPublish(event);

    info.put("ELEMENT", node);
   	event = new ClarkEvent(2000, parent.docID, 0, true, this, info);
	ClarkEditor.EVENT_MANAGER.topicPublish(event);
 }
 
 /**
  * This method provides a practical tool to add a new tag to the textual
  * area. For the given XML Element tag, the given parent node and the given
  * left sibling, a new PosTree node is added, if a left sibling is given,
  * of course, a right sibling.
  * @param tag The Node tag to be added
  * @param parent The parent node of the given tag
  * @param leftSibling The left sibling (can be null)
  */
 public void insertNewTag(Node tag, Node parent, Node leftSibling)
 {
   //if it is Document Node do a simple correction
   if(parent.getNodeType() == Node.DOCUMENT_NODE)
   {
	 this.parent.setDOMDocument(this.parent.docID);
	 return;
   }

   if(leftSibling == null)
   {
     PosTree els = (PosTree) reference.get(parent);
     PosTree newPosTree = buildPosTree(tag, Memory.getMemory().getDocumentDTD(this.parent.docID));
	 // With no left sibling, the new subtree becomes the first child of the parent's position
	 // node.
	 els.insert(newPosTree, 0);
	 //if it is necessary, visualize the new tree
	 if(els.visible || els.hasContent())
       newPosTree.visualizeTrue();
   }
   else
   {
     PosTree els = (PosTree) reference.get(leftSibling);
     PosTree newPosTree = buildPosTree(tag, Memory.getMemory().getDocumentDTD(this.parent.docID));
     PosTree parentPos = els.getParent();
     // The new subtree goes right after the left sibling.
     parentPos.insert(newPosTree, parentPos.getIndex(els)+1);
     //if it is necessary, visualize the new tree
     if(parentPos.visible || parentPos.hasContent())
       newPosTree.visualizeTrue();
   }
 }

 /**
  * An omission can occur to the size, due to variations in text, that's why a new
  * repositioning of the tree by hand from the given node and its visible trues would
  * allow to rebuild the textual posTree elsewhere.
  */
 public void changePosParent(Node newParent, int pos)
 {
   //pos should be normally the index of that node
   PosTree newPosParent = new PosTree(this, newParent, false);
   reference.put(newParent, newPosParent);
   if(lm != null)
   {
	   int index = lm.getIndex(newParent.getNodeName());
	   newPosParent.canBeVisible = lm.isTagVisible(index);
	   newPosParent.areChildrenVisible = lm.areChildrenVisible(index);
   }
   
   //attach the new node to its parent (or make it the root)
   if(newParent.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
	 posTree = newPosParent;
   else
   {
     PosTree oldPosParent = (PosTree) reference.get(newParent.getParentNode());
     oldPosParent.insert(newPosParent, pos);
   }
   //take the children
   NodeList children = newParent.getChildNodes();
   PosTree child;
   for(int i=0; i<children.getLength(); i++)
   {
     child = (PosTree) reference.get(children.item(i));
     newPosParent.insert(child, i);
   }
   //initialize a new open start, get the old openstart
   int start = ((PosTree) reference.get(newParent.getFirstChild())).getOpenStartTrue();
   int end = ((PosTree) reference.get(newParent.getLastChild())).getCloseEndTrue();
   //update the posTree
   if(end-start > 0)
   {
     newPosParent.setOpenStart(start);
     newPosParent.setContentLength(end-start);
     //visualize the result
     newPosParent.visualize();
   } 
   //for each child, adjust
   PosTree ch;
   for(int i=0; i<newPosParent.getChildCount(); i++)
   {
       ch = newPosParent.getChildAt(i);
       //control for only-if-universal
       if(!newPosParent.areChildrenVisible && ch.visible)
         {
           ch.propagateSuppression(true);
           ch.hideTrue();
         }
   }
 }
 
 
 //interface-related methods
 public void topicHandleResponse(ClarkEvent event, ClarkEvent response){}
 
 //superRemove
 public void superRemove(int from, int to) throws BadLocationException
 {
   // Here the second argument is an end position, converted to a length.
   super.remove(from, to-from);
 }

 //trim method
 protected void trimTextNode(Node node)
 {
   PosTree p = (PosTree) reference.get(node);
   if(p == null)
     return;
   // Hiding and then drawing again regenerates the node's text from its current content.
   p.hide();
   p.visualize();
 }

 void printPosTree(PosTree cur)
 {
   if(!cur.visible)
   {
     System.err.print("Invisible : "+cur.node.getNodeName());
     if(cur.hasContent())
       System.err.println(" from "+cur.getOpenStart()+" to "+cur.getCloseEnd());
     else
       System.err.println();
     if(!cur.single)
       System.err.println("Children : "+cur.getChildCount());
     for(int i=0; i<cur.getChildCount(); i++)
       printPosTree(cur.getAt(i));
   }
   else
   {
     if(cur.single)
     {
       System.err.print("Empty : "+cur.node.getNodeName()+" ");
       if(cur.node.getNodeType() != Node.ELEMENT_NODE)
         System.err.print(cur.node.getNodeValue()+" ");
       System.err.print(cur.getOpenStart());
       System.err.print(" - ");
       System.err.println(cur.getCloseEnd());
     }
     else
     {
       System.err.print("Starting : "+cur.node.getNodeName()+" ");
       System.err.print(cur.getOpenStart());
       System.err.print(" - ");
       System.err.println(cur.getOpenEnd());
       System.err.print("Children : ");
       System.err.println(cur.getChildCount());
       for(int i=0; i<cur.getChildCount(); i++)
         printPosTree(cur.getAt(i));
       System.err.print("Ending : "+cur.node.getNodeName()+" ");
       System.err.print(cur.getCloseStart());
       System.err.print(" - ");
       System.err.println(cur.getCloseEnd());
     }
   }
 }//end of debug method

}
