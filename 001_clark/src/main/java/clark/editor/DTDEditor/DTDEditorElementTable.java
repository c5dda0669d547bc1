/*
 * Shows a table that opens a popup with Insert row, Delete row, Copy and Paste when the user
 * right-clicks. The row under the pointer is worked out from whichever table belongs to the
 * selected tab. It is stored in the listener's selectedRow field before the menu appears. Each
 * menu item reports to the same listener, which must be a DTDEditorHelpDialog for that store to
 * succeed.
 */
package clark.editor.DTDEditor;

import clark.common.UnifiedTableModel;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/* class used to implement right-click in the table
 */
class DTDEditorElementTable extends JTable
{
  /**
   * This listener gets every popup item's action, and it also receives the clicked row through its
   * selectedRow field.
   */
  ActionListener rightClickListener;
  DTDEditorHelpDialog dtdEditor;
  
  DTDEditorElementTable(DTDEditorHelpDialog dtdEditor, UnifiedTableModel model, ActionListener rightClickListener)
  {
    super(model);
    this.rightClickListener = rightClickListener;
    this.dtdEditor = dtdEditor;
  }
  
  /**
   * This constructor is the same as the one above, but for the attribute table model.
   */
  DTDEditorElementTable(DTDEditorHelpDialog dtdEditor, AttributeEditorTableModel model, ActionListener rightClickListener)
  {
    super(model);
    this.rightClickListener = rightClickListener;
    this.dtdEditor = dtdEditor;
  }
  
  protected void processMouseEvent(MouseEvent e)
  {

    // The bit test is true for any mouse event that carries the right button, so a popup is built
    // for each such event.
    if ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
        int pos = 0;
        
        /* determining the current tab and from there - the current table
         */
        int currentTab = dtdEditor.tabs.getSelectedIndex();
        
        // Tab indices 0, 1 and 2 map to the element, attribute and entity tables. Any other tab
        // leaves pos at 0. JTable.rowAtPoint gives -1 when the point lies outside every row.
        switch (currentTab)
        {
            case 0:
                pos = dtdEditor.allTagsTable.rowAtPoint(e.getPoint());
                break;
            case 1:
                pos = dtdEditor.allAttributesForElementTable.rowAtPoint(e.getPoint());
                break;
            case 2:
                pos = dtdEditor.allEntitiesTable.rowAtPoint(e.getPoint());
                break;
            
            default:
                break;
        }
       
        /* creating a new popup menu with the desired options in it
         */
        JPopupMenu pop = new JPopupMenu();
        
        JMenuItem item = new JMenuItem("Insert row");
        item.addActionListener(rightClickListener);
        pop.add(item);
        
        item = new JMenuItem("Delete row");
        item.addActionListener(rightClickListener);
        pop.add(item);
        
        item = new JMenuItem("Copy");
        item.addActionListener(rightClickListener);
        pop.add(item);
       
        item = new JMenuItem("Paste");
        item.addActionListener(rightClickListener);
        pop.add(item);
       
        // The coordinates are relative to this table, which is the component the popup is shown
        // on.
        int x = e.getX();
        int y = e.getY();
        
        ((DTDEditorHelpDialog)rightClickListener).selectedRow = pos;
        
        // The menu is shown only after selectedRow is set, so the listener can read the row when
        // an item is chosen.
        pop.show(this, x, y);
    }
    
    // The event is always passed on, so normal selection and other mouse handling still run for
    // right-clicks.
    super.processMouseEvent(e);       
  }
}
