/*
 * Provides the "XPath Statistics" tool dialog. It builds the Swing form, turns its state into a
 * statisticsquery DOM document for the multi-apply framework, and loads such a document back into
 * the form. The form holds an XPath, a name-sensitivity flag, a table of sort keys, a tokenizer
 * with its chosen categories, and output-column flags. generateQuery and setQuery use the same
 * element names, so a saved query loads back into the same form. After a load or save, the old*
 * fields keep a snapshot of the form, and isContentModified compares the live form against it.
 * setContentModified either refreshes that snapshot or forces it to differ.
 */
package clark.statistics;

import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.extract.ColumnTableManager;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.memory.Memory;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.sort.KeyTable;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The form widgets are created in initSpecificPanel, not in the constructor. Any method that reads
 * xpath, nameSensitive, tokeSelector, xpaths or filterManager needs that method to have run first.
 */
public class StatisticsManager extends AbstractMultiApply {
	private ClarkComboBox xpath;
	private ClarkTextField folderField;
	/**
	 * Main tokenizer choice. Item 0 is always "[NoTokenizer]", and eventPerformed relies on that
	 * index when it decides whether categories exist.
	 */
	private JComboBox tokeSelector;
	private KeyTableManager xpaths;
	/**
	 * Category table for the selected tokenizer. Its useWhat() list is written as item elements
	 * and compared in isContentModified. eventPerformed replaces the whole object, so never keep a
	 * reference to an old one.
	 */
	private ColumnTableManager filterManager;
	private KeyTable keytable;
	private JComboBox selector;
	private JCheckBox nameSensitive;
	private String current;
	private boolean flagCurent;
	public static boolean showDialog=false;
	private LinkedList sortedNodes;
	private Document buferRezultat=null;
	/**
	 * Read-only display of the current category list. It is refreshed whenever filterManager is
	 * replaced.
	 */
	private JList listCat;
	private JButton customButton;
	/**
	 * The five output columns, indexed 0 to 4: category, element, number, percent, key value.
	 * generateQuery and setQuery use these indices directly, and index 1 is never written to the
	 * query.
	 */
	private JCheckBox[] outputFlags;
	
	/**
	 * Snapshot of the form, compared field by field in isContentModified.
	 */
	private String oldXpath;
	private String oldTokenizer;
	private LinkedList oldCategory = new LinkedList();
	/**
	 * Each entry is a signature string for one sort key: key text, then "asc" or "desc", then y or
	 * n for trim, number, reverse and normalize, then the tokenizer name.
	 */
	private Vector oldKeys = new Vector();
	private boolean oldnameSensitive;

	public StatisticsManager() {
		super("XPath Statistics");
		
		//set false for changes, especially used at beginning:
		oldKeys.add("ascnnnn[NoTokenizer]");
		// An empty key, ascending, with all four flags off and no tokenizer, gives "" + "asc" +
		// "nnnn" + "[NoTokenizer]". That equals the seed added to oldKeys above, so the default
		// single-key table matches the snapshot.
		oldXpath = "";
		oldTokenizer = "[NoTokenizer]";
		oldnameSensitive = false;
		
		this.outputFlags = new JCheckBox[5];
		this.outputFlags[0] = new JCheckBox("Category", true);
		this.outputFlags[1] = new JCheckBox("Element", true); //always selected, cannot be changed
		this.outputFlags[2] = new JCheckBox("Number", true);
		this.outputFlags[3] = new JCheckBox("Percent", true);
		this.outputFlags[4] = new JCheckBox("Key Value", true);
		// Listeners are registered on every box except index 1. A click produces command "outF0",
		// "outF2", "outF3" or "outF4", and eventPerformed treats any of these as a change.
		for (int i=0; i<5; i++) {
			if (i!=1) {
				this.outputFlags[i].addActionListener(this);
				this.outputFlags[i].setActionCommand("outF"+i);
			}
		}
		this.outputFlags[1].setEnabled(false); 
	}

