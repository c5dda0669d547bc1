/*
 * Keeps the per-element feature table of a DTD in four row lists that share one index (elements,
 * features, before and after), plus a separate order list used for sorting. The table accessors,
 * the lookup methods and the XML import and export all read or change these lists in step. undoint
 * takes a transient snapshot and undo restores it. processDOM splits imported rows into valid
 * ones, which it adds at once, and invalid ones, which it keeps in the seven-list form. The user
 * fixes those and passes them back through addValidLineAtRow, getValidatedDefinitions and
 * addValidatedRows.
 */
package clark.tokenizer;

import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.sort.keys.GrammarKey;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The element features of a DTD: for each element the tokenizer of its text, whether its text is
 * a number, the XPath keys that give its value for sorting and grammars, and whether a space is
 * kept before and after it when it is removed. The rows are shown sorted by element name; the
 * element order used by sorting (getPostion) is kept apart and changed with sortElements.
 *
 * Invalid and validated definitions are passed around as a list of seven parallel lists: element
 * names, tokenizer names, isNumber flags, value key lists, before flags, after flags and tool
 * settings flags.
 */
public class FeatureSelectorManager implements Serializable {
  /**
   * The name of the root element that createDOM writes and getElementFeaturesFromFile looks for.
   */
  public static final String ROOT = "CLaRK_document_element_features";

  /**
   * These four lists share one index per row, so every add, remove or reorder must touch all four
   * together.
   */
  private LinkedList<String> elements = new LinkedList<String>();
  private LinkedList<ElementFeature> features = new LinkedList<ElementFeature>();
  private LinkedList<Boolean> before = new LinkedList<Boolean>();
  private LinkedList<Boolean> after = new LinkedList<Boolean>();
  /** element order for sorting */
  private LinkedList<String> order = new LinkedList<String>();

  /**
   * The undo snapshot is null before the first undoint and after clear. Its features are
   * cloneFeature copies, not the live objects.
   */
  private transient LinkedList<String> uelements, uorder;
  private transient LinkedList<ElementFeature> ufeatures;
  private transient LinkedList<Boolean> ubefore, uafter;
  /**
   * Caches of tokenizer names not found in memory. Each is null until first requested and stays as
   * it is until its set method runs again.
   */
  private transient LinkedList<String> missingElementTokenizers;
  private transient LinkedList<String> missingEVTokenizers;
  /**
   * The definitions from the last processDOM that failed validation, in the seven-list form.
   */
  private transient LinkedList invalidEFData;
  /**
   * Definitions taken one row at a time by addValidLineAtRow, in the seven-list form.
   */
  private transient LinkedList validated;

  public FeatureSelectorManager(DTD dtd) {
  }

  /** A model over invalid definitions, to be validated by the user. */
  public FeatureSelectorManager(LinkedList invalidEFData) {
    // Each invalid definition becomes an editable row. addRows ignores null data or data with
    // fewer than seven lists.
    addRows(invalidEFData);
  }

  // ---------------------------------------------------------------- table

  public int countRows() {
    return elements.size();
  }

  /**
   * Columns 0 to 5 are name, tokenizer, isNumber, the value keys joined by "; ", before and after.
   * Any other column gives an empty string, and the toolSettings flag has no column.
   */
  public Object getValueAt(int row, int col) {
    ElementFeature ef = features.get(row);
    switch (col) {
      case 0: return elements.get(row);
      case 1: return ef.getTokenizer();
      case 2: return Boolean.valueOf(ef.getIsNumber());
      case 3: return valuesText(ef.getValues());
      case 4: return before.get(row);
      case 5: return after.get(row);
    }
    return "";
  }

  /** Column 3 takes the list of value keys. */
  public void setValueAt(Object value, int row, int col) {
    // Column 0 and columns past 5 are not changed here. Columns 2, 4 and 5 expect Boolean values,
    // and column 1 turns null into an empty tokenizer.
    ElementFeature ef = features.get(row);
    switch (col) {
      case 1: ef.setTokenizer(value == null ? "" : value.toString()); break;
      case 2: ef.setIsNumber(((Boolean) value).booleanValue()); break;
      case 3: ef.setValues(toKeys((LinkedList) value)); break;
      case 4: before.set(row, (Boolean) value); break;
      case 5: after.set(row, (Boolean) value); break;
    }
  }

