/*
 * A tokenizer defined as an ordered table of category/value rows layered over a parent tokenizer;
 * TokenizerCompiler compiles it into a CharFDA. Table edits (setValueAt, insert, delete, up, down,
 * change) and re-parenting set dirty. save and savecomp store it in Memory and take an undo
 * snapshot with undoint, which undo restores. The parent chain ends at a primitive TokeManager,
 * reached by getPrimitive, and changePar refuses a parent whose chain leads back to this
 * tokenizer.
 */
package clark.tokenizer;

import clark.common.TableHandler;
import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.fa.StringEnhancer;
import clark.memory.Memory;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

public class FSATokenizer implements Tokenizer,Serializable,TableHandler{
  /**
   * Compiled automaton; null until compiled, and reset by changePar, save and savecomp.
   */
  private CharFDA fa;
  private Tokenizer parent;
  private String tname;
  
  /**
   * tcat and tval are parallel, with row i being (tcat[i], tval[i]); every row operation changes
   * both so their sizes stay equal.
   */
  private LinkedList<String> tcat = new LinkedList<String>();
  private LinkedList<String> tval = new LinkedList<String>();
  /**
   * Undo snapshot of the rows and parent; null after clear until undoint runs again.
   */
  private LinkedList<String> ucat;
  private LinkedList<String> uval;
  private Tokenizer  uparent;
  public static final StringEnhancer se = new TokenizerStringEnhancer();
  /**
   * Transient, so a deserialized tokenizer starts as not dirty.
   */
  private transient boolean dirty=false;

  /**
   * Starts with one empty row so the table has a line to edit.
   */
  public FSATokenizer(String name,Tokenizer parent){
    tname=name;
    this.parent = parent;
    tcat.add("");
    tval.add("");
    dirty = true;
  }
  /**
   * Copies the given rows into this tokenizer's own lists; dirty stays false.
   */
  public FSATokenizer(String name,LinkedList<String> tcat,LinkedList<String> tval,Tokenizer parent){
    tname=name;
    this.parent=parent;
    this.tcat.addAll(tcat);
    this.tval.addAll(tval);
  }
  
  public LinkedList<String> getWCat(){
    return tcat;
  }
  
  /*Return the parent's categories followed by the new categories of this tokenizer*/
  public LinkedList<String> getCats(){

      // Appends this tokenizer's categories not already present to the parent's list. For example,
      // parent [A, B] and tcat [B, C] give [A, B, C].
      LinkedList<String> ret = parent.getCats();
      for( Iterator i = tcat.iterator(); i.hasNext();)
      {
        String next = (String)i.next();
       if (ret.indexOf(next)==-1) ret.add(next);
      }
      return ret;


  }
  
