/*
 * Shows the statistics gathered by AddExtent in a modal table and, on OK, can export them and
 * write them into the source documents. The five parallel vectors in data feed both the
 * OutPutModel table and the two writers. prepareDOM builds a separate docInfo document for the
 * Save in file option. The Add information option reloads each document from the work path's data
 * folder, adds a header element through addTextInfoToDoc or addTagInfoToDoc depending on word, and
 * saves it back.
 */
package clark.fileInfo;

import clark.common.ClarkFileChooser;
import clark.common.ClarkRuntime;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.memory.DOMInfo;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OutPutExtent extends JDialog implements ActionListener {

	JCheckBox fileCheckBox;

	JCheckBox fCheckBox;

	JTable OModel;

	OutPutModel model;

	Vector[] data;
	
	/**
	 * True when the column label is "Category", meaning the data came from AddExtent's word mode;
	 * it picks the writer and the docInfo type attribute.
	 */
	boolean word ;

	/**
	 * Only builds the components; the caller must call setVisible to show the dialog.
	 */
	public OutPutExtent(Vector[] data, String columName) {
		super(clark.editor.ClarkEditor.clarkFrame, "Result", true);
		word=(columName=="Category");
		this.data = data;
		dispalay(columName);
	}

	public void dispalay(String columName) {
		model = new OutPutModel(data, columName);
		OModel = new JTable(model);
		JScrollPane docTableScrol = new JScrollPane(OModel);
		docTableScrol.setPreferredSize(new Dimension(350, 200));
		fileCheckBox = new JCheckBox("Save in file ", false);
		fileCheckBox.addActionListener(this);
		fCheckBox = new JCheckBox("Add information ", true);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(this);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		JPanel upperPanel = new JPanel();
		upperPanel.add(fCheckBox);
		upperPanel.add(fileCheckBox);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		JPanel buttons = new JPanel(new GridLayout (2,1));
		buttons.add(upperPanel);
		buttons.add(buttonPanel);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(docTableScrol, BorderLayout.CENTER);
		contentPanel.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(contentPanel);
		pack();
		setLocationRelativeTo(clark.editor.ClarkEditor.clarkFrame);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Cancel")) {
			dispose();
			return;
		}
		if (e.getActionCommand().equals("OK")) {
			// Export runs before the documents are updated; cancelling the file chooser returns
			// without updating any document and leaves this dialog open.
			if (fileCheckBox.isSelected()) {
				ClarkFileChooser fd = new ClarkFileChooser(
						clark.info.SysInfo.getInstance().getLastExportFileDirectory(),
						"Save", "Filename For The Result", clark.info.SysInfo
								.getInstance().getOutEncoding());
				int choice = fd.showDialog(this, "Save");
				if (choice != JFileChooser.APPROVE_OPTION)
					return;
				// The encoding id comes from whichever file filter is selected in the chooser, so
				// the filter the user picks also sets the output encoding.
				short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
				File outFile = fd.getSelectedFile();
				Document saveDoc = prepareDOM();
				try {
					DOMPrinter printer = new DOMPrinter(clark.info.SysInfo
							.getInstance().getExportOptions());
					printer.printDOM(saveDoc.getDocumentElement(), outFile
							.getAbsolutePath(), null, null, encoding, false);					
					JOptionPane.showMessageDialog(clark.editor.ClarkEditor.clarkFrame,
							"Result saved successfully in file:\n"
									+ outFile.getAbsolutePath() + ".", "",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception io) {
					JOptionPane.showMessageDialog(clark.editor.ClarkEditor.clarkFrame,
							"Error appeared while saving result:\n"
									+ io.getMessage(), "I/O Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
			if (fCheckBox.isSelected()){
				
				for (int i = 0; i < data[0].size(); i++){
					String outFileName = (String) data[1].get(i);
					ClarkRuntime.showUIStatusMessage("Updating document: "+data[0].get(i));
					DOMInfo doc = null;
					try {
						String docName = (String) data[0].get(i);
						String corpusName = (String) data[4].get(i);
						// Reloads from disk rather than reusing the documents AddExtent read,
						// using the file name recorded for the same index in slot 1.
						doc = clark.memory.DocMemory.loadDOM(ClarkRuntime.getWorkPath() + "/data/"+outFileName,docName,corpusName);
		
					} catch (Exception ioe) {
						// A document that cannot be loaded is skipped. A failed save below is
						// reported in a message, and the loop moves on.
						continue;
					}
					Vector cats = (Vector)data[2].get(i);
					Vector vals = (Vector)data[3].get(i);
					if(word)
					addTextInfoToDoc(doc.root, cats, vals);
					else addTagInfoToDoc(doc.root, cats, vals);
					try {
						doc.saveToFile(ClarkRuntime.getWorkPath() + "/data/"+outFileName);
					} catch(Exception exc) {
						JOptionPane.showMessageDialog(clark.editor.ClarkEditor.clarkFrame,
								"Error appeared while saving document:\n"
										+ data[0].get(i) + "\n" + exc.getMessage(), "I/O Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
				ClarkRuntime.clearUIStatusMessage();
			}
			dispose();
		}
	}
	/**
	 * Builds encodingDesc/tagsDecl with one tagUsage per tag (gi is the tag, occurs is its count).
	 * Removes every existing encodingDesc matched by /teiHeader/encodingDesc, then places the new
	 * one as the second child node of teiHeader. If that lookup query throws, an error is shown
	 * and the document is left unchanged.
	 */
	public void addTagInfoToDoc(Document doc, Vector cat, Vector val) {
	
		Element encodDesc = doc.createElement("encodingDesc");
		Element tagsDecl = doc.createElement("tagsDecl");
		for(int i = 0;i<cat.size();i++){
		Element tagUs = doc.createElement("tagUsage");
			tagUs.setAttribute("gi", (String) cat.get(i));
			String valueText = val.get(i) + "";
			tagUs.setAttribute("occurs", valueText);
			tagsDecl.appendChild(tagUs);
		}
		encodDesc.appendChild(tagsDecl);
			LinkedList existEncoding = new LinkedList();
			try{
			existEncoding = MainXPath.processXPath("/teiHeader/encodingDesc",
					doc.getDocumentElement());
			} catch (Exception exc) {
				exc.printStackTrace(System.err);
		JOptionPane.showMessageDialog(clark.editor.ClarkEditor.clarkFrame, exc.getMessage(), " Error",
						JOptionPane.ERROR_MESSAGE);
				return;
		}	
		try {
			for (int k = 0; k < existEncoding.size(); k++) {
				Node oldEncoding = (Node) existEncoding.get(k);
				oldEncoding.getParentNode().removeChild(oldEncoding);
			}
			Node header = (Node) MainXPath.processXPath("/teiHeader", doc
					.getDocumentElement()).get(0);
			NodeList headerChildren = header.getChildNodes();
			// Child nodes include text such as whitespace, so item(1) may be a text node. With
			// children [fileDesc, profileDesc] the result is [fileDesc, encodingDesc,
			// profileDesc]; with a single child the new element is appended after it.
			if (headerChildren.getLength() == 1) {
				header.appendChild(encodDesc);
			} else {
			header.insertBefore(encodDesc, headerChildren.item(1));
			}
		} catch (Exception e) {
			Node child = doc.getDocumentElement().getFirstChild();
			child.getParentNode().insertBefore(encodDesc, child);
		}
	}
	/**
	 * Builds extent/interpGrp with one interp per category (type is the category, value is the
	 * count) and inserts it just before the first publicationStmt found under teiHeader. When an
	 * extent already exists, the user is asked once per document; on No nothing is added.
	 */
	public void addTextInfoToDoc(Document doc, Vector cat, Vector val) {
					
				Element extent = doc.createElement("extent");
				Element interpGrp = doc.createElement("interpGrp");
			for (int i = 0; i < cat.size(); i++) {
				Element interp = doc.createElement("interp");
				interp.setAttribute("type", (String) cat.get(i));
				String valueText = val.get(i) + "";
				interp.setAttribute("value", valueText);
				interpGrp.appendChild(interp);
				}
				extent.appendChild(interpGrp);
				LinkedList existExtent = new LinkedList();
				try{
				 existExtent = MainXPath.processXPath(
						 "/teiHeader//extent", doc.getDocumentElement());
	
				} catch (Exception exc) {
					exc.printStackTrace(System.err);
			JOptionPane.showMessageDialog(clark.editor.ClarkEditor.clarkFrame, exc.getMessage(), " Error",
							JOptionPane.ERROR_MESSAGE);
					return;
			}
	
		try {
			Node publicationStmt = (Node) MainXPath.processXPath(
					"/teiHeader//publicationStmt", doc.getDocumentElement()).get(0);
			if(existExtent.size()==0){
				publicationStmt.getParentNode().insertBefore(extent, publicationStmt);
				}
			else{
				int selectedValue = JOptionPane.showConfirmDialog(clark.editor.ClarkEditor.clarkFrame,
						"Tag <extent> exists.\n Do you want to replace with new values", "",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(selectedValue == JOptionPane.YES_OPTION){
					// Only the first existing extent is removed. removeChild needs it to be a
					// child of publicationStmt's parent; otherwise the DOM throws, and the catch
					// below inserts the new extent at the start of the document element.
					publicationStmt.getParentNode().removeChild((Node)existExtent.get(0));
					publicationStmt.getParentNode().insertBefore(extent, publicationStmt);
					}
				}
		} catch (Exception e) {
			Node child = doc.getDocumentElement().getFirstChild();
			child.getParentNode().insertBefore(extent, child);
		}
	}
	private Document prepareDOM() {
		Document doc = clark.dom.impl.DOMFactory.getEmptyDocument(null);
		Element root = doc.createElement("docInfo");
		if(word)
			root.setAttribute("type", "words");
		else 	root.setAttribute("type", "tags");
		doc.appendChild(root);

		for (int i = 0; i < data[0].size(); i++) {
			Element docNode = doc.createElement("document");
			docNode.setAttribute("name", (String) data[0].get(i));
			root.appendChild(docNode);
			Vector cats = (Vector)data[2].get(i);
			Vector vals = (Vector)data[3].get(i);
			for (int j = 0; j < cats.size(); j++) {
				Element entry = doc.createElement("entry");
				entry.setAttribute("item", cats.get(j).toString());
				entry.setAttribute("count", vals.get(j).toString());
				docNode.appendChild(entry);
			}
		}
		return doc;
	}

	
}
