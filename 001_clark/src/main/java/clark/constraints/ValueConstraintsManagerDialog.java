/*
 * Lists, creates, edits, copies and removes the value constraints of the internal constraint
 * corpora, and loads them by name or by target type for other code to apply. Each constraint lives
 * in two places: an XML file whose path the helper derives from the stored file name, and a record
 * in the index of the shared ConstraintDocumentManager. Saving writes the file, adds the record,
 * adds the name to the corpus's file group root, updates the index and then drops any copy of that
 * constraint held in Memory. Removing does the same in reverse. Only the int constructor builds
 * the combo box and list, so the editor actions need that constructor.
 */
package clark.constraints;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;
import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.DOMPrinter;
import clark.memory.Memory;
import clark.tokenizer.NOTokenizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Element;

/**
 * The value constraints of the internal constraint corpora. Built with true it only hands
 * constraints out for application; built with a mode it is the editor: the constraints of a
 * corpus are listed and can be created, edited and removed. A constraint is kept as XML in the
 * swap folder of the work folder and registered in the constraint index with its type.
 */
public class ValueConstraintsManagerDialog extends JDialog implements ActionListener {
  /**
   * Loads constraint data from its file; set by both constructors, so the apply methods work
   * without the window.
   */
  private ConstraintsProcessorHelper helper;
  private ConstraintDocumentManager manager = ConstraintDocumentManager.getManager();
  /**
   * Stays null when only the boolean constructor ran, so getCorpus and fillList must not be called
   * on such an instance.
   */
  private JComboBox corpora;
  private JList list;

  /** A manager used only to hand out constraints, without a window. */
  public ValueConstraintsManagerDialog(boolean forApply) {
    super(ClarkEditor.clarkFrame, "Value Constraints", true);
    helper = new ConstraintsProcessorHelper();
  }

  /** The editor of value constraints. */
  public ValueConstraintsManagerDialog(int mode) {
    // Sets the modal parent, the title and the helper before the window parts are built.
    this(true);
    corpora = new JComboBox();
    LinkedList<String> names = manager.getAllCorpusNames();
    if (names != null)
      for (String c : names)
        corpora.addItem(c);
    // The current corpus is selected before the listener is added, so the selection fires no
    // "corpus" event; fillList below fills the list once instead.
    String current = manager.getCurrentConstCorpusName();
    if (current != null)
      corpora.setSelectedItem(current);
    corpora.addActionListener(this);
    // The buttons use their labels as commands, so this command tells the combo box apart from
    // them in actionPerformed.
    corpora.setActionCommand("corpus");
    list = new JList();
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JPanel north = new JPanel(new FlowLayout());
    north.add(new JLabel("Corpus: "));
    north.add(corpora);
    JScrollPane scroller = new JScrollPane(list);
    scroller.setPreferredSize(new Dimension(350, 250));
    JPanel buttons = new JPanel(new GridLayout(5, 1, 2, 2));
    for (String name : new String[] {"New", "Edit", "Copy", "Remove", "Close"}) {
      JButton b = new JButton(name);
      b.addActionListener(this);
      buttons.add(b);
    }
    JPanel east = new JPanel();
    east.add(buttons);
    getContentPane().add(north, BorderLayout.NORTH);
    getContentPane().add(scroller, BorderLayout.CENTER);
    getContentPane().add(east, BorderLayout.EAST);
    fillList();
    pack();
    setLocationRelativeTo(ClarkEditor.clarkFrame);
  }

  /** The constraint of the corpus with this name, or null when there is none. */
  public ValueConstraint getConstForApply(String corpusName, String constName) {
    return helper.getConstForApply(corpusName, constName);
  }

  /** All constraints of the corpus (null: the default constraint corpus) with this target type. */
  public Vector getConstsForApply(String corpusName, int type) {
    // The result stays empty when the corpus name is not valid, never null.
    Vector result = new Vector();
    if (corpusName == null)
      corpusName = AbstractDocumentManager.DEFAULT_CONST_CORPUS_NAME;
    if (!manager.isValidCorpusName(corpusName))
      return result;
    // The index is queried by the type's name string, the same string saveConstraint stores in the
    // record.
    LinkedList names = manager.getConstsByType(corpusName, ValueConstraint.typeName(type));
    for (Object name : names) {
      ValueConstraint vc = getConstForApply(corpusName, (String) name);
      // Constraints that fail to load are skipped, so the result can hold fewer entries than the
      // index lists.
      if (vc != null)
        result.add(vc);
    }
    return result;
  }

