package clark.constraints;

import clark.common.DOMUtils;
import clark.memory.Memory;
import clark.tokenizer.Toke;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks the all-children value constraints (type 4): every child of a target, a child element
 * by its name and text by its tokens, must be one of the source values. Text that is only white
 * space, comments and processing instructions are not counted. Targets without source values are not checked.
 */
public class AllChildrenConstrainer {

  /**
   * Checks all-children constraints of the corpus on a document.
   * @return the targets that break a constraint, in document order of each constraint
   */
  public static LinkedList applyAllChildrenConstraints(String corpusName, Long docIndex, String dtdName) {
    LinkedList invalid = new LinkedList();
    Document doc = Memory.getMemory().getDocument(docIndex);
    if (doc == null)
      return invalid;
    // Only the all-children constraints of the corpus are loaded; null means there are none.
    Vector consts = new ValueConstraintsManagerDialog(true).getConstsForApply(corpusName,
        ValueConstraint.ALL_CHILDREN);
    if (consts == null)
      return invalid;
    for (int i = 0; i < consts.size(); i++) {
      ValueConstraint vc = (ValueConstraint) consts.get(i);
      // A constraint whose definition is faulty is skipped without a report.
      if (!vc.isValidContent())
        continue;
      applyAllChildrenConstraint(vc, doc.getDocumentElement(), dtdName, invalid, false);
    }
    return invalid;
  }

  /**
   * Checks one all-children constraint on the targets its target XPath selects from root.
   * @param invalid the broken targets are added here (each once)
   * @param stopAtFirst stop at the first broken target
   * @return true when no target breaks the constraint
   */
  public static boolean applyAllChildrenConstraint(ValueConstraint vc, Element root, String dtdName,
      LinkedList invalid, boolean stopAtFirst) {
    LinkedList staticSource = null;
    GeneralNode parsedLocal = null;
    // An external or XML-data source is computed once for all targets. If it comes back null,
    // nothing can be checked and the constraint counts as satisfied. A local source is compiled
    // once here and evaluated per target below.
    if (vc.getSourceType() != ValueConstraint.LOCAL_DOC) {
      staticSource = ConstraintDataUtils.calculateStaticSource(root.getOwnerDocument(), vc, dtdName);
      if (staticSource == null)
        return true;
    } else
      parsedLocal = MainXPath.compile(vc.getSourceExpr());

    LinkedList targets = MainXPath.processXPath(vc.getTargetXPath(), root);
    boolean satisfied = true;
    for (Object t : targets) {
      // Only element targets are checked; other nodes the XPath selects are ignored.
      if (((Node) t).getNodeType() != Node.ELEMENT_NODE)
        continue;
      Element target = (Element) t;
      LinkedList source = staticSource != null ? staticSource
          : ConstraintDataUtils.calculateRelativeSource(target, parsedLocal, vc, dtdName);
      if (source == null || source.size() == 0)
        continue;
      if (!allChildrenAllowed(target, source, vc, dtdName)) {
        satisfied = false;
        // Several constraints may break on the same element; it is listed once.
        if (!invalid.contains(target))
          invalid.add(target);
        if (stopAtFirst)
          return false;
      }
    }
    return satisfied;
  }

  private static boolean allChildrenAllowed(Element target, LinkedList source, ValueConstraint vc,
      String dtdName) {
    LinkedList children = DOMUtils.pickChildren(target);
    // Walks backward so that removing by index does not shift the entries still to be visited.
    for (int i = children.size() - 1; i >= 0; i--) {
      Node n = (Node) children.get(i);
      boolean text = n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE;
      if ((text && n.getNodeValue().trim().length() == 0)
          || (!text && n.getNodeType() != Node.ELEMENT_NODE))
        children.remove(i); // white space, comments and processing instructions
    }
    // Each counted item is tested on its own against the source. A single item that is not a
    // source value fails the target, so a target with no counted children passes.
    LinkedList items = ConstraintDataUtils.tokenizeNodes(children, dtdName, vc, true);
    LinkedList one = new LinkedList();
    for (Object item : items) {
      // Tokens of only white space are not values and are skipped.
      if (item instanceof Toke
          && ((Toke) item).getValue().trim().length() == 0)
        continue;
      // One list is reused for each single-item check.
      one.clear();
      one.add(item);
      if (!ConstraintUtils.checkForIntersection(one, source))
        return false;
    }
    return true;
  }
}
