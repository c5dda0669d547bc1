package clark.editor.XMLMessage;

import clark.common.ClarkRuntime;

import java.util.LinkedList;

import javax.swing.AbstractListModel;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

//This class contains a pair of nodes and a list of validation error messages.
//It is used as a list model for ErrorsInfoDialog to display error messages for
//all selected nodes in a tree

public class ErrorsInfoModel extends AbstractListModel {
 
 /**
  * Parallel lists: index i in data, ref and allMasks together describe one row.
  */
 LinkedList data;
 LinkedList ref;
 LinkedList allMasks;
 
 /**
  * Trimming happens only after the list passes 40 rows, and it cuts back to 20. For example, 41
  * rows become the first 20.
  */
 private int MAX_MESSAGES = 20;
 private int COUNT_TO_REMOVE = 9;

 public ErrorsInfoModel(){
  data = new LinkedList();
  ref = new LinkedList();
  allMasks = new LinkedList();
  
 }
 
 // some functions for abstract class
 
 public Object getElementAt(int index) {
  return data.get(index);
 }

 public int getSize() {
  return data.size();
 }
 
 public Node getReferenceAt(int index){
  return (Node)ref.get(index);
 }

 public int getIndexOfRef(Node refNode){
  return ref.indexOf(refNode);
 }

 
 //adds a triple of Node, messages and masks to the front of the corresponding lists
 
 public void addErrorsForNode(Node node,Object[][] err){

  // Attribute errors are recorded against the owner element, so getReferenceAt returns that
  // element.
  if(node.getNodeType()==Node.ATTRIBUTE_NODE) 
    node = ((Attr)node).getOwnerElement();

  // err[0] holds the messages and err[1] the masks, with matching lengths. Adding each one at the
  // front in forward order puts one node's messages in reverse order.
  for(int i=0; i<err[1].length; i++){
   ref.addFirst(node);
   data.addFirst(addErrorPrefix(node)+err[0][i]);
   allMasks.addFirst(err[1][i]);
  }
  
  if(err[1].length>0) fireIntervalAdded(this,0,err[1].length-1);
  
  if(data.size()>MAX_MESSAGES*2){
   int size = data.size();
   data.subList(MAX_MESSAGES,size).clear();
   ref.subList(MAX_MESSAGES,size).clear();
   allMasks.subList(MAX_MESSAGES,size).clear();
   fireIntervalRemoved(this,MAX_MESSAGES,size-1);
  }
 }
 
 
 //utilities
 
 
 //it clears the lists
 
 public void clear(){
  int pos = data.size();
  if(pos>0){
   data.clear();
   ref.clear();
   allMasks.clear();
   fireIntervalRemoved(this,0,pos-1);
  }
 }

 //it gets the color mask for the index row
 
 public short getColorMask(int index){
  // A row with no mask gets 0 instead of an exception, and the bad lookup is logged.
  if (index>=allMasks.size()){
   ClarkRuntime.getRuntime().logMessage("Error in clark.editor.XMLMessage.XMLListModel!!!");
   return 0;
  }
  return ((Short)allMasks.get(index)).shortValue();
 }
 
  //it adds the proper prefix inside brackets to distinguish the errors of nodes and attributes
 
 private String addErrorPrefix(Node node){
  // For example, an element named item gives the prefix "<item> ".
  if (node.getNodeType()==Node.ELEMENT_NODE)
    return ("<"+node.getNodeName()+"> ");
  if (node.getNodeType()==Node.ATTRIBUTE_NODE)
        return ("<"+((Attr)node).getOwnerElement().getNodeName()+" "+node.getNodeName()+"> ");
  return "";
  
 }
 
}
