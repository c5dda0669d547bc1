/*
 * A modal dialog that lists the saved queries of one tool across every corpus and applies the
 * chosen one. getQueries gathers unique "[corpus]name" strings from each corpus's query folder for
 * the tool. A double click and the Apply button both go through actionPerformed. For the grammar
 * and sort tools it closes and opens that tool's dialog with queryFromMultiTool set to the chosen
 * name. For any other tool it loads the query document and runs UniversalProcessor on it, showing
 * the dialog again with an error message if that throws.
 */
package clark.multiApply;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.sort.SortDialog;
import clark.tfsa.TFSAQueryDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Apply Query of the tree menu: lists the saved queries of a tool ("[corpus]name", from the tool's
 * query folder of every corpus) and applies the chosen one to the nodes selected in the tree.
 * The grammar and sort tools apply through their own dialogs, which open with the query loaded.
 */
public class QueryChooser extends JDialog implements ActionListener {

    private String toolName;
    private int toolID;
    private JList list;

    public QueryChooser(String toolName) {
        super(ClarkEditor.clarkFrame, "Apply " + toolName + " Query", true);
        this.toolName = toolName;
        // -1 for an unknown name; such an id is neither grammar nor sort, so it takes the
        // UniversalProcessor path.
        this.toolID = SIProvider.getToolID(toolName);

        // The list is filled once, at construction; queries saved while the dialog is open do not
        // appear.
        list = new JList(getQueries(toolName).toArray());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click sends a synthetic "Apply" command, so it follows exactly the same
                // path as the button.
                if (e.getClickCount() == 2)
                    actionPerformed(new ActionEvent(list, 0, "Apply"));
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(350, 250));

        JPanel buttons = new JPanel();
        JButton apply = new JButton("Apply");
        apply.addActionListener(this);
        // With no saved queries, Apply stays disabled and only Cancel can close the dialog.
        apply.setEnabled(list.getModel().getSize() > 0);
        buttons.add(apply);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        buttons.add(cancel);

        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(apply);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** The saved queries of the tool in all corpora, as "[corpus]name". */
    public static LinkedList<String> getQueries(String toolName) {
        LinkedList<String> result = new LinkedList<String>();
        DocumentManager docManager = DocumentManager.getManager();
        docManager.getIndex();
        LinkedList<String> corpora = docManager.getAllCorpusNames();
        // Without corpus names the result is empty, which leaves Apply disabled.
        if (corpora == null)
            return result;
        for (String corpus : corpora) {
            // The tool's folder in this corpus is the path built by SIProvider.getQueryFolder from
            // the corpus and tool names.
            List<String> queries = docManager.getDocsForGroupRecursive(SIProvider.getQueryFolder(corpus, toolName));
            for (String query : queries) {
                String name = DocumentUtils.unifyCorpusAndDoc(corpus, query);
                // A name already collected is skipped, so the list holds no duplicates.
                if (!result.contains(name))
                    result.add(name);
            }
        }
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        // Any command other than "Cancel" is handled as Apply.
        if (e.getActionCommand().equals("Cancel")) {
            dispose();
            return;
        }
        String chosen = (String) list.getSelectedValue();
        // Nothing selected: the dialog stays open and nothing happens.
        if (chosen == null)
            return;
        if (toolID == MDefs.DIALOG_GRAMMAR || toolID == MDefs.DIALOG_SORT) {
            dispose();
            AbstractMultiApply tool = (toolID == MDefs.DIALOG_GRAMMAR) ? new TFSAQueryDialog() : new SortDialog();
            // The tool dialog receives the "[corpus]name" string unsplit.
            tool.queryFromMultiTool = chosen;
            tool.setVisible(true);
            return;
        }
        try {
            // Splits "[corpus]name" back into the corpus and the query name for
            // loadDocByDescription.
            String[] corpusAndQuery = DocumentUtils.splitCorpusAndDoc(chosen);
            DOMInfo query = DocumentManager.getManager().loadDocByDescription(corpusAndQuery[0], corpusAndQuery[1]);
            // Hidden rather than disposed so the catch block below can show it again.
            setVisible(false);
            new UniversalProcessor(toolID, query.root).apply(this);
        } catch (Exception exc) {
            JOptionPane.showMessageDialog(this, "The " + toolName + " query could not be applied:\n"
                    + exc.getMessage(), "Apply Query", JOptionPane.ERROR_MESSAGE);
            // Shown again after the error so the user can choose another query or cancel.
            setVisible(true);
        }
    }
}
