/*
 * Modal dialog that shows how one DOM node is split into words, together with a path expression
 * locating the node. The constructor computes the path and fills the text area using default
 * settings and the current document's DTD name. setVisible builds the widgets at show time. Radio
 * buttons switch between DTD mode, which shows the tokenizer for the node's element, and Query
 * mode, where a chosen stored query's settings replace the defaults. actionPerformed, updateMode
 * and updateInfo share dtdMode and selectedQuery to keep the labels and text in step.
 */
package clark.statistics;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.fa.execute.AbstractWord;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.tfsa.PrepareWord;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TFSAIO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class NodeInfo extends JDialog implements ActionListener {
    private JTextArea area;
    private String xpathExpr;
    private String dtdName;
    private Node nod;

    private JLabel queryHeader,queryMonitor;
    private JButton queryButton;
    private JLabel dtdHeader, tokeLabel;

    /**
     * This is the last query that loaded without error, and it stays null until one does.
     * Switching back to Query mode shows it again.
     */
    private String selectedQuery = null;
    private boolean dtdMode = true;
    

    public NodeInfo(Node nod_) {
        super(ClarkEditor.clarkFrame,"Node Information" , true);
        nod = nod_;
        xpathExpr = evalXPathExpr(nod);

        // The DTD name comes from whichever document Memory holds as current when the dialog is
        // built.
        dtdName = Memory.getMemory().getDocumentDTDName(Memory.getMemory().getCurrent());

        area = new JTextArea();
        // A fresh SettingsInfo supplies the default settings for the first word list.
        area.setText(initValue(nod, new SettingsInfo()));
        area.setCaretPosition(0);

        area.setFont(SysInfo.getInstance().getTextWindowFont());

        // The top edge is placed 250 pixels above the middle of the screen, and the left edge 100
        // pixels in.
        setLocation(new Point(100, Toolkit.getDefaultToolkit().getScreenSize().height/2 - 250));
    }

    /**
     * The commands match the button labels because Swing buttons use their text as the default
     * action command.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals("Query")) {
            dtdMode = false;
            updateMode();
            // Returning to Query mode reuses the last loaded query. If none has loaded yet,
            // updateInfo shows a prompt instead.
            updateInfo(selectedQuery);
        }
        else if (event.getActionCommand().equals("DTD")) {
            dtdMode = true;
            updateMode();
            updateInfo(null);
        }
        else if (event.getActionCommand().equals("Select")) {
            QueryManagerDialog fileManager = new QueryManagerDialog(6, 5);
            fileManager.setVisible(true);
            fileManager.setChosenEntries(true);
            // A null result means nothing was chosen, and the dialog is left unchanged. Otherwise
            // only the first chosen corpus and entry are used.
            if (fileManager.getChosenDocs() == null) return;
            String corpusName = fileManager.getChosenCorpuses()[0];
            String queryName = fileManager.getChosenDocs()[0];
            
            String corpusAndQueryName = DocumentUtils.unifyCorpusAndDoc(corpusName,queryName);

	    updateInfo(corpusAndQueryName);
            fileManager.setChosenDocs(null);
        }
    }

    private String initValue(Node node, SettingsInfo info) {
        // The tokenizer and filter are looked up by the names held in the settings. Each resulting
        // word's description goes on its own line.
        AbstractWord[] word = PrepareWord.prepareWord(dtdName, node, Memory.getMemory().getTokenizer(info.getTokenizer()), Memory.getMemory().getFilter(info.getFilter()), info.isNormalizing(), info.getCompiledEFData());
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < word.length; i++) buff.append(word[i].getDescription()+"\n");
        return buff.toString();
    }

    /**
     * The widgets that updateMode and updateInfo touch are created only here, so the dialog must
     * be shown before any mode change. Since the dialog is modal, super.setVisible(true) blocks
     * until it closes.
     */
    public void setVisible(boolean visible) {
        if (!visible) {
            super.setVisible(false);
            return;
        }
        getContentPane().setLayout( new BorderLayout() );

        JScrollPane scrol = new JScrollPane(area);
        scrol.setPreferredSize( new Dimension(400,200) );

        JPanel dpanel = new JPanel();
        dpanel.add(new JLabel("Path: "));
        ClarkTextField xpath = new ClarkTextField(xpathExpr+"  ");
        xpath.enableXPathAware(true);
        xpath.setEditable(false);
        dpanel.add(xpath);

        JPanel cpanel = new JPanel( new FlowLayout (FlowLayout.LEFT) );
        cpanel.add(new JLabel("Mode: "));

        ButtonGroup bg = new ButtonGroup();

        // DTD starts selected, which matches the initial dtdMode of true.
        JRadioButton dtdRadBut = new JRadioButton("DTD", true);
        dtdRadBut.addActionListener(this);
        bg.add(dtdRadBut);
        cpanel.add(dtdRadBut);

        JRadioButton qRadBut = new JRadioButton("Query", false);
        qRadBut.addActionListener(this);
        bg.add(qRadBut);
        cpanel.add(qRadBut);

        cpanel.add(new JLabel("  "));

        queryHeader = new JLabel("Query: ");
        queryHeader.setVisible(false);
        cpanel.add(queryHeader);

        queryMonitor = new JLabel("  - select -  ");
        queryMonitor.setForeground( Color.blue );
        queryMonitor.setVisible(false);
        cpanel.add(queryMonitor);

        queryButton = new JButton("Select");
        queryButton.addActionListener(this);
        queryButton.setVisible(false);
        cpanel.add(queryButton);

        dtdHeader = new JLabel("Tokenizer: ");
        cpanel.add(dtdHeader);
        // A text node is looked up by its parent's name, because its own node name is "#text". Any
        // other node is looked up by its own name.
        tokeLabel = new JLabel(nod.getNodeType() == Node.TEXT_NODE ? Memory.getMemory().getDTDTokenizerForElement(dtdName, nod.getParentNode().getNodeName()).getName() : Memory.getMemory().getDTDTokenizerForElement(dtdName, nod.getNodeName()).getName());
        tokeLabel.setForeground(Color.blue);
        cpanel.add(tokeLabel);

        getContentPane().add("North", cpanel);
        getContentPane().add("Center", scrol);
        getContentPane().add("South", dpanel);
        pack();
        super.setVisible(true);
    }

    /**
     * Builds the same path as evalXPathExpr, but with '_' in place of every '/'. For example,
     * "/b[2]/text()[1]" becomes "_b[2]_text()[1]".
     */
    public static String evalXPathExprNew(Node nod) {
        StringBuffer str = new StringBuffer(20);
        switch (nod.getNodeType()) {
            case Node.ATTRIBUTE_NODE : {
                str.append("_@").append(nod.getNodeName());
                nod = ((Attr)nod).getOwnerElement();
                break;
            }
            case Node.TEXT_NODE : {
                str.append("_text()[").append(childNum(nod)).append(']');
                nod = nod.getParentNode();
                break;
            }
            case Node.COMMENT_NODE : {
                str.append("_comment()[").append(childNum(nod)).append(']');
                nod = nod.getParentNode();
                break;
            }
        }
        while (nod.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
            String name = nod.getNodeName();
            StringBuffer buff = new StringBuffer(name.length()+5);
            buff.append('_').append(name).append('[').append(childNum(nod)).append(']');
            str.insert(0,buff.toString());
            nod = nod.getParentNode();
        }
        if (str.length() == 0) return "self::*";
        return str.toString();
    }
    
    /**
     * Builds a path from the node up to, but not including, the root element. Take
     * <a><b/><b>x</b></a> with the text x: the switch writes "/text()[1]", the loop adds "/b[2]",
     * and it stops at a because a's parent is the document. The result is "/b[2]/text()[1]". The
     * root element alone yields "self::*". Node types other than the three below start the path
     * from the node itself.
     */
    public static String evalXPathExpr(Node nod) {
        StringBuffer str = new StringBuffer(20);
        switch (nod.getNodeType()) {
            case Node.ATTRIBUTE_NODE : {
                str.append("/@").append(nod.getNodeName());
                nod = ((Attr)nod).getOwnerElement();
                break;
            }
            case Node.TEXT_NODE : {
                str.append("/text()[").append(childNum(nod)).append(']');
                nod = nod.getParentNode();
                break;
            }
            case Node.COMMENT_NODE : {
                str.append("/comment()[").append(childNum(nod)).append(']');
                nod = nod.getParentNode();
                break;
            }
        }
        while (nod.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
            String name = nod.getNodeName();
            StringBuffer buff = new StringBuffer(name.length()+5);
            buff.append('/').append(name).append('[').append(childNum(nod)).append(']');
            str.insert(0,buff.toString());
            nod = nod.getParentNode();
        }
        if (str.length() == 0) return "self::*";
        return str.toString();
    }

    /**
     * Returns the node's 1-based position among earlier siblings with the same node name. For
     * siblings b, c, b the last one gets 2. All text nodes share the name "#text", so they are
     * counted among themselves.
     */
    private static int childNum(Node nod) {
        int i = 1;
        String name = nod.getNodeName();
        for (Node left = nod.getPreviousSibling(); left != null; left = left.getPreviousSibling()) {
            if (left.getNodeName().equals(name)) i++;
        }
        return i;
    }

    /**
     * Query mode shows the query label, monitor and Select button. DTD mode shows only the
     * tokenizer label.
     */
    private void updateMode() {
        queryHeader.setVisible(!dtdMode);
        queryMonitor.setVisible(!dtdMode);
        queryButton.setVisible(!dtdMode);

        dtdHeader.setVisible(dtdMode);
        tokeLabel.setVisible(dtdMode);
    }

    /**
     * DTD mode goes straight to redrawing with default settings. In Query mode the stored query is
     * loaded, read into the settings and validated. If that fails, an error message is shown and
     * the text and selectedQuery are left as they were.
     */
    private void updateInfo(String corpusAndNewQuery) {
        SettingsInfo info = new SettingsInfo();
        if (!dtdMode) {
            if (corpusAndNewQuery == null) {
                area.setText(" - select a grammar query - ");
                area.setCaretPosition(0);
                return;
            }
            try {
            String[] corpusAndQuery = DocumentUtils.splitCorpusAndDoc(corpusAndNewQuery);
            DOMInfo domInfo = DocumentManager.getManager().loadDocByDescription(corpusAndQuery[0], corpusAndQuery[1]);

                TFSAIO.readQueryFromDom(domInfo.root.getDocumentElement(),info,false);
                info.validateDataSimple();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,"Error loading query "+corpusAndNewQuery+" !\n"+e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The monitor and selectedQuery change only after the query has loaded and validated.
            queryMonitor.setText(corpusAndNewQuery);
            selectedQuery = corpusAndNewQuery;
        }
        area.setText(initValue(nod, info));
        area.setCaretPosition(0);
    }
    
}
