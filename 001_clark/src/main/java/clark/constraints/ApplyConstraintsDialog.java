/*
 * Keeps an ordered list of entries, each a constraint or a group loaded through the helper, and
 * lets the user edit it with five buttons whose captions double as the action commands
 * eventPerformed matches. generateQuery writes the list as a constraintsquery document and
 * setQuery rebuilds it from one, collecting load failures as warnings instead of stopping.
 * Modification state compares the live entries with a snapshot that setContentModified(false)
 * takes, so setQuery and resetDialog both leave the dialog unmodified. update, and so every
 * editing call, needs the list built by initSpecificPanel.
 */
package clark.constraints;

import clark.dom.impl.DOMFactory;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Apply Value Constraints tool: an ordered list of value constraints and constraint groups,
 * saved as a constraints query (one "entry" a constraint, type="group" for a group) and applied
 * by the ConstraintsProcessor to the current document or to several documents.
 */
public class ApplyConstraintsDialog extends AbstractMultiApply {
  /**
   * Passed to SIProvider for the tool's default name, which is both the dialog title and the
   * query's toolName attribute.
   */
  private static final int TOOL_ID = 2;
  /**
   * Holds ValueConstraint and ConstraintGroup objects in apply order; generateQuery treats
   * anything that is not a ValueConstraint as a group.
   */
  private Vector entries = new Vector();
  /**
   * Snapshot compared element by element with entries in isContentModified.
   */
  private Vector savedEntries = new Vector();
  /**
   * Lets a caller report a change even while entries still equal the snapshot.
   */
  private boolean forcedModified = false;
  private LModel listModel;
  private JList list;
  private ConstraintsProcessorHelper helper = new ConstraintsProcessorHelper();

  public ApplyConstraintsDialog() {
    super(SIProvider.getDefaultToolName(TOOL_ID));
  }

  public int getToolID() {
    return TOOL_ID;
  }

  public String getApproveButtonText() {
    return "Apply";
  }

  public JPanel initSpecificPanel() {
    JPanel result = new JPanel(new BorderLayout());
    result.setBorder(BorderFactory.createTitledBorder("Value Constraints"));
    listModel = new LModel(entries);
    list = new JList(listModel);
    JScrollPane scroller = new JScrollPane(list);
    scroller.setPreferredSize(new Dimension(350, 150));
    result.add(scroller, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new GridLayout(5, 1, 2, 2));
    // The caption is also the action command, so renaming a button means changing the matching
    // string in eventPerformed.
    for (String name : new String[] {"Add Constraint", "Add Group", "Remove Entry", "Move Up", "Move Down"}) {
      JButton b = new JButton(name);
      b.addActionListener(this);
      buttons.add(b);
    }
    JPanel east = new JPanel();
    east.add(buttons);
    result.add(east, BorderLayout.EAST);
    return result;
  }

  /**
   * The model is rebuilt rather than notified; list is null until initSpecificPanel has run.
   */
  private void update() {
    listModel = new LModel(entries);
    list.setModel(listModel);
  }

