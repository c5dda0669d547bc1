/*
 * Maintains a table of character categories in which row i pairs a category name (tcat), a value
 * spec (tval), the set of character codes parsed from that spec (tatoms) and a default category.
 * Every editing method here changes these four parallel lists together, so one index names one row
 * in all of them. Value specs are comma-separated single values or ranges: tokez splits them,
 * indexOfminus finds each range separator and parseAtomicValue reads each value inside getCatval.
 * tokenize gives each character the category of the first row whose code set contains it, while
 * tokenizeNorm first consults normalizeCategory, which can replace both the character and its
 * category. Edits set dirty; undoint snapshots the table and undo restores it, and save checks for
 * empty names, rebuilds the symbol order string and registers the tokenizer in Memory.
 */
package clark.tokenizer;

import clark.common.TableHandler;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.memory.Memory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

public class TokeManager implements Tokenizer,Serializable,TableHandler
{
	private String tname;
	/**
	 * Every declared code as a char, in row order and then item order; positions in it give the
	 * symbol ranks used by getSymbolCode. Only the second constructor and save rebuild it, so it
	 * does not reflect edits made since then.
	 */
	private StringBuffer allSymbolsForOrder;
	/**
	 * tcat holds each row's category name and tval holds the raw value spec as typed, e.g.
	 * "'a'-'z',95".
	 */
	private LinkedList<String> tcat,	tval;
	/**
	 * Set by every edit and cleared by save and undo; being transient, it reads false on a
	 * deserialized table.
	 */
	private transient boolean dirty=false;
	/**
	 * Parsed code set of each row's value spec; an empty spec gives an empty set.
	 */
	private LinkedList<HashSet<Integer> > tatoms=new LinkedList<HashSet<Integer> >();
	/**
	 * Keyed by the original character; each value is the normalized character followed by a
	 * category name, and a category of a single space means the row's default category is used
	 * instead.
	 */
	private HashMap<Character, String> normalizeCategory;
	/**
	 * Entries name categories by text, so renaming or deleting a category also rewrites the
	 * entries here that match it.
	 */
	private LinkedList<String> defaultCategory; // default category of each row

	/**
	 * Snapshot taken by undoint and restored by undo; being transient, it is null after
	 * deserialization until the next snapshot.
	 */
	transient LinkedList<String> ucat=null, uval=null;
	transient LinkedList<HashSet<Integer> > utatoms=null;
	transient HashMap<Character, String> unormalizeCategory=null;
	transient LinkedList<String> udefaultCategory=null; 


	/**
	 * Starts with one blank row in all four lists and marks the table dirty, so the new table
	 * counts as unsaved.
	 */
	public TokeManager(String name){
		tname=name;
		defaultCategory=new LinkedList<String>();
		tval=new LinkedList<String>();
		tcat=new LinkedList<String>();
		tval.add("");
		tcat.add("");
		defaultCategory.add("");
		allSymbolsForOrder=new StringBuffer();
		normalizeCategory=new HashMap<Character, String>();
		HashSet<Integer> sss = new HashSet<Integer>();
		tatoms.add(sss);
		dirty=true;
	}


	/**
	 * Copies the given lists, so later changes to them do not reach the table. tagvalue needs at
	 * least as many entries as tagname, and any invalid value spec aborts construction with
	 * getCatval's exception. A null map starts an empty normalization table.
	 */
	public TokeManager(String name,LinkedList<String> tagname,LinkedList<String> tagvalue, HashMap<Character,String> map, LinkedList<String> _defaultCategory) throws Exception
	{
		defaultCategory=new LinkedList<String>();
		defaultCategory.addAll(_defaultCategory);
		tname=name;
		tval=new LinkedList<String>();
		tcat=new LinkedList<String>();
		tcat.addAll(tagname);
		tval.addAll(tagvalue);
		for(int i=0;i<tcat.size();i++)
			try{
				tatoms.add(TokeManager.getCatval(tval.get(i)));
			}catch(Exception e){
				throw e;
			}
		if(map==null)
			normalizeCategory=new HashMap<Character, String>();
		else
			normalizeCategory=new HashMap<Character, String>(map);
		generateStringForOrder();
	}

