package clark.constraints;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.tokenizer.Toke;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies value constraints to the current document with the user. A target that holds none of
 * its source values is selected in the tree; in insert mode a single source value is put in
 * directly, otherwise the user picks one of the values in a ConstraintsChoiceDialog (or types
 * another one), skips the target or stops.
 */
public class Constrainer implements ActionListener {
  /** Text shown for a choice (key: the token's text or the node's string). */
  public Hashtable helpTable;

  private String dtdName;
  private boolean applied = false;
  private ConstraintsProcessor inserter;
  private ConstraintsChoiceDialog dialog;
  private String answer;
  private Object lastSelected;

  public Constrainer(String dtdName) {
    this.dtdName = dtdName;
    try {
      inserter = new ConstraintsProcessor();
    } catch (Exception e) {
      // Turned into an unchecked Error, so callers need not declare a checked exception.
      throw new Error(e.getMessage());
    }
  }

  /** True when the document was changed. */
  public boolean isConstraintApplied() {
    return applied;
  }

  /**
   * Applies the constraints of a group to each element its context XPath selects.
   * @return false when the user stopped
   */
  public boolean applyGroup(String contextXPath, Vector consts, LinkedList processNodes) {
    for (Object node : processNodes) {
      LinkedList contexts = MainXPath.processXPath(contextXPath, (Node) node);
      for (Object context : contexts) {
        if (((Node) context).getNodeType() != Node.ELEMENT_NODE)
          continue;
        LinkedList one = new LinkedList();
        one.add(context);
        for (Object vc : consts) {
          // All-children constraints are not applied within a group.
          if (((ValueConstraint) vc).getConstraintType() == ValueConstraint.ALL_CHILDREN)
            continue;
          // Each context goes in alone, so the constraint's target XPath is evaluated from that
          // context.
          if (!applyValueConstraint(one, (ValueConstraint) vc, false))
            return false;
        }
      }
    }
    return true;
  }

  /**
   * Applies the constraint to the targets its target XPath selects from each node.
   * @param choose ask the user even when there is only one source value
   * @return false when the user stopped
   */
  public boolean applyValueConstraint(LinkedList processNodes, ValueConstraint vc, boolean choose) {
    // A faulty definition is passed over and does not stop the run.
    if (!vc.isValidContent())
      return true;
    for (Object n : processNodes) {
      Node node = (Node) n;
      if (node.getNodeType() != Node.ELEMENT_NODE)
        continue;
      // All-children breaks are only shown. The user gets an empty source and noChoice, so OK
      // inserts nothing; only Set Other Item or stop have an effect.
      if (vc.getConstraintType() == ValueConstraint.ALL_CHILDREN) {
        LinkedList invalid = new LinkedList();
        AllChildrenConstrainer.applyAllChildrenConstraint(vc, (Element) node, dtdName, invalid, false);
        for (Object target : invalid)
          if (!ask((Element) target, vc, new LinkedList(), true))
            return false;
        continue;
      }
      LinkedList staticSource = null;
      GeneralNode parsedLocal = null;
      Document doc = node.getOwnerDocument();
      // An external or XML-data source is computed once per process node. A null from it skips
      // that node.
      if (vc.getSourceType() != ValueConstraint.LOCAL_DOC) {
        staticSource = ConstraintDataUtils.calculateStaticSource(doc, vc, dtdName);
        if (staticSource == null)
          continue;
      } else
        parsedLocal = MainXPath.compile(vc.getSourceExpr());
      LinkedList targets = MainXPath.processXPath(vc.getTargetXPath(), node);
      ConstraintUtils.filterTargets(targets, vc.getConstraintType());
      for (Object t : targets) {
        if (((Node) t).getNodeType() != Node.ELEMENT_NODE)
          continue;
        Element target = (Element) t;
        LinkedList source = staticSource != null ? staticSource
            : ConstraintDataUtils.calculateRelativeSource(target, parsedLocal, vc, dtdName);
        if (source == null || source.size() == 0)
          continue;
        // Existing content is tokenized the same way as the source, so the intersection compares
        // like with like.
        LinkedList exist = ConstraintDataUtils.tokenizeNodes(
            ConstraintUtils.retainExistingData(target, vc), dtdName, vc, true);
        // A target that already holds a source value is left alone unless skipIntersectCheck is
        // set.
        if (!vc.skipIntersectCheck && ConstraintUtils.checkForIntersection(exist, source))
          continue;
        // In insert mode, with one source value and no forced choice, that value is put in without
        // asking.
        if (vc.getExecMode() == ValueConstraint.INSERT && source.size() == 1 && !choose) {
          insert(target, vc, source.get(0));
          continue;
        }
        if (!ask(target, vc, source, false))
          return false;
      }
    }
    return true;
  }

