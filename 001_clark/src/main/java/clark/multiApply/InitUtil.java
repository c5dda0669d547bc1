/*
 * Static helpers that store tool queries and result documents in the internal document store run
 * by DocumentManager, and that check lists of output names. For an interactive save,
 * getValidQueryName asks for a name and group and returns them joined as "name:::group"; the first
 * saveQuery splits this and calls the six-argument saveQuery, which calls saveToInternalFile. A
 * query DTD name is the tool prefix in lower case plus "query.dtd", and that DTD must already be
 * held by Memory or nothing is saved. saveToInternalFile writes the file, adds the index record
 * and the group membership, and can also persist the index.
 */
package clark.multiApply;

import clark.charConverter.CharManager;
import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.memory.Memory;

import java.awt.Cursor;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InitUtil {

	/**
	 * Each name of the group is placed with DTDImpl.insertElementInList into a new list, then the
	 * whole list is appended to vec; vec is not cleared first.
	 */
	public static void getQueryNames(Vector vec,String path){
		List<String> allDescr = DocumentManager.getManager().getDocsForGroup(path);
		LinkedList<String> list=new LinkedList<String>();
		for(int i=0;i<allDescr.size();i++){
			DTDImpl.insertElementInList(list,allDescr.get(i));
		}
		vec.addAll(list);		
	}
	/**
	 * Returns null when the user cancels or the save fails, otherwise the corpus-qualified query
	 * name.
	 */
	public static String saveQuery(JDialog parent, String docName, String queryLocationPath,String toolPrefix, Document doc){
		String docAndGroupPath = getValidQueryName(docName, queryLocationPath, toolPrefix);
		if(docAndGroupPath==null) return null;
		// Element 0 of the split is the document name and element 1 is the group path.
		String newDocName=DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[0];
		String groupPath=DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[1];
		return saveQuery(parent,newDocName,groupPath, toolPrefix,doc,true);
	}
	
	/**
	 * Variant with no dialogs. It throws if the DTD is not loaded, and it rethrows any save
	 * failure as a new Exception that carries only the message.
	 */
	public static void saveQuery(String docName, String queryLocationPath,String toolPrefix, Document doc) throws Exception{
		String newDocName=docName;
		String groupPath=queryLocationPath;
		String dtd=toolPrefix.toLowerCase()+"query.dtd";
		if(Memory.getMemory().getDTD(dtd)==null) throw new Exception("There is a probelem with the DTD, validating the query XML");
		try{
			saveToInternalFile(groupPath,dtd,newDocName,doc,true,true);
		} catch(Exception exc){
			throw new Exception(exc.getMessage());

                }
	}
	
	/**
	 * Insert the given XML document into the internal files tree with the given name and
	 * in the given group with the given dtd for validation of the given doc
	 */
	public static String saveQuery(JDialog parent,String newName, String group, String toolPrefix, Document doc, boolean vis){
		Cursor oldCursor = ClarkEditor.clarkFrame.getCursor();
		String dtd=toolPrefix.toLowerCase()+"query.dtd";
		ClarkEditor editor = ClarkEditor.clarkFrame;
		// A missing DTD returns null before the cursor or the status line is touched.
		if(Memory.getMemory().getDTD(dtd)==null) return null;
		DocumentManager docManager = DocumentManager.getManager();
		String corpusName = docManager.getCorpusName(group);
		String corpusAndQueryName = DocumentUtils.unifyCorpusAndDoc(corpusName, newName);
		
		try{
			editor.setCursor(new Cursor(ClarkEditor.clarkFrame.getCursor().getType()));
			ClarkRuntime.showUIStatusMessage("Saving "+toolPrefix+" query "+newName);
			saveToInternalFile(group,  dtd,  newName, doc,  true, true);
			
			editor.setCursor(oldCursor);
			ClarkRuntime.clearUIStatusMessage();
		} catch(Exception exc){
			// The error dialog appears only when vis is true; the cursor and status line are
			// restored on failure just as on success.
			if(vis) JOptionPane.showMessageDialog(parent,exc.getMessage(),"Error!",JOptionPane.ERROR_MESSAGE);
                        exc.printStackTrace(System.err);
			editor.setCursor(oldCursor);
			ClarkRuntime.clearUIStatusMessage();
			return null;
		}
		docManager.updateIndex();
		return corpusAndQueryName;
		
	}
	
	/**
	 * Keeps only the part after the last CharManager.FILE_SEP, and only for names longer than one
	 * character. If the separator were "/", "a/b/q1" would become "q1".
	 */
	public static String getValidQueryName(String name,String queryLocationPath,String toolPrefix) {
		DocumentManager docManager = DocumentManager.getManager();
		if(name.length()>1){
			int indexOfSlash = name.lastIndexOf(CharManager.FILE_SEP);
			if(indexOfSlash!=-1) name = name.substring(indexOfSlash + 1);
		}
		int toolID=SIProvider.getToolID(toolPrefix);
		String toolCurrentGroup = SysInfo.getInstance().getCurrentToolGroup(toolID);
		String defGroup; 
		// The group comes from queryLocationPath if given; otherwise from the tool's current
		// group; and if that path cannot be resolved, from the tool's default group.
		if(queryLocationPath != null){
			defGroup=queryLocationPath;
		} else {
			defGroup = DocumentUtils.getLocalPath(toolCurrentGroup, DocumentManager.getManager().getIndex());
		}
		if (defGroup == null){
			toolCurrentGroup = SIProvider.getDefaultCurrentToolGroup(toolID);
			defGroup = DocumentUtils.getLocalPath(toolCurrentGroup, DocumentManager.getManager().getIndex());
		}
		String corpusName = docManager.getCorpusName(defGroup);
		Element root=SIProvider.getToolFolder(corpusName,toolPrefix);

		ClarkDialog dialog;
			// Prompts until a decision is made. A null name means the dialog was cancelled, and an
			// empty trimmed name prompts again. A name not yet in the corpus is returned as
			// "name:::group".
			while(true){
				dialog = new ClarkDialog(ClarkEditor.clarkFrame,"Save "+toolPrefix+" query");
				
				dialog.setToolID(toolID);
				name=dialog.showDialog("Give a name for the "+toolPrefix+" query: ", name,root,defGroup,"Include in group:");
				if(name==null) return null;
				name=name.trim();
				defGroup = dialog.getChoice();
				// A null group choice becomes "", so the corpus lookup always gets a string.
				if(defGroup == null) defGroup = "";
				corpusName = docManager.getCorpusName(defGroup);
				
				if(name.length()==0){
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Please, enter a name for the "+toolPrefix+" query!","Name not valid",JOptionPane.ERROR_MESSAGE);
					continue;
				}
				if(!docManager.isAvailable(corpusName, name)){
					return name + ":::" + defGroup;
				}
				else{
					int oldDocToolID = docManager.getQueryDocToolID(corpusName, name);
					String message;
					if(oldDocToolID == -1){
						message = "Document ";
					}
					else{
						String toolName = SIProvider.getDefaultToolName(oldDocToolID);
						message = toolName+" Query ";
					}
					// YES overwrites. NO shows the prompt again, and any other answer, including
					// closing the box, returns null.
					int option = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,message+"'"+name+"' already exists! Overwrite?","Name Clash",JOptionPane.YES_NO_CANCEL_OPTION);	
					if(option==JOptionPane.YES_OPTION){
						// A record that is a plain document (tool ID -1) or another tool's query
						// is removed. A query of the same tool keeps its record, so
						// saveToInternalFile reuses its file name.
						if(oldDocToolID == -1 || oldDocToolID != toolID){
							docManager.removeRecord(corpusName, name);
						}
						return name + ":::" + defGroup;
					}
					else if(option!=JOptionPane.NO_OPTION) return null;
				}
			}
	}
	/**
	 * Validate if out putFiles are not already in tree's internal files (overwrite option dependent)
	 * @param corpusName
	 * @param out
	 * @param overwriteOption
	 * @param stateOutput
	 * @return
	 */
	public static boolean validOutPuttoTree(String corpusName, LinkedList out,boolean overwriteOption,int stateOutput){
		// When overwriting is allowed and output is united, existing names are accepted without
		// checking.
		if(overwriteOption&&stateOutput==MDefs.OUTPUT_UNITED) return true;
		for(int i=0;i<out.size();i++){	
			String name=(String)out.get(i);
			if(DocumentManager.getManager().isAvailable(corpusName, name)){
				// Stops at the first name already in the corpus and reports its 1-based row, so
				// index 0 is shown as row 1.
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
					"Document "+name+" (row "+(i+1)+") found in internal files!"+
						"\nPlease change the file name!",
					"Duplicate",JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
	/**
	 * Validate if all output files are given
	 * @param out
	 * @return
	 */
	public static boolean hasAllOutPutFiles(LinkedList out){
		// Any blank or whitespace-only entry fails, and an empty list passes; the entries must be
		// Strings because of the cast.
		for(int i=0;i<out.size();i++){
			if(((String)out.get(i)).trim().length()==0)
				return false;
		}
		return true;
	}
	/**
	 * Validate if duplicates are in outputFiles
	 * @param out
	 * @return the index 
	 */
	public static int validOutPut(LinkedList out){
		// Compares every ordered pair and returns j, the later index of the first equal pair found
		// scanning i from 0. For ["a","b","a"], i=0 and j=2 match, so it returns 2; with no
		// duplicates it returns -1.
		Object[] str = out.toArray();
		for(int i=0;i<str.length;i++){
			for(int j=0;j<str.length;j++){
				if(i!=j)
					if(str[i].equals(str[j]))
						return j;
			}
		}
		return -1;
	}

	/**
	 * Save to internal file system, add record to index and 
	 * insert the file in the given group
	 * @param group
	 * @param dtdName
	 * @param docName
	 * @param resultDoc
	 * @param saveIndex
	 * @param isValid
	 * @throws Exception
	 */
	public static void saveToInternalFile(String group,String dtdName, String docName, Document resultDoc,boolean saveIndex,boolean isValid)throws Exception{
		DocumentManager docManager = DocumentManager.getManager();
		String corpusName = docManager.getCorpusName(group);
		String fileName = null;
		// The root tag name is taken from the document element, so resultDoc must have one.
		DOMInfo info = new DOMInfo(resultDoc,dtdName,resultDoc.getDocumentElement().getTagName(),
					docName,null,null);
		// A new name gets a generated file name, while an existing record's file name is reused so
		// that saving replaces that same file.
		if(!docManager.isAvailable(corpusName, docName)){
			fileName = DocumentUtils.generateFileName(corpusName, docName);
		}
		else{
			// the record already exists, so its file name is reused
			fileName = docManager.getDocFileName(corpusName, docName);
		}
		// Files are written under the runtime work path in its "data" folder.
		info.saveToFile(ClarkRuntime.getWorkPath()+"/data/"+fileName);
		ClarkRuntime.clearStop();
		String time=DocumentUtils.generateDate();
		// The record is added with the current date and the validity flag before the document is
		// added to the group; the index is written to storage only when saveIndex is true.
		docManager.addRecord(corpusName,docName,fileName,dtdName,time,isValid,null, null);
		docManager.addInGroup(corpusName, docName, group);
		if(saveIndex) {
			docManager.updateIndex();
		}
	}
}