	/**
	 * Returns the first reserved symbol found, checking in the fixed order below, or '1' when none
	 * occurs; for "a_b@c" the '@' test runs first, so '@' is returned.
	 */
	public static char testCatName(String cat){
		if(cat.indexOf('@')!=-1)
			return '@';
		if(cat.indexOf('<')!=-1)
			return '<';
		if(cat.indexOf('>')!=-1)
			return '>';
		if(cat.indexOf('"')!=-1)
			return '"';
		if(cat.indexOf('\'')!=-1)
			return '\'';
		if(cat.indexOf('#')!=-1)
			return '#';
		if(cat.indexOf('$')!=-1)
			return '$';
		if(cat.indexOf('*')!=-1)
			return '*';
		if(cat.indexOf('?')!=-1)
			return '?';
		if(cat.indexOf('+')!=-1)
			return '+';
		if(cat.indexOf('(')!=-1)
			return '(';
		if(cat.indexOf(')')!=-1)
			return ')';
		if(cat.indexOf(',')!=-1)
			return ',';
		if(cat.indexOf('!')!=-1)
			return '!';
		if(cat.indexOf('_')!=-1)
			return '_';
		return '1';
	}

	/**
	 * Column 0 renames a category and any other column replaces a value spec; rejected input only
	 * shows an error dialog and leaves all lists unchanged.
	 */
	public void setValueAt(Object aValue, int row, int column) {
		String value=(String)aValue;
		if(column==0){ // category

			char ch=TokeManager.testCatName(value);
			if(ch!='1')
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Symbol \""+ch+"\" not allowed in Category Declaration!","Category Name",JOptionPane.ERROR_MESSAGE);
			else if(value.trim().equals(""))
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Category name is empty!","Category Name",JOptionPane.ERROR_MESSAGE);
			else{
				String oldValue=(String)tcat.get(row); // update normaliz table and default category table
				// A row that had no name yet gets its new name as its own default; otherwise every
				// row whose default was the old name follows the rename, so renaming "Digit" to
				// "Num" also changes the rows defaulting to "Digit".
				if(oldValue.equals("")){
					defaultCategory.set(row,value);
				}
				else if(!oldValue.equals(value)){
					int i=defaultCategory.indexOf(oldValue);
					while(i!=-1){
						defaultCategory.set(i,value);
						i=defaultCategory.indexOf(oldValue);
					}
				}
				// Normalization entries store category names as text, so entries pointing at the
				// old name are switched to the new one.
				updateNormCategoryDelete(oldValue,value,false);

				tcat.set(row,value);
				dirty=true;
			}
		}else{   // values
			// Clearing a value skips testCor, because an empty spec adds no codes.
			if(value.equals("")){
				tval.set(row,value);
				tatoms.set(row,new HashSet<Integer>());
				dirty=true;
			}
			else{
				try{
					// Checks only the codes the new spec adds; if it throws, tval and tatoms keep
					// their old contents.
					testCor(value,tval.get(row),row);
					tval.set(row,value);
					tatoms.set(row,TokeManager.getCatval(value));
					dirty=true;
				}catch(Exception e){
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,e.getMessage(),"Category Value",JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	public boolean isPrimitive(){
		return true;
	}

	public boolean isCompiled(){
		return true;
	}

	public boolean isDirty(){
		return dirty;
	}

	public void getCats(LinkedList hsCategories) {
	}

	public TokeManager getPrimitive(){
		return this;
	}

	/**
	 * Returns the live list, not a copy; changing it directly bypasses the parallel lists.
	 */
	public LinkedList<String> getSort(){
		return tcat; 
	}

	public LinkedList<String> getWCat(){
		return tcat;
	}
	/**
	 * Distinct category names in first-occurrence order; the indexOf call per element makes this
	 * quadratic in the row count.
	 */
	public LinkedList<String> getCat(){
		LinkedList<String> ret=new LinkedList<String>();
		Iterator<String> it=tcat.iterator();
		while(it.hasNext()){
			String next=it.next();
			if(ret.indexOf(next)==-1) ret.add(next);
		}
		return ret;
	}
	/**
	 * Maps each name to the index of its first row and leaves keys already in table untouched,
	 * while "UNKNOWN" is always set to tcat.size(); rows [Letter, Digit, Letter] give Letter→0,
	 * Digit→1, UNKNOWN→3.
	 */
	public void generateNumbers(HashMap<String, Integer> table)
	{
		for(int i=0;i<tcat.size();i++)
		{
			String next=(String)tcat.get(i);
			if(!table.containsKey(next))
				table.put(next, new Integer(i));
		}
		table.put("UNKNOWN", new Integer(tcat.size()));
	}

	public LinkedList<String> getCats(){
		return getCat();
	}

	public LinkedList<String> getVal(){  
		return tval;
	}

	public HashMap<Character,String> getNormalizeSet(){ 
		return normalizeCategory;
	}

	public Tokenizer getParent(){
		return null;
	}

	public String getName(){ 
		return tname;
	}

	/**
	 * Index of the last row, or -1 for an empty table.
	 */
	public int last(){
		return tcat.size()-1;
	}


	/**
	 * Every name in newOrderList must be in tcat, or get(-1) throws; a repeated name maps to its
	 * first row. All four lists are rebuilt.
	 */
	public void updateOrderCatList(LinkedList<String> newOrderList){
		LinkedList<String> new_tval=new LinkedList<String>();
		LinkedList<String> new_tcat=new LinkedList<String>();
		LinkedList<HashSet<Integer> > new_tatoms=new LinkedList<HashSet<Integer> >();
		LinkedList<String> new_defaultCategory=new LinkedList<String>();
		Iterator<String> i=newOrderList.iterator();
		while(i.hasNext()){
			String cat=i.next();
			int position=tcat.indexOf(cat);
			new_tval.add(tval.get(position));
			new_tcat.add(tcat.get(position));
			new_tatoms.add(tatoms.get(position));
			new_defaultCategory.add(defaultCategory.get(position));
		}
		tcat=new_tcat;
		tval=new_tval;
		tatoms=new_tatoms;
		defaultCategory=new_defaultCategory;
		dirty=true;
	}

	public void updateNorm(int pos){  // editira definicia za normalizaciq na stoinost
		// The row needs both a value and a name before the normalization dialog opens.
		if(((String)tval.get(pos)).equals("")){
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Empty Value!","Category Declaration",JOptionPane.ERROR_MESSAGE);
		}else if(((String)tcat.get(pos)).equals("")){
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Category name is empty!","Category Name",JOptionPane.ERROR_MESSAGE);
		}else{
			try{
				// The dialog sees only this row's codes; dirty is set once setVisible returns,
				// whatever the dialog's result.
				NormalizeManager mod=new NormalizeManager(TokeManager.getCatval((String)tval.get(pos)), normalizeCategory);
				NormalizeDialog dialog=new NormalizeDialog(mod, (String)tcat.get(pos),tcat,(String)defaultCategory.get(pos));
				dialog.setVisible(true);
				dirty=true;
				HashMap<Character, String> ret=dialog.getResult();
				if(ret!=null) // if console was canceled result is null
					normalizeCategory=ret;
				String newDefault=dialog.getDefaultCategory();
				if(newDefault!=null)
					defaultCategory.set(pos,newDefault);
			}catch(Exception e){
				// Any exception from parsing or from the dialog is only printed to standard error.
				System.err.println("Never happen!");
			}
		}
	}

	/**
	 * Swaps row i with the row above it in all four lists; i must be at least 1.
	 */
	public void up(int i){
		String temp=tcat.get(i-1);
		tcat.set(i-1,tcat.get(i));
		tcat.set(i,temp);
		temp=tval.get(i-1);
		tval.set(i-1,tval.get(i));
		tval.set(i,temp);
		HashSet<Integer> objTemp=tatoms.get(i-1);
		tatoms.set(i-1,tatoms.get(i));
		tatoms.set(i,objTemp);
		temp=defaultCategory.get(i-1);
		defaultCategory.set(i-1,(String)defaultCategory.get(i));
		defaultCategory.set(i,temp);
		dirty=true;
	}
	/**
	 * Swaps row i with the row below it; i+1 must be a valid row.
	 */
	public void down(int i){
		String temp=tcat.get(i+1);
		tcat.set(i+1,tcat.get(i));
		tcat.set(i,temp);
		temp=tval.get(i+1);
		tval.set(i+1,tval.get(i));
		tval.set(i,temp);
		HashSet<Integer> objTemp=tatoms.get(i+1);
		tatoms.set(i+1,tatoms.get(i));
		tatoms.set(i,objTemp);
		temp=defaultCategory.get(i+1);
		defaultCategory.set(i+1,defaultCategory.get(i));
		defaultCategory.set(i,temp);
		dirty=true;
	}
	/**
	 * Swaps any two rows in all four lists; when pos equals pres the rows stay as they are, but
	 * the table is still marked dirty.
	 */
	public void change(int pos,int pres){
		String temp=tval.get(pos);
		tval.set(pos,tval.get(pres));
		tval.set(pres,temp);
		temp=tcat.get(pos);
		tcat.set(pos,tcat.get(pres));
		tcat.set(pres,temp);
		HashSet<Integer> objTemp=tatoms.get(pos);
		tatoms.set(pos,tatoms.get(pres));
		tatoms.set(pres,objTemp);
		temp=defaultCategory.get(pos);
		defaultCategory.set(pos,defaultCategory.get(pres));
		defaultCategory.set(pres,temp);
		dirty=true;
	}
	/**
	 * Copies the lists and the map, but the code sets inside tatoms are shared with the live
	 * table; within this class a row's set is replaced and never modified in place.
	 */
	public void undoint(){ 
		udefaultCategory=new LinkedList<String>(defaultCategory);
		ucat=new LinkedList<String>(tcat);
		uval=new LinkedList<String>(tval);
		utatoms=new LinkedList<HashSet<Integer> >(tatoms);
		unormalizeCategory=new HashMap<Character, String>(normalizeCategory);
	}
	/**
	 * undoint must have run first, since copying a null snapshot throws NullPointerException;
	 * restoring marks the table clean.
	 */
	public void undo(){
		defaultCategory=new LinkedList<String>(udefaultCategory);
		tcat=new LinkedList<String>(ucat);
		tval=new LinkedList<String>(uval);
		tatoms=new LinkedList<HashSet<Integer> >(utatoms);
		normalizeCategory=new HashMap<Character, String>(unormalizeCategory);
		dirty=false;
	}
	public void setTokenizerName(String name){
		tname=name;
		dirty=true;
	}
	/**
	 * Drops the snapshot; undo then fails until undoint runs again.
	 */
	public void clear(){
		ucat=null;
		uval=null;
		utatoms=null;
		unormalizeCategory=null;
		udefaultCategory=null;
	}

	/**
	 * Returns an error message for the first empty name, or an empty string when every row is
	 * named.
	 */
	private String testcat(){
		for(int i=0;i<tcat.size();i++){
			if( ((String)tcat.get(i)).equals(""))
				return "Empty Category Declaration!";
		}
		return "";
	}
	/**
	 * The order string is rebuilt before the tokenizer is registered, so the registered object
	 * ranks symbols from the current values. The snapshot taken last makes the saved state the new
	 * undo point.
	 */
	public String save() throws Exception{
		String str=testcat();
		if(str.length()==0){
			clear();
			generateStringForOrder();
			Memory.getMemory().addTokenizer(tname,this,true);
			dirty=false;
			undoint();
			return "Tokenizer is successfully saved.\n";
		}else{
			throw new Exception("Tokenizer is not saved!\n"+str);
		}
	}
	public String savecomp() throws Exception{ 
		return save();
	}
	/**
	 * Adds a blank row at pos in all four lists; save refuses the table until that row is named.
	 */
	public void insert(int pos){
		tcat.add(pos,"");
		tval.add(pos,"");
		tatoms.add(pos, new HashSet<Integer>());
		defaultCategory.add(pos,"");
		dirty=true;
	}
	public void delete(int pos){
		// The category is removed without a prompt only when its own row is the single row
		// defaulting to it; otherwise the user must confirm, and cancelling returns before
		// anything changes.
		String removeCat=(String)tcat.get(pos);
		if(pos==defaultCategory.indexOf(removeCat) && pos==defaultCategory.lastIndexOf(removeCat)){ // not used in DefaultCategory list
			defaultCategory.remove(pos);
			tcat.remove(pos);
		}else{ // category is the default category of other rows
			int choice=JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,"Wnimanie trie se kategoria koiato se izpolzwa w Default categoria na druga kategoria da prodalja li te stanat smeneni?","Runtime Settings",JOptionPane.OK_CANCEL_OPTION);
			if(choice!=JOptionPane.OK_OPTION)
				return;
			defaultCategory.remove(pos);
			tcat.remove(pos);
			// tcat and defaultCategory were shortened together, so their indices still match; each
			// row that defaulted to the removed name now defaults to its own name.
			int where=defaultCategory.indexOf(removeCat);
			while(where!=-1){
				defaultCategory.set(where,tcat.get(where));
				where=defaultCategory.indexOf(removeCat);
			}
		}
		// Entries pointing at the removed category are dropped when they map a character to
		// itself; the others are kept with the space category, so lookups fall back to the default
		// category.
		updateNormCategoryDelete(removeCat,null,true);
		dirty=true;
		tval.remove(pos);
		// Normalization entries keyed by any code of the removed row are deleted as well.
		HashSet<Integer> forDelete=tatoms.remove(pos);
		Iterator<Integer> i=forDelete.iterator();
		while(i.hasNext()){
			normalizeCategory.remove(new Character( (char)((Integer)i.next()).intValue() ));
		}
	}
	/**
	 * Rank of c in the order string, found through TreeLayoutManager.indexOf.
	 */
	public int getSymbolCode(char c){
		return TreeLayoutManager.indexOf(allSymbolsForOrder,String.valueOf(c));
	}
	/**
	 * Ranks the normalized form of c, so characters normalized to the same symbol share a rank.
	 */
	public int getSymbolNormCode(char c){
		Integer cc= getNormCode(new Integer(c));
		return TreeLayoutManager.indexOf(allSymbolsForOrder,String.valueOf((char)cc.intValue()));
	}

	/**
	 * Only the codes the new spec adds beyond the row's old spec are checked against every row, so
	 * a row can keep its own codes; changing "'a'-'c'" to "'a'-'d'" checks only 'd'.
	 */
	private void testCor(String newValue,String oldValue,int row) throws Exception{
		HashSet<Integer> newSet=TokeManager.getCatval(newValue);
		HashSet<Integer> oldSet=TokeManager.getCatval(oldValue);
		Iterator<Integer> i=newSet.iterator();

		while( i.hasNext() ){
			Integer t=i.next();
			if(!oldSet.contains(t)){
				for(int p=0;p<tatoms.size();p++){
					HashSet<Integer> oneOfAll = tatoms.get(p);
					if(oneOfAll.contains(t))
						throw new Exception("Value '"+(char)t.intValue()+"'"+" already used!");
				}
			}
		}
	}
	/**
	 * Parses a value spec into codes: "'a'-'c',48" gives 97, 98, 99 and 48. Ranges may run high to
	 * low, so "'c'-'a'" gives the same set. A code declared twice in one spec throws, and so does
	 * an empty item such as the one in "48,,49".
	 */
	public static HashSet<Integer> getCatval(String str) throws Exception{
		HashSet<Integer> temp=new HashSet<Integer>();
		if(str.equals(""))
			return temp;
		Iterator<String> ta=TokeManager.tokez(str,',').iterator();
		while(ta.hasNext()){
			String s=ta.next();
			if(s.length()==0)
				throw new Exception("Empty Value!");
			int i=TokeManager.indexOfminus(s);
			if(i==-1){
				int val=parseAtomicValue(s.trim()); 
				if(temp.contains(val))
					throw new Exception("Repeated Value Declaration ("+s+")!");
				temp.add(val);
			}else{
				String s1=s.substring(0,i).trim();
				String s2=s.substring(i+1).trim();
				int val1=parseAtomicValue(s1.trim());
				int val2=parseAtomicValue(s2.trim());
				if(val1>val2){
					int tmp=val2;
					val2=val1;
					val1=tmp;
				}
				for(int j=val1;j<=val2;j++){
					if(temp.contains(j))
						throw new Exception("Repeated Value Declaration ("+"'"+ (char)(j)+"'"+" - code "+j+")!");
					temp.add(j);
				}
			}
		}
		return temp;
	}
	/**
	 * Finds the minus that separates a range, or returns -1 for a single value. A quoted minus is
	 * not a separator, so "'-'" gives -1, "'-'-'z'" gives 3 and "'a'-'-'" gives length-4, which is
	 * 3. Any other item splits at its first minus.
	 */
	public static int indexOfminus(String s){
		if(s.equals("'-'")){
			return -1;
		}
		if(s.equals("\"-\"")){
			return -1;
		}

		if(s.startsWith("'-'-")){
			return 3;
		}
		if(s.startsWith("\"-\"-")){
			return 3;
		}
		if(s.endsWith("-'-'")){
			return s.length()-4;
		}
		if(s.endsWith("-\"-\"")){
			return s.length()-4;
		}

		return s.indexOf('-');
	}

	private static int parseAtomicValue(String s) throws Exception 
	{
		if((s.charAt(0)=='\'' && s.charAt(s.length()-1)=='\'') || (s.charAt(0)=='"' && s.charAt(s.length()-1)=='"') ){
			if(s.length()!=3)
				throw new Exception("Invalid Value "+s+" - single character expected !");
			return Integer.valueOf(s.charAt(1));
		}
		try{
			// charCode in unicode hex 
			if( s.startsWith("\\u") && s.length()>2)
			{
				s=s.substring(2);
				return Integer.valueOf(s,16); //hex value
			} 
			else
				return Integer.valueOf(s);  //decimal value
		}catch(NumberFormatException e){
			throw new Exception("Invalid Value '"+s+"' - numeric value expected!");
		}
	}

	// splits str at ch, except where ch appears quoted as a value
	public static LinkedList<String> tokez(String str,char ch){
		LinkedList<String> temp=new LinkedList<String>();
		if(str.equals(""))
			return temp;
		int i=0,last=0,ot=0;
		while(true){
			i=str.indexOf(ch,ot);
			if(i==-1){
				temp.add(str.substring(last,str.length()));
				break;
			}
			else if(ot==last){
				// On the first search in a piece, the comma is kept when the piece is a quoted
				// comma such as "','" or when it ends a range such as "'a'-','". The exclusion
				// stops "'-','x'" from being read as a range, so it splits into "'-'" and "'x'".
				if(	   (i-last==1 && i+2<=str.length() && str.substring(i-1,i+2).equals("\""+ch+"\"")) || (i-last==1 && i+2<=str.length() && str.substring(i-1,i+2).equals("'"+ch+"'")) || (i-last>2 && i+2<=str.length() && str.substring(i-2,i+2).equals("-'"+ch+"'") && !str.substring(last,i).equals("'-'")) || (i-last>2 && i+2<=str.length() && str.substring(i-2,i+2).equals("-\""+ch+"\"") && !str.substring(last,i).equals("\"-\""))   ){
					ot=i+1;
				}else{
					String t=str.substring(last,i);
					temp.add(t);
					last=i+1;
					ot=i+1;
				}
			}
			else{
				// A later search happens only after a quoted comma opened the piece, so only a
				// quoted comma closing a range is kept, as in "','-','". A piece ending in "-'-'"
				// is a range up to a quoted minus, so the comma after it separates.
				if(	   (i-last>4 && i+2<=str.length() &&      str.substring(i-2,i+2).equals("-'"+ch+"'") && !str.substring(i-4,i).equals("-'-'") ) || (i-last>4 && i+2<=str.length() &&      str.substring(i-2,i+2).equals("-\""+ch+"\"") && !str.substring(i-4,i).equals("-\"-\"") )   ){
					ot=i+1;
				}else{
					String t=str.substring(last,i);
					temp.add(t);
					last=i+1;
					ot=i+1;
				}
			}
		}
		return temp;
	}

	/**
	 * One token per char, with the category of the first row whose codes contain it; where rows
	 * overlap, the earlier row wins.
	 */
	public LinkedList<Toke> tokenize(String str) {
		LinkedList<Toke> temp=new LinkedList<Toke>();
		for(int i=0;i<str.length();i++)
			temp.add(obr(new Integer(str.charAt(i)),str.charAt(i)) );
		return temp;
	}

	/**
	 * One token per char, carrying the normalized category, the normalized character and the
	 * original character.
	 */
	public LinkedList<Toke> tokenizeNorm(String str) {
		LinkedList<Toke> temp=new LinkedList<Toke>();
		for(int i=0;i<str.length();i++)
			temp.add(obrNorm(str.charAt(i)) );
		return temp;
	}

	private Toke obr(Integer symbol,char ch){
		// is symbol contained in tatoms ???
		for(int i=0;i<tcat.size();i++){
			HashSet<Integer> oneOfAll = tatoms.get(i);
			if(oneOfAll.contains(symbol))
				return new Toke((String)tcat.get(i),""+ch);
		}
		return new Toke(Toke.UNKNOWN,""+ch);
	}

	/**
	 * Same first-match lookup as tokenize, returning only the category name.
	 */
	public String getTCat(Integer symbol){
		// is symbol contained in tatoms ???
		for(int i=0;i<tcat.size();i++){
			HashSet<Integer> oneOfAll = tatoms.get(i);
			if(oneOfAll.contains(symbol))
				return (String)tcat.get(i);
		}
		return Toke.UNKNOWN;
	}

	/**
	 * Changes are collected during the loop and applied afterwards, because changing the map while
	 * iterating its key set would throw ConcurrentModificationException. Rename mode repoints
	 * entries at newCategory. Delete mode removes self-mappings and gives the other entries the
	 * space category, so 'A'→"aLower" becomes "a ".
	 */
	private void updateNormCategoryDelete(String oldCategory,String newCategory,boolean delete){
		HashMap<Character, String> storege=new HashMap<Character, String>();
		LinkedList<Character> forDelete=new LinkedList<Character>();
		Iterator<Character> i=normalizeCategory.keySet().iterator();
		while(i.hasNext()){
			Character ch=i.next();
			String one=(String)normalizeCategory.get(ch);
			if(one.substring(1).equals(oldCategory)){
				if(delete){
					if(one.charAt(0)==ch.charValue())
						forDelete.add(ch);
					else
						storege.put(ch,one.charAt(0)+" ");
				}else{
					storege.put(ch,one.charAt(0)+newCategory);
				}
			}
		}
		if(delete)
			for(int p=0;p<forDelete.size();p++)
			normalizeCategory.remove(forDelete.get(p));
		normalizeCategory.putAll(storege);
		dirty=true;
	}


	/**
	 * na needs at least one element and receives the normalized character. A mapped symbol uses
	 * its stored category, or, when that is the space category, the default of the first row
	 * containing the original symbol. An unmapped symbol keeps its own character and gets its
	 * row's default category, not the row name, so 'B' in a row named Upper with default Letter
	 * gives "Letter".
	 */
	public String getNCat(Integer symbol,char[] na){
		Object normSymbolCategory=normalizeCategory.get(new Character((char)symbol.intValue()));
		if(normSymbolCategory!=null){
			na[0]=((String)normSymbolCategory).charAt(0);
			String normCategory=((String)normSymbolCategory).substring(1);
			if(normCategory.equals(" ")){
				for(int i=0;i<tcat.size();i++){  // return first match !!!
					HashSet<Integer> oneOfAll = tatoms.get(i);
					if(oneOfAll.contains(symbol))
						return (String)defaultCategory.get(i);
				}
				return Toke.UNKNOWN;
			}else
				return normCategory;
		}else{
			na[0]=(char)symbol.intValue();
			for(int i=0;i<tcat.size();i++){
				HashSet<Integer> oneOfAll = tatoms.get(i);
				if(oneOfAll.contains(symbol))
					return (String)defaultCategory.get(i);
			}
			return Toke.UNKNOWN;
		}
	}

	/**
	 * Code of the normalized character, or the symbol unchanged when it has no entry.
	 */
	public Integer getNormCode(Integer symbol){
		Object normSymbolCategory=normalizeCategory.get(new Character((char)symbol.intValue()));
		if(normSymbolCategory!=null){
			char ch=((String)normSymbolCategory).charAt(0);
			return new Integer(ch);
		}else
			return symbol;
	}

	private Toke obrNorm(char ch){
		char[] na=new char[1];
		String normCategory=getNCat(new Integer(ch),na);
		Integer normCode= getNormCode(new Integer(ch));
		return new Toke(normCategory,""+(char)normCode.intValue(),""+ch);
	}


	/**
	 * Appends every code of every row in row and item order, with ranges expanded low to high, so
	 * "'c'-'a'" followed by "48" yields "abc0"; the (char) cast keeps only the low 16 bits of
	 * larger codes. Any parse error is rethrown as "Parse error" and leaves allSymbolsForOrder as
	 * it was.
	 */
	private void generateStringForOrder() throws Exception{
		StringBuffer temp=new StringBuffer();
		Iterator<String> ti=tval.iterator();
		while(ti.hasNext()){
			String str=ti.next();
			if(!str.equals("")){
				Iterator<String> ta=TokeManager.tokez(str,',').iterator();
				while(ta.hasNext()){
					String s=ta.next();
					int i=TokeManager.indexOfminus(s);
					try{
						if(i==-1){
							temp.append((char)parseAtomicValue(s.trim()));
						}else{
							String s1=s.substring(0,i).trim();
							String s2=s.substring(i+1).trim();
							int val1=parseAtomicValue(s1.trim());
							int val2=parseAtomicValue(s2.trim());
							if(val1>val2){
								int tmp=val2;
								val2=val1;
								val1=tmp;
							}
							for(int j=val1;j<=val2;j++)
								temp.append((char)j);
						}
					}catch(Exception ex){
						ex.printStackTrace();
						throw new Exception("Parse error - "+ex.getMessage());
					}
				}
			}
		}
		allSymbolsForOrder=temp;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public LinkedList<String> getDefaultCategory(){
		return defaultCategory;
	}
}
