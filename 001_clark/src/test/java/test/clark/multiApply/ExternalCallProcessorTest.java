package test.clark.multiApply;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.DTDFactory;
import clark.internalFiles.DocumentManager;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.multiApply.ExternalCallProcessor;
import clark.multiApply.InitUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The sub-call job: a query given as a DOM, with its input documents, run by ExternalCallProcessor
 * and its result returned.
 */
public class ExternalCallProcessorTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-ext").toFile();
        new File(dir, "data").mkdirs();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        ClarkRuntime.reinitRuntime(dir.getAbsolutePath());
        DocumentManager.resetManager();
        Memory.getMemory().insertDTD(DTDFactory.createDTDFromString("<!ELEMENT r (a|b)*>\n<!ELEMENT a (#PCDATA)>\n<!ELEMENT b (#PCDATA)>\n"), "r", "r.dtd");
        Document doc = DOMFactory.getEmptyDocument();
        Element r = doc.createElement("r");
        doc.appendChild(r);
        r.appendChild(doc.createElement("a")).appendChild(doc.createTextNode("x"));
        InitUtil.saveToInternalFile("[Root]", "r.dtd", "e1", doc, true, true);
    }

    @Test
    public void queryRunsOnItsInputDocuments() throws Exception {
        Document query = DOMFactory.getEmptyDocument();
        new XMLParser().parse(query, "<renamequery toolName=\"Rename\"><xpath>//a</xpath><newTag>b</newTag>"
                + "<multiple><inputFiles><document>[Root]e1</document><document>[Root]none</document></inputFiles></multiple>"
                + "</renamequery>", null, 0);
        Document result = new ExternalCallProcessor(query).run();
        Assert.assertEquals("b", result.getDocumentElement().getFirstChild().getNodeName());
    }
}
