/*
 * Builds a finite automaton over characters on top of AbstractAutomaton and stores it. Regular
 * expressions are compiled by preprocessing, building a grammar tree, optimising negation and
 * constructing the automaton; the resulting end states become final, with optional return objects.
 * Besides the transitions kept by the superclass, it holds per-state variable information in
 * htVarSet, a table of negation flags in htVarMatch, and an optional AVL tree that maps state
 * numbers to return objects. adoptState merges one state into others by copying arcs, final status
 * and variable information, then deletes it; the list constructor uses it to join several automata
 * at one root. printInFile and loadFromFile write and read the extra tables in the same order,
 * then hand the rest to the superclass.
 */
package clark.fa;

import clark.fa.builder.Automaton;
import clark.fa.builder.BuildAutomat;
import clark.fa.builder.BuildGrammarTree;
import clark.fa.builder.BuildGrammarTreeANTLR;
import clark.fa.builder.GrammarTreeNode;
import clark.fa.builder.OptimizeGrammarTree;
import clark.fa.builder.PreProcess;
import clark.fa.builder.avl.AVLMatrix;
import clark.fa.builder.minimizeFSA.MinimDetermFSA;
import clark.tfsa.GrammarException;
import clark.tfsa.TFSAAutomatLoader;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class represents a FDA.
 * This FDA works only with character alphabet.
 * You can have additionaly tables like tokens automatons. 
 * The FDA operates with a strings instead of an elements like 
 * in object version.
 * The root of the FDA is created automatically.
 */
public class CharFDA extends AbstractAutomaton implements Serializable{

	//VARIABLE SYMBOLS AND CONSTANS 1BYTE 
	//(NOTE!!!) Strings are not allowed as variables names.
	//The variables names reserv deeper as char level.
	public static final char ELEMENT_PRESUF      		 = 1;
	public static final char TOKEN_CATEGORY_PRESUF       = 2;
	public static final char TOKEN_VALUE_PRESUF   		 = 3;

	public static final char SKIP_KEY_ARC_SYMBOL 	     = 4;
	public static final char BORDER_ARC_SYMBOL           = 5;
	public static final char ANY_ARC_SYMBOL              = 6;

	public static final char ELEMENT_START_END 	         = 7;

	public static final char TOKENIZER_CATEGORY_PRESUF = 10;

	public static final char SEPARATOR_VAR_VALUE        = 11;
	public static final char VAR_VALUE                  = 15;
	public static final char VAR_NEGATE_VALUE           = 14;
	
	public static final char FIRST_VISIBLE_CHAR         = 8;
	
	public static final char WILDCARD_ANY      = '%';
	public static final char WILDCARD_QUESTION = '@';
	public static final char WILDCARD_PLUS     = '#';
	
	//skip and prefix
	public static final char SYMBOL_SKIP_SYMBOL         = '^';
	public static final char SYMBOL_PREFIX_VARAIBLE     = '&';
	
	
	/*
	 * This hashtable contains the variables info.
	 * Key=Integer (state number); Value=Hashtable (their variables). 
	 * The structure of second hashtable:
	 * key=String (Variable Name); value=Object[] structure
	 * Object[] - Structure
	 * 1. position - Byte flags (lowest bit set: the variable begins in this state)
	 * 2. position - HashSet structure
	 */
	private Hashtable htVarSet = new Hashtable();
	
	//this tree contains objects returned by roots
	public AVLMatrix avlTree=null;

	//this hashtable contains key=value0/1 pairs.
	// This information is for negative variables,
	// that needs to check signs.
	public Hashtable htVarMatch=new Hashtable();
	
	/**
	 * Both factories differ only in the reverse flag handed to AbstractAutomaton: false here, true
	 * in createDualAutomation.
	 */
	public static Automaton createAutomation(){
		return new CharFDA(false);
	}
	public static Automaton createDualAutomation(){
		return new CharFDA(true);
	}
	
	private CharFDA(){
		this(false);
	}
	private CharFDA(boolean reverse){
		super(reverse);
	}

