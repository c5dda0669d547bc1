/*
 * Shows a Vector of Attribute objects as a Swing table, one Attribute per row, with columns 0, 1
 * and 2 holding its name, type text and default value. The model works on the caller's Vector
 * directly, so rows inserted or deleted here show up in that Vector. Cell edits go one of two
 * ways. With no dialog attached they write into the Attribute. With a dialog they are handed to
 * DTDEditorOperations.addAttribute.
 */
package clark.editor.DTDEditor;

import clark.dtd.Attribute;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class AttributeEditorTableModel extends AbstractTableModel 
{
   String[] titles;
   /**
    * This is the caller's Vector itself; setData replaces it, and insertRow, insertEmptyRow and
    * deleteRow change it in place.
    */
   Vector<Attribute> rows;
   int columnNumber;
   /**
    * There is one flag per column title. The constructor sets every flag to true, and nothing in
    * this class clears them.
    */
   boolean[] editableColumn;
   DTDEditorHelpDialog dtdEditor = null;
   
   public AttributeEditorTableModel(Vector<Attribute> content, String[] columnTitles, DTDEditorHelpDialog dtdEditor)
   {
       titles = columnTitles;
       rows = content;
       
       // The column count starts as the number of titles, but setColumnCount can change it later
       // without touching titles or editableColumn.
       columnNumber = titles.length;
       editableColumn = new boolean[columnNumber];
       
       for (int i=0; i<columnNumber; i++) editableColumn[i] = true;
       
       this.dtdEditor = dtdEditor;
   }
   
   public void setData(Vector<Attribute> data)
   {
       rows = data;
       fireTableDataChanged();
   }
   
   public int getRowCount()
   {
       // A null Vector is shown as an empty table instead of throwing.
       if (rows == null)
           return 0;
       
       return rows.size();
   }
   
   public int getColumnCount()
   {
       return columnNumber;
   }
   
   public void setColumnCount(int newVal)
   {
       columnNumber = newVal;
       fireTableDataChanged();
   }
   
   public Object getValueAt(int row, int column)
   {
       // A row or column outside the model gives null. Columns from 3 up to columnNumber - 1 give
       // an empty String.
       if (row < rows.size() && column < columnNumber)
       {
           switch(column)
           {
               case 0:
                   return (rows.get(row)).getName();
               case 1:
                   return (rows.get(row)).getTypeText();
               case 2:
                   return (rows.get(row)).getDefault();
               
               default:
                   return new String();
           }
       }
       else
           return null;
   }
   
   public Class getColumnClass(int c) 
   {
       // The class of each column is taken from the value in row 0.
       return getValueAt(0, c).getClass();
   }
   
   public String getColumnName(int column)
   {
       // Columns past the end of the titles array get an empty header.
       if (column >= titles.length)
           return "";
       else
           return titles[column];
   }
   
   public void setValueAt(Object aValue, int row, int column)
   {
       // With no dialog, the value is cast to String and stored in the matching Attribute field.
       // Column 0 maps to name, 1 to type and 2 to default.
       if (dtdEditor == null)
       {
           switch(column)
           {
               case 0:
                   (rows.get(row)).setName((String)aValue);
                   break;
               case 1:
                   (rows.get(row)).setType((String)aValue);
                   break;
               case 2:
                   (rows.get(row)).setDefault((String)aValue);
                   break;
               
               default:
                   new Attribute().setName("");
           }
       }
       else
       {
           // The row's current name is passed as the old value, together with the new value, row
           // and column. This branch does not write the Attribute itself.
           String oldValue = (rows.get(row)).getName();
           if (!DTDEditorOperations.addAttribute((String)aValue, oldValue, row, column, dtdEditor)) 
               aValue = oldValue;
       }
   }
    
   public boolean isCellEditable(int row, int column)
   {
       return editableColumn[column];
   }
   
   public void insertRow(int pos, Attribute row)
   {
       rows.insertElementAt(row, pos);
       // Passing pos as both bounds reports exactly one inserted row.
       fireTableRowsInserted(pos,pos);
   }
   
   public void insertEmptyRow (int pos)
   {
       // making an empty row item
       Attribute emptyRow = new Attribute();
       int columnCount = getColumnCount();

       // filling the empty row with empty String, depending on the class item
       for (int i=0; i<columnCount; i++)
           switch(i)
           {
               case 0:
                   emptyRow.setName("");
                   break;
               case 1:
                   emptyRow.setName("");
                   break;
               case 2:
                   emptyRow.setName("");
                   break;
               
               default:
                   new Attribute().setName("");
           }

       // Position 0 inserts at the top. Any other position inserts after that row, so pos 2 puts
       // the empty row at index 3.
       if (pos == 0)
           rows.add(pos, (Attribute)emptyRow);
            else
           rows.add(pos+1, (Attribute)emptyRow);

       fireTableDataChanged();
   }
   
   public void deleteRow(int pos)
   {
       // Vector.remove shifts later rows up by one, and the whole-table event makes the view
       // redraw them.
       rows.remove(pos);
       fireTableDataChanged();
   }
   
   public Attribute getRow(int pos)
   {
       return (Attribute)rows.get(pos);
   }
}
