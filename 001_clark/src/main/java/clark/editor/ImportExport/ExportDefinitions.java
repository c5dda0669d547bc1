/*
 * Builds a modal dialog listing the custom tokenizers, DTDs and filters held in memory, each list
 * sorted, and writes the chosen ones to one XML file. The Export button runs export(), which asks
 * for a file and an encoding and prints the document that createDefinitions builds.
 * createDefinitions first orders the tokenizers so that each parent is written before its child.
 * It then passes the names it actually wrote to the DTD export, and adds the filters last. The
 * same string buffer gathers the report that is shown after a successful write.
 */
package clark.editor.ImportExport;

import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDImpl;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.DTDInfo;
import clark.memory.Memory;
import clark.tokenizer.ClarkFilterIO;
import clark.tokenizer.Tokenizer;
import clark.tokenizer.TokenizerIO;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.BorderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Export Definitions: the chosen tokenizers, DTDs (with their layouts, features and tokenizer
 * assignments) and filters are written to one XML file with the root CLaRK_definitions, which
 * Import Definitions reads back. Tokenizers come first, parents before their children, because
 * the DTDs and filters refer to them.
 */
public class ExportDefinitions extends JDialog implements ActionListener {

    /**
     * ImportDefinitions checks the root name of a file against this constant, so the two classes
     * have to agree on it.
     */
    public static final String ROOT = "CLaRK_definitions";
    /**
     * ImportDefinitions also matches this tag to recognise the tokenizer block.
     */
    public static final String TOKENIZERS = "Tokenizers";

    private JList tokenizers;
    private JList dtds;
    private JList filters;

    /**
     * The dialog is modal and made visible at the end, so the constructor returns only after the
     * dialog is closed by Cancel, by the window's close box or by a successful export.
     */
    public ExportDefinitions() {
        super(ClarkEditor.clarkFrame, "Export Definitions", true);
        JPanel lists = new JPanel(new GridLayout(1, 3, 5, 5));
        tokenizers = addList(lists, "Tokenizers", getSortedDefinitions(customTokenizers()));
        dtds = addList(lists, "DTDs", getSortedDefinitions(new LinkedList<String>(Memory.getMemory().getDTDs())));
        filters = addList(lists, "Filters", getSortedDefinitions(Memory.getMemory().getFiltersNames()));

        JPanel buttons = new JPanel();
        JButton export = new JButton("Export");
        export.addActionListener(this);
        buttons.add(export);
        JButton all = new JButton("Select All");
        all.addActionListener(this);
        buttons.add(all);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        buttons.add(cancel);

        getContentPane().add(lists, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(export);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /**
     * Each list sits in its own titled scroll pane, and the three lists share the one-row grid of
     * the dialog equally.
     */
    private static JList addList(JPanel panel, String title, LinkedList<String> names) {
        JList list = new JList(names.toArray());
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(scroll);
        return list;
    }

    /** The tokenizers that can be exported (all but the built-in Default). */
    private static LinkedList<String> customTokenizers() {
        // The Default tokenizer is left out, so it can never be selected for export.
        LinkedList<String> names = new LinkedList<String>();
        for (String name : Memory.getMemory().getTokenizersNames())
            if (!"Default".equals(name))
                names.add(name);
        return names;
    }

    public static LinkedList<String> getLinkedList(Set<String> names) {
        return new LinkedList<String>(names);
    }

    /** The names sorted alphabetically, case ignored. */
    public static LinkedList<String> getSortedDefinitions(Set<String> names) {
        return getSortedDefinitions(getLinkedList(names));
    }

    /**
     * Builds the sorted list by inserting each name, one at a time, into a fresh list through
     * DTDImpl.insertElementInList. Every element is cast to String, so the list passed in must
     * hold only strings.
     */
    public static LinkedList<String> getSortedDefinitions(LinkedList names) {
        LinkedList<String> sorted = new LinkedList<String>();
        for (Object name : names)
            DTDImpl.insertElementInList(sorted, (String) name);
        return sorted;
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("Cancel")) {
            dispose();
        } else if (command.equals("Select All")) {
            selectAll(tokenizers);
            selectAll(dtds);
            selectAll(filters);
        } else if (command.equals("Export")) {
            export();
        }
    }

    private static void selectAll(JList list) {
        // An empty list is left alone, so the selection interval is only set when there is at
        // least one item.
        if (list.getModel().getSize() > 0)
            list.setSelectionInterval(0, list.getModel().getSize() - 1);
    }

    private static LinkedList<String> selected(JList list) {
        LinkedList<String> names = new LinkedList<String>();
        // The selected values come back in list order, so the names keep the sorted order of the
        // dialog.
        Object[] values = list.getSelectedValues();
        for (int i = 0; i < values.length; i++)
            names.add((String) values[i]);
        return names;
    }

    private void export() {
        LinkedList<String> toks = selected(tokenizers);
        LinkedList<String> dtdNames = selected(dtds);
        LinkedList<String> filterNames = selected(filters);
        // Nothing is written and the dialog stays open when all three selections are empty.
        if (toks.size() + dtdNames.size() + filterNames.size() == 0) {
            JOptionPane.showMessageDialog(this, "Please, select definitions to export!");
            return;
        }
        ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastExportFileDirectory(),
                "Export", "Export Definitions", SysInfo.getInstance().getOutEncoding());
        int choice = fd.showDialog(this, "Export");
        // The directory is remembered even when the chooser is cancelled.
        SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
        if (choice != JFileChooser.APPROVE_OPTION)
            return;
        // The encoding is read from the file filter chosen in the chooser, which is assumed to be
        // a DefaultFileFilter.
        short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
        File f = fd.getSelectedFile();
        StringBuffer result = new StringBuffer();
        try {
            Document doc = createDefinitions(toks, dtdNames, filterNames, result);
            new DOMPrinter().printDOM(doc.getDocumentElement(), f.getAbsolutePath(), null, null, encoding, false);
            // The output encoding becomes the new default only after the file has been printed
            // without an exception.
            SysInfo.getInstance().setOutEncoding(encoding);
        } catch (Exception exc) {
            JOptionPane.showMessageDialog(this, "The definitions could not be exported:\n" + exc.getMessage(),
                    "Export Definitions", JOptionPane.ERROR_MESSAGE);
            // On failure the dialog stays open with its selections, so the user can try again.
            return;
        }
        dispose();
        DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Export Definitions Results", result.toString());
    }

