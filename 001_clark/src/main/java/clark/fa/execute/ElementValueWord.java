package clark.fa.execute;

import clark.fa.MatrixEx;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;

import java.util.Hashtable;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class ElementValueWord implements AbstractWord
{
  private Node element;
  private AbstractWord[][] content;
  private boolean isFiltered = false;
  private boolean isContentFiltered = false;

  public ElementValueWord(Node element, AbstractWord[][] content)
  {
    this.element = element;
    this.content = content;
    isContentFiltered = checkContentFiltered();
  }

  public int move( boolean forward, MatrixEx mx, Hashtable vars,
                   int[] stackPos, LinkedList recStates )
  {
    int incr = 1;
    int at = 0;
    int end = content.length;
    int pushTo = 0;
    if (!forward)
    {
      incr = -1;
      at = end -1;
      end  = -1;
    }

    MatrixEx innerMx = mx.reproduce();
    int out = -1;

    // entering the value from its start
    if (stackPos[2] == -1)
    {
      out = innerMx.canMove('\u0007');
      innerMx.setState(out);
    }
    while (innerMx.getState() != -1 && at !=end)
    {
      int mode = 0;
      if (stackPos[2] !=-1)
        out = -1;
      else
        out = innerMx.canMove('\u0004');

      if (out !=-1)
      {
        // this transition is only allowed for empty content
        if (content[at].length != 0)
          return -1;
        else
          innerMx.setState(out);
      }
      else
      {
        int startIn = 0;
        int endIn   = content[at].length;
        if (!forward)
        {
          startIn = endIn - 1;
          endIn   = -1;
        }

        // resume from the saved inner offset
        if (stackPos[2] !=-1)
        {
          while ( pushTo != stackPos[2] && startIn != endIn)
          {
            pushTo++;
            startIn += incr;
          }
        }

        while ( innerMx.getState() != -1 && startIn != endIn)
        {
          if ( !content[at][startIn].isFiltered() )
          {
            stackPos[2] = pushTo;
            out = content[at][startIn].move(forward, innerMx, vars, stackPos, recStates);
            stackPos[2] = -1;
            innerMx.setState(out);
          }

          pushTo++;
          startIn += incr;
        }
      }
      at +=  incr;
    }

    if (innerMx.getState() != -1)
      out = innerMx.canMove('\u0007');
    return out;
  }

  public void unFilterContent()
  {
    for (int i = 0; i < content.length; i++)
    {
      for (int j = 0; j < content[i].length; j++)
      {
        AbstractWord w = content[i][j];
        w.setFilterMode(false);
      }
    }
     isContentFiltered = false;
  }

  public void filterContent(ClarkFilter filter)
  {
    boolean filtered = false;
    boolean wholeFiltered = true;
    for (int i = 0; i < content.length; i++)
    {
      for (int j = 0; j < content[i].length; j++)
      {
        AbstractWord w = content[i][j];

        if (w instanceof Toke)
          filtered = filter.filterToken(((Toke)w).getCat());
        else
          filtered = filter.filterElement((Node) w.getWord());

        w.setFilterMode(filtered);
        if (!filtered) wholeFiltered = false;
      }
    }
    if (wholeFiltered) isContentFiltered = true;
  }

  public boolean isFiltered()
  {
    return isFiltered | isContentFiltered;
  }

  private boolean checkContentFiltered()
  {
    for (int i = 0; i < content.length; i++)
    {
      for (int j = 0; j < content[i].length; j++)
      {
        AbstractWord w = content[i][j];
        if (!w.isFiltered()) return false;
      }
    }
    return true;
  }

  public void setFilterMode(boolean filter)
  {
    isFiltered = filter;
  }

  public Object getWord()
  {
    return element;
  }

  public String getDescription()
  {
    StringBuffer description = new StringBuffer();
    description.append("Value for tag: <" + element +"> :\n[\n");
    for (int i = 0; i < content.length; i++)
    {
      description.append(" Key " + i + ":\n [\n");
      for (int j = 0; j < content[i].length; j++)
        description.append("  " + content[i][j].getDescription() + "\n");
      description.append(" ]\n");
    }
    description.append("]");
    return description.toString();
  }

  public String toString()
  {
    String result = "Element Value Word: " + element;
    if (isFiltered) result += "(filtered)";
    return result;
  }
}