  private static String valuesText(LinkedList<GrammarKey> values) {
    StringBuffer buff = new StringBuffer();
    for (GrammarKey key : values) {
      if (buff.length() > 0)
        buff.append("; ");
      buff.append(key.getKey());
    }
    return buff.toString();
  }

  /**
   * Keeps only GrammarKey items with a non-blank key, so a null list, or one holding other
   * objects, gives an empty list.
   */
  private static LinkedList<GrammarKey> toKeys(LinkedList list) {
    LinkedList<GrammarKey> keys = new LinkedList<GrammarKey>();
    if (list != null)
      for (Object o : list)
        if (o instanceof GrammarKey && ((GrammarKey) o).getKey().trim().length() > 0)
          keys.add((GrammarKey) o);
    return keys;
  }

  /**
   * A new row has an empty tokenizer, which getTokenizer reports as null, and every flag false.
   */
  public void addRow(String element) {
    addRow(element, "", false, new LinkedList<GrammarKey>(), false, false, false);
  }

  private void addRow(String element, String tokenizer, boolean isNumber, LinkedList<GrammarKey> values,
      boolean bef, boolean aft, boolean toolSettings) {
    // An element that already has a row keeps its index, and its feature and flags are replaced;
    // its order entry is untouched.
    int i = elements.indexOf(element);
    ElementFeature ef = new ElementFeature(tokenizer, isNumber, values, toolSettings);
    if (i != -1) {
      features.set(i, ef);
      before.set(i, Boolean.valueOf(bef));
      after.set(i, Boolean.valueOf(aft));
      return;
    }
    elements.add(element);
    features.add(ef);
    before.add(Boolean.valueOf(bef));
    after.add(Boolean.valueOf(aft));
    // Appends the element to the sort order only if it is not there yet, so the order never holds
    // a name twice.
    if (!order.contains(element))
      order.add(element);
  }

  public void deleteRow(int row) {
    // The order entry is removed by name first, while elements.get(row) still gives that name. The
    // same index is then removed from all four row lists.
    order.remove(elements.get(row));
    elements.remove(row);
    features.remove(row);
    before.remove(row);
    after.remove(row);
  }

  /**
   * Drops only the undo snapshot, so the next undo does nothing; the rows stay as they are.
   */
  public void clear() {
    uelements = null;
    uorder = null;
    ufeatures = null;
    ubefore = null;
    uafter = null;
  }

  public void undoint() {
    // Each list is copied so that later changes to rows or order do not alter the snapshot.
    uelements = new LinkedList<String>(elements);
    uorder = new LinkedList<String>(order);
    ufeatures = new LinkedList<ElementFeature>();
    for (ElementFeature ef : features)
      ufeatures.add(ef.cloneFeature());
    ubefore = new LinkedList<Boolean>(before);
    uafter = new LinkedList<Boolean>(after);
  }

  /** Goes back to the state of the last undoint; nothing happens after a clear. */
  public void undo() {
    if (uelements == null)
      return;
    elements = new LinkedList<String>(uelements);
    order = new LinkedList<String>(uorder);
    // Features are cloned again from the snapshot, so the same snapshot can be restored more than
    // once.
    features = new LinkedList<ElementFeature>();
    for (ElementFeature ef : ufeatures)
      features.add(ef.cloneFeature());
    before = new LinkedList<Boolean>(ubefore);
    after = new LinkedList<Boolean>(uafter);
  }

  /** The elements that have a row. */
  public LinkedList getDefined() {
    // Returns a copy, so callers cannot change the rows through it.
    return new LinkedList<String>(elements);
  }

  /** Drops the rows of elements the new DTD no longer declares. */
  public void update(DTD dtd) {
    // Walks backwards so that deleting row i does not shift the rows still to be checked.
    LinkedList tags = dtd.getAllTagsSorted();
    for (int i = elements.size() - 1; i >= 0; i--)
      if (!tags.contains(elements.get(i)))
        deleteRow(i);
  }

