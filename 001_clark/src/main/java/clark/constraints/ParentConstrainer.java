package clark.constraints;

import clark.multiApply.UniversalProcessor;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class can return a list of node names (Strings), based on Parent 
 * Constraints.
 */
public class ParentConstrainer{
	/**
	 * Returns null when there are no constraints or no children, or when no constraint applies to
	 * any child. Otherwise it returns the element names allowed by every applying constraint.
	 */
	public static LinkedList getConstrainedParents(
			String corpusName, LinkedList children, String dtdName)
	{
		ValueConstraintsManagerDialog constFileManager=
			new ValueConstraintsManagerDialog(true);
		Vector allConstraints=
			constFileManager.getConstsForApply(corpusName, 1);
		if(allConstraints==null||allConstraints.size()==0||children.size()==0)
			return null;		
		LinkedList choices=null;
		for(int i=0; i<allConstraints.size(); i++){
			ValueConstraint vc=(ValueConstraint)allConstraints.get(i);
			if(!vc.isValidContent())continue;
			LinkedList constraintTargetList=UniversalProcessor.retrieveSource(
				null, 1, vc.getTargetXPath()
			);
			if(constraintTargetList.size()==0)continue;
			LinkedList xmlSource=null; GeneralNode parsedSrc=null;
			// The owner document is taken from the first child only.
			Document doc=((Node)children.get(0)).getOwnerDocument();
			//source type 100: the source is computed relative to each child
			if(vc.getSourceType()!=100){
				// A static source is computed once per constraint and shared by all matching
				// children.
				xmlSource=ConstraintDataUtils.calculateStaticSource(doc, vc, dtdName);
				if(xmlSource==null)continue;
			}
			else parsedSrc=MainXPath.compile(vc.getSourceExpr());
			for(int j=0; j<children.size(); j++){
				Node current=(Node)children.get(j);
				// Only children that the constraint's target XPath selects are narrowed.
				if(constraintTargetList.indexOf(current)!=-1){
					if(vc.getSourceType()==100){
						xmlSource=ConstraintDataUtils.calculateRelativeSource(
							current, parsedSrc, vc, dtdName
						);					
						if(xmlSource==null)continue;
					}
					// The first match sets the choices, and each later match can only remove
					// names.
					choices=intersectLists(choices, xmlSource);
				}
			}
		}
		return choices;
	}
	/**
	 * Keeps in oldOne only the node names that also belong to the element
	 * names of newOne. If oldOne is null, the element names of newOne are
	 * returned.
	 */
	private static LinkedList intersectLists(LinkedList oldOne, LinkedList newOne){
		// Null means no constraint has applied yet. An empty list means nothing is allowed.
		if(oldOne==null)return toStrings(newOne);
		//we should remove all the elements in oldOne that are not present
		//in newOne
		LinkedList filtered=toStrings(newOne);
		ListIterator it=oldOne.listIterator();
		while(it.hasNext()){
			if(!filtered.contains(it.next()))
				it.remove();
		}
		return oldOne;
	}
	private static LinkedList toStrings(LinkedList nodes){
		LinkedList result=new LinkedList();
		ListIterator iter=nodes.listIterator();
		while(iter.hasNext()){
			Node node=(Node)iter.next();
			// Non-element nodes such as text are skipped and never become choices.
			if(node.getNodeType()==Node.ELEMENT_NODE)
				result.add(node.getNodeName());
		}
		return result;
	}
}
