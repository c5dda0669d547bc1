/*
 * Builds and reads back the form for one XPath transformation query: a target XPath with a
 * placement (parent, child, sibling or attribute), a source XPath with copy/move, subtree, XML and
 * node-to-node options, and a table of source documents for the external and distribution modes.
 * generateQuery turns the widget state into a DOM document with tmode, target and source elements,
 * and setQuery reads such a document back by choosing the mode first, then loading the target and
 * then the source. Loaders and clicks both pass through eventPerformed, which enables, disables
 * and couples the widgets. The old* fields hold a snapshot taken after loading or resetting, and
 * isContentModified compares the widgets against it. All widgets are created in initSpecificPanel,
 * and every other method uses them, so that method must run first.
 */
package clark.xpathTools.xpathTransformation;

import clark.common.ClarkComboBox;
import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.internalFiles.FileManagerDialog;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.tokenizer.TokeTable;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Page for applying xPath transformation on a source node to a target:
 * arguments for transformation operation
 */
public class XPathTransformationManager extends AbstractMultiApply {

	/**
	 * Source label parts: S1 ("XPath") and S3 ("XML") swap red and black to show which kind of
	 * source text is active, and S2 is the separator between them.
	 */
	private JLabel lXPathFieldS1 = null;
	private JLabel lXPathFieldS2 = null;
	private JLabel lXPathFieldS3 = null;
	private ClarkComboBox tfXPathSource = null;
	/**
	 * Index 0 is Copy and index 1 is Move; the snapshot and the serializer only read index 0.
	 */
	private JRadioButton[] rbCopyMove = null;
	private JCheckBox chIncludeTree = null;
	private JCheckBox chXml = null;
	private ClarkComboBox tfXPathTarget = null;
	private JCheckBox chRelative = null;
	/**
	 * Index 0..3 is parent, child, sibling, attribute, the same number that is written to and read
	 * from the target's "as" attribute.
	 */
	private JRadioButton[] rbAs = null;
	/**
	 * Only the input that belongs to the selected rbAs entry is editable: position for child,
	 * after/before for sibling, name for attribute.
	 */
	private JTextField tfPosition = null;
	private JComboBox cbAfterBefor = null;
	private JTextField tfName = null;
	private JCheckBox chEquals = null;

	/**
	 * The table shows the model's rows; Add, Remove and Clear edit the model, and the model also
	 * restores and serializes the Documents part of the query.
	 */
	private TokeTable tDoc = null;
	private XPathTransformationDocModel model = null;

	/**
	 * These two toggles are not in a ButtonGroup; eventPerformed keeps exactly one of them
	 * selected, and chEquals is enabled only with EachToEach.
	 */
	private JToggleButton bEachToEach = null;
	private JToggleButton bAllToEach = null;
	/**
	 * Mode tabs, also not grouped; syntonizeTabButtons keeps exactly one of them on, and getTMode
	 * reads the mode from them.
	 */
	private JToggleButton bLocal = null;
	private JToggleButton bExternal = null;
	private JToggleButton bDistribution = null;
	/**
	 * Holds the document table and its buttons; it is shown only in external and distribution mode
	 * and while XML is unchecked.
	 */
	private JPanel pDown = null;

	/**
	 * Mode numbers, also written as the text of the tmode element.
	 */
	public static final int LOCAL = 0;
	public static final int EXTERNAL = 1;
	public static final int DISTRIBUTION = 2;
	
	// for isModifid
	String oldtfXPathSource = "";
	/**
	 * true means Copy was selected.
	 */
	boolean oldrbCopyMove = true;
	boolean oldchIncludeTree = false;
	boolean oldchXml = false;
	String oldtfXPathTarget = "";
	boolean oldchRelative = false;
	/**
	 * Placement index as in rbAs; oldtfPTN holds the value of the placement input that was active
	 * at snapshot time, or "" for parent.
	 */
	int oldrbAs = 1;
	boolean oldchEquals = false;
	/**
	 * true means AllToEach; false implies EachToEach.
	 */
	boolean oldbEachAll = true;
	/**
	 * Mode number: 0 local, 1 external, 2 distribution.
	 */
	int oldbLED = 0;
	String oldtfPTN = "0";

	public XPathTransformationManager() {
		super("XPath Transformations");
	}

