package clark.editor.synchronize;

import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;
import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;

import org.w3c.dom.Node;

/**
 * A rule that links the nodes of one document to those of a reference document. When a node
 * selected in a document with this rule satisfies the restriction (an XPath evaluated on the
 * node, true when its boolean value is true), the node that the pattern selects in the reference
 * document is selected too. The pattern is an XPath evaluated on the reference document's root
 * element; each part of it written {expr} is first replaced by the string value of the XPath expr
 * evaluated on the selected node. For example, with the restriction "self::s" and the pattern
 * "//s[@corresp='{@id}']", selecting &lt;s id="s5"&gt; selects the s whose corresp is s5.
 */
public class SyncRule
    {
    private String name;
    private String pattern;
    private String restriction;
    /** the reference document as "[corpus]name" */
    private String corpusAndRefDoc;

    /**
     * @throws Exception when the restriction, or the pattern or one of its {expr} parts, is not a
     *  valid XPath, or a brace of the pattern is not matched
     */
    public SyncRule(String name, String pattern, String restriction, String corpusAndRefDoc)
        throws Exception
        {
        MainXPath.compile(restriction);
        StringBuffer plain = new StringBuffer();
        int pos = 0;
        int open;
        while ((open = pattern.indexOf('{', pos)) != -1)
            {
            int close = pattern.indexOf('}', open);
            if (close == -1)
                throw new Exception("Unmatched '{' in the pattern: " + pattern);
            MainXPath.compile(pattern.substring(open + 1, close));
            plain.append(pattern.substring(pos, open)).append("x");
            pos = close + 1;
            }
        plain.append(pattern.substring(pos));
        if (plain.indexOf("}") != -1)
            throw new Exception("Unmatched '}' in the pattern: " + pattern);
        MainXPath.compile(plain.toString());
        this.name = name;
        this.pattern = pattern;
        this.restriction = restriction;
        this.corpusAndRefDoc = corpusAndRefDoc;
        }

    public String getName()
        {
        return name;
        }

    public String getPattern()
        {
        return pattern;
        }

    public String getRestriction()
        {
        return restriction;
        }

    public String getCorpusAndRefDoc()
        {
        return corpusAndRefDoc;
        }

    /** the index of the reference document, null when it is not loaded */
    public Long getDoc()
        {
        String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(corpusAndRefDoc);
        return Memory.getMemory().getDocumentIndex(corpusAndDoc[0], corpusAndDoc[1]);
        }

    /** whether the restriction holds on the node; an XPath error counts as false */
    public boolean isApplicable(Node node)
        {
        try
            {
            AtomicObject ao = MainXPath.processXPathCanonical(restriction, node);
            Executor.toBoolean(ao);
            return ((Boolean) ao.getTarget()).booleanValue();
            }
        catch (Exception e)
            {
            return false;
            }
        }

    /** the pattern with each {expr} replaced by the string value of expr on the node */
    public String prepareXPath(Node node)
        {
        StringBuffer result = new StringBuffer();
        int pos = 0;
        int open;
        while ((open = pattern.indexOf('{', pos)) != -1)
            {
            int close = pattern.indexOf('}', open);
            result.append(pattern.substring(pos, open));
            AtomicObject ao = MainXPath.processXPathCanonical(pattern.substring(open + 1, close), node);
            Executor.toString(ao);
            result.append(ao.getTarget());
            pos = close + 1;
            }
        result.append(pattern.substring(pos));
        return result.toString();
        }

    /** takes over all values of the other rule */
    public void migrateTo(SyncRule other)
        {
        name = other.name;
        pattern = other.pattern;
        restriction = other.restriction;
        corpusAndRefDoc = other.corpusAndRefDoc;
        }

    public boolean equals(Object o)
        {
        if (!(o instanceof SyncRule))
            return false;
        SyncRule r = (SyncRule) o;
        return name.equals(r.name) && pattern.equals(r.pattern)
            && restriction.equals(r.restriction) && corpusAndRefDoc.equals(r.corpusAndRefDoc);
        }

    public int hashCode()
        {
        return name.hashCode();
        }

    public String toString()
        {
        return name;
        }
    }
