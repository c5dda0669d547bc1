/*
 * Runs one grammar query, or a chain of grammar queries, over the nodes chosen by the query's
 * XPath expression, and collects per-item change counts into a result message. A processor is set
 * up either from a single grammarquery document or from a list of query names. In the list case,
 * makeGroups loads each named query and stores it in info, with a matching entry in diff.
 * processDoc works on any supplied document, while processCurrentDoc edits the open editor
 * document with undo recording, revalidation and a tree refresh. When a BacktrackStack is
 * attached, backtrack walks it to retry the next alternative marking of an earlier backtracking
 * point and then reapplies the later markings.
 */
package clark.tfsa;

import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.extract.ConcordanceProcessor;
import clark.fa.execute.SegmentRec;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.TFSAUndoEvent;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.xpath.MainXPath;
import clark.xpath.lib.SetsLib;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Processor that applies grammar queries to documents
 */
public class TFSAQueryProcessor implements ClarkProcessor
{
	/**
	 * Queries applied in order, with diff[i] holding the precomputed difference between query i-1
	 * and query i; both arrays have the same length, and diff[0] is null in the grouped case.
	 */
	private SettingsInfo[] info;
	private LinkedList[] diff;
	
	private String returnMessage;
	private Document returnDoc;
	
	/**
	 * Source selection mode passed to UniversalProcessor.retrieveSource; the value 2 also tells a
	 * lone grammarquery document to validate its data with a false flag.
	 */
	public int sourceMode;
	
	private boolean isSilentMode = false;
	
	/**
	 * Stays null until setBackTrackingEnabled is called, and is passed to every single-query
	 * apply; backtrack needs it to be set.
	 */
	private BacktrackStack backtrackStack;
	
	public TFSAQueryProcessor() throws Exception
	{
	}
		
	public TFSAQueryProcessor(Document doc, int sourceType) throws Exception
	{
		sourceMode = sourceType; 
		
		// A null result means the root was a grammarquery element and info[0] is already filled,
		// so no grouping is needed.
		LinkedList corpusAndDocNames = parseDOMEx(doc);
		
		if (corpusAndDocNames == null)
		{
			info[0].validateData(sourceType != 2);
			return;
		}

		// Reached when the root is not grammarquery and it has no query text children, so an empty
		// group is never passed to makeGroups.
		if (corpusAndDocNames.size() == 0)
			throw new Exception("No grammar queries found");
		LinkedList[] tmp = makeGroups(corpusAndDocNames);
		createMultiple(tmp[0], tmp[1]);
	}
	
	public TFSAQueryProcessor(LinkedList infos, LinkedList diffs)
	{
		createMultiple(infos, diffs);
	}
	
	public void createMultiple(LinkedList infos, LinkedList diffs)
	{
		info = new SettingsInfo[infos.size()];
		diff = new LinkedList[diffs.size()];

		for (int i = 0; i < infos.size(); i++)
		{
			info[i] = (SettingsInfo) infos.get(i);
			diff[i] = (LinkedList) diffs.get(i);
		}
	}

	/**
	 * Returns two parallel lists: index 0 holds the loaded SettingsInfo objects and index 1 holds
	 * their diffs. For names A, B, C the result is [A, B, C] and [null, diff(A,B), diff(B,C)].
	 * Each query must share the XPath of the one before it, so the whole group selects the same
	 * targets. The list must hold at least one Text node, because element 0 is read without a size
	 * check.
	 */
	public static LinkedList[] makeGroups(LinkedList corpusAndGrammarsList) throws Exception
	{
		LinkedList[] result = new LinkedList[2];
		result[0] = new LinkedList();
		result[1] = new LinkedList();
		
		int k = 0;
		SettingsInfo info;
		String corpusAndGrammarName = ((Text)corpusAndGrammarsList.get(k)).getData().trim();
		
		try
		{
			// Only the first query in the group is loaded with the flag set to true; every later
			// one is loaded with false.
			info = ConcordanceProcessor.loadGrammarQuery(corpusAndGrammarName, true);
		}
		catch (Exception e)
		{
			throw new Exception ("Error in opening grammar query" + corpusAndGrammarName + "!\n" +
			e.getMessage());
		}
		
		k++;
		result[0].add(info);
		result[1].add(null);
		
		for (;corpusAndGrammarsList.size() != k; k++)
		{
			corpusAndGrammarName = ((Text)corpusAndGrammarsList.get(k)).getData().trim();
			
			SettingsInfo info1;
			try
			{
				info1 = ConcordanceProcessor.loadGrammarQuery(corpusAndGrammarName, false);
			}
			catch (Exception e)
			{
				throw new Exception ("Error in opening grammar query" + corpusAndGrammarName + "!\n" +
				e.getMessage());
			}
			
			if (!info.getXPath().equals(info1.getXPath()))
				throw new Exception ("Grammar Query " + corpusAndGrammarName + " has an incorrect XPath expression for this group!");
			
			result[0].add(info1);
			result[1].add(ApplyTFSADialog.diffEFData(info.getEFData(), info1.getEFData(), info.getTokenizer(),
			info1.getTokenizer(), info.isNormalizing(), info1.isNormalizing()));
			// Each comparison and diff is made against the immediately preceding query, not
			// against the first one.
			info = info1;
		}
		
		return result;
	}

