/*
 * Declares one test deciding whether a given DOM node is accepted.
 */
package clark.common;

import org.w3c.dom.Node;

public interface NodeFilter {
  public boolean isValid(Node node);
}
