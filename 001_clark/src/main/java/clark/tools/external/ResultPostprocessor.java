/*
 * Turns ProgramExecutor's raw response into DOM nodes owned by the context's document. An optional
 * output adapter, found by name in the PluginRegistry and initialised with Properties parsed from
 * its config text, may transform the response first. Node objects are then kept as they are, and
 * all other forms are parsed as XML fragments: byte data is decoded with oEncoding and other
 * objects are converted via toString().
 */
package clark.tools.external;

import clark.loader.XMLParser;
import clark.tools.external.io.IResultInterceptor;
import clark.tools.external.io.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 本模块将纯文本输入处理成方便CLARK集成的结构化数据。
 *
 */
public class ResultPostprocessor {
	private short oEncoding;
	private IResultInterceptor outputAdapter;

	public ResultPostprocessor(String outputAdapterName,
			String configData,
			short oEncoding) throws Exception {
		this.oEncoding= oEncoding;
		// With no adapter name, outputAdapter stays null and integrateResult uses the response as
		// it comes. A name the registry doesn't know fails construction.
		if (outputAdapterName == null || outputAdapterName.length() <= 0) {
			return;
		}

		outputAdapter= PluginRegistry.getRegistry().fetchResultAdapter(outputAdapterName);
		if (outputAdapter == null) {
			throw new Exception("Result adapter '" + outputAdapterName + "' not found!");
		} else {
			Properties conf= ExternalProgramsUtils.parseConfig(configData);
			outputAdapter.init(conf);
		}
	}

	@SuppressWarnings("unchecked")
	public List<Node> integrateResult(Element context, Object response) throws Exception {
		// The null is passed back through processSingleNode, and both callers then skip the
		// element.
		if (response == null) return null;

		//if we got the outputAdapter, we let it process
		if (outputAdapter != null) {
			// The adapter's return value replaces the response for all the type checks below.
			response= outputAdapter.processResult(response, context.getOwnerDocument());
		}

		List<Node> newDOMChildren= new ArrayList<Node>();
		// A List is flattened one level; its entries that are not Node, String or byte[], nested
		// lists and ByteArrayOutputStream included, go through toString().
		if (response instanceof Node) {
			newDOMChildren.add((Node)response);
		} else if (response instanceof List) {
			for (Object nData : (List<Object>)response) {
				if (nData instanceof Node) {
					newDOMChildren.add((Node)nData);
				} else if (nData instanceof String) {
					newDOMChildren.addAll(parseString((String)nData, context.getOwnerDocument()));
				} else if (nData instanceof byte[]) {
					String data= toStringContent((byte[])nData, oEncoding);
					newDOMChildren.addAll(parseString(data, context.getOwnerDocument()));
				} else {
					newDOMChildren.addAll(parseString(nData.toString(), context.getOwnerDocument()));
				}
			}
		} else if (response instanceof String) {
			newDOMChildren.addAll(parseString((String)response, context.getOwnerDocument()));
		} else if (response instanceof byte[]) {
			String data= toStringContent((byte[])response, oEncoding);
			newDOMChildren.addAll(parseString(data, context.getOwnerDocument()));
		} else if (response instanceof ByteArrayOutputStream) {
			String data= toStringContent(((ByteArrayOutputStream)response).toByteArray(), oEncoding);
			newDOMChildren.addAll(parseString(data, context.getOwnerDocument()));
		} else {
			newDOMChildren.addAll(parseString(response.toString(), context.getOwnerDocument()));
		}
		return newDOMChildren;
	}

	/**
	 * The children are copied into a list because the fragment's NodeList is live and would shrink
	 * as callers append the nodes elsewhere.
	 */
	private List<Node> parseString(String data, Document owner) throws Exception {
		XMLParser parser= new XMLParser();
		DocumentFragment frag= parser.parseString(owner, data, null);
		List<Node> resultNodes= new ArrayList<Node>();
		NodeList children= frag.getChildNodes();
		if (children != null) {
			for (int i= 0; i < children.getLength(); i++) {
				resultNodes.add(children.item(i));
			}
		}
		return resultNodes;
	}

	/**
	 * Codes 0 to 3 select US-ASCII, UTF-8, UTF-16BE and UTF-16LE; any other value uses the
	 * platform default charset.
	 */
	private String toStringContent(byte[] data, short encoding) throws UnsupportedEncodingException {
		String resultContent;
		switch (encoding) {
		case 0:
			resultContent= new String(data, "US-ASCII");
			break;
		case 1:
			resultContent= new String(data, "UTF-8");
			break;
		case 2:
			resultContent= new String(data, "UTF-16BE");
			break;
		case 3:
			resultContent= new String(data, "UTF-16LE");
			break;
		default:
			//fall back to the platform default charset
			resultContent= new String(data);
			break;
		}
		return resultContent;
	}
}
