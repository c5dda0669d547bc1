package clark.multiApply.multitool.conditions;

import clark.multiApply.multitool.Condition;

import org.w3c.dom.Element;

/**
 * Saved names of the condition types and the building of a condition from its saved element.
 */
public class CondUtils
{
  /**
   * Saved as "xpath" and "constraint" by encodeType.
   */
  public static final byte XPATH = 1;
  public static final byte VALUE_CONSTRAINT = 2;

  public static String encodeType(byte type)
  {
    switch (type)
    {
      case XPATH: return "xpath";
      case VALUE_CONSTRAINT: return "constraint";
      default: return "";
    }
  }

  public static byte decodeType(String str)
  {
    str = str.trim();
    // Any case and surrounding spaces are accepted; anything else gives -1.
    if (str.equalsIgnoreCase("xpath")) return XPATH;
    if (str.equalsIgnoreCase("constraint")) return VALUE_CONSTRAINT;
    return -1;
  }

  /**
   * Builds the condition saved in a "condition" element (as written by toDOM).
   * @throws Exception if the type is unknown or the condition cannot be built
   */
  public static Condition createCondition(Element el) throws Exception
  {
    switch (decodeType(el.getAttribute("type")))
    {
      case XPATH:
        String xpath = el.getAttribute("xpath");
        if (xpath.trim().length() == 0) throw new Exception("No XPath for the condition!");
        try { return new XPathCondition(xpath); }
        catch (Exception e) { throw new Exception("Invalid XPath for the condition!\n" + e.getMessage()); }
      case VALUE_CONSTRAINT:
        // The constraint condition is built only from the query name in "name".
        return new ValueConstraintCondition(el.getAttribute("name"));
      default:
        throw new Exception("Unknown condition type '" + el.getAttribute("type") + "'!");
    }
  }
}
