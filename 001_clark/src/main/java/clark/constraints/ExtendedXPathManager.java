/*
 * Backs a two-column JTable that edits an ordered list of XPath expressions, each tagged with an
 * include, exclude or restrict mode. Each entry in data packs the mode letter and the XPath into
 * one string, and the getters and setters split or rebuild it by column. The data vector is kept
 * non-empty: an empty list is replaced by a single blank include row. Rows can be reordered by
 * dragging with the mouse or edited through a right-click menu.
 */
package clark.constraints;

import clark.editor.ClarkEditor;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class ExtendedXPathManager extends AbstractTableModel implements ActionListener, MouseMotionListener, MouseListener{
	public static final String INCLUDE_MODE="Include";
	public static final String EXCLUDE_MODE="Exclude";
	public static final String RESTR_MODE="Restrict";

	//each entry is the mode character ('i', 'e' or 'r') followed by the XPath
	private Vector data;
	private JTable table;
	/**
	 * oldPos is the row the current press or drag started from; lastPos is the row that menu
	 * commands act on.
	 */
	private int oldPos=-1, lastPos=-1;

	public ExtendedXPathManager(JTable newTable){
		table=newTable; 
		data=new Vector();
		data.add("i");
	}

	/**
	 * Keeps the caller's vector rather than a copy, so edits made in the table write straight into
	 * it, and an empty vector gets a blank include row added.
	 */
	public void setTableData(Vector newData){
		data=newData;
		if(data.size()==0)data.add("i");
		fireTableDataChanged();
	}

	public static JComboBox getTypesCombo(){
		JComboBox xpathMode=new JComboBox();
		xpathMode.addItem(INCLUDE_MODE);
		xpathMode.addItem(EXCLUDE_MODE);
		xpathMode.addItem(RESTR_MODE);
		return xpathMode;
	}

	/**
	 * Pressing on row 1 and dragging onto row 2 swaps entries 1 and 2 and sets oldPos to 2, so the
	 * dragged row follows the pointer. Positions outside the rows (-1) are ignored.
	 */
	public void mouseDragged(MouseEvent e){
		int pos=table.rowAtPoint(e.getPoint());
		if(pos<0)return;
		lastPos=pos;
		if(oldPos<0)return;
		if(pos!=oldPos){
			swapRows(pos, oldPos);
			oldPos=pos;
			fireTableDataChanged();
		}
	}
	public void mouseMoved(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	public void mousePressed(MouseEvent e){
		oldPos=table.rowAtPoint(e.getPoint());
	}
	public void mouseReleased(MouseEvent e){}
	public void mouseClicked(MouseEvent e){
		// A right click opens the menu. If the click is outside the rows, lastPos becomes -1 and
		// actionPerformed then ignores the chosen item.
		if((e.getModifiers()&InputEvent.BUTTON3_MASK)>0){
			lastPos=table.rowAtPoint(e.getPoint());
			oldPos=lastPos;
			JPopupMenu pop=new JPopupMenu();
			JMenuItem item=new JMenuItem("Insert row");
			item.addActionListener(this);
			pop.add(item);
			if(getRowCount()>0){
				item=new JMenuItem("Delete row");
				item.addActionListener(this);
				pop.add(item);
			}
			if(lastPos>0){
				item=new JMenuItem("UP");
				item.addActionListener(this);
				pop.add(item);
			}
			// DOWN is offered only above the last row, so the swap with pos+1 stays within the
			// vector.
			if(lastPos<getRowCount()-1){
				item=new JMenuItem("DOWN");
				item.addActionListener(this);
				pop.add(item);
			}
			pop.show(table, (int)e.getPoint().x, (int)e.getPoint().y); 
		}
		else if(e.getID()==MouseEvent.MOUSE_PRESSED)
			oldPos=table.rowAtPoint(e.getPoint());	
	}
	public void actionPerformed(ActionEvent e){
		if(lastPos!=-1)processCommand(e.getActionCommand(), lastPos);
	}

	public void setValueAt(Object aValue, int row, int col){
		if(data.size()==0)data.add("i"); //should never happen
		if(col==0){//the expression was modified
			String newXPath=aValue.toString().trim();
			if(newXPath.length()>0){
				try{
					// Compiling only checks the syntax. On a parse error the dialog is shown and
					// the old expression is kept. An empty expression skips the check.
					MainXPath.compile(newXPath);
				}catch(ParseException pe){
					JOptionPane.showMessageDialog(
						ClarkEditor.clarkFrame,
						"Unable to parse XPath expression:\n"+pe.getMessage(),
						"XPath Error", JOptionPane.ERROR_MESSAGE
					);
					return;
				}
			}
			char mode=((String)data.get(row)).charAt(0);
			data.setElementAt(mode+newXPath, row);
		}
		else{//the mode has changed
			String mode=(String)aValue;
			char ch;
			// The strings are compared by identity, so only the constant objects that
			// getTypesCombo puts in the combo map to 'i' or 'e'. Any other value becomes 'r'.
			if(mode==INCLUDE_MODE)ch='i';
			else if(mode==EXCLUDE_MODE)ch='e';
			else ch='r';
			String oldEntry=(String)data.get(row);
			// Keeps the XPath part and replaces only the leading mode letter.
			data.setElementAt(ch+oldEntry.substring(1), row);
		}
	}
	public Object getValueAt(int row, int col){
		if(data.size()==0){
			if(col==0)return "";
			else return INCLUDE_MODE;
		}
		if(col==1){
			char mode=((String)data.get(row)).charAt(0);
			if(mode=='i')return INCLUDE_MODE;
			else if(mode=='e')return EXCLUDE_MODE;
			else return RESTR_MODE;
		}
		else return ((String)data.get(row)).substring(1);
	}
	public boolean isCellEditable(int row, int col){return true;}
	public Class getColumnClass(int col){return String.class;}
	public String getColumnName(int col){
		if(col==0)return "XPath Expression";
		else return "Mode";
	}
	public int getColumnCount(){return 2;}
	public int getRowCount(){
		if(data.size()==0)return 1;
		else return data.size();
	}

	public void swapRows(int pos1, int pos2){
		Object obj=data.get(pos1);
		data.setElementAt(data.get(pos2), pos1);
		data.setElementAt(obj, pos2);
	}

	private void processCommand(String command, int pos){
		if(command.equals("Insert row")){
			// Inserts a blank include row just below the clicked row.
			data.insertElementAt("i", pos+1);
			fireTableDataChanged();
		}
		else if(command.equals("Delete row")){
			data.remove(pos);
			// Restores the single blank row after the last row is deleted.
			if(data.size()==0)data.add("i");
			fireTableDataChanged();
		}
		else if(command.equals("UP")){
			swapRows(pos, pos-1);
			fireTableDataChanged();
		}
		else if(command.equals("DOWN")){
			swapRows(pos, pos+1);
			fireTableDataChanged();
		}
	}
}
