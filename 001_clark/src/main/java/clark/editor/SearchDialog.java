/*
 * Provides a modal dialog for entering an XPath expression, plus the static search routine behind
 * it, which evaluates the expression and routes the results into per-document search state. The
 * dialog's widgets are built only when it is shown. Search records the expression in the XPath
 * history, updates the toolbar and calls searchNode, closing the dialog when that returns true.
 * searchNode takes its context node from the tree selection, compiles and runs the query,
 * optionally through the XPath debugger. It shows scalar results in a message box, or stores node
 * sets through SearchManager and selects the first hit with the Next menu command. Node sets that
 * span several documents are split by distributeResult and grouped by groupNodes.
 */
package clark.editor;

import clark.common.ClarkRuntime;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;
import clark.xpath.debugger.XPathDebugger;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SearchDialog extends JDialog implements ActionListener, ListSelectionListener {

  private ClarkTextField f;
  public  AtomicObject result;
  public boolean node=true;
    private JList list;
    private JCheckBox normalize;
    private JMenuBar helpMenu;
    private Node nod;

    /**
     * Only stores the node and places the window, with its corner 300 px left of and 250 px above
     * the screen centre; the content is built in setVisible(true).
     */
    public SearchDialog(Node nod) {
        super(ClarkEditor.clarkFrame, "Search", true);
        this.nod=nod;

        setLocation(new Point(
            Toolkit.getDefaultToolkit().getScreenSize().width/2-300,
            Toolkit.getDefaultToolkit().getScreenSize().height/2-250
        ));
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Search")) {
            // The history is updated before searching, so an expression that fails to parse is
            // still kept.
            SysInfo.getInstance().updateXPathHistory(f.getText());

            try {
                ClarkEditor.clarkFrame.setStatus("Searching");

                ClarkEditor.toolBar.updateSearch(f.getText());

                // A false result leaves the dialog open so the expression can be corrected.
                boolean closeDialog = searchNode(f.getText(), false);

                ClarkEditor.clarkFrame.clearStatus();

                if (closeDialog){
                    dispose();
                }
            } catch (ParseException eee) {

                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    eee.getMessage(), "Invalid XPath Expression", JOptionPane.ERROR_MESSAGE);

                ClarkEditor.clarkFrame.clearStatus();
            }

        } else if (e.getActionCommand().equals("Cancel")) {

            dispose();
        }
    }

    /**
     * Hiding only delegates; showing builds the list, expression field and buttons anew, with the
     * list filled from the stored XPath history.
     */
    public void setVisible(boolean visible){
        if (!visible){
            super.setVisible(false);
            return;
        }

        list=new JList(SysInfo.getInstance().getXPathHistory());
        list.addListSelectionListener(this);

        JScrollPane left = new JScrollPane(list);
        left.setPreferredSize(new Dimension(250, 150));

        JPanel pane2=new JPanel();
        JLabel lab2=new JLabel("Search Expression : ");

        f=new ClarkTextField();
        f.enableXPathAware(true);
        f.setPreferredSize(new Dimension(250, 20));
        pane2.add(lab2);

        pane2.add(f);

        JPanel pane1=new JPanel();
        helpMenu = new JMenuBar();
        initHelp(helpMenu);
        pane1.add (helpMenu);
        JButton butok=new JButton("Search");
        // Pressing Enter in the dialog triggers Search.
        getRootPane().setDefaultButton(butok);

        butok.addActionListener(this);
        pane1.add(butok);
        JButton butcan=new JButton("Cancel");
        butcan.addActionListener(this);
        pane1.add(butcan);

        getContentPane().add("North",pane2);
        getContentPane().add("Center",left);
        getContentPane().add("South", pane1);

        pack();
        super.setVisible(true);
    }


    /**
     * Selecting a history entry copies it into the expression field for reuse or editing.
     */
    public void valueChanged(ListSelectionEvent e) {
        f.setText((String)list.getSelectedValue());
    }

      /**
       * Builds an "Axes Info" menu with one submenu per XPath axis, each holding a single item
       * that shows a picture of that axis.
       */
      private void initHelp(JMenuBar helpMenu){

        JMenu subMenu = new JMenu ("Axes Info");
        JMenu childAx = new JMenu ("child");
        childAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/child_ax.gif")));
        subMenu.add (childAx);
        JMenu ancAx = new JMenu ("ancestor");
        ancAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/anc_ax.gif")));
        subMenu.add (ancAx);
        JMenu ancSelfAx = new JMenu ("ancestor-or-self");
        ancSelfAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/anc_self_ax.gif")));
        subMenu.add (ancSelfAx);
        JMenu descAx = new JMenu ("descendant");
        descAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/desc_ax.gif")));
        subMenu.add (descAx);
        JMenu descSelfAx = new JMenu ("descendant-or-self");
        descSelfAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/desc_self_ax.gif")));
        subMenu.add (descSelfAx);
        JMenu follAx = new JMenu ("following");
        follAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/foll_ax.gif")));
        subMenu.add (follAx);
        JMenu follSiblAx = new JMenu ("following-sibling");
        follSiblAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/foll_sibl_ax.gif")));
        subMenu.add (follSiblAx);
        JMenu parentAx = new JMenu ("parent");
        parentAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/parent_ax.gif")));
        subMenu.add (parentAx);
        JMenu precAx = new JMenu ("preceding");
        precAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/prec_ax.gif")));
        subMenu.add (precAx);
        JMenu precSiblAx = new JMenu ("preceding-sibling");
        precSiblAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/prec_sibl_ax.gif")));
        subMenu.add (precSiblAx);
        JMenu selfAx = new JMenu ("self");
        selfAx.add (new JMenuItem (" ", ClarkRuntime.getJarLoader().loadPic("resources/pic/self_ax.gif")));
        subMenu.add (selfAx);
        
        helpMenu.add (subMenu);

    }

    /**
     * XPathExecutor stealth+message mode.
     *
     * @param query to execute
     * @param isStealth exec type signal
     * @return <code>false</code> if the search could not be carried out, <code>true</code> otherwise
     */
    public static boolean searchNode(String query, boolean isStealth) {
        // Returns false only when there is no current document, the query fails to parse, or
        // evaluation yields no result; any reported outcome, including an empty node set or a
        // cancelled dialog, returns true. With isStealth true no dialogs appear: the summary goes
        // to the frame's XPath line and node sets are kept only for the current document.
        if (!MenuCommandHandler.ensureHasCurrent()) return false;

        Cursor oldCursor = ClarkEditor.clarkFrame.getCursor();
        ClarkEditor.clarkFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        AtomicObject searchResult=null;

        // start search from selected node if any
        TreePath tp = ClarkEditor.clarkFrame.treeDesktop.getActiveTree().getSelectionModel().getSelectionPath();
        // The context node is the node selected in the active tree, or the current document's root
        // element when nothing is selected.
        Node xmlNode = null;
        if (tp != null){
            xmlNode = (Node)tp.getLastPathComponent();
        } else {
            xmlNode = Memory.getMemory().getDocument(Memory.getMemory().getCurrent()).getDocumentElement();
        }

        try{

            GeneralNode gnn=MainXPath.compile(query);

            XPathDebugger debugger = null;
            // When enabled, the debugger in the message pane is loaded with the compiled
            // expression before evaluation and released after it.
            if (SysInfo.getInstance().isXPathDebuggerEnabled()){
                debugger = (XPathDebugger)ClarkEditor.clarkFrame.getMessageScrollPane().
                                                    getViewport().getView();
                debugger.loadData(gnn, Memory.getMemory().getCurrent());
            }
            searchResult=MainXPath.executeCanonical(gnn,xmlNode);

            if (debugger != null){
                debugger.disengageDebugger();
            }
        } catch(ParseException e1){

            ClarkEditor.clarkFrame.setCursor(oldCursor);
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                         e1.getMessage(), "Invalid XPath Expression", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch(Exception ee){

            // Other evaluation errors are only printed; searchResult stays null, so the method
            // returns false below.
            ee.printStackTrace(System.err);
        }

        if (searchResult == null ){

            return false;
        } else {

            ClarkEditor.clarkFrame.setCursor(oldCursor);
            if (isStealth){

                ClarkEditor.clarkFrame.setXPathExpr(toOneLineMessage(searchResult), Color.blue);
                // Type 1 is a node set held as a LinkedList of DOM nodes.
                if (searchResult.getType() == 1){
                    LinkedList ll = (LinkedList)searchResult.getTarget();
                    
                    // ignore nodes from other documents
                    ListIterator it = ll.listIterator();
                    // Nodes are removed in place, so the stored list holds only hits in the
                    // context node's document.
                    while (it.hasNext()){
                        if (xmlNode.getOwnerDocument() != ((Node)it.next()).getOwnerDocument()){
                            it.remove();
                        }
                    }

                    // Position -1 sits before the first hit, so the Next command below lands on
                    // index 0.
                    SearchManager.setSearchResult(ll, query, -1, null);

                    if (ll.size() != 0){
                        ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Next");
                    }
                }
                return true;
            }

            String resString = null;
            switch (searchResult.getType()){
                case 1: // node set

                    LinkedList res = (LinkedList)searchResult.getTarget();
                    // An empty node set is only reported; the stored search state is left as it
                    // was.
                    if (res.size() == 0){
                        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                        "No nodes selected by XPath expression:\n'"+query+"'.",
                                        "Search results", JOptionPane.INFORMATION_MESSAGE);
                        return true;
                    }

                    // After this call res holds only nodes of the current document and aliens
                    // holds the rest, each in original order.
                    LinkedList aliens = distributeResult(xmlNode.getOwnerDocument(), res);
                    
                    if (aliens.size() == 0){
                        int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                                        "Search returned " + res.size()+" match(s).\nSelect first one?",
                                        "Search results", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        // Declining clears the current document's stored hits but records the
                        // query.
                        if (reply != JOptionPane.YES_OPTION){
                            SearchManager.setSearchResult(null, query, -1, null);
                            return true;
                        }
                    } else {                        

                        // One summary line per other document with its match count; Hashtable
                        // enumeration order is not fixed, so the lines can appear in any order.
                        Hashtable inSets = groupNodes(aliens); 
                        String alienText = ""; 
                        Enumeration en = inSets.keys();
                        while (en.hasMoreElements()){
                            Document doc = (Document)en.nextElement();
                            LinkedList rec = (LinkedList)inSets.get(doc);
                            String docName = Memory.getMemory().
                                             getDocumentDescription(Memory.getMemory().getDocumentIndex(doc));
                            alienText += "   document '" + docName + "'   : " + rec.size() + " matches\n"; 

                        }
                        int reply =  JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                                        "Search returned nodes not belonging to the current document:\n"+
                                        "   current document: " + res.size()+" matches;\n" + alienText +
                                        "Please, press button:\n"+
                                        "   <Yes> to distribute the results in the other documents and select the first;\n" +
                                        "   <No> to select the first result in the current document;\n" +
                                        "   <Cancel> to close this dialog.",
                                        "Search results", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE); 
                        
                        if ( reply == JOptionPane.CANCEL_OPTION || reply == -1 ){ // X button is treated like a <Cancel>
                            SearchManager.setSearchResult(null, query, -1, null);
                            return true;
                        } else if (reply == JOptionPane.YES_OPTION){
                            // Yes stores each other document's list in its own state and has the
                            // frame select the first hits there, then falls through to the same
                            // current-document setup as No.
                            SearchManager.updateDocumentSearchResult(query, inSets);
                            ClarkEditor.clarkFrame.selectFirstResults(inSets);
                        } // <No> is in common 
                    }
                            
                    // If every match was in other documents, res is now empty: the current
                    // document stores an empty list and Next is not invoked.
                    SearchManager.setSearchResult(res, query, -1, null);

                    if (res.size() != 0){
                        ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Next");  // shift pos from -1 to 0 , select node
                    }
                    return true;
                case 3: // number
                    // Whole numbers print without a fraction: 3.0 gives "3" and 2.5 gives "2.5".
                    // Values outside int range fail the comparison and print as doubles.
                    Double num=(Double)searchResult.getTarget();
                    if (num.intValue()==num.doubleValue())
                      resString=""+num.intValue();
                    else
                      resString=""+num.doubleValue();
                    break;
                default :
                    // Any other result type is shown through its toString.
                    resString=searchResult.getTarget().toString();
            }
        	JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Search Returned:\n"+resString,
        		"Search results", JOptionPane.INFORMATION_MESSAGE);
        }

        return true;
    }


    /**
     * Function checks doc ownership of each node in res list
     * and returns all foreign nodes in a new list (removing them from res as well)
     * preserving their order.
     *
     * @params doc : main document
     * @params res - a list of nodes from all the docs
     * @return all nodes from external docs
     */
    public static LinkedList distributeResult(Document doc, LinkedList res){

        // Collects the foreign nodes first, then removes each from res with remove(Object), which
        // drops the first matching entry. Example: res [a1,b1,a2] with the a nodes in doc gives
        // result [b1] and leaves res as [a1,a2].
        LinkedList result = new LinkedList();

        ListIterator iter = res.listIterator();
        while (iter.hasNext()){
            Node node = (Node)iter.next();
            if (node.getOwnerDocument() != doc){
                result.add(node);
            }
        }

        ListIterator it = result.listIterator();
        while (it.hasNext()){
            res.remove(it.next());
        }

        return result;
    }

    /**
     * Function groups all nodes in sets according to document owner.
     *
     * @return table mapping each owner document to the list of its nodes
     */
     public static Hashtable groupNodes(LinkedList aliens){

        // Each node needs a non-null owner document, because Hashtable rejects null keys; each
        // list keeps encounter order. Example: [x1,y1,x2] gives X mapped to [x1,x2] and Y mapped
        // to [y1].
        Hashtable groups = new Hashtable();

        ListIterator it = aliens.listIterator();
        while (it.hasNext()){
            Node node = (Node)it.next();
            LinkedList rec = (LinkedList)groups.get(node.getOwnerDocument());
            if (rec == null){      // if that's the new doc
                rec = new LinkedList();
                groups.put(node.getOwnerDocument(), rec);
            }
            rec.add(node);
        }

        return  groups;
    }

    /**
     * This method is used to convert search result to one line message for titlebar
     * @param ao search result
     * @return String
     */
    private static String toOneLineMessage(AtomicObject ao){
        // Type 1 gives a count, such as "3 node(s) selected" for three nodes; type 4 is a string
        // and is wrapped in quotes; any other type is shown as is.
        switch (ao.getType()) {
            case 1: // node set
                int size = ((LinkedList)ao.getTarget()).size();
                if (size == 0){
                    return "No nodes selected";
                } else {
                    return (size + " node(s) selected");
                }
            case 4: // string
                return "\"" + ao.getTarget().toString() + "\"";
            default:
                return ao.getTarget().toString();

        }
    }
}
