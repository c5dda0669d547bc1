package clark.fa.builder.minimizeFSA;

import clark.fa.CharFDA;
import clark.fa.CharFDAUtils;
import clark.fa.builder.Automaton;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

public class MinimDetermFSA {
	
	
	public static int[] determinize (Automaton autForDeterm, Automaton autDeterm, Hashtable htTemp, boolean bAnyArc, int[]upcount, LinkedList listPrioritet)throws Exception{
		CoupleHolder chTemp = null;
		Set setOldStates = new HashSet();
		LinkedList llToDo = new LinkedList();
		LinkedList llDone = new LinkedList();
		
		int intOldRoot = autForDeterm.getRootState();       
		int intRoot = autDeterm.getRootState();
		setOldStates.add(new Integer(intOldRoot));
		llToDo.add(new CoupleHolder(intRoot, setOldStates));
		while (llToDo.size()>0){
			chTemp = (CoupleHolder)llToDo.removeFirst();
			llDone.add(chTemp);
			processCouple(chTemp, autForDeterm, autDeterm, htTemp, upcount, llToDo, llDone, bAnyArc, listPrioritet);
		}
		return prepareForMinimize(llDone); 
	}
	
	private static int[] prepareForMinimize(LinkedList llDone) {
		CoupleHolder chCurrent = null;
		int[] intMAllNewStates = new int[llDone.size()];
		for (int i=0; i<llDone.size(); i++){
			chCurrent = (CoupleHolder)llDone.get(i);
			intMAllNewStates[i] = chCurrent.intNewState;
		}
		return intMAllNewStates; 

	}
	
	private static void processCouple(CoupleHolder chTemp, Automaton autForDeterm, Automaton autDeterm, Hashtable htTemp, int[]upcount, LinkedList llToDo,LinkedList llDone, boolean bAnyArc, LinkedList listPrioritet)throws Exception {
		int intNew = chTemp.intNewState;
		Set setOldStates = chTemp.setOldStates;	
		boolean[] bFlag = {false}; 
		Hashtable htNewChildren = new Hashtable();
		Iterator iter = setOldStates.iterator();
		while (iter.hasNext()){
			int intOld = ((Integer)iter.next()).intValue();
			
			if (autForDeterm.isFinal(intOld)){
				autDeterm.setFinal(intNew, true);
			}	
			
			if (autForDeterm.getReturnObject(intOld)!=null){
				processRM(intNew, intOld, autForDeterm, autDeterm, htTemp, upcount, listPrioritet);
			}
			
			updateVariableState (intNew, intOld, autDeterm, autForDeterm, bFlag);
			
			char[] chArcs = autForDeterm.getArcs(intOld);
			prepareArcs(chArcs, intNew, intOld, autForDeterm, autDeterm, htNewChildren);
		}
		if (bAnyArc){
			chekForANY(autForDeterm, setOldStates, htNewChildren);
		}
		processArcs (intNew, autDeterm, htNewChildren, llToDo, llDone);
	}
	private static void updateVariableState(int intNew, int intOld, Automaton autDeterm, Automaton autForDeterm, boolean[] bFlag) {
		if (!autDeterm.isVarState(intNew)){ 
			if(autForDeterm.isVarState(intOld)){
				Hashtable htTemp = (Hashtable) autForDeterm.get(intOld);
				autDeterm.put(intNew,(Hashtable) htTemp.clone()); 
				if (bFlag[0]){
					markAutStatus(autDeterm.get(intNew));
				}
			} else {
				bFlag[0] = true;
			}
		} else{
			if (autForDeterm.isVarState(intOld)){
				Hashtable htOld = autForDeterm.get(intOld); 
				Hashtable htNew = autDeterm.get(intNew);
				absorbOld(htNew, htOld);
			} else{
				markAutStatus(autDeterm.get(intNew));
			}
		} 
	
	}
	
