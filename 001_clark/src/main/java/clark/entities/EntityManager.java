/*
 * Builds the options panel for converting between ISO 8879 character entities and characters, and
 * turns its state into a query document and back. The user picks an optional XPath filter, a list
 * of entity filter names and a direction. generateQuery writes them as an EntityConverterQuery
 * element that EntityProcessor.parseDOM reads with the same element names and dir encoding, and
 * setQuery fills the controls from such a document. importFilter parses a filter's .ent resource
 * into rows of entity, value and character, used for the preview table and by EntityProcessor to
 * build its conversion table.
 */
package clark.entities;

import clark.common.ClarkComboBox;
import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.info.SysInfo;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EntityManager extends AbstractMultiApply {
    /**
     * Every filter name the Add dialog can offer; importFilter looks each one up as
     * resources/ent/<name>.ent.
     */
    private String[] allFilters = {"iso-amsa", "iso-amsb", "iso-amsc", "iso-amsn", "iso-amso", "iso-amsr", "iso-box", "iso-cyr1", "iso-cyr2"
                                   , "iso-dia", "iso-grk1", "iso-grk2", "iso-grk3", "iso-grk4", "iso-lat1", "iso-lat2", "iso-num", "iso-pub", "iso-tech"};
    private ClarkComboBox xpath;
    private JCheckBox useXPathFiltering;
    private JList filtersList;
    private JRadioButton e2chB;
    private JRadioButton ch2eB;

    /**
     * Active filter names in list order; generateQuery writes one filter element per entry.
     */
    private Vector filters;

    /**
     * Set by filter, checkbox and direction changes; XPath text edits are tracked by comparing
     * against oldXPath instead.
     */
    private boolean modif = false;
    private String oldXPath = "";
    private short dir = EntityProcessor.ENTITY_TO_CHAR;

    public boolean isContentModified() {
        // Modified when the trimmed XPath text differs from the baseline, or when the flag is set;
        // adding and then removing the same filter still leaves the flag set.
        return !xpath.getText().trim().equals(oldXPath) || modif;
    }

    public void setContentModified(boolean stat) {
        modif = stat;
        // Clearing the flag also takes the current XPath text as the new baseline, so an untouched
        // field reads as unmodified afterwards.
        if (stat == false)
            oldXPath = xpath.getText().trim();
    }

    public void resetDialog() {
        xpath.setText("");
        oldXPath = "";
        modif = false;
        filters.clear();
    }

    public EntityManager() {
        super("Entity Conversion (ISO 8879)");
        filters = new Vector();
    }

    public Document generateQuery() {
        Document doc = DOMFactory.getEmptyDocument(null);
        Element root;
        Element e;
        root = doc.createElement("EntityConverterQuery");
        String processorName = SIProvider.getDefaultToolName(3);
        root.setAttribute("toolName", processorName);
        doc.appendChild(root);

        // Written as the short's number, "0" for entity-to-character or "1" for
        // character-to-entity; readers treat only "1" as character-to-entity.
        root.setAttribute("dir", "" + dir);

        // The XPath element is written only while filtering is enabled, so text left in a disabled
        // field is dropped from the query.
        if (useXPathFiltering.isSelected()) {
            e = doc.createElement("xpath");
            e.appendChild(doc.createTextNode(xpath.getText()));
            root.appendChild(e);
        }

        for (int i = 0; i < filters.size(); i++) {
            e = doc.createElement("filter");
            e.appendChild(doc.createTextNode(filters.get(i).toString()));
            root.appendChild(e);
        }

        return doc;
    }

    /**
     * The same tool number 3 passed to getDefaultToolName when the query is built.
     */
    public int getToolID() { return 3; }

    public String setQuery(Document query) {
        Element root = query.getDocumentElement();
        LinkedList ll = MainXPath.processXPath("/xpath/text()", root);
        xpath.setText(ll.size() > 0 ? ll.getFirst().toString() : "");
        dir = root.getAttribute("dir").equals("1") ? EntityProcessor.CHAR_TO_ENTITY : EntityProcessor.ENTITY_TO_CHAR;
        // Resolved from the root element, so it finds the xpath child written by generateQuery;
        // its presence alone switches filtering on, and the text found here replaces whatever was
        // set above.
        ll = MainXPath.processXPath("xpath/text()", root);
        if (ll.size() > 0) {
            xpath.setText(ll.get(0).toString());
            xpath.setEnabled(true);
            useXPathFiltering.setSelected(true);
        } else {
            xpath.setText("");
            xpath.setEnabled(false);
            useXPathFiltering.setSelected(false);
        }

        filters.clear();
        LinkedList fils = MainXPath.processXPath("filter/text()", root);
        ListIterator it = fils.listIterator();
        while(it.hasNext())
            filters.add(it.next().toString());
        filtersList.setListData(filters);

        e2chB.setSelected(dir == EntityProcessor.ENTITY_TO_CHAR);
        ch2eB.setSelected(dir == EntityProcessor.CHAR_TO_ENTITY);

        // Loading a query counts as the new unmodified state.
        setContentModified(false);
        return "";
    }

    public String getApproveButtonText() { return "Convert"; }

    public JPanel initSpecificPanel() {
        JPanel result = new JPanel(new BorderLayout());

        JPanel bottomPan = new JPanel();
        bottomPan.setBorder(BorderFactory.createTitledBorder("XPath Filtering"));
        useXPathFiltering = new JCheckBox("Enable Filtering", false);
        // The checkbox, buttons and radio buttons all register this object; eventPerformed
        // compares action commands, which default to each control's text, so labels and the
        // strings there must stay equal.
        useXPathFiltering.addActionListener(this);
        bottomPan.add(useXPathFiltering);
        xpath = new ClarkComboBox();
        xpath.setPreferredSize(new Dimension(300, 22));
        xpath.setEnabled(false);
        bottomPan.add(xpath);
        result.add(bottomPan, BorderLayout.NORTH);


        JPanel filterPanel = new JPanel(new BorderLayout());

        JPanel filterSubPanel = new JPanel(new GridLayout(3, 1, 2, 2));
        filtersList = new JList();
        filtersList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane filterContainer = new JScrollPane(filtersList);
        filterContainer.setPreferredSize(new Dimension(100, 100));
        filterPanel.add(filterContainer, BorderLayout.CENTER);

        JButton addButton = new JButton("Add Filter");
        addButton.addActionListener(this);
        JButton removeButton = new JButton("Remove Filter");
        removeButton.addActionListener(this);
        JButton viewButton = new JButton("View Filter");
        viewButton.addActionListener(this);

        filterSubPanel.add(addButton);
        filterSubPanel.add(removeButton);
        filterSubPanel.add(viewButton);
        filterSubPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 0));
        // Wrapping the three-button grid in a plain panel keeps the buttons at their preferred
        // size instead of stretching them to the height of the east region.
        JPanel buffer = new JPanel();
        buffer.add(filterSubPanel);

        filterPanel.add(buffer, BorderLayout.EAST);

        result.add(filterPanel, BorderLayout.CENTER);

        JPanel dirsPan = new JPanel();
        ButtonGroup bg = new ButtonGroup();
        e2chB = new JRadioButton("Entity to Character", true);
        e2chB.addActionListener(this);
        bg.add(e2chB);
        dirsPan.add(e2chB);
        ch2eB = new JRadioButton("Character to Entity", false);
        ch2eB.addActionListener(this);
        bg.add(ch2eB);
        dirsPan.add(ch2eB);
        result.add(dirsPan, BorderLayout.SOUTH);

        return result;
    }

    public void showFilter(String filterName) {
        // An unreadable or malformed filter gives an empty vector here, so the table opens empty
        // rather than failing.
        Vector content = importFilter(filterName);
        Vector headers = new Vector();
        headers.add("Entity");
        headers.add("Value");
        headers.add("Preview");

        JTable table = new JTable(content, headers);
        table.setFont(SysInfo.getInstance().getTableViewFont());
        table.getTableHeader().setReorderingAllowed(false);
        table.setEnabled(false);
        // Modal, so showFilter returns only after the view is closed.
        final JDialog view = new JDialog(this, filterName, true);
        JScrollPane scroller = new JScrollPane(table);
        view.setFont(SysInfo.getInstance().getTextWindowFont());

        JPanel closePanel = new JPanel();
        JButton closeBut = new JButton("Close");
        closeBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                view.dispose();
            }
        });
        closePanel.add(closeBut);
        view.getContentPane().setLayout(new BorderLayout());
        view.getContentPane().add(scroller, BorderLayout.CENTER);
        view.getContentPane().add(closePanel, BorderLayout.SOUTH);
        view.setSize(new Dimension(300, 400));
        view.setLocationRelativeTo(this);
        view.setVisible(true);

    }

    /**
     * Reads the entity filter file and returns its entries as table rows
     * of entity, value and character; an empty vector on any error.
     */
    public static Vector importFilter(String filterName) {
        String content;
        int next;
        Vector result = new Vector();
        try {
            // The jar loader is tried first; a null result falls back to reading the same relative
            // path from disk, decoded with the platform default charset.
            content = ClarkRuntime.getJarLoader().loadFileContent("resources/ent/" + filterName + ".ent");
            if (content == null) {
                RandomAccessFile inFile = new RandomAccessFile("resources/ent/" + filterName + ".ent", "r");
                byte[] data = new byte[(int)inFile.length()];
                inFile.readFully(data);
                inFile.close();
                content = new String(data);
            }
            int offs =0;
            // Each search starts one past the previous break, and the substring keeps that break
            // at its start, which trim removes along with any carriage return. For "a\nb": offs 0
            // gives "a", then offs 1 finds no further break and gives "b"; offs becomes -1 and the
            // loop ends.
            do {
                next = content.indexOf("\n", offs + 1);
                String line = content.substring(offs, next != -1 ? next : content.length()).trim();
                // Expected form, for example: name = foo "&#x41;". That gives "&foo;" (text
                // between "= " and the next space), "&#x41;", and the character parsed from hex
                // 41, which is 'A'.
                if (line.startsWith("name =")) {
                    Vector tableLine = new Vector();
                    // Plus two skips the equals sign and the space after it; the name ends at the
                    // next space, so a line without one throws and empties the whole result.
                    int index2 = line.indexOf("=") + 2;
                    tableLine.add("&" + line.substring(index2, line.indexOf(' ', index2)) +";");

                    int index3 = line.indexOf('"') + 1;
                    String value = line.substring(index3, line.indexOf('"', index3));
                    tableLine.add(value);
                    // Cuts the three-character prefix and the closing semicolon before the hex
                    // parse.
                    tableLine.add(new Character((char)Integer.parseInt(value.substring(3, value.length() - 1), 16)));
                    result.add(tableLine);
                }
                offs = next;
            } while (next != -1);

        } catch (Exception io) {
            // Any failure, even on a single line, discards rows already read.
            return new Vector();
        }

        return result;
    }

    public Vector getRestFilters() {
        Vector result = new Vector();
        // Matching is by equals on the names, and the result keeps allFilters order.
        for (int i = 0; i < allFilters.length; i++) {
            if (filters.indexOf(allFilters[i]) == -1)
                result.add(allFilters[i]);
        }

        return result;
    }

    public void eventPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("View Filter")) {
            String selection = (String)filtersList.getSelectedValue();
            if (selection == null)
                return;
            showFilter(selection);
        } else if (e.getActionCommand().equals("Add Filter")) {
            AddFilterDialog afd = new AddFilterDialog(this);
            Vector newFilters = afd.showDialog();
            // Null means nothing was left to add, and an empty vector means the dialog was
            // cancelled; either leaves the list and flag untouched.
            if (newFilters != null && newFilters.size() > 0) {
                filters.addAll(newFilters);
                filtersList.setListData(filters);
                modif = true;
            }
        } else if (e.getActionCommand().equals("Remove Filter")) {
           int[] selection = filtersList.getSelectedIndices();
           if (selection == null || selection.length == 0)
               return;

           // Removes from the highest selected index down so earlier removals do not shift later
           // ones: with [a, b, c, d] and indices 1 and 3, removing d then b leaves [a, c], while
           // going upward would remove b and then fail at index 3.
           for(int i = selection.length - 1; i >= 0 ; i--) {
               filters.remove(selection[i]);
           }
           filtersList.setListData(filters);
           modif = true;
        } else if (e.getActionCommand().equals("Enable Filtering")) {
            // The combo follows the checkbox, and generateQuery checks the same checkbox when
            // deciding whether to write the XPath.
            xpath.setEnabled(useXPathFiltering.isSelected());
            modif = true;
        } else if (e.getActionCommand().equals("Entity to Character")) {
            dir = EntityProcessor.ENTITY_TO_CHAR;
            modif = true;
        } else if (e.getActionCommand().equals("Character to Entity")) {
            dir = EntityProcessor.CHAR_TO_ENTITY;
            modif = true;
        }
    }

}
