/*
 * Defines one input word that an automaton run consumes; move returns the next state, or -1 when
 * it cannot move.
 */
package clark.fa.execute;

import clark.fa.MatrixEx;

import java.util.Hashtable;
import java.util.LinkedList;

public interface AbstractWord
{
  public int move(boolean forward, MatrixEx mx, Hashtable vars,
                  int[] stackPos, LinkedList recStates);
  public boolean isFiltered();
  public Object getWord();
  public void setFilterMode(boolean b);
  public String getDescription();
}
