package clark.internalFiles;

import clark.loader.DefaultFileFilter;

import java.io.File;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The table of the Multi-Import dialog: one row per file with its DTD (empty for the default DTD),
 * the name of the document it becomes and its encoding. The rows whose document name already
 * exists in the target corpus are kept in the shared overwrite vector (row numbers), which the
 * dialog's renderer draws in red.
 */
public class MultiImportTableManager extends AbstractTableModel {

    private static final String[] COLUMNS = {"File", "DTD", "Document Name", "Encoding"};

    /**
     * These are parallel columns: row i is element i of each vector, so every change must touch
     * all four.
     */
    public Vector fileNames = new Vector();
    public Vector dtds = new Vector();
    public Vector docNames = new Vector();
    public Vector encodings = new Vector();

    private String corpusName;
    /**
     * Shared with the dialog's renderer. This model clears and refills it but never replaces it.
     */
    private Vector overwrite;

    public MultiImportTableManager(String corpusName, Vector overwriteRows) {
        this.corpusName = corpusName;
        this.overwrite = overwriteRows;
    }

    public void setCorpusName(String corpusName) {
        this.corpusName = corpusName;
    }

    /** The file name without its folders: "/a/b/c.xml" gives "c.xml". */
    public static String getClearFileName(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // With no separator, i is -1 and the whole string is returned.
        return path.substring(i + 1);
    }

    public void addRow(File[] files, short encoding) {
        for (int i = 0; i < files.length; i++) {
            fileNames.add(files[i].getAbsolutePath());
            // An empty DTD means the default DTD. The document name keeps the extension: "c.xml".
            dtds.add("");
            docNames.add(getClearFileName(files[i].getAbsolutePath()));
            encodings.add(DefaultFileFilter.convert(encoding));
        }
        updateOverwrite();
        fireTableDataChanged();
    }

    /** Removes the given rows (ascending row numbers, as JTable gives them). */
    public void removeRow(int[] rows) {
        // Removing from the end keeps the later row numbers valid. Removing rows 1 and 3 in
        // ascending order would take the old row 4 as the second.
        for (int i = rows.length - 1; i >= 0; i--) {
            fileNames.remove(rows[i]);
            dtds.remove(rows[i]);
            docNames.remove(rows[i]);
            encodings.remove(rows[i]);
        }
        updateOverwrite();
        fireTableDataChanged();
    }

    public void clearAll() {
        fileNames.clear();
        dtds.clear();
        docNames.clear();
        encodings.clear();
        overwrite.clear();
        fireTableDataChanged();
    }

    /** Marks the rows whose document name is already taken in the corpus. */
    public void updateOverwrite() {
        overwrite.clear();
        DocumentManager docManager = DocumentManager.getManager();
        String corpus = corpusName;
        // A null or unknown corpus is checked as the default corpus.
        if (corpus == null || !docManager.isValidCorpusName(corpus))
            corpus = AbstractDocumentManager.DEFAULT_CORPUS_NAME;
        for (int i = 0; i < docNames.size(); i++)
            if (docManager.isValidCorpusName(corpus) && docManager.isAvailable(corpus, (String) docNames.get(i)))
                overwrite.add(Integer.valueOf(i));
        fireTableDataChanged();
    }

    /** The rows (Integer) whose document would replace an existing one. */
    public Vector getOverWriteDoc() {
        return overwrite;
    }

    /** Adds to result the rows (1-based) whose document name is used by an earlier row. */
    public void checkForDublicateName(Vector result) {
        // Each duplicate row is reported once, and the first use of a name is not reported: names
        // a, b, a, a give 3 and 4.
        for (int i = 0; i < docNames.size(); i++)
            for (int j = 0; j < i; j++)
                if (docNames.get(i).equals(docNames.get(j))) {
                    result.add(Integer.valueOf(i + 1));
                    break;
                }
    }

    /** A free name of the corpus made from name: "name_1", "name_2" ... */
    public String generateNameSuffix(String name) {
        DocumentManager docManager = DocumentManager.getManager();
        // The name comes back unchanged when it is free or the corpus is not valid. With "doc" and
        // "doc_1" taken, the result is "doc_2".
        if (corpusName == null || !docManager.isValidCorpusName(corpusName)
                || !docManager.isAvailable(corpusName, name))
            return name;
        int n = 1;
        while (docManager.isAvailable(corpusName, name + "_" + n))
            n++;
        return name + "_" + n;
    }

    public int getRowCount() {
        return fileNames.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    public Class getColumnClass(int column) {
        return String.class;
    }

    public boolean isCellEditable(int row, int column) {
        // The file path is fixed. DTD, name and encoding are edited in the table.
        return column != 0;
    }

    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0: return fileNames.get(row);
            case 1: return dtds.get(row);
            case 2: return docNames.get(row);
            default: return encodings.get(row);
        }
    }

    public void setValueAt(Object value, int row, int column) {
        String s = (value == null) ? "" : value.toString();
        switch (column) {
            case 1: dtds.set(row, s); break;
            // A renamed document can start or stop clashing, so the overwrite rows are rebuilt.
            case 2: docNames.set(row, s.trim()); updateOverwrite(); break;
            case 3: encodings.set(row, s); break;
            // Column 0 is never changed and fires no event.
            default: return;
        }
        fireTableCellUpdated(row, column);
    }
}
