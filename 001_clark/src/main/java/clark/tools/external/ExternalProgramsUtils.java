/*
 * Static helpers that place a program's result nodes under a context element and parse adapter
 * configuration. Both integrate methods follow one rule: in replace mode the context element is
 * emptied and receives the nodes; otherwise a new element named resultTag is appended to it and
 * receives them. The editor variant reports every change to an UndoManager and an Errors list,
 * while the offline variant records into an optional ReplaceChildUndoEvent.
 */
package clark.tools.external;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.undo.UndoManager;
import clark.multiApply.multitool.undo.ReplaceChildUndoEvent;
import clark.validator.Errors;

import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 外部程序调用模块的粘合剂，是一些静态工具方法的集合。
 * @see ExternalProgramsProcessor
 */
public class ExternalProgramsUtils {

	/**
	 * Returns newNodes.size() in either mode; an empty list in append mode still leaves an empty
	 * wrapper element behind.
	 */
	@SuppressWarnings("unchecked")
	public static int integrateResultOnCurrent(String resultIntegrationPolicy,
			String resultTag,
			Element sourceNode,
			Errors errors,
			UndoManager undo,
			DTD dtd,
			List<Node> newNodes) {

		int successes= 0;
		//clear out current contents at first
		Element resultRoot;
		if (resultIntegrationPolicy.equals(ExternalProgramsProcessor.REPLACE_CONTENTS)) {
			resultRoot= sourceNode;
			// Each child is reported to undo as type 1 and cleared from IDs and errors while still
			// attached, and only then detached.
			for (Node child : DOMUtils.pickChildren(resultRoot)) {
				if (undo != null) undo.putEvent(1, child);
				errors.fixIDs(child, false, true, dtd);
				errors.removeFromErrors(child, true);
				resultRoot.removeChild(child);
			}
		} else {
			resultRoot= sourceNode.getOwnerDocument().createElement(resultTag);
			sourceNode.appendChild(resultRoot);
			// The wrapper is recorded as type 0 after it is attached, the same way the inserted
			// nodes are recorded below.
			if (undo != null) undo.putEvent(0, resultRoot);
		}

		// then insert new nodes
		for (Node newChild : newNodes) {
			resultRoot.appendChild(newChild);
			if (undo != null) undo.putEvent(0, newChild);
			successes++;
		}
		return successes;
	}

	/**
	 * Returns no count. With a null event, as when backtracking is off, the same DOM changes
	 * happen without recording.
	 */
	public static void integrateResultOffline(String resultIntegrationPolicy,
			Element context,
			List<Node> results,
			String resultTag,
			ReplaceChildUndoEvent event) {
		Element resultRootElement;
		if (resultIntegrationPolicy.equals(ExternalProgramsProcessor.REPLACE_CONTENTS)) {
			resultRootElement= context;
			NodeList childNodes= context.getChildNodes();
			// Removed content is recorded before the loop empties the element.
			if (event != null) event.addRemovedContent(context, childNodes);
			// the node list is a copy, so the first child is removed until none is left
			while (context.getFirstChild() != null) {
				resultRootElement.removeChild(context.getFirstChild());
			}
		} else {
			resultRootElement= context.getOwnerDocument().createElement(resultTag);
			context.appendChild(resultRootElement);
			if (event != null) event.addAddedContent(resultRootElement);
		}

		for (Node newChild : results) {
			resultRootElement.appendChild(newChild);
		}
	}

	/**
	 * Reads the text as java.util.Properties (key=value lines); null or empty text gives an empty
	 * Properties instead of an error.
	 */
	public static Properties parseConfig(String rawData) throws Exception {
		Properties props= new Properties();
		if (rawData == null || rawData.length() == 0)
			return props;

		props.load(new StringReader(rawData));
		return props;
	}
}
