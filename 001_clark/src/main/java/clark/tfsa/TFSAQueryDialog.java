/*
 * Builds the Apply Grammar dialog on top of AbstractMultiApply. initSpecificPanel creates the
 * fields, generateQuery turns their state into a query document through TFSAIO.writeQueryToDom,
 * and setQuery fills the fields back from such a document while collecting warnings for a grammar,
 * tokenizer or filter the system lacks. The modified flag is set by the grammar chooser and the
 * element values editor and cleared by setQuery and resetDialog; isContentModified reports it to
 * the base class. The Select command reads the current fields back through TFSAIO, validates them,
 * hides the dialog and hands over to TFSASelectDialog.
 */
package clark.tfsa;

import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.memory.Memory;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Apply Grammar tool: applies a compiled grammar to the nodes an XPath selects, marking what
 * the grammar matches. The query it makes (grammarquery) is read by TFSAIO.readQueryFromDom.
 * "Select" steps through the matches of the current document one by one (TFSASelectDialog); when
 * there "All" is chosen, the grammar is applied to the targets found there.
 */
public class TFSAQueryDialog extends AbstractMultiApply {
	/**
	 * Index 0 means a longest match and index 1 a shortest one; generateQuery and setQuery both
	 * depend on this order.
	 */
	private static final String[] MATCHES = { "Longest", "Shortest" };

	private ClarkTextField xpathField;
	private ClarkTextField grammarField;
	private JComboBox tokenizers;
	private JComboBox filters;
	private JCheckBox normalize;
	private JComboBox matchBody;
	private JComboBox matchLeft;
	private JComboBox matchRight;
	private JCheckBox backtrackingContext;
	private JCheckBox undo;
	/**
	 * Three parallel lists edited through the Element Values button and handed to writeQueryToDom:
	 * index 0 holds the elements, 1 their XPaths and 2 the use flags, as TFSAEFTableModel returns
	 * them.
	 */
	private LinkedList[] efdata = { new LinkedList(), new LinkedList(), new LinkedList() };
	/**
	 * Only the grammar chooser and the Element Values editor set this flag, so edits in the other
	 * fields are not reported by isContentModified.
	 */
	private boolean modified = false;

	/**
	 * The All branch of SelectMode sets allSelect and runs Apply while it is true, then resets
	 * both fields. After a Select that ends without All, the targets of that Select stay in
	 * targets.
	 */
	private boolean allSelect = false;
	private LinkedList targets = null;

	public TFSAQueryDialog() {
		// The tool number 5 must match getToolID, and generateQuery writes the same name as the
		// toolName attribute.
		super(SIProvider.getDefaultToolName(5));
	}

	/**
	 * Whether the last Select ended with All: then the grammar is applied to the targets of
	 * getTargetsFromSelect.
	 */
	public boolean isAllSellect() {
		return allSelect;
	}

	public LinkedList getTargetsFromSelect() {
		return targets;
	}

	protected int getToolID() {
		return 5;
	}

	protected String getApproveButtonText() {
		return "Apply";
	}

	protected boolean isContentModified() {
		return modified;
	}

	protected void setContentModified(boolean stat) {
		modified = stat;
	}

	/**
	 * Builds two six-row grids side by side, labels on the left and fields on the right, so each
	 * labels.add call must stay paired with its fields.add call.
	 */
	protected JPanel initSpecificPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Grammar"));

		JPanel labels = new JPanel(new GridLayout(6, 1, 2, 2));
		JPanel fields = new JPanel(new GridLayout(6, 1, 2, 2));

		labels.add(new JLabel(" XPath: "));
		xpathField = new ClarkTextField(30);
		xpathField.enableXPathAware(true);
		fields.add(xpathField);

		labels.add(new JLabel(" Grammar: "));
		JPanel grammarPanel = new JPanel(new BorderLayout());
		grammarField = new ClarkTextField(25);
		grammarPanel.add(grammarField, BorderLayout.CENTER);
		JButton choose = new JButton("...");
		// This command sends the click to the SelectGrammar branch of eventPerformed.
		choose.setActionCommand("SelectGrammar");
		choose.addActionListener(this);
		grammarPanel.add(choose, BorderLayout.EAST);
		fields.add(grammarPanel);

		labels.add(new JLabel(" Tokenizer: "));
		JPanel tokPanel = new JPanel(new BorderLayout());
		tokenizers = new JComboBox();
		// The DTD tokenizer entry is always index 0, which resetDialog selects, and the tokenizers
		// named in memory follow it.
		tokenizers.addItem(SettingsInfo.DTD_TOKENIZER);
		for (String name : Memory.getMemory().getTokenizersNames())
			tokenizers.addItem(name);
		tokPanel.add(tokenizers, BorderLayout.CENTER);
		normalize = new JCheckBox("Normalize");
		tokPanel.add(normalize, BorderLayout.EAST);
		fields.add(tokPanel);

