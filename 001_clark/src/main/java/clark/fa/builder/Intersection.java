package clark.fa.builder;

import clark.fa.CharFDA;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
* Builds the intersection of two automata.
*/
public class Intersection {

	/**
	* This variable refers to the input automats in the intersection problem
	* In his way, all information stored in these variables will be available
	* for the method used to build the intersection automaton.
	*/
	private static Hashtable htVariableInter=new Hashtable();	
	
	/**
	* The matter of this method is to make intersection between two automata 
	* fdaFirst and fdaSecond and return new automaton that 
	* reperesent the intersection of the two input automata.
	* @param fdaFirst is the first automaton in the intersection problem
	* @param fdaSecond is the second automaton in the intersection problem
	* @return the result automaton is the intersection between 
	* the two input automata fdaFirst and fdaSecond.
	* --- The INTERSECTION ALGORITHMIE  ---
	* The input of the algorithmie is two determinist 
	* faite automata 
	* M1=[Q1,E,D1,S1,F1] , M2=[Q2,E,D2,S2,F2]
	* The output of the algorithmie is determinist automaton
	* M=[Q,E,D,S,F], {L(M)=I(L(M1),L(M2))}
	* 1. To initilaze Aut=[{s = (S1,S2)},E,_delta_,{s},_V_]   
	* /         _delta_=V^2 -> E -> V^2
	* / such that   
	* /        if   d1(s1,e)=s'1     -- example that there is 
	* / correspondence transition between s1 and e to the s'1
	* / and d2(s2,e)=s'2   
	* /        then s1,s2 -- e -> s'1,s'2
	* / _V_ is a set of all variables and Q is the set of states in Aut. 
	* 2. To sprout the root of Aut using crossing two equivalent symbols
	* in the source state s.
	* /
	* /                 (S1,S2)
	* /                 /  |  \
	* /            s1 = d1(S1,e)
	* /            s2 = d2(S2,e)
	* 3. To repeat steps 2 for each variable 
	* s' = (s1,s2) from _V_ until all possible leaves are obtained
	* applying the following conditions
	* as the cites LEAVES(s',e) 
	*     and LEAVES(s') healthy setbacks and one of following condition is applied
	* a. s'=s already been treated (locating healthy way 
	*                                                from the root into s)
	*    then conclude the treatment of this leaves and note it as one 
	*                                   of final leaves in Aut.
	* b. if s' _not belong to_ _V_
	* then s' _belong to_ _V_   
	*    continue the treatment  using the sequentiel steps.
	* c. if s' is healthy leaves
	* then conclude the treatment of this leaves and note it as one 
	* of final leaves in Aut.   
	* d. else s' belong _V_
	* then it is cyclic case must be adjusted explicit _delta_
	*      as follow
	*
	*            _delta_ -> _delta_union_{((pere(s'),s'),e) = (s,e)}
	* Intersection_Algorithmie_END
	*/
	public static Automaton intersection2(Automaton fdaFirst, Automaton fdaSecond)
	{
		// 1.  
		int intFirstRoot = fdaFirst.getRootState();
		int intSecondRoot = fdaSecond.getRootState();
		
		Hashtable htMain = new Hashtable();
		//get the current states
		LinkedList llNext = getNextCouples(fdaFirst, intFirstRoot, 
							    fdaSecond, intSecondRoot,htMain);
		while(!llNext.isEmpty()){
			//get the first elment on the queen
			Long lnCouple = (Long)llNext.removeFirst();
			if(htMain.containsKey(lnCouple))continue;
			LinkedList llNextLittle = getNextCouples(fdaFirst, getFirst(lnCouple), 
							      fdaSecond, getSecond(lnCouple),htMain);
			llNext.addAll(llNextLittle);
		}
		LinkedList llPath=new LinkedList();
		Automaton autNew = CharFDA.createAutomation(); 
		Set setCyclic=new HashSet();
		setCyclic.add(transform(intFirstRoot, intSecondRoot));
		Hashtable htSaotwet=new Hashtable();
		htSaotwet.put(transform(intFirstRoot, intSecondRoot), new Integer(0));
		buildAutomat(transform(intFirstRoot, intSecondRoot),fdaFirst,fdaSecond,htMain,llPath,autNew,setCyclic,htSaotwet);
		htVariableInter.clear();
		return autNew;
	}
	
	
	/**
	* This method is used to building the result automaton
	* in the intersection problem.
	* The matter of this method is to create the new automaton 
	* by building the path of the automaton everytime 
	* when we get new information about the automaton.
	* This method is used recurciel way when it calls again and again 
	* till the automata states that will compose the new automaton
	* are discoverd and then this method is exploited to build them.
	* @param lnKey is the current state in the automaton.
	* @param fdaFirst is the first automaton in the input for intersection problem
	* @param fdaSecond is the second automaton in the input for intersection problem
	* @param htMain is a hashtable that contains information of state lnKey 
	* in both automata fdaFirst and autSecond.
	* @param llPath is the current path of on of automiton's state in the automaton 
	* to be built.
	* @param autNew in the result automaton fpr the intersection algorithm for two automata
	* @param setCyclic is a collection that contains the states id,
	* that represent the cyclic state in the automaton autNew
	* @param htSaotwet is a hashtable that contains information
	* about states ids, in both automata fdaFirst and autSecond,
	* that compose the current state in the result automaton.
	*/
	private static void buildAutomat(Long lnKey, Automaton fdaFirst, 
					   Automaton fdaSecond, Hashtable htMain, 
					   LinkedList llPath, Automaton autNew, Set setCyclic, 
					   Hashtable htSaotwet)
	{
		if(!htMain.containsKey(lnKey))return;
		Hashtable htArcs = (Hashtable) htMain.get(lnKey);
		Enumeration en = htArcs.keys();
		while(en.hasMoreElements()){
			Character ch = (Character) en.nextElement();
			
			Object[] objCell=new Object[2];
			objCell[0]=ch;
			llPath.add(objCell);
			Set set = (Set)htArcs.get(ch);
			Iterator iter = set.iterator();
			while(iter.hasNext()){
				Long lnNext = (Long)iter.next();
				objCell[1]=lnNext;
				if(lnKey.equals(lnNext)){
					//build path
					buildPath(llPath, autNew, htSaotwet, false);	
					continue;
				}
				
				if(fdaFirst.isFinal(getFirst(lnNext)) && fdaSecond.isFinal(getSecond(lnNext))){
					//final set
					buildPath(llPath, autNew, htSaotwet, true);
					if(setCyclic.contains(lnNext)){
						continue;
					}
					setCyclic.add(lnNext);
				}
				else{
					if(setCyclic.contains(lnNext)){
						//build path
						buildPath(llPath, autNew, htSaotwet, false);
						continue;
					}
					setCyclic.add(lnNext);
				}
				buildAutomat(lnNext, fdaFirst, fdaSecond, htMain, llPath, autNew, setCyclic, htSaotwet);
				setCyclic.remove(lnNext);
			}
			llPath.removeLast();
		}
		htMain.remove(lnKey);
	}
	
	
	/**
	* Adds the transitions of the current path to the new automaton.
	*/
	private static void buildPath(LinkedList llPath, Automaton autNew, 
					    Hashtable htSaotwet, 
					    boolean isFinal)
	{
		int intBefor = 0;
		int intNext = -1;
		Iterator iter = llPath.iterator();
		while(iter.hasNext()){
			Object[] objCell = (Object[])iter.next();
			//查看ET是否已经被增加
			Object oState = htSaotwet.get(objCell[1]);
			char chNew = ((Character)objCell[0]).charValue();
			if(oState==null){
				intNext=autNew.createState();
				htSaotwet.put(objCell[1], new Integer(intNext));
				autNew.addTransition(intBefor, chNew, intNext);
				intBefor=intNext;
				updateVariable(autNew, intNext, objCell[1]);
				continue;
			}
			//获取已存在的状态号
			intNext = ((Integer)oState).intValue();
			int[] states = autNew.getNextStates(intBefor, chNew);
			if(states==null){
				autNew.addTransition(intBefor, chNew, intNext);
				intBefor=intNext;
				continue;
			}
			boolean yes=false;
			for(int i=0;i<states.length;i++){
				if(states[i] == intNext)yes=true;
			}
			if(yes){
				intBefor=intNext;
				continue;
			}
			autNew.addTransition(intBefor, chNew, intNext);
			//加变量
			updateVariable(autNew, intNext, objCell[1]);
			intBefor=intNext;
		}
		if(isFinal)
			autNew.setFinal(intNext, true);
	}
	
