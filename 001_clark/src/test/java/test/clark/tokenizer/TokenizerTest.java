/*
 * Checks tokenizers, filters and element features through the memory's stores and, in two tests,
 * through the Swing dialogs. Tokenizers are compiled with `savecomp`, applied, and read back after
 * `Memory.loadMemory` from the binary or the XML store. Filters are saved, dumped and reloaded
 * before being applied in XPath token counts. Element feature rows are exported to a DOM and read
 * back with warnings, and also written with a DTD. Tests that add shared state remove it in a
 * `finally` block, because all tests share the runtime directory in `work`.
 */
package test.clark.tokenizer;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.dtdIO.DTDIOManager;
import clark.memory.DTDInfo;
import clark.memory.Memory;
import clark.sort.keys.GrammarKey;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.FSATokenizer;
import clark.tokenizer.FeatureSelectorManager;
import clark.tokenizer.NormalizeDialog;
import clark.tokenizer.Toke;
import clark.tokenizer.TokeDialog;
import clark.tokenizer.TokeManager;
import clark.tokenizer.TokeTable;
import clark.tokenizer.Tokenizer;
import clark.tokenizer.TokenizerEditor;
import clark.tokenizer.TokenizerIO;
import clark.tokenizer.TokenizerTableModel;
import clark.xpath.MainXPath;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tools/Tokenizers, Tools/Filters and Element Features. The Normalization of a tokenizer's row
 * needs a display (xvfb-run).
 */
public class TokenizerTest {
  /**
   * Runtime directory. The restart test deletes `tokenizers.mem` from it so that the next load
   * takes the XML store.
   */
  private static File work;

  @BeforeClass
  public static void initRuntime() throws Exception {
    work = Files.createTempDirectory("clark-toke").toFile();
    ClarkRuntime.initRuntime(work.getAbsolutePath());
  }

  private static LinkedList<String> list(String... s) {
    return new LinkedList<String>(Arrays.asList(s));
  }

  /**
   * Each token prints as category:value joined by single spaces. A space token prints as "SPACE:
   * ", which is why the expected strings contain double spaces.
   */
  private static String describe(LinkedList<Toke> toks) {
    StringBuffer b = new StringBuffer();
    for (Toke t : toks)
      b.append(t.getCat() + ":" + t.getValue() + " ");
    return b.toString().trim();
  }

  @Test
  public void tokenizerIsCompiledAppliedAndFoundAfterRestart() throws Exception {
    Tokenizer mixedWord = Memory.getMemory().getTokenizer("MixedWord");
    // `NumWords` is built on `MixedWord`, adding `NUM` for digits with an optional decimal part
    // and `CODE` for a word, a hyphen and digits.
    FSATokenizer num = new FSATokenizer("NumWords", list("NUM", "CODE"),
        list("NUMBER+,(\".\",NUMBER+)?", "LATw,\"-\",NUMBER+"), mixedWord);
    // Compiles and stores the tokenizer; after this call `isCompiled` holds.
    num.savecomp();
    Assert.assertTrue(num.isCompiled());
    // The "." of "3.14" and the "-" of "ab-12" fall inside the new categories, while the final
    // comma remains `PUNCT`.
    String expected = "LATw:pi SPACE:  NUM:3.14 SPACE:  CODE:ab-12 PUNCT:,";
    Assert.assertEquals(expected, describe(num.tokenize("pi 3.14 ab-12,")));
    // Normalized tokenizing lowercases the value but keeps the category.
    Assert.assertEquals("LATw:hello", describe(num.tokenizeNorm("Hello")));

    // a restart reads the tokenizers back, first from the binary store, else from the XML one
    Memory.loadMemory(null);
    // This first reload still finds `tokenizers.mem`.
    Assert.assertEquals(expected, describe(Memory.getMemory().getTokenizer("NumWords").tokenize("pi 3.14 ab-12,")));
    // Without the binary file the next load must rebuild `NumWords`, its compiled state and its
    // parent from the XML store.
    new File(work, "tokenizers.mem").delete();
    Memory.loadMemory(null);
    Tokenizer back = Memory.getMemory().getTokenizer("NumWords");
    Assert.assertTrue(back.isCompiled());
    Assert.assertEquals("MixedWord", back.getParent().getName());
    Assert.assertEquals(expected, describe(back.tokenize("pi 3.14 ab-12,")));
  }

  @Test
  public void theXMLStoreListsAParentBeforeTheTokenizersOnIt() throws Exception {
    // `SubTok` is built on `TopTok`, so restoring it needs its parent to be known first.
    FSATokenizer top = new FSATokenizer("TopTok", list("NUM"), list("NUMBER+"), Memory.getMemory().getTokenizer("Default"));
    top.savecomp();
    new FSATokenizer("SubTok", list("NUMS"), list("NUM+"), top).savecomp();
    // Writes both tokenizers to the XML store before they are removed from memory.
    Memory.getMemory().dumpTokenizers();
    try {
      // read back in file order, as a start without tokenizers.mem does
      Memory.getMemory().removeTokenizer("SubTok");
      Memory.getMemory().removeTokenizer("TopTok");
      // Restores from the XML file in file order into an empty map; finding `TopTok` as the parent
      // shows the parent was listed first.
      TokenizerIO.restoreFromXML(new HashMap<String, Tokenizer>());
      Assert.assertEquals("TopTok", Memory.getMemory().getTokenizer("SubTok").getParent().getName());
    } finally {
      // Removing and dumping again keeps the two tokenizers out of later tests and restarts.
      Memory.getMemory().removeTokenizer("SubTok");
      Memory.getMemory().removeTokenizer("TopTok");
      Memory.getMemory().dumpTokenizers();
    }
  }

