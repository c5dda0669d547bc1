package clark.multiApply.multitool.conditions;

import clark.multiApply.multitool.Condition;

import org.w3c.dom.Element;

/**
 * Base of the conditions; the subclasses write their type and data into the condition element.
 */
public abstract class AbstractCondition implements Condition
{
  public Element toDOM(Element el)
  {
    // Writes nothing and returns the element as given, so a subclass can add its type and data to
    // it.
    return el;
  }

  public String toString()
  {
    return getName() + " " + getDescription();
  }
}
