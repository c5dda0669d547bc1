package clark.loader;

import clark.dtd.Attribute;
import clark.dtd.DTD;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds to a document the attributes which its DTD gives a default value, or removes the attributes
 * whose value is the DTD default. An attribute declared #REQUIRED or #IMPLIED has no default; a
 * #FIXED attribute has its fixed value.
 */
public class AttributeFilter {

    /**
     * Adds every missing attribute with a default value to the element and its descendants.
     *
     * @return the number of attributes added
     */
    public static int addDefaults(Element el, DTD dtd) {
        int count = 0;
        if (dtd == null || el == null)
            return 0;
        Vector<Attribute> attrs = getAttributes(el, dtd);
        if (attrs != null) {
            for (int i = 0; i < attrs.size(); i++) {
                String name = attrs.get(i).getName();
                String value = getDefault(dtd, el.getNodeName(), name);
                if (value != null && !el.hasAttribute(name)) {
                    el.setAttribute(name, value);
                    count++;
                }
            }
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                count += addDefaults((Element) n, dtd);
        return count;
    }

    /**
     * Removes from the element and its descendants every attribute whose value equals its DTD
     * default.
     *
     * @return the number of attributes removed
     */
    public static int removeDefaults(Element el, DTD dtd) {
        int count = 0;
        if (dtd == null || el == null)
            return 0;
        Vector<Attribute> attrs = getAttributes(el, dtd);
        if (attrs != null) {
            for (int i = 0; i < attrs.size(); i++) {
                String name = attrs.get(i).getName();
                String value = getDefault(dtd, el.getNodeName(), name);
                if (value != null && el.hasAttribute(name) && el.getAttribute(name).equals(value)) {
                    el.removeAttribute(name);
                    count++;
                }
            }
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                count += removeDefaults((Element) n, dtd);
        return count;
    }

    private static Vector<Attribute> getAttributes(Element el, DTD dtd) {
        try {
            return dtd.getAttributes(el.getNodeName());
        } catch (Exception e) {
            // an element the DTD does not declare has no defaults
            return null;
        }
    }

    /** The default value of the attribute, or null if it has none. */
    private static String getDefault(DTD dtd, String element, String attr) {
        String val;
        try {
            val = dtd.getAttributeDefault(element, attr);
        } catch (Exception e) {
            return null;
        }
        if (val == null)
            return null;
        val = val.trim();
        if (val.startsWith("#FIXED"))
            val = val.substring(6).trim();
        else if (val.startsWith("#"))
            return null;
        return dtd.expandEntities(val);
    }
}
