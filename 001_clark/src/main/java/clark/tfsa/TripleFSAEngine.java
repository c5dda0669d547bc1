package clark.tfsa;

import clark.fa.MatrixEx;
import clark.fa.StringEnhancer;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.AbstractWordExecutor;
import clark.fa.execute.SegmentRec;
import clark.fa.execute.StateComposition;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

/**
 * This class implements the execution of three connected
 * finite state automata (FAs): body, left context and right context.
 */
public class TripleFSAEngine{
    
    /** Indicate how to match the triple FSAs;
     * even values match the left context first, odd values the right context;
     * 2 and 3 select long or short context matching by prefBool / sufBool.
     */
    private int matchMode;
    
    /** Indicate how the body is matched against the word. */
    private int matchB;
    
    /** Direction flags used when executing the prefix (left context) FA
     * and the suffix (right context) FA.
     */
    private boolean prefBool, sufBool;
    
    /** an array to store three FAs. */
    private MatrixEx[] root;
    
    /** After the body has been matched, this flag indicates if the left context
     * is consumed first.
     */
    private boolean leftIsFirst;
    
    /** Direction flag used when executing the body FA. */
    private boolean bodyBool;
    
    /** This flag indicates if we should iterate every return point to
     * find the longest context.
     */
    private boolean longContext;

    /** The following flag indicates that we should not iterate every return
     * point to find the longest context; we do it greedy.
     */
    private boolean shortContext;

    /** the word to be matched.*/
    private AbstractWord[] word;

    /** the start point of this piece of word.*/
    private int beg;
    
    /** the length of the word.*/
    private int length;

    /** This flag indicates if we should record all combinations out of the
     * backtracking sections. By default it is false.
     */
    private boolean enableBacktrackRecording = false;
    
    /** A vector of segment records of "multiple-option" body matchings. */
    private Vector backtrackSegments = null;

    /** the start position of the word.*/
    int start;

    public static final StringEnhancer se = new TagAndTokenStringEnhancer();

    /** Construct a TripleFSAEngine Object.
     * @param root_ an array of three FAs, body = 0, left context = 1, right context = 2.
     */
    public TripleFSAEngine(int matchMode_, int matchB_, boolean prefBool_, boolean sufBool_, MatrixEx[] root_){
        
        resetValue(matchMode_, matchB_, prefBool_, sufBool_, root_);
    }
    
    /**Reset the values*/
    public void resetValue(int matchMode_, int matchB_, boolean prefBool_, boolean sufBool_, MatrixEx[] root_){
        
        matchMode = matchMode_;
        matchB = matchB_;
        prefBool = prefBool_;
        sufBool = sufBool_;
        
        root = root_;
        
        bodyBool = ((matchB == 0) || (matchB == 3));
        leftIsFirst = ((matchMode % 2) == 0);
        
        longContext = (((matchMode == 2) && prefBool) || ((matchMode == 3) && sufBool));
        
        shortContext = (((matchMode == 2) && !prefBool) || ((matchMode == 3) && !sufBool));
    }
    
    /**This is the core function. it takes a piece of word and try to map it to a string
     * representing the underline combined entity.
     */
    public String tripleMatch(AbstractWord[] word_, int start_, int beg_, int length_, int[] matches){
    	
    	beg = beg_-1;
    	length = length_;
        word = word_;
        start = start_;
        
        boolean isstart = true;
        
        Hashtable variables = new Hashtable();
        LinkedList states = new LinkedList();
        
        MatrixEx current = (MatrixEx)root[0].reproduceRoot();
        
        StateComposition comp = new StateComposition(
        		root[0].getFA(), start, root[0].getState(),variables, 0);
        states.add(comp);
        
        while(states.size() != 0){
        
            comp = (StateComposition)states.getLast();
			if (comp.index == word.length && matchB == 2)
				return null;
            
            /* At the very beginning, on a variable state, or when all
             * matches are kept (matchB == 2), the body FA is executed;
             * otherwise the last state is dropped.
             */
			if (isstart || comp.isVariable || matchB == 2) {
                comp = AbstractWordExecutor.execute(word, /*prune*/true, /*foreward*/bodyBool, 
                        /*move_past_first*/!isstart, /*partial_word*/false, /*add_on_fail*/false,
                        /*all_matches*/matchB == 3, states,
                		beg_ , length);
                if(comp != null){
					if (matchB == 2)
						states.add(comp);
				} else{
                	if(states.size() > 0)
                	    states.removeLast();
                	continue;
                }
            } else{
                states.removeLast();
			}
			isstart = false;

			current.setState(comp.state);
			String retOb = current.getReturnObject().toString();
			String returnOb = null;
			Hashtable resVariables = new Hashtable();
            if(leftIsFirst){
				returnOb = matchLeftContext(comp, retOb, new LinkedList(),
						resVariables);
            } else{
				returnOb = matchRightContext(comp, retOb, states,
						resVariables);
            }
			variables = prepareVariable(resVariables);
            if(returnOb != null) {
				if (enableBacktrackRecording) {
					recordBacktrackSegment(start, comp.index, expandVariables(
							variables, returnOb));
				} else {
					matches[0] = comp.index;
					return expandVariables(variables, returnOb);
				}
            }
        }
        return null;
    }
    