	/**
	 * Called by AbstractMultiApply to provide the query and collect information about the tool performed.
	 */
	public Document generateQuery() {
		Document doc = DOMFactory.getEmptyDocument(null);
		Element  root = doc.createElement("statisticsquery"); 

		//careful: the name of the used statistics processor has to be the one used here:
		String processorName = SIProvider.getDefaultToolName(18);
		// setQuery does not read toolName. The framework matches on it, so it must name the same
		// processor as tool id 18.
		root.setAttribute("toolName", processorName);
		
		doc.appendChild(root);

		//write xpath: 
		Element xpathElement = doc.createElement("xpath");
		xpathElement.appendChild(doc.createTextNode(this.xpath.getText()));
		root.appendChild(xpathElement);
		// The flag is stored as an attribute on the xpath element, not as its own element.
		// setQuery reads it back as /xpath/@Element_Name_Sensitive.
		if (nameSensitive.isSelected())
			xpathElement.setAttribute("Element_Name_Sensitive", "true");
		else
			xpathElement.setAttribute("Element_Name_Sensitive", "false");

		//write the keys: 
		Element keys = doc.createElement("keys");
		// Keys are written in table order, and each is serialised by KeyLoader. constructKeys
		// later reads them back in the same order.
		LinkedList llKeys = this.xpaths.getKeys();
		for (int i=0; i<llKeys.size(); i++) {
			Element key = KeyLoader.writeKey((ClarkKey)llKeys.get(i), doc);
			keys.appendChild(key);
		}
		root.appendChild(keys);
		
		//write the tokenizer: 
		Element tokenizer = doc.createElement("tokenizer");

		// The name element must be the first child of tokenizer. setQuery takes the first child
		// text as the tokenizer name and treats every later child text as a category.
		Element tokName=doc.createElement("name");
		String strTokenizer = (String)tokeSelector.getSelectedItem();
		// The bracketed UI label is saved as "NoTokenizer". setQuery then falls back to
		// "[NoTokenizer]" without a warning.
		if (strTokenizer.equals("[NoTokenizer]"))
		    strTokenizer = "NoTokenizer";
		tokName.appendChild(doc.createTextNode(strTokenizer));
		tokenizer.appendChild(tokName);

		LinkedList llFilters = this.filterManager.useWhat();
		for (int i=0; i<llFilters.size(); i++) {
			Element item = doc.createElement("item");
			item.appendChild(doc.createTextNode(llFilters.get(i).toString()));
			tokenizer.appendChild(item);
		}
		root.appendChild(tokenizer);
	
		//write what to output out: 
		Element outFilEl = doc.createElement("outputFilter");
		// Only deselected flags are recorded, as "n". A query without outputFilter attributes
		// therefore means every column is on.
		if (!this.outputFlags[0].isSelected())
			outFilEl.setAttribute("cat", "n");
		if (!this.outputFlags[2].isSelected())
			outFilEl.setAttribute("num", "n");
		if (!outputFlags[3].isSelected())
			outFilEl.setAttribute("per", "n");
		if (!outputFlags[4].isSelected())
			outFilEl.setAttribute("keyval", "n");
		root.appendChild(outFilEl);

		return doc;
	}