  private String getCorpus() {
    return (String) corpora.getSelectedItem();
  }

  /**
   * Fills the list with the sorted document names of the selected corpus, or leaves it empty when
   * no corpus is selected.
   */
  private void fillList() {
    Vector<String> names = new Vector<String>();
    if (getCorpus() != null)
      names.addAll(manager.getAllDocNames(getCorpus()));
    // Natural String order is case-sensitive, so for example "Zeta" sorts before "alpha".
    Collections.sort(names);
    list.setListData(names);
  }

  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    // May be null; Edit, Copy and Remove then match no branch and do nothing.
    String name = (String) list.getSelectedValue();
    if (cmd.equals("corpus")) {
      fillList();
    } else if (cmd.equals("Close")) {
      dispose();
    } else if (cmd.equals("New")) {
      if (getCorpus() == null)
        return;
      // A blank constraint opened as new, so its name field can be edited.
      edit(new ValueConstraint(""), true);
    } else if ((cmd.equals("Edit") || cmd.equals("Copy")) && name != null) {
      ValueConstraint vc = helper.loadConstData(getCorpus(), name);
      if (vc == null) {
        JOptionPane.showMessageDialog(this, "Unable to load the constraint " + name + "!");
        return;
      }
      // A copy loses its name and opens as new, so it must be saved under a name the user types;
      // Edit keeps the name fixed, so saving overwrites the same constraint.
      if (cmd.equals("Copy"))
        vc.setName("");
      edit(vc, cmd.equals("Copy"));
    } else if (cmd.equals("Remove") && name != null) {
      if (JOptionPane.showConfirmDialog(this, "Remove the constraint " + name + "?", "Remove",
          JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        return;
      removeConstraint(getCorpus(), name);
      fillList();
    }
  }

  /** Drops the constraint from the index, its file and the memory. */
  public void removeConstraint(String corpusName, String name) {
    // Read first, while the record still exists.
    String fileName = manager.getDocFileName(corpusName, name);
    manager.removeRecord(corpusName, name);
    // With no file name only the index entry and the cached copies are dropped.
    if (fileName != null)
      manager.deleteFile(helper.getStrName(fileName));
    manager.updateIndex();
    // Cached copies would otherwise keep being handed out after removal.
    forget(corpusName, name);
  }

  /**
   * Walks backwards so remove(i) cannot shift an element that has not been checked yet; a copy is
   * dropped only when both its name and its corpus match.
   */
  private static void forget(String corpusName, String name) {
    Vector<ValueConstraint> cached = Memory.getMemory().getValueConstraints();
    for (int i = cached.size() - 1; i >= 0; i--)
      if (cached.get(i).getName().equals(name) && corpusName.equals(cached.get(i).getCorpusName()))
        cached.remove(i);
  }

  /**
   * Stores the constraint in the corpus under its name, replacing one of the same name.
   */
  public void saveConstraint(String corpusName, ValueConstraint vc) throws Exception {
    // The corpus is stamped on the constraint before it is turned into XML.
    vc.setCorpusName(corpusName);
    String fileName;
    // An existing name reuses its file, so a replacement overwrites that file instead of leaving
    // an orphan.
    if (manager.isAvailable(corpusName, vc.getName()))
      fileName = manager.getDocFileName(corpusName, vc.getName());
    else
      fileName = DocumentUtils.generateFileName(corpusName, vc.getName());
    Element root = ConstraintUtils.const2DOM(vc);
    File swap = new File(ClarkRuntime.getWorkPath() + "/swap");
    // Makes sure the swap folder of the work path exists before printing; mkdirs does nothing when
    // it already exists.
    swap.mkdirs();
    new DOMPrinter().printDOM(root, helper.getStrName(fileName), null, null, (short) 2, true);
    // The record stores the DTD name, a generated date, the description and the type name that
    // getConstsForApply queries by.
    manager.addRecord(corpusName, vc.getName(), fileName, "vconstraint.dtd",
        DocumentUtils.generateDate(), true, null, vc.getDescription(),
        ValueConstraint.typeName(vc.getConstraintType()));
    manager.addInGroup(corpusName, vc.getName(), manager.getFileGroupRoot(corpusName));
    manager.updateIndex();
    // Done after the index update so the next lookup loads the saved version rather than a stale
    // cached one.
    forget(corpusName, vc.getName());
  }

  /**
   * The editor is modal, so setVisible returns only after it is disposed; the list is refilled
   * whether the user saved or cancelled.
   */
  private void edit(ValueConstraint vc, boolean isNew) {
    ConstraintEditor editor = new ConstraintEditor(vc, isNew);
    editor.setVisible(true);
    fillList();
  }

  /** The form of one constraint. */
  private class ConstraintEditor extends JDialog implements ActionListener {
    /**
     * The constraint only fills the form; OK builds a new ValueConstraint, so Cancel leaves this
     * one unchanged.
     */
    private ValueConstraint vc;
    private boolean isNew;
    private JTextField name = new JTextField(30), description = new JTextField(30),
        target = new JTextField(30), attr = new JTextField(30), source = new JTextField(30),
        extCorpus = new JTextField(30), extDoc = new JTextField(30), position = new JTextField(30),
        separator = new JTextField(30);
    /**
     * These strings must match what ValueConstraint.typeName returns and what
     * ConstraintUtils.encodeType accepts; a value outside the list leaves the first item selected.
     */
    private JComboBox type = new JComboBox(new String[] {"parent", "some_children", "all_children", "some_attributes"});
    private JComboBox sourceType = new JComboBox(new String[] {"local_doc", "external_doc", "xml_data"});
    private JComboBox action = new JComboBox(new String[] {"insert", "validate"});
    private JComboBox tokenizer = new JComboBox(), filter = new JComboBox();
    private JCheckBox skip = new JCheckBox("Skip the intersection check");
    private JCheckBox useTemplates = new JCheckBox("Use templates");
    /**
     * A copy of the constraint's templates, edited by the Templates dialog and stored only on OK.
     */
    private Vector templates;

    ConstraintEditor(ValueConstraint vc, boolean isNew) {
      super(ValueConstraintsManagerDialog.this, "Value Constraint", true);
      this.vc = vc;
      this.isNew = isNew;
      // Index 0 means the empty tokenizer name; OK relies on this entry being first.
      tokenizer.addItem("[DTD Tokenizer]");
      tokenizer.addItem(NOTokenizer.NO_TOKENIZER_NAME);
      for (String t : Memory.getMemory().getTokenizersNames())
        tokenizer.addItem(t);
      filter.addItem("");
      for (String f : Memory.getMemory().getFiltersNames())
        filter.addItem(f);
      name.setText(vc.getName());
      name.setEditable(isNew);
      description.setText(vc.getDescription());
      type.setSelectedItem(ValueConstraint.typeName(vc.getConstraintType()));
      target.setText(vc.getTargetXPath());
      attr.setText(vc.getTargetAttr());
      sourceType.setSelectedItem(ValueConstraint.typeName(vc.getSourceType()));
      source.setText(vc.getSourceExpr());
      extCorpus.setText(vc.getExternalCorpusName() == null ? "" : vc.getExternalCorpusName());
      extDoc.setText(vc.getExternalDocName() == null ? "" : vc.getExternalDocName());
      action.setSelectedItem(ValueConstraint.typeName(vc.getExecMode()));
      // Null selects the no-tokenizer entry, an empty name leaves index 0 selected, and any other
      // name selects itself.
      if (vc.getTokenizer() == null)
        tokenizer.setSelectedItem(NOTokenizer.NO_TOKENIZER_NAME);
      else if (vc.getTokenizer().length() > 0)
        tokenizer.setSelectedItem(vc.getTokenizer());
      filter.setSelectedItem(vc.getFilter());
      // A negative position is shown as "last"; OK turns "last" back into -1.
      position.setText(vc.insPos < 0 ? "last" : String.valueOf(vc.insPos));
      separator.setText(vc.sep);
      skip.setSelected(vc.skipIntersectCheck);
      useTemplates.setSelected(vc.isUsingTemplates());
      templates = new Vector(vc.getTemplates());

      String[] labels = {"Name", "Description", "Target type", "Target XPath", "Target attribute",
          "Source type", "Source", "External corpus", "External document", "Action", "Tokenizer",
          "Filter", "Insert position", "Separator"};
      java.awt.Component[] fields = {name, description, type, target, attr, sourceType, source,
          extCorpus, extDoc, action, tokenizer, filter, position, separator};
      // One row per label plus a last row holding the two check boxes, 15 rows of two columns.
      JPanel form = new JPanel(new GridLayout(labels.length + 1, 2, 2, 2));
      for (int i = 0; i < labels.length; i++) {
        form.add(new JLabel(labels[i]));
        form.add(fields[i]);
      }
      form.add(skip);
      form.add(useTemplates);
      JPanel buttons = new JPanel(new FlowLayout());
      for (String b : new String[] {"Templates", "OK", "Cancel"}) {
        JButton button = new JButton(b);
        button.addActionListener(this);
        buttons.add(button);
      }
      getContentPane().add(form, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);
      pack();
      setLocationRelativeTo(ValueConstraintsManagerDialog.this);
    }

    public void actionPerformed(ActionEvent e) {
      String cmd = e.getActionCommand();
      if (cmd.equals("Cancel")) {
        dispose();
      } else if (cmd.equals("Templates")) {
        new TemplateManager(this, templates).showDialog();
      } else if (cmd.equals("OK")) {
        String n = name.getText().trim();
        if (n.length() == 0) {
          JOptionPane.showMessageDialog(this, "The constraint has no name!");
          return;
        }
        // Asked only for New and Copy; Edit cannot change the name, so overwriting is intended
        // there.
        if (isNew && manager.isAvailable(getCorpus(), n)
            && JOptionPane.showConfirmDialog(this, "The constraint " + n + " exists. Replace it?",
                "Replace", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
          return;
        ValueConstraint c = new ValueConstraint(n);
        c.setDescription(description.getText().trim());
        c.setConstraintType(ConstraintUtils.encodeType((String) type.getSelectedItem()));
        c.setTargetXPath(target.getText().trim());
        c.setTargetAttr(attr.getText().trim());
        c.setSourceType(ConstraintUtils.encodeType((String) sourceType.getSelectedItem()));
        c.setSourceExpr(source.getText().trim());
        // External corpus and document are stored only for an external source; for other source
        // types the typed values are ignored.
        if (c.getSourceType() == ValueConstraint.EXTERNAL_DOC)
          c.setExternalDoc(extCorpus.getText().trim(), extDoc.getText().trim());
        c.setExecMode((short) ConstraintUtils.encodeType((String) action.getSelectedItem()));
        String t = (String) tokenizer.getSelectedItem();
        // Reverses the constructor's mapping: index 0 gives "", the no-tokenizer entry gives null,
        // any other entry its name.
        c.setTokenizer(tokenizer.getSelectedIndex() == 0 ? ""
            : t.equals(NOTokenizer.NO_TOKENIZER_NAME) ? null : t);
        c.setFilter(filter.getSelectedItem() == null ? "" : (String) filter.getSelectedItem());
        try {
          String p = position.getText().trim();
          // An empty field or "last" in any case gives -1 and "3" gives 3; text such as "x" shows
          // a message and keeps the form open.
          c.insPos = p.length() == 0 || p.equalsIgnoreCase("last") ? -1 : Integer.parseInt(p);
        } catch (NumberFormatException ex) {
          JOptionPane.showMessageDialog(this, "The insert position must be a number or 'last'!");
          return;
        }
        // Not trimmed, so a separator made of white space is kept.
        c.sep = separator.getText();
        c.skipIntersectCheck = skip.isSelected();
        c.setTemplates(new Vector<String>(templates));
        c.setUsingTemplates(useTemplates.isSelected());
        try {
          // A validation error can be overridden, so saved constraints may fail validateData.
          c.validateData();
        } catch (Exception ex) {
          if (JOptionPane.showConfirmDialog(this, ex.getMessage() + "\nSave anyway?", "Error",
              JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        }
        try {
          // The corpus selected in the manager; the form is modal, so the selection cannot change
          // while it is open.
          saveConstraint(getCorpus(), c);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(this, "Unable to save the constraint: " + ex.getMessage());
          return;
        }
        dispose();
      }
    }
  }
}