	/**
	 * Copies the current widget values into the old* fields so isContentModified treats this state
	 * as unmodified. For placement only the active input is stored; for example, sibling with
	 * "before" gives oldrbAs 2 and oldtfPTN "before". Any state where none of the first three
	 * radios is selected is stored as attribute (3).
	 */
	private void updateOldState() {
		oldtfXPathSource = tfXPathSource.getText();
		oldrbCopyMove = rbCopyMove[0].isSelected();
		oldchIncludeTree = chIncludeTree.isSelected();
		oldchXml = chXml.isSelected();
		oldtfXPathTarget = tfXPathTarget.getText();
		oldchRelative = chRelative.isSelected();

		if (rbAs[0].isSelected()) {
			oldrbAs = 0;
			oldtfPTN = "";
		} else if (rbAs[1].isSelected()) {
			oldrbAs = 1;
			oldtfPTN = tfPosition.getText();
		} else if (rbAs[2].isSelected()) {
			oldrbAs = 2;
			oldtfPTN = (String) cbAfterBefor.getSelectedItem();
		} else {
			oldrbAs = 3;
			oldtfPTN = tfName.getText();
		}

		oldchEquals = chEquals.isSelected();
		if (bAllToEach.isSelected())
			oldbEachAll = true;
		else
			oldbEachAll = false;

		// Any state where neither local nor external is selected counts as distribution, the same
		// rule getTMode uses.
		if (bLocal.isSelected())
			oldbLED = 0;
		else if (bExternal.isSelected())
			oldbLED = 1;
		else
			oldbLED = 2;
	}

	/**
	 * change graphical components according to data in query
	 */
	public String setQuery(Document query) {
		String warning = "";
		Element eRoot = query.getDocumentElement();
		// tmode
		LinkedList l = MainXPath.processXPath("//tmode/text()", eRoot);
		Integer intTMode = (l.size() == 0) ? new Integer(0)
				: new Integer(((Text) l.get(0)).getData());

		// Example: tmode "1" selects external; any other nonzero value, such as "2" or "7", falls
		// into the distribution branch.
		if (l.size() == 0 || intTMode.intValue() == 0) {
			setLocalSettings();
			load(query, 0);
		} else if (intTMode.intValue() == 1) {
			// The button is selected before syntonizeTabButtons, so that call clears the other two
			// tabs instead of toggling this one back on.
			bExternal.setSelected(true);
			syntonizeTabButtons(1);
			setExternalSettings();
			load(query, 1);
		} else {
			bDistribution.setSelected(true);
			syntonizeTabButtons(2);
			setDistributionSettings();
			load(query, 2);
		}
		// Snapshot after loading, so a query that was just loaded counts as unmodified.
		updateOldState();
		return warning;
	}

	/**
	 * The source settings are applied after the placement events fired by setTarget, which may
	 * already have cleared or disabled the Include subtree box.
	 */
	private void load(Document query, int regimID) {
		setTarget(query);
		setSource(query, regimID);
	}

	private void setSource(Document query, int tmodeID) {
		// set source and copy_move etc.

        LinkedList l = MainXPath.processXPath("//source/xpath/text()", query);
		// An empty or missing source xpath clears the field.
		if (l.size() == 0)
			tfXPathSource.setText("");
		else 
			tfXPathSource.setText(((Text) l.get(0)).getData());

		// DOM getAttribute returns an empty string for an absent attribute, which matches no
		// branch in setCopyMoveInclXml, so that widget keeps its current state.
		l = MainXPath.processXPath("//source", query);
		if (l.size() != 0) {
			Element element = (Element) l.get(0);
			String sNodeToNode = element.getAttribute("NodeToNode");
			String sEquals = element.getAttribute("Equals");
			String sOperation = element.getAttribute("Operation");
			String sInclTree = element.getAttribute("IncludeSubTree");
			String sXml = element.getAttribute("Xml");
			setCopyMoveInclXml(sNodeToNode, sEquals, sOperation, sInclTree,
					sXml);
		}
		// source documents exist only in external and distribution mode
		if (tmodeID == 0) {
			return;
		}
		
		l = MainXPath.processXPath("//source/Documents/file", query);
		if (l.size() != 0)
			model.restorContents(l);
	}

	/**
	 * Programmatic setSelected on a Swing button fires no ActionEvent, so each change is followed
	 * by a synthetic event through eventPerformed; this applies the same dependent enabling that a
	 * click would.
	 */
	private void setCopyMoveInclXml(String sNodeToNode, String sEquals,
			String sOperation, String sInclTree, String sXml) {
		if (sNodeToNode.equals("AllToEach")) {
			bAllToEach.setSelected(true);
			eventPerformed(new ActionEvent(this, 2,
					"AllToEach"));
		} else if (sNodeToNode.equals("EachToEach")) {
			bEachToEach.setSelected(true);
			eventPerformed(new ActionEvent(this, 2,
					"EachToEach"));
			// Equals is read only for EachToEach and only when it is the literal "true" or
			// "false"; "disable" or an absent value leaves the box as it is.
			if (sEquals.equals("true") || sEquals.equals("false"))
				chEquals.setSelected(new Boolean(sEquals).booleanValue());
		}

		// Values other than Copy or Move, including "disable", keep the current radio selection.
		if (sOperation.equals("Copy"))
			rbCopyMove[0].setSelected(true);
		else if (sOperation.equals("Move"))
			rbCopyMove[1].setSelected(true);

		// Only "true" acts here; "false" or "disable" does not clear a box that is already
		// checked.
		if (sInclTree.equals("true")) {
			chIncludeTree.setSelected(true);
			eventPerformed(new ActionEvent(this, 2,
					"Include subtree"));
		}

		if (sXml.equals("true")) {
			chXml.setSelected(true);
			eventPerformed(new ActionEvent(this, 2,
					"XML"));
		}
	}

