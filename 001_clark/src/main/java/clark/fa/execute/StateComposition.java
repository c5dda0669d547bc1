/*
 * Snapshot of an automaton run kept on the executor's recursion list: automaton, word index,
 * state, variable table and place. The executor resumes from place, index and the two inner
 * indexes. It returns a saved snapshot only when the snapshot is not variable and its place
 * matches.
 */
package clark.fa.execute;

import clark.fa.builder.Automaton;

import java.util.Hashtable;

public class StateComposition
{
  public int index   =-1;
  public int state   =-1;
  public int place   =-1;
  public Hashtable variables = null;
  public boolean isVariable = false;
  public Automaton fa = null;

  // element word index and toke index
  public int[] inIndex = new int[2];

  public StateComposition(Automaton fa, int index, int state, Hashtable variables, int place)
  {
    this.fa = fa;
    this.index     = index;
    this.state     = state;
    // Copies the entries, so later changes to the caller's table leave this snapshot unchanged.
    this.variables = new Hashtable(variables);
    this.place     = place;
    this.isVariable= false;
    this.inIndex[0]= -1;
    this.inIndex[1]= -1;
  }

  public StateComposition( Automaton fa, int index, int state,
                           Hashtable variables, int place, int inIndex0,
                           int inIndex1 )
  {
    this(fa, index, state, variables, place);
    // Only this constructor marks a snapshot as variable; the other leaves both inner indexes at
    // -1.
    this.isVariable= true;
    this.inIndex[0]= inIndex0;
    this.inIndex[1]= inIndex1;
  }

  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append("State Composition Type :" +
               (isVariable ? "Variable" : "Common") + "\n");
    buff.append("Place :" + place + "\n");
    buff.append("Word Index :" + index + "\n");
    buff.append("State :" + state + "\n");
    buff.append("Variables " + variables + "\n");
    buff.append("Element Word Index :" + inIndex[0] + "\n");
    buff.append("Toke Index :" + inIndex[1] + "\n");
    return buff.toString();
  }
}
