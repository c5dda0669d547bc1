/*
 * Counts tokens per category: each text is tokenized, and every token whose category is in the
 * filter goes into that category's string counting tree, while total sums all counters for the
 * percentages that expandTrees reports.
 */
package clark.statistics;

import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;

import java.util.LinkedList;

/**
 * A structure that counts the appearing of words, keeping one counting tree
 * for each token category in the filter.
 */
public class WordCounting {
	Tokenizer currentTokenizer;
	SortKeys key;
	String[] tnames;
	TreeInsertNodes[] tins;
	long total=0;


	public WordCounting(Tokenizer t, LinkedList<String> filter) {
		currentTokenizer=t;
		tnames = new String[filter.size()];
		tins = new TreeInsertNodes[filter.size()];
		for(int i=0; i<filter.size(); i++) {
			tnames[i] = filter.get(i);
			tins[i] = new TreeInsertNodes();
		}
	}

	public void addWord(String root, int counter) {
		for(Toke tok : currentTokenizer.tokenize(root)) {
			String cat = tok.getCat();
			String word = tok.getValue();
			int index =-1;
			// Linear search: a token whose category isn't in the filter is skipped, and with
			// repeated filter names the first one wins.
			for(int ind = 0; ind!=tnames.length;ind++) {
				if(tnames[ind].equals(cat)) {
					index=ind;
					break;
				}
			}
			if(index!=-1) hashInsert(index, word, counter);
		}


	}


	public void hashInsert(int index, String value, int counter) {
		TreeInsertNodes ins = tins[index];
		// A category's first value starts its tree; later values go through addValue.
		if(ins.getTree()==null) {
			ins.sortInit(value, counter);
		} else {
			ins.addValue(value, counter);
		}
		total+=counter;
	}

	public void expandTrees(LinkedList<String> cat, LinkedList<String> value, LinkedList<Double> percent, LinkedList<Long> counter, LinkedList<String> rcat) {
		for(int i=0; i<tnames.length;i++) {
			String catn = tnames[i];
			tins[i].expandTree(cat,value,percent,counter, rcat, total,catn);
		}
	}

	public long getTotal() {
		return total;
	}

	/**
	 * Adds to total without inserting anything, which lowers every reported percentage.
	 */
	public void addElNumber(int counter) {
		total+=counter;

	}
}
