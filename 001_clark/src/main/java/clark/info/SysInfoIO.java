package clark.info;

import clark.dom.impl.DOMFactory;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for store and load the system information.
 */
public class SysInfoIO
    {

    /**
     * Builds a new document and returns its SysInfo root, which is also attached to that document
     * as its document element; the caller decides how to serialise it. Every colour, rectangle,
     * margin, table, list, history, fonts and exportOptions field read here is dereferenced, so
     * each must be non-null, except the two desktop background colours, which are checked before
     * use.
     */
    public static Element createDOM(SysInfo si)
        {
        // All nodes below are created through this document so they can be appended to the root.
        Document doc = DOMFactory.getEmptyDocument(null);
        Element rootElement = doc.createElement("SysInfo");
        // The warning comment becomes the root's first child; parseDOM passes over it because it
        // only examines element nodes.
        rootElement.appendChild(
            doc.createComment("ClarkSystem generated file. " +
                "Please do NOT modify!"));
        doc.appendChild(rootElement);
        // Each path-like string is stored as the text content of its own element, which readStr
        // later reads back from that element's first child.
        addElement(rootElement, "lastOpenDTD", si.lastOpenDTD);
        addElement(rootElement, "lastImportedFile", si.lastImportedFile);
        addElement(rootElement, "lastFSADirectory", si.lastFSADirectory);
        addElement(
            rootElement,
            "lastTokenizerDirectory",
            si.lastTokenizerDirectory);
        addElement(
            rootElement,
            "lastImportFileDirectory",
            si.lastImportFileDirectory);
        addElement(
            rootElement,
            "lastExportFileDirectory",
            si.lastExportFileDirectory);
        addElement(rootElement, "lastDTDDirectory", si.lastDTDDirectory);
        addElement(rootElement, "keyboard", si.keyboard);
        // appendChild returns the appended node, so the cast yields the container that the helper
        // then fills.
        Element currentToolGroups =
            (Element) rootElement.appendChild(
                doc.createElement("currentToolGroups"));
        addCurrentToolGroups(si, currentToolGroups);
        Element currentCorpusNames =
            (Element) rootElement.appendChild(
                doc.createElement("currentCorpusNames"));
        addCurrentCorpusNames(si, currentCorpusNames);
        Element selectedTabs =
            (Element) rootElement.appendChild(
                doc.createElement("selectedTabs"));
        addSelectedTabs(si, selectedTabs);
        Element lastInternalOpenDocs =
            (Element) rootElement.appendChild(
                doc.createElement("lastInternalOpenDocs"));
        addLastInternalOpenDocs(si, lastInternalOpenDocs);
        // parseDOM dispatches on the element names history and fonts, so the roots these subtrees
        // produce must carry those names; SystemFonts uses fonts.
        rootElement.appendChild(si.history.toDOM(doc));
        rootElement.appendChild(si.fonts.toDOM(doc));
        // attributes
        rootElement.setAttribute(
            "lastInputEncoding",
            Integer.toString(si.lastInputEncoding));
        rootElement.setAttribute(
            "lastOutputEncoding",
            Integer.toString(si.lastOutputEncoding));
        // Booleans are written as the words true or false through string concatenation, and
        // parseDOM compares against those literal words.
        rootElement.setAttribute(
            "defaultAttributePolicy",
            "" + si.defaultAttributePolicy);
        // status is a long, which is why parseDOM reads it with Long.parseLong; readInt would fall
        // back to the default for any value outside the int range.
        rootElement.setAttribute("status", Long.toString(si.status));
        rootElement.setAttribute(
            "charCorrector",
            Integer.toString(si.charCorrector));
        rootElement.setAttribute("showMemoryMonitor", "" + si.showMemoryMonitor);
        rootElement.setAttribute("insertParentOptions", Short.toString(si.insertParentOptions));
        rootElement.setAttribute("showAttr", ""+si.showAttr);
        // LaF is written only when set, and parseDOM likewise ignores an empty or missing
        // attribute and keeps the current look-and-feel name.
        if (si.LaF!=null) rootElement.setAttribute("LaF",si.LaF);
        rootElement.setAttribute("isValidating",""+si.isValidating);
        rootElement.setAttribute("mask", Short.toString(si.mask));
        // The syntax colours go into one colors element as color entries keyed by their target
        // attribute; the two optional desktop colours are appended to this same element further
        // down.
        Element colorMain = (Element) rootElement.appendChild(doc.createElement("colors"));
        Element el = encodeColor("tagColor", si.tagColor, doc);
        colorMain.appendChild(el);
        el = encodeColor("textColor", si.textColor, doc);
        colorMain.appendChild(el);
        el = encodeColor("attrColor", si.attrColor, doc);
        colorMain.appendChild(el);
        el = encodeColor("commentColor", si.commentColor, doc);
        colorMain.appendChild(el);
        el = encodeColor("textBgColor", si.textBgColor, doc);
        colorMain.appendChild(el);
        el = encodeColor("treeBgColor", si.treeBgColor, doc);
        colorMain.appendChild(el);
        // The export options write their own subtree, and parseDOM expects its root to be named
        // exportOptions.
        rootElement.appendChild(si.exportOptions.toDOM(doc));
        // The editor bounds are stored as four integer attributes; on reading, all four must parse
        // or the previous rectangle is kept.
        Element area = (Element) rootElement.appendChild(doc.createElement("editorSize"));
        area.setAttribute("x", "" + si.editorSize.x);
        area.setAttribute("y", "" + si.editorSize.y);
        area.setAttribute("w", "" + si.editorSize.width);
        area.setAttribute("h", "" + si.editorSize.height);
        // Validation colours live in a separate valcolors element read by its own branch in
        // parseDOM; the target names, including the spelling elMislacedColor, must match exactly
        // on both sides.
        Element vc =(Element)rootElement.appendChild(doc.createElement("valcolors"));
        el = encodeColor("elMislacedColor", si.elMislacedColor, doc);
        vc.appendChild(el);
        el = encodeColor("elUnknownColor", si.elUnknownColor, doc);
        vc.appendChild(el);
        el = encodeColor("elOthersColor", si.elOthersColor, doc);
        vc.appendChild(el);
        el = encodeColor("attrIDIDRefColor", si.attrIDIDRefColor, doc);
        vc.appendChild(el);
        el = encodeColor("attrOthersColor", si.attrOthersColor, doc);
        vc.appendChild(el);
        el = encodeColor("constraintsColor", si.constraintsColor, doc);
        vc.appendChild(el);
        el = encodeColor("svgbg", si.svgBGColor, doc);
        vc.appendChild(el);

        rootElement.setAttribute("concMode", Short.toString(si.concMode));
        rootElement.setAttribute("dtdreadch", ""+si.performDTDReadCheck);
        rootElement.setAttribute("dtdmissch", ""+si.performDTDMissingCheck);

        // hotKey2 is omitted when it is -1, and parseDOM reads it with -1 as the default, so an
        // absent attribute comes back as -1 rather than keeping the in-memory value.
        rootElement.setAttribute("hotKey1", ""+si.hotKey1);
        if (si.hotKey2!= -1)
            rootElement.setAttribute("hotKey2", ""+si.hotKey2);
        // Each recent list becomes a sequence of name elements in list order, which parseDOM
        // recovers through an XPath over their text nodes. The cast requires every entry to be a
        // String.
        Element r=(Element)rootElement.appendChild(doc.createElement("recentImported"));
        int i;
        for (i=0; i<si.recentImported.size(); i++) {
            addElement(r, "name", (String)si.recentImported.get(i));
            }
        r=(Element)rootElement.appendChild(doc.createElement("recentOpened"));
        for (i=0; i<si.recentOpened.size(); i++) {
            addElement(r, "name", (String)si.recentOpened.get(i));
            }
        rootElement.setAttribute("isNaviVisible", ""+si.isNaviVisible);
        
        // The desktop backgrounds are optional: null values are not written at all, since
        // encodeColor would dereference them.
        if (si.treeDesktopBgr!=null)
            colorMain.appendChild(encodeColor("treeDesktopBgr", si.treeDesktopBgr, doc));
        if (si.textDesktopBgr!=null)
            colorMain.appendChild(encodeColor("textDesktopBgr", si.textDesktopBgr, doc));
        rootElement.setAttribute("showTextArea", ""+si.showTextArea);
        rootElement.setAttribute("showBugWarning", ""+si.showBugWarning);
        rootElement.setAttribute("svgH", ""+si.svgHGap);
        rootElement.setAttribute("svgV", ""+si.svgVGap);
        rootElement.setAttribute("svgAntialise", ""+si.svgAntialise);
        // Margins go into their own svgmar element with the single-letter attributes t, b, l and
        // r, which the svgmar branch of parseDOM reads back.
        Element m=(Element)rootElement.appendChild(doc.createElement("svgmar"));
        m.setAttribute("t", ""+si.svgMargins.top);  
        m.setAttribute("b", ""+si.svgMargins.bottom);  
        m.setAttribute("l", ""+si.svgMargins.left);  
        m.setAttribute("r", ""+si.svgMargins.right);  
        return rootElement;
        }

    /**
     * Writes each entry of the tool group table as a group element whose text is the value and
     * whose tool attribute holds the key's string form. The values must be Strings, and the keys
     * must print as integers for readCurrentToolGroups to accept them.
     */
    private static void addCurrentToolGroups(
        SysInfo si,
        Element currentToolGroups)
        {
        Enumeration e = si.currentToolGroups.keys();
        while (e.hasMoreElements())
            {
            Object key = e.nextElement();
            Element g =
                addElement(
                    currentToolGroups,
                    "group",
                    (String) si.currentToolGroups.get(key));
            g.setAttribute("tool", key.toString());
            }
        }

    /**
     * Same layout as the tool groups but using tool elements, which is what readCurrentCorpusNames
     * looks for; both the element and the attribute are named tool.
     */
    private static void addCurrentCorpusNames(
        SysInfo si,
        Element currentCorpusNames)
        {
        Enumeration e = si.currentCorpusNames.keys();
        while (e.hasMoreElements())
            {
            Object key = e.nextElement();
            Element g =
                addElement(
                    currentCorpusNames,
                    "tool",
                    (String) si.currentCorpusNames.get(key));
            g.setAttribute("tool", key.toString());
            }
        }

    /**
     * Values are written with toString, so they need not be Strings here, but readSelectedTabs
     * turns the text back into an Integer, so each value must print as a decimal integer.
     */
    private static void addSelectedTabs(SysInfo si, Element selectedTabEl)
        {
        Enumeration e = si.selectedTabs.keys();
        while (e.hasMoreElements())
            {
            Object key = e.nextElement();
            Element g =
                addElement(selectedTabEl, "tool", si.selectedTabs.get(key).toString());
            g.setAttribute("tool", key.toString());
            }
        }

    /**
     * One tool element per entry of the last open internal documents: the String value is the text
     * and the key goes in the tool attribute, matching readLastInternalOpenDocs.
     */
    private static void addLastInternalOpenDocs(
        SysInfo si,
        Element lastInternalOpenDocEl)
        {
        Enumeration e = si.lastInternalOpenDocs.keys();
        while (e.hasMoreElements())
            {
            Object key = e.nextElement();
            Element g =
                addElement(
                    lastInternalOpenDocEl,
                    "tool",
                    (String) si.lastInternalOpenDocs.get(key));
            g.setAttribute("tool", key.toString());
            }
        }

    /**
     * Reads a root produced by createDOM into si, overwriting only what the stored data supplies.
     * Child elements may appear in any order, and unknown names are ignored. A table reader clears
     * its table only when its container element is present, whereas both recent lists are emptied
     * in every case before refilling.
     */
    public static void parseDOM(SysInfo si, Element rootElement)
        {
        // readInt returns the supplied default when the attribute is absent, for which
        // getAttribute yields an empty string, or when it is not a valid int, so each call here
        // keeps the current value on bad input.
        si.lastInputEncoding = readInt(rootElement, "lastInputEncoding", si.lastInputEncoding);
        si.lastOutputEncoding = readInt(rootElement,"lastOutputEncoding",si.lastOutputEncoding);
        // Booleans follow two conventions: fields compared with equals("true") become false when
        // the attribute is missing, while fields compared with !equals("false") become true.
        si.defaultAttributePolicy = rootElement.getAttribute("defaultAttributePolicy").equals("true");
        if (rootElement.getAttribute("LaF").length()>0)
            si.LaF=rootElement.getAttribute("LaF");
        // status is parsed as a long on its own; any failure, including an absent attribute,
        // leaves the current value.
        try
            {
            si.status = Long.parseLong(rootElement.getAttribute("status"));
            }
        catch (Exception e)
            {
            }
        si.charCorrector = readInt(rootElement, "charCorrector", si.charCorrector);
        si.showMemoryMonitor=rootElement.getAttribute("showMemoryMonitor").equals("true");
        si.showAttr=rootElement.getAttribute("showAttr").equals("true");
        // The int result is narrowed to short, so a stored value outside the short range wraps;
        // for example 40000 becomes -25536.
        si.insertParentOptions=(short)readInt(rootElement, "insertParentOptions", si.insertParentOptions);
        
        // A missing isValidating attribute means validation stays on.
        si.isValidating = !rootElement.getAttribute("isValidating").equals("false");
        si.mask=(short)readInt(rootElement,"mask", si.mask);

        si.concMode=(short)readInt(rootElement,"concMode", si.concMode);

        // The two DTD checks default differently: the read check is on when the attribute is
        // absent, while the missing-DTD check below is off.
        si.performDTDReadCheck = !rootElement.getAttribute("dtdreadch").equals("false");
        si.performDTDMissingCheck = rootElement.getAttribute("dtdmissch").equals("true");

        // Only the direct children of the root are walked; nested elements are handled by the
        // branch for their container.
        Node current = rootElement.getFirstChild();
        while (current != null)
            {
            // Text and comment nodes, including the generated warning comment, are skipped.
            if (current.getNodeType() == Node.ELEMENT_NODE)
                {
                String name = current.getNodeName();
                if (name.equals("lastOpenDTD"))
                    {
                    // readStr keeps the previous path when the element has no text child, for
                    // example when the element is empty.
                    si.lastOpenDTD = readStr(current, si.lastOpenDTD);
                    }
                else if (name.equals("lastImportedFile"))
                    {
                    si.lastImportedFile = readStr(current, si.lastImportedFile);
                    }
                else if (name.equals("lastFSADirectory"))
                    {
                    si.lastFSADirectory = readStr(current, si.lastFSADirectory);
                    }
                else if (name.equals("lastTokenizerDirectory"))
                    {
                    si.lastTokenizerDirectory =
                        readStr(current, si.lastTokenizerDirectory);
                    }
                else if (name.equals("lastImportFileDirectory"))
                    {
                    si.lastImportFileDirectory =
                        readStr(current, si.lastImportFileDirectory);
                    }
                else if (name.equals("lastExportFileDirectory"))
                    {
                    si.lastExportFileDirectory =
                        readStr(current, si.lastExportFileDirectory);
                    }
                else if (name.equals("lastDTDDirectory"))
                    {
                    si.lastDTDDirectory = readStr(current, si.lastDTDDirectory);
                    }
                else if (name.equals("keyboard"))
                    {
                    si.keyboard=readStr(current, si.keyboard);
                    }
                else if (name.equals("currentToolGroups"))
                    readCurrentToolGroups((current.getChildNodes()), si);
                else if (name.equals("currentCorpusNames"))
                    readCurrentCorpusNames((current.getChildNodes()), si);
                else if (name.equals("selectedTabs"))
                    readSelectedTabs((current.getChildNodes()), si);
                else if (name.equals("lastInternalOpenDocs"))
                    readLastInternalOpenDocs((current.getChildNodes()), si);
                else if (name.equals("history"))
                    si.history.loadData(current.getFirstChild());
                else if (name.equals("fonts"))
                    si.fonts.loadData(current.getFirstChild());
                else if (name.equals("colors"))
                    {
                    // Each colour child is matched on its target attribute; an unlisted target is
                    // ignored, and a colour that fails to parse keeps the current value.
                    NodeList ch = current.getChildNodes();
                    for (int i = 0; i < ch.getLength(); i++)
                        {
                        Node el = ch.item(i);
                        if (el.getNodeType() == Node.ELEMENT_NODE)
                            {
                            String target = ((Element) el).getAttribute("target");
                            if (target.equals("tagColor"))
                                si.tagColor = getColor((Element) el, si.tagColor);
                            if (target.equals("textColor"))
                                si.textColor = getColor((Element) el, si.textColor);
                            if (target.equals("attrColor"))
                                si.attrColor = getColor((Element) el, si.attrColor);
                            if (target.equals("commentColor"))
                                si.commentColor = getColor((Element) el, si.commentColor);
                            if (target.equals("textBgColor"))
                                si.textBgColor = getColor((Element) el, si.textBgColor);
                            if (target.equals("treeBgColor"))
                                si.treeBgColor = getColor((Element) el, si.treeBgColor);
                            // The desktop backgrounds fall back to null rather than to the current
                            // value, so an unreadable entry clears them; when no entry exists for
                            // them, they are left untouched.
                            if (target.equals("treeDesktopBgr"))
                                si.treeDesktopBgr = getColor((Element) el, null);
                            if (target.equals("textDesktopBgr"))
                                si.textDesktopBgr = getColor((Element) el, null);
                            }
                        }
                    }
                else if (name.equals("exportOptions"))
                    si.exportOptions.loadData((Element) current);
                else if (name.equals("editorSize"))
                    {
                    Element el = (Element) current;
                    int x, y, w, h;
                    // All four coordinates must parse before the rectangle is replaced; one bad
                    // value, for example an empty w, keeps the whole old rectangle.
                    try
                        {
                        x = Integer.parseInt(el.getAttribute("x"));
                        y = Integer.parseInt(el.getAttribute("y"));
                        w = Integer.parseInt(el.getAttribute("w"));
                        h = Integer.parseInt(el.getAttribute("h"));
                        si.editorSize = new Rectangle(x, y, w, h);
                        }
                    catch (Exception e)
                        {
                        }
                    }
                else if (name.equals("valcolors"))  {
                    
                    NodeList ch = current.getChildNodes();
                    for (int i = 0; i < ch.getLength(); i++)
                        {
                        Node el = ch.item(i);
                        if (el.getNodeType() == Node.ELEMENT_NODE)
                            {
                            String target = ((Element) el).getAttribute("target");
                            if (target.equals("elMislacedColor"))
                                si.elMislacedColor = getColor((Element) el, si.elMislacedColor);
                            if (target.equals("elUnknownColor"))
                                si.elUnknownColor = getColor((Element) el, si.elUnknownColor);
                            if (target.equals("elOthersColor"))
                                si.elOthersColor = getColor((Element) el, si.elOthersColor);
                            if (target.equals("attrIDIDRefColor"))
                                si.attrIDIDRefColor = getColor((Element) el, si.attrIDIDRefColor);
                            if (target.equals("attrOthersColor"))
                                si.attrOthersColor = getColor((Element) el, si.attrOthersColor);
                            if (target.equals("constraintsColor"))
                                si.constraintsColor = getColor((Element) el, si.constraintsColor);
                            if (target.equals("svgbg"))
                                si.svgBGColor = getColor((Element) el, si.svgBGColor);
                            }
                        }
                }
                else if (name.equals("svgmar"))  {
                    
                    // Each margin side falls back to its current value independently of the
                    // others.
                    si.svgMargins.top=readInt((Element)current, "t", si.svgMargins.top);
                    si.svgMargins.bottom=readInt((Element)current, "b", si.svgMargins.bottom);
                    si.svgMargins.left=readInt((Element)current, "l", si.svgMargins.left);
                    si.svgMargins.right=readInt((Element)current, "r", si.svgMargins.right);
                }
                }
            current = current.getNextSibling();
            }
        si.hotKey1=readInt(rootElement, "hotKey1", si.hotKey1);
        // The default here is -1 rather than the current value, matching createDOM, which omits
        // the attribute when it is -1.
        si.hotKey2=readInt(rootElement, "hotKey2", -1);
        
        // The recent list is rebuilt every time: an existing list is emptied even when no
        // recentImported element is stored, which leaves it empty.
        if (si.recentImported==null)
            si.recentImported=new Vector();
        else
            si.recentImported.clear();
            
        // The XPath selects the text nodes under each name child of recentImported, and the string
        // form of each result is appended in the order returned.
        LinkedList nodes=MainXPath.processXPath("recentImported/name/text()", rootElement);
        for (ListIterator i=nodes.listIterator(); i.hasNext();)
            si.recentImported.add(i.next().toString());
            
        if (si.recentOpened==null)
            si.recentOpened=new Vector();
        else
            si.recentOpened.clear();
            
        nodes=MainXPath.processXPath("recentOpened/name/text()", rootElement);
        for (ListIterator i=nodes.listIterator(); i.hasNext();)
            si.recentOpened.add(i.next().toString());
            
        // isNaviVisible and showTextArea are off unless stored as true; showBugWarning and
        // svgAntialise are on unless stored as false.
        si.isNaviVisible = rootElement.getAttribute("isNaviVisible").equals("true");
        si.showTextArea = rootElement.getAttribute("showTextArea").equals("true");
        si.showBugWarning = !rootElement.getAttribute("showBugWarning").equals("false");
        si.svgHGap=readInt(rootElement, "svgH", si.svgHGap);
        si.svgVGap=readInt(rootElement, "svgV", si.svgVGap);
        si.svgAntialise = !rootElement.getAttribute("svgAntialise").equals("false");


        }

    /**
     * Builds an opaque colour from the r, g and b attributes. A missing or non-numeric component,
     * or one outside 0 to 255 that the Color constructor rejects, returns old; for example r="300"
     * returns old unchanged.
     */
    private static Color getColor(Element el, Color old)
        {
        try
            {
            int r = Integer.parseInt(el.getAttribute("r"));
            int g = Integer.parseInt(el.getAttribute("g"));
            int b = Integer.parseInt(el.getAttribute("b"));
            return new Color(r, g, b);
            }
        catch (Exception e)
            {
            return old;
            }
            
        }

    /**
     * Replaces the tool group table with the group children of the stored element. The table is
     * created if null and cleared otherwise, then each group element with a text child and a
     * numeric tool attribute adds an Integer key and a String value. Entries without text, or with
     * a missing or non-numeric tool attribute, are dropped. A tool id of -1 is also dropped,
     * because -1 is the sentinel default. For duplicate ids the later element wins.
     */
    private static void readCurrentToolGroups(NodeList childs, SysInfo si)
        {
        if (si.currentToolGroups == null)
            si.currentToolGroups = new Hashtable();
        else
            si.currentToolGroups.clear();
        for (int i = 0; i < childs.getLength(); i++)
            {
            if (childs.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                Element el = (Element) childs.item(i);
                if (el.getNodeName().equals("group") == false)
                    continue;
                String val = readStr(el, null);
                if (val != null)
                    {
                    int toolID = readInt(el, "tool", -1);
                    if (toolID != -1)
                        si.currentToolGroups.put(new Integer(toolID), val);
                    }
                }
            }
        }

    /**
     * Same procedure as readCurrentToolGroups, but it accepts tool elements and fills
     * currentCorpusNames.
     */
    private static void readCurrentCorpusNames(NodeList childs, SysInfo si)
        {
        if (si.currentCorpusNames == null)
            si.currentCorpusNames = new Hashtable();
        else
            si.currentCorpusNames.clear();
        for (int i = 0; i < childs.getLength(); i++)
            {
            if (childs.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                Element el = (Element) childs.item(i);
                if (el.getNodeName().equals("tool") == false)
                    continue;
                String val = readStr(el, null);
                if (val != null)
                    {
                    int toolID = readInt(el, "tool", -1);
                    if (toolID != -1)
                        si.currentCorpusNames.put(new Integer(toolID), val);
                    }
                }
            }
        }

    /**
     * Same procedure for tool elements, except that the text is converted with new Integer, so
     * selectedTabs holds Integer values and the stored text must be a decimal integer.
     */
    private static void readSelectedTabs(NodeList childs, SysInfo si)
        {
        if (si.selectedTabs == null)
            si.selectedTabs = new Hashtable();
        else
            si.selectedTabs.clear();
        for (int i = 0; i < childs.getLength(); i++)
            {
            if (childs.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                Element el = (Element) childs.item(i);
                if (el.getNodeName().equals("tool") == false)
                    continue;
                String val = readStr(el, null);
                if (val != null)
                    {
                    int toolID = readInt(el, "tool", -1);
                    if (toolID != -1)
                        si.selectedTabs.put(new Integer(toolID), new Integer(val));
                    }
                }
            }
        }

    /**
     * Same procedure for tool elements, filling lastInternalOpenDocs with String values.
     */
    private static void readLastInternalOpenDocs(NodeList childs, SysInfo si)
        {
        if (si.lastInternalOpenDocs == null)
            si.lastInternalOpenDocs = new Hashtable();
        else
            si.lastInternalOpenDocs.clear();
        for (int i = 0; i < childs.getLength(); i++)
            {
            if (childs.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                Element el = (Element) childs.item(i);
                if (el.getNodeName().equals("tool") == false)
                    continue;
                String val = readStr(el, null);
                if (val != null)
                    {
                    int toolID = readInt(el, "tool", -1);
                    if (toolID != -1)
                        si.lastInternalOpenDocs.put(new Integer(toolID), val);
                    }
                }
            }
        }

    /**
     * Creates an element in the parent's owner document, gives it a single text child and appends
     * it to parent. It returns the element so callers can add attributes. parent must belong to a
     * document, because getOwnerDocument supplies the factory.
     */
    public static Element addElement(Node parent, String newTag, String text)
        {
        Element el = (Element) parent.getOwnerDocument().createElement(newTag);
        el.appendChild(parent.getOwnerDocument().createTextNode(text));
        parent.appendChild(el);
        return el;
        }
        
    /**
     * Encodes a colour as a color element holding the target name and the red, green and blue
     * components as decimal values from 0 to 255. Alpha is not stored, so a translucent colour
     * reads back opaque through getColor.
     */
    private static Element encodeColor(String target, Color col, Document doc)  {

        Element entry = (Element) doc.createElement("color");
        entry.setAttribute("target", target);
        entry.setAttribute("r", "" + col.getRed());
        entry.setAttribute("g", "" + col.getGreen());
        entry.setAttribute("b", "" + col.getBlue());
        return entry;
    }
        
    /**
     * Parses an attribute as a decimal int and returns def on any failure, including an absent
     * attribute, which getAttribute reports as an empty string, or a value beyond the int range.
     */
    public static int readInt(Element el,String attrName, int def)  {
        try {
            return (Integer.parseInt(el.getAttribute(attrName)));
        }
        catch (Exception e) {
            return def;
        }

    }

    /**
     * Returns the string form of the first child when that child is a text node, and oldVal
     * otherwise. Only the first child is examined, so an element whose first child is a comment
     * returns oldVal.
     */
    private static String readStr(Node par, String oldVal)
        {
        if (par.getFirstChild()!=null &&
            par.getFirstChild().getNodeType() == Node.TEXT_NODE)
            {
            return par.getFirstChild().toString();
            }
        return oldVal;
        }

    }
