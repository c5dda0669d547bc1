package clark.editor.XMLMessage;

import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.xpath.MainXPath;
import clark.xpath.lib.SetsLib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;

//This class shows a pop up dialog with the messages for the selected nodes

public class ErrorsInfoDialog extends JDialog implements ActionListener{

 private JList errorsList;
 private Vector errorStrings;
 private ErrorsInfoModel model;
 private TreePath[] tp;

 private Errors errors;

 /**
  * Builds the model first, because setVisible(true) creates the list from the current model. The
  * dialog is modal, so the constructor does not return until the dialog is closed.
  */
 public ErrorsInfoDialog(TreePath[] treePaths) {

  super(ClarkEditor.clarkFrame,"Errors Info",true);

  tp = treePaths;

  // The error set is taken once here. Later switches between the two modes reuse this same
  // snapshot.
  errors = GUIValidator.getCurrentErrors();
  if(XMLTree.errorMessagesSubtree){
   initSubtreeModel();
  } else {
   initNoSubtreeModel();
  }


  // This is the overridden method below. It lays out the content and then blocks while the modal
  // dialog is open.
  setVisible(true);

 }

 /**
  * Every call with true builds the whole content pane from scratch and expects the model to be set
  * already. A call with false only hides the dialog.
  */
 public void setVisible(boolean visible){

  if(!visible) {
   super.setVisible(false);
   return;
  }

  getContentPane().setLayout(new BorderLayout());

  errorsList = new JList(model);
  errorsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  errorsList.setBackground(Color.white);



	//Cell Rendering
	DefaultListCellRenderer colorRenderer = new DefaultListCellRenderer() {

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			// Each row's colour comes from the model by row index. An out-of-range index yields
			// mask 0 instead of an exception.
			short colorMask = model.getColorMask(index);
			setForeground(XMLMessage.getMaskColor(colorMask));

			return c;

		}

	};

  errorsList.setCellRenderer(colorRenderer);
  JScrollPane scroll = new JScrollPane(errorsList);
  scroll.setPreferredSize(new Dimension(400,200));

  getContentPane().add("Center",scroll);

  JPanel downPanel = new JPanel(new BorderLayout());

  //options
        JPanel optionsPanel = new JPanel(new GridLayout(1,2));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

  ButtonGroup bg = new ButtonGroup();

  JRadioButton []modes = new JRadioButton[2];

  // The initial radio selection mirrors the static flag the constructor used to choose the model.
  modes[0] = new JRadioButton("Selected Nodes", !XMLTree.errorMessagesSubtree);
  modes[0].setActionCommand("nosubtree");
  modes[0].addActionListener(this);
  bg.add(modes[0]);
  optionsPanel.add(modes[0]);

  modes[1] = new JRadioButton("Subtree Nodes of Selected Nodes",XMLTree.errorMessagesSubtree);
  modes[1].setActionCommand("subtree");
  modes[1].addActionListener(this);
  bg.add(modes[1]);
  optionsPanel.add(modes[1]);

  //buttons

  JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

  JButton close =new JButton("Close");
  close.addActionListener(this);
  buttonPanel.add(close);

