package clark.loader;

import clark.charConverter.CharManager;
import clark.choosers.DTDChooser;
import clark.dom.impl.ClarkDocument;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTD;
import clark.dtd.DTDFactory;
import clark.dtd.DTDInfoDialog;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.loader.rtf.RTFReader;
import clark.memory.DOMInfo;
import clark.memory.DTDInfo;
import clark.memory.Memory;
import clark.multiApply.InitUtil;
import clark.xpath.MainXPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used when reading XML documents or parts of them. It provides
 * several versions of the <code>loadDocument</code> method, returning a unique
 * identifier when the loaded document is inserted into the repository for storing
 * XMl documents.<br>
 * Also a method for loading a DTD from a file into the repository is provided.<br>
 * A special method is defined for showing the information about the newly loaded
 * DTD.
 *
 */
public class Loader {

    /**
     * Loads a DTD from a file and inserts it to the memory.
     *
     * @param fName the name of the DTD file in where the DTD is stored
     * @param encoding the encoding of the file
     * @return the name of the DTD inserted.
     * @throws Exception if the loading fails
     */
    public static String loadDTD(String fName, short encoding) throws Exception {
        DTD dtd = DTDFactory.createDTDFromFile(fName, encoding);
        return loadDTD(fName, dtd);
    }

    /**
     * If DTD does not specify its DOCTYPE, the user is asked to enter it
     */
    public static String loadDTD(String fName, DTD dtd) throws Exception {
        String docType = dtd.getDoctype();
        if (docType.length() == 0) {
            LinkedList pp = new LinkedList();
            pp = dtd.getAllTags();
            docType = (String) JOptionPane.showInputDialog(
                    ClarkEditor.clarkFrame,
                    "Choose a preferred DOCTYPE for " + fName,
                    "Loading DTD", JOptionPane.PLAIN_MESSAGE, null,
                    pp.toArray(), pp.getFirst());
            if (docType == null)
                throw new Exception("You must enter a DOCTYPE!");
            dtd.setDoctype(docType);
        }
        String dtdName = fName;
        int slashIndex = Math.max(fName.lastIndexOf("/"), fName.lastIndexOf("\\"));
        if (slashIndex > 0)
            dtdName = fName.substring(slashIndex + 1);
        return Memory.getMemory().insertDTD(dtd, docType, dtdName);
    }