	/**
	* Copies the variables of both source states onto the given state.
	*/
	private static void updateVariable(Automaton autNew, int intState, Object o){
		Hashtable[] htCurrent=(Hashtable[])htVariableInter.get(o);
		if(htCurrent==null){
		}
		else{
			Hashtable htNew=new Hashtable();
			if(htCurrent[0]!=null)
				htNew.putAll(htCurrent[0]);
			if(htCurrent[1]!=null)
				htNew.putAll(htCurrent[1]);
			autNew.put(intState, htNew);
		}
	}
	
	/**
	 * @param fdaFirst
	 * @param intFirst
	 * @param fdaSecond
	 * @param intSecond
	 * @return The couples with corresponding equal transitions (positive or negative transitions)
	 */
	private static LinkedList getNextCouples(Automaton fdaFirst, int intFirst, 
						      Automaton fdaSecond, int intSecond, 
						      Hashtable htMain)
	{
		char[] chF = null;
		char[] chS = null;
		int[] intF = null;
		int[] intS = null;
		Hashtable htArcKey = new Hashtable();
		LinkedList llNext = new LinkedList();
		HashSet hsVisited = new HashSet();
				
		chF = fdaFirst.getArcs(intFirst);
		chS = fdaSecond.getArcs(intSecond);
		for(int counter = 1; counter<3; counter++){
			for(int i = 0; i<chF.length; i++){
				char chCurrentS, chCurrentF = chCurrentS = chF[i];
				if(!hsVisited.contains(new Character(chCurrentF))){
					hsVisited.add(new Character(chCurrentF));
 					intF = fdaFirst.getNextStates(intFirst, chCurrentF);
 					intS = fdaSecond.getNextStates(intSecond, chCurrentS);
 					if(intS == null){
						chCurrentS = '\u0006';
						intS = fdaSecond.getNextStates(intSecond, chCurrentS);
					}
					if(intS != null){
						HashSet set = getAllCombination(intF, intS, counter);
						llNext.addAll(set);
						htArcKey.put(new Character(chCurrentF), set);
					}
				}
			}
			char[] chTemp = chF;
			chF = chS;
			chS = chTemp;
			Automaton autTemp = fdaFirst;
			fdaFirst = fdaSecond;
			fdaSecond = autTemp;
			int intTemp = intFirst;
			intFirst = intSecond;
			intSecond = intTemp;
		}
		if(htArcKey.size()!=0){
			Hashtable htFirst = fdaFirst.get(intFirst);
			Hashtable htSecond = fdaSecond.get(intSecond);
			if(htFirst!=null || htSecond!= null){
				//add rules
				Hashtable[] htFS = new Hashtable[]{htFirst, htSecond};
				htVariableInter.put(transform(intFirst, intSecond),htFS);
			}
			//添加
			htMain.put(transform(intFirst, intSecond), htArcKey);
		}
		return llNext;
	}
	
