package clark.multiApply;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.DOMPrinter;
import clark.loader.XMLParser;
import clark.memory.DOMInfo;
import clark.xpath.MainXPath;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is the facility that Clark should spawn when it is called by other applications as sub-call. 
 * 
 * The facility accepts query XML given to it as a DOM parameter,  
 * the important bits of the query are the following: 
 * <ul>
 * <li> the ToolName determines the tool it will apply 
 * <li> a list of input documents and groups is used (documents that cannot be loaded are skipped and reported as error messages).
 * <li> the XPath selector selects the start nodes for the tool
 * <li> the tool parameters and settings embedded, as for other incarnations of the tool, hence we generally have to have a query produced previously in the GUI or by a tool, no query building component of the library)
 * </ul>
 * Once given input, it runs the processing and returns the result of its activities as a DOM object. It also provides a demo main method.
 *  
 */
public class ExternalCallProcessor {
	
	/**
	 * Input document name
	 */
	public static final String DOCUMENT_TAGNAME="document";
	
	/**
	 * Input group name
	 */
	public static final String GROUP_TAGNAME="group";
	
	/**
	 * Attribute saying whether the group is processed recursively.
	 */
	public static final String RECURSIVE_ATTR_NAME="recursive";
	
	private ClarkProcessor processor;
	/**
	 * This is a set, so a document listed directly and through a group, or in two groups, is
	 * processed only once. Its iteration order is not the query order.
	 */
	private Set<String> inputs = new HashSet<>();
	
	Logger logger = Logger.getLogger("clark.multiApply.ExternalCallProcessor");
	
	/**
	 * Constructor. 
	 * <p> Important: it requires the Clark runtime to be running (ClarkRuntime.getRuntime() called) 
	 * 
	 * @param query
	 * 		The XML query. See the class description of {@link ExternalCallProcessor}.
	 * @throws Exception
	 * 		The exceptions thrown are of two classes: (i) query documents are not proper and cannot be processed and (ii) setting up the processor ({@link clark.multiApply.UniversalProcessor UniversalProcessor}).
	 */
	public ExternalCallProcessor(Document query) throws Exception{
		// Inputs are read before the processor is built. With no inputs this only logs a warning,
		// and run then processes no documents.
		parseDOMData(query.getDocumentElement());		
		if (inputs.size()==0){
			logger.log(Level.WARNING, "No documents selected for processing");
		}
		processor = UniversalProcessor.constructProcessor(query, null,ClarkProcessor.CONTEXT_SOURCE);
		processor.setResultMode(ClarkProcessor.DIRECT_SOURCE);
	}
	/**
	 * Piece of code parsing the input. 
	 * @param root
	 * @throws
	 * 	Exception The document selections could not be read properly for some possibly user induced reasons.
	 */
	private void parseDOMData(Element root) throws Exception{
		LinkedList<Node> ll = MainXPath.processXPath("/multiple/inputFiles", root);
	
		// Without an inputFiles element the input set stays empty.
		if(ll.size()==0) return;
		root=(Element)ll.getFirst();
		ll = MainXPath.processXPath("/multiple/inputFiles/child::*", root);
		for(Node node:ll){
			if(node.getNodeType() != Node.ELEMENT_NODE) continue;
			if(node.getNodeName().equals(DOCUMENT_TAGNAME)){
				Node firstText=node.getFirstChild();
				// Only a text first child is read, e.g. <group>[Root] texts</group> in the example
				// query. Other content is ignored.
				if(firstText.getNodeType()==Node.TEXT_NODE){
					inputs.add(firstText.getTextContent());
				}
			} else if (node.getNodeName().equals(GROUP_TAGNAME)){
				Node firstText=node.getFirstChild();
				if(firstText.getNodeType()==Node.TEXT_NODE){
					// Recursion happens only when the attribute is exactly "y". A missing
					// attribute reads as the empty string, which gives a non-recursive collection.
					collectGroupContent(firstText.getTextContent(), inputs, 
							//To use recursive procedure?
							((Element)node).getAttribute(RECURSIVE_ATTR_NAME).equals("y"));
				}
			}
		}
	}
	
