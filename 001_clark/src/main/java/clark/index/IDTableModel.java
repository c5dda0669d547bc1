package clark.index;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Shows one row per index definition: its name and the names of its repositories. The list is
 * read live, so callers fire table events after changing it.
 */
class IDTableModel extends AbstractTableModel
{
  private Vector data;

  IDTableModel(Vector data)
  {
    this.data = data;
  }

  public int getRowCount()
  {
    return data.size();
  }

  public int getColumnCount()
  {
    return 2;
  }

  public Object getValueAt(int row, int col)
  {
    // Every element of the list must be an IndexDefinition, or the cast fails.
    IndexDefinition iDef = (IndexDefinition)data.get(row);
    switch (col)
    {
    case 0:
      return iDef.getName();
    case 1:
      StringBuffer reps = new StringBuffer();
      // Names are joined with ", ", so {"a", "b"} shows as "a, b"; an empty array shows "".
      for (int i = 0; i < iDef.repNames.length; i++)
        reps.append(i == 0 ? "" : ", ").append(iDef.repNames[i]);
      return reps.toString();
    default:
      return "";
    }
  }

  public String getColumnName(int col)
  {
    switch (col)
    {
    case 0:
      return "Index Name";
    case 1:
      return "Repositories";
    default:
      return "";
    }
  }
}
