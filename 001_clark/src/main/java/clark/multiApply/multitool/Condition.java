package clark.multiApply.multitool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A condition entry of a multiquery: checked on the document processed so far; when it fails,
 * the queries before it are undone back to a point with another choice.
 */
public interface Condition
{
  /** @return true if the document (of the given DTD) satisfies the condition */
  public boolean check(Document doc, String dtd);

  /** the type code, see CondUtils */
  public byte getType();

  /**
   * The name and description are for display.
   */
  public String getName();

  public String getDescription();

  /** writes the condition into the given "condition" element and returns it */
  public Element toDOM(Element el);
}
