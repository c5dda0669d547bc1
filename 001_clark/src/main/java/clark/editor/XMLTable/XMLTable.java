/*
 * Shows and edits the attributes of one DOM element in a two-column table backed by XMLTableModel,
 * and adds or removes attributes through a right-click popup or handleCommand. Adding asks the
 * document's DTD for attribute names the element does not have yet, prompts for a name and a
 * value, publishes event 2012 and records undo event 10. Removing publishes event 2013 for each
 * selected row, recording undo event 11 before each one. After publishing, the model is reset with
 * setElement so the table rereads the element's attributes. The current document id from Memory
 * selects the DTD, the undo manager and the event owner.
 */
package clark.editor.XMLTable;

import clark.common.ClarkDialog;
import clark.common.ClarkNewDialog;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.memory.Memory;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
* It is the table component which is used to view and edit the attributes of a node.
*/
public class XMLTable extends JTable implements ActionListener
{

/**
 * The model gets this table as its parent so it can enable, disable and recolour it. Both columns
 * get text-field editors, but the model lets only column 1 be edited. The light grey background
 * matches the look the model sets when no element is shown.
 */
public XMLTable() {
   setRowSelectionAllowed(true);
   setModel(new XMLTableModel(this));
   getTableHeader().setReorderingAllowed(false);
   setSelectionMode (javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
   enableEvents(500);
   setRowHeight(20);
   getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
   getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
   setBackground(java.awt.Color.lightGray);
}

/**
 * Enter during an edit commits the value before keyboard shortcuts are checked, so a shortcut that
 * acts on the table sees the stored value.
 */
protected void processKeyEvent(KeyEvent e) {
   if ((e.getKeyCode() == e.VK_ENTER) &&  (isEditing()))
     getCellEditor().stopCellEditing();
   KeyboardManager.check4keys(e);
   super.processKeyEvent(e);
}

/**
 * With no current element every mouse event is swallowed, left clicks included. Right clicks build
 * the popup and never reach JTable's own handling, so the selection changes only through the
 * explicit addSelectionInterval below.
 */
protected void processMouseEvent(MouseEvent e) {
  if (((XMLTableModel)getModel()).getCurrentElement()==null)
    return;
  if ((e.getModifiers() & e.BUTTON3_MASK) > 0)
  {
    int pos = rowAtPoint(e.getPoint());
    JPopupMenu pop = new JPopupMenu();
    javax.swing.JMenuItem item = new JMenuItem("Add Attribute");
    item.addActionListener(this);
    KeyStroke accel = ClarkEditor.getShortcutManager().getKeyStroke("Add Attribute");
    if (accel!=null)
      item.setAccelerator(accel);
    
    pop.add(item);
    // Remove is offered only over a real attribute row. With 3 attributes, rows 0 to 2 get both
    // items, while a click below them, or on the single blank row of an element without
    // attributes, gets only Add.
    if (pos < ((XMLTableModel)getModel()).m_elementAttrs.getLength())
    {
      if (!isRowSelected(pos))
        getSelectionModel().addSelectionInterval(pos, pos);
      item = new JMenuItem("Remove Attribute");
      item.addActionListener(this);
      accel = ClarkEditor.getShortcutManager().getKeyStroke("Remove Attribute");
      if (accel!=null)
        item.setAccelerator(accel);
      pop.add(item);
    }
    int x = e.getX();
    int y = e.getY();
    pop.show(this, x, y);
    return;
  }
  else super.processMouseEvent(e);
}

public void actionPerformed(java.awt.event.ActionEvent e)
{
  // The model disables the table whenever no element is set, so this also rejects actions when
  // there is nothing to edit.
  if (!isEnabled())
    return;
  if (e.getActionCommand().equals("Add Attribute"))
  {  
    Long docID = Memory.getMemory().getCurrent();
    DTD dtd = Memory.getMemory().getDocumentDTD(docID);
    Element el = (Element) ( (XMLTableModel) getModel()).getCurrentElement();
    LinkedList newattrs = getNewAttrs(el,dtd);
    ClarkNewDialog attrDialog =
        new clark.common.ClarkNewDialog(true, newattrs.toArray(), null,
                                        "Choose Attribute");

    String attrName = attrDialog.showDialog(null);
    // A cancelled or blank name aborts. An empty value aborts as well, so an attribute with an
    // empty value cannot be added this way.
    if (attrName == null || attrName.trim().length() == 0) return;
    String attrValue = getAttributeValue(el,attrName.trim(),dtd);
    if (attrValue == null || attrValue.length() == 0) return;

    Hashtable info = new Hashtable();
    info.put("NODE",el);
    info.put("ATTRIBUTE",attrName);
    info.put("VALUE",attrValue);

    ClarkEvent event = new ClarkEvent(2012,
                                      docID,
                                      0, true,
                                      (XMLTableModel) getModel(), info);
    ClarkEditor.EVENT_MANAGER.topicPublish(event);
    ( (XMLTableModel) getModel()).setElement(el);
    // The attribute node is looked up only after the event is published, so the undo entry refers
    // to the element as it stands after the event is handled.
    UndoManager undo = Memory.getMemory().getDocumentUndo(docID);
    if (undo!=null) {
      undo.putEvent(10,el.getAttributeNode(attrName));
      undo.undoCompleted();
    }
  } else if (e.getActionCommand().equals("Remove Attribute"))
  {
    int[] sels = getSelectedRows();
    if (sels==null || sels.length==0)
      return;
    
    Element el = (Element) ( (XMLTableModel) getModel()).getCurrentElement();
    UndoManager undo = Memory.getMemory().getDocumentUndo(Memory.getMemory().getCurrent());
    // Names are collected before any removal. Each removal shifts the rows of the live attribute
    // map, so reading by row index inside the loop would pick the wrong attributes.
    String[] attrNames = new String[sels.length];
    for (int i=0;i<sels.length;i++)
      attrNames[i] = (String)getModel().getValueAt(sels[i],0);
    for (int i=0;i<attrNames.length;i++)
    {
      // The undo entry is taken before event 2013 is published, while the attribute node is still
      // reachable through the element.
      if (undo!=null)
        undo.putEvent(11,el.getAttributeNode(attrNames[i]));
      Hashtable info = new Hashtable();
      info.put("NODE",el);
      info.put("ATTRIBUTE",attrNames[i]);
      ClarkEvent event = new ClarkEvent(2013,
                                        Memory.getMemory().getCurrent(),
                                        0, true,
                                        (XMLTableModel) getModel(), info);
      ClarkEditor.EVENT_MANAGER.topicPublish(event);
    }
    // One undoCompleted call after the loop groups all removals into a single undo step.
    if (undo!=null)
      undo.undoCompleted();
    ( (XMLTableModel) getModel()).setElement(el);
  }
}

/**
 * Keyboard entry point. It beeps when no element is shown, or when Remove is asked for with
 * nothing selected. Otherwise it reuses actionPerformed, passing the command as the action
 * command.
 */
public void handleCommand(String command){
  Element el = (Element) ( (XMLTableModel) getModel()).getCurrentElement();
  if (el!=null)
  {
    if (command.equals("Remove Attribute"))
    {
      int[] sels = getSelectedRows();
      if (sels==null || sels.length==0)
      {
        java.awt.Toolkit.getDefaultToolkit().beep();
        return;
      }
    }
    actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
  } else
    java.awt.Toolkit.getDefaultToolkit().beep();
}

/**
 * Returns the DTD's sorted attribute names for the element's tag, minus those the element already
 * carries. Any exception from the DTD lookup is swallowed, and the names collected so far
 * (possibly none) are returned.
 */
static public LinkedList getNewAttrs(Element el, DTD dtd)
{
  Object[] attrs=null;
  LinkedList newattrs = new LinkedList();
  NamedNodeMap defAttr = el.getAttributes();

  try {
    attrs = dtd.getAttributesSorted(el.getNodeName());
    for (int r=0; r<attrs.length; r++)
      if (defAttr.getNamedItem ( (String) attrs[r]) == null)
        newattrs.add(attrs[r]);
    attrs = newattrs.toArray();
  } catch (Exception exc) {
  }
  return newattrs;
}

/**
 * Intersects the candidate lists of the element nodes in the list and skips nodes of other types.
 * If A can take [x,y,z] and B can take [y,z,w], the result is [y,z]. An empty input gives an empty
 * list, while a list with no element nodes gives null.
 */
static public LinkedList getNewAttrsForNodes(LinkedList nodes, DTD dtd)
{
  LinkedList result = null;
  if (nodes.size()==0)
    return new LinkedList();

  for (ListIterator it=nodes.listIterator();it.hasNext();){
    Node node = (Node) it.next();
    if (node.getNodeType()!=Node.ELEMENT_NODE)
      continue;
    if (result == null)
    {
      result = getNewAttrs((Element) node,dtd);
      continue;
    }
    LinkedList newNew = getNewAttrs((Element) node,dtd);
    for (ListIterator iti=result.listIterator();iti.hasNext();)
      if (newNew.indexOf(iti.next())==-1)
        iti.remove();
  }
  return result;
}

/**
 * Finds a value in one of three ways. A #FIXED default is returned without asking. An enumerated
 * type is picked from a choice dialog. Any other declared type, or an attribute the DTD does not
 * declare, is typed into a text dialog. A null return means a failed lookup or a cancelled dialog.
 */
static public String getAttributeValue(Element el, String attrName, DTD dtd) {
    String def = null;
    if (dtd.isAttributeDefined(el.getTagName(), attrName))
    {
      short typeId;
      try {
        def = dtd.getAttributeDefault(el.getNodeName(), attrName);
        typeId = dtd.getAttributeType(el.getNodeName(), attrName);
      }
      catch (Exception exc) {
        return null;
      }

      String defValue = def;
      // #REQUIRED and #IMPLIED mean there is no default value, so the dialog starts empty, while
      // defValue keeps the keyword to show to the user.
      if (def.equals("#REQUIRED") || def.equals("#IMPLIED"))
        def="";

      if (!def.startsWith("#FIXED"))
      {
        // enumerated attribute type
        if (typeId == 5)
        {
          LinkedList choiceList = new LinkedList();
          // The domain is split on '|' up to ')'. For "(a|b|c)" the leading character is dropped,
          // then "a", "b" and "c" are cut out in turn, and the loop stops at ')'. The scan starts
          // at index 1, so each choice is taken to be at least one character long.
          String domain = dtd.getAttributeDomain(el.getNodeName(), attrName);
          domain = domain.substring(1);
          while (!domain.equals(""))
          {
            int i = 1;
            while ( (domain.charAt(i) != '|') && (domain.charAt(i) != ')'))
              i++;
            choiceList.add(domain.substring(0, i));
            if (domain.charAt(i) == ')')
              break;
            domain = domain.substring(i + 1);
          }
          XMLTreeModelZ.sortStringList(choiceList);
          Object[] choices = new Object[choiceList.size()];
          for (int idx = 0; idx < choiceList.size(); idx++)
            choices[idx] = choiceList.get(idx);
          
          def = (String)JOptionPane.showInputDialog(ClarkEditor.clarkFrame,
                                   "Choose value for "+attrName+" : ", "Value",
                                   JOptionPane.QUESTION_MESSAGE, null,
                                   choices, choices[0]);
          if (def==null) return null;
          else           return def.trim();
          
        } else {
          String type=dtd.getAttributeTypeText(el.getNodeName(), attrName);
          ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame,
                                       "Enter Attribute Value");
          def = inDialog.showDialog("Attribute: '"+attrName+"' Type: "+type+
                      "  Default: "+defValue, def);
          if (def==null) return null;
          else           return def.trim();
        }
      }
      else
      {
        // Skips the six characters of "#FIXED" and any spaces after them, so "#FIXED  v" returns
        // "v".
        int i=6;
        while (def.charAt(i)==' ') i++;
        return def.substring(i);
      }
    } else            // attribute isn't defined
    {
      ClarkDialog inDialog = new ClarkDialog(ClarkEditor.clarkFrame,
                                       "Enter Attribute Value");
      def = inDialog.showDialog("Attribute: "+attrName);
      if (def==null)
        return null;
      else
        return def.trim();
    }
  }

  /**
   * Setting no element also disables the table and greys it out through the model.
   */
  public void clear()
  {
    ( (XMLTableModel) getModel()).setElement(null);
  }
}
