/*
 * Builds the Sort tool's dialog panel and turns its state to and from a "sortquery" DOM document.
 * The panel holds three parts: an XPath field that selects the elements to sort, a DTD/Advanced
 * radio pair, and a table of sort keys backed by KeyTableManager. initSpecificPanel creates the
 * context field, the key manager and the table, and the other methods use these fields, so it must
 * run first. generateQuery writes the mode, the XPath and the keys; setQuery reads them back and
 * returns warnings for keys it could not read. Whether the dialog counts as edited depends on the
 * key manager's flag and on the context text saved in lastString.
 */
package clark.sort;

import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.KeyLoader;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The gui dialog for Sort tool.
 */
public class SortDialog extends AbstractMultiApply {
    private KeyTable table;
    /**
     * Context text at the last point the dialog was marked unmodified; isContentModified compares
     * the live text against it.
     */
    private String lastString;
    private KeyTableManager keys;
    private boolean mode = true;//true means Advanced mode;
    private ClarkComboBox context;
    /**
     * When true, the context field is disabled and fixed to "self::*", both when the panel is
     * built and after each setQuery.
     */
    private boolean advanced;


    public SortDialog() {
        super("Sort nodes");
        mode = true;
        lastString = "";
    }


    /**
     * May run before initSpecificPanel, when context is still null; the panel then applies the
     * flag when it is built. Setting lastString to "self::*" makes that forced text count as
     * unmodified.
     */
    public void setAdvanced(boolean val) {
        advanced = val;
        if (context != null)
            context.setEnabled(val);
        lastString = "self::*";
    }

    public Document generateQuery() {
        Document doc = DOMFactory.getEmptyDocument(null);

        Element rq = doc.createElement("sortquery");
        // Uses the same tool id, 17, that getToolID returns.
        String processorName = SIProvider.getDefaultToolName(17);
        rq.setAttribute("toolName", processorName);
        doc.appendChild(rq);

        rq.setAttribute("type", mode ? "Advanced" : "DTD");

        String xpathN = context.getText().trim();

        // A blank context writes no xpath element, so setQuery leaves the field empty for that
        // query.
        if (xpathN.length() != 0) {
            Element xpath = doc.createElement("xpath");
            rq.appendChild(xpath);
            xpath.appendChild(doc.createTextNode(xpathN));
        }

        LinkedList keysl = keys.getKeys();

        Element xpath = doc.createElement("keys");
        for (int i = 0; i < keysl.size(); i++)
            xpath.appendChild(KeyLoader.writeKey((ClarkKey) keysl.get(i), doc));
        // An empty key list writes no keys element; reading such a query back restores the
        // starting keys.
        if (xpath.hasChildNodes())
            rq.appendChild(xpath);

        return doc;
    }


    public String setQuery(Document doc) {
        String warning = "";
        // Cleared first so that a query with no xpath element leaves the field blank instead of
        // keeping old text.
        context.setText("");

        Element rq = doc.getDocumentElement();

        LinkedList ret = MainXPath.processXPath("xpath/text()", rq);
        if (ret.size() != 0) {
            context.setText(((Text) ret.getFirst()).getData().trim());
        }

        // Only the exact value "DTD" selects DTD mode; any other value gives Advanced, and so does
        // a missing attribute, because DOM getAttribute returns "" then.
        mode = !rq.getAttribute("type").equals("DTD");
        keys.setMode(mode);
        setTableType(mode);

        LinkedList keysl = MainXPath.processXPath("keys/key", rq);
        LinkedList tmp = new LinkedList();
        for (int i = 0; i < keysl.size(); i++) {
            StringBuffer str = new StringBuffer();
            Element key = (Element) keysl.get(i);
            try {
                // If readKey throws, the key is skipped and the stack trace is printed. Problems
                // it reports through str add a warning, numbered from 1, so a bad second key gives
                // "number 2".
                tmp.add(KeyLoader.readKey(key, (byte) 0, str, false));
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
            if (str.length() > 0)
                warning += "<!> Error in Sort Key with number " + (i + 1) + " :\n   " + str + "!\n";
        }

        // Falls back to the starting keys when no key could be read, including when the query has
        // none.
        if (tmp.size() == 0) {
            keys.resetKeysByStart();
        } else {
            keys.resetKeys();
            keys.setDataFire(tmp);
        }

        // Advanced mode overrides any context that was loaded from the query.
        if (advanced)
            context.setText("self::*");

        // Makes the state just loaded the baseline, so a freshly loaded query is not reported as
        // modified.
        setContentModified(false);
        return warning;
    }

    public String getApproveButtonText() {
        return "Sort";
    }


    public void resetDialog() {
        context.setText("");
        mode = true;
        keys.setMode(true);
        setTableType(true);
        keys.resetKeysByStart();
        keys.setModified(false);
        lastString = "";
    }


    public boolean isContentModified() {
        // True if the key table changed or the context text differs from the saved baseline.
        return keys.getModified() || !lastString.equals(context.getText());
    }

    public void setContentModified(boolean val) {
        keys.setModified(val);
        // Only clearing the flag saves the baseline; setting it to true leaves lastString as it
        // was.
        if (val == false)
            lastString = context.getText();
    }


    public JPanel initSpecificPanel() {


        JPanel setBot = new JPanel();
        BoxLayout layout = new BoxLayout(setBot, BoxLayout.Y_AXIS);
        setBot.setLayout(layout);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        context = new ClarkComboBox();
        context.setPreferredSize(new Dimension(300, 20));
        buttons.add(new JLabel("Select Elements :"));
        buttons.add(context);
        buttons.add(new JLabel("(XPath Expression)"));


        // Applies an advanced flag that was set before the field existed.
        if (advanced) {
            context.setEnabled(false);
            context.setText("self::*");
        }

        setBot.add(buttons);

        buttons = new JPanel();
        ButtonGroup sortGroup = new ButtonGroup();
        buttons.add(new JLabel("Sort Type :"));

        JRadioButton[] sortButtons = new JRadioButton[2];
        sortButtons[0] = new JRadioButton("DTD", false);
        sortButtons[0].setActionCommand("DTD");
        sortButtons[0].addActionListener(this);
        buttons.add(sortButtons[0]);

        sortButtons[1] = new JRadioButton("Advanced", true);
        sortButtons[1].setActionCommand("Advanced");
        sortButtons[1].addActionListener(this);
        buttons.add(sortButtons[1]);

        sortGroup.add(sortButtons[0]);
        sortGroup.add(sortButtons[1]);

        setBot.add(buttons);

        keys = new KeyTableManager(mode, (byte) 0);
        table = new KeyTable(keys);
        // Has to come after the table is created, because it sets that table's column editors and
        // widths.
        setTableType(true);
        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(600, 100));
        setBot.add(scroller);

        return setBot;
    }


