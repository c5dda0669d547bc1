package clark.index;

import clark.fa.Dictionary;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**   This class is used to hold an index build for a set of documents. Note that
 *  this index uses one search tree only, and so all documents are indexed
 *  with a consistent value. The repository addresses of the tokens stored in
 *  this tree correspond to some table created here.
 */
public class MultiDocIndex implements Serializable {
    String locations[][];
    String docList[];
    Dictionary searchTree;
    IndexDefinition idef;

    public MultiDocIndex(IndexDefinition iDef){ idef=iDef; }


    public void addRepository(String docName, IndexRepository ir){
        System.currentTimeMillis();
    }

    /**   Retrieves the location of the stored located token.
     */
    public int getIndex(String toke){
        // With no search tree yet, every lookup answers -1, the same as for an unknown token.
        if (searchTree==null)
            return -1;
        int state=searchTree.getNext( searchTree.getRootState(), toke);
        if (state==-1)
            return -1;
        // A state reached by the walk that is not final holds no stored token, so it also gives
        // -1.
        if (searchTree.isFinal(state))
            return ((Integer)searchTree.getReturnObject(state)).intValue();
        return -1;
    }


    /**
     * Puts doc into the first free slot of the row unless that same doc reference is already
     * there. A full row grows by two slots: one takes doc, and the other stays null for the next
     * call.
     */
    private void addDocInRow(int row, String doc){
        String rec[]=locations[row];
      for (int i=0;i<rec.length;i++)
        if (rec[i]==null){
            rec[i]=doc;
            return;
        } else
            if (rec[i]==doc)
                return; //already contained

      // append new document to the list
      String newRec[]=new String[rec.length+2];
      System.arraycopy(rec,0,newRec,0,rec.length);
      newRec[rec.length]=doc;
      locations[row]=newRec;
    }


    /**  Writes the specified multi-doc index to a file. */
	public static void saveToFile(MultiDocIndex mdi, String outName){
		// Errors are only printed to stderr and not rethrown, so the caller cannot tell whether
		// the file was written.
		try{
		  FileOutputStream outFile=new FileOutputStream(outName);
		  ObjectOutputStream objStrm=new ObjectOutputStream(outFile);

		  objStrm.writeObject( mdi);

		  objStrm.close();
		  outFile.close();
    } catch(Exception ioe){
        ioe.printStackTrace(System.err);
    }
}
}
