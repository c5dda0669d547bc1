/*
 * Modal dialog that edits one index repository. The caller fills it with setData, then calls
 * showDialog, which blocks until OK or Cancel disposes it, and then reads the getters. Choosing
 * another tokenizer fires the "Tokenizer" action, which rebuilds the category list and clears its
 * selection. OK accepts only a non-empty name and targets expression, and both XPath expressions
 * must compile through MainXPath; otherwise an error box appears and the dialog stays open. The
 * getters tidy the input: an empty values expression becomes ".", and with no tokenizer the
 * categories come back empty and normalization false.
 */
package clark.index;

import clark.editor.ClarkTextField;
import clark.memory.Memory;
import clark.tokenizer.Tokenizer;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog for one repository of an index definition: its name, the XPath of the target
 * nodes, the XPath of the indexed values, an optional tokenizer with the token categories that are
 * kept (none selected keeps all) and the normalization flag.
 */
public class IndexRepositoryEditor extends JDialog implements ActionListener
{
  /**
   * Sentinel kept as the first combo item; getTokenizer and updateCategories treat it as no
   * tokenizer.
   */
  private static final String NO_TOKENIZER = "[NoTokenizer]";

  private ClarkTextField nameF = new ClarkTextField(25);
  private ClarkTextField targetF = new ClarkTextField(25);
  private ClarkTextField keysF = new ClarkTextField(25);
  private JComboBox tokenizerBox = new JComboBox();
  private DefaultListModel catsModel = new DefaultListModel();
  private JList catsList = new JList(catsModel);
  private JCheckBox normBox = new JCheckBox("Normalize");

  /**
   * Set to true only by a valid OK; showDialog resets it before each showing.
   */
  private boolean confirmed = false;