	private void setTarget(Document query) {
		// An empty or missing target xpath clears the field.
		LinkedList l = MainXPath.processXPath("//target/xpath/text()", query);
		if (l.size() == 0)
			tfXPathTarget.setText("");
		else {
			tfXPathTarget.setText(((Text) l.get(0)).getData());
		}

		l = MainXPath.processXPath("//target", query);
		if (l.size() != 0) {
			String attributAs = ((Element) l.get(0))
					.getAttribute("as");
			String attributAt = ((Element) l.get(0))
					.getAttribute("at");
			String attributRelative = ((Element) l.get(0))
					.getAttribute("relative");

			setAsAtRela(attributAs, attributAt, attributRelative);
		}
	}

	/**
	 * Maps "as" 0..3 onto rbAs and sends "at" to the input of that placement; for parent, "at" is
	 * ignored. Example: as="2", at="after" selects sibling and picks "after" in the combo. Other
	 * "as" values change nothing.
	 */
	private void setAsAtRela(String attributAs, String attributAt,
			String attributRelative) {
		if (attributAs.equals("0")) {
			rbAs[0].setSelected(true);
			eventPerformed(new ActionEvent(this, 2,
					"as parent"));
		} else if (attributAs.equals("1")) {
			rbAs[1].setSelected(true);
			tfPosition.setText(attributAt);
			eventPerformed(new ActionEvent(this, 2,
					"as child"));
		} else if (attributAs.equals("2")) {
			rbAs[2].setSelected(true);
			// For a non-editable JComboBox, an item that is not in the list leaves the selection
			// unchanged.
			cbAfterBefor.setSelectedItem(attributAt);
			eventPerformed(new ActionEvent(this, 2,
					"as sibling"));
		} else if (attributAs.equals("3")) {
			rbAs[3].setSelected(true);
			tfName.setText(attributAt);
			eventPerformed(new ActionEvent(this, 2,
					"as attribute"));
		}

		// Only "true" acts; "false" or "disable" does not clear a box that is already checked.
		if (attributRelative.equals("true")) {
			chRelative.setSelected(new Boolean(attributRelative).booleanValue());
			eventPerformed(new ActionEvent(this, 2,
					"Relative to source"));
		}
	}

	/**
	 * event handler for different button effects e.g. clear, add, etc.
	 */
	public void eventPerformed(ActionEvent e) {
		// The command is either a widget's text, for real clicks, or a string from the loaders.
		// Every branch after this one returns once it matches, so at most one of them runs per
		// event.
		if (e.getActionCommand().equals("Relative to source")) {
			if (chRelative.isSelected())
				chXml.setEnabled(false);
			else
				chXml.setEnabled(true);
		}

		// XML mode makes the source field XML instead of XPath and turns off every option that
		// applies only to XPath nodes. Unchecking restores those options but shows the document
		// table again only outside local mode.
		if (e.getActionCommand().equals("XML")) {
			if (chXml.isSelected()) {
				chIncludeTree.setEnabled(false);
				rbCopyMove[0].setEnabled(false);
				rbCopyMove[1].setEnabled(false);
				lXPathFieldS1.setForeground(Color.BLACK);
				lXPathFieldS3.setForeground(Color.RED);
				chRelative.setEnabled(false);
				bAllToEach.setEnabled(false);
				bEachToEach.setEnabled(false);
				chEquals.setEnabled(false);
				pDown.setVisible(false);
			} else {
				chIncludeTree.setEnabled(true);
				rbCopyMove[0].setEnabled(true);
				rbCopyMove[1].setEnabled(true);
				lXPathFieldS1.setForeground(Color.RED);
				lXPathFieldS3.setForeground(Color.BLACK);
				chRelative.setEnabled(true);
				bAllToEach.setEnabled(true);
				bEachToEach.setEnabled(true);
				chEquals.setEnabled(true);
				if (!bLocal.isSelected())
					pDown.setVisible(true);
			}
			// The dialog is resized because pDown's visibility may have changed.
			this.pack();
			return;
		}

		// Include subtree and XML exclude each other. Unchecking re-enables XML only in local
		// mode, because the other modes keep XML disabled.
		if (e.getActionCommand().equals("Include subtree")) {
			if (chIncludeTree.isSelected()) {
				chXml.setSelected(false);
				chXml.setEnabled(false);
			} else if (bLocal.isSelected() == true)
				chXml.setEnabled(true);

			return;
		}
		// Paths are read from the file manager after setVisible; a null result leaves the model
		// untouched.
		if (e.getActionCommand().equals("Add")) {
			FileManagerDialog fileManager = new FileManagerDialog(6, 20);
			fileManager.setVisible(true);
			fileManager.setChosenEntries(false);
			String[] allPaths = fileManager.getChosenCorpusesAndDocs();
			if (allPaths == null)
				return;
			model.updateSourceFiles(allPaths);
			
			return;
		}
		if (e.getActionCommand().equals("Remove")) {
			// With no rows selected, nothing is removed.
			if (tDoc.getSelectedRows().length == 0)
				return;
			model.removeRows(tDoc.getSelectedRows());
			return;
		}
		if (e.getActionCommand().equals("Clear")) {
			model.clear();
			return;
		}
		// Deselecting one of the pair selects the other, so exactly one stays on; Equals is
		// enabled only while EachToEach is the active one.
		if (e.getActionCommand().equals("EachToEach")) {
			if (bEachToEach.isSelected()) {
				chEquals.setEnabled(true);
				bAllToEach.setSelected(false);
			} else {
				chEquals.setEnabled(false);
				bAllToEach.setSelected(true);
			}
			return;
		}
		if (e.getActionCommand().equals("AllToEach")) {
			if (bAllToEach.isSelected()) {
				chEquals.setEnabled(false);
				bEachToEach.setSelected(false);
			} else {
				chEquals.setEnabled(true);
				bEachToEach.setSelected(true);
			}
			return;
		}
		// Parent and attribute placements clear and disable Include subtree; child and sibling
		// re-enable it. Each branch leaves only its own input editable.
		if (e.getActionCommand().equals("as parent")) {
			tfPosition.setEditable(false);
			cbAfterBefor.setEnabled(false);
			tfName.setEditable(false);
			chIncludeTree.setSelected(false);
			chIncludeTree.setEnabled(false);
			return;
		}
		if (e.getActionCommand().equals("as child")) {
			tfPosition.setEditable(true);
			cbAfterBefor.setEnabled(false);
			tfName.setEditable(false);
			chIncludeTree.setEnabled(true);
			return;
		}
		if (e.getActionCommand().equals("as sibling")) {
			tfPosition.setEditable(false);
			cbAfterBefor.setEnabled(true);
			tfName.setEditable(false);
			chIncludeTree.setEnabled(true);
			return;
		}
		if (e.getActionCommand().equals("as attribute")) {
			tfPosition.setEditable(false);
			cbAfterBefor.setEnabled(false);
			tfName.setEditable(true);
			chIncludeTree.setSelected(false);
			chIncludeTree.setEnabled(false);
			return;
		}
		// Tab clicks switch the mode, then resize the dialog because pDown may appear or
		// disappear.
		if (e.getActionCommand().equals("Local Source")) {
			updateView(LOCAL);
			this.pack();
			return;
		}
		if (e.getActionCommand().equals("External Source")) {
			updateView(EXTERNAL);
			this.pack();
			return;
		}
		if (e.getActionCommand().equals("Distribution Sources")) {
			updateView(DISTRIBUTION);
			this.pack();
			return;
		}
	}