		labels.add(new JLabel(" Filter: "));
		filters = new JComboBox();
		// Index 0 is the no-filter entry, the default that resetDialog restores.
		filters.addItem(SettingsInfo.NO_FILTER);
		for (String name : Memory.getMemory().getFiltersNames())
			filters.addItem(name);
		fields.add(filters);

		labels.add(new JLabel(" Match (body, left, right): "));
		JPanel matchPanel = new JPanel(new GridLayout(1, 3, 2, 2));
		matchBody = new JComboBox(MATCHES);
		matchLeft = new JComboBox(MATCHES);
		matchRight = new JComboBox(MATCHES);
		// The body defaults to Longest (index 0) and both contexts default to Shortest (index 1);
		// resetDialog restores the same defaults.
		matchLeft.setSelectedIndex(1);
		matchRight.setSelectedIndex(1);
		matchPanel.add(matchBody);
		matchPanel.add(matchLeft);
		matchPanel.add(matchRight);
		fields.add(matchPanel);

		labels.add(new JLabel(" Options: "));
		JPanel options = new JPanel(new GridLayout(1, 3, 2, 2));
		backtrackingContext = new JCheckBox("All Contexts");
		// Undo starts checked but can be changed only when memory has a current document.
		undo = new JCheckBox("Undo", true);
		undo.setEnabled(Memory.getMemory().getCurrent() != null);
		// The button has no action command set, so its label "Element Values" is the command that
		// eventPerformed tests.
		JButton elValues = new JButton("Element Values");
		elValues.addActionListener(this);
		options.add(backtrackingContext);
		options.add(undo);
		options.add(elValues);
		fields.add(options);

