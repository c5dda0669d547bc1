package clark.multiApply;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.common.InformationDialog;
import clark.common.InstancesFactory;
import clark.constraints.ConstraintsProcessor;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.entities.EntityProcessor;
import clark.extract.ConcordanceProcessor;
import clark.extract.ExtractProcessor;
import clark.internalFiles.DocInfo;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.matrix.NNProcessor;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.multiApply.multitool.MultiQueryProcessor;
import clark.sort.SortDialog;
import clark.sort.SortProcessor;
import clark.statistics.StatisticsProcessor;
import clark.text.ReplaceProcessor;
import clark.tfsa.TFSAQueryDialog;
import clark.tfsa.TFSAQueryProcessor;
import clark.tools.external.ExternalProgramsProcessor;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpathTools.XPathInsertAttrProcessor;
import clark.xpathTools.XPathInsertChildProcessor;
import clark.xpathTools.XPathInsertParentProcessor;
import clark.xpathTools.XPathInsertSiblingProcessor;
import clark.xpathTools.XPathRemoveProcessor;
import clark.xpathTools.XPathRenameProcessor;
import clark.xpathTools.xpathTransformation.XPathTransformationProcessor;
import clark.xslt.XSLTProcessor;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A class responsible for applying a query processor to the contents of a multiquery
 * specification selected or received as a DOM fragment.
 * Instances of this class are created for any type of query processing - against a
 * whole corpus, selections of documents in the File Manager or selections in the XML
 * Editor.
 * If the multiquery spec contains a sequence of documents to process - they are
 * processed in a row using a separate thread, with the processing performed of a
 * single doc followng the schema : load -> process -> save.
 * If the multiquery spec does not designate a source set of documents - the processing
 * is carried out on the current selection in the XML Editor's active (i.e. currently
 * focused) tab.
 */