	/**
	 * Hands the base class's current input files to the model; setDistributionSettings calls this
	 * when it enters that mode.
	 */
	protected void updateTarget() {
		model.updateTargertFiles(getInputFiles());
	}

	/**
	 * Tab buttons use their text as the action command, which eventPerformed matches. The final
	 * two calls set the start state: local mode, placement as child at position "0", and
	 * AllToEach.
	 */
	public JPanel initSpecificPanel() {
		// tab-buttons
		bLocal = new JToggleButton("Local Source");
		bLocal.addActionListener(this);
		bLocal.setMargin(new Insets(0, 5, 0, 5));
		bExternal = new JToggleButton("External Source");
		bExternal.setMargin(new Insets(0, 5, 0, 5));
		bExternal.addActionListener(this);
		bDistribution = new JToggleButton("Distribution Sources");
		bDistribution.setMargin(new Insets(0, 5, 0, 5));
		bDistribution.addActionListener(this);
		JPanel pButons = new JPanel();
		pButons.add(bLocal);
		pButons.add(bExternal);
		pButons.add(bDistribution);
		// target and source
		JPanel pTarget = buildTargetPanel();
		JPanel pSource = buildSourcePanel();

		JPanel pUP = new JPanel(new BorderLayout());
		pUP.add(pButons, BorderLayout.NORTH);
		pUP.add(pTarget, BorderLayout.SOUTH);
		JPanel main = new JPanel(new BorderLayout(0, 0));
		main.add(pUP, BorderLayout.CENTER);
		main.add(pSource, BorderLayout.SOUTH);

		// init
		setLocalSettings();
		resetAsAtToggButSettings();

		return main;
	}