	/**
	 * Called by AbstractMultiApply.
	 */
	public int getToolID() {
		return 18;
	}
	
	
	public String setQuery(Document query) {
		// The XPath expressions below start with "/" and are given the root element as context. So
		// "/xpath" refers to a child of statisticsquery.
		Element eRoot = query.getDocumentElement();

		//<nameSensitive> tag -----------------------------     
		LinkedList l = MainXPath.processXPath("/xpath/@Element_Name_Sensitive", eRoot);
		if (l.size() == 0)
			this.nameSensitive.setSelected(false);
		else {
			// Any value other than the exact string "true", such as "TRUE" or "yes", leaves the
			// box cleared.
			String valueOfAttr = ((Attr)l.get(0)).getValue();
			if (valueOfAttr.equals("true")) 
				this.nameSensitive.setSelected(true);
			else
				this.nameSensitive.setSelected(false);
		}

		//read xpath: 
		LinkedList ll = MainXPath.processXPath("/xpath/text()", query.getDocumentElement());
		this.xpath.setText(ll.size() > 0 ? ll.getFirst().toString() : "");

		//read tokenizer: 
		//if tokenizer is not set, set "[NoTokenizer]" in the cmb:
		LinkedList ll1 = MainXPath.processXPath("/tokenizer/child::*/text()", query.getDocumentElement());
		String warning = "";
		if (ll1.size() > 0) {
			// The first text is removed as the tokenizer name, which leaves only the category item
			// texts in ll1. If the name is "NoTokenizer" and hasTokenizer rejects it, the
			// selection becomes "[NoTokenizer]" with no warning. An unknown real name adds a
			// warning line instead.
			String nameTokenizer = ll1.remove(0).toString();
			if (!StatisticsProcessor.hasTokenizer(nameTokenizer)) {
				this.tokeSelector.setSelectedItem("[NoTokenizer]");
				if (!nameTokenizer.equals("NoTokenizer"))
					warning += "<!> Tokenizer '"+nameTokenizer+
					                      "' was not found in the system and the selection was set to '[NoTokenizer]'.\n";
			}
			else
				this.tokeSelector.setSelectedItem(nameTokenizer);
		}
		else
			this.tokeSelector.setSelectedItem("[NoTokenizer]");

		// The saved categories go into a Vector so each match can be removed. This way a name
		// listed twice can mark only as many rows as it appears.
		Vector vTokens = new Vector();
		for (int i=0; i<ll1.size(); i++)
			vTokens.add(ll1.get(i).toString());
		// The category rows are restored only after the tokenizer has been chosen. eventPerformed
		// replaces filterManager on a "Tokenizer" command, which would discard any flags set
		// earlier.
		LinkedList llTokens = this.filterManager.useWhat();
		if (llTokens.size() != 0)
			for (int i=0; i<llTokens.size(); i++)  {
				// Column 1 of each category row is its selection flag. A row is set true only when
				// its name is still among the saved items. When no items were saved, every row is
				// cleared.
				if (vTokens.isEmpty())
					this.filterManager.setValueAt(new Boolean(false), i, 1);
				else if (vTokens.remove((String)llTokens.get(i)))
					this.filterManager.setValueAt(new Boolean(true), i, 1);
				else
					this.filterManager.setValueAt(new Boolean(false), i, 1);
			}

		LinkedList listKey = new LinkedList();
		LinkedList	ll2 = MainXPath.processXPath("/keys",query.getDocumentElement());
		// A query without a keys element still gets one empty ascending key. This keeps the key
		// table from being empty.
		if (ll2.size() == 0) {
			//set default value:
			SortKey sortKey=new SortKey("",true,false,false,false,false,"[NoTokenizer]");
		    listKey.add(sortKey);
		}
		else {
			Node keysElement = (Node)ll2.get(0);
			warning += constructKeys(listKey,keysElement);
		}
		this.xpaths.setDataFire(listKey);

		///keep current values to not ask for nothing when close:
		this.oldKeys.clear();
		oldnameSensitive = nameSensitive.isSelected();
		oldXpath = this.xpath.getText();
		oldTokenizer = (String)tokeSelector.getSelectedItem();
		this.oldCategory = this.filterManager.useWhat();
		LinkedList llKeys = this.xpaths.getKeys();
		for (int i=0; i<llKeys.size(); i++) {
			String allKey = new String();
			SortKey keys = (SortKey)llKeys.get(i);
			allKey = allKey.concat(keys.getKey());
			allKey = allKey.concat(keys.getOrder() ? "asc" : "desc");
			allKey = allKey.concat(keys.getTrim() ? "y" : "n");
			allKey = allKey.concat(keys.getNumber() ? "y" : "n");
			allKey = allKey.concat(keys.getRev() ? "y" : "n");
			allKey = allKey.concat(keys.getNormalize() ? "y" : "n");
			allKey = allKey.concat(keys.getTokenizer());
			this.oldKeys.add(allKey);
		}
		// Flags are restored only when an outputFilter element exists. getAttribute returns "" for
		// a missing attribute, and "" is not "n", so a missing attribute turns its box on.
		final LinkedList outFil = MainXPath.processXPath("/outputFilter",query.getDocumentElement());
		if (outFil.size() > 0) {
			final Element filterEl = (Element)outFil.getFirst();
			this.outputFlags[0].setSelected(!filterEl.getAttribute("cat").equals("n"));
			this.outputFlags[2].setSelected(!filterEl.getAttribute("num").equals("n"));
			this.outputFlags[3].setSelected(!filterEl.getAttribute("per").equals("n"));
			this.outputFlags[4].setSelected(!filterEl.getAttribute("keyval").equals("n"));
		}
		
		// Warnings are separate lines starting with "<!>". An empty string means everything loaded
		// cleanly.
		return warning;
	}