  public IndexRepositoryEditor(JDialog owner)
  {
    super(owner, "Repository Definition", true);

    tokenizerBox.addItem(NO_TOKENIZER);
    for (String name : Memory.getMemory().getTokenizersNames())
      tokenizerBox.addItem(name);
    tokenizerBox.addActionListener(this);
    // This command tells combo events apart from the buttons, whose commands are their labels "OK"
    // and "Cancel", as actionPerformed expects.
    tokenizerBox.setActionCommand("Tokenizer");
    catsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    targetF.enableXPathAware(true);
    keysF.enableXPathAware(true);
    keysF.setText(".");

    JPanel labels = new JPanel(new GridLayout(4, 1, 3, 3));
    JPanel fields = new JPanel(new GridLayout(4, 1, 3, 3));
    labels.add(new JLabel("Name : "));
    fields.add(nameF);
    labels.add(new JLabel("Targets (XPath) : "));
    fields.add(targetF);
    labels.add(new JLabel("Values (XPath) : "));
    fields.add(keysF);
    labels.add(new JLabel("Tokenizer : "));
    fields.add(tokenizerBox);
    JPanel top = new JPanel(new BorderLayout(5, 5));
    top.add(labels, BorderLayout.WEST);
    top.add(fields, BorderLayout.CENTER);

    JPanel middle = new JPanel(new BorderLayout(5, 5));
    middle.add(new JLabel("Categories (none selected = all) :"), BorderLayout.NORTH);
    JScrollPane scroller = new JScrollPane(catsList);
    scroller.setPreferredSize(new Dimension(300, 100));
    middle.add(scroller, BorderLayout.CENTER);
    middle.add(normBox, BorderLayout.SOUTH);

    JPanel buttons = new JPanel();
    JButton ok = new JButton("OK");
    ok.addActionListener(this);
    buttons.add(ok);
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(this);
    buttons.add(cancel);

    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(top, BorderLayout.NORTH);
    getContentPane().add(middle, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // The sentinel is selected at this point, so this disables the category list and the Normalize
    // box.
    updateCategories(null);
    pack();
    setLocationRelativeTo(owner);
  }

  public void setData(String name, String target, String keys, String tokenizer, HashSet cats, boolean norm)
  {
    nameF.setText(name);
    targetF.setText(target);
    keysF.setText(keys);
    // A tokenizer that is no longer in memory is still offered, so the definition keeps it.
    String toke = tokenizer == null ? NO_TOKENIZER : tokenizer;
    // Example: a saved tokenizer that memory no longer holds is appended and selected; its list
    // then shows only the saved categories, because getTokenizer on memory gives no tokenizer for
    // it.
    boolean known = false;
    for (int i = 0; i < tokenizerBox.getItemCount(); i++)
      if (tokenizerBox.getItemAt(i).equals(toke))
        known = true;
    if (!known)
      tokenizerBox.addItem(toke);
    tokenizerBox.setSelectedItem(toke);
    // The selection change can fire the "Tokenizer" action, which rebuilds the list with nothing
    // selected, so this call must come after it to restore the saved categories.
    updateCategories(cats);
    normBox.setSelected(norm);
  }

  /**
   * Fills the category list from the chosen tokenizer and selects the given categories.
   */
  private void updateCategories(HashSet selected)
  {
    catsModel.clear();
    String toke = (String)tokenizerBox.getSelectedItem();
    boolean hasTokenizer = toke != null && !toke.equals(NO_TOKENIZER);
    catsList.setEnabled(hasTokenizer);
    normBox.setEnabled(hasTokenizer);
    if (!hasTokenizer)
      return;
    Tokenizer tk = Memory.getMemory().getTokenizer(toke);
    // An unknown tokenizer gives an empty list. Saved categories that the tokenizer lacks are
    // appended so they stay visible and selected. Example: tokenizer categories word and num with
    // saved {punct, word} list word, num, punct and select word and punct.
    LinkedList names = tk == null ? new LinkedList() : tk.getCat();
    if (selected != null)
      for (Object cat : selected)
        if (!names.contains(cat))
          names.add(cat);
    for (Object cat : names)
      catsModel.addElement(cat);
    if (selected == null)
      return;
    for (int i = 0; i < catsModel.size(); i++)
      if (selected.contains(catsModel.get(i)))
        catsList.addSelectionInterval(i, i);
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getActionCommand().equals("Tokenizer"))
    {
      updateCategories(null);
      return;
    }
    if (e.getActionCommand().equals("Cancel"))
    {
      confirmed = false;
      dispose();
      return;
    }
    if (e.getActionCommand().equals("OK"))
    {
      // getName is the trimmed name field, not the Component name. Only the targets expression
      // must be non-empty, because an empty values expression falls back to ".".
      if (getName().length() == 0)
      {
        JOptionPane.showMessageDialog(this, "The repository name is empty!", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      if (getTargetExpr().length() == 0)
      {
        JOptionPane.showMessageDialog(this, "The targets expression is empty!", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      try
      {
        // Only compilation is checked; the exception's message is shown and nothing is saved.
        MainXPath.compile(getTargetExpr());
        MainXPath.compile(getKeysExpr());
      }
      catch (Exception err)
      {
        JOptionPane.showMessageDialog(this, "XPath error: " + err.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      confirmed = true;
      dispose();
    }
  }

  /**
   * Blocks until the dialog closes; true when the user pressed OK.
   */
  public boolean showDialog()
  {
    // Closing the window from its frame hides it without an action, so the result stays false.
    confirmed = false;
    setVisible(true);
    return confirmed;
  }

  public String getName()
  {
    // Component's constructor asks for the name before the fields exist.
    return nameF == null ? "" : nameF.getText().trim();
  }

  public String getTargetExpr()
  {
    return targetF.getText().trim();
  }

  public String getKeysExpr()
  {
    String keys = keysF.getText().trim();
    return keys.length() == 0 ? "." : keys;
  }

  /** The tokenizer name, or null for none. */
  public String getTokenizer()
  {
    String toke = (String)tokenizerBox.getSelectedItem();
    return toke == null || toke.equals(NO_TOKENIZER) ? null : toke;
  }

  public HashSet getCats()
  {
    HashSet cats = new HashSet();
    // Categories chosen before switching to no tokenizer are ignored here.
    if (getTokenizer() == null)
      return cats;
    for (Object cat : catsList.getSelectedValuesList())
      cats.add(cat);
    return cats;
  }

  public boolean isNormalizing()
  {
    // Like getCats, this disregards the box when no tokenizer is chosen.
    return getTokenizer() != null && normBox.isSelected();
  }
}
