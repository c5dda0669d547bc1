package org.cytaza.clark.plugins.mate_pos;

import clark.dom.impl.DOMFactory;
import clark.tools.external.DataPreprocessor;
import clark.tools.external.ProgramExecutor;
import clark.tools.external.ResultPostprocessor;
import clark.xpath.MainXPath;

import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Trains a small POS model from train.conll09 where the input adapter looks for it
 * (resources/mate/ under the working directory, which the pom sets to target/), then runs the two
 * plug-ins found through the registry on a document of s/tok elements, the way an external
 * program query joins them: preprocessor, pass-through executor, result postprocessor.
 */
public class MatePOSPluginTest {

	private static final String MODEL = "resources/mate/pos150924.BTB-and-IT-fullTags-noLemmas.mdl";

	@BeforeClass
	public static void trainModel() throws Exception {
		// The tagger writes the model here and the input adapter loads it from this same relative
		// path, so the directory must exist before training.
		new File(MODEL).getAbsoluteFile().getParentFile().mkdirs();
		String train = new File(MatePOSPluginTest.class.getResource("/train.conll09").toURI()).getPath();
		is2.tag.Tagger.main(new String[] { "-train", train, "-model", MODEL });
	}

	@Test
	public void tagsTokensWithPOS() throws Exception {
		String[][] words = { { "The", "dogs", "sleep", "." }, { "A", "cat", "barks", "." } };
		String[][] expected = { { "DT", "NNS", "VBP", "." }, { "DT", "NN", "VBZ", "." } };
		Document doc = DOMFactory.getEmptyDocument();
		Element text = doc.createElement("text");
		doc.appendChild(text);
		for (int i = 0; i < words.length; i++) {
			Element s = doc.createElement("s");
			text.appendChild(s);
			for (int j = 0; j < words[i].length; j++) {
				// Unlike the morphology test, tok gets no pos attribute, so the POS tags can only
				// come from the trained model.
				Element tok = doc.createElement("tok");
				tok.appendChild(doc.createTextNode(words[i][j]));
				s.appendChild(tok);
			}
		}

		DataPreprocessor pre = new DataPreprocessor("Mate POS Tagger Input Adapter", "", MainXPath.compile("."));
		// The plug-in names must match their registry names exactly. The executor is the
		// pass-through one from the class comment.
		Object tagged = new ProgramExecutor(null, (short) 1, null, null, "").process(pre.prepareData(text));
		List<Node> result = new ResultPostprocessor("Mate POS Tagger Result Handler", "", (short) 1)
				.integrateResult(text, tagged);

		// One node comes back for the single context node that "." selects, and its sentences
		// appear as sent elements.
		Assert.assertEquals(1, result.size());
		NodeList sents = ((Element) result.get(0)).getElementsByTagName("sent");
		Assert.assertEquals(words.length, sents.getLength());
		for (int i = 0; i < words.length; i++) {
			NodeList toks = ((Element) sents.item(i)).getElementsByTagName("tok");
			Assert.assertEquals(words[i].length, toks.getLength());
			for (int j = 0; j < words[i].length; j++) {
				Element tok = (Element) toks.item(j);
				Assert.assertEquals(words[i][j], tok.getTextContent());
				// This compares exact tags, so a change to train.conll09 or to the training
				// options can break it.
				Assert.assertEquals(expected[i][j], tok.getAttribute("ana"));
			}
		}
	}
}
