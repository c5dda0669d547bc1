/*
 * Keeps named variables in a stack of scopes: generations holds one Vector of Entry per scope,
 * index 0 being the oldest, and currentGeneration is the scope that setVariable writes to. Lookups
 * scan from the newest scope back to the oldest, so a name in a newer scope hides the same name in
 * an older one. A value is computed lazily: evalVariable runs the entry's reference once against a
 * context node and caches the result, and getVariable returns that cache.
 */
package clark.xpath;

import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Environment for variable references.
 */
public class Environment{
    private LinkedList generations;
    private int currentGeneration=0;
    /**
     * One shared instance, created when the class loads; every getEnvironment call returns this
     * same object.
     */
    private static Environment env = new Environment();

    public static Environment getEnvironment(){return env;}

    public Environment(){
        generations = new LinkedList();
        generations.add( new Vector() );
        currentGeneration=0;
    }

    public void reset(){
        if( generations == null ) generations = new LinkedList();
        else generations.clear();
        generations.add(new Vector());
        currentGeneration = 0;
    }

    /**
     * Appends an empty scope and makes it current; with one scope present this returns 1.
     */
    public int createGeneration(){
        generations.add( new Vector() );
        currentGeneration = generations.size() - 1;
        return currentGeneration;
    }

    /**
     * Drops scope ind and every newer one: with scopes 0 to 2, removeGeneration(1) leaves only
     * scope 0 and makes it current.
     */
    public void  removeGeneration(int ind){
        if( ind >= generations.size()) throw new Error("Problem in variable environment!(removeGeneration)");
        while(generations.size()>ind) generations.removeLast();
        currentGeneration = ind - 1;
    }


    /**
     * Returns the cached value, which stays null for a non-atomic entry until evalVariable has run
     * for it.
     */
    public AtomicObject getVariable(String vName) throws ParseException{
        Entry entry = findEntry( vName );
        if( entry == null ) throw new ParseException ("Undefined variable : " + vName);
        return entry.value;
    }

    private Entry findEntry(String name){
        for(int i=generations.size()-1;i>=0;--i){
            Entry entry = findEntryInGeneration( name, (Vector) generations.get(i) );
            if( entry != null ) return entry;
        }
        return null;
    }

    private Entry findEntryInGeneration(String name, Vector generation){
        for(int i=0;i<generation.size();++i){
            Entry entry = (Entry) generation.get(i);
            if(entry.name.equals(name))return entry;
        }
        return null;
    }

    /**
     * Sets(creates) variable with a target.Checks for existence of variable.
     * 
     * @param name
     *            java.lang.String
     * @param target
     *            clark.xpath.GeneralNode
     *  
     */
    public void setVariable(String name, GeneralNode target){
        // Duplicates are only checked in the current scope, so a newer scope may redefine a name
        // and shadow the older entry.
        Vector generation = (Vector) generations.get(currentGeneration);
        if(findEntryInGeneration( name, generation ) != null)
            throw new ParseException("Duplicate variable definition: " + name);
        Entry entry = new Entry(name, target);
        generation.add( entry );
    }

    public void evalVariable(String name, Node context){
        Entry entry = findEntry( name );
        if( entry == null ) throw new ParseException ("Undefined variable : " + name);
        // Evaluates once; later calls keep the first result even when given another context.
        if( entry.value == null )
            entry.value = MainXPath.executeCanonical( entry.reference, context );

    }

    public short getVarType(String name){
        Entry entry = findEntry( name );
        if( entry == null ) throw new ParseException ("Undefined variable : " + name);
        return entry.reference.getReturnType();
    }


    /**
     * Returns string representing this object.
     * @return String
     */
    public String toString(){
        return "Environment:" + generations;
    }

}