  downPanel.add("North", optionsPanel);
  downPanel.add("South", buttonPanel);
  getContentPane().add("South",downPanel);
  pack();
        setLocationRelativeTo(ClarkEditor.clarkFrame);
  super.setVisible(true);

 }

 //it computes and gets all errors for subtrees of selected nodes

 private void initSubtreeModel(){

  //retrieve all selected nodes
  LinkedList selectedNodes = new LinkedList();
  for(int i=0; i<tp.length; i++) {
   Node node = (Node)tp[i].getLastPathComponent();
      selectedNodes.add(node);
  }


        // getAllRootNodes compares each node only with the last root it kept. It therefore needs
        // this ordering, with every node's descendants directly after it.
        selectedNodes = SetsLib.set_order(selectedNodes);

  //maximum roots, no other ancestor
  LinkedList allRootNodes = getAllRootNodes(selectedNodes);

  //now for each root node find all of its descendants;
     LinkedList errorNodes = new LinkedList();
     // This axis selects element nodes only, including the root itself. Attributes are never
     // visited here.
     String targetXPath = "descendant-or-self::*";
     Node nextNode=null;
     LinkedList subtreeNodes=null;
     for (ListIterator li = allRootNodes.listIterator(); li.hasNext();) {
               Node currentRoot = (Node)li.next();
       subtreeNodes = MainXPath.processXPath(targetXPath,currentRoot);
       for(ListIterator li2 = subtreeNodes.listIterator();li2.hasNext();){
        nextNode = (Node)li2.next();
        if (!errors.isValid(nextNode)) errorNodes.add(nextNode);
       }
     }

  //node must be sorted so that ancestors members appear after descendands
  //so that ancestors are appended in the list after descendants
  //and all the messages get reverse order
  //so that parents descendants are getting closer to parent

  //reverse node list (assumes it was ordered before)
     errorNodes = SetsLib.set_reverse(errorNodes);

   // This replaces the model field. The list shows the new model only after setModel, which
   // actionPerformed calls.
   model = getAllMessagesForNodes(errorNodes);

 }

        //it computes and gets all errors for selected nodes

 private void initNoSubtreeModel(){

  //retrieve all selected nodes
  LinkedList errorNodes = new LinkedList();

  // Only the selected nodes themselves are checked, not their descendants.
  for(int i=0; i<tp.length; i++) {
   Node node = (Node)tp[i].getLastPathComponent();
   if (!errors.isValid(node)) errorNodes.add(node);
  }
  //node must be sorted so that ancestors members appear after descendands
  //so that ancestors are appended in the list after descendants
  //and all the messages get reverse order
  //so that parents descendants are getting closer to parent

  //reverse node list (assumes it was ordered before)
  errorNodes = SetsLib.set_reverse(errorNodes);

  model = getAllMessagesForNodes(errorNodes);

 }


 //it collects all error messages for the nodesList

 private ErrorsInfoModel getAllMessagesForNodes(LinkedList errorNodes){

  ErrorsInfoModel modelForList = new ErrorsInfoModel();

  for(ListIterator li = errorNodes.listIterator();li.hasNext();){

   Node node = (Node)li.next();
   // 63 = 1+2+4+8+16+32 sets all six mask bits used by FilterOptionsDialog. No message kind is
   // filtered out here.
   Object[][] err = errors.getErrorsForNode(node, (short)63);
   // A null result means there are no messages for the node, so the node adds no rows.
   if (err!=null) {
    modelForList.addErrorsForNode(node,err);
   }

  }

  return modelForList;

 }


 public void actionPerformed(ActionEvent e) {

  // The Close button has no action command of its own, so its label is used as the command.
  if(e.getActionCommand().equals("Close")) {
   dispose();
  }

  if(e.getActionCommand().equals("nosubtree")) {
   // The static flag outlives this dialog, so the next dialog opens in the same mode.
   XMLTree.errorMessagesSubtree = false;
   initNoSubtreeModel();
   errorsList.setModel(model);
  }

  if(e.getActionCommand().equals("subtree")) {
   XMLTree.errorMessagesSubtree = true;
   initSubtreeModel();
   errorsList.setModel(model);
  }

 }

 /**
  * The list must not be empty, because get(0) throws on an empty list. For example, the ordered
  * list A, A/b, A/b/c, D gives the roots A and D.
  */
 private LinkedList getAllRootNodes(LinkedList allSelectedNodes){

  LinkedList allRootNodes = new LinkedList();
  Node currentRoot = (Node)allSelectedNodes.get(0);
  allRootNodes.add(currentRoot);
  for(ListIterator li = allSelectedNodes.listIterator(1);li.hasNext();){
   Node node = (Node)li.next();
   if(!isParent(currentRoot,node)){
    allRootNodes.add(node);
    currentRoot = node;
   }
  }
  return allRootNodes;
 }


 /**
  * Walks up the ancestors of node. It returns true when node is parentNode itself or lies below
  * it.
  */
 private boolean isParent(Node parentNode, Node node ){

  while(node!=null){
   if(parentNode==node) return true;
   node = node.getParentNode();
  }

  return false;
 }

}
