/*
 * Shows a layout manager's records as a four-column table: context, label expression, shape name
 * and child definition. Rows 0 to 2 are always the tag, text and comment defaults. User records
 * follow from row 3, so a row maps to user record row-3. Values are read from the layout on every
 * call, and edits are sent straight back to it.
 */
package clark.svg.defs;

import clark.svg.layout.LayoutRec;
import clark.svg.layout.SVGLayoutManager;

import javax.swing.table.AbstractTableModel;

/**
 *    Presents an SVGLayoutManager to a JTable component.
*/
public class LayoutTableModel extends AbstractTableModel {

  private SVGLayoutManager layout;

  public LayoutTableModel(SVGLayoutManager theLayout) {
    layout = theLayout;
  }
  
  @Override
  public int getColumnCount() {
    return 4;
  }

  @Override
  public int getRowCount() {
    if (layout.getUserRecords() == null) {
      // The three default rows are present even when there are no user records.
      return 3;
    }
    return layout.getUserRecords().length + 3;
  }

  @Override
  public Object getValueAt(int row, int column) {
    LayoutRec rec = null;
    
    // The row picks the record. For example, row 5 gives user record 2.
    switch (row) {
      case 0:
        rec = layout.getTagDefault();
        break;
      case 1:
        rec = layout.getTextDefault();
        break;
      case 2:
        rec = layout.getCommDefault();
        break;
      default:
        rec = layout.getUserRecords()[row-3];
        break;
    }
    
    switch (column) {
      case 0:
        switch (row) {
          case 0:
            return "Element (def)";
          case 1:
            return "Text (def)";
          case 2:
            return "Comments (def)";
          default:
            // context type 7 marks an xpath context
            if (rec.contextType == 7) {
              return "xpath:" + rec.contextDef;
            }
            // Any other context is shown as a tag name, so contextDef "para" becomes "tag:
            // <para>".
            return "tag: <" + rec.contextDef + ">";
        }
      case 1:
        return rec.label_expr;
      case 2:
        // Only shape types 0 to 2 have names; any other value is shown as "error".
        switch (rec.shapeType) {
          case 0:
            return "Rectangle";
          case 1:
            return "Rounded Rect";
          case 2:
            return "Ellipse";
          default:
            return "error";
        }
      case 3:
        // A null child definition is shown as a placeholder text instead of an empty cell.
        if (rec.childDef == null) {
          return "<no children>";
        }
        else {
          return rec.childDef;
        }
      default:
        return "";
    }
  }

  @Override
  public String getColumnName(int column) {
    switch (column) {
      case 0:
        return "Contexts";
      case 1:
        return "Label Def";
      case 2:
        return "Shape";
      case 3:
        return "Child Def (XPath)";
      default:
        return "";
    }
  }

  public LayoutRec getRecForRow(int row) {
    switch (row) {
      case 0:
        return layout.getTagDefault();
      case 1:
        return layout.getTextDefault();
      case 2:
        return layout.getCommDefault();
      default:
        return layout.getUserRecords()[row-3];
    }
  }
  
  public void setRecForRow(int row, LayoutRec newRec) {
    // Row -1 appends a new user record instead of replacing one.
    if (row == -1) {
      layout.addUserRecord(newRec);
      return;
    }
    switch (row) {
      case 0:
        layout.setTagDefault(newRec);
        break;
      case 1:
        layout.setTextDefault(newRec);
        break;
      case 2:
        layout.setCommDefault(newRec);
        break;
      default:
        // The three default rows are subtracted to index the user records, so row 3 sets user
        // record 0.
        layout.setUserRecord(row-3, newRec);
    }
  }
  
  
  public void removeRecAt(int row) {
    layout.removeRecord(row);
  }
}
