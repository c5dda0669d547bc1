package clark.constraints;

import clark.fa.CharFDA;
import clark.internalFiles.DocumentUtils;
import clark.loader.XMLParser;
import clark.dom.impl.DOMFactory;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A value constraint: for every target selected by the target XPath, the content of the target
 * (type 1 parent, 2 some children, 4 all children, 8 an attribute) must take one of the values
 * that the source gives (100 an XPath relative to the target, 101 an XPath over an external
 * document, 102 XML data). Text values are tokenized with the tokenizer (empty name: the
 * tokenizer of the DTD, null: none) and filtered with the filter; token values may be restricted
 * by templates. In mode 201 (insert) an unsatisfied target gets a source value, in mode 200
 * (validate) it is only reported.
 */
public class ValueConstraint implements Serializable {
  /**
   * The three code families don't overlap, so typeName can name them all in one switch.
   */
  public static final int PARENT = 1, SOME_CHILDREN = 2, ALL_CHILDREN = 4, SOME_ATTRIBUTES = 8;
  public static final int LOCAL_DOC = 100, EXTERNAL_DOC = 101, XML_DATA = 102;
  public static final short VALIDATE = 200, INSERT = 201;

  private String name = "";
  private String description = "";
  private String corpusName;
  /**
   * A new constraint is a some-children, local-source, insert-mode constraint until changed.
   */
  private int constraintType = SOME_CHILDREN;
  private String targetXPath = "";
  private String targetAttr = "";
  private int sourceType = LOCAL_DOC;
  private String sourceExpr = "";
  private String externalCorpusName;
  private String externalDocName;
  private short execMode = INSERT;
  private String tokenizer = "";
  private String filter = "";
  private Vector<String> templates = new Vector<String>();
  private boolean usingTemplates = false;
  /**
   * Not serialized; getCompiledTemplates rebuilds it on the next call after deserialization.
   */
  private transient CharFDA compiledTemplates;

  /** Insert position of a new value among the target's children (1 = first), -1 = last. */
  public int insPos = -1;
  /** Text put between an inserted token and the text beside it. */
  public String sep = " ";
  /** When set, a target is changed even if it already holds one of the source values. */
  public boolean skipIntersectCheck = false;

