/*
 * Checks that the concordance and sort query DTDs can be fetched through Memory once the runtime
 * is set up in a fresh temporary directory. It also checks that query documents parsed from
 * literal XML pass or fail validation against those DTDs. The parser gets no DTD, so the check
 * happens only in Validator.validateDocument.
 */
package test.clark.dom;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.validator.Validator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The system DTDs ship in the program's resources: the DTD manager compiles one on its first use,
 * and queries as the tools write them are valid by it.
 */
public class SystemDTDsTest {

	@BeforeClass
	public static void initRuntime() throws Exception {
		// A new temporary directory is made once for the class, so the runtime starts from an
		// empty work folder.
		File dir = Files.createTempDirectory("clark-dtds").toFile();
		ClarkRuntime.initRuntime(dir.getAbsolutePath());
	}

	/**
	 * Builds the document from an empty one with no DTD given to the parser, so this step applies
	 * no content rules.
	 */
	private static Document parse(String xml) throws Exception {
		Document doc = DOMFactory.getEmptyDocument();
		new XMLParser().parse(doc, xml, null, 0);
		return doc;
	}

	@Test
	public void queriesAsTheToolsWriteThemAreValid() throws Exception {
		Memory memory = Memory.getMemory();
		// The DTD is fetched before any validation. Its doctype must match the root element name
		// that the query uses.
		Assert.assertNotNull(memory.getDTD("concordancequery.dtd"));
		Assert.assertEquals("concordancequery", memory.getDTDDoctype("concordancequery.dtd"));
		// the query of ExternalCallProcessor.main
		Document query = parse("<concordancequery number=\"n\" path=\"n\" source=\"n\" special=\"n\" toolName=\"Concordance\">"
				+ "<xpath>//text()/parent::*</xpath><search grMode=\"simplified\" type=\"grammar\"><textQuery>\"a\"</textQuery>"
				+ "<tokenizer>MixedWord</tokenizer><filter>[NoFilter]</filter></search>"
				+ "<multiple><inputFiles><group>[Root] texts</group></inputFiles></multiple></concordancequery>");
		// Validation takes the root element, the DTD name and the expected doctype, and returns
		// true only if the query conforms.
		Assert.assertTrue(Validator.validateDocument(query.getDocumentElement(), "concordancequery.dtd", "concordancequery"));

		Assert.assertNotNull(memory.getDTD("sortquery.dtd"));
		Document sort = parse("<sortquery toolName=\"Sort\" type=\"Advanced\"><xpath>//s</xpath><keys>"
				+ "<key expr=\"@id\" order=\"asc\" trim=\"y\" number=\"n\" reverse=\"n\" normalize=\"n\" tokenizer=\"T\"/>"
				+ "</keys><info>by id</info></sortquery>");
		Assert.assertTrue(Validator.validateDocument(sort.getDocumentElement(), "sortquery.dtd", "sortquery"));
		// an element the Sort dialog never writes
		Document wrong = parse("<sortquery toolName=\"Sort\"><for>x</for></sortquery>");
		// The for child is rejected, which shows the DTD does not accept just any content under
		// sortquery.
		Assert.assertFalse(Validator.validateDocument(wrong.getDocumentElement(), "sortquery.dtd", "sortquery"));
	}
}
