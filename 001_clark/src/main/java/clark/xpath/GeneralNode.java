/*
 * Abstract base of every XPath tree node: each subclass reports a type code and a result type,
 * evaluates against a context node, and renders itself as XML or text.
 */
package clark.xpath;

import clark.xpath.debugger.XPathDebugger;

import java.util.Vector;

import org.w3c.dom.Node;

public abstract class GeneralNode {

  public XPathDebugger debugger = null;

  /**
   * Returns the type of this XPath tree node.
   */
  public abstract short getNodeType();


  public abstract AtomicObject eval(Node context) throws ParseException;


  public abstract boolean checkNodeListResult();


  public abstract short getReturnType();


  public abstract String toXML();


  public abstract void restoreText(Vector buffer, StringBuffer buff, int depth);

}
