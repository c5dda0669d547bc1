package clark.validator;

import clark.dtd.DTD;
import clark.info.SysInfo;
import clark.statistics.NodeInfo;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* The Errors class holds information about the document-specific errors derived
* from the validation.
*
* The type of keys is org.w3c.dom.Element or org.w3c.dom.Attr.
* The value stored for each key is an array of error messages.
*
* @see org.w3c.dom.Element
* @see org.w3c.dom.Attr
*/
public class Errors {

    //Error masks denoting the type of the error
    public static final short MISPLACED = 1;
    public static final short ELEMENT_UNKNOWN = 2;
    public static final short ELEMENT_OTHERS = 4;
    public static final short ATTRIBUTE_ID_IDREF = 8;
    public static final short ATTRIBUTE_OTHERS = 16;
    public static final short CONSTRAINT = 32;

    public static final short ALL =
        MISPLACED |
        ELEMENT_UNKNOWN |
        ELEMENT_OTHERS |
        ATTRIBUTE_ID_IDREF |
        ATTRIBUTE_OTHERS |
        CONSTRAINT;

    Hashtable errors;
    Hashtable attrErrors;
    //misplaced elements are stored separately from the ordinary errors
    Set missplaced;
    //constraint errors, keyed by node
    Hashtable allChildrenInvalid = new Hashtable();

    //needed for IDs/IDREF lookup
    Hashtable ids;
    Set idrefs;

    public Errors() {
        errors = new Hashtable();
        attrErrors = new Hashtable();
        missplaced = new HashSet();
        ids = new Hashtable();
        idrefs = new HashSet();
    }

    /**
    * @param node the node which validity should be checked.
    * @return true iff the node is valid, no errors are associated with it.
    */
    public boolean isValid(Node node) {
        //if validation is off then no errors are possible!
        if (!SysInfo.getInstance().isValidating()) return true;

        if (errors.containsKey(node) ||
            missplaced.contains(node) ||
            allChildrenInvalid.containsKey(node)) {
            //we may have errors associated with node
            return false;
        }

        NamedNodeMap attr = node.getAttributes();
        // Nodes without an attribute map, such as text nodes, are valid once the checks above
        // pass.
        if (attr == null) return true;

        for (int i = 0; i < attr.getLength(); i++) {
            Attr a = (Attr)attr.item(i);
            // An attribute is checked in both tables because element-level checks may store errors
            // keyed by the attribute itself.
            if (errors.containsKey(a) || attrErrors.containsKey(a)) {
                //invalid attribute
                return false;
            }
        }

        return true;
    }

    /**
    * returns the errors as an array of objects
    * or null if none errors are found
    */
    private Object[] getErrors(Node node) {
        return (Object[])errors.get(node);
    }

    private Object[] getAttrErrors(Node node) {
        return (Object[])attrErrors.get(node);
    }

    public void put(Node node, Object error) {
        // Each node maps to a sparse array in which null slots are free space; a new entry starts
        // with two slots and grows two at a time.
        Object[] errs = (Object[])errors.get(node);
        if (errs == null) {
            errs = new Object[2];
            errors.put(node, errs);
        }
        // add() may return a larger copy of the array, so the table must be updated whenever the
        // returned reference differs.
        Object[] newErrs = add(errs, error);
        if (newErrs != errs) {
            errors.put(node, newErrs);
        }
        return;
    }

    public void putAttrError(Attr a, String error) {
        Object[] errs = (Object[])attrErrors.get(a);
        if (errs == null) {
            errs = new Object[2];
            attrErrors.put(a, errs);
        }
        // Adding the same message twice leaves a single entry, because add() skips equal items.
        Object[] newErrs = add(errs, error);
        if (newErrs != errs) {
            attrErrors.put(a, newErrs);
        }
        return;
    }

    public void putConstraintError(Node node, String error) {
        Object[] errs = (Object[])allChildrenInvalid.get(node);
        if (errs == null) {
            errs = new Object[2];
            allChildrenInvalid.put(node, errs);
        }
        Object[] newErrs = add(errs, error);
        if (newErrs != errs) {
            allChildrenInvalid.put(node, newErrs);
        }
        return;
    }

    /**
    * deletes all errors of the type "CONSTRAINT" in the document.
    */
    public void clearConstraintErrors() {
        allChildrenInvalid.clear();
    }

