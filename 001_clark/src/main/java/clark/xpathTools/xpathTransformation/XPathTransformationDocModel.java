package clark.xpathTools.xpathTransformation;

import clark.common.TableHandler;
import clark.internalFiles.FileManagerDialog;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulates XPath Transformation manager table
 * 
 * TableModel actually specifies values in table cells.
 * 
 */
public class XPathTransformationDocModel extends AbstractTableModel implements TableHandler {
	
	public final static boolean ONE_COLUMN = true;
	public final static boolean TWO_COLUMNS = false;
	
	private Vector sourceFiles = new Vector(); //String files names
	private Vector targetFiles = new Vector();
	private boolean mode = TWO_COLUMNS;
	
	private Vector oldsourceFiles = new Vector();
	private Vector oldtargetFiles = new Vector();
	private boolean oldmode = TWO_COLUMNS;
	public XPathTransformationDocModel() {
		
	}
	
	public int getRowCount() {
		// In two-column mode the row count is the longer of the two lists.
		if (mode == ONE_COLUMN)
			return sourceFiles.size();
		else
			return sourceFiles.size()>=targetFiles.size()?sourceFiles.size():targetFiles.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		if (mode == ONE_COLUMN)
			return 1;
		else
			return 2;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) {
		if (columnIndex==0)
			return "Source";
		else
			return "Target";
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	/**
	 * Return the selected rowIndex x columnIndex file name
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Both vectors must hold at least rowIndex+1 entries; methods pad with "" to keep them
		// equal in length.
		if (columnIndex==0)
			return sourceFiles.get(rowIndex);
		else
			return targetFiles.get(rowIndex);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		//no use
		
	}

	/**
	 * Add a new set of files
	 * 
	 * Each row contains 2 columns : source and target
	 * 
	 * @param files - refers to the files to be added in the Vector sourceFiles and 
	 * 						right one will be empty in targetFiles.
	 */
	public void updateSourceFiles(String [] files) {
		for (int i=0;i<files.length;i++) {
			boolean flag = false;
			for (int k=0;k<sourceFiles.size();k++) {
				// New files first fill rows whose source is "", then append rows with an empty
				// target.
				if (sourceFiles.get(k).equals("")) {
					sourceFiles.set(k,files[i]);
					flag = true;
					break;
				}
			}
			
			if (!flag) {
				sourceFiles.add(files[i]);
				targetFiles.add(new String());
			}
		}
		
		fireTableDataChanged();
	}
	
	/**
	 * Update target files with a set of files
	 * @param files
	 */
	public void updateTargertFiles(LinkedList files) {	
		// The target list is replaced, then the shorter list is padded with "" so rows line up.
		targetFiles = new Vector();
		for (int i=0;i<files.size();i++) 
			targetFiles.add(files.get(i));
		if (targetFiles.size() == sourceFiles.size()) {
			fireTableDataChanged();
			return;
		} else if (targetFiles.size() > sourceFiles.size()){
			//add empty string in the sourceFiles
			while (sourceFiles.size() != targetFiles.size())
				sourceFiles.add("");
		} else {
			//add empty string in the targetFiles
			while (sourceFiles.size() != targetFiles.size())
				targetFiles.add("");
		}
		
		//clear all empty row in the tables
		clearEmptyRow();
		
		fireTableDataChanged();
	}
	
	/**
	 * Given a set of numbers, empty the corresponding row in the Set sourceFiles
	 * if targetFiles is empty too, then delete it
	 * @param iNumbers a set of number.
	 */
	public void removeRows(int [] iNumbers) {
		// Indices are walked from last to first so removals do not shift the rows still to visit;
		// the array must be ascending.
		for (int i=iNumbers.length-1;i>=0;i--) {
			if (targetFiles.get(iNumbers[i]).equals("")) {
				sourceFiles.remove(iNumbers[i]);
				targetFiles.remove(iNumbers[i]);
			} else {
				sourceFiles.set(iNumbers[i],"");
			}
		}
		
		fireTableDataChanged();
	}
	
	/**
	 * Clean table: rows with a target keep only the target (source emptied),
	 * rows without a target are removed
	 *
	 */
	public void clear() {
		for (int i=sourceFiles.size()-1;i>=0;i--) {
			if (targetFiles.get(i).equals("")) {
				sourceFiles.remove(i);
				targetFiles.remove(i);
			} else {
				sourceFiles.set(i,"");
			}
		}
		
		fireTableDataChanged();
	}

	/**
	 * Set the mode
	 * If mode equals ONE_COLUMN, Table will display only one column.
	 * If mode equals TWO_COLUMNS, Table will display two columns.
	 * @param newMode
	 */
	public void setMode(boolean newMode) {
		mode = newMode;
		// oldmode follows mode, so a mode change alone never counts as a modification.
		oldmode = mode;
		
		fireTableStructureChanged();
	}

	public void up(int i) {
		// the value at the i-1 position exchange with the value at the i position in the tables sourceFiles and target
 		Object temp;
		// i must be at least 1.
		temp = sourceFiles.get(i-1);
		sourceFiles.set(i-1,sourceFiles.get(i));
		sourceFiles.set(i,temp);
		
		temp = targetFiles.get(i-1);
		targetFiles.set(i-1,targetFiles.get(i));
		targetFiles.set(i,temp);
		
		fireTableDataChanged();
	}

	public void down(int i) {
		// the value at the i+1 position exchange with the value at the i position in the tables sourceFiles and target
		Object temp;
		// i must be below last().
		temp = sourceFiles.get(i+1);
		sourceFiles.set(i+1,sourceFiles.get(i));
		sourceFiles.set(i,temp);
		
		temp = targetFiles.get(i+1);
		targetFiles.set(i+1,targetFiles.get(i));
		targetFiles.set(i,temp);
			
		fireTableDataChanged();
	}

	public int last() {
		// returns the last index of the vector
		return sourceFiles.size() - 1;
	}

	/**
	 * Given the position of the line where the user wants to add a file,
	 * let the user choose files and add them there, with an empty string at 
	 * same line in the targetFiles Vector. 
	 */
	public void insert(int pos) {
		FileManagerDialog fileManager = new FileManagerDialog(6, 20);
		fileManager.setVisible(true);
		
		if (fileManager.getChosenDocs() == null)
			return;
		updateSourceFiles(fileManager.getChosenDocs(),pos);
	}

	/**
	 * Add a new set of files into the Vector sourceFiles for the targetFiles at the same
	 * position an empty String will be inserted.
	 * @param pos 
	 * @param chosenDocs - refers to the set of files filenames we want to add.
	 */
	private void updateSourceFiles(String[] chosenDocs, int pos) {
		for (int i=0;i<chosenDocs.length;i++) {
			// Inserting each file at the same pos puts the chosen files in reverse order.
			sourceFiles.insertElementAt(chosenDocs[i],pos);
			targetFiles.insertElementAt("",pos);
		}
		fireTableDataChanged();
	}

	/**
	 * Empty the value in the line pos in the Vector sourceFiles.
	 * @param pos position of the line to empty
	 */
	public void delete(int pos) {
		// Only the source is emptied; the row stays even if its target is empty too.
		sourceFiles.set(pos,"");
		fireTableDataChanged();
	}

	/**
	 * Exchange a value at the specified position with another value at the position other
	 * by changing its place in the two tables sourceFiles and targetFiles.
	 * @param pos - the specified position
	 * @param other - The position of the other value
	 */
	public void change(int pos, int other) {
		Object temp;
		temp = sourceFiles.get(pos);		
		sourceFiles.set(pos,sourceFiles.get(other));
		sourceFiles.set(other,temp);
		
		temp = targetFiles.get(pos);
		targetFiles.set(pos,targetFiles.get(other));
		targetFiles.set(other,temp);	
		
		fireTableDataChanged();
	}

	/**
	 * The live vector is returned, so changes by the caller bypass table events.
	 */
	public Vector getSource() {
		return sourceFiles;
	}

	public Vector getTarget() {
		return targetFiles;
	}
	public void reset()
	{
		sourceFiles.clear();
		targetFiles.clear();
		fireTableDataChanged();
	}
	
	/**
	 * Insert in eSource a new XML element containing chosen documents names.
	 * @param eSource the element in which we insert
	 * @param dEmpty the document used to create the elements
	 */
	public void appendContents(Element eSource, Document dEmpty) {
		//creation of a document node
		Element eDocuments = dEmpty.createElement("Documents");
		eSource.appendChild(eDocuments);//eDocuments is now a child of eSource
		
		//moving along sourcelist
		for(int i=0; i<sourceFiles.size(); i++)
		{
			Element eDocument = dEmpty.createElement("file");
			eDocument.setAttribute("source",sourceFiles.get(i).toString());
			// Rows with an empty target are written with target="".
			eDocument.setAttribute("target", targetFiles.get(i).toString());
			eDocuments.appendChild(eDocument);
		}
	}
	
	/**
	 * Put back values of chosen elements in the 2 string vector (in the model). 
	 * @param documents 
	 */
	public void restorContents(LinkedList documents) {
		for (int i=0; i<documents.size(); i++) {
			//attributes of elements in documents
			Element document = (Element) documents.get(i);
			String sSource = document.getAttribute("source");
			sourceFiles.add(sSource);
			
			String sTarget = document.getAttribute("target");
			targetFiles.add(sTarget);
		}
		
		// The restored state becomes the baseline for isContentModified.
		updateOldState();
		
		fireTableDataChanged();	// because of adding/removing/reordering rows
	}
	
	private void updateOldState() {
		// Shallow clones suffice because the entries are immutable strings.
		oldsourceFiles = (Vector)sourceFiles.clone();
		oldtargetFiles = (Vector)targetFiles.clone();
		oldmode = mode;
	}
	
	/**
	 * Verify if the user has modified the panel since the contents were last restored
	 * by comparing the new values with the old values in the panel.
	 * @return true if the user modified panel and false	otherwise.
	 */
	public boolean isContentModified() {
		//if any change in the mode or in the source & target files then it's modified
		if (mode != oldmode)
			return true;
		// For example, 3 rows restored and one appended gives sizes 4 and 3, so it reports
		// modified.
		if (sourceFiles.size() != oldsourceFiles.size())
			return true;
		if (targetFiles.size() != oldtargetFiles.size())
			return true;
		
		//Check if there are some differences between the old state and new one (contents)
		for (int i=0; i<sourceFiles.size(); i++) {
			if (!(sourceFiles.get(i)).equals(oldsourceFiles.get(i)))
				return true;
			if (!(targetFiles.get(i)).equals(oldtargetFiles.get(i)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Remove empty row if its sourceFiles and targetFiles are empty
	 *
	 */
	public void clearEmptyRow() {
		// Backward loop keeps indices valid while removing rows.
		for (int i=sourceFiles.size()-1;i>=0;i--) {
			if (sourceFiles.get(i).equals("") && targetFiles.get(i).equals("")) {
				sourceFiles.remove(i);
				targetFiles.remove(i);
			} 
		}
		
		fireTableDataChanged();
	}
}