	/**
	 * @param intF
	 * @param intS
	 * @param counter
	 * @return Location couples for the positive or negative arcs depending on counter.
	 */
	private static HashSet getAllCombination(int[] intF, 
						   int[] intS, 
						   int counter)
	{
		HashSet set = new HashSet();
		
		if(counter == 2){
			int[] intTemp = intF;
			intF = intS;
			intS = intTemp;
		}
		
		Long lnCouple = null;
		for(int i = 0; i <intF.length; i++){
			int intFirst = intF[i];
			for(int p = 0; p<intS.length; p++){
				lnCouple = transform(intFirst, intS[p]);
				set.add(lnCouple);
			}
		}
		return set;
	}
	
	/**
	 * Tranform two states id to a Long
	 * @param intFirst
	 * @param intSecond
	 * @return The long couple
	 */
	private static Long transform(int intFirst, int intSecond){
		long lon = (long)(intFirst);
		lon = lon<<32|(intSecond & 0xFFFFFFFFL);
		return new Long(lon); 
	}
	
	/**
	 * Get the first state Number
	 * @param lon
	 * @return first state Number
	 */
	private static int getFirst(Long lon){
		return (int)(lon.longValue()>>32);
	}
	
	/**
	 * Get the second state Number
	 * @param lon
	 * @return second state Number
	 */
	private static int getSecond(Long lon){
		return (int)(lon.longValue()&0xFFFFFFFFL);
	}
	
}