	public void parseDOM(Document doc)
	{
	}
	
	/**
	 * Returns the text children of query elements when the root is not grammarquery.
	 */
	public LinkedList parseDOMEx(Document doc) throws Exception
	{
	    if (doc.getDocumentElement().getTagName().equals("grammarquery"))
	    {
	        info = new SettingsInfo[1];
	        info[0] = new SettingsInfo();
	        
		    TFSAIO.readQueryFromDom(doc.getDocumentElement(), info[0], true);
		    return null;
		}
		else
		  return MainXPath.processXPath("query/text()", doc.getDocumentElement());
	}
	
	public SettingsInfo getInfo()
	{
		return info[0];
	}

	/**
	 * Uses only the XPath of info[0]; for a group this matches every member, because makeGroups
	 * enforces it. Returns true when at least one change was counted.
	 */
	public boolean processDoc(Document doc, String docName, String dtdName)
	{
	  
	  LinkedList<Node> targets = MainXPath.processXPath(info[0].getXPath(),
			  doc.getDocumentElement());
	  
	  if (targets.size() != 0)
	  {
		  targets = SetsLib.set_reverse(targets);
	  }
	  
	  Hashtable statistics = new Hashtable();
	  
	  for (Node t : targets)
	  {
		  ClarkRuntime.checkStop();
		  
		  // A single query takes the backtracking-aware overload, while a group takes the overload
		  // that walks the info and diff arrays together.
		  if (info.length == 1)
			  ApplyTFSA.applyTFSA(dtdName, t, info[0], statistics, backtrackStack);
		  else
			  ApplyTFSA.applyTFSA(dtdName, t, info, diff, statistics);
	  }
	  
	  returnDoc = doc;
	  makeResultMessage(statistics);
	  
	  return !statistics.isEmpty();
	  
	}

	/**
	 * Same flow as processDoc, applied to the editor's current document. Each target is wrapped in
	 * an undo event that is discarded again when the apply reports no change. Changed nodes are
	 * pushed back into the tree model, and the document is reloaded and revalidated if anything
	 * changed.
	 */
	public boolean processCurrentDoc(LinkedList<Node> processNodes)
	{
		Long index = Memory.getMemory().getCurrent();
		Document doc = Memory.getMemory().getDocument(index);
		String dtdName = Memory.getMemory().getDocumentDTDName(index);
	    DTD dtd = Memory.getMemory().getDTD(dtdName);
	    
	    LinkedList<Node> targets = UniversalProcessor.retrieveSource(processNodes, sourceMode, 
	    		info[0].getXPath());

		if (targets.size() == 0)
		{
			returnMessage = "No elements found for processing!";
			
			if (!isSilentMode)
		        DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Grammar Results",
		      	  	returnMessage);
		      
			return false;
		}

		targets = SetsLib.set_reverse(targets);

		int nodes = 0;
		int size = targets.size();

		Hashtable statistics = new Hashtable();
		UndoManager undo = null;
		
		// When undo is off for this query, the existing undo history of the document is cleared,
		// because the edits that follow cannot be undone.
		if (info[0].getUndo())
		{
			undo = Memory.getMemory().getDocumentUndo(Memory.getMemory().
					getCurrent());
		}
		else
			Memory.getMemory().getDocumentUndo(Memory.getMemory().
					getCurrent()).clearUndo();
		
