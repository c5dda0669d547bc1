/*
 * Modal dialog listing every stored index definition, loaded from doxindex.mem under the work path
 * when the dialog is built. New, edit and remove change the in-memory Vector and set a static
 * modified flag; Done writes the whole list back only when that flag is set, and stays open if the
 * write fails. Apply hides the dialog, hands the list and the first selected row to an
 * IndexProcessor, then reopens this dialog if that is cancelled or else saves pending changes and
 * closes. Cancel closes without writing.
 */
package clark.index;

import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexDefinitionsManager extends JDialog implements ActionListener
{
  /**
   * Filled during construction from the definitions file; the table model and the save both work
   * on this same Vector.
   */
  private Vector data = readDefinitions();
  /**
   * Static, so it is shared by every manager and survives a dialog closed with Cancel;
   * readDefinitions also sets it when loading fails, which makes the next Done write the file.
   */
  static boolean hasModification = false;

  private JTable table;
  private IDTableModel model;

  public IndexDefinitionsManager()
  {
    super(ClarkEditor.clarkFrame, "Document Index Definitions", true);

    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(new JLabel("  "), BorderLayout.NORTH);

    model = new IDTableModel(data);
    table = new JTable(model);
    table.getTableHeader().setReorderingAllowed(false);
    table.getColumnModel().getColumn(1).setPreferredWidth(180);
    JScrollPane scroller = new JScrollPane(table);
    scroller.setPreferredSize(new Dimension(350, 200));
    getContentPane().add(scroller, BorderLayout.CENTER);

    JPanel manageButtons = new JPanel(new GridLayout(3, 1, 3, 3));

    JButton addBut = new JButton("New Index");
    addBut.addActionListener(this);
    manageButtons.add(addBut);

    JButton editBut = new JButton("Edit Index");
    editBut.addActionListener(this);
    manageButtons.add(editBut);

    JButton removeBut = new JButton("Remove Index");
    removeBut.addActionListener(this);
    manageButtons.add(removeBut);

    JPanel bufferPanel = new JPanel();
    bufferPanel.add(manageButtons);
    getContentPane().add(bufferPanel, BorderLayout.EAST);

    JPanel buttons = new JPanel();

    JButton applyBut = new JButton("Apply on document");
    applyBut.addActionListener(this);
    buttons.add(applyBut);

    buttons.add(new JLabel("    "));

    JButton okBut = new JButton("Done");
    okBut.addActionListener(this);
    buttons.add(okBut);

    JButton cancelBut = new JButton("Cancel");
    cancelBut.addActionListener(this);
    buttons.add(cancelBut);

    getContentPane().add(buttons, BorderLayout.SOUTH);

    this.pack();
    this.setLocationRelativeTo(this.getOwner());
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event.getActionCommand().equals("New Index"))
    {
      ClarkDialog dialog = new ClarkDialog(this, "New Index");
      String newName = dialog.showDialog("Enter an Index name : ");
      if (newName == null)
        return;

      IndexDefinition iDef = new IndexDefinition(newName);
      // showEditor returns null when the editor is cancelled, so an unconfirmed new index is never
      // added.
      IndexDefinition newDef = showEditor(iDef);
      if (newDef != null)
      {
        data.add(newDef);
        // The new definition is always the last row, since it is appended.
        model.fireTableRowsInserted(data.size() - 1, data.size() - 1);
        model.fireTableRowsUpdated(data.size() - 1, data.size() - 1);
        table.repaint();
        hasModification = true;
      }

      return;
    }

    if (event.getActionCommand().equals("Remove Index"))
    {
      int rows[] = table.getSelectedRows();
      if (rows == null || rows.length == 0)
        return;

      int confirm = JOptionPane.showConfirmDialog(this, "Are you sure you want to remove the \nselected " + (rows.length == 1 ? "definition?" : rows.length + " definitions?"), "Index Definition Remove", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      if (confirm != JOptionPane.YES_OPTION)
        return;

      // Selected rows are ascending, so removing from the end keeps the remaining indices valid
      for (int i = rows.length - 1; i >= 0; i--)
      {
        data.remove(rows[i]);
        model.fireTableRowsDeleted(rows[i], rows[i]);
      }

      hasModification = true;
      return;
    }

    if (event.getActionCommand().equals("Edit Index"))
    {
      int rows[] = table.getSelectedRows();
      if (rows == null || rows.length == 0)
        return;

      // Only the first selected row is edited; the editor works on a clone, so the stored
      // definition changes only when the edited copy replaces it.
      IndexDefinition newOne = showEditor((IndexDefinition)data.get(rows[0]));
      if (newOne != null)
      {
        data.setElementAt(newOne, rows[0]);
        model.fireTableRowsUpdated(rows[0], rows[0]);
        hasModification = true;
      }
      return;
    }

    if (event.getActionCommand().equals("Done"))
    {
      // updateDefinitions clears the flag only on a successful write, so a flag still set after
      // the call means the save failed and the dialog stays open for another try.
      if (hasModification)
      {
        updateDefinitions();
        if (hasModification)
          return;
      }

      dispose();
      return;
    }

    if (event.getActionCommand().equals("Cancel"))
    {
      dispose();
      return;
    }

    if (event.getActionCommand().equals("Apply on document"))
    {
      // The processor is positioned on the first selected definition but receives the whole list.
      int rows[] = table.getSelectedRows();
      if (rows == null || rows.length == 0)
        return;

      // Hidden rather than disposed so the dialog can be shown again if the processor reports it
      // was cancelled.
      setVisible(false);
      IndexProcessor ip = new IndexProcessor(ClarkEditor.clarkFrame, data);
      ip.setSelectedDef(rows[0]);
      ip.setVisible(true);

      if (ip.isCancelled())
        this.setVisible(true);
      else
      {
        if (hasModification)
          updateDefinitions();
        this.dispose();
      }

      return;
    }
  }

  /**
   * Returns the edited clone when the editor ends with Done, otherwise null; the passed definition
   * itself is not changed by the editor.
   */
  private IndexDefinition showEditor(IndexDefinition iDef)
  {
    IndexDefinitionsEditor iet = new IndexDefinitionsEditor(this, iDef);
    if (iet.showDialog())
      return iet.getIDef();
    else
      return null;
  }

  /**
   * Reads the definitions file into a fresh Vector. A load failure is logged, sets the modified
   * flag and yields an empty list; a child that fails to parse is skipped silently, so one bad
   * entry does not lose the others.
   */
  public static Vector readDefinitions()
  {
    Vector result = new Vector();

    Document srcDoc = null;
    try
    {
      srcDoc = Loader.loadDocumentAux(ClarkRuntime.getWorkPath() + '/' + "doxindex.mem", null, (short)2, true);
    }
    catch (Exception z)
    {
      ClarkRuntime.getRuntime().logMessage("There was an error while loading document index definitions." + z.getMessage());
      hasModification = true;
      return result;
    }

    NodeList indexDefNodes = srcDoc.getDocumentElement().getChildNodes();

    for (int i = 0; i < indexDefNodes.getLength(); i++)
    {
      // Only element children named IndexDefinition are read; text and other elements are ignored.
      if (!(indexDefNodes.item(i).getNodeType() == Node.ELEMENT_NODE && indexDefNodes.item(i).getNodeName().equals("IndexDefinition")))
        continue;

      try
      {
        IndexDefinition iDef = IndexDefinition.parseDefinition((Element)indexDefNodes.
            item(i));
        result.add(iDef);
      }
      catch (Exception e)
      {
        continue;
      }
    }

    return result;
  }

  /**
   * Rewrites the whole file from the current list. A write failure is logged and reported to the
   * user, and the modification flag stays set.
   */
  private void updateDefinitions()
  {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement("IndexDefinitions");
    doc.appendChild(root);

    // Definitions are written in list order, so the file order matches the table rows.
    for (int i = 0; i < data.size(); i++)
      root.appendChild(((IndexDefinition)data.get(i)).toDOM(doc));

    try
    {
      new DOMPrinter().printDOM(root, ClarkRuntime.getWorkPath() + '/' + "doxindex.mem", null, null, (short)2, true);
      hasModification = false;
    }
    catch (Exception ioe)
    {
      ClarkRuntime.getRuntime().logMessage("Error saving index!");
      ioe.printStackTrace(System.err);
      JOptionPane.showMessageDialog(this, "The index definitions could not be saved.", "Index Definitions", JOptionPane.ERROR_MESSAGE);
      return;
    }
  }
}