  public ValueConstraint(String name) {
    this.name = name;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public String getCorpusName() { return corpusName; }
  public void setCorpusName(String corpusName) { this.corpusName = corpusName; }
  public int getConstraintType() { return constraintType; }
  public void setConstraintType(int type) { constraintType = type; }
  public String getTargetXPath() { return targetXPath; }
  public void setTargetXPath(String xpath) { targetXPath = xpath; }
  public String getTargetAttr() { return targetAttr; }
  public void setTargetAttr(String attr) { targetAttr = attr; }
  public int getSourceType() { return sourceType; }
  public void setSourceType(int type) { sourceType = type; }
  public String getSourceExpr() { return sourceExpr; }
  public void setSourceExpr(String expr) { sourceExpr = expr; }
  public String getExternalCorpusName() { return externalCorpusName; }
  public String getExternalDocName() { return externalDocName; }
  public void setExternalDoc(String corpus, String doc) {
    externalCorpusName = corpus;
    externalDocName = doc;
  }
  public String getCorpusAndExternalDoc() {
    return DocumentUtils.unifyCorpusAndDoc(externalCorpusName, externalDocName);
  }
  public short getExecMode() { return execMode; }
  public void setExecMode(short mode) { execMode = mode; }
  public String getTokenizer() { return tokenizer; }
  public void setTokenizer(String tokenizer) { this.tokenizer = tokenizer; }
  public String getFilter() { return filter; }
  public void setFilter(String filter) { this.filter = filter; }
  public Vector<String> getTemplates() { return templates; }
  /**
   * A null list becomes an empty one, so templates is never null for the size checks elsewhere.
   */
  public void setTemplates(Vector<String> templates) {
    this.templates = templates == null ? new Vector<String>() : templates;
    compiledTemplates = null;
  }
  /**
   * The flag alone is not enough: with no templates the constraint counts as not using them.
   */
  public boolean isUsingTemplates() { return usingTemplates && templates.size() > 0; }
  public void setUsingTemplates(boolean use) { usingTemplates = use; }

  /** The templates joined in one automaton, or null when there are none or one is wrong. */
  public CharFDA getCompiledTemplates() {
    // A null result is not cached, so the next call compiles again.
    if (compiledTemplates == null && templates.size() > 0)
      compiledTemplates = ConstraintUtils.compileFDAs(templates, true);
    return compiledTemplates;
  }

  public String toString() {
    return name;
  }

  static String typeName(int code) {
    switch (code) {
      case PARENT: return "parent";
      case SOME_CHILDREN: return "some_children";
      case ALL_CHILDREN: return "all_children";
      case SOME_ATTRIBUTES: return "some_attributes";
      case LOCAL_DOC: return "local_doc";
      case EXTERNAL_DOC: return "external_doc";
      case XML_DATA: return "xml_data";
      case VALIDATE: return "validate";
      case INSERT: return "insert";
    }
    return "";
  }

  /**
   * Checks the definition: known types, a target, an attribute for attribute constraints, XPath
   * expressions and XML data that parse, existing tokenizer and filter, and templates that
   * compile.
   * @throws Exception naming the first fault
   */
  public void validateData() throws Exception {
    String where = "Value constraint '" + name + "': ";
    // typeName alone would accept a source or mode code here, for example 101 gives
    // "external_doc"; the bound on SOME_ATTRIBUTES rejects it, while an unnamed code such as 3
    // fails the first test.
    if (typeName(constraintType).length() == 0 || constraintType > SOME_ATTRIBUTES)
      throw new Exception(where + "unknown target type " + constraintType + "!");
    if (sourceType < LOCAL_DOC || sourceType > XML_DATA)
      throw new Exception(where + "unknown source type " + sourceType + "!");
    if (execMode != VALIDATE && execMode != INSERT)
      throw new Exception(where + "unknown action " + execMode + "!");
    if (targetXPath == null || targetXPath.trim().length() == 0)
      throw new Exception(where + "no target XPath!");
    try {
      // Compiled only to check the syntax; the result is discarded.
      MainXPath.compile(targetXPath);
    } catch (Exception e) {
      throw new Exception(where + "wrong target XPath " + targetXPath + "!\n" + e.getMessage());
    }
    if (constraintType == SOME_ATTRIBUTES && (targetAttr == null || targetAttr.trim().length() == 0))
      throw new Exception(where + "no target attribute!");
    if (sourceExpr == null || sourceExpr.trim().length() == 0)
      throw new Exception(where + "no source!");
    try {
      // The data is parsed into a throwaway empty document just to see that it parses.
      if (sourceType == XML_DATA)
        new XMLParser().parseString(DOMFactory.getEmptyDocument(null), sourceExpr, null);
      else
        MainXPath.compile(sourceExpr);
    } catch (Exception e) {
      throw new Exception(where + "wrong source " + sourceExpr + "!\n" + e.getMessage());
    }
    // Only the document name is required; the external corpus may be missing.
    if (sourceType == EXTERNAL_DOC && (externalDocName == null || externalDocName.length() == 0))
      throw new Exception(where + "no external document!");
    // Empty names skip the lookup, while a non-empty name must be known to Memory.
    if (tokenizer != null && tokenizer.length() > 0 && Memory.getMemory().getTokenizer(tokenizer) == null)
      throw new Exception(where + "unknown tokenizer " + tokenizer + "!");
    if (filter != null && filter.length() > 0 && Memory.getMemory().getFilter(filter) == null)
      throw new Exception(where + "unknown filter " + filter + "!");
    // Template faults arrive as an Error and are turned into an Exception here; on success the
    // automaton is cached for getCompiledTemplates.
    if (templates.size() > 0) {
      try {
        compiledTemplates = ConstraintUtils.compileFDAs(templates, false);
      } catch (Error e) {
        throw new Exception(where + e.getMessage());
      }
    }
  }

  /** True when validateData finds no fault. */
  public boolean isValidContent() {
    // Each call runs the whole validation again, including the XPath and template compilations.
    try {
      validateData();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The constraint as a "constraint" element.
   */
  public Element toDOM(Document doc) {
    Element root = doc.createElement("constraint");
    root.setAttribute("name", name);
    if (corpusName != null)
      root.setAttribute("corpus", corpusName);
    root.setAttribute("type", typeName(constraintType));
    root.setAttribute("action", typeName(execMode));
    // The position is written as a number, the separator verbatim and the flag as "true" or
    // "false".
    root.setAttribute("position", String.valueOf(insPos));
    root.setAttribute("separator", sep);
    root.setAttribute("skipIntersectCheck", String.valueOf(skipIntersectCheck));
    // Description and filter elements are written even when empty, so DOM2Const reads "" back for
    // them.
    add(doc, root, "description", description);
    Element target = add(doc, root, "target", targetXPath);
    if (targetAttr != null && targetAttr.length() > 0)
      target.setAttribute("attribute", targetAttr);
    Element source = add(doc, root, "source", sourceExpr);
    source.setAttribute("type", typeName(sourceType));
    if (externalDocName != null) {
      // A null external corpus is written as "", so it reads back as "" rather than null.
      source.setAttribute("corpus", externalCorpusName == null ? "" : externalCorpusName);
      source.setAttribute("document", externalDocName);
    }
    if (tokenizer != null)
      add(doc, root, "tokenizer", tokenizer);
    add(doc, root, "filter", filter);
    Element temps = doc.createElement("templates");
    // The stored flag is written, not isUsingTemplates, so a flag set with no templates is kept.
    temps.setAttribute("use", String.valueOf(usingTemplates));
    for (String t : templates)
      add(doc, temps, "template", t);
    root.appendChild(temps);
    return root;
  }

  /**
   * A text node is added only for non-empty text; the element is returned so callers can set
   * attributes on it.
   */
  private static Element add(Document doc, Element parent, String tag, String text) {
    Element el = doc.createElement(tag);
    if (text != null && text.length() > 0)
      el.appendChild(doc.createTextNode(text));
    parent.appendChild(el);
    return el;
  }

  /**
   * Only direct children are searched, and the first match wins.
   */
  private static Element child(Element parent, String tag) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
        return (Element) n;
    return null;
  }

  /**
   * Joins the direct text and CDATA children, trimmed; nested elements are ignored, so an element
   * with no text gives "" and a missing one null.
   */
  private static String text(Element el) {
    if (el == null)
      return null;
    StringBuffer buff = new StringBuffer();
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
        buff.append(n.getNodeValue());
    return buff.toString().trim();
  }

  /**
   * Reads a constraint written by toDOM; root is the constraint element or an element holding
   * it. Null when there is none or its name is missing.
   */
  public static ValueConstraint DOM2Const(Element root) {
    if (root == null)
      return null;
    // Accepts either the constraint element itself or an element holding one as a direct child.
    Element el = root.getNodeName().equals("constraint") ? root : child(root, "constraint");
    if (el == null || el.getAttribute("name").trim().length() == 0)
      return null;
    ValueConstraint vc = new ValueConstraint(el.getAttribute("name").trim());
    // The corpus is read only when the attribute exists, so a missing one stays null while an
    // empty one becomes "".
    if (el.getAttributeNode("corpus") != null)
      vc.corpusName = el.getAttribute("corpus");
    int code = ConstraintUtils.encodeType(el.getAttribute("type"));
    if (code != -1)
      vc.constraintType = code;
    code = ConstraintUtils.encodeType(el.getAttribute("action"));
    if (code != -1)
      vc.execMode = (short) code;
    // A missing attribute reads as "", which fails to parse, so a missing or non-numeric position
    // keeps -1.
    try {
      vc.insPos = Integer.parseInt(el.getAttribute("position").trim());
    } catch (NumberFormatException e) {
    }
    if (el.getAttributeNode("separator") != null)
      vc.sep = el.getAttribute("separator");
    // Boolean.valueOf is true only for "true" in any case; a missing attribute gives false.
    vc.skipIntersectCheck = Boolean.valueOf(el.getAttribute("skipIntersectCheck")).booleanValue();
    String s = text(child(el, "description"));
    vc.description = s == null ? "" : s;
    Element target = child(el, "target");
    if (target != null) {
      // Without a target element the XPath and attribute keep their "" defaults.
      vc.targetXPath = text(target);
      vc.targetAttr = target.getAttribute("attribute");
    }
    Element source = child(el, "source");
    if (source != null) {
      vc.sourceExpr = text(source);
      code = ConstraintUtils.encodeType(source.getAttribute("type"));
      if (code != -1)
        vc.sourceType = code;
      if (source.getAttributeNode("document") != null)
        vc.setExternalDoc(source.getAttribute("corpus"), source.getAttribute("document"));
    }
    // Null when the tokenizer element is missing, which keeps the no-tokenizer meaning.
    vc.tokenizer = text(child(el, "tokenizer"));
    s = text(child(el, "filter"));
    vc.filter = s == null ? "" : s;
    Element temps = child(el, "templates");
    if (temps != null) {
      vc.usingTemplates = Boolean.valueOf(temps.getAttribute("use")).booleanValue();
      for (Node n = temps.getFirstChild(); n != null; n = n.getNextSibling())
        if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("template")) {
          String t = text((Element) n);
          // Blank templates are dropped, so they never reach compileFDAs.
          if (t.length() > 0)
            vc.templates.add(t);
        }
    }
    return vc;
  }
}
