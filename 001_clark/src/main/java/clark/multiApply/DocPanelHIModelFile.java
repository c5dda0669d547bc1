/*
 * Table model for the document list: row i pairs inputFiles[i], shown under INPUT, with
 * outputFiles[i], shown under RESULTS, and each mutator changes both lists together so they keep
 * the same length. Only the result column can be edited, and only while bEditable is set; the
 * update methods rewrite that column for suffix, overwrite and union modes. Each change fires a
 * table event so the JTable repaints.
 */
package clark.multiApply;

import clark.internalFiles.DocumentUtils;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.table.AbstractTableModel;

public class DocPanelHIModelFile extends AbstractTableModel {
    private LinkedList inputFiles;
    private LinkedList outputFiles;
    private boolean bEditable;

    public DocPanelHIModelFile() {
        inputFiles = new LinkedList();
        outputFiles = new LinkedList();

        bEditable = true;
    }

    public void setEditable(boolean isEditable) {
        bEditable = isEditable;
    }

    public boolean isCellEditable(int row, int column) {
        if (column == 1 && bEditable) { // the output column
            return true;
        }

        return false;
    }

    /**
     * Writes only the result list; column 1 is the only editable one, so column serves just the
     * event.
     */
    public void setValueAt(Object value, int row, int column) {
        outputFiles.set(row, value);
        fireTableCellUpdated(row, column);
    }

    /**
     * Rows are removed from last to first so earlier removals do not shift later indices; with {1,
     * 3}, row 3 goes before row 1. This relies on select being ascending, as
     * JTable.getSelectedRows returns it.
     */
    public void Filter(int[] select) {
        for (int i = select.length - 1; i > -1; i--) {
            inputFiles.remove(select[i]);
            outputFiles.remove(select[i]);
        }

        fireTableDataChanged();
    }

    public void clearFiles() {
        inputFiles.clear();
        outputFiles.clear();
        fireTableDataChanged();
    }

    /**
     * fileout must be at least as long as file; entries are appended pairwise.
     */
    public void addFileStandart(Object[] file, Object[] fileout) {
        for (int i = 0; i < file.length; i++) {
            inputFiles.add(file[i]);
            outputFiles.add(fileout[i]);
        }

        fireTableDataChanged();
    }

    // input entries are built from corpus name and doc name
    public void addFileStandart(String[] corpusNames, String[] docNames, Object[] fileout) {
        for (int i = 0; i < corpusNames.length; i++) {
			String corpusAndDoc = DocumentUtils.unifyCorpusAndDoc(corpusNames[i],docNames[i]);
            inputFiles.add(corpusAndDoc);
            outputFiles.add(fileout[i]);
        }

        fireTableDataChanged();
    }

    public void updateSuffixOutput(String defaultSuffix) {
        ListIterator iterIn = inputFiles.listIterator();
        ListIterator iterOut = outputFiles.listIterator();
        while (iterIn.hasNext()) {
            iterOut.next();
			String unifiedName = (String) iterIn.next();
			String[] decomposedName = DocumentUtils.splitCorpusAndDoc(unifiedName);
			// An entry that does not split into corpus and doc gets the suffix on the whole entry.
			if(decomposedName==null) {
				iterOut.set(unifiedName + defaultSuffix);
			}
			else{
				iterOut.set(decomposedName[1] + defaultSuffix);
			}
        }
        fireTableDataChanged();
    }

    public void updateOverwriteOutput() {
        outputFiles.clear();
        outputFiles.addAll(inputFiles);
        fireTableDataChanged();
    }

    /**
     * Changes only row 0 and does nothing on an empty list.
     */
    public void setUnion(String union) {
        if (outputFiles.size() != 0) {
            outputFiles.set(0, union);
            fireTableCellUpdated(0, 1);
        }
    }

    /**
     * Unlike setUnion, blanks every other row first.
     */
    public void updateUnionOutput(String union) {
        ListIterator iterOut = outputFiles.listIterator();
        while (iterOut.hasNext()) {
            iterOut.next();
            iterOut.set("");
        }
        if (outputFiles.size() != 0) {
            outputFiles.set(0, union);
        }
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return inputFiles.size();
    }

    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0 :
                return inputFiles.get(row);
            case 1 :
                return outputFiles.get(row);
        }

        // Any other column index gives an empty string.
        return "";
    }

    public String getColumnName(int c) {
        switch (c) {
            case 0 :
                return "INPUT";
            case 1 :
                return "RESULTS";
        }

        return "";
    }

    /**
     * Returns the live list, not a copy.
     */
    public LinkedList getOutputFiles() {
        return outputFiles;
    }

    public LinkedList getInputFiles() {
        return inputFiles;
    }
}
