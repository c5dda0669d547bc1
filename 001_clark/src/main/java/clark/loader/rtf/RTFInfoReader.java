package clark.loader.rtf;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the \info group of an RTF file (title, author, subject, keywords, comment, company ...)
 * into the TEI header of the imported document. parseInfo returns the root
 * TEI.2 / (teiHeader, text); RTFReader puts the body into the last child, text.
 */
public class RTFInfoReader {

    private String info;
    private char[] encTable;
    private Hashtable conv;

    /**
     * @param info     the \info group with its braces, or null if the file has none
     * @param encTable the code page table for \'hh characters, or null
     * @param conv     control words that stand for text (e.g. "emdash" for "-")
     */
    public RTFInfoReader(String info, char[] encTable, Hashtable conv) {
        this.info = info;
        this.encTable = encTable;
        this.conv = conv;
    }

    public Element parseInfo(Document doc) {
        Map<String, String> fields = readFields();

        Element root = doc.createElement("TEI.2");
        Element header = doc.createElement("teiHeader");
        root.appendChild(header);
        Element fileDesc = doc.createElement("fileDesc");
        header.appendChild(fileDesc);

        Element titleStmt = doc.createElement("titleStmt");
        fileDesc.appendChild(titleStmt);
        String title = fields.get("title");
        // Title and publisher are always written, empty when the field is missing. Author,
        // keywords and comment are written only when present.
        titleStmt.appendChild(textElement(doc, "title", title == null ? "" : title));
        if (fields.get("author") != null)
            titleStmt.appendChild(textElement(doc, "author", fields.get("author")));

        Element publicationStmt = doc.createElement("publicationStmt");
        fileDesc.appendChild(publicationStmt);
        String publisher = fields.get("company");
        publicationStmt.appendChild(textElement(doc, "p", publisher == null ? "" : publisher));

        Element sourceDesc = doc.createElement("sourceDesc");
        fileDesc.appendChild(sourceDesc);
        String source = "Converted from RTF";
        if (fields.get("subject") != null)
            source += ": " + fields.get("subject");
        sourceDesc.appendChild(textElement(doc, "p", source));

        String keywords = fields.get("keywords");
        if (keywords != null) {
            Element profileDesc = doc.createElement("profileDesc");
            Element textClass = doc.createElement("textClass");
            Element kw = doc.createElement("keywords");
            // Terms are split at commas and semicolons, and blank terms are dropped: "xml; rtf,,"
            // gives two terms. The profileDesc is added even when every term is blank.
            String[] terms = keywords.split("[,;]");
            for (int i = 0; i < terms.length; i++)
                if (terms[i].trim().length() > 0)
                    kw.appendChild(textElement(doc, "term", terms[i].trim()));
            textClass.appendChild(kw);
            profileDesc.appendChild(textClass);
            header.appendChild(profileDesc);
        }
        if (fields.get("doccomm") != null) {
            Element notesStmt = doc.createElement("notesStmt");
            notesStmt.appendChild(textElement(doc, "note", fields.get("doccomm")));
            // Keeps the order titleStmt, publicationStmt, notesStmt, sourceDesc inside fileDesc.
            fileDesc.insertBefore(notesStmt, sourceDesc);
        }

        // text must stay the last child of the root, because RTFReader puts the body into the last
        // child.
        root.appendChild(doc.createElement("text"));
        return root;
    }

    private static Element textElement(Document doc, String name, String text) {
        Element el = doc.createElement(name);
        el.appendChild(doc.createTextNode(text));
        return el;
    }

