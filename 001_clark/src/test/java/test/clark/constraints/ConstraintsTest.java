/*
 * Checks value constraints saved to a corpus and applied by ConstraintsProcessor in validate and
 * insert mode, plus all-children, regular-expression and number checks. Each test builds a fresh r
 * element with two w children: "dog" tagged N and "big dog, 2" tagged X. The runtime runs in a
 * temporary directory created once for the class. The value tests first save a constraint under
 * CORPUS, then name it in a query entry of the form "[corpus]name".
 */
package test.clark.constraints;

import clark.common.ClarkRuntime;
import clark.constraints.AllChildrenConstrainer;
import clark.constraints.ConstraintsProcessor;
import clark.constraints.ValueConstraint;
import clark.constraints.ValueConstraintsManagerDialog;
import clark.constraints.fsaConstraints.FSConstrainer;
import clark.constraints.fsaConstraints.FSConstraint;
import clark.constraints.fsaConstraints.FSConstraintsManager;
import clark.constraints.numberConstraints.NumberConstraintManager;
import clark.dom.impl.DOMFactory;
import clark.internalFiles.ConstraintDocumentManager;
import clark.memory.Memory;

import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Vector;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Value constraints (edit and apply), All Children, Regular Expression and Number constraints.
 */
public class ConstraintsTest {
  /**
   * Corpus under which the value constraints are saved and to which query entries refer.
   */
  private static final String CORPUS = "Value Constraints";

  /**
   * Starts the runtime in a fresh temporary directory, so saved constraints land there.
   */
  @BeforeClass
  public static void initRuntime() throws Exception {
    ClarkRuntime.initRuntime(Files.createTempDirectory("clark-const").toFile().getAbsolutePath());
  }

  /** r holds w pos=N "dog" and w pos=X "big dog, 2". */
  private static Element document() {
    Document doc = DOMFactory.getEmptyDocument();
    Element r = doc.createElement("r");
    doc.appendChild(r);
    String[][] words = {{"N", "dog"}, {"X", "big dog, 2"}};
    for (String[] w : words) {
      Element el = doc.createElement("w");
      el.setAttribute("pos", w[0]);
      el.appendChild(doc.createTextNode(w[1]));
      r.appendChild(el);
    }
    return r;
  }

  /**
   * Every constraint built here targets "/w", takes its source as XML data, uses the MixedWord
   * tokenizer and the no-blank filter; tests override what they need.
   */
  private static ValueConstraint constraint(String name, int type, String source) {
    ValueConstraint vc = new ValueConstraint(name);
    vc.setConstraintType(type);
    vc.setTargetXPath("/w");
    vc.setSourceType(ValueConstraint.XML_DATA);
    vc.setSourceExpr(source);
    vc.setTokenizer("MixedWord");
    vc.setFilter("no-blank");
    return vc;
  }

  /**
   * Builds a query with one entry, for example "[Value Constraints]posN", which is how the
   * processor finds the saved constraint.
   */
  private static Document query(String name) {
    Document q = DOMFactory.getEmptyDocument();
    Element root = q.createElement("constraintsquery");
    q.appendChild(root);
    Element entry = q.createElement("entry");
    entry.appendChild(q.createTextNode("[" + CORPUS + "]" + name));
    root.appendChild(entry);
    return q;
  }

  @Test
  public void valueConstraintReportsTheBrokenTargetAndInsertsIntoIt() throws Exception {
    ValueConstraint vc = constraint("posN", ValueConstraint.SOME_ATTRIBUTES, "N");
    vc.setTargetAttr("pos");
    vc.setExecMode(ValueConstraint.VALIDATE);
    new ValueConstraintsManagerDialog(true).saveConstraint(CORPUS, vc);
    // With Memory's list emptied, the processor has to find posN through the saved corpus entry.
    Memory.getMemory().getValueConstraints().clear();

    Element r = document();
    ConstraintsProcessor p = new ConstraintsProcessor(query("posN"));
    p.processDoc(r.getOwnerDocument(), "d", null);
    // Only the X word breaks the constraint, and validation leaves its attribute unchanged.
    Assert.assertTrue(p.getResultMessage(), p.getResultMessage().contains("posN . . . 1 not satisfied cases"));
    Assert.assertEquals("X", ((Element) r.getLastChild()).getAttribute("pos"));

    ((ValueConstraint) p.getEntries().get(0)).setExecMode(ValueConstraint.INSERT);
    Assert.assertTrue(p.processDoc(r.getOwnerDocument(), "d", null));
    Assert.assertEquals("N", ((Element) r.getFirstChild()).getAttribute("pos"));
    Assert.assertEquals("N", ((Element) r.getLastChild()).getAttribute("pos"));
  }

  @Test
  public void elementIsInsertedAtTheGivenPosition() throws Exception {
    ValueConstraint vc = constraint("firstX", ValueConstraint.SOME_CHILDREN, "<x/>");
    vc.setExecMode(ValueConstraint.INSERT);
    // insPos 1 puts the inserted <x/> in front of the existing text, so in the first w, x comes
    // first and "dog" stays last.
    vc.insPos = 1;
    new ValueConstraintsManagerDialog(true).saveConstraint(CORPUS, vc);
    Memory.getMemory().getValueConstraints().clear();

    Element r = document();
    Assert.assertTrue(new ConstraintsProcessor(query("firstX")).processDoc(r.getOwnerDocument(), "d", null));
    Assert.assertEquals("x", r.getFirstChild().getFirstChild().getNodeName());
    Assert.assertEquals("dog", r.getFirstChild().getLastChild().getNodeValue());
  }

