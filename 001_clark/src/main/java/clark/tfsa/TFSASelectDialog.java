/*
 * Modal dialog that steps through the matches of a ClarkSelectInfo across the XPath targets of the
 * current document, selecting each match in the tree. It can also apply a markup to the selected
 * match. The constructor sorts the targets relative to the tree selection and finds the first
 * match, and it opens the dialog only if one exists. findNext and executeNext share the cursors
 * tPos, over targets, and fPos, over the current target's matches. Targets with no matches are
 * dropped from the list. After the dialog closes, isAll and getTargets report whether All was
 * pressed and which targets remain.
 */
package clark.tfsa;

import clark.common.ClarkDialog;
import clark.common.ClarkRuntime;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.text.ClarkSelectInfo;
import clark.text.SortText;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Dialog for tracing execution of grammars from UI pane and trees.
 */
public class TFSASelectDialog implements ActionListener
{
	// GUI Frame
	private JDialog frame;
	/**
	 * Matches and their markup strings for the target at tPos, kept index-aligned; both become
	 * null once no target has any match left.
	 */
	private LinkedList search;
	private LinkedList markups;
	private LinkedList targets;
	
	/**
	 * fPos indexes search and markups; tPos indexes targets.
	 */
	private int fPos;
	private int tPos;
	
	private ClarkSelectInfo info;
	/**
	 * When null, the dialog runs in plain search mode: no info panel or All button is shown, and
	 * Mark asks the user for a markup.
	 */
	private SettingsInfo infoGramar;
	
	private Document doc;
	private String dtdName;
	private DTD dtd;

	private XMLTreeModelZ modelz;
	
	private JTextField text;
	/**
	 * Set only by the All button, so that the caller can tell All apart from Exit after the modal
	 * dialog closes.
	 */
	private boolean isAll = false;
	
	public TFSASelectDialog(ClarkSelectInfo info_, int mode,
		SettingsInfo infoGramar_)
	{
	  info = info_;
	  infoGramar = infoGramar_;

	  doc = Memory.getMemory().getDocument(Memory.getMemory().
	    getCurrent());
	  dtdName = Memory.getMemory().getDocumentDTDName(Memory.getMemory().
		getCurrent());
	  dtd = Memory.getMemory().getDTD(dtdName);

	  modelz = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
	  
	  TreePath[] tp = null;
	  XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
	  
	  if (tree != null)
		  tp = tree.getSelectionModel().getSelectionPaths();

	  Node current = null;

	  // Mode 0 ignores the tree selection; otherwise the first selected node becomes the starting
	  // point for the sort.
	  if (tp != null && tp.length != 0 && mode != 0)
	  {
		current = (Node) tp[0].getLastPathComponent();
	  }

	  init();
	  
	  // The dialog is modal, so this call blocks until it is disposed. It is skipped when no match
	  // was found, since findNext has already disposed the frame.
	  if (executeSearch(current, mode == 2))
		frame.setVisible(true);
	}

