/*
 * Runs an external program on each element picked by a contexts XPath and grafts the program's
 * output back under that element. parseDOM reads the query once and builds three stage objects,
 * which processSingleNode chains for each element: a DataPreprocessor makes the input, a
 * ProgramExecutor runs the command and a ResultPostprocessor turns the output into DOM nodes.
 * processCurrentDoc works on the editor's current document, using its undo manager and error list
 * and showing a summary dialog. processDoc works on a given document and records one
 * ReplaceChildUndoEvent into a BacktrackStack under key 107, which restoreDocument pops to put the
 * nodes back. resultDoc and resultMessage carry the outcome of a processing call to the getters
 * called after it.
 */
package clark.tools.external;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.undo.UndoManager;
import clark.loader.DefaultFileFilter;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.ReplaceChildUndoEvent;
import clark.validator.Errors;
import clark.validator.GUIValidator;
import clark.validator.Validator;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 对选定的上下文节点调用外部程序进行处理。
 * 分为三个阶段：输入数据的预处理，外部程序调用，和结果的后处理；
 * 输入和输出的处理可以通过插件来定制。
 */
public class ExternalProgramsProcessor implements ClarkProcessor {
	/**
	 * Values of the resultMode attribute. Replace empties the context element before adding the
	 * results; any other value, append included, wraps the results in a new resultTag element
	 * appended to the context.
	 */
	public static final String REPLACE_CONTENTS = "replace";
	public static final String APPEND_CONTENTS = "append";

	/**
	 * Both processing methods evaluate this to find the elements to process; parseDOM rejects it
	 * when checkNodeListResult reports false.
	 */
	private GeneralNode xpathContexts;
	private String resultTag;
	private String resultIntegrationPolicy;
	private Document resultDoc;
	private String resultMessage;

	/**
	 * Set together with undoEvents by setBackTrackingEnabled. restoreDocument reads undoEvents
	 * directly, so a stack must have been supplied before it is called.
	 */
	private boolean undoRecording= false;
	private BacktrackStack undoEvents= null;
	private boolean isSilentMode = false;

	////////////////////// stage specific data ////////////////////////
	private int sourceType;
	private DataPreprocessor preProcessor;
	private ProgramExecutor programExecutor;
	private ResultPostprocessor postProcessor;
	////////////////////// stage specific data ////////////////////////

	/**
	 * Constructor for interactive creation.
	 * @param query
	 * @param sourceType
	 */
	public ExternalProgramsProcessor(Document query, int sourceType) throws Exception {
		parseDOM(query);
		this.sourceType = sourceType;
	}

	@Override
	public void clearData() {
	}

	public String getFinalResultMessage() {
		return resultMessage;
	}

