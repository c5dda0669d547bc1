/*
 * Collects per-document statistics over the nodes an XPath query selects: either counts of
 * tokenizer categories in text nodes, or counts of element names. showDialog opens a modal dialog,
 * and actionPerformed handles its buttons by setting tagIs and canceled and storing the chosen
 * documents. Once the dialog closes, showDialog loads each document, evaluates the query through
 * calcNodes, and collects results from countElements or countTags. The results go into data as
 * five parallel vectors indexed by document, which OutPutExtent displays and can write back into
 * the documents. showDialog must run before any button event, because actionPerformed uses the
 * components it creates.
 */
package clark.fileInfo;

import clark.editor.ClarkTextField;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.internalFiles.DocPanel;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;
import clark.statistics.CWord;
import clark.statistics.DNode;
import clark.statistics.SortKeys;
import clark.statistics.TreeInsert;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AddExtent implements TopicPublisher, ActionListener {

	Component parent;

	ClarkTextField xpathField;

	JComboBox tokeSelector;

	JLabel chToke;

	/**
	 * Corpus-and-document strings chosen in docPanel, stored when Show Info is accepted; each is
	 * split by DocumentUtils.splitCorpusAndDoc into a corpus name and a document name.
	 */
	LinkedList corpusesAndDocNames;

	/**
	 * True in tag mode (count element names), false in word mode (count token categories); the
	 * radio buttons toggle it, and calcNodes and the result loop read it.
	 */
	boolean tagIs = false;

	/**
	 * Starts true, so closing the dialog with its window control counts as cancel; only an
	 * accepted Show Info press clears it.
	 */
	boolean canceled = true;

	JDialog manager;

	DocPanel docPanel;
	
	/**
	 * Slot 0 holds document names, 1 file names, 2 per-document category or tag vectors, 3 the
	 * matching count vectors, 4 corpus names; index i in every slot refers to the same document.
	 */
	Vector[] data = new Vector[5];

	public AddExtent(Component parent_) {
		parent = parent_;
	}

	public void showDialog() {

		LinkedList documentNodes = new LinkedList();

		DocumentManager docManager = DocumentManager.getManager();
		JPanel mainPanel = new JPanel(new BorderLayout());
		JPanel topPanel = new JPanel(new GridLayout(2, 1, 0, 5));
		JPanel xpathPanel = new JPanel(new GridLayout(2, 1));
		xpathPanel.add(new JLabel("Enter XPath for node : "));
		xpathField = new ClarkTextField(15);
		xpathField.enableXPathAware(true);
		xpathPanel.add(xpathField);
		topPanel.add(xpathPanel);
		JPanel tokePanel = new JPanel(new GridLayout(2, 2, 15, 0));
		chToke = new JLabel("Choose Tokenizer : ");
		tokePanel.add(chToke);
		JRadioButton wordInfo = new JRadioButton("Word Info", true);
		wordInfo.addActionListener(this);
		JRadioButton tagInfo = new JRadioButton("Tag Info", false);
		tagInfo.addActionListener(this);
		ButtonGroup rg = new ButtonGroup();
		rg.add(wordInfo);
		rg.add(tagInfo);
		tokePanel.add(wordInfo);
		tokeSelector = new JComboBox();
		for (String key : Memory.getMemory().getTokenizersNames()) {
			tokeSelector.addItem(key);
		}
		tokePanel.add(tokeSelector);
		tokePanel.add(tagInfo);
		topPanel.add(tokePanel);
		manager = new JDialog(clark.editor.ClarkEditor.clarkFrame,
				"Nodes Info", true);

		docPanel = new DocPanel(manager);

		JButton okButton = new JButton("Show Info");
		okButton.setDefaultCapable(true);
		manager.getRootPane().setDefaultButton(okButton);
		okButton.addActionListener(this);
		JButton noButton = new JButton("Cancel");
		noButton.addActionListener(this);
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(noButton);
		mainPanel.add(topPanel, BorderLayout.NORTH);
		mainPanel.add(docPanel, BorderLayout.CENTER);
		mainPanel.add(buttons, BorderLayout.SOUTH);
		manager.getContentPane().add(mainPanel);
		manager.pack();
		manager.setLocationRelativeTo(manager.getOwner());
		// The dialog is modal, so this call blocks until actionPerformed disposes it; everything
		// below runs only after that.
		manager.setVisible(true);
		if (canceled)
			return;

		// The tokenizer and its category list are fetched in both modes, but only countElements
		// uses them.
		Tokenizer toke = Memory.getMemory().getTokenizer(
				(String) tokeSelector.getSelectedItem());
		LinkedList catlist = toke.getCat();
		boolean updateIndexFile = false;
		// The query is trimmed here, while actionPerformed compiled the untrimmed field text.
		String query = xpathField.getText().trim();
		Vector docNames = new Vector();
		Vector fileNames = new Vector();
		Vector allCats = new Vector();
		Vector allNumbers = new Vector();
		Vector corpusNames = new Vector();
		
		
		ListIterator iter = corpusesAndDocNames.listIterator();
		
		while (iter.hasNext()) {

			String corpusAndDoc = (String) iter.next();
			String corpusName = DocumentUtils.splitCorpusAndDoc(corpusAndDoc)[0];
			String docName= DocumentUtils.splitCorpusAndDoc(corpusAndDoc)[1];
			clark.editor.ClarkEditor.clarkFrame.setStatus("Processing "
					+ corpusAndDoc);
			String fileName = docManager.getDocFileName(corpusName,docName);
			Element docRoot = null;
			
			// A document that fails to load is skipped before any entry is added for it, which
			// keeps the five vectors aligned.
			try {
				docRoot = docManager.loadDocByDescription(corpusName,docName)
						.root.getDocumentElement();
			} catch (Exception e) {
				continue;
			}
				
			
			fileNames.add(fileName);
			docNames.add(docName);
			corpusNames.add(corpusName);
			documentNodes = calcNodes(query, (Node) docRoot);
			if (tagIs) {
				Vector tagsEntry = new Vector();
				Vector countsEntry = new Vector();
				countTags(documentNodes, tagsEntry,countsEntry);
				allCats.add(tagsEntry);
				allNumbers.add(countsEntry);
			
			} else {
				Vector catsEntry = new Vector();
				Vector countsEntry = new Vector();
				countElements(documentNodes, catlist, toke, catsEntry,   countsEntry);
				allCats.add(catsEntry);
				allNumbers.add(countsEntry);
			}
		}
			clark.editor.ClarkEditor.clarkFrame.clearStatus();
		
			data[0] = docNames;
			data[1] = fileNames;		
			data[2] = allCats;
			data[3]= allNumbers;
			data[4]=corpusNames;
			// The column label also tells OutPutExtent which mode produced the data and so which
			// writer to use.
			OutPutExtent outPut;
			if(tagIs)
				 outPut = new OutPutExtent(data ,"Tag");
			else
				outPut = new OutPutExtent(data ,"Category");
		outPut.setVisible(true);
		clark.editor.ClarkEditor.clarkFrame.clearStatus();
			 
	}

	/**
	 * In tag mode the query is extended to every element at or below each selected node:
	 * /teiHeader becomes /teiHeader/descendant-or-self::element(), and / becomes
	 * /descendant-or-self::element(). In word mode the query is used as given, so it must itself
	 * select the text nodes that countElements counts.
	 */
	private LinkedList calcNodes(String query, Node context) {
		String newQuery = null;
		if (tagIs) {
			if (query.endsWith("/")) {
				newQuery = query + "descendant-or-self::element()";
			} else {
				newQuery = query + "/descendant-or-self::element()";
			}
		} else {
			newQuery = query;
		}
		return MainXPath.processXPath(newQuery, context);
	}

	public void topicHandleResponse(ClarkEvent source, ClarkEvent response) {
	}

   /**
    * Fills cats and counts as parallel vectors. Every category in catlist starts at 0, so
    * categories without tokens still appear, and a token whose category is not in catlist gets its
    * own entry starting at 1. Example: catlist [N, V] and tokens N, N, X give N=2, V=0, X=1.
    * Non-text nodes are ignored, and the output order follows the Hashtable's key enumeration, not
    * catlist.
    */
   public void countElements(LinkedList documentNodes, LinkedList catlist, Tokenizer toke,Vector cats, Vector counts){
	   Hashtable count = new Hashtable();

		for ( short j = 0; j < catlist.size(); j++) {
			if (count.containsKey(catlist.get(j)) == false) {
				count.put(catlist.get(j),new Integer(0));
			}
		}
		ListIterator iter = documentNodes.listIterator();
		Node text;
		while (iter.hasNext()) {
			text = (Node) iter.next();
			if (text.getNodeType() != Node.TEXT_NODE) {
				continue;
			}
			LinkedList list = toke.tokenize(text.getNodeValue());
			ListIterator jiter = list.listIterator();

			String cat;
			while (jiter.hasNext()) {
				cat = ((Toke) (jiter.next())).getCat();
				if (count.containsKey(cat)) {
					int k = ((Integer) count.get(cat)).intValue();
					count.put(cat, new Integer(++k));
				} else {
					count.put(cat, new Integer(1));
				}
			}
		}
        Enumeration e = count.keys();
			String t;
		while (e.hasMoreElements()) {
			t = (String) e.nextElement();
			cats.add(t);
			counts.add(count.get(t));
		}
	
   }
   
   /**
    * Records the name of each element node and inserts the names into a DNode tree whose counters
    * tally repeats. An empty node list returns early and leaves tags and counts empty. The first
    * name seeds the tree with count 1, so it is removed from the list before the rest are inserted
    * with count 1 each.
    */
   public void countTags(LinkedList  documentNodes,Vector tags, Vector counts){
	   Node roots = null;
	   Vector elements = new Vector();
	 
		if (documentNodes.size() == 0) {
			return;
		}
		ListIterator iter = documentNodes.listIterator();
		Node node;
		while (iter.hasNext()) {
			node = (Node) iter.next();
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				elements.add(node.getNodeName());
			}
		}
		DNode tree = new DNode((String) elements.get(0), 1, 0);
		elements.remove(0);
		SortKeys sort = new SortKeys(".", true, false, false, false, false);
		TreeInsert ins = new TreeInsert();
		for (int i = 0; i < elements.size(); i++)
			ins.insert(tree, (String) elements.get(i), 1, sort, null, false);
		
		Vector sortednodes = new Vector();
		outputTree(tree, (Vector) sortednodes);

		for (int i = 0; i < sortednodes.size(); i++){
		 	counts.add(new Integer (((CWord) sortednodes.get(i)).getCounter()));
		 	tags.add(((CWord) sortednodes.get(i)).getWord());
		}
   }
   
   /**
    * In-order walk (left subtree, node, right subtree) that appends one CWord per tree node,
    * carrying its name and counter.
    */
   public static void outputTree(DNode nod,Vector vec){
       if(nod == null) {
           return;
       }
       outputTree(nod.getLeft(),vec);
       vec.addElement(new CWord((String)nod.getValue(),"",nod.getCounter(),false));
       outputTree(nod.getRight(),vec);
   }
   

	/**
	 * Dispatches on the action command, which for these buttons is their text. The radio buttons
	 * switch mode and disable the tokenizer controls in tag mode. Show Info keeps the dialog open
	 * if the XPath fails to compile or no document is selected, and closes it otherwise.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Cancel")) {
			canceled = true;
			manager.dispose();
			return;
		}
		if (e.getActionCommand().equals("Tag Info")) {
			tagIs = true;
			chToke.setEnabled(false);
			tokeSelector.setEnabled(false);
			return;
		}
		if (e.getActionCommand().equals("Word Info")) {
			tagIs = false;
			chToke.setEnabled(true);
			tokeSelector.setEnabled(true);
			return;
		}
		if (e.getActionCommand().equals("Show Info")) {
			try {
				MainXPath.compile(xpathField.getText());
			} catch (ParseException pe) {
				JOptionPane.showMessageDialog(manager, "Error in XPath:\n"
						+ pe.getMessage(), "Invalid XPath Expression",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			canceled = false;
			corpusesAndDocNames = docPanel.useWhat();
			if (corpusesAndDocNames.size() == 0) {
				JOptionPane.showMessageDialog(manager,
						"Please, select at least one document!",
						"No Document(s) Selected", JOptionPane.ERROR_MESSAGE);
				return;
			}
			manager.dispose();
		}
	}
}