	private void init()
	{
	  JPanel labelsBorder = null;
	  
	  if (infoGramar != null)
	  {
	  	labelsBorder = new JPanel(new BorderLayout());
	  
		labelsBorder.setSize(300, 200);
		
		labelsBorder.setBorder(BorderFactory.createTitledBorder("Info"));

		JPanel labels = new JPanel(new GridLayout(2, 1));
		Color color = new Color(0, 0, 255);
		JLabel lab = new JLabel("Grammar name:");
		lab.setForeground(color);
		labels.add(lab);
	
		lab = new JLabel("XPath expression:");
		lab.setForeground(color);
		labels.add(lab);
	
		JPanel value = new JPanel(new GridLayout(2, 1));
		color = new Color(255, 0, 0);
		JLabel name = new JLabel(infoGramar.getGrammarName());
		name.setForeground(color);
		value.add(name);
	
		JLabel xpath = new JLabel(infoGramar.getXPath());
		xpath.setToolTipText(infoGramar.getXPath());
		xpath.setForeground(color);
		value.add(xpath);

		JPanel allTop = new JPanel(new BorderLayout());
		allTop.add(labels, BorderLayout.WEST);
		allTop.add(value, BorderLayout.EAST);

		labelsBorder.add(allTop, BorderLayout.NORTH);
	
		JPanel markup = new JPanel(new BorderLayout());
		lab = new JLabel("Return Markup");
		lab.setForeground(new Color(0, 0, 255));
		markup.add(lab, BorderLayout.NORTH);
	
		text = new JTextField();
		text.setEditable(false);
		text.setBackground(new Color(255, 255, 255));
		text.setForeground(new Color(255, 0, 0));
		markup.add(text, BorderLayout.SOUTH);
		labelsBorder.add(markup, BorderLayout.SOUTH);
	  }
	  
	  JPanel dPanel = new JPanel(new GridLayout(4, 1));
	  JButton but = new JButton("Next");
	  but.addActionListener(this);
	  dPanel.add(but);
	  but = new JButton("Previous");
	  but.addActionListener(this);
	  dPanel.add(but);
	  but = new JButton("Mark");
	  but.addActionListener(this);
	  dPanel.add(but);
	  but = new JButton("Exit");
	  but.addActionListener(this);
	  dPanel.add(but);
	  JPanel allButton = new JPanel(new BorderLayout());
	  allButton.add(dPanel, BorderLayout.CENTER);
	  
	  JPanel panelAll = new JPanel(new BorderLayout());
	  panelAll.add(allButton, BorderLayout.SOUTH);
	  frame = new JDialog(ClarkEditor.clarkFrame, "Select", true);
	  frame.getContentPane().add(panelAll);
	  
	  if (infoGramar != null)
	  {
	  	but = new JButton("All");
	    but.addActionListener(this);
	  	allButton.add(but, BorderLayout.WEST);
	  	
	  	panelAll.add(labelsBorder, BorderLayout.NORTH);
	  	frame.setSize(200, 230);
	  	frame.setResizable(false);
	  }
	  else
	  	frame.pack();
	  	
	  frame.setLocation(ClarkEditor.clarkFrame.getLocationOnScreen().x + 20,
		ClarkEditor.clarkFrame.getLocationOnScreen().y + 120);
	}

	public void actionPerformed(ActionEvent e)
	{
	  
	  if (e.getActionCommand().equals("All"))
	  {
	    ClarkRuntime.runGC();
	    frame.dispose();
	    isAll = true;
	    return;
	  }

	  if (e.getActionCommand().equals("Next"))
	  {
		executeNext(true);
		return;
	  }

	  if (e.getActionCommand().equals("Previous"))
	  {
		executeNext(false);
		return;
	  }

	  if (e.getActionCommand().equals("Mark"))
	  {
		executeMark();
		return;
	  }

	  if (e.getActionCommand().equals("Exit"))
	  {
		frame.dispose();
		return;
	  }

	}

	private boolean executeSearch(Node current, boolean up)
	{
	  targets = MainXPath.processXPath(info.getXPath(),
		doc.getDocumentElement());

	  if (targets.size() == 0)
	  {
		DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Grammar Results",
		  "No elements found for processing!");
		return false;
	  }

	  SortText st = new SortText();

	  // SortText reorders targets relative to current and returns the index to start from; mode 2
	  // passes true for up.
	  tPos = st.sort(targets, current, up);

	  if (targets.size() != 0)
	  {
		search = new LinkedList();
		markups = new LinkedList();
	  }

	  findNext(true, true);

