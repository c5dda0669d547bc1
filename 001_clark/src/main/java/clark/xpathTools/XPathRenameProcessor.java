package clark.xpathTools;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.RenameUndoEvent;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.validator.Validator;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;
import clark.xpath.StringFunctions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XPathRenameProcessor implements ClarkProcessor
{

	//member variables configurable from DOM
	private String xpath = null; //xpath of nodes to be modified
	private String newNodeName; //static new node name
	private GeneralNode newNameXPath; //dynamic new node name eval.object
	private int sourceMode; //node source selection (cur doc,subdocs,memory,args)
	private Document resultDoc; //result document for single document operation
	private String resultMessage; //result message from last operation
	
	private boolean isSilentMode = false; //if true then does not pop up any info dialog
	
	private boolean undoRecording = false;
	private BacktrackStack undoEvents = null;
	
	public XPathRenameProcessor() throws Exception
	{
	
	}
	
	public XPathRenameProcessor(String newName)
	{
		this.newNodeName = newName;
		sourceMode = 2;
	}
	
	public XPathRenameProcessor(String xpath, String newName, int sourceMode)
	{
		this.xpath = xpath;
		this.newNodeName = newName;
		this.sourceMode = sourceMode;
	}
	
	public XPathRenameProcessor(Document query, int source) throws Exception
	{
		this.sourceMode = source;
		parseDOM(query);
	}

	
	
	//*** EXTERNAL USAGE METHODS *************************************************************
	
	/**
	 * Methods for external use
	 * 
	 * - processDoc()										 - process a single document
	 * - getResult() 											 - return result after processing document
	 * - clearData()												 - remove all data structures
	 * - getResultMessage()								 - return a verbal statement of what happened
	 * - parseDOM()												 - called inside constructor
	 * 
	 */
	
	/* rename the nodes selected by the xpath in the given document
	 * 
	 * boolean returned indicates success or failure, processed document must be fetched using
	 * getResult()
	 */
	public boolean processDoc(Document doc, String docName, String DTDName)
	{
		// The document is kept even when nothing is renamed, so getResult() still returns it.
		resultDoc = doc;
		LinkedList nodes = MainXPath.processXPath(xpath, doc.getDocumentElement());
		if (nodes.size()==0)
		{
			resultMessage = "No Element nodes selected to rename.";
			return false;
		}
		int realCount = 0;
		RenameUndoEvent event = null;
		if (undoRecording)
			event = new RenameUndoEvent();
		
		ListIterator it = nodes.listIterator();
		while (it.hasNext())
		{
			ClarkRuntime.checkStop();
			Node n = (Node)it.next();
			String targetName = generateNewNodeName(n);
			// A dynamic name that fails Validator.testName skips only this node; the rest are
			// still renamed.
			if (targetName == null) //invalid name generated
				continue;

			// The node is recorded before renameNode so the undo entry sees the old name.
			if (undoRecording)
				event.addEntry(n);
			// An empty namespace URI is passed, so the renamed node never carries a namespace.
			n.getOwnerDocument().renameNode(n,"",targetName);
			realCount++;
		}
		// An event is pushed only when at least one node changed, so restoreDocument never pops an
		// empty entry for this run.
		if ( (realCount>0) && (event != null) )
			undoEvents.addEvent(15,event);
		resultMessage = "Initially selected "+nodes.size()+" node(s), renamed "+realCount+" node(s).";
		
		return (realCount>0);
	}
	


	public boolean processCurrentDoc(LinkedList processNodes) throws Exception
	{
 		// Nodes come from the source chosen by sourceMode; the passed list may be replaced.
 		processNodes = UniversalProcessor.retrieveSource(processNodes,sourceMode,xpath);
		
		//fetch current DTD
		Long docIndex = Memory.getMemory().getCurrent();
		DTD dtd = Memory.getMemory().getDocumentDTD(docIndex);
		
		//drop nodes that cannot be renamed or that already have the new name
		boolean isShownWarning = false;
		ListIterator it = processNodes.listIterator();
		while (it.hasNext())
		{
			Node testNode =  (Node) it.next();
			//if not Element/Attribute node, ask (once) to skip them 
			if ((testNode.getNodeType() != Node.ELEMENT_NODE) && (testNode.getNodeType() != Node.ATTRIBUTE_NODE) )
			{
				// The dialog is shown at most once; in silent mode non Element/Attribute nodes are
				// dropped without asking.
				if (!isSilentMode && !isShownWarning)
				{
					int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
										"The current selection contains non Element or Attribute nodes\n"+
										"which cannot be renamed.\n"+
										"Proceed anyway?", "Incompatible Selection",JOptionPane.YES_NO_OPTION);
					if (reply!=JOptionPane.YES_OPTION)
						return false;
					isShownWarning = true;
				}
				it.remove();
				continue;
			}
			
			//compile new node name
			String targetName = generateNewNodeName(testNode);
			// Nodes that already have the target name are dropped so they are not counted or
			// recorded for undo; a null name is kept here and skipped later.
			if ( (targetName != null) && testNode.getNodeName().equals(targetName) )
				it.remove();
				
		}
		
		//display message - request confirmation when the nodes were selected by an xpath
		//if silent mode and nothing to process, return false
		if (xpath!=null)
		{
			if (processNodes.size()==0)
			{
				if (!isSilentMode)
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "There are no Element nodes to rename.");
				return false;
			}
			//confirm if required
			if (!isSilentMode)
			{
				int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, 
												"The renaming will be applied to "+processNodes.size()+" node(s).\n"+
												"Proceed?","Selection Result",JOptionPane.YES_NO_OPTION);
				if (reply != JOptionPane.YES_OPTION)
					return false;
			}
		}
		
		//update tree model
		XMLTreeModelZ treeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
		Set affectedParents = new HashSet(); //which parent nodes to revalidate at the end
		Set newNodes = new HashSet(); //which nodes rename worked to revalidate at the end
		UndoManager undo = Memory.getMemory().getDocumentUndo(docIndex);
		Errors errors = GUIValidator.getCurrentErrors();
		
		//process all nodes with one pass
		it = processNodes.listIterator();
		while (it.hasNext())
		{
			Node oldNode = (Node)it.next();
			String targetName = generateNewNodeName(oldNode); 
			if (targetName == null) //impossible new name could have been generated, skip
				continue;
				
			/**
			 * Rename an Element or Attribute Node
			 * 
			 * Element: the old node is recorded for undo before renaming.
			 * Attribute: the old and the new attribute are recorded for undo after renaming.
			 */
			if (oldNode.getNodeType() == Node.ELEMENT_NODE)
			{
				// Element undo is recorded before the tree rename, while the old node is still
				// intact, even if the rename then fails.
				undo.putEvent(7,oldNode);
				Element newNode = treeModel.renameNode(oldNode,targetName,dtd,errors);
				if (newNode==null) //rename failed, skip
					continue;
				// The document node cannot be validated as an element, so a renamed root adds no
				// parent.
				if ((newNode.getParentNode()).getNodeType()!=Node.DOCUMENT_NODE)
					affectedParents.add( (Element)newNode.getParentNode());
				newNodes.add(newNode);
			}
			else if (oldNode.getNodeType() == Node.ATTRIBUTE_NODE)
			{
				Attr newAttr = treeModel.renameAttribute((Attr)oldNode,targetName,dtd,errors);
				if (null==newAttr) //rename failed, skip
					continue;
				
				// Attribute undo is recorded only after a successful rename, since the new
				// attribute is needed.
				undo.putEvent(11,oldNode);
				undo.putEvent(10,newAttr);
				affectedParents.add(((Attr)oldNode).getOwnerElement());
				// The old attribute is added, not newAttr; the revalidation loop below checks only
				// elements, so it only affects the return value and selection.
				newNodes.add(oldNode);
			}
		} //done processing all nodes
		
		//mark end for undo + set current doc modified
		 
		undo.undoCompleted();
		Memory.getMemory().setCurrentModified(true);
		
		//revalidate affected nodes
		if (affectedParents.size()>0 || newNodes.size()>0)
		{
			String dtdName = Memory.getMemory().getDocumentDTDName(docIndex);
			String docType = Memory.getMemory().getDocumentDoctype(docIndex);
			Iterator parentIt = affectedParents.iterator();
			Node parent;
			while (parentIt.hasNext())
			{
				parent = (Element)parentIt.next();
				// A parent may have been removed from the tree by a later rename in this pass, so
				// dead nodes are skipped.
				if (!DOMUtils.isAlive(parent))
					continue;
				Validator.checkSingleElement((Element)parent,dtdName,docType,errors);
			}
			//check all renamed nodes
			Iterator itNew = newNodes.iterator();
			while (itNew.hasNext())
			{
				parent = (Node)itNew.next();
				
				// Renamed attributes are covered by validating their owner element above.
				if (parent.getNodeType() == Node.ELEMENT_NODE)
					Validator.checkElement((Element)parent,dtdName,docType,errors);
			}
			
			GUIValidator.publishNewErrors(errors);
		}
		
		//attempt to always select a node associated with the modifications
		if (newNodes.size()>0)
			treeModel.selectNode((Node)newNodes.iterator().next(),false);
		
		return (newNodes.size()>0);
	
	}


	
	/**
	 * Return the DOM Document that resulted from a completed document operation
	 * and set the resultDoc variable to null.
	 * Will generate only one document
	 * 
	 */
	public Document getResult()
	{
		Document doc = resultDoc;
		resultDoc = null;
		return doc;
	}
	

	public void setResultMode(int mode)
	{
		//no use here - renaming process generates always only one document
	}
	
	/**
	 * Clear all data structures - forces return to initial state, discard old data
	 */
	public void clearData()
	{
		resultMessage = null;
		resultDoc = null;
	}
	
	/**
	 * Return final message after an operation is completed, without modification
	 */
	public String getResultMessage()
	{
		return resultMessage;
	}
	
	/**
	 * Return final message after an operation is completed
	 */
	public String getFinalResultMessage()
	{
		return resultMessage;
	}

	/**
	 * Fetch/verify parameters from XPath preferences file
	 * 
	 * Structure:
	 * 	<xpath>expression</xpath>
	 * 	<newTag>string value OR XPath expression</newTag>
	 * 	attribute 'isNameXPath' = 'y','n'
	 * 
	 */			
	public void parseDOM(Document doc) throws Exception
	{
		//1) get xpath
		if (sourceMode==1)
		{
			// sourceMode 1 means the xpath is read from the query; any other mode sets it to the
			// empty string.
			LinkedList ll = MainXPath.processXPath("/xpath/text()",doc.getDocumentElement());
			if ( (ll.size()==0) || (ll.get(0).toString().trim().length()==0) )
				throw new Exception("XPath not specified!");
			try
			{
				GeneralNode gn = MainXPath.compile(ll.get(0).toString());
				// Return type 1 is required here, matching the node-set error message.
				if (gn.getReturnType()!=1)
					throw new Exception("Expression does not return a node-set.");
			}
			catch (ParseException pe)
			{
				throw new Exception("Invalid XPath expression:\n"+pe.getMessage());
			}
			xpath = ((ll.get(0)).toString()).trim();
		}
		else
			xpath = "";
		
		//fetch new tag name
		LinkedList ll = MainXPath.processXPath("/newTag/text()",doc.getDocumentElement());
		if ( (ll.size()==0) || (ll.getFirst().toString().trim().length()==0))
			throw new Exception("New tag name/xpath expression not specified!");
			
		String newNameExpr = ((ll.get(0)).toString()).trim();
		// Only the exact value "y" makes the name dynamic; otherwise the text is a fixed name
		// checked now.
		if (doc.getDocumentElement().getAttribute("isNameXPath").equals("y"))
		{
			try
			{
				newNameXPath = MainXPath.compile(newNameExpr);
			}
			catch (ParseException pex)
			{
				throw new Exception("Invalid new name XPath expression: "+newNameExpr);
			}
		}
		else
		{	
			newNodeName = newNameExpr;
			// testName returns -1 for a valid name; any other value rejects it.
			if (Validator.testName(newNodeName)!=-1)
				throw new Exception("Invalid new tag name : '"+newNodeName+"'!");
		}
	}
	
	/**
	 * Accept request to run completely without opening dialogs and prompting
	 * user for confirm/Yes of all actions (dialogs only display values and need 
	 * confirmation, but no input).
	 * 
	 * @param state
	 */
	public void setSilentMode(boolean state)
	{
		this.isSilentMode = state;
	}
	
	/**
	 * Enable UNDO lists recording
	 */
	public void setBackTrackingEnabled(boolean state, BacktrackStack lists)
	{
		undoRecording = state;
		undoEvents = lists;
	}
	
	//==================================================================================
	
	/**
	 * Undo the recorded renaming and drop entry(event) from stack
	 * 
	 * No Node deletion and Node Insert actions involved for current processor
	 */
	public Document restoreDocument(Document oldDoc, boolean[] recovered)
	{
		// The BacktrackStack is assumed to be set via setBackTrackingEnabled; recovered[0] is set
		// to true even when no entry was found.
		BacktrackStack.Entry entry = undoEvents.popEvent(15);
		if (entry != null)
			((RenameUndoEvent)entry.event).recoverNodes();
		recovered[0] = true;
		return oldDoc;
	}
	
	/**
	 * Generate the new name for the given node
	 * 
	 * @param sourceNode - source node to process												
	 * @return the new name, or null if the generated name is invalid
	 */
	private String generateNewNodeName(Node sourceNode)
	{
		//compile new name : 
		if (newNodeName != null) //static rename
			return newNodeName;
		else
		{
			// The expression is evaluated with the node as context, so each node can get its own
			// name.
			String result = StringFunctions.getString(MainXPath.executeCanonical(newNameXPath, sourceNode));
			if (Validator.testName(result)!=-1)
				return null;
			return result;
		}
	}
	
}
