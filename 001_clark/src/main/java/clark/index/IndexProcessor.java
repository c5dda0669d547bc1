/*
 * Fills a combo box with the names of the given index definitions, whose positions match the
 * vector, so the selected index picks the definition directly. On Apply it takes the current
 * document from Memory, builds an IndexInfo for its root element and saves it with RepositoryUtils
 * under a name derived from the document's stored file name. Each failure is shown in a message
 * box and keeps the dialog open. The cancelled flag tells the caller, after the modal dialog
 * returns, whether an index was written.
 */
package clark.index;

import clark.common.ClarkRuntime;
import clark.internalFiles.DocumentManager;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Modal dialog that applies one index definition to the current document: it builds the index
 * (one repository per definition entry) and writes it to data/index/ under the document's file
 * name, where "Load Index Data" reads it back.
 */
public class IndexProcessor extends JDialog implements ActionListener
{
  private Vector defs;
  private JComboBox defChooser = new JComboBox();
  /**
   * Starts true, so closing the window any other way also counts as cancelled; only a successful
   * Apply clears it.
   */
  private boolean cancelled = true;

  public IndexProcessor(Frame owner, Vector defs)
  {
    super(owner, "Apply Document Index", true);
    this.defs = defs;
    for (int i = 0; i < defs.size(); i++)
      defChooser.addItem(((IndexDefinition)defs.get(i)).getName());

    JPanel top = new JPanel();
    top.add(new JLabel("Index definition : "));
    top.add(defChooser);

    JPanel buttons = new JPanel();
    JButton apply = new JButton("Apply");
    apply.addActionListener(this);
    buttons.add(apply);
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(this);
    buttons.add(cancel);

    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(top, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(owner);
  }

  public void setSelectedDef(int pos)
  {
    // Out-of-range positions are ignored, leaving the combo box's default selection.
    if (pos >= 0 && pos < defChooser.getItemCount())
      defChooser.setSelectedIndex(pos);
  }

  public boolean isCancelled()
  {
    return cancelled;
  }

  public void actionPerformed(ActionEvent e)
  {
    // The action commands are the button labels, so renaming a button breaks this dispatch.
    if (e.getActionCommand().equals("Cancel"))
    {
      cancelled = true;
      dispose();
      return;
    }
    if (e.getActionCommand().equals("Apply"))
    {
      int pos = defChooser.getSelectedIndex();
      // No selection, which happens when the definitions vector is empty.
      if (pos == -1)
        return;
      Long current = Memory.getMemory().getCurrent();
      if (current == null)
      {
        JOptionPane.showMessageDialog(this, "There is no current document!", "Index Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      Document doc = Memory.getMemory().getDocument(current);
      try
      {
        String outName = buildIndex((IndexDefinition)defs.get(pos), doc.getDocumentElement());
        JOptionPane.showMessageDialog(this, "The document index was built and saved in:\n" + outName, "Index Built", JOptionPane.INFORMATION_MESSAGE);
      }
      catch (Exception err)
      {
        JOptionPane.showMessageDialog(this, "The index could not be built:\n" + err.getMessage(), "Index Error", JOptionPane.ERROR_MESSAGE);
        // Returning here leaves cancelled true and the dialog open, so another definition can be
        // tried.
        return;
      }
      cancelled = false;
      dispose();
    }
  }

  /**
   * Builds the index of the document under root and saves it; returns the index file name.
   */
  public static String buildIndex(IndexDefinition iDef, Element root) throws Exception
  {
    // Rejected before any IndexInfo is built or any file is created.
    if (iDef.getLength() == 0)
      throw new Exception("The index definition '" + iDef.getName() + "' has no repositories!");
    IndexInfo info = new IndexInfo(iDef, root);
    String outName = getIndexFileName(root.getOwnerDocument());
    // outName always contains "/data/index/", so it has a parent; mkdirs creates any missing
    // directories before saving.
    new File(outName).getParentFile().mkdirs();
    RepositoryUtils.saveIndex(info, outName);
    return outName;
  }

  /**
   * data/index/<file base>.ind, where the file base is the document's internal file name without
   * its extension. Only documents saved in the system have one.
   */
  public static String getIndexFileName(Document doc) throws Exception
  {
    String corpusName = (String)doc.getFeature("getCorpusName", "");
    String docName = doc.getDocumentURI();
    String fileName = null;
    try
    {
      fileName = DocumentManager.getManager().getDocFileName(corpusName, docName);
    }
    catch (Exception e)
    {
      // Any failure of the lookup is treated like a document without a stored file.
      fileName = null;
    }
    if (fileName == null)
      throw new Exception("The document must be saved in the system before it is indexed!");
    int dot = fileName.lastIndexOf('.');
    // A dot at position 0 is not taken as an extension: "a.xml" gives "a", while ".cfg" stays
    // ".cfg" and becomes ".cfg.ind".
    String base = dot > 0 ? fileName.substring(0, dot) : fileName;
    return ClarkRuntime.getWorkPath() + "/data/index/" + base + ".ind";
  }
}
