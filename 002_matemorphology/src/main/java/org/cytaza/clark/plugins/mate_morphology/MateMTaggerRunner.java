package org.cytaza.clark.plugins.mate_morphology;

import is2.data.SentenceData09;
import is2.mtag.Options;
import is2.mtag.Tagger;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * 
 * Runs a tagger according to specified input and configuration.
 *
 */
public class MateMTaggerRunner {

	public Tagger tagger;

	/**
	 * Loads the model once here; a missing model file fails construction.
	 */
	public MateMTaggerRunner(String modelLoc) throws FileNotFoundException {

		// initialize the tagger by providing a model with morpho-data
		Options optsTagger = new Options(new String[] { "-model", modelLoc });
		tagger = new Tagger(optsTagger);
	}

	/**
	 * Run the tagger on each of the given sentences.
	 * 
	 * @return an array-list containing all processed sentences.
	 */
	public ArrayList<Object> runTagger(ArrayList<Object> sentences) {

		// Output keeps input order, one tagged sentence per input sentence.
		ArrayList<Object> tagged = new ArrayList<Object>(sentences.size());

		for (int s = 0; s < sentences.size(); s++) {
			// Every element must be a SentenceData09, or the cast throws.
			tagged.add(tagger.apply((SentenceData09) sentences.get(s)));
		}

		return tagged;
	}
}