	/**
	 * The radio grid has one row per placement (radio, label, input), and the parent row is padded
	 * with empty labels.
	 */
	private JPanel buildTargetPanel() {
		// left
		JLabel lXPathFieldT = new JLabel("Target");
		tfXPathTarget = new ClarkComboBox();
		tfXPathTarget.setPreferredSize(new Dimension(300, 20));
		JPanel pLeftUp = new JPanel();
		pLeftUp.add(lXPathFieldT);
		pLeftUp.add(tfXPathTarget);
		chRelative = new JCheckBox("Relative to source");
		chRelative.addActionListener(this);
		JPanel pLeftDown = new JPanel();
		pLeftDown.add(chRelative);
		JPanel pLeft = new JPanel(new GridLayout(2, 1));
		pLeft.add(pLeftUp);
		pLeft.add(pLeftDown);

		rbAs = new JRadioButton[4];
		rbAs[0] = new JRadioButton("as parent");
		rbAs[0].addActionListener(this);
		rbAs[1] = new JRadioButton("as child");
		rbAs[1].addActionListener(this);
		rbAs[1].setSelected(true);
		rbAs[2] = new JRadioButton("as sibling");
		rbAs[2].addActionListener(this);
		rbAs[3] = new JRadioButton("as attribute");
		rbAs[3].addActionListener(this);
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(rbAs[0]);
		bg1.add(rbAs[1]);
		bg1.add(rbAs[2]);
		bg1.add(rbAs[3]);

		JLabel lChild = new JLabel("  at position");
		JLabel lSibling = new JLabel("  at offset");
		JLabel lAtribut = new JLabel("  with name");
		tfPosition = new JTextField();
		cbAfterBefor = new JComboBox();
		// Both items are inserted at index 0, so the list order becomes "before", "after";
		// resetAsAtToggButSettings relies on index 1 being "after".
		cbAfterBefor.insertItemAt("after", 0);
		cbAfterBefor.insertItemAt("before", 0);
		tfName = new JTextField();

		JPanel pRadio = new JPanel(new GridLayout(4, 3, 0, 0));
		pRadio.add(rbAs[0]);
		pRadio.add(new JLabel());
		pRadio.add(new JLabel());
		pRadio.add(rbAs[1]);
		pRadio.add(lChild);
		pRadio.add(tfPosition);
		pRadio.add(rbAs[2]);
		pRadio.add(lSibling);
		pRadio.add(cbAfterBefor);
		pRadio.add(rbAs[3]);
		pRadio.add(lAtribut);
		pRadio.add(tfName);
		pRadio.setPreferredSize(new Dimension(270, 70));

		JPanel pTarget = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pTarget.add(pLeft);
		pTarget.add(pRadio);

		return pTarget;
	}

	/**
	 * chEquals gets no listener; its state is only read by the snapshot and the serializer. The
	 * node-to-node toggles show icons, so their action commands are set explicitly.
	 */
	private JPanel buildSourcePanel() {

		// sourece path
		lXPathFieldS1 = new JLabel("XPath");
		lXPathFieldS1.setForeground(Color.RED);
		lXPathFieldS2 = new JLabel("/");
		lXPathFieldS3 = new JLabel("XML");
		JPanel pLabelSource = new JPanel();
		pLabelSource.setLayout(new BoxLayout(pLabelSource, BoxLayout.X_AXIS));
		pLabelSource.add(new JLabel("Source "));
		pLabelSource.add(lXPathFieldS1);
		pLabelSource.add(lXPathFieldS2);
		pLabelSource.add(lXPathFieldS3);
		tfXPathSource = new ClarkComboBox();
		tfXPathSource.setPreferredSize(new Dimension(220, 20));
		rbCopyMove = new JRadioButton[2];
		rbCopyMove[0] = new JRadioButton("Copy");
		rbCopyMove[0].setMargin(new Insets(0, 0, 0, 0));
		rbCopyMove[1] = new JRadioButton("Move");
		rbCopyMove[1].setMargin(new Insets(0, 0, 0, 0));
		ButtonGroup bg = new ButtonGroup();
		bg.add(rbCopyMove[0]);
		bg.add(rbCopyMove[1]);
		JPanel pCopyMove = new JPanel(new GridLayout(2, 1, 0, 0));
		pCopyMove.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		pCopyMove.add(rbCopyMove[0]);
		pCopyMove.add(rbCopyMove[1]);
		chIncludeTree = new JCheckBox("Include subtree");
		chIncludeTree.addActionListener(this);
		chIncludeTree.setMargin(new Insets(0, 0, 0, 0));
		pCopyMove.setPreferredSize(new Dimension(60, 30));

		chXml = new JCheckBox("XML");
		chXml.addActionListener(this);
		chXml.setMargin(new Insets(0, 0, 0, 0));

		JPanel pInTreeXML = new JPanel(new GridLayout(2, 1, 0, 0));
		pInTreeXML.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		pInTreeXML.add(chIncludeTree);
		pInTreeXML.add(chXml);

		bEachToEach = new JToggleButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/xptrans1.gif"));
		bEachToEach.addActionListener(this);
		bEachToEach.setActionCommand("EachToEach");
		bEachToEach.setPreferredSize(new Dimension(28, 25));
		bEachToEach.setToolTipText("Each to each");

		bAllToEach = new JToggleButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/xptrans2.gif"));
		bAllToEach.addActionListener(this);
		bAllToEach.setActionCommand("AllToEach");
		bAllToEach.setPreferredSize(new Dimension(28, 25));
		bAllToEach.setToolTipText("All to each");

		JPanel pTogleButon = new JPanel();
		pTogleButon.add(bAllToEach);
		pTogleButon.add(bEachToEach);
		chEquals = new JCheckBox("Equals");
		pTogleButon.add(chEquals);

		JPanel pPanel = new JPanel();
		pPanel.add(pLabelSource);
		pPanel.add(tfXPathSource);
		pPanel.add(pTogleButon);

		JPanel pLeftUp1 = new JPanel(new BorderLayout());
		pLeftUp1.add(pPanel, BorderLayout.NORTH);

		JPanel pSource = new JPanel();
		pSource.add(pLeftUp1);
		pSource.add(pCopyMove);
		pSource.add(pInTreeXML);

		// source documents table
		model = new XPathTransformationDocModel();
		tDoc = new TokeTable(model);
		JScrollPane scrTable = new JScrollPane(tDoc);
		scrTable.setPreferredSize(new Dimension(180, 70));

		JButton bAddSource = new JButton("Add");
		bAddSource.addActionListener(this);
		JButton bRemoveSource = new JButton("Remove");
		bRemoveSource.addActionListener(this);
		JButton bClearAll = new JButton("Clear");
		bClearAll.addActionListener(this);

		JPanel pButton = new JPanel(new GridLayout(3, 1, 2, 2));
		pButton.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		pButton.add(bAddSource);
		pButton.add(bRemoveSource);
		pButton.add(bClearAll);
		pButton.setPreferredSize(new Dimension(90, 70));

		pDown = new JPanel(new BorderLayout());
		pDown.add(scrTable, BorderLayout.CENTER);
		pDown.add(pButton, BorderLayout.EAST);

		pDown.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		JPanel pAllUp = new JPanel(new BorderLayout());
		pAllUp.add(pSource, BorderLayout.NORTH);
		pAllUp.add(pDown, BorderLayout.SOUTH);

		return pAllUp;
	}

