/*
 * Converts an XML tree into Mate sentence objects and runs the morpho-tagger on them. preProcess
 * finds every "s" element under the first input element and builds one SentenceData09 per sentence
 * from its "tok" elements. Each sentence gets a root placeholder in front, then each token's text
 * and "pos" attribute. The list goes to a MateMTaggerRunner built from the fixed model path, and
 * the tagged sentences are returned.
 */
package org.cytaza.clark.plugins.mate_morphology;

import clark.dom.impl.ClarkNodeList;
import clark.tools.external.io.IInputPreprocessor;

import is2.data.SentenceData09;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * Adapt the Mate Morpho-Tagger to work as an in-pipeline component wrapping it with a Clark adapter.
 */
public class MateMTaggerInputAdapter implements IInputPreprocessor {

	/**
	 * init ignores its config, so this path is the only model location used.
	 */
	private String modelLoc = "resources/mate/mtag150924.BTB-and-IT-fullTags-noLemmas.mdl";

	@Override
	public String getName() {
		return "Mate Morpho-Tagger Input Adapter";
	}

	@Override
	public void init(Properties config) throws Exception {

	}

	@Override
	public List<Object> preProcess(List<Object> inputs) throws Exception {

		System.out.println("Preprocessing started.");

		// Empty input, or a first input that is not an Element, yields null. With several inputs,
		// only the first is used after the warning.
		if (inputs.size() == 0 || !(inputs.get(0) instanceof Element))
			return null;
		else if (inputs.size() != 1)
			System.out.println("Warning: a single root not expected, ignoring the rest ...");

		ArrayList<Object> result = new ArrayList<Object>();

		Element root = (Element) inputs.get(0);

		// collect all sentence elements below the root
		ClarkNodeList sentences = (ClarkNodeList) root.getElementsByTagName("s");

		for (int indS = 0; indS < sentences.getLength(); indS++) {
			SentenceData09 mateSent = new SentenceData09();
			Node sentence = sentences.item(indS);

			if (sentence.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// get only the token from that sentence
			Element sentElement = (Element) sentence;
			ClarkNodeList tokList = (ClarkNodeList) sentElement.getElementsByTagName("tok");

			// Arrays are one longer than the token count: index 0 holds the root placeholder and
			// token i sits at i+1. For example, 3 tokens give arrays of length 4.
			String[] wordForms = new String[tokList.getLength() + 1];
			String[] posTags = new String[tokList.getLength() + 1];

			// add roots
			wordForms[0] = "<ROOT-TOK>";
			posTags[0] = "<ROOT-PPOS>";

			// init the sentence with the inner tokens
			for (int indT = 0; indT < tokList.getLength(); indT++) {
				wordForms[indT + 1] = tokList.item(indT).getTextContent();
				Element currentWord = (Element) tokList.item(indT);
				if (currentWord.hasAttribute("pos")) {
					// Tokens without a "pos" attribute get "_".
					posTags[indT + 1] = currentWord.getAttribute("pos");
				} else {
					// TODO: what should be used here?
					posTags[indT + 1] = "_";
				}
			}
			mateSent.init(wordForms);
			mateSent.setPPos(posTags);

			result.add(mateSent);
		}

		// A new runner and tagger are built on every preProcess call. Constructor exceptions
		// propagate to the caller.
		MateMTaggerRunner runner = new MateMTaggerRunner(modelLoc);
		result = runner.runTagger(result);

		return result;

	}
}