		panel.add(labels, BorderLayout.WEST);
		panel.add(fields, BorderLayout.CENTER);
		return panel;
	}

	protected void addSpecificButtons(JPanel buttons) {
		JButton select = new JButton("Select");
		select.setToolTipText("Go through the matches in the current document");
		select.setActionCommand("SelectMode");
		// Select steps through the current document, so the button is disabled when there is none.
		select.setEnabled(Memory.getMemory().getCurrent() != null);
		select.addActionListener(this);
		buttons.add(select);
	}

	public Document generateQuery() {
		Document doc = DOMFactory.getEmptyDocument(null);
		// Index 0 of each combo is Longest, so for example body Longest with both contexts
		// Shortest gives {true, false, false}.
		boolean[] longest = { matchBody.getSelectedIndex() == 0, matchLeft.getSelectedIndex() == 0,
				matchRight.getSelectedIndex() == 0 };
		// The XPath and grammar texts are trimmed before writing, and efdata is passed as the live
		// array.
		Element root = TFSAIO.writeQueryToDom(doc, xpathField.getText().trim(), grammarField.getText().trim(),
				(String) tokenizers.getSelectedItem(), (String) filters.getSelectedItem(), normalize.isSelected(),
				longest, backtrackingContext.isSelected(), undo.isSelected(), efdata);
		root.setAttribute("toolName", SIProvider.getDefaultToolName(5));
		doc.appendChild(root);
		return doc;
	}

	protected String setQuery(Document query) {
		Element root = query.getDocumentElement();
		StringBuffer warning = new StringBuffer();
		SettingsInfo info = new SettingsInfo();
		// A read error does not stop the method. Its message becomes a warning, and the fields are
		// still filled from whatever info holds.
		try {
			TFSAIO.readQueryFromDom(root, info, false);
		} catch (Exception e) {
			warning.append("<!> " + e.getMessage() + "\n");
		}
		xpathField.setText(info.getXPath());
		// A missing grammar name leaves the field empty and skips the availability check.
		String grammar = info.getGrammarName() == null ? "" : info.getGrammarName();
		grammarField.setText(grammar);
		if (grammar.length() > 0) {
			// The grammar name joins a corpus name and a grammar name. A name that does not split,
			// or a pair the manager lacks, only adds a warning, and the name stays in the field.
			String[] corpusAndGrammar = DocumentUtils.splitCorpusAndGram(grammar);
			if (corpusAndGrammar == null
					|| !GrammarDocumentManager.getManager().isAvailable(corpusAndGrammar[0], corpusAndGrammar[1]))
				warning.append("<!> Grammar '" + grammar + "' was not found in the system.\n");
		}
		// On a non-editable combo, setSelectedItem keeps the old selection when the item is not in
		// the list, so the comparison that follows detects an unregistered tokenizer.
		tokenizers.setSelectedItem(info.getTokenizer());
		if (!info.getTokenizer().equals(tokenizers.getSelectedItem()))
			warning.append("<!> Tokenizer '" + info.getTokenizer() + "' was not found in the system.\n");
		// The filter is checked in the same way as the tokenizer.
		filters.setSelectedItem(info.getFilter());
		if (!info.getFilter().equals(filters.getSelectedItem()))
			warning.append("<!> Filter '" + info.getFilter() + "' was not found in the system.\n");
		normalize.setSelected(info.isNormalizing());
		// Only a match value of 1 selects Shortest for the body; any other value selects Longest.
		matchBody.setSelectedIndex(info.getMatch() == 1 ? 1 : 0);
		// getBools()[0] and getBools()[1] are the longest flags of the left and right contexts;
		// true maps back to index 0.
		matchLeft.setSelectedIndex(info.getBools()[0] ? 0 : 1);
		matchRight.setSelectedIndex(info.getBools()[1] ? 0 : 1);
		// The All Contexts option is read straight from the root attribute, not from info, and any
		// value other than "true" clears it.
		backtrackingContext.setSelected(root.getAttribute("backtracking_context").equals("true"));
		undo.setSelected(info.getUndo());
		// The array read from the query replaces the current one, and generateQuery writes it from
		// now on.
		efdata = info.getEFData();
		// A freshly loaded query counts as unmodified.
		modified = false;
		return warning.toString();
	}

	protected void resetDialog() {
		xpathField.setText("");
		grammarField.setText("");
		tokenizers.setSelectedIndex(0);
		filters.setSelectedIndex(0);
		normalize.setSelected(false);
		matchBody.setSelectedIndex(0);
		matchLeft.setSelectedIndex(1);
		matchRight.setSelectedIndex(1);
		backtrackingContext.setSelected(false);
		undo.setSelected(true);
		// Restores three empty lists, the same as the field initializer.
		efdata = new LinkedList[] { new LinkedList(), new LinkedList(), new LinkedList() };
		modified = false;
	}

	/**
	 * Handles three commands: the grammar chooser, the element values editor and Select mode. Any
	 * other command does nothing here.
	 */
	public void eventPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("SelectGrammar")) {
			// A null getChosenDocs after setVisible returns means nothing was chosen, and the
			// field is left unchanged.
			TFSAEditorDialog chooser = new TFSAEditorDialog(6);
			chooser.setVisible(true);
			if (chooser.getChosenDocs() == null)
				return;
			// Only the first chosen corpus and the first chosen document are used, joined into one
			// grammar name.
			grammarField.setText(DocumentUtils.unifyCorpusAndDoc(chooser.getChosenCorpuses()[0],
					chooser.getChosenDocs()[0]));
			modified = true;
			return;
		}
		if (command.equals("Element Values")) {
			// The model works on the three current lists, and its lists then replace them. The
			// content counts as modified even if nothing changed.
			TFSAEFTableModel model = new TFSAEFTableModel(efdata[0], efdata[1], efdata[2]);
			FEDialog dialog = new FEDialog(model);
			dialog.setVisible();
			efdata[0] = model.getElements();
			efdata[1] = model.getXPaths();
			efdata[2] = model.getUse();
			modified = true;
			return;
		}
		if (command.equals("SelectMode")) {
			try {
				SettingsInfo info = new SettingsInfo();
				// The query is rebuilt from the fields and read back with the flag true, so Select
				// works on what Apply would write. A failure in validateData lands in the error
				// branch.
				TFSAIO.readQueryFromDom(generateQuery().getDocumentElement(), info, true);
				info.validateData(true);
				setVisible(false);
				TFSASelectDialog select = new TFSASelectDialog(info, 1, info);
				allSelect = select.isAll();
				targets = select.getTargets();
				// With All, the Apply action fires on this dialog while allSelect and targets are
				// set, and both are reset afterwards. Otherwise the dialog is shown again.
				if (allSelect) {
					actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Apply"));
					allSelect = false;
					targets = null;
				} else
					setVisible(true);
			} catch (Exception err) {
				// An exception without a message shows "Problem", and in every error case the
				// dialog is shown again.
				String message = err.getMessage() != null && err.getMessage().length() > 0 ? err.getMessage() : "Problem";
				JOptionPane.showMessageDialog(this, message, "Error!", JOptionPane.ERROR_MESSAGE);
				setVisible(true);
			}
		}
	}
}
