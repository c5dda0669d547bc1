/*
 * Turns DTD text into a DTDImpl: create strips a byte-order mark, an XML declaration and a DOCTYPE
 * wrapper, then parse walks the text declaration by declaration and dispatches each to a handler
 * that fills the DTD. The three public creators differ only in the Resolver used to read external
 * parameter entities. Handlers share the elements table, so an attribute list may come before its
 * element declaration, and parameter entity text is parsed recursively under a depth limit. Each
 * factory builds exactly one DTD and is used once.
 */
package clark.dtd;

import clark.common.ClarkRuntime;
import clark.fa.CharFDA;
import clark.loader.XMLParser;
import clark.loader.XMLReader;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Creates a DTD from DTD text: element, attribute-list, entity and notation declarations,
 * processing instructions, comments, conditional sections and parameter entities (internal, or
 * external files read relative to the DTD). Text that starts with a DOCTYPE
 * ("&lt;!DOCTYPE root [ ... ]&gt;", as Export DTD writes it) gives the doc type and its internal
 * subset is read.
 * <p>
 * An element keeps its content model as written (without white space); its automaton reads the
 * child names, "#PCDATA" for text, each enclosed by DTDImpl.se. Attribute defaults are kept
 * unquoted: "#REQUIRED", "#IMPLIED", "#FIXED value" or the value.
 */
public class DTDFactory {

    /** Where external parameter entities are read from. */
    private interface Resolver {
        /**
         * Returns the text of the external entity with this system identifier, or throws if it
         * cannot be read.
         */
        String read(String systemId) throws Exception;
    }

    /**
     * The DTD being filled; create returns it after finish has checked it.
     */
    private DTDImpl dtd;
    private Resolver resolver;
    /** the elements met so far, also those known only from an attribute list */
    private Hashtable<String, DTDElement> elements = new Hashtable<String, DTDElement>();
    /**
     * Nesting of parse calls through parameter entities and INCLUDE sections; more than 50 levels
     * is taken as entities referring to each other.
     */
    private int depth = 0;

    private DTDFactory(Resolver resolver) {
        this.resolver = resolver;
        dtd = new DTDImpl();
    }

    // ---------------------------------------------------------------- creators

    /** Reads the DTD file in the encoding (see DefaultFileFilter). */
    public static DTD createDTDFromFile(final String fileName, final short encoding) throws Exception {
        String data = XMLReader.readData(fileName, encoding, true);
        // The DTD's own folder, so relative system identifiers resolve next to the DTD file:
        // "common.ent" in a DTD at "dtds/main.dtd" reads "dtds/common.ent".
        final File dir = new File(fileName).getAbsoluteFile().getParentFile();
        return new DTDFactory(new Resolver() {
            public String read(String systemId) throws Exception {
                File f = new File(systemId);
                if (!f.isAbsolute())
                    f = new File(dir, systemId);
                return XMLReader.readData(f.getPath(), encoding, true);
            }
        }).create(data);
    }

    /** Compiles DTD text; it may not refer to external parameter entities. */
    public static DTD createDTDFromString(String data) throws Exception {
        return new DTDFactory(new Resolver() {
            public String read(String systemId) throws Exception {
                // Any declared external parameter entity makes the whole call fail with its system
                // identifier in the message.
                throw new Exception("External entity '" + systemId + "' can not be read!");
            }
        }).create(data);
    }

    /**
     * Compiles DTD text of the program's resources; external parameter entities are resources
     * under the given path prefix (e.g. "resources/dtds/").
     */
    public static DTD createDTDFullPath(String data, final String fullPath) throws Exception {
        if (data == null)
            throw new Exception("The DTD " + fullPath + " can not be read!");
        return new DTDFactory(new Resolver() {
            public String read(String systemId) throws Exception {
                // The prefix is joined to the system identifier as is, so it must end with a
                // separator: "resources/dtds/" + "x.ent".
                String content = ClarkRuntime.getJarLoader().loadFileContent(fullPath + systemId);
                if (content == null)
                    throw new Exception("External entity '" + fullPath + systemId + "' not found!");
                return content;
            }
        }).create(data);
    }