    private Hashtable prepareVariable(Hashtable variables)
    {
    		int i = -1;
    		boolean bMatch = false;
    		Character chName = null;
    		StringBuffer sbValue = null;
    		Hashtable htNew = new Hashtable();
    		
    		Enumeration en = variables.keys();
    		while(en.hasMoreElements())
    		{
    			chName = (Character)en.nextElement();
    			bMatch = ((Boolean)root[0].getFA().getHTVarMatch().get(chName)).booleanValue();
    			sbValue = (StringBuffer)variables.get(chName);
    			if(!bMatch)
    			{
    				i = sbValue.indexOf("\u000f");
    				htNew.put(chName, sbValue.substring(0, i));
    				continue;
    			}
    			
    			i = sbValue.lastIndexOf("\u000f");
    			sbValue = filter(sbValue.substring(0, i));
    			htNew.put(chName, sbValue);
    		}
    		return htNew;
    }
    
    private StringBuffer filter(String s)
    {
    	StringBuffer sbResult = new StringBuffer();
    	for(int i=0; i<s.length(); i++)
    	{
    		char chCurrent = s.charAt(i);
    		if ((chCurrent!='\u000b') && (chCurrent!='\u000f'))
    		{
    			sbResult.append(chCurrent);
    		}
    	}

    	return sbResult;
    }
    public String matchLeftContext(StateComposition compb, String retOb, 
			LinkedList states, Hashtable resVariables){
        
        // try to match left context.
        boolean isstart = true;
        Hashtable variables = compb.variables;
        
        MatrixEx current = (MatrixEx)root[1].reproduce();
        current.setState(current.canMove(retOb,
				'\u0003', '\u0006'));
        StateComposition comp = new StateComposition(current.getFA(), start - 1,
				current.getState(), variables, 1);
        states.add(comp);
        
        while(states.size() != 0){
            
            comp = (StateComposition)states.getLast();
            if(comp.place != 1)
                break;
            
            // longContext is true if longest_match and align prefix.
            if(isstart || shortContext || comp.isVariable){
                comp = AbstractWordExecutor.execute(word, /*prune*/false, /*foreward*/prefBool, 
						/*move_past_first*/!isstart, /*partial_word*/true,/*add_on_fail*/true,
						/*all_matches*/longContext, states, beg,length);
                if(comp == null)
                    return null;
				if (shortContext)
					states.add(comp);
            } else{
                states.removeLast();
			}
			isstart = false;

			variables.clear();
			variables.putAll(comp.variables);
            
            current.setFA(root[1].getFA());
            current.setState(comp.state);
            String contRetOb = current.getReturnObject().toString();

            // after matching left context, we should start consuming the right context.
            current.setFA(root[2].getFA());
            current.setState(current.canMove(contRetOb,
					'\u0003', '\u0006'));
            
            states.add(new StateComposition(current.getFA(), compb.index, 
					current.getState(), variables, 2));
            comp = AbstractWordExecutor.execute(word, /*prune*/true, /*foreward*/sufBool,
					/*move_past_first*/false, /*partial_word*/true, /*add_on_fail*/true,
					/*all_matches*/false, states, beg, length);
            if(comp != null){
                current.setState(comp.state);
                resVariables.putAll(comp.variables);
				return (String) current.getReturnObject();
            }
            // Backtrack over the remaining right context states until one matches.
            while((comp == null) && (states.size() != 0)){
                
                StateComposition oldcomp = (StateComposition)states.getLast();
                if(oldcomp.place != 2)
                    break;
				comp = AbstractWordExecutor.execute(word, /*prune*/true, /*foreward*/sufBool,
						/*move_past_first*/false, /*partial_word*/true,/*add_on_fail*/true,
						/*all_matches*/false, states, beg - 1,length);
                if(comp != null){
                    current.setState(comp.state);
                    resVariables.putAll(comp.variables);
					return (String) current.getReturnObject();
                }
            }
        }

        return null;
    }
    
    
    public String matchRightContext(StateComposition compb, String retOb, 
			LinkedList states, Hashtable resVariables){
        
        boolean isstart = true;
        Hashtable variables = compb.variables;
        
         // try to match right context.
        MatrixEx current = (MatrixEx)root[2].reproduce();
        current.setState(
			root[2].canMove(retOb, '\u0003', '\u0006'));
        
        StateComposition comp = new StateComposition(current.getFA(), compb.index, 
				current.getState(), variables, 2);
        states.add(comp);
        
        while(states.size() != 0){
            
            comp = (StateComposition)states.getLast();
			if (comp.place != 2)
				break;

			if (isstart || comp.isVariable || shortContext) {
				comp = AbstractWordExecutor.execute(word, /*prune*/true, /*foreward*/sufBool, 
						/*move_past_first*/!isstart, /*partial_word*/true,/*add_on_fail*/true,
						/*all_matches*/longContext, states, beg, length);
                if(comp != null) {
					if (shortContext)
						states.add(comp);
				} else{
                    return null;
                }
			} else {
                states.removeLast();
			}
			isstart = false;

			variables.clear();
			variables.putAll(comp.variables);
            
            current.setFA(root[2].getFA());
            current.setState(comp.state);
            String contRetOb = current.getReturnObject().toString();
            
             // after matching right context, we should shift to the left context.
            current.setFA(root[1].getFA());
            current.setState(current.canMove(contRetOb,
					'\u0003', '\u0006'));
            
            states.add(new StateComposition(current.getFA(),
					start - 1, current.getState(), variables, 1));
            comp = AbstractWordExecutor.execute(word, /*prune*/false, /*foreward*/prefBool,
					/*move_past_first*/false, /*partial_word*/true, /*add_on_fail*/true,
					/*all_matches*/false, states, beg,length);
            if(comp != null){
                current.setState(comp.state);
                resVariables.putAll(comp.variables);
				return (String) current.getReturnObject();
            }
            
            while((comp == null) && (states.size() != 0)){
            
                StateComposition oldcomp = (StateComposition)states.getLast();
                if(oldcomp.place != 1)
                    break;
				comp = AbstractWordExecutor.execute(word, /*prune*/false, /*foreward*/prefBool,
						/*move_past_first*/false, /*partial_word*/true,/*add_on_fail*/true,
						/*all_matches*/false, states, beg,length);
                if(comp != null){
                    current.setState(comp.state);
                    resVariables.putAll(comp.variables);
					return (String) current.getReturnObject();
                }
            }
        }
        return null;
    }