	public Document run(){
		DocumentManager docManager = DocumentManager.getManager();
		// Makes sure the runtime is started before any document is loaded.
		ClarkRuntime.getRuntime();
		long T0 = System.currentTimeMillis();
		
		int cnt = 0;

		for (String inputDocName: inputs){
			cnt++;
			String corpusName;
			String docName;
			
			String []corpusAndDoc = DocumentUtils.splitCorpusAndDoc(inputDocName);
			corpusName = corpusAndDoc[0];
			docName = corpusAndDoc[1];
			
			logger.log(Level.INFO, "Processing document " + inputDocName);

			long t0 = System.currentTimeMillis();
			DOMInfo info = null; 
			try {
				// The last argument is true exactly when the processor does not modify its inputs.
				info = docManager.loadDocByDescription(corpusName, docName, 
						false == UniversalProcessor.isModifyingInputs(processor));
			    if (info == null){
			    	 throw new Exception("There is problem loading the document!\n");
			    }
			    processor.processDoc(info.root, inputDocName, "concordancequery.dtd");
		    	long t1 = System.currentTimeMillis();
		    	logger.log (Level.INFO, processor.getResultMessage() + "(processing time: " 
		    			+ UniversalProcessor.makeTimeString(t1-t0) + ")");
					    	
		    } catch (Exception ex){
		    	logger.log(Level.SEVERE, ex.getMessage());
		    	ex.printStackTrace(System.err);
		    }		
		}
		// The result is taken once, after every document has been passed to the processor.
		Document resultDoc = processor.getResult();
		
	    ClarkRuntime.runGC();

		long T1 = System.currentTimeMillis();
	    logger.log (Level.INFO, "Operation completed in : " + UniversalProcessor.makeTimeString(T1-T0));
		logger.log (Level.INFO, processor.getFinalResultMessage());
        
	    return resultDoc;
    }
	
	private void collectGroupContent(String groupID, Set<String> inputs, boolean recursive){
		List<String> documents = recursive ? 
				DocumentManager.getManager().getDocsForGroupRecursive(groupID) :
					DocumentManager.getManager().getDocsForGroup(groupID);
		// Each group member is qualified with the group's corpus before it is added.
		String corpusName = DocumentUtils.splitCorpusAndDoc(groupID)[0];
		for (String doc: documents){
			inputs.add(DocumentUtils.unifyCorpusAndDoc(corpusName, doc));
		}
		
	} 
	
	
	/**
	 * UI-free usage example.<br>
	 * Essentially do the following:
	 *   <ul>
	 *     <li> create an empty document (<code>Document dom = DOMFactory.getEmptyDocument();</code>)
	 *     <li> load the query (e.g. using <code>XMLParser</code> -- see below.)
	 *     <li> create a <code>ExternalCallProcessor</code>
	 *     <li> call <code>ExternalCallProcessor.run</code> method
	 *   </ul>. 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception{
		//Please subsititute here a suitable Query for your liking.
		//It is a bit easier to construct it in Clark GUI (including checking whether the query works).
		String query = "<concordancequery number=\"n\" path=\"n\" source=\"n\" special=\"n\" toolName=\"Concordance\"><xpath>//text()/parent::*</xpath><search grMode=\"simplified\" type=\"grammar\"><textQuery>&quot;\ufffd\ufffd&quot;</textQuery><tokenizer>MixedWord</tokenizer><filter>[NoFilter]</filter></search><multiple><inputFiles><group>[Root] texts</group></inputFiles></multiple></concordancequery>";

		
			
        // The constructor requires the runtime to be started first.
        ClarkRuntime.getRuntime();
        Document dom = DOMFactory.getEmptyDocument();
		
		XMLParser parser = new XMLParser();
		parser.parse(dom, query, null, 0);
		
	
		ExternalCallProcessor processor= new ExternalCallProcessor(dom);
		Document resultDoc = processor.run();
		
		
		if(resultDoc!=null){
			new DOMPrinter().printDOM(resultDoc.getDocumentElement(), System.out, null,
					  (short) 0);
		}
		else System.out.println("No result generated");
		
	}
}