public class UniversalProcessor implements Runnable
{
private int              processorID;	// the ID of the processor
private ClarkProcessor   processor;	// the instance of the processor

private LinkedList<String>inputFiles  = null;	// the source doc names
private LinkedList<String>outputFiles = null;	// the destination doc names

private int resultMode   = 1;		// the multiquery mode for the result
private boolean saveMode = false;		// flag if the result doc must be saved
private int productMode  = 2;		// how results are represented
private String  resultDTD     = null;		// the result DTD
private String  resultFolder  = null;		// the result corpus folder name
public static boolean isLastDoc;
public static boolean isNewProcessing=false;

/// These are involved in the display of the process of multiapply
private InformationDialog infoMonitor;
private String processLog = null;
private boolean isExternalCall = false;
private JTextArea auxArea = null;

/**
 * Constructor that parses the multiquery DOM speciication and creates an instance of
 * the processor on which this multiapply will be applied.
 * If an exception occurs - it is rethrown to the caller.
 * @param toolID the ID of the query processor
 * @param query the multiquery spec
 * @throws Exception if any occurs
 */

public UniversalProcessor(int toolID, Document query) throws Exception
  {
  // The status message is cleared on both success and failure before any exception reaches the
  // caller.
  processorID = toolID;
  try {
    ClarkRuntime.showUIStatusMessage("Loading "+SIProvider.getDefaultToolName(toolID)+" tool data");
    parseDOMData(query.getDocumentElement());
    processor = constructProcessor(query,resultDTD,1);
    ClarkRuntime.clearUIStatusMessage();
    }
  catch (Exception e)
    {
    ClarkRuntime.clearUIStatusMessage();
    throw(e);
    }
  }

/**
 * Applies this processor to the data contained in the query specification.
 * The processing is carried out using a separate thread.<br>If the multiquery name
 * is not valid or there are no documents to process - an exception is thrown.<br>
 * While the query processing proceeds new informational dialog is opened -
 * in parallel to the main editor window.
 * @param parent the main editor dialog releted to this multiapply
 * @throws Exception if any occurs
 */

public void apply(JDialog parent) throws Exception
  {
  // The batch path runs when there is no GUI or when the spec named source documents. Otherwise
  // the processor runs on the current editor selection.
  if (!ClarkRuntime.getRuntime().isGUIActive() || inputFiles!=null)
    {
    // parseDOMData always sets both lists to null together, so when there are no input documents
    // and no GUI, this check throws first and the size check below never sees a null list.
    if (outputFiles==null) throw(new Exception("Invalid output document names!"));
    if (inputFiles.size()==0) throw(new Exception("No documents to process!"));
    if (!SIProvider.getDisableUnion(processorID))
      processor.setResultMode(resultMode);
    infoMonitor = new InformationDialog(parent, "Results");

    // For external calls, the dialog's messages go to the caller's text area, and the reference is
    // dropped once handed over.
    if (isExternalCall)
     {
      infoMonitor.suppressInfo(auxArea);
      auxArea = null;
      }
    // Without a GUI, run executes on the calling thread, so apply returns only after all documents
    // are done and processLog has been filled.
    if (false==ClarkRuntime.getRuntime().isGUIActive())
      {
      run();
      }
    else {
      Thread runner = new Thread(this);
      runner.start(); pause(50L);
      // The bar gets three ticks per document, matching the three incBar calls each pass of run
      // makes (before loading, after loading, after processing).
      infoMonitor.init(0,inputFiles.size()*3);
      infoMonitor.getMainDialog().setVisible(!isExternalCall);
      }
    }	///	input document list exists or no GUI is active
  else
    {
    boolean success;
    // For tool 5 with "select all", sourceMode 2 makes the TFSA processor use the targets list as
    // given (retrieveSource returns type-2 contexts unchanged).
    if (processorID == 5)
      {
      if (((TFSAQueryDialog)parent).isAllSellect())
       {
        LinkedList list = ((TFSAQueryDialog)parent).getTargetsFromSelect();
        ((TFSAQueryProcessor)processor).sourceMode = 2;
	success = processor.processCurrentDoc(list);
	}
      else
	success = processor.processCurrentDoc(getCurrentSelection());
      }
    else
      success = processor.processCurrentDoc(getCurrentSelection());

    if(processorID==17)
      ((SortDialog)parent).setAdvanced(true);

    // On failure the dialog is shown again so the user can adjust the query. Processor data is
    // cleared in both cases.
    if (success) parent.dispose();
    else    	 parent.setVisible(true);
    processor.clearData();
    }
    
  }

/**
 * Implements the processing of a sequence of documents as presented by the input
 * list, requested by the multiquery spec.
 * The steps are:
 * <ul><li>prepare the corpus and document names for the output
 * <li>Parse in turn each of the source document descriptions from the list
 * <li>Call the constructor to load the source document in a near-DOM structure
 * <li>Apply this instance of the query processor to this document
 * <li>Save this document if the save option render this meaningful
 * </ul>In addition - this procedure
 * opens and maintain properly the informational dialog with some appropriate messages.
 * If an exception occurs or the user stops the processing - this method stops its
 * work, cleans the resources and updates the manager's index data structure.
 */

public void run()
  {
  // isNewProcessing and isLastDoc are static, so they are shared by every UniversalProcessor.
  // isNewProcessing stays true until the first processDoc call returns.
  isNewProcessing=true;
  DocumentManager docManager = DocumentManager.getManager();
  ClarkRuntime runtimeObject = ClarkRuntime.getRuntime();
  // The worker waits for the dialog to become visible, and apply only shows it after init, so the
  // bar is set up before the first incBar. External calls keep the dialog hidden, so they skip
  // this wait.
  if (runtimeObject.isGUIActive() && !isExternalCall)
    while (!infoMonitor.getMainDialog().isVisible())
      pause(100L);
  String resultCorpusName = docManager.getCorpusName(resultFolder);

  ///	main loop through all documents processed
  long T0 = System.currentTimeMillis();		/// start measuring time
  ClarkRuntime.enableStopFlag();		/// set the "stop processing" flag
  if(inputFiles.size()>1)
    ClarkEditor.isMultiquery = true;
  else
    ClarkEditor.isMultiquery = false;

  for (int i=0; i<inputFiles.size(); i++)
    {
    // isLastDoc becomes true only on the final index, including when there is just one document.
    if(i < inputFiles.size()-1)
      isLastDoc = false;
    else
      isLastDoc = true;
    infoMonitor.incBar();
    /// parse the input document name which comes in the format [corpus]docName
    String corpusAndDocName = inputFiles.get(i);
    String [] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);
    String corpusName = corpusAndDoc[0];
    String docName    = corpusAndDoc[1];
    /// print the header
    infoMonitor.addMessage("\n=============================\n"+
                      "Processing document "+corpusAndDocName+"\n");
    pause(50L);
    ClarkRuntime.showUIStatusMessage("Processing document "+corpusAndDocName);
    pause(50L);
    if (!infoMonitor.isRunning()) break;
    long t0 = System.currentTimeMillis();

    DOMInfo info=null; boolean change=false;
    try	{
      // The last argument is true only for the concordance, statistics and extract processors, the
      // ones isModifyingInputs treats as not changing their source.
      info = docManager.loadDocByDescription(corpusName,docName,false==isModifyingInputs(processor));
      if (!infoMonitor.isRunning()) break;
      if (info==null) throw(new Exception("There is problem loading the document!\n"));
      infoMonitor.incBar();
      /// process the document and append the report to the display
      ClarkRuntime.checkStop();
      ClarkEditor.currentQueryName = corpusAndDocName;
      //for keeping the DTD ref., passing dtd as parameter
      change = processor.processDoc(info.root, corpusAndDocName, docManager.getDocDTDName(corpusName,docName));


      isNewProcessing=false;

      if (!infoMonitor.isRunning()) break;
      infoMonitor.addMessage(processor.getResultMessage()+"\n");
      infoMonitor.incBar(); pause(50L);
      }
    catch (Exception ex)
      {
      ex.printStackTrace(System.err);
      if (!infoMonitor.isRunning()) break;
      // When loading failed, the post-load tick was never reached, so one extra tick is added
      // here; together with the next line, every document still adds exactly three ticks.
      if (info==null) infoMonitor.incBar();
      infoMonitor.incBar();
      infoMonitor.addMessage("Error:\n"+ex.getMessage()+"\n");
      pause(50L); continue;
      }

    /// save the document result from this processing
    if ((saveMode || change) && resultMode==1)
      {
      ClarkRuntime.checkStop();
      /// determine the output corpus and document names
      String  corpusNamef = productMode==2 ? resultCorpusName   : corpusName;
      String  docf        = productMode==2 ? outputFiles.get(i) : docName;
      String corpusfAndDocNamef = DocumentUtils.unifyCorpusAndDoc(corpusNamef,docf);

      ClarkRuntime.showUIStatusMessage("Saving document "+corpusfAndDocNamef);
      pause(50L);
      infoMonitor.addMessage("Saving document "+corpusfAndDocNamef+"\n");
      pause(50L);
      Document resultDoc = processor.getResult();
      if (resultDoc!=null)
        try {
          ///	save the file to XML file and to the DOM manager if the result in Clark
          String dtdName = resultDTD!=null ? resultDTD : docManager.getDocDTDName(corpusName,docName);
          if (productMode==2)
            if(processorID==12)
              InitUtil.saveToInternalFile(resultFolder,dtdName,docf,resultDoc,false,true);
            else
              InitUtil.saveToInternalFile(resultFolder,dtdName,docf,resultDoc,false,false);
          else
            {
            // In overwrite mode the result takes the place of the loaded source DOM, is written to
            // the source file, and its index record is re-added.
            String fileName = docManager.getDocFileName(corpusName,docName);
            info.root = resultDoc;
            info.saveToFile(ClarkRuntime.getWorkPath()+"/data/"+fileName);
            ClarkRuntime.clearStop();
            String time=DocumentUtils.generateDate();
            docManager.addRecord(corpusName,docName,fileName,dtdName,time,true,null,null);
            }
          if (!infoMonitor.isRunning()) break;
          }
        catch (Exception ex)
          {
          ex.printStackTrace(System.err);
          infoMonitor.addMessage("Error:\nThere is problem saving the document "+
                                corpusfAndDocNamef+" !\n");
          if (runtimeObject.isGUIActive())
            { pause(50L);
            javax.swing.JOptionPane.showMessageDialog(infoMonitor.getMainDialog(),
               "Fatal error appeared while attempting to save '"+corpusfAndDocNamef+
               "'\n"+ex.getMessage(),"Error !",JOptionPane.ERROR_MESSAGE);
            }
          // A save failure stops the whole run, while a processing failure above only skips to the
          // next document.
          break;
          }
      else {infoMonitor.addMessage("Error:\nNo result document produced!\n"); pause(50L);}
      resultDoc = null;
      }	// if saveMode
    /// complete the current processing and sample the time
    long t1 = System.currentTimeMillis();
    infoMonitor.addMessage("Processing time: "+makeTimeString(t1-t0)+"\n");
    pause(50L);
    ClarkRuntime.runGC(false);
    } // for by input document list