  public void eventPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    // -1 when nothing is selected, which the remove and move branches check for.
    int index = list.getSelectedIndex();
    if (cmd.equals("Add Constraint")) {
      ConstraintDocumentManager manager = ConstraintDocumentManager.getManager();
      Vector<String> names = new Vector<String>();
      LinkedList<String> corpora = manager.getAllCorpusNames();
      if (corpora != null)
        for (String corpus : corpora)
          for (String doc : manager.getAllDocNames(corpus))
            names.add(DocumentUtils.unifyCorpusAndDoc(corpus, doc));
      // Sorted so the choice dialog lists constraints alphabetically with the first one
      // preselected.
      Collections.sort(names);
      if (names.size() == 0) {
        JOptionPane.showMessageDialog(this, "There are no value constraints!");
        return;
      }
      String choice = (String) JOptionPane.showInputDialog(this, "Choose a constraint:",
          "Add Constraint", JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0));
      if (choice == null)
        return;
      String[] corpusAndName = DocumentUtils.splitCorpusAndConst(choice);
      ValueConstraint vc = helper.getConstForApply(corpusAndName[0], corpusAndName[1]);
      if (vc == null) {
        JOptionPane.showMessageDialog(this, "Unable to load the constraint " + choice + "!");
        return;
      }
      // The corpus is kept on the constraint so generateQuery can write the same corpus and name
      // pair back.
      vc.setCorpusName(corpusAndName[0]);
      entries.add(vc);
    } else if (cmd.equals("Add Group")) {
      // Groups are the fileGroup elements with an xpath attribute anywhere in the constraint
      // index; those without a local path are left out below.
      LinkedList groups = MainXPath.processXPath("descendant::fileGroup[@xpath]",
          ConstraintDocumentManager.getManager().getIndex());
      Vector<String> names = new Vector<String>();
      for (Object g : groups) {
        String path = DocumentUtils.getLocalPath((Element) g);
        if (path != null)
          names.add(path);
      }
      if (names.size() == 0) {
        JOptionPane.showMessageDialog(this, "There are no constraint groups!");
        return;
      }
      String choice = (String) JOptionPane.showInputDialog(this, "Choose a group:", "Add Group",
          JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0));
      if (choice == null)
        return;
      try {
        entries.add(helper.getConstGroupForApply(choice));
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage());
        return;
      }
    } else if (cmd.equals("Remove Entry") && index != -1) {
      entries.remove(index);
    } else if (cmd.equals("Move Up") && index > 0) {
      // Remove and re-insert one place earlier, and move the index with it so the moved entry
      // stays selected: [A, B, C] with index 2 becomes [A, C, B] with index 1.
      entries.add(index - 1, entries.remove(index));
      index--;
    } else if (cmd.equals("Move Down") && index != -1 && index < entries.size() - 1) {
      entries.add(index + 1, entries.remove(index));
      index++;
    } else
      return;
    update();
    // After removing the last entry the index equals the size, so nothing is selected.
    if (index >= 0 && index < entries.size())
      list.setSelectedIndex(index);
  }

  public Document generateQuery() {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("constraintsquery");
    root.setAttribute("toolName", SIProvider.getDefaultToolName(TOOL_ID));
    doc.appendChild(root);
    for (Object entry : entries) {
      Element el = doc.createElement("entry");
      if (entry instanceof ValueConstraint) {
        ValueConstraint vc = (ValueConstraint) entry;
        el.appendChild(doc.createTextNode(DocumentUtils.unifyCorpusAndDoc(vc.getCorpusName(), vc.getName())));
      } else {
        el.setAttribute("type", "group");
        el.appendChild(doc.createTextNode(((ConstraintGroup) entry).name));
      }
      root.appendChild(el);
    }
    return doc;
  }

  public String setQuery(Document query) {
    StringBuffer warning = new StringBuffer();
    entries.clear();
    // The path is evaluated from the document element, so only its entry children are read.
    LinkedList ll = MainXPath.processXPath("/entry", query.getDocumentElement());
    for (Object o : ll) {
      Element node = (Element) o;
      // Entries with no child or a blank name are skipped without a warning.
      if (node.getFirstChild() == null)
        continue;
      String name = node.getFirstChild().toString().trim();
      if (name.length() == 0)
        continue;
      // A missing type attribute reads as "", so only type="group" is loaded as a group and
      // everything else as a corpus and constraint name.
      if (node.getAttribute("type").equals("group")) {
        try {
          entries.add(helper.getConstGroupForApply(name));
        } catch (Exception ex) {
          warning.append(ex.getMessage() + "\n");
        }
      } else {
        String[] corpusAndName = DocumentUtils.splitCorpusAndConst(name);
        ValueConstraint vc = helper.getConstForApply(corpusAndName[0], corpusAndName[1]);
        if (vc == null)
          warning.append("Missing constraint '" + name + "'!\n");
        else {
          vc.setCorpusName(corpusAndName[0]);
          entries.add(vc);
        }
      }
    }
    update();
    // The snapshot is taken after loading so a freshly read query counts as unmodified; the
    // warnings are returned newline-separated, empty when everything loaded.
    setContentModified(false);
    return warning.toString();
  }

  public boolean isContentModified() {
    return forcedModified || !entries.equals(savedEntries);
  }

  public void setContentModified(boolean stat) {
    forcedModified = stat;
    if (!stat)
      savedEntries = new Vector(entries);
  }

  public void resetDialog() {
    entries.clear();
    savedEntries = new Vector();
    forcedModified = false;
    update();
  }
}
