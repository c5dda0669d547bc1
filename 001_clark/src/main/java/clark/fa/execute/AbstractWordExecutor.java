package clark.fa.execute;

import clark.fa.MatrixEx;
import clark.fa.builder.Automaton;

import java.util.Hashtable;
import java.util.LinkedList;

public class AbstractWordExecutor
{
  public static StateComposition execute(AbstractWord[] word, boolean forward,
                                         boolean longestMatch,
                                         boolean fixTheStart, boolean isContext,
                                         boolean filterSpaces, boolean rec,
                                         LinkedList listReplace, int zero,
                                         int length)
  {
    // restore the execution state saved on top of the recursion list:
    // automaton, word index, variables, place and element/toke indexes
    StateComposition holder = (StateComposition) listReplace.removeLast();
    Hashtable vars  = holder.variables;
    int currentWord = holder.index;
    int[]   stackPos = new int[4];
    stackPos[0] = holder.place;
    stackPos[1] = holder.index;
    stackPos[2] = holder.inIndex[0];
    stackPos[3] = holder.inIndex[1];
    Automaton sm = holder.fa;
    int nowIn = holder.place;

    MatrixEx mx = new MatrixEx(sm);
    mx.setState(holder.state);

    int incr = 1;
    int end = length;

    if(!forward)
    {
      incr = -1;
      end  = zero;
    }

    int thisIndex = -1;
    int storeI = -1;

    // position of the word being executed
    int at = currentWord;
    int upCounter = -1;
    int currentState;
    int newState = -1;

    if (!holder.isVariable)
    {
      //skip filtered start words
      while (at != end && word[at].isFiltered())
        at += incr;

      // the first word must be consumed
      if (fixTheStart)
      {
        if (at != end)
        {
          newState = word[at].move(forward, mx, vars, stackPos, listReplace);
          if (newState != -1)
          {
            mx.setState(newState);
            at += incr;
            stackPos[1] = at;
            stackPos[2] = -1;
            stackPos[3] = -1;
          }
          else
            return null;
        }
        else
        {
          // no input left, only the context transition can succeed
          if(isContext)
          {
          newState = mx.canMove('\u0005');
          if (newState != -1)
            return new StateComposition( sm, currentWord, newState,
                                        (Hashtable) vars.clone(), nowIn);
          }
          return null;

        }
      }

      else if (!filterSpaces && at != currentWord)
      {
        return null;
      }
    }

    upCounter = at;

    currentState = mx.getState();
    while (currentState != -1 && at != end)
    {
      if (mx.isFinal())
      {
        thisIndex = at;
        storeI = mx.getState();

        if (rec)
          listReplace.add(new StateComposition( sm, at, mx.getState(),
           (Hashtable) vars.clone(), nowIn));

        //if this is not longest matching we finish
        if (!longestMatch)
        {
          break;
        }
      }
      //skip all filtered
      while (at != end && word[at].isFiltered())
        at += incr;

      if (at == end)
      {
        break;
      }

      newState = word[at].move(forward, mx, vars, stackPos, listReplace);
      mx.setState(newState);
      at += incr;
      upCounter = at;
      if (newState != -1)
      {
        stackPos[1] = at;
        stackPos[2] = -1;
        stackPos[3] = -1;
      }

      currentState = newState;
    }
    // input exhausted: accept a final state, otherwise try the context transition
    if (at == end && mx.getState() != -1)
    {
      if (mx.isFinal())
      {
        storeI = mx.getState();
        thisIndex = at;

        if (rec)
          listReplace.add(new StateComposition
            ( sm, upCounter, mx.getState(), (Hashtable) vars.clone(), nowIn ) );
      }
      else if (isContext)
      {
        newState = mx.canMove('\u0005');
        mx.setState(newState);

        if (newState != -1)
          if (mx.isFinal())
          {
            storeI = mx.getState();
            thisIndex = upCounter;

            if (rec)
              listReplace.add(new StateComposition
                ( sm, upCounter, mx.getState(), (Hashtable) vars.clone(), nowIn ) );
          }
      }
    }
    // last state saved for recursion, if any
    StateComposition container = null;
    if (rec && listReplace.size() > 0)
      container = (StateComposition) listReplace.getLast();

    if ((storeI == -1)
      && (container == null || container.isVariable
          || container.place != stackPos[0]))
    {

      return null;
    }
    else if (rec)
    {
      if (container != null && !container.isVariable
         && container.place == stackPos[0])
        return (StateComposition) listReplace.removeLast();
      else
        return null;

    }
    else
      return new StateComposition( sm, thisIndex, storeI,
                                   (Hashtable) vars.clone(), nowIn);
  }
}
