/*
 * Holds one open XML document with its DTD name, doctype, description, corpus name, undo and error
 * objects, search state and a saved cursor node. Two constructors wrap a Document that is already
 * in memory. The file constructor reads a saved file, resolves its DTD (asking the user if
 * needed), parses the body and restores the cursor node from a stored XPath. That file can be in
 * an old format with a text header, or a newer one whose header processing instructions carry
 * name, dtd, time and pos. saveToFile writes those same instructions, so its output can be read
 * back by the file constructor.
 */
package clark.memory;

import clark.choosers.DTDChooser;
import clark.common.NodeFilter;
import clark.dom.impl.ClarkDocument;
import clark.dom.impl.DOMFactory;
import clark.editor.XMLTree.ExternalProcessor;
import clark.editor.undo.UndoManager;
import clark.internalFiles.DocumentManager;
import clark.loader.DOMPrinter;
import clark.loader.XMLParser;
import clark.loader.XMLReader;
import clark.statistics.NodeInfo;
import clark.validator.Errors;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMInfo {
    public Document root;
    public String dtd;
    public String docType;
    private String description;
    private String corpusName;
    private String locationPath;
    public  UndoManager undo;
    public  Errors errors;
    
    // adaugate pentru vizualizarea simultana
    // a mai multor documente identice
    public short type = -1;
    /**
     * Handler for an alternative view of this document; it stays null until another component
     * assigns it.
     */
    public ExternalProcessor manager = null;
    
    private boolean isModified = false;
    /**
     * Time stamp in milliseconds, refreshed by the in-memory constructors and by setModified. The
     * file constructor tests it against 0 to tell whether a stamp has been found yet.
     */
    private long timeID = 0;
    // Search information
    private LinkedList searchResult = null;
    /**
     * Index into searchResult; -1 means no result is selected.
     */
    public int searchPos = -1;
    private String xpathQuery = null;
    public NodeFilter searchFilter = null;
    // Pozitia curenta in DOM
    public Node pos = null;
    
    public LinkedList getSearchResult() { return searchResult; }
    public String getXPathQuery() { return xpathQuery; }
    
    public void setSearchResult(LinkedList newResult) {
        searchResult = newResult;
    }
    
    public void setXPathQuery(String newQuery) {
        xpathQuery = newQuery;
    }
    
    
    /**
     * Starts in corpus "Root" with no undo manager, no location path and the current time as the
     * stamp.
     */
    public DOMInfo(Document doc, String dtdName, String docType) {
        root = doc;
        dtd = dtdName;
        this.docType = docType;
        description = null;
        locationPath = null;
        corpusName = "Root";
        undo = null;
        errors = new Errors();
        timeID = System.currentTimeMillis();
    }
    
    /**
     * Loads a saved document file. It throws if the file is empty or a single byte, if the old
     * header is cut short, or if the user cancels the DTD choice.
     */
    public DOMInfo(String corpusName, String fileName, String descrName) throws Exception {
        String dtdName = null;
        this.corpusName = corpusName;
        this.locationPath = null;
        
        String fileContent;
        byte[] b;
        boolean isOldFormat = false;
        
        FileInputStream in = new FileInputStream(fileName);
        
        // Verify first byte
        int b1  = in.read();
        
        // Only one byte has been read here, so a file of zero or one byte fails this check.
        if(in.available() == 0)
            throw new Exception("File is corupted!");
        
        // A first byte of 254 or 255 marks the newer format, which starts with two marker bytes;
        // the else branch consumes the second one. Any lower byte is the first character of an
        // old-format description line.
        if(b1 < 254) { // old format
            // Build the name of the document
            StringBuffer t = new StringBuffer(); t.append((char)b1);
            char ch = (char)in.read();
            while((ch != '\n') && (ch != '\r') && (ch != (char)-1)) {
                t.append(ch);
                ch = (char )in.read();
            }
            if(ch == (char)-1) {
                in.close();
                throw new Exception("Invalid file format!");
            }
            // Reads past the terminator. The test below skips one more terminator so that "\r\n"
            // endings work; for "Doc\r\nmy.dtd\r\n*", ch becomes '\n' and then 'm'.
            ch = (char)in.read();
            description = t.toString();
            // Build the name of the DTD
            t = new StringBuffer();
            if((ch == '\r') || (ch == '\n'))
                ch = (char)in.read();
            while((ch != '\n') && (ch != '\r') && (ch != (char)-1)) {
                t.append(ch);
                ch = (char )in.read();
            }
            if(ch == (char)-1) {
                in.close();
                throw new Exception("Invalid file format!");
            }
            dtdName = t.toString();
            
            // Read the end of the document description block
            while((ch != '*') && (ch != (char)-1)) ch = (char)in.read();
            // The old header must end with a '*'; everything after it is the document body.
            if(ch == (char)-1) {
                in.close();
                throw new Exception("Invalid file format!");
            }
            
            isOldFormat = true;
        } else
            in.read();
        
        fileContent = "";
        // Takes all remaining bytes in a single read, then decodes them as UTF-16BE and trims the
        // result.
        b = new byte[in.available()];
        in.read(b);
        in.close();
        
        fileContent = XMLReader.readAsUTF16BE(b).trim();
        
        // Read the header first
        // and consume this part of the document
        Hashtable buffer = new Hashtable();
        XMLParser xmlParser = new XMLParser();
        // Header entries go into buffer under keys such as "<?dtd", "<?name", "<?pos", "<?time"
        // and "DOCTYPE". The returned offset is where the body parse starts later.
        int offset = xmlParser.parseHeader(fileContent, buffer);
        
        root = DOMFactory.getEmptyDocument(null);

        // For the old format the dtd name is already set
        if (!isOldFormat) dtdName = (String) buffer.get("<?dtd");
        
        // Check the dtd
        if( ((dtdName == null) ||                                    // no dtd set
        (!Memory.getMemory().getDTDManager().isDTDCompiled(dtdName))) && 
        // has dtd but non-compiled
        !Memory.getMemory().getDTDManager().restoreDTD(dtdName)        // not a global dtd
        ) {
            // The chooser appears only when the name is missing or not compiled and restoreDTD
            // also fails. A cancelled chooser returns null, which is rejected just below.
            DTDChooser dtdChooser = new DTDChooser(dtdName + " not found! Choose a new DTD for " + description + " :");
            dtdName = dtdChooser.showDialog();
        } 
        
        if (dtdName==null) {
            throw new Exception("Loading canceled!");
        }
        
        // fix the DTD name if previously saved is not OK
        String info = DocumentManager.getManager().getDocDTDName(corpusName, descrName);
        // The DTD name that DocumentManager records for this corpus and description takes
        // priority, but only if that DTD is compiled.
        if (!info.equals(dtdName)) {
            if (Memory.getMemory().getDTDManager().isDTDCompiled(info)) 
                dtdName = info;
        }
        
        if (root instanceof ClarkDocument) {
            ((ClarkDocument)root).setDoctype(dtdName);
        }
        
        this.dtd = dtdName;
        
        // get the Doktype
        docType = (String) buffer.get("DOCTYPE");
        
        // If the header has no DOCTYPE, the default doctype of the resolved DTD is used.
        if (docType==null)  docType = Memory.getMemory().getDTDManager().getDoctypeOfDTD(dtd);
        
        xmlParser.parse(root, fileContent, null, offset);
        
        // set the description ..., if the case
        if (!isOldFormat) {
            description = (String) buffer.get("<?name");
            
            String posXPath = (String) buffer.get("<?pos");
            
            // get the time stamp
            try {
                // The stamp from DocumentManager is preferred. Parse failures are ignored and
                // leave timeID unchanged.
                info = DocumentManager.getManager().getDocTimeStamp(corpusName, descrName);
                timeID = Long.parseLong(info);
            } catch (Exception oe) {}
            
            // Falls back to the "<?time" header only when no stamp was found above.
            if (timeID==0) try {
                timeID = Long.parseLong((String)buffer.get("<?time"));
            } catch (Exception oe) {}
            
            
            if (posXPath!=null)
                // Gaseste nodul curent
                try {
                    // Evaluates the saved XPath from the document element and keeps the first
                    // match. A syntax error leaves pos null.
                    LinkedList ll = MainXPath.processXPath(posXPath, root.getDocumentElement());
                    if (ll.size()>0)
                        pos = (Node) ll.getFirst();
                } catch (ParseException oe) {}
            
        }
        
        // set the description
        if (description==null)
            description = "untitled";
        
        undo = null;
        errors = new Errors();
        
        // Whatever description came from the file or the "untitled" default, the caller's
        // descrName replaces it whenever the two differ.
        if (!description.equals(descrName))
            description = descrName;
        // The document URI serves as the document name. Other code reads it back through
        // getDocumentURI.
        root.setDocumentURI(description);
        if (root instanceof ClarkDocument) {
            ((ClarkDocument)root).setCorpusName(corpusName);
        }
    }
    
    /**
     * Copies the DTD name into a ClarkDocument's doctype, sets the corpus to "Root", and uses the
     * description as the document URI.
     */
    public DOMInfo(Document root, String dtd, String docType, String description, UndoManager undo, Errors errors) {
        this.root = root;
        this.dtd = dtd;
        this.docType = docType;
        this.description = description;
        corpusName = "Root";
        this.undo = undo;
        locationPath = null;
        this.errors = errors;
        
        if (root instanceof ClarkDocument) 
            ((ClarkDocument)root).setDoctype(dtd);
        if (root instanceof ClarkDocument) 
            ((ClarkDocument)root).setCorpusName(corpusName);
        root.setDocumentURI(description);
        timeID = System.currentTimeMillis();
    }
    
    /**
     * The existing file is deleted first, then processing instructions for name, dtd, save time
     * and (if set) pos are inserted before the root element so the file constructor can read them
     * back.
     */
    public void saveToFile(String fileName) throws Exception {
        File f = new File(fileName); f.delete();
        FileOutputStream out = new FileOutputStream(f);
        PrintStream pr = new PrintStream(out);
        
        Element rootEl = root.getDocumentElement();
        root.insertBefore(root.createProcessingInstruction("name", description), rootEl); // set the Document name
        root.insertBefore(root.createProcessingInstruction("dtd", dtd), rootEl);               // set the DTD name
        // set the save date
        root.insertBefore(root.createProcessingInstruction("time", Long.toString(System.currentTimeMillis())), rootEl);
        
        
        // Save the pos as XPath query
        if (pos!=null)
            try {
                // If building the XPath throws a NullPointerException, the trace is printed and
                // the file is saved without a "pos" instruction.
                String posXPath = NodeInfo.evalXPathExpr(pos);
                // set the position as XPath
                root.insertBefore(root.createProcessingInstruction("pos", posXPath), rootEl);
            } catch (NullPointerException npe) {
                npe.printStackTrace(System.err);
            }
        
        
        // write the document
        new DOMPrinter().printDOM((Document)root, pr, null, docType, (short) 2);
        
        // Closing first means checkError below also covers the final flush.
        pr.close();
        
        // remove unused processing marks
        while(
            (root.getFirstChild() != null) &&
        (root.getFirstChild().getNodeType()==Node.PROCESSING_INSTRUCTION_NODE)
        ) root.removeChild(root.getFirstChild());
        // PrintStream does not throw on write failures, so the error flag is checked. This happens
        // only after the temporary instructions are removed, so the DOM is restored even when the
        // save fails. The removal loop takes off every leading processing instruction, including
        // any that were there before the save.
        if (pr.checkError())
            throw new Exception("Error writing file " + f.getName());
    }
    
    /**
     * Refreshes the time stamp on every call, including when the flag is cleared.
     */
    public void setModified(boolean fl) {
        isModified = fl;
        timeID = System.currentTimeMillis();
    }
    
    public long getTimeStamp() { return timeID; }
    
    public boolean isModified() {
        return isModified;
    }
    
    /**
     * With isDocName false, only the description changes. With true, the document URI, which is
     * the document name, changes as well.
     */
    public void setDescription(String newDescr, boolean isDocName) {
        description = newDescr;
        if (isDocName) {
            root.setDocumentURI(newDescr);
        }  
    }
    
    public String getDescription() {
        return description;
    } 

    
    /**
     * Set corpus name.
     */
    public void setCorpusName(String corpusName) {
        this.corpusName = corpusName;
    }
    
    /**
     * Get corpus name.
     */
    public String getCorpusName() {
        return corpusName;
    }

    /**
     * Stays null after construction until a caller sets it.
     */
    public void setLocationPath(String locationPath) {
        this.locationPath = locationPath;
    }

    public String getLocationPath() {
        return locationPath;
    }

}
