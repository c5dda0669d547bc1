package clark.fa.execute;

import clark.fa.MatrixEx;

import java.util.Hashtable;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class ElementWord implements AbstractWord
{
  private Node element;
  private boolean isFiltered = false;

  public ElementWord(Node element)
  {
    this.element = element;
  }

  public int move( boolean forward, MatrixEx mx, Hashtable vars,
                   int[] stackPos, LinkedList recStates )
  {
    return mx.canMove(element.getNodeName(),'\u0001', '\u0006', stackPos, recStates, vars);
  }

  public boolean isFiltered()
  {
    return isFiltered;
  }

  public void setFilterMode(boolean filter)
  {
    isFiltered = filter;
  }

  public Object getWord()
  {
    return element;
  }

  public String toString()
  {
    return "Element : " + element;
  }

  public String getDescription()
  {
    if (element.getNodeType() == Node.COMMENT_NODE)
      return "Comment node";
    return (isFiltered ? "(" : "") + "Element: " + element +
           (isFiltered ? ")" : "");
  }

}