  // output the union result if the query's multiapply spiecifies it
  if (resultMode==2 && infoMonitor.isRunning())
    {
    ClarkRuntime.checkStop();
    // In united mode, parseDOMData put the "ufn" name at position 0 of outputFiles, and the DTD
    // falls back to that of the first input document.
    String docf = outputFiles.get(0);
    String resultCorpusAndDocf = DocumentUtils.unifyCorpusAndDoc(resultCorpusName,docf);
    try	{
      infoMonitor.addMessage("Saving document "+resultCorpusAndDocf+"\n");
      pause(50L);
      ClarkRuntime.showUIStatusMessage("Saving document "+resultCorpusAndDocf);
      pause(50L);
      Document resultDoc = processor.getResult();
      if (resultDoc!=null)
        {
        String [] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(inputFiles.get(0));
        String dtd = resultDTD!=null ? resultDTD :
                     docManager.getDocDTDName(corpusAndDoc[0],corpusAndDoc[1]);
        InitUtil.saveToInternalFile(resultFolder,dtd,docf,resultDoc,false, false);
        }
      infoMonitor.addMessage("Final Results:\n"+processor.getFinalResultMessage()+"\n");
      infoMonitor.incBar(); pause(50L);
      }
    catch (Exception ex)
      {
      ex.printStackTrace(System.err);
      infoMonitor.addMessage("Error:\nProblem saving "+resultCorpusAndDocf+"!\n");
      if (runtimeObject.isGUIActive())
        { pause(50L);
        javax.swing.JOptionPane.showMessageDialog(infoMonitor.getMainDialog(),
               "Fatal error appeared while attempting to save '"+resultCorpusAndDocf+
               "'\n"+ex.getMessage(),"Error !",JOptionPane.ERROR_MESSAGE);
        }
      }
    }

