/*
 * Reads and writes tokenizer definitions as XML. Export orders the chosen names so that primitive
 * tokenizers come first and normal ones follow their parents, turns each in-memory tokenizer into
 * a "tokenizer" element and prints the result to a file, optionally appending to an existing
 * document. Import walks a root's children through importTokenizer, which checks the name, type,
 * parent and category lines and parses normalization data for primitive tokenizers. It settles
 * name clashes by asking the user, then builds a TokeManager or FSATokenizer and calls savecomp on
 * it. restoreFromXML reloads the work-path backup without any dialogs and then compiles the
 * non-primitive tokenizers that are not yet compiled.
 */
package clark.tokenizer;

import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class TokenizerIO {

	/**
	 * @param tokNames
	 *            The names of the tokenizers to include in the XML file
	 */
	public static void dumpTokenizers(Set<String> tokNames, String fileName) {
		// order the tokenisers
		Vector<String> names = orderTokenizers4Export(tokNames);
		// Failures are only printed to standard error, so the caller gets no signal that the
		// backup was not written.
		try {
			dumpTokenizers(names, (short) 2, fileName, false);
		} catch (Exception e) {
			System.err.println("Error writing tokenizers backup:"
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	public static void dumpTokenizers(Vector<String> names, short encoding,
			String fileName, boolean append) throws Exception {
		// In append mode the file is reloaded and new elements go under its existing document
		// element, whatever that element is named.
		Document doc = (append) ? Loader.loadDocumentAux(fileName, null,
				encoding, true) : DOMFactory.getEmptyDocument(null);

		Element grams = append ? doc.getDocumentElement() : doc
				.createElement("Tokenizers");
		for (int i = 0; i < names.size(); i++) {
			// Each name must resolve in Memory, because the result goes straight into
			// convertTokenizerToDom, which calls methods on it.
			Tokenizer toker = Memory.getMemory().getTokenizer(names.get(i));
			grams.appendChild(convertTokenizerToDom(doc, toker));
		}

		new DOMPrinter().printDOM(grams, fileName, null, // DTD system ID
				null, // DTD public id
				encoding, true);
	}

	public static void restoreFromXML(
			HashMap<String, Tokenizer> tokenizers) {
		// The backup path is the work path plus "/tokenizers.mem" with its last three characters
		// replaced by "xml", so "work" becomes "work/tokenizers.xml".
		String outName = ClarkRuntime.getWorkPath() + '/'
				+ "tokenizers.mem";
		File testFile = new File(outName.substring(0, outName.length() - 3)
				+ "xml");
		// A missing backup file or a load error (below) means there is nothing to restore, and the
		// method returns quietly.
		if (!testFile.exists())
			return;
		
		Element root = null;
		try {
			root = Loader.loadDocumentAux(
					testFile.getAbsolutePath(), 
					null, (short) 2, true).getDocumentElement();
		} catch (Exception e) {
			return;
		}

		NodeList childs = root.getChildNodes();
		// Only element children are imported, with nowarn set so that name clashes overwrite
		// without a dialog; the messages and names returned are discarded.
		for (int i = 0; i < childs.getLength(); i++)
			if (childs.item(i).getNodeType() == Node.ELEMENT_NODE)
				importTokenizer(childs.item(i), new StringBuffer(),
						true);

		// The non-primitive tokenizers in the caller's map that are not yet compiled are compiled
		// here; a failure is printed and the loop moves on to the next one.
		for (Tokenizer toker : tokenizers.values()) {
			if (!toker.isPrimitive() && !toker.isCompiled())
				try {
					TokenizerCompiler.compile((FSATokenizer) toker);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
	}
	
	public static void loadTokenizer(short encoding, String fileName,
			TokenizerEditor editor) throws Exception {
		StringBuffer buff = new StringBuffer();
		Element tokenizers = Loader.loadDocumentAux(fileName, null, encoding,
				true).getDocumentElement();

		// The root must be named exactly "Tokenizers", or nothing is imported.
		if (!tokenizers.getNodeName().equals("Tokenizers"))
			throw new Exception("This is not a valid tokenizer document!");

		// Every sibling node is visited, including whitespace text, which importTokenizer reports
		// as "Tokenizer expected!", so r counts nodes rather than only tokenizers.
		Node tokenizer = tokenizers.getFirstChild();
		int r = 0;
		StringBuffer name = new StringBuffer();
		String message = null;

		while (tokenizer != null) {
			message = importTokenizer(tokenizer, name, false);
			buff.append("Tokenizer " + name + " Number " + r + " : "
					+ "\n=========================\n" + message
					+ "----------------------\n\n");
			r++;
			// The editor is refreshed after each node, so tokenizers imported so far are shown
			// even if a later one fails.
			editor.initTokenizers();
			tokenizer = tokenizer.getNextSibling();
			name = new StringBuffer();
		}
		// r stays 0 only when the root has no child nodes at all.
		if (r == 0)
			buff.append("No tokenizer processed");

		DialogUtils.showResultDialog(ClarkEditor.clarkFrame,
				"Tokenizer Load Results", buff.toString());
	}
	
	/**
	 * Errors are returned as a message instead of being thrown. Once the trimmed name is read, it
	 * is appended to buff for the caller's report. On success the result is any correction notes
	 * followed by savecomp's reply.
	 */
	public static String importTokenizer(Node tokenizerNode,
			StringBuffer buff, boolean nowarn) {
		boolean oldVersion = false;
		StringBuffer correctionBuffer = new StringBuffer();
		if (tokenizerNode.getNodeType() != Node.ELEMENT_NODE)
			return "Tokenizer expected!";
		if (!tokenizerNode.getNodeName().equals("tokenizer"))
			return "Tokenizer expected!";

		Element tokenizer = (Element) tokenizerNode;

		// A missing version attribute marks the old format, where normalization data sits inside
		// each line (loadOldVersion) rather than in normCat and normalize elements.
		if (tokenizer.getAttribute("version").length() == 0)
			oldVersion = true;

		LinkedList cats = new LinkedList(), vals = new LinkedList(), defaultCategories = new LinkedList();
		HashMap map = new HashMap();
		boolean isPrimitive = false;
		String name, parentName = null;
		try {
			LinkedList l = MainXPath.processXPath("name/text()", tokenizer);
			if (l.size() == 0)
				return "Invalid or missing tokenizer name!\n";
			name = ((Text) l.get(0)).getData().trim();
			if (name.length() == 0)
				return "Invalid or missing tokenizer name!\n";
			buff.append(name);
			String attr = tokenizer.getAttribute("type");
			if (attr.equalsIgnoreCase("normal")) {
				isPrimitive = false;
				// The parent name, taken untrimmed from the first text node, must equal a loaded
				// tokenizer's name or "[NoTokenizer]"; otherwise it becomes "Default" and a note
				// is added.
				l = MainXPath.processXPath("parent/text()[1]", tokenizer);
				if (l.size() == 0) {
					parentName = "Default";
					correctionBuffer
							.append("Unknown tokenizer for parent\nSet to default!\n");
				} else
					parentName = ((Text) l.get(0)).getData();

				boolean bingo = false;
				for (String tokName : Memory.getMemory().getTokenizersNames()) {
					if (parentName.equals(tokName)) {
						bingo = true;
						break;
					}
				}

				if (!bingo && parentName.equals("[NoTokenizer]"))
					bingo = true;

				if (!bingo) {
					parentName = "Default";
					correctionBuffer
							.append("Unknown tokenizer for parent\nSet to default!\n");
				}
			} else if (attr.equalsIgnoreCase("primitive")) {
				isPrimitive = true;
			} else
				return "Tokenizer type is not specified correctly!";

			l = MainXPath.processXPath("line", tokenizer);
			if (l.size() == 0)
				return "At least one category definition line expected!";

			for (int i = 0; i < l.size(); i++) {
				try {
					parseLineNormal((Node) l.get(i), cats, vals, oldVersion,
							map, isPrimitive, defaultCategories);
				} catch (Exception err) {
					return err.getMessage() + " at line " + (i + 1) + "!\n";
				}
			}

			// Normalization in the new format is read after the lines because it is checked
			// against the categories they collected.
			if (isPrimitive && !oldVersion) {
				parseNormalize(map, tokenizer, cats, defaultCategories);
			}
		} catch (Exception e) {
			return e.getMessage() + "\n";
		}

		Tokenizer model = null;

		// The loop runs while the name is taken and is skipped when nowarn is true. A name that is
		// taken and equals "Default" ignoring case is never replaced. Yes keeps the name and
		// overwrites; Cancel aborts. No asks for a new name, which the next pass checks again, and
		// a null or blank answer drops the tokenizer.
		while (!nowarn && usedTokenizerName(name)) {
			if (name.equalsIgnoreCase("Default")) {
				return "Default tokenizer is ignored by the system!\n";
			}

			int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
					"The tokenizer name " + name
							+ " is already in use.\nOverwrite the tokenizer?",
					"Tokenizer Name Already In Use!",
					JOptionPane.YES_NO_CANCEL_OPTION);

			// JOptionPane.OK_OPTION has the same value as YES_OPTION, so this test catches the Yes
			// button.
			if (reply == JOptionPane.OK_OPTION)
				break;

			if (reply == JOptionPane.CANCEL_OPTION)
				return "Canceled by the user!\n";

			ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame,
					"Tokenizer Name Already In Use!");
			String names = inDialog
					.showDialog("Please enter a new name for the tokenizer :",
							name);
			if (names == null)
				return name + " is ignored by the user!\n";
			names = names.trim();
			if (names.length() == 0)
				return name + " is ignored by the user!\n";
			name = names;
		}

		if (isPrimitive) {
			try {
				// Errors raised by the TokeManager constructor are returned as the import message.
				model = new TokeManager(name, cats, vals, map, defaultCategories);
			} catch (Exception e) {
				return e.getMessage() + "\n";
			}
		} else
			model = new FSATokenizer(name, cats, vals, Memory.getMemory().getTokenizer(parentName));
		if (model == null)
			return "Error during compilation!\n";
		String resp = null;
		try {
			// savecomp's reply, or its exception message, is added after the correction notes.
			resp = model.savecomp();
		} catch (Exception ex) {
			resp = ex.getMessage();
		}
		correctionBuffer.append(resp);
		return correctionBuffer.toString();
	}

	/**
	 * Fills defaultCategories from the normCat/cat names and the normalization map from the
	 * normalize/unit elements. If the counts differ, or any name is not a category, the whole list
	 * becomes all categories. For example, with categories [A,B] and normCat [A,C], A is added, C
	 * fails, and the list is reset to [A,B].
	 */
	private static void parseNormalize(HashMap map, Node tokenizer,
			LinkedList cats, LinkedList defaultCategories) throws Exception {
		StringBuffer buff = new StringBuffer();
		LinkedList normCat = MainXPath.processXPath("normCat/cat",
				(Node) tokenizer);
		if (normCat.size() == 0 || normCat.size() != cats.size()) {
			defaultCategories.clear();
			defaultCategories.addAll(cats);
		} else {
			for (int s = 0; s < normCat.size(); s++) {
				String value = ((Element) normCat.get(s)).getAttribute("name");
				if (cats.indexOf(value) == -1) {
					defaultCategories.clear();
					defaultCategories.addAll(cats);
					break;
				}
				defaultCategories.add(value);
			}
		}

		LinkedList l = MainXPath.processXPath("normalize/unit",
				(Node) tokenizer);
		if (l.size() == 0) {
			return;
		} else {
			for (int i = 0; i < l.size(); i++) {
				String value = ((Element) l.get(i)).getAttribute("val");
				String normalize_value = ((Element) l.get(i))
						.getAttribute("nval");
				String normalize_category = ((Element) l.get(i))
						.getAttribute("ncat");

				if (normalize_category.length() > 0
						&& cats.indexOf(normalize_category) == -1) {
					throw new Exception(
							"The category specified in attribute \n 'Normalize_Category' for "
									+ (i + 1) + " "
									+ "normalizeUnit element \n "
									+ "is not defined in the tokenizer!");
				}

				// The checks run in order, so a unit with an unknown ncat fails on that before a
				// missing val is reported.
				if (value.length() == 0) {
					throw new Exception(
							"No value defined for attribute 'Value'\n for "
									+ (i + 1) + " " + "normalizeUnit element!");
				}
				if (normalize_value.length() == 0) {
					throw new Exception(
							"No value defined for attribute 'Normalize_Value'\n for "
									+ (i + 1) + " " + "normalizeUnit element!");
				}
				if (normalize_category.length() == 0) {
					normalize_category = " ";
				}
				// val and nval are decimal code points, and the key maps to the nval character
				// followed by ncat, or a single space when ncat is absent. For example, val="65"
				// nval="97" gives 'A' -> "a ". A non-numeric value throws NumberFormatException,
				// which importTokenizer turns into its message.
				Character key = new Character((char) (new Integer(value))
						.intValue());
				normalize_category = (char) (new Integer(normalize_value))
						.intValue()
						+ normalize_category;
				map.put(key, normalize_category);
			}
		}
	}
	
	private static boolean usedTokenizerName(String name) {
		return Memory.getMemory().getTokenizersNames().contains(name);
	}

	private static void parseLineNormal(Node line, LinkedList cats,
			LinkedList vals, boolean oldVersion, HashMap map,
			boolean isPrimitive, LinkedList defaultCategories) throws Exception {
		LinkedList l = MainXPath.processXPath("cat/text()", line);

		if (l.size() == 0)
			throw new Exception("Missing Category name");
		String cn = ((Text) l.get(0)).getData();
		// A category name is accepted only when testCatName returns the character '1'.
		if (TokeManager.testCatName(cn) == '1') {
			cats.add(cn);
			l = MainXPath.processXPath("value/text()", line);
			if (l.size() == 0)
				throw new Exception("Missing Value");
			vals.add(((Text) l.get(0)).getData());

			if (oldVersion && isPrimitive) {
				loadOldVersion(line, map, cn, ((Text) l.get(0)).getData(), defaultCategories);
			}
		} else
			throw new Exception("Invalid Category name");
	}

	private static void loadOldVersion(Node line, HashMap map, String category,
			String value, LinkedList defaultCategories) throws Exception {
		// In the old format, normcat defaults to the line's own category and is added to
		// defaultCategories once per line.
		LinkedList ll = MainXPath.processXPath("normalize/normcat/text()", line);
		LinkedList norm = MainXPath.processXPath("normalize/norm/text()", line);
		LinkedList code = MainXPath.processXPath("normalize/code/text()", line);

		String normCat;
		if (ll.size() == 1)
			normCat = ((Text) ll.get(0)).getData();
		else
			normCat = category;

		defaultCategories.add(normCat);

		// Each norm/code pair is read in hexadecimal and maps code to norm with no category
		// suffix; for example, code "41" and norm "61" give 'A' -> "a".
		if (norm.size() != 0) {
			for (int i = 0; i < norm.size(); i++) {
				int nor = Integer.valueOf(((Text) norm.get(i)).getData(),
						16).intValue();
				int cod = Integer.valueOf(((Text) code.get(i)).getData(),
						16).intValue();
				map.put(new Character((char) cod), (char) nor + "");
			}
		} else if (!normCat.equals(category))
			try {
				// With no explicit pairs and a different normcat, every symbol in the category's
				// value maps to itself followed by normCat.
				HashSet allValue = TokeManager.getCatval(value);
				Iterator i = allValue.iterator();

				while (i.hasNext()) {
					Integer symbol = (Integer) i.next();

					map.put(new Character((char) symbol.intValue()),
							(char) symbol.intValue() + normCat);

				}
			} catch (Exception e) {
				throw e;
			}
	}

	/**
	 * Writes the version 2.0 layout that importTokenizer reads back: name, type, parent for normal
	 * tokenizers, one cat/value line per category, and for primitives a normCat list and normalize
	 * units. The category and value lists are read by the same index.
	 */
	public static Element convertTokenizerToDom(Document doc, Tokenizer model) {
		Element line, leftN, bodyN;
		Element tokenizer = doc.createElement("tokenizer");
		tokenizer.setAttribute("version", "2.0"); // this is the 2.0 version

		Element tokenizerName = doc.createElement("name");
		tokenizer.appendChild(tokenizerName);
		tokenizerName.appendChild(doc.createTextNode(model.getName()));

		if (model.isPrimitive()) {
			tokenizer.setAttribute("type", "primitive");
		} else {
			tokenizer.setAttribute("type", "normal");
			Element parentName = doc.createElement("parent");
			tokenizer.appendChild(parentName);
			parentName
					.appendChild(doc.createTextNode(model.getParent().getName()));
		}

		LinkedList cats = model.getWCat();
		LinkedList vals = model.getVal();

		for (int i = 0; i < cats.size(); i++) {
			line = doc.createElement("line");
			leftN = doc.createElement("cat");
			line.appendChild(leftN);
			leftN.appendChild(doc.createTextNode((String) cats.get(i)));
			bodyN = doc.createElement("value");
			line.appendChild(bodyN);
			bodyN.appendChild(doc.createTextNode((String) vals.get(i)));
			tokenizer.appendChild(line);
		}

		if (model.isPrimitive()) {
			TokeManager tm = (TokeManager) model;
			HashMap<Character, String> map = tm.getNormalizeSet();

			Element normCategory = doc.createElement("normCat");
			LinkedList<String> listNormCategory = tm.getDefaultCategory();
			// normCat is written even when empty, and reloading an empty list makes every category
			// a default one.
			for (int s = 0; s < listNormCategory.size(); s++) {
				Element normalizeUnit = doc.createElement("cat");
				normalizeUnit.setAttribute("name", listNormCategory.get(s));
				normCategory.appendChild(normalizeUnit);
			}
			tokenizer.appendChild(normCategory);

			if (map.size() > 0) {
				Element norm = doc.createElement("normalize");
				Iterator i = map.keySet().iterator();
				while (i.hasNext()) {
					Character key = (Character) i.next();
					Element normalizeUnit = doc.createElement("unit");
					// This is the inverse of parseNormalize: val and nval are decimal code points
					// and ncat is the trimmed remainder, so the single-space placeholder is
					// written with no ncat at all.
					normalizeUnit.setAttribute("val", "" + (int) key.charValue());
					normalizeUnit.setAttribute("nval", ""
							+ (int) ((String) map.get(key)).charAt(0));
					String normCat = ((String) map.get(key)).substring(1)
							.trim();
					if (normCat.length() > 0)
						normalizeUnit.setAttribute("ncat", normCat);

					norm.appendChild(normalizeUnit);
				}
				tokenizer.appendChild(norm);

			}
		}
		return tokenizer;
	}

	/**
	 * Orders names for export. Primitives are put at the front and "Default" is dropped. A normal
	 * tokenizer follows once its parent is already listed or is Default. A pass with no progress
	 * appends the rest as they are, so none is lost.
	 */
	private static Vector<String> orderTokenizers4Export(Set<String> tokeNames) {
		// arrange the tokenizers

		Map<String, Tokenizer> all = new HashMap<String, Tokenizer>();
		for (String key : tokeNames) {
			all.put(key, Memory.getMemory().getTokenizer(key));
		}

		List<Tokenizer> toDo = new LinkedList<Tokenizer>(all.values());
		List<String> results = new LinkedList<String>();

		Tokenizer toker;
		boolean modif = false;

		while (toDo.size() > 0) {
			modif = false;
			Iterator<Tokenizer> it = toDo.iterator();
			while (it.hasNext()) {
				toker = it.next();
				if ("Default".equals(toker.getName())) {
					it.remove();
					continue;
				}

				if (toker.isPrimitive()) {
					// Each primitive is inserted at index 0, so primitives end up ahead of all
					// normal tokenizers, in reverse of the order they were visited.
					results.add(0, toker.getName());
					it.remove();
					modif = true;
				} else {
					Tokenizer parentToker = toker.getParent();
					// "Default" is never exported, so its children are ready at once. A child
					// visited before its parent in the same pass waits for a later pass.
					if (results.contains(parentToker.getName())
							|| "Default".equals(parentToker.getName())) {
						results.add(toker.getName());
						it.remove();
						modif = true;
					}
				}
			}
			if (toDo.size() > 0 && false == modif) {
				// should never happen
				System.out
						.println("Unable to reorder tokenisers for exporting ...");
				for (Tokenizer t : toDo)
					results.add(t.getName());
				break;
			}
		}
		return new Vector<String>(results);
	}

}
