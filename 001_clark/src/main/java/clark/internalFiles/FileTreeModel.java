/*
 * Serves a DOM element tree to a JTree as both its model and its cell renderer. Only fileGroup
 * elements appear as nodes: child lookup, counting, indexing and leaf checks all filter the
 * parent's child nodes down to them. The renderer labels a group by its name attribute. It shows
 * the Corpuses node as "Storage" with its own icon, and gives direct children of Corpuses an open
 * or closed storage icon. clear drops both the root and the listener list.
 */
package clark.internalFiles;

import clark.common.ClarkRuntime;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileTreeModel extends DefaultTreeCellRenderer
                            implements TreeModel{

    Element root;
    LinkedList listeners = new LinkedList();
    
    //icons:
    public static final ImageIcon corpIcon = ClarkRuntime.getJarLoader().loadPic(
            "resources/pic/icon/storTop1.gif" );
    /**
     * Corpus-node icons: storIcon is used when expanded and storIconC when collapsed. All three
     * icons are static and are loaded from the jar once, when the class initialises.
     */
    public static final ImageIcon storIcon = ClarkRuntime.getJarLoader().loadPic(
            "resources/pic/icon/storIcon.gif" );
    public static final ImageIcon storIconC = ClarkRuntime.getJarLoader().loadPic(
            "resources/pic/icon/storIconC.gif" );
    
    public FileTreeModel(Element newRoot){
        root = newRoot;
    }
    
    //events section:
    public void addTreeModelListener(TreeModelListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }
    
    /**
     * Rebuilds the filtered group list on every call, so each lookup is a full pass over the
     * children. An index outside 0 to getChildCount()-1 makes Vector.get throw
     * ArrayIndexOutOfBoundsException.
     */
    public Object getChild(Object parent, int index){
        Vector realCh = new Vector();
        NodeList ch = ((Node)parent).getChildNodes();
        for(int i = 0; i < ch.getLength(); i++){
            Node child = ch.item(i);
            if (((child.getNodeType() == Node.ELEMENT_NODE) &&
                 child.getNodeName().equals("fileGroup")))
            realCh.add(child);
        }
        return realCh.get(index);
    }
    
    public int getChildCount(Object parent){
        int result = 0;
        Node parentNode = (Node)parent;
        // Shortcut for a childless node; the loop would give the same zero.
        if (parentNode.getFirstChild() == null)
            return result;
        
        NodeList ch = parentNode.getChildNodes();
        for(int i = 0; i < ch.getLength(); i++){
            Node child = ch.item(i);
            if ((child.getNodeType() == Node.ELEMENT_NODE) &&
                 child.getNodeName().equals("fileGroup"))
                result++;
        }
        return result;
    }
    
    /**
     * Counts only fileGroup siblings before the match, so the result agrees with getChild.
     * Example: children text, group A, text, group B give B the index 1. Returns -1 when child is
     * not under parent.
     */
    public int getIndexOfChild(Object parent, Object child){
        Node tempN = ((Node)parent).getFirstChild();
        int result = 0;
        while(tempN != null){
            if (child.equals(tempN))
                return result;
            else
            if (tempN.getNodeName().equals("fileGroup"))
                result++;
            tempN = tempN.getNextSibling();
        }
        return -1;
    }
    
    public Object getRoot(){
        return root;
    }
    
    /**
     * A group whose children include no fileGroup elements is a leaf, even if it has other child
     * nodes.
     */
    public boolean isLeaf(Object nodeObj){
        return (getChildCount(nodeObj) == 0);
    }
    
    public void removeTreeModelListener(TreeModelListener l){
        if (listeners != null)
            listeners.remove(l);
    }
    
    public void valueForPathChanged(TreePath path, Object newValue){
    }
    
    protected void fireTreeStructureChanged(Object source,
                                            Object[] path,
                                            int[] childIndices,
                                            Object[] children){
        // Snapshots the listeners into an array, then notifies them from last to first, building a
        // fresh event for each one.
        Object[] l = listeners.toArray();
        for(int i = l.length - 1; i >= 0; i--){
            TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
            ((TreeModelListener)l[i]).treeStructureChanged(e);
        }
    }
    
    //picture section:
    public Component getTreeCellRendererComponent(JTree tree, Object value, 
                                                  boolean selected, boolean expanded, 
		                                          boolean leaf, int row, 
                                                  boolean hasFocus){
        Component comp = super.getTreeCellRendererComponent(tree, value, 
                                               selected, expanded,
                                               leaf, row, hasFocus);
        Node node = ((Node)value);
        Icon icon = null;
        String text;
        if ((node.getNodeType() == Node.ELEMENT_NODE) &&
             node.getNodeName().equals("fileGroup")){
            text = ((Element)node).getAttribute("name");
            // Only groups whose parent is Corpuses get a storage icon. Deeper groups keep a null
            // icon and fall to the closed-folder icon below.
            if (isCorpusNode(node))
                icon = (expanded)? storIcon : storIconC;     
        }
        else 
        if (node.getNodeName().equals("Corpuses")){
            icon = corpIcon;
            text = "Storage";
        }
        else
            text = node.toString();
            
	    ((JLabel)comp).setText(text);
        
        // DefaultTreeCellRenderer returns itself from super, so setIcon here changes comp. Every
        // node without a chosen icon shows the closed-folder icon, whether expanded or not.
        if (icon != null){
            setIcon(icon);
            setForeground(Color.blue);
        }
        else
            setIcon(getClosedIcon());
        
        return comp;
    }
    
    public void clear(){
        root = null;
        listeners = null;
    }
    
    private boolean isCorpusNode(Node node){
        return node.getParentNode().getNodeName().equals("Corpuses");
    }

}
