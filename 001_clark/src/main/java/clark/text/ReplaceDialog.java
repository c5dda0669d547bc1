/*
 * Builds the Text Replace dialog, turns its fields into a "textreplacequery" XML document and
 * loads such a document back into the fields. generateQuery writes the XPath context, search
 * expression, replacement mark-up, mode settings and undo flag, and setQuery reads the same
 * element names back, falling back to defaults for anything absent. The mode field decides which
 * options panel is shown, which settings element is written and which checkbox feeds
 * normalization. The lastString snapshot and the modified flag together back isContentModified.
 * The Select button passes the current values to a selection dialog, and this dialog is hidden
 * until that call returns.
 */
package clark.text;

import clark.choosers.DTDChooser;
import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.memory.Memory;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.sort.AttrSortDialog;
import clark.tfsa.TFSASelectDialog;
import clark.tokenizer.FeatureSelector;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
* A class that implements the GUI used to realize Text Replace
**/
public class ReplaceDialog extends AbstractMultiApply {
    /**
     * Index 0 is "Longest" and index 1 is "Shortest"; index 0 is read as longest match everywhere
     * in this class.
     */
    private JComboBox match;
    private JComboBox
	    tokenizers,
		    filters;
    private JCheckBox
	    normalize,
		    snormalize;
    private ClarkComboBox context;
    private ClarkTextField
	    exprField,
		    replaceField;
    private JComboBox modeb;
    private JButton selectButton;

    private JPanel tokenizer;
    private JPanel simple;
    /**
     * Holds SIMPLE_MODE or TOKENIZER_MODE and decides which settings element generateQuery writes
     * and which checkbox getInfo reads.
     */
    private byte mode;

    /**
     * Snapshot of the XPath, expression and replacement texts, at indexes 0, 1 and 2, used to
     * detect edits in the text fields, which have no MOD listener.
     */
    private String lastString[] = new String[3];
    /**
     * Set by any MOD action from the combos and checkboxes, and cleared after programmatic loads.
     */
    private boolean modified = false;

    private JRadioButton level[];

    public static final byte SIMPLE_MODE = 0;
    public static final byte TOKENIZER_MODE = 1;

    private JCheckBox useUndoCheck;	// check if QUndo should be generated for this tool


    public ReplaceDialog() {
	super("Text Replace");
	mode = TOKENIZER_MODE;
	lastString[0] = "";
	lastString[1] = "";
	lastString[2] = "";
    }

    public Document generateQuery() {
	// Elements are only added for non-blank trimmed values, so a context of "  " writes no xpath
	// element and setQuery later restores it as "".
	Document doc = DOMFactory.getEmptyDocument(null);
	Element rq = doc.createElement("textreplacequery");

	// 16 matches getToolID, so the tool name and the ID refer to the same tool.
	String processorName = SIProvider.getDefaultToolName(16);
	rq.setAttribute("toolName", processorName);

	doc.appendChild(rq);
	String xpathN = context.getText().trim();
	if (xpathN.length() != 0) {
	    Element xpath = doc.createElement("xpath");
	    rq.appendChild(xpath);
	    xpath.appendChild(
		    doc.createTextNode(
			    xpathN));
	}
	String exprN = exprField.getText().trim();
	if (exprN.length() != 0) {
	    Element expr = doc.createElement("replace");
	    rq.appendChild(expr);
	    expr.appendChild(
		    doc.createTextNode(
			    exprN));
	}
	String repN = replaceField.getText().trim();
	if (repN.length() != 0) {
	    Element rep = doc.createElement("with");
	    rq.appendChild(rep);
	    rep.appendChild(
		    doc.createTextNode(
			    repN));
	}
	Element moder = doc.createElement("settings");
	rq.appendChild(moder);

	if (mode == TOKENIZER_MODE) {
	    Element grammar = doc.createElement("regexpr");
	    // Index 0 ("Longest") maps to "longest"; any other selection maps to "shortest", which
	    // setQuery reads back as index 1.
	    grammar.setAttribute("match", (match.getSelectedIndex() == 0) ? "longest" : "shortest");
	    grammar.setAttribute("normalize", (normalize.isSelected()) ? "y" : "n");
	    String tokenizerN = (String) tokenizers.getSelectedItem();
	    // The default tokenizer is left implicit: setQuery falls back to "[DTDTokenizer]" when no
	    // tokenizer element exists, while "[NoTokenizer]" is written out explicitly.
	    if (tokenizerN.length() != 0 && !tokenizerN.equals("[DTDTokenizer]")) {
		Element tokenizer = doc.createElement("tokenizer");
		grammar.appendChild(tokenizer);
		tokenizer.appendChild(
			doc.createTextNode(
				tokenizerN));
	    }
	    String filterN = (String) filters.getSelectedItem();
	    // "[NoFilter]" is likewise omitted, because setQuery defaults to it when no filter element
	    // is present.
	    if (filterN.length() != 0 && !filterN.equals("[NoFilter]")) {
		Element filter = doc.createElement("filter");
		grammar.appendChild(filter);
		filter.appendChild(
			doc.createTextNode(
				filterN));
	    }
	    moder.appendChild(grammar);
	} else {
	    Element grammar = doc.createElement("simple");
	    grammar.setAttribute("match_case", (snormalize.isSelected()) ? "y" : "n");
	    moder.appendChild(grammar);
	}

	rq.setAttribute("undo", (useUndoCheck.isSelected()) ? "y" : "n");
	return doc;
    }

