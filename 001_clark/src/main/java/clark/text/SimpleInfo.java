/*
 * Holds the settings of one text-replace query and checks them before use. ReplaceProcessor fills
 * it through the setters, then validateData compiles the XPath, builds the automaton for
 * regular-expression mode and test-parses the replacement markup. ApplySimpleTFSA reads the
 * settings back, and mark hands marking over to ApplySimpleTFSA.applyTFSAMark.
 */
package clark.text;

import clark.dom.impl.DOMFactory;
import clark.fa.CharFDA;
import clark.fa.MatrixEx;
import clark.loader.XMLParser;
import clark.memory.Memory;
import clark.tfsa.TripleFSAEngine;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;

import org.w3c.dom.Node;

public class SimpleInfo implements ClarkSelectInfo {

    private String expr;
    private String markUp;
    private byte type;
    private boolean match;
    private String tokenizer;
    private String filter;
    private String xpath;
    private boolean normalize;
    /**
     * Three lists created empty in the constructor; getEFData returns this same array.
     */
    private LinkedList[] efdata = new LinkedList[3];
    /**
     * Built by setFa; stays null in simple mode, because validateData builds it only when type is
     * 1.
     */
    private MatrixEx ex;

    public SimpleInfo() {
        normalize = false;
        match = true;
        markUp = "";
        expr = "";
        // Defaults to regular mode (1) and longest match; ReplaceProcessor.parseDOM overwrites
        // every one of these fields.
        type = 1;
        tokenizer = "";
        filter = "";
        xpath = "";
        efdata[0] = new LinkedList();
        efdata[1] = new LinkedList();
        efdata[2] = new LinkedList();
    }

    public void setFa(CharFDA fa) {
        ex = new MatrixEx(fa);
    }

    public MatrixEx getFa() {
        return ex;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public void setTokenizer(String tokenizer) {
        this.tokenizer = tokenizer;
    }

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setExpression(String expr) {
        this.expr = expr;
    }

    public void setMarkUp(String markUp) {
        this.markUp = markUp;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }

    public String getExpression() {
        return expr;
    }

    public String getMarkUp() {
        return markUp;
    }

    public String getTokenizer() {
        return tokenizer;
    }

    public String getFilter() {
        return filter;
    }

    @Override
    public String getXPath() {
        return xpath;
    }

    public boolean isNormalizing() {
        return normalize;
    }

    public boolean getMatch() {
        return match;
    }

    public byte getType() {
        return type;
    }

    public LinkedList[] getEFData() {
        return efdata;
    }

    public void validateData(boolean validateXP) throws Exception {

        //VALIDATE XPATH
        if (validateXP) {
            // When validateXP is false the XPath is not checked at all; otherwise it must compile
            // and yield a node set.
            try {
                GeneralNode gn = MainXPath.compile(xpath);
                if (!gn.checkNodeListResult()) {
                    throw new Exception("Node Set result expected!");
                }
            } catch (ParseException p) {
                throw new Exception("Invalid XPath in the field 'Apply to' !\n" + p.getMessage());
            }
        }
        //VALIDATE SEARCH EXPR
        if (type == 1) { //REGEX
            try {
                // Regular mode compiles expr together with markUp into a CharFDA; any failure is
                // rethrown with the engine's message appended.
                CharFDA fda = new CharFDA(expr, markUp, TripleFSAEngine.se, false);
                setFa(fda);
            } catch (Exception ex) {
                throw new Exception("Invalid search expression!\n" + ex.getMessage());
            }
        }

        try {
            // The replacement is parsed into an empty document against textreplacequery.dtd, so
            // markup that does not parse is rejected in both modes; the parsed result itself is
            // discarded.
            new XMLParser().parseString(DOMFactory.getEmptyDocument(null), markUp, Memory.getMemory().getDTD("textreplacequery.dtd"));
        } catch (Exception ex) {
            throw new Exception("Invalid replacing string!\n" + ex.getMessage());
        }
    }

    @Override
    public void mark(Node nod, String dtdName, LinkedList search, LinkedList markups) {
        ApplySimpleTFSA.applyTFSAMark(nod, this, dtdName, search, markups);
    }
}