	  // findNext sets search to null when no target has a match, which is how failure is reported
	  // here.
	  return (search != null);
	}

	private void findNext(boolean direction, boolean isFirst)
	{

	  search.clear();
	  markups.clear();

	  // Tries targets from tPos onward, or backward, removing each target that yields no match.
	  // Going forward the removal already shifts the next target into tPos, while going backward
	  // tPos is decremented. Either direction wraps to the other end once it runs off the list.
	  while (search.size() == 0 && targets.size() != 0)
	  {
		info.mark((Node) targets.get(tPos), dtdName, search, markups);

		if (search.size() == 0)
		{
		  targets.remove(tPos);

		  if (!direction)
					tPos--;

		  if (tPos != targets.size() && tPos != -1)
					continue;

		  tPos = direction ? 0 : targets.size() - 1;
		}
	  }

	  // Every target was removed, so the dialog shows a message and closes. The message uses the
	  // frame as parent only while the frame is visible.
	  if (targets.size() == 0)
	  {
		search = null;
		markups = null;
			JOptionPane.showMessageDialog(frame.isVisible() ? frame : ClarkEditor.clarkFrame, 
				isFirst ? "No items found!" : "No more items !",
			"Info", JOptionPane.INFORMATION_MESSAGE);
			
			ClarkRuntime.runGC();
		frame.dispose();
		return;
	  }

	  // Starts one step outside the match list, so that executeNext lands on the first match (fPos
	  // 0) or the last one (size-1).
	  fPos = direction ? -1 : search.size();
	  executeNext(direction);
	}

	private void executeNext(boolean direction)
	{
	  // When fPos stays inside the current match list, that match is shown. Otherwise the search
	  // moves to the neighbouring target, wrapping around, and findNext restarts the match cursor.
	  fPos = direction ? fPos + 1 : fPos - 1;

	  if (fPos <= search.size() - 1 && fPos >= 0)
	  {
		SelectRange sr = (SelectRange) search.get(fPos);
		modelz.selectAdvanced(sr.getNode1(), sr.getNode2(),
		  sr.getPos1(), sr.getPos2());

		if (infoGramar != null)
		{
		  text.setText((String) markups.get(fPos));
		  text.setToolTipText(text.getText());
		}

		return;
	  }

	  tPos = direction ? tPos + 1 : tPos - 1;

	  if (tPos == targets.size())
		tPos = 0;

	  if (tPos == -1)
		tPos = targets.size() - 1;

	  findNext(direction, false);

	  // markups is cleared when no more items are left
	  if (infoGramar != null && markups != null)
	  {
	    text.setText((String) markups.get(fPos));
	    text.setToolTipText(text.getText());
	  }

	}

	private void executeMark()
	{
	  // After a failed markResult, search is left empty and this returns early until Next or
	  // Previous refills it.
	  if (search.size() == 0)
		return;

	  if (infoGramar == null)
	  {
		ClarkDialog dil = new ClarkDialog(frame, "Mark-Up");
		String text = dil.showDialog(
		  "Choose Mark-Up. \\w represents the selected nodes!",
		  (String) markups.get(fPos));

		// Cancel, or a markup that is only the placeholder, makes no change.
		if (text == null || text.equals("\\w"))
		  return;

		try
		{
		  // Test-parses the markup against the document to reject input that is not well formed
		  // before it is stored for this match.
		  new XMLParser().parseString(doc, text, null);
		}
		catch (Exception e)
		{
		  JOptionPane.showMessageDialog(frame,
			"This is not a valid mark-up!\n" + e.getMessage(), "ERROR!",
			JOptionPane.ERROR_MESSAGE);
		  return;
		}

		markups.set(fPos, text);
	  }

	  String text = (String) markups.get(fPos);

	  if (text == null || text.equals("\\w"))
		return;

	  SelectRange sr = (SelectRange) search.get(fPos);

	  // The markup is applied under the parent of the match's first node, which is also the
	  // subtree that is re-rendered.
	  Node parent = sr.getNode1().getParentNode();

      search.clear();
	  
	  Errors errors = GUIValidator.getCurrentErrors();
	  errors.fixIDs(parent, false, true, dtd);
	  errors.removeFromErrors(parent, true);
	  
	  Node ct = (Node) targets.get(tPos);
	  Node rborder = null;
	  Node lborder = null;
	  boolean isText = false;

	  // For a text target, the siblings just outside the range are remembered so that the text
	  // nodes produced by the markup can be found afterwards.
	  if (ct.getNodeType() == Node.TEXT_NODE)
	  {
		rborder = sr.getNode2().getNextSibling();
		lborder = sr.getNode1().getPreviousSibling();
		isText = true;
	  }

	  try
	  {
		MarkResult.markResult(parent, sr, dtd, parent.getOwnerDocument(),
		  text, null);
	  }
	  catch (Exception e)
	  {
		return;
	  }

	  modelz.replaceNodeWithoutValidation(parent, parent.getParentNode(), 
			    modelz.getIndexOfChild(parent.getParentNode(), parent));
	  
	  search.clear();
	  
	  // The marked text target is replaced in targets by the text nodes now lying between the
	  // borders. For example, with [A, T, B] and tPos 1, splitting T into t1, element, t2 gives
	  // [A, t1, t2, B] with tPos 2, which is t2.
	  if (isText)
	  {
		targets.remove(tPos);

		Node start = null;

		if (lborder == null)
		  start = parent.getFirstChild();
		else
		  start = lborder.getNextSibling();

		for (; start != rborder; start = start.getNextSibling())
		{
		  if (start.getNodeType() == Node.TEXT_NODE)
		  {
			targets.add(tPos, start);
			tPos++;
		  }
		}

		// tPos ends on the last inserted text node, or on the previous target when none was
		// inserted, clamped to 0.
		tPos--;

		if (tPos == -1)
		  tPos = 0;
	  }

	  // The search resumes forward from tPos, so the remainder of the marked text is searched
	  // again.
	  findNext(true, false);
	}

	public boolean isAll()
	{
		return isAll;
	}
	
	public LinkedList getTargets()
	{
		return targets;
	}
}