    public String setQuery(Document doc) {
	String warning = "";

	// Both combos are reset to their first entry before loading, so a query without regexpr
	// settings leaves them on the defaults.
	tokenizers.setSelectedIndex(0);
	filters.setSelectedIndex(0);
    // Querry data
	boolean norm = false;
	boolean matchb = true;
	boolean snorm = false;
	String xpath = "";
	String expr = "";
	String with = "";
	String tokenizer = "[DTDTokenizer]";
	String filter = "[NoFilter]";
	byte md = -1;

	Element rq = doc.getDocumentElement();

	LinkedList ret = MainXPath.processXPath("replace/text()", rq);
	if (ret.size() != 0) {
	    expr = ((Text) ret.getFirst()).getData();
	}
	ret = MainXPath.processXPath("xpath/text()", rq);
	if (ret.size() != 0) {
	    xpath = ((Text) ret.getFirst()).getData();
	}
	ret = MainXPath.processXPath("with/text()", rq);
	if (ret.size() != 0) {
	    with = ((Text) ret.getFirst()).getData();
	}
	LinkedList simpleNodes = MainXPath.processXPath("settings/simple", rq);
	// Simple mode is chosen only when exactly one settings/simple element exists; zero or several
	// such elements give tokenizer mode.
	md = (simpleNodes.size() == 1) ? SIMPLE_MODE : TOKENIZER_MODE;

	ret = MainXPath.processXPath("settings/regexpr", rq);

	// Regexpr settings are read only in tokenizer mode; a document with no regexpr element keeps
	// the defaults, which are longest match, no normalization, "[DTDTokenizer]" and "[NoFilter]".
	if (md == TOKENIZER_MODE && ret.size() != 0) {
	/* It was a Regular Expression Query */
	    Element grammar = (Element) ret.getFirst();
	/* Determine the tokenizer selected */
	    ret = MainXPath.processXPath("tokenizer/text()", grammar);
	    if (ret.size() != 0) {
		tokenizer = ((Text) ret.getFirst()).getData().trim();
		// A tokenizer name unknown to Memory becomes "[DTDTokenizer]", and a warning line is added
		// only if the name was something else.
		if (Memory.getMemory().getTokenizer(tokenizer) == null) {
		    if (!tokenizer.equals("[DTDTokenizer]")) {
			warning += "<!> Tokenizer '" + tokenizer + "' was not found in the system and it was replaced " +
				"with '[DTDTokenizer]'.\n";
		    }
		    tokenizer = "[DTDTokenizer]";
		}
	    /* Tokenizer was selected */
	    }
	/* Determine the filter selected */
	    ret = MainXPath.processXPath("filter/text()", grammar);
	    if (ret.size() != 0) {
		filter = ((Text) ret.getFirst()).getData().trim();
		if (Memory.getMemory().getFilter(filter) == null) {
		    if (!filter.equals("[NoFilter]")) {
			warning += "<!> Filter '" + filter + "' was not found in the system and it was replaced " +
				"with '[NoFilter]'.\n";
		    }
		    filter = "";
		}
	    }
	/* Determine the normalization selected */
	    norm = grammar.getAttribute("normalize").trim().equalsIgnoreCase("y");
	    // Any match value other than "longest", ignoring case and spaces, including a missing
	    // attribute, gives shortest match.
	    matchb = grammar.getAttribute("match").trim().equalsIgnoreCase("longest");
	} else if (simpleNodes.size() != 0) {
	/* It was a simple query */
	    Element grammar = (Element) simpleNodes.getFirst();
	    snorm = grammar.getAttribute("match_case").trim().equalsIgnoreCase("y");
	}

	context.setText(xpath);
	exprField.setText(expr);
	replaceField.setText(with);
	normalize.setSelected(norm);
	snormalize.setSelected(snorm);
	match.setSelectedIndex((matchb) ? 0 : 1);
	tokenizers.setSelectedItem(tokenizer);
	filters.setSelectedItem(filter);
	useUndoCheck.setSelected(rq.getAttribute("undo").equals("y"));

	mode = md;
	// Sends the same command strings that eventPerformed handles, so the matching options panel is
	// shown for the loaded mode.
	actionPerformed(new ActionEvent(this, -1, (md == SIMPLE_MODE) ? "Simple" : "Tokenizer"));
	// Cleared after all the setters, because setting combo selections programmatically fires their
	// MOD command and would otherwise mark a freshly loaded query as edited.
	modified = false;
	// The snapshot is the loaded text, so isContentModified stays false until a field is typed
	// into.
	lastString[0] = xpath;
	lastString[1] = expr;
	lastString[2] = with;
	return warning;
    }