	// sets flag bit 0x08 in the status byte of every variable entry
	private static void markAutStatus(Hashtable htNew) {
		Enumeration en = htNew.keys();
		while (en.hasMoreElements()){
			Object objKey = en.nextElement();
			Object []objOld = (Object[])htNew.get(objKey);
			htNew.put(objKey, new Object[]{new Byte((byte)(((Byte)objOld[0]).byteValue() | 8)), objOld[1]});
		}
	}
	
	
	private static void absorbOld (Hashtable htNew, Hashtable htOld) {
		HashSet hsArcs = null;
		byte bResult = -1;
		Enumeration en = htOld.keys();
		while (en.hasMoreElements()){
			hsArcs = new HashSet();
			bResult = -1;
			String strKey = (String)en.nextElement(); 
			Object []objOld = (Object[]) (htOld.get(strKey));
			bResult = ((Byte)objOld[0]).byteValue();
			if (objOld[1]!=null){
				hsArcs.addAll((HashSet) objOld[1]);
			} 
			
			if (htNew.containsKey(strKey)){
				Object []objOldNew = (Object[]) (htNew.get(strKey));
				bResult |= ((Byte)objOldNew[0]).byteValue();
				if (objOldNew[1]!=null){
					hsArcs.addAll((HashSet)objOldNew[1]);
				} 
			}
			htNew.put(strKey, new Object[]{new Byte(bResult), hsArcs.clone()});
		}	
	}
	
	
	public static void processRM(int intNew, int intOld, Automaton autForDeterm, Automaton autDeterm, Hashtable htTemp, int[]upcount, LinkedList listPrioritet) throws Exception{
		Object oReturnOld   = null;
		Object oReturnNew   = null;
		LinkedList llOldValue   = new LinkedList();
		LinkedList llNewValue   = new LinkedList();
		
		if (autDeterm.getReturnObject(intNew)==null){
			autDeterm.setReturnObject(intNew, autForDeterm.getReturnObject(intOld));
			
		} else{
			oReturnOld = autForDeterm.getReturnObject(intOld);
			oReturnNew = autDeterm.getReturnObject(intNew);
			if (!oReturnOld.equals(oReturnNew)){
				if (htTemp==null && upcount==null){
					if (listPrioritet==null){
						throw new Exception ("Ambiguous Categories: "+oReturnOld+" and "+oReturnNew);
					} else{
						String strCat = getCorectTokanizeCategory(listPrioritet, (String)oReturnOld, (String)oReturnNew);
						autDeterm.setReturnObject(intNew, strCat);
						return;
					}
				}
				llOldValue = (LinkedList)htTemp.get(oReturnOld);
				llNewValue = (LinkedList)htTemp.get(oReturnNew);
				if (llNewValue==null){
					LinkedList llTemp = new LinkedList();
					if (llOldValue!=null){
						for (int i=0; i<llOldValue.size(); i++){
							if (llOldValue.get(i)!=oReturnNew){
								llTemp.add(llOldValue.get(i));
							}
						}	
					}else{
						llTemp.add(oReturnOld);
					}
					
					llTemp.add(oReturnNew);
					Integer iNtID = new Integer(upcount[0]);
					htTemp.put(iNtID, llTemp);
					autDeterm.setReturnObject(intNew, iNtID);
					upcount[0]++; 
				} else {
					if (llNewValue.indexOf(oReturnOld)==-1){
						llNewValue.add(oReturnOld);
					}
				}	
			}	
		}
	}
	
	
	private static String getCorectTokanizeCategory(LinkedList listPrioritet, String s,String s1) {  
		String strReturn = s;
		Iterator iter = listPrioritet.iterator();
		while (iter.hasNext()){
			HashSet set = (HashSet)iter.next();
			if (set.contains(s)){
				strReturn = s;
			}
			if (set.contains(s1 )){
				strReturn = s1;
			}
		}
		return strReturn;
	}

	private static void prepareArcs(char[] chArcs, int intNew, int intOld, Automaton autForDeterm, Automaton autDeterm, Hashtable htNewChildren) {	
		for (int i=0; i<chArcs.length; i++){
			Set setTheseChild = new HashSet();
			if (htNewChildren.containsKey(new Character(chArcs[i]))){
				setTheseChild = (Set) htNewChildren.get(new Character (chArcs[i]));
			} else{
				setTheseChild = new HashSet();
				htNewChildren.put(new Character(chArcs[i]), setTheseChild);
			}
			int[] intStates = autForDeterm.getNextStates(intOld, chArcs[i]);
			for (int q=0; q<intStates.length; q++){
				setTheseChild.add(new Integer(intStates[q]));
			}
		}
	}
	