		ClarkRuntime.showUIStatusMessage("Processing Grammar! " + nodes + " of " + size +
	      " nodes processed!");

		Node lastChanged = null;
		XMLTreeModelZ modelz = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
		
		for (Node t : targets)
		{ 
			// Text targets are recorded, error-fixed and re-rendered through their parent element,
			// since the apply can replace the text node itself.
			Node tpar = t;
			
			if (t.getNodeType() == Node.TEXT_NODE)
				tpar = tpar.getParentNode();
			
			if (undo != null)
				undo.putEvent(2, tpar);
		 	// Errors recorded for the subtree are fixed and removed before it is rewritten, and
		 	// the final validateCurrent call rebuilds them.
		 	Errors errors = GUIValidator.getCurrentErrors();
			 errors.fixIDs(tpar, false, true, dtd);
			 errors.removeFromErrors(tpar, true);
			
			boolean result = false;
			
			if (info.length == 1)
				result = ApplyTFSA.applyTFSA(dtdName, t, info[0], statistics,
						backtrackStack);
			else
				result = ApplyTFSA.applyTFSA(dtdName, t, info, diff, statistics);
			  
			if (!result)
			{
				if (undo != null)
					undo.popLastEvent();
			}
			else
			{
				lastChanged = tpar;
				// Re-renders only the changed subtree in place at its current child index, without
				// running validation per node.
				modelz.replaceNodeWithoutValidation(tpar, tpar.getParentNode(),
						modelz.getIndexOfChild(tpar.getParentNode(), tpar));
			}

		  nodes++;
		  ClarkRuntime.showUIStatusMessage("Processing Grammar! " +
				  nodes + " of " + size + " nodes processed!");
		  
		}

		if (undo != null)
			undo.undoCompleted();
		
		GUIValidator.validateCurrent(false, false);
			 
	    Enumeration en = statistics.keys();
	      
	    if (en.hasMoreElements())
	    {
	      returnMessage = "Results : \n";
		  // Builds the same text as makeResultMessage, but also marks the current document as
		  // modified.
		  Memory.getMemory().setCurrentModified(true);      
	    }
	    else
	      returnMessage = "No changes!";
	    
	    while (en.hasMoreElements())
	    {
	    	String item = (String) en.nextElement();
	      
	    	returnMessage = returnMessage + item + " - " + statistics.get(item) +
	        "\n";  
	      
	    }

	
		
		if (!statistics.isEmpty())
		{
		  ClarkRuntime.showUIStatusMessage("Reloading document");
		  Long docIndex = Memory.getMemory().getCurrent();
		  ClarkEditor.clarkFrame.treeDesktop.getActiveModel().setDocument(
			  doc, docIndex);
		  ClarkEditor.getDesktop().refreshAllTextAreas(docIndex);
	      GUIValidator.validateCurrent(false, false);
		}
		
		if (lastChanged != null)
			modelz.selectNode(lastChanged, false);
		