	/**
	 * The same id is passed to SIProvider.getDefaultToolName in generateQuery.
	 */
	public int getToolID() {
		return 20;
	}

	public String getApproveButtonText() {
		return "Apply Transformation";
	}

	/**
	 * marks the content as modified, or takes the current state of the
	 * panel as the unmodified state
	 * @see clark.multiApply.AbstractMultiApply#setContentModified(boolean)
	 */
	public void setContentModified(boolean stat) {
		// true puts a marker string into the target snapshot, so isContentModified reports a
		// change unless the target field holds that exact text; false takes a fresh snapshot.
		if( stat == true )
			oldtfXPathTarget = "##$$%%^^";
		else
			// update old state 
			updateOldState();
	}

	/**
	 * check change in modell and current representation on the screen
	 * @see clark.multiApply.AbstractMultiApply#isContentModified()
	 */
	public boolean isContentModified() {
		// Returns true at the first widget that differs from the snapshot and otherwise defers to
		// the model for changes to the table. For placement, the active input is compared first;
		// for example, a snapshot of child "0" followed by a switch to sibling "before" returns
		// true, because "0" differs from "before".
		if (oldtfXPathSource.equals(tfXPathSource.getText()) == false)
			return true;
		if (oldrbCopyMove != rbCopyMove[0].isSelected())
			return true;
		if (oldchIncludeTree != chIncludeTree.isSelected())
			return true;
		if (oldchXml != chXml.isSelected())
			return true;
		if (oldtfXPathTarget.equals(tfXPathTarget.getText()) == false)
			return true;
		if (oldchRelative != chRelative.isSelected())
			return true;

		// Parent counts as modified whenever the snapshot stored a non-empty placement value.
		int temp = 0;
		if (rbAs[0].isSelected()) {
			temp = 0;
			if (oldtfPTN.equals("") == false)
				return true;
		} else if (rbAs[1].isSelected()) {
			temp = 1;
			if (oldtfPTN.equals(tfPosition.getText()) == false)
				return true;
		} else if (rbAs[2].isSelected()) {
			temp = 2;
			if (oldtfPTN.equals(cbAfterBefor.getSelectedItem()) == false)
				return true;
		} else {
			temp = 3;
			if (oldtfPTN.equals(tfName.getText()) == false)
				return true;
		}

		if (oldrbAs != temp)
			return true;
		if (oldchEquals != chEquals.isSelected())
			return true;
		if (oldbEachAll != bAllToEach.isSelected())
			return true;

		// Same mode rule as getTMode.
		if (bLocal.isSelected())
			temp = 0;
		else if (bExternal.isSelected())
			temp = 1;
		else
			temp = 2;

		if (temp != oldbLED)
			return true;

		return model.isContentModified();
	}

	/**
	 * Switches to local mode and takes a snapshot; resetAsAtToggButSettings is not called, so
	 * placement and the text inputs keep their values.
	 */
	public void resetDialog() {
		setLocalSettings();
		updateOldState();
	}