    public void resetDialog() {
    // Querry data
	boolean norm = false;
	boolean matchb = true;
	boolean snorm = false;
	String xpath = "";
	String expr = "";
	String with = "";
	String tokenizer = "[DTDTokenizer]";
	String filter = "[NoFilter]";
	byte md = TOKENIZER_MODE;

	context.setText(xpath);
	exprField.setText(expr);
	replaceField.setText(with);
	normalize.setSelected(norm);
	snormalize.setSelected(snorm);
	match.setSelectedIndex((matchb) ? 0 : 1);
	tokenizers.setSelectedItem(tokenizer);
	filters.setSelectedItem(filter);
	mode = md;
	// Unlike the other defaults, Keep Undo is switched on here, while setQuery takes it from the
	// "undo" attribute.
	useUndoCheck.setSelected(true);
	actionPerformed(new ActionEvent(this, -1, (md == SIMPLE_MODE) ? "Simple" : "Tokenizer"));
	// Clears the flag and snapshots the now-empty text fields in one step.
	setContentModified(false);
    }

    public boolean isContentModified() {
	// True when a combo or checkbox raised MOD, or when any of the three text fields no longer
	// equals its snapshot; for example, typing "a" into an empty search field makes index 1
	// differ.
	return modified ||
		!lastString[0].equals(context.getText()) ||
		!lastString[1].equals(exprField.getText()) ||
		!lastString[2].equals(replaceField.getText());
    }

    public void setContentModified(boolean val) {
	modified = val;
	if (!val) {
	    // Snapshotting only on false means a later true call keeps the old baseline.
	    lastString[0] = context.getText();
	    lastString[1] = exprField.getText();
	    lastString[2] = replaceField.getText();
	}
    }

    public String getApproveButtonText() {
	return "Replace All";
    }

