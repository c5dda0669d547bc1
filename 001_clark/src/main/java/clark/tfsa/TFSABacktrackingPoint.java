package clark.tfsa;

import clark.fa.execute.AbstractWord;
import clark.fa.execute.SegmentRec;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * A node marked by a grammar whose matches could be segmented in several ways. It keeps the
 * word and all segmentations (SegmentRec[] each); the first is applied when the point is made,
 * and getNextChoice hands out the others in order.
 */
public class TFSABacktrackingPoint {
	private Node parent;
	private AbstractWord[] word;
	private String dtdName;
	private Hashtable statistics;
	/**
	 * Until setChoices is called, getNextChoice returns null.
	 */
	private Vector choices = new Vector();
	private int next = 0;

	public TFSABacktrackingPoint(Node parent, AbstractWord[] word, String dtdName, Hashtable statistics) {
		this.parent = parent;
		this.word = word;
		this.dtdName = dtdName;
		this.statistics = statistics;
	}

	/**
	 * The first choice counts as taken, since it is applied as soon as the point is made.
	 */
	public void setChoices(Vector choices) {
		this.choices = choices;
		// Choice 0 is already applied, so handing out starts at 1.
		next = 1;
	}

	/**
	 * Returns the next segmentation, or null when all have been used.
	 */
	public SegmentRec[] getNextChoice() {
		if (next >= choices.size())
			return null;
		// Every choice must be a SegmentRec[].
		return (SegmentRec[]) choices.get(next++);
	}

	/**
	 * Starts the choices again from the first one.
	 */
	public void reset() {
		// Unlike setChoices, this hands out the first choice again.
		next = 0;
	}

	public Node getParent() {
		return parent;
	}

	public AbstractWord[] getWord() {
		return word;
	}

	public String getDTD() {
		return dtdName;
	}

	public Hashtable getStatistics() {
		return statistics;
	}
}