	/**
	 * Copies the variable table of each state of old into this automaton under the renumbered
	 * state idConvert[oldState], so idConvert must cover every state key in old. Each entry gets a
	 * new array and a cloned HashSet, so later changes to one automaton's sets do not reach the
	 * other.
	 */
	public void adoptHashVar(Automaton old, int[] idConvert){
		Hashtable htOld=old.getVarHash();
		Enumeration en=htOld.keys();
		while(en.hasMoreElements()){
			Integer intCurrent=(Integer)en.nextElement();
			Hashtable htNew=new Hashtable();
			Hashtable htIn=(Hashtable)htOld.get(intCurrent);
			Enumeration enumIn=htIn.keys();
			while(enumIn.hasMoreElements()){
				String strNameVar=(String)enumIn.nextElement();
				Object obj[]=(Object[])htIn.get(strNameVar);
				Object objNew[]={new Byte(((Byte)obj[0])),
								 ((HashSet)obj[1]).clone()};
				htNew.put(strNameVar,objNew);
			}
			put(idConvert[intCurrent.intValue()],htNew);
		}
	}
	
	
	
	/**
	 * Merges state into every state in llAdoptState. Each adopter gets all of state's outgoing
	 * transitions and has arcs that lead back into state redirected to it. It also inherits final
	 * status and, when updateVarInfo is set, variable information. If state is listed in
	 * llEndsNew, it is replaced there by all the adopters. State and its variable entry are
	 * removed at the end, so callers must not use its number afterwards.
	 */
	public void adoptState(LinkedList llAdoptState,int state, 
						   boolean updateVarInfo, 
						   int[] upcount,
						   Hashtable table,
						   LinkedList llEndsNew){
		if(llEndsNew.contains(new Integer(state))){
			llEndsNew.remove(new Integer(state));
			llEndsNew.addAll(llAdoptState);
		}

		for(int s=0;s<llAdoptState.size();s++){
			Integer intCurrent=(Integer)llAdoptState.get(s);
			int adoptState=intCurrent.intValue();
			char chArcs[]=getArcs(state);
			HashSet set=new HashSet();
			for(int i=0;i<chArcs.length;i++){
				// getArcs may list one character several times when it has several targets; the
				// set handles each character once, and getNextStates then copies every target for
				// it.
				if(set.contains(new Character(chArcs[i]))) continue;
				else set.add(new Character(chArcs[i]));
				int states[]=getNextStates(state,chArcs[i]);
				for(int p=0;p<states.length;p++)
					addTransition(adoptState,chArcs[i],states[p]);
			}
			// Only states reachable from state are searched for arcs into state, for example loops
			// that return to it.
			updateRootArcs(adoptState, state);
		
			// A null table skips final-state handling entirely, so the adopter is not made final
			// even when state was final.
			if(table!=null) updateFinal(adoptState,state,table,upcount);
			if(updateVarInfo){
				Hashtable htAdopt=get(adoptState);
				Hashtable htState=get(state);
				// When the adopter has no variable table, state's table is moved over whole rather
				// than copied. A later adopter in the same loop then finds no table for state and
				// gets none.
				if(htAdopt==null){
					if(htState!=null){
						Object obj=htVarSet.remove(new Integer(state));
						htVarSet.put(new Integer(adoptState),obj);
					}
				}
				else if(htState!=null)
					uniteVarInfo(htAdopt,htState);
				
			}
		}
		htVarSet.remove(new Integer(state));
		removeState(state);
	}
	