  // The message log is kept only without a GUI, so getProcessLog returns null after a GUI run.
  if (!runtimeObject.isGUIActive())
    processLog = infoMonitor.getMessageLog();

  // The stop flag is dropped and the index refreshed before processor data is cleared, so
  // documents saved earlier appear in the manager even when the loop ended by break.
  ClarkRuntime.disableStopFlag();
  docManager.updateIndex();
  processor.clearData();
  ClarkRuntime.runGC();	// clean up
  ///	final operations with the dialog
  infoMonitor.incBar();
  if (infoMonitor.isRunning())
    { long T1 = System.currentTimeMillis();
    infoMonitor.addMessage("Operation Completed\n"+
			   "Total processing time: "+makeTimeString(T1-T0)+"\n");
    }
  infoMonitor.stop();
  ClarkRuntime.clearStop();
  ClarkRuntime.clearUIStatusMessage();
  // External calls never show the dialog, so it is disposed here instead of being left for the
  // user to close.
  if (runtimeObject.isGUIActive() && isExternalCall)
   infoMonitor.getMainDialog().dispose();
  }

/**
 * This static testifies the procedure is waiting the current thread to execute
 * for at least a given number of milliseconds.
 * @param time the time for which the procedure must suspend execution
 */

public static void pause(long time)
  { try { Thread.sleep(time+100L); } catch (Exception interuptEx) {}
  }

/**
 * This static function transforms a given number of elapsed milliseconds into a text
 * string of the kind:<br>"time" unit [space count space unit]<br>where
 * <ul><li>time could be 0.1 - 999 representing the milliseconds interval from 0 to 999
 * <li>0.1 - 999 representing the seconds interval from 1 second to 999 seconds
 * <li>m space 1 - 999 representing the minutes interval m min 1 s to 999 min 999 s
 * <li>h space 1 - 999 representing the hours interval h hrs 1 min to 999 hrs 999 min
 * </ul>
 * @param ms the number of milliseconds
 * @return the time string
 */

public static String makeTimeString(long ms)
  { if (ms<100L)           return ms+" ms";
    // Values are truncated, not rounded, and a single digit follows the point, so 450 ms gives
    // "0.4 s" and 12345 ms gives "12.3 s" (12 seconds, then 345/100 = 3).
    if (ms>=100L&&ms<1000L) return "0."+(ms/100L)+" s";
    if (ms>=1000L&&ms<60000L) { long secs  = ms/1000L, secs2=(ms%1000L)/100L;
			        return secs2==0L?secs+" s" : secs+"."+secs2+" s"; }
    // Between one minute and one hour only minutes and seconds are shown, so 125000 ms gives "2 m
    // 5 s" and an exact 120000 ms gives "2 m".
    if (ms>=60000&&ms<3600000L) { long min   = ms/60000L,
			          secs  = (ms%60000L)/1000L;
			          return secs==0L ?     min+" m" :
                                                 min+" m "+secs+" s"; }
    // From one hour upward the seconds are dropped, so 3720000 ms gives "1 h 2 m".
    long hr  = ms/3600000L,
         min = (ms%3600000L)/60000L;
         return min==0L ?     hr+" h" :
                              hr+" h "+min+" m";
  }