	/**
	 * Place here the title/text for the approval button. 
	 * @return the title to be used, e.g. "Do Extract"
	 */
	public String getApproveButtonText() {
		return "Apply Statistics";
	}
/**
 * Called by the parent class at beginning to create the window.
 * This method will return the specific components of this dialog, as parameter to the rest.
 * @returns the specific JPanel of this dialog, to be used by the method that creates the main window
 * NOTE: Size must be set always by invoking some kind of pack() method 
 * (either at the end or when the content is visible on screen).
 */
	public JPanel initSpecificPanel() {
		//top panel:
		JPanel xpathPane = new JPanel();
		// The XPath entry is a ClarkComboBox, read and written as plain text through getText and
		// setText.
		xpath = new ClarkComboBox();
		xpath.setPreferredSize(new Dimension(300,20));
		xpathPane.add(new JLabel("Select  (XPath) : "));
		xpathPane.add(xpath);
		nameSensitive = new JCheckBox("Element Name Sensitive",false);
		xpathPane.add(nameSensitive);
		

        //XPath panel:
        selector=new JComboBox();
        selector.setEnabled(false);
    	selector.addItem("[NoTokenizer]");
        // This list of tokenizer names feeds the key table's tokenizer column editor. It is
        // separate from tokeSelector, which chooses the tokenizer for categories.
        for (String toke : Memory.getMemory().getTokenizersNames()) {
            selector.addItem(toke);
        }
        selector.setEnabled(true);
        
        JComboBox obox = new JComboBox();
        obox.setEnabled(false);
        obox.addItem("Asc");
        obox.addItem("Desc");
        obox.setEnabled(true);

		// KeyTableManager backs a seven-column key table. Columns 1 and 6 get combo-box editors
		// here for order and tokenizer, and column 0 gets an XPath-aware text field.
		this.xpaths = new KeyTableManager(true, (byte) 0);
		keytable = new KeyTable(this.xpaths);
		keytable.setFont(SysInfo.getInstance().getTableViewFont());
        keytable.getColumnModel().getColumn(0).setMinWidth(100);
        keytable.getColumnModel().getColumn(1).setMinWidth(50);
  	    keytable.getColumnModel().getColumn(2).setMinWidth(55);
  	    keytable.getColumnModel().getColumn(3).setMinWidth(55);
  	    keytable.getColumnModel().getColumn(4).setMinWidth(55);
  	    keytable.getColumnModel().getColumn(5).setMinWidth(55);
        keytable.getColumnModel().getColumn(6).setMinWidth(100);
		ClarkTextField cellEditor = ClarkTextField.createTableField();
		cellEditor.enableXPathAware(true);
  	    // Editing starts on a single click, so the user can type a key path without
  	    // double-clicking the cell first.
  	    keytable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cellEditor));
  	    ((DefaultCellEditor)keytable.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
  	    keytable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
  	    ((DefaultCellEditor)keytable.getColumnModel().getColumn(1).getCellEditor()).setClickCountToStart(1);
  	    keytable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(obox));
  	    keytable.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
  	    ((DefaultCellEditor)keytable.getColumnModel().getColumn(6).getCellEditor()).setClickCountToStart(1);
  	    keytable.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(selector));
		keytable.getTableHeader().setReorderingAllowed(false);
		keytable.setRowSelectionAllowed(false);
		keytable.setRowHeight(22);
		keytable.setIntercellSpacing(new Dimension(4,2));
		keytable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane scroller=new JScrollPane(keytable);
		scroller.setPreferredSize(new Dimension(580,70));

	    tokeSelector = new JComboBox();
	    tokeSelector.addItem("[NoTokenizer]");
		for (String toke : Memory.getMemory().getTokenizersNames()) {
			tokeSelector.addItem(toke);
		}
		
		JPanel tokPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tokPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		tokPane.add(new JLabel("Choose Tokenizer : "));
		tokPane.add(tokeSelector);
		
		this.customButton = new JButton("Customize");
		customButton.addActionListener(this);
		// Customize stays disabled until a real tokenizer (index above 0) is chosen.
		// eventPerformed enables it on the "Tokenizer" command.
		customButton.setEnabled(false);
		
		tokPane.add(this.customButton);
		
		listCat = new JList();
		listCat.setVisibleRowCount(2); 
		listCat.setBackground(Color.white);
		final JScrollPane filtTableScrol = new JScrollPane(listCat);
		filtTableScrol.setPreferredSize(new Dimension(100,35));
		tokPane.add(filtTableScrol);
		tokPane.add(new JLabel("     "));
		
		final JButton outFilterButton = new JButton("Output Info");
		outFilterButton.addActionListener(this);
		tokPane.add(outFilterButton);


		// current is set only when a document is open and its file name can be resolved. A
		// NullPointerException while resolving counts the same as no name, and current is left as
		// it was.
		if (Memory.getMemory().getCurrent() != null) {
			String corpusName = Memory.getMemory().getDocumentCorpusName(Memory.getMemory().getCurrent());
			String description = Memory.getMemory().getDocumentDescription(Memory.getMemory().getCurrent());
			String str;
			try {
				str = DocumentManager.getManager().getDocFileName(corpusName, description);
			}
			catch (NullPointerException e) {
				str = null;
			}
			if (str != null)
				current = str;
		}
		
	    // The form starts with an empty category table, which matches the initial "[NoTokenizer]"
	    // selection.
	    this.filterManager = new ColumnTableManager(new Vector(), "Tokenizer category", true);
		
		this.tokeSelector.addActionListener(this);
		// The listener is added before the command is set. The fill loop above ran before either,
		// so filling the box triggers no "Tokenizer" handling.
		tokeSelector.setActionCommand("Tokenizer");

		JPanel pan1 = new JPanel(new BorderLayout(0, 0));
		pan1.setBorder(BorderFactory.createTitledBorder("Value Keys"));
		pan1.add(scroller,BorderLayout.CENTER);

		JPanel contentPanel= new JPanel(new BorderLayout(0,0));
		contentPanel.add(xpathPane, BorderLayout.NORTH);
		contentPanel.add(pan1, BorderLayout.CENTER);
		contentPanel.add(tokPane, BorderLayout.SOUTH);
		
		this.pack();
		return contentPanel;

	}

	/**
	 * Handles the actions of the dialog: output flag changes, the output options dialog,
	 * tokenizer selection and tokenizer category customization.
	 * @param e the action event passed when the action is triggered.
	 */
	public void eventPerformed(java.awt.event.ActionEvent e) {
		// Every output-flag box uses this prefix. Marking the form as modified is all the handling
		// it needs.
		if (e.getActionCommand().startsWith("outF")) {
			this.setContentModified(true);
			return;
		}
		
		if (e.getActionCommand().equals("Output Info")) {
			// The dialog is modal, so setVisible blocks until the user closes it. The shared
			// outputFlags boxes are placed into this dialog only while it is open.
			final JDialog outFilDialog = new JDialog(this, "Output Data Options", true);
			outFilDialog.getContentPane().setLayout(new BorderLayout());
			outFilDialog.getContentPane().add(new JLabel ("  Output data in the result XML document:  "), BorderLayout.NORTH);
			final JPanel chBoxes = new JPanel(new GridLayout(5,1,3,3));
			for (int i=0; i<5; i++)
				chBoxes.add(this.outputFlags[i]);
			outFilDialog.getContentPane().add(chBoxes, BorderLayout.CENTER);			
			outFilDialog.pack();
			outFilDialog.setLocationRelativeTo(this);
			outFilDialog.setVisible(true);
			// A Swing component has only one parent. Removing the boxes after the dialog closes
			// releases them, so the next "Output Info" click can add the same boxes again.
			chBoxes.removeAll();
			return;
		}
		
		//commit the value being edited in the key table
	    if (keytable != null) {
	    	// Before a tokenizer or customize action, any value still in an open key-table editor
	    	// is written to the model and the edit is cancelled. Without this, getKeys would miss
	    	// what the user was typing.
	    	int row = keytable.getEditingRow();
	    	int col = keytable.getEditingColumn();
	    	if (row != -1 && col !=-1 && keytable.getCellEditor(row,col) != null) {
		    	Object ob = keytable.getCellEditor(row,col).getCellEditorValue();
				keytable.getModel().setValueAt(ob,row,col);
				keytable.getCellEditor(row, col).cancelCellEditing();
	    	}
	    }		
		
		if (e.getActionCommand().equals("Tokenizer")) {
			// Index 0 is "[NoTokenizer]", which has no categories and leaves nothing to customize.
			// Any other index loads the named tokenizer's categories into a fresh table.
			final int index = this.tokeSelector.getSelectedIndex();
			this.customButton.setEnabled(index > 0);
			if (index == 0) 
				filterManager = new ColumnTableManager(new Vector(), "Tokenizer category", true);
							  
			else 
				filterManager = new ColumnTableManager(new Vector(Memory.getMemory().getTokenizer((String)this.tokeSelector.getItemAt(index)).getCats()), "Tokenizer category", true);
			
			LinkedList llFilters = filterManager.useWhat();	
			listCat.setListData(new Vector(llFilters));
			return;
		} else if (e.getActionCommand().equals("Customize")) {
			final int index = this.tokeSelector.getSelectedIndex();
			// The customize dialog works on a copy that carries over the current columns, flags
			// and column name. A cancelled dialog then leaves filterManager unchanged, and the
			// copy is adopted only when needUpdate() reports a change.
			final ColumnTableManager filterManager1 = new ColumnTableManager(new Vector(Memory.getMemory().getTokenizer((String)this.tokeSelector.getItemAt(index)).getCats()), "Tokenizer category", true);
			filterManager1.setCols(filterManager.getCols());
			filterManager1.setUseit(filterManager.getUseit());
			filterManager1.setfcolName(filterManager.getfcolName());
			final TokenizerFilterDialog filterDialog = new TokenizerFilterDialog(filterManager1, this);
			if (filterDialog.needUpdate()) {
				this.filterManager = filterManager1;
				final LinkedList llFilters = filterManager.useWhat();	
				listCat.setListData(new Vector(llFilters));
			}
			return;
		} 
		
	}
	
	/**
	 * result collects the keys read from the children of a keys element. The return value holds
	 * one warning line per child that KeyLoader reported a problem for.
	 */
	private String constructKeys(LinkedList result, Node element1) {
		String warning = "";
	    NodeList allChild=element1.getChildNodes();
	    for (int i=0;i<allChild.getLength();i++) {
			StringBuffer str=new StringBuffer();
	        try {
	        	// Each child node is cast to Element inside the try. A whitespace text node
	        	// between key elements makes the cast fail, and that exception is caught and
	        	// printed, so loading goes on. Because of this, the warning number counts child
	        	// nodes, not keys.
	        	result.add(KeyLoader.readKey((Element)allChild.item(i), (byte) 0, str, false));
	        }
	        catch (Exception e) {
	            e.printStackTrace(System.err);
	        }
	        if (str.length()!=0)
	        	warning += "<!> Error in Sort Key with number "+(i+1)+":\n   "+str+"!\n";
	    }
		//in the end, make sure that keys is not empty:
		if (result.size() == 0) {
			final SortKey sortKey=new SortKey("",true,false,false,false,false,"[NoTokenizer]");
		    result.add(sortKey);
		}
		return warning;
	} 
	
	/**
	 * return true if there's some modifications in the current setup of the dialog
	 * at the time this API method is called
	 */
	protected boolean isContentModified() {
		// Checks run in a fixed order (flag, XPath, tokenizer, categories, keys) and return at the
		// first difference.
		if (oldnameSensitive != nameSensitive.isSelected())
			return true;
		if (!oldXpath.equals(xpath.getText()))
			return true;
		if (!oldTokenizer.equals((String)this.tokeSelector.getSelectedItem()))
			return true;
		final LinkedList currentCategory = this.filterManager.useWhat();
		// Category names are compared by position. The same names in a different order count as a
		// change.
		if (currentCategory.size() != oldCategory.size())
			return true;
		for (int i=0; i<currentCategory.size(); i++)
			if (!((String)currentCategory.get(i)).equals((String)this.oldCategory.get(i)))
				return true;
		
		LinkedList llKeys = this.xpaths.getKeys();
		if (llKeys.size() != this.oldKeys.size())
			return true;
		// Keys are compared by rebuilding each signature in the same format as oldKeys. A change
		// in any flag, the order, the key text or the tokenizer shows up as a difference.
		for (int i=0; i<llKeys.size(); i++) {
			String allKey=new String();
			SortKey keys = (SortKey)llKeys.get(i);
			allKey = allKey.concat(keys.getKey());
			allKey = allKey.concat(keys.getOrder() ? "asc" : "desc");
			allKey = allKey.concat(keys.getTrim() ? "y" : "n");
			allKey = allKey.concat(keys.getNumber() ? "y" : "n");
			allKey = allKey.concat(keys.getRev() ? "y" : "n");
			allKey = allKey.concat(keys.getNormalize() ? "y" : "n");
			allKey = allKey.concat(keys.getTokenizer());
			if (!allKey.equals((String)this.oldKeys.get(i)))
				return true;
		}
		return false;
	}