    /**
    * removes the specified error message for the attribute if exists.
    */
    public void removeAttrError(Attr a, String error) {
        Object[] errs = (Object[])attrErrors.get(a);
        if (errs==null) return;

        // Messages are compared ignoring case, and only the first match is removed.
        for (int i = 0; i < errs.length; i++) {
            String oldError = (String)errs[i];
            if (oldError != null && oldError.compareToIgnoreCase(error) == 0) {
                remove(errs, oldError);
                break;
            }
        }
        // The key is dropped once every slot is null, so isValid() and hasErrors() stop reporting
        // the attribute.
        if (size(errs)==0) {
            //all attr errs are gone - clean
            attrErrors.remove(a);
        }
        return;
    }

    /**
    * @param node the just missplaced element
    */
    public void putMissplaced(Node node) {
        missplaced.add(node);
    }

    /**
    * @param node the element that was inserted to proper position in the child list
    */
    public void clearMissplaced(Node node) {
        missplaced.remove(node);
    }

    /** Removes the errors associated with the node, or the attribute errors in case node is Attr*/
    public void clear(Node node) {
        // For an Attr only the attribute-error table is cleared; any entry in the ordinary errors
        // keyed by the attribute stays.
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            clearAttrErrors((Attr) node);
            return;
        }
        errors.remove(node);
    }

    public void clearAttrErrors(Attr attr) {
        attrErrors.remove(attr);
    }

    /**
     * Constraint errors are kept unless full is true, so a partial clear before re-validation
     * leaves them in place.
     */
    public void clearAll(boolean full) {
        errors.clear();
        missplaced.clear();
        attrErrors.clear();
        ids.clear();
        idrefs.clear();
        if (full) {
            allChildrenInvalid.clear();
        }
    }

    public boolean hasErrors() {
       return (!errors.isEmpty()) ||
           (!missplaced.isEmpty()) ||
           (!attrErrors.isEmpty()) ||
           (!allChildrenInvalid.isEmpty());
    }

    /**
    * Returns all errors associated with the given node or null if none errors are found.
    * Only errors having mask incident to the filter argument mask are returned.
    * @return the array [arrayOfErrors, arrayOfMasks], where each error message has
    * its mask at the same index, or null if none errors are found
    */
    public Object[][] getErrorsForNode(Node node, short mask) {
        if (!SysInfo.getInstance().isValidating()) {
            //if validation is off then no errors are possible!
            return (Object[][])null;
        }

        Vector result = new Vector();
        Vector masks = new Vector();

        if ((mask & MISPLACED) != 0 && missplaced.contains(node)) {
            // This assumes the misplaced node still has a parent; a detached node would throw
            // here.
            result.add("Element '" + node.getNodeName() + "' not allowed as a child at that position for element '" +
                node.getParentNode().getNodeName() + "'");
            masks.add(new Short(MISPLACED));
        }

        if (((mask & ELEMENT_UNKNOWN) != 0 ||
            (mask & ELEMENT_OTHERS) != 0) && errors.containsKey(node)) {
            // Element and attribute entries in the ordinary table are reported under
            // ELEMENT_UNKNOWN or ELEMENT_OTHERS, each classified from its message text.
            Vector messages = refineArray(getErrors(node));
            result.addAll(messages);
            masks.addAll(getAllErrorMasks(messages));
        }

        if ((mask & CONSTRAINT) != 0 && allChildrenInvalid.containsKey(node)) {
            // Only the non-null slots are included, each with a CONSTRAINT mask.
            List messages = refineArray((Object[])allChildrenInvalid.get(node));
            result.addAll(messages);
            for (int i = 0; i < messages.size(); i++) {
                masks.add(new Short(CONSTRAINT));
            }
        }

        NamedNodeMap attr = node.getAttributes();
        if (attr != null) {
            for (int i = 0; i < attr.getLength(); i++) {
                Attr a = (Attr)attr.item(i);
                if (((mask & ELEMENT_UNKNOWN) != 0 || (mask & ELEMENT_OTHERS) != 0)
                        && errors.containsKey(a)){
                    Vector messages = refineArray(getErrors(a));
                    result.addAll(messages);
                    masks.addAll(getAllErrorMasks(messages));
                }
                if ((((mask & ATTRIBUTE_ID_IDREF) != 0) || ((mask & ATTRIBUTE_OTHERS) != 0))
                        && attrErrors.containsKey(a)) {
                    Vector messages = refineArray(getAttrErrors(a));
                    result.addAll(messages);
                    masks.addAll(getAllAttrErrorMasks(messages));
                }
            }
        }

        // Null means no matching errors, never an empty pair of arrays.
        if (result.size() == 0) return (Object[][])null;

        Object[][] res = new Object[2][];
        res[0] = result.toArray();
        // Both arrays have the same length, so res[1][i] is the mask of res[0][i].
        res[1] = masks.toArray();
        return res;
    }

    /**
    * Obtains the errors matching the mask, visiting at most count error
    * entries of each enabled error kind until count is used up.
    * @return [nodes, errors, masks] or empty lists
    */
    public LinkedList[] getErrorNodes(int count, short mask) {
        LinkedList[] ans = new LinkedList[] {new LinkedList(),
                                             new LinkedList(),
                                             new LinkedList()};
        if (!SysInfo.getInstance().isValidating()) {
            //if validation is off then no errors are possible!
            return ans;
        }

        boolean isMisplaced = (mask & MISPLACED) != 0;
        if (isMisplaced) {
            Iterator e = missplaced.iterator();
            while (e.hasNext()) {
                Node t = (Node)e.next();
                ans[0].add(t);
                ans[1].add(
                    "Element '" + t.getNodeName() + "' not allowed as a child at that position for element '" +
                    t.getParentNode().getNodeName() + "'");
                ans[2].add(new Short(MISPLACED));

                // count is a budget of entries shared by every error kind; for example, with count
                // 5 and 3 misplaced nodes, the next kinds may visit only 2 more keys.
                if (--count <= 0) break;
            }//while(e)
        }

        boolean isElementMask = (mask & ELEMENT_UNKNOWN) != 0 || (mask & ELEMENT_OTHERS) != 0;
        if (isElementMask && count > 0) {
            Enumeration e = errors.keys();
            while (e.hasMoreElements()) {
                Node t = (Node)e.nextElement();
                Object[] errs = getErrors(t);
                // Only messages whose computed mask shares a bit with the filter are added, but
                // each visited key uses up one unit of count either way.
                for (int i = 0; i < errs.length; i++) {
                    if (errs[i] != null) {
                        short errorMask = getErrorMask(errs[i].toString());
                        boolean isElementError = (mask & errorMask) != 0L;

                        if (isElementError) {
                            ans[0].add(t);
                            ans[1].add(errs[i]);
                            ans[2].add(new Short(errorMask));
                        }
                    }
                }
                if (--count <= 0) break;
            }//while(e)
        }

        boolean isConstraintMask = (mask & CONSTRAINT) != 0;
        if (isConstraintMask && count > 0) {
            Enumeration e = allChildrenInvalid.keys();
            while (e.hasMoreElements()) {
                Node node = (Node)e.nextElement();
                Object[] errs = (Object[])allChildrenInvalid.get(node);
                for (int i = 0; i < errs.length; i++) {
                    if (errs[i] != null) {
                        ans[0].add(node);
                        ans[1].add(errs[i]);
                        ans[2].add(new Short(CONSTRAINT));
                    }
                }

                if (--count <= 0) break;
            }//while(e)
        }

        boolean isAttributeMask = (mask & ATTRIBUTE_ID_IDREF) != 0 || (mask & ATTRIBUTE_OTHERS) != 0;
        if (isAttributeMask && count > 0) {
            Enumeration e = attrErrors.keys();
            while (e.hasMoreElements()) {
                Node attr = (Node)e.nextElement();
                Object[] errs = getAttrErrors(attr);
                for (int i = 0; i < errs.length; i++) {
                    if (errs[i] != null) {
                        short attrErrorMask = getAttrErrorMask(errs[i].toString());
                        boolean isAttributeError = (mask & attrErrorMask) != 0L;

                        if (isAttributeError) {
                            // Attribute errors are reported against the attribute's parent node so
                            // that callers get a node they can display.
                            ans[0].add(attr.getParentNode());
                            ans[1].add(errs[i]);
                            ans[2].add(new Short(attrErrorMask));
                        }
                    }
                }
                if (--count <= 0) break;
            }//while(e)
        }
        return ans;
    }

    /**
    * Returns all errors for the document.
    * @return an array of String arrays. The first element of each inner array is the
    * XPath of the document node for which the errors are registered. The following
    * ones are the messages of each error. The outer array is empty if no errors are found.
    */
    public String[][] getAllErrors() {
        // The initial capacities are only size hints; constraint errors are not part of this
        // report.
        Vector nodes = new Vector(missplaced.size() + errors.size()
            + attrErrors.size());
        Vector errs = new Vector(missplaced.size() + errors.size()
            + attrErrors.size());

        Iterator e = missplaced.iterator();
        while (e.hasNext()) {
            Node t = (Node)e.next();
            nodes.add(t);
            Vector errBuffer = new Vector();
            errs.add(errBuffer);
            errBuffer.add("Element '" + t.getNodeName() + "' not allowed as a child at that position for element '" +
                t.getParentNode().getNodeName() + "'");
        }

        Enumeration e1 = errors.keys();
        while (e1.hasMoreElements()) {
            Node t = (Node)e1.nextElement();
            // A node that has several kinds of errors shares one entry; indexOf makes this
            // quadratic in the number of nodes.
            int pos = nodes.indexOf(t);
            if (pos == -1) {
                nodes.add(t);
                errs.add(new Vector());
                pos = nodes.size() - 1;
            }
            Vector errBuffer = (Vector)errs.get(pos);
            errBuffer.addAll(refineArray(getErrors(t)));
        }

        Enumeration e2 = attrErrors.keys();
        while (e2.hasMoreElements()) {
            Node t = (Node)e2.nextElement();
            int pos = nodes.indexOf(t);
            if (pos == -1) {
                nodes.add(t);
                errs.add(new Vector());
                pos = nodes.size() - 1;
            }
            Vector errBuffer = (Vector)errs.get(pos);
            errBuffer.addAll(refineArray(getAttrErrors(t)));
        }

        String[][] result = new String[nodes.size()][];
        for (int i = 0; i < nodes.size(); i++) {
            result[i] = new String[((Vector)errs.get(i)).size() + 1];
            //first element holds the node XPath
            result[i][0] = NodeInfo.evalXPathExpr((Node)nodes.get(i));
            Vector theErrors = (Vector)errs.get(i);
            for (int j = 0; j < theErrors.size(); j++) {
                result[i][j + 1] = (String)theErrors.get(j);
            }
        }
        return result;
    }

    /**
    * This method is needed to remember which attribute own which ID.
    */
    public void putID(Attr a) {
        String val = a.getValue();
        // ids maps an ID value to the attributes that hold it, stored in the same sparse-array
        // form as the errors.
        Object[] refs = (Object[])ids.get(val);
        if (refs == null) {
            refs = new Object[1];
            ids.put(val, refs);
        }

        // Registering the same attribute again has no effect and does not produce a false
        // duplicate.
        if (contains(refs, a)) {
            //nothing to do
            return;
        }

        if (size(refs) > 0) {
            //we have more than one attribute with this ID - this is an error
            putAttrError(a, "Duplicate ID for attribute '" + a.getName() + "'!");
            // The first holder is marked only when the second one arrives; a third or later holder
            // marks only itself.
            if (size(refs) == 1) {
                //the first time we have two ID attributes with the same values
                //mark the first ID too
                Attr attr = (Attr)getFirst(refs);
                putAttrError(attr, "Duplicate ID for attribute '" + attr.getName() + "'!");
            }
        }
        Object[] newRefs = add(refs, a);
        if (refs != newRefs) {
            ids.put(val, newRefs);
        }

        //we should ensure that all idrefs with this ID are valid
        Enumeration i = attrErrors.keys();
        while (i.hasMoreElements()) {
            Attr attr = (Attr)i.nextElement();
            // The tokenizer splits val rather than the attribute value, so each attribute in
            // attrErrors loses its not-found message for this ID.
            StringTokenizer ref = new StringTokenizer(val);
            while (ref.hasMoreTokens()) {
                String tk = ref.nextToken();
                if (tk.equals(val)) {
                    removeAttrError(attr, "ID '" + val + "' for attribute '" +
                            attr.getName() + "' not found!");
                    break;
                }
            }
        }
    }

    public void removeID(Attr a) {
        removeID(a, a.getValue());
    }

    public void removeID(Attr a, String oldValue) {
        Object[] refs = (Object[])ids.get(oldValue);
        if (refs == null) return;
        remove(refs, a);

        // The count after removal decides the cleanup: zero holders leaves IDREFs dangling, and
        // one holder means it is no longer a duplicate.
        switch (size(refs)) {
        case 0:
            //the last attribute with this ID was removed
            ids.remove(oldValue);
            //we must ensure that all idrefs with this ID are invalid
            Iterator iter = idrefs.iterator();
            while (iter.hasNext()) {
                Attr attr = (Attr)iter.next();
                // IDREFS values hold several IDs separated by whitespace, so each token is checked
                // on its own.
                StringTokenizer ref = new StringTokenizer(attr.getValue());
                while (ref.hasMoreTokens()) {
                    String tk = ref.nextToken();
                    if (tk.equals(oldValue)) {
                        putAttrError(attr, "ID '" + tk + "' for attribute '" +
                                attr.getName() + "' not found!");
                    }
                }
            }
            break;
        case 1:
            //there are no longer two ID attributes with the same values
            //unmark the first ID too
            removeAttrError(a, "Duplicate ID for attribute '" + a.getName() + "'!");
            Attr oldDup = (Attr)getFirst(refs);
            removeAttrError(oldDup, "Duplicate ID for attribute '" + oldDup.getName() + "'!");
            break;
        default:
            removeAttrError(a, "Duplicate ID for attribute '" + a.getName() + "'!");
        }
    }

    public void putIDRef(Attr idref) {
        idrefs.add(idref);
        // A token counts as missing when no ID attribute currently holds it; one error is stored
        // for each missing token.
        StringTokenizer ref = new StringTokenizer(idref.getValue());
        while (ref.hasMoreTokens()) {
            String tk = ref.nextToken();
            if (!ids.containsKey(tk)) {
                putAttrError(idref, "ID '" + tk + "' for attribute '" +
                    idref.getName() + "' not found!");
            }
        }
    }

    public void removeIDRef(Attr idref) {
        idrefs.remove(idref);
        // All of the attribute's errors are removed, not only the not-found ones.
        attrErrors.remove(idref);
    }

    private Set getIDRefSet() {
        return idrefs;
    }

    public void clearIDSets() {
        idrefs.clear();
        ids.clear();
        attrErrors.clear();
    }

  /*******************************************
  * help methods
  *******************************************/
  private boolean contains(Object[] mas, Object item) {
      for (int i = 0; i < mas.length; i++) {
          if (mas[i] != null && mas[i].equals(item)) {
              return true;
          }
      }
      return false;
  }

  /**
   * A new item fills the first null slot; if no slot is free, a copy two slots longer is returned
   * and the caller must store it.
   */
  private Object[] add(Object[] mas, Object item) {
      //search for null element - inverval to be extended
      for (int i = 0; i < mas.length; i++) {
          if (mas[i] == null) {
              //cool, we have space for storing the elem
              mas[i] = item;
              return mas;
          }
          if (mas[i].equals(item)) {
              //no need of resetting
              return mas;
          }
      }
      //have no luck - resize and reset
      Object[] newMas = new Object[mas.length + 2];
      System.arraycopy(mas, 0, newMas, 0, mas.length);
      newMas[mas.length] = item;
      return newMas;
  }

  private void remove(Object[] mas, Object item) {
      //search for the item
      for (int i = 0; i < mas.length; i++) {
          // Only the slot is nulled; the array is never shrunk, so size() has to count the
          // non-null slots.
          if (mas[i] != null && mas[i].equals(item)) {
              //cool, we clean & return
              mas[i] = null;
              return;
          }
      }
  }

  private int size(Object[] mas) {
      if (mas == null) return 0;

      int count = 0;
      for (int i = 0; i < mas.length; i++) {
          if (mas[i] != null) count++;
      }
      return count;
  }

  private Object getFirst(Object[] mas) {
      if (mas == null) return null;

      for (int i = 0; i < mas.length; i++) {
          if (mas[i] != null) {
              return mas[i];
          }
      }
      return null;
  }

  private Vector refineArray(Object[] mas) {
      Vector res = new Vector();
      if (mas == null) return res;

      for (int i = 0; i < mas.length; i++) {
          if (mas[i] != null) res.add(mas[i]);
      }
      return res;
  }

  private String toStr(Object[] a) {
      if (a==null) return "[]";
      String res = "[";
      for (int i = 0; i < a.length; i++) {
          res += a[i] + ((i < a.length - 1)?(","):(""));
      }
      return res + "]";
  }

  public void removeFromErrors(Node node, boolean deep) {
      missplaced.remove(node);
      errors.remove(node);
      allChildrenInvalid.remove(node);

      // Only elements have attributes or children to clean, so other node types stop here.
      if (node.getNodeType() != Node.ELEMENT_NODE) return;

      NamedNodeMap attrs = node.getAttributes();
      if (attrs != null && attrs.getLength()>0) {
          for (int i = 0; i < attrs.getLength(); i++) {
              Attr a = (Attr) attrs.item(i);
              attrErrors.remove(a);
              errors.remove(a);
          }
      }

      if (deep) {
          NodeList children = node.getChildNodes();
          for(int i = 0; i < children.getLength(); i++) {
              removeFromErrors(children.item(i), deep);
          }
      }
  }

  public void fixIDs(Node el, boolean insert, boolean deep, DTD dtd) {
      if (el.getNodeType() != Node.ELEMENT_NODE) return;

      NamedNodeMap attrs = el.getAttributes();
      if (attrs != null) {
          for (int i = 0; i < attrs.getLength(); i++) {
              Attr attr = (Attr) attrs.item(i);
              try {
                  // Codes 2, 3 and 4 are the attribute types from the DTD; any other type is
                  // ignored.
                  switch (dtd.getAttributeType(el.getNodeName(), attr.getName())) {
                  case 2: //ID
                      if (insert) putID(attr);
                      else removeID(attr);
                      break;
                  case 3: //IDREF
                  case 4: //IDREFS
                      if (insert) putIDRef(attr);
                      else removeIDRef(attr);
                      break;
                  }
              } catch (Exception dtdEx) {
              }
          }
      }

      if (deep) {
          NodeList children = el.getChildNodes();
          for(int i = 0; i < children.getLength(); i++) {
              fixIDs(children.item(i), insert, deep, dtd);
          }
      }
  }

  /*******************************************
  * Helper error mask methods. An error mask
  * can be obtained from the message of the error.
  *******************************************/

  private short getErrorMask(String errorString) {
      //inspect only the start and end - we do not inspect the whole string
      if (errorString.startsWith("#") ||
          errorString.startsWith("Re") ||
          (errorString.startsWith("E") && !errorString.endsWith("Y!"))) {
          return ELEMENT_UNKNOWN;
      } else if (errorString.startsWith("Ro") ||
                 errorString.endsWith("Y!") ||
                 errorString.startsWith("C")) {
          return ELEMENT_OTHERS;
      }
      // Mask 0 matches no filter, so such messages are never returned by getErrorNodes.
      return 0;
  }

  private short getAttrErrorMask(String attrErrorString) {
      //inspect first char - we even do not inspect the whole string
      if (attrErrorString.startsWith("I") ||
          attrErrorString.startsWith("D") ||
          attrErrorString.startsWith("B")) {
          return ATTRIBUTE_ID_IDREF;
      } else if (attrErrorString.startsWith("E") ||
                 attrErrorString.startsWith("A") ||
                 attrErrorString.startsWith("V")) {
          return ATTRIBUTE_OTHERS;
      }
      // Here only the first letter decides the kind.
      return 0;
  }

  private Vector getAllErrorMasks(Vector errorStrings) {
      Vector masks = new Vector();
      for (int i = 0; i < errorStrings.size(); i++) {
          masks.add(new Short(getErrorMask((String)errorStrings.get(i))));
      }
      return masks;
  }

  private Vector getAllAttrErrorMasks(Vector attrErrorStrings) {
      Vector masks = new Vector();
      for (int i = 0; i < attrErrorStrings.size(); i++) {
          masks.add(new Short(getAttrErrorMask((String)attrErrorStrings.get(i))));
      }
      return masks;
  }
}