/**
 * This method has for a purpose to create the object of the query processor tool.
 * The query is analyzed for the name of the tool associated with this query and
 * then the proper instance is created according with the parameters received.
 * @param query the multiquery specification
 * @param resDTD the DTD name of documents produced
 * @param sourceType the type of the tool : single or multi
 * @return the query processor
 * @exception Error if the tool is not implemented yet
 * @exception Exception if any other exception occurs during its processing
 */

public static ClarkProcessor constructProcessor(Document query,String resDTD,int sourceType) throws Exception
  {
  String toolName=null;
  Element rootElement = query.getDocumentElement();
  String rootTag = rootElement.getNodeName();
  /// find the query tool
  /// Two strategies are possible:
  ///    a) the tool is determined by the name of the first tag
  ///    b) the tool is determined by the attribute "toolName"
  if (rootElement.hasAttribute("toolName"))
    toolName = query.getDocumentElement().getAttribute("toolName");
  else
    toolName = SIProvider.getToolNameByTagName(rootTag);
  int toolID = SIProvider.getToolID(toolName);
  switch (toolID)
    {
    case 1:   return new ConcordanceProcessor(query,sourceType,resDTD);
    case 2:   return new ConstraintsProcessor(query);	/// not a multitool
    case 3:   return new EntityProcessor(query,sourceType);
    case 4:   return new ExtractProcessor(query,sourceType,resDTD);
    // IDs 5 and 6 both build a TFSAQueryProcessor.
    case 5:
    case 6:   return new TFSAQueryProcessor(query,sourceType);
    case 7:   return new XPathInsertAttrProcessor(query,sourceType);
    case 8:   return new XPathInsertChildProcessor(query,sourceType);
    case 9:   return new XPathInsertParentProcessor(query,sourceType);
    case 10:  return new XPathInsertSiblingProcessor(query,sourceType);
    // Tools 12 and 14 are created by class name through InstancesFactory, using a (Document, int)
    // constructor.
    case 12:  return (ClarkProcessor)InstancesFactory.createHandlerService("org.lucene.tools.SearchProcessor",new Class[]{Document.class,int.class},new Object[]{query,Integer.valueOf(sourceType)});
    case 28:  return new NNProcessor(query);	/// not a multitool
    case 101: return new MultiQueryProcessor(query,resDTD,sourceType);
    case 14:  return (ClarkProcessor) InstancesFactory.createHandlerService("org.remote.RemoteQueryCallProcessor",new Class[]{Document.class,int.class},new Object[]{query,Integer.valueOf(sourceType)});
    case 13:  return new XPathRemoveProcessor(query,sourceType);
    case 15:  return new XPathRenameProcessor(query,sourceType);
    case 16:  return new ReplaceProcessor(query,sourceType);
    case 20:  return new XPathTransformationProcessor(query);
    case 17:  return new SortProcessor(query,sourceType);
    case 18:  return new StatisticsProcessor(query,sourceType);
    case 19:  return new XSLTProcessor(query,sourceType);
    case 107: return new ExternalProgramsProcessor(query,sourceType);
    // This is an Error, not an Exception, so callers that catch Exception (such as this class's
    // constructor) do not catch it.
    default : throw(new Error("Tool not implemented, ID:"+toolID));
    }
  }
  ;

/**
 * This static function returns the information if the source document processed by a
 * query processor is modifed in any way.
 * The possible answers are : Yes (TRUE) or No (FALSE).<br>If TRUE is returned -
 * than the processor could reiterate with other source documents and the
 * resulting document must be saved to make modification of the source document
 * happen.
 * @param pr the given multiapply query processor (multiple type)
 * @return the if the processor modifies the source document
 */

public static boolean isModifyingInputs(ClarkProcessor pr)
  {
  // Every processor except these three counts as modifying its input, so a newly added processor
  // type is treated as modifying by default.
  if (!(pr instanceof ConcordanceProcessor) &&
      !(pr instanceof StatisticsProcessor)  &&
      !(pr instanceof ExtractProcessor)      ) return true;
  return false;
  }

/**
 * This method transforms the contexts of the current processing in the input data
 * according with the information given by the source type and the XPath query.
 * In the case of a SINGLE type - there is no need to apply the XPath and the input
 * contexts is returned directly. In the case of MULTI type - the compiled XPath
 * could be applied to each of the contexts and each resulting set of nodes is combined
 * to a returned node set, whwre duplicates are filtered.
 * @param contexts the list of nodes containing the initial contexts
 * @param sourceType the type of the source : single or multi
 * @param xpath the XPath expression
 * @return the list of nodes resulting from the transformation
 */

