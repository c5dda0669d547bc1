package clark.index;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.fa.Dictionary;
import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**  This class contains several utility functions that operatate on top of
 *  Index Repository class. These functions allow the index repository
 *  class to be mainly data holder only.
 */
public class RepositoryUtils  {

    /**
     * Writes the header to outName and each repository to a numbered file next to it. The last
     * four characters are taken as the extension, so "a.ind" gives "a$0.ind", "a$1.ind", and so
     * on.
     */
    public static void saveIndex(IndexInfo iInfo, String outName) throws Exception {
      FileOutputStream outFile=new FileOutputStream(outName);
      ObjectOutputStream objStrm=new ObjectOutputStream(outFile);

      // readIndex reads these three objects in this same order.
      objStrm.writeObject( new Long(iInfo.id));
      objStrm.writeObject( iInfo.srcDoc );
      objStrm.writeObject( iInfo.repNames );
      objStrm.close();
      outFile.close();

      // save repositories themselves
      String fileExt=outName.substring(outName.length()-4);
      // The bound is repNames.length, so reps must have at least that many entries.
      for (int i=0;i<iInfo.repNames.length;i++)
          saveToFile(iInfo.reps[i], outName.substring(0, outName.length()-4)+"$"+i+fileExt );
	}

    /**
     * Reads only the header; repository files are loaded separately through readFromFile.
     */
    public static void readIndex(IndexInfo iInfo, String outName) throws Exception {
      File infoFile=new File(outName);
      if (!infoFile.exists()) throw new Exception("This document is either not indexed or the index data files are damaged!");
      FileInputStream inFile=new FileInputStream(infoFile);
      ObjectInputStream objStrm=new ObjectInputStream(inFile);

      iInfo.id=((Long)objStrm.readObject()).longValue();
      iInfo.srcDoc=(String)objStrm.readObject();
      iInfo.repNames=(String[])objStrm.readObject();
      objStrm.close();
      inFile.close();
	}


	private static void saveToFile(IndexRepository repository, String outName) throws Exception {
      FileOutputStream outFile=new FileOutputStream(outName);
	  ObjectOutputStream objStrm=new ObjectOutputStream(outFile);

      writeData(repository, objStrm);

      objStrm.close();
      outFile.close();
	}

	/**
	 * This object order is the file format. readObjects reads the same nine objects in the same
	 * order, so both methods must change together.
	 */
	private static void writeData(IndexRepository repository, ObjectOutputStream out) throws Exception {
		out.writeObject(repository.locations);
		out.writeObject(new Integer(repository.tableLength));
		out.writeObject(repository.paths);
		out.writeObject(repository.xpath);
		out.writeObject(repository.value);
		out.writeObject(repository.getFa());
		out.writeObject(repository.tokenizer); // just a string
		out.writeObject(repository.categories);
		out.writeObject(new Boolean(repository.useNorm));
	}

    public static void readFromFile(String fileName, IndexRepository rep) throws Exception {
      FileInputStream inFile=new FileInputStream(fileName);
      ObjectInputStream objStrm=new ObjectInputStream(inFile);

      readObjects(objStrm, rep);

      objStrm.close();
      inFile.close();
	}

	private static void readObjects(ObjectInputStream objStrm, IndexRepository rep) throws Exception {
		rep.locations=(int[][])objStrm.readObject();
		rep.tableLength=((Integer)objStrm.readObject()).intValue();
		rep.paths=(int[][])objStrm.readObject();
		rep.xpath=(String)objStrm.readObject();
		rep.value=(String)objStrm.readObject();
		rep.searchTree=(Dictionary)objStrm.readObject();
		rep.tokenizer=(String)objStrm.readObject();
		rep.categories=(HashSet)objStrm.readObject();
		rep.useNorm=((Boolean)objStrm.readObject()).booleanValue();
	}



     /** updates information about nodes in repository by connecting it with DOM
     *   tree specified. This DOM tree here is assumed to be read from the same file
     *   as the index repository is read from. This means that if something has been
     *   changed in the DOM tree, the repository here may contain incorrect node pointers.
     */
    public static void connectToDOM( IndexInfo iInfo, Element root, boolean silent) throws Exception {
        // the DOM document is assumed to be root.getOwnerDocument()
        
        String corpusName=(String)root.getOwnerDocument().getFeature("getCorpusName","");
        String docName=root.getOwnerDocument().getDocumentURI();
        // The stored id must equal the document's current time stamp; any difference marks the
        // index as stale.
        if (iInfo.id!=Memory.getMemory().getDocumentTimeStamp(corpusName, docName)){
            if (silent) // don't display modal dialog
                throw new Exception( "Document '"+docName+"' is modified since last indexing!");
            int reply=JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                    "The document '"+docName+"' has been modified since it was indexed (on "+
                    DocumentUtils.normalizeDate( ""+iInfo.id )+") !"+
                "\nThis may cause the searching to return incorrect or incomplete results."+
                "\nIt is strongly recommended this document to be reindexed again.\nContinue without reindexing?",
                "Invalid or Old Index Data",
                JOptionPane.YES_NO_OPTION);
            // Only the Yes answer (0) continues with the stale index.
            if (reply!=0) throw new Exception("Loading index data for document '"+docName+"' cancelled!");
        }

        if (!iInfo.srcDoc.equals(docName))
            throw new Exception( "Documents not match: "+iInfo.srcDoc+" / "+docName );

        for (int i=0;i<iInfo.reps.length;i++)
            connectRepositoryToDOM(iInfo.reps[i], root);
    }

    private static void connectRepositoryToDOM(IndexRepository rep, Element root){
        // nodesPool is parallel to paths: entry i is the node resolved from paths[i], or null.
        rep.nodesPool=new Node[rep.paths.length];

        for (int i=0;i<rep.paths.length;i++)
            rep.nodesPool[i]=getNodeForPath(rep.paths[i], root);
    }


    /**
     * path[0] is skipped because root stands for it. The other entries are 1-based child indexes.
     * A negative last entry -(k+1) picks attribute k, so -1 is attribute 0 and -3 is attribute 2.
     * Only the last step may land on a non-element node; a missing node gives null.
     */
    private static Node getNodeForPath(int[] path, Element root){
        if (path==null) return null;
        Node temp=root;
        for (int i=1;i<path.length;i++){
            if ((i==path.length-1)&&(path[i]<0))
                return temp.getAttributes().item(-(path[i]+1));
            temp=temp.getChildNodes().item(path[i]-1);
            if ((temp==null)||(temp.getNodeType()!=Node.ELEMENT_NODE)&&(i<path.length-1)) return null;
        }
        return temp;
    }



    /**  Removes the index file with the specified name together with all
     *  its repository files.
     */
    public static void removeIndexFiles(String delFile){
        // The callers pass the document's data file; its name without folder and extension is
        // the base of the index files, so ".../data/foo.xml" gives "foo".
        String fileBase=new File(delFile).getName();
        if (fileBase.lastIndexOf('.')>0) fileBase=fileBase.substring(0, fileBase.lastIndexOf('.'));
        File mainFile=new File(ClarkRuntime.getWorkPath()+"/data/index/"+
            fileBase+".ind");
        if (!mainFile.exists()) return;
      try{
        mainFile.delete();

        // delete all associated repository files
        for (int i=0;i<15;i++){
            File subFile=new File(ClarkRuntime.getWorkPath()+"/data/index/"+
                fileBase+"$"+i+".ind");

            if (!subFile.exists()) return;
            subFile.delete();
        }
      }catch(Exception eee){}
    }

}
