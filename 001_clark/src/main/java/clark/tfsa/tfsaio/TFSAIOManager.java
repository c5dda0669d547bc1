package clark.tfsa.tfsaio;

import clark.common.ClarkRuntime;
import clark.fa.AbstractAutomaton;
import clark.fa.CharFDA;
import clark.fa.Dictionary;
import clark.fa.builder.Automaton;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.tfsa.TFSAAutomatLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;

import org.w3c.dom.Element;

/**
 * Stores the grammars in the data folder of the work path: the rules of a grammar as an XML file
 * (its name is kept in the grammar index), and the compiled automata beside it, in the same name
 * with ".fsa" added. The automata file is text: one line with their number, then each automaton
 * as printInFile writes it.
 */
public class TFSAIOManager {

	public static final String AUTOMATA_SUFFIX = ".fsa";

	private static String dataPath() {
		// The data folder is created on first use.
		File dir = new File(ClarkRuntime.getWorkPath() + "/data");
		if (!dir.exists())
			dir.mkdirs();
		return dir.getPath() + "/";
	}

	/**
	 * A file name in the data folder that no file has yet.
	 */
	public String generateOutFileName() {
		String path = dataPath();
		int i = 0;
		// A name is free only when neither its rules file nor its automata file exists. For
		// example, with grammar_0.xml and grammar_1.xml.fsa present, the result is grammar_2.xml.
		while (new File(path + "grammar_" + i + ".xml").exists() || new File(path + "grammar_" + i + ".xml" + AUTOMATA_SUFFIX).exists())
			i++;
		return "grammar_" + i + ".xml";
	}

	/**
	 * Writes the rules of a grammar (as TFSAIO.saveTFSAData makes them) to its file.
	 */
	public boolean saveTFSAData(String corpusAndGrammarName, String fileName, Element root) {
		if (fileName == null || root == null)
			return false;
		try {
			PrintStream out = new PrintStream(new FileOutputStream(dataPath() + fileName), false, "UTF-8");
			new DOMPrinter().printDOM(root, out, null, (short) 2);
			// PrintStream does not throw on write errors; checkError after close reports them.
			out.close();
			if (out.checkError())
				throw new Exception("Error writing file " + fileName);
			return true;
		} catch (Exception e) {
			ClarkRuntime.getRuntime().logMessage("Grammar " + corpusAndGrammarName + " not saved: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Reads back the rules of a grammar; null when the file can not be read.
	 */
	public Element loadTFSAData(String fileName) {
		try {
			// Any failure to read or parse the file gives null.
			return Loader.loadDocumentAux(dataPath() + fileName, null, (short) 2, false).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the compiled automata (body, left context, right context) of a grammar.
	 */
	public boolean saveTFSAAutomat(String corpusAndGrammarName, String fileName, Automaton[] automata) {
		if (fileName == null)
			return false;
		try {
			StringBuffer out = new StringBuffer();
			// The count line comes first; loadTFSAAutomat reads it to size the array.
			out.append(automata.length).append('\n');
			for (int i = 0; i < automata.length; i++)
				((AbstractAutomaton) automata[i]).printInFile(out);
			Writer w = new OutputStreamWriter(new FileOutputStream(dataPath() + fileName + AUTOMATA_SUFFIX), "UTF-8");
			w.write(out.toString());
			w.close();
			return true;
		} catch (Exception e) {
			ClarkRuntime.getRuntime().logMessage("Automata of grammar " + corpusAndGrammarName + " not saved: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Reads back the automata that saveTFSAAutomat wrote.
	 */
	public Automaton[] loadTFSAAutomat(String fileName) throws Exception {
		File file = new File(dataPath() + fileName + AUTOMATA_SUFFIX);
		if (!file.exists())
			throw new Exception("The compiled grammar file " + file.getName() + " does not exist!");
		// The whole file is read into memory. The loop is needed because read may return fewer
		// bytes than asked, and a stream that ends early is decoded as far as it was read.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		int read = 0;
		while (read < data.length) {
			int r = in.read(data, read, data.length - read);
			if (r < 0)
				break;
			read += r;
		}
		in.close();
		String text = new String(data, 0, read, "UTF-8");
		// A one-element array, so that getNext and loadFromFile advance one shared position in the
		// text.
		int[] counter = { 0 };
		int count = Integer.parseInt(TFSAAutomatLoader.getNext(counter, text).trim());
		Automaton[] automata = new Automaton[count];
		for (int i = 0; i < count; i++) {
			String kind = TFSAAutomatLoader.getNext(counter, text);
			AbstractAutomaton aut;
			// Each automaton starts with its kind: "D" for a Dictionary, "C" for a CharFDA. Any
			// other kind marks the file as damaged.
			if (kind.equals("D"))
				aut = new Dictionary();
			else if (kind.equals("C"))
				aut = (AbstractAutomaton) CharFDA.createAutomation();
			else
				throw new Exception("The compiled grammar file " + file.getName() + " is damaged!");
			aut.loadFromFile(counter, text);
			automata[i] = aut;
		}
		return automata;
	}

	/**
	 * Removes the rules and automata files of a grammar.
	 */
	public void deleteTFSA(String fileName) {
		// The results of delete are ignored, so a missing file is no error.
		new File(dataPath() + fileName).delete();
		new File(dataPath() + fileName + AUTOMATA_SUFFIX).delete();
	}
}
