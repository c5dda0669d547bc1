package clark.tokenizer;

import clark.memory.Memory;
import clark.xpath.BoolFunctions;
import clark.xpath.MainXPath;

import java.io.Serializable;
import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * A filter names the token categories and the XPath expressions whose tokens and nodes are left
 * out when a tool reads text. A token is filtered when its category is listed; a node is
 * filtered when one of the expressions, evaluated with the node as context, is true (a non-empty
 * node set, a true boolean, a non-zero number or a non-empty string).
 */
public class ClarkFilter implements Serializable {
  private String name;
  private LinkedList<String> tdata = new LinkedList<String>();
  private LinkedList<String> xdata = new LinkedList<String>();
  /**
   * The undo copies are transient. After deserialization undo does nothing until undoint or save
   * runs.
   */
  private transient LinkedList<String> utdata, uxdata;

  public ClarkFilter(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The filtered token categories. */
  public LinkedList getTData() {
    return tdata;
  }

  /** The filtering XPath expressions. */
  public LinkedList getXData() {
    return xdata;
  }

  public void updateToke(LinkedList tokenTypes) {
    // A copy, so later changes to the caller's list do not change the filter.
    tdata = new LinkedList<String>(tokenTypes);
  }

  public void updateXPath(LinkedList expressions) {
    xdata = new LinkedList<String>(expressions);
  }

  /** True when tokens of this category are filtered out. */
  public boolean filterToken(String category) {
    return tdata.contains(category);
  }

  /** True when one of the expressions holds for the node. */
  public boolean filterElement(Node node) {
    for (String expr : xdata) {
      try {
        // The first expression that holds ends the loop.
        if (BoolFunctions.getBoolean(MainXPath.processXPathCanonical(expr, node)))
          return true;
      } catch (Exception e) {
        // an expression that cannot be evaluated filters nothing
      }
    }
    return false;
  }

  /** Stores the filter in memory under its name. */
  public void save() {
    Memory.getMemory().addFilter(name, this);
    // The snapshot is taken after saving, so undo returns to the saved state.
    undoint();
  }

  public void undoint() {
    utdata = new LinkedList<String>(tdata);
    uxdata = new LinkedList<String>(xdata);
  }

  public void undo() {
    // Before the first undoint there is no snapshot, and undo does nothing.
    if (utdata == null)
      return;
    tdata = new LinkedList<String>(utdata);
    xdata = new LinkedList<String>(uxdata);
  }
}
