package clark.pipe.outputadapters;

import clark.loader.DOMPrinter;
import clark.pipe.ExecutePipe;
import clark.pipe.OutputAdapter;

import java.io.OutputStream;
import java.io.PrintStream;

import org.w3c.dom.Document;

/**
 * Default output adapter: prints the document as XML in the -outEnc encoding, with the DOCTYPE of
 * the input and the DTD of the pipe.
 */
public class DefaultOutputAdapter extends OutputAdapter {

	public DefaultOutputAdapter(ExecutePipe currentPipe) {
		super(currentPipe);
	}

	@Override
	public void printDOMToOutput(Document docDOM, OutputStream output) throws Exception {
		// Only flushed, never closed, so the caller's stream stays open.
		PrintStream out = new PrintStream(output);
		String docType = getCurrentPipe().getDocType();
		// When the input had no DOCTYPE, the root element name is used.
		if (docType == null) docType = docDOM.getDocumentElement().getNodeName();
		new DOMPrinter().printDOM(docDOM, out, getCurrentPipe().getParams().get(ExecutePipe.PARAM_DTD), docType,
				getCurrentPipe().getEncodingInClarkFormat(ExecutePipe.PARAM_OUT_ENCODING));
		out.flush();
	}

}
