package clark.multiApply;

import clark.multiApply.multitool.BacktrackStack;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A tool processor is given documents one at a time and then asked for a single combined result.
 */
public interface ClarkProcessor {
	
	/**
	 * Source modes: ExternalCallProcessor builds its processor with CONTEXT_SOURCE and then sets
	 * its result mode to DIRECT_SOURCE.
	 */
	public static final int CONTEXT_SOURCE = 1;
	public static final int DIRECT_SOURCE = 2;
	
	/**
	 * @param mDoc
	 *     the document to be processed
	 * @param docName
	 *     the document's name
	 * @param dtdName
	 *     the dtd of the document
	 * @return
	 *     <code>true</code> if mDoc is ok (valid) and should be processed
	 */
	public boolean processDoc(Document mDoc, String docName, String dtdName);
	
        public boolean processCurrentDoc(LinkedList<Node> queryNode) throws Exception;
	
	public Document getResult();
	
	public void setResultMode (int mode);
	
	public void clearData();
	
	public String getResultMessage();
	
	public String getFinalResultMessage();
	
	public void parseDOM(Document mDoc) throws Exception;
	
	public void setSilentMode(boolean mode);
        
        public void setBackTrackingEnabled(boolean bt, BacktrackStack bs);
        
        public Document restoreDocument(Document oldDoc, boolean[] backtrackMode);
	
}
