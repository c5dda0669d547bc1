package clark.constraints;

import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * A place where a value constraint had more than one source value for a target. The first value
 * is the one applied; the others are handed out one at a time when the processing backtracks.
 */
public class ConstraintBacktrackingPoint {
  private ValueConstraint constraint;
  private int constPosition;
  private String dtdName;
  private Element recoveryRoot;
  private Element target;
  private LinkedList choices;
  /**
   * Starts at 1 because choice 0 is the value already applied.
   */
  private int next = 1;

  public ConstraintBacktrackingPoint(ValueConstraint vc, int constPosition, String dtdName,
      Element recoveryRoot, Element target, LinkedList choices) {
    this.constraint = vc;
    this.constPosition = constPosition;
    this.dtdName = dtdName;
    this.recoveryRoot = recoveryRoot;
    this.target = target;
    // Copied, so later changes to the caller's list do not alter the choices left.
    this.choices = new LinkedList(choices);
  }

  /** The next value not tried yet, or null when all are used. */
  public Object getNextChoice() {
    // With 3 choices, the calls return index 1, then 2, then null.
    if (next >= choices.size())
      return null;
    return choices.get(next++);
  }

  public ValueConstraint getConstraint() { return constraint; }
  public int getConstPosition() { return constPosition; }
  public String getDTD() { return dtdName; }
  public Element getRecoveryRoot() { return recoveryRoot; }
  public Element getTarget() { return target; }
}
