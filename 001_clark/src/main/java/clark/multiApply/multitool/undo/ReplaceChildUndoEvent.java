package clark.multiApply.multitool.undo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReplaceChildUndoEvent
{
     Map<Element,List<Node>> removedContents;
     Vector<Element> addedNodes;
     
    public ReplaceChildUndoEvent()
    {
        removedContents = new HashMap<Element,List<Node>>();
        addedNodes =  new Vector<Element>();
    }
    
    /**
     * Its items are copied now, before the new content replaces them.
     */
    public void addRemovedContent(Element context, NodeList childNodes)
    {
        if(childNodes.getLength() == 0)
            //If no nodes were removed, there is nothing to undo
            return;
        
        //Protect against childNodes NodeList containing now the new content
        List<Node> cloned = new LinkedList<Node>();
        for(int i=0; i< childNodes.getLength(); i++)
            cloned.add(childNodes.item(i));
        removedContents.put(context,cloned);
    }
    
    public void addAddedContent(Element resultElement) 
    {
        addedNodes.add(resultElement);
    }

    /**
     * Added result elements are removed first, then each context gets its saved children back in
     * their original order.
     */
    public void recoverNodes()
    {
        //Remove all previously added nodes
        for(Element nodeToRemove : addedNodes)
            nodeToRemove.getParentNode().removeChild(nodeToRemove);

        //Add back all removed contents
        for(Element parent : removedContents.keySet())
        {
            //Remove existing content 
            List<Node> oldContent = removedContents.get(parent);
            // This list is a copy, so it keeps every child while they are removed.
            NodeList existingContent = parent.getChildNodes();
            for(int i=0; i<existingContent.getLength(); i++)
                parent.removeChild(existingContent.item(i) );

            for(Node recoveredChild : oldContent)
            {
                parent.appendChild(recoveredChild);
            }
            
        }
    }
}
