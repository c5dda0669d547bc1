package clark.multiApply.multitool;

import java.util.Vector;

/**
 * Checks shared by the multiquery tools.
 */
public class MultiToolUtils
{
  /**
   * Checks that the target of every control names a label of the list or is "&lt;break&gt;".
   * @param entries the queries and controls, in order
   * @param labels the labels of the entries, at the same positions
   * @throws Exception naming the first control whose target is missing
   */
  public static void checkControlsTarget(Vector entries, Vector labels) throws Exception
  {
    for (int i = 0; i < entries.size(); i++)
    {
      if (!(entries.get(i) instanceof Control)) continue;
      Control control = (Control) entries.get(i);
      // A control without a target is not checked here.
      if (control.target == null || control.target.trim().length() == 0) continue;
      if (control.target.equals(Control.BREAK_TARGET)) continue;
      // indexOf compares with equals, so a target must match its label exactly, case included.
      if (labels.indexOf(control.target) == -1)
        throw new Exception("The target label '" + control.target + "' of the control at row " + (i + 1)
            + " does not exist!");
    }
  }
}
