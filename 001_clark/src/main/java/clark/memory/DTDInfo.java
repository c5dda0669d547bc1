/*
 * Stores one DTD together with its default doctype, display name and the editor settings tied to
 * it: layout, tree layout, tokenizer name, feature selector and attribute sort manager. The
 * three-argument constructor creates the layout, the selector and the sort manager only when the
 * DTD is non-null. update compares the tag sets of the current and new DTD. When both sets are
 * equal, it refreshes only the attribute sort manager. Otherwise it settles a doctype, reports the
 * differences and pushes the new DTD into every non-null manager before swapping it in.
 * elementValues is transient, so it comes back null after deserialization.
 */
package clark.memory;

import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.editor.LayoutManager;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.sort.AttrSortManager;
import clark.tokenizer.FeatureSelectorManager;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

public class DTDInfo implements Serializable {
    
    
    private DTD dtd;
    private String docType;
    private String description;
    private LayoutManager layoutManager = null;
    private TreeLayoutManager treeLayout = null;
    private String tokenizer = null;
    private FeatureSelectorManager tokeselector = null;
    private AttrSortManager attrsortmanager;
    
    
    public transient Hashtable elementValues = new Hashtable();
    
    /**
     * Leaves every manager and the tokenizer null.
     */
    public DTDInfo() {
        dtd = null;
        docType = "";
        description = "";
    }
    
    public DTDInfo(DTD dtd, String docType, String description) {
        
        
        this.dtd = dtd;
        this.docType = docType;
        this.description = description;
        
        // set the layout for the DTD
        if (dtd!=null) {
            // The tree layout is not created here; it stays null until setTreeLayout is called.
            layoutManager = new LayoutManager(dtd);
            tokenizer = "Default";
            tokeselector =  new FeatureSelectorManager(dtd);
            
            attrsortmanager =  new AttrSortManager();
        }
    }
    
    /**
     * Update the DTD information.
     * Adapt all associated information to the new DTD.
     */
    public void update(DTD newDTD) {
        
        //verify for new tags
        Vector newTags = new Vector();
        // A new tag is one declared in newDTD but not in the current dtd, so update needs dtd to
        // be non-null.
        ListIterator it = newDTD.getAllTags().listIterator();
        while (it.hasNext()) {
            String tag = (String)it.next();
            if (!dtd.isElementDeclared(tag)) 
                newTags.add(tag);
        }
        
        //check for missing tags
        Vector missingTags = new Vector();
        // A missing tag is one the current DTD declares and newDTD does not.
        it = dtd.getAllTags().listIterator();
        while (it.hasNext()) {
            String tag = (String)it.next();
            if (!newDTD.isElementDeclared(tag)) 
                missingTags.add(tag);
        }
        
        // a simple update with no missing or new tags 
        if ((newTags.size()==0)&&(missingTags.size()==0)) {
            
            // update the attribute sort manager
            if (attrsortmanager!=null)
                attrsortmanager.update(newDTD);
            
            // On this path the doctype, layout, tree layout and feature selector are kept and not
            // updated.
            dtd = newDTD;
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The DTD update was successfully completed!", "Update Completed", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        

        // get the doctype from modified file OR used the previous if possible
        String newDocType = newDTD.getDoctype();
        
        // The doctype is chosen in this order: the new DTD's own doctype if it is non-empty;
        // otherwise the old docType if the new DTD still declares it; otherwise the user picks
        // from the new DTD's tags, with the first one preselected.
        if (newDocType.length()==0) 
            
            if (!newDTD.isElementDeclared(docType)) {

                ListIterator pTags = newDTD.getAllTags().listIterator();
                LinkedList pp = new LinkedList();
                while (pTags.hasNext()) {
                    pp.add(pTags.next());
                }
                newDocType = (String) JOptionPane.showInputDialog(ClarkEditor.clarkFrame, 
                    "Old default DOCTYPE not found. Please, choose a new one:", "Updating DTD", JOptionPane.PLAIN_MESSAGE, null, 
                    pp.toArray(), pp.getFirst());
                
                if (newDocType == null) {
                    JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The DTD is not updated!", "Update Cancelled", JOptionPane.WARNING_MESSAGE);
                    // On cancel, this object keeps the old DTD and every manager unchanged.
                    return;
                } 
            }
            else newDocType=docType;
        
        // show the result
        String warning = "The following differences were detected:";
        // For new tag "note" and missing tag "remark", the text becomes "...detected:\n  New
        // elements:\n          note\n  Missing elements:\n          remark".
        if (newTags.size()>0) {
            warning += "\n  New elements:";
            for (int i= 0; i<newTags.size(); i++)
                warning += "\n          " + newTags.get(i);
        }
        if (missingTags.size()>0) {
            warning += "\n  Missing elements:";
            for (int i= 0; i<missingTags.size(); i++)
                warning += "\n          " + missingTags.get(i);
        }
        
        
        // The doctype is written into newDTD through a cast, so newDTD must be a DTDImpl.
        DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Result Info", warning);
        // set the doctype for DTD
        docType = newDocType;
        ((DTDImpl)newDTD).setDoctype(docType);
        
        // update the layout
        if (layoutManager!=null)
            layoutManager.update(newDTD);
        
        if (treeLayout!=null)
            treeLayout.update(newDTD);
        
        if (tokeselector!=null)
            tokeselector.update(newDTD);
        
        // update the attribute sort manager
        if (attrsortmanager!=null)
            attrsortmanager.update(newDTD);
        
        // dtd is replaced only after every manager has been updated.
        dtd = newDTD;
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The DTD update was successfully completed!", "Update Completed", JOptionPane.INFORMATION_MESSAGE);
    }
    
    public String getName() {
        return description;
    }

    public String getDoctype() {
        return docType;
    }
    
    public String getTokenizer() { 
        return tokenizer;
    }
    
    public LayoutManager getLayoutManager() {
        return layoutManager;
    }
    
    public TreeLayoutManager getTreeLayout() {
        return treeLayout;
    }
    
    public FeatureSelectorManager getTokeSelector() {
        return tokeselector;
    }
    
    public AttrSortManager getAttrSortManager() {
        return attrsortmanager;
    }
    
    public DTD getDTD() {
        return dtd;
    }    
    
    public void setName(String description_) {
        description = description_;
    }
    
    /**
     * Unlike update, this setter does not copy the doctype into the DTD object.
     */
    public void setDoctype(String docType_) {
        docType = docType_;
    }

    public void setTokenizer(String tokenizer_) { 
        tokenizer = tokenizer_;
    }
    
    public void setLayoutManager(LayoutManager layoutManager_) {
        layoutManager = layoutManager_;
    }
    
    public void setTreeLayout(TreeLayoutManager treeLayout_) {
        treeLayout = treeLayout_;
    }
    
    public void setTokeSelector(FeatureSelectorManager tokeselector_) {
        tokeselector = tokeselector_;
    }
    
    public void setAttrSortManager(AttrSortManager attrsortmanager_) {
        attrsortmanager = attrsortmanager_;
    }
    
    /**
     * Replaces the DTD without updating any manager, unlike update.
     */
    public void setDTD(DTD dtd_) {
        dtd = dtd_;
    }
}
