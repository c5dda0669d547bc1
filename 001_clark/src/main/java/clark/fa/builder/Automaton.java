package clark.fa.builder;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

/**
 * Interface that defines the behaviour to be found in a finite state automaton.<br>
 */

public interface Automaton
{     
    /**
     * States are identified by plain int ids throughout this interface, and every method taking a
     * state refers to one of these ids.
     */
    public int getRootState();
    public void setRootState(int rootState);
    
    public int getArcsCount(int state);
    public char[] getArcs(int state);
    
    public int[] getNextStates(int state);
    /**
     * This overload returns an array for one state and symbol, so the contract allows several
     * target states per symbol. The single-int getNext is the form for callers expecting at most
     * one.
     */
    public int[] getNextStates(int currentState, char symbol);
    public int getNext(int state, char symbol);

    public int canMove(int state, char symbol);
    public int canMove(int lftState, char lftSymbol, char rgtSymbol);
    public int canMove(int state, String symbols);
    public int canMove(int lftState, String lftSymbols, char rgtSymbol);
    
    
    public void addTransition(int lftState, char symbol, int rgtState);
    
    public void removeTransition(int lftState, char symbol, int rgtState);

    public void removeTransition(int lftState, char symbol);

    /**
     * Unlike the other removal overloads, this one reports a boolean result to the caller.
     */
    public boolean removeTransition(int lftState, int rgtState);

    public void removeAllTransitions(int state, char symbol);

    public int createState();
    
    public void removeState(int state);

    public void removeStates(Set s);

    public int cloneState(int state);

    public boolean isFinal(int state);
    public void setFinal(int state, boolean flag);
    
    public Object getReturnObject(int state);
    /**
     * Both setReturnObject and clearReturnObject hand back an Object, so callers can capture the
     * value tied to the state.
     */
    public Object setReturnObject(int state, Object ro);
    public Object clearReturnObject(int state);
    
    public int[] adoptFDA(Automaton fda);
    public Set getFinalStates();
    public Set getNonFinalStates();

    public boolean existsState(int stateId);



    /**
     * this code is for implements variables in the states
     */

    /**
     * put a hash to a state
     */
    public void put(int state, Hashtable hash);

    public boolean isVarState(int state);

    /**
     * get the hash associated with the state
     */
     public Hashtable get(int state);

    /**
     * remove the hash associated the a state
     */
     public void remove(int idState) ;

    /**
     * get the hash that contains the variable
     */
    public Hashtable getVarHash();

     /**
      * The int array parameter has the same type that adoptFDA returns.
      */
     public void adoptHashVar(Automaton fda,int[] sortMap);

    public void adoptState(LinkedList sources,int symbol,boolean isFinal,int[] sortMap,Hashtable idStates,LinkedList tk);

    public void setReturnObjectInAVL(int id, Object ro);

    public Hashtable getVariables();

    public byte getStatusVar(int state, String var);

    public Hashtable getHTVarMatch();
    public void setHTVarMatch(Hashtable htvm);


    public Set getBeginVar(int i);

}
