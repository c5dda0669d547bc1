/*
 * Wraps a word that a run never consumes: it always reports itself filtered, so executors skip it,
 * and move always returns -1.
 */
package clark.fa.execute;

import clark.fa.MatrixEx;

import java.util.Hashtable;
import java.util.LinkedList;

public class SkipedWord implements AbstractWord
{
  private Object word;

  public SkipedWord(Object word)
  {
    this.word = word;
  }

  public int move(boolean forward, MatrixEx mx, Hashtable vars,
                  int[] stackPos, LinkedList recStates)
  {
     return -1;
  }

  public boolean isFiltered()
  {
    return true;
  }

  /**
   * Filter mode is fixed, so this setter has no effect.
   */
  public void setFilterMode(boolean b)
  {

  }

  public Object getWord()
  {
    return word;
  }

  public String getDescription()
  {
    return "Skipped node: " + word;
  }
}
