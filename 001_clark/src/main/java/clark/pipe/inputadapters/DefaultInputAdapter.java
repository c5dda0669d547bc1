package clark.pipe.inputadapters;

import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.pipe.ExecutePipe;
import clark.pipe.InputAdapter;

import org.w3c.dom.Document;

/**
 * Default input adapter parses the input text as an XML string and creates
 * a DOM tree.
 * 
 *
 */
public class DefaultInputAdapter extends InputAdapter {

	/**
	 * Constructor.
	 * 
	 * @param currentPipe The corresponding pipe.
	 */
	public DefaultInputAdapter(ExecutePipe currentPipe) {
		// The pipe passed here is the one later used to reach the parameters and the DTD lookup.
		super(currentPipe);
	}

	/* (non-Javadoc)
	 * @see clark.pipe.InputAdapter#convertInputToDOM(java.lang.String)
	 */
	@SuppressWarnings("unused")
	@Override
	public Document convertInputToDOM(String inputData) throws Exception {
                // have to check if we dealing with dtd 
		getCurrentPipe().retrieveDTD(inputData);
		
		String dtdName = (String) getCurrentPipe().getParams().get("-dtd");
		short encoding = getCurrentPipe().getEncodingInClarkFormat("-inEnc");
		// The input text is parsed as XML with the DTD name and the "-inEnc" encoding.
		DOMInfo infoDoc = Loader.loadDocumentWithoutInsert(inputData, dtdName, encoding);
		return infoDoc.root;
	}

}
