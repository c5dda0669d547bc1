package clark.tokenizer;

import clark.common.TableHandler;
import clark.sort.KeyTableManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table whose rows can be inserted, deleted and moved with a right-click menu, and moved by
 * dragging. The rows are changed through the TableHandler of the model: the model itself, or the
 * tokenizer of a TokenizerTableModel. A primitive table only moves rows. The rows of a TokeManager
 * also open its Normalization dialog, and those of a KeyTableManager load and save their keys.
 */
public class TokeTable extends JTable implements ActionListener, MouseMotionListener {
  /**
   * pos is the row of the last right-click; old is the row the drag last stood on, -1 when the
   * press was outside any row.
   */
  private int pos = -1;
  private int old = -1;
  private boolean primitive = false;

  public TokeTable(TableModel model) {
    super(model);
    addMouseMotionListener(this);
    // An empty table still covers its scroll pane, so a right-click can insert a row.
    setFillsViewportHeight(true);
  }

  /** Only moving of rows is offered, no insert or delete. */
  public void setPrimitive() {
    primitive = true;
  }

  private TableHandler getHandler() {
    TableModel model = getModel();
    // A tokenizer's rows change only when it is a TableHandler and its cells are editable;
    // otherwise the table has no menu and no dragging.
    if (model instanceof TokenizerTableModel) {
      Tokenizer toker = ((TokenizerTableModel) model).getModel();
      if (toker instanceof TableHandler && model.isCellEditable(0, 0))
        return (TableHandler) toker;
      return null;
    }
    if (model instanceof TableHandler)
      return (TableHandler) model;
    return null;
  }

  private void update() {
    if (getModel() instanceof AbstractTableModel)
      ((AbstractTableModel) getModel()).fireTableDataChanged();
  }

  public void mouseDragged(MouseEvent e) {
    // No moving while a cell is edited, since the edit would land in another row.
    TableHandler handler = getHandler();
    if (handler == null || isEditing())
      return;
    pos = rowAtPoint(e.getPoint());
    // Each time the pointer enters another row, that row and old swap and old follows the pointer,
    // so a drag moves the row one step at a time.
    if (pos != old && pos != -1 && old != -1) {
      handler.change(pos, old);
      old = pos;
      update();
    }
  }

  public void mouseMoved(MouseEvent e) {
  }

  protected void processMouseEvent(MouseEvent e) {
    TableHandler handler = getHandler();
    // A right press opens the menu and skips the normal handling, so the selection does not
    // change.
    if (handler != null && e.getID() == MouseEvent.MOUSE_PRESSED
        && (e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
      pos = rowAtPoint(e.getPoint());
      JPopupMenu pop = new JPopupMenu();
      if (!primitive) {
        addItem(pop, "Insert");
        addItem(pop, "Append");
        if (pos != -1)
          addItem(pop, "Delete");
      }
      // UP is offered only below the first row and DOWN only above the last, last() being the
      // index of the last row.
      if (pos > 0)
        addItem(pop, "UP");
      if (pos != -1 && pos < handler.last())
        addItem(pop, "DOWN");
      if (pos != -1 && handler instanceof TokeManager)
        addItem(pop, "Normalization");
      if (pos != -1 && handler instanceof KeyTableManager) {
        addItem(pop, "Load Key");
        addItem(pop, "Save Key");
      }
      // An empty menu is not shown.
      if (pop.getComponentCount() > 0)
        pop.show(this, e.getX(), e.getY());
      return;
    }
    if (e.getID() == MouseEvent.MOUSE_PRESSED)
      old = rowAtPoint(e.getPoint());
    super.processMouseEvent(e);
  }

  private void addItem(JPopupMenu pop, String name) {
    JMenuItem item = new JMenuItem(name);
    item.addActionListener(this);
    pop.add(item);
  }

  public void actionPerformed(ActionEvent e) {
    TableHandler handler = getHandler();
    if (handler == null)
      return;
    if (isEditing())
      getCellEditor().stopCellEditing();
    String command = e.getActionCommand();
    if (command.equals("Insert"))
      handler.insert(pos == -1 ? handler.last() + 1 : pos);
    else if (command.equals("Append"))
      handler.insert(handler.last() + 1);
    else if (command.equals("Delete") && pos != -1)
      handler.delete(pos);
    else if (command.equals("UP") && pos > 0)
      handler.up(pos);
    else if (command.equals("DOWN") && pos != -1 && pos < handler.last())
      handler.down(pos);
    else if (command.equals("Normalization") && pos != -1)
      ((TokeManager) handler).updateNorm(pos);
    else if (command.equals("Load Key") && pos != -1)
      ((KeyTableManager) handler).loadKey(pos);
    else if (command.equals("Save Key") && pos != -1)
      ((KeyTableManager) handler).saveKey(pos);
    // Reset so a later command cannot act on a stale row.
    pos = -1;
    update();
  }
}
