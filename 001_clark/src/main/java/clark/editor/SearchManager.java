/*
 * Moves through XPath search results stored per document in each DOMInfo, which holds the hit
 * list, position, query and an optional NodeFilter. SearchDialog writes this state with
 * setSearchResult for the current document and updateDocumentSearchResult for the others. next and
 * previous step through the current document's hits with wrap-around. When a step lands on a node
 * that is no longer alive or that the filter rejects, filterSearchResult prunes the list and
 * corrects the position, and the step is retried.
 */
package clark.editor;

import clark.common.DOMUtils;
import clark.common.NodeFilter;
import clark.memory.DOMInfo;
import clark.memory.Memory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Node;

/**
 * Provides high-level search facilities over search results in Clark Editor Application.
 */
public class SearchManager {

    /**
     *  Called during search execution to store search results
     *  in non-current documents.
     *
     *  @param query
     *  @param all
     */
    public static void updateDocumentSearchResult(String query, Hashtable all){

        // Every open document except the current one takes its list from the table, looked up by
        // di.root; documents without an entry keep their earlier state.
        Enumeration en = Memory.getMemory().getDocumentsInfo();
        while (en.hasMoreElements()){
            DOMInfo di = (DOMInfo)en.nextElement();

            if (Memory.getMemory().isCurrent(di)){        // skip current document
                continue;
            }

            LinkedList rec = (LinkedList)all.get(di.root);
            if (rec == null){                             // no matches in this doc
                continue;
            }

            di.setSearchResult(rec);
            // Position 0, unlike the -1 used for the current document, marks the first hit as
            // already reached.
            di.searchPos = 0;
            di.setXPathQuery(query);
        }
    }


    public static void setSearchResult(LinkedList searchResult, String query, int pos, NodeFilter filter){
        // Always targets the current document; a null list clears the hits, and pos -1 makes the
        // next call to next() land on index 0.
        DOMInfo di = Memory.getMemory().getDocumentInfo(Memory.getMemory().getCurrent());

        di.setSearchResult(searchResult);
        di.setXPathQuery(query);
        di.searchPos = pos;
        di.searchFilter = filter;  // optional
    }


    /**
     * Throws when there is no current document, no stored result, or an empty one. Example: hits
     * [a,b,c] at position 0 with b deleted; the step reaches b and is undone, pruning leaves [a,c]
     * at 0, and the retry returns c.
     */
    public static Object next() throws Exception{
        Object result;
        Long docIndex = Memory.getMemory().getCurrent();

        if (docIndex == null){
            throw new Exception("There is no current document.");
        }
        DOMInfo di = Memory.getMemory().getDocumentInfo(docIndex);

        if (di.getSearchResult() != null) {
            if (di.getSearchResult().size() == 0){
                throw new Exception("No nodes selected!");
            } else {
                di.searchPos++;
                if (di.searchPos >= di.getSearchResult().size()){
                    di.searchPos = 0;
                }
                result = (Node)di.getSearchResult().get(di.searchPos);
                if (!(DOMUtils.isAlive((Node)result) && checkFilter((Node)result, di))){
                    di.searchPos--; // that was mistake
                    filterSearchResult(di);
                    // The retry ends because pruning leaves only acceptable nodes, or throws when
                    // none remain.
                    result = next();
                }
            }
        } else throw new Exception("Make a search first!");

        return result;
    }

    /**
     * Mirrors next, stepping backwards and wrapping from index 0 to the last hit.
     */
    public static Object previous() throws Exception{
        Object result;
        Long docIndex = Memory.getMemory().getCurrent();

        if (docIndex == null){
            throw new Exception("There is no current document.");
        }
        DOMInfo di = Memory.getMemory().getDocumentInfo(docIndex);

        if (di.getSearchResult() != null) {
            if (di.getSearchResult().size() == 0){
                throw new Exception("No nodes selected!");
            } else {
                di.searchPos--;
                if (di.searchPos < 0 ){
                    di.searchPos = di.getSearchResult().size()-1;
                }
                result = (Node)di.getSearchResult().get(di.searchPos);
                if (!(DOMUtils.isAlive((Node)result) && checkFilter((Node)result, di))) {
                    di.searchPos++; // that was mistake
                    filterSearchResult(di);
                    result = previous();
                }
            }
        } else throw new Exception("Make a search first");

        return result;
    }

    /**
     * This is for next/prev procedures
     *
     * 1.Remove non-alive nodes and nodes rejected by the filter;
     * 2.Adjust position if required.
     */
    private static void filterSearchResult(DOMInfo di)throws Exception{
        // ind is the index a kept node will have in the pruned list; each removal at or before
        // searchPos lowers searchPos by one. Example: [a,b,c] at position 1 with a removed gives
        // position 0, still on b.
        int ind=0;
        ListIterator iter = di.getSearchResult().listIterator();
        while (iter.hasNext()){
            Node node = (Node)iter.next();
            if ( !(DOMUtils.isAlive(node) && checkFilter(node, di)) ){
                iter.remove();
                if (ind <= di.searchPos){
                    di.searchPos--;
                }
            } else {
                ind++;
            }
        }

        // With nothing left, the result is cleared, so later next or previous calls ask for a new
        // search.
        if (di.getSearchResult().size() == 0){
            di.setSearchResult(null);
            throw new Exception("No previous search hits found for query:\n" + di.getXPathQuery());
        }
    }

    /**
     * Use document filter to determine if node might be included in result.
     *
     * @return <code>true</code> if node filter allows it or filter is undefined, <code>false</code> otherwise.
     */
    private static boolean checkFilter(Node node, DOMInfo di){
        // Without a filter every node is accepted.
        if (di.searchFilter == null){
            return true;
        }
        return di.searchFilter.isValid(node);
    }
}