    /**
     * The text of the groups {\word text} directly inside the info group, by control word.
     * Groups without text (as the dates {\creatim\yr2004...}) are left out.
     */
    private Map<String, String> readFields() {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (info == null)
            return fields;
        int i = info.indexOf('{');
        if (i == -1)
            return fields;
        // Steps past the opening brace of the info group itself, so only the groups inside it are
        // read.
        i++;
        while (i < info.length()) {
            char c = info.charAt(i);
            if (c == '{') {
                int end = findGroupEnd(i);
                String group = info.substring(i + 1, end);
                // A destination group "{\*\keywords ...}" is read as "\keywords ...".
                if (group.startsWith("\\*\\"))
                    group = group.substring(2);
                if (group.startsWith("\\")) {
                    int w = 1;
                    // The control word is the run of letters after the backslash: "\title My text"
                    // gives "title" and " My text".
                    while (w < group.length() && Character.isLetter(group.charAt(w)))
                        w++;
                    String word = group.substring(1, w);
                    String text = decode(group.substring(w)).trim();
                    // When a control word appears twice, the first non-empty text is kept.
                    if (text.length() > 0 && !fields.containsKey(word))
                        fields.put(word, text);
                }
                // Continues after the closing brace, so nested groups are never read as fields of
                // their own.
                i = end + 1;
            } else if (c == '\\' && i + 1 < info.length()) {
                // An escaped character such as \{ outside a group is skipped, so it does not open
                // a group.
                i += 2;
            } else {
                i++;
            }
        }
        return fields;
    }

    /**
     * Returns the index of the brace that closes the group at start, counting nesting and skipping
     * escaped characters. Without a matching brace it returns info.length(), and the group runs to
     * the end of the string.
     */
    private int findGroupEnd(int start) {
        int depth = 0;
        for (int i = start; i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '\\') {
                i++;
                continue;
            }
            if (c == '{')
                depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0)
                    return i;
            }
        }
        return info.length();
    }

    /** The plain text of RTF content: escapes, hex bytes, Unicode characters and text control words are decoded. */
    private String decode(String s) {
        StringBuffer out = new StringBuffer();
        int skip = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Braces and line breaks are RTF syntax, not text.
            if (c == '{' || c == '}' || c == '\r' || c == '\n') {
                i++;
                continue;
            }
            if (c != '\\') {
                if (skip > 0)
                    skip--;
                else
                    out.append(c);
                i++;
                continue;
            }
            if (i + 1 >= s.length())
                break;
            char n = s.charAt(i + 1);
            if (n == '\\' || n == '{' || n == '}') {
                out.append(n);
                i += 2;
                continue;
            }
            // \'hh takes four characters. When fewer remain, nothing is written, and i passes the
            // end, which ends the loop.
            if (n == '\'') {
                if (skip > 0)
                    skip--;
                else if (i + 4 <= s.length())
                    out.append(RTFReader.decodeHex(s.substring(i + 2, i + 4), encTable));
                i += 4;
                continue;
            }
            // A control symbol, a backslash and one non-letter, is looked up in conv under that
            // one character. Conversions that start with '<' are not written.
            if (!Character.isLetter(n)) {
                Object text = (conv == null) ? null : conv.get(String.valueOf(n));
                if (text != null && !text.toString().startsWith("<"))
                    out.append(text);
                i += 2;
                continue;
            }
            int w = i + 1;
            while (w < s.length() && Character.isLetter(s.charAt(w)))
                w++;
            String word = s.substring(i + 1, w);
            int p = w;
            if (p < s.length() && (s.charAt(p) == '-' || Character.isDigit(s.charAt(p)))) {
                p++;
                while (p < s.length() && Character.isDigit(s.charAt(p)))
                    p++;
            }
            String param = s.substring(w, p);
            if (p < s.length() && s.charAt(p) == ' ')
                p++;
            if (word.equals("u") && param.length() > 0) {
                int code = Integer.parseInt(param);
                // RTF writes codes above 32767 as signed 16-bit values: -3913 + 65536 = 61623.
                if (code < 0)
                    code += 65536;
                out.append((char) code);
                // the substitute character that follows a Unicode character is not text
                skip = 1;
            } else {
                Object text = (conv == null) ? null : conv.get(word);
                if (text != null && !text.toString().startsWith("<"))
                    out.append(text);
            }
            i = p;
        }
        return out.toString();
    }
}