	/**
	 * If XML was checked, the node-to-node buttons are re-enabled before XML is cleared, because
	 * XML mode had disabled them. Include subtree stays disabled under the parent placement, and
	 * the document table is hidden.
	 */
	private void setLocalSettings() {
		bLocal.setSelected(true);
		syntonizeTabButtons(LOCAL);
		chRelative.setSelected(false);
		chRelative.setEnabled(true);
		chRelative.setEnabled(true);
		chRelative.setSelected(false);
		rbCopyMove[0].setEnabled(true);
		rbCopyMove[0].setSelected(true);
		rbCopyMove[1].setEnabled(true);
		if (!rbAs[0].isSelected())
			chIncludeTree.setEnabled(true);
		else
			chIncludeTree.setEnabled(false);
		lXPathFieldS1.setForeground(Color.RED);
		lXPathFieldS3.setForeground(Color.BLACK);
		if (chXml.isSelected()) {
			bAllToEach.setEnabled(true);
			bEachToEach.setEnabled(true);
			if (bEachToEach.isSelected())
				chEquals.setEnabled(true);
		}
		chXml.setEnabled(true);
		chXml.setSelected(false);

		pDown.setVisible(false);
		updateMode(LOCAL);
	}

	/**
	 * Forces Copy and disables Move, turns Relative and XML off and disables them, and shows the
	 * document table. The checked-XML block undoes the disabling done by XML mode before XML is
	 * cleared.
	 */
	private void setExternalSettings() {
		chRelative.setEnabled(false);
		chRelative.setSelected(false);
		lXPathFieldS1.setForeground(Color.RED);
		lXPathFieldS3.setForeground(Color.BLACK);
		rbCopyMove[0].setSelected(true);
		rbCopyMove[0].setEnabled(true);
		rbCopyMove[1].setEnabled(false);
		if (!rbAs[0].isSelected())
			chIncludeTree.setEnabled(true);
		else
			chIncludeTree.setEnabled(false);
		pDown.setVisible(true);

		if (chXml.isSelected()) {
			bAllToEach.setEnabled(true);
			bEachToEach.setEnabled(true);
			chIncludeTree.setEnabled(true);
			if (bEachToEach.isSelected())
				chEquals.setEnabled(true);
		}
		chXml.setSelected(false);
		chXml.setEnabled(false);

		model.setMode( true );
		updateMode(EXTERNAL);

	}

	/**
	 * Reuses the external settings, then switches the model to the other mode and refreshes the
	 * target files from the input files.
	 */
	private void setDistributionSettings() {
		setExternalSettings();
		model.setMode( false );
		updateMode(DISTRIBUTION);
		this.updateTarget();
	}
	
	/**
	 * In local mode both Copy and Move are enabled again, because the external settings disable
	 * Move.
	 */
	protected void updateChangeMultiPanel() {
		if(getTMode() == LOCAL ){
			rbCopyMove[0].setEnabled(true);
			rbCopyMove[1].setEnabled(true);
		}
	}

	/**
	 * setSelectedIndex(1) picks "after" given the insertion order in buildTargetPanel.
	 */
	private void resetAsAtToggButSettings() {
		rbAs[1].setSelected(true);
		tfPosition.setText("0");
		tfPosition.setEditable(true);
		cbAfterBefor.setSelectedIndex(1);
		cbAfterBefor.setEnabled(false);
		tfName.setText("name");
		tfName.setEditable(false);
		bAllToEach.setEnabled(true);
		bAllToEach.setSelected(true);
		bEachToEach.setEnabled(true);
		bEachToEach.setSelected(false);
		chEquals.setSelected(false);
		chIncludeTree.setEnabled(true);
		chEquals.setEnabled(false);
	}

	/**
	 * Falls through to DISTRIBUTION whenever neither local nor external is selected.
	 */
	private int getTMode() {
		if (bLocal.isSelected())
			return LOCAL;
		else if (bExternal.isSelected())
			return EXTERNAL;
		else
			return DISTRIBUTION;
	}

	/**
	 * Becomes the target's "as" attribute; 3 is also the result if no radio is selected.
	 */
	private short getAsWhat() {
		if (rbAs[0].isSelected())
			return 0;
		else if (rbAs[1].isSelected())
			return 1;
		else if (rbAs[2].isSelected())
			return 2;
		else
			return 3;
	}

	/**
	 * Becomes the target's "at" attribute; parent has no value, so it writes "disable", which
	 * setAsAtRela ignores.
	 */
	private String getAtWhat() {
		if (rbAs[0].isSelected())
			return "disable";
		else if (rbAs[1].isSelected())
			return tfPosition.getText();
		else if (rbAs[2].isSelected())
			return (String) cbAfterBefor.getSelectedItem();
		else
			return tfName.getText();
	}

	/**
	 * Fixes the tab selection first, then applies the settings of the chosen mode.
	 */
	private void updateView(int idButton) {
		syntonizeTabButtons(idButton);
		if (idButton == LOCAL) {
			setLocalSettings();
			return;
		}

		if (idButton == EXTERNAL) {
			bExternal.setSelected(true);
			setExternalSettings();
			model.setMode( true );
			return;
		}

		if (idButton == DISTRIBUTION) {
			setDistributionSettings();
			model.setMode( false );
			return;
		}
	}

