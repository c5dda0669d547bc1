package clark.editor.XMLMessage;

import clark.common.ClarkRuntime;
import clark.info.SysInfo;
import clark.validator.Errors;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractListModel;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

//This class contains parallel lists of nodes, error messages and message masks.
//It is used as the list model for XMLMessage, to support collecting
//messages from several selected nodes from the tree view

public class XMLListModel extends AbstractListModel {
 
 /**
  * Parallel lists: index i in data, ref and allMasks together describe one row.
  */
 LinkedList data;
 LinkedList ref;
 LinkedList allMasks;
 
 private int MAX_MESSAGES = 20;
 private int COUNT_TO_REMOVE = 9;

 public XMLListModel(){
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
 
 
 //it adds a triple to the front of the corresponding lists
 
 public void addErrorsForNode(Node node,Object[][] err){

  if(node.getNodeType()==Node.ATTRIBUTE_NODE) 
    node = ((Attr)node).getOwnerElement();

  // Iterates backwards so that, after each addFirst, the node's messages sit at the front in their
  // original order. For example, m0, m1 become rows 0 and 1.
  for(int i=err[1].length-1; i>=0; i--){
   ref.addFirst(node);
   data.addFirst(err[0][i]);
   allMasks.addFirst(err[1][i]);
  }
  
  if(err[1].length>0) fireIntervalAdded(this,0,err[1].length-1);
  
  // Trimming happens only after the list passes 40 rows, and it cuts back to 20.
  if(data.size()>MAX_MESSAGES*2){
   int size = data.size();
   data.subList(MAX_MESSAGES,size).clear();
   ref.subList(MAX_MESSAGES,size).clear();
   allMasks.subList(MAX_MESSAGES,size).clear();
   fireIntervalRemoved(this,MAX_MESSAGES,size-1);
  }
 }
 
 //it replaces the lists with the error messages of the given errors
 
 public void setErrors(Errors errors){
  
  // Clearing first fires the removal of the old rows before the lists are replaced.
  clear();
  
  // With null errors the model stays empty.
  if (errors==null) return;
  
  // ans[0] holds the nodes, ans[1] the messages and ans[2] the masks. They are bounded by
  // MAX_MESSAGES and filtered by the current mask.
  LinkedList[] ans = errors.getErrorNodes(MAX_MESSAGES, SysInfo.getInstance().getMask());
  
  ref = ans[0];
  data = ans[1];
  allMasks = ans[2];
  
  //correct refs
  for(ListIterator it=ref.listIterator();it.hasNext();){
    
    Node node = (Node)it.next();
    
    // Attributes are replaced in place by their owner element, matching addErrorsForNode.
    if(node.getNodeType()==Node.ATTRIBUTE_NODE) it.set(((Attr)node).getOwnerElement());
    
   }
  
  if(data.size()>0) fireIntervalAdded(this,0,data.size()-1);
  
 }
 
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

 public short getColorMask(int index){
  
  // An out-of-range row gets 0 instead of an exception, and the bad lookup is logged.
  if (index>=allMasks.size()){
	ClarkRuntime.getRuntime().
	     logMessage("Error in clark.editor.XMLMessage.XMLListModel!!!");
   return 0;
  }
  return ((Short)allMasks.get(index)).shortValue();
  
 }
 
}