  @Test
  public void normalizationIsDefinedFromTheTableMenu() throws Exception {
    // One category, `Lat`, covering both letter ranges.
    TokeManager letters = new TokeManager("Letters", list("Lat"), list("'A'-'Z','a'-'z'"), null, list("Lat"));
    TokeTable table = new TokeTable(new TokenizerTableModel(letters));
    JFrame frame = new JFrame();
    frame.add(table);
    frame.pack();
    frame.setVisible(true);
    // the row's Normalization dialog maps 'A', its first line, to 'a'
    Timer answer = new Timer(200, e -> {
      // Runs every 200 ms. On a showing `NormalizeDialog` it puts "a" in row 0, column 3 of its
      // table, which is the line for 'A', and presses OK.
      for (Window w : Window.getWindows())
        if (w instanceof NormalizeDialog && w.isShowing()) {
          ((JTable) ((JScrollPane) ((NormalizeDialog) w).getContentPane().getComponent(0)).getViewport().getView()).setValueAt("a", 0, 3);
          ((NormalizeDialog) w).actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, "OK"));
        }
    });
    // The timer must already be running, because nothing else answers the dialog that the menu
    // item opens.
    answer.start();
    SwingUtilities.invokeAndWait(() -> {
      // A right-button press at (5, 5) opens the table's popup; the click then goes to the item of
      // the first selected menu that reads "Normalization".
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
      for (MenuElement item : MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements())
        if (((JMenuItem) item).getText().equals("Normalization"))
          ((JMenuItem) item).doClick();
    });
    answer.stop();
    frame.dispose();
    // "A" is mapped to "a" by the dialog, and "b" is already lowercase.
    Assert.assertEquals("Lat:a Lat:b", describe(letters.tokenizeNorm("Ab")));
  }

  @Test
  public void aNewSortOrderKeepsEachCategoryWithItsChars() throws Exception {
    TokeManager toke = new TokeManager("LatDig", list("Lat", "Dig"), list("'a'-'z'", "'0'-'9'"), null, list("Lat", "Dig"));
    // The category order is reversed; tokenizing must still assign each character to its own
    // category.
    toke.updateOrderCatList(list("Dig", "Lat"));
    Assert.assertEquals("Lat:a Dig:1", describe(toke.tokenize("a1")));
  }

  @Test
  public void unknownCategoryIsRefusedAndNothingIsStored() {
    FSATokenizer bad = new FSATokenizer("Bad", list("X"), list("LATw,NOSUCH"),
        Memory.getMemory().getTokenizer("MixedWord"));
    try {
      // Compiling the rule that names `NOSUCH` must throw.
      bad.savecomp();
      Assert.fail("an unknown category compiles");
    } catch (Exception e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("Unknown category NOSUCH"));
    }
    // The failed compile leaves no tokenizer called "Bad" in memory.
    Assert.assertNull(Memory.getMemory().getTokenizer("Bad"));
  }

  @Test
  public void filterLeavesOutTokensAndNodes() throws Exception {
    Document doc = DOMFactory.getEmptyDocument();
    Element r = doc.createElement("r");
    doc.appendChild(r);
    Element w = doc.createElement("w");
    w.setAttribute("pos", "X");
    r.appendChild(w);
    // The second `w` has no `pos`, so the filter must not match it.
    r.appendChild(doc.createElement("w"));

    // the system filter leaves out the blanks when tokens are counted
    Assert.assertEquals(6.0, MainXPath.processXPathCanonical("clark:count-tokens('big dog, 2', 'MixedWord')", r).getTarget());
    Assert.assertEquals(4.0, MainXPath.processXPathCanonical("clark:count-tokens('big dog, 2', 'MixedWord', 'no-blank')", r).getTarget());

    ClarkFilter f = new ClarkFilter("pos-x");
    // `pos-x` drops `PUNCT` tokens and `w` elements whose `pos` is "X".
    f.updateToke(list("PUNCT"));
    f.updateXPath(list("self::w[@pos = 'X']"));
    f.save();
    Memory.getMemory().dumpFilters();
    // The filter is dumped and reloaded so the checks below run on the stored copy.
    Memory.loadMemory(null);
    ClarkFilter back = Memory.getMemory().getFilter("pos-x");
    Assert.assertTrue(back.filterToken("PUNCT"));
    Assert.assertFalse(back.filterToken("LATw"));
    Assert.assertTrue(back.filterElement(w));
    Assert.assertFalse(back.filterElement(r.getLastChild()));
    // Of the six tokens only the comma is `PUNCT`, so 5 remain.
    Assert.assertEquals(5.0, MainXPath.processXPathCanonical("clark:count-tokens('big dog, 2', 'MixedWord', 'pos-x')", r).getTarget());
  }

  @Test
  public void elementFeaturesSurviveExportAndKeepUnknownTokenizersApart() {
    // Row 0 is `w` and row 1 is `num`. The asserts below show column 1 read back as the tokenizer,
    // column 2 as `isNumber`, column 3 as the sort keys and column 5 as `getAfter`.
    FeatureSelectorManager fsm = new FeatureSelectorManager((LinkedList) null);
    fsm.addRow("w");
    fsm.addRow("num");
    fsm.setValueAt("MixedWord", 0, 1);
    LinkedList keys = new LinkedList();
    keys.add(new GrammarKey("@lemma", false, "Default"));
    fsm.setValueAt(keys, 0, 3);
    fsm.setValueAt(Boolean.TRUE, 1, 2);
    fsm.setValueAt(Boolean.TRUE, 0, 5);

    Document doc = DOMFactory.getEmptyDocument();
    Element dom = fsm.createDOM(doc, "Default");
    // An element naming an unknown tokenizer is appended to the exported DOM to test reading it
    // back.
    Element bad = doc.createElement("element");
    bad.setAttribute("name", "x");
    bad.setAttribute("tokenizer", "NoSuchTokenizer");
    dom.appendChild(bad);

    FeatureSelectorManager back = new FeatureSelectorManager((LinkedList) null);
    StringBuffer warnings = new StringBuffer();
    // Unknown tokenizers are reported in `warnings`.
    back.processDOM(dom, warnings);
    Assert.assertEquals("MixedWord", back.getTokenizer("w", "d"));
    Assert.assertNull(back.getTokenizer("num", "d"));
    Assert.assertTrue(back.isNumber("num"));
    Assert.assertTrue(back.getAfter("w"));
    Assert.assertFalse(back.getBefore("w"));
    Assert.assertEquals("@lemma", ((GrammarKey) back.getXPathValue("w").get(0)).getKey());
    Assert.assertEquals(0, back.getPostion("w"));
    Assert.assertEquals(1, back.getPostion("num"));
    // `x` does not become a row (position -1); it is listed among the invalid data instead.
    Assert.assertEquals(-1, back.getPostion("x"));
    Assert.assertTrue(warnings.toString().contains("NoSuchTokenizer"));
    Assert.assertEquals(list("x"), back.getInvalidEFDataSorted().get(0));

    // undo goes back to the state of undoint
    back.undoint();
    // Deleting a row after the `undoint` snapshot and then undoing brings back both rows.
    back.deleteRow(0);
    back.undo();
    Assert.assertEquals(2, back.countRows());
  }

  @Test
  public void elementFeaturesAreSavedWithTheirDTD() {
    // as Element Features' OK saves them: the DTD is written with its features
    DTDInfo info = Memory.getMemory().getDTDInfo("vconstraint.dtd");
    FeatureSelectorManager fsm = info.getTokeSelector();
    fsm.addRow("featured");
    int row = fsm.countRows() - 1;
    fsm.setValueAt("MixedWord", row, 1);
    try {
      // With no list given, the exported DTD DOM carries the feature row and its tokenizer.
      Element dom = DTDIOManager.createDTDDOM(info, null, null, null);
      Assert.assertEquals(1, MainXPath.processXPath("//element[@name='featured'][@tokenizer='MixedWord']", dom).size());
      // an export without the tokenizer warns about it
      StringBuffer warnings = new StringBuffer();
      // Exporting with an empty list leaves out the tokenizer that the features name, and the
      // warning names it.
      DTDIOManager.createDTDDOM(info, null, new LinkedList(), warnings);
      Assert.assertTrue(warnings.toString(), warnings.toString().contains("MixedWord"));
    } finally {
      fsm.deleteRow(row);
    }
  }

  @Test
  public void closingTheNewTokenizerWindowCancels() throws Exception {
    final TokenizerEditor manager = new TokenizerEditor();
    final boolean[] editorOpened = new boolean[1];
    Timer answer = new Timer(200, e -> {
      // Closes the "New Tokenizer" dialog as its window button would. If a `TokeDialog` shows up
      // instead, this is recorded and the dialog is disposed.
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog && "New Tokenizer".equals(((JDialog) w).getTitle()))
          w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        else if (w.isShowing() && w instanceof TokeDialog) {
          editorOpened[0] = true;
          w.dispose();
        }
    });
    answer.start();
    SwingUtilities.invokeLater(() -> manager.setVisible(true));
    // Waits until the editor is on screen, since "New" opens its dialog from the editor.
    while (!manager.isShowing())
      Thread.sleep(50);
    SwingUtilities.invokeAndWait(() -> manager.actionPerformed(new ActionEvent(manager, ActionEvent.ACTION_PERFORMED, "New")));
    answer.stop();
    SwingUtilities.invokeAndWait(() -> manager.dispose());
    // Closing the "New Tokenizer" window must not open the tokenizer editor.
    Assert.assertFalse(editorOpened[0]);
  }
}