/**
 * {@inheritDoc}
 */
	protected void setContentModified(boolean stat) {
		// Adding a marker entry makes oldCategory one element longer than the live category list.
		// isContentModified then returns true at its size check, until the next snapshot.
		if (stat)
			//mark as modified by making the stored categories differ from the current ones
			this.oldCategory.add("abc-de");
		else { 
			// Passing false takes a fresh snapshot with the same steps setQuery uses, so the form
			// reads as unmodified right after a save.
			this.oldKeys.clear();
			this.oldXpath = this.xpath.getText();
			this.oldnameSensitive = this.nameSensitive.isSelected();
			this.oldTokenizer = (String)this.tokeSelector.getSelectedItem();
			this.oldCategory = this.filterManager.useWhat();
			final LinkedList llKeys = this.xpaths.getKeys();
			for (int i=0; i<llKeys.size(); i++) {
				String allKey=new String();
				final SortKey keys = (SortKey)llKeys.get(i);
				allKey = allKey.concat(keys.getKey());
				allKey = allKey.concat(keys.getOrder() ? "asc" : "desc");
				allKey = allKey.concat(keys.getTrim() ? "y" : "n");
				allKey = allKey.concat(keys.getNumber() ? "y" : "n");
				allKey = allKey.concat(keys.getRev() ? "y" : "n");
				allKey = allKey.concat(keys.getNormalize() ? "y" : "n");
				allKey = allKey.concat(keys.getTokenizer());
				this.oldKeys.add(allKey);
			}			
		}
	}
/**
 * {@inheritDoc}
 */
	protected void resetDialog() {
		// The widgets and their snapshot fields are reset together, so a reset form is not
		// reported as modified. The single default key matches the signature seeded into oldKeys
		// by the constructor.
		this.xpath.setText("");
		tokeSelector.setSelectedItem("[NoTokenizer]");
		LinkedList listKey = new LinkedList();
		//set default value:
		SortKey sortKey=new SortKey("",true,false,false,false,false,"[NoTokenizer]");
	    listKey.add(sortKey);

        this.xpaths.setDataFire(listKey);
		this.oldXpath = "";
		this.nameSensitive.setSelected(false);
		this.oldnameSensitive = false;
		this.oldTokenizer = "[NoTokenizer]";
		this.oldCategory.clear();
	}
	
	private boolean hasTrue(String str) {
		return str.equals("1");
	}	
	
}
