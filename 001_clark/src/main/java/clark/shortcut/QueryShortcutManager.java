package clark.shortcut;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.xpath.lib.SetsLib;

import java.awt.Toolkit;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

/**
 *
 * This class is used to handle the Query shortcut
 * */
public class QueryShortcutManager
{
    /**
     * Keyed by the full "corpus:query" name. It is created on the first load and only this class
     * touches it, so entries stay for the whole run.
     */
    private static HashMap queryCash=null;

    /** 
     * Main method of this class
     * The procedure takes the QueryShortcut object (sc) which represents a shortcut and processes it.
     * Here the queries are applied after checking for validity.
     * */

    public static void handleCommand(QueryShortcut sc)
    {
        // With no current document or no queries, the method only beeps; no dialog is shown and
        // the status is untouched.
        if (Memory.getMemory().getCurrent() == null ||
                sc.getQueries() == null || sc.getQueries().size() == 0)
        {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        //pick up the context nodes:
        TreePath tp[] = null;
        XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
        if (tree != null) {
            tp = tree.getSelectionPaths();
        }
        // Queries need at least one selected node as context. An empty selection stops here,
        // before the status message is set.
        if (tp == null || tp.length == 0)
        {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }
        ClarkEditor.clarkFrame.setStatus("Processing, please wait");
        LinkedList allNodes = new LinkedList();
        //get rid of duplicates and ensure doc order
        for (int i = 0; i < tp.length; i++) {
            allNodes.add(tp[i].getLastPathComponent());
        }
        allNodes = SetsLib.set_order(allNodes);

        // get the queries and their tool ids
        Vector corpusesAndQueries = sc.getQueries();
        Vector qTypes = sc.getQTypes();

        // now load all the queries in metabase

        Vector docQueries = new Vector();
        String corpusAndQueryName;
        DocumentManager docManager = DocumentManager.getManager();
        // Every query is loaded before any is compiled, so one missing query cancels the whole
        // shortcut and no processor runs.
        for (int i = 0; i < corpusesAndQueries.size(); i++)
        {
            corpusAndQueryName = corpusesAndQueries.get(i).toString();
            try
            {
               DOMInfo query =  loadQueryDoc(corpusAndQueryName, docManager);
               if (query == null)
                {
                   // A query missing from the metabase (null) gets the same error dialog as a load
                   // exception.
                   throw new Exception();
               }
               docQueries.add( query.root);
            }
            catch(Exception ioe)
            {
                // Clears "Processing, please wait" before the modal dialog, because this return
                // skips the final clear.
                ClarkRuntime.clearUIStatusMessage();
                JOptionPane.showMessageDialog(
                    ClarkEditor.clarkFrame, "Unable to load a query '" +
                    corpusAndQueryName + "'!", "Error !", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // now we should construct our processors; the source mode depends on context use
        Vector processors = compileProcessors(docQueries, corpusesAndQueries,
                                              qTypes, sc.isContextUse() ? 1 : 2,
                                              sc.getSilentMode());
        // now we have processors and their queries. Apply them once.
        if (processors != null)
        {
            // A null vector means compileProcessors has already shown an error, so no query is
            // applied.
            applyProcessors(processors, allNodes);
        }
        //update the status
        ClarkRuntime.clearUIStatusMessage();
    }

    /**
     * This routine is used internally to compile Jobs into the collection of isolated
     * multiprocessors.
     * @param docQueries vector with the parsed and loaded Documents - the queries
     * @param corpusesAndQueries vector with the fully qualified queriy file names
     * (used for error output)
     * @param qTypes vector with integers denoting tool types of each query
     * @param sourceMode defines the source resolution mode for the compiled processor
     * @param isSilent sets the silent mode flag for the compiled processor
     * @return vector with compiled multi processors - one processor per query.
     * All are composed with appropriate DTD
     * */

    private static Vector compileProcessors(Vector docQueries,
                                     Vector corpusesAndQueries,
                                     Vector qTypes,
                                     int sourceMode,
                                     boolean isSilent)
    {
        // docQueries, corpusesAndQueries and qTypes are read by the same index, so all three must
        // be aligned and qTypes must hold Integers. toolID only names the tool in the error
        // message; the processor is built from the document alone.
        int i;
        Vector result = new Vector();
        int toolID;
        String corpusAndQueryName;
        ClarkProcessor pr;
        // Every processor gets the DTD name of the document that is current at call time.
        String resDTD=Memory.getMemory().getDocumentDTDName(Memory.getMemory().getCurrent());
        for ( i = 0; i < docQueries.size(); i++)
        {
            toolID = ((Integer)qTypes.get(i)).intValue();
            corpusAndQueryName = (String)corpusesAndQueries.get(i);
            try
            {
                pr = UniversalProcessor.constructProcessor((Document)docQueries.get(i), resDTD, sourceMode);
                pr.setSilentMode(isSilent);
                if (pr != null) {
                    result.add(pr);
                } else {
                    throw new Exception("Invalid tool type detected!");
                }
            }
            catch(Exception eee)
            {
                String queryType = SIProvider.getDefaultToolName(toolID);
                JOptionPane.showMessageDialog(
                    ClarkEditor.clarkFrame, "Unable to apply query '" +
                    corpusAndQueryName + "' (" + queryType + "):\n" +
                    eee.getMessage(), "Invalid Query", JOptionPane.ERROR_MESSAGE);
                // The first failure discards the processors already built, so the caller applies
                // none of them.
                return null;
            }
        }

        return result;
    }

    /**
     * This function is used by handleCommand to run all the applicable processors over the context.
     * The function takes multi-processors from the processors vector and sequentially
     * runs them over the given nodes (allNodes)
     * */

    private static void applyProcessors(Vector processors, LinkedList allNodes)
    {
        int i;
        // Processors run in query order over the same node list. The first exception stops the
        // rest, and changes made by earlier queries remain.
        for (i = 0; i < processors.size(); i++)
        {
            try
            {
                ((ClarkProcessor)processors.get(i)).processCurrentDoc(allNodes);
            }
            catch(Exception e)
            {
                e.printStackTrace(System.err);
                JOptionPane.showMessageDialog(
                    ClarkEditor.clarkFrame, "Error applying query:\n" +
                    e.getMessage(), "Error !", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
    }

    /**
     * This routine handles loading of query document from the metabase.
     * It uses the cash (hash table) to speed up loading, updating it when necessary
     * */
    public static DOMInfo loadQueryDoc(String corpusAndQueryName, DocumentManager docManager)
        throws Exception
    {
        // Index 0 is the corpus and index 1 the query, as in Bible:MyQuery. Returns null when the
        // document is absent; load errors propagate as exceptions.
        String[] corpusAndQuery = DocumentUtils.splitCorpusAndDoc( corpusAndQueryName);
        //check for the presence of requested document in metabase
        if (!docManager.isAvailable(corpusAndQuery[0], corpusAndQuery[1]))
            return null;
        // get the time stamp
        String newTime = docManager.getDocTimeStamp(corpusAndQuery[0], corpusAndQuery[1]);
        //check the cash
        DOMInfo result=null;
        if (queryCash == null)
        {
            queryCash = new HashMap();
	}
        else
	{
	    result = (DOMInfo) queryCash.get( corpusAndQueryName);
	}
	// if nothing to load or time stamp is different from cashed version,
	// load the new copy of the query and cash it.
        if (result == null || !Long.toString(result.getTimeStamp()).equals(newTime))
        {
	    // Reloads when nothing is cached or the time stamps differ. The cached long is compared as
	    // text, so 1234 matches only "1234".
	    result = docManager.loadDocByDescription(corpusAndQuery[0], corpusAndQuery[1]);
	    // A failed load leaves the map unchanged and returns null.
	    if (result != null)
	    {
		queryCash.put(corpusAndQueryName, result);
	    }
	}
        return result;
    }
}
