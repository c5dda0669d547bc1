/*
 * Provides a Swing list model over a vector that holds ValueConstraint and ConstraintGroup
 * objects. Each item is shown as a display string. The model does not notice changes to the vector
 * itself, so whoever changes it must call the matching fire method for the listeners to refresh.
 */
package clark.constraints;

import clark.internalFiles.DocumentUtils;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class LModel implements ListModel{
	LinkedList llisteners; Vector data;
	LModel(Vector newData){data=newData;}
	public int getSize(){return data.size();}
	public void setData(Vector newData){data=newData;}
	public Object getElementAt(int index){
		// Any entry that is not a ValueConstraint is cast to ConstraintGroup. A description is
		// appended only when it contains text other than blanks.
		if(data.get(index) instanceof ValueConstraint){
			ValueConstraint vc=(ValueConstraint)data.get(index);
			String corpusName=vc.getCorpusName();
			String constName=vc.getName();
			String corpusAndConstName=
				DocumentUtils.unifyCorpusAndDoc(corpusName, constName);
			String result=corpusAndConstName;
			String descr=((ValueConstraint)data.get(index)).getDescription();
			if(descr!=null&&descr.trim().length()>0)
				result+="   ("+descr+")";
			return result;
		}
		else
			return ((ConstraintGroup)data.get(index)).name+" (group)";
	}
	public void addListDataListener(ListDataListener l){
		// The listener list is created on first use and set back to null once empty, so every fire
		// method first checks for null.
		if(llisteners==null)llisteners=new LinkedList();
		llisteners.add(l);
	}
	public void removeListDataListener(ListDataListener l){
		if(llisteners==null)return;
		llisteners.remove(l);
		if(llisteners.size()==0)llisteners=null;
	}
	public void fireDataChanged(int index){fireDataChanged(index, index);}
	public void fireDataChanged(int index1, int index2){
		if(llisteners==null)return;
		ListDataEvent event=new ListDataEvent(
			this, ListDataEvent.CONTENTS_CHANGED, index1, index2
		);
		for(int i=0; i<llisteners.size(); i++)
			((ListDataListener)llisteners.get(i)).contentsChanged(event);
	}
	public void fireEntryRemoved(int index){
		if(llisteners==null)return;
		ListDataEvent event=new ListDataEvent(
			this, ListDataEvent.INTERVAL_REMOVED, index, index
		);
		for(int i=0; i<llisteners.size(); i++)
			((ListDataListener)llisteners.get(i)).intervalRemoved(event);
	}
	public void fireEntryAdded(int index){
		if(llisteners==null)return;
		ListDataEvent event=new ListDataEvent(
			this, ListDataEvent.INTERVAL_ADDED, index, index
		);
		for(int i=0; i<llisteners.size(); i++)
			((ListDataListener)llisteners.get(i)).intervalAdded(event);
	}
}
