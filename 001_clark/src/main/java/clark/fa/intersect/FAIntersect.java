package clark.fa.intersect;

import clark.fa.Dictionary;
import clark.fa.MatrixEx;

import java.util.HashSet;

public class FAIntersect
{
  private int[]  stack1;
  private int[]  stack2;
  private String[]  stack3;

  private int top = -1;
  private HashSet finals;
  private static int[] pair = new int[2];

  public FAIntersect()
  {
    stack1 = new int[50];
    stack2 = new int[50];
    stack3 = new String[50];
    top = -1;
    finals = new HashSet();
  }

  private void push(int s1, int s2, String word)
  {
    top++;
    if (stack1.length == top)
    {
      int[]  newStack1 = new int[stack1.length + 50];
      int[]  newStack2 = new int[stack2.length + 50];
      String[]  newStack3 = new String[stack3.length + 50];
      System.arraycopy(stack1, 0, newStack1, 0, top);
      System.arraycopy(stack2, 0, newStack2, 0, top);
      System.arraycopy(stack3, 0, newStack3, 0, top);
      stack1 = newStack1;
      stack2 = newStack2;
      stack3 = newStack3;
    }
    stack1[top] = s1;
    stack2[top] = s2;
    stack3[top] = word;
  }

  private int[] pop()
  {
    if (top < 0)
    {
      return null;
    }
    pair[0] = stack1[top];
    pair[1] = stack2[top];
    top--;
    return pair;
  }

  private String popWord()
  {
     return stack3[top];
  }

  private boolean isEmpty()
  {
    return top < 0;
  }

  public HashSet process(Dictionary dict, MatrixEx query)
  {
    top = -1;
    finals.clear();
    push(dict.getRootState(), query.getFA().getRootState(), "");
    while (!isEmpty())
    {
      String cWord = popWord();
      int[] popped = pop();
      query.setState(popped[1]); //set given matrix to right state
      char[] nexts = dict.getArcs(popped[0]);
      for (int i = 0; i < nexts.length; i++)
      {
        query.setState(popped[1]);
        int newDictPos  = dict.getNext(popped[0], nexts[i]);
        int newQueryPos = query.getNext(nexts[i], '\u0006');

        if (newQueryPos != -1)
        {
          push(newDictPos, newQueryPos, cWord + nexts[i]);
          query.setState(newQueryPos);

          if (dict.isFinal(newDictPos) && query.isFinal())
          {
           finals.add(dict.getReturnObject(newDictPos));
          }
        }
      }
    }
    return finals;
  }
}