    /** The definitions document; what is exported and warnings are written to result. */
    public static Document createDefinitions(Collection<String> tokenizerNames, Collection<String> dtdNames,
                                             Collection<String> filterNames, StringBuffer result) {
        Document doc = DOMFactory.getEmptyDocument(null);
        Element root = doc.createElement(ROOT);
        doc.appendChild(root);

        Element toks = doc.createElement(TOKENIZERS);
        root.appendChild(toks);
        LinkedList<String> exported = new LinkedList<String>();
        // Each pass writes every pending tokenizer whose parent is not pending and removes it from
        // the list. For example, with pending [B, A] where A is B's parent, the first pass writes
        // A and the second writes B. A parent that was not selected does not hold its child back,
        // and a name with no tokenizer in memory is dropped without being written.
        LinkedList<String> pending = new LinkedList<String>(tokenizerNames);
        // a tokenizer goes after its parent, so that importing it finds the parent
        while (pending.size() > 0) {
            boolean moved = false;
            for (java.util.Iterator<String> it = pending.iterator(); it.hasNext();) {
                String name = it.next();
                Tokenizer t = Memory.getMemory().getTokenizer(name);
                // A primitive tokenizer counts as having no parent.
                Tokenizer parent = (t == null || t.isPrimitive()) ? null : t.getParent();
                if (parent == null || !pending.contains(parent.getName())) {
                    if (t != null) {
                        toks.appendChild(TokenizerIO.convertTokenizerToDom(doc, t));
                        exported.add(name);
                        result.append("Tokenizer - ").append(name).append('\n');
                    }
                    it.remove();
                    moved = true;
                }
            }
            // A pass that removes nothing ends the loop, and any names still pending are left out
            // of the file.
            if (!moved)
                break;
        }

        StringBuffer warnings = new StringBuffer();
        for (String name : dtdNames) {
            DTDInfo info = Memory.getMemory().getDTDInfo(name);
            if (info == null)
                continue;
            // Only the tokenizers that were actually written are passed on. Warnings gathered here
            // are added to the report at its end.
            Element dtdEl = DTDIOManager.createDTDDOM(info, null, exported, warnings);
            root.appendChild(Loader.adoptSubtree(doc, dtdEl));
            result.append("DTD - ").append(name).append('\n');
        }

        // A filters element is added only when at least one filter was chosen.
        if (filterNames.size() > 0) {
            ClarkFilterIO filterIO = new ClarkFilterIO(null);
            Element filtersEl = filterIO.createFiltersDOM(new LinkedList<String>(filterNames));
            root.appendChild(Loader.adoptSubtree(doc, filtersEl));
            result.append(filterIO.getResultMessage());
        }
        if (warnings.length() > 0)
            result.append("\nWarnings:").append(warnings);
        return doc;
    }
}
