/*
 * Presents one element's attributes as rows of name and value, and keeps the owning XMLTable's
 * enabled state and background in step with whether an element is set. It reacts to events 0, 2018
 * and 2000, and ignores those whose owner is not the current document. Edits to the value column
 * are not written into the DOM here. They record a replacement text change for undo and publish
 * event 2011 with the attribute, the element and the new value. setElement is the one place that
 * refreshes the cached attribute map and count and tells the table its data changed.
 */
package clark.editor.XMLTable;

import clark.editor.ClarkEditor;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.events.TopicSubscriber;
import clark.memory.Memory;

import java.awt.Color;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Table model for XML attributes representation.
 */
public class XMLTableModel extends AbstractTableModel
    implements TopicSubscriber, TopicPublisher
{
  Element m_xmlElement = null;
  NamedNodeMap m_elementAttrs;
  /**
   * Cached when setElement runs, whereas m_elementAttrs is the element's live map, so the two can
   * differ until the next setElement.
   */
  int m_attribCount;
  XMLTable parent;

  /**
   * Constructs new XMLTableModel.
   * @param parent the XMLTable which shows the representation of the model.
   */
  public XMLTableModel(XMLTable parent)
  {
    super();
    this.parent = parent;
    ClarkEditor.EVENT_MANAGER.topicSubscribe(0, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(2018, this, null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(2000, this, null);
  }
  
  /**
   * sets the element, whose attributes are viewed in table .
   * @param xmlNode the element.
   */
  public void setElement(org.w3c.dom.Element xmlNode)
  {
    m_xmlElement = xmlNode;
    // Cancelling an open editor keeps a half-finished edit from being written into a row of the
    // element now being shown.
    if (parent.getCellEditor() != null)
      parent.getCellEditor().cancelCellEditing();
    if (m_xmlElement != null)
    {
      m_elementAttrs = xmlNode.getAttributes();
      m_attribCount = (m_elementAttrs != null) ?
          m_elementAttrs.getLength() : 0;
      parent.setEnabled(true);
      parent.setBackground(java.awt.Color.white);
    } else
    {
      m_attribCount = 0;
      m_elementAttrs = null;
      parent.setEnabled(false);
      parent.setBackground(java.awt.Color.lightGray);
    }

    this.fireTableDataChanged();
  }
  public void refreshTable(){
    setElement(m_xmlElement);
  }
  public String getColumnName(int column)
  {
    switch (column)
    {
      case 0 :
        return "Attribute";
      case 1 :
        return "Value";
      default :
        return "";
    }
  }

  public Class getColumnClass(int column)
  {
    return String.class;
  }
  public Object getValueAt(int row, int col)
  {
    // The blank row that getRowCount reports for an element without attributes reads as an empty
    // string.
    if (m_attribCount == 0)
    {
      return "";
    }
    Node currentAttrib = (Node)m_elementAttrs.item(row);
    if (currentAttrib == null)
    {
      return "";
    }
    switch (col)
    {
      case 0 :
        return currentAttrib.getNodeName();
      case 1 :
        return currentAttrib.getNodeValue();
    }
    return "";
  }
  public void setValueAt(Object aValue, int row, int col)
  {
    // Names are read-only, and rows at or beyond the cached count are ignored. An unchanged value
    // records nothing and publishes nothing.
    if ((col == 0) || (row >= m_attribCount))
      return;
    Attr currentAttrib = (Attr)m_elementAttrs.item(row);
    if ( currentAttrib.getValue().equals(aValue))return; // not changed
    UndoManager undo = Memory.getMemory().getDocumentUndo(Memory.getMemory().getCurrent());
    // The old text and then the new text are recorded, and together they are marked as one
    // replacement, so undo restores the old value in one step.
    undo.putTextChange(currentAttrib, currentAttrib.getValue(), 0, true);
    undo.putTextChange(currentAttrib, aValue.toString(), 0, false);
    undo.setLastTextChangeEventAsReplacement();

    Hashtable info = new Hashtable();
    info.put("ATTR",currentAttrib);
    info.put("NODE",m_xmlElement);
    info.put("VALUE",aValue);

    ClarkEvent event = new ClarkEvent(2011,
                                      Memory.getMemory().getCurrent(),
                                      0, true,
                                      this, info);
    ClarkEditor.EVENT_MANAGER.topicPublish(event);
  }
  public boolean isCellEditable(int row, int col)
  {
    if (m_xmlElement==null)return false;
    return (col == 1) && (row < m_attribCount);
  }
  public int getRowCount()
  {
    // Reports one blank row when there are no attributes. Otherwise it uses the live map's length
    // rather than the cached count.
    if ((m_elementAttrs == null) || (m_attribCount == 0))
    {
      return 1;
    } else
    {
      return m_elementAttrs.getLength();
    }
  }
  public int getColumnCount()
  {
    return 2;
  }
  public void topicOnMessage(ClarkEvent e)
  {
    // Events for documents other than the current one are ignored.
    if (!e.getOwner().equals(Memory.getMemory().getCurrent() ))return;
    switch(e.getType())
    {
    // Selection change: an element shows its attributes, and any other node type clears and
    // disables the table.
    case 0:
       if (parent.isEditing())
         parent.getCellEditor().cancelCellEditing();
       Node xmlSelNode = (Node)e.dataGet("NODE");
       if (xmlSelNode.getNodeType() == Node.ELEMENT_NODE)
         setElement(((Element) xmlSelNode));
       else
         setElement(null);
       break;
    case 2000:
      // Refreshes only when the event concerns the element on display, and then also marks the
      // current document as modified.
      if (getCurrentElement() == (Element)e.dataGet("ELEMENT"))
      {
        this.setElement(getCurrentElement());
        Memory.getMemory().setCurrentModified(true);
      }
      break;
    case 2018:
      // Re-syncs with the document's current node, treating a node that is not an element as none,
      // and resets only when it differs from what is shown.
      Node docNode = Memory.getMemory().getCurrentDocNode(e.getOwner());
      if (docNode!=null && docNode.getNodeType()!=Node.ELEMENT_NODE)
        docNode=null;
      if (docNode!=getCurrentElement())
        this.setElement((Element)docNode);
      break;
    }
  }
  public void topicHandleResponse(ClarkEvent source, ClarkEvent response)
  {
  }
  public Element getCurrentElement()
  {
    return m_xmlElement;
  }
}
