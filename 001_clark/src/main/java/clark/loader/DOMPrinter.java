package clark.loader;

import clark.charConverter.CharManager;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.memory.Memory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Writes a document, an element or a fragment as XML text to a stream or a file, in one of the
 * encodings of DefaultFileFilter (0 ASCII, 1 UTF-8, 2 UTF-16BE, 3 UTF-16LE).
 * <p>
 * A whole document starts with the XML declaration (and, in UTF-16, a byte order mark), then the
 * processing instructions and comments before the root, then a DOCTYPE when a doc type is given.
 * How the markup is laid out and which symbols are escaped follow the ExportOptions; without
 * options, element-only content is put on indented lines, text is written as it is and the five
 * markup symbols are escaped.
 * <p>
 * In ASCII, characters above 127 go through the reverse table of the character corrector (see
 * CharManager); a character without a byte is written as a character reference in markup and as
 * '?' in plain text.
 */
public class DOMPrinter {

    private ExportOptions options;
    private short encoding;
    private HashMap<Character, Character> conv;
    private DTD dtd;

    public DOMPrinter() {
        this(null);
    }

    public DOMPrinter(ExportOptions options) {
        this.options = options;
    }

    // ---------------------------------------------------------------- plain text

    /**
     * Writes the text in the given encoding. In ASCII the conversion table (Unicode character to a
     * byte of the code page) is used for characters above 127.
     */
    public static void export(OutputStream out, String data, short encoding, HashMap conv) throws Exception {
        out.write(encode(data, encoding, conv));
        out.flush();
    }

    private static byte[] encode(String data, short encoding, HashMap conv) throws Exception {
        switch (encoding) {
            case DefaultFileFilter.UTF_8:
                return data.getBytes("UTF-8");
            case DefaultFileFilter.UTF_16BE:
                return data.getBytes("UTF-16BE");
            case DefaultFileFilter.UTF_16LE:
                return data.getBytes("UTF-16LE");
            default:
                byte[] b = new byte[data.length()];
                for (int i = 0; i < data.length(); i++) {
                    char ch = data.charAt(i);
                    Character c = (conv == null || ch < 128) ? null : (Character) conv.get(Character.valueOf(ch));
                    if (c != null)
                        b[i] = (byte) c.charValue();
                    else if (ch < 256 && (conv == null || ch < 128))
                        b[i] = (byte) ch;
                    else
                        b[i] = (byte) '?';
                }
                return b;
        }
    }

    // ---------------------------------------------------------------- documents to files