  /*Return every category name of this tokenizer only once*/
  public LinkedList<String> getCat(){

      LinkedList<String> ret = new LinkedList<String>();

      for( Iterator i = tcat.iterator(); i.hasNext();)
      {
        String next = (String)i.next();
       if (ret.indexOf(next)==-1) ret.add(next);
      }
      return ret;

  }

  
  public CharFDA getCharFDA() {
    return fa;
  }
  public LinkedList<String> getVal(){
    return tval;
  }
  public int last(){
    return tcat.size()-1;
  }
  public boolean isPrimitive(){
    return false;
  }
  public boolean isDirty(){
    return dirty;
  }
  public boolean isCompiled(){
    return fa!=null;
  }
  /**
   * The parent recurses first, so the list ends up with one set per level, starting at the
   * primitive root and ending with this tokenizer's own set.
   */
  public void getCats(LinkedList lsPriorCat){
    getParent().getCats(lsPriorCat);
   HashSet<String> set  = new HashSet<String>(tcat);
    lsPriorCat.add(set);
  }
  public void setTokenizerName(String name){

    dirty = true;
    tname = name;
  }
  public String getName(){
    return tname;
  }
  /**
   * Walks parents until a primitive one; the cast requires that primitive to be a TokeManager.
   */
  public TokeManager getPrimitive(){
    Tokenizer toke = this;
    while(!toke.isPrimitive()) toke = toke.getParent();
    return (TokeManager)toke;
  }
  public Tokenizer getParent(){
    return parent;
  }
  public void setFA(CharFDA fa_){
    fa=fa_;
  }
  /**
   * True when walking up from toke's parent reaches a tokenizer named like this one before
   * reaching a primitive. For example, with this = T and a candidate P whose parent is T, the walk
   * finds T, so making P the parent would loop. The match is by name.
   */
  boolean cycle(Tokenizer toke){
    if(toke.isPrimitive())
      return false;
    Tokenizer parent = toke.getParent();
    while(!parent.isPrimitive() &&
          !parent.getName().equals(getName()))
          parent = parent.getParent();
    if(parent.isPrimitive())
      return false;
    return true;
  }
  /**
   * On success fa is dropped, so the tokenizer must be compiled again.
   */
  public void changePar(Tokenizer tm){

    if(tm.getName().equals(tname))
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
          "Parent and Child are the same!","Error",JOptionPane.ERROR_MESSAGE);
    else
    if(cycle(tm))
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
          "Tokenizer is not correct. Cycle created!","Error",JOptionPane.ERROR_MESSAGE);
    else{
        parent = tm;

        dirty = true;
        fa = null;
    }
  }
  public void insert(int pos){
    dirty = true;
    tcat.add(pos,"");
    tval.add(pos,"");
  }
  public void delete(int pos){
    dirty = true;
    tcat.remove(pos);
    tval.remove(pos);
  }
  /**
   * Drops the undo snapshot and the automaton, then asks whether to compile. A compile failure is
   * appended to the returned text, not thrown. Declining runs precakToks instead. In both cases
   * the tokenizer is stored in Memory and a fresh snapshot is taken.
   */
  public String save() throws Exception{
	clear();
	fa = null;

	StringBuffer buff = new StringBuffer();
    buff.append("Tokenizer is successfully saved.\n");
    int answer= JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
        "Compile the tokenizer as well?","Compile?",JOptionPane.YES_NO_OPTION);
    if(answer==JOptionPane.YES_OPTION){
    	try {
    	buff.append(TokenizerCompiler.compile(this));
    	}
    	catch(Exception ex)
    	{
    		buff.append("Compilation problem: "+ex.getMessage());
    	}
      
    }
    else {

      TokenizerCompiler.precakToks(this);
      buff.append("Tokenizer is not compiled!\n Also all tokenizers in the hierarchy below it\n" +
              "are not compiled!");
    }
    Memory.getMemory().addTokenizer(tname,this,true);
    dirty = false;
    undoint();
    return buff.toString();
    
  }

  
  
  /**
   * Unlike save, a compile failure is thrown with the text gathered so far. In that case the
   * tokenizer is not stored, and because clear already ran, no undo snapshot remains.
   */
  public String savecomp() throws Exception{

	clear();
	fa = null;

	StringBuffer buff = new StringBuffer();
	buff.append("Tokenizer is successfully saved.\n");
    try 
    {
    	buff.append(TokenizerCompiler.compile(this));    	
        Memory.getMemory().addTokenizer(tname,this,true);
        dirty = false;
    }
    catch(Exception ex)
    {
   	throw new Exception(buff.toString()+ex.getMessage());
      
    }   
      
    undoint();
   return buff.toString();
        
  }
  
  /**
   * Swaps row i with row i-1 in both lists; i must be at least 1.
   */
  public void up(int i){
    String temp = (String)tcat.get(i-1);
    tcat.set(i-1,tcat.get(i));
    tcat.set(i,temp);
    temp = (String)tval.get(i-1);
    tval.set(i-1,tval.get(i));
    tval.set(i,temp);
    dirty = true;
  }
  /**
   * Swaps row i with row i+1; i+1 must be a valid row.
   */
  public void down(int i){
    String temp = (String)tcat.get(i+1);
    tcat.set(i+1,tcat.get(i));
    tcat.set(i,temp);
    temp = (String)tval.get(i+1);
    tval.set(i+1,tval.get(i));
    tval.set(i,temp);
    dirty = true;
  }
  /**
   * Swaps any two rows in both lists.
   */
  public void change(int pos,int pres){
    String w = (String)tval.get(pos);
    tval.set(pos,tval.get(pres));
    tval.set(pres,w);
    w = (String)tcat.get(pos);
    tcat.set(pos,tcat.get(pres));
    tcat.set(pres,w);
    dirty = true;
  }
  public LinkedList<Toke> tokenize(String goal){
    return ApplyTokenizer.tokenizeStart(goal,this,false);
  }
  public LinkedList<Toke> tokenizeNorm(String goal){  
    return ApplyTokenizer.tokenizeStart(goal,this,true);
  }
  /**
   * Copies the current rows and parent; undo restores exactly this state.
   */
  public void undoint() {
    ucat = new LinkedList<String>();
    uval = new LinkedList<String>();
    ucat.addAll(tcat);
    uval.addAll(tval);
    uparent = parent;
  }
  /**
   * Needs a snapshot from undoint taken since the last clear, otherwise addAll on null throws.
   */
  public void undo(){
    tcat = new LinkedList<String>();
    tval = new LinkedList<String>();
    tcat.addAll(ucat);
    tval.addAll(uval);
    parent = uparent;
    dirty = false;
  }
  public void clear(){
    ucat = null;
    uval = null;
    uparent = null;
  }
  /**
   * Column 0 is a category name: testCatName returns '1' when the name is acceptable, otherwise
   * the offending character. Names that are blank after trimming are also rejected. dirty is set
   * even when the edit is rejected. Column 1 stores the value unchecked.
   */
  public void setValueAt(Object aValue, int row, int column) {
    dirty = true;
    String value=(String)aValue;
    switch(column){
      case 0: char ch = TokeManager.testCatName(value);
              if(ch != '1')
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                "Symbol '"+ch+"' not allowed in Category Declaration!","Category Name",JOptionPane.ERROR_MESSAGE);
              else if(value.trim().equals(""))
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "Category name is empty!","Category Name",JOptionPane.ERROR_MESSAGE);
              else {
                tcat.set(row,value);
              }
              break;
      case 1: tval.set(row,value);
              break;
    }
  }
}
