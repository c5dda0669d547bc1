/*
 * Shows a modal Result dialog that tabulates word-count statistics and can save them as a
 * statistics XML document. outputHash joins the rows from the WordCounting trees with the given
 * CWord entries, adds each entry's share of the total and a final All: row, and builds the table
 * model that constructDOM later reads. Save rebuilds the document, stores it under a name the user
 * picks, and then offers to open it, while Cancel only closes the dialog. getEmptyResultDOM builds
 * the same document shape with no items.
 */
package clark.statistics;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;
import clark.multiApply.InitUtil;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HashOutPut extends JDialog implements ActionListener{

	JTable hashOModel;

	String docName;

	HashOutPutModel model;

	Document doc;

	/**
	 * Flags by model column: entries 0, 2, 3 and 4 decide whether the category, number, percent
	 * and key value are written for each item, while the element column is always written.
	 */
	boolean[] outputFilters;



	/**
	 * outputFilters is assigned after outputHash runs, which works because only constructDOM reads
	 * it.
	 */
	public HashOutPut(WordCounting wc, LinkedList<CWord> nodes, boolean[] outputFilters_){
	    super(ClarkEditor.clarkFrame, "Result", true);
		outputHash(wc,nodes);
		outputFilters=outputFilters_;
	}

	public void outputHash(WordCounting wc, LinkedList<CWord> nodes){

		// Five parallel lists, one entry per table row; expandTrees fills them first, and the
		// CWord entries are appended after.
		LinkedList<String> cat = new LinkedList();

		LinkedList<String> val = new LinkedList();

		LinkedList<Double> percent = new LinkedList();

		LinkedList<Long> cnt = new LinkedList();

		LinkedList<String> keyValue = new LinkedList();

		wc.expandTrees(cat, val, percent, cnt, keyValue);
	       
		long total = wc.getTotal();

		for (CWord cw : nodes) {
			if(cw.isText())
				cat.add("#text");
			else
				cat.add("<Element>");
			val.add(cw.getWord());
			cnt.add(Long.valueOf(cw.getCounter()));
			keyValue.add(cw.getKeyValue());
		}
		  
		// Percentages for the appended entries: their counts are the last nodes.size() items of
		// cnt, so with 3 rows from expandTrees and 2 nodes, i=0 reads index 3. A count of 25 out
		// of a total of 200 gives 12.5.
		for (int i=0; i<nodes.size(); i++){
			int count = cnt.get(cnt.size()-nodes.size()+i).intValue();
			percent.add((count*100.0)/total);
		}

		// The totals row is always last; constructDOM skips it in the item loop and writes it as
		// the all element.
		cat.add("All:");
		val.add("");
		cnt.add(total);
		percent.add(100.0);
		keyValue.add("");

		model = new HashOutPutModel(cat,val,cnt,percent,keyValue);

		hashOModel = new JTable(model);

	    JScrollPane docTableScrol = new JScrollPane(hashOModel);
	    JPanel panel=new JPanel(new BorderLayout());
	    panel.add(docTableScrol, BorderLayout.NORTH);
	    Button save = new Button("Save");
		save.addActionListener(this);
	    Button cancel = new Button("Cancel");
		cancel.addActionListener(this);
	    JPanel butonsPanel=new JPanel();
	    butonsPanel.add(save);
	    butonsPanel.add(cancel);
	    panel.add(butonsPanel, BorderLayout.SOUTH);

	    getContentPane().add(panel);

	    this.pack();
	    // Centres the packed dialog over the main frame.
	    this.setLocationRelativeTo(ClarkEditor.clarkFrame);


	}

	/**
	 * Returns the document cached by a Save, or else builds a new one, which does not fill the
	 * cache.
	 */
	public Document getDOMResult(String docName){
		if(doc==null)
			return constructDOM(docName);
		else
			return doc;
	}

	/**
	 * Builds a statistics root with a documents element naming the document, one item per table
	 * row except the last, and an all element with the total count and percent. The local doc
	 * hides the field, so the cache is not set here.
	 */
	private Document constructDOM(String docName){

		this.docName=docName;

		Document doc = DOMFactory.getEmptyDocument(null);

		Element root = doc.createElement("statistics");
		doc.appendChild(root);

		Element docs = doc.createElement("documents");

		Element document = doc.createElement("document");
		document.appendChild(doc.createTextNode(docName));
		docs.appendChild(document);

		root.appendChild(docs);

		// the last model row holds the totals and is written separately below
		for(int i=0; i< model.getRowCount()-1; i++){

			Element item=doc.createElement("item");

			if(outputFilters[0]){
				Element cat = doc.createElement("category");
				cat.appendChild(doc.createTextNode(model.getValueAt(i,0).toString()));
				item.appendChild(cat);
			}

			Element el = doc.createElement("element");
			el.appendChild(doc.createTextNode(model.getValueAt(i,1).toString()));
			item.appendChild(el);

			if(outputFilters[2]){
				Element num = doc.createElement("number");
				num.appendChild(doc.createTextNode(model.getValueAt(i,2).toString()));
				item.appendChild(num);
			}

			if(outputFilters[3]){
				Element per = doc.createElement("percent");
				per.appendChild(doc.createTextNode(model.getValueAt(i,3).toString()));
				item.appendChild(per);
			}

			if(outputFilters[4]){
				Element kv = doc.createElement("keyvalue");
				kv.appendChild(doc.createTextNode(model.getValueAt(i,4).toString()));
				item.appendChild(kv);
			}
			root.appendChild(item);
		}

		Element all = doc.createElement("all");
		Element numb = doc.createElement("number");
		// The total count and its 100 percent are read from the last row.
		numb.appendChild(doc.createTextNode(model.getValueAt(model.getRowCount()-1, 2).toString()));
		all.appendChild(numb);
		Element perc = doc.createElement("percent");
		perc.appendChild(doc.createTextNode(model.getValueAt(model.getRowCount()-1,3).toString()));
		all.appendChild(perc);

		root.appendChild(all);

		return doc;

	}

	/**
	 * The same skeleton with no items, a number of 0 and a percent of 100.
	 */
	public static Document getEmptyResultDOM(String fileName){

		Document doc = DOMFactory.getEmptyDocument(null);

		Element root = doc.createElement("statistics");
		doc.appendChild(root);

		Element docs = doc.createElement("documents");

		Element document = doc.createElement("document");
		document.appendChild(doc.createTextNode(fileName));
		docs.appendChild(document);

		root.appendChild(docs);

		Element all = doc.createElement("all");
		Element numb = doc.createElement("number");
		numb.appendChild(doc.createTextNode("0"));
		all.appendChild(numb);
		Element perc = doc.createElement("percent");
		perc.appendChild(doc.createTextNode("100"));
		all.appendChild(perc);

		root.appendChild(all);

		return doc;

	}

	public void actionPerformed(ActionEvent e){
		if("Save".equals(e.getActionCommand())){
			// Rebuilds from the current model into the cached field, so a later getDOMResult
			// returns this document.
			doc=constructDOM(docName);
			String file=docName;
		    // A null result from the save-name prompt skips saving, and flag stays false.
		    String docAndGroupPath = DocumentUtils.getValidSaveName();
			String corpusName=null;
			boolean flag=false;
		    if(docAndGroupPath != null) {
		    	String newDocName = DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[0];
		    	String groupPath = DocumentUtils.spiltDocAndGroupPath(docAndGroupPath)[1];
				corpusName = DocumentManager.getManager().getCorpusName(groupPath);

		    	try {
		    		// On success the saved name replaces docName and flag marks the document as
		    		// stored on disk; a failure is only printed to standard error.
		    		InitUtil.saveToInternalFile(groupPath, "statistics.dtd", newDocName, doc, true, true);
					docName=newDocName;
					flag=true;
				}
		    	catch(Exception ex) {
					System.err.println(ex.getMessage());
				}
			}

			// Answering No closes without opening; any other answer, including closing the prompt,
			// goes on to open the document.
			if(JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
						 "Open the file?",
						 "Open?",
						 JOptionPane.YES_NO_OPTION ) == 
					   JOptionPane.NO_OPTION) {
					dispose();
					return;
			}
		    Cursor oldCursor = ClarkEditor.clarkFrame.getCursor();
		    ClarkEditor.clarkFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    ClarkRuntime.showUIStatusMessage("Loading document");
			// a saved document is reloaded from disk, otherwise it is inserted into memory
			if(flag) {
			    Long index = null;
			    try {
					// The path is the data folder under the work path plus the file name made from
					// the corpus and document name. A load error is shown and leaves index null,
					// so nothing is opened.
					String filePath = ClarkRuntime.getWorkPath() + "/data/" + DocumentUtils.generateFileName(corpusName, docName);
					index = Memory.getMemory().getDumpDocument(filePath, docName, corpusName);
			    } catch(Exception exc) {
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
							      exc.getMessage(),
							      "Error Loading Document",
							      JOptionPane.ERROR_MESSAGE);
			    }
			    if(index != null) {
			    	ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
			    	ClarkEditor.clarkFrame.showDocument(index);
			    }
		    }
			else{
		    	// A result that was not saved goes straight into memory under the statistics DTD,
		    	// titled with the name held before the save.
		    	Long docInd=Memory.getMemory().insertDocument(doc, "statistics.dtd", "Statistics document", "Result Statistics of "+file);
			    ClarkEditor.clarkFrame.showDocument(docInd);
			}
		    ClarkEditor.clarkFrame.setCursor(oldCursor);
		    ClarkRuntime.clearUIStatusMessage();
		    dispose();
		}
		if("Cancel".equals(e.getActionCommand())){
			dispose();
		}
	}
}
