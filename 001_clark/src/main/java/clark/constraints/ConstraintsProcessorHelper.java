package clark.constraints;

import clark.common.ClarkRuntime;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class used at the time of loading constraints in the 
 * ConstraintsProcessor class.
 */
public class ConstraintsProcessorHelper{
	ConstraintDocumentManager constDocManager=
		ConstraintDocumentManager.getManager();
	//(We should not create new constraint objects all the time we process 
	//documents. Therefore, whenever it is needed, we load the particular 
	//constraint first from the disk and then store it in the Memory object. 
	//This way, multiple constraints used on different documents will be 
	//only loaded once.)
	Vector<ValueConstraint> memoryConsts=Memory.getMemory().getValueConstraints();
	public ConstraintsProcessorHelper(){
	}
	public ValueConstraint getConstForApply(String corpusName, String constName){
		// The availability check comes before the cache lookup, so a constraint the manager no
		// longer lists returns null even if a copy is still held in memoryConsts.
		if(!constDocManager.isAvailable(corpusName, constName))return null;
		int memoryConstIndex=getMemoryConstIndex(corpusName, constName);
		if(memoryConstIndex!=-1){
			/*return a constraint from the memory*/
			return memoryConsts.get(memoryConstIndex);
		}
		else{
			/*we don't have a constraint in the memory: we have to load it 
			 * from file and then return it*/
			ValueConstraint vc=loadConstData(corpusName, constName);
			// A failed load is not cached, so the next request for the same constraint reads the
			// disk again.
			if(vc!=null)memoryConsts.add(vc);
			return vc;
		}
	}	
	/**
	 * Goes through memoryConsts to find out if there is a ValueConstraint with
	 * the given name and the given corpus name.
	 */
	private int getMemoryConstIndex(String corpusName, String constName){
		for(int i=0; i<memoryConsts.size(); i++){
			ValueConstraint vc=memoryConsts.get(i);
			String tempConstName=vc.getName();
			String tempCorpusName=vc.getCorpusName();
			// An entry matches only when both the constraint name and the corpus name are equal,
			// so the same constraint name in two corpora gives two cached entries.
			if(tempConstName.equals(constName)&&tempCorpusName.equals(corpusName))
				return i;
		}
		return -1;
	}
	/**
	 * Creates a ConstraintGroup object and returns it for applying.
	 */
	public ConstraintGroup getConstGroupForApply(String groupPath)throws Exception{
		String groupPathXPath=DocumentUtils.local2XPath(groupPath);
		Element groupNode=getGroupNode(groupPathXPath);
		if(groupNode==null)
			throw new Exception("Missing constraint group '"+groupPath+""+
					"' in the system!");
		// DOM getAttribute returns an empty string for a missing attribute, so this check covers
		// both an absent and an empty xpath attribute.
		String groupXPath=groupNode.getAttribute("xpath");
		if(groupXPath.length()==0)
			throw new Exception("Group XPath not specified!\nGroup Name: "+
					groupPath);
		// The group's document list is copied into a new Vector that the ConstraintGroup receives.
		Vector constsInAGroup=new Vector(constDocManager.getDocsForGroup(groupPath));
		return new ConstraintGroup(groupPath, constsInAGroup, groupXPath);
	}
	/**
	 * Loads a ValueConstraint from the internal file system and converts
	 * it to a ValueConstraint object.
	 */
	public ValueConstraint loadConstData(String corpusName, String constName){
		Element root=getConstDOMFromFile(corpusName, constName);
		if(root==null)return null;
		return ValueConstraint.DOM2Const(root);
	}
	private Element getConstDOMFromFile(String corpusName, String constName){
		String constFileName=constDocManager.getDocFileName(
				corpusName,constName
		);
		String outName=getStrName(constFileName);
		Document constrDOM=null;
		try{
			// Any load error is logged and turned into null; loadConstData then returns null and
			// nothing is cached.
			constrDOM=Loader.loadDocumentAux(outName, null, (short)2, false);
		}catch(Exception e){
			e.printStackTrace(System.err);
			ClarkRuntime.getRuntime().logMessage(
				"The system cannot load Value Constraint '"+constName+
				"' from internal file!\n"
			);
			return null;		
		}
		return constrDOM.getDocumentElement();
	}
	/**
	 * Gets the address of a document's binary storing file.
	 */
	public String getStrName(String externalName){
		// For example, the external name "abc" maps to "<work path>/swap/abc.str".
		return ClarkRuntime.getWorkPath()+"/swap/"+externalName+".str";
	}

	private Element getGroupNode(String groupPathXPath){
		LinkedList nodes=MainXPath.processXPath(
				groupPathXPath, constDocManager.getIndex()
		);
		// If several nodes match, only the first is used.
		if(nodes.size()>0)return (Element) nodes.get(0);
		else return null;
	}
}
