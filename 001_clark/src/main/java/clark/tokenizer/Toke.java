package clark.tokenizer;

import clark.fa.MatrixEx;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.StateComposition;

import java.util.Hashtable;
import java.util.LinkedList;

/***
 * Support for class tokenizer
 *
 * see Tokenizer
 */

public class Toke implements AbstractWord{
	String tokecode; //category
	String tokevalue; //value
	String realvalue; //case senseitive value
	public static String UNKNOWN = "UNKNOWN";
	private boolean isFiltered = false;

	public Toke(String cod, String val) {
		tokecode = cod;
		tokevalue = val;
		realvalue = null;
	}
	public Toke(String cod, String val, String realvalue_) {
		tokecode = cod;
		tokevalue = val;
		realvalue = realvalue_;
	}

	/**
 	* get the value of the token
 	*/
	public String getValue(){
		return tokevalue;
	}

	/**get the cat value of the token
 	*/
	public String getCat(){
		return tokecode;
	}

	public String getRealValue(){
		return realvalue;
	}

	public String getRealVal(){
		if(realvalue!=null)
			return realvalue;
		else
			return tokevalue;
	}

	public String getDescription(){
		StringBuffer buff=new StringBuffer();
		if(isFiltered)
			buff.append("(");

		if(realvalue!=null)
			buff.append("[" + getCat() +"] \"" +
				getValue() + "\" ("+realvalue + ")");
		else
			buff.append("[" + getCat() +"] \"" + getValue()+"\"");

		if(isFiltered)
			buff.append(")");

		return buff.toString();
	}

	public String toString(){
		if(realvalue==null)
			return "#"+getCat()+"# #"+getValue()+"#";
		else
			return"#"+getCat()+"# #"+getValue()+"# #"+realvalue+"#";
	}

	public int move(	boolean direction,
						MatrixEx root,
						Hashtable variables,
						int[] indexes, LinkedList states){

		// -5 can never equal a list size, so nothing is removed unless a state was added here.
		int sl = -5;

		// When indexes[3] is -1 a saved state is pushed before trying, so a failed value match can
		// be undone.
		if(indexes[3]==-1){
			//add state composition saved information
			states.add( new StateComposition(root.getFA(),
											 indexes[1],
											 root.getState(),
											 variables,
											 indexes[0],
											 indexes[2],
											 1));
			sl = states.size();
		}

		int r = -1;

		//se la ricorsione deve valutare anche il valore case sensitive
		//prova matching anche sul valore lower case:
		boolean tvalue = true;

		// When indexes[3] is not -1, the value match is skipped and only the category is tried,
		// and indexes[3] is set to 0.
		if(indexes[3]!=-1){
			if(indexes[3]==0)
				tvalue = false;
			else{
				tvalue = false;
				indexes[3] = 0;
			}
		}


		// The value is tried first, between char 3 markers, to match quoted text from
		// SimpleTextStringEnhancer.
		if(tvalue==true){
			//provo il valore case sensitive:
			r = root.canMove(tokevalue, (char)3, (char)6, indexes, states, variables);


			//E` stato trovato il match case sensitive
			if(r!=-1){
				// -1 signals the value match succeeded.
				indexes[3] = -1; // non cancellare:
								 // serve perche` posso essere al MSB
				return r;
			}
			//ripristino posizione iniziale
			indexes[3] = 0;  // 0:usa value lower lace;
							 // -1: usa value case sensitive

			//cancello information added if value could not be matched
			if(sl == states.size())
				states.removeLast();
		}

		//provo la categoria:
		r = root.canMove(tokecode, (char)2, (char)6, indexes, states, variables);

		// Leaves indexes[3] at -1 so the next token starts again with a value match.
		indexes[3] = -1;
		return r;
	}


	public boolean isFiltered() {
		return isFiltered;
	}


	public void setFilterMode(boolean filter){
		isFiltered = filter;
	}


	public Object getWord(){
		// Gives the real value when set, otherwise the matching value.
		return getRealVal();
	}
}
