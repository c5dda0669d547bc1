/*
 * Shows a layout manager's link records as a two-column table of target and reference definitions,
 * one row per record. Each call reads layout.getLinks() afresh, and edits are sent straight to the
 * layout manager.
 */
package clark.svg.defs;

import clark.svg.layout.LayoutLinkRec;
import clark.svg.layout.SVGLayoutManager;

import javax.swing.table.AbstractTableModel;

/**
 *    Presents the links of an SVGLayoutManager to JTable components.
*/

public class LayoutLinksTableModel extends AbstractTableModel {

  private SVGLayoutManager layout;

  public LayoutLinksTableModel(SVGLayoutManager theLayout) {
    layout = theLayout;
  }
  
  @Override
  public int getColumnCount() {
    return 2;
  }

  @Override
  public int getRowCount() {
    // A null links array is shown as an empty table.
    if (layout.getLinks() == null) {
      return 0;
    }
    return layout.getLinks().length;
  }

  @Override
  public Object getValueAt(int row, int column) {
    if (column == 0) {
      return layout.getLinks()[row].targetDef;
    }
    else {
      return layout.getLinks()[row].referenceDef;
    }
  }

  @Override
  public String getColumnName(int column) {
    if (column == 0) {
      return "Targets";
    }
    else {
      return "References";
    }
  }

  public LayoutLinkRec getRecForRow(int row) {
    return layout.getLinks()[row];
  }
  
  public void setRecForRow(int row, LayoutLinkRec newRec) {
    // A row of -1 means the record is appended as a new link instead of replacing one.
    if (row == -1) {
      layout.addLink(newRec);
    }
    else {
      layout.setLinkAt(row, newRec);
    }
  }
  
  public void removeRecAt(int row) {
    layout.removeLink(row);
  }
  
}