	/**
	 * Hands the document out once: the field is cleared, so a second call returns null until
	 * processDoc runs again, and after a failed processDoc it is already null.
	 */
	public Document getResult() {
		Document ref = resultDoc;
		resultDoc= null;
		return ref;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * Each text setting is the first text node found by an XPath on the query root and stays null
	 * when absent; attributes read as an empty string when absent. The first invalid setting
	 * throws, and the stages after it are not built.
	 */
	@SuppressWarnings("unchecked")
	public void parseDOM(Document dom) throws Exception {
		Element root= dom.getDocumentElement();
		LinkedList<?> ll= MainXPath.processXPath("/contexts/text()", (Element)root);
		if (ll.size() > 0) {
			xpathContexts= MainXPath.compile(ll.getFirst().toString());
			if (false == xpathContexts.checkNodeListResult()) {
				throw new Exception("Contexts XPath can not select any context nodes.");
			}

			ll= MainXPath.processXPath("/contents/text()", (Element)root);
			GeneralNode xpathContents;
			if (ll.size() > 0) {
				xpathContents= MainXPath.compile(ll.getFirst().toString());
			} else {
				xpathContents= MainXPath.compile("*");
			}

			ll= MainXPath.processXPath("/inputAdapter/text()", (Element)root);
			String inputAdapterClazzName= null;
			if (ll.size() > 0) {
				inputAdapterClazzName= ll.getFirst().toString();
			}

			ll= MainXPath.processXPath("/inputAdapterConfig/text()", (Element)root);
			String inputAdapterConf= null;
			if (ll.size() > 0) {
				inputAdapterConf= ll.getFirst().toString();
			}
			preProcessor= new DataPreprocessor(inputAdapterClazzName, inputAdapterConf, xpathContents);

			short iEncoding= DefaultFileFilter.convertEncoding(root.getAttribute("iEnc"));

			ll= MainXPath.processXPath("/iFileIntegration/text()", (Element)root);
			String inFileName= null;
			if (ll.size() > 0) {
				inFileName= ll.getFirst().toString();
			}

			ll= MainXPath.processXPath("/oFileIntegration/text()", (Element)root);
			String outFileName= null;
			if (ll.size() > 0) {
				outFileName= ll.getFirst().toString();
			}

			String execPath= root.getAttribute("dir");
			File executionDir= null;
			// A blank dir leaves executionDir null, so the program runs in this process's working
			// directory; a non-blank dir must already exist.
			if (execPath.trim().length() > 0) {
				executionDir= new File(execPath.trim());
				if (false == executionDir.exists()) {
					throw new Exception("Execution directory not found : " + execPath);
				}
			}

			ll= MainXPath.processXPath("/params/text()", (Element)root);
			String params= null;
			if (ll.size() > 0) {
				params= ll.getFirst().toString();
			}
			programExecutor= new ProgramExecutor(executionDir, iEncoding, inFileName, outFileName, params);

			short oEncoding= DefaultFileFilter.convertEncoding(root.getAttribute("oEnc"));
			resultIntegrationPolicy= root.getAttribute("resultMode");
			resultTag= root.getAttribute("resultTag").trim();
			if (resultTag.length() == 0) resultTag= "result";
			// The tag becomes an element name only in append mode, so it is checked only then; any
			// value other than -1 from testName counts as invalid.
			if (resultIntegrationPolicy.equals(APPEND_CONTENTS)) {
				if (Validator.testName(resultTag) != -1) {
					throw new Exception("Invalid result tag : " + resultTag);
				}
			}
			ll= MainXPath.processXPath("/outputAdapter/text()", (Element)root);
			String outputAdapter= null;
			if (ll.size() > 0) {
				outputAdapter= ll.getFirst().toString();
			}
			ll= MainXPath.processXPath("/outputAdapterConfig/text()", (Element)root);
			String outputAdapterConf= null;
			if (ll.size() > 0) {
				outputAdapterConf= ll.getFirst().toString();
			}
			postProcessor= new ResultPostprocessor(outputAdapter, outputAdapterConf, oEncoding);
		} else {
			throw new Exception("No contexts specification found in query");
		}
	}

	public boolean processCurrentDoc(LinkedList context) throws Exception {
		// The DTD, undo manager and error list all belong to the document that Memory reports as
		// current.
		LinkedList<?> nodesSelection= UniversalProcessor.retrieveSource(context, sourceType, xpathContexts);

		Long docIndex= Memory.getMemory().getCurrent();
		DTD dtd= Memory.getMemory().getDocumentDTD(docIndex);
		UndoManager undo= Memory.getMemory().getDocumentUndo(docIndex);
		Errors errors= GUIValidator.getCurrentErrors();

		int successes= 0;
		int nn= 1;
		for (Object objNode : nodesSelection) {
			Node sourceNode= (Node)objNode;
			// In replace mode an earlier iteration can remove a later selected node from the tree,
			// so nodes rejected by DOMUtils.isAlive are skipped; non-element nodes are ignored.
			if (false == DOMUtils.isAlive(sourceNode)) continue;
			if (sourceNode.getNodeType() == Node.ELEMENT_NODE) {
				List<Node> newNodes= processSingleNode((Element)sourceNode, dtd);

				nn++;

				if (newNodes == null || newNodes.size() == 0) {
					continue;
				}

				// Adds the number of inserted result nodes, not of contexts: two contexts
				// producing three nodes each give 6, and the dialog then reads "6 (of 2)".
				successes+= ExternalProgramsUtils.integrateResultOnCurrent(resultIntegrationPolicy,
						resultTag,
						(Element)sourceNode,
						errors,
						undo,
						dtd,
						newNodes);
			}
		}

		// Silent mode only suppresses the dialog; the undo closing, modified flag, revalidation
		// and refresh below still run.
		if (!isSilentMode) JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
				successes > 0 ? successes + " (of " + nodesSelection.size() + ") replaces nodes after application." :
				"No result produced",
				successes > 0 ? "Results" : "No Results",
						successes == 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
						if (undo != null && successes > 0) undo.undoCompleted();

						if (successes > 0) {
							Memory.getMemory().setCurrentModified(true);
							GUIValidator.validateCurrent(false, false);
							// This runs only when successes > 0, so nodesSelection is non-empty
							// and get(0) exists.
							ClarkEditor.clarkFrame.treeDesktop.getActiveModel().setDocument(((Node)nodesSelection.get(0)).getOwnerDocument(), docIndex);
							ClarkEditor.getDesktop().refreshAllTextAreas(docIndex);
						}
		return successes > 0;
	}

	/**
	 * resultDoc is set first, so after success getResult returns this same document, changed in
	 * place. One undo event collects all changes and is pushed once under key 107, also after a
	 * partial failure.
	 */
	@SuppressWarnings("unchecked")
	public boolean processDoc(Document doc, String docName, String dtdName) {
		resultDoc= doc;
		LinkedList<?> nodesSelection= MainXPath.execute(xpathContexts, doc.getDocumentElement());
		DTD dtd= Memory.getMemory().getDTD(dtdName);
		int successes= 0;
		ReplaceChildUndoEvent event= null;
		if (undoRecording) {
			event= new ReplaceChildUndoEvent();
		}

		try {
			ClarkRuntime.checkStop();
			for (Object objNode : nodesSelection) {
				Node sourceNode= (Node)objNode;
				if (false == DOMUtils.isAlive(sourceNode)) continue;
				if (sourceNode.getNodeType() == Node.ELEMENT_NODE) {
					List<Node> newNodes= processSingleNode((Element)sourceNode, dtd);
					if (newNodes == null || newNodes.size() <= 0) continue;

					ExternalProgramsUtils.integrateResultOffline(this.resultIntegrationPolicy,
							(Element)sourceNode,
							newNodes,
							resultTag,
							event);
					// Here successes counts context elements that received results, unlike
					// processCurrentDoc, which counts inserted nodes.
					successes++;
				}
			}
		} catch (Exception ex) {
			// Any exception from a single node aborts the whole document; changes already made to
			// earlier nodes stay in the DOM, and their undo event is recorded.
			if (undoRecording && successes > 0) {
				undoEvents.addEvent(107, event);
			}
			resultDoc= null;
			resultMessage= "Error calling external program: " + ex.getMessage();
			ex.printStackTrace();
			return false;
		}

		if (undoRecording && successes > 0) {
			undoEvents.addEvent(107, event);
		}

		resultMessage= successes > 0 ? "Processed " + successes + " nodes." : "No nodes processed";
		return successes > 0;
	}

	/**
	 * Pops the latest entry under key 107 and recovers its nodes in place, so oldDoc is returned
	 * unchanged. recovered[0] is set even when no entry was found.
	 */
	@SuppressWarnings("unchecked")
	public Document restoreDocument(Document oldDoc, boolean[] recovered) {
		BacktrackStack.Entry entry= undoEvents.popEvent(107);
		if (entry != null) {
			((ReplaceChildUndoEvent)entry.event).recoverNodes();
		}
		recovered[0]= true;
		return oldDoc;
	}

	public void setBackTrackingEnabled(boolean state, BacktrackStack stack) {
		undoRecording= state;
		undoEvents= stack;
	}

	public void setResultMode(int mode) {
		//ignore
	}

	public void setSilentMode(boolean silentMode) {
		isSilentMode= silentMode;
	}

	/**
	 * A null from prepareData or process ends the chain with null, which both callers skip. With
	 * no params the executor returns inData itself, so the postprocessor receives the preprocessed
	 * object directly.
	 */
	private List<Node> processSingleNode(Element context, DTD dtd) throws Exception {
		Object inData= preProcessor.prepareData(context);
		//if no data can be obtained, we treat it as null, and do no process
		if (inData == null) return null;

		Object processedObject= programExecutor.process(inData);
		if (processedObject == null) return null;

		List<Node> newDOMNodes= postProcessor.integrateResult(context, processedObject);
		return newDOMNodes;
	}
}
