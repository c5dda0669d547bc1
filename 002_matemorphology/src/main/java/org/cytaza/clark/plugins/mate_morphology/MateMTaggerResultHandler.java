/*
 * Turns tagged Mate sentences back into XML. processResult expects an ArrayList of SentenceData09
 * and creates a "root" element in the owner document. It adds one "sent" per sentence and one
 * "tok" per word form, carrying the form text and a "feats" attribute from the predicted features.
 * The root element is returned without being attached to the document.
 */
package org.cytaza.clark.plugins.mate_morphology;

import clark.tools.external.io.IResultInterceptor;

import is2.data.SentenceData09;

import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MateMTaggerResultHandler implements IResultInterceptor {

	@Override
	public String getName() {
		return "Mate Morpho-Tagger Result Handler";
	}

	@Override
	public void init(Properties config) throws Exception {
	}

	@Override
	public Object processResult(Object result, Document owner) throws Exception {
		Element rootElement = owner.createElement("root");

		// check for well-formedness
		if (!(result instanceof ArrayList)) {
			throw new Exception("Inappropriate usage - list expected");
		}

		@SuppressWarnings("unchecked")
		ArrayList<SentenceData09> res = (ArrayList<SentenceData09>) result;

		for (int indS = 0; indS < res.size(); indS++) {
			Element sentence = owner.createElement("sent");
			// Starting at 1 skips the root placeholder at index 0, so forms of length 4 produce 3
			// "tok" elements.
			for (int indT = 1; indT < res.get(indS).forms.length; indT++) {
				Element token = owner.createElement("tok");

				// add the token's word form and predicted features
				token.insertBefore(owner.createTextNode(res.get(indS).forms[indT]), token.getLastChild());
				token.setAttribute("feats", res.get(indS).pfeats[indT]);

				// add the token to the sentence
				sentence.appendChild(token);
			}
			rootElement.appendChild(sentence);
		}
		System.out.println("Morpho Tagger's processing done!");
		return rootElement;
	}

}
