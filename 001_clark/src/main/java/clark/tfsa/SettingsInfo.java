package clark.tfsa;

import clark.fa.MatrixEx;
import clark.fa.builder.Automaton;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.memory.Memory;
import clark.sort.SortChild;
import clark.sort.keys.GrammarKey;
import clark.xpath.MainXPath;

import clark.text.ClarkSelectInfo;

import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * The settings of one grammar query: the grammar with its three automata (body, left and right
 * context), the nodes it is applied to (XPath), the tokenizer, filter and element values that
 * make the words, and the match modes read by TripleFSAEngine.
 */
public class SettingsInfo implements ClarkSelectInfo {
	/**
	 * This name selects the DTD's own tokenizer. It is never looked up in Memory, and
	 * compileEFData stores null for it.
	 */
	public static final String DTD_TOKENIZER = "[DTDTokenizer]";
	/**
	 * Filter name that validateDataSimple never looks up in Memory.
	 */
	public static final String NO_FILTER = "[NoFilter]";

	private String grammarName = null;
	private String xpath = "";
	private String tokenizer = DTD_TOKENIZER;
	private String filter = NO_FILTER;
	private boolean normalize = false;
	private boolean undo = true;
	private boolean usingBacktracking = false;
	private boolean backtrackingContext = false;
	private boolean leftToRight = true;
	/** body match: 0 longest, 1 shortest, 2 every match (backtracking) */
	private int match = 0;
	/** longest match of the left and of the right context */
	private boolean[] bools = { false, false };
	private MatrixEx[] fas = null;
	/** element names, their GrammarKey lists and the use-grammar-tokenizer flags */
	private LinkedList[] efdata = { new LinkedList(), new LinkedList(), new LinkedList() };
	private LinkedList[] compiledEFData = null;

	public String getGrammarName() { return grammarName; }
	public void setGrammarName(String name) { grammarName = name; }
	public String getXPath() { return xpath; }
	public void setXPath(String xpath) { this.xpath = xpath; }
	public String getTokenizer() { return tokenizer; }
	public void setTokenizer(String tokenizer) { this.tokenizer = tokenizer; }
	public String getFilter() { return filter; }
	public void setFilter(String filter) { this.filter = filter; }
	public boolean isNormalizing() { return normalize; }
	public void setNormalize(boolean normalize) { this.normalize = normalize; }
	public boolean getUndo() { return undo; }
	public void setUndo(boolean undo) { this.undo = undo; }
	public boolean isUsingBacktracking() { return usingBacktracking; }
	public void setUsingBacktracking(boolean b) { usingBacktracking = b; }
	public void setBacktrackingContext(boolean b) { backtrackingContext = b; }
	public int getMatch() { return match; }
	public void setMatch(int m) { match = m; }
	public boolean[] getBools() { return bools; }
	public MatrixEx[] getFas() { return fas; }
	public LinkedList[] getEFData() { return efdata; }

	/**
	 * How TripleFSAEngine joins the three automata: even when the left context is read first
	 * (the order the grammar was compiled in), plus 2 when every context match is tried.
	 */
	public int getMatchMode() {
		// A grammar compiled right to left whose contexts are tried in every way gives 1 + 2 = 3.
		return (leftToRight ? 0 : 1) + (backtrackingContext ? 2 : 0);
	}

	/**
	 * The element values with their XPath keys compiled: the three lists of getEFData, then the
	 * compiled key trees and the tokenizer ({Tokenizer, Boolean normalize}) of every key.
	 */
	public LinkedList[] getCompiledEFData() {
		// Until compileEFData has run, only the three raw lists exist, so indexes 3 and 4 are
		// missing. The first three compiled lists are the efdata lists themselves.
		return compiledEFData == null ? efdata : compiledEFData;
	}

	/**
	 * Finds the matches in node without marking them: their ranges go to search, their markup
	 * to markups.
	 */
	public void mark(Node node, String dtdName, LinkedList search, LinkedList markups) {
		ApplyTFSA.applyTFSAMark(node, this, dtdName, search, markups);
	}

	/**
	 * Loads the compiled automata of the grammar named by getGrammarName.
	 */
	public void loadGrammar() throws Exception {
		String[] corpusAndGrammar = DocumentUtils.splitCorpusAndGram(grammarName);
		// A null split means the name is not in corpus-and-grammar form.
		if (corpusAndGrammar == null)
			throw new Exception("Invalid grammar name " + grammarName + " !");
		GrammarDocumentManager manager = GrammarDocumentManager.getManager();
		if (!manager.isAvailable(corpusAndGrammar[0], corpusAndGrammar[1]))
			throw new Exception("Grammar '" + grammarName + "' not found in the system!");
		if (!manager.getGrammarIsCompiled(corpusAndGrammar[0], corpusAndGrammar[1]))
			throw new Exception("Grammar '" + grammarName + "' is not compiled!");
		// The direction is set before the automata load, so a failing load leaves it changed.
		leftToRight = manager.getGrammarLeftToRight(corpusAndGrammar[0], corpusAndGrammar[1]);
		String fileName = manager.getDocFileName(corpusAndGrammar[0], corpusAndGrammar[1]);
		setAutomata(Memory.getMemory().getTFSAManager().loadTFSAAutomat(fileName));
	}