    public JPanel initSpecificPanel() {
	JPanel setBot = new JPanel();
	BoxLayout layout = new BoxLayout(setBot, BoxLayout.Y_AXIS);
	setBot.setLayout(layout);

	JPanel setBot1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JPanel setBot2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JPanel setBot3 = new JPanel(new FlowLayout(FlowLayout.LEFT));

	JPanel subBot1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JPanel subBot2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JPanel subBot3 = new JPanel(new FlowLayout(FlowLayout.LEFT));

	subBot1.add(new JLabel("Apply to: "));
	subBot1.setPreferredSize(new Dimension(95, 20));
	setBot1.add(subBot1);
	context = new ClarkComboBox();
	context.setPreferredSize(new Dimension(350, 22));
	setBot1.add(context);
	setBot1.add(new JLabel("(XPath)"));

	subBot2.add(new JLabel("Search for: "));
	subBot2.setPreferredSize(new Dimension(100, 20));
	setBot2.add(subBot2);
	exprField = new ClarkTextField();
	exprField.setPreferredSize(new Dimension(350, 22));
	setBot2.add(exprField);
	setBot2.add(new JLabel("(Expression)"));

	subBot3.add(new JLabel("Replace with: "));
	subBot3.setPreferredSize(new Dimension(100, 20));
	setBot3.add(subBot3);
	replaceField = new ClarkTextField();
	replaceField.setPreferredSize(new Dimension(350, 22));
	setBot3.add(replaceField);
	setBot3.add(new JLabel("(Mark-up)"));

	JPanel buttons = new JPanel(new GridLayout(3, 1, 0, 0));
	buttons.add(setBot1);
	buttons.add(setBot2);
	buttons.add(setBot3);
	setBot.add(buttons);

	tokenizers = new JComboBox();
	// The two bracketed entries are fixed at indexes 0 and 1, ahead of the tokenizer names held by
	// Memory; setQuery and resetDialog select them by these exact strings.
	tokenizers.addItem("[DTDTokenizer]");
	tokenizers.addItem("[NoTokenizer]");
	Iterator names = Memory.getMemory().getTokenizersNames().iterator();
	while (names.hasNext()) {
	    String mName = (String) names.next();
	    tokenizers.addItem(mName);
	}
	tokenizers.setSelectedIndex(0);
	tokenizers.addActionListener(this);
	tokenizers.setActionCommand("MOD");

	filters = new JComboBox();
	filters.addItem("[NoFilter]");
	names = Memory.getMemory().getFiltersNames().iterator();
	while (names.hasNext()) {
	    String mName = (String) names.next();
	    filters.addItem(mName);
	}
	filters.setSelectedIndex(0);
	filters.addActionListener(this);
	filters.setActionCommand("MOD");

	normalize = new JCheckBox("Normalize", false);
	snormalize = new JCheckBox("Match case", false);
	normalize.addActionListener(this);
	normalize.setActionCommand("MOD");
	snormalize.addActionListener(this);
	snormalize.setActionCommand("MOD");

	match = new JComboBox();
	match.addItem("Longest");
	match.addItem("Shortest");
	match.addActionListener(this);
	match.setActionCommand("MOD");

	JPanel optionsPanel = new JPanel();
	optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
	optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

	buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JMenuBar featureMenu = new JMenuBar();
	JMenu subMenu = new JMenu("Features");
	JMenuItem el = new JMenuItem("Element Features");
	el.addActionListener(this);
	subMenu.add(el);
	JMenuItem at = new JMenuItem("Attribute Features");
	at.addActionListener(this);
	subMenu.add(at);

	featureMenu.add(subMenu);
	buttons.add(featureMenu);

	buttons.add(new JLabel("  Search Mode: "));
	ButtonGroup bg = new ButtonGroup();
	level = new JRadioButton[2];
	level[0] = new JRadioButton("Regular Expression", true);
	bg.add(this.level[0]);
	buttons.add(this.level[0]);
	this.level[0].addActionListener(this);
	this.level[0].setActionCommand("Tokenizer");

	// No action command is set here, so Swing uses the label "Simple", which is the string
	// eventPerformed tests for.
	level[1] = new JRadioButton("Simple", false);
	bg.add(this.level[1]);
	buttons.add(this.level[1]);
	level[1].addActionListener(this);

	useUndoCheck = new JCheckBox("Keep Undo", true);
	buttons.add(new JLabel("    "));
	buttons.add(useUndoCheck);
	useUndoCheck.setActionCommand("MOD");

	optionsPanel.add(buttons);

	buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
	this.tokenizer = buttons;
	this.tokenizer.setVisible(true);
	buttons.add(new JLabel("Tokenizer : "));
	buttons.add(tokenizers);
	buttons.add(new JLabel("Filter : "));
	buttons.add(filters);
	buttons.add(normalize);
	buttons.add(new JLabel("Match : "));
	buttons.add(match);

	optionsPanel.add(buttons);

	buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
	this.simple = buttons;
	// Hidden at start to match the TOKENIZER_MODE set in the constructor.
	this.simple.setVisible(false);
	buttons.add(snormalize);
	optionsPanel.add(buttons);

	setBot.add(optionsPanel);

	// Building the combos can fire their listeners, so the flag is cleared once construction is
	// finished.
	modified = false;

	return setBot;
    }

