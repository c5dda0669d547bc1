package clark.pipe.outputadapters;

import clark.pipe.ExecutePipe;
import clark.pipe.OutputAdapter;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Text output adapter (-outtxt): writes the text content of the document, without markup, in the
 * -outEnc encoding.
 */
public class TextOutputAdapter extends OutputAdapter {

	public TextOutputAdapter(ExecutePipe currentPipe) {
		super(currentPipe);
	}

	@Override
	public void printDOMToOutput(Document docDOM, OutputStream output) throws Exception {
		// Text content only, no markup. The -outEnc value is used as the charset name; getBytes
		// throws UnsupportedEncodingException for a name it does not know.
		output.write(docDOM.getDocumentElement().getTextContent().getBytes(getCurrentPipe().getParams().get(ExecutePipe.PARAM_OUT_ENCODING)));
		output.flush();
	}

}
