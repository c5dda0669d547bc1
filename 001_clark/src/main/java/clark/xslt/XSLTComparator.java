/*
 * Orders DOM nodes by a list of xsl:sort elements, each giving a select expression, a data type
 * and an order. The sort key for a node is computed by evaluating an XPath against that node. It
 * is then cached per sort element, so each node's key is computed only once across the many
 * compare calls a sort makes.
 */
package clark.xslt;

import clark.xpath.MainXPath;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Compares nodes by the keys of a list of xsl:sort elements

class XSLTComparator implements Comparator
{
  /**
   * sort and keys are parallel: keys[i] maps a node to its cached key under sort[i].
   */
  Element[] sort;
  Hashtable[] keys;

  /**
   * The list order is the key priority, and every entry must be an Element, or the cast throws.
   */
  XSLTComparator(LinkedList sortXP) {
    sort = new Element[sortXP.size()];
    keys = new Hashtable[sort.length];
    int i=0;
    ListIterator iter = sortXP.listIterator();
    while (iter.hasNext()) {
      sort[i] = (Element)iter.next();
      keys[i] = new Hashtable();
      i++;
    }
  }

  public int compare(Object o1, Object o2) {
    for (int i=0; i<keys.length; i++) {
      // get key for o1 (stored for later use)
      Object key1 = keys[i].get(o1);
      if (key1 == null) {
        try {
          String xp = sort[i].getAttribute("select");
          if (xp.length() == 0) xp = ".";
          if (sort[i].getAttribute("data-type").equals("number"))
            key1 = MainXPath.processXPathCanonical("number("+xp+")", (Node)o1).getTarget();
          else
            key1 = MainXPath.processXPathCanonical("string("+xp+")", (Node)o1).getTarget();
        }
        catch (Exception exc) {
          return 0;
        }
        keys[i].put(o1, key1);
      }
      // get key for o2 (stored for later use)
      Object key2 = keys[i].get(o2);
      if (key2 == null) {
        try {
          String xp = sort[i].getAttribute("select");
          if (xp.length() == 0) xp = ".";
          if (sort[i].getAttribute("data-type").equals("number"))
            key2 = MainXPath.processXPathCanonical("number("+xp+")", (Node)o2).getTarget();
          else
            key2 = MainXPath.processXPathCanonical("string("+xp+")", (Node)o2).getTarget();
        }
        catch (Exception exc) {
          return 0;
        }
        keys[i].put(o2, key2);
      }

      // Both keys come from the same wrapper function, so they are values of the same kind; the
      // order attribute decides the sign of a nonzero result.
      int result = ((Comparable)key1).compareTo(key2);
      if (result != 0) {
        if (!sort[i].getAttribute("order").equals("descending"))
          result = -result;
        return result;
      }
    }
    return 0;
  }
}