    /**
     * The position just after the markup declaration, comment, processing instruction or
     * conditional section that starts at pos (at its '&lt;'). Quoted text is skipped.
     */
    public static int getDefinitionEnd(String data, int pos) throws Exception {
        if (data.startsWith("<!--", pos)) {
            int end = data.indexOf("-->", pos + 4);
            if (end == -1)
                throw new Exception("Comment not closed" + position(data, pos) + "!");
            return end + 3;
        }
        if (data.startsWith("<?", pos)) {
            int end = data.indexOf("?>", pos + 2);
            if (end == -1)
                throw new Exception("Processing instruction not closed" + position(data, pos) + "!");
            return end + 2;
        }
        // Nested sections are counted: level rises at each "<![" and falls at each "]]>", and the
        // skip of two characters moves past the rest of the marker. For
        // "<![INCLUDE[<![IGNORE[x]]>]]>" the level goes 1, 2, 1, 0 and the result is the position
        // after the last '>'.
        if (data.startsWith("<![", pos)) {
            int level = 0;
            for (int i = pos; i < data.length(); i++) {
                if (data.startsWith("<![", i)) {
                    level++;
                    i += 2;
                } else if (data.startsWith("]]>", i)) {
                    level--;
                    i += 2;
                    if (level == 0)
                        return i + 1;
                }
            }
            throw new Exception("Conditional section not closed" + position(data, pos) + "!");
        }
        if (!data.startsWith("<!", pos))
            throw new Exception("Declaration expected" + position(data, pos) + "!");
        // A '>' inside quotes does not end the declaration; a '<' outside quotes means the
        // declaration ran into the next one unclosed, so it fails there instead of swallowing what
        // follows.
        char quote = 0;
        for (int i = pos + 2; i < data.length(); i++) {
            char c = data.charAt(i);
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i + 1;
            } else if (c == '<') {
                throw new Exception("Declaration not closed" + position(data, pos) + "!");
            }
        }
        throw new Exception("Declaration not closed" + position(data, pos) + "!");
    }

    private static String position(String data, int pos) {
        int line = 1;
        int lineStart = 0;
        for (int i = 0; i < pos && i < data.length(); i++) {
            if (data.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        return " at line " + line + ", position " + (pos - lineStart + 1);
    }

    // ---------------------------------------------------------------- parsing

    private DTD create(String data) throws Exception {
        data = data.trim();
        // trim keeps the byte-order mark, as it is above the space character, so it is removed and
        // the rest trimmed again.
        if (data.length() > 0 && data.charAt(0) == '\uFEFF')
            data = data.substring(1).trim();
        // an XML declaration in front of the DTD
        if (data.startsWith("<?xml")) {
            int end = data.indexOf("?>");
            if (end != -1)
                data = data.substring(end + 2).trim();
        }
        if (data.startsWith("<!DOCTYPE")) {
            // Nine is the length of "<!DOCTYPE"; the name starts after the white space that
            // follows it.
            int i = 9;
            while (i < data.length() && isWS(data.charAt(i)))
                i++;
            int start = i;
            while (i < data.length() && !isWS(data.charAt(i)) && data.charAt(i) != '[' && data.charAt(i) != '>')
                i++;
            dtd.setDoctype(data.substring(start, i));
            // The internal subset lies between the first '[' after the name and the last ']' of
            // the text; an external identifier before it is skipped unread and a DOCTYPE without a
            // subset is an error.
            int open = data.indexOf('[', i);
            int close = data.lastIndexOf(']');
            if (open == -1 || close < open)
                throw new Exception("The DOCTYPE declaration has no DTD!");
            data = data.substring(open + 1, close);
        }
        parse(data);
        finish();
        return dtd;
    }

    private void parse(String data) throws Exception {
        // depth is lowered only on a normal return; after an exception the factory is not used
        // again.
        if (++depth > 50)
            throw new Exception("Parameter entities refer to each other endlessly!");
        int i = 0;
        while (i < data.length()) {
            char c = data.charAt(i);
            if (isWS(c)) {
                i++;
            } else if (c == '%') {
                // A parameter entity reference between declarations names everything up to the
                // next ';'; its replacement text is parsed as declarations of its own.
                int end = data.indexOf(';', i);
                if (end == -1)
                    throw new Exception("Parameter entity reference not closed" + position(data, i) + "!");
                parse(getParameterEntity(data.substring(i + 1, end)));
                i = end + 1;
            } else if (c == '<') {
                // The whole text and start position travel along so errors can report the line and
                // column.
                int end = getDefinitionEnd(data, i);
                declaration(data.substring(i, end), data, i);
                i = end;
            } else {
                throw new Exception("Invalid character '" + c + "'" + position(data, i) + "!");
            }
        }
        depth--;
    }

    private String getParameterEntity(String name) throws Exception {
        String value = dtd.getPE().get(name);
        if (value == null)
            throw new Exception("Parameter entity '%" + name + ";' is not declared!");
        return value;
    }

    /** Replaces the parameter entity references in the text of a declaration. */
    private String expandPE(String text) throws Exception {
        // Each pass replaces the first '%' reference, padded with spaces so the replacement does
        // not join neighbouring names. Replacement stops at the first '%' followed by white space
        // or without a later ';', and after 1000 replacements an error is taken as a loop between
        // entities.
        int guard = 0;
        int i;
        while ((i = text.indexOf('%')) != -1) {
            int end = text.indexOf(';', i);
            // "%" followed by white space is the parameter entity marker of <!ENTITY % ...>
            if (end == -1 || i + 1 >= text.length() || isWS(text.charAt(i + 1)))
                break;
            text = text.substring(0, i) + " " + getParameterEntity(text.substring(i + 1, end)) + " "
                    + text.substring(end + 1);
            if (++guard > 1000)
                throw new Exception("Parameter entities refer to each other endlessly!");
        }
        return text;
    }

    private void declaration(String decl, String data, int pos) throws Exception {
        if (decl.startsWith("<!--"))
            return;
        if (decl.startsWith("<?")) {
            // The instruction body lies between "<?" and "?>"; the target runs to the first white
            // space. Values are kept per target in order: "<?app opt=1?>" adds "opt=1" under
            // "app". An "xml" target in any letter case is dropped.
            String body = decl.substring(2, decl.length() - 2).trim();
            int i = 0;
            while (i < body.length() && !isWS(body.charAt(i)))
                i++;
            String target = body.substring(0, i);
            if (target.equalsIgnoreCase("xml"))
                return;
            LinkedList values = (LinkedList) dtd.pi.get(target);
            if (values == null) {
                values = new LinkedList();
                dtd.pi.put(target, values);
            }
            values.add(body.substring(i).trim());
            return;
        }
        if (decl.startsWith("<![")) {
            conditional(decl);
            return;
        }
        // The body lies between "<!" and ">"; NOTATION declarations are read but not stored.
        String body = decl.substring(2, decl.length() - 1);
        try {
            if (body.startsWith("ELEMENT"))
                elementDecl(tokens(body.substring(7)));
            else if (body.startsWith("ATTLIST"))
                attlistDecl(body.substring(7));
            else if (body.startsWith("ENTITY"))
                entityDecl(body.substring(6));
            else if (body.startsWith("NOTATION"))
                return;
            else
                throw new Exception("Unknown declaration");
        } catch (Exception e) {
            // Handler errors get the shortened declaration and its position added, so the message
            // points at the source.
            throw new Exception(e.getMessage() + " in '" + shorten(decl) + "'" + position(data, pos) + "!");
        }
    }

    private static String shorten(String s) {
        // White space runs become one space, and text over 80 characters is cut to 77 plus "...",
        // so the result is at most 80 long.
        s = s.replaceAll("\\s+", " ");
        return s.length() > 80 ? s.substring(0, 77) + "..." : s;
    }

    private void conditional(String decl) throws Exception {
        int open = decl.indexOf('[', 3);
        if (open == -1)
            throw new Exception("Invalid conditional section '" + shorten(decl) + "'!");
        // The keyword lies between "<![" and the next '['; it is expanded first, so a parameter
        // entity can switch a section between INCLUDE and IGNORE. The content runs from that '['
        // to the closing "]]>".
        String keyword = expandPE(decl.substring(3, open)).trim();
        String content = decl.substring(open + 1, decl.length() - 3);
        if (keyword.equals("INCLUDE"))
            parse(content);
        else if (!keyword.equals("IGNORE"))
            throw new Exception("Conditional section must be INCLUDE or IGNORE, not '" + keyword + "'!");
    }

    /** The name and the rest of a declaration, with parameter entities replaced. */
    private String[] tokens(String text) throws Exception {
        // The name ends at the first white space after expansion; the rest, trimmed, is the
        // remaining declaration text.
        text = expandPE(text).trim();
        int i = 0;
        while (i < text.length() && !isWS(text.charAt(i)))
            i++;
        if (i == 0)
            throw new Exception("Name expected");
        return new String[]{text.substring(0, i), text.substring(i).trim()};
    }

    // ---------------------------------------------------------------- elements

    private DTDElement getOrCreate(String name) {
        // Element objects are shared between attribute lists and element declarations; only
        // elementDecl adds an element to the DTD's list.
        DTDElement el = elements.get(name);
        if (el == null) {
            el = new DTDElement();
            el.setType(name);
            elements.put(name, el);
        }
        return el;
    }

    private void elementDecl(String[] nameAndModel) throws Exception {
        String name = nameAndModel[0];
        // White space is removed, so "( a , b )" is kept and compiled as "(a,b)".
        String model = nameAndModel[1].replaceAll("\\s+", "");
        if (model.length() == 0)
            throw new Exception("Content model of '" + name + "' expected");
        DTDElement el = getOrCreate(name);
        // A content model already set means a second ELEMENT declaration for the same name, even
        // if one of them came through a parameter entity.
        if (el.getRegularExpression() != null)
            throw new Exception("Element '" + name + "' is declared twice");
        String fdaExpr;
        // EMPTY compiles to the empty expression and ANY to "(#ANY)*"; "(#PCDATA)" becomes
        // "(#PCDATA)*" so an element without text also matches. The model as written is what is
        // stored.
        if (model.equals("EMPTY")) {
            fdaExpr = "";
        } else if (model.equals("ANY")) {
            fdaExpr = "(#ANY)*";
        } else {
            checkModel(model);
            // text alone may also be left out
            fdaExpr = model.equals("(#PCDATA)") ? "(#PCDATA)*" : model;
        }
        el.setRegularExpression(model);
        try {
            el.setFDA(new CharFDA(fdaExpr, DTDImpl.se, false));
        } catch (Exception e) {
            throw new Exception("Invalid content model of '" + name + "': " + e.getMessage());
        }
        dtd.getElements().add(el);
    }

    /** Checks the syntax of a content model with RegularExpresionAnalize. */
    private static void checkModel(String model) throws Exception {
        if (!model.startsWith("("))
            throw new Exception("Content model must be EMPTY, ANY or start with '('");
        // the analyser reads names of letters and digits only, so each name is given to it as
        // such a name of the same length
        StringBuffer plain = new StringBuffer(model.length());
        // Each name becomes one of the same length made of letters and digits: a first character
        // that is not a letter, and any '.', '-', '_' or ':', become 'x', so "my-el.2" becomes
        // "myxelx2" and "_a" becomes "xa". "#PCDATA" and punctuation are copied unchanged.
        boolean inName = false;
        for (int i = 0; i < model.length(); i++) {
            char c = model.charAt(i);
            boolean nameChar = Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == ':';
            if (c == '#' && model.startsWith("#PCDATA", i)) {
                plain.append("#PCDATA");
                // Six here and the loop's own step skip all seven characters of "#PCDATA".
                i += 6;
                inName = false;
            } else if (nameChar) {
                plain.append((!inName && !Character.isLetter(c)) || !Character.isLetterOrDigit(c) ? 'x' : c);
                inName = true;
            } else {
                plain.append(c);
                inName = false;
            }
        }
        // Mixed content rules: "#PCDATA" must open the model, no sequence comma is allowed, and
        // unless it stands alone the model must end with ")*"; "(#PCDATA|b)" is refused while
        // "(#PCDATA|b)*" passes.
        int pcdata = model.indexOf("#PCDATA");
        if (pcdata != -1 && !model.startsWith("(#PCDATA"))
            throw new Exception("#PCDATA must come first in a content model");
        if (pcdata != -1 && model.indexOf(',') != -1)
            throw new Exception("Mixed content must be a choice, as (#PCDATA|a|b)*");
        if (pcdata != -1 && !model.equals("(#PCDATA)") && !model.endsWith(")*"))
            throw new Exception("Mixed content with elements must end with ')*'");
        try {
            // The analyser checks the rewritten model; its error position, when above zero, is
            // added to the message.
            new RegularExpresionAnalize(plain).startValidator();
        } catch (ExceptionAnalizer e) {
            throw new Exception("Invalid content model " + model + ": " + e.getMessage()
                    + (e.errorPosition > 0 ? " " + e.errorPosition : ""));
        }
    }

    // ---------------------------------------------------------------- attributes

    private void attlistDecl(String text) throws Exception {
        // The whole list is expanded first; the element name may carry a context, as Scanner.name
        // reads it. Each loop reads an attribute name, a type and a default until the text ends.
        text = expandPE(text);
        Scanner s = new Scanner(text);
        String element = s.name();
        if (element == null)
            throw new Exception("Element name expected");
        DTDElement el = getOrCreate(element);
        while (true) {
            s.skipWS();
            if (s.end())
                break;
            String attr = s.name();
            if (attr == null)
                throw new Exception("Attribute name expected");
            s.skipWS();
            String type;
            // An enumeration "(a | b)" becomes the type "(a|b)"; after NOTATION only the bracketed
            // names are kept as the type.
            if (s.peek() == '(') {
                type = s.group();
            } else {
                type = s.name();
                if ("NOTATION".equals(type)) {
                    s.skipWS();
                    type = s.group();
                }
            }
            // A type must be an enumeration or one of the keywords in isType.
            if (type == null || (!type.startsWith("(") && !isType(type)))
                throw new Exception("Invalid type of attribute '" + attr + "'");
            s.skipWS();
            String def;
            // Defaults are stored unquoted and with character references replaced: #FIXED "1.0"
            // becomes "#FIXED 1.0", and "yes" becomes yes.
            if (s.peek() == '#') {
                s.next();
                String keyword = s.name();
                if ("REQUIRED".equals(keyword) || "IMPLIED".equals(keyword)) {
                    def = "#" + keyword;
                } else if ("FIXED".equals(keyword)) {
                    s.skipWS();
                    def = "#FIXED " + entityValue(s.quoted());
                } else {
                    throw new Exception("Invalid default of attribute '" + attr + "'");
                }
            } else {
                def = entityValue(s.quoted());
            }
            // the first declaration of an attribute counts
            if (el.existAttribute(attr) == null)
                el.addAttribute(new Attribute(attr, type, def));
        }
    }

    /**
     * The attribute type keywords accepted besides enumerations and NOTATION groups.
     */
    private static boolean isType(String t) {
        return t.equals("CDATA") || t.equals("ID") || t.equals("IDREF") || t.equals("IDREFS")
                || t.equals("ENTITY") || t.equals("ENTITIES") || t.equals("NMTOKEN") || t.equals("NMTOKENS");
    }

    // ---------------------------------------------------------------- entities

    private void entityDecl(String text) throws Exception {
        // Unlike other declarations, the text is not expanded as a whole, so the '%' of a
        // parameter entity declaration is still seen here.
        Scanner s = new Scanner(text);
        s.skipWS();
        boolean parameter = false;
        if (s.peek() == '%') {
            s.next();
            parameter = true;
            s.skipWS();
        }
        String name = s.name();
        if (name == null)
            throw new Exception("Entity name expected");
        s.skipWS();
        String value;
        if (s.peek() == '"' || s.peek() == '\'') {
            // A literal is resolved at declaration time: its parameter entity references and
            // character references are replaced before it is stored.
            value = s.quoted();
            // parameter entities in the literal are replaced at once, character references too
            value = entityValue(expandPE(value));
        } else {
            String keyword = s.name();
            String systemId;
            // For PUBLIC the public identifier is read and dropped; only the system identifier is
            // passed to the resolver.
            if ("SYSTEM".equals(keyword)) {
                s.skipWS();
                systemId = s.quoted();
            } else if ("PUBLIC".equals(keyword)) {
                s.skipWS();
                s.quoted();
                s.skipWS();
                systemId = s.quoted();
            } else {
                throw new Exception("Entity value expected");
            }
            // only external parameter entities are read; an external general entity (NDATA or
            // text) is not part of the DTD
            if (!parameter)
                return;
            // The external text becomes the entity value as read, without replacing references in
            // it.
            value = resolver.read(systemId);
        }
        // Later declarations of a name are ignored. The five predefined entity names are never
        // stored, and the longest general entity is tracked with its name length plus two, as
        // "nbsp" gives 6 for "&nbsp;".
        if (parameter) {
            // the first declaration of an entity counts
            if (!dtd.getPE().containsKey(name))
                dtd.getPE().put(name, value);
        } else if (!isPredefined(name) && !dtd.getGE().containsKey(name)) {
            dtd.getGE().put(name, value);
            dtd.updateEntitiesMaxLength(name.length() + 2);
        }
    }

    private static boolean isPredefined(String name) {
        return name.equals("lt") || name.equals("gt") || name.equals("amp") || name.equals("apos")
                || name.equals("quot");
    }

    /** Replaces the character references (&amp;#N; and &amp;#xN;) of a literal. */
    private static String entityValue(String value) {
        // Each "&#...;" is passed as "#..." to XMLParser.expandNumberEntity; when the result is
        // null or still starts with '#', the text is kept as written, one character at a time.
        StringBuffer b = new StringBuffer(value.length());
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            if (c == '&' && i + 1 < value.length() && value.charAt(i + 1) == '#') {
                int end = value.indexOf(';', i);
                if (end != -1) {
                    String expanded = XMLParser.expandNumberEntity(value.substring(i + 1, end));
                    if (expanded != null && !expanded.startsWith("#")) {
                        b.append(expanded);
                        i = end + 1;
                        continue;
                    }
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- end

    /**
     * Elements named only in attribute lists are not part of the DTD. Without a DOCTYPE the doc
     * type stays empty, so the caller may ask for it.
     */
    private void finish() throws Exception {
        // A DTD must declare at least one element with an ELEMENT declaration; elements named only
        // in attribute lists do not count.
        if (dtd.getElements().size() == 0)
            throw new Exception("The DTD declares no elements!");
    }

    /**
     * Only space, tab, newline and carriage return count as white space.
     */
    private static boolean isWS(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /** Reads the parts of a declaration. */
    private static class Scanner {
        /**
         * The cursor shared by all readers; each method reads from pos and leaves it after what it
         * consumed.
         */
        private String text;
        private int pos = 0;

        Scanner(String text) {
            this.text = text;
        }

        boolean end() {
            return pos >= text.length();
        }

        char peek() {
            // Returns 0 at the end, so comparisons with '(', '#' or quotes fail instead of
            // throwing.
            return end() ? 0 : text.charAt(pos);
        }

        char next() {
            // No bounds check; callers peek first.
            return text.charAt(pos++);
        }

        void skipWS() {
            while (!end() && isWS(text.charAt(pos)))
                pos++;
        }

        /** A name (up to white space, a quote or a bracket), or null. */
        String name() {
            skipWS();
            int start = pos;
            while (!end()) {
                char c = text.charAt(pos);
                // A name stops at white space, a quote, a bracket or '#', so "#REQUIRED" and
                // "(a|b)" are never read as part of it.
                if (isWS(c) || c == '"' || c == '\'' || c == '(' || c == ')' || c == '#')
                    break;
                pos++;
            }
            // element names may carry a context as "title(head)"
            if (pos > start && peek() == '(' && text.indexOf(')', pos) != -1
                    && text.substring(pos + 1, text.indexOf(')', pos)).matches("[^\\s|,()]+")) {
                pos = text.indexOf(')', pos) + 1;
            }
            return pos > start ? text.substring(start, pos) : null;
        }

        /** A bracketed enumeration, returned without white space. */
        String group() throws Exception {
            if (peek() != '(')
                throw new Exception("'(' expected");
            // The group ends at the first ')' after pos.
            int end = text.indexOf(')', pos);
            if (end == -1)
                throw new Exception("')' expected");
            String g = text.substring(pos, end + 1).replaceAll("\\s+", "");
            pos = end + 1;
            return g;
        }

        String quoted() throws Exception {
            char q = peek();
            if (q != '"' && q != '\'')
                throw new Exception("Quoted value expected");
            // There is no escape: the value ends at the next quote of the same kind, so the other
            // kind may appear inside.
            int end = text.indexOf(q, pos + 1);
            if (end == -1)
                throw new Exception("Quotation not closed");
            String v = text.substring(pos + 1, end);
            pos = end + 1;
            return v;
        }
    }
}