    public void addSpecificButtons(JPanel panel) {
	selectButton = new JButton("Select");
	selectButton.setActionCommand("SelectMode");
	selectButton.addActionListener(this);
	// Select and the direction combo start enabled only when Memory has a current document; pack
	// may disable them again for multiple application.
	selectButton.setEnabled(Memory.getMemory().getCurrent() != null);
	panel.add(selectButton);
	panel.add(new JLabel(" Mode:"));
	modeb = new JComboBox();
	modeb.setEnabled(Memory.getMemory().getCurrent() != null);
	// The selected index, 0 for Everywhere, 1 for Down and 2 for Up, is passed directly to
	// TFSASelectDialog.
	modeb.addItem("Everywhere");
	modeb.addItem("Down");
	modeb.addItem("Up");
	panel.add(modeb);
    }

    public void eventPerformed(ActionEvent e) {
	// Each command is handled in its own branch and returns at once; unknown commands fall through
	// and do nothing.
	if (e.getActionCommand().equals("Simple")) {
	    this.tokenizer.setVisible(false);
	    this.simple.setVisible(true);
	    mode = SIMPLE_MODE;
	    return;
	}
	if (e.getActionCommand().equals("Tokenizer")) {
	    this.tokenizer.setVisible(true);
	    this.simple.setVisible(false);
	    mode = TOKENIZER_MODE;
	    return;
	}
	if (e.getActionCommand().equals("Element Features")) {
	    // Both feature entries first ask for a DTD, and nothing opens if the chooser returns null.
	    DTDChooser dtdChooser = new DTDChooser("Choose a DTD :");
	    String newChoice = dtdChooser.showDialog();
	    if (newChoice != null) {
		FeatureSelector select = new FeatureSelector(newChoice);
		select.setVisible(true);
	    }
	    return;
	}
	if (e.getActionCommand().equals("Attribute Features")) {
	    DTDChooser dtdChooser = new DTDChooser("Choose a DTD :");
	    String newChoice = dtdChooser.showDialog();
	    if (newChoice != null) {
		AttrSortDialog lsd = new AttrSortDialog(newChoice);
		lsd.setVisible(true);
	    }
	    return;
	}
	if (e.getActionCommand().equals("SelectMode")) {
	    try {
		SimpleInfo info = getInfo();
		// Validation runs before the dialog is hidden, so invalid input only shows an error and
		// leaves this dialog visible.
		info.validateData(true);
		this.setVisible(false);
		new TFSASelectDialog(info, modeb.getSelectedIndex(), null);
		this.setVisible(true);
	    } catch (Exception err) {
		// Falls back to "Problem" when the exception carries a null or empty message.
		String message = (err.getMessage() != null && err.getMessage().length() > 0) ? err.getMessage() : "Problem";
		JOptionPane.showMessageDialog(this, message, "Error!", JOptionPane.ERROR_MESSAGE);
	    }
	    return;
	}
	if (e.getActionCommand().equals("MOD")) {
	    modified = true;
	    return;
	}
    }

    public int getToolID() {
	return 16;
    }

    private SimpleInfo getInfo() {
	SimpleInfo info = new SimpleInfo();
	info.setXPath(context.getText());
	info.setExpression(exprField.getText());
	info.setMarkUp(replaceField.getText());
	// Normalization comes from "Normalize" in tokenizer mode and from "Match case" in simple mode,
	// so both modes share one setting in SimpleInfo.
	info.setNormalize((mode == TOKENIZER_MODE) ? normalize.isSelected() : snormalize.isSelected());
	info.setMatch(match.getSelectedIndex() == 0);
	info.setTokenizer((String) tokenizers.getSelectedItem());
	info.setFilter((String) filters.getSelectedItem());
	info.setType(mode);
	return info;
    }

    public void pack() {
	super.pack();
	// Runs after pack because the auxiliary buttons exist only once addSpecificButtons has been
	// called; useMultiple is inherited.
	updateAuxButtons(useMultiple);
    }

    private void updateAuxButtons(boolean multiple) {
	// When the tool is applied to multiple targets, Keep Undo, Select and the direction combo are
	// all disabled.
	useUndoCheck.setEnabled(!multiple);
	selectButton.setEnabled(!multiple);
	modeb.setEnabled(!multiple);
    }
}