	/**
	 * Makes adoptState final when state is final, then lets MinimDetermFSA.processRM reconcile the
	 * entries in table and the counters in upcount. Any exception there is printed to standard
	 * error and ignored, so the merge goes on.
	 */
	private void updateFinal(int adoptState, int state, 
	Hashtable table, 
	int[] upcount ){
		if(!isFinal(state)) return;
		setFinal(adoptState,true);
		//update the root in table
		try{
			MinimDetermFSA.processRM(adoptState,state,this,this,table,upcount,null);
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Breadth-first walk starting at state: removeFirst takes the oldest queued state, and
	 * hsVisited expands each state once, so cycles end the walk. getNext gives one target per arc
	 * character, and any arc whose target is state is moved to adoptState.
	 */
	private void updateRootArcs(int adoptState, int state){
		LinkedList llStack=new LinkedList();
		HashSet hsVisited=new HashSet();
		llStack.add(new Integer(state));
		while(!llStack.isEmpty()){
			Integer intCurrent=(Integer)llStack.removeFirst();
			if(hsVisited.contains(intCurrent)) continue;
			hsVisited.add(intCurrent);
			char chArcs[]=getArcs(intCurrent.intValue());
			for(int i=0;i<chArcs.length;i++){
				int next=getNext(intCurrent,chArcs[i]);
				if(next==state){
					removeTransition(intCurrent.intValue(),chArcs[i],state);
					addTransition(intCurrent,chArcs[i],adoptState);
				}
				else 
					llStack.add(new Integer(next));
			}
		}
		
		
	}

    /**
     * Copies every variable entry of htState into htAdopt with a fresh array and a cloned set; a
     * name present in both ends up with state's entry, replacing the adopter's.
     */
    private void uniteVarInfo(Hashtable htAdopt, Hashtable htState){
	Enumeration en=htState.keys();
	while(en.hasMoreElements()){
		String strNameVar=(String)en.nextElement();
		Object obj[]=(Object[])htState.get(strNameVar);
		Object objNew[]={new Byte(((Byte)obj[0])),
						 ((HashSet)obj[1]).clone()};
		htAdopt.put(strNameVar,objNew);
	}
}
		


	public void put(int intState,Hashtable htValue){
		htVarSet.put(new Integer(intState),htValue);
	}
	public boolean isVarState(int intState){
		return htVarSet.containsKey(new Integer(intState));
	}
		
	public Hashtable get(int intState){
		return (Hashtable)htVarSet.get(new Integer(intState));
	}
	public void remove(int intStates){
		htVarSet.remove(new Integer(intStates));
	}	
	public Hashtable getVarHash(){
		return htVarSet;
	}

	/**
	 * When an AVL tree exists, the return object comes from the tree, keyed by state number,
	 * instead of from the superclass; the state must then be stored in the tree.
	 */
	public Object getReturnObject(int state){
		if(avlTree==null) return super.getReturnObject(state);
		return getObject(avlTree, state);
	}

	/**
	 * Goes left when the node's value is greater than the wanted state and right when it is
	 * smaller, as in a binary search tree ordered by state number.
	 */
	private Object getObject(AVLMatrix avlTree, int value){
		if(avlTree.getValue()==value)
			return avlTree.getObject();
		if(avlTree.getValue()>value)
			return getObject(avlTree.getLeft(),value);
		return getObject(avlTree.getRight(),value);
	}
	//TODO what to do when we have 1 or null objects
	public void setReturnObjectInAVL(int intNew, Object retO){
		// The superclass keeps the state's own number as its return object, while the real object
		// goes into the AVL tree, which is created on first use and inserted into afterwards.
		setReturnObject(intNew,new Integer(intNew));
		if(avlTree==null)
			avlTree=new AVLMatrix(intNew,0,retO);
		else
			AVLMatrix.insert(avlTree,intNew,retO);
	}


	 public Hashtable getVariables() {
        return null;
    }


	/**
	 * Constructor for class CharFDA. In this case the string should contains
	 * only Unicode literals
	 * @param regExpr Regular Expression String
	 */
	public CharFDA(String regExpr, StringEnhancer se, boolean allowAnyArc) throws Exception{
		this();
		// An empty expression only marks the root final; the root has no arcs yet, so the
		// automaton accepts just the empty word.
		if(regExpr.length()==0){
			setFinal(getRootState(),true);
			return;
		}
		//old state
		int intStart=getRootState();
		int []intOld={intStart};
		
		// End states returned by constructAutomat become final, but no return object is set on
		// them.
		String newString = PreProcess.ppcs(regExpr, null);
		GrammarTreeNode treeRoot= BuildGrammarTree.constructGrammarTree(newString,null,se,allowAnyArc,false,(byte)0);
		treeRoot = OptimizeGrammarTree.optUnarNormNegation(treeRoot,false);
		LinkedList llEnds=BuildAutomat.constructAutomat(treeRoot,this,intOld,null,null,allowAnyArc,null,null,null);

		
		//update final states
		Iterator iter=llEnds.iterator();
		while(iter.hasNext())
			setFinal(((Integer)iter.next()).intValue(),true);
	}


	public CharFDA(String regExpr, Object returnO, StringEnhancer se, boolean reverse) throws Exception{
		this();
		// buildRE creates a fresh start state, and that state replaces the root made by the
		// no-argument constructor.
		setRootState(buildRE(this,regExpr,returnO,se,reverse,null,null, null));
	}

	/**
	 * Parses with the ANTLR-based builder and passes buildTable on, unlike the constructors, which
	 * use BuildGrammarTree without a table.
	 */
	public static GrammarTreeNode createParseTree(String regExpr, StringEnhancer se, boolean reverse,
												  Hashtable buildTable) throws Exception {
		return BuildGrammarTreeANTLR.constructGrammarTree(regExpr, buildTable, se,
														  true, reverse,(byte)1);
	}

	/**
	 * Builds the regular expression into the given automaton and returns
	 * the newly created start state.
	 * @param regExpr Regular Expression String
	 */
	public static int buildRE(Automaton autRoot, String regExpr, Object returnO, StringEnhancer se, boolean reverse,
							  Hashtable buildTable, Hashtable htVarAutomat, Hashtable htVarOpposite) throws Exception{
		GrammarTreeNode treeRoot= createParseTree(regExpr, se, reverse, buildTable);
		return buildRE(autRoot, treeRoot, returnO, buildTable, htVarAutomat, htVarOpposite);
	}

	/**
	 * Adds the tree as a new branch: a fresh state is created in autRoot, the automaton is built
	 * from it, and its end states become final with returnO. The fresh state is returned and
	 * autRoot's root is not set here, so several expressions can be built into one automaton, each
	 * with its own start state.
	 */
	public static int buildRE(Automaton autRoot, GrammarTreeNode treeRoot, Object returnO, Hashtable buildTable,
							  Hashtable htVarAutomat, Hashtable htVarOpposite) throws Exception {
		//old state
		int intStart=autRoot.createState();
		int []intOld={intStart};
								
		treeRoot = OptimizeGrammarTree.optUnarNormNegation(treeRoot,false);
		LinkedList llEnds=BuildAutomat.constructAutomat(treeRoot,autRoot,intOld,buildTable,
														htVarAutomat,true,htVarOpposite,null,null);

		updateFinallState(autRoot,llEnds,returnO);
		return intStart;
	}


	/**
	 *
	 * @param cat can be null
	 * @param value has to be non null
	 * @param primitive
	 * @param complex
	 * @param se
     * @throws Exception
     */
	public CharFDA(String cat, String value, HashMap<String,Integer> primitive, Hashtable complex, StringEnhancer se)
			throws Exception{
		this();
		int intStart=getRootState();
		int []intOld={intStart};
		
		LinkedList llEnds=new LinkedList();
				
		// Unlike the other constructors, this one passes the primitive and complex tables to
		// constructAutomat; final states return cat.
		String newString = PreProcess.ppcs(value,null);
		GrammarTreeNode treeRoot= BuildGrammarTree.constructGrammarTree(newString,null,se,true,false,(byte)0);
		treeRoot = OptimizeGrammarTree.optUnarNormNegation(treeRoot,false);
		llEnds=BuildAutomat.constructAutomat(treeRoot,this,intOld,null,null,true,
											 null,primitive,complex);

		updateFinallState(this,llEnds,cat);
	}
	
	/**
	 * Builds all expressions from the same root into one automaton, in which each end state is
	 * final and carries rets[i]. That automaton is then determinized into a new automaton and
	 * minimized. regs and rets are matched by index, so rets needs at least regs.length entries.
	 */
	public static CharFDA buildFDAIndexes(Object[] regs,Object[] rets, StringEnhancer se, boolean reverse)
												throws Exception{
		
		Automaton aut=CharFDA.createAutomation();
		int []intOld={aut.getRootState()};

		// upcount[0] holds the number of expressions and is passed to the determinization.
		int upcount[]=CharFDAUtils.initCounter();
		upcount[0]=regs.length;
		
		LinkedList llEnds=null;
		
		for(int i=0;i<regs.length;i++){
			// Each expression starts again at the root instead of where the previous one ended.
			intOld[0]=aut.getRootState();
			try{
				String newString = PreProcess.ppcs((String)regs[i],null);
				GrammarTreeNode treeRoot= BuildGrammarTree.constructGrammarTree(newString,null,se,true,reverse,(byte)0);
				treeRoot = OptimizeGrammarTree.optUnarNormNegation(treeRoot,false);
				llEnds=BuildAutomat.constructAutomat(treeRoot,aut,intOld,null,
						new Hashtable(),false,null,null,null);
		
				for(ListIterator iter=llEnds.listIterator();
									iter.hasNext();){
					int intFinal=((Integer)iter.next()).intValue();
					aut.setFinal(intFinal,true);
					aut.setReturnObject(intFinal,rets[i]);
				}
			}catch(Exception ex){
				// Any failure is rethrown as a GrammarException carrying the index of the failing
				// expression, for example 2 for regs[2].
				throw new GrammarException(ex.getMessage(),i,-1);
			}
		}
		Automaton autNew=CharFDA.createAutomation();
		int states[]=MinimDetermFSA.determinize(aut,autNew,null,false,upcount,null);
		Automaton main=MinimDetermFSA.minimize(states,autNew, false);
		
		return (CharFDA)main;
	}
	
	/**
	 * Adopt the given FDAs to this FDA, that the resulting FDA 
	 * accepts all transaction words from 
	 * (this FDA U 1 FDA U 2 FDA U ...)
	 *  
	 * @param fdas LinkedList
	 */
	public CharFDA(LinkedList fdas) throws Exception {
		// Each automaton is first copied into this one, with idConvert mapping its old state
		// numbers to the new ones. Its copied root is then merged into this root by adoptState, so
		// the union shares one start state.
		this();
		int intRoot=getRootState();
		for(Iterator iter=fdas.iterator();iter.hasNext();){
			Automaton autTemp=(Automaton)iter.next();
			int []idConvert=adoptFDA(autTemp);
			LinkedList llAdopt=new LinkedList();
			llAdopt.add(new Integer(intRoot));
			Hashtable htTable=new Hashtable();
			adoptState(llAdopt,idConvert[autTemp.getRootState()],false,new int[]{99},htTable,new LinkedList());
			// Any entry left in htTable after a merge makes the constructor throw, stopping at the
			// first automaton for which that happens.
			if(htTable.size()>0)
				throw new Exception("Ambiguous categories!");
		}
	}
	
	
	/**
	 * Marks every listed end state final and gives each the same return object.
	 */
	private static void updateFinallState(Automaton fdaRoot,LinkedList llEnds,Object oReturn){
		for(int i=0;i<llEnds.size();i++){
			fdaRoot.setFinal(((Integer)llEnds.get(i)).intValue(),true);
			fdaRoot.setReturnObject(((Integer)llEnds.get(i)).intValue(),oReturn);
		}
	}
	
	

	/**
	 * A state without a variable table yields an empty set, not null.
	 */
	public Set getBeginVar(int state) {
		Integer intState=new Integer(state);
		HashSet setResult=new HashSet();
		Hashtable htVarName=(Hashtable)htVarSet.get(intState);
		if(htVarName==null) return setResult;
		Enumeration en=htVarName.keys();
		while(en.hasMoreElements()){
			Object objKey=en.nextElement();
			Object objMas[]=(Object[])htVarName.get(objKey);
			if((((Byte)objMas[0]).byteValue()&1)>0)
				setResult.add(objKey);
		}
		return setResult;
	}
	
	/**
	 * Returns the stored flag byte, or 8 when the state has no table or the name is absent, so
	 * callers cannot tell those two cases apart.
	 */
	public byte getStatusVar(int state, String strName) {
		Integer intState=new Integer(state);
		Hashtable htVarName=(Hashtable)htVarSet.get(intState);
		if(htVarName==null) return 8;
		if(htVarName.containsKey(strName)){
			Object []objMas=(Object[])htVarName.get(strName);
			return ((Byte)objMas[0]).byteValue();
		}
		return 8;
	}
	public Hashtable getHTVarMatch(){
		return htVarMatch;
	}
	public void setHTVarMatch(Hashtable newTable){
		htVarMatch=newTable;
	}

	
	/*
	 * print the automaton to the given StringBuffer
	 */
	public void printInFile(StringBuffer out){
		// The output holds a line "C", the var-match line, the AVL line, the var-set count and one
		// line per state, followed by whatever the superclass writes.
		out.append('C');
		out.append('\n');
		printVarMatch(out);
		// printAVLMatrix leaves a '|' after each pair. It is dropped here so that the line ends
		// with a state number, which convertStringtoAVL needs in order to stop. With no tree the
		// line is empty.
		if(printAVLMatrix(out,avlTree))
			out.deleteCharAt(out.length()-1);
		out.append('\n');
		printVarSet(out);
		super.printInFile(out);
	}
	
	/**
	 * print the Variable Information into the StringBuffer
	 *
	 */
	private void printVarSet(StringBuffer out){
		// A state 3 with variable "x", flag 1 and set {a} prints the count line "1" followed by
		// "3|x|1|a".
		int size=htVarSet.size();
		out.append(size);
		out.append('\n');
		for(Iterator iter=htVarSet.keySet().iterator();iter.hasNext();){
			Integer key=(Integer)iter.next();
			out.append(key.toString());
			out.append('|');
			printVarOposite(key,out);
		}
	}
	
	private void printVarOposite(Integer key,StringBuffer out){
		Hashtable htOposite=(Hashtable)htVarSet.get(key);
		for(Iterator iter=htOposite.keySet().iterator();iter.hasNext();){
			Object keyOpos=iter.next();
			out.append(keyOpos.toString());
			out.append('|');
			Object objMas[]=(Object[])htOposite.get(keyOpos);
			out.append(objMas[0].toString());
			out.append('|');
			for(Iterator iter1=((HashSet)objMas[1]).iterator();iter1.hasNext();)
				out.append(iter1.next().toString());
			out.append('|');
		}
		// Removes the last '|' of the final entry, so the table of that state is expected to be
		// non-empty.
		out.deleteCharAt(out.length()-1);
		out.append('\n');
	}
	

	
	//print Variable negation info
	private void printVarMatch(StringBuffer out){
		// An empty table still prints an empty line, so the sections that follow stay in place;
		// otherwise the line reads like "k|1|m|0".
		if(htVarMatch.size()==0){ out.append('\n');return;}	
		for(Iterator iter=htVarMatch.keySet().iterator();iter.hasNext();){
			Object key=iter.next();
			Boolean value=(Boolean)htVarMatch.get(key);
			out.append(key.toString());
			out.append('|');
			out.append((value.booleanValue()?'1':'0'));
			out.append('|');
		}
		out.deleteCharAt(out.length()-1);
		out.append('\n');
	}

		//print the return objects of the AVL tree
	private boolean printAVLMatrix(StringBuffer out, AVLMatrix matrix){
		// Writes each node before its children, so reloading inserts the old root first. Nodes
		// whose object is null are not written.
		if(matrix==null) return false;
		if(matrix.getObject()!=null)
			out.append(matrix.getObject().toString()+'|'
				  +Integer.toString(matrix.getValue())+'|');
		if(matrix.getLeft()!=null)	  
			printAVLMatrix(out,matrix.getLeft());
		if(matrix.getRight()!=null)	  
			printAVLMatrix(out,matrix.getRight());
		return true;
	}	
	
	
	/**
	 * The "C" line written by printInFile is not read here, so counter must already point past it;
	 * each getNext call moves counter forward.
	 */
	public void loadFromFile(int counter[], String fileString){
		String line=TFSAAutomatLoader.getNext(counter,fileString);
		loadVarMatch(line);
		line=TFSAAutomatLoader.getNext(counter,fileString);
		// An empty line means no tree was written, and avlTree is left as it is.
		if(line.length()!=0)
			avlTree=convertStringtoAVL(line);
		line=TFSAAutomatLoader.getNext(counter,fileString);

		loadVarSet(line,counter,fileString);
		super.loadFromFile(counter,fileString);
	}
	
	private void loadVarSet(String line, int[] counter, String fileString){
		// "0" means no state had variable information.
		if(line.equals("0")) return;
		int size=Integer.parseInt(line);
		for(int i=0;i<size;i++){
			int[] countL=new int[]{0};
			line=TFSAAutomatLoader.getNext(counter,fileString);
			String state=TFSAAutomatLoader.getNextSep(countL,line);
			Integer intState=new Integer(Integer.parseInt(state));
			Hashtable htTemp=new Hashtable();
			// The line is read as a state number followed by name, flag and characters triples
			// until getNextSep returns null. Each character of the third field becomes one
			// Character in the set, and an empty or missing field gives an empty set.
			while((state=TFSAAutomatLoader.getNextSep(countL,line))!=null){
				String strName=state;
				Byte bFlag=Byte.valueOf(TFSAAutomatLoader.getNextSep(countL,line));
				String strArc=TFSAAutomatLoader.getNextSep(countL,line);	
				HashSet set=new HashSet();
				if((strArc!=null)&&(strArc.length()!=0))
					for(int p=0;p<strArc.length();p++)
						set.add(new Character(strArc.charAt(p)));
				Object obj[]=new Object[2];
				obj[0]=bFlag;
				obj[1]=set;
				htTemp.put(strName,obj);
			}
			htVarSet.put(intState,htTemp);
		}
	}
	
	
	private void loadVarMatch(String line){
		int []countL=new int[]{0};
		String key;
		while((key=TFSAAutomatLoader.getNextSep(countL,line))!=null){
			String value=TFSAAutomatLoader.getNextSep(countL,line);
			Boolean bol;
			// Only the first character of the value decides the flag, '0' giving false and
			// anything else true. Only the first character of the key is used, stored as a
			// Character.
			if(value.charAt(0)=='0'){
				bol=new Boolean(false); 
			}
			else{
				bol=new Boolean(true);
			}
			htVarMatch.put(new Character(key.charAt(0)),bol);
		}
	}
	
	/**
	 * Rebuilds the tree from "object|state|object|state" pairs. Objects that Integer.decode
	 * accepts come back as Integer and all others as String. For example, "5|12|abc|7" gives node
	 * 12 holding Integer 5, then inserts 7 holding "abc". The line must hold at least one full
	 * pair and end with a state number.
	 */
	private AVLMatrix convertStringtoAVL(String line){
		int sep;
		int current=0;
		sep=line.indexOf('|',current);
		
		Object returnObject=line.substring(current,sep);
		try{
			// If decoding fails, the substring is kept as a String.
			returnObject=Integer.decode((String)returnObject);
		}catch(Exception e){
		}
		current=sep+1;
		
		
		sep=line.indexOf('|',current);
		// No further '|' means this number ends the line, so the tree holds only one node.
		if(sep==-1){	
			int value=Integer.parseInt(line.substring(current,line.length()));
			AVLMatrix mat=new AVLMatrix(value, 0, returnObject);
			return mat;
		}
		int value=Integer.parseInt(line.substring(current,sep));
		AVLMatrix mat=new AVLMatrix(value, 0, returnObject);
		current=sep+1;
		
		
		while(true){
			sep=line.indexOf('|',current);
			returnObject=line.substring(current,sep);
			try{
				returnObject=Integer.decode((String)returnObject);
			}catch(Exception e){
			}
			current=sep+1;
			
			
			sep=line.indexOf('|',current);
			if(sep==-1){	
				value=Integer.parseInt(line.substring(current,line.length()));
				AVLMatrix.insert(mat,value, returnObject);
				return mat;
			}
			value=Integer.parseInt(line.substring(current,sep));
			AVLMatrix.insert(mat,value, returnObject);
			current=sep+1;
		}	
	}
}