	private static void processArcs(int intNew, Automaton autDeterm, Hashtable htNewChildren, LinkedList llToDo, LinkedList llDone) {	
		Enumeration keys = htNewChildren.keys();
		while (keys.hasMoreElements()){
			Character oArc = (Character)keys.nextElement(); 
			Set theseChildren = (Set)htNewChildren.get(oArc);
			int intNext = isDone(llDone, theseChildren);
			if (intNext==-1){
				intNext = isDone(llToDo, theseChildren);
			}
			if (intNext==-1){
				intNext = autDeterm.createState();
				CoupleHolder chCurrent = new CoupleHolder(intNext, theseChildren);
				llToDo.add(chCurrent);
			}
			autDeterm.addTransition(intNew, oArc, intNext);
		} 
	}
	
	// '\u0006' is the ANY arc; its targets are added to every ordinary arc (>= '\b') that its own
	// state has no arc for, as MatrixEx takes the ANY arc only for a char without an arc of its own
	private static void chekForANY(Automaton autForDeterm, Set setOldStates, Hashtable htNewChildren) {
		Iterator iter = setOldStates.iterator();
		while (iter.hasNext()){
			Integer iNtOld = (Integer)iter.next();
			int[] intArcs = autForDeterm.getNextStates(iNtOld.intValue(), '\u0006');
			if (intArcs !=null){
				String ownArcs = new String(autForDeterm.getArcs(iNtOld.intValue()));
				Enumeration keys = htNewChildren.keys();
				while (keys.hasMoreElements()){
					Character key = (Character)keys.nextElement();
					char chCurrent = key.charValue();
					if (chCurrent!='\u0006' && chCurrent >='\b' && ownArcs.indexOf(chCurrent) == -1){
						Set set = (Set)htNewChildren.get(key);
						for (int i=0; i<intArcs.length; i++){
							set.add(new Integer(intArcs[i]));
						}
					}
				}
			}
		}
	}
		


	private static int isDone(LinkedList llWhere, Set setWhat) {
		ListIterator iter = llWhere.listIterator();
		while(iter.hasNext()){
			CoupleHolder chCurrent = (CoupleHolder)iter.next();
			if (chCurrent.setOldStates.containsAll(setWhat) && setWhat.containsAll(chCurrent.setOldStates)){
				return chCurrent.intNewState;
			}
		}
		return -1;
		
	}
	
	public static Automaton minimize (int[]int_States, Automaton autForMinim, boolean bAVL){
		int[] int_IndFindCount = new int[]{-1, -1, 0};
		int intSize = int_States.length;
		int []int_Classes = new int [intSize];
		ClassDescription []cdDescr = new ClassDescription[intSize];
		
		initializClasses(int_States, int_Classes, autForMinim, int_IndFindCount);
		startIteration(int_States, int_Classes, autForMinim, int_IndFindCount, cdDescr);
		return constructAutomat(cdDescr, bAVL);
	}
	