		if (!isSilentMode)
		  DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Grammar Results",
	      	    returnMessage);
		
        ClarkRuntime.clearUIStatusMessage();
		
        return !statistics.isEmpty();
    }

    /* (non-Javadoc)
     * @see clark.multiApply.ClarkProcessor#getResult()
     */
    public Document getResult()
    {
       // Hands over the processed document only once; a second call without a new processDoc
       // returns null.
       Document temp = returnDoc;
       returnDoc = null;
       return temp;
    }

    /* (non-Javadoc)
     * @see clark.multiApply.ClarkProcessor#setResultMode(int)
     */
    public void setResultMode(int mode)
    {
    	
    }

    /* (non-Javadoc)
     * @see clark.multiApply.ClarkProcessor#clearData()
     */
    public void clearData()
    {
    	info = null;
    	returnMessage = null;
    	returnDoc = null;
    	ClarkRuntime.runGC(false);
    }

	/* (non-Javadoc)
	 * @see clark.multiApply.ClarkProcessor#getResultMessage()
	 */
	public String getResultMessage()
	{
		return returnMessage;
	}

	public String getFinalResultMessage()
	{
		return returnMessage;
	}

	private void makeResultMessage(Hashtable statistics)
	{
		Enumeration en = statistics.keys();
		
		if (en.hasMoreElements())
			returnMessage = "Results : \n";
		else
			returnMessage = "No changes!";

		while (en.hasMoreElements())
		{
			String item = (String) en.nextElement();

			returnMessage = returnMessage + item + " - " + statistics.get(item)
					+ "\n";

		}
	}

	public void setSilentMode(boolean isSilentMode_)
	{
		isSilentMode = isSilentMode_;
	}

	/**
	 * Forcing match mode 2 applies only to a single query. The stack is stored even when info is
	 * null after clearData.
	 */
	public void setBackTrackingEnabled(boolean state, BacktrackStack stack)
	{
		backtrackStack = stack;
		
		if (info == null) return;
		
		if (info.length == 1)
		{
			info[0].setMatch(2);
		}

		for (int i = 0; i < info.length; i++)
		{
			info[i].setUsingBacktracking(state);
		}
	}

	/**
	 * Pops entries until it reaches a backtracking point that still has an untried choice, undoing
	 * the marking stored in the entry above each point it passes. For a stack with top U3, P2, U1,
	 * P1: P2 is exhausted and reset, U1 is recovered, and P1 takes its next choice, which replaces
	 * U1's event. P2 is then replayed onto U3, leaving the stack order unchanged. Returns true
	 * when the stack runs out without such a point.
	 */
	public boolean backtrack()
	{
		BacktrackStack.Entry entry = backtrackStack.popEvent(5);
		
		Vector toAdd = new Vector();
		Hashtable statistics = null;
		
		while (entry != null)
		{
			toAdd.add(entry);
			
			if (!(entry.event instanceof TFSABacktrackingPoint))
			{
				entry = backtrackStack.popEvent(5);
				continue;
			}
			
			// reverse node
			BacktrackStack.Entry followingEntry = (BacktrackStack.Entry) 
				(toAdd.get(toAdd.size() - 2));
			
			((TFSAUndoEvent)followingEntry.event).recoverNode();
			
			// find next marking
			TFSABacktrackingPoint point = (TFSABacktrackingPoint)entry.event;
			
			// The entry popped just before this point, and so pushed just after it, holds the
			// point's marking; it has been restored above so that a new choice can be applied.
			statistics = point.getStatistics();
			SegmentRec[] rec = point.getNextChoice();
															
			// An exhausted point is reset before the search moves further back, so that it can
			// start its choices again during the replay.
			if (rec == null)
			{
				point.reset();
				entry = backtrackStack.popEvent(5);
				continue;
			}
			
			// The point goes back on the stack first, and its new marking entry goes on top of it,
			// keeping the original push order.
			backtrackStack.addEvent(5, toAdd.remove(
					toAdd.size() - 1));
			
			try
			{
				followingEntry.event = ApplyTFSA.applyMarking(point, rec);
				
				backtrackStack.addEvent(5, toAdd.remove(
					toAdd.size() - 1));
			}
			catch (Exception ee)
			{
				ee.printStackTrace(System.err);
			}

			break;
		}
		
		// A null entry here means the loop ended by emptying the stack, not at the break.
		if (entry == null) return true;

		// remarking after backtracking subsequent changes
		for (int pos = toAdd.size() - 1; pos >= 0; pos--)
		{
			// Walks toAdd from the oldest popped entry to the newest, restoring the stack order.
			// Each reset point here has its marking reapplied into the entry just above it, at
			// pos-1.
			backtrackStack.addEvent(5, toAdd.get(pos));
			
			entry = (BacktrackStack.Entry) (toAdd.get(pos));
			
			if (entry.event instanceof TFSABacktrackingPoint)
		    {
		       TFSABacktrackingPoint point = (TFSABacktrackingPoint)entry.event;

			   SegmentRec[] rec = point.getNextChoice();
			
			   try
			   {
				  ((BacktrackStack.Entry) toAdd.get(pos - 1)).event =
					  ApplyTFSA.applyMarking(point, rec);
			   }
			   catch (Exception ee)
			   {
				   ee.printStackTrace(System.err);
			   }
		    }
		}
		
		if (statistics != null)
			makeResultMessage(statistics);
		
		return false;
	}

	public Document restoreDocument(Document oldDoc, boolean[] recovered)
	{
		// recovered[0] is true when no alternative was left. The document is returned as is,
		// because all changes are made in place.
		recovered[0] = backtrack();
		return oldDoc;
	}
}