    private static String expandVariables(Hashtable variables, String str) {
        StringBuffer res = new StringBuffer(str.length() + 3);
        int i = 0;
        int find = str.indexOf('&', i);
        while (find != -1) {
            if (find > 0 && str.charAt(find - 1) == '^') {
                find = str.indexOf('&', find + 1);
                continue;
            }
            if (find + 1 == str.length()) break;
            res.append(str.substring(i, find));
            Object val = variables
					.get(new Character(str.charAt(find + 1)));
            if (val != null)
                res.append(val);
            i = find + 2;
            find = str.indexOf('&', i);
        }
        res.append(str.substring(i));
        return res.toString();
    }

    public void enableBacktrackRecording() {
        enableBacktrackRecording = true;
        backtrackSegments = new Vector();
    }
    
    public boolean isBacktrackRecording() { return enableBacktrackRecording; }

    private void recordBacktrackSegment(int start, int end, String markup) {
		SegmentRec rec = new SegmentRec(start, end, markup);
		int pos = 0;
		for (int i = 0; i < backtrackSegments.size(); i++) {
			if (((SegmentRec) backtrackSegments.get(i)).start > start) {
				backtrackSegments.add(i, rec);
				return;
			}	
		}
		backtrackSegments.add(rec);
    }

    public int produceCombinations(){
        if(backtrackSegments.size() == 0)
			return 0;

        
        Stack container = new Stack();
        Vector allRecords = new Vector();

        Vector firstRec = new Vector();
        firstRec.add(backtrackSegments.firstElement());
        container.add(firstRec);
        allRecords.add(firstRec);

        int max = ((SegmentRec) backtrackSegments.firstElement()).end;
        //we check if all can be stacked onto
        for (int i = 1; i < backtrackSegments.size(); i++) {
            SegmentRec rec = (SegmentRec) backtrackSegments.get(i);

            if (rec.start >= max) break; // no string included, no backstep possible
            Vector nextRec = new Vector();
            nextRec.add(rec);
            container.add(nextRec);
            allRecords.add(nextRec);
            max = Math.min(max, rec.end);
        }

        while (container.size() > 0) {
            Vector current = (Vector) container.pop();
            SegmentRec lastRec = (SegmentRec) current.lastElement();
            max = -1;  // smallest end among the next candidate segments
        
            Vector toBeAdded = new Vector();

            for (int i = 0; i < backtrackSegments.size(); i++) {
                SegmentRec rec = (SegmentRec) backtrackSegments.get(i);
                if (rec.start >= lastRec.end) {
                    if (max == -1) max = rec.end;
                    else if (rec.start >= max) 
						break;
                    toBeAdded.add(rec);
                    max = Math.min(max, rec.end);
                }
            }
            if (toBeAdded.size() > 0) {
                //do the add onto
                for (int i = 1; i < toBeAdded.size(); i++) {
                    Vector clone = (Vector) current.clone();
                    clone.add(toBeAdded.get(i));
                    container.push(clone);
                    allRecords.add(clone);
                }
                current.add(toBeAdded.firstElement());
                container.push(current);
            }
        }
        backtrackSegments = allRecords;
        return allRecords.size();
    }

    public Vector getBacktrackSegments() { 


        int i;
        for (i = 0; i < backtrackSegments.size(); i++) {
            Vector data = (Vector) backtrackSegments.get(i);
            SegmentRec newData[] = new SegmentRec[data.size()];
            for (int k = 0; k < newData.length; k++)
                newData[k] = (SegmentRec) data.get(k);
            backtrackSegments.setElementAt(newData, i);
        }
        return backtrackSegments; 
    }
}