	private void setAutomata(Automaton[] automata) {
		fas = new MatrixEx[automata.length];
		for (int i = 0; i < automata.length; i++)
			fas[i] = new MatrixEx(automata[i]);
	}

	/**
	 * Compiles a grammar of one rule, the expression, with no contexts; a match is not marked
	 * (markup \w), as the concordance needs.
	 */
	public void compileFSA(String expr) throws Exception {
		// These four lists are the left context, body, right context and return markup of one
		// rule, as in TFMTableModel; the variables are empty.
		LinkedList[] data = new LinkedList[4];
		for (int i = 0; i < 4; i++)
			data[i] = new LinkedList();
		data[0].add("");
		data[1].add(expr);
		data[2].add("");
		data[3].add("\\w");
		Vector[] variables = { new Vector(), new Vector(), new Vector(), new Vector() };
		try {
			// The grammar error is reported with the expression that caused it.
			setAutomata(BuildTFSA.createFDA("query", true, data, variables));
		} catch (GrammarException e) {
			throw new Exception("Invalid query expression " + expr + " :\n" + e.getMessage());
		}
		// A direction and a name held from an earlier loadGrammar must not apply to this
		// expression.
		leftToRight = true;
		grammarName = null;
	}

	/**
	 * Checks that the grammar is loaded and the XPath (when asked) compiles, then does
	 * validateDataSimple.
	 */
	public void validateData(boolean validateXPath) throws Exception {
		// fas stays null until loadGrammar or compileFSA succeeds.
		if (fas == null)
			throw new Exception(grammarName == null || grammarName.length() == 0 ? "No grammar specified!"
					: "Grammar '" + grammarName + "' is not loaded!");
		if (validateXPath) {
			if (xpath == null || xpath.trim().length() == 0)
				throw new Exception("No XPath expression specified!");
			// The compiled XPath is not kept; this only throws when the expression is invalid.
			MainXPath.compile(xpath);
		}
		validateDataSimple();
	}

	/**
	 * Checks the tokenizer and filter and compiles the element values.
	 */
	public void validateDataSimple() throws Exception {
		// DTD_TOKENIZER is accepted without lookup, since it names no stored tokenizer.
		if (!tokenizer.equals(DTD_TOKENIZER) && Memory.getMemory().getTokenizer(tokenizer) == null)
			throw new Exception("Tokenizer '" + tokenizer + "' not found in the system!");
		if (!filter.equals(NO_FILTER) && Memory.getMemory().getFilter(filter) == null)
			throw new Exception("Filter '" + filter + "' not found in the system!");
		compileEFData();
	}

	private void compileEFData() throws Exception {
		// These are the names, key lists, use-grammar flags, compiled key trees and per-key
		// tokenizers.
		LinkedList[] compiled = new LinkedList[5];
		for (int i = 0; i < 3; i++)
			compiled[i] = efdata[i];
		compiled[3] = new LinkedList();
		compiled[4] = new LinkedList();
		// The three efdata lists run in parallel: entry i of each belongs to the same element.
		for (int i = 0; i < efdata[0].size(); i++) {
			LinkedList keys = (LinkedList) efdata[1].get(i);
			// Every flag must be a non-null Boolean.
			boolean useGrammar = ((Boolean) efdata[2].get(i)).booleanValue();
			try {
				compiled[3].add(SortChild.compileTrees(keys));
			} catch (Exception e) {
				throw new Exception("Invalid element value for '" + efdata[0].get(i) + "': " + e.getMessage());
			}
			LinkedList tokenizers = new LinkedList();
			for (int k = 0; k < keys.size(); k++) {
				GrammarKey key = (GrammarKey) keys.get(k);
				// With the flag set, the query's tokenizer and normalize setting replace the key's
				// own.
				String name = useGrammar ? tokenizer : key.getTokenizer();
				boolean norm = useGrammar ? normalize : key.getNormalize();
				tokenizers.add(new Object[] { name == null || name.equals(DTD_TOKENIZER) ? null
						: Memory.getMemory().getTokenizer(name), Boolean.valueOf(norm) });
			}
			compiled[4].add(tokenizers);
		}
		// This is set only once every key has compiled, so a thrown error leaves the earlier
		// compiled data.
		compiledEFData = compiled;
	}
}
