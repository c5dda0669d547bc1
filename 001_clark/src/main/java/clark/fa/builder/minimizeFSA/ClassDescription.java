/*
 * Describes one state during automaton minimization: the labels of its arcs, the class each arc
 * leads to, its new and old class ids, whether it is final, an attached object and an optional
 * variable-state table. theSame checks another state's signature against this one, and
 * absorbVarState merges another table into this state.
 */
package clark.fa.builder.minimizeFSA;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class ClassDescription {
    
    
    public char[] arcs;
    /**
     * Parallel to arcs: classes[i] is the class reached by arcs[i].
     */
    public int[] classes;
    public int classID;
    public int oldID;
    public boolean isFinal;
    public Object retO;
    
     /**
      * Maps a String key to Object[]{Byte flags, HashSet}; the constructor stores a shallow clone
      * of the table.
      */
     public Hashtable htVarState = null;
    
    public ClassDescription(char[] a, int[] cl,
            int id, int oid, boolean fin, Object oo, Hashtable htVS) {
        arcs=a; classes=cl; classID=id;
        oldID = oid;
        isFinal = fin; retO = oo;
        if (htVS != null){
        	htVarState = (Hashtable) htVS.clone();
        }
    }
    
    /**
     * Arc order does not matter: each label in arcs is looked up in a and must map to the same
     * class there.
     */
    public boolean theSame(char[] a, int[] cl, int oid){
        if (oldID != oid) return false;
        if (arcs.length!=a.length) return false;
        for (int i=0; i<arcs.length;i++){
            int j;
            for (j = 0; (j < a.length)&&(arcs[i]!=a[j]); j++);
            if (j >= a.length) return false;
            if (classes[i]!=cl[j]) return false;
        }
        return true;
    }
    
    /**
     * For each key, the flags are ORed and the sets are unioned, so flags 1 and 2 give 3. Fresh
     * copies are stored, so sets from htOld are not shared.
     */
    public void absorbVarState(Hashtable htOld){
    	if (htOld == null) return;
    	if (htVarState == null)
    		htVarState = new Hashtable();
    	HashSet hsArcs = null;
		byte bResult = -1;
		String strKey = null;
		Object objOld[] = null;
		Object objOldNew[] = null;
		for (Enumeration en = htOld.keys(); en.hasMoreElements(); ){
			hsArcs = new HashSet();
			bResult = -1;
			strKey = (String) en.nextElement();
			objOld = (Object[]) htOld.get(strKey);
			bResult = ((Byte) objOld[0]).byteValue();
			if (objOld[1] != null){
				hsArcs = (HashSet) ((HashSet) objOld[1]).clone();
			}
			if (htVarState.containsKey(strKey)){
				objOldNew = (Object[]) htVarState.get(strKey);
				bResult = (byte)(bResult | ((Byte)objOldNew[0]).byteValue());
				if (objOldNew[1] != null){
					hsArcs.addAll((HashSet)objOldNew[1]);
				}
			}
			htVarState.put(strKey, new Object[]{new Byte(bResult), hsArcs.clone()});
		}
    }
}