  @Test
  public void attributeIsReadWithTheDTDTokenizerAndTheIndexReadsBack() throws Exception {
    ValueConstraint vc = constraint("posDTD", ValueConstraint.SOME_ATTRIBUTES, "N");
    vc.setTargetAttr("pos");
    vc.setTokenizer(""); // [DTD Tokenizer]
    vc.setExecMode(ValueConstraint.VALIDATE);
    new ValueConstraintsManagerDialog(true).saveConstraint(CORPUS, vc);
    // the index as the next start reads it
    Assert.assertTrue(new ConstraintDocumentManager().isAvailable(CORPUS, "posDTD"));
    Memory.getMemory().getValueConstraints().clear();

    Element r = document();
    ConstraintsProcessor p = new ConstraintsProcessor(query("posDTD"));
    // The DTD name is passed here, whereas the other processDoc calls pass null.
    p.processDoc(r.getOwnerDocument(), "d", "vconstraint.dtd");
    Assert.assertTrue(p.getResultMessage(), p.getResultMessage().contains("posDTD . . . 1 not satisfied cases"));
  }

  @Test
  public void brokenDefinitionIsRefused() {
    ValueConstraint vc = constraint("noAttr", ValueConstraint.SOME_ATTRIBUTES, "N");
    // An attribute constraint without a target attribute is reported invalid before any tokenizer
    // check.
    Assert.assertFalse(vc.isValidContent());
    vc.setTargetAttr("pos");
    // An unknown tokenizer name is only rejected by validateData, and it throws rather than
    // returning false.
    vc.setTokenizer("NoSuchTokenizer");
    try {
      vc.validateData();
      Assert.fail();
    } catch (Exception e) {
      Assert.assertTrue(e.getMessage().contains("unknown tokenizer"));
    }
  }

  @Test
  public void allChildrenConstraintReportsOnlyTheBrokenTarget() {
    Element r = document();
    LinkedList invalid = new LinkedList();
    ValueConstraint vc = constraint("words", ValueConstraint.ALL_CHILDREN, "dog big ,");
    // The tokens of "big dog, 2" include 2, which "dog big ," lacks, so only the second w fails;
    // adding 2 lets both pass.
    Assert.assertFalse(AllChildrenConstrainer.applyAllChildrenConstraint(vc, r, null, invalid, false));
    Assert.assertEquals(1, invalid.size());
    Assert.assertSame(r.getLastChild(), invalid.get(0));
    vc.setSourceExpr("dog big , 2");
    invalid.clear();
    Assert.assertTrue(AllChildrenConstrainer.applyAllChildrenConstraint(vc, r, null, invalid, false));
    Assert.assertEquals(0, invalid.size());
  }

  @Test
  public void regularExpressionConstraintChecksTheContent() throws Exception {
    Element r = document();
    FSConstraint one = new FSConstraint("one", "$LATw,(\",\",$NUMBER)?", "//w", "MixedWord", "no-blank");
    FSConstraint many = new FSConstraint("many", "$LATw+,\",\",$NUMBER", "//w", "MixedWord", "no-blank");
    // "dog" matches one, while "big dog, 2" matches only many.
    Assert.assertTrue(FSConstrainer.checkSingle(r.getFirstChild(), one, null, null));
    Assert.assertFalse(FSConstrainer.checkSingle(r.getLastChild(), one, null, null));
    Assert.assertTrue(FSConstrainer.checkSingle(r.getLastChild(), many, null, null));
    // without the filter the blanks are tokens of the content
    Assert.assertFalse(FSConstrainer.checkSingle(r.getLastChild(), many, null, ""));
    // An expression over tags checks r's children, which are two w elements.
    Assert.assertTrue(FSConstrainer.checkSingle(r, new FSConstraint("tags", "<w>+", "", "", ""), null, null));

    Vector all = new Vector();
    all.add(many);
    // The saved constraint is read back from the same file with the same arguments; its expression
    // and its result on the second word must both match the original's.
    FSConstraintsManager.saveConstraints(all, FSConstraintsManager.FILE, (short) 2);
    FSConstraint back = (FSConstraint) FSConstraintsManager.readConstraints(FSConstraintsManager.FILE, (short) 2, true).get(0);
    Assert.assertEquals(many.getExpr(), back.getExpr());
    Assert.assertTrue(FSConstrainer.checkSingle(r.getLastChild(), back, null, null));
  }

  @Test
  public void numberConstraintFindsContextsOutOfBounds() throws Exception {
    Element r = document();
    // Each w has exactly one text() child, inside the bounds 1 and 1, so nothing is reported.
    LinkedList broken = NumberConstraintManager.check(new String[] {"one", "/w", "text()", "1", "1"}, r);
    Assert.assertEquals(0, broken.size());
    // r has two w children, outside the bounds given by "3" and an empty value, so r itself is
    // reported.
    broken = NumberConstraintManager.check(new String[] {"two", "self::r", "w", "3", ""}, r);
    Assert.assertSame(r, broken.get(0));
  }
}
