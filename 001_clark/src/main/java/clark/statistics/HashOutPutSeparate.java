/*
 * Gathers word statistics into five parallel lists and turns them into an XML DOM. The constructor
 * first lets the WordCounting fill the lists from its trees. It then appends one row per CWord,
 * computes each missing percent from the grand total, and ends with an "All:" summary row.
 * getDOMResult walks the lists in step and writes one item element per row. The outputFilters
 * flags decide which child elements each item gets. An "all" element holding the total comes last.
 */
package clark.statistics;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HashOutPutSeparate {
  public static final String TAG_KEYVALUE = "keyvalue";
  public static final String TAG_PERCENT = "percent";
  public static final String TAG_NUMBER = "number";
  public static final String TAG_ELEMENT = "element";
  public static final String TAG_CATEGORY = "category";
  public static final String TAG_ITEM = "item";

  public static final String ELEMENT_CAT_ID = "<Element>";
  public static final String TEXT_CAT_ID = "#text";


    LinkedList<String> cat = new LinkedList<String>();
    LinkedList<String> val = new LinkedList<String>();
    LinkedList<Double> percent = new LinkedList<Double>();
    LinkedList<Long> cnt = new LinkedList<Long>();
    LinkedList<String> keyValue = new LinkedList<String>();

    /**
     * In getDOMResult, index 0 gates category, 2 gates number, 3 gates percent and 4 gates
     * keyvalue. Index 1 is never read, so element is always written. The array needs at least five
     * entries, or the first row throws.
     */
    boolean[] outputFilters = null;

    HashOutPutSeparate(WordCounting wc , LinkedList<CWord> nodes , boolean[] outFilters) {

	outputFilters = outFilters;

	wc.expandTrees(cat,val,percent,cnt,keyValue);
	// The grand total is the divisor for every percent computed below.
	long total = wc.getTotal();

	// The loop below gives a percent to every count that has none yet, so the counts and percents
	// line up by index even when expandTrees already added entries.
	int size = nodes.size();

	// A text node gets category "#text" and any other node gets "<Element>". Count and key value
	// are appended in the same step, so all four lists grow by one per node.
	for (CWord cw:nodes) {
            ClarkRuntime.checkStop();
	    if (cw.isText()) {
		cat.add(TEXT_CAT_ID);
	    } else {
		cat.add(ELEMENT_CAT_ID);
	    }
	    val.add(cw.getWord());
	    cnt.add(new Long(cw.getCounter()));
	    keyValue.add(cw.getKeyValue());
	}

	// generate percent 
	for( int i=percent.size() ; i<cnt.size() ; i++ ) {
	    // The count is narrowed to int before dividing. For example, count 3 with total 12 gives
	    // 3*100.0/12 = 25.0. With a total of 0 the double division gives Infinity, or NaN for a
	    // zero count, rather than throwing.
	    int br = (cnt.get(i)).intValue();
	    percent.add(new Double(br*100.0 / total));
	}

	// The summary row is added after the percent loop, so it keeps a fixed 100.0 instead of a
	// computed one. getDOMResult writes it as an ordinary item too.
	cat.add("All:");
	val.add("");
	cnt.add(new Long(total));
	percent.add(new Double(100.0));
	keyValue.add("");
    }

    public Document getDOMResult(String fileName) {
	Document doc = DOMFactory.getEmptyDocument(null);

	Element root = doc.createElement("statistics");
	doc.appendChild(root);

	Element docs = doc.createElement("documents");
	Element document = doc.createElement("document");
	document.appendChild(doc.createTextNode(fileName));
	docs.appendChild(document);
	root.appendChild(docs);

	// Each iterator advances only when its filter is on. A filter has the same value for every
	// row, so an iterator either moves once per category or never moves, and the rows stay
	// aligned.
	Iterator<String> elementIt = val.iterator();
	Iterator<Long> numberIt = cnt.iterator();
	Iterator<Double> percentIt = percent.iterator();
	Iterator<String> keyvalIt = keyValue.iterator();

	for(String category : cat) {
	    Element item = doc.createElement(TAG_ITEM);
	    
	    if(outputFilters[0]) {
	    	Element catt = doc.createElement(TAG_CATEGORY);
	    	catt.appendChild(doc.createTextNode(category));

	    	item.appendChild(catt);
	    }

	    Element el = doc.createElement(TAG_ELEMENT);
	    el.appendChild(doc.createTextNode(elementIt.next()));
	    item.appendChild(el);
	    
	    if(outputFilters[2]) {
	    	Element num = doc.createElement(TAG_NUMBER);
	    	item.appendChild(num);

	    	num.appendChild(doc.createTextNode(numberIt.next().toString()));
	    }

	    if(outputFilters[3]) {
	    	Element per = doc.createElement(TAG_PERCENT);
	    	per.appendChild(doc.createTextNode(percentIt.next().toString()));
	    	item.appendChild(per);
	    }

	    if(outputFilters[4]) {
	    	Element kv = doc.createElement(TAG_KEYVALUE);
	    	kv.appendChild(doc.createTextNode(keyvalIt.next()));
	    	item.appendChild(kv);
	    }

	    root.appendChild(item);
	}

	Element all = doc.createElement("all");
	Element numb = doc.createElement(TAG_NUMBER);
	// The last count is the total appended by the constructor. The percent text here is "100",
	// while the summary item above carries "100.0".
	numb.appendChild(doc.createTextNode(cnt.getLast().toString()));
	all.appendChild(numb);

	Element perc = doc.createElement(TAG_PERCENT);
	perc.appendChild(doc.createTextNode("100"));
	all.appendChild(perc);

	root.appendChild(all);

	return doc;
    }
}