	/**
	 * Clicking a tab that is already on toggles it off, so the else branches turn it back on;
	 * otherwise the two other tabs are cleared. This keeps exactly one tab selected.
	 */
	private void syntonizeTabButtons(int idButton) {
		switch (idButton) {
		case LOCAL:
			if (bLocal.isSelected()) {
				bExternal.setSelected(false);
				bDistribution.setSelected(false);
			} else
				bLocal.setSelected(true);
			break;
		case EXTERNAL:
			if (bExternal.isSelected()) {
				bLocal.setSelected(false);
				bDistribution.setSelected(false);
			} else
				bExternal.setSelected(true);
			break;
		case DISTRIBUTION:
			if (bDistribution.isSelected()) {
				bLocal.setSelected(false);
				bExternal.setSelected(false);
			} else
				bDistribution.setSelected(true);
			break;
		}
	}

	/**
	 * The root carries the tool name, then tmode, target and source are appended, the same
	 * elements setQuery finds with //tmode, //target and //source.
	 */
	public Document generateQuery() {

		Document dEmpty = DOMFactory.getEmptyDocument(null);
		Element root = dEmpty.createElement("XPathTransformationquery");
		// ToolName
		String processorName = SIProvider
				.getDefaultToolName(20);
		root.setAttribute("toolName", processorName);
		dEmpty.appendChild(root);
		appendMode(root, dEmpty);
		appendTarget(root, dEmpty);
		appendSource(root, dEmpty);

		return dEmpty;
	}

	private void appendSource(Element root, Document dEmpty) {
		Element eSource = dEmpty.createElement("source");
		root.appendChild(eSource);
		Element eXPath = dEmpty.createElement("xpath");
		eXPath.appendChild(dEmpty.createTextNode(tfXPathSource.getText()));
		eSource.appendChild(eXPath);
		appendSourceSettings(eSource, dEmpty);
	}

	private void appendSourceSettings(Element eSource, Document dEmpty) {
		appendToggleButtonsAndEquals(eSource);
		appendCopyMoveIncludeXml(eSource);
		appendSourceDocuments_Target(eSource, dEmpty);
	}

	private void appendSourceDocuments_Target(Element eSource, Document dEmpty) {
		// Local queries carry no document list, matching setSource, which skips restoring it in
		// local mode.
		if (bLocal.isSelected()) {
			return;
		}
		model.appendContents(eSource, dEmpty);
	}

	private void appendCopyMoveIncludeXml(Element eSource) {
		// A disabled widget is written as "disable", so only active settings carry values; the
		// loaders ignore "disable".
		if (rbCopyMove[0].isEnabled()) {
			if (rbCopyMove[0].isSelected()) {
				eSource.setAttribute("Operation", "Copy");
			} else {
				eSource.setAttribute("Operation", "Move");

			}
		} else
			eSource.setAttribute("Operation", "disable");

		if (chIncludeTree.isEnabled()) {
			eSource.setAttribute("IncludeSubTree", new Boolean(chIncludeTree
					.isSelected()).toString());
		} else
			eSource.setAttribute("IncludeSubTree", "disable");

		if (chXml.isEnabled()) {
			eSource.setAttribute("Xml", new Boolean(chXml.isSelected())
					.toString());
		} else
			eSource.setAttribute("Xml", "disable");

	}

	private void appendToggleButtonsAndEquals(Element eSource) {
		// Only bAllToEach's enabled state decides whether node-to-node is written, since XML mode
		// disables both toggles together. Equals gets a real value only for EachToEach.
		if (bAllToEach.isEnabled()) {
			if (bAllToEach.isSelected()) {
				eSource.setAttribute("NodeToNode", "AllToEach");
				eSource.setAttribute("Equals", "disable");
			} else {
				eSource.setAttribute("NodeToNode", "EachToEach");
				eSource.setAttribute("Equals", new Boolean(chEquals.isSelected())
								.toString());
			}
		} else {
			eSource.setAttribute("NodeToNode", "disable");
			eSource.setAttribute("Equals", "disable");
		}

	}

	private void appendTarget(Element root, Document dEmpty) {
		Element eTarget = dEmpty.createElement("target");
		root.appendChild(eTarget);
		Element eXPath = dEmpty.createElement("xpath");
		eXPath.appendChild(dEmpty.createTextNode(tfXPathTarget.getText()));
		eTarget.appendChild(eXPath);
		eTarget.setAttribute("as", new Short(getAsWhat()).toString());
		eTarget.setAttribute("at", getAtWhat());
		// Relative is written as "disable" whenever the checkbox is disabled, which happens in
		// XML, external and distribution modes.
		if (chRelative.isEnabled()) {
			eTarget.setAttribute("relative", new Boolean(chRelative.isSelected())
					.toString());

		} else
			eTarget.setAttribute("relative", "disable");
	}

	private void appendMode(Element root, Document dEmpty) {
		Element eMode = dEmpty.createElement("tmode");
		root.appendChild(eMode);
		// The mode number 0, 1 or 2 is stored as text, which setQuery parses back with the Integer
		// constructor.
		eMode.appendChild(dEmpty.createTextNode(new Integer(getTMode())
				.toString()));
	}

}
