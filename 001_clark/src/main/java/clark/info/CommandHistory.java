/*
 * Keeps two in-memory lists of past entries, writes them as "xpath" and "text" children of a
 * "history" element, and rebuilds them from such children; loadData clears both lists first, so
 * loading replaces rather than merges.
 */
package clark.info;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Remembers data from last operations such as
 * xpath patterns and text entries.
 */
class CommandHistory {

    Vector xPathHistory;
    Vector urlHistory;

    CommandHistory() { 
    	xPathHistory = new Vector();
    	urlHistory = new Vector();
    }
    
    public Element toDOM(Document doc){
    	Element root = doc.createElement("history");
    	
    	for (int i=0; i<xPathHistory.size(); i++) {
    		SysInfoIO.addElement(root, "xpath", xPathHistory.get(i).toString());
    	}
    	for (int i=0; i<urlHistory.size(); i++) {
    		SysInfoIO.addElement(root, "text", urlHistory.get(i).toString());
    	}
    	
        return root;
    }

    public void loadData(Node node) {
    	xPathHistory.clear();
    	urlHistory.clear();
    	
    	// Walks the node and its following siblings, so callers pass the first child of "history";
    	// elements lacking a leading text child are skipped, and any element not named "xpath"
    	// lands in urlHistory.
    	while (node!=null) {
    		if (node.getNodeType() != Node.ELEMENT_NODE) {
    			node = node.getNextSibling();
    			continue;
    		}
    		if ((node.getFirstChild()!=null)
    			&&(node.getFirstChild().getNodeType()==Node.TEXT_NODE)) { //valid node
    			
    			String text = node.getFirstChild().getNodeValue();
    			if (node.getNodeName().equals("xpath"))
    				xPathHistory.add(text);
    			else urlHistory.add(text);
    		}
    		
    		node = node.getNextSibling();
    	}
    }
}
