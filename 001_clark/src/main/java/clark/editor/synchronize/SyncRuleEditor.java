/*
 * Builds a SyncRule from a restriction, a pattern and a reference document in a modal dialog. The
 * constructor fills an editable combo box with the corpus-and-description name of each document
 * loaded in Memory, then either pre-fills the fields from a given rule or defaults the
 * restriction. On OK, actionPerformed checks that the trimmed inputs are non-empty, creates a new
 * SyncRule and stores it in result before disposing. On Cancel it clears result. Because the
 * dialog is modal, the caller reads getResultRule after the dialog closes.
 */
package clark.editor.synchronize;

import clark.editor.ClarkTextField;
import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog that edits the restriction, the pattern and the reference document of a sync rule
 * (see SyncRule). The reference document is chosen among the loaded documents or typed as
 * "[corpus]name".
 */
public class SyncRuleEditor extends JDialog implements ActionListener
    {
    private String name;
    private ClarkTextField restriction;
    private ClarkTextField pattern;
    private JComboBox refDoc;
    /**
     * Stays null unless OK succeeds, so closing the window also yields null.
     */
    private SyncRule result = null;

    /** edits a new rule */
    public SyncRuleEditor(JDialog owner, String name)
        {
        this(owner, null, name);
        }

    /** edits a copy of the rule; the rule itself stays unchanged */
    public SyncRuleEditor(JDialog owner, SyncRule rule, String name)
        {
        super(owner, "Sync Rule: " + name, true);
        this.name = name;
        restriction = new ClarkTextField(30);
        pattern = new ClarkTextField(30);
        refDoc = new JComboBox();
        // Editable so that a reference document that is not loaded can be typed by hand; the
        // selected item is then the typed String.
        refDoc.setEditable(true);
        Enumeration en = Memory.getMemory().getDocumentKeys();
        while (en.hasMoreElements())
            {
            // Document keys are Long ids; each combo item is the unified corpus-and-description
            // string built from that id.
            Long doc = (Long) en.nextElement();
            refDoc.addItem(DocumentUtils.unifyCorpusAndDoc(
                Memory.getMemory().getDocumentCorpusName(doc),
                Memory.getMemory().getDocumentDescription(doc)));
            }
        if (rule != null)
            {
            restriction.setText(rule.getRestriction());
            pattern.setText(rule.getPattern());
            // On an editable combo box this shows the rule's value even when no listed item equals
            // it.
            refDoc.setSelectedItem(rule.getCorpusAndRefDoc());
            }
        else
            restriction.setText("self::*");

        JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
        fields.setBorder(BorderFactory.createTitledBorder(
            "The pattern is evaluated on the reference document; {xpath} takes a value of the selected node"));
        fields.add(new JLabel("Restriction (XPath on the selected node):"));
        fields.add(restriction);
        fields.add(new JLabel("Pattern (XPath on the reference document):"));
        fields.add(pattern);
        fields.add(new JLabel("Reference document:"));
        fields.add(refDoc);

        JPanel buttons = new JPanel();
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        buttons.add(ok);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        buttons.add(cancel);
        getRootPane().setDefaultButton(ok);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
        }

    /** the edited rule, null when the dialog was cancelled */
    public SyncRule getResultRule()
        {
        return result;
        }

    public void actionPerformed(ActionEvent e)
        {
        // No action commands are set, so the commands are the button labels.
        if (e.getActionCommand().equals("Cancel"))
            {
            result = null;
            dispose();
            return;
            }
        if (e.getActionCommand().equals("OK"))
            {
            Object doc = refDoc.getSelectedItem();
            // Null when nothing was selected or typed; a blank entry trims to "" and fails the
            // check below.
            String docName = (doc == null) ? "" : doc.toString().trim();
            String restr = restriction.getText().trim();
            String patt = pattern.getText().trim();
            // Any blank field keeps the dialog open with result unchanged.
            if (restr.length() == 0 || patt.length() == 0 || docName.length() == 0)
                {
                JOptionPane.showMessageDialog(this, "Please fill in the restriction, the pattern and the document!");
                return;
                }
            try
                {
                // The constructor takes the pattern before the restriction. If it throws, the
                // message is shown and the dialog stays open.
                result = new SyncRule(name, patt, restr, docName);
                }
            catch (Exception ex)
                {
                JOptionPane.showMessageDialog(this, "Invalid rule: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
                return;
                }
            dispose();
            }
        }
    }