	private static Automaton constructAutomat(ClassDescription[] cdDescr, boolean bAVL) { 
		
		Automaton autResult = CharFDA.createAutomation(); 
		Hashtable hsSaotwet = new Hashtable();
		int intNew = -1;
		int q = cdDescr.length;
		for (int i=0; i<q; i++){
			if(cdDescr[i]!=null){
				if (i==0){
					intNew = 0;
				}
				else{
					intNew = autResult.createState();
				 }
				autResult.setFinal(intNew,  cdDescr[i].isFinal);
				if (cdDescr[i].htVarState!=null){	
					autResult.put(intNew, (Hashtable)cdDescr[i].htVarState.clone());
				}
				if(cdDescr[i].isFinal){
					if (bAVL){
						autResult.setReturnObjectInAVL(intNew, cdDescr[i].retO);
					}else{
						autResult.setReturnObject(intNew, cdDescr[i].retO);
					}
				}
				hsSaotwet.put(new Integer(cdDescr[i].classID), new Integer(intNew)); 
			}
		}
		for (int i=0; i<cdDescr.length; i++){
			if(cdDescr[i]!=null){
				intNew = ((Integer)hsSaotwet.get(new Integer(cdDescr[i].classID))).intValue(); 
				char[] chArcs = cdDescr[i].arcs;
				int[] intClasses = cdDescr[i].classes;
				for (int s=0; s<chArcs.length; s++){
					char chCurrent = chArcs[s]; 
					int intCurrent = intClasses[s];
					int intReal = ((Integer)hsSaotwet.get(new Integer(intCurrent))).intValue(); 
					autResult.addTransition(intNew,chCurrent, intReal);
				}
			}
		}
		
		return autResult;
	}
	
	
	private static void startIteration(int []int_States, int[] int_Classes, Automaton autForMinim, int[] int_IndFindCount, ClassDescription[] cdDescr) {
		int intSize;
		int intClassCount;
		while (true){
			intSize = int_States.length;
			intClassCount = int_IndFindCount[2];
			int[] intClasses = new int[intSize];
			for (int i=0; i<intSize; i++){
				cdDescr[i] = null;
			}
			for (int i=0; i<intSize; i++){
				char[] chArcs = autForMinim.getArcs(int_States[i]);
				int[] int_LocStates = autForMinim.getNextStates(int_States[i]);
				int[] int_CoresClasses = new int[chArcs.length];
				for (int j=0; j<chArcs.length; j++){
					int_CoresClasses[j] = int_Classes[int_LocStates[j]];
				}
				if (cdDescr[int_Classes[i]] == null){
					cdDescr[int_Classes[i]] = new ClassDescription(chArcs, int_CoresClasses, int_Classes[i], int_Classes[i], autForMinim.isFinal(int_States[i]), autForMinim.getReturnObject(int_States[i]),(Hashtable)autForMinim.get(int_States[i]));
					intClasses[i] = int_Classes[i]; 					
				} else{
					if (!cdDescr[int_Classes[i]].theSame(chArcs, int_CoresClasses, int_Classes[i])){
						int j;
						for (j=intClassCount; cdDescr[j] != null && j<intSize; j++){
							if (cdDescr[j].theSame(chArcs, int_CoresClasses, int_Classes[i]) ){
								cdDescr[j].absorbVarState(autForMinim.get(int_States[i]));
								intClasses[i] = cdDescr[j].classID;
							   break;
							}
						} 
						if (cdDescr[j] == null){ 
							cdDescr[j] = new ClassDescription(chArcs, int_CoresClasses, int_IndFindCount[2], int_Classes[i], autForMinim.isFinal(int_States[i]), autForMinim.getReturnObject(int_States[i]), (Hashtable)autForMinim.get(int_States[i] ));
							intClasses[i] = int_IndFindCount[2]++; 
						}
					} else {
						 cdDescr[int_Classes[i]].absorbVarState(autForMinim.get(int_States[i]));
						 intClasses[i] = int_Classes[i];
					}
				}
			} 
			if (CharFDAUtils.theSamePartition(int_Classes, intClasses)){
				return;
			}
			int_Classes = intClasses;
		}  
	}
	
	
	private static void initializClasses(int[] int_states, int[] int_classes , Automaton autForMinim, int[] int_IndFindCount) {
		Hashtable htHash = new Hashtable();
		
		for (int i=0; i<int_states.length; i++){
			if (autForMinim.isFinal(int_states[i])){
				if (autForMinim.getReturnObject(int_states[i])==null){
					if (int_IndFindCount[0]<0){
						int_IndFindCount[0] = int_IndFindCount[2]++;
					}
					int_classes[i] = int_IndFindCount[0];  
				} else{
					Long olObject = (Long)htHash.get(autForMinim.getReturnObject(int_states[i]));
					if (olObject == null){
						olObject = new Long(int_IndFindCount[2]++);
						htHash.put(autForMinim.getReturnObject(int_states[i]), olObject); 
					}
					int_classes[i] = olObject.intValue();
				}
			} else{
				if (int_IndFindCount[1]<0){
					int_IndFindCount[1] = int_IndFindCount[2]++;
				}
				int_classes[i] = int_IndFindCount[1];
			}
		}
	}
	
	
}