  /** Shows the target and lets the user choose. False when the user stopped. */
  private boolean ask(Element target, ValueConstraint vc, LinkedList source, boolean noChoice) {
    select(target);
    helpTable = new Hashtable();
    for (Object o : source) {
      if (o instanceof Toke)
        helpTable.put(((Toke) o).getRealVal(), ((Toke) o).getDescription());
      else
        helpTable.put(o.toString(), ((Node) o).getNodeName());
    }
    String title = vc.getName() + " - " + target.getNodeName() + (noChoice ? " (not valid) " : " ");
    Object[] data = source.toArray();
    // With an empty source, the dialog gets a single empty unknown token so it still has a choice
    // to show.
    if (data.length == 0)
      data = new Object[] {new Toke(Toke.UNKNOWN, "")};
    if (dialog == null)
      dialog = new ConstraintsChoiceDialog(this, data, title, lastSelected, vc, false);
    else
      dialog.setDialogData(data, title, lastSelected, vc, false);
    // Preset to Close, so shutting the dialog without a button counts as stop; actionPerformed
    // overwrites it.
    answer = "Close";
    dialog.setVisible(true);
    if (answer.equals("Close"))
      return false;
    // OK does nothing in noChoice mode. The chosen value is remembered and preselected the next
    // time.
    if (answer.equals("OK") && !noChoice) {
      lastSelected = dialog.choicesBox.getSelectedItem();
      insert(target, vc, lastSelected);
    } else if (answer.equals("Set Other Item")) {
      ClarkDialog input = new ClarkDialog(ClarkEditor.clarkFrame, "Other Item");
      String value = input.showDialog("Value : ");
      if (value != null && value.trim().length() > 0) {
        // For a parent constraint the typed value names a new element; otherwise it becomes a
        // token.
        Object item = vc.getConstraintType() == ValueConstraint.PARENT
            ? (Object) target.getOwnerDocument().createElement(value.trim())
            : new Toke(Toke.UNKNOWN, value.trim());
        insert(target, vc, item);
      }
    }
    return true;
  }

  private void insert(Element target, ValueConstraint vc, Object value) {
    short mode = vc.getExecMode();
    // The mode is forced to INSERT for this call, so a validate-mode constraint still puts in the
    // value the user chose. The old mode is restored after.
    vc.setExecMode(ValueConstraint.INSERT);
    inserter.insertNewValue(target, vc, value, dtdName);
    vc.setExecMode(mode);
    applied = true;
    // the editor shows the change: the target, or for a new parent the node that holds it
    if (ClarkEditor.clarkFrame == null || ClarkEditor.clarkFrame.treeDesktop == null)
      return;
    XMLTreeModelZ model = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    // After a parent insert, the target's parent is the new element, so its own parent is the node
    // holding the change.
    Node changed = vc.getConstraintType() == ValueConstraint.PARENT
        ? target.getParentNode().getParentNode() : target;
    if (model == null || changed == null)
      return;
    LinkedList nodes = new LinkedList();
    nodes.add(changed);
    model.updateTreeNodes(nodes);
    ClarkEditor.getDesktop().refreshAllTextAreas(model.getDocIndex());
  }

  private void select(Node node) {
    if (ClarkEditor.clarkFrame == null || ClarkEditor.clarkFrame.treeDesktop == null)
      return;
    XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
    if (tree != null && tree.getModel() instanceof XMLTreeModelZ)
      ((XMLTreeModelZ) tree.getModel()).selectNode(node, true);
  }

  /** Buttons and choice box of the choice dialog. */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    // Choice box changes refresh the help only while the box is enabled.
    if (cmd.equals("comboBoxChanged")) {
      if (dialog != null && dialog.choicesBox.isEnabled())
        dialog.forceSelectionChanged();
      return;
    }
    // Every button whose command starts with Next counts as Next.
    if (cmd.startsWith("Next"))
      cmd = "Next";
    answer = cmd;
    if (dialog != null)
      dialog.setVisible(false);
  }
}