public static LinkedList<Node> retrieveSource(LinkedList<Node> contexts, int sourceType, String xpath)
  {
	GeneralNode gn=null;

    // A null or blank expression leaves gn null.
    if(xpath!=null && xpath.trim().length()>0)
      gn=MainXPath.compile(xpath);

    return retrieveSource(contexts, sourceType, gn);
  }

/**
 * This method transforms the contexts of the current processing in the input data
 * according with the information given by the source type and the XPath query.
 * In the case of a SINGLE type - there is no need to apply the XPath and the input
 * contexts is returned directly. In the case of MULTI type - the compiled XPath
 * could be applied to each of the contexts and each resulting set of nodes is combined
 * to a returned node set, whwre duplicates are filtered.
 * @param contexts the list of nodes containing the initial contexts
 * @param sourceType the type of the source : single or multi
 * @param gn the XPath expression
 * @return the list of nodes resulting from the transformation
 */

public static LinkedList<Node> retrieveSource(LinkedList<Node> contexts, int sourceType, GeneralNode gn)
  {
  // Dead nodes are removed even for sourceType 2, which then returns the same list unchanged.
  if(contexts!=null && contexts.size()>0)
    DOMUtils.clearDeadNodes(contexts);
  if (sourceType==2) return contexts;
  // With no contexts, the root element of the document currently selected in Memory is used as the
  // single context.
  if (contexts==null||contexts.size()==0)
    {
    // set contexts = list of the root elements of the currently active documents
    contexts = new LinkedList<Node>();
    Long docIndex = Memory.getMemory().getCurrent();
    contexts.add(Memory.getMemory().getDocument(docIndex).getDocumentElement());
    }

  LinkedList<Node> result = new LinkedList<Node>();
  for (Node context : contexts)
    {
    AtomicObject ao = gn.eval(context);
    if (ao.getReturnType() != 1) continue;	// only node sets are collected
    List<Node> res = (List<Node>)ao.getTarget();
    // indexOf keeps only the first occurrence of each node and preserves the order found. The
    // check is linear, so the cost grows quadratically with the result size.
    for (Node resNode : res)
      if (result.indexOf(resNode)==-1)
        result.add(resNode);
    }
  return result;
  }

/**
 * This method returns the selection done by the user in the currently focused tab
 * of the XML Editor.
 * @return the list of currently selected nodes
 */

private LinkedList getCurrentSelection()
  {
  XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
  // Returns null rather than an empty list when there is no active tree or nothing is selected,
  // and this null goes straight to processCurrentDoc.
  if (tree==null) return null;
  TreePath[] tps = tree.getSelectionPaths();
  if (tps==null || tps.length==0) return null;
  LinkedList selection = new LinkedList();
  for (int i=0; i<tps.length; i++)
    selection.add(tps[i].getLastPathComponent());
  return selection;
  }

/**
 * Parses the query speciifcation received as a DOM fragment and extracts from there
 * all the information needed by this multiapply, i.e.:
 * <ul><li>the result folder name
 * <li>the output type (separate or united)
 * <li>the output result mode (new or overwrite)
 * <li>the result DTD name
 * <li>"save" option
 * <li>list of input document names
 * <li>list of output document names
 * </ul>
 * If exception occurs - it is translated for a human level interpretation and
 * rethrown to the caller.
 * @param root the root fo the DOM specification
 * @exception Exception if a parsing error occurs
 */