    public void eventPerformed(ActionEvent e) {

        // Any cell edit still in progress is written to the model before the mode changes, because
        // setTableType installs new editors. The edit is then cancelled so the editor drops its
        // copy.
        if (table != null) {
            int row = table.getEditingRow();
            int col = table.getEditingColumn();

            // -1 means no cell is being edited.
            if ((row != -1) && (col != -1) && (table.getCellEditor(row, col) != null)) {
                Object ob = (table.getCellEditor(row, col)).getCellEditorValue();
                table.getModel().setValueAt(ob, row, col);
                table.getCellEditor(row, col).cancelCellEditing();
            }
        }

        // Other action commands only commit the pending edit.
        if ((e.getActionCommand()).equals("Advanced")) {
            mode = true;
            keys.setMode(true);
            setTableType(mode);
            return;
        }
        if ((e.getActionCommand()).equals("DTD")) {
            mode = false;
            keys.setMode(false);
            setTableType(mode);
            return;
        }

    }


    public int getToolID() {
        return 17;
    }


    /**
     * Builds new editor combo boxes on each call and reads the tokenizer names from Memory again,
     * so tokenizers added since the last call show up after the next mode switch. Columns 0–4 get
     * the same setup in both modes; the type flag only changes column 0's width and whether
     * columns 5 and 6 are configured.
     */
    public void setTableType(boolean type) {

        JComboBox selector = new JComboBox();
        selector.addItem("[NoTokenizer]");
        for (String key : Memory.getMemory().getTokenizersNames())
            selector.addItem(key);
        JComboBox obox = new JComboBox();
        obox.addItem("Asc");
        obox.addItem("Desc");

        table.getColumnModel().getColumn(1).setPreferredWidth(55);
        table.getColumnModel().getColumn(2).setPreferredWidth(55);
        table.getColumnModel().getColumn(3).setPreferredWidth(55);
        table.getColumnModel().getColumn(4).setPreferredWidth(60);

        // Column 0 holds the key's XPath expression: its editor is XPath-aware and starts on a
        // single click.
        ClarkTextField cellEditor = ClarkTextField.createTableField();
        cellEditor.enableXPathAware(true);
        table.getColumnModel().getColumn(0).setCellEditor(
                new DefaultCellEditor(cellEditor));

        ((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor())
                .setClickCountToStart(1);

        table.getColumnModel().getColumn(1).setCellEditor(
                new DefaultCellEditor(obox));


        table.setFont(SysInfo.getInstance().getTableViewFont());
        table.getTableHeader().setReorderingAllowed(false);
        table.setRowHeight(22);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setIntercellSpacing(new Dimension(4, 2));


        // Advanced mode sizes columns 5 and 6 and gives column 6 the tokenizer selector, whose
        // first entry is "[NoTokenizer]". DTD mode only widens column 0 to 360.
        if (type == true) {
            table.getColumnModel().getColumn(0).setPreferredWidth(170);
            table.getColumnModel().getColumn(5).setPreferredWidth(70);
            table.getColumnModel().getColumn(6).setPreferredWidth(125);

            table.getColumnModel().getColumn(6).setCellEditor(
                    new DefaultCellEditor(selector));
        } else
            table.getColumnModel().getColumn(0).setPreferredWidth(360);
    }

}
