/*
 * Presents an index definition's repositories as a read-only three-column table, one row per
 * repository, reading names and expressions straight from the definition's parallel arrays.
 */
package clark.index;

import javax.swing.table.AbstractTableModel;

class IDEditorTableModel extends AbstractTableModel
{
  /**
   * Kept as the object rather than its arrays, because the definition replaces its arrays on every
   * add or remove.
   */
  IndexDefinition iDef;

  IDEditorTableModel(IndexDefinition idef)
  {
    this.iDef = idef;
  }

  public int getRowCount()
  {
    return iDef.repNames.length;
  }

  public int getColumnCount()
  {
    return 3;
  }

  public Object getValueAt(int row, int col)
  {
    switch (col)
    {
    case 0:
      return iDef.repNames[row];
    case 1:
      return iDef.xpaths[row];
    case 2:
      return iDef.xpathValues[row];
    default:
      return "";
    }
  }

  public String getColumnName(int col)
  {
    switch (col)
    {
    case 0:
      return "Repository Name";
    case 1:
      return "Targets";
    case 2:
      return "Values";
    default:
      return "";
    }
  }
}
