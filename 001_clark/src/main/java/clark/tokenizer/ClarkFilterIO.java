/*
 * Exports the filters held in Memory to an XML document and imports them back into Memory. On
 * export, saveFiltersInXML has createFiltersDOM build a CLaRK_document_filters root. Each filter
 * becomes a filter element holding tokenizer/tt and xpath/expr children, and DOMPrinter then
 * writes the tree out. On import, getFiltersFromFile loads the file and checks the root tag, then
 * getFiltersFromDOM turns each child into a ClarkFilter: it settles name clashes through
 * ImportOptionsDialog and compiles each XPath. Result, warning and error text build up in three
 * buffers across calls, to be read through the getters afterwards.
 */
package clark.tokenizer;

import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.editor.ImportExport.ExportDefinitions;
import clark.editor.ImportExport.ImportOptionsDialog;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClarkFilterIO{
 
    /**
     * Document used to create every element. createFiltersDOM appends its root here, so this
     * document must not have a document element yet, because DOM allows only one.
     */
    private Document doc;
    /**
     * Lists each filter saved or loaded, one "Filter name - x" line per filter.
     */
    private StringBuffer resultMessage;
    /**
     * Per-filter warnings (skipped duplicate or uncompilable XPath rows), grouped under the
     * filter's name.
     */
    private StringBuffer warningMessage;
    /**
     * Filters dropped entirely on import, such as a filter element with no name attribute.
     */
    private StringBuffer errorMessage;
    /**
     * Owner of the wrong-root-tag message in getFiltersFromFile; with null, JOptionPane uses its
     * default frame.
     */
    private JDialog dialog;
    
	/**
	 * Builds an instance with no owner dialog; a null document is replaced by an empty one from
	 * DOMFactory.
	 */
	public ClarkFilterIO(Document doc_){
    
        dialog = null;
        if(doc_==null) doc = DOMFactory.getEmptyDocument(null);
        else doc = doc_;
        resultMessage = new StringBuffer();
        warningMessage = new StringBuffer();
        errorMessage = new StringBuffer();

    }
    
	/**
	 * Same as the other constructor, but import error messages are shown over dialog_.
	 */
	public ClarkFilterIO(Document doc_, JDialog dialog_){
    
        dialog = dialog_;
        if(doc_==null) doc = DOMFactory.getEmptyDocument(null);
        else doc = doc_;
        resultMessage = new StringBuffer();
        warningMessage = new StringBuffer();
        errorMessage = new StringBuffer();

    }    

    /**
     * If building the tree throws, the stack trace goes to stderr and filterElement stays null, so
     * the print step receives null. Any print failure is reported only on stderr, and nothing is
     * returned to the caller.
     */
    public void saveFiltersInXML(LinkedList filterNames,
                                 String fileName,
                                 short encoding){

        
        Element filterElement = null;
        try{
          filterElement = createFiltersDOM(filterNames);
        }
        catch(Exception e){        
            e.printStackTrace(System.err);
        }
        try{
            DOMPrinter dp = new DOMPrinter();
            dp.printDOM(filterElement,fileName,null,null, encoding,true);
        }
        catch(Exception eprint) {
            System.err.println("Error while saving XML DTD: "+eprint.getMessage());
        }
                
    }    
    
   /**
    * Sorts the requested names with ExportDefinitions and fetches each filter from Memory. A name
    * with no stored filter gives null filterData, and getFilterElement then fails with a
    * NullPointerException. Returns the root, which is also now the document element of doc.
    */
   public Element createFiltersDOM(LinkedList filterNames){
        resultMessage.append("\nSaved Filters:\n");
        /*Create the root element that holds all filter definitions.  */
        Element root = doc.createElement("CLaRK_document_filters");
        doc.appendChild(root);

        /*Get the filter names in sorted order*/
		LinkedList filters = ExportDefinitions.getSortedDefinitions(filterNames);
        
        
        ListIterator filtersLI =  filters.listIterator();
        while(filtersLI.hasNext()){
            String filterName = (String)filtersLI.next(); 
            ClarkFilter filterData = Memory.getMemory().getFilter(filterName);
            root.appendChild(getFilterElement(doc, filterName, filterData));
            resultMessage.append("Filter name - " + filterName + "\n");                     
        }
      
      
        return root;        
    }

    /**
     * Builds one filter element. For example, name "f" with token types [A, B] and expression
     * [//w] gives <filter
     * name="f"><tokenizer><tt>A</tt><tt>B</tt></tokenizer><xpath><expr>//w</expr></xpath></filter>.
     * Empty lists still produce empty tokenizer and xpath elements, so the import paths always
     * find those containers.
     */
    private Element getFilterElement(Document doc,
                                     String filterName,
                                     ClarkFilter filterData){
   
        Element filter = doc.createElement("filter");
        filter.setAttribute("name", filterName);

        LinkedList tokenTypesLL = filterData.getTData();
        LinkedList expressionsLL = filterData.getXData();
 
        Element tokenizerElement = doc.createElement("tokenizer");
        ListIterator li = tokenTypesLL.listIterator();
        while(li.hasNext()){
            String tokenTypeString = (String) li.next();
            Element tokenType = doc.createElement("tt");
            tokenType.appendChild(doc.createTextNode(tokenTypeString));
            tokenizerElement.appendChild(tokenType);
        }

        Element xpathElement  = doc.createElement("xpath");
        ListIterator li1 = expressionsLL.listIterator();
        while(li1.hasNext()){
            String expressionString = (String) li1.next();
            Element expression = doc.createElement("expr");
            expression.appendChild(doc.createTextNode(expressionString));
            xpathElement.appendChild(expression);
        }

        filter.appendChild(tokenizerElement);
        filter.appendChild(xpathElement);
        return filter;
    }        
    
    /*Removes all filters currently held in memory.*/
    public void updateFiltersFromXML(String filtersFileName){
        
        removeOldFilters();                
        
    }
    
    public void removeOldFilters(){
      
        
        /*Copy the names so the filters can be removed while iterating*/
        HashSet filterSet = new HashSet(Memory.getMemory().getFiltersNames());
        Iterator i =  filterSet.iterator();
        while(i.hasNext()){
            String filterName = (String)i.next();
            Memory.getMemory().removeFilter(filterName);
        } 
              
    }
    
    
    /*The method reads an XML file with filter definitions and imports
      the filters found in it.
     **/
   public void getFiltersFromFile(String filtersFileName,
                                  short fileEncoding,
                                  short optionsMode){

       /*Read Filters definitions from an XML file*/
       Element root = readFiltersFromFile(filtersFileName,fileEncoding);
       // readFiltersFromFile has already shown its own error dialog when it returns null.
       if(root==null) return;
       // Only a document whose root is CLaRK_document_filters, as written by createFiltersDOM, is
       // accepted.
       if(!root.getTagName().equals("CLaRK_document_filters")){
           /*THe file does not contain valid Filters object*/
           JOptionPane.showMessageDialog (dialog, 
                "This file does not contain valid Filters document!",
                "Error",
                JOptionPane.ERROR_MESSAGE);
            return;
       }    
       
       getFiltersFromDOM(root, optionsMode);
   }   
   
   /**
    * Loads the file through Loader. Any exception is shown in a dialog owned by
    * ClarkEditor.clarkFrame, not by the dialog field, and null is returned.
    */
   public Element readFiltersFromFile(String filtersFileName, short fileEncoding) {
       
     /*Load the filters document; its root element holds all filter definitions.*/
    Document filtersDoc = null;
    try{
    
        filtersDoc = Loader.loadDocumentAux(filtersFileName,null,fileEncoding, false);
    }
    catch(Exception z){
        JOptionPane.showMessageDialog (ClarkEditor.clarkFrame, 
                    "There was an error while loading XML Filters file.\n"+z.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
       
       return null;
    }

    /*Get the root element from the document*/
    return filtersDoc.getDocumentElement();      

   }
   
   /**
    * Imports every child of root as a filter. Each child node is cast to Element, so a text or
    * comment child between filter elements makes the cast fail with ClassCastException.
    */
   public void getFiltersFromDOM(Element root, short optionsMode){

       resultMessage.append("\nLoaded Filters\n");
       

       LinkedList filterNamesToRemove = new LinkedList();
       /*Proceed with the Filters*/
       LinkedList availableFilters = 
           ExportDefinitions.getLinkedList(Memory.getMemory().getFiltersNames());
           NodeList filtersNodes = root.getChildNodes();
           for(int i=0; i<filtersNodes.getLength(); i++){
               StringBuffer filterWarningMessage = new StringBuffer();
               Element filterElement = (Element)filtersNodes.item(i);
              
               String filterName = filterElement.getAttribute("name");
               
               // getAttribute gives "" when the attribute is absent. The error is numbered by
               // child position, i+1.
               if(filterName.equals("")){
                   errorMessage.append("\nFilter "+(i+1)+" errors:\n");
                   errorMessage.append("The filter name is missing. The filter is ignored.\n");
                   continue;                   
               }
               
               String newFilterName = filterName;
               boolean isOverwrite = false;
               
               // Clash handling: getImportedName returning null skips the filter, and returning
               // the same name means overwrite. For example, if "words" exists and the user keeps
               // "words", the old filter is removed before the new one is added; choosing "words1"
               // adds the filter under that name instead.
               if(availableFilters.indexOf(filterName) != -1){
                   boolean[] isCancel = {false};
                   newFilterName = ImportOptionsDialog.getImportedName(filterName, optionsMode,"Filter", isCancel);
                   if(newFilterName==null) continue;
                   if(newFilterName.equals(filterName))
                   {
                       isOverwrite = true;
                   }
                   filterName = newFilterName;
               }
               ClarkFilter filter = getFilterForElement(filterElement,
                                                        filterName,
                                                        filterWarningMessage);
               if(filter!=null){
                   /*If there is non-empty filter warning message then list that in the 
                    warning message buffer*/
                   if(isOverwrite) {
                       // The old definition is removed first so addFilter receives a free name.
                       Memory.getMemory().removeFilter(filterName);
                   }
                   Memory.getMemory().addFilter(filterName,filter);
                   
                   // A heading is written only for filters that actually produced warnings.
                   if(filterWarningMessage.length() != 0){
                        warningMessage.append("\nFilter "+filterName+" warnings:\n");
                        warningMessage.append(filterWarningMessage);
                   }
                   resultMessage.append("Filter name - " + filterName + "\n");                   
               }
               
           }/*End of for all considered filters*/
   }/*End of getFiltersFromDOM*/
   
   /**
    * Builds a ClarkFilter from one filter element. Token types come from tokenizer/tt text nodes,
    * with empty ones skipped and repeats kept. Expressions come from xpath/expr text nodes, and
    * each must be non-empty, not yet seen and compilable. For example, expressions "//a", "",
    * "//a" and one that fails to compile become [//a], with warnings at rows 3 and 4. Row 2 is
    * skipped silently but still counted.
    */
   private ClarkFilter getFilterForElement(Element filterElement,
                                           String filterName,
                                           StringBuffer filterWarningMessage){
       
       ClarkFilter filter = new ClarkFilter(filterName);
       
       /*Proceed with the token types*/
       LinkedList filterTokenTypes = new LinkedList();
       LinkedList filterTokenTypesNodes = 
           MainXPath.processXPath("tokenizer/tt/text()",filterElement);
       ListIterator li = filterTokenTypesNodes.listIterator();
       while(li.hasNext()){
           String tokenTypeValue = ((Node)li.next()).getNodeValue();
           if(tokenTypeValue.equals("")) continue;
           filterTokenTypes.add(tokenTypeValue);
       }
       /*Process the expressions*/
       LinkedList filterExpressions = new LinkedList();
       LinkedList filterExpressionsNodes = 
           MainXPath.processXPath("xpath/expr/text()",filterElement);
       /*Keep row counter so we can report where are the warnings and errors*/
       int xpathRow = 1;
       ListIterator li1 = filterExpressionsNodes.listIterator();
       while(li1.hasNext()){
           String xpathValue = ((Node)li1.next()).getNodeValue();
           if(xpathValue.equals("")) {
               xpathRow++;
               continue;               
           }
           /*Check if the expression is duplicated. Duplication will
            spoil the further compilation.*/ 
           if(filterExpressions.indexOf(xpathValue) != -1){
               filterWarningMessage.append("The XPath expression at row "+
                                           xpathRow+" is duplicated. The XPath"
                                           +" expression is ignored.\n");
               xpathRow++;
               continue;      
           }
           /*Here try to compile the XPath expression, and if the compilation
            is correct the add it to the filter. If the compilation failed
            mak a record in the filter warning message, the xpath expression
            is not added in the structure*/
           try{
               /*Compile the expression, Catch the exception, and if it is
                raised make a record in the warning message*/
               MainXPath.compile(xpathValue);
           }
           catch(ParseException error){
               // The ParseException message is included, and the expression is left out of the
               // filter.
               filterWarningMessage.append("XPath compilation error at row "+
                                           xpathRow+". "+error.getMessage()+
                                           " The XPath expression is ignored.\n");
               xpathRow++;
               continue;     
           }           
           /*If there is no duplication of the expression then add it to the filter*/
           filterExpressions.add(xpathValue);
           xpathRow++;
       }

       // Both lists are handed over only after all rows are checked, so the filter never holds a
       // rejected expression.
       filter.updateToke(filterTokenTypes);
       filter.updateXPath(filterExpressions);
       return filter;
   }
   
   /**
    * Returns the live buffer, which keeps growing with later export or import calls on this
    * instance.
    */
   public StringBuffer getResultMessage(){
       
       return resultMessage;
   }
   
   /**
    * Each call with a non-empty buffer prepends the heading again, so call it once after an
    * import.
    */
   public StringBuffer getErrorMessage(){
       
       if(errorMessage.length()!=0) errorMessage.insert(0,"\nFilter Errors:");
       return errorMessage;
   }
   
   /**
    * Like getErrorMessage: the "Filter Warnings:" heading is inserted on every call with a
    * non-empty buffer.
    */
   public StringBuffer getWarningMessage(){
       
       if(warningMessage.length()!=0) warningMessage.insert(0,"\nFilter Warnings:");
       return warningMessage;       
   }
}