    /**
     * Compiles a DTD.
     * On successful compilaton shows a dialog for the info about the DTD
     * else it shows a popup window with error message.
     *
     * @param dtdData the String with the DTD data
     * @param buffer contains information about the DTD
     */
    public static void compileDTD(String dtdData, Hashtable buffer) {
        DTD dtd = null;
        try {
            dtd = DTDFactory.createDTDFromString(dtdData);
        } catch (Exception e) { // compilation of the DTD has failed
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "The DTD compilation failed:\n" + e.getMessage(),
                    "DTD Compilation Failed",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        DTDInfoDialog dialog = new DTDInfoDialog(dtd, (String) buffer.get("DTD"), (String) buffer.get("DOCTYPE"));
        String newDTDName = dialog.showDialog();
        if (newDTDName != null)
            buffer.put("DTD", newDTDName);
    }

    /**
     * Exports a DTD to a file.
     *
     * @param dtdName the name of the DTD to be exported
     * @param outFile the file to which the DTD will be exported
     */
    public static void exportDTD(String dtdName, File outFile, short encoding) throws Exception {
        if (outFile.exists()) {
            if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                    "File " + outFile.getName() + " already exists!" +
                            "\nReplace existing file?",
                    "Warning", JOptionPane.YES_NO_OPTION) != javax.swing.JOptionPane.YES_OPTION)
                  return;
            outFile.delete();
        }
        HashMap conv = null;
        int encID = SysInfo.getInstance().getCharCorrector();
        // A reverse character table is used only when a character corrector is configured (id
        // above 0). Otherwise the text is written without conversion.
        if (encID > 0)
            conv = CharManager.getReverseTable(encID);
        FileOutputStream out = new FileOutputStream(outFile.getAbsolutePath(), false);
        PrintStream pr = new PrintStream(out);
        String docType = Memory.getMemory().getDTDDoctype(dtdName);
        DOMPrinter.export(pr, "<!DOCTYPE " + docType + " [" + CharManager.NL, encoding, conv);
        printDTD(dtdName, pr, encoding, conv);
        DOMPrinter.export(pr, "]>" + CharManager.NL, encoding, conv);
        pr.close();
        out.close();
        if (pr.checkError())
            throw new Exception("Error writing file " + outFile.getName());
    }

    /**
     * Loads and stores a text document(.txt)
     */
    public static Long importText(String fName, String dtdName, short encoding) throws Exception {
        String fileContent = XMLReader.readData(fName, encoding, true);
        Document doc = DOMFactory.getEmptyDocument(dtdName, null);
        Element el = doc.createElement("textdata");
        doc.appendChild(el);
        el.setAttribute("source", fName);
        el.appendChild(doc.createTextNode(fileContent));
        return Memory.getMemory().insertDocument(doc, dtdName, "textdata", fName);
    }

    /**
     * Exports the text of a document to a file. Used when the document was imported from a textual file
     * (without markup).
     *
     * @param doc the document to be exported
     * @param fName the name of the file
     */
    public static void exportText(Document doc, String fName, short encoding) throws Exception {
        File outFile = new File(fName);
        if (outFile.exists())
            if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                    "File " + outFile.getName() + " already exists!" +
                            "\nReplace existing file?",
                    "Warning", JOptionPane.YES_NO_OPTION) != javax.swing.JOptionPane.YES_OPTION)
                  return;
        FileOutputStream out = new FileOutputStream(outFile);
        PrintStream pr = new PrintStream(out);
        LinkedList ll = MainXPath.processXPath("descendant::text()", doc.getDocumentElement());
        ListIterator it = ll.listIterator();
        while (it.hasNext())
            DOMPrinter.export(pr, it.next().toString(), encoding, null);
        pr.close();
        out.close();
        if (pr.checkError())
            throw new Exception("Error writing file " + outFile.getName());
    }

    /**
     * Loads a document into the repository, but its name of the DTD file or
     * the document type is not specified.
     *
     * @param fName the filename of the document
     * @param dtdName the name of the DTD
     * @param encoding the encoding of the file where the document is stored
     * @throws Exception
     * @return the ID of the document
     */
    public static Long loadDocument(String fName, String dtdName, short encoding) throws Exception {
        return loadDocument(fName, dtdName, false, encoding, false);
    }

    public static Long loadDocument(String fName, String dtdName, short encoding, boolean noWarnings) throws Exception {
        return loadDocument(fName, dtdName, false, encoding, noWarnings);
    }

    /**
     * Loads a document into the repository and checks whether the DOCTYPE and
     * the DTD are specified in it or not. After doing that it returns a unique
     * identifier. If no DTD or the document type are not specified it permits user to specify them
     * after which the document is inserted or user cancels the operation so it is
     * not inserted.
     *
     * @param fName the filename of the document
     * @param dtdName the name of the default DTD
     * @param isDefaultDTD should the DTD to be inserted if it is not specified?
     * @param encoding the encoding of the file
     * @throws Exception if the operation was not successfull
     * @returns the unique ID if the document could be loaded or null otherwise
     */
    public static Long loadDocument(String fName, String dtdName, boolean isDefaultDTD, short encoding, boolean noWarnings) throws Exception {
        // Empty or unreadable content is rejected before any header parsing.
        String fileContent = XMLReader.readData(fName, encoding, true);
        if ((fileContent == null) || fileContent.equals(""))
            throw new Exception("The Document is invalid!");
        return loadDocument(fileContent, dtdName, isDefaultDTD, encoding, fName, noWarnings);
    }


    /**
     * Loads document data into the repository after finding its DTD and document
     * type. The DTD and doctype should be correctly found (according to the document).
     *
     * @param fileContent the content of the XML document
     * @param dtdName the name of the DTD if the document doesn't specify it
     * @param encoding the encoding of the file
     * @param fName the filename of the document
     * @returns the unique id of the document if the document could be stored
     * @throws Exception if the operational was not successful and no document could be stored
     * @see #loadDocument(String, String, short)
     */
    public static Long loadDocument(String fileContent, String dtdName, short encoding, String fName) throws Exception {
        return loadDocument(fileContent, dtdName, false, encoding, fName, false);
    }

    /**
     * Inserts an XML document into the repository for a specified corpus.
     * @param fileContent a string containing the XML document
     * @param docID name of the document
     * @param dtdName name of the DTD (associated with the document)
     * @param corpusId name of the corpus
     */
    public static void addDocumentWithDTD(String fileContent, String docID, String dtdName, String corpusId) throws Exception {
        if(DocumentManager.getManager().isAvailable(corpusId, docID))
            throw new Exception("There is already a document with the same identifier in the system!");
        Hashtable dataBuffer = new Hashtable();
        XMLParser parser = new XMLParser();
        int offset = parser.parseHeader(fileContent, dataBuffer);
        String docType = (String)dataBuffer.get("DOCTYPE");
        boolean corpusExists=false;
        
        // When the header names a DOCTYPE and a DTD that is already loaded, that DTD is used
        // instead of dtdName.
        if(docType != null && !docType.equals("")) {
        String newDTD = (String) dataBuffer.get("DTD");
        if (newDTD != null && Memory.getMemory().hasDTD(newDTD)) {
            dtdName = newDTD;
            DTD dtd = Memory.getMemory().getDTD(dtdName);
            Document doc = DOMFactory.getEmptyDocument(dtdName, null);
            parser.parse(doc, fileContent, dtd, offset);
            if (docType == null) {
                docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(dtdName);
            }
            Enumeration i=DocumentManager.getManager().getAllCorpusesAllDocs().keys();
            while(i.hasMoreElements()){
            String s=(String) i.nextElement();
            if(s.equals(corpusId)){
                corpusExists=true;
                break;
            }
        }
            if(corpusExists){
                corpusId="["+corpusId+"]";
                InitUtil.saveToInternalFile(corpusId, dtdName, docID, doc, true, true);
            }
            else{//if corpusId has been defined but doesnt exist
                throw new Exception("No such corpus exists!");
            }
           return;
        }
    }
        // Without a dtdName, the DTD named in the header must already be loaded, and its first
        // variant is used.
        if (dtdName == null) {
            dtdName = (String)dataBuffer.get("DTD");
            if (dtdName != null && dtdName.trim().length() > 0) {
                if (!Memory.getMemory().hasDTD(dtdName)) {
                        throw new Exception("The Document can't be added because there is no DTD associated with it!");
                }
                    Vector allVariants = Memory.getMemory().getDTDVariants(dtdName);
                        dtdName = (String)allVariants.get(0);
            }
        }
        if (dtdName.equals(""))
            throw new Exception("The Document can't be added because the DTD( associated with it) has an empty name!");

        DTD dtd = Memory.getMemory().getDTD(dtdName);
        Document doc = DOMFactory.getEmptyDocument(dtdName, null);
        parser.parse(doc, fileContent, dtd, offset);
        Enumeration i=DocumentManager.getManager().getAllCorpusesAllDocs().keys();
        while(i.hasMoreElements()){
            String s=(String) i.nextElement();
            String corpusName=corpusId;
            if(s.equals(corpusName)){
                corpusExists=true;
                break;
            }
        }
        if(corpusExists){
            corpusId="["+corpusId+"]";
            InitUtil.saveToInternalFile(corpusId, dtdName, docID, doc, true, true);
        }
        else{//if corpusId has been defined but doesnt exist
            throw new Exception("No such corpus exists!");
        }
    }

    /**
     * Loads doc data. The document is not inserted to the memory.
     */
    public static DOMInfo loadDocumentWithoutInsert(String fileContent, String dtdName, short encoding) throws Exception {
        Hashtable dataBuffer = new Hashtable();
        XMLParser parser = new XMLParser();
        int offset = parser.parseHeader(fileContent, dataBuffer);
        String docType = (String)dataBuffer.get("DOCTYPE");

        if (dtdName==null || dtdName.equals(""))
            throw new Exception("No DTD name supplied! The  document can't be processesd!");   
        DTDIOManager manager = new DTDIOManager();
        DTD dtd = null;
                DTDInfo dtdInfo = manager.getDTD(dtdName);
                if (dtdInfo != null) {
                    dtd = dtdInfo.getDTD();
                }
        Document doc = DOMFactory.getEmptyDocument(dtdName, null);
        parser.parse(doc, fileContent, dtd, offset);
        if (docType == null) {
            docType = manager.getDoctypeOfDTD(dtdName);
        }
        DOMInfo info = new DOMInfo(doc, dtdName, docType);
        return info;
    }

    public static Long loadDocument(String fileContent, String dtdName, boolean isDefaultDTD, 
                                    short encoding, String fName, boolean noWarnings) throws Exception {
        Hashtable dataBuffer = new Hashtable();
        XMLParser parser = new XMLParser();
        int offset = parser.parseHeader(fileContent, dataBuffer);
        String docType = (String)dataBuffer.get("DOCTYPE");

        if (dtdName == null) {
            dtdName = (String)dataBuffer.get("DTD");
            if (dtdName != null && dtdName.trim().length() > 0) {
                if (!Memory.getMemory().hasDTD(dtdName)) {
                    DTDChooser dtdChooser = new DTDChooser("DTD '" + dtdName + "' not found!");
                    dtdName = dtdChooser.showDialog();
                } else if (!noWarnings) {
                    Vector allVariants = Memory.getMemory().getDTDVariants(dtdName);
                    if (allVariants.size() > 1) { // more variants exist
                        dtdName = (String) JOptionPane.showInputDialog(
                                ClarkEditor.clarkFrame,
                                "DTD '" + dtdName + "' has several variants." +
                                " Please, choose one :", "DTD Possible Variants",
                                JOptionPane.QUESTION_MESSAGE, null, allVariants.toArray(), allVariants.get(0));
                    }
                }
            } else {
                DTDChooser dtdChooser = new DTDChooser("Please, choose a DTD for '" + fName + "' :");
                dtdName = dtdChooser.showDialog();
            }
        } else if (isDefaultDTD) {
           String newDTD = (String) dataBuffer.get("DTD");
            if (newDTD != null && Memory.getMemory().hasDTD(newDTD)) {
                dtdName = newDTD;
            }
        }
        // A cancelled chooser or variant prompt leaves the name null, so nothing is inserted.
        if (dtdName == null)
            return null;

        DTD dtd = Memory.getMemory().getDTD(dtdName);
        Document doc = DOMFactory.getEmptyDocument(dtdName, null);
        parser.parse(doc, fileContent, dtd, offset);
        // A document whose DOCTYPE is declared in the DTD, or any document when noWarnings is set,
        // is inserted at once. Otherwise the user decides.
        if (docType != null) { // Check the document type
            do {
                if (noWarnings || dtd.isElementDeclared(docType)) {
                    return Memory.getMemory().insertDocument(doc, dtdName, docType, fName);
                }
                // prompt the user to change the type of the document
                JOptionPane pane = new javax.swing.JOptionPane(
                        "The DOCTYPE ('" + docType + "') of the document in file:" +
                        "\n" + fName + "\n" + "is not defined in DTD '" +
                        dtdName + "'." + "\n" + "The document will not be valid until doctype is not changed!" +
                        "\n" + "Do you want to change it now?",
                        javax.swing.JOptionPane.QUESTION_MESSAGE
                        , JOptionPane.YES_NO_CANCEL_OPTION);
                Object[] options = {"Yes", "No", "Change DTD"};
                pane.setOptions(options);
                pane.setInitialValue("Yes");
                javax.swing.JDialog dialog = pane.createDialog(ClarkEditor.clarkFrame, "Invalid Doctype");
                dialog.setVisible(true);
                String reply = (String) pane.getValue();
                // Closing the dialog counts as "No": the document is inserted with its current
                // DOCTYPE.
                if (reply == null || reply.equals("No")) {
                    return Memory.getMemory().insertDocument(doc, dtdName, docType, fName); // document is loaded but without changing the docType
                } else if (reply.equals("Yes")) {
                    LinkedList pp = new LinkedList();
                    pp = dtd.getAllTags();
                    String newDoctype = (String) JOptionPane.showInputDialog(
                            ClarkEditor.clarkFrame,
                            "Choose a new DOCTYPE :",
                            "New Doctype", JOptionPane.PLAIN_MESSAGE, null,
                            pp.toArray(), pp.getFirst());
                    // Cancelling the DOCTYPE list keeps the old DOCTYPE, but the document is still
                    // inserted.
                    if (newDoctype != null)
                        docType = newDoctype;
                    return Memory.getMemory().insertDocument(doc, dtdName, docType, fName);
                }
                // "Change DTD" opens a chooser, and the question is asked again. Cancelling the
                // chooser ends the loop and returns null without inserting.
                DTDChooser dtdChooser = new DTDChooser("Please, choose a DTD for '" + fName + "' :");
                dtdName = dtdChooser.showDialog();
                if (dtdName != null) {
                    dtd = Memory.getMemory().getDTD(dtdName);
                    doc = DOMFactory.getEmptyDocument(dtdName, null);
                    parser.parse(doc, fileContent, dtd, offset);
                }
            } while (dtdName != null);
            return null;
        }
        // With no DOCTYPE in the header, the DOCTYPE stored with the DTD is used.
        docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(dtdName);
        return Memory.getMemory().insertDocument(doc, dtdName, docType, fName);
    }

    public static Long loadRTFDocument(String fName, String dtdName) throws Exception {
        RTFReader reader = new RTFReader();
        Document doc = reader.readDoc(fName);
        if (doc instanceof ClarkDocument) {
           ((ClarkDocument) doc).setDoctype(dtdName);
        }
        // The document type is taken from the root element name, not from the DTD.
        String docType = doc.getDocumentElement().getNodeName();
        return Memory.getMemory().insertDocument(doc, dtdName, docType, fName);
    }

    public static Document loadDocumentAux(String fName, String dtdName, short encoding, boolean useCorrector) throws Exception {
        String fileContent = XMLReader.readData(fName, encoding, useCorrector);
        return loadDocumentAux(fileContent, dtdName);
    }

    /**
     * A null dtdName parses without a DTD. The header is parsed with no buffer, so its DOCTYPE and
     * DTD entries are ignored. The result is not stored in Memory.
     */
    public static Document loadDocumentAux(String fileContent, String dtdName) throws Exception {
        DTD dtd = null;
        if (dtdName != null)
            dtd = Memory.getMemory().getDTD(dtdName);
        Document doc = DOMFactory.getEmptyDocument(dtdName,null);
        XMLParser parser = new XMLParser();
        int offset = parser.parseHeader(fileContent, null);
        parser.parse(doc, fileContent, dtd, offset);
        return doc;
    }

    public static void printDTD(String dtdName, PrintStream out, short encoding, HashMap conv) throws Exception {
        DTD dtd = Memory.getMemory().getDTD(dtdName);
        DTDPrinter printer = new DTDPrinter(out,encoding,conv);
        printer.write(dtd);
    }

    /* Create a deep copy of tree whose root is oldTree.
     * The copied tree belongs to newDoc document. */
    public static Node adoptSubtree(Document newDoc, Node oldTree) {
        return adoptSubtree(newDoc, oldTree, false);
    }

    /* Create a deep or shallow copy of oldTree, depending on onlyCurrentNode.
     * The copied tree belongs to newDoc document.
     */
    public static Node adoptSubtree(Document newDoc, Node oldTree, boolean onlyCurrentNode) {
        // Attributes are copied by name and value with setAttribute. Children are always copied
        // deeply, because the recursive calls do not pass onlyCurrentNode.
        switch (oldTree.getNodeType()) {
            case Node.ELEMENT_NODE:
                Element el = newDoc.createElement(oldTree.getNodeName());
                NamedNodeMap nnm = oldTree.getAttributes();
                if (nnm != null) {
                    for (int i = 0; i < nnm.getLength(); i++)
                        el.setAttribute(((Attr) nnm.item(i)).getName(), ((Attr) nnm.item(i)).getValue());
                }
                if (onlyCurrentNode)
                    return el;
                NodeList nm = oldTree.getChildNodes();
                if (nm != null) {
                    for (int i = 0; i < nm.getLength(); i++)
                        el.appendChild(adoptSubtree(newDoc, nm.item(i)));
                }
                return el;
            case Node.ATTRIBUTE_NODE:
                Attr a = newDoc.createAttribute(((Attr) oldTree).getName());
                a.setValue(((Attr) oldTree).getValue());
                return a;
            case Node.DOCUMENT_FRAGMENT_NODE:
                // A shallow copy of a fragment yields null, since a fragment without children
                // carries nothing.
                if (onlyCurrentNode)
                    return null;
                DocumentFragment df = newDoc.createDocumentFragment();
                nm = oldTree.getChildNodes();
                if (nm != null) {
                    for (int i = 0; i < nm.getLength(); i++)
                        df.appendChild(adoptSubtree(newDoc, nm.item(i)));
                }
                return df;
            case Node.TEXT_NODE:
                return newDoc.createTextNode(((CharacterData) oldTree).getData());
            case Node.CDATA_SECTION_NODE:
                return newDoc.createCDATASection(((CharacterData) oldTree).getData());
            case Node.COMMENT_NODE:
                return newDoc.createComment(((CharacterData) oldTree).getData());
        }
        // Node types not listed above, such as processing instructions, produce null.
        return null;
    }

}
