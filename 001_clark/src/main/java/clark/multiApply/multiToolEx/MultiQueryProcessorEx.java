/*
 * Runs a list of query and control steps read from an XML document as a small program with a
 * program counter. parseDOM turns each child element of the root into either a query Element or a
 * ControlEx, with a parallel array of labels. runExecute then moves PC through that array: each
 * run of adjacent queries goes to a MultiUniversalProcessorEx, and each control moves PC either to
 * the next row or to the row whose label matches its target. A control writes a Control element
 * with Type, Position, Status and Jump_to children under the result log element, and the text of
 * every step collects in finalMessage. The constructor parses the document, so runExecute or run
 * can follow directly.
 */
package clark.multiApply.multiToolEx;

import clark.common.ClarkRuntime;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.Control;
import clark.multiApply.multitool.MultiToolUtils;
import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class MultiQueryProcessorEx implements Runnable {
	public static final short BREAK = -1;
	/**
	 * Apply count that makes IF_APPLIED fail; numberApply starts at this value, so an IF_APPLIED
	 * before any query run fails.
	 */
	public static final short NOT_EXIST_DOCUMENTS = -1;
	public static final short NO_CHANGES = 0;

	/**
	 * Index of the next entry to execute; the run ends when it equals the array length.
	 */
	private int PC = 0;
	/**
	 * Parallel to labels: a slot holds a query Element, a ControlEx, or null for a child with any
	 * other tag.
	 */
	private Object[] querisAndControls;
	private String[] labels;
	private MultiUniversalProcessorEx processorEx;
	private StringBuffer finalMessage = new StringBuffer();
	/**
	 * Result of getForIfApplied from the last query run; the IF_CHANGED and IF_APPLIED controls
	 * read it unless the previous run was a multi query.
	 */
	private short numberApply = -1;
	/**
	 * One-element arrays handed to the processor, so their single slot is state that both objects
	 * share; the IF_CHANGED and IF_APPLIED controls read it.
	 */
	public Integer isLastProcessQueryIsMulti[] = new Integer[1];
	public boolean isPreviousIsMultiQuery[] = new boolean[1];
	private Element parent = null;
	private JDialog watcher;
	/**
	 * Static, so stopProcess on any instance stops the loop of every instance, and it stays set
	 * until enableProcess is called.
	 */
	protected static boolean stopper = false;

	// ======================================================================
	public MultiQueryProcessorEx(org.w3c.dom.Document query, Element resultLog) throws Exception {

		// Every control log element is appended under this element.
		parent = resultLog;

		isLastProcessQueryIsMulti[0] = new Integer(-1);
		isPreviousIsMultiQuery[0] = false;

		// Both holders must be initialised before this call because the processor receives the
		// same array objects.
		processorEx = new MultiUniversalProcessorEx(isLastProcessQueryIsMulti, isPreviousIsMultiQuery, resultLog);

		parseDOM(query);

	}

	// ======================================================================
	public void parseDOM(org.w3c.dom.Document dom) throws Exception {
		Element root = dom.getDocumentElement();

		// Only element children are taken, in document order, so the array index matches the row
		// number minus one.
		LinkedList list = MainXPath.processXPath("/child::*", root);

		querisAndControls = new Object[list.size()];
		labels = new String[list.size()];

		for (int i = 0; i < list.size(); i++) {
			Element current = (Element) list.get(i);
			if (current.getTagName().equals("query"))
				loadQuery(current, i);
			else if (current.getTagName().equals("control"))
				loadControl(current, i);
		}

		// Runs after every slot is filled, so targets can point forward as well as back.
		checkControlsTarget(querisAndControls, labels);
	}

	// ======================================================================
	private void checkControlsTarget(Object[] querisAndControls, String[] labels) throws Exception {
		// Copies both arrays into Vectors in the same order for MultiToolUtils; any exception it
		// throws propagates out of parseDOM and the constructor.
		Vector vecPtr = new Vector();

		for (int i = 0; i < querisAndControls.length; i++)
			vecPtr.add(querisAndControls[i]);

		Vector vecLabels = new Vector();

		for (int i = 0; i < labels.length; i++)
			vecLabels.add(labels[i]);

		MultiToolUtils.checkControlsTarget(vecPtr, vecLabels);
	}

	// ======================================================================
	private void loadQuery(Element current, int index) {
		querisAndControls[index] = current;
		labels[index] = current.getAttribute("label");
	}

	// ======================================================================
	private void loadControl(Element current, int index) throws Exception {
		// A result of -1 means the type name was not recognised, and the whole parse fails.
		short type = ControlEx.decodeType(current.getAttribute("type"));
		if (type == -1) {
			throw new Exception("Invalid Control type!");
		}

		String xp = new String();
		// IF (1) and IF_NOT (2) controls need a conditional XPath
		if (type == 1 || type == 2) {
			xp = current.getAttribute("xpath");
			if (xp.trim().equals("")) {
				throw new Exception("No conditional XPath for Control operator!");
			}
			try {
				MainXPath.compile(xp);
			} catch (Exception e) {
				throw new Exception("Invalid conditional XPath for Control operator!\n" + e.getMessage());
			}
		}

		String label = new String();
		label = current.getAttribute("label");

		String target = new String();
		// DELETE always moves on to the next row, so it is the only type that does not need a
		// target label.
		if (type != ControlEx.DELETE_OP) {
			target = current.getAttribute("target");
			if (target.trim().length() == 0) {
				throw new Exception("No target label for Control found!");
			}
		}

		LinkedList documents = new LinkedList();
		// GOTO (5), IF_CHANGED (3) and IF_NOT_CHANGED (4) take no documents
		if (type != 5 && type != ControlEx.IF_APPLIED_OP && type != 3 && type != 4) {
			documents = MainXPath.processXPath("child::Documents/document/text()", current);
			if (documents.size() == 0) {
				throw new Exception("No documents for control!");
			}

			for (int i = 0; i < documents.size(); i++) {
				documents.set(i, ((Text) documents.get(i)).getNodeValue());
			}
		}

		ControlEx control = new ControlEx(type, xp, target, documents);

		querisAndControls[index] = control;
		labels[index] = label;
	}

	// ======================================================================
	public Integer runExecute() {
		Object temp = null;

		// Each pass either executes one control or one whole run of queries, and both move PC
		// forward or to a target.
		while (!stopper && PC != querisAndControls.length) {
			temp = querisAndControls[PC];
			// A fresh Control element is created for each control before it runs, and its log
			// children go there.
			if (temp instanceof Control)
				finalMessage.append(executeControl(addControl(parent)));
			else
				executeQueris(parent);
		}

		// Reports the multi-query result of the last query run, or -1 if no query ran.
		return isLastProcessQueryIsMulti[0];
	}
	// ======================================================================

	private String executeControl(Element parent) {
		ControlEx current = (ControlEx) querisAndControls[PC];

		// Type and the 1-based row (PC + 1) are logged before the control changes PC.
		addControlType(current.type, parent);
		addControlsPosition(PC + 1, parent);

		// Every branch adds Status and Jump_to and sets PC; a type not listed leaves PC unchanged.
		switch (current.type) {
		case 1:
			return executeIfXPathControl(current, true, parent);

		case 5:
			return executeGotoControl(current, parent);

		case 2:
			return executeIfXPathControl(current, false, parent);

		case 3:
			return executeIfChangedControl(current, true, parent);

		case 4:
			return executeIfChangedControl(current, false, parent);

		case ControlEx.IF_APPLIED_OP:
			return executeAppliedControl(current, parent);

		case ControlEx.DELETE_OP:
			return executeDeleteControl(current, parent);

		case ControlEx.EXIST_OP:
			return executeExistControl(current, parent);
		}

		return "";
	}
	// ======================================================================

	private String executeIfChangedControl(ControlEx current, boolean IfChange, Element parent) {
		// After a multi query the shared value replaces numberApply, so the test uses whatever the
		// most recent run reported.
		short flag = numberApply;

		if (isPreviousIsMultiQuery[0])
			flag = (short) isLastProcessQueryIsMulti[0].intValue();

		StringBuffer resultControlMessage = new StringBuffer();

		if (IfChange)
			resultControlMessage
					.append("\n=============================\nProcessing If Changed Control at row " + (PC + 1) + "\n");
		else
			resultControlMessage
					.append("\n=============================\nProcessing If Not Changed Control at row " + (PC + 1) + "\n");

		// -1 and 0 both count as no change: with flag 0, IF_CHANGED moves to the next row while
		// IF_NOT_CHANGED jumps to its target; with flag 3 the outcomes swap.
		if (flag == -1 || flag == 0) {
			if (IfChange) {
				resultControlMessage.append("Status Control : has failed.\n");
				addControlResult(false, parent);
				updatePC(false, current, resultControlMessage);
			} else {
				resultControlMessage.append("Status Control : has succeeded.\n");
				addControlResult(true, parent);
				updatePC(true, current, resultControlMessage);
			}
		} else {
			if (IfChange) {
				resultControlMessage.append("Status Control : has succeeded.\n");
				addControlResult(true, parent);
				updatePC(true, current, resultControlMessage);
			} else {
				resultControlMessage.append("Status Control : has failed.\n");
				addControlResult(false, parent);
				updatePC(false, current, resultControlMessage);
			}
		}

		if (IfChange)
			resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End If Changed Control.\n=============================\n");
		else
			resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End If Not Changed Control.\n=============================\n");

		// Jump_to records PC + 1 after the update, so it is the 1-based row that will run next.
		addControlsPositionJump(PC + 1, parent);

		return resultControlMessage.toString();
	}

	private String executeAppliedControl(ControlEx current, Element parent) {
		short flag = numberApply;

		StringBuffer resultControlMessage = new StringBuffer();
		resultControlMessage.append("\n=============================\nProcessing If Applied Control at row " + (PC + 1) + "\n");

		if (isPreviousIsMultiQuery[0])
			flag = (short) isLastProcessQueryIsMulti[0].intValue();

		// Only -1 fails; 0 counts as applied, unlike in the changed controls.
		if (flag == NOT_EXIST_DOCUMENTS) {
			resultControlMessage.append("Status Control : has failed.\n");
			addControlResult(false, parent);
			updatePC(false, current, resultControlMessage);
		} else {
			resultControlMessage.append("Status Control : has succeeded.\n");
			addControlResult(true, parent);
			updatePC(true, current, resultControlMessage);
		}

		resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End If Applied Control.\n=============================\n");
		addControlsPositionJump(PC + 1, parent);

		return resultControlMessage.toString();
	}

	// ======================================================================

	private String executeIfXPathControl(ControlEx current, boolean isIf, Element parent) {
		StringBuffer resultControlMessage = new StringBuffer();
		if (isIf)
			resultControlMessage.append("\n=============================\nProcessing If Control at row " + (PC + 1) + "\n");
		else
			resultControlMessage.append("\n=============================\nProcessing If Not Control at row " + (PC + 1) + "\n");

		DocumentManager docManager = DocumentManager.getManager();
		LinkedList allDocuments = current.getDocuments();

		// Documents are tried in list order, and the first one whose XPath is true decides the
		// outcome.
		ListIterator li = allDocuments.listIterator();
		while (li.hasNext()) {
			String corpusAndDocName = (String) li.next();
			String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);

			String corpusName = corpusAndDoc[0];
			String docName = corpusAndDoc[1];

			DOMInfo info = null;

			// A document that cannot be loaded is skipped quietly and does not count as true or
			// false.
			try {

				info = docManager.loadDocByDescription(corpusName, docName);

			} catch (Exception e) {
				continue;
			}

			if (info == null)
				continue;

			AtomicObject ao = MainXPath.processXPathCanonical(current.xpath, info.root);

			// The XPath result is converted to a boolean in place and then read back as a Boolean.
			Executor.toBoolean(ao);
			boolean succes = ((Boolean) ao.getTarget()).booleanValue();

			if (!succes)
				continue;

			// Control is true

			if (isIf) {
				resultControlMessage.append("Status Control : has succeeded." + "(" + corpusAndDocName + ")" + "\n");
				addControlResult(true, parent);
				updatePC(true, current, resultControlMessage);
				addControlsPositionJump(PC + 1, parent);
				resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End If Control.\n=============================\n");
			} else {
				resultControlMessage.append("Status Control : has failed." + "\n" + "(" + corpusAndDocName + ")" + "\n");
				addControlResult(false, parent);
				updatePC(false, current, resultControlMessage);
				addControlsPositionJump(PC + 1, parent);
				resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End If Not Control.\n=============================\n");
			}
			return resultControlMessage.toString();
		}

		// Control is false
		if (isIf) {
			resultControlMessage.append("Status Control : has failed.\n");
			addControlResult(false, parent);
			updatePC(false, current, resultControlMessage);
			addControlsPositionJump(PC + 1, parent);
			resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End If Control.\n=============================\n");
		} else {

			resultControlMessage.append("Status Control : has succeeded.\n");
			addControlResult(true, parent);
			updatePC(true, current, resultControlMessage);
			addControlsPositionJump(PC + 1, parent);
			resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End If Not Control.\n=============================\n");
		}

		return resultControlMessage.toString();

	}

	// ======================================================================
	private void updatePC(boolean b, ControlEx current, StringBuffer resultMessage) {
		// A failed control just moves to the next row, and its target is not looked up.
		if (!b) {
			PC = PC + 1;
			return;
		}

		int newPosition = findLabel(current.target);
		// Only the "<break>" target gives -1; PC then jumps past the last entry, which ends
		// runExecute.
		if (newPosition == -1) {
			PC = querisAndControls.length;
			resultMessage.append("Procedure terminated.\n");
			return;
		}
		PC = newPosition;
	}
	// ======================================================================

	private int findLabel(String target) {
		// "<break>" is a reserved target meaning stop the procedure.
		if (target.equals("<break>"))
			return -1;

		for (int i = 0; i < querisAndControls.length; i++)
			if (labels[i].equals(target))
				return i;

		// An unknown label returns the array length, so PC ends the run as well, but without the
		// "Procedure terminated." line.
		return querisAndControls.length;
	}
	// ======================================================================

	private String executeGotoControl(ControlEx current, Element parent) {
		StringBuffer resultControlMessage = new StringBuffer();
		resultControlMessage.append("\n=============================\nProcessing GoTo Control at row " + (PC + 1) + "\n");

		// GOTO always succeeds and always jumps to its target.
		addControlResult(true, parent);
		updatePC(true, current, resultControlMessage);
		addControlsPositionJump(PC + 1, parent);
		resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End GoTo Control.\n=============================\n");

		return resultControlMessage.toString();
	}

	// ======================================================================

	private String executeExistControl(ControlEx current, Element parent) {
		StringBuffer resultControlMessage = new StringBuffer();
		resultControlMessage.append("\n=============================\nProcessing Exist Control at row " + (PC + 1) + "\n");

		DocumentManager docManager = DocumentManager.getManager();
		LinkedList allDocuments = current.getDocuments();

		ListIterator li = allDocuments.listIterator();
		while (li.hasNext()) {
			String corpusAndDocName = (String) li.next();
			String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);

			String corpusName = corpusAndDoc[0];
			String docName = corpusAndDoc[1];
			// The control succeeds on the first description whose file name is not empty; no
			// document is loaded.
			String fileName = docManager.getDocFileName(corpusName, docName);

			if (!fileName.equals("")) {
				resultControlMessage.append("Status Control : has succeeded.");
				addControlResult(true, parent);
				updatePC(true, current, resultControlMessage);
				addControlsPositionJump(PC + 1, parent);
				resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End Exist Control.\n=============================\n");
				return resultControlMessage.toString();
			}
		}
		resultControlMessage.append("Status Control : has failed.\n");
		addControlResult(false, parent);
		updatePC(false, current, resultControlMessage);
		addControlsPositionJump(PC + 1, parent);
		resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End Exist Control.\n=============================\n");

		return resultControlMessage.toString();
	}

	// ======================================================================

	private String executeDeleteControl(ControlEx current, Element parent) {
		StringBuffer resultControlMessage = new StringBuffer();
		resultControlMessage.append("\n=============================\nProcessing Delete Control at row " + (PC + 1) + "\n");

		DocumentManager docManager = DocumentManager.getManager();
		LinkedList allDocuments = current.getDocuments();

		ListIterator li = allDocuments.listIterator();
		while (li.hasNext()) {
			String corpusAndDocName = (String) li.next();
			String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndDocName);

			String corpusName = corpusAndDoc[0];
			String docName = corpusAndDoc[1];

			DOMInfo info = null;

			// A document that cannot be loaded is reported and skipped, and the remaining
			// documents are still processed.
			try {
				info = docManager.loadDocByDescription(corpusName, docName);
			} catch (Exception e) {
				resultControlMessage.append("There is problem deleting the documen: " + corpusAndDocName + " !\n");
				continue;
			}
			if (info == null) {
				resultControlMessage.append("There is problem deleting the documen: " + corpusAndDocName + " !\n");
				continue;
			}

			// The index is updated after each removal, not once at the end.
			docManager.removeRecord(corpusName, docName);
			docManager.updateIndex();

			resultControlMessage.append("The documen " + corpusAndDocName + " deleted !\n");
		}
		// Status is always success and PC always moves to the next row, whatever happened to each
		// document.
		addControlResult(true, parent);
		updatePC(false, current, resultControlMessage);
		addControlsPositionJump(PC + 1, parent);
		resultControlMessage.append("Jump to " + (PC + 1) + " row.\n" + "End Delete Control.\n=============================\n");

		return resultControlMessage.toString();
	}

	// ======================================================================
	private void executeQueris(Element parent) {
		// Hands over the whole run of adjacent queries starting at PC, and PC moves past that run.
		processorEx.setQuery(getQuerisForExecute());
		processorEx.run(parent);
		// Stored so that a later IF_APPLIED, IF_CHANGED or IF_NOT_CHANGED can test this run.
		numberApply = processorEx.getForIfApplied();
		finalMessage.append(processorEx.getResultMessage());
		ClarkRuntime.clearUIStatusMessage();
	}
	// ======================================================================

	private LinkedList getQuerisForExecute() {
		// With entries [query, query, control, query] and PC 0, end is 1, the list holds entries 0
		// and 1, and PC becomes 2.
		int end = findEndOfQueryOrder();
		LinkedList list = new LinkedList();
		for (int i = PC; i <= end; i++)
			list.add(querisAndControls[i]);

		PC = end + 1;

		return list;
	}
	// ======================================================================

	private int findEndOfQueryOrder() {
		// Starts at PC + 1 because the entry at PC is a query; a run with no later control reaches
		// the last index.
		for (int i = PC + 1; i < querisAndControls.length; i++)
			if (querisAndControls[i] instanceof Control)
				return i - 1;

		return querisAndControls.length - 1;
	}
	// ======================================================================

	public String getFinalMessage() {
		return finalMessage.toString();
	}

	// ======================================================================
	private Element addControl(Element parent) {

		// New elements are created by the log's owner document and appended at the end, so
		// children keep the order of the calls.
		Document doc = parent.getOwnerDocument();
		Element result = doc.createElement("Control");

		parent.appendChild(result);

		return result;
	}

	// ======================================================================

	private void addControlResult(boolean success, Element parent) {
		Document doc = parent.getOwnerDocument();

		Element result = doc.createElement("Status");
		parent.appendChild(result);

		String value;
		// The logged status text is "success" or "has failed".
		if (success)
			value = new String("success");
		else
			value = new String("has failed");

		Text nodeResult = doc.createTextNode(value);
		result.appendChild(nodeResult);
	}

	// ======================================================================

	private void addControlsPositionJump(int positionJump, Element parent) {
		// positionJump is 1-based, so after a break it is the array length plus one.
		Document doc = parent.getOwnerDocument();

		Element jump = doc.createElement("Jump_to");
		parent.appendChild(jump);

		Text nodeJump = doc.createTextNode(new Integer(positionJump).toString());
		jump.appendChild(nodeJump);
	}

	// ======================================================================
	private void addControlsPosition(int positionInt, Element parent) {
		Document doc = parent.getOwnerDocument();

		Element position = doc.createElement("Position");
		parent.appendChild(position);

		Text nodePosition = doc.createTextNode(new Integer(positionInt).toString());
		position.appendChild(nodePosition);
	}

	// ======================================================================
	private void addControlType(int id_control, Element parent) {
		Document doc = parent.getOwnerDocument();

		Element type = doc.createElement("Type");
		parent.appendChild(type);

		String typeName = null;

		// Maps the numeric type to the name written to the log; the names match those decoded by
		// ControlEx.decodeType.
		switch (id_control) {
		case 1:
			typeName = "IF";
			break;
		case 2:
			typeName = "IF_NOT";
			break;
		case 3:
			typeName = "IF_CHANGED";
			break;
		case 4:
			typeName = "IF_NOT_CHANGED";
			break;
		case 5:
			typeName = "GOTO";
			break;
		case ControlEx.DELETE_OP:
			typeName = "DELETE";
			break;
		case ControlEx.EXIST_OP:
			typeName = "EXIST";
			break;
		case ControlEx.IF_APPLIED_OP:
			typeName = "IF_APPLIED";
			break;
		}

		Text nodeType = doc.createTextNode(typeName);
		type.appendChild(nodeType);
	}

	// ======================================================================

	@Override
	public void run() {
		// Without a watcher dialog the thread ends at once and nothing executes.
		if (watcher == null)
			return;
		// Waits, pausing between checks, until the dialog is shown, so execution starts only once
		// the watcher is visible.
		while (!watcher.isVisible()) {
			UniversalProcessor.pause(200);
		}
		runExecute();

		// The dialog is closed only if it is still showing, and the reference is cleared so that a
		// second run returns at once.
		if (watcher != null && watcher.isVisible()) {
			watcher.dispose();
			watcher = null;
		}
	}

	// ======================================================================

	public void setWatcher(JDialog watcher_) {
		watcher = watcher_;
	}

	// ======================================================================

	public void stopProcess() {
		stopper = true;
	}

	// ======================================================================

	public void enableProcess() {
		stopper = false;
	}

	// ======================================================================
}