private void parseDOMData(Element root) throws Exception
  {
  /// get the corpus folder name
  LinkedList<Node> ll;
  ll = MainXPath.processXPath("/multiple",root);
  // Without a "/multiple" root, both file lists stay null, so apply processes the editor
  // selection.
  if (ll.size()==0) return;
  root = (Element)ll.getFirst();
  ll = MainXPath.processXPath("folder/text()",root);
  if (ll.size()==0) throw(new Exception("Result Folder not specified!"));
  resultFolder = ll.getFirst().toString().trim();
  String corpusName = DocumentManager.getManager().getCorpusName(resultFolder);
  if (corpusName==null || corpusName.length()==0) corpusName="Root";
  // An empty folder, or one inside the corpus query folder, is redirected to the tool's result
  // folder. Any other folder must exist in the index, otherwise the tool's default result folder
  // is used.
  if (resultFolder.length()==0 || resultFolder.startsWith(SIProvider.getQueryFolder(corpusName)))
    resultFolder = SIProvider.getResultFolder(corpusName,processorID);
  else
    try	{
	ll = MainXPath.processXPath(DocumentUtils.local2XPath(resultFolder),
                                    DocumentManager.getManager().getIndex());
        if (ll.size()==0) throw(new Exception());
        }
    catch (Exception eee) {resultFolder = SIProvider.getDefaultResultFolder(processorID);}

  /// get the output option
  ll = MainXPath.processXPath("output",root);
  if (ll.size()==0) throw(new Exception("Output options not specified!"));
  Element output = (Element)ll.getFirst();
  // United output is honored only for tools that allow union, and it then requires a non-empty
  // "ufn" name.
  if (!SIProvider.getDisableUnion(processorID) &&output.getAttribute("type").equalsIgnoreCase("united"))
    {
    resultMode = 2;
    String ufn = output.getAttribute("ufn");
    if (ufn.trim().length()==0)
      throw(new Exception("United document result name not specified!"));
    }
  /// get the mode option
  ll = MainXPath.processXPath("mode",root);
  if (ll.size()==0) throw(new Exception("Result mode options not specified!"));
  Element mode = (Element)ll.getFirst();
  // Overwrite mode is accepted only for tools that permit it. Otherwise productMode stays 2.
  if (SIProvider.canOverwrite(processorID))
    if (mode.getAttribute("type").trim().equalsIgnoreCase("overwrite"))
     productMode = 1;
  String defaultSufix = mode.getAttribute("extension").trim();
  if (defaultSufix.length()==0)defaultSufix = SIProvider.getExtensionSufix(processorID);
  saveMode = mode.getAttribute("save").trim().equalsIgnoreCase("y");
  if (!SIProvider.getDisableDTD(processorID))
    resultDTD = output.getAttribute("dtdname").trim();
  // An empty DTD name or "<Original DTD>" becomes null, which makes saving fall back to each
  // source document's own DTD.
  if (resultDTD!=null && (resultDTD.length()==0  || resultDTD.equals("<Original DTD>")))
    resultDTD=null;

  LinkedList<Node> in  = MainXPath.processXPath("inputFiles/document/text()",root);
  LinkedList<Node> out = MainXPath.processXPath("outputFiles/document/text()",root);
  inputFiles  = new LinkedList<String>();
  outputFiles = new LinkedList<String>();
  int i=0;
  for (ListIterator iter=in.listIterator(); iter.hasNext();)
    {
    String corpusAndDocName = ((Text)iter.next()).getData();
    String [] corpusAndDoc  = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);
    String corpName = corpusAndDoc[0];
    String docName  = corpusAndDoc[1];
    // Names without the leading "[" are rebuilt in the [corpus]doc form that run splits again.
    if (!corpusAndDocName.startsWith("[")) /// in case there is no [corpus]doc format
      corpusAndDocName = DocumentUtils.unifyCorpusAndDoc(corpName,docName);
    DocInfo [] docForCorpus = (DocInfo[]) DocumentManager.getManager().getAllCorpusesAllDocs().get(corpName);
    boolean ifDocExist=false;
    for(int j=0; j<docForCorpus.length; j++)
      if(docForCorpus[j].getName().equals(docName)){
	ifDocExist=true; break;
      }

    // i advances for every listed input, including skipped ones, so out.get(i) always pairs with
    // the input at the same position.
    if (!ifDocExist)
      { i++; continue; }
    else if (DocumentManager.getManager().getDocFileName(corpName,docName).length()!=0)
      {
      inputFiles.add(corpusAndDocName);
      // In united mode only the first entry receives the "ufn" name. Overwrite mode reuses the
      // source name, and otherwise the explicit output name or the name plus suffix is used.
      if (outputFiles.isEmpty() && resultMode==2)
        outputFiles.add(output.getAttribute("ufn").trim());
      else if (productMode==1)
        outputFiles.add(docName);
      else
        outputFiles.add(i>=out.size() ? docName+defaultSufix : out.get(i).toString());
      }
    i++;
    }
  /// integrity check
  if (inputFiles.size()==0)
    { inputFiles = null;
      outputFiles = null;
    }
  }

/**
 * This method indicates this UniversalProcessor is called from another window.
 */

 public void setExternalCall(JTextArea auxArea)
 {
   isExternalCall = true;
   this.auxArea = auxArea;
 }

 public String getProcessLog()
 {
   return processLog;
 }

/**
 * This methos performs the processing and creation of a new document files,
 * frequently searching or attach annotation to the document. But it does not createt
 * a new document, and simply return documents
 * This machanism are used in building Machine Learning query tree
 * @param domInfo the source document DOM info
 * @param outputFile the output file name
 */