    /**
     * Writes root (a document or an element) to the file. When noWarnings is false, an existing
     * file is replaced only if the user agrees; otherwise nothing is written.
     *
     * @param dtd the DTD named in the DOCTYPE: a DTD name, or null for none
     */
    public void printDOM(Node root, String fileName, Object dtd, String docType, short encoding,
                         boolean noWarnings) throws Exception {
        File f = new File(fileName);
        if (f.exists() && !noWarnings) {
            int reply = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                    "File " + f.getName() + " already exists!\nReplace existing file?",
                    "Warning", JOptionPane.YES_NO_OPTION);
            if (reply != JOptionPane.YES_OPTION)
                return;
        }
        FileOutputStream out = new FileOutputStream(f, false);
        PrintStream pr = new PrintStream(out);
        try {
            printDOM(root, pr, (dtd instanceof String) ? (String) dtd : null, docType, encoding);
        } finally {
            pr.close();
        }
        if (pr.checkError())
            throw new IOException("Error writing file " + f.getName());
    }

    // ---------------------------------------------------------------- documents to streams

    public void printDOM(Node root, PrintStream out, String dtdName, short encoding) throws Exception {
        printDOM(root, out, dtdName, null, encoding);
    }

    /**
     * Writes root (a document or an element) as a whole XML document.
     *
     * @param dtdName the DTD: named as the system id of the DOCTYPE (with a doc type) and used
     *                for the DTD layout and for printing the DTD when the options ask for it
     * @param docType the root element name for the DOCTYPE, or null for no DOCTYPE
     */
    public void printDOM(Node root, PrintStream out, String dtdName, String docType, short encoding)
            throws Exception {
        begin(dtdName, encoding);
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"").append(getEncodingName()).append("\"?>").append(CharManager.NL);
        Node element = root;
        if (root.getNodeType() == Node.DOCUMENT_NODE) {
            element = ((Document) root).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null && n != element; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE || n.getNodeType() == Node.COMMENT_NODE) {
                    printNode(n, buf, 0, false);
                    buf.append(CharManager.NL);
                }
            }
        }
        byte[] bom = getBOM();
        if (bom != null)
            out.write(bom);
        if (docType != null && docType.length() > 0) {
            buf.append("<!DOCTYPE ").append(docType);
            if (dtdName != null && dtdName.length() > 0)
                buf.append(" SYSTEM \"").append(dtdName).append('"');
            if (options != null && options.printDTD && dtd != null) {
                buf.append(" [").append(CharManager.NL);
                write(out, buf);
                new DTDPrinter(out, encoding, conv).write(dtd);
                buf.append("]");
            }
            buf.append('>').append(CharManager.NL);
        }
        if (element != null)
            printNode(element, buf, 0, true);
        buf.append(CharManager.NL);
        write(out, buf);
        out.flush();
    }

    /**
     * Writes a node and its subtree without the XML declaration, e.g. as the input of an external
     * program.
     */
    public void printDOMFragment(Node node, OutputStream out, String dtdName, short encoding) throws Exception {
        begin(dtdName, encoding);
        StringBuffer buf = new StringBuffer();
        printNode(node, buf, 0, true);
        write(out, buf);
        out.flush();
    }

    private void begin(String dtdName, short encoding) {
        this.encoding = encoding;
        conv = null;
        if (encoding == DefaultFileFilter.ASCII) {
            int encID = SysInfo.getInstance().getCharCorrector();
            if (encID > 0)
                conv = CharManager.getReverseTable(encID);
        }
        dtd = null;
        if (dtdName != null && dtdName.length() > 0) {
            try {
                dtd = Memory.getMemory().getDTD(dtdName);
            } catch (Exception e) {
                dtd = null;
            }
        }
    }

    private void write(OutputStream out, StringBuffer buf) throws Exception {
        out.write(encode(buf.toString(), encoding, conv));
        buf.setLength(0);
    }

    private byte[] getBOM() {
        if (encoding == DefaultFileFilter.UTF_16BE)
            return new byte[]{(byte) 0xFE, (byte) 0xFF};
        if (encoding == DefaultFileFilter.UTF_16LE)
            return new byte[]{(byte) 0xFF, (byte) 0xFE};
        return null;
    }

    private String getEncodingName() {
        switch (encoding) {
            case DefaultFileFilter.UTF_8: return "UTF-8";
            case DefaultFileFilter.UTF_16BE:
            case DefaultFileFilter.UTF_16LE: return "UTF-16";
            default:
                int encID = SysInfo.getInstance().getCharCorrector();
                if (conv != null && encID > 0)
                    return CharManager.getISOName(encID);
                return "US-ASCII";
        }
    }

    // ---------------------------------------------------------------- markup

    private int getLayout() {
        return (options == null) ? ExportOptions.DOC_LAYOUT : options.layoutUsage;
    }

    private String indent(int level) {
        int spaces = (options == null) ? 2 : (options.useOffsets ? options.spacesCount : 0);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < level * spaces; i++)
            b.append(' ');
        return b.toString();
    }

    /**
     * Element-only content gets its children on lines of their own: in the document layout when
     * the element has no text but whitespace, in the DTD layout when its DTD content model has no
     * #PCDATA.
     */
    private boolean isElementContent(Node el) {
        int layout = getLayout();
        if (layout == ExportOptions.NO_LAYOUT)
            return false;
        boolean hasElement = false;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            short t = n.getNodeType();
            if (t == Node.ELEMENT_NODE)
                hasElement = true;
            else if (t == Node.CDATA_SECTION_NODE)
                return false;
            else if (t == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0)
                return false;
        }
        if (!hasElement)
            return false;
        if (layout == ExportOptions.DTD_LAYOUT) {
            if (dtd == null)
                return false;
            try {
                String regExpr = dtd.getRegularExpression(el.getNodeName());
                return regExpr != null && regExpr.indexOf("#PCDATA") == -1;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private void printNode(Node node, StringBuffer buf, int level, boolean layout) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                buf.append('<').append(node.getNodeName());
                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null) {
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Attr a = (Attr) attrs.item(i);
                        buf.append(' ').append(a.getName()).append("=\"");
                        escape(a.getValue(), buf, true);
                        buf.append('"');
                    }
                }
                if (node.getFirstChild() == null) {
                    buf.append("/>");
                    return;
                }
                buf.append('>');
                boolean lines = layout && isElementContent(node);
                boolean normalize = options == null || options.normalizeWS;
                for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (lines) {
                        // whitespace between the children gives way to the layout
                        if (n.getNodeType() == Node.TEXT_NODE && normalize)
                            continue;
                        buf.append(CharManager.NL).append(indent(level + 1));
                    }
                    printNode(n, buf, level + 1, lines);
                }
                if (lines)
                    buf.append(CharManager.NL).append(indent(level));
                buf.append("</").append(node.getNodeName()).append('>');
                return;
            case Node.TEXT_NODE:
                escape(node.getNodeValue(), buf, false);
                return;
            case Node.CDATA_SECTION_NODE:
                buf.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
                return;
            case Node.COMMENT_NODE:
                buf.append("<!--").append(node.getNodeValue()).append("-->");
                return;
            case Node.PROCESSING_INSTRUCTION_NODE:
                ProcessingInstruction pi = (ProcessingInstruction) node;
                buf.append("<?").append(pi.getTarget());
                if (pi.getData() != null && pi.getData().length() > 0)
                    buf.append(' ').append(pi.getData());
                buf.append("?>");
                return;
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.DOCUMENT_NODE:
                for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
                    printNode(n, buf, level, layout);
                return;
            case Node.ATTRIBUTE_NODE:
                escape(node.getNodeValue(), buf, true);
                return;
            default:
                return;
        }
    }

    private void escape(String s, StringBuffer buf, boolean inAttr) {
        if (s == null)
            return;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            String ent = null;
            switch (ch) {
                case '&': ent = "&amp;"; break;
                case '<': ent = "&lt;"; break;
                case '>': ent = "&gt;"; break;
                case '"': ent = "&quot;"; break;
                case '\'': ent = "&apos;"; break;
            }
            if (ent != null) {
                boolean keep;
                if (options == null)
                    keep = (ch == '\'') || (ch == '"' && !inAttr);
                else
                    keep = inAttr ? options.isPreservingSymbolInAttr(ch) : options.isPreservingSymbolInText(ch);
                // a quote inside a double-quoted attribute value is always escaped
                if (inAttr && ch == '"')
                    keep = false;
                buf.append(keep ? String.valueOf(ch) : ent);
            } else if (encoding == DefaultFileFilter.ASCII && ch > 127
                    && (conv == null || conv.get(Character.valueOf(ch)) == null)) {
                buf.append("&#").append((int) ch).append(';');
            } else {
                buf.append(ch);
            }
        }
    }
}