  /** Sorts the rows by element name. */
  public void sortElementFeaturesData() {
    // Sorts a copy of the names and looks each one up in the old lists to carry its feature and
    // flags along. This works because addRow keeps names unique. For example, rows b, a become a,
    // b with their features swapped too.
    LinkedList<String> sorted = new LinkedList<String>(elements);
    Collections.sort(sorted);
    LinkedList<ElementFeature> f = new LinkedList<ElementFeature>();
    LinkedList<Boolean> b = new LinkedList<Boolean>(), a = new LinkedList<Boolean>();
    for (String el : sorted) {
      int i = elements.indexOf(el);
      f.add(features.get(i));
      b.add(before.get(i));
      a.add(after.get(i));
    }
    elements = sorted;
    features = f;
    before = b;
    after = a;
    // elements of old data without an order entry go last
    for (String el : elements)
      if (!order.contains(el))
        order.add(el);
  }

  /** Lets the user change the order of the elements used for sorting. */
  public void sortElements() {
    // The SortManager works on a copy of the order, so Cancel or closing the window leaves the
    // order unchanged; only OK copies tsort back.
    final SortManager sm = new SortManager(new LinkedList<String>(order));
    final JDialog dialog = new JDialog(ClarkEditor.clarkFrame, "Element Order", true);
    SortTable st = new SortTable(sm);
    st.setRowSelectionAllowed(false);
    st.getTableHeader().setReorderingAllowed(false);
    JPanel pane = new JPanel(new BorderLayout());
    pane.add(new JScrollPane(st), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout());
    // The one-element array lets the anonymous listener set a flag that is read after the modal
    // dialog returns.
    final boolean[] ok = {false};
    JButton okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ok[0] = true;
        dialog.dispose();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    });
    buttons.add(okButton);
    buttons.add(cancel);
    pane.add(buttons, BorderLayout.SOUTH);
    dialog.getContentPane().add(pane);
    dialog.setSize(250, 300);
    dialog.setLocationRelativeTo(ClarkEditor.clarkFrame);
    // Blocks until OK or Cancel disposes the modal dialog.
    dialog.setVisible(true);
    if (ok[0])
      order = new LinkedList<String>(sm.tsort);
  }

  // ---------------------------------------------------------------- queries

  private ElementFeature feature(String element) {
    int i = elements.indexOf(element);
    return i == -1 ? null : features.get(i);
  }

  /**
   * The tokenizer name of the element, or null when the element has none, so the default
   * tokenizer of the DTD is used.
   */
  public String getTokenizer(String element, String dtdName) {
    // Gives null in three cases: no row, a null tokenizer, or a blank one.
    ElementFeature ef = feature(element);
    if (ef == null || ef.getTokenizer() == null || ef.getTokenizer().trim().length() == 0)
      return null;
    return ef.getTokenizer();
  }

  /** The value keys (GrammarKey) of the element; empty when it has none. */
  public LinkedList getXPathValue(String element) {
    ElementFeature ef = feature(element);
    // Returns a copy of the key list, so callers can change it without touching the row.
    return ef == null ? new LinkedList() : new LinkedList<GrammarKey>(ef.getValues());
  }

  public boolean getToolSettings(String element) {
    ElementFeature ef = feature(element);
    return ef != null && ef.getToolSettings();
  }

  public boolean isNumber(String element) {
    ElementFeature ef = feature(element);
    return ef != null && ef.getIsNumber();
  }

  public boolean getBefore(String element) {
    int i = elements.indexOf(element);
    return i != -1 && before.get(i).booleanValue();
  }

  public boolean getAfter(String element) {
    int i = elements.indexOf(element);
    return i != -1 && after.get(i).booleanValue();
  }

  /** Position of the element in the element order, -1 when it has no row. */
  public int getPostion(String element) {
    // An element without a row gives -1. Otherwise the result is its index in the sort order,
    // which sortElements and processDOM can change.
    if (!elements.contains(element))
      return -1;
    return order.indexOf(element);
  }

  // ---------------------------------------------------------------- missing tokenizers

  private static boolean isKnownTokenizer(String name) {
    // Null, empty and the no-tokenizer name count as known, so only a named tokenizer that memory
    // lacks is reported.
    return name == null || name.length() == 0 || name.equals(NOTokenizer.NO_TOKENIZER_NAME)
        || Memory.getMemory().getTokenizer(name) != null;
  }

  public void setMissingElementTokenizers() {
    // Each unknown name is listed once, in the order the rows are met.
    missingElementTokenizers = new LinkedList<String>();
    for (ElementFeature ef : features)
      if (!isKnownTokenizer(ef.getTokenizer()) && !missingElementTokenizers.contains(ef.getTokenizer()))
        missingElementTokenizers.add(ef.getTokenizer());
  }

  public LinkedList getMissingElementTokenizers() {
    // Computed on the first call and then cached; call setMissingElementTokenizers to refresh it
    // after rows or memory change.
    if (missingElementTokenizers == null)
      setMissingElementTokenizers();
    return missingElementTokenizers;
  }

  public void setMissingEVTokenizers() {
    missingEVTokenizers = new LinkedList<String>();
    // Checks the tokenizer of every value key of every row, not the row tokenizers.
    for (ElementFeature ef : features)
      for (GrammarKey key : ef.getValues())
        if (!isKnownTokenizer(key.getTokenizer()) && !missingEVTokenizers.contains(key.getTokenizer()))
          missingEVTokenizers.add(key.getTokenizer());
  }

  public LinkedList getMissingEVTokenizers() {
    // Cached like getMissingElementTokenizers; setMissingEVTokenizers refreshes it.
    if (missingEVTokenizers == null)
      setMissingEVTokenizers();
    return missingEVTokenizers;
  }

  // ---------------------------------------------------------------- validation

  private static LinkedList newData() {
    // Seven empty lists, one for each column of the form described on the class.
    LinkedList data = new LinkedList();
    for (int i = 0; i < 7; i++)
      data.add(new LinkedList());
    return data;
  }

  private static void addData(LinkedList data, String element, String tokenizer, boolean isNumber,
      LinkedList<GrammarKey> values, boolean bef, boolean aft, boolean toolSettings) {
    ((LinkedList) data.get(0)).add(element);
    ((LinkedList) data.get(1)).add(tokenizer);
    ((LinkedList) data.get(2)).add(Boolean.valueOf(isNumber));
    ((LinkedList) data.get(3)).add(values);
    ((LinkedList) data.get(4)).add(Boolean.valueOf(bef));
    ((LinkedList) data.get(5)).add(Boolean.valueOf(aft));
    ((LinkedList) data.get(6)).add(Boolean.valueOf(toolSettings));
  }

  private void addRows(LinkedList data) {
    // The loop runs over the names list and reads the same index from the other six lists, so all
    // seven must be at least that long.
    if (data == null || data.size() < 7)
      return;
    LinkedList names = (LinkedList) data.get(0);
    for (int i = 0; i < names.size(); i++)
      addRow((String) names.get(i), (String) ((LinkedList) data.get(1)).get(i),
          ((Boolean) ((LinkedList) data.get(2)).get(i)).booleanValue(),
          toKeys((LinkedList) ((LinkedList) data.get(3)).get(i)),
          ((Boolean) ((LinkedList) data.get(4)).get(i)).booleanValue(),
          ((Boolean) ((LinkedList) data.get(5)).get(i)).booleanValue(),
          ((Boolean) ((LinkedList) data.get(6)).get(i)).booleanValue());
  }

  /** Takes the row into the validated definitions. */
  public void addValidLineAtRow(int row) {
    if (validated == null)
      validated = newData();
    // Appends the row, with a copy of its key list, to the validated lists; calling it twice for
    // one row adds that row twice.
    ElementFeature ef = features.get(row);
    addData(validated, elements.get(row), ef.getTokenizer(), ef.getIsNumber(),
        new LinkedList<GrammarKey>(ef.getValues()), before.get(row).booleanValue(),
        after.get(row).booleanValue(), ef.getToolSettings());
  }

  public LinkedList getValidatedDefinitions() {
    if (validated == null)
      validated = newData();
    return validated;
  }

  /** Adds the validated definitions; a row of the same element is replaced. */
  public void addValidatedRows(LinkedList validatedDefinitions) {
    addRows(validatedDefinitions);
    // Re-sorts the table by name after the rows are added, which also appends any new element to
    // the order.
    sortElementFeaturesData();
  }

  /** The definitions found invalid by the last import, sorted by element name. */
  public LinkedList getInvalidEFDataSorted() {
    // Before any import, this gives an empty seven-list form.
    if (invalidEFData == null)
      return newData();
    LinkedList names = (LinkedList) invalidEFData.get(0);
    LinkedList<String> sorted = new LinkedList<String>(names);
    Collections.sort(sorted);
    LinkedList result = newData();
    // Records the indices already taken, so duplicate names map to different source rows. For
    // example, names [b, a, b] are picked at indices 1, 0 and then 2.
    LinkedList<Integer> used = new LinkedList<Integer>();
    for (String name : sorted) {
      int i = 0;
      while (!names.get(i).equals(name) || used.contains(i))
        i++;
      used.add(i);
      for (int c = 0; c < 7; c++)
        ((LinkedList) result.get(c)).add(((LinkedList) invalidEFData.get(c)).get(i));
    }
    return result;
  }

  // ---------------------------------------------------------------- XML

  /**
   * The element features as an element: one "element" child a row with its settings as
   * attributes and one "value" child a key.
   */
  public Element createDOM(Document doc, String defaultTokenizer) {
    Element root = doc.createElement(ROOT);
    // A null default tokenizer leaves the attribute out.
    if (defaultTokenizer != null)
      root.setAttribute("tokenizer", defaultTokenizer);
    for (int i = 0; i < elements.size(); i++) {
      ElementFeature ef = features.get(i);
      Element el = doc.createElement("element");
      el.setAttribute("name", elements.get(i));
      el.setAttribute("tokenizer", ef.getTokenizer() == null ? "" : ef.getTokenizer());
      el.setAttribute("isNumber", String.valueOf(ef.getIsNumber()));
      el.setAttribute("before", before.get(i).toString());
      el.setAttribute("after", after.get(i).toString());
      el.setAttribute("toolSettings", String.valueOf(ef.getToolSettings()));
      // The position is the element's index in the sort order; processDOM reads it back to rebuild
      // that order.
      el.setAttribute("position", String.valueOf(order.indexOf(elements.get(i))));
      for (GrammarKey key : ef.getValues()) {
        Element value = doc.createElement("value");
        value.setAttribute("normalize", String.valueOf(key.getNormalize()));
        value.setAttribute("tokenizer", key.getTokenizer());
        value.appendChild(doc.createTextNode(key.getKey()));
        el.appendChild(value);
      }
      root.appendChild(el);
    }
    return root;
  }

  /**
   * Reads element features written by createDOM. Valid rows are added (a row of the same element
   * is replaced); rows naming an unknown tokenizer or holding a wrong XPath key are kept as
   * invalid definitions, with a warning.
   */
  public void processDOM(Element root, StringBuffer warnings) {
    // Starts a new invalid list on each call, so only the failures of the last import are kept.
    invalidEFData = newData();
    LinkedList<Object[]> positions = new LinkedList<Object[]>();
    NodeList list = root.getChildNodes();
    for (int n = 0; n < list.getLength(); n++) {
      if (list.item(n).getNodeType() != Node.ELEMENT_NODE || !list.item(n).getNodeName().equals("element"))
        continue;
      Element el = (Element) list.item(n);
      String name = el.getAttribute("name").trim();
      if (name.length() == 0) {
        warnings.append("An element feature without element name is ignored.\n");
        continue;
      }
      String tokenizer = el.getAttribute("tokenizer");
      boolean valid = true;
      // A row stays invalid once any check fails, but every check still runs, so all warnings for
      // the row are collected.
      if (!isKnownTokenizer(tokenizer)) {
        warnings.append("Element " + name + ": the tokenizer " + tokenizer + " is not defined.\n");
        valid = false;
      }
      LinkedList<GrammarKey> values = new LinkedList<GrammarKey>();
      NodeList vals = el.getChildNodes();
      for (int v = 0; v < vals.getLength(); v++) {
        if (vals.item(v).getNodeType() != Node.ELEMENT_NODE || !vals.item(v).getNodeName().equals("value"))
          continue;
        Element val = (Element) vals.item(v);
        // A value with empty text is skipped without a warning.
        String expr = text(val).trim();
        if (expr.length() == 0)
          continue;
        String keyToker = val.getAttribute("tokenizer");
        // A value without a tokenizer attribute gets the no-tokenizer name.
        if (keyToker.length() == 0)
          keyToker = NOTokenizer.NO_TOKENIZER_NAME;
        try {
          // Compiles only to check the syntax; the key keeps the expression as text.
          MainXPath.compile(expr);
        } catch (Exception ex) {
          warnings.append("Element " + name + ": the value " + expr + " is not a valid XPath expression.\n");
          valid = false;
        }
        if (!isKnownTokenizer(keyToker)) {
          warnings.append("Element " + name + ": the tokenizer " + keyToker + " of value " + expr + " is not defined.\n");
          valid = false;
        }
        // Keys that fail a check are still added, so an invalid definition keeps them for the user
        // to correct.
        values.add(new GrammarKey(expr, Boolean.valueOf(val.getAttribute("normalize")).booleanValue(), keyToker));
      }
      // Boolean.valueOf gives false for a missing attribute or any value other than "true",
      // ignoring case.
      boolean isNumber = Boolean.valueOf(el.getAttribute("isNumber")).booleanValue();
      boolean bef = Boolean.valueOf(el.getAttribute("before")).booleanValue();
      boolean aft = Boolean.valueOf(el.getAttribute("after")).booleanValue();
      boolean ts = Boolean.valueOf(el.getAttribute("toolSettings")).booleanValue();
      if (valid) {
        addRow(name, tokenizer, isNumber, values, bef, aft, ts);
        int pos = -1;
        try {
          // A missing or non-numeric position becomes -1, which sorts before every saved position.
          pos = Integer.parseInt(el.getAttribute("position"));
        } catch (NumberFormatException e) {
        }
        positions.add(new Object[] {name, Integer.valueOf(pos)});
      } else
        addData(invalidEFData, name, tokenizer, isNumber, values, bef, aft, ts);
    }
    // the read elements take the order of the file
    Collections.sort(positions, new java.util.Comparator<Object[]>() {
      // Collections.sort is stable, so elements with equal positions keep the order of the file.
      public int compare(Object[] a, Object[] b) {
        return ((Integer) a[1]).compareTo((Integer) b[1]);
      }
    });
    // Removing all the read names and then appending them puts them last, in position order, while
    // the other elements keep their relative places. For example, order [x, a, b] with b read at 0
    // and a at 1 gives [x, b, a].
    for (Object[] p : positions)
      order.remove(p[0]);
    for (Object[] p : positions)
      order.add((String) p[0]);
    // Re-sorts the rows by name, and appends any element still missing from the order.
    sortElementFeaturesData();
  }

  private static String text(Element el) {
    StringBuffer buff = new StringBuffer();
    // Only direct text and CDATA children are collected, so text inside nested elements is left
    // out.
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
        buff.append(n.getNodeValue());
    return buff.toString();
  }

  /**
   * Warns about the tokenizers used by the features that are not among the exported ones; none
   * for null (a plain save, no export).
   */
  public StringBuffer getWarningMessage(LinkedList exportedTokenizers) {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < elements.size(); i++) {
      ElementFeature ef = features.get(i);
      LinkedList<String> used = new LinkedList<String>();
      used.add(ef.getTokenizer());
      for (GrammarKey key : ef.getValues())
        used.add(key.getTokenizer());
      for (String t : used) {
        // Null, empty, the no-tokenizer name and "Default" never warn, and a null list skips every
        // warning.
        if (t == null || t.length() == 0 || t.equals(NOTokenizer.NO_TOKENIZER_NAME) || t.equals("Default"))
          continue;
        if (exportedTokenizers != null && !exportedTokenizers.contains(t))
          buff.append("Element " + elements.get(i) + " uses the tokenizer " + t + ", which is not exported.\n");
      }
    }
    return buff;
  }

  public void saveElementFeaturesInXML(String dtdName, String defaultTokenizer, String fileName,
      short encoding) throws Exception {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = createDOM(doc, defaultTokenizer);
    // The DTD name is set on the root after createDOM has filled it.
    root.setAttribute("dtd", dtdName);
    new DOMPrinter().printDOM(root, fileName, null, null, encoding, true);
  }

  public void getElementFeaturesFromFile(String fileName, short encoding, StringBuffer warnings)
      throws Exception {
    Element root = Loader.loadDocumentAux(fileName, null, encoding, true).getDocumentElement();
    // When the root is not the features element, the first such element anywhere below it is used;
    // if there is none, an exception is thrown.
    if (!root.getNodeName().equals(ROOT)) {
      LinkedList l = MainXPath.processXPath("//" + ROOT, root);
      if (l.size() == 0)
        throw new Exception("This is not a valid element features document!");
      root = (Element) l.get(0);
    }
    processDOM(root, warnings);
  }
}