public Document runGUInonActive(DOMInfo domInfo, String outputFile, boolean isSavedMode) throws Exception
  {

  System.err.println("Start....");


  Document resultDoc = null;
  String corpusName = domInfo.getCorpusName();
  String docName    = domInfo.getDescription();

  infoMonitor = new InformationDialog(null, "Results");
  if (!SIProvider.getDisableUnion(processorID))
  processor.setResultMode(resultMode);

	String corpusAndDocName = "["+corpusName+"]"+docName;
   DocumentManager docManager = DocumentManager.getManager();
  ///	process
  long T0 = System.currentTimeMillis();		/// start measuring time
  String docID;

  System.err.println(corpusAndDocName);

    if (docName!=null)
     docID = "\n=============================\n"+
                      "Processing document "+corpusAndDocName+"\n";
    else
     docID = "\n=============================\n"+
                      "Processing document\n ";
    System.err.println(docID);
      infoMonitor.addMessage(docID);

  String resultCorpusName = docManager.getCorpusName(resultFolder);
  System.err.println(resultCorpusName);

  boolean change=false;
  try	{

      if (domInfo==null) throw(new Exception("There is problem loading the document!\n"));
	  // A document without a DTD is given the first DTD name known to DTDIOManager before
	  // processing.
	  if (domInfo.dtd==null) {
	    DTDIOManager manager=new DTDIOManager();
		domInfo.dtd=(String)manager.getAllDTDNames().get(0);
		}
      String tempDTD=domInfo.dtd;
      change = processor.processDoc(domInfo.root, corpusAndDocName, domInfo.dtd);
      System.err.println(!change);
      // Restores the DTD name in case processDoc replaced it on domInfo.
      if (!tempDTD.equals(domInfo.dtd))
      	domInfo.dtd=tempDTD;
  }

  catch (Exception ex)
    {


     infoMonitor.addMessage("Error:\n"+ex.getMessage()+"\n");
     // Only the message is carried over into the new exception, not the original type or stack
     // trace.
     throw(new Exception(ex.getMessage()));
    }
  resultDoc =processor.getResult();
  System.err.println(resultDoc==null ? null : resultDoc.getNodeName());
  /// save the document result from this processing
    if ((saveMode || change) && !outputFile.equals(""))
    {

      /// determine the output corpus and document names
      String  corpusNamef = productMode==2 ? resultCorpusName   : corpusName;
      System.err.println(corpusNamef);
      String  docf        = productMode==2 ? outputFile : docName;
      System.err.println(docf);
      String corpusfAndDocNamef = DocumentUtils.unifyCorpusAndDoc(corpusNamef,docf);
      System.err.println(corpusfAndDocNamef);
      infoMonitor.addMessage("Saving document "+corpusfAndDocNamef+"\n");
      System.err.println(resultDoc==null);
      System.err.println(isSavedMode);
      // Saving also requires the caller's isSavedMode, and the outer test requires a non-empty
      // outputFile.
      if (resultDoc!=null && isSavedMode)
        {
        try {
          ///	save the file to XML file and to the DOM manager if the result in Clark
          String dtdName = resultDTD!=null ? resultDTD : domInfo.dtd;
          if(dtdName==null) {
            throw(new Exception(dtdName));
          }
          if (productMode==2)
            InitUtil.saveToInternalFile(resultFolder,dtdName,docf,resultDoc,false, false);
          else
            {
            String fileName = docManager.getDocFileName(corpusName,docName);
            domInfo.saveToFile(ClarkRuntime.getWorkPath()+"/data/"+fileName);
            String time=DocumentUtils.generateDate();
            docManager.addRecord(corpusName,docName,fileName,dtdName,time,true, null, null);
            }

          }
        catch (Exception ex)
          {

          infoMonitor.addMessage("Error:\nThere is problem saving the document "+
                                corpusfAndDocNamef+" !\n");
          processLog = infoMonitor.getMessageLog();
          throw(new Exception("There is problem saving the document"+corpusfAndDocNamef));
          }

        }
      }	// if saveMode

    if (infoMonitor.isRunning())
    { long T1 = System.currentTimeMillis();
    infoMonitor.addMessage("\nOperation Completed\n"+
			   "Total processing time: "+makeTimeString(T1-T0)+"\n");
    }
  processLog = infoMonitor.getMessageLog();
  System.err.println("Done");

    ClarkRuntime.runGC(false);

  docManager.updateIndex();
  processor.clearData();
  ClarkRuntime.runGC();	// clean up
  return resultDoc;
  }
}
