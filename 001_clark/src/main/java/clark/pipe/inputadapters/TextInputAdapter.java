package clark.pipe.inputadapters;

import clark.dom.impl.DOMFactory;
import clark.pipe.ExecutePipe;
import clark.pipe.InputAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inserts the contents into the (root) element.
 * 
 *
 */
public class TextInputAdapter extends InputAdapter {
	
	/**
	 * Constructor.
	 * 
	 * @param currentPipe The corresponding pipe.
	 */
	public TextInputAdapter(ExecutePipe currentPipe) {
		super(currentPipe);
	}

	/* (non-Javadoc)
	 * @see clark.pipe.InputAdapter#convertInputToDOM(java.lang.String)
	 */
	@Override
	public Document convertInputToDOM(String inputData) throws Exception {
		Document doc;
		
		doc = DOMFactory.getEmptyDocument();
		Element rootElem = doc.createElement("root");
		// The whole input becomes one text node, so markup in it is kept as literal characters,
		// not elements. Empty input gives a root with an empty text node.
		rootElem.appendChild(doc.createTextNode(inputData));
		doc.appendChild(rootElem);
		return doc;
	}

}
